// Stand-in for the maker's unit helper: dips to pixels with the system display metrics.
package com.ralvavan.framework.utils.view;

import android.content.res.Resources;

public class Pixels {

    public static int convertDipsToPixels(int dips) {
        return (int) (dips * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
