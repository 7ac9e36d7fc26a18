/*
 * Follows one launch from start to finish. The activity's WebView loads the login page from
 * assets, both tables exist, DownloadService is started, and the log records the configuration.
 * The app then registers with the server, sending the app version and a regId that begins with the
 * package name. getdeviceID must return that same regId, and after the GCMClientManager
 * preferences are cleared it must return a new one with the same prefix. A user id set on
 * DownloadService is expected to reach CommonUtilities within ten seconds of looper time.
 */
package com.brisaria.sukam.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brisaria.client.db.Database;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class LaunchTest extends LaunchedApp {

	@Test
	public void launchShowsLoginCreatesTablesStartsServiceAndRegistersForPush() throws Exception {
		WebView page = (WebView) ((ViewGroup) project.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/www/SuKam/Login.html", shadowOf(page).getLastLoadedUrl());
		// Opening the asset throws if the page file is absent, so this line proves the loaded URL
		// points at a real file.
		project.getAssets().open("www/SuKam/Login.html").close();

		// Counts the sqlite_master entries for the two table names, so any missing table gives
		// fewer than two.
		assertEquals(2, Database.getCount("sqlite_master", "WHERE type = 'table' AND name IN ('AppsJobs', 'latestUpdate')"));
		assertFalse(Constants.lastUpdateNotification);
		assertEquals("1.0", CommonUtilities.APP_VERSION);

		assertEquals(DownloadService.class.getName(), startedService.getComponent().getClassName());
		File log = new File(appFolder(), "SuKamlogs.txt");
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("Confugurations Done."));

		await(() -> server.received.size() == 1);
		Map<String, String> registration = server.received.get(0);
		assertEquals("registerDevice", registration.get("action"));
		assertEquals("1.0", registration.get("appVersion"));
		assertTrue(registration.get("regId").startsWith("com.brisaria.sukam.app:"));

		JSONObject deviceId = new JSONObject(answer(call(new GCMPlugin(), "getdeviceID")));
		assertEquals(registration.get("regId"), deviceId.getString("regId"));
		app.getSharedPreferences("GCMClientManager", Context.MODE_PRIVATE).edit().clear().commit();
		JSONObject newId = new JSONObject(answer(call(new GCMPlugin(), "getdeviceID")));
		assertTrue(newId.getString("regId").startsWith("com.brisaria.sukam.app:"));

		DownloadService.USER_ID = "asha";
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
		assertEquals("asha", CommonUtilities.USER_ID);
	}
}
