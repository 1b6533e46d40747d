/*
 * Keeps the app's single in-memory set of documents in step with the working folders on storage
 * and with a saved list in the cache folder. A background task first reads the saved list. It then
 * drops entries whose files are gone, adds or rebuilds entries for new or newer files, and checks
 * each cache and cover. On completion it swaps the result into the shared set and notifies the
 * listener. Extraction and removal are handed to services, and the class, registered as an unzip
 * listener, updates progress, enabled and extracted state from their callbacks.
 */
package com.ralvavan.dp.mykiosk.dal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.ralvavan.avecomics.drm.ralvavan.AFAveDRMReader;
import com.ralvavan.dp.mykiosk.MKApplicationUtils;
import com.ralvavan.dp.mykiosk.MKConstants;
import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.dp.mykiosk.dal.model.Document;
import com.ralvavan.dp.mykiosk.webserver.WSConstants;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.utils.Debug;
import com.ralvavan.zip.UnzipService;
import com.ralvavan.zip.UnzipTask;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DataManager implements UnzipService.UnzipListener {

	private static DataManager _instance;

	/**
	 * Callbacks to the UI: onDataChanged gets true after a full scan or a credit change and false
	 * for a change to one document; displaySpinnerForTask gets the current count of running scans.
	 */
	public interface DataManagerListener {
		public void onDataChanged(boolean needFullRefresh);

		public void onLoadingStart();

		public void displaySpinnerForTask(int aCount);
	}

	private Context _context;
	private DataManagerListener _listener;
	/**
	 * Folders scanned for documents; the first one may also hold an older saved list, and a file
	 * counts as extern when its parent is one of them.
	 */
	private String[] workingFolderPaths;
	
	/**
	 * Non-null only while a scan runs, which keeps launches from overlapping.
	 */
	DataLoadingThread loadingThread = null;
	/**
	 * Time of the last progress-driven refresh, used to space those refreshes at least 3000 ms
	 * apart.
	 */
	long lastProgressRefreshTime = 0;
	/**
	 * Raised when a scan starts and lowered when it ends; each change is passed to the listener.
	 */
	private int runningTaskCount = 0;
	private ExpirationManager _expirationManager = new ExpirationManager(MKConstants.PATH_DIR);
	/**
	 * Path of an external document asked for before the first load finished; the first load
	 * retries it once the saved list is read.
	 */
	private static String pendingExternalDocumentPath = null;
	

	private boolean firstLoadDone = false;
	/**
	 * True while a scan runs; postDataChanged stays silent while it is set.
	 */
	private boolean _loading = false;

	/**
	 * Shared by the scan task, the service callbacks and the UI, hence the synchronized wrapper; a
	 * scan replaces its whole content at the end.
	 */
	private Set<Document> documents;

	private DataManager(Context context) {
		this._context = context;
		documents = Collections.synchronizedSet(new HashSet<Document>());
	}

	/**
	 * Lazily creates the one instance; the context from the first call is kept and later contexts
	 * are ignored, and postDataChanged and onExtractionEnd cast it to Activity.
	 */
	public static DataManager getInstance(Context context) {
		if (_instance == null) {
			_instance = new DataManager(context);
		}
		return _instance;
	}

	/**
	 * Only zip documents with a known unzip path have a cache folder removed.
	 */
	private static void deleteCache(Document document) {
		if (document.isZipFormat() && document.getUnzipPath() != null) {
			FileUtils.deleteDirectory(document.getUnzipPath());
		}
	}

	/**
	 * A zip document is one file; any other document is a folder, deleted with its content.
	 */
	private static void deleteFile(Document document) {
		if (document.isZipFormat()) {
			File file = new File(document.getPath());
			file.delete();
		} else {
			FileUtils.deleteDirectory(document.getPath());
		}
	}

	/**
	 * Returns the base name without extension but with its leading slash: "/a/b.zip" gives lastDot
	 * 4, lastSlash 2 and "/b". With no slash the start is 0, and when the last dot lies before the
	 * last slash, as in "/a.b/c", the end is the length, giving "/c". Callers rely on that slash
	 * when appending the result to a folder path.
	 */
	public static String getFileName(String filePath) {
		int lastDot = filePath.lastIndexOf(".") != -1 ? filePath.lastIndexOf(".") : filePath.length();
		int lastSlash = Math.max(0, filePath.lastIndexOf("/"));
		return filePath.substring(lastSlash, lastDot >= lastSlash ? lastDot : filePath.length());
	}

	/**
	 * Maps the unzip service's error messages onto localized strings; any message not listed falls
	 * back to the I/O error text.
	 */
	public static String getUnzipError(Context aContext, String anErrorString) {
		String error = aContext.getString(R.string.utils_unzip_error_ioerror);

		if (anErrorString.contentEquals("File Not Found Error.")) {
			error = aContext.getString(R.string.utils_unzip_error_filenotfound);
		} else if (anErrorString.contentEquals("I/O Error.")) {
			error = aContext.getString(R.string.utils_unzip_error_ioerror);
		} else if (anErrorString.contentEquals("Close Stream Error.")) {
			error = aContext.getString(R.string.utils_unzip_error_ioerror);
		} else if (anErrorString.contentEquals("Not enough space on device.")) {
			error = aContext.getString(R.string.utils_unzip_error_nospace);
		}

		return error;
	}

	/**
	 * Always stores the listener and folders and creates the cache and documents folders. It
	 * starts the first load, which reads the saved list, only when no document is known yet.
	 */
	public void load(DataManagerListener listener, String... workingFolderPaths) {
		this.workingFolderPaths = workingFolderPaths;
		this._listener = listener;
		initFolders();

		if (documents == null || documents.isEmpty()) {
			launchLoadingThread(workingFolderPaths, true);
		}
	}

	public boolean isFirstLoadDone() {
		return firstLoadDone;
	}

	/**
	 * Ignored while a scan runs, so a second request is dropped rather than queued, and the task
	 * count is raised only for scans that really start.
	 */
	private void launchLoadingThread(String[] folders, boolean aWithSaveFile) {
		if (loadingThread == null) {
			increaseTaskCount();
			loadingThread = new DataLoadingThread(aWithSaveFile);
			loadingThread.execute(folders);
		}
	}

	/**
	 * Scan task: it works on its own copies of the documents so the shared set stays usable, and
	 * it publishes the result on the UI thread in onPostExecute.
	 */
	private class DataLoadingThread extends AsyncTask<String, Void, Boolean> {

		boolean withSaveFile;
		Set<Document> localDocs;
		Set<Document> loadingDocs;

		public DataLoadingThread(boolean aWithSaveFile) {
			if (Debug.LOGENABLED) {
				Log.e("DataLoadingThread", "Thread created...");
			}
			// Snapshot of the shared set, taken on the creating thread; on a later scan it seeds
			// the working list.
			localDocs = new HashSet<Document>(documents);
			loadingDocs = new HashSet<Document>();
			withSaveFile = aWithSaveFile;
		}

		/**
		 * Returns whether any document was removed, added or rebuilt, which decides in
		 * onPostExecute whether the list is saved again.
		 */
		@Override
		protected Boolean doInBackground(String... folders) {
			_loading = true;

			// The listener is called from the background thread here, so any UI work it does must
			// be posted to the UI thread.
			if (_listener != null) {
				_listener.onLoadingStart();
			}

			if (withSaveFile) {

				// First Load
				updateSavedDataFilePath();
				// Fills loadingDocs from the saved list, if any, before the folders are scanned.
				loadFromSavedData();
				// Set before the external retry, because addExternalDocument only adds once the
				// first load is done; otherwise it would just store the path as pending again.
				firstLoadDone = true;

				if (_listener != null) {
					localDocs.clear();
					localDocs.addAll(loadingDocs);
				}

				// check externals
				if (pendingExternalDocumentPath != null) {
					// addExternalDocument puts the new document in the shared set, which
					// onPostExecute clears, so it is looked up there and copied into loadingDocs
					// to survive the swap.
					String path = pendingExternalDocumentPath;
					if (addExternalDocument(path)) {
						loadingDocs.add(getDocumentForPath(path));
					}
				}

			} else {
				// Not first Load : restore documents list
				if (localDocs != null) {
					// Later scans start from the snapshot taken when the task was built.
					loadingDocs.addAll(localDocs);
				}
			}

			boolean changed = false;
			// Removals are checked first, so that folder scans compare against entries whose files
			// still exist.
			changed |= someDocsHadBeenRemoved();

			for (String aFolderPath : folders) {
				changed |= someDocsHadBeenAdded(aFolderPath);
			}
			
			// Every surviving entry, including ones just built, gets its cache and cover checked.
			for (Document document : loadingDocs) {
				checkCacheIntegrity(document);
				MKApplicationUtils.getPersistance(document);
			}

			try {
				// Saves the expiration data after the scan has checked and added issues; an I/O
				// failure is only printed.
				_expirationManager.save();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return changed;
		}



		/**
		 * Each entry has its expiration checked. An entry whose file is gone has its cache removed
		 * through the service and leaves the working list through the iterator, which avoids a
		 * concurrent modification error.
		 */
		private boolean someDocsHadBeenRemoved() {
			boolean removed = false;
			Iterator<Document> iterator = loadingDocs.iterator();
			while (iterator.hasNext()) {
				Document doc = iterator.next();
				_expirationManager.checkIssue(doc.getPath());
				File file = new File(doc.getPath());
				if (!file.exists()) {
					launchRemoval(doc, true);
					iterator.remove();
					removed = true;
				}
			}
			return removed;
		}

		public void updateSavedDataFilePath() {
			try {
				// Moves a saved list left in the first working folder into the cache folder, where
				// loadFromSavedData looks; failures are only printed.
				File oldDataSave = new File(workingFolderPaths[0] + "/.datasave");
				if (oldDataSave.exists()) {
					oldDataSave.renameTo(new File(MKConstants.CACHE_FOLDER_PATH + File.separator + ".datasave"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns true only when the saved list parses to at least one document; a null or empty
		 * result leaves loadingDocs as it was.
		 */
		private Boolean loadFromSavedData() {

			if (new File(MKConstants.CACHE_FOLDER_PATH + File.separator + ".datasave").exists()) {
				DocumentParser parser = new DocumentParser();
				List<Document> docs = parser.parse(MKConstants.CACHE_FOLDER_PATH + File.separator + ".datasave");
				if (docs != null && !docs.isEmpty()) {
					loadingDocs.addAll(docs);
					return true;
				}
			}
			return false;
		}

		/**
		 * Compares each visible file in the folder against the working list by absolute path. A
		 * file newer than the recorded date counts as a new edition: its cache is deleted and its
		 * entry rebuilt, while an up-to-date match is skipped.
		 */
		private Boolean someDocsHadBeenAdded(String path) {

			boolean added = false;
			File file = new File(path);
			File[] files = file.listFiles();
			if (files != null && files.length != 0) {
				for (File f : files) {
					String aName = f.getName();
					// Hidden files, such as the saved list, and files still being uploaded are
					// never turned into documents.
					if (aName.startsWith(".") || aName.endsWith(WSConstants.SUFFIX_UPLOADING_FILE)) {
						continue;
					}
					boolean add = true;
					// Matches are collected and removed after the loop, since removing inside the
					// for-each would break the iteration.
					ArrayList<Document> toRemoveFromDocs = new ArrayList<Document>();
					for (Document doc : loadingDocs) {
						if (doc.getPath().contentEquals(f.getAbsolutePath())) {
							if (new File(doc.getPath()).lastModified() > doc.getModifiedDate()) {
								// doc updated
								deleteCache(doc);
								toRemoveFromDocs.add(doc);
							} else {
								// doc is up to date
								add = false;
							}
						}
					}

					for (Document doc : toRemoveFromDocs) {
						loadingDocs.remove(doc);
					}

					if (add) {
						added = true;
						// A null result means the file is not a usable document; an uploaded file
						// in that case is deleted.
						Document doc = new DocumentBuilder(_context, MKConstants.CACHE_FOLDER_PATH).build(f.getAbsolutePath(), false);
						if (doc != null) {
							_expirationManager.addIssue(f.getAbsolutePath());
							loadingDocs.add(doc);
						} else {
							if (aName.startsWith(WSConstants.PREFIX_UPLOADED_FILE)) {
								f.delete();
							}
						}
					}
				}
			}

			_loading = false;

			return added;
		}

		/**
		 * Runs on the UI thread. Entries added to the shared set during the scan survive only if
		 * they were also put into loadingDocs.
		 */
		@Override
		protected void onPostExecute(Boolean aDidChange) {
			documents.clear();
			documents.addAll(loadingDocs);
			postDataChanged(true);


			// Cleared before save, so a new scan can be launched from here on.
			loadingThread = null;
			decreaseTaskCount();
			// Saves only when the scan changed something; the saved list then reflects the new
			// shared set.
			if (aDidChange) {
				save();
			}
		}

		/**
		 * Prefers the entry in the shared set with the same path, so flags change on the object
		 * the UI sees. An unzip folder that is missing or holds fewer than 3 entries is treated as
		 * not extracted, and a missing cover file clears the cover path. The cover is then rebuilt
		 * if needed.
		 */
		public void checkCacheIntegrity(Document aDocument) {
			Document knownDoc = getListedDoc(aDocument);

			if (knownDoc != null) {
				aDocument = knownDoc;
			}

			if (aDocument.getUnzipPath() != null) {
				File unzipFolder = new File(aDocument.getUnzipPath());
				if (!unzipFolder.exists()) {
					aDocument.setExtractedState(false);
				} else if (unzipFolder.list().length < 3) {
					aDocument.setExtractedState(false);
				}
			}

			if (aDocument.getCoverPath() != null) {
				File coverFile = new File(aDocument.getCoverPath());
				if (!coverFile.exists()) {
					aDocument.setCoverPath(null);
				}
			}

			buildCoverForDocument(aDocument);
		}

	}

	/**
	 * Creates the cache and documents folders when absent, before any scan reads them.
	 */
	private void initFolders() {
		File cache = new File(MKConstants.CACHE_FOLDER_PATH);
		if (!cache.exists()) {
			cache.mkdirs();
		}
		File digitalstand = new File(MKConstants.PATH_DIR);
		if (!digitalstand.exists()) {
			digitalstand.mkdirs();
		}
	}

	/**
	 * Before the first load, only the path is remembered for the load to retry, and false is
	 * returned. Afterwards any "file:" scheme is stripped. The document is built and added only
	 * when its parent folder is a working folder and no entry has that exact path.
	 */
	public boolean addExternalDocument(String anExternalDocumentPath) {
		boolean aAdded = false;
		if (firstLoadDone) {
			if (anExternalDocumentPath.contains("file:")) {
				anExternalDocumentPath = anExternalDocumentPath.replace("file:", "");
			}

			File externalIssue = new File(anExternalDocumentPath);
			if (isExternDir(externalIssue) && !documentAlreadyAdded(anExternalDocumentPath)) {
				Document newDoc = new DocumentBuilder(_context, MKConstants.CACHE_FOLDER_PATH).build(anExternalDocumentPath, true);
				if (newDoc != null) {
					documents.add(newDoc);
					aAdded = true;
				}

				// The pending path is cleared once the check passes, even if building the document
				// fails.
				pendingExternalDocumentPath = null;

			}
		} else {
			pendingExternalDocumentPath = anExternalDocumentPath;
		}

		return aAdded;
	}

	/**
	 * Exact path match, unlike getDocumentForPath, which matches by base name.
	 */
	public boolean documentAlreadyAdded(String anExternalDocumentPath) {

		for (Document doc : documents) {
			if (doc.getPath().contentEquals(anExternalDocumentPath)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Starts a rescan without the saved list when folders are set and external storage is mounted.
	 * Returns true even when a scan is already running and the request is dropped.
	 */
	public boolean checkWorkingFolder() {
		if (workingFolderPaths != null) {
			boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (isSDPresent) {
				launchLoadingThread(workingFolderPaths, false);
				return true;
			}
		}

		return false;
	}

	public void increaseTaskCount() {
		runningTaskCount++;
		if (_listener != null) {
			_listener.displaySpinnerForTask(runningTaskCount);
		}
	}


	public void decreaseTaskCount() {
		runningTaskCount--;
		if (_listener != null) {
			_listener.displaySpinnerForTask(runningTaskCount);
		}
	}

	/**
	 * Returns the last entry whose base name equals aFileName, which must include the leading
	 * slash from getFileName; null when none matches.
	 */
	public Document getDocumentForFileName(String aFileName) {
		Document found = null;

		for (Document aDoc : documents) {
			if (getFileName(aDoc.getPath()).contentEquals(aFileName)) {
				found = aDoc;
			}
		}

		return found;

	}

	/**
	 * Matches by base name only, so "/x/issue.zip" and "/y/issue" both give "/issue"; the last
	 * match wins.
	 */
	public Document getDocumentForPath(String aPath) {
		Document found = null;

		for (Document aDoc : documents) {
			if (getFileName(aDoc.getPath()).contentEquals(getFileName(aPath))) {
				found = aDoc;
			}
		}

		return found;

	}

	/**
	 * Same base-name match as getDocumentForPath; only the last match is removed.
	 */
	public Document removeDocumentForPath(String aPath) {
		Document found = null;

		for (Document aDoc : documents) {
			if (getFileName(aDoc.getPath()).contentEquals(getFileName(aPath))) {
				found = aDoc;
			}
		}

		if (found != null) {
			documents.remove(found);
		}

		return found;

	}

	/**
	 * These setters change the shared entry found by base name and do nothing when none matches;
	 * they do not save.
	 */
	public void setUnzipPathForDoc(String aPath, String anUnzipPath) {
		Document doc = getDocumentForPath(aPath);
		if (doc != null) {
			doc.setUnzipPath(anUnzipPath);
		}
	}

	public void setExtractedStateForDoc(String aPath, boolean aState) {
		Document doc = getDocumentForPath(aPath);
		if (doc != null) {
			doc.setExtractedState(aState);
		}
	}

	public void setEnableForPath(String aPath, boolean aEnable) {
		Document doc = getDocumentForPath(aPath);
		if (doc != null) {
			doc.setEnabled(aEnable);
		}
	}

	/**
	 * Hands the live shared set to the save service through a static field, then starts the
	 * service off the calling thread.
	 */
	public void save() {
		SaveDataService.setDocumentList(documents);
		Intent saver = new Intent(_context, SaveDataService.class);
		saver.putExtra(SaveDataService.EXTRA_CACHE_DIR_PATH, MKConstants.CACHE_FOLDER_PATH);
		postService(saver);
	}

	/**
	 * Returns the live synchronized set, not a copy.
	 */
	public Collection<Document> getDocuments() {
		return documents;
	}

	public DataManagerListener getListener() {
		return _listener;
	}

	public void setListener(DataManagerListener listener) {
		this._listener = listener;
	}

	/**
	 * Does nothing when a cover path is already set. Zip documents first extract just the cover
	 * entry into a cache folder named after the file, while folder documents use the cover inside
	 * the folder. Then a high-resolution copy and a thumbnail may be written, and the cover path
	 * ends up on the thumbnail when one is made.
	 */
	public void buildCoverForDocument(Document document) {
		if (document.getCoverPath() == null) {
			String coverPath = "";
			if (document.isZipFormat()) {
				try {
					String path = document.getPath();
					String[] files = { document.getCoverName() };
					// A document without a cover name gets no cover.
					if (files[0] == null) {
						coverPath = null;
					} else {
						if (UnzipTask.unzip(path, MKConstants.CACHE_FOLDER_PATH + "/" + getFileName(path), files)) {
							coverPath = MKConstants.CACHE_FOLDER_PATH + "/" + getFileName(path) + "/" + document.getCoverName();
						} else {
							coverPath = null;
						}
					}
				} catch (FileNotFoundException e) {
					Log.e("buildCoverForDocument", "doc path " + document.getPath());
					e.printStackTrace();
				} catch (IOException e) {
					Log.e("buildCoverForDocument", "doc path " + document.getPath());
					e.printStackTrace();
				} catch (Exception e) {
					Log.e("buildCoverForDocument", "doc path " + document.getPath());
					e.printStackTrace();
				}
			} else {
				coverPath = document.getPath() + "/" + document.getCoverName();
			}

			if (coverPath != null) {
				document.setCoverPath(coverPath);
				// The original image serves as the HD cover until a sampled copy replaces it
				// below.
				document.setCoverHD(new File(coverPath));
				// The covers below may be written into a folder document itself: it keeps its date,
				// so that the scan does not take them for a new edition.
				File documentFile = new File(document.getPath());
				long documentDate = documentFile.lastModified();

				try {
					BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
					boundsOptions.inJustDecodeBounds = true;
					BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
						decodeOptions.inPreferQualityOverSpeed = true;
					}
					// Reads only the image size; no pixels are decoded.
					BitmapFactory.decodeFile(coverPath, boundsOptions);

					int maxSize = Math.max(boundsOptions.outWidth, boundsOptions.outHeight);
					// First dot of the cover name, so "page.01.png" yields the stem "page" for the
					// derived names; with no dot, fixed names are used.
					int idx = document.getCoverName().indexOf('.');

					// High resolution cover
					if (maxSize > 4 * MKApplicationUtils.getItemWidth()) {
						// Generate higher resolution cover
						String hdCoverName;
						if (idx != -1) {
							hdCoverName = document.getCoverName().substring(0, idx) + "-hd.jpg";
						} else {
							hdCoverName = "cover-hd.jpg";
						}
						File hdFile = new File(document.getUnzipPath(), hdCoverName);

						// Decoding is sampled toward four item widths: a 2400-pixel side with an
						// item width of 150 gives 2400 / 600 = 4. Only covers wider than four item
						// widths reach here, so the factor is at least 1.
						int sampling = maxSize / (4 * MKApplicationUtils.getItemWidth());
						decodeOptions.inSampleSize = sampling;
						Bitmap loadedImage = BitmapFactory.decodeFile(coverPath, decodeOptions);

						if (loadedImage != null) {
							FileOutputStream newCover = new FileOutputStream(hdFile);
							loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, newCover);
							newCover.close();
							loadedImage.recycle();
							document.setCoverHD(hdFile);
						}
					}

					// Normal/thumbnail covers
					if (maxSize > MKApplicationUtils.getItemWidth()) {
						// Generate thumbnail cover

						String thumbCoverName;
						if (idx != -1) {
							thumbCoverName = document.getCoverName().substring(0, idx) + "-thumb.jpg";
						} else {
							thumbCoverName = "cover-thumb.jpg";
						}

						File thumbFile = new File(document.getUnzipPath(), thumbCoverName);

						// Sets the thumbnail's longer side to the item width and keeps the aspect.
						// For 600x900 with item width 150, fact is 1.5, so the width is 100; then
						// fact is 1.0, so the height is 150. For 900x600 the result is 150x100.
						float fact = maxSize == boundsOptions.outWidth ? 1.0f : (float) boundsOptions.outHeight / (float) boundsOptions.outWidth;
						int thumbWidth = (int) (MKApplicationUtils.getItemWidth() / fact);
						fact = maxSize != boundsOptions.outHeight ? (float) boundsOptions.outWidth / (float) boundsOptions.outHeight : 1.0f;
						int thumbHeight = (int) (MKApplicationUtils.getItemWidth() / fact);

						Log.d("DataManager", "Thumbnail source " + boundsOptions.outWidth + " " + boundsOptions.outHeight + " and dest " + thumbWidth + " " + thumbHeight);

						// Find appropriate sampling
						int sampling = maxSize / (2 * MKApplicationUtils.getItemWidth());
						// Sampled toward twice the item width, keeping more pixels than the final
						// size for scaling: 2400 / 300 = 8. For sides under 300 the factor is 0,
						// which the decoder treats as 1.
						decodeOptions.inSampleSize = sampling;

						Bitmap loadedImage = BitmapFactory.decodeFile(coverPath, decodeOptions);
						Bitmap loadedThumb = null;
						if (loadedImage != null) {
							// Scaled with filtering to the exact size; the source bitmap is
							// recycled at once to free its memory.
							loadedThumb = Bitmap.createScaledBitmap(loadedImage, thumbWidth, thumbHeight, true);
							loadedImage.recycle();
							loadedImage = null;

							if (loadedThumb != null) {
								FileOutputStream newCover = new FileOutputStream(thumbFile);
								loadedThumb.compress(Bitmap.CompressFormat.JPEG, 100, newCover);
								newCover.close();
								loadedThumb.recycle();
								loadedThumb = null;
								// The thumbnail replaces the cover path.
								document.setCoverPath(thumbFile.getAbsolutePath());
							}
						}

					}
				} catch (Exception e) {
					Log.d("DataManager", "Can't create alternate cover");
					e.printStackTrace();
				}
				// Runs after the catch, so the date is restored even when a derived cover failed.
				documentFile.setLastModified(documentDate);

			}
		}
	}

	/**
	 * Writes a cover named TCover, or TCoverHD when buildHD is set, next to the comic file. A file
	 * the decoder cannot read is decrypted in memory first. The decode is sampled by the longer
	 * side over four item widths for HD, or over one item width otherwise. Errors are only logged.
	 */
	@SuppressLint("NewApi")
	public void buildCoverForComics(File comicFile, boolean buildHD) {
		try {
			BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
			boundsOptions.inJustDecodeBounds = true;
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				decodeOptions.inPreferQualityOverSpeed = true;
			}
			BitmapFactory.decodeFile(comicFile.getAbsolutePath(), boundsOptions);

			// Not decodable as is: decrypt the DRM-protected file first
			Bitmap bitmap = null;
			// The bounds decode leaves the height at -1 when the file is not a readable image.
			if (boundsOptions.outHeight == -1) {
				// The whole file is read into memory; a read failure is only printed, and
				// decryption then runs on the partly filled array.
				byte[] fileBytes = new byte[(int) comicFile.length()];
				try {
					DataInputStream in = new DataInputStream(new FileInputStream(comicFile));
					in.readFully(fileBytes);
					in.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				AFAveDRMReader.clearStaticFields();

				AFAveDRMReader reader = new AFAveDRMReader(comicFile.getParent(), comicFile.getName(), "reader@publisher.example");
				reader.setFileByte(fileBytes);
				fileBytes = reader.uncode();
				BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length, boundsOptions);
				int maxSize = Math.max(boundsOptions.outWidth, boundsOptions.outHeight);
				// For a 1200-pixel side and item width 150, HD gives 1200 / 600 = 2 and the normal
				// cover 1200 / 150 = 8.
				int sampling = maxSize / (buildHD ? 4 * MKApplicationUtils.getItemWidth() : MKApplicationUtils.getItemWidth());

				decodeOptions.inSampleSize = sampling;
				bitmap = BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length, decodeOptions);

			} else {
				int maxSize = Math.max(boundsOptions.outWidth, boundsOptions.outHeight);
				int sampling = maxSize / (buildHD ? 4 * MKApplicationUtils.getItemWidth() : MKApplicationUtils.getItemWidth());
				decodeOptions.inSampleSize = sampling;
				bitmap = BitmapFactory.decodeFile(comicFile.getAbsolutePath(), decodeOptions);
			}

			if (bitmap != null) {
				// The output sits in the comic's own folder and is overwritten on each call.
				FileOutputStream newCover = new FileOutputStream(comicFile.getParent() + "/TCover" + (buildHD ? "HD" : ""));
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, newCover);
				newCover.close();
				bitmap.recycle();
			}

		} catch (Exception e) {
			Log.e("DataManager", "Exception while creating cover from " + comicFile.getAbsolutePath());
			e.printStackTrace();
		}
	}

	/**
	 * The document stays disabled until the unzip service reports its end or a cancellation. The
	 * target is the cache folder path plus getFileName, whose leading slash supplies the
	 * separator; onExtractionEnd rebuilds the same path from the file path.
	 */
	public void launchExtraction(Document aDoc) {
		aDoc.setEnabled(false);
		final String path = aDoc.getPath();
		String unzipPath = MKConstants.CACHE_FOLDER_PATH + getFileName(path);
		UnzipService.addListener(this);

		Intent unzip = new Intent(_context, UnzipService.class);
		unzip.putExtra("targetPath", unzipPath);
		unzip.putExtra("toUnzipPath", path);
		postService(unzip);

		postDataChanged(false);
	}

	/**
	 * With aCacheOnly the entry stays in the shared set. Either way it is disabled and marked not
	 * extracted, and the service does the file work later.
	 */
	public void launchRemoval(Document aDocument, boolean aCacheOnly) {
		if (!aCacheOnly) {
			documents.remove(aDocument);
		}

		aDocument.setEnabled(false);
		Intent remove = new Intent(_context, SuppressDocService.class);
		remove.putExtra(SuppressDocService.EXTRA_ONLY_CACHE, aCacheOnly);
		remove.putExtra(SuppressDocService.EXTRA_DOCUMENT, aDocument);
		postService(remove);
		aDocument.setExtractedState(false);
	}

	/**
	 * startService is called from a new thread, so the caller never waits on it, and its order
	 * relative to other posts is not fixed.
	 */
	private void postService(final Intent intent) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				_context.startService(intent);
			}
		}).start();
	}

	/**
	 * Always deletes the extraction cache. Unless aCacheOnly is set, it also drops the expiration
	 * entry, deletes the document on disk when its parent is not a working folder, and removes the
	 * entry by base name.
	 */
	public void suppress(Document aDocument, boolean aCacheOnly) {
		if (!aCacheOnly) {
			_expirationManager.removeIssue(aDocument);
		}

		deleteCache(aDocument);

		if (!aCacheOnly) {
			if (!isExternDoc(aDocument)) {
				deleteFile(aDocument);
			}

			removeDocumentForPath(aDocument.getPath());
		}
	}

	private boolean isExternDoc(Document aDocument) {
		return isExternDir(new File(aDocument.getPath()));
	}

	/**
	 * True when the file's parent folder is exactly one of the working folders; load must have set
	 * them first.
	 */
	private boolean isExternDir(File aFile) {
		return aFile != null && Arrays.asList(workingFolderPaths).contains(aFile.getParent());
	}

	/**
	 * Last entry in the shared set with the same path, or null.
	 */
	private Document getListedDoc(Document aDocument) {
		Document listedDoc = null;

		for (Document aDoc : documents) {
			if (aDoc.getPath().contentEquals(aDocument.getPath())) {
				listedDoc = aDoc;
			}
		}

		return listedDoc;
	}

	/**
	 * Skipped while a scan runs or before the first load. Otherwise the listener is called on the
	 * UI thread through the context, which must be an Activity.
	 */
	public void postDataChanged(final boolean complete) {
		if (!_loading && firstLoadDone) {
			((Activity) _context).runOnUiThread(new Runnable() {

				public void run() {
					if (_listener != null) {
						_listener.onDataChanged(complete);
					}
				}
			});
		}

	}

	/**
	 * Re-enables the document and resets its progress, so it can be extracted again.
	 */
	@Override
	public void onExtractionCancelled(String filePath, String errString) {
		Document doc = getDocumentForFileName(getFileName(filePath));
		if (doc != null) {
			doc.setEnabled(true);
			doc.setProgress(0);
			postDataChanged(false);
		}
	}

	/**
	 * Stores the file count, so progress can be shown against it.
	 */
	@Override
	public void onExtractionStart(String filePath, int fileCount) {
		Document doc = getDocumentForFileName(getFileName(filePath));
		if (doc != null) {
			doc.setnOfFiles(fileCount);
			postDataChanged(false);
		}
	}

	@Override
	public void onExtractionStartPrepare(String filePath) {

	}

	/**
	 * Every progress value is stored, but the listener is told at most once per 3000 ms; values in
	 * between show at the next refresh.
	 */
	@Override
	public void onExtractionProgress(String filePath, int filesDone, int totalFiles) {
		Document doc = getDocumentForFileName(getFileName(filePath));
		if (doc == null) {
			return;
		}
		doc.setProgress(filesDone);
		if ((System.currentTimeMillis() - lastProgressRefreshTime) > 3000) {
			postDataChanged(false);
			lastProgressRefreshTime = System.currentTimeMillis();
		}

	}

	/**
	 * "CANCELLED" goes to the cancel path. The four known error messages show a toast and remove
	 * the cache. Any other message, or null, counts as success, which sets the unzip path, marks
	 * the document extracted and saves the list.
	 */
	@Override
	public void onExtractionEnd(String filePath, String errString) {
		boolean ok = true;

		if (errString != null && errString.contentEquals("CANCELLED")) {
			onExtractionCancelled(filePath, errString);
			return;
		} else if (errString != null
				&& (errString.contentEquals("File Not Found Error.") || errString.contentEquals("I/O Error.") || errString.contentEquals("Close Stream Error.") || errString
						.contentEquals("Not enough space on device."))) {

			// The toast is shown through the UI thread.
			Activity activity = (Activity) _context;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(_context, getUnzipError(_context, errString), Toast.LENGTH_LONG).show();
				}
			});

			ok = false;
		}

		Document doc = getDocumentForFileName(getFileName(filePath));
		if (doc != null) {
			doc.setEnabled(true);
			doc.setProgress(0);
			postDataChanged(false);

			if (ok && filePath != null) {
				doc.setUnzipPath(MKConstants.CACHE_FOLDER_PATH + getFileName(filePath));
				doc.setExtractedState(true);
				save();
			} else if (!ok) {
				launchRemoval(doc, true);
			}
		} else {
			Log.w("DataManager", "can't find doc after extraction, file name =" + getFileName(filePath));
		}
	}

	/**
	 * Expiration queries go by document path.
	 */
	public int getRemainingDays(Document aDoc) {
		return _expirationManager.getDaysLeft(aDoc.getPath());
	}

	public Long getStartDate(Document aDoc) {
		return _expirationManager.getStartDate(aDoc.getPath());
	}

	/**
	 * Registers the purchase, then asks the listener for a full refresh.
	 */
	public void addExpirationSku(String productId, String receipt) {
		_expirationManager.registerSku(productId, receipt);
		postDataChanged(true);
	}

	public int getCreditSum() {
		return _expirationManager._skuSum;
	}

	public void resetCredit() {
		_expirationManager.resetCredit();
		postDataChanged(true);
	}

	/**
	 * True until the first load has completed, and whenever the loading flag is set.
	 */
	public boolean isLoading() {
		return _loading || !firstLoadDone;
	}
}
