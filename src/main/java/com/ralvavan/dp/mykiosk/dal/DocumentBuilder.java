/*
 * Turns a path into a Document. build picks a route by file kind: zip archives are unpacked into a
 * per-document folder under the cache path, and both folder routes end in buildFromFolder, which
 * fills the document from its documentInfo or comicInfo metadata file. The result is null when the
 * path is neither a folder nor a .zave/.zip file, when unzipping fails, or when no metadata file
 * is found.
 */
package com.ralvavan.dp.mykiosk.dal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.ralvavan.dp.mykiosk.dal.model.Document;
import com.ralvavan.dp.reader.persistance.MetaDataPersistance;
import com.ralvavan.zip.UnzipTask;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.lang.ArrayUtils;

public class DocumentBuilder {

	Context _context;
	/**
	 * Parent folder for unpacked archives; each archive gets its own subfolder here.
	 */
	String _cacheFolderPath;

	public DocumentBuilder(Context context, String cacheFolderPath) {
		_context = context;
		_cacheFolderPath = cacheFolderPath;
	}

	@SuppressLint("DefaultLocale")
	public Document build(String path, boolean copyFile) {
		Document doc = new Document(path);

		File rawFile = new File(path);

		// Hidden files and dot-prefixed paths are not inspected: the bare Document holding only
		// its path is returned, with no date, type or metadata.
		if (!rawFile.isHidden() && !path.startsWith(".")) {
			// When copying, the current time is stored rather than the file's own timestamp.
			if (!copyFile)
				doc.setModifiedDate(rawFile.lastModified());
			else
				doc.setModifiedDate(System.currentTimeMillis());

			if (rawFile.isDirectory()) {
				return buildFromFolder(doc, path);
			} else if (path.toLowerCase().endsWith(".zave") || path.toLowerCase().endsWith(".zip")) {
				return buildFromZip(doc, path);
			} else {
				Log.w("KioskDocumentBuilder", "Can't create Document : unknown file type.");
				Log.w("KioskDocumentBuilder", "file was : " + path);
				return null;
			}
		}
		return doc;
	}

	private Document buildFromZip(Document curDocument, String docPath) {
		String[] ignore = new String[] { "comicInfo.proj", "comicInfo.xml", "documentInfo.proj", "documentInfo.xml", "trailer.key" };

		// Example: with cache "/c" and a file name of "mag" from DataManager, the archive is
		// unpacked into "/c/mag", and an existing folder of that name is reused.
		String unzipPath = _cacheFolderPath + "/" + DataManager.getFileName(docPath);

		File unzipFolder = new File(unzipPath);
		if (!unzipFolder.exists()) {
			unzipFolder.mkdir();
		}

		try {
			// Any failure while unpacking makes the whole build return null.
			UnzipTask.unzip(docPath, unzipPath, ignore, 2);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// Set before parsing, so DocumentParser can resolve coverHD files against this folder.
		curDocument.setUnzipPath(unzipPath);

		return buildFromFolder(curDocument, unzipPath);
	}

	private Document buildFromFolder(Document doc, String docPath) {
		File file = new File(docPath);

		if (file.exists() && file.isDirectory()) {
			String[] files = file.list(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".xml") || filename.endsWith(".proj");
				}
			});

			// For a zip, docPath is the unzip folder, so the key is looked for among the extracted
			// files.
			File trailerFile = new File(docPath + "/trailer.key");
			boolean isProtected = trailerFile.exists();

			// documentInfo wins over comicInfo, and in each pair the .xml file wins over the .proj
			// file.
			if (ArrayUtils.contains(files, "documentInfo.xml") || ArrayUtils.contains(files, "documentInfo.proj")) {
				// Metadata is only persisted for documents without a trailer key
				if (!isProtected)
					MetaDataPersistance.getInstance(docPath);

				if (ArrayUtils.contains(files, "documentInfo.xml")) {
					DocumentParser docParser = new DocumentParser(doc);
					docParser.parse(docPath + File.separator + "documentInfo.xml");

					// The parser fills doc itself; when it yields documents, the first replaces
					// doc, otherwise doc keeps only what build set.
					if (!docParser.getDocuments().isEmpty()) {
						doc = docParser.getDocuments().get(0);
					}

				} else if (ArrayUtils.contains(files, "documentInfo.proj")) {
					DocumentParser docParser = new DocumentParser(doc);
					docParser.parse(docPath + File.separator + "documentInfo.proj");
					if (!docParser.getDocuments().isEmpty()) {
						doc = docParser.getDocuments().get(0);
					}
				}
				// Must follow parsing so the parsed values are the ones stored; release closes the
				// instance opened above for this folder.
				if (!isProtected) {
					buildMetaDataFromDocument(doc);
					MetaDataPersistance.release();
				}
			} else if (ArrayUtils.contains(files, "comicInfo.xml") || ArrayUtils.contains(files, "comicInfo.proj")) {
				if (ArrayUtils.contains(files, "comicInfo.xml")) {
					ComicParser comicParser = new ComicParser(_context, doc);
					comicParser.parse(docPath + File.separator + "comicInfo.xml");
					if (!comicParser.getDocuments().isEmpty()) {
						doc = comicParser.getDocuments().get(0);
					}

				} else if (ArrayUtils.contains(files, "comicInfo.proj")) {
					ComicParser comicParser = new ComicParser(_context, doc);
					comicParser.parse(docPath + File.separator + "comicInfo.proj");
					if (!comicParser.getDocuments().isEmpty()) {
						doc = comicParser.getDocuments().get(0);
					}

				}
			} else {
				return null;
			}
		} else {
			return null;
		}

		return doc;
	}

	private void buildMetaDataFromDocument(Document doc) {
		// The null check makes this a no-op when no instance is open.
		if (MetaDataPersistance.getInstance() != null) {
			MetaDataPersistance.getInstance().addMetaData("Author", doc.getAuthors());
			MetaDataPersistance.getInstance().addMetaData("Title", doc.getTitle());
			MetaDataPersistance.getInstance().addMetaData("Publisher", doc.getPublisher());
			MetaDataPersistance.getInstance().addMetaData("Collection", doc.getCollections());
		}
	}
}
