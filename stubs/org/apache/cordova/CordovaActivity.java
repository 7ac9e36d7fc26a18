/*
 * Stand-in for Apache Cordova's CordovaActivity (the Cordova 2/3 host API): an Activity that shows
 * the app's pages in an android WebView. Only the members this app calls are here.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class CordovaActivity extends Activity implements CordovaInterface {

	protected WebView appView;
	protected CordovaPlugin activityResultCallback = null;
	protected boolean activityResultKeepRunning;
	protected boolean keepRunning = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		setContentView(appView);
	}

	public void loadUrl(String url) {
		appView.loadUrl(url);
	}

	/** Cordova shows its splash screen for splashMillis while the page loads; this host has none. */
	public void loadUrl(String url, int splashMillis) {
		loadUrl(url);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		this.activityResultCallback = plugin;
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		this.activityResultCallback = command;
		super.startActivityForResult(intent, requestCode);
	}
}
