// Stand-in for the maker's reader search index: one SQLite file "index.db" in the index folder,
// holding one (doc_id, page, text) row per indexed text file.
package com.ralvavan.dp.reader.engine.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CentralizedIndexDB {

    private static final Map<String, CentralizedIndexDB> _instances = new HashMap<String, CentralizedIndexDB>();

    private final String _databasePath;
    private SQLiteDatabase _database;
    // Searches and the indexing share the instance: the file is closed when the last opener closes.
    private int _openCount;

    private CentralizedIndexDB(String indexFolderPath) {
        _databasePath = new File(indexFolderPath, "index.db").getPath();
    }

    public static synchronized CentralizedIndexDB getInstance(Context context, String indexFolderPath) {
        CentralizedIndexDB instance = _instances.get(indexFolderPath);
        if (instance == null) {
            instance = new CentralizedIndexDB(indexFolderPath);
            _instances.put(indexFolderPath, instance);
        }
        return instance;
    }

    public synchronized void openDatabase() {
        if (_database == null) {
            _database = SQLiteDatabase.openOrCreateDatabase(_databasePath, null);
            _database.execSQL("CREATE TABLE IF NOT EXISTS pages (doc_id TEXT, page TEXT, text TEXT,"
                    + " PRIMARY KEY (doc_id, page))");
        }
        _openCount++;
    }

    public synchronized void closeDatabase() {
        if (_openCount > 0 && --_openCount == 0) {
            _database.close();
            _database = null;
        }
    }

    /**
     * Indexing the same page again replaces its row.
     */
    public synchronized void insert(String docId, String page, String text) {
        ContentValues values = new ContentValues();
        values.put("doc_id", docId);
        values.put("page", page);
        values.put("text", text);
        _database.insertWithOnConflict("pages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * One result per page containing the text (case-insensitive for ASCII). An empty text finds
     * nothing.
     */
    public synchronized List<SearchResult> search(String text) {
        List<SearchResult> results = new ArrayList<SearchResult>();
        if (TextUtils.isEmpty(text)) {
            return results;
        }
        Cursor cursor = _database.rawQuery("SELECT doc_id, page, text FROM pages"
                + " WHERE text LIKE '%' || ? || '%' ORDER BY doc_id, page", new String[] { text });
        try {
            while (cursor.moveToNext()) {
                results.add(new SearchResult(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return results;
    }
}
