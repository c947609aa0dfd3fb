/*
 * Runs music searches and lookups and hands the parsed results to a ResultListener. Each public
 * method builds a URL from configured pieces and the URL-encoded query, sets mode, and calls
 * fetch. fetch starts a DownloadThread, and when the download finishes, parseResponse picks a
 * parser by mode. Every parser either passes one Vector to onResult or passes the exception
 * message to onError. Because mode is read only when a response arrives, a caller should wait for
 * a result or error before starting another request on the same instance; otherwise an earlier
 * response is parsed with the later request's mode.
 */
package com.caltatro.musictube.data;

import app.codec.DownloadListener;
import app.codec.DownloadThread;
import app.codec.Logger;

import com.caltatro.musictube.AppContext;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MusicSearcher {
	/**
	 * Mode values, compared only in parseResponse to choose the parser; each public request method
	 * sets exactly one of them.
	 */
	final int MODE_SONG_SEARCH = 0;
	final int MODE_ALBUM_SEARCH = 1;
	final int MODE_ARTIST_SEARCH = 2;
	final int MODE_LOOKUP_TRACKS = 3;
	final int MODE_LOOKUP_ALBUMS = 4;
	final int MODE_LOOKUP_SONGS = 5;
	
	/**
	 * onResult receives a Vector whose element type depends on the request: Track for song search,
	 * lookupTracks and lookupSongs; Album (typed as TrackSource) for album search and
	 * lookupAlbums; Artist for artist search. onError receives either "Network error" or an
	 * exception message, which may be null.
	 */
	public interface ResultListener
	{
		public void onError(String message);
		
		public void onResult(Object result);
	}

	ResultListener listener;
	/**
	 * Written by the request methods just before fetch and read only when the download completes.
	 */
	int mode;

	public MusicSearcher(ResultListener resultListener) {
		listener = resultListener;
	}

	/**
	 * Each call starts its own DownloadThread, and parseResponse runs from that thread's event
	 * callback rather than from the caller.
	 */
	private void fetch(final String urlPath) {
		(new DownloadThread(new DownloadListener() {
			public void onEvent(Object data, int event, int size, Object result) {
				// events 9 and 10 mean the download failed, 3 that it finished
				if (event == 9 || event == 10) {
					listener.onError("Network error");
					return;
				} else if (event == 3) {
					// Only the first size bytes of the buffer are decoded, using the platform
					// default charset.
					String downloaded = new String((byte[]) result, 0, size);
					parseResponse(downloaded);
				}
			}
		}, urlPath)).startDownload();
	}
	
	/**
	 * An unmatched mode value falls through every branch, so neither onResult nor onError is
	 * called.
	 */
	final void parseResponse(String json) {
		// The search parsers start at result 0; the lookup parsers start at 1 and so skip the
		// wrapper record (the artist or album looked up).
		if (mode == MODE_SONG_SEARCH) {
			try {
				JSONObject responseObject = new JSONObject(json);
				// A response without resultCount or results throws here and goes to onError, not
				// to an empty result.
				String resultCount = responseObject.getString("resultCount");
				JSONArray resultsArray = responseObject.getJSONArray("results");
				Vector<Track> localVector = new Vector<Track>();
				int index = 0;
				while (index < resultsArray.length()) {
					JSONObject jsonObject = resultsArray.getJSONObject(index);
					Track track = new Track();
					track.trackId = getJsonString(jsonObject, "trackId");
					track.artistName = getJsonString(jsonObject, "artistName");
					track.trackName = getJsonString(jsonObject, "trackName");
					track.title = track.trackName;
					track.albumName = getJsonString(jsonObject,
							"collectionName");
					track.artworkUrl = getJsonString(jsonObject,
							"artworkUrl100");
					// Integer division truncates, so 215999 ms becomes 215 s. A record without
					// trackTimeMillis throws, and the whole list is dropped in favour of onError.
					track.durationSeconds = (jsonObject
							.getInt("trackTimeMillis") / 1000);
					track.genre = getJsonString(jsonObject, "primaryGenreName");
					// Every track built by these parsers is flagged as coming from a search.
					track.fromSearch = true;
					localVector.add(track);
					index++;
				}

				listener.onResult(localVector);
			} catch (Throwable jsonException) {
				jsonException.printStackTrace();
				listener.onError(jsonException.getMessage());
			}
		} else if (mode == MODE_ALBUM_SEARCH) {
			parseAlbums(json);
		} else if (mode == MODE_ARTIST_SEARCH) {
			parseArtists(json);
		} else if (mode == MODE_LOOKUP_TRACKS) {
			parseTrackLookup(json);
		} else if (mode == MODE_LOOKUP_ALBUMS) {
			parseAlbumLookup(json);
		} else if (mode == MODE_LOOKUP_SONGS) {
			parseSongs(json);
		}
	}

	/**
	 * Turns each result into an Album. Text fields default to "" through getJsonString, so single
	 * records never fail this parse.
	 */
	private void parseAlbums(String json) {
		try {
			JSONObject responseObject = new JSONObject(json);
			String resultCount = responseObject.getString("resultCount");
			JSONArray resultsArray = responseObject.getJSONArray("results");
			Vector<TrackSource> localVector = new Vector<TrackSource>();
			int index = 0;
			while (index < resultsArray.length()) {
				JSONObject jsonObject = resultsArray.getJSONObject(index);
				Album album = new Album();
				album.sourceName = getJsonString(jsonObject, "collectionName");
				album.artworkUrl = getJsonString(jsonObject, "artworkUrl100");
				album.releaseDate = getJsonString(jsonObject, "releaseDate");
				album.genre = getJsonString(jsonObject, "primaryGenreName");
				album.collectionId = getJsonString(jsonObject, "collectionId");
				album.artistName = getJsonString(jsonObject, "artistName");
				localVector.add(album);
				index++;
			}

			listener.onResult(localVector);
		} catch (Throwable jsonException) {
			jsonException.printStackTrace();
			listener.onError(jsonException.getMessage());
		}
	}

	/**
	 * Every result becomes an Artist. Only malformed JSON or a missing resultCount or results key
	 * leads to onError.
	 */
	private void parseArtists(String json) {
		try {
			JSONObject responseObject = new JSONObject(json);
			String resultCount = responseObject.getString("resultCount");
			JSONArray resultsArray = responseObject.getJSONArray("results");
			Vector<Artist> localVector = new Vector<Artist>();
			int index = 0;
			while (index < resultsArray.length()) {
				JSONObject jsonObject = resultsArray.getJSONObject(index);
				Artist artist = new Artist();
				artist.artistId = getJsonString(jsonObject, "artistId");
				artist.artistName = getJsonString(jsonObject, "artistName");
				artist.genre = getJsonString(jsonObject, "primaryGenreName");
				localVector.add(artist);
				index++;
			}

			listener.onResult(localVector);
		} catch (Throwable jsonException) {
			jsonException.printStackTrace();
			listener.onError(jsonException.getMessage());
		}
	}

	/**
	 * Reads the same fields as parseTrackLookup, starting at index 1. A response holding only the
	 * wrapper record yields an empty Vector.
	 */
	private void parseSongs(String json) {
		try {
			JSONObject responseObject = new JSONObject(json);
			String resultCount = responseObject.getString("resultCount");
			JSONArray resultsArray = responseObject.getJSONArray("results");
			Vector<Track> localVector = new Vector<Track>();
			int index = 1;
			while (index < resultsArray.length()) {
				JSONObject jsonObject = resultsArray.getJSONObject(index);
				Track track = new Track();
				track.trackId = getJsonString(jsonObject, "trackId");
				track.artistName = getJsonString(jsonObject, "artistName");
				track.trackName = getJsonString(jsonObject, "trackName");
				track.title = track.trackName;
				track.albumName = getJsonString(jsonObject, "collectionName");
				track.artworkUrl = getJsonString(jsonObject, "artworkUrl100");
				track.durationSeconds = (jsonObject
						.getInt("trackTimeMillis") / 1000);
				track.genre = getJsonString(jsonObject, "primaryGenreName");
				track.fromSearch = true;
				localVector.add(track);
				index++;
			}

			listener.onResult(localVector);
		} catch (Throwable jsonException) {
			jsonException.printStackTrace();
			listener.onError(jsonException.getMessage());
		}
	}

	/**
	 * Starts at index 1 and fills the same Album fields as parseAlbums, so the first record is
	 * never returned.
	 */
	private void parseAlbumLookup(String json) {
		try {
			JSONObject responseObject = new JSONObject(json);
			String resultCount = responseObject.getString("resultCount");
			JSONArray resultsArray = responseObject.getJSONArray("results");
			Vector<TrackSource> localVector = new Vector<TrackSource>();
			int index = 1;
			while (index < resultsArray.length()) {
				JSONObject jsonObject = resultsArray.getJSONObject(index);
				Album album = new Album();
				album.sourceName = getJsonString(jsonObject, "collectionName");
				album.artworkUrl = getJsonString(jsonObject, "artworkUrl100");
				album.releaseDate = getJsonString(jsonObject, "releaseDate");
				album.genre = getJsonString(jsonObject, "primaryGenreName");
				album.collectionId = getJsonString(jsonObject, "collectionId");
				album.artistName = getJsonString(jsonObject, "artistName");
				localVector.add(album);
				index++;
			}

			listener.onResult(localVector);
		} catch (Throwable jsonException) {
			jsonException.printStackTrace();
			listener.onError(jsonException.getMessage());
		}
	}

	/**
	 * Starts at index 1. Like the song-search branch, one record without trackTimeMillis fails the
	 * whole lookup.
	 */
	private void parseTrackLookup(String json) {
		try {
			JSONObject responseObject = new JSONObject(json);
			String resultCount = responseObject.getString("resultCount");
			JSONArray resultsArray = responseObject.getJSONArray("results");
			Vector<Track> localVector = new Vector<Track>();
			int index = 1;
			while (index < resultsArray.length()) {
				JSONObject jsonObject = resultsArray.getJSONObject(index);
				Track track = new Track();
				track.trackId = getJsonString(jsonObject, "trackId");
				track.artistName = getJsonString(jsonObject, "artistName");
				track.trackName = getJsonString(jsonObject, "trackName");
				track.title = track.trackName;
				track.albumName = getJsonString(jsonObject, "collectionName");
				track.artworkUrl = getJsonString(jsonObject, "artworkUrl100");
				track.durationSeconds = (jsonObject
						.getInt("trackTimeMillis") / 1000);
				track.genre = getJsonString(jsonObject, "primaryGenreName");
				track.fromSearch = true;
				localVector.add(track);
				index++;
			}

			listener.onResult(localVector);
		} catch (Throwable jsonException) {
			jsonException.printStackTrace();
			listener.onError(jsonException.getMessage());
		}
	}

	/**
	 * The URL is UrlPart1 + encoded query + UrlPart2 + "us" + UrlPart3 from the
	 * ParseListSongSearch section, so the country is always "us" here.
	 */
	public final void searchSongs(String search) {
		final String encodedString = Logger.urlencode(search);
		final String url = String.format("%s%s%s%s%s", new Object[] {
				getUrlPart("UrlPart1", "ParseListSongSearch"),
				encodedString,
				getUrlPart("UrlPart2", "ParseListSongSearch"), "us",
				getUrlPart("UrlPart3", "ParseListSongSearch") });

		mode = MODE_SONG_SEARCH;
		fetch(url);
	}
	
	public final void lookupTracks(String lookup) {
		// The selected nation, when set, is appended as a country parameter. For example, "gb"
		// gives prefix + id + suffix + "&country=gb".
		final String selectedNation = AppContext.getInstance()
				.getSelectedNation();

		String encodedString = Logger.urlencode(lookup);

		final String url;
		if (selectedNation == null) {
			url = String.format("%s%s%s", new Object[] {
					AppContext.getInstance().getSignalConfig()
							.getSongListPrefix(), encodedString,
					AppContext.getInstance().getSignalConfig()
							.getSongListSuffix() });
		} else {
			url = String.format("%s%s%s&country=%s", new Object[] {
					AppContext.getInstance().getSignalConfig()
							.getSongListPrefix(), encodedString,
					AppContext.getInstance().getSignalConfig()
							.getSongListSuffix(), selectedNation });
		}
		mode = MODE_LOOKUP_TRACKS;

		fetch(url);
	}
	
	/**
	 * Uses the album-list prefix and suffix. The reply is parsed by parseAlbumLookup, which skips
	 * the first record.
	 */
	public final void lookupAlbums(final String albumId) {
		final String encodedString = Logger.urlencode(albumId);
		final String url = String.format("%s%s%s", new Object[] {
				AppContext.getInstance().getSignalConfig()
						.getAlbumListPrefix(), encodedString,
				AppContext.getInstance().getSignalConfig()
						.getAlbumListSuffix() });
		mode = MODE_LOOKUP_ALBUMS;

		fetch(url);
	}
	
	/**
	 * Builds the same URL as lookupTracks does when no nation is selected, but sets a different
	 * mode; the two parsers read the same fields.
	 */
	public final void lookupSongs(final String collectionId) {
		final String encodedString = Logger.urlencode(collectionId);
		final String url = String.format("%s%s%s", new Object[] {
				AppContext.getInstance().getSignalConfig().getSongListPrefix(),
				encodedString,
				AppContext.getInstance().getSignalConfig().getSongListSuffix() });
		mode = MODE_LOOKUP_SONGS;

		fetch(url);
	}
	
	/**
	 * Follows the searchSongs URL layout with the ParseListArtistSearch section and a fixed "us"
	 * country.
	 */
	public final void searchArtists(String search) {
		final String url = String.format("%s%s%s%s%s", new Object[] {
				getUrlPart("UrlPart1", "ParseListArtistSearch"),
				Logger.urlencode(search),
				getUrlPart("UrlPart2", "ParseListArtistSearch"), "us",
				getUrlPart("UrlPart3", "ParseListArtistSearch") });
		mode = MODE_ARTIST_SEARCH;

		fetch(url);
	}
	
	/**
	 * Same layout as searchSongs with the ParseListAlbumSearch section. The pieces go to
	 * String.format as varargs.
	 */
	public final void searchAlbums(String albumQuery) {
		final String url = String.format("%s%s%s%s%s", getUrlPart("UrlPart1",
				"ParseListAlbumSearch"), Logger.urlencode(albumQuery),
				getUrlPart("UrlPart2", "ParseListAlbumSearch"), "us",
				getUrlPart("UrlPart3", "ParseListAlbumSearch"));
		mode = MODE_ALBUM_SEARCH;

		fetch(url);
	}
	
	// Utility functions
	private static String getUrlPart(String partName, String sectionName) {
		// A missing section or part is logged and yields "", so the URL is still built and fetched
		// from the remaining pieces.
		String part = "";
		try {
			part = AppContext.getInstance().getSignalConfig()
					.getEntry(sectionName).b(partName).a();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return part;
	}
	
	private static String getJsonString(JSONObject jsonObject, String key) {
		// A missing key yields "" rather than throwing, which keeps one absent optional field from
		// aborting the parse.
		String value = "";
		try {
			value = jsonObject.getString(key);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return value;
	}
}
