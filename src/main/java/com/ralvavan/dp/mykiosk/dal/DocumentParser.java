/*
 * Reads document metadata XML with a SAX handler and collects Document objects. parse opens the
 * file through InputStreamFactory and runs a namespace-aware SAX parser with this object as
 * handler: startDocument resets the result list, startElement opens a text buffer or reads
 * attributes, characters appends text to the open buffer, and endElement copies the buffer into
 * the current document and closes it. Each closing document element adds the current document to
 * the list. A document passed to the constructor is filled by the first document element instead
 * of a new one.
 */
package com.ralvavan.dp.mykiosk.dal;

import android.util.Log;

import com.ralvavan.dp.mykiosk.dal.model.Document;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DocumentParser extends DefaultHandler {

	// Empty, not null, when parse fails before the document starts.
	private List<Document> documents = new ArrayList<Document>();
	/**
	 * Document being filled; null between document elements unless preset by the one-argument
	 * constructor.
	 */
	private Document currentDocument;

	/**
	 * Each parsing field is null while its element is closed and holds the text read so far while
	 * it is open.
	 */
	private String parsingTitle = null;
	private String parsingCover = null;
	private String parsingAuthor = null;
	private String parsingPublisher = null;
	private String parsingCollection = null;
	private String parsingLocalPath = null;
	private String parsingLocalCoverPath = null;
	private String parsingLocalUnzipPath = null;
	private String parsingLocalModifiedDate = null;
	private String parsingLocalExtracted = null;
	private String parsingLocalDevice = null;
	private String parsingCoverHD = null;

	public DocumentParser() {
		super();
		currentDocument = null;
	}

	public DocumentParser(Document currentDocument) {
		this.currentDocument = currentDocument;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// A new list on each parse, so a list returned earlier is not changed by a later parse.
		documents = new ArrayList<Document>();
		if (currentDocument != null) {
			// The preset document's size comes from disk: the archive's length for zip formats,
			// the whole folder's size otherwise; a later size element overrides it.
			if (currentDocument.isZipFormat()) {
				currentDocument.setSize(new File(currentDocument.getPath()).length());
			} else {
				currentDocument.setSize(FileUtils.dirSize(new File(currentDocument.getPath())));
			}
		}
	}

	public List<Document> getDocuments() {
		return documents;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if (localName.contentEquals("document")) {
			// Only the first document element can use the preset document, since endElement sets
			// currentDocument to null afterwards.
			if (currentDocument == null) {
				currentDocument = new Document();
			}
		} else if (localName.contentEquals("title")) {
			parsingTitle = "";
		} else if (localName.contentEquals("cover")) {
			parsingCover = "";
		} else if (localName.contentEquals("author")) {
			parsingAuthor = "";
		} else if (localName.contentEquals("publisher")) {
			parsingPublisher = "";
		} else if (localName.contentEquals("collection")) {
			parsingCollection = "";
		} else if (localName.contentEquals("localPath")) {
			parsingLocalPath = "";
		} else if (localName.contentEquals("localUnzipPath")) {
			parsingLocalUnzipPath = "";
		} else if (localName.contentEquals("localCoverPath")) {
			parsingLocalCoverPath = "";
		} else if (localName.contentEquals("localModifiedDate")) {
			parsingLocalModifiedDate = "";
		} else if (localName.contentEquals("localExtracted")) {
			parsingLocalExtracted = "";
		} else if (localName.contentEquals("localDevice")) {
			parsingLocalDevice = "";
		} else if (localName.contentEquals("type")) {
			// type and pageCount come from the value attribute, not element text; an unknown type
			// name or a non-numeric count throws and stops the parse.
			currentDocument.setType(Document.Type.valueOf(attributes.getValue("value")));
		} else if (localName.contentEquals("pageCount")) {
			currentDocument.setPageCount(Integer.valueOf(attributes.getValue("value")));
		} else if (localName.contentEquals("coverHD")) {
			parsingCoverHD = "";
		} else if (localName.contentEquals("size")) {
			// Without a value attribute the size computed in startDocument is kept.
			if (attributes.getValue("value") != null) {
				currentDocument.setSize(Long.valueOf(attributes.getValue("value")));
			}
		} else if (localName.contentEquals("reader")) {
			// Writes to the first document already in the list, so a document element must have
			// closed earlier in the file or get(0) throws.
			documents.get(0).setType(
					attributes.getValue("type").contentEquals("PDF") ? Document.Type.AvePdf : Document.Type.AveMag);
			documents.get(0).setPageCount(Integer.valueOf(attributes.getValue("pageCount")));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.contentEquals("document")) {
			// Clearing currentDocument here makes any later document element start a fresh
			// Document.
			documents.add(currentDocument);
			currentDocument = null;
		} else if (localName.contentEquals("title")) {
			currentDocument.setTitle(parsingTitle);
			parsingTitle = null;
		} else if (localName.contentEquals("cover")) {
			currentDocument.setCoverName(parsingCover);
			parsingCover = null;
		} else if (localName.contentEquals("author")) {
			currentDocument.addAuthor(parsingAuthor);
			parsingAuthor = null;
		} else if (localName.contentEquals("publisher")) {
			currentDocument.setPublisher(parsingPublisher);
			parsingPublisher = null;
		} else if (localName.contentEquals("collection")) {
			currentDocument.addCollection(parsingCollection);
			parsingCollection = null;
		} else if (localName.contentEquals("localPath")) {
			// The literal text "null" leaves the current path untouched; the two paths below
			// follow the same rule.
			if (!parsingLocalPath.contentEquals("null")) {
				currentDocument.setPath(parsingLocalPath);
			}

			parsingLocalPath = null;
		} else if (localName.contentEquals("localUnzipPath")) {
			if (!parsingLocalUnzipPath.contentEquals("null"))
				currentDocument.setUnzipPath(parsingLocalUnzipPath);

			parsingLocalUnzipPath = null;
		} else if (localName.contentEquals("localCoverPath")) {
			if (!parsingLocalCoverPath.contentEquals("null"))
				currentDocument.setCoverPath(parsingLocalCoverPath);

			parsingLocalCoverPath = null;
		} else if (localName.contentEquals("localModifiedDate")) {
			try {
				// Empty or non-numeric dates are skipped with a warning, keeping the modified date
				// already set.
				if (parsingLocalModifiedDate != null && !parsingLocalModifiedDate.contentEquals(""))
					currentDocument.setModifiedDate(Long.parseLong(parsingLocalModifiedDate));
			} catch (NumberFormatException e) {
				Log.w("KioskDocParser", "NFE : " + e.toString() + " parsing :" + parsingLocalModifiedDate);
			}
			parsingLocalModifiedDate = null;
		} else if (localName.contentEquals("localExtracted")) {
			// Boolean.valueOf gives true only for "true" in any letter case; any other text,
			// including empty, gives false.
			currentDocument.setExtractedState(Boolean.valueOf(parsingLocalExtracted));
			parsingLocalExtracted = null;
		} else if (localName.contentEquals("localDevice")) {
			currentDocument.addProvisionedDevice(parsingLocalDevice);
			parsingLocalDevice = null;
		} else if (localName.contentEquals("coverHD")) {
			if (parsingCoverHD != null) {
				// Resolved against the unzip path: for "hd.jpg" and unzip path "/c/mag" the file
				// is "/c/mag/hd.jpg".
				File coverHDFile = new File(currentDocument.getUnzipPath(), parsingCoverHD);
				currentDocument.setCoverHD(coverHDFile);
				parsingCoverHD = null;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);

		// SAX may deliver one element's text over several calls, hence appending: "Du" then "ne"
		// give "Dune".
		String parsedString = new String(ch, start, length);

		// Should several buffers be open at once, only the first non-null one in this order
		// receives the text.
		if (parsingTitle != null) {
			parsingTitle += parsedString;
		} else if (parsingCover != null) {
			parsingCover += parsedString;
		} else if (parsingAuthor != null) {
			parsingAuthor += parsedString;
		} else if (parsingPublisher != null) {
			parsingPublisher += parsedString;
		} else if (parsingCollection != null) {
			parsingCollection += parsedString;
		} else if (parsingLocalPath != null) {
			parsingLocalPath += parsedString;
		} else if (parsingLocalUnzipPath != null) {
			parsingLocalUnzipPath += parsedString;
		} else if (parsingLocalCoverPath != null) {
			parsingLocalCoverPath += parsedString;
		} else if (parsingLocalModifiedDate != null) {
			parsingLocalModifiedDate += parsedString;
		} else if (parsingLocalExtracted != null) {
			parsingLocalExtracted += parsedString;
		} else if (parsingLocalDevice != null) {
			parsingLocalDevice += parsedString;
		} else if (parsingCoverHD != null) {
			parsingCoverHD += parsedString;
		}
	}

	public List<Document> parse(String rawXmlPath) {

		InputStream is = null;
		List<Document> documentsParsed = null;

		try {
			// Read file
			is = InputStreamFactory.getInstance().createInputStream(rawXmlPath);

			// Parse file
			documentsParsed = parseDocument(is);
		} catch (Exception e) {
			Log.e("KioskDocumentParser", "Error while parsing file " + rawXmlPath);
			e.printStackTrace();
			// On error null is returned, though getDocuments still holds whatever was collected
			// before the failure, and that list is what DocumentBuilder reads.
			return null;
		} finally {
			// Close input stream
			IOUtils.closeQuietly(is);
		}
		return documentsParsed;
	}

	private List<Document> parseDocument(InputStream is) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		sp.parse(is, this);

		// Returns the field itself, the same list getDocuments gives.
		return documents;
	}
}
