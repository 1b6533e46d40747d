// Stand-in for the maker's input stream factory: opens the file as it is and decodes nothing.
package com.ralvavan.utils.crypto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamFactory {

    private static final InputStreamFactory _instance = new InputStreamFactory();

    public static InputStreamFactory getInstance() {
        return _instance;
    }

    public InputStream createInputStream(String path) throws IOException {
        return new FileInputStream(path);
    }
}
