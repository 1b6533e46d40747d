// Stand-in for the maker's streaming library, which is not rebuilt: it only keeps the context.
package com.ralvavan.utils.web.stream;

import android.content.Context;

public class ZaveStreamManager {

    private static Context _context;

    public static void initializePoorInstance(Context context) {
        _context = context.getApplicationContext();
    }
}
