// Stand-in for the maker's metadata editor view: nothing in the app creates one; it only holds its data.
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.HashMap;

public class MetaDataView extends LinearLayout {

    private final HashMap<String, Object> _data = new HashMap<String, Object>();

    public MetaDataView(Context context) {
        super(context);
    }

    public HashMap<String, Object> getData() {
        return _data;
    }
}
