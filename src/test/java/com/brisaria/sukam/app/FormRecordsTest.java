/*
 * Checks how form records are kept in the AppsJobs table: saving, listing, filtering, editing,
 * deleting and choosing which records to retry. It also checks DownloadService's timed work, the
 * log cleaner and the Store-In reminder, by moving the main looper's clock forward. saveTwo turns
 * the network off so saved records stay Pending instead of being posted. Most tests insert rows
 * straight through Database to set status, engagement and timestamps exactly.
 */
package com.brisaria.sukam.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Toast;

import com.brisaria.client.db.Database;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Form records through GCMPlugin, JobsQueue, JobProcessor and DataInventoryXML, offline. */
public class FormRecordsTest extends LaunchedApp {

	/**
	 * With no active network info, the app sees itself as offline.
	 */
	private void offline() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/**
	 * The varargs become the plug-in arguments: none means no filter, and a JSONObject filters on
	 * its field values.
	 */
	private JSONArray fetch(Object... filter) throws Exception {
		return new JSONArray(answer(call(new GCMPlugin(), "fetchAppsJob", filter)));
	}

	/**
	 * 1001 is a Save with no images and 1002 is a Send MultiUpload with one image URI; the method
	 * waits until both rows exist.
	 */
	private void saveTwo() throws Exception {
		offline();
		saveRecord("1001", "Save", "SimpleUpload", server.base() + "orders", "order one", "", "Orders");
		saveRecord("1002", "Send", "MultiUpload", server.base() + "orders", "order two", "file:///sdcard/a.jpg", "Orders");
		await(() -> row("1001") != null && row("1002") != null);
	}

	@Test
	public void savedRecordsAreListedAndFiltered() throws Exception {
		saveTwo();
		JSONArray all = fetch();
		assertEquals(2, all.length());
		// 1002 is expected first in the list, and isMultiUpload is expected as "true" for the
		// MultiUpload post type.
		JSONObject sent = all.getJSONObject(0);
		assertEquals("1002", sent.getString("reqId"));
		assertEquals("order two", sent.getString("data"));
		assertEquals("MultiUpload", sent.getString("dataParam"));
		assertEquals("true", sent.getString("isMultiUpload"));
		assertEquals("Pending", sent.getString("status"));
		assertEquals("N", sent.getString("isEngaged"));
		assertEquals("file:///sdcard/a.jpg", sent.getString("imageURIAttribute"));
		assertEquals("Send", sent.getString("uploadChoice"));
		assertEquals("17-12-2026", sent.getString("dateToCheck"));

		// An uploadChoice filter of Save returns only 1001, while an empty JSONObject acts like no
		// filter and returns both rows.
		JSONArray saved = fetch(new JSONObject().put("uploadChoice", "Save"));
		assertEquals(1, saved.length());
		assertEquals("1001", saved.getJSONObject(0).getString("reqId"));
		assertEquals(2, fetch(new JSONObject()).length());
	}

	@Test
	public void saveOrSendAndDeleteChangeTheRows() throws Exception {
		saveTwo();
		// saveOrsend takes a list of reqIds and is expected to switch 1001 from Save to Send.
		call(new GCMPlugin(), "saveOrsend", new JSONArray().put("1001"));
		await(() -> "Send".equals(row("1001").getString("uploadChoice")));

		call(new GCMPlugin(), "deleteLogs", "", new JSONArray().put("1001"));
		await(() -> row("1001") == null);
		assertNotNull(row("1002"));
	}

	@Test
	public void editedRecordReplacesItsRowAndEmptyNodeIdGetsANewOne() throws Exception {
		saveTwo();
		// Saving again with the same node id replaces the row, so the count stays at two.
		saveRecord("1001", "Save", "SimpleUpload", server.base() + "orders", "order one, edited", "", "Orders");
		await(() -> "order one, edited".equals(row("1001").getString("data")));
		assertEquals(2, Database.getCount("AppsJobs", ""));

		long before = System.currentTimeMillis();
		// With an empty node id, the reqId is expected to be made from the current time, so it
		// must lie within 5000 ms of before; fetch lists this newest row first.
		PluginResult saved = call(new GCMPlugin(), "saveInventoryXML", "order three", server.base() + "orders",
				"SimpleUpload", "", "", false, "", "Save", "", "asha", "Orders", "Orders").results.get(0);
		assertEquals(PluginResult.Status.OK, saved.getStatus());
		await(() -> Database.getCount("AppsJobs", "") == 3);
		long reqId = Long.parseLong(fetch().getJSONObject(0).getString("reqId"));
		assertEquals(before, reqId, 5000);

		// The same call with its last argument left off is expected to answer ERROR.
		PluginResult failed = call(new GCMPlugin(), "saveInventoryXML", "order four", server.base() + "orders",
				"SimpleUpload", "", "", false, "", "Save", "", "asha", "Orders").results.get(0);
		assertEquals(PluginResult.Status.ERROR, failed.getStatus());
	}

	/**
	 * Builds a Send row that is not engaged and has engagedAt 0, inserts it, and returns the
	 * object so callers can change fields and pass it to Database.update.
	 */
	private JSONObject insertRow(String reqId, String status, String category, long savedAt) throws Exception {
		JSONObject row = new JSONObject().put("reqId", reqId).put("status", status).put("categoryName", category)
				.put("uploadChoice", "Send").put("dateInMilli", savedAt).put("isEngaged", "N").put("engagedAt", 0);
		Database.insert("AppsJobs", new JSONArray().put(row));
		return row;
	}

	@Test
	public void onlyPendingSendRecordsThatNoPostHoldsAreRetried() throws Exception {
		long now = System.currentTimeMillis();
		insertRow("waiting", "Pending", "Orders", now);
		Database.update("AppsJobs", insertRow("held", "Pending", "Orders", now).put("isEngaged", "Y").put("engagedAt", now - 60000), "reqId", "held");
		Database.update("AppsJobs", insertRow("stale", "Pending", "Orders", now).put("isEngaged", "Y").put("engagedAt", now - 360000), "reqId", "stale");
		Database.update("AppsJobs", insertRow("saved", "Pending", "Orders", now).put("uploadChoice", "Save"), "reqId", "saved");
		insertRow("sent", "Success", "Orders", now);
		List<String> retried = new ArrayList<>();
		for (DataInventoryXML.DataInventoryModel model : new DataInventoryXML("SuKamAppJobs.xml").getInventoryModels()) {
			retried.add(model.getReqId());
		}
		Collections.sort(retried);
		assertEquals(Arrays.asList("stale", "waiting"), retried);
	}

	/**
	 * The Database class monitor is held while 66 seconds of looper time pass and the service is
	 * destroyed, so any code that locks on it stays blocked until after onDestroy. The sleep then
	 * lets that code run, and any uncaught exception on any thread lands in crashes.
	 */
	@Test
	public void retryRunningWhenTheServiceStopsEndsWithoutACrash() throws Exception {
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
		Thread.UncaughtExceptionHandler reporter = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			synchronized (Database.class) {
				shadowOf(Looper.getMainLooper()).idleFor(66, TimeUnit.SECONDS);
				service.onDestroy();
			}
			Thread.sleep(1000);
			assertEquals(Collections.emptyList(), crashes);
		} finally {
			// Restoring the previous handler keeps this test's collector from affecting later
			// tests.
			Thread.setDefaultUncaughtExceptionHandler(reporter);
		}
	}

	@Test
	public void logCleanerRemovesOldSentRecordsOnly() throws Exception {
		// Three days back in milliseconds, built as 3 * 24 * ONE_HOUR.
		long threeDaysAgo = System.currentTimeMillis() - 3 * 24 * DownloadService.ONE_HOUR;
		insertRow("old-sent", "Success", "Orders", threeDaysAgo);
		insertRow("old-pending", "Pending", "Orders", threeDaysAgo);
		insertRow("new-sent", "Success", "Orders", System.currentTimeMillis());
		// Eight seconds of looper time is expected to run the cleaner, which removes only old
		// Success rows; the old Pending row and the new Success row stay.
		shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS);
		await(() -> row("old-sent") == null);
		assertNotNull(row("old-pending"));
		assertNotNull(row("new-sent"));
	}

	@Test
	public void logCleanerWakesAgainAfterASameDayRun() throws Exception {
		String now = "" + System.currentTimeMillis();
		AppConfigXML config = new AppConfigXML(new File(appFolder(), "SuKamConfig.xml").getPath());
		// Recording a LogsConfig run for today makes the cleaner skip, so the old row survives the
		// first eight seconds.
		config.serializeData("LogsConfig", now, Utils.milliSecToDate(now));
		insertRow("old-sent", "Success", "Orders", System.currentTimeMillis() - 3 * 24 * DownloadService.ONE_HOUR);
		shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS);
		assertNotNull(row("old-sent"));

		// Moving the recorded run back one day should make the cleaner run again within eight
		// hours of looper time.
		config.updateLogProperties(now, Utils.milliSecToDate("" + (Long.parseLong(now) - 24 * DownloadService.ONE_HOUR)));
		shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.HOURS);
		await(() -> row("old-sent") == null);
	}

	@Test
	public void storeInOlderThanEightHoursWithoutStoreOutIsReminded() throws Exception {
		// A Success Store In row nine hours old, with no Store Out, should bring exactly one
		// reminder toast within twenty seconds.
		insertRow("in", "Success", "Store In", System.currentTimeMillis() - 9 * DownloadService.ONE_HOUR);
		shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
		await(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Your Store-In have been more than 8 hours. Please Store-Out now!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storeInFollowedByStoreOutIsNotReminded() throws Exception {
		insertRow("in", "Success", "Store In", System.currentTimeMillis() - 9 * DownloadService.ONE_HOUR);
		insertRow("out", "Success", "Store Out", System.currentTimeMillis() - DownloadService.ONE_HOUR);
		shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
		// The sleep and the extra idle give background work time to post a toast before none is
		// asserted.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
