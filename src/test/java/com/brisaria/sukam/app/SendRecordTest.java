/*
 * Saves three Send records for the local AppServer: a multipart one with a photo, a plain form
 * one, and one with empty data. The test then waits for each row to settle and checks the status,
 * reason and upload fields kept from the server's JSON answer.
 */
package com.brisaria.sukam.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** saveInventoryXML with Send while online posts the record at once and keeps the server's answer. */
public class SendRecordTest extends LaunchedApp {

	/**
	 * Waits until the row exists, its status has left Pending and isEngaged is N, so the answer is
	 * stored and no send is still under way.
	 */
	private JSONObject posted(String reqId) throws Exception {
		await(() -> row(reqId) != null && !"Pending".equals(row(reqId).getString("status"))
				&& "N".equals(row(reqId).getString("isEngaged")));
		return row(reqId);
	}

	@Test
	public void sentRecordsEndWithTheServersAnswer() throws Exception {
		File photo = new File(appFolder(), "photo.jpg");
		// Several bytes are above 0x7F, so the byte-for-byte comparison of the stored file shows
		// that the multipart body carried them unchanged.
		byte[] bytes = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
		Files.write(photo.toPath(), bytes);
		saveRecord("2001", "Send", "MultiUpload", server.base() + "orders", "order with photo", "file://" + photo, "Orders");
		saveRecord("2002", "Send", "SimpleUpload", server.base() + "orders", "order", "", "Orders");
		saveRecord("2003", "Send", "SimpleUpload", server.base() + "orders", "", "", "Orders");

		JSONObject multi = posted("2001");
		assertEquals("Success", multi.getString("status"));
		assertEquals("Record stored", multi.getString("reason"));
		assertEquals("true", multi.getString("blopUpload"));
		assertEquals(server.base() + "files/2001/photo.jpg", multi.getString("blopUploadUrls"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(serverFolder, "files/2001/photo.jpg").toPath()));

		JSONObject simple = posted("2002");
		assertEquals("Success", simple.getString("status"));
		assertEquals("false", simple.getString("blopUpload"));

		JSONObject empty = posted("2003");
		assertEquals("Failed", empty.getString("status"));
		assertEquals("No data in the record", empty.getString("reason"));
		assertEquals("order", server.received.stream().filter(r -> "2002".equals(r.get("reqID"))).findFirst().get().get("data"));
	}
}
