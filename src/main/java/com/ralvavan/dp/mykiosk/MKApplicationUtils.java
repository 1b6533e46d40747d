/*
 * Static helpers shared across the kiosk app. initializeConstants fills the process-wide cache
 * path and grid item width, and getItemWidth returns -1 until it has run. getDeviceType chooses
 * phone or tablet from the API level and the smallest screen width. The remaining helpers style
 * buttons, find a document's metadata store and title, reset view switchers, and check Wi-Fi.
 */
package com.ralvavan.dp.mykiosk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.mykiosk.dal.model.Document;
import com.ralvavan.dp.reader.persistance.MetaDataPersistance;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.graphics.AQColorUtils;

import java.io.File;
import java.util.HashMap;

public class MKApplicationUtils {

    /**
     * The application context must be an MKApplication, otherwise the cast throws
     * ClassCastException.
     */
    public static MKApplication getApplication(Context context) {
        return (MKApplication) context.getApplicationContext();
    }

    /** Returns the width of the item displayed in the gridview */
    public static int WIDTH_ITEM_GRIDVIEW = -1;

    /** Constant for a phone */
    public static int DEVICE_TYPE_PHONE = 1;

    /** Constant for a tablet */
    public static int DEVICE_TYPE_TABLET;

    /**
     * Initialize the varying constants through all the app.
     *
     * @param context
     */
    public static void initializeConstants(Context context) {

        // Initialize root path cache directory
        if (context.getExternalCacheDir() != null && MKConstants.CACHE_FOLDER_PATH.equals(MKConstants.DEFAULT_VALUE_PATH)) {
            // The path is set only while CACHE_FOLDER_PATH still holds its placeholder and
            // external storage gives a cache dir, so the first successful call fixes it. A
            // trailing separator is appended for path concatenation.
            MKConstants.CACHE_FOLDER_PATH = context.getExternalCacheDir() + File.separator;
        }

        // Grid item width depends on the device type
        if (getDeviceType(context) == DEVICE_TYPE_TABLET) {
            // Tablets get 225 dp items and phones 150 dp, converted to pixels for the current
            // screen density.
            WIDTH_ITEM_GRIDVIEW = Pixels.convertDipsToPixels(225);
        } else {
            WIDTH_ITEM_GRIDVIEW = Pixels.convertDipsToPixels(150);
        }

    }

    /**
     * DEVICE_TYPE_TABLET keeps its default of 0, which differs from the phone value of 1. Below
     * Honeycomb the device counts as a phone, and from Honeycomb up to before Ice Cream Sandwich
     * as a tablet. After that, smallestScreenWidthDp decides: 600 gives tablet and 599 gives
     * phone.
     */
    @SuppressLint("NewApi")
    public static int getDeviceType(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return DEVICE_TYPE_PHONE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return DEVICE_TYPE_TABLET;
        }

        Configuration config = context.getResources().getConfiguration();

        if (config.smallestScreenWidthDp >= 600) {
            return DEVICE_TYPE_TABLET;
        } else {
            return DEVICE_TYPE_PHONE;
        }

    }

    public static int getItemWidth() {
        return WIDTH_ITEM_GRIDVIEW;
    }

    public static TextView applyButtonStyle(final TextView textView, final int color) {
        textView.setBackgroundResource(R.drawable.afdpmk_button);
        // SRC_ATOP tints only the drawable's opaque pixels with the given color, so the button
        // shape is kept.
        textView.getBackground().setColorFilter(color, Mode.SRC_ATOP);

        textView.setTextColor(textView.getResources().getColor(R.color.afdpmk_actionbar_textColor));
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextSize(14);
        int minHeight = Pixels.convertDipsToPixels(40);
        // Both setters are called because View and TextView keep separate minimum heights. Each is
        // set to 40 dp in pixels.
        textView.setMinimumHeight(minHeight);
        textView.setMinHeight(minHeight);
        textView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On press, the background switches to the active color from AQColorUtils. On
                // release or cancel, the base color is restored.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        textView.getBackground().setColorFilter(AQColorUtils.getActiveColor(color), Mode.SRC_ATOP);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        textView.getBackground().setColorFilter(color, Mode.SRC_ATOP);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so click listeners on the view
                // still fire.
                return false;
            }
        });

        // setElevation exists only from Lollipop on, so older devices get a flat button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textView.setElevation(Pixels.convertDipsToPixels(2));
        }
        return textView;
    }

    /**
     * Zip documents are looked up by their unzip path and other documents by their plain path. The
     * method returns null when the relevant path is null.
     */
    public static MetaDataPersistance getPersistance(Document document) {
        MetaDataPersistance metaDataPersistance = null;
        if (document.isZipFormat() && document.getUnzipPath() != null) {
            metaDataPersistance = MetaDataPersistance.getInstance(document.getUnzipPath());
        } else if (!document.isZipFormat() && document.getPath() != null) {
            metaDataPersistance = MetaDataPersistance.getInstance(document.getPath());
        }
        return metaDataPersistance;
    }

    /**
     * Return the persistence title if exists, document.getTitle() otherwise
     * @param document currently opened document
     * @return title of document, persistence if exists, document otherwise
     */
    public static String getIssueTitle(Document document) {
        // Fallback order: the non-empty "Title" from persisted metadata, then the document title,
        // then the file name, and finally a fixed placeholder string.
        MetaDataPersistance metaDataPersistance = getPersistance(document);
        if (metaDataPersistance != null) {
            HashMap<String, Object> metaDatas = metaDataPersistance.getData();
            String title = (String) metaDatas.get("Title");
            if (!TextUtils.isEmpty(title)) {
                return title;
            }
        }
        if (!TextUtils.isEmpty(document.getTitle())) {
            return document.getTitle();
        }
        if (!TextUtils.isEmpty(document.getFileName())) {
            return document.getFileName();
        }
        return "ZAVE"; // means I'm lost
    }

    public static void resetViewSwitcher(ViewSwitcher viewSwitcher) {

        // Every child is hidden and its animation cleared before reset, so no half-finished
        // transition stays visible.
        int count = viewSwitcher.getChildCount();
        for (int a = 0; a < count; a++) {
            View child = viewSwitcher.getChildAt(a);
            child.setVisibility(View.GONE);
            child.clearAnimation();
        }

        viewSwitcher.reset();
        // With first-view animation disabled, showing child 0 right after reset happens without an
        // animation.
        viewSwitcher.setAnimateFirstView(false);
        viewSwitcher.setDisplayedChild(0);

    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo can return null, for example on devices without Wi-Fi, so null is treated
        // as not connected.
        return wifiNetworkInfo != null && wifiNetworkInfo.isConnected();
    }
}
