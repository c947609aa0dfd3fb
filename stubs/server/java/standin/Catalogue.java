/*
 * Stand-in server data: the song catalogue and the small tables beside it (stubs/server/data/*.tsv),
 * read once at start. Searches over it match every query word (a quoted phrase counts as one word).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Catalogue {
	static final class Song {
		String videoId, trackId, title, artist, artistId, user, album, collectionId, genre, released, lyrics;
		int seconds, likes, dislikes;
		long views;

		String text() {
			return (artist + " " + title + " " + album + " " + genre).toLowerCase(Locale.ROOT);
		}
	}

	static final List<Song> songs = new ArrayList<>();
	static final Map<String, List<String[]>> tables = new LinkedHashMap<>();

	static synchronized void load(File dir) throws IOException {
		if (!songs.isEmpty())
			return;
		for (String name : new String[] { "comments", "top100", "collections", "geocode", "account" })
			tables.put(name, rows(new File(dir, name + ".tsv")));
		Map<String, String> lyrics = new LinkedHashMap<>();
		for (String[] row : rows(new File(dir, "lyrics.txt")))
			lyrics.put(row[0], row[1]);
		for (String[] c : rows(new File(dir, "catalogue.tsv"))) {
			Song s = new Song();
			s.videoId = c[0];
			s.trackId = c[1];
			s.title = c[2];
			s.artist = c[3];
			s.artistId = c[4];
			s.user = c[5];
			s.album = c[6];
			s.collectionId = c[7];
			s.genre = c[8];
			s.seconds = Integer.parseInt(c[9]);
			s.released = c[10];
			s.views = Long.parseLong(c[11]);
			s.likes = Integer.parseInt(c[12]);
			s.dislikes = Integer.parseInt(c[13]);
			s.lyrics = lyrics.get(s.videoId);
			songs.add(s);
		}
	}

	/** Tab-separated rows, skipping blank lines and # comments. */
	static List<String[]> rows(File f) throws IOException {
		List<String[]> out = new ArrayList<>();
		for (String line : Files.readAllLines(f.toPath()))
			if (!line.isBlank() && !line.startsWith("#"))
				out.add(line.split("\t"));
		return out;
	}

	static List<String[]> table(String name) {
		return tables.get(name);
	}

	/** Words of a query; "quoted phrases" stay whole. */
	static List<String> words(String query) {
		List<String> out = new ArrayList<>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(query == null ? "" : query.toLowerCase(Locale.ROOT));
		while (m.find()) {
			String w = m.group(1) != null ? m.group(1).trim() : m.group(2);
			if (!w.isEmpty())
				out.add(w);
		}
		return out;
	}

	static boolean matches(String text, List<String> words) {
		String t = text.toLowerCase(Locale.ROOT);
		for (String w : words)
			if (!t.contains(w))
				return false;
		return true;
	}

	static List<Song> search(String query) {
		List<String> w = words(query);
		List<Song> out = new ArrayList<>();
		for (Song s : songs)
			if (matches(s.text(), w))
				out.add(s);
		return out;
	}

	static Song byVideo(String id) {
		for (Song s : songs)
			if (s.videoId.equals(id))
				return s;
		return null;
	}

	static List<Song> byVideos(String ids) {
		List<Song> out = new ArrayList<>();
		for (String id : ids.split(","))
			if (byVideo(id.trim()) != null)
				out.add(byVideo(id.trim()));
		return out;
	}

	/** Songs whose field (by a getter) equals the value, in catalogue order. */
	static List<Song> where(java.util.function.Function<Song, String> field, String value) {
		List<Song> out = new ArrayList<>();
		for (Song s : songs)
			if (field.apply(s).equalsIgnoreCase(value))
				out.add(s);
		return out;
	}

	/** The chart of a nation from top100.tsv, else the catalogue ordered by views. */
	static List<Song> top(String nation) {
		for (String[] row : table("top100"))
			if (row[0].equalsIgnoreCase(nation))
				return byVideos(row[1]);
		List<Song> all = new ArrayList<>(songs);
		all.sort(Comparator.comparingLong((Song s) -> s.views).reversed());
		return all;
	}

	static List<String> genres() {
		List<String> out = new ArrayList<>();
		for (Song s : songs)
			if (!out.contains(s.genre))
				out.add(s.genre);
		return out;
	}

	static <T> List<T> page(List<T> all, int startIndex, int max) {
		int from = Math.min(Math.max(startIndex, 1) - 1, all.size());
		return all.subList(from, Math.min(all.size(), from + Math.max(max, 0)));
	}
}
