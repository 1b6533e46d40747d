package com.ralvavan.dp.mykiosk.dal;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager 
{
	private String PREF_NAME = "AFmyKioskPrefs";
	
	private boolean serverHttpEnable;

	public SettingsManager(Context context)
	{
		load(context);
	}
	
	/**
	 * Load the settings
	 * @param context the context
	 */
	private void load(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		setServerHttpEnable(settings.getBoolean("serverHttpEnable", true));
	}
	

	/**
	 * Save the settings
	 * @param context the context
	 */
	public void save(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("serverHttpEnable", serverHttpEnable);
		
		editor.commit();
	}

	/**
	 * @return the serverHttpEnable
	 */
	public boolean isServerHttpEnable() {
		return serverHttpEnable;
	}
	
	/**
	 * set the serverHttpEnable
	 * @param serverHttpEnable
	 */
	public void setServerHttpEnable(boolean serverHttpEnable) {
		this.serverHttpEnable = serverHttpEnable;
	}
}
