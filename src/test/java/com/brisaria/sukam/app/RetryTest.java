/*
 * Checks that a record sent while nothing listens on its target port is left Pending and not
 * engaged, then reaches Success once a server runs on that port and the main looper's clock is
 * moved on by 66 seconds.
 */
package com.brisaria.sukam.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import appserver.AppServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** A record the server could not take is posted again by DownloadService's timer. */
public class RetryTest extends LaunchedApp {

	@Test
	public void pendingRecordIsPostedOnceTheServerIsUp() throws Exception {
		// Port 0 makes the system pick a free port; closing it at once leaves that port with no
		// listener, so the first post fails.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		saveRecord("3001", "Send", "SimpleUpload", "http://127.0.0.1:" + port + "/orders", "order", "", "Orders");
		await(() -> row("3001") != null && "N".equals(row("3001").getString("isEngaged")));
		assertEquals("Pending", row("3001").getString("status"));

		AppServer later = new AppServer(port, Files.createTempDirectory("appserver").toFile());
		try {
			shadowOf(Looper.getMainLooper()).idleFor(66, TimeUnit.SECONDS);
			await(() -> "Success".equals(row("3001").getString("status")) && "N".equals(row("3001").getString("isEngaged")));
			assertEquals("3001", later.received.get(0).get("reqID"));
		} finally {
			later.stop();
		}
	}
}
