/*
 * Serves a small embedded web site and receives file uploads over HTTP. GET requests are mapped to
 * files under the web data folder, and a MIME type is picked from the file extension. Multipart
 * POST requests are streamed to a working folder, and progress is reported from the upload
 * library's progress callback. The handler keeps per-upload state in fields: an upload id, the
 * last reported percent and the progress notification id. These are set when an upload starts and
 * read by the later progress, finish and close calls, so one handler instance follows one upload
 * at a time.
 */
package com.ralvavan.dp.mykiosk.webserver.request;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.dp.mykiosk.webserver.WSConstants;
import com.ralvavan.dp.mykiosk.webserver.WSDownloadNotifications;
import com.ralvavan.dp.mykiosk.webserver.WSHTTPService;
import com.ralvavan.dp.mykiosk.webserver.request.listener.FileUploadListener;
import com.ralvavan.utils.WakeLockManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class RequestPageHandler implements HttpRequestHandler, ProgressListener {

	/**
	 * Extension-to-MIME table filled once in the static block; GET responses fall back to
	 * text/html when no entry matches.
	 */
	private static final Map<String, String> mimeTypes;
	/**
	 * Outcome codes for a POST; handle maps each one to a result page.
	 */
	private static final int NO_ERROR_CODE = 0;
	private static final int ERROR_CODE = 1;
	private static final int ERROR_CODE_NO_SPACE = 2;
		
	private String _webserverDataPath;
	/**
	 * Copied from the static counter at the start of each multipart POST, so the first upload gets
	 * id 0, the next id 1, and so on.
	 */
	private long _currentFileUploadingID;
	/**
	 * Reset to 0 for each upload so that update only reports when the whole-number percent
	 * changes.
	 */
	private int _lastPercent = 0;
	private Context _context;
	/**
	 * Stays -1 until performUploadingStarted stores the id returned by the notification helper.
	 */
	private int _currentNotificationID;
	private WSDownloadNotifications _downloadNotifications;
	private FileUploadListener _onUploadingFileListener;
	
	private static long FILE_UPLOADING_ID = 0;

	static {
		mimeTypes = new HashMap<String, String>();
		mimeTypes.put(".css", "text/css");
		mimeTypes.put(".html", "text/html");
		mimeTypes.put(".png", "image/png");
		mimeTypes.put(".jpg", "image/jpeg");
		mimeTypes.put(".js", "application/x-javascript");
	}

	public RequestPageHandler(Context context, WSDownloadNotifications downloadNotifications, String webserverDataPath) {
		_context = context;
		_downloadNotifications = downloadNotifications;
		_webserverDataPath = webserverDataPath;
		// -1 marks that no progress notification exists yet; close passes it on as is.
		_currentNotificationID = -1;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException {

		// SD Card check
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Without mounted external storage every request gets this page, whatever its method.
			response.setEntity(HttpEntityHelper.buildHTMLPageEntity(_webserverDataPath + "errorSDCard.html"));
		} else if (request.getRequestLine().getMethod().equals("GET")) {
			// Getting files from server
			String path = request.getRequestLine().getUri();
			// The site root maps to the upload form.
			path = (path.equals("/")) ? "/form.html" : path;
			File file = new File(_webserverDataPath + path);
			HttpEntity httpEntity;
			// The canonical-path check means a URI using ".." is served only if it still resolves
			// inside the data folder; otherwise the 404 page is returned.
			if(file != null && file.exists() && isInsideFolder(_webserverDataPath, file)) {
				httpEntity = HttpEntityHelper.buildEntityFromFile(file.getAbsolutePath());

				// Setting mime type according to file extension
				String mimeType = "text/html";
				// Each entry is tested, and a later match would replace an earlier one. For
				// example "/img/logo.png" becomes image/png, while "/notes.txt" stays text/html.
				for (Map.Entry<String, String> entry : mimeTypes.entrySet()) {
					String extension = entry.getKey();
					String mime = entry.getValue();
					if (path.endsWith(extension))
						mimeType = mime;
				}
				
				((EntityTemplate) httpEntity).setContentType(mimeType);
			} else {
				httpEntity = HttpEntityHelper.buildHTMLPageEntity(_webserverDataPath + "error404.html");
			}
			response.setEntity(httpEntity);
		} else if (request.getRequestLine().getMethod().equals("POST")) {
			// File uploading, using apache-fileupload
			if (ServletFileUpload.isMultipartContent(new RequestWrapper(request))) {

				// Held for the whole upload and released after the response page has been chosen.
				acquireWakeLock();

				_currentFileUploadingID = FILE_UPLOADING_ID;
				FILE_UPLOADING_ID++;
				_lastPercent = 0;

				InputStream stream = null;
				String fileName = "";
				String title = null;
				String filePath = "";
				FileItemIterator iterator;
				int errorCode = NO_ERROR_CODE;
				FileOutputStream fileOutputStream = null;
				BufferedOutputStream bufferedOutputStream = null;

				try {
					// Create a factory for disk-based file items
					DiskFileItemFactory factory = 
							new DiskFileItemFactory(1024 * 1024 * 1, new File(Environment.getExternalStorageDirectory() + "/MyKiosk/"));

					// Create a new file upload handler
					ServletFileUpload servletFileUpload = new ServletFileUpload(factory);
					servletFileUpload.setProgressListener(this);

					// The streaming iterator reads the parts in body order. A "title" field
					// therefore only reaches the notification if it comes before the "file" part.
					iterator = servletFileUpload.getItemIterator(new RequestWrapper(request));

					while (iterator.hasNext()) {
						FileItemStream item = iterator.next();

						if (item.isFormField() 
								&& item.getFieldName().equals("title")) {
							BufferedInputStream uploadedBufferedStream = new BufferedInputStream(item.openStream());
							StringWriter titleWriter = new StringWriter();
							IOUtils.copy(uploadedBufferedStream, titleWriter);
							title = titleWriter.toString();
						}
						
						else if (!item.isFormField() 
								&& item.getFieldName().equals("file")) {
								
							int bufferSize = 4096;
							// FilenameUtils.getName drops any client-side directories, so
							// "C:\docs\a.pdf" becomes the prefix plus "a.pdf".
							fileName = WSConstants.PREFIX_UPLOADED_FILE + FilenameUtils.getName(item.getName());
							filePath = WSHTTPService.WORKING_PATH_SERVER + "/" + fileName; 

							performUploadingStarted(_currentFileUploadingID, fileName, title);
							
							// This is the whole request body length, title field and multipart
							// boundaries included, so the space check tests slightly more than the
							// file size. A value of -1 (no header) skips the check.
							long contentLength = getContentLength(request);
							
							if(contentLength != -1 && !isSpaceSDCardAvailable(contentLength))
								errorCode = ERROR_CODE_NO_SPACE;
							else {
								byte[] buffer = new byte[bufferSize];
								
								// The data goes to a name with the uploading suffix and is renamed
								// only after the copy ends, so a failed transfer leaves the
								// suffixed file and not the final name.
								fileOutputStream = new FileOutputStream(filePath + WSConstants.SUFFIX_UPLOADING_FILE);
								bufferedOutputStream = new BufferedOutputStream(fileOutputStream, buffer.length);

								stream = item.openStream();
								// Drop a leading "temp" marker from the uploaded content
								byte[] leadingBytes = new byte[4];
								// A single read may return fewer than four bytes; only the first
								// count bytes are written when the marker does not match.
								int count = stream.read(leadingBytes);
								if (count > 0) {
									if (leadingBytes.length < 4 || !(leadingBytes[0] == 't' && leadingBytes[1] == 'e' && leadingBytes[2] == 'm' && leadingBytes[3] == 'p' ))	
										fileOutputStream.write(leadingBytes, 0, count);
								}	
								while ((count = stream.read(buffer, 0, buffer.length)) != -1) {
									fileOutputStream.write(buffer, 0, count);
								}

								// Close streams and move the temporary file to its final name
								bufferedOutputStream.flush();
								bufferedOutputStream.close();
								stream.close();

								// The file is renamed only when the part finished without an
								// exception.
								File oldFile = new File(filePath + WSConstants.SUFFIX_UPLOADING_FILE);
								File newFile = new File(filePath);
								oldFile.renameTo(newFile);
							}
						}
					}

				} catch (FileUploadException e) {
					e.printStackTrace();
					errorCode = ERROR_CODE;
				} catch (IOException e) {
					e.printStackTrace();
					errorCode = ERROR_CODE;
				} catch (Exception e) {
					e.printStackTrace();
					errorCode = ERROR_CODE;
				} finally {

					// This closes again whatever the normal path already closed, and also covers
					// the case where an exception left the streams open.
					if (stream != null) {
						try {
							stream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (fileOutputStream != null) {
						try {
							bufferedOutputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				// Returns right page to navigator
				if (errorCode == NO_ERROR_CODE) {
					response.setEntity(HttpEntityHelper.buildHTMLPageEntity(_webserverDataPath + "form.html"));
					// The listener and notification are only told when a "file" part was reached,
					// since that is what sets both names.
					if(!fileName.equals("") && !filePath.equals(""))
						performUploadingFinishedWithSuccess(_currentFileUploadingID, fileName, filePath);
				} else if(errorCode == ERROR_CODE_NO_SPACE) {
					response.setEntity(HttpEntityHelper.buildHTMLPageEntity(_webserverDataPath + "errorMemory.html"));
					if(!fileName.equals("") && !filePath.equals(""))
						performUploadingFailed(_currentFileUploadingID, fileName, "");
				} else {
					response.setEntity(HttpEntityHelper.buildHTMLPageEntity(_webserverDataPath + "errorUploading.html"));
					if(!fileName.equals("") && !filePath.equals(""))
						performUploadingFailed(_currentFileUploadingID, fileName, "");
				}
				
				releaseWakeLock();
			}
		}
	}
	
	/**
	 * Adding a trailing separator to the base stops sibling folders from matching. With base
	 * "/data/www", "/data/www2/a" fails while "/data/www/a" passes.
	 */
	private static boolean isInsideFolder(String basePath, File file) throws IOException {
		String base = new File(basePath).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	private void acquireWakeLock() {
		WakeLockManager.getInstance(_context).acquireWakeLock();
	}
	
	private void releaseWakeLock() {
		WakeLockManager.getInstance(_context).releaseWakeLock();
	}

	public void processFormField(FileItem item) {

	}

	/**
	 * Writes a whole FileItem to the working folder under its plain client name, creating parent
	 * folders first. Errors are printed and the path is still returned.
	 */
	public String processUploadedFile(FileItem item) {
		String fileName = FilenameUtils.getName(item.getName());
		String filePath = WSHTTPService.WORKING_PATH_SERVER + "/" + fileName;
		
		if (!item.isFormField()) {
			File outputFile = new File(filePath);
			outputFile.getParentFile().mkdirs();

			try {
				outputFile.createNewFile();
				item.write(outputFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return filePath;
	}
	
	public boolean isSpaceSDCardAvailable(long contentLength) {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Both values are cast to long before multiplying. For example, 1,000,000 blocks × 4096
		// bytes is about 4.1 GB, which would overflow int.
		long bytesAvailable = (long)stat.getAvailableBlocks() *
		(long)stat.getBlockSize();
		
		// Strictly greater, so free space exactly equal to the length counts as not enough.
		return bytesAvailable > contentLength;
	}
	
	private long getContentLength(HttpRequest request) {
		long result = -1;
		
		// Only the first matching header is read; a missing header gives -1.
		if (request != null && request.getHeaders("Content-length").length > 0) {
			String contentLength = request.getHeaders("Content-length")[0].getValue();
			result = Long.parseLong(contentLength);
		}
			
		return result;
	}

	// Upload notifications to external class managing notifications
	@Override
	public void update(long pBytesRead, long pContentLength, int pItems) {

		// Percentage computing: percent
		float percent = (float)pBytesRead / (float)pContentLength;
		// The fraction is scaled to a whole percent. For example, 512 of 2048 bytes gives 0.25,
		// which becomes 25.
		int intPercent = (int)(percent * 100);

		// Progress is reported only when the whole-number percent changes, so one upload sends at
		// most about a hundred updates.
		if (intPercent != _lastPercent) {
			_lastPercent = intPercent;
			
			performUploadingProgressChanged(_currentFileUploadingID, _lastPercent);
		}
	}
	
	/**
	 * Sets the listener object that the RequestPageHandler will fire.
	 * 
	 * @param onUploadingFileListener
	 *            The listener object that the RequestPageHandler will fire.
	 */
	public void setOnUploadingFileListener(FileUploadListener onUploadingFileListener) {
		_onUploadingFileListener = onUploadingFileListener;
	}
	
	/**
	 * Dispatches the onFileUploadStarted event.
	 */
	public void performUploadingStarted(long uploadId, String fileName, String title) {

		if (_onUploadingFileListener != null)
			_onUploadingFileListener.onFileUploadStarted(uploadId, 
					fileName);

		// The notification id returned here is kept in _currentNotificationID and used by the
		// progress, finish and close calls.
		String notifTransfertStarted = _context.getString(R.string.notif_transfert_started);
		// The title is shown when present; otherwise the file name without its prefix.
		String sendingTitle = _context.getString(R.string.notif_transfering) + " " + ((TextUtils.isEmpty(title)) ? fileName.replace(WSConstants.PREFIX_UPLOADED_FILE, "") : title);
		_currentNotificationID = _downloadNotifications.createProgressNotification(notifTransfertStarted, sendingTitle);
	}

	/**
	 * Dispatches the onFileUploadProgressChanged event.
	 * 
	 * @param percent
	 *            The percentage of the uploading progress.
	 */
	public void performUploadingProgressChanged(long uploadId, float percent) {

		if (_onUploadingFileListener != null)
			_onUploadingFileListener.onFileUploadProgressChanged(uploadId, 
					percent);

		// The percent arrives as a float but the notification takes a whole number.
		_downloadNotifications.updateProgressNotification(_currentNotificationID, (int)percent);
	}

	/**
	 * Dispatches the onFileUploadFinishedWithSuccess event.
	 * 
	 * @param filePath
	 *            Path of the uploaded file.
	 */
	public void performUploadingFinishedWithSuccess(long uploadId, String fileName, String filePath) {

		if (_onUploadingFileListener != null)
			_onUploadingFileListener.onFileUploadFinishedWithSuccess(uploadId, 
					fileName, filePath);
		// The display name drops the upload prefix that handle added, so the user sees the
		// client's file name.
		String displayName = fileName.replace(WSConstants.PREFIX_UPLOADED_FILE, "");
		String notifTransfertFinished = _context.getString(R.string.notif_transfert_finished);
		String notifTransfertFinishedTicker = _context.getString(R.string.notif_transfert_finished_ticker) + " " + displayName;
		_downloadNotifications.finishProgressNotification(_currentNotificationID, notifTransfertFinishedTicker, displayName, notifTransfertFinished);
	}
	
	/**
	 * Dispatches the onFileUploadFailed event.
	 */
	public void performUploadingFailed(long uploadId, String fileName, String filePath) {

		// The listener gets only the id and name; the filePath argument goes to neither the
		// listener nor the notification.
		if (_onUploadingFileListener != null)
			_onUploadingFileListener.onFileUploadFailed(uploadId, fileName);
		
		String displayName = fileName.replace(WSConstants.PREFIX_UPLOADED_FILE, "");
		String notifTransfertFailed = _context.getString(R.string.notif_transfert_failed);
		String notifTransfertFailedTicker = _context.getString(R.string.notif_transfert_failed_ticker) + " " + displayName;
		_downloadNotifications.finishProgressNotification(_currentNotificationID, notifTransfertFailedTicker, displayName, notifTransfertFailed);
	}
	
	public void close() {
		// Cancels the most recent progress notification; before any upload the id is still -1.
		_downloadNotifications.cancelNotification(_currentNotificationID);
	}
}
