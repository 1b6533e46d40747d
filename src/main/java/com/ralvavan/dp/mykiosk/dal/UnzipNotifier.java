package com.ralvavan.dp.mykiosk.dal;

import android.content.Context;

import com.ralvavan.dp.mykiosk.R;
import com.ralvavan.dp.mykiosk.webserver.WSDownloadNotifications;
import com.ralvavan.utils.files.FilePathUtils;
import com.ralvavan.zip.UnzipService;

import java.util.Hashtable;

/** Extraction notifications */
public class UnzipNotifier implements UnzipService.UnzipListener
{
	private static UnzipNotifier _instance;
	private Context _context;
	private WSDownloadNotifications notification;
	private Hashtable<String, Integer> notificationIds;	
	
	/**
	 * Default constructor 
	 * @param context Context
	 */
	private UnzipNotifier(Context context){
		_context = context;		
		notification = new WSDownloadNotifications(_context);
		notificationIds = new Hashtable<String, Integer>();
	}
	
	/**
	 * Get the only instance
	 * @param context Context
	 * @return the unzip notifier
	 */
	public static UnzipNotifier getInstance(Context context){
		if (_instance == null)
			_instance = new UnzipNotifier(context);
		return _instance;
	}

	@Override
	public void onExtractionStartPrepare(String archivePath)
	{
		
	}
	
	@Override
	public void onExtractionStart(String archivePath, int filesToExtractCount)
	{
		
	}

	@Override
	public void onExtractionProgress(String archivePath, int current, int total)
	{
		String fileName = FilePathUtils.getFileNameProper(archivePath);

		// If the id is not found, we create the notification 
		if (notificationIds.get(fileName) == null)
		{
			notificationIds.put(fileName, -1);

			String contentTitle = _context.getString(R.string.notif_extracting) + " " + fileName;
			String contentText = _context.getString(R.string.notif_extracting) + " " + fileName;
			
			int notificationId = notification.createProgressNotification(contentTitle, contentText);
			notificationIds.put(fileName, notificationId);
		}

		if( notificationIds.get(fileName)!=null &&  notificationIds.get(fileName)>=0)
		{
			int notificationId = notificationIds.get(fileName);
			int percentage = (int) (current*100.0f/total + 0.5f);
			// Just update the percentage
			notification.updateProgressNotification(notificationId, percentage);
		}
	}

	@Override
	public void onExtractionEnd(String archivePath, String error)
	{
		// If there was a previous notification, we update it
		// We get the id
		int notifId = -1;
		if (archivePath != null && notificationIds != null)
		{
			Integer storedId = notificationIds.get(FilePathUtils.getFileNameProper(archivePath));
			if (storedId != null)
				notifId = storedId;
		}
		if (notifId != -1){
			String fn =  FilePathUtils.getFileNameProper(archivePath);
			String message = _context.getString(R.string.notif_extraction_finished);
			if (error != null)
				message = _context.getString(R.string.notif_extraction_failed);
			String title = message + " " + fn;
			notification.finishProgressNotification(
					notifId, 
					title, 
					fn, 
					message);
		}
	}

	@Override
	public void onExtractionCancelled(String archivePath, String message)
	{
		notificationIds.get(FilePathUtils.getFileNameProper(archivePath));
	}
}
