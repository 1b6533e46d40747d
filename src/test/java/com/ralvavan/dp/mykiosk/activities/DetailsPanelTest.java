package com.ralvavan.dp.mykiosk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.dp.mykiosk.dal.model.Document;
import com.ralvavan.dp.mykiosk.host.Device;
import com.ralvavan.dp.mykiosk.host.Samples;
import com.ralvavan.dp.reader.ReaderPrivateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Details panel of a grid cell (edit, launch, delete) and the grid's selection mode. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DetailsPanelTest {

    private static final File ZAVES = new File(Device.STORAGE, "My Zaves");
    private final File alpha = new File(ZAVES, "Alpha");
    private final File beta = new File(ZAVES, "Beta.zave");

    private Device device;
    private HomeActivity home;

    @Before
    public void boot() throws IOException {
        Device.wipeStorage();
        device = Device.boot();
        ZAVES.mkdirs();
        alpha.mkdirs();
        Samples.write(new File(alpha, "documentInfo.xml"), info("Alpha", 12));
        Samples.write(new File(alpha, "cover.png"), cover());
        Samples.write(new File(alpha, "metadata.json"), "{\"Key\":\"K-1\",\"ZaveUrl\":\"http://127.0.0.1/alpha\"}");
        Samples.write(beta, Samples.zip("documentInfo.xml", info("Beta", -1), "cover.png", cover(), "page1.png", cover(), "page2.png", cover()));
        home = device.launch(null);
    }

    @Test
    public void infoRowShowsDetailsSavesAnEditAndDeletes() throws IOException {
        openDetails("Alpha");
        View panel = home._detailsView;
        assertEquals("Alpha (Alpha)", text(panel, R.id.title));
        assertEquals("12", text(panel, R.id.pageCount));
        assertTrue(text(panel, R.id.size).matches("[0-9.]+ K?B"));
        assertEquals(home.getString(R.string.afdpmk_type_ave_mag), text(panel, R.id.type));
        assertNotEquals(colorFilter(panel, R.id.debug), colorFilter(panel, R.id.delete));
        assertTrue(text(panel, R.id.creation).matches("\\d{1,2}[:/]\\d{1,2}.*"));
        device.waitUntil(() -> ((ImageView) panel.findViewById(R.id.coverProgressive)).getDrawable() instanceof BitmapDrawable, 5000);
        assertEquals("15 days", text(panel, R.id.expire));
        assertEquals(home.getResources().getColor(R.color.afdpmk_item_ok), ((TextView) panel.findViewById(R.id.expire)).getCurrentTextColor());
        assertEquals("K-1", text(panel, R.id.editDRMKey));
        assertEquals("http://127.0.0.1/alpha", text(panel, R.id.editURL));
        Menu menu = new PopupMenu(home, null).getMenu();
        home.getMenuInflater().inflate(R.menu.actions, menu);
        home.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_info).isVisible() || menu.findItem(R.id.action_filter).isVisible());

        panel.findViewById(R.id.editToggle).performClick();
        ((TextView) panel.findViewById(R.id.titleEdit)).setText("Renamed");
        ((TextView) panel.findViewById(R.id.editDRMKey)).setText("K-2");
        ((TextView) panel.findViewById(R.id.editURL)).setText("http://127.0.0.1/renamed");
        panel.findViewById(R.id.editToggle).performClick();
        device.pump();

        String saved = new String(Files.readAllBytes(new File(alpha, "metadata.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("\"Title\":\"Renamed\"") && saved.contains("\"Key\":\"K-2\"")
                && saved.contains("\"ZaveUrl\":\"http://127.0.0.1/renamed\""));
        assertEquals("Renamed (Alpha)", text(panel, R.id.title));
        assertTrue(cell("Renamed") != null);

        home.onBackPressed();
        assertFalse(home._detailsPanel.isShown());
        openDetails("Renamed");
        panel.findViewById(R.id.delete).performClick();
        device.waitUntil(() -> !alpha.exists() && cell("Renamed") == null, 10000);
        assertFalse(home._detailsPanel.isShown());
        assertTrue(cell("Beta") != null);
    }

    @Test
    public void debugAndDefaultGuiAddTheirFlagsAndReadClearsThem() {
        assertEquals(List.of(true, false), launchFrom(R.id.debug));
        assertEquals(List.of(true, true), launchFrom(R.id.default_gui));
        assertEquals(List.of(false, false), launchFrom(R.id.read));
    }

    @Test
    public void deleteCacheClearsTheExtractedCopyAndKeepsTheDocument() {
        GridView grid = (GridView) home._homeLayout.getChildAt(0);
        View cell = cell("Beta");
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
        device.pump();
        backToHome();
        Document doc = (Document) grid.getItemAtPosition(grid.getPositionForView(cell("Beta")));
        File extracted = new File(doc.getUnzipPath(), "page1.png");
        assertTrue(doc.isExtracted() && extracted.exists());

        ActionMode mode = longPress("Beta");
        assertTrue(mode.getMenu().findItem(R.id.cab_delete_cache).isVisible());
        mode.getMenu().performIdentifierAction(R.id.cab_delete_cache, 0);
        device.waitUntil(() -> !extracted.exists(), 10000);
        device.pump();
        assertFalse(doc.isExtracted());
        assertTrue(beta.exists() && cell("Beta") != null && cell("Alpha") != null);
    }

    @Test
    public void selectionCountsCheckedDocumentsAndSelectTogglesAllOrNone() {
        ActionMode mode = longPress("Alpha");
        assertEquals("1 document selected", mode.getSubtitle().toString());
        assertFalse(mode.getMenu().findItem(R.id.cab_delete_cache).isVisible());
        mode.getMenu().performIdentifierAction(R.id.cab_select, 0);
        assertEquals("2 documents selected", mode.getSubtitle().toString());
        mode.getMenu().performIdentifierAction(R.id.cab_select, 0);
        assertEquals(home.getString(R.string.afdpmk_cab_selected_zero), mode.getSubtitle().toString());

        mode = longPress("Beta");
        mode.getMenu().performIdentifierAction(R.id.cab_select, 0);
        mode.getMenu().performIdentifierAction(R.id.cab_delete, 0);
        device.waitUntil(() -> !alpha.exists() && !beta.exists(), 10000);
        assertNull(cell("Alpha"));
        assertNull(cell("Beta"));
    }

    // --- helpers ---

    /** A button background is a nine-patch, whose paint, unlike a plain bitmap's, is its own. */
    private static ColorFilter colorFilter(View panel, int button) {
        return ((NinePatchDrawable) panel.findViewById(button).getBackground()).getPaint().getColorFilter();
    }

    private List<Boolean> launchFrom(int button) {
        openDetails("Alpha");
        home._detailsView.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        device.pump();
        Activity reader = device.front(ReaderPrivateActivity.class);
        List<Boolean> flags = List.of(reader.getIntent().getBooleanExtra("ExtraDebug", false),
                reader.getIntent().getBooleanExtra("ExtraIgnoreGUIXML", false));
        reader.finish();
        backToHome();
        return flags;
    }

    /** The reader or unzip screen went away: home is paused and resumed as Android does. */
    private void backToHome() {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        device.waitForDocuments();
        device.pump();
    }

    private void openDetails(String title) {
        View cell = cell(title);
        clickable((ViewGroup) cell).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(home._detailsPanel.isShown());
    }

    /** Holds a finger on the cell past the long-press timeout; returns the selection mode it starts. */
    private ActionMode longPress(String title) {
        GridView grid = (GridView) home._homeLayout.getChildAt(0);
        View cell = cell(title);
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 3f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Field field = home._homeLayout.getClass().getDeclaredField("_actionMode");
            field.setAccessible(true);
            return (ActionMode) field.get(home._homeLayout);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The grid cell showing this title, once the grid has laid out its children; null if none. */
    private View cell(String title) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        GridView grid = (GridView) home._homeLayout.getChildAt(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains(title)) return grid.getChildAt(i);
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The cell's info row: its one view with a click listener. */
    private static View clickable(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.hasOnClickListeners()) return child;
            if (child instanceof ViewGroup && clickable((ViewGroup) child) != null) return clickable((ViewGroup) child);
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String info(String title, int pages) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><document><title>" + title + "</title><cover>cover.png</cover>"
                + "<type value=\"AveMag\"/>" + (pages < 0 ? "" : "<pageCount value=\"" + pages + "\"/>") + "</document>";
    }

    private static byte[] cover() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
