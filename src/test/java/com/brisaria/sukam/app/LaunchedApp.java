package com.brisaria.sukam.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import appserver.AppServer;

import com.brisaria.client.db.Database;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Launches the app as Android does, with the app server stand-in running and the server setting
 * pointing at it, and makes plug-in calls the way the Cordova host does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedApp {

	protected File serverFolder;
	protected AppServer server;
	protected Application app;
	protected ApplicateProject project;
	protected Intent startedService;
	protected DownloadService service;

	@Before
	public void launch() throws Exception {
		serverFolder = Files.createTempDirectory("appserver").toFile();
		server = new AppServer(0, serverFolder);
		System.setProperty(ServerUtilities.SERVER_URL_PROPERTY, server.base() + "appserver/");
		app = RuntimeEnvironment.getApplication();
		project = Robolectric.buildActivity(ApplicateProject.class).setup().get();
		startedService = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(DownloadService.class, startedService).create().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Calls a plug-in action as the Cordova host does and returns the callback it was given. */
	protected CallbackContext call(CordovaPlugin plugin, String action, Object... args) throws Exception {
		plugin.cordova = project;
		CallbackContext callback = new CallbackContext();
		plugin.execute(action, new JSONArray(args), callback);
		return callback;
	}

	/** The message of the callback's first result, once there is one. */
	protected String answer(CallbackContext callback) throws Exception {
		await(() -> !callback.results.isEmpty());
		return callback.results.get(0).getMessage();
	}

	/** saveInventoryXML as the page calls it. */
	protected CallbackContext saveRecord(String nodeID, String upChoice, String postType, String targetUrl,
			String details, String images, String category) throws Exception {
		return call(new GCMPlugin(), "saveInventoryXML", details, targetUrl, postType, images, "17-12-2026 10:00",
				false, "17-12-2026", upChoice, nodeID, "asha", category, "Orders");
	}

	/** The AppsJobs row with this reqId, or null. */
	protected JSONObject row(String reqId) throws Exception {
		JSONArray rows = Database.readRecords("AppsJobs", "WHERE reqId = '" + reqId + "'");
		return rows.length() == 0 ? null : rows.getJSONObject(0);
	}

	/** Waits up to ten seconds for the condition, letting the main looper run meanwhile. */
	protected void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue("condition not met in time", condition.call());
	}

	protected File appFolder() {
		return new File(android.os.Environment.getExternalStorageDirectory(), "Android/data/com.brisaria.sukam.app/SuKam");
	}
}
