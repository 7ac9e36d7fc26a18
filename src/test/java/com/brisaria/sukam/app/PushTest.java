/*
 * Pushes messages by starting GcmMessageHandler with a RECEIVE intent, then checks the rows stored
 * in latestUpdate and the notifications posted. Covers the latestUpdate plug-in actions, which
 * hand over the stored rows and empty the table. Also checks which page DemoActivity opens for a
 * message's category.
 */
package com.brisaria.sukam.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brisaria.client.db.Database;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Push messages, the latestUpdate actions and the notification page. */
public class PushTest extends LaunchedApp {

	/**
	 * The info extra is a JSON string with description, userName and subcategory; startCommand
	 * delivers the intent as a service start.
	 */
	private void push(String description, String category) throws Exception {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.putExtra("from", Constants.SENDER_ID);
		message.putExtra("userName", "admin");
		message.putExtra("category", category);
		message.putExtra("info", new JSONObject().put("description", description).put("userName", "admin")
				.put("subcategory", "North").toString());
		Robolectric.buildService(GcmMessageHandler.class, message).create().startCommand(0, 1);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void pushMessagesAreStoredAndNotified() throws Exception {
		push("New price list", "Price List");
		push("Scheme changed", "Schemes");
		assertEquals(2, Database.getCount("latestUpdate", ""));
		List<Notification> shown = notifications();
		assertEquals(2, shown.size());
		// The notification is expected to open DemoActivity. Its message JSON carries the
		// category, and its payload equals both the description and the notification text.
		Notification first = shown.get(0);
		assertEquals("SuKam", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(R.drawable.icon, first.getSmallIcon().getResId());
		Intent opens = shadowOf(first.contentIntent).getSavedIntent();
		assertEquals(DemoActivity.class.getName(), opens.getComponent().getClassName());
		JSONObject message = new JSONObject(opens.getStringExtra("message"));
		assertEquals("Price List", message.getString("category"));
		assertEquals(message.getString("payload"), first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("New price list", message.getString("payload"));

		// A message with an empty category is stored but not notified, so there are three rows and
		// still two notifications.
		push("No category", "");
		assertEquals(3, Database.getCount("latestUpdate", ""));
		assertEquals(2, notifications().size());

		// An intent without the from and info extras is expected to be neither stored nor
		// notified.
		Intent noInfo = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("userName", "admin").putExtra("category", "Schemes");
		Robolectric.buildService(GcmMessageHandler.class, noInfo).create().startCommand(0, 1);
		assertEquals(3, Database.getCount("latestUpdate", ""));
		assertEquals(2, notifications().size());
	}

	@Test
	public void latestUpdateAnswersTheMessagesOnce() throws Exception {
		push("New price list", "Price List");
		// latestUpdateRequired answers true while rows exist. latestUpdate returns them and clears
		// the table, so the second check answers false.
		assertEquals("true", answer(call(new GCMPlugin(), "latestUpdateRequired")));
		JSONArray updates = new JSONArray(answer(call(new GCMPlugin(), "latestUpdate")));
		assertEquals(1, updates.length());
		assertEquals("New price list", updates.getJSONObject(0).getString("description"));
		assertEquals("North", updates.getJSONObject(0).getString("subcategory"));
		assertEquals(0, Database.getCount("latestUpdate", ""));
		assertEquals("false", answer(call(new GCMPlugin(), "latestUpdateRequired")));
	}

	/**
	 * Builds the message with GCMPlugin.addMessage, launches DemoActivity with it, and returns the
	 * WebView at the root of its content view.
	 */
	private WebView demoPage(String category) throws Exception {
		String message = GCMPlugin.addMessage("admin", new JSONObject().put("payload", "Rates").toString(), category).toString();
		Intent intent = new Intent(app, DemoActivity.class).putExtra("message", message);
		DemoActivity demo = Robolectric.buildActivity(DemoActivity.class, intent).setup().get();
		return (WebView) ((ViewGroup) demo.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void demoActivityShowsThePageOfTheCategory() throws Exception {
		// DataChange opens index.html with that fragment. Other categories open notifications.html
		// with the category URL-encoded as the fragment, so "Price List" becomes "Price+List".
		assertEquals("file:///android_asset/www/SuKam/index.html#DataChange", shadowOf(demoPage("DataChange")).getLastLoadedUrl());

		WebView page = demoPage("Price List");
		assertEquals("file:///android_asset/www/SuKam/notifications.html#Price+List", shadowOf(page).getLastLoadedUrl());
		// The page gets a JavaScript interface named "Android" whose getMessage returns the
		// message the activity was started with.
		DemoActivity.JavaScriptInterface bridge = (DemoActivity.JavaScriptInterface) shadowOf(page).getJavascriptInterface("Android");
		assertNotNull(bridge);
		assertEquals("Rates", new JSONObject(bridge.getMessage()).getString("payload"));
		app.getAssets().open("www/SuKam/notifications.html").close();
	}
}
