package com.brisaria.sukam.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import appserver.AppServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on Robolectric, the device here: the app server stand-in runs on this machine and
 * the server setting points at it; Android creates ApplicateApp, launches ApplicateProject and starts
 * the service it asks for; the main looper then runs for two minutes of device time, so that
 * DownloadService's timers fire. Prints the page shown and what the service did.
 *
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		AppServer server = new AppServer(0, Files.createTempDirectory("appserver").toFile());
		System.setProperty(ServerUtilities.SERVER_URL_PROPERTY, server.base() + "appserver/");
		Application app = RuntimeEnvironment.getApplication();

		ApplicateProject project = Robolectric.buildActivity(ApplicateProject.class).setup().get();
		WebView page = (WebView) ((ViewGroup) project.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Page shown: " + shadowOf(page).getLastLoadedUrl());

		Intent service = shadowOf(app).getNextStartedService();
		System.out.println("Service started: " + service.getComponent().getClassName());
		Robolectric.buildService(DownloadService.class, service).create();
		for (int second = 0; second < 120; second++) {
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
			Thread.sleep(20);
		}

		File log = new File(android.os.Environment.getExternalStorageDirectory(), "Android/data/com.brisaria.sukam.app/SuKam/SuKamlogs.txt");
		System.out.println("DownloadService's log, " + log + ":");
		System.out.println(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
		server.stop();
	}
}
