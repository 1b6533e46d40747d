/*
 * Posts and tracks the server's notifications: ongoing progress notifications, their completion
 * notices, and the ongoing server-running notification with a stop action. Ids come from a static
 * counter shared by every instance. Builders of live progress notifications are kept in a map so
 * updates can reuse them. Each created id is also appended to a semicolon-terminated list in
 * shared preferences. That list lets clearAllPersistentNotifications cancel notifications left by
 * an earlier instance whose map is gone; the service calls it on create and on destroy.
 */
package com.ralvavan.dp.mykiosk.webserver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.ralvavan.dp.mykiosk.R;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class WSDownloadNotifications {
    private Context _context;
    private NotificationManagerCompat _notificationManager;
    /**
     * Builders of progress notifications still live in this instance, keyed by id, so an update
     * changes the progress without rebuilding the title and intent. Canceled ids are removed.
     */
    private Map<Integer, NotificationCompat.Builder> _notifications;

    private static String PREF_NAME = "WSDownloadNotifications";
    /**
     * Preference key for the created ids, stored as a list such as "1000;1001;".
     */
    private static String PREF_KEY_NOTIFS = "KeyNotifsID";
    public static final String CHANNEL_ID = "WSDownloadNotifications_NOTIFICATION_CHANNEL";
    private SharedPreferences _sharedPrefs;

    /**
     * Static, so all instances in a process share one id sequence that starts at 1000. Each use
     * post-increments it.
     */
    private static int NOTIFICATION_ID = 1000;

    public WSDownloadNotifications(Context applicationContext) {
        _context = applicationContext;
        _notificationManager = NotificationManagerCompat.from(_context);
        _notifications = new HashMap<Integer, NotificationCompat.Builder>();
        _sharedPrefs = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public int createProgressNotification(final String contentTitle, final String contentText) {
        int idNotifier = NOTIFICATION_ID++;

        int icon = R.drawable.afdpmkws_icon;

        PendingIntent pendingIntent = null;
        // With no screen configured the notification gets no content intent, and tapping it opens
        // nothing. CLEAR_TOP closes any screens above an existing instance of the target screen.
        if (WSHTTPService.CLASS_LAUNCHED_FROM_NOTIF != null) {
            Intent notificationIntent = new Intent(_context, WSHTTPService.CLASS_LAUNCHED_FROM_NOTIF);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            pendingIntent = PendingIntent.getActivity(_context, 0, notificationIntent, 0);
        }

        /** Create notification object **/
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, CHANNEL_ID)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(icon)
                .setOngoing(true)
                .setContentIntent(pendingIntent);

        Notification notification = builder.build();

        /** Ajout dans le gestionnaire de notification **/
        _notifications.put(idNotifier, builder);
        _notificationManager.notify(idNotifier, notification);
        // Persisting the id lets clearAllPersistentNotifications cancel this ongoing notification,
        // even from a later instance whose map is empty.
        savePersistentNotificationID(idNotifier);

        return idNotifier;
    }

    public boolean updateProgressNotification(int notificationId, int percent) {
        NotificationCompat.Builder builder = _notifications.get(notificationId);

        // Unknown ids, such as canceled ones or ones created by another instance, return false and
        // post nothing.
        if (builder == null) {
            return false;
        }

        builder.setWhen(System.currentTimeMillis());
        // Max 100 and determinate, so percent is read on a 0–100 scale; 40 fills two fifths of the
        // bar.
        builder.setProgress(100, percent, false);
        _notificationManager.notify(notificationId, builder.build());

        return true;
    }

    /**
     * Replaces the ongoing progress notification with a non-ongoing completion notice under a new
     * id. That new id is neither mapped nor persisted, so clearAllPersistentNotifications leaves
     * the notice in place and the user can dismiss it.
     */
    public boolean finishProgressNotification(int notificationId, final String tickerText, final String contentTitle, final String contentText) {
        // On cancel l'ancienne notification correspondant au chargement.
        if (!cancelNotification(notificationId)) {
            return false;
        }
        this.removePersistentNotificationID(notificationId);

        PendingIntent pendingIntent = null;
        if (WSHTTPService.CLASS_LAUNCHED_FROM_NOTIF != null) {
            Intent notificationIntent = new Intent(_context, WSHTTPService.CLASS_LAUNCHED_FROM_NOTIF);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            pendingIntent = PendingIntent.getActivity(_context, 0, notificationIntent, 0);
        }

        // On crée une nouvelle notification pour lui assigner des ticker et autres.
        Notification finishedNotification = new NotificationCompat.Builder(_context, CHANNEL_ID)
                .setTicker(tickerText)
                .setContentIntent(pendingIntent)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.afdpmkws_icon).build();

        notificationId = NOTIFICATION_ID++;
        _notificationManager.notify(notificationId, finishedNotification);
        return true;
    }

    /**
     * Accepts any id, including ones not in the map, and always returns true.
     */
    public boolean cancelNotification(int notificationId) {
        _notifications.remove(notificationId);
        _notificationManager.cancel(notificationId);
        return true;
    }

    /**
     * Vide la mémoire des notifications créées et empêche les éventuelles notifications oubliées d'être néanmoins visibles sur l'écran.
     */
    public void clearAllPersistentNotifications() {
        // These are ids saved by savePersistentNotificationID, possibly by earlier instances.
        // Tokens that fail to parse are printed and skipped, and the list is emptied afterwards.
        String persistentListNotifs = _sharedPrefs.getString(PREF_KEY_NOTIFS, "");
        StringTokenizer st = new StringTokenizer(persistentListNotifs, ";");
        while (st.hasMoreTokens()) {
            String idNotifier = st.nextToken();
            try {
                Integer notificationId = Integer.parseInt(idNotifier);
                _notifications.remove(notificationId);
                _notificationManager.cancel(notificationId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SharedPreferences.Editor editor = _sharedPrefs.edit();
        editor.putString(PREF_KEY_NOTIFS, "");
        editor.apply();
    }

    /**
     * Sauvegarde l'Id de la nouvelle notification.
     */
    public void savePersistentNotificationID(int idNotifier) {
        String persistentListNotifs = _sharedPrefs.getString(PREF_KEY_NOTIFS, "");
        // Appends the id with a trailing separator: "1000;" plus 1001 gives "1000;1001;".
        // Duplicates are not checked.
        persistentListNotifs += String.valueOf(idNotifier) + ";";

        SharedPreferences.Editor editor = _sharedPrefs.edit();
        editor.putString(PREF_KEY_NOTIFS, persistentListNotifs);
        editor.apply();
    }

    /**
     * Retire l'Id de la notification de la liste des Id de notifications actifs. Cette suppression ne supprime pas la notification actuelle.
     */
    public void removePersistentNotificationID(int idNotifier) {
        String persistentListNotifs = _sharedPrefs.getString(PREF_KEY_NOTIFS, "");
        // Removes the id's text together with its separator: removing 1000 from "1000;1001;"
        // leaves "1001;".
        persistentListNotifs = persistentListNotifs.replace(String.valueOf(idNotifier) + ";", "");

        SharedPreferences.Editor editor = _sharedPrefs.edit();
        editor.putString(PREF_KEY_NOTIFS, persistentListNotifs);
        editor.apply();
    }

    /**
     * Builds the ongoing server-running notification but does not post it; WSHTTPService passes it
     * to startForeground. Its action sends a broadcast to WSActionsReceiver, which stops the
     * service.
     */
    public Notification getSimplePersistentNotification(String tickerText, String contentTitle, String contentText) {
        NotificationCompat.Builder notif = new NotificationCompat.Builder(_context, CHANNEL_ID);
        notif.setSmallIcon(R.drawable.afdpmkws_icon);
        notif.setTicker(tickerText);
        notif.setWhen(System.currentTimeMillis());

        PendingIntent pendingIntent = null;
        if (WSHTTPService.CLASS_LAUNCHED_FROM_NOTIF != null) {
            Intent notificationIntent = new Intent(_context, WSHTTPService.CLASS_LAUNCHED_FROM_NOTIF);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            pendingIntent = PendingIntent.getActivity(_context, 0, notificationIntent, 0);
        }
        notif.setContentIntent(pendingIntent);

        notif.setContentTitle(contentTitle);
        notif.setContentText(contentText);
        notif.setOngoing(true);

        // ajout de l'action pour arrêter le serveur
        notif.addAction(android.R.drawable.ic_lock_power_off,
                _context.getString(R.string.notification_ws_quit_action),
                PendingIntent.getBroadcast(_context, 0, new Intent(_context, WSActionsReceiver.class), 0));

        Notification notification = null;
        // build is used from API 16 on, and getNotification on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = notif.build();
        } else {
            notification = notif.getNotification();
        }

        savePersistentNotificationID(NOTIFICATION_ID);

        return notification;
    }

    /**
     * Returns the current counter value and then advances it, so successive calls give 1000, then
     * 1001. WSHTTPService uses the result as the foreground notification id.
     */
    public int getUniqueID() {
        return NOTIFICATION_ID++;
    }
}
