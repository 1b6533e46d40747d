// Stand-in for the maker's reader search result: one indexed page containing the searched text.
package com.ralvavan.dp.reader.engine.search;

public class SearchResult {

    private final String _docId;
    private final String _page;
    private final String _text;

    public SearchResult(String docId, String page, String text) {
        _docId = docId;
        _page = page;
        _text = text;
    }

    /** The issue folder's name. */
    public String getDocId() {
        return _docId;
    }

    /** The file's path relative to the issue folder. */
    public String getPage() {
        return _page;
    }

    public String getText() {
        return _text;
    }
}
