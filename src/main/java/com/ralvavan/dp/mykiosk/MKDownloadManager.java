package com.ralvavan.dp.mykiosk;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.ralvavan.dp.mykiosk.dal.DataManager;

import java.util.StringTokenizer;

/**
 * Queues downloads through the system DownloadManager and stores their ids in shared preferences,
 * so completions can be checked later.
 */
public class MKDownloadManager {

	private static final String PREF_NAME = "MKDownloadManagerPref";
	private static final String DOWNLOAD_DELIMITER = ";";
	private static final String DOWNLOAD_ID = "DOWNLOAD_ID";

	private Context _context;
	private DownloadManager _downloadManager;
	private SharedPreferences _prefs;

	/**
	 * Constructor
	 * 
	 */
	public MKDownloadManager(Context context) {
		_context = context;
		_prefs = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// DownloadManager exists from API 9; below that it stays null and every method here does
		// nothing.
		if (getAPILevel() >= Build.VERSION_CODES.GINGERBREAD) {
			_downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		}
	}

	/**
	 * Get an error type according to a reason code
	 * 
	 * @param context
	 * @param reasonCode
	 * @return
	 */
	public static String getErrorFromReasonCode(Context context, int reasonCode) {
		// Always starts with the generic error; known reasons append their text after a space,
		// other codes return it alone.
		String error = context.getString(R.string.download_error);
		if (reasonCode == DownloadManager.ERROR_CANNOT_RESUME) {
			error += " " + context.getString(R.string.download_error_cannot_resume);
		}else if (reasonCode == DownloadManager.ERROR_DEVICE_NOT_FOUND) {
			error += " " + context.getString(R.string.download_error_device_not_found);
		}else if (reasonCode == DownloadManager.ERROR_FILE_ALREADY_EXISTS) {
			error += " " + context.getString(R.string.download_error_file_already_exists);
		}else if (reasonCode == DownloadManager.ERROR_HTTP_DATA_ERROR) {
			error += " " + context.getString(R.string.download_error_http_data_error);
		}else if (reasonCode == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
			error += " " + context.getString(R.string.download_error_insufficient_space);
		}else if (reasonCode == DownloadManager.ERROR_TOO_MANY_REDIRECTS) {
			error += " " + context.getString(R.string.download_error_too_many_redirects);
		}else if (reasonCode == DownloadManager.ERROR_UNHANDLED_HTTP_CODE) {
			error += " " + context.getString(R.string.download_error_unhandled_http_code);
		}
		return error;
	}

	/**
	 * Add a download through DownloadManager
	 * 
	 * @param url
	 */
	@SuppressLint("NewApi")
	public void downloadFile(String url) {
		if (getAPILevel() >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				Uri uri = Uri.parse(url);
				String filename = uri.getLastPathSegment();
				// A URL without a path segment gives a null name, and the exception is caught
				// below. Names lacking .zip or .zave get .zave, e.g. "issue42" becomes
				// "issue42.zave".
				if (!filename.endsWith(".zip") && !filename.endsWith(".zave"))
					filename += ".zave";
				
				Request request = new Request(uri);
				request.setMimeType("multipart/x-zip");
				request.setDestinationUri(Uri.parse("file://" + MKConstants.PATH_DIR + "/" + filename));
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
				request.setTitle(filename);

				long id = _downloadManager.enqueue(request);

				// Store the id in shared preference with ";" as delimiter
				String idListString = _prefs.getString(DOWNLOAD_ID, "");
				// Ids are stored as a ';'-terminated list, e.g. "12;15;".
				idListString += id + DOWNLOAD_DELIMITER;
				Editor prefEditor = _prefs.edit();
				prefEditor.putString(DOWNLOAD_ID, idListString);
				prefEditor.commit();
			} catch (Exception e) {
				Log.e("MyKioskActivity", e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Register the BroadcastReceiver
	 */
	public void register() {
		if (getAPILevel() >= Build.VERSION_CODES.GINGERBREAD) {
			IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			_context.registerReceiver(downloadReceiver, downloadFilter);
		}
	}

	/**
	 * Unregister the BroadcastReceiver
	 */
	public void unregister() {
		if (getAPILevel() >= Build.VERSION_CODES.GINGERBREAD) {
			// Must follow register(); unregistering a receiver never registered throws
			// IllegalArgumentException.
			_context.unregisterReceiver(downloadReceiver);
		}
	}

	/**
	 * Get the API level
	 * 
	 * @return
	 */
	private int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Check if a downloading file is completed or has failed
	 */
	@SuppressLint("NewApi")
	private void checkDownloadingFile() {
		// In the case there is no Force Close, get back the list of id from
		// shared preference
		String idList = _prefs.getString(DOWNLOAD_ID, "");
		// Gets all download id's, delimited by DOWNLOAD_DELIMITER
		StringTokenizer tokenizer = new StringTokenizer(idList, DOWNLOAD_DELIMITER);
		// Every stored id is checked on each completion broadcast; pending or running downloads
		// stay in the list.
		while (tokenizer.hasMoreTokens()) {
			long id = Long.parseLong(tokenizer.nextToken());

			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(id);

			Cursor c = _downloadManager.query(query);
			if (c.moveToFirst()) {
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				// The reason is read for every status but used only on failure.
				int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));

				switch (c.getInt(columnIndex)) {
				case DownloadManager.STATUS_SUCCESSFUL:
					// Reset workingFolder to detect new file downloaded
					DataManager.getInstance(_context).checkWorkingFolder();
					// Remove completed download in the prefs to avoid duplicate download
					removeDownloadInSharedPref(String.valueOf(id));
					break;
				case DownloadManager.STATUS_FAILED:
					Toast.makeText(_context, getErrorFromReasonCode(_context, reason), Toast.LENGTH_LONG).show();
					// Remove failed download in download's manager to avoid duplicate download
					_downloadManager.remove(id);
					// Remove failed download in the prefs to avoid duplicate download
					removeDownloadInSharedPref(String.valueOf(id));
					break;
				}
			} else {
				// Remove failed download in the prefs
				removeDownloadInSharedPref(String.valueOf(id));
			}
			// Closed on every iteration, one cursor per id.
			c.close();
		}
	}

	/**
	 * Remove the download id in the shared preference
	 */
	private void removeDownloadInSharedPref(String idToRemove) {
		String idListString = _prefs.getString(DOWNLOAD_ID, "");
		// Rebuild the list without the matching id, so other ids ending with it are kept
		StringBuilder idListBuilder = new StringBuilder();
		StringTokenizer tokenizer = new StringTokenizer(idListString, DOWNLOAD_DELIMITER);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (!token.equals(idToRemove)) {
				idListBuilder.append(token).append(DOWNLOAD_DELIMITER);
			}
		}
		// Removing the last id stores an empty string, matching the default read above.
		idListString = idListBuilder.toString();

		Editor prefEditor = _prefs.edit();
		prefEditor.putString(DOWNLOAD_ID, idListString);
		prefEditor.commit();
	}

	/**
	 * BroadcastReceiver
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent's download id is not used; all stored ids are checked.
			checkDownloadingFile();
		}
	};
}
