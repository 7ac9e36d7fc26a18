package com.brisaria.sukam.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers this app with the push service once per app version and keeps the registration id.
 */
public class GCMClientManager {

	private static final String TAG = "GCMClientManager";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	private final Activity activity;
	private final String projectNumber;

	public static abstract class RegistrationCompletedHandler {
		public abstract void onSuccess(String registrationId, boolean isNewRegistration);

		public void onFailure(String ex) {
			Log.e(TAG, ex);
		}
	}

	public GCMClientManager(Activity activity, String projectNumber) {
		this.activity = activity;
		this.projectNumber = projectNumber;
	}

	/**
	 * Answers the kept id at once when this app version has one; otherwise registers in the
	 * background and answers on the main thread.
	 */
	public void registerIfNeeded(final RegistrationCompletedHandler handler) {
		final SharedPreferences prefs = activity.getSharedPreferences(GCMClientManager.class.getSimpleName(), Context.MODE_PRIVATE);
		final int appVersion = getAppVersion();
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (!registrationId.isEmpty() && prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) == appVersion) {
			handler.onSuccess(registrationId, false);
			return;
		}
		new AsyncTask<Void, Void, String>() {
			private String failure;

			@Override
			protected String doInBackground(Void... params) {
				try {
					String id = GoogleCloudMessaging.getInstance(activity).register(projectNumber);
					prefs.edit().putString(PROPERTY_REG_ID, id).putInt(PROPERTY_APP_VERSION, appVersion).commit();
					return id;
				} catch (IOException ex) {
					failure = ex.getMessage();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String id) {
				if (id != null) {
					handler.onSuccess(id, true);
				} else {
					handler.onFailure(failure);
				}
			}
		}.execute();
	}

	private int getAppVersion() {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
