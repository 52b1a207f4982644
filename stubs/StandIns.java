/*
 * Stand-in, not part of the product: it replaces the hosts that the programs talk to
 * and that can't be had here, keeping its state as files in a data folder.
 * - portal.example: the web portal (portal/get_data.php and portal/post_data.php);
 * - oauth2.googleapis.com and www.googleapis.com: Google's token server and Drive's
 *   children list (a plain stand-in: any signed assertion gets a made-up token);
 * - the HTTP endpoint that xd.DirectSend posts Direct messages to (plain HTTP).
 * Run by stubs/start: java stubs/StandIns.java <data folder> <key store> <password> <https port> <http port>
 *
 * Data folder:
 *   practices/<user>/password        the practice's password
 *   practices/<user>/unread/<id>.xml a message not yet marked read (then moved to read/)
 *   log.txt                          the activity log, a line an entry
 *   uploads/                         the documents posted to post_data.php
 *   drive/<folder id>/               the files of a Drive folder
 *   direct/<nanos>/                  each Direct message received, with its attachments
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class StandIns {

	static File data;
	static Set<String> tokens = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws Exception {
		data = new File(args[0]);
		char[] password = args[2].toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(args[1]), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[3])), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/portal/get_data.php", ex -> answer(ex, 200, getData(form(ex))));
		https.createContext("/portal/post_data.php", ex -> answer(ex, 200, postData(form(ex))));
		https.createContext("/token", StandIns::token);
		https.createContext("/drive/v2/files/", StandIns::children);
		https.start();

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[4])), 0);
		http.createContext("/", ex -> answer(ex, 200, direct(form(ex))));
		http.start();
		System.out.println("Stand-ins serving " + data.getAbsolutePath() + " on ports " + args[3] + " and " + args[4]);
	}

	static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	static void answer(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static synchronized String getData(Map<String, String> p) throws IOException {
		String request = p.getOrDefault("REQUEST", "");
		System.out.println("get_data " + request + " " + p.get("USERNAME"));
		if (request.equals("POSTLOG")) {
			String line = p.get("ACCT") + "\t" + p.get("DATEOF") + "\t" + p.get("ACTION") + "\t" + p.get("DESCRIPTION") + "\n";
			Files.writeString(new File(data, "log.txt").toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return "OK";
		}
		if (request.equals("GETLOG")) {
			File log = new File(data, "log.txt");
			return log.exists() ? Files.readString(log.toPath()) : "";
		}
		if (request.equals("GETPRACTICES")) {
			String[] names = new File(data, "practices").list();
			return names == null ? "" : String.join("\n", names);
		}
		File practice = new File(data, "practices/" + new File(p.getOrDefault("USERNAME", "")).getName());
		File password = new File(practice, "password");
		if (!password.exists() || !Files.readString(password.toPath()).trim().equals(p.get("PASSWORD"))) {
			return "";
		}
		String id = new File(p.getOrDefault("ID", "")).getName();
		File unread = new File(practice, "unread/" + id + ".xml");
		File read = new File(practice, "read/" + id + ".xml");
		if (request.equals("MESSAGELIST")) {
			String[] names = new File(practice, "unread").list();
			return names == null ? "" : String.join("\n", names).replace(".xml", "");
		}
		if (request.equals("MESSAGEGET")) {
			return unread.exists() ? Files.readString(unread.toPath()) : read.exists() ? Files.readString(read.toPath()) : "";
		}
		if (request.equals("MESSAGEMARKREAD") && unread.exists()) {
			read.getParentFile().mkdirs();
			return unread.renameTo(read) ? "OK" : "ERROR: not marked";
		}
		return "";
	}

	static synchronized String postData(Map<String, String> p) throws IOException {
		if (!p.containsKey("content")) {
			return "ERROR: no content";
		}
		ByteArrayOutputStream document = new ByteArrayOutputStream();
		for (int i = 0; i <= Integer.parseInt(p.get("content").trim()); i++) {
			if (!p.containsKey("c" + i)) {
				return "ERROR: chunk c" + i + " missing";
			}
			document.write(Base64.getMimeDecoder().decode(p.get("c" + i)));
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.newDocumentBuilder().parse(new ByteArrayInputStream(document.toByteArray()));
		} catch (Exception ex) {
			return "ERROR: not well-formed XML: " + ex.getMessage();
		}
		File uploads = new File(data, "uploads");
		uploads.mkdirs();
		Files.write(new File(uploads, System.nanoTime() + ".xml").toPath(), document.toByteArray());
		return "OK";
	}

	static void token(HttpExchange ex) throws IOException {
		Map<String, String> p = form(ex);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(p.get("grant_type")) || !p.containsKey("assertion")) {
			answer(ex, 400, "{\"error\":\"unsupported_grant_type\",\"error_description\":\"a signed JWT assertion is expected\"}");
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		// Tokens are never removed from the set, so each one stays accepted for as long as the
		// process runs, and the expires_in of 3600 is only reported. Google's real access tokens
		// stop working once they expire.
		answer(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
	}

	static void children(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json");
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
			answer(ex, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
			return;
		}
		String[] path = ex.getRequestURI().getPath().split("/");
		File folder = path.length == 6 && path[5].equals("children") ? new File(data, "drive/" + path[4]) : null;
		if (folder == null || !folder.isDirectory()) {
			answer(ex, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
			return;
		}
		StringBuilder items = new StringBuilder();
		for (String name : folder.list()) {
			// Each child reference here carries only kind and id, all in one page. The real Drive
			// v2 children list also gives selfLink and childLink for each item, and it can split
			// results across pages with nextPageToken.
			items.append(items.length() == 0 ? "" : ",").append("{\"kind\":\"drive#childReference\",\"id\":\"")
					.append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
		}
		answer(ex, 200, "{\"kind\":\"drive#childList\",\"items\":[" + items + "]}");
	}

	static synchronized String direct(Map<String, String> p) throws IOException {
		if (!p.containsKey("message")) {
			return "ERROR: no message";
		}
		if (p.size() < 2) {
			return "ERROR: no document comes with the message";
		}
		File folder = new File(data, "direct/" + System.nanoTime());
		folder.mkdirs();
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (e.getKey().equals("message")) {
				Files.writeString(new File(folder, "message.xml").toPath(), e.getValue());
			} else {
				Files.write(new File(folder, new File(e.getKey()).getName()).toPath(), Base64.getDecoder().decode(e.getValue()));
			}
		}
		System.out.println("Direct message stored in " + folder);
		return "OK";
	}
}
