/*
 * Shows an about page from the app's assets in a full-screen WebView with JavaScript turned on,
 * and gives the page a small Java bridge it can call for the layout mode and the build's version
 * text. LocaleSettings supplies the asset file name when the view is built and again after every
 * configuration change, so the page is reloaded for the current locale and orientation. Back
 * navigation goes to onBackPressedParent rather than the normal back handling.
 */
package com.ralvavan.dp.mykiosk.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.ralvavan.dp.mykiosk.BuildConfig;
import com.ralvavan.dp.mykiosk.LocaleSettings;
import com.ralvavan.utils.DeviceUtils;

public class AboutActivity extends MKBaseActivity
{

    WebView _webView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View buildContentView()
    {

        // An anonymous WebView subclass whose instance initializer sets up layout, JavaScript,
        // console logging, the bridge and the first page load during construction.
        _webView = new WebView(this)
        {
            {
                setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                getSettings().setJavaScriptEnabled(true);

                setWebChromeClient(new WebChromeClient()
                {
                    // Routes the page's console output to logcat with its line and source;
                    // returning true marks each message as handled.
                    public boolean onConsoleMessage(ConsoleMessage cm)
                    {
                        Log.d("DEBUG", cm.message() + " -- From line "
                                + cm.lineNumber() + " of "
                                + cm.sourceId());
                        return true;
                    }
                });
                // Scripts in the page reach this object as AboutInterface, and they can call only
                // its methods annotated with @JavascriptInterface.
                addJavascriptInterface(new JsInterface(AboutActivity.this), "AboutInterface");
                loadUrl("file:///android_asset/about/" + LocaleSettings.getInstance(getApplicationContext()).getAboutFile());
            }
        };
        return _webView;
    }

    /**
     * A class to access properties and methods in the Javascript.
     */
    private static class JsInterface
    {
        private Context _ctx;

        /**
         * Builds a new JsInterface.
         */
        public JsInterface(Context context)
        {
            _ctx = context;
        }

        /**
         * Checks if the phone layout should be used.
         *
         * @return whether we are on a phone or in portrait.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean isPhone()
        {
            // A tablet held in portrait also reports true, so the page uses its phone layout
            // whenever the screen is narrow.
            return DeviceUtils.isPhone(_ctx) || DeviceUtils.isInPortrait(_ctx);
        }

        /**
         * Retrieves the version of the application
         *
         * @return The application's version
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getVersion()
        {
            // Produces the version name followed by the branch and short commit in parentheses, in
            // the form "name (branch@commit)".
            return BuildConfig.VERSION_NAME + " (" + BuildConfig.AFDK_BRANCH + "@" + BuildConfig.AFDK_COMMIT_SHORT + ")";
        }
    }

    @Override
    public void onBackPressed()
    {
        onBackPressedParent();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Reloads the page so it picks the asset file again and calls isPhone again for the new
        // orientation.
        _webView.loadUrl("file:///android_asset/about/" + LocaleSettings.getInstance(getApplicationContext()).getAboutFile());
    }

    @Override
    public void refreshList()
    {

    }

    @Override
    public void displaySDMounted(boolean mounted)
    {

    }
}
