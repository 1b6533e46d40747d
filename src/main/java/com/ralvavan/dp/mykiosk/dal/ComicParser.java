package com.ralvavan.dp.mykiosk.dal;

import android.content.Context;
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

/**
 * Reads a comic's comicInfo.xml (or comicInfo.proj) into the Document it is given, and builds the
 * comic's cover (a "TCover" file next to the cover page). The elements it reads:
 *
 * <pre>
 * &lt;comic type="animated|page"&gt;
 *     &lt;title&gt;A title&lt;/title&gt;
 *     &lt;author&gt;An author&lt;/author&gt;        (one element per author)
 *     &lt;pageCount value="24"/&gt;
 *     &lt;cover&gt;page1.jpg&lt;/cover&gt;          (the page image, next to the info file)
 * &lt;/comic&gt;
 * </pre>
 *
 * type="animated" makes an AnimatedComics document, any other type a PageComics one.
 */
public class ComicParser extends DefaultHandler {

    private Context _context;
    private List<Document> _documents;
    private Document _currentDocument;
    /** The folder holding the info file and the pages. */
    private String _folderPath;

    private String _parsingTitle = null;
    private String _parsingAuthor = null;
    private String _parsingCover = null;

    public ComicParser(Context context, Document currentDocument) {
        _context = context;
        _currentDocument = currentDocument;
        _documents = new ArrayList<Document>();
    }

    public List<Document> getDocuments() {
        return _documents;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        _documents = new ArrayList<Document>();
        if (_currentDocument.isZipFormat()) {
            _currentDocument.setSize(new File(_currentDocument.getPath()).length());
        } else {
            _currentDocument.setSize(FileUtils.dirSize(new File(_currentDocument.getPath())));
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if (localName.contentEquals("comic")) {
            _currentDocument.setType("animated".equals(attributes.getValue("type")) ? Document.Type.AnimatedComics
                    : Document.Type.PageComics);
        } else if (localName.contentEquals("title")) {
            _parsingTitle = "";
        } else if (localName.contentEquals("author")) {
            _parsingAuthor = "";
        } else if (localName.contentEquals("pageCount")) {
            _currentDocument.setPageCount(Integer.valueOf(attributes.getValue("value")));
        } else if (localName.contentEquals("cover")) {
            _parsingCover = "";
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName.contentEquals("comic")) {
            buildCover();
            _documents.add(_currentDocument);
        } else if (localName.contentEquals("title")) {
            _currentDocument.setTitle(_parsingTitle);
            _parsingTitle = null;
        } else if (localName.contentEquals("author")) {
            _currentDocument.addAuthor(_parsingAuthor);
            _parsingAuthor = null;
        } else if (localName.contentEquals("cover")) {
            _currentDocument.setCoverName(_parsingCover);
            _parsingCover = null;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        String parsedString = new String(ch, start, length);

        if (_parsingTitle != null) {
            _parsingTitle += parsedString;
        } else if (_parsingAuthor != null) {
            _parsingAuthor += parsedString;
        } else if (_parsingCover != null) {
            _parsingCover += parsedString;
        }
    }

    /**
     * Builds "TCover" from the cover page and makes it the document's cover. Without a cover page,
     * the document keeps no cover path.
     */
    private void buildCover() {
        if (_currentDocument.getCoverName() == null) {
            return;
        }
        File coverPage = new File(_folderPath, _currentDocument.getCoverName());
        if (coverPage.exists()) {
            // The app's own cover file is no change of the document: the folder keeps its date.
            File folder = new File(_folderPath);
            long folderDate = folder.lastModified();
            DataManager.getInstance(_context).buildCoverForComics(coverPage, false);
            folder.setLastModified(folderDate);
            File cover = new File(_folderPath, "TCover");
            if (cover.exists()) {
                _currentDocument.setCoverPath(cover.getAbsolutePath());
            }
        }
    }

    public List<Document> parse(String rawXmlPath) {

        InputStream is = null;
        List<Document> documentsParsed = null;
        _folderPath = new File(rawXmlPath).getParent();

        try {
            // Read file
            is = InputStreamFactory.getInstance().createInputStream(rawXmlPath);

            // Parse file
            documentsParsed = parseDocument(is);
        } catch (Exception e) {
            Log.e("KioskComicParser", "Error while parsing file " + rawXmlPath);
            e.printStackTrace();
            return null;
        } finally {
            // Close input stream
            IOUtils.closeQuietly(is);
        }
        return documentsParsed;
    }

    private List<Document> parseDocument(InputStream is) throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Namespace-aware, so that every parser (Android's and the JVM's) reports local names.
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();
        sp.parse(is, this);

        return _documents;
    }
}
