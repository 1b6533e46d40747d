// Stand-in for the maker's color helpers: the pressed tint is the color darkened by 20%.
package com.ralvavan.utils.graphics;

import android.graphics.Color;

public class AQColorUtils {

    public static int getActiveColor(int color) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * 0.8f),
                (int) (Color.green(color) * 0.8f),
                (int) (Color.blue(color) * 0.8f));
    }
}
