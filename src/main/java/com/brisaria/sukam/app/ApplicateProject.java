/*
 * Main Cordova activity for the app. On creation it loads the login page and starts the background
 * services. It then sets up the shared Database and its two tables, reads the app version, and
 * registers for push messages, sending the registration id to the server when the device is
 * online. It also keeps the plugin that started an activity so that the activity's result can be
 * handed back to it.
 */
package com.brisaria.sukam.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.brisaria.client.db.Database;

import java.io.IOException;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.DroidGap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicateProject extends DroidGap {
	
	
	
	/*
	 * Google GCM Properties..
	 */
	private GCMClientManager pushClientManager;
	/**
	 * The sender id passed to GCMClientManager when registering.
	 */
	String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
	
	Logger logger = LoggerFactory.getLogger(ApplicateProject.class);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The second argument makes DroidGap wait 3000 ms before loading the page.
		super.loadUrl("file:///android_asset/www/SuKam/Login.html", 3000);
	
		/*
		 * Starting Download Service..
		 */
		startService(new Intent(this, DownloadService.class));
		
		/*
		 * Starting LocatioService..
		 */
		if(Constants.PERIODIC_LOCATION_SERVICES_REQUIRED) 
			startService(new Intent(this, LocationService.class));
		
		// The constructor sets Database's static context and helper, which every static Database
		// call below relies on. The instance itself is discarded, but this line must come before
		// createNewTables.
		new Database(getApplication().getBaseContext());
		
		/*
		 * create table latestUpdates
		 */
		Database.createNewTables("CREATE TABLE IF NOT EXISTS latestUpdate(description TEXT,userName TEXT," +
				"subcategory TEXT,notificationNumber Number PRIMARY KEY," +
				"recipient TEXT,blobKey TEXT,category TEXT," +
				"fileName TEXT,thumbFileName TEXT,thumbBlobKey TEXT," +
				"sourceFileSize TEXT,contactNo TEXT,email TEXT,_id TEXT,creationDateStr TEXT)", false, null, null, null);
		
		/*
		 * Check the existence of Notifications
		 */
		int count = Database.getCount("latestUpdate", "");
		// A failed count also returns 0 from getCount, so an error clears the flag too. A nonzero
		// count leaves the flag as it was.
		if(count == 0)
			Constants.lastUpdateNotification = false;
		
		
		/*
		 * create table AppsJobs
		 */
		Database.createNewTables("CREATE TABLE IF NOT EXISTS AppsJobs (" +
				"reqId TEXT PRIMARY KEY," +
				"data TEXT," +
				"imageURIAttribute TEXT," +
				"date TEXT," +
				"targetUrl TEXT," +
				"dataParam TEXT," +
				"dateToCheck TEXT," +
				"categoryName TEXT," +
				"uploadChoice TEXT," +
				"status TEXT," +
				"isMultiUpload TEXT," +
				"attempts TEXT," +
				"userName TEXT," +
				"reason TEXT," +
				"dateInMilli Number," +
				"blopUpload TEXT," +
				"blopUploadUrls TEXT," +
				"logCategory TEXT," +
				"isEngaged TEXT," +
				"engagedAt Number)", true, "REQID", "AppsJobs", "reqId");
		
		/*
		 * Reading app version
		 */
		try {
			// On lookup failure the trace is printed and APP_VERSION keeps its previous value.
			CommonUtilities.APP_VERSION = this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		pushClientManager = new GCMClientManager(this, PROJECT_NUMBER);
        pushClientManager.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {
            @Override
            public void onSuccess(String registrationId, boolean isNewRegistration) {

            	logger.info("GCM Registration Successfully Done.. " + registrationId + " and isNewRegistration " + isNewRegistration);
            	
            	// The id is sent only when it is non-empty and a network is available; nothing
            	// here retries it later.
            	if(!registrationId.isEmpty()) {
                	
	                /*
	                 * Passing the registration id to ServerUtilities when online
	                 */
	                try {
	                	if(isOnline())
	                		ServerUtilities.runAsync(registrationId);
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
            }

            @Override
            public void onFailure(String ex) {
                // The base handler runs first, then the failure is logged without the error text.
                super.onFailure(ex);
                logger.info("GCM Registration Failed..");
            }
          });
        
	}
	
	

	// Stores the plugin that receives activity results
	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		// The plugin kept here is the one that onActivityResult forwards results to.
		this.activityResultCallback = plugin;
	}

	/**
	 * 
	 * Overridden method to get ActivityResultCallBack
	 * 
	 */
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) 
	{
	    // The current keepRunning value is saved before it may be switched off below.
	    this.activityResultCallback = command;
	    this.activityResultKeepRunning = this.keepRunning;

	   	// If multitasking turned on, then disable it for activities 
           // that return results
           if (command != null) {
               // While a plugin waits for a result, keepRunning is turned off.
               this.keepRunning = false;
           }

		super.startActivityForResult(intent, requestCode);
	}

	
	/* Forwards activity results to the registered plugin callback
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // The base handling runs first, then the result goes to the stored plugin if there is one.
	    // A null callback drops the result silently.
	    super.onActivityResult(requestCode, resultCode, intent);
	    CordovaPlugin callback = this.activityResultCallback;
	    if (callback != null) {
	        callback.onActivityResult(requestCode, resultCode, intent);
	    }
	}
	
	public boolean isOnline() {
		ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network gives a null NetworkInfo and so false. A connection that is still
		// being set up already counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
}
