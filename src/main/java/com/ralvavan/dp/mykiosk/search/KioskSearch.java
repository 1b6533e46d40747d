/*
 * Runs full-text searches over the kiosk's issues through a shared CentralizedIndexDB and maps
 * each hit back to the installed Document whose unzip folder it points to. The result list is
 * reused across searches: search clears it, fills it from the database and returns that same list.
 * The cache folder path is set before the database is obtained, because the database is created
 * from that path.
 */
package com.ralvavan.dp.mykiosk.search;

import android.content.Context;

import com.ralvavan.dp.mykiosk.MKConstants;
import com.ralvavan.dp.mykiosk.dal.model.Document;
import com.ralvavan.dp.reader.engine.search.CentralizedIndexDB;
import com.ralvavan.dp.reader.engine.search.SearchResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KioskSearch {

    private Context _context;
    private String _extractedIssuesPath;
    private List<Document> _allIssues;
    private Map<Document, String> _allIndexedIssues;
    private List<SearchResult> _allSearchResults = new ArrayList<SearchResult>();
    /**
     * Created by the first getInstance call. Later calls return this instance and ignore the
     * context and issue list they pass.
     */
    private static KioskSearch _kioskSearchInstance;
    private CentralizedIndexDB _centralizedIndexDB;

    private KioskSearch(Context context, List<Document> allIssues) {

        this._context = context;
        this._allIssues = allIssues;

        initCacheFolderPath();
        this._centralizedIndexDB = CentralizedIndexDB.getInstance(_context, _extractedIssuesPath);
    }

    public static KioskSearch getInstance(Context context, List<Document> allIssues) {

        if (_kioskSearchInstance == null) {
            _kioskSearchInstance = new KioskSearch(context, allIssues);
        }
        return _kioskSearchInstance;
    }

    /**
     * Returns the live _allSearchResults list rather than a copy. For example, if search("a")
     * returns list L with 3 hits, a later search("b") empties L and refills it.
     */
    public List<SearchResult> search(String searchedText) {
        if (_allSearchResults != null && _allSearchResults.size() > 0) {
            _allSearchResults.clear();
        }

        addSearchResultsFromDB(searchedText);
        return _allSearchResults;
    }

    /**
     * Appends without clearing, so calling it directly adds to the previous results. The database
     * is opened for this one query and closed afterwards.
     */
    public void addSearchResultsFromDB(String searchedText) {
        _centralizedIndexDB.openDatabase();
        _allSearchResults.addAll(_centralizedIndexDB.search(searchedText));
        _centralizedIndexDB.closeDatabase();
    }

    public Document getResultIssue(SearchResult searchResult) {
        Document returnDoc = null;

        // A hit is located by the folder named after its document id inside the extracted-issues
        // folder.
        File searchResultFile = new File(_extractedIssuesPath + File.separator + searchResult.getDocId());

        // Only extracted documents whose unzip path exists as a directory are compared. The first
        // one whose canonical path equals the hit's folder is returned, or null if none match.
        for (Document document : _allIssues) {
            if (document.isExtracted()) {
                String unzipPath = document.getUnzipPath();
                File unzipFile = new File(unzipPath);
                if (unzipFile.exists() && unzipFile.isDirectory()) {
                    try {
                        if (searchResultFile.getCanonicalPath().equals(
                                unzipFile.getCanonicalPath())) {
                            returnDoc = document;
                            break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return returnDoc;
    }

    /**
     * Runs in the constructor before the database is fetched. Calling setExtractedIssuesPath later
     * changes only where getResultIssue looks, not the database.
     */
    public void initCacheFolderPath() {
        this._extractedIssuesPath = MKConstants.CACHE_FOLDER_PATH;
    }

    public Context getCurrentContext() {
        return _context;
    }

    public String getExtractedIssuesPath() {
        return _extractedIssuesPath;
    }

    public void setExtractedIssuesPath(String extractedIssuesPath) {
        this._extractedIssuesPath = extractedIssuesPath;
    }

    public List<Document> getAllIssues() {
        return _allIssues;
    }

    public void setAllIssues(List<Document> allIssues) {
        this._allIssues = allIssues;
    }

    public Map<Document, String> getAllIndexedIssues() {
        return _allIndexedIssues;
    }

    public void setAllIndexedIssues(Map<Document, String> allIndexedIssues) {
        this._allIndexedIssues = allIndexedIssues;
    }

    public List<SearchResult> getAllSearchResults() {
        return _allSearchResults;
    }

    public void setAllSearchResults(List<SearchResult> allSearchResults) {
        this._allSearchResults = allSearchResults;
    }

    public CentralizedIndexDB getCentralizedIndexDB() {
        return _centralizedIndexDB;
    }
}
