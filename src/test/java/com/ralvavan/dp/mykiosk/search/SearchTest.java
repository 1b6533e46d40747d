package com.ralvavan.dp.mykiosk.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.ralvavan.dp.mykiosk.MKConstants;
import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.dp.mykiosk.activities.HomeActivity;
import com.ralvavan.dp.mykiosk.dal.DataManager;
import com.ralvavan.dp.mykiosk.dal.model.Document;
import com.ralvavan.dp.mykiosk.host.Device;
import com.ralvavan.dp.mykiosk.host.Samples;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.engine.Executors;
import com.ralvavan.dp.reader.engine.search.SearchResult;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchTest {

    private Device device;

    @Before
    public void boot() {
        Device.wipeStorage();
        device = Device.boot();
    }

    @Test
    public void indexedIssueIsFoundFromTheSearchScreenAndOpened() throws Exception {
        File zave = new File(MKConstants.PATH_DIR, "spring.zave");
        Samples.write(zave, Samples.zip("documentInfo.xml", "<document><title>Spring</title></document>"));
        HomeActivity home = device.launch(null);
        // opened once: the unzip activity's result marks it extracted
        DataManager.getInstance(home).setExtractedStateForDoc(zave.getPath(), true);
        Document spring = DataManager.getInstance(home).getDocumentForPath(zave.getPath());
        // its progressive download completes and the listener HomeActivity registered indexes it
        index(home, "spring", "<html><p>The <b>tulips</b> bloom</p></html>");

        SearchFragment search = openSearch(home);
        search._kioskSearchView._searchEditText.setText("tulips");
        ListView list = search.getKioskSearchView().getSearchListView();
        device.waitUntil(() -> list.getAdapter().getCount() == 1, 10000);
        SearchResult result = (SearchResult) list.getAdapter().getItem(0);
        assertEquals("spring", result.getDocId());
        assertEquals("The tulips bloom", result.getText());

        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(ReaderPrivateActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(spring.getUnzipPath(), opened.getStringExtra("ExtraDocPath"));

        home.onBackPressed();
        device.pump();
        assertNull(home.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertFalse(home.isFinishing());
    }

    @Test
    public void resultIssueIsTheExtractedIssueInTheResultsFolder() {
        Document elsewhere = issue(new File(Device.STORAGE, "copies/spring").getPath(), true);
        Document summer = issue(MKConstants.CACHE_FOLDER_PATH + "/summer", false);
        Document spring = issue(MKConstants.CACHE_FOLDER_PATH + "//spring", true);
        KioskSearch search = KioskSearch.getInstance(Device.app(), Arrays.asList(elsewhere, summer, spring));

        assertSame(spring, search.getResultIssue(new SearchResult("spring", "p.html", "")));
        assertNull(search.getResultIssue(new SearchResult("summer", "p.html", "")));
        assertNull(search.getResultIssue(new SearchResult("autumn", "p.html", "")));
    }

    @Test
    public void emptyFieldClearsTheList() throws Exception {
        HomeActivity home = device.launch(null);
        index(home, "autumn", "<p>Falling leaves</p>");
        SearchFragment search = openSearch(home);
        ListView list = search.getKioskSearchView().getSearchListView();
        search._kioskSearchView._searchEditText.setText("leaves");
        device.waitUntil(() -> list.getAdapter().getCount() == 1, 10000);

        search._kioskSearchView._searchEditText.setText("");
        assertEquals(0, list.getCount());
        drain();
        device.pump();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void searchScreenRecreatedBySystemStillSearchesAndOldHomeLeavesNoListener() throws Exception {
        shadowOf(Device.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        device.waitForDocuments();
        openSearch(controller.get());
        controller.recreate();
        HomeActivity home = controller.get();
        assertEquals(1, listeners(home).size());

        index(home, "autumn", "<p>Falling leaves</p>");
        SearchFragment search = (SearchFragment) home.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListView list = search.getKioskSearchView().getSearchListView();
        search._kioskSearchView._searchEditText.setText("leaves");
        device.waitUntil(() -> list.getAdapter().getCount() == 1, 10000);
    }

    @Test
    public void searchIsCancelledByTheNextOne() throws Exception {
        HomeActivity home = device.launch(null);
        index(home, "winter", "<p>Snow and ice</p>");
        SearchFragment search = openSearch(home);
        ListView list = search.getKioskSearchView().getSearchListView();
        search._kioskSearchView._searchEditText.setText("snow");
        drain(); // the first search has run; its result waits for the UI thread

        CountDownLatch hold = new CountDownLatch(1);
        Executors.getMultipleExecutor().execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        search._kioskSearchView._searchEditText.setText("ice");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());

        hold.countDown();
        device.waitUntil(() -> list.getAdapter().getCount() == 1, 10000);
    }

    /** Hands a completed issue holding one page to the listeners, as ZaveDownloadManager does. */
    private static void index(HomeActivity home, String issueId, String page) throws Exception {
        File folder = new File(home.getExternalCacheDir(), "zaves/" + issueId);
        folder.mkdirs();
        Files.write(new File(folder, "page1.html").toPath(), page.getBytes(StandardCharsets.UTF_8));
        for (ZaveDownloadManager.OnUnzipCompleteListener listener : listeners(home)) {
            listener.onUnzipComplete(issueId, folder.getPath());
        }
    }

    /** Taps the search action of the home screen's menu. */
    @SuppressWarnings("unchecked")
    private static List<ZaveDownloadManager.OnUnzipCompleteListener> listeners(HomeActivity home) throws Exception {
        Field field = ZaveDownloadManager.class.getDeclaredField("_listeners");
        field.setAccessible(true);
        return (List<ZaveDownloadManager.OnUnzipCompleteListener>) field.get(ZaveDownloadManager.getInstance(home));
    }

    private SearchFragment openSearch(HomeActivity home) {
        Menu menu = new PopupMenu(home, home.getWindow().getDecorView()).getMenu();
        home.onCreateOptionsMenu(menu);
        home.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_search);
        assertTrue(item.isVisible());
        home.onOptionsItemSelected(item);
        device.pump();
        return (SearchFragment) home.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Document issue(String unzipPath, boolean extracted) {
        new File(unzipPath).mkdirs();
        Document doc = new Document(unzipPath + ".zave");
        doc.setUnzipPath(unzipPath);
        doc.setExtractedState(extracted);
        return doc;
    }

    /** Waits until the search executor has run everything queued so far. */
    private static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Executors.getMultipleExecutor().execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
