// Stand-in for the maker's ViewFlipper subclass: a plain ViewFlipper.
package com.ralvavan.framework.utils.view;

import android.content.Context;
import android.widget.ViewFlipper;

public class ViewFlipperCompat extends ViewFlipper {

    public ViewFlipperCompat(Context context) {
        super(context);
    }
}
