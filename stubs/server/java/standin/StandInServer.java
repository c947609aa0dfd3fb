/*
 * Stand-in server for every remote service the app reaches, none of which can be had here: the
 * app's content server (content.example, playlists.example, share.example), YouTube's GData v2 API
 * (gdata.youtube.com), YouTube thumbnails and watch pages (i1.ytimg.com, www.youtube.com), iTunes
 * search (itunes.apple.com), YouTube suggestions (suggestqueries.google.com), lyrics search and a
 * lyrics site (www.google.com, lyrics.example), Google sign-in (accounts.google.com,
 * www.googleapis.com), Twitter (api.twitter.com), Facebook (graph.facebook.com), geocoding
 * (maps.googleapis.com) and the push/notification server (push.example).
 *
 * One program on 127.0.0.1, port 80 (HTTP) and 443 (HTTPS, key in stubs/server/standin.jks,
 * password "standin"). stubs/hosts points those host names here. Requests are dispatched on the
 * Host header and path; replies are built from the small catalogue in stubs/server/data and the
 * state that earlier requests changed. Every reply carries a Content-Length.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
	static final String PASSWORD = "standin";
	static HttpServer http;
	static HttpsServer https;
	/** Every request served, as "METHOD scheme://host/path?query", for tests to inspect. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	/** Notification-server updates, tweets and Facebook posts received so far. */
	public static List<String> recorded() {
		return new ArrayList<>(Services.recorded);
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-in server on 127.0.0.1:80 and :443 (data " + dir() + "/data)");
	}

	/** Directory holding data/ and standin.jks: -Dstandin.dir, else stubs/server under the working directory. */
	static File dir() {
		return new File(System.getProperty("standin.dir", "stubs/server"));
	}

	/** Starts both listeners once per JVM; throws if a port is taken. */
	public static synchronized void start() throws Exception {
		if (http != null)
			return;
		Catalogue.load(new File(dir(), "data"));
		KeyStore keys = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(new File(dir(), "standin.jks"))) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		s.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer p = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		for (HttpServer server : new HttpServer[] { p, s }) {
			server.createContext("/", StandInServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stand-in");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}
		http = p;
		https = s;
	}

	/** Back to the data's state: drops playlists created, videos added, subscriptions removed, devices, posts. */
	public static synchronized void reset() {
		synchronized (GData.class) {
			GData.playlists.clear();
			GData.subscriptions.clear();
			GData.uploads.clear();
			GData.user = null;
			GData.created = 0;
		}
		synchronized (Services.class) {
			Services.devices.clear();
			Services.twitterCallbacks.clear();
			Services.tweets.clear();
			Services.recorded.clear();
		}
		requests.clear();
	}

	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			https.stop(0);
			http = null;
			https = null;
		}
	}

	/** One request: method, host, path, decoded query and body. */
	static final class Req {
		HttpExchange ex;
		String method, host, path, scheme, body;
		Map<String, String> query = new LinkedHashMap<>();

		String q(String name, String fallback) {
			String v = query.get(name);
			return v == null ? fallback : v;
		}

		int qi(String name, int fallback) {
			try {
				return Integer.parseInt(query.get(name));
			} catch (Exception e) {
				return fallback;
			}
		}
	}

	static void handle(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.ex = ex;
		r.method = ex.getRequestMethod();
		r.scheme = ex instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
		String host = ex.getRequestHeaders().getFirst("Host");
		r.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
		r.path = ex.getRequestURI().getRawPath();
		r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		parseForm(ex.getRequestURI().getRawQuery(), r.query);
		if (r.body.length() > 0 && String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded"))
			parseForm(r.body, r.query);
		requests.add(r.method + " " + r.scheme + "://" + r.host + ex.getRequestURI());
		r.path = URLDecoder.decode(r.path, StandardCharsets.UTF_8);
		try {
			boolean done;
			switch (r.host) {
			case "gdata.youtube.com":
				done = GData.handle(r);
				break;
			case "content.example":
			case "playlists.example":
				done = Plists.handle(r);
				break;
			default:
				done = Services.handle(r);
			}
			if (!done)
				send(ex, 404, "text/plain", "Not found: " + r.host + r.path);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "Error " + e);
		}
	}

	static void parseForm(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty())
			return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		send(ex, code, type + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends the whole body with a Content-Length (an empty body too), never chunked. */
	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
		ex.close();
	}

	static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		send(ex, 302, "text/html", "<a href=\"" + location + "\">moved</a>");
	}
}
