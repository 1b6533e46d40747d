package com.ralvavan.dp.mykiosk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.ralvavan.dp.mykiosk.MKConstants;
import com.ralvavan.dp.mykiosk.MKDownloadManager;
import com.ralvavan.dp.mykiosk.host.Device;
import com.ralvavan.dp.mykiosk.host.Samples;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = LinkDownloadTest.DownloadsWithReason.class)
public class LinkDownloadTest {

    private Device device;

    @Before
    public void boot() {
        Device.wipeStorage();
        device = Device.boot();
        DownloadsWithReason.REASONS.clear();
    }

    @Test
    public void kioskLinkDownloadsIntoMyZavesAndTheDocumentShowsOnTheGrid() throws IOException {
        HomeActivity home = device.launch(Uri.parse("mykiosk://127.0.0.1:8089/issue42"));

        long id = keptIds().get(0);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        assertEquals("http://127.0.0.1:8089/issue42", request.getUri().toString());
        File zave = new File(request.getDestination().getPath());
        assertEquals(new File(MKConstants.PATH_DIR, "issue42.zave"), zave);

        writeZave(zave);
        complete(id, DownloadManager.STATUS_SUCCESSFUL, 0);
        device.waitForDocuments();

        assertEquals(1, home._documents.size());
        assertEquals(zave.getPath(), home._documents.get(0).getPath());
        assertEquals(1, home._homeLayout.getAdapter().getCount());
        assertSame(home._homeLayout, home.viewSwitch.getCurrentView());
        assertTrue(keptIds().isEmpty());
    }

    @Test
    public void aRunningHomeDownloadsTheLinkOfItsNewIntent() {
        HomeActivity home = device.launch(null);
        home.onNewIntent(new Intent().putExtra(MKBaseActivity.EXTRA_DOWNLOAD_ZAVE, "http://127.0.0.1:8089/issue43"));
        assertEquals("http://127.0.0.1:8089/issue43", shadowOf(downloads().getRequest(keptIds().get(0))).getUri().toString());
    }

    @Test
    public void linkFormsReachHomeAsTheirDownloadAddressOrFileLink() {
        shadowOf(Device.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[][] downloads = {
                {"http://127.0.0.1:8089/a.zave", "http://127.0.0.1:8089/a.zave"},
                {"https://127.0.0.1/a", "https://127.0.0.1/a"},
                {"mykiosk://127.0.0.1:8089/issue42", "http://127.0.0.1:8089/issue42"},
                {"myKiosk://127.0.0.1/b.zip", "http://127.0.0.1/b.zip"},
                {"aqviewer://127.0.0.1/c", "http://127.0.0.1/c"},
                {"mykiosk://https://127.0.0.1/d", "https://127.0.0.1/d"}};
        for (String[] link : downloads) {
            Intent home = homeOpenedBy(Uri.parse(link[0]));
            assertEquals(link[0], link[1], home.getStringExtra(MKBaseActivity.EXTRA_DOWNLOAD_ZAVE));
            assertFalse(home.hasExtra(MKBaseActivity.EXTRA_EXTERNAL_ZAVE));
        }
        Uri file = Uri.fromFile(new File(MKConstants.PATH_DIR, "e.zave"));
        Intent home = homeOpenedBy(file);
        assertEquals(file.toString(), home.getStringExtra(MKBaseActivity.EXTRA_EXTERNAL_ZAVE));
        assertFalse(home.hasExtra(MKBaseActivity.EXTRA_DOWNLOAD_ZAVE));
    }

    @Test
    public void fileLinkToAZaveInMyZavesShowsItOnceOnTheGrid() throws IOException {
        File zave = new File(MKConstants.PATH_DIR, "issue42.zave");
        writeZave(zave);

        // The link as a plain path: addExternalDocument takes it as "///.../My Zaves/issue42.zave"
        // and adds nothing (its folder test never matches), so the scan lists the file once.
        HomeActivity home = device.launch(Uri.parse("file://" + zave.getPath()));

        assertEquals(1, home._documents.size());
        assertEquals(zave.getPath(), home._documents.get(0).getPath());
    }

    @Test
    public void storagePermissionDeniedStaysGrantedSchedulesTheSameIntentAndFinishes() {
        Uri link = Uri.parse("mykiosk://127.0.0.1:8089/issue42");
        SplashscreenActivity denied = splash(link);
        ShadowActivity.PermissionsRequest ask = shadowOf(denied).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.requestedPermissions[0]);
        denied.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(denied.isFinishing());
        assertNull(alarms().peekNextScheduledAlarm());
        assertNull(startedHome());

        SplashscreenActivity granted = splash(link);
        ask = shadowOf(granted).getLastRequestedPermission();
        granted.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(granted.isFinishing());
        ShadowAlarmManager.ScheduledAlarm restart = alarms().peekNextScheduledAlarm();
        Intent again = shadowOf(restart.operation).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(link, again.getData());
    }

    @Test
    public void downloadsKeepTheirIdsUntilDoneAndAFailureToastsItsReason() {
        MKDownloadManager manager = new MKDownloadManager(Device.app());
        manager.register();
        manager.downloadFile("http://127.0.0.1:8089/issue42");
        manager.downloadFile("http://127.0.0.1:8089/other.zip");
        manager.downloadFile("http://127.0.0.1:8089"); // no file name: nothing is queued
        List<Long> ids = keptIds();
        assertEquals(2, ids.size());
        assertEquals(2, downloads().getRequestCount());
        assertEquals(new File(MKConstants.PATH_DIR, "other.zip"),
                new File(shadowOf(downloads().getRequest(ids.get(1))).getDestination().getPath()));

        shadowOf(downloads().getRequest(ids.get(1))).setStatus(DownloadManager.STATUS_RUNNING);
        complete(ids.get(0), DownloadManager.STATUS_FAILED, DownloadManager.ERROR_INSUFFICIENT_SPACE);
        assertEquals("Download failed: not enough space.", ShadowToast.getTextOfLatestToast());
        assertNull(downloads().getRequest(ids.get(0)));
        assertEquals(ids.subList(1, 2), keptIds());

        complete(ids.get(1), DownloadManager.STATUS_FAILED, 404);
        assertEquals("Download failed:", ShadowToast.getTextOfLatestToast());
        assertTrue(keptIds().isEmpty());

        int[] codes = {DownloadManager.ERROR_CANNOT_RESUME, DownloadManager.ERROR_DEVICE_NOT_FOUND,
                DownloadManager.ERROR_FILE_ALREADY_EXISTS, DownloadManager.ERROR_HTTP_DATA_ERROR,
                DownloadManager.ERROR_TOO_MANY_REDIRECTS, DownloadManager.ERROR_UNHANDLED_HTTP_CODE};
        String[] reasons = {"the download cannot be resumed.", "no storage was found.", "the file already exists.",
                "a data error occurred.", "too many redirects.", "the server answered with an unexpected code."};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("Download failed: " + reasons[i], MKDownloadManager.getErrorFromReasonCode(Device.app(), codes[i]));
        }
    }

    /** The host ends a queued download: its status (and reason), then the system's broadcast. */
    private void complete(long id, int status, int reason) {
        shadowOf(downloads().getRequest(id)).setStatus(status);
        DownloadsWithReason.REASONS.put(id, reason);
        Device.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        device.pump();
    }

    private SplashscreenActivity splash(Uri link) {
        SplashscreenActivity splash = device.start(SplashscreenActivity.class,
                new Intent(Intent.ACTION_VIEW, link).setClass(Device.app(), SplashscreenActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return splash;
    }

    /** The link opens the splash screen through the manifest's filters, which starts HomeActivity. */
    private Intent homeOpenedBy(Uri link) {
        assertEquals(SplashscreenActivity.class.getName(),
                Device.app().getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, link), 0).activityInfo.name);
        splash(link);
        return startedHome();
    }

    /** The next HomeActivity start the app asked for, skipping other starts (the permission screen). */
    private static Intent startedHome() {
        Intent started;
        while ((started = shadowOf(Device.app()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(HomeActivity.class.getName())) {
                return started;
            }
        }
        return null;
    }

    private static List<Long> keptIds() {
        List<Long> ids = new ArrayList<>();
        for (String id : Device.app().getSharedPreferences("MKDownloadManagerPref", Context.MODE_PRIVATE)
                .getString("DOWNLOAD_ID", "").split(";")) {
            if (!id.isEmpty()) ids.add(Long.parseLong(id));
        }
        return ids;
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) Device.app().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE));
    }

    private static void writeZave(File file) throws IOException {
        Samples.write(file, Samples.zip("documentInfo.xml", "<document><title>Issue 42</title></document>"));
    }

    /** Robolectric's DownloadManager reports no reason column; this one reports the reason the host set. */
    @Implements(DownloadManager.class)
    public static class DownloadsWithReason extends ShadowDownloadManager {
        static final Map<Long, Integer> REASONS = new HashMap<>();

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            Cursor found = super.query(query);
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON});
            while (found.moveToNext()) {
                long id = found.getLong(found.getColumnIndex(DownloadManager.COLUMN_ID));
                cursor.addRow(new Object[] {id, found.getInt(found.getColumnIndex(DownloadManager.COLUMN_STATUS)), REASONS.getOrDefault(id, 0)});
            }
            found.close();
            return cursor;
        }
    }
}
