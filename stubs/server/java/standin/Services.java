/*
 * Stand-in for the smaller services: iTunes search/lookup (itunes.apple.com), suggestions
 * (suggestqueries.google.com), lyrics search (www.google.com) and lyric pages (lyrics.example),
 * thumbnails (i1.ytimg.com; content.example/art), watch pages and clips (www.youtube.com), shared
 * links (share.example), Google OAuth and userinfo (accounts.google.com, www.googleapis.com),
 * Twitter OAuth and REST (api.twitter.com), Facebook feed posts (graph.facebook.com), geocoding
 * (maps.googleapis.com) and the notification server (push.example). Sign-in is plain: any code,
 * verifier or token is accepted.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import standin.Catalogue.Song;

final class Services {
	static final Map<String, String> devices = new LinkedHashMap<>(), twitterCallbacks = new LinkedHashMap<>();
	static final List<String> tweets = new ArrayList<>();
	/** Every notification-server update, tweet and Facebook post, in order ("push.example /path?query" ...). */
	static final List<String> recorded = Collections.synchronizedList(new ArrayList<>());
	static int issued;

	static synchronized boolean handle(StandInServer.Req r) throws Exception {
		String p = r.path;
		Matcher m;
		switch (r.host) {
		case "itunes.apple.com":
			return p.equals("/search") ? json(r, 200, itunesSearch(r)) : p.equals("/lookup") && json(r, 200, itunesLookup(r));
		case "suggestqueries.google.com": {
			String q = r.q("q", "").toLowerCase(Locale.ROOT);
			List<Object> out = new ArrayList<>();
			for (Song s : Catalogue.songs)
				for (String t : new String[] { s.title, s.artist, s.artist + " " + s.title })
					if ((t.toLowerCase(Locale.ROOT).startsWith(q) || t.toLowerCase(Locale.ROOT).contains(" " + q)) && !out.contains(List.of(t.toLowerCase(Locale.ROOT), 0)) && out.size() < 10)
						out.add(List.of(t.toLowerCase(Locale.ROOT), 0));
			String body = "window.google.ac.h(" + json(List.of(r.q("q", ""), out, Map.of("k", 1, "q", Integer.toHexString(q.hashCode())))) + ")";
			StandInServer.send(r.ex, 200, "text/javascript", body);
			return true;
		}
		case "www.google.com":
			return p.equals("/search") && lyricsSearch(r);
		case "lyrics.example":
			if ((m = Pattern.compile("/lyrics/([\\w-]+)\\.html").matcher(p)).matches() && Catalogue.byVideo(m.group(1)) != null) {
				Song s = Catalogue.byVideo(m.group(1));
				html(r, s.artist + " - " + s.title + " Lyrics", "<h1>" + x(s.title) + " lyrics</h1><h2 class=\"artist\">" + x(s.artist)
						+ "</h2>\n<!-- lyrics -->\n<div class=\"lyricBox\">" + x(s.lyrics).replace(" / ", "<br>\n") + "</div>\n<div class=\"footer\">Lyrics for "
						+ x(s.title) + " are shown for the stand-in server only.</div>");
				return true;
			}
			return false;
		case "i1.ytimg.com":
			m = Pattern.compile("/(vi|i)/([\\w.-]+)/(\\w+)\\.jpg").matcher(p);
			if (!m.matches() || (m.group(1).equals("vi") ? Catalogue.byVideo(m.group(2)) == null : Catalogue.where(s -> s.user, m.group(2)).isEmpty()
					&& !m.group(2).equals(GData.user)))
				return false;
			int w = m.group(3).startsWith("mq") ? 32 : m.group(3).startsWith("hq") ? 48 : 24;
			// Unlike i1.ytimg.com, which serves JPEG thumbnails 120 pixels wide or more, this
			// sends PNG bytes labelled image/jpeg and only 24 to 48 pixels wide.
			StandInServer.send(r.ex, 200, "image/jpeg", png(m.group(2), w, w * 9 / 16));
			return true;
		case "www.youtube.com":
			return youtube(r);
		case "share.example": {
			Song s = Catalogue.byVideo(r.q("v", ""));
			if (s == null)
				return false;
			html(r, s.artist + " - " + s.title, "<h1>" + x(s.artist + " - " + s.title) + "</h1><p>Shared from the music app.</p><a href=\"https://www.youtube.com/watch?v="
					+ s.videoId + "\">Watch</a>");
			return true;
		}
		case "accounts.google.com":
			if (p.equals("/o/oauth2/auth")) {
				String back = r.q("redirect_uri", "http://localhost");
				StandInServer.redirect(r.ex, back + (back.matches("\\w+://[^/]+") ? "/" : "") + "?code=4/standin" + (++issued)
						+ (r.query.containsKey("state") ? "&state=" + StandInServer.enc(r.q("state", "")) : ""));
				return true;
			}
			// Any code or refresh token is swapped for a new access token, while Google rejects
			// unknown ones. A refresh_token that is sent in comes back unchanged.
			return p.equals("/o/oauth2/token") && json(r, 200, Map.of("access_token", "ya29.standin" + (++issued), "token_type", "Bearer", "expires_in", 3600,
					"refresh_token", r.q("refresh_token", "1/standin-refresh" + issued)));
		case "www.googleapis.com":
			if (!p.equals("/oauth2/v1/userinfo") && !p.equals("/oauth2/v2/userinfo"))
				return false;
			// Only the presence of a token is checked, so any value gets the fixed user. Google
			// answers 401 to an invalid token.
			if (r.ex.getRequestHeaders().getFirst("Authorization") == null && r.q("oauth_token", r.q("access_token", null)) == null)
				return json(r, 401, Map.of("error", Map.of("code", 401, "message", "Login Required")));
			GData.init();
			return json(r, 200, Map.of("id", "1000001", "email", GData.user + "@example.com", "verified_email", true, "name", GData.userName,
					"picture", "https://i1.ytimg.com/i/" + GData.user + "/1.jpg", "locale", "en"));
		case "api.twitter.com":
			return twitter(r);
		case "graph.facebook.com":
			// Posts need no access token here, unlike the Graph API.
			if (p.equals("/me/feed") && r.method.equals("POST")) {
				recorded.add("graph.facebook.com /me/feed " + r.query);
				return json(r, 200, Map.of("id", "100001_" + (5000 + ++issued)));
			}
			return p.equals("/me") && json(r, 200, Map.of("id", "100001", "name", "Stand-in User"));
		case "maps.googleapis.com": {
			String[] ll = r.q("latlng", "x,x").split(",");
			for (String[] g : Catalogue.table("geocode")) {
				try {
					double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
					if (lat >= Double.parseDouble(g[0]) && lat <= Double.parseDouble(g[1]) && lon >= Double.parseDouble(g[2]) && lon <= Double.parseDouble(g[3]))
						return json(r, 200, Map.of("status", "OK", "results", List.of(Map.of("formatted_address", g[4], "types", List.of("locality", "political")))));
				} catch (RuntimeException e) {
					return json(r, 200, Map.of("status", "INVALID_REQUEST", "results", List.of()));
				}
			}
			return json(r, 200, Map.of("status", "ZERO_RESULTS", "results", List.of()));
		}
		case "push.example":
			if (!p.endsWith(".php"))
				return false;
			recorded.add("push.example " + p + "?" + r.ex.getRequestURI().getRawQuery());
			String body = "OK";
			if (p.endsWith("/insertUIID.php"))
				body = devices.computeIfAbsent(r.q("uiid", ""), k -> String.valueOf(1001 + devices.size()));
			StandInServer.send(r.ex, 200, "text/html", body);
			return true;
		}
		return false;
	}

	static Map<String, Object> track(Song s, String wrapper) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("wrapperType", wrapper);
		if (wrapper.equals("track"))
			m.put("kind", "song");
		if (wrapper.equals("artist"))
			m.put("artistType", "Artist");
		if (wrapper.equals("collection"))
			m.put("collectionType", "Album");
		m.put("artistId", Long.parseLong(s.artistId));
		m.put("artistName", s.artist);
		if (!wrapper.equals("artist")) {
			m.put("collectionId", Long.parseLong(s.collectionId));
			m.put("collectionName", s.album);
			m.put("artworkUrl60", "http://content.example/art/album/" + s.collectionId + "-60.png");
			m.put("artworkUrl100", "http://content.example/art/album/" + s.collectionId + "-100.png");
			m.put("releaseDate", s.released + "T07:00:00Z");
			m.put("trackCount", Catalogue.where(t -> t.collectionId, s.collectionId).size());
			m.put("country", "USA");
		}
		if (wrapper.equals("track")) {
			m.put("trackId", Long.parseLong(s.trackId));
			m.put("trackName", s.title);
			m.put("trackTimeMillis", s.seconds * 1000 + 345);
			m.put("trackNumber", Catalogue.where(t -> t.collectionId, s.collectionId).indexOf(s) + 1);
		}
		m.put("primaryGenreName", s.genre);
		return m;
	}

	/** search?term=&entity=song|album|musicArtist: matching songs, or their distinct albums or artists. */
	static Map<String, Object> itunesSearch(StandInServer.Req r) {
		String entity = r.q("entity", "song");
		List<Object> results = new ArrayList<>();
		List<String> seen = new ArrayList<>();
		for (Song s : Catalogue.search(r.q("term", ""))) {
			String key = entity.equals("album") ? s.collectionId : entity.equals("musicArtist") ? s.artistId : s.trackId;
			if (!seen.contains(key) && results.size() < r.qi("limit", 50)) {
				seen.add(key);
				results.add(track(s, entity.equals("album") ? "collection" : entity.equals("musicArtist") ? "artist" : "track"));
			}
		}
		return Map.of("resultCount", results.size(), "results", results);
	}

	/** lookup?id=&entity=song|album: the artist, album or track of each id, then its songs or albums. */
	static Map<String, Object> itunesLookup(StandInServer.Req r) {
		String entity = r.q("entity", "");
		List<Object> results = new ArrayList<>();
		for (String id : r.q("id", "").split(",")) {
			List<Song> artist = Catalogue.where(s -> s.artistId, id), album = Catalogue.where(s -> s.collectionId, id);
			List<Song> songs = !artist.isEmpty() ? artist : !album.isEmpty() ? album : Catalogue.where(s -> s.trackId, id);
			if (songs.isEmpty())
				continue;
			results.add(track(songs.get(0), !artist.isEmpty() ? "artist" : !album.isEmpty() ? "collection" : "track"));
			List<String> seen = new ArrayList<>();
			for (Song s : artist.isEmpty() && album.isEmpty() ? List.<Song>of() : songs)
				if (entity.equals("song"))
					results.add(track(s, "track"));
				else if (entity.equals("album") && !artist.isEmpty() && !seen.contains(s.collectionId)) {
					seen.add(s.collectionId);
					results.add(track(s, "collection"));
				}
		}
		return Map.of("resultCount", results.size(), "results", results);
	}

	/** A results page linking the lyric page of every song whose title is in the query. */
	static boolean lyricsSearch(StandInServer.Req r) throws Exception {
		String q = r.q("q", ""), lq = q.toLowerCase(Locale.ROOT);
		StringBuilder b = new StringBuilder("<div id=\"hdtb\"><a href=\"/search?q=" + x(StandInServer.enc(q)) + "&amp;tbm=isch\">Images</a> <a href=\"/search?q="
				+ x(StandInServer.enc(q)) + "&amp;tbm=vid\">Videos</a></div>\n<div id=\"search\">\n");
		int n = 0;
		for (Song s : Catalogue.songs)
			if (lq.contains(s.title.toLowerCase(Locale.ROOT))) {
				n++;
				b.append("<div class=\"g\"><h3 class=\"r\"><a href=\"/url?q=http://lyrics.example/lyrics/").append(s.videoId).append(".html&sa=U&ved=0\">").append(x(s.artist))
						.append(" - ").append(x(s.title)).append(" Lyrics</a></h3></div>\n");
			}
		if (n == 0)
			b.append("<p>Your search - ").append(x(q)).append(" - did not match any documents.</p>\n");
		html(r, q + " - Google Search", b.append("</div>").toString());
		return true;
	}

	/** /watch?v=: a page listing the clip links (read by code.txt's GetUrl); /videoplayback: the clip. */
	static boolean youtube(StandInServer.Req r) throws Exception {
		Song s = Catalogue.byVideo(r.q("v", ""));
		if (s == null)
			return false;
		if (r.path.equals("/watch")) {
			StringBuilder b = new StringBuilder("<h1 id=\"eow-title\">" + x(s.artist + " - " + s.title) + "</h1>\n<p id=\"eow-description\">"
					+ x(s.title + " by " + s.artist + ", from the album " + s.album + ". " + s.views + " views.") + "</p>\n<ul id=\"streams\">\n");
			for (String[] q : new String[][] { { "720", "22" }, { "360", "18" }, { "240", "36" } })
				b.append("<li data-quality=\"").append(q[0]).append("\">https://www.youtube.com/videoplayback?v=").append(s.videoId).append("&amp;itag=")
						.append(q[1]).append("</li>\n");
			html(r, s.artist + " - " + s.title + " - YouTube", b.append("</ul>\n<div id=\"footer\">Stand-in watch page: the links above are the clip in each quality.</div>").toString());
			return true;
		}
		if (!r.path.equals("/videoplayback"))
			return false;
		// The clip is an ftyp and mdat header followed by filler bytes, so it is not playable
		// video.
		int size = 655360 * (r.q("itag", "18").equals("22") ? 4 : 2);
		ByteBuffer b = ByteBuffer.allocate(size);
		b.putInt(24).put("ftypmp42".getBytes()).putInt(0).put("isommp42".getBytes()).putInt(size - 24).put("mdat".getBytes());
		for (int i = 0; b.hasRemaining(); i++)
			b.put((byte) (s.videoId.charAt(i % 11) + i));
		// A "Range: bytes=<from>-" request gets the rest of the clip (206); the clip goes out at 512 KiB/s.
		String range = String.valueOf(r.ex.getRequestHeaders().getFirst("Range"));
		// A Range with an end byte, such as "bytes=0-99", does not match, so the whole clip goes
		// out with 200. YouTube would honour that range.
		int from = range.matches("bytes=\\d+-") ? Math.min(size, Integer.parseInt(range.replaceAll("\\D", ""))) : 0;
		if (from > 0)
			r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
		r.ex.getResponseHeaders().set("Content-Type", "video/mp4");
		r.ex.sendResponseHeaders(from > 0 ? 206 : 200, size - from);
		try (java.io.OutputStream out = r.ex.getResponseBody()) {
			for (int at = from; at < size; at += 65536) {
				out.write(b.array(), at, Math.min(65536, size - at));
				out.flush();
				Thread.sleep(125);
			}
		} catch (java.io.IOException gone) {
		}
		return true;
	}

	/** OAuth 1 token steps (any consumer, any verifier), users/show and statuses/update (187 for a repeated text). */
	static boolean twitter(StandInServer.Req r) throws Exception {
		String p = r.path, auth = String.valueOf(r.ex.getRequestHeaders().getFirst("Authorization"));
		Matcher cb = Pattern.compile("oauth_callback=\"([^\"]*)\"").matcher(auth);
		String user = "{\"id\":4242,\"id_str\":\"4242\",\"name\":\"Stand-in User\",\"screen_name\":\"standinuser\",\"location\":\"\",\"description\":\"\","
				+ "\"url\":null,\"protected\":false,\"followers_count\":12,\"friends_count\":34,\"listed_count\":0,\"statuses_count\":" + tweets.size()
				+ ",\"favourites_count\":0,\"created_at\":\"" + date() + "\",\"lang\":\"en\",\"verified\":false,"
				+ "\"profile_image_url\":\"https://i1.ytimg.com/i/standinuser/1.jpg\",\"profile_image_url_https\":\"https://i1.ytimg.com/i/standinuser/1.jpg\"}";
		switch (p) {
		// No OAuth signature is checked, unlike Twitter. Any consumer gets a request token, and
		// access_token always names user 4242 whatever the verifier.
		case "/oauth/request_token":
			String token = "req" + (++issued);
			twitterCallbacks.put(token, cb.find() ? java.net.URLDecoder.decode(cb.group(1), "UTF-8") : r.q("oauth_callback", "oob"));
			StandInServer.send(r.ex, 200, "text/html", "oauth_token=" + token + "&oauth_token_secret=reqsecret" + issued + "&oauth_callback_confirmed=true");
			return true;
		case "/oauth/authorize":
		case "/oauth/authenticate":
			String back = twitterCallbacks.get(r.q("oauth_token", ""));
			if (back == null)
				return false;
			StandInServer.redirect(r.ex, back + (back.contains("?") ? "&" : "?") + "oauth_token=" + r.q("oauth_token", "") + "&oauth_verifier=ver" + (++issued));
			return true;
		case "/oauth/access_token":
			StandInServer.send(r.ex, 200, "text/html", "oauth_token=4242-acc" + (++issued) + "&oauth_token_secret=accsecret" + issued
					+ "&user_id=4242&screen_name=standinuser");
			return true;
		case "/1.1/users/show.json":
			if (!r.q("user_id", "4242").equals("4242") || !r.q("screen_name", "standinuser").equals("standinuser"))
				return json(r, 404, Map.of("errors", List.of(Map.of("code", 50, "message", "User not found."))));
			StandInServer.send(r.ex, 200, "application/json", user);
			return true;
		case "/1.1/statuses/update.json":
			String text = r.q("status", "");
			if (tweets.contains(text))
				return json(r, 403, Map.of("errors", List.of(Map.of("code", 187, "message", "Status is a duplicate."))));
			tweets.add(text);
			recorded.add("api.twitter.com /1.1/statuses/update.json " + text);
			StandInServer.send(r.ex, 200, "application/json", "{\"created_at\":\"" + date() + "\",\"id\":" + (9000 + tweets.size()) + ",\"id_str\":\""
					+ (9000 + tweets.size()) + "\",\"text\":" + json(text) + ",\"source\":\"web\",\"truncated\":false,\"user\":" + user
					+ ",\"retweet_count\":0,\"favorite_count\":0,\"favorited\":false,\"retweeted\":false,\"lang\":\"en\"}");
			return true;
		}
		return false;
	}

	static String date() {
		return ZonedDateTime.now().format(DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH));
	}

	static void html(StandInServer.Req r, String title, String body) throws Exception {
		StandInServer.send(r.ex, 200, "text/html", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + x(title) + "</title></head>\n<body>\n"
				+ body + "\n</body></html>\n");
	}

	static boolean json(StandInServer.Req r, int code, Object value) throws Exception {
		StandInServer.send(r.ex, code, "application/json", json(value));
		return true;
	}

	static String json(Object v) {
		if (v instanceof Map) {
			StringBuilder b = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				b.append(b.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return b.append('}').toString();
		}
		if (v instanceof List) {
			StringBuilder b = new StringBuilder("[");
			for (Object o : (List<?>) v)
				b.append(b.length() > 1 ? "," : "").append(json(o));
			return b.append(']').toString();
		}
		if (v instanceof Number || v instanceof Boolean || v == null)
			return String.valueOf(v);
		StringBuilder b = new StringBuilder("\"");
		for (char c : v.toString().toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 32 || c > 126 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}

	static String x(String s) {
		return Plists.xml(s);
	}

	/** A w x h PNG of one colour picked from the name, with a lighter band across the middle. */
	static byte[] png(String name, int w, int h) throws Exception {
		int rgb = name.hashCode() & 0x7f7f7f | 0x202020;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			int c = y > h / 3 && y < h * 2 / 3 ? rgb + 0x404040 : rgb;
			for (int i = 0; i < w; i++)
				raw.write(new byte[] { (byte) (c >> 16), (byte) (c >> 8), (byte) c });
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw.toByteArray());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		out.write(type.getBytes());
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
