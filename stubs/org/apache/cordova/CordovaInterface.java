/*
 * Stand-in for Apache Cordova's CordovaInterface (the Cordova 2/3 host API), with only the members
 * this app calls. The real Cordova host is not part of this project.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

public interface CordovaInterface {

	Activity getActivity();

	void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

	void setActivityResultCallback(CordovaPlugin plugin);
}
