/*
 * Stand-in for the app's server (Constants.SERVER_URL), which can't be had here. A small HTTP server
 * on this machine:
 * - POST index?action=registerDevice and index?action=userLocationUpdate: records the form and answers.
 * - any other POST (a record's targetUrl), form or multipart: stores the record's fields and files and
 *   answers JSON with reqID, status, reason, blobUpload and blobUrls; a record with no data fails.
 * - GET: the bytes of a file it stores or serves from its folder.
 * It prints each request it handled.
 *
 * Start: java stubs/appserver/AppServer.java [port] [folder]
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {

	/** The fields of each POST, with "action": its query action, or its path. */
	public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private final HttpServer server;
	private final File folder;

	public AppServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The server's base address, what the app's server setting points at. */
	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		if ("GET".equals(exchange.getRequestMethod())) {
			File file = new File(folder, path);
			boolean found = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath());
			System.out.println("AppServer: GET " + path + (found ? " " + file.length() + " bytes" : " not found"));
			answer(exchange, found ? 200 : 404, found ? Files.readAllBytes(file.toPath()) : new byte[0]);
			return;
		}
		Map<String, String> fields = new LinkedHashMap<>();
		List<String> blobUrls = new ArrayList<>();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Matcher boundary = Pattern.compile("boundary=(.+)").matcher(contentType);
		if (boundary.find()) {
			readMultipart(new String(body, StandardCharsets.ISO_8859_1), boundary.group(1), fields, blobUrls);
		} else {
			readForm(new String(body, StandardCharsets.UTF_8), fields);
		}
		String action = query != null && query.startsWith("action=") ? query.substring(7) : path;
		fields.put("action", action);
		received.add(fields);
		System.out.println("AppServer: POST " + action + " " + fields.keySet() + (blobUrls.isEmpty() ? "" : " files " + blobUrls));

		String json;
		if (query != null && query.startsWith("action=")) {
			json = "{\"status\":\"Success\",\"action\":\"" + action + "\"}";
		} else {
			String data = fields.get("data");
			boolean ok = data != null && !data.isEmpty();
			json = "{\"reqID\":\"" + escape(String.valueOf(fields.get("reqID"))) + "\","
					+ "\"status\":\"" + (ok ? "Success" : "Failed") + "\","
					+ "\"reason\":\"" + (ok ? "Record stored" : "No data in the record") + "\","
					+ "\"blobUpload\":\"" + (ok && !blobUrls.isEmpty()) + "\","
					+ "\"blobUrls\":\"" + escape(String.join(",", blobUrls)) + "\"}";
			if (ok) {
				File records = new File(folder, "records");
				records.mkdirs();
				Files.write(new File(records, fields.get("reqID") + ".txt").toPath(), fields.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		answer(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
	}

	private void readForm(String body, Map<String, String> fields) throws IOException {
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	/** The body is read as ISO-8859-1 so that each char is one byte of a file part. */
	private void readMultipart(String body, String boundary, Map<String, String> fields, List<String> blobUrls) throws IOException {
		String[] parts = body.split(Pattern.quote("--" + boundary));
		List<String[]> files = new ArrayList<>();
		for (String part : parts) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0 || !part.endsWith("\r\n")) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4, part.length() - 2);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (fileName.find()) {
				files.add(new String[] { new File(fileName.group(1)).getName(), content });
			} else if (name.find()) {
				fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		File target = new File(folder, "files/" + fields.get("reqID"));
		for (String[] file : files) {
			target.mkdirs();
			Files.write(new File(target, file[0]).toPath(), file[1].getBytes(StandardCharsets.ISO_8859_1));
			blobUrls.add(base() + "files/" + fields.get("reqID") + "/" + file[0]);
		}
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		File folder = new File(args.length > 1 ? args[1] : "appserver-files");
		folder.mkdirs();
		AppServer server = new AppServer(port, folder);
		System.out.println("AppServer: serving " + folder.getAbsolutePath() + " at " + server.base());
	}
}
