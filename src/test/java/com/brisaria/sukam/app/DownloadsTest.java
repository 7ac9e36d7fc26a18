/*
 * Exercises the app's download actions by making GCMPlugin calls and then reading the files
 * written under appFolder(). The first test runs its own local HTTP server that holds every
 * response behind a latch, so queued downloads can be seen before they finish. The other tests use
 * the shared server from LaunchedApp, whose files are written into serverFolder. The folder and
 * delete actions and the notification config XML are checked here too.
 */
package com.brisaria.sukam.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Downloads through DownloaderQueue and FileDownloader, and the file actions. */
public class DownloadsTest extends LaunchedApp {

	/**
	 * Returns the plug-in's answer to "check" for a URL; the tests treat "true" as meaning that
	 * URL's download is complete and "false" as not yet.
	 */
	private String check(String url) throws Exception {
		return answer(call(new GCMPlugin(), "check", url));
	}

	@Test
	public void downloadsAreQueuedCheckedAndWritten() throws Exception {
		// Every request handler blocks on this latch until countDown, so both downloads stay
		// queued while the queue size and check results are read; the ten-second bound lets
		// handlers finish even if the latch is never released.
		CountDownLatch gate = new CountDownLatch(1);
		// Port 0 lets the system choose a free port, which is read back through getAddress to
		// build the base URL.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			try {
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// The body echoes the request path, so a.txt holds "/a.txt", six bytes, which is what
			// the size and currSize assertions below expect.
			byte[] body = exchange.getRequestURI().getPath().getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		// A thread pool gives each blocked exchange its own thread; the server's default single
		// dispatcher thread would be held by the first blocked handler.
		slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		slow.start();
		String base = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
		String target = "file://" + appFolder() + "/";
		try {
			// download answers with the target file URL at once, while the server is still holding
			// the transfer back.
			assertEquals(target + "a.txt", answer(call(new GCMPlugin(), "download", "a.txt", base + "a.txt", target)));
			call(new GCMPlugin(), "download", "b.txt", base + "b.txt", target);
			// Both requests are still waiting on the latch, so the queue is expected to hold two
			// entries.
			assertEquals("2", answer(call(new GCMPlugin(), "queuesize")));
			assertEquals("false", check(base + "a.txt"));

			// Opening the latch lets both handlers respond; await then polls check until both URLs
			// report done and the queue drains to zero.
			gate.countDown();
			await(() -> "true".equals(check(base + "a.txt")) && "true".equals(check(base + "b.txt")));
			assertEquals("0", answer(call(new GCMPlugin(), "queuesize")));
			assertEquals("/a.txt", new String(Files.readAllBytes(new File(appFolder(), "a.txt").toPath()), "UTF-8"));
			assertEquals("/b.txt", new String(Files.readAllBytes(new File(appFolder(), "b.txt").toPath()), "UTF-8"));
			assertEquals("6", answer(call(new GCMPlugin(), "size", target + "a.txt")));

			JSONObject ongoing = new JSONObject(answer(call(new GCMPlugin(), "checkongoingdownload",
					new JSONObject().put("path", target + "b.txt").toString())));
			assertEquals(6, ongoing.getLong("currSize"));
			assertEquals(appFolder() + "/b.txt", ongoing.getString("path"));
		} finally {
			// stop(0) shuts the server down without waiting for open exchanges.
			slow.stop(0);
		}
	}

	/**
	 * The file does not exist on the server when the download is first queued, so that attempt
	 * fails; the file is created afterwards and a retry is expected once a minute of main-looper
	 * time has passed.
	 */
	@Test
	public void failedServiceDownloadIsRetriedOnTheNextRun() throws Exception {
		String url = server.base() + "files/scheme.txt";
		FileDownloadData scheme = new FileDownloadData();
		scheme.setFileName("scheme.txt");
		scheme.setTargetDirectory(appFolder().getPath());
		scheme.setUrl(url);
		DownloadService.enque(scheme);
		// idleFor moves the main looper's clock forward, running anything the service scheduled
		// within those ten seconds.
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
		await(() -> service.getNotifications().size() == 1);

		new File(serverFolder, "files").mkdirs();
		Files.write(new File(serverFolder, "files/scheme.txt").toPath(), "rates".getBytes("UTF-8"));
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
		await(() -> "true".equals(check(url)));
		assertEquals("rates", new String(Files.readAllBytes(new File(appFolder(), "scheme.txt").toPath()), "UTF-8"));
	}

	/**
	 * The last argument is the expected size. With "AAAA" (4 bytes) the local file matches and is
	 * kept. After shrinking it to "AA" (2 bytes) it no longer matches, so it is downloaded again
	 * and becomes "BBBB". check is expected to answer true in both cases.
	 */
	@Test
	public void corruptedImageIsDownloadedAgainUnlessItsSizeMatches() throws Exception {
		new File(serverFolder, "files").mkdirs();
		Files.write(new File(serverFolder, "files/price list.jpg").toPath(), "BBBB".getBytes("UTF-8"));
		File image = new File(appFolder(), "price list.jpg");
		Files.write(image.toPath(), "AAAA".getBytes("UTF-8"));
		// The file name keeps its space in the URL unencoded.
		String url = server.base() + "files/price list.jpg";

		call(new GCMPlugin(), "removeCorruptedImage", url, "price list.jpg", image.getPath(), "4");
		await(() -> "true".equals(check(url)));
		assertEquals("AAAA", new String(Files.readAllBytes(image.toPath()), "UTF-8"));

		Files.write(image.toPath(), "AA".getBytes("UTF-8"));
		call(new GCMPlugin(), "removeCorruptedImage", url, "price list.jpg", image.getPath(), "4");
		await(() -> "true".equals(check(url)));
		assertEquals("BBBB", new String(Files.readAllBytes(image.toPath()), "UTF-8"));
	}

	@Test
	public void fileActionsAnswerFoldersAndDeleteNamedFiles() throws Exception {
		// getFilePath is expected to end in a slash after the app's SuKam folder, and
		// getNotfFilePath to be the external storage root with a trailing slash.
		String external = Environment.getExternalStorageDirectory().getPath();
		assertEquals(external + "/Android/data/com.brisaria.sukam.app/SuKam/", answer(call(new GCMPlugin(), "getFilePath")));
		assertEquals(external + "/", answer(call(new GCMPlugin(), "getNotfFilePath")));

		File a = new File(appFolder(), "a.txt");
		File b = new File(appFolder(), "b.txt");
		Files.write(a.toPath(), new byte[1]);
		Files.write(b.toPath(), new byte[1]);
		// Names are relative to appFolder(); a name with no file behind it must not stop the other
		// deletions.
		call(new GCMPlugin(), "deleteFile", new JSONArray().put("a.txt").put("missing.txt"));
		assertFalse(a.exists());
		assertTrue(b.exists());

		File notice = new File(external, "SuKam/pdf/scheme.pdf");
		notice.getParentFile().mkdirs();
		Files.write(notice.toPath(), new byte[1]);
		// Arguments are folder, file name and root folder, which resolve to
		// external/SuKam/pdf/scheme.pdf; deleting a missing file afterwards must not fail.
		call(new GCMPlugin(), "deleteNotificationFile", "pdf", "scheme.pdf", "SuKam");
		call(new GCMPlugin(), "deleteNotificationFile", "pdf", "missing.pdf", "SuKam");
		assertFalse(notice.exists());
	}

	@Test
	public void notificationXmlKeepsOneNotificationConfigNode() throws Exception {
		// The config path is a private static field, read through reflection so the test opens the
		// same file the service writes.
		Field path = DownloadService.class.getDeclaredField("APP_CONFIG_FILE_PATH");
		path.setAccessible(true);
		File config = new File((String) path.get(null));
		call(new GCMPlugin(), "notificationXml", "asha");
		String first = new String(Files.readAllBytes(config.toPath()), "UTF-8");
		assertTrue(first.contains("<configType>NotificationConfig</configType>"));
		assertTrue(first.contains("<UserName>asha</UserName>"));

		call(new GCMPlugin(), "notificationXml", "ravi");
		String second = new String(Files.readAllBytes(config.toPath()), "UTF-8");
		// Splitting on the node name and subtracting one counts its occurrences, so a count of one
		// means the second call replaced the first node rather than adding another.
		assertEquals(1, second.split("NotificationConfig").length - 1);
		assertTrue(second.contains("<UserName>ravi</UserName>"));
		// Parsing the file again through AppConfigXML confirms that the stored node holds the
		// newer user name.
		assertEquals("ravi", new AppConfigXML(config.getPath()).getConfigModel("NotificationConfig").getUserName());
	}
}
