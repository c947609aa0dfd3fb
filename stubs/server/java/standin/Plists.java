/*
 * Stand-in for the app's content server (content.example) and pushed-playlist server
 * (playlists.example): XML plists. Config plists and code.txt are files in data/; charts,
 * categories, genre lists, collections and pushed playlists are built from the catalogue. Keys are
 * the Java field names they fill: track dicts by data.Track fields, categories by
 * data.SearchCategory fields, a pushed playlist by data.TrackSource fields (sourceName, tracks).
 */
package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Catalogue.Song;

final class Plists {
	static boolean handle(StandInServer.Req r) throws Exception {
		String p = r.path;
		Matcher m;
		if (r.host.equals("playlists.example")) {
			m = Pattern.compile("/playlist/(.+)\\.plist").matcher(p);
			if (!m.matches())
				return false;
			Map<String, Object> list = pushedPlaylist(m.group(1));
			return list != null && reply(r, list);
		}
		File file = new File(new File(StandInServer.dir(), "data"), p.replaceFirst("^/musictube20/", ""));
		if (p.matches("/musictube20/\\w+\\.plist|/code\\.txt|/background\\.html") && file.isFile()) {
			StandInServer.send(r.ex, 200, p.endsWith(".txt") ? "text/plain" : p.endsWith(".html") ? "text/html" : "application/xml",
					Files.readAllBytes(file.toPath()));
			return true;
		}
		if ((m = Pattern.compile("/itunestop100_[^/]+/(\\w+)\\.plist").matcher(p)).matches())
			return reply(r, map("tracks", tracks(Catalogue.top(m.group(1)))));
		if (p.matches("/CategoriesMusic_[^/]+/\\w+/categories\\.plist")) {
			List<Object> cats = new ArrayList<>();
			for (String g : Catalogue.genres()) {
				int n = Catalogue.where(s -> s.genre, g).size();
				cats.add(category(0, g, g, n + " songs", n, "http://content.example/art/genre/" + StandInServer.enc(g) + ".png"));
			}
			cats.add(category(1, "Collections", "Collections", "Hand-picked mixes", Catalogue.table("collections").size(),
					"http://content.example/art/collections.png"));
			return reply(r, map("categories", cats));
		}
		if (p.matches("/CategoriesMusic_[^/]+/\\w+/collections\\.plist")) {
			List<Object> cats = new ArrayList<>();
			for (String[] c : Catalogue.table("collections"))
				cats.add(category(2, c[1], c[1], c[2], Catalogue.byVideos(c[3]).size(), "http://content.example/art/collection/" + c[0] + ".png"));
			return reply(r, map("collections", cats));
		}
		if ((m = Pattern.compile("/CategoriesMusic_[^/]+/\\w+/collections/(.+)\\.plist").matcher(p)).matches()) {
			for (String[] c : Catalogue.table("collections"))
				if (c[1].equalsIgnoreCase(m.group(1)))
					return reply(r, map("tracks", tracks(Catalogue.byVideos(c[3]))));
			return false;
		}
		if ((m = Pattern.compile("/CategoriesMusic_[^/]+/\\w+/([^/]+)\\.plist").matcher(p)).matches()) {
			List<Song> songs = Catalogue.where(s -> s.genre, m.group(1));
			return !songs.isEmpty() && reply(r, map("tracks", tracks(songs)));
		}
		if (p.startsWith("/art/")) {
			StandInServer.send(r.ex, 200, "image/png", Services.png(p, 20, 20));
			return true;
		}
		return false;
	}

	/** A pushed playlist: a collection by its id, or a GData playlist by its playlist id. */
	static Map<String, Object> pushedPlaylist(String id) {
		for (String[] c : Catalogue.table("collections"))
			if (c[0].equals(id))
				return map("sourceName", c[1], "tracks", tracks(Catalogue.byVideos(c[3])));
		GData.Playlist pl = GData.playlist(id);
		return pl == null ? null : map("sourceName", pl.title, "tracks", tracks(Catalogue.byVideos(String.join(",", pl.videos))));
	}

	static Map<String, Object> category(int type, String title, String label, String subtitle, int count, String url) {
		return map("title", title, "label", label, "subtitle", subtitle, "count", count, "type", type, "url", url);
	}

	static List<Object> tracks(List<Song> songs) {
		List<Object> out = new ArrayList<>();
		for (Song s : songs)
			out.add(map("trackId", s.videoId, "trackName", s.title, "title", s.title, "artistName", s.artist, "albumName", s.album,
					"genre", s.genre, "durationSeconds", s.seconds, "releaseDate", s.released));
		return out;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static boolean reply(StandInServer.Req r, Object root) throws Exception {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n");
		write(b, root, "");
		StandInServer.send(r.ex, 200, "application/xml", b.append("</plist>\n").toString());
		return true;
	}

	static void write(StringBuilder b, Object v, String indent) {
		if (v instanceof Map) {
			b.append(indent).append("<dict>\n");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				b.append(indent).append("\t<key>").append(xml(e.getKey().toString())).append("</key>\n");
				write(b, e.getValue(), indent + "\t");
			}
			b.append(indent).append("</dict>\n");
		} else if (v instanceof List) {
			b.append(indent).append("<array>\n");
			for (Object o : (List<?>) v)
				write(b, o, indent + "\t");
			b.append(indent).append("</array>\n");
		} else if (v instanceof Integer || v instanceof Long)
			b.append(indent).append("<integer>").append(v).append("</integer>\n");
		else
			b.append(indent).append("<string>").append(xml(String.valueOf(v))).append("</string>\n");
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
