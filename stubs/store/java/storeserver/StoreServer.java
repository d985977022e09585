/*
 * STAND-IN for the app's store server (the real one cannot be had). It serves, under
 * /HelloKittyAndroidStoreServer/, the package lists (GetPackageList), the theme list (GetThemeList),
 * the purchase log (SendPurchaseContentLog), the package content feeds (GetPackageContent), the
 * encrypted content files (files/NAME) and the plain theme images (themes/NAME). It builds every
 * answer from its catalogue (stubs/store/catalogue.txt, files in stubs/store/files) and the request.
 * Encrypted answers are Base64 (MIME, line-broken) text of 3DES cipher bytes, as the app's
 * TrippleDesEncryption decrypts them.
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.telbetra.android.util.TrippleDesEncryption;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class StoreServer {
	private static final String CONTEXT = "/HelloKittyAndroidStoreServer/";
	private static final List<Map<String, String>> PURCHASE_LOGS = new CopyOnWriteArrayList<Map<String, String>>();

	/** One package line of the catalogue. */
	private static class Pack {
		String kind, id, title, price, free, description, preview, className, packageName;
		List<String> previews, contents;
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final File filesDir;
	private final String baseUrl;
	private final List<Pack> packs = new ArrayList<Pack>();
	private final List<String[]> themes = new ArrayList<String[]>();

	private StoreServer(int port) throws IOException {
		File storeDir = new File(System.getProperty("store.dir", "stubs/store"));
		filesDir = new File(storeDir, "files");
		for (String line : Files.readAllLines(new File(storeDir, "catalogue.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			if (f[0].equals("theme")) {
				themes.add(f);
				continue;
			}
			Pack p = new Pack();
			p.kind = f[0]; p.id = f[1]; p.title = f[2]; p.price = f[3]; p.free = f[4]; p.description = f[5];
			p.preview = f[6]; p.previews = Arrays.asList(f[7].split(",")); p.contents = Arrays.asList(f[8].split(","));
			p.className = f[9]; p.packageName = f[10];
			if (p.contents.size() != (p.kind.equals("screenlock") ? 1 : 3)) {
				throw new IOException("Wrong number of content files in catalogue line: " + line);
			}
			packs.add(p);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		int boundPort = server.getAddress().getPort();
		baseUrl = "http://store.example" + (boundPort == 80 ? "" : ":" + boundPort) + CONTEXT;
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext(CONTEXT, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					if (exchange.getResponseCode() == -1) {
						send(exchange, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
					}
				} finally {
					exchange.close();
				}
			}
		});
	}

	/** Starts a server on 127.0.0.1:port. */
	public static StoreServer start(int port) throws IOException {
		StoreServer store = new StoreServer(port);
		store.server.start();
		return store;
	}

	/** Stops the server and releases its port at once. */
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** @return every SendPurchaseContentLog request's query fields, newest last */
	public static List<Map<String, String>> purchaseLogs() {
		return Collections.unmodifiableList(PURCHASE_LOGS);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		StoreServer store = start(port);
		System.out.println("Store server listening on http://127.0.0.1:" + port + CONTEXT + " (answers name " + store.baseUrl + ")");
	}

	private void serve(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		if (path.equals("GetPackageList")) {
			StringBuilder xml = new StringBuilder("<items>\n");
			for (Pack p : packs) {
				if (p.kind.equals(query.get("kind"))) {
					xml.append(" <item>\n  <package_id>").append(esc(p.id)).append("</package_id>\n  <title>").append(esc(p.title))
							.append("</title>\n  <package_preview>").append(esc(fileUrl(p.preview))).append("</package_preview>\n  <price>")
							.append(esc(p.price)).append("</price>\n  <free>").append(esc(p.free)).append("</free>\n  <contents>\n");
					for (String preview : p.previews) {
						xml.append("   <content_preview>").append(esc(fileUrl(preview))).append("</content_preview>\n");
					}
					xml.append("  </contents>\n </item>\n");
				}
			}
			sendEncrypted(exchange, xml.append("</items>\n").toString());
		} else if (path.equals("GetThemeList")) {
			StringBuilder xml = new StringBuilder("<themes>\n");
			for (String[] t : themes) {
				xml.append(" <theme>\n  <name>").append(esc(t[1])).append("</name>\n  <image_url>").append(esc(baseUrl + "themes/" + t[2]))
						.append("</image_url>\n  <content_url>").append(esc(t[3])).append("</content_url>\n </theme>\n");
			}
			send(exchange, 200, "text/xml; charset=UTF-8", xml.append("</themes>\n").toString().getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("SendPurchaseContentLog")) {
			PURCHASE_LOGS.add(query);
			System.out.println("SendPurchaseContentLog " + query);
			if (findPack(query.get("packId")) == null) {
				notFound(exchange);
				return;
			}
			String token = UUID.randomUUID().toString();
			// the app cuts url_request out of the text by its tags, so its '&' is written as is
			sendEncrypted(exchange, "<response>\n <token>" + token + "</token>\n <url_request>" + baseUrl
					+ "GetPackageContent?packId=" + query.get("packId") + "&token=" + token + "</url_request>\n</response>\n");
		} else if (path.equals("GetPackageContent")) {
			Pack p = findPack(query.get("packId"));
			if (p == null) {
				notFound(exchange);
				return;
			}
			StringBuilder xml = new StringBuilder("<item>\n <package_id>").append(esc(p.id)).append("</package_id>\n <title>")
					.append(esc(p.title)).append("</title>\n <package_preview>").append(esc(fileUrl(p.preview)))
					.append("</package_preview>\n <description>").append(esc(p.description)).append("</description>\n <package_content>\n");
			for (String content : p.contents) {
				String name = content.lastIndexOf('.') > 0 ? content.substring(0, content.lastIndexOf('.')) : content;
				xml.append("  <image><name>").append(esc(name)).append("</name><url>").append(esc(fileUrl(content))).append("</url>");
				if (p.kind.equals("screenlock")) {
					xml.append("<class_name>").append(esc(p.className)).append("</class_name><package_name>")
							.append(esc(p.packageName)).append("</package_name>");
				}
				xml.append("</image>\n");
			}
			sendEncrypted(exchange, xml.append(" </package_content>\n</item>\n").toString());
		} else if (path.startsWith("files/") || path.startsWith("themes/")) {
			String name = path.substring(path.indexOf('/') + 1);
			File file = new File(filesDir, name);
			if (name.length() == 0 || name.contains("/") || name.contains("\\") || name.contains("..") || !file.isFile()) {
				notFound(exchange);
			} else if (path.startsWith("files/")) {
				send(exchange, 200, "text/plain", encrypt(Files.readAllBytes(file.toPath())));
			} else {
				send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
			}
		} else {
			notFound(exchange);
		}
	}

	private Pack findPack(String id) {
		for (Pack p : packs) {
			if (p.id.equals(id)) {
				return p;
			}
		}
		return null;
	}

	private String fileUrl(String name) {
		return baseUrl + "files/" + name;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return query;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** @return the Base64 (MIME, line-broken) text of the 3DES cipher bytes of plain */
	private static byte[] encrypt(byte[] plain) throws Exception {
		Cipher cipher = Cipher.getInstance(TrippleDesEncryption.ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(TrippleDesEncryption.ALGORITHM)
				.generateSecret(new DESedeKeySpec(TrippleDesEncryption.KEY.getBytes("UTF-8"))));
		return Base64.getMimeEncoder().encode(cipher.doFinal(plain));
	}

	private static void sendEncrypted(HttpExchange exchange, String xml) throws Exception {
		send(exchange, 200, "text/plain", encrypt(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static void notFound(HttpExchange exchange) throws IOException {
		send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
