/*
 * Stand-in for Apache Cordova's PluginResult, with the statuses and constructors this app uses.
 */
package org.apache.cordova;

import org.json.JSONArray;

public class PluginResult {

	public enum Status { NO_RESULT, OK, JSON_EXCEPTION, ERROR }

	private final Status status;
	private final String message;
	private boolean keepCallback = false;

	/**
	 * With no message, this stub stores null; Cordova's PluginResult uses its stock message for
	 * the status.
	 */
	public PluginResult(Status status) {
		this(status, (String) null);
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = message;
	}

	public PluginResult(Status status, JSONArray message) {
		this(status, message.toString());
	}

	public PluginResult(Status status, boolean message) {
		this(status, String.valueOf(message));
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	public boolean getKeepCallback() {
		return keepCallback;
	}

	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
