package com.ralvavan.dp.mykiosk;

import android.content.Context;

/**
 * The Class LocaleSettings Manages the local settings for mykiosk if more than one apk is built with it
 */
public class LocaleSettings {

    /** The _url. */
    private String _url;

    private String _about;

    /** The Singleton instance. */
    private static LocaleSettings _instance;

    /**
     * Both strings are read from resources once, when the instance is built.
     */
    LocaleSettings(Context context) {
        _url = context.getString(R.string.afdpmk_locale_dpurl);
        _about = context.getString(R.string.afdpmk_locale_about);
    }

    /**
     * Gets the single instance of LocaleSettings.
     *
     * @return single instance of LocaleSettings
     */
    public static LocaleSettings getInstance(Context context) {
        // Lazily created and not synchronized; later calls ignore their context, so values come
        // from the first context passed.
        if (_instance == null) _instance = new LocaleSettings(context);
        return _instance;
    }

    public String getDigitalPublishingURL() {
        return _url;
    }

    public String getAboutFile() {
        return _about;
    }
}
