package com.ralvavan.dp.mykiosk.dal;

import android.app.IntentService;
import android.content.Intent;

import com.ralvavan.dp.mykiosk.dal.model.Document;

/**
 * Service to suppress the doc
 */
public class SuppressDocService extends IntentService {
	
	/** Document extra for intent */
	public static final String EXTRA_DOCUMENT = "AFKdoc";
	public static final String EXTRA_ONLY_CACHE = "AFKcache";

	
	/** The doc to suppress */
	Document toSuppressDoc;
	
	/** Default constructor */
	public SuppressDocService() {
		super("AFKSuppressDoc");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Boolean onlyCache = intent.getExtras().getBoolean(EXTRA_ONLY_CACHE, true);
		toSuppressDoc = (Document) intent.getExtras().getSerializable(EXTRA_DOCUMENT);
		if(toSuppressDoc == null)
		{
			return;
		}
		DataManager.getInstance(this).suppress(toSuppressDoc, onlyCache);
		DataManager.getInstance(this).setEnableForPath(toSuppressDoc.getPath(), true);
		DataManager.getInstance(this).postDataChanged(!onlyCache);
	}
}
