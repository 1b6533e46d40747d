/*
 * Keeps quiz connection settings (endpoint, user name, password, student name and mail) in one
 * private SharedPreferences file and builds a QuizzConnectionData from them, using the app's
 * package name as its id.
 */
package com.ralvavan.dp.mykiosk.dal;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;

public class EducationDataManager {

	private static final String EDUCATION_USERNAME_PREFERENCES = "EDUCATION_USERNAME_PREFERENCES";
	/**
	 * Values are stored under this exact string; changing it would leave previously saved
	 * passwords unread.
	 */
	private static final String EDUCATION_USERPASSWORD_PREFERENCES = "EDUCATION_USERPASSORD_PREFERENCES";
	private static final String EDUCATION_ENDPOINT_PREFERENCES = "EDUCATION_ENDPOINT_PREFERENCES";
	private static final String EDUCATION_STUDENT_NAME_PREFERENCES = "EDUCATION_STUDENT_NAME_PREFERENCES";
	private static final String EDUCATION_STUDENT_MAIL_PREFERENCES = "EDUCATION_STUDENT_MAIL_PREFERENCES";
	// One file for the app: Activity.getPreferences would give each screen's settings panel its own data.
	private static final String EDUCATION_PREFERENCES = "EDUCATION_PREFERENCES";

	private Context _context;
	private SharedPreferences _sharedPref;

	public EducationDataManager(Context context) {
		_context = context;
		initializePreferences();
	}

	/**
	 * The constructor calls this, so the other methods never see a null handle; being public, it
	 * can also reopen the file later.
	 */
	public void initializePreferences() {
		_sharedPref = _context.getSharedPreferences(EDUCATION_PREFERENCES, Context.MODE_PRIVATE);
	}

	public QuizzConnectionData createQuizzDataElement() {

		QuizzConnectionData educationData = new QuizzConnectionData();

		// Settings that were never saved come back as empty strings, not null.
		educationData.setEndPoint(_sharedPref.getString(EDUCATION_ENDPOINT_PREFERENCES, ""));
		educationData.setUserName(_sharedPref.getString(EDUCATION_USERNAME_PREFERENCES, ""));
		educationData.setPassword(_sharedPref.getString(EDUCATION_USERPASSWORD_PREFERENCES, ""));
		educationData.setActorName(_sharedPref.getString(EDUCATION_STUDENT_NAME_PREFERENCES, ""));
		educationData.setActorMail(_sharedPref.getString(EDUCATION_STUDENT_MAIL_PREFERENCES, ""));
		// The app id is never read from preferences.
		educationData.setAppId(_context.getPackageName());

		return educationData;
	}

	public void saveEducationData(String endpoint, String username, String password, String studentName, String studentMail) {
		SharedPreferences.Editor editor = _sharedPref.edit();
		editor.putString(EDUCATION_ENDPOINT_PREFERENCES, endpoint);
		editor.putString(EDUCATION_USERNAME_PREFERENCES, username);
		editor.putString(EDUCATION_USERPASSWORD_PREFERENCES, password);
		editor.putString(EDUCATION_STUDENT_NAME_PREFERENCES, studentName);
		editor.putString(EDUCATION_STUDENT_MAIL_PREFERENCES, studentMail);
		// commit writes synchronously, so reads after it see the new values; its success result is
		// ignored.
		editor.commit();
	}
}
