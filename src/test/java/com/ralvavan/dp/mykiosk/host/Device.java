package com.ralvavan.dp.mykiosk.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.ralvavan.dp.mykiosk.MKApplicationUtils;
import com.ralvavan.dp.mykiosk.MKConstants;
import com.ralvavan.dp.mykiosk.activities.HomeActivity;
import com.ralvavan.dp.mykiosk.activities.SplashscreenActivity;
import com.ralvavan.dp.mykiosk.dal.DataManager;
import com.ralvavan.dp.mykiosk.dal.SaveDataService;
import com.ralvavan.dp.mykiosk.webserver.WebServerThread;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the Android device for the app under Robolectric: mounts a folder as external storage,
 * starts the activities and runs the services the app asks for, hands activity results back, and
 * waits for the app's background work. Used by the tests and by KioskHost, the README's start.
 * Classes using it are annotated {@code @LazyApplication(LazyLoad.ON)}, so that the storage is
 * mounted before the app's Application, and with it MKConstants, is created.
 */
public final class Device {

    /** The device's external storage: one folder for the whole JVM, as MKConstants keeps its paths. */
    public static final File STORAGE = new File(System.getProperty("kiosk.storage", "target/tmp/storage")).getAbsoluteFile();

    public final List<Activity> activities = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    /** Intents started for a result: Robolectric also lists them as plain starts, which must not start them twice. */
    private final List<Intent> startedForResult = new ArrayList<>();

    /** Mounts the storage, forgets the app's singletons and creates the Application. */
    public static Device boot() {
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : new String[] {"com.ralvavan.dp.mykiosk.dal.DataManager", "com.ralvavan.dp.mykiosk.LocaleSettings",
                "com.ralvavan.dp.mykiosk.search.KioskSearch", "com.ralvavan.dp.mykiosk.dal.UnzipNotifier",
                "com.ralvavan.utils.zave.ZaveDownloadManager", "com.ralvavan.dp.reader.persistance.MetaDataPersistance"}) {
            clearStatics(name);
        }
        MKConstants.CACHE_FOLDER_PATH = MKConstants.DEFAULT_VALUE_PATH;
        MKApplicationUtils.initializeConstants(app());
        // the upload server listens on this machine only
        WebServerThread.BIND_ADDRESS = InetAddress.getLoopbackAddress();
        return new Device();
    }

    /** Wi-Fi connected, and the storage has the space given (in 4 KB blocks). */
    public static void wifi(int freeBlocks) {
        ShadowStatFs.registerStats(STORAGE, 100000, freeBlocks, freeBlocks);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Empties the storage's working folders, for a test that starts from a clean device. */
    public static void wipeStorage() {
        deleteChildren(STORAGE);
    }

    private static void deleteChildren(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            deleteChildren(f);
            f.delete();
        }
    }

    /** Sets the static, non-final fields of the app's singletons back to null. */
    private static void clearStatics(String className) {
        try {
            for (Field field : Class.forName(className).getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !java.lang.reflect.Modifier.isFinal(field.getModifiers())
                        && field.getType().getName().equals(className)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity as Android does: created, started, resumed and shown. */
    public <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller.get());
        return controller.get();
    }

    /**
     * Opens the launcher activity as Android does, with an optional VIEW link, grants the storage
     * permission it asks for, fires the restart it schedules, lets its 1.5 s pass and waits until
     * the home screen has loaded the documents.
     */
    public HomeActivity launch(Uri link) {
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, link);
        intent.setClass(app(), SplashscreenActivity.class);
        SplashscreenActivity splash = start(SplashscreenActivity.class, intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            fireAlarms();
        }
        pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        pump();
        HomeActivity home = front(HomeActivity.class);
        if (home == null) throw new AssertionError("the home screen did not open");
        waitForDocuments();
        return home;
    }

    /** Waits until the app's document scan has ended and the screen got its result. */
    public void waitForDocuments() {
        waitUntil(() -> {
            Field thread = DataManager.class.getDeclaredField("loadingThread");
            thread.setAccessible(true);
            return DataManager.getInstance(app()).isFirstLoadDone() && thread.get(DataManager.getInstance(app())) == null;
        }, 20000);
    }

    /** Fires the alarms the app scheduled, as the system does once their time has come. */
    public void fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = alarms.peekNextScheduledAlarm()) != null) {
            alarms.fireAlarm(alarm);
        }
        pump();
    }

    /** The last activity started, if it is still in front. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T front(Class<T> activityClass) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activityClass.isInstance(activities.get(i)) && !activities.get(i).isFinishing()) return (T) activities.get(i);
        }
        return null;
    }

    /**
     * Runs the main looper, then starts every activity and runs every service the app asked for,
     * until nothing is left; an activity started for a result gets it back once it finishes.
     */
    public void pump() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            Intent service;
            while ((service = shadowOf(app()).getNextStartedService()) != null) {
                runService(service);
                busy = true;
            }
            ShadowActivity.IntentForResult forResult;
            while (!activities.isEmpty() && (forResult = shadowOf(activities.get(0)).getNextStartedActivityForResult()) != null) {
                // a plain start (recorded with -1, or 0 when sent through a PendingIntent) is in the started list too
                if (forResult.requestCode <= 0) continue;
                Activity caller = activities.get(activities.size() - 1);
                startedForResult.add(forResult.intent);
                Activity callee = startIntent(forResult.intent);
                if (callee == null) continue;
                waitUntil(callee::isFinishing, 20000);
                shadowOf(caller).receiveResult(forResult.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
                busy = true;
            }
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                if (startedForResult.remove(next)) continue;
                startIntent(next);
                busy = true;
            }
            if (!busy) return;
        }
    }

    @SuppressWarnings("unchecked")
    private Activity startIntent(Intent intent) {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(app().getPackageName())) {
            return null; // another app's screen (the system's permission dialog, a mail app): not played
        }
        try {
            return start((Class<Activity>) Class.forName(info.activityInfo.name), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No activity for " + intent, e);
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app().getPackageManager().resolveService(intent, 0).serviceInfo.name;
            Class<Service> serviceClass = (Class<Service>) Class.forName(name);
            Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
            services.add(service);
            // SaveDataService writes .datasave on its own thread: it is let finish, so that no save
            // outlives its test and reaches the next test's app.
            long end = System.currentTimeMillis() + 10000;
            while (service instanceof SaveDataService && !shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        } catch (ClassNotFoundException | InterruptedException e) {
            throw new IllegalStateException("No service for " + intent, e);
        }
    }

    /** Pumps and waits (the app's own threads run meanwhile) until the condition holds. */
    public void waitUntil(Callable<Boolean> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
                Thread.sleep(20);
                pump();
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
