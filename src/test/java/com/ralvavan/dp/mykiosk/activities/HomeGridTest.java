package com.ralvavan.dp.mykiosk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.ralvavan.dp.mykiosk.MKApplicationUtils;
import com.ralvavan.dp.mykiosk.MKConstants;
import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.dp.mykiosk.dal.DataManager;
import com.ralvavan.dp.mykiosk.dal.DocumentBuilder;
import com.ralvavan.dp.mykiosk.dal.ExpirationManager;
import com.ralvavan.dp.mykiosk.dal.model.Document;
import com.ralvavan.dp.mykiosk.host.Device;
import com.ralvavan.dp.mykiosk.host.Samples;
import com.ralvavan.dp.mykiosk.views.ProgressiveCoverView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeGridTest {

    private static final long DAY = 24 * 3600 * 1000L;
    private Device device;

    @Before
    public void boot() {
        Device.wipeStorage();
        device = Device.boot();
    }

    @Test
    public void gridShowsDocumentsSortsThemAndReloadsThemFromDatasave() throws Exception {
        zave("alpha.zave", "Alpha", png(700, 900)).setLastModified(System.currentTimeMillis() - 2 * DAY);
        folder(MKConstants.PATH_DIR, "beta", "documentInfo.xml", info("Beta")).setLastModified(System.currentTimeMillis() - DAY);

        HomeActivity home = device.launch(null);
        assertEquals(home._homeLayout, home.viewSwitch.getCurrentView());
        assertEquals(List.of("Beta", "Alpha"), titles(home));
        GridView grid = (GridView) home._homeLayout.getChildAt(0);
        View cell = grid.getChildAt(1);
        assertEquals("Alpha", texts(cell).get(0));
        assertTrue(texts(cell).get(1).startsWith("Added "));
        assertEquals("15 days left", texts(cell).get(2));
        // the archive's cover was taken out of it into the cache and scaled to the cell's width
        ProgressiveCoverView cover = find(cell, ProgressiveCoverView.class);
        device.waitUntil(() -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight() == MKApplicationUtils.getItemWidth(), 5000);
        Document alpha = (Document) home._homeLayout.getAdapter().getItem(1);
        assertTrue(alpha.getCoverPath().startsWith(MKConstants.CACHE_FOLDER_PATH) && alpha.getCoverHD().exists());
        assertEquals("cover-hd.jpg", alpha.getCoverHD().getName());
        // a folder's cover is used in place
        Document beta = (Document) home._homeLayout.getAdapter().getItem(0);
        assertEquals(beta.getPath() + "/cover.png", beta.getCoverPath());

        MenuItem filter = shadowOf(home).getOptionsMenu().findItem(R.id.action_filter);
        home.onOptionsItemSelected(filter);
        assertEquals(List.of("Alpha", "Beta"), titles(home));
        assertEquals(home.getString(R.string.afdpmk_action_filter_date), filter.getTitle().toString());
        assertEquals(home.getDrawable(R.drawable.afdpmk_filter_name).getConstantState(), filter.getIcon().getConstantState());
        home.onOptionsItemSelected(filter);
        assertEquals(List.of("Beta", "Alpha"), titles(home));
        assertEquals(home.getString(R.string.afdpmk_action_filter_name), filter.getTitle().toString());

        // a restart reads the list back from .datasave: a record changed there shows
        File datasave = new File(MKConstants.CACHE_FOLDER_PATH, ".datasave");
        device.waitUntil(() -> datasave.exists() && read(datasave).contains("beta</localPath>"), 10000);
        Files.write(datasave.toPath(), read(datasave).replace(">Alpha<", ">Alpha, as saved<").getBytes(StandardCharsets.UTF_8));
        for (Activity activity : device.activities) activity.finish();
        device = Device.boot();
        home = device.launch(null);
        assertEquals(List.of("Beta", "Alpha, as saved"), titles(home));
    }

    @Test
    public void getFileNameKeepsTheSlashAndDropsTheExtension() {
        assertEquals("/issue", DataManager.getFileName("/sdcard/kiosk/issue.zip"));
        assertEquals("/d", DataManager.getFileName("a/b.c/d"));
        assertEquals("issue", DataManager.getFileName("issue.zip"));
    }

    @Test
    public void scanListsOnlyDocumentsAndDeletesAnUnbuildableUpload() throws Exception {
        folder(MKConstants.PATH_DIR_LEGACY, "beta", "documentInfo.xml", info("Beta"));
        File hidden = zave(".alpha.zave", "Hidden", png(40, 60));
        File temp = zave("mykiosk_uploaded_2.zave.mktemp", "Temp", png(40, 60));
        File unknown = Samples.write(new File(MKConstants.PATH_DIR, "notes.txt"), "notes");
        File upload = Samples.write(new File(MKConstants.PATH_DIR, "mykiosk_uploaded_1.zave"), "no zip");

        HomeActivity home = device.launch(null);

        assertEquals(List.of("Beta"), titles(home));
        assertFalse(upload.exists());
        assertTrue(hidden.exists() && temp.exists() && unknown.exists());
    }

    @Test
    public void rescanDropsARemovedFileAndRebuildsAChangedOne() throws Exception {
        File zave = zave("alpha.zave", "Alpha", png(40, 60));
        File folder = folder(MKConstants.PATH_DIR, "beta", "documentInfo.xml", info("Beta"));
        HomeActivity home = device.launch(null);
        assertEquals(2, titles(home).size());

        long recorded = zave.lastModified();
        zave("alpha.zave", "Gamma", png(40, 60)).setLastModified(recorded + 10000);
        for (File file : folder.listFiles()) file.delete();
        folder.delete();
        DataManager.getInstance(home).checkWorkingFolder();
        device.waitForDocuments();

        assertEquals(List.of("Gamma"), titles(home));
    }

    @Test
    public void buildersReadDocumentAndComicInfo() throws Exception {
        File folder = folder(MKConstants.PATH_DIR, "doc", "documentInfo.proj", "<document><title>T</title><cover>cover.png</cover>"
                + "<author>A</author><author>B</author><publisher>P</publisher><type value='AvePdf'/><pageCount value='3'/></document>");
        Document doc = new DocumentBuilder(Device.app(), MKConstants.CACHE_FOLDER_PATH).build(folder.getPath(), false);
        assertEquals(List.of("T", "cover.png", "P", "AvePdf", "3"),
                List.of(doc.getTitle(), doc.getCoverName(), doc.getPublisher(), doc.getType().name(), "" + doc.getPageCount()));
        assertEquals(List.of("A", "B"), doc.getAuthors());

        folder = folder(MKConstants.PATH_DIR, "comic", "comicInfo.xml", "<comic type='animated'><title>C</title><author>X</author>"
                + "<pageCount value='24'/><cover>cover.png</cover></comic>");
        doc = new DocumentBuilder(Device.app(), MKConstants.CACHE_FOLDER_PATH).build(folder.getPath(), false);
        assertEquals(List.of("C", "AnimatedComics", "24"), List.of(doc.getTitle(), doc.getType().name(), "" + doc.getPageCount()));
        assertEquals(List.of("X"), doc.getAuthors());
        assertEquals(new File(folder, "TCover").getAbsolutePath(), doc.getCoverPath());
        assertTrue(new File(doc.getCoverPath()).length() > 0);
    }

    @Test
    public void foldersWithTheAppsOwnCoverFilesStillExpireAfterARestart() throws Exception {
        File marsh = folder(MKConstants.PATH_DIR, "marsh", "documentInfo.xml", info("Marsh"));
        Samples.write(new File(marsh, "cover.png"), png(1400, 1800));
        File kestrel = folder(MKConstants.PATH_DIR, "kestrel", "comicInfo.xml", "<comic><title>Kestrel</title><cover>cover.png</cover></comic>");
        device.launch(null);
        File data = new File(MKConstants.PATH_DIR, ".data");
        device.waitUntil(() -> data.exists() && read(data).contains("marsh") && read(data).contains("kestrel"), 10000);
        assertTrue(new File(marsh, "cover-thumb.jpg").exists() && new File(kestrel, "TCover").exists());

        for (Activity activity : device.activities) activity.finish();
        Files.write(data.toPath(), Pattern.compile("\\d{13}").matcher(read(data))
                .replaceAll(start -> "" + (Long.parseLong(start.group()) - 20 * DAY)).getBytes(StandardCharsets.UTF_8));
        device = Device.boot();
        HomeActivity home = device.launch(null);
        assertEquals(2, titles(home).size());
        for (int i = 0; i < 2; i++) {
            assertEquals(0, DataManager.getInstance(home).getRemainingDays((Document) home._homeLayout.getAdapter().getItem(i)));
        }
    }

    @Test
    public void expirationCountsFifteenDaysDownToZero() throws Exception {
        long now = System.currentTimeMillis();
        Samples.write(new File(MKConstants.PATH_DIR, ".data"), "{\"/ten\":" + (now - 10 * DAY - 1000) + ",\"/old\":" + (now - 20 * DAY) + "}");
        ExpirationManager expiration = new ExpirationManager(MKConstants.PATH_DIR);
        assertEquals(15, expiration.getDaysLeft("/new"));
        assertEquals(5, expiration.getDaysLeft("/ten"));
        assertEquals(0, expiration.getDaysLeft("/old"));
    }

    @Test
    public void storageBroadcastsShowTheSdMessageOrTheGrid() throws Exception {
        folder(MKConstants.PATH_DIR, "beta", "documentInfo.xml", info("Beta"));
        HomeActivity home = device.launch(null);
        // back from another screen (the reader, About)
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        device.waitForDocuments();

        storage(Environment.MEDIA_UNMOUNTED, Intent.ACTION_MEDIA_UNMOUNTED);
        assertEquals(home._sdErrorMessage, home.viewSwitch.getCurrentView());
        storage(Environment.MEDIA_MOUNTED, Intent.ACTION_MEDIA_MOUNTED);
        assertEquals(home._homeLayout, home.viewSwitch.getCurrentView());
        assertEquals(List.of("Beta"), titles(home));
    }

    @Test
    public void tappingTheNoDocumentsMessageOpensAbout() {
        HomeActivity home = device.launch(null);
        home._noZavesError.performClick();
        device.pump();
        assertNotNull(device.front(AboutActivity.class));
    }

    private void storage(String state, String action) {
        ShadowEnvironment.setExternalStorageState(state);
        Device.app().sendBroadcast(new Intent(action, Uri.fromFile(Device.STORAGE)));
        device.pump();
    }

    private static List<String> titles(HomeActivity home) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < home._homeLayout.getAdapter().getCount(); i++) {
            titles.add(MKApplicationUtils.getIssueTitle((Document) home._homeLayout.getAdapter().getItem(i)));
        }
        return titles;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static String info(String title) {
        return "<document><title>" + title + "</title><cover>cover.png</cover></document>";
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static File zave(String name, String title, byte[] cover) throws Exception {
        return Samples.write(new File(MKConstants.PATH_DIR, name), Samples.zip("documentInfo.xml", info(title), "cover.png", cover));
    }

    private static File folder(String parent, String name, String infoName, String info) throws Exception {
        File dir = new File(parent, name);
        dir.mkdirs();
        Samples.write(new File(dir, infoName), info);
        Samples.write(new File(dir, "cover.png"), png(40, 60));
        return dir;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
