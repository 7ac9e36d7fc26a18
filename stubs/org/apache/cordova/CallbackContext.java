/*
 * Stand-in for Apache Cordova's CallbackContext. Instead of handing results to a page, it keeps
 * every result it was sent, in order, for whoever made it to read.
 */
package org.apache.cordova;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CallbackContext {

	public final List<PluginResult> results = Collections.synchronizedList(new ArrayList<PluginResult>());

	public void sendPluginResult(PluginResult pluginResult) {
		results.add(pluginResult);
	}
}
