// Stand-in for the maker's view helpers: sets a background with View.setBackground.
package com.ralvavan.framework.utils.view;

import android.graphics.drawable.Drawable;
import android.view.View;

public class AQViewUtils {

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
