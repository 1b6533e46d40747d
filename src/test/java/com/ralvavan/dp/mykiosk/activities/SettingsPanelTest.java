package com.ralvavan.dp.mykiosk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.model.AssetInfo;
import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.dp.mykiosk.host.Device;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsPanelTest {

    private static final int[] EDUCATION = {R.id.settingsEndpointEditText, R.id.settingsUserNameEditText,
            R.id.settingsPasswordEditText, R.id.settingsStudentNameEditText, R.id.settingsStudentMailEditText};

    private Device device;

    @Before
    public void boot() {
        Device.wipeStorage();
        device = Device.boot();
    }

    @Test
    public void logInShowsAccountAndCreditsAndLogOutReturnsToTheForm() {
        HomeActivity home = device.launch(null);
        shadowOf(home).clickMenuItem(R.id.action_settings);
        ((CheckBox) home.findViewById(R.id.rememberCheck)).setChecked(true);
        set(home, R.id.loginEdit, "reader@example.org");
        set(home, R.id.passEdit, "secret");
        home.findViewById(R.id.loginAction).performClick();
        assertFalse(home.findViewById(R.id.loginAction).isEnabled());
        device.pump();

        assertTrue(home.findViewById(R.id.loginAction).isEnabled());
        assertEquals(1, ((ViewFlipper) home.findViewById(R.id.formFlipper)).getDisplayedChild());
        assertEquals("reader@example.org", text(home, R.id.accountDisplay));
        assertEquals("Credit: 15 days", text(home, R.id.creditDisplay));
        assertTrue(actions(home).findItem(R.id.action_add_test).isVisible());
        shadowOf(home).clickMenuItem(R.id.action_add_test);
        device.pump();
        assertEquals(home.getString(R.string.afdpmk_action_added_test), ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.logoutAction).performClick();
        assertEquals(0, ((ViewFlipper) home.findViewById(R.id.formFlipper)).getDisplayedChild());
        assertFalse(actions(home).findItem(R.id.action_reset_issues).isVisible());
        shadowOf(home).clickMenuItem(R.id.action_settings);
        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertEquals("reader@example.org", text(home, R.id.loginEdit));
        assertEquals("", text(home, R.id.passEdit));
    }

    @Test
    public void loginRefusedKeepsTheFormWithTheErrorToast() {
        HomeActivity home = device.launch(null);
        shadowOf(home).clickMenuItem(R.id.action_settings);
        logIn(home, "reader@example.org", "");

        assertEquals(0, ((ViewFlipper) home.findViewById(R.id.formFlipper)).getDisplayedChild());
        assertEquals(home.getString(R.string.afdpmk_settings_error_login), ShadowToast.getTextOfLatestToast());
        assertTrue(home.findViewById(R.id.loginAction).isEnabled());
        assertFalse(actions(home).findItem(R.id.action_add_test).isVisible());
    }

    @Test
    public void onlyTheViewerAssetsAddCreditAndEachPurchaseOnce() {
        HomeActivity home = device.launch(null);
        // the billing stand-in answers unpaid: this test alone gives the account its purchases
        List<AssetInfo> purchases = ReflectionHelpers.getField(ConnectionManager.getInstance(home), "_purchasedAssets");
        purchases.add(asset("ralvavan_document_viewer_30days", "p30"));
        purchases.add(asset("ralvavan_document_viewer_30days", "p30"));
        purchases.add(asset("ralvavan_document_viewer_256days", "p256"));
        purchases.add(asset("ralvavan_issue_42", "p42"));
        shadowOf(home).clickMenuItem(R.id.action_settings);

        logIn(home, "reader@example.org", "secret");
        assertEquals("Credit: 440 days", text(home, R.id.creditDisplay));
        home.findViewById(R.id.logoutAction).performClick();
        logIn(home, "reader@example.org", "secret");
        assertEquals("Credit: 440 days", text(home, R.id.creditDisplay));
    }

    @Test
    public void educationSavedInOnePanelIsGivenToTheReaderAndShownInEveryPanel() {
        String[] values = {"http://127.0.0.1:9/xapi/", "lrs", "pw", "Ann Student", "ann@example.org"};
        HomeActivity home = device.launch(null);
        shadowOf(home).clickMenuItem(R.id.action_settings);
        for (int i = 0; i < values.length; i++) set(home, EDUCATION[i], values[i]);
        home.findViewById(R.id.saveEducationData).performClick();

        QuizzConnectionData quizz = home.getEducationDataManager().createQuizzDataElement();
        assertEquals(String.join("|", values), String.join("|", quizz.getEndPoint(), quizz.getUserName(),
                quizz.getPassword(), quizz.getActorName(), quizz.getActorMail()));
        shadowOf(home).clickMenuItem(R.id.action_info);
        device.pump();
        AboutActivity about = device.front(AboutActivity.class);
        shadowOf(about).clickMenuItem(R.id.action_settings);
        for (int i = 0; i < values.length; i++) assertEquals(values[i], text(about, EDUCATION[i]));
    }

    @Test
    public void pingShowsTheLrsAnswerOrTheNoConnectionToast() throws Exception {
        HttpServer lrs = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        String expected = "Basic " + Base64.getEncoder().encodeToString("lrs:pw".getBytes("UTF-8"));
        lrs.createContext("/xapi/", exchange -> {
            boolean known = expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(known ? 200 : 401, -1);
            exchange.close();
        });
        lrs.start();
        try {
            String server = "http://127.0.0.1:" + lrs.getAddress().getPort();
            HomeActivity home = device.launch(null);
            shadowOf(home).clickMenuItem(R.id.action_settings);

            assertEquals(string(com.ralvavan.library.tincan.R.string.tincan_ping_reached), ping(home, server + "/xapi/", "pw"));
            assertEquals(string(com.ralvavan.library.tincan.R.string.tincan_ping_refused), ping(home, server + "/xapi/", "no"));
            assertEquals(string(com.ralvavan.library.tincan.R.string.tincan_ping_unreachable), ping(home, server + "/none/", "pw"));
            shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            assertEquals(string(R.string.error_no_connection), ping(home, server + "/xapi/", "pw"));
        } finally {
            lrs.stop(0);
        }
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void aboutLoadsItsPageWithTheInterfaceReloadsOnRotationAndBackLeaves() throws Exception {
        HomeActivity home = device.launch(null);
        home._noZavesError.performClick();
        device.pump();
        AboutActivity about = device.front(AboutActivity.class);
        ShadowWebView web = shadowOf(about._webView);
        String page = "about/" + about.getString(R.string.afdpmk_locale_about);
        about.getAssets().open(page).close();
        assertEquals("file:///android_asset/" + page, web.getLastLoadedUrl());
        Object js = web.getJavascriptInterface("AboutInterface");
        String versionName = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertTrue(((String) call(js, "getVersion")).startsWith(versionName));
        assertEquals(false, call(js, "isPhone"));

        about._webView.loadUrl("about:blank");
        RuntimeEnvironment.setQualifiers("+port");
        Configuration portrait = Device.app().getResources().getConfiguration();
        about.getResources().updateConfiguration(portrait, about.getResources().getDisplayMetrics());
        about.onConfigurationChanged(portrait);
        assertEquals("file:///android_asset/" + page, web.getLastLoadedUrl());
        assertEquals(true, call(js, "isPhone"));

        about.onBackPressed();
        assertTrue(about.isFinishing());
    }

    private String ping(HomeActivity home, String endpoint, String password) {
        set(home, R.id.settingsEndpointEditText, endpoint);
        set(home, R.id.settingsUserNameEditText, "lrs");
        set(home, R.id.settingsPasswordEditText, password);
        ShadowToast.reset();
        home.findViewById(R.id.pingEducationServer).performClick();
        View overlay = home.findViewById(R.id.pingEducationServerOverlay);
        device.waitUntil(() -> overlay.getVisibility() == View.GONE, 20000);
        return ShadowToast.getTextOfLatestToast();
    }

    private void logIn(HomeActivity home, String login, String password) {
        set(home, R.id.loginEdit, login);
        set(home, R.id.passEdit, password);
        home.findViewById(R.id.loginAction).performClick();
        device.pump();
    }

    private static Menu actions(HomeActivity home) {
        Menu menu = new RoboMenu(home);
        home.getMenuInflater().inflate(R.menu.actions, menu);
        home.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static AssetInfo asset(String key, String id) {
        AssetInfo asset = new AssetInfo();
        asset._key = key;
        asset._id = id;
        return asset;
    }

    private static Object call(Object target, String method) throws Exception {
        Method m = target.getClass().getMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    private static String string(int id) {
        return Device.app().getString(id);
    }

    private static void set(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
