/*
 * Runs the kiosk's HTTP server as an Android service and exposes it through static helpers. A
 * start request spawns a startup thread. That thread extracts the bundled HTML archive into the
 * app's files directory when the stored data version differs, checks Wi-Fi, and then creates and
 * starts a WebServerThread under the service's lock. The server thread reports back through
 * onWebServerThreadStarted and onWebServerThreadStopped. Those post or cancel the foreground
 * notification, switch MDNSThread discovery on or off, and forward the event to the single static
 * OnWSHTTPServiceListener. The static _instance, set in onCreate and cleared in onDestroy, is how
 * the static helpers reach the server.
 */
package com.ralvavan.dp.mykiosk.webserver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.dp.mykiosk.jmdns.MDNSThread;
import com.ralvavan.dp.mykiosk.webserver.request.listener.FileUploadListener;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.utils.Internet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class WSHTTPService extends Service implements WebServerThread.OnWebServerThreadListener {
	public static String WORKING_PATH_SERVER = Environment.getExternalStorageDirectory() + "/myKiosk/";
	public static final String PARAM_PATH_DATA = "PathData";
	public static final String PARAM_NOTIF_AT_STARTED = "NotifAtStarted";
	/**
	 * The screen opened by WSDownloadNotifications' notifications. If this is null, those
	 * notifications have no tap action.
	 */
	public static Class<?> CLASS_LAUNCHED_FROM_NOTIF = WSActivity.class;
	public static Class<?> CLASS_LAUNCHED_FROM_NOTIF_FOR_QUIT_ACTION = WSActivity.class;

	/**
	 * Set in onCreate to webserver-data under the app's private files directory. The archive is
	 * extracted there, and the path is passed to each WebServerThread.
	 */
	private static String WEBSERVER_DATA_PATH;

	private WSDownloadNotifications _downloadNotifications = null;
	private WebServerThread _server = null;
	/**
	 * The thread running startupServerRunnable. onStartCommand checks whether it is alive so that
	 * a second startup is not launched.
	 */
	private Thread _startupServer = null;
	/**
	 * Set by onDestroy under the service's lock, so a startup thread still extracting then starts no
	 * server.
	 */
	private boolean _isDestroyed = false;
	/**
	 * Each accepted start in onStartCommand resets this to -1, and onWebServerThreadStarted
	 * replaces it with the foreground notification's id. onDestroy calls stopForeground only when
	 * it differs from -1.
	 */
	private int _notificationStartedID;
	/**
	 * Set to true in onCreate and nowhere else here. When false, onWebServerThreadStarted posts no
	 * foreground notification.
	 */
	private boolean _isNotifAtStarted;
	
	public static interface OnWSHTTPServiceListener {
		public void onWebServerStarted(WSHTTPService ws);
		public void onWebServerStopped(boolean isSuccess, Exception e);
	}
	
	/**
	 * Null before onCreate and after onDestroy. Every static accessor reads the service through
	 * it.
	 */
	private static WSHTTPService _instance;
	
	/**
	 * Holds one listener at a time, and setting it replaces the previous one. Because it is
	 * static, it stays registered across service restarts.
	 */
	private static OnWSHTTPServiceListener _onWSHTTPServiceListener;	
	
	public static void setOnWSHTTPServiceListener(OnWSHTTPServiceListener onWSHTTPServiceListener) {
		WSHTTPService._onWSHTTPServiceListener = onWSHTTPServiceListener;
	}

	/**
	 * For a screen that is destroyed: clears the slot, and the running server's upload listener,
	 * unless another screen has registered since.
	 */
	public static void removeOnWSHTTPServiceListener(OnWSHTTPServiceListener onWSHTTPServiceListener) {
		if (_onWSHTTPServiceListener == onWSHTTPServiceListener) {
			_onWSHTTPServiceListener = null;
			// isWebServiceRunning also guarantees that _instance and its server are non-null,
			// which setFileUploadListener needs because it dereferences _server.
			if (isWebServiceRunning())
				_instance.setFileUploadListener(null);
		}
	}

	public static void performWebServerStarted(WSHTTPService ws) {
		if (_onWSHTTPServiceListener != null) {
			_onWSHTTPServiceListener.onWebServerStarted(ws);
		}
	}

	public static void performWebServerStopped(boolean isSuccess, Exception e) {
		if (_onWSHTTPServiceListener != null) {
			_onWSHTTPServiceListener.onWebServerStopped(isSuccess, e);
		}
	}
	
	public static WSHTTPService getInstance() {
		return _instance;
	}

	public static boolean isInstanceCreated() {
		return (_instance != null);
	}

	public static String getWIFILocalIPAddress(WifiManager wifiManager) {
		return WSUtility.getWIFILocalIPv4Address(wifiManager);
	}

	public static int getPort() {
		if (_instance != null) {
			if (_instance.getWebServer() != null) {
				return _instance.getWebServer().getPort();
			}
		}
		// -1 means there is no service or no server thread yet, for example during archive
		// extraction.
		return -1;
	}
	
	public static void start(Context context) {
		context.startService(new Intent(context, WSHTTPService.class));
	}
	
	/**
	 * stopService leads to onDestroy, which stops the server thread under the lock.
	 */
	public static void stop(Context context) {
		context.stopService(new Intent(context, WSHTTPService.class));
	}

	public static void restart(Context context) {
		stop(context);
		start(context);
	}
	
	/**
	 * True only after the startup thread has created the server thread and while that thread is
	 * alive. During extraction, or after the thread ends, it is false.
	 */
	public static boolean isWebServiceRunning() {
		return (_instance != null && _instance.getWebServer() != null && _instance.getWebServer().isAlive());
	}

	private void createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.channel_wsdownload_name);
			String description = getString(R.string.channel_wsdownload_description);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(WSDownloadNotifications.CHANNEL_ID, name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The channel must exist before anything is posted on CHANNEL_ID, so it is created first.
		createNotificationChannel();

		_instance = this;
		
		WEBSERVER_DATA_PATH = getApplicationContext().getFilesDir() + "/webserver-data/";
		new File(WORKING_PATH_SERVER).mkdirs();
		
		_downloadNotifications = new WSDownloadNotifications(getApplicationContext());
		// Cancels progress notifications whose ids an earlier service instance saved in
		// preferences, since that instance's builder map no longer exists.
		_downloadNotifications.clearAllPersistentNotifications();
		_isNotifAtStarted = true;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// The listener is cleared first, so the stop callback from onDestroy reaches no screen
		// once the app's task is removed.
		setOnWSHTTPServiceListener(null);
		stopSelf();
	}
	
	private boolean checkUnzipServerFiles() {
		/** Check & Unzip web server data into filesDir **/
		SharedPreferences globalSettings = this.getSharedPreferences(WSConstants.PREF_NAME, Context.MODE_PRIVATE);
		// The default "-1" never equals HTML_DATA_VERSION, so the archive is always extracted when
		// no version is stored.
		String htmlDataVersion = globalSettings.getString(WSConstants.PREF_HTML_DATA_VERSION, "-1");

		// Extraction runs when the folder is missing or the stored version differs. With "1"
		// stored against "2", the old folder is deleted and recreated before unpacking.
		if (!new File(WEBSERVER_DATA_PATH).exists() || (! htmlDataVersion.equals(WSConstants.HTML_DATA_VERSION))) {
			try {
				if (new File(WEBSERVER_DATA_PATH).exists()) {
					FileUtils.deleteDirectory(WEBSERVER_DATA_PATH);
				}
				// The entries are written into this folder, which the archive need not list.
				new File(WEBSERVER_DATA_PATH).mkdirs();

				InputStream inputStream = getClassLoader().getResourceAsStream("com/ralvavan/dp/mykiosk/webserver/data/html.zip");

				ZipInputStream zip = new ZipInputStream(inputStream);
				ZipEntry zipEntry;

				// while there are entries I process them
				while ((zipEntry = zip.getNextEntry()) != null)
				{
					// if the entry is a directory, I need to create it
					if (zipEntry.isDirectory()) {
						File dir = new File(WEBSERVER_DATA_PATH + zipEntry.getName());
						if (!dir.isDirectory()) {
							dir.mkdirs();
						}
						continue;
					}

					// otherwise I create a file and write bytes
					FileOutputStream fileOutputStream = new FileOutputStream(WEBSERVER_DATA_PATH + zipEntry.getName());
					// Copies one byte at a time. read returns -1 at the end of the current entry,
					// not at the end of the archive.
					int c = zip.read();
					while (c != -1)
					{
						fileOutputStream.write(c);
						c = zip.read();
					}
					zip.closeEntry();
					// IMPORTANT I have to close the stream
					fileOutputStream.close();
				}

				// finally I close the zip stream
				zip.close();

				// The version is stored only after every entry is written, so an interrupted
				// extraction is redone on the next start. commit writes synchronously before the
				// startup thread goes on.
				SharedPreferences.Editor editor = globalSettings.edit();
				editor.putString(WSConstants.PREF_HTML_DATA_VERSION, WSConstants.HTML_DATA_VERSION);
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure removes the partial folder and returns false, so the startup thread
				// reports an error stop instead of starting the server.
				WSFileUtils.deleteDirectory(WEBSERVER_DATA_PATH);
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void onDestroy() {
		// Shares the service's lock with the startup thread's creation block. Either the server
		// already exists and is stopped here, or the startup thread sees _isDestroyed and creates
		// none.
		synchronized (this) {
			_isDestroyed = true;
			if(_server != null)
				_server.stopThread();
		}
		
		// stopForeground(true) also removes the running notification that onWebServerThreadStarted
		// posted.
		if(_notificationStartedID != -1)
			stopForeground(true);
		
		MDNSThread.disableDiscovery(this);

		// Cleared before the listener is told, so isWebServiceRunning already returns false when
		// the screen refreshes.
		_instance = null;
		performWebServerStopped(true, null);
		
		// Also cancels progress notifications still listed in preferences. The field is then
		// nulled, and onWebServerThreadStopped checks for that before canceling.
		_downloadNotifications.clearAllPersistentNotifications();
		_downloadNotifications = null;
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start request is ignored while the startup thread or the server thread is alive.
		if((_startupServer != null && _startupServer.isAlive()) || (_server != null && _server.isAlive())) {
			Log.e("WSHTTPService", "WSHTTPService is already started");
			
		} else {
			_notificationStartedID = -1;
			
			_startupServer = new Thread(startupServerRunnable);
			_startupServer.start();
		}

		// With START_NOT_STICKY, the system does not recreate the service after killing it; a new
		// start request is needed.
		return START_NOT_STICKY;
	}
	
	private Runnable startupServerRunnable = new Runnable() {
		@Override
		public void run() {
			/** Start the WebServer in a background thread **/
			if (checkUnzipServerFiles()) {
				// Without Wi-Fi no server thread is created, and the failure is reported through
				// the same stop path the server thread uses.
				if(Internet.checkWifiConnection(getApplicationContext())) {
					synchronized (WSHTTPService.this) {
						if (_isDestroyed)
							return;
						_server = new WebServerThread(WSHTTPService.this, WSHTTPService.this, _downloadNotifications, WEBSERVER_DATA_PATH);
						// 4 is one step below Thread.NORM_PRIORITY, which is 5.
						_server.setPriority(4);
						_server.setOnWebServerThreadListener(WSHTTPService.this);
						_server.startThread();
					}
					
				} else {
					onWebServerThreadStopped(false, new Exception("Internet is not available."));
				}
				
			} else {
				onWebServerThreadStopped(false, new Exception("An error occurred when started Web."));
			}
		}
	};
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	protected WebServerThread getWebServer() {
		return _server;
	}
	
	public void setFileUploadListener(FileUploadListener fileUploadListener) {
		_server.setFileUploadListener(fileUploadListener);
	}

	@Override
	public void onWebServerThreadStarted() {

		/** Si le WebServer a réussi à se lancer on notifie l'utilisateur **/
		if(_isNotifAtStarted) {
			// Takes a fresh id from the shared counter. startForeground then posts the
			// notification under that id and makes the service a foreground service.
			_notificationStartedID = _downloadNotifications.getUniqueID();
			Notification notification = _downloadNotifications.getSimplePersistentNotification(getString(R.string.ws_service_started), WSHTTPService.getWIFILocalIPAddress((WifiManager) getSystemService(WIFI_SERVICE))+":"+ _server.getPort(), getString(R.string.ws_service_started));
			startForeground(_notificationStartedID, notification);
		}
		
		MDNSThread.enableDiscovery(this);
		
		// Passes _instance, which is this service until onDestroy clears it.
		performWebServerStarted(_instance);
	}

	@Override
	public void onWebServerThreadStopped(boolean isSuccess, Exception exception) {
		if (!isSuccess) {
			// When isSuccess is false, exception must not be null.
			exception.printStackTrace();
		}
		
		MDNSThread.disableDiscovery(this);
		// _downloadNotifications is null after onDestroy, so a stop reported after that point only
		// disables discovery and forwards the event.
		if(_downloadNotifications != null)
			_downloadNotifications.cancelNotification(_notificationStartedID);
		
		performWebServerStopped(isSuccess, exception);
	}

	public void setDefaultPort(String defaultPort) {

	}


}
