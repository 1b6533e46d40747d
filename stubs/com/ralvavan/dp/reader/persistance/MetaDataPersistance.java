// Stand-in for the maker's metadata store: a document's metadata in <folder>/metadata.json (Gson).
package com.ralvavan.dp.reader.persistance;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;

public class MetaDataPersistance {

    private static MetaDataPersistance _current;

    private final File _file;
    private HashMap<String, Object> _data = new HashMap<String, Object>();

    private MetaDataPersistance(File file) {
        _file = file;
    }

    /**
     * Loads the metadata of the document folder and makes it current; null when the folder is
     * missing. The current instance of that folder, entries not yet saved included, is kept until release().
     */
    public static MetaDataPersistance getInstance(String path) {
        File folder = new File(path);
        if (!folder.isDirectory()) {
            return null;
        }
        if (_current != null && _current._file.getParentFile().equals(folder)) {
            return _current;
        }
        MetaDataPersistance persistance = new MetaDataPersistance(new File(folder, "metadata.json"));
        if (persistance._file.isFile()) {
            try {
                Reader reader = new FileReader(persistance._file);
                try {
                    HashMap<String, Object> data = new Gson().fromJson(reader, new TypeToken<HashMap<String, Object>>() { }.getType());
                    if (data != null) {
                        persistance._data = data;
                    }
                } finally {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        _current = persistance;
        return persistance;
    }

    public static MetaDataPersistance getInstance() {
        return _current;
    }

    public static void release() {
        _current = null;
    }

    /** Values are Strings or lists of Strings; the caller picks the value type it reads. */
    @SuppressWarnings("unchecked")
    public <V> HashMap<String, V> getData() {
        return (HashMap<String, V>) (HashMap<String, ?>) _data;
    }

    public void setData(HashMap<String, Object> data) {
        _data = data;
    }

    public void addMetaData(String key, Object value) {
        _data.put(key, value);
    }

    public void save() {
        try {
            Writer writer = new FileWriter(_file);
            try {
                new Gson().toJson(_data, writer);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
