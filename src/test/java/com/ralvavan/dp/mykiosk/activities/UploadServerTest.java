package com.ralvavan.dp.mykiosk.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.ralvavan.dp.mykiosk.MKConstants;
import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.dp.mykiosk.dal.model.Document;
import com.ralvavan.dp.mykiosk.host.Device;
import com.ralvavan.dp.mykiosk.host.Samples;
import com.ralvavan.dp.mykiosk.webserver.WSActivity;
import com.ralvavan.dp.mykiosk.webserver.WSHTTPService;
import com.ralvavan.dp.mykiosk.webserver.WebServerThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The Wi-Fi upload server, reached only over 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UploadServerTest {

    private static final String BOUNDARY = "kioskBoundary";
    private static final String MULTIPART = "multipart/form-data; boundary=" + BOUNDARY;

    private Device device;

    @Before
    public void boot() throws Exception {
        WSHTTPService.setOnWSHTTPServiceListener(null);
        Device.wipeStorage();
        device = Device.boot();
    }

    @After
    public void stopServer() {
        if (WSHTTPService.getInstance() != null) WSHTTPService.stop(Device.app());
        destroyStoppedServices();
        device.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("MyKiosk WebServer") && t.isAlive()), 10000);
    }

    @Test
    public void homeStartsServerAndUploadedDocumentShowsOnGrid() throws Exception {
        Device.wifi(10000);
        HomeActivity home = device.launch(null);
        ToggleButton toggle = home.findViewById(R.id.serverToggle);
        device.waitUntil(() -> WSHTTPService.isWebServiceRunning() && toggle.isEnabled(), 20000);
        assertTrue(toggle.isChecked());

        String[] answer = http("POST", "/", MULTIPART, upload());

        assertTrue(answer[1], answer[1].contains("<form"));
        File uploaded = new File(MKConstants.PATH_DIR, "mykiosk_uploaded_doc.zave");
        assertTrue(uploaded.exists());
        assertFalse(new File(uploaded.getPath() + ".mktemp").exists());
        device.waitForDocuments();
        boolean listed = false;
        for (int i = 0; i < home._homeLayout.getAdapter().getCount(); i++) {
            listed |= new File(((Document) home._homeLayout.getAdapter().getItem(i)).getPath()).equals(uploaded);
        }
        assertTrue(listed);
        boolean notified = false;
        for (Notification n : shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            notified |= home.getString(R.string.notif_transfert_finished).equals(n.extras.getString(Notification.EXTRA_TEXT));
        }
        assertTrue(notified);

        home.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        destroyStoppedServices();
        assertFalse(WSHTTPService.isWebServiceRunning());
        assertTrue(home.isFinishing());
    }

    @Test
    public void getServesPagesWithTheirTypeAndNothingOutsideTheirFolder() throws Exception {
        startServer(10000);
        File pages = new File(Device.app().getFilesDir(), "webserver-data");
        Files.write(new File(pages, "style.css").toPath(), "h1 {}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(pages.getParentFile(), "secret.txt").toPath(), "secret".getBytes(StandardCharsets.UTF_8));

        assertPage("<form", http("GET", "/", null, null));
        assertArrayEquals(new String[] {"text/css", "h1 {}"}, http("GET", "/style.css", null, null));
        assertFalse(openFiles().contains(new File(pages, "style.css").getCanonicalPath()));
        assertPage("Page not found", http("GET", "/missing.html", null, null));
        assertPage("Page not found", http("GET", "/../secret.txt", null, null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertPage("Storage unavailable", http("GET", "/", null, null));
    }

    @Test
    public void patternAnswersTheAuthorsAsJson() throws Exception {
        startServer(10000);

        String[] answer = http("GET", "/pattern?getAuthors", null, null);

        assertEquals("application/json", answer[0]);
        Set<String> authors = new HashSet<>();
        for (Map<?, ?> author : new Gson().fromJson(answer[1], Map[].class)) {
            authors.add(author.get("name") + "=" + author.get("authorID"));
        }
        assertEquals(new HashSet<>(Arrays.asList("Authors1=ida1", "Authors2=ida2", "Authors3=ida3", "Authors4=ida4", "Authors5=ida5")), authors);
    }

    @Test
    public void uploadWithoutSpaceOrCutShortGetsItsErrorPageAndLeavesNoDocument() throws Exception {
        startServer(0);
        byte[] body = upload();

        assertPage("Not enough space", http("POST", "/", MULTIPART, body));
        ShadowStatFs.registerStats(Device.STORAGE, 100000, 10000, 10000);
        assertPage("Upload failed", http("POST", "/", MULTIPART, Arrays.copyOf(body, body.length - 30)));
        assertFalse(new File(WSHTTPService.WORKING_PATH_SERVER, "mykiosk_uploaded_doc.zave").exists());
    }

    @Test
    public void toggleWithoutWifiFallsBackToOffAndSavesNothing() {
        shadowOf((ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HomeActivity home = device.launch(null);
        ToggleButton toggle = home.findViewById(R.id.serverToggle);
        assertFalse(toggle.isChecked());

        toggle.performClick();
        device.pump();

        assertFalse(toggle.isChecked());
        assertTrue(toggle.isEnabled());
        assertEquals(home.getString(R.string.afdpmk_settings_no_network), ((TextView) home.findViewById(R.id.ipDisplay)).getText().toString());
        assertFalse(home.getSharedPreferences("AFmyKioskPrefs", Context.MODE_PRIVATE).contains("serverHttpEnable"));
        assertNull(shadowOf(Device.app()).peekNextStartedService());
    }

    @Test
    public void wsActivityStartsServerOnNextPortAndNotificationQuitStopsIt() throws Exception {
        Device.wifi(10000);
        try (ServerSocket taken = takePort8080()) {
            WSActivity screen = device.start(WSActivity.class, null);
            Button button = (Button) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(3);
            button.performClick();
            device.waitUntil(() -> button.getText().toString().equals("Stop"), 20000);
            assertTrue(WSHTTPService.getPort() > 8080);

            Notification shown = shadowOf(WSHTTPService.getInstance()).getLastForegroundNotification();
            assertTrue(shown.extras.getString(Notification.EXTRA_TITLE).endsWith(":" + WSHTTPService.getPort()));
            shown.actions[0].actionIntent.send();
            destroyStoppedServices();

            assertFalse(WSHTTPService.isWebServiceRunning());
            assertEquals("Start", button.getText().toString());
        }
    }

    @Test
    public void startsAndStopsWhileTheStartupThreadRunsLeaveOneServerOrNone() throws Exception {
        Device.wifi(10000);
        StringBuffer heard = listen();
        WSHTTPService service = Robolectric.buildService(WSHTTPService.class).create().get();
        // Android hands a second start to the same service; the startup thread may not create a
        // server meanwhile (it waits for the service's lock).
        synchronized (service) {
            service.onStartCommand(new Intent(Device.app(), WSHTTPService.class), 0, 1);
            service.onStartCommand(new Intent(Device.app(), WSHTTPService.class), 0, 2);
        }
        device.waitUntil(WSHTTPService::isWebServiceRunning, 20000);
        Thread.sleep(1000);
        assertEquals("started ", heard.toString());
        service.onDestroy();

        heard.setLength(0);
        service = Robolectric.buildService(WSHTTPService.class).create().get();
        synchronized (service) { // stopped while its startup thread still runs
            service.onStartCommand(new Intent(Device.app(), WSHTTPService.class), 0, 1);
            service.onDestroy();
        }
        Thread.sleep(1000);
        assertEquals("stopped true ", heard.toString());
    }

    // ---- helpers

    /** Listens to the service as a screen does; returns what it hears, in order. */
    private static StringBuffer listen() {
        StringBuffer heard = new StringBuffer();
        WSHTTPService.setOnWSHTTPServiceListener(new WSHTTPService.OnWSHTTPServiceListener() {
            @Override public void onWebServerStarted(WSHTTPService ws) { heard.append("started "); }
            @Override public void onWebServerStopped(boolean op, Exception e) { heard.append("stopped " + op + " "); }
        });
        return heard;
    }

    /** The files this JVM, and so the server in it, holds open (Linux). */
    private static Set<String> openFiles() throws Exception {
        Set<String> open = new HashSet<>();
        for (File fd : new File("/proc/self/fd").listFiles()) open.add(fd.getCanonicalPath());
        return open;
    }

    private void startServer(int freeBlocks) {
        Device.wifi(freeBlocks);
        WSHTTPService.start(Device.app());
        device.waitUntil(() -> WSHTTPService.getInstance() != null
                && shadowOf(WSHTTPService.getInstance()).getLastForegroundNotification() != null, 20000);
    }

    /** Holds 127.0.0.1:8080 for the test, unless something on this machine already holds it. */
    private static ServerSocket takePort8080() throws Exception {
        try {
            return new ServerSocket(8080, 0, WebServerThread.BIND_ADDRESS);
        } catch (BindException alreadyTaken) {
            return new ServerSocket(0, 0, WebServerThread.BIND_ADDRESS);
        }
    }

    private static void assertPage(String expected, String[] answer) {
        assertEquals("text/html", answer[0]);
        assertTrue(answer[1], answer[1].contains(expected));
    }

    /** Android destroys a service once stopService is asked for it; the test host only records the request. */
    private void destroyStoppedServices() {
        device.pump();
        Intent stopped;
        while ((stopped = shadowOf(Device.app()).getNextStoppedService()) != null) {
            for (Service s : device.services.toArray(new Service[0])) {
                if (s.getClass().getName().equals(stopped.getComponent().getClassName())) {
                    s.onDestroy();
                    device.services.remove(s);
                }
            }
        }
        device.pump();
    }

    /** Sends one request to the server on 127.0.0.1; returns its content type and body. */
    private static String[] http(String method, String path, String contentType, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WSHTTPService.getPort() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Connection", "close");
        c.setReadTimeout(20000);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String[] {c.getContentType(), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        } finally {
            c.disconnect();
        }
    }

    /** The upload form filled in as a browser sends it: a title and a small .zave named doc.zave. */
    private static byte[] upload() throws Exception {
        byte[] zave = Samples.zip("documentInfo.xml", "<document><title>Uploaded</title></document>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nMy doc\r\n--" + BOUNDARY
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"doc.zave\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(zave);
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }
}
