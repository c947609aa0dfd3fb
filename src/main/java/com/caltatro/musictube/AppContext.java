package com.caltatro.musictube;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;

import app.codec.ByteReader;
import app.codec.ByteWriter;
import app.codec.DownloadListener;
import app.codec.FileUtil;
import app.codec.Logger;
import app.oauth.AuthFlow;
import app.oauth.OAuthParams;

import com.caltatro.musictube.data.AdConfig;
import com.caltatro.musictube.data.DeveloperKeys;
import com.caltatro.musictube.data.KeyValuePair;
import com.caltatro.musictube.data.SavedSettings;
import com.caltatro.musictube.data.SearchCategory;
import com.caltatro.musictube.data.SignalKeys;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.data.TrackSource;
import com.caltatro.musictube.data.VersionConfig;
import com.caltatro.musictube.download.DownloadManager;
import com.caltatro.musictube.views.PlaylistLiteAdapter;
import com.google.api.client.auth.oauth2.Credential;
import com.google.gdata.client.youtube.YouTubeService;
import com.google.gdata.data.youtube.VideoEntry;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import plist.com.longevitysoft.android.b.a.a.PlistParser;
import plist.com.longevitysoft.android.b.a.a.PlistString;
import plist.com.longevitysoft.android.b.a.a.a_2;
import plist.com.longevitysoft.android.b.a.a.e;

/**
 * State of the running app: remote configuration, the lists shown in the tabs, local playlists,
 * history, the play queue and the options. Files live in AppConfig.dataPath; plist keys are the
 * names of the Java fields they fill.
 */
public final class AppContext {
	static AppContext instance;
	/**
	 * 160 is the baseline density, where dp and px are equal. At 240, dpToPx(10) gives 15.
	 */
	static float densityDpi = 160;
	public static boolean showCollections = true;
	/**
	 * Display name and nation code alternate, so the constructor steps by 2.
	 */
	static final String[] NATIONS = { "Australia", "au", "Brazil", "br", "Canada", "ca", "France", "fr",
			"Germany", "de", "India", "in", "Japan", "jp", "Mexico", "mx", "United Kingdom", "gb",
			"United States", "us", "Vietnam", "vn" };

	public MainActivity mainActivity;
	public long startTime;

	public VersionConfig versionConfig = new VersionConfig();
	public AdConfig adConfig = new AdConfig();
	public DeveloperKeys developerKeys = new DeveloperKeys();
	/**
	 * An empty dict instead of null lets getSignalConfig be used before signal.plist is read.
	 */
	SignalKeys signalConfig = new SignalKeys(parse("<plist><dict/></plist>"));
	public boolean appUpdateAvailable;
	public int houseAdIndex;
	public boolean subscribed;

	Vector<KeyValuePair> nations = new Vector<KeyValuePair>();
	String selectedNation;
	/** Push registration id, sent as the device id of the statistics. */
	public String registrationId;
	public TrackSource topPlaylist = new TrackSource(0, "Top 100");
	public Vector<SearchCategory> categories = new Vector<SearchCategory>();
	SearchCategory currentCategory;
	public TrackSource genrePlaylist = new TrackSource(0, null);
	public Vector<SearchCategory> collections = new Vector<SearchCategory>();
	public TrackSource collectionPlaylist = new TrackSource(0, null);
	public String currentCollectionFile;
	/** A fetch of the top list, categories, genre songs or collections is running. */
	public boolean loadingTop, loadingCategories, loadingGenre, loadingCollections;

	Vector<TrackSource> playlists = new Vector<TrackSource>();
	TrackSource downloads = new TrackSource(2, "Downloads");
	TrackSource history = new TrackSource(1, "History");
	TrackSource currentPlaylist;
	public TrackSource activePlaylist;
	UsageStatistics stats;

	Track currentSong, lastSong;
	VideoEntry currentVideo;
	Vector<Track> playQueue = new Vector<Track>();
	Random random = new Random();
	Runnable pendingRefresh;
	public Object currentMediaInfo;
	/** 0 off, 1 repeat one, 2 repeat all. */
	public int repeatMode;
	/** The repeat mode the repeat menu item switches to, and its title. */
	public int nextRepeatMode;
	public String nextRepeatModeTitle;
	public boolean shuffle, autoPlay, backgroundPlay;
	/** Lyric state: 0 none, 1 fetching, 2 shown. */
	public int lyricState;
	/** Quality label of the playing clip, e.g. "720". */
	public String quality = "";

	public DownloadManager downloadManager;
	/** Debug mode, set by a "debug" file in the storage folder. */
	public boolean debugMode;

	public SavedSettings accountSettings = new SavedSettings();
	public boolean oauthReady, autoRefresh;
	AuthFlow oauthSession;
	YouTubeService youTubeService, authService;

	/** The app is opening a screen of its own, so leaving the activity is not the user leaving. */
	public boolean openingOwnScreen;
	public boolean userLeft;
	public long rateLimitStart;
	/** Pause the player when leaving for an in-app screen. */
	public boolean pausePlayerOnLeave;
	/** Resume the player on return. */
	public boolean resumePlayerOnReturn;
	/** Videos played since the last interstitial, and the time of that interstitial. */
	public int videosSinceInterstitial;
	public long lastInterstitialTime;
	public int launchCount, updateCheckCount, seenVersion;
	public AlertDialog nationDialog;

	public AppContext(MainActivity activity) {
		instance = this;
		mainActivity = activity;
		startTime = System.currentTimeMillis();
		for (int i = 0; i < NATIONS.length; i += 2) {
			nations.add(new KeyValuePair(NATIONS[i], NATIONS[i + 1]));
		}
		// The flag makes findPlaylistByName and the add-to-playlist dialog skip this list.
		downloads.isDownloads = true;
	}

	public static AppContext getInstance() {
		return instance;
	}

	public final void initialize() {
		try {
			// Folders are made before any file is read or written; makeDirs ignores a null folder.
			for (String dir : new String[] { AppConfig.dataPath, AppConfig.cacheDir, AppConfig.top100Path,
					AppConfig.categoriesPath, AppConfig.downloadDir }) {
				FileUtil.makeDirs(dir);
			}
			loadOptions();
			// The count is raised after loadOptions restores it, and saveOptions writes it back
			// below.
			launchCount++;
			// The nation is chosen only when none is saved: the device country if it is listed,
			// else "us".
			if (selectedNation == null) {
				selectedNation = "us";
				String country = Locale.getDefault().getCountry().toLowerCase(Locale.US);
				for (KeyValuePair nation : nations) {
					if (nation.value.equals(country)) selectedNation = nation.value;
				}
			}
			saveOptions();
			// A missing file gives null text, which fails to parse, so the defaults stay.
			loadVersionConfig(readText("version.plist"), false);
			loadSignal(readText("signal.plist"), false);
			loadDeveloperKeys(readText("developerKey.plist"), false);
			loadAdConfig(readPlist(AppConfig.dataPath, "adVersion.plist"));
			loadNationLists();
			ByteReader reader = FileUtil.readFile(AppConfig.dataPath, "history");
			// 3001 is the format tag; any other value leaves the history empty.
			if (reader != null && reader.readInt() == 3001) readTracks(reader, history.tracks);
			loadPlaylists();
			downloadManager = new DownloadManager(mainActivity);
			// The download list shares the manager's own entry vector.
			downloads.tracks = downloadManager.getEntries();
			accountSettings.load();
			try {
				AuthFlow flow = new AuthFlow(new OAuthParams(developerKeys.clientId, developerKeys.clientSecret,
						developerKeys.scope));
				Credential credential = flow.loadCredential();
				// The session is set only when there is a stored access token; a stored refresh
				// token alone leaves the app signed out.
				if (credential != null && credential.getAccessToken() != null) setOauthSession(flow);
			} catch (Throwable t) {
			}
			stats = new UsageStatistics();
			subscribed = MainActivity.isTesterMode();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/** Saves and stops downloads; the instance stays, services still use it. */
	public final void destroy() {
		saveOptions();
		saveHistory();
		savePlaylists();
		if (downloadManager != null) downloadManager.stopAll();
	}

	public static void setBaseDensity(float dpi) {
		densityDpi = dpi;
	}

	public static int dpToPx(int dp) {
		return (int) (dp * densityDpi / 160f + 0.5f);
	}

	public static int pxToDp(int px) {
		return (int) (px * 160f / densityDpi);
	}

	public static long getFreeStorageMb() {
		return AppConfig.externalPath == null ? 0 : new File(AppConfig.externalPath).getUsableSpace() / (1024 * 1024);
	}

	// Options

	public final void saveOptions() {
		ByteWriter writer = new ByteWriter(256);
		// Tag 1 and this field order must match loadOptions. New fields go at the end of both.
		writer.writeInt(1);
		writer.writeInt(repeatMode);
		writer.writeBoolean(shuffle);
		writer.writeBoolean(autoPlay);
		writer.writeBoolean(backgroundPlay);
		writer.writeInt(seenVersion);
		writer.writeInt(updateCheckCount);
		writer.writeInt(launchCount);
		writer.writeInt(videosSinceInterstitial);
		// Stored as whole seconds in an int; loadOptions multiplies by 1000L. For example,
		// 1700000000123 ms is read back as 1700000000000.
		writer.writeInt((int) (lastInterstitialTime / 1000));
		writer.writeString(selectedNation);
		FileUtil.writeFile(writer, AppConfig.dataPath, "options");
	}

	public final void loadOptions() {
		ByteReader reader = FileUtil.readFile(AppConfig.dataPath, "options");
		// A missing file or other tag leaves every field as it is.
		if (reader != null && reader.readInt() == 1) {
			repeatMode = reader.readInt();
			shuffle = reader.readBoolean();
			autoPlay = reader.readBoolean();
			backgroundPlay = reader.readBoolean();
			seenVersion = reader.readInt();
			updateCheckCount = reader.readInt();
			launchCount = reader.readInt();
			videosSinceInterstitial = reader.readInt();
			lastInterstitialTime = reader.readInt() * 1000L;
			String nation = reader.readString();
			// UpdateChecker compares the nation by identity, so an equal one is not replaced.
			if (nation != null && nation.length() > 0 && !nation.equals(selectedNation)) selectedNation = nation;
		}
	}

	public final boolean hasUserLeft() {
		return userLeft;
	}

	// Remote configuration

	public final VersionConfig getVersionConfig() {
		return versionConfig;
	}

	/** Keeps the old configuration and returns false when the text is not a plist. */
	public final boolean loadVersionConfig(String text, boolean save) {
		e dict = parse(text);
		if (dict == null) return false;
		versionConfig = fill(new VersionConfig(), dict);
		try {
			// If the package lookup fails, the previous flag stays.
			appUpdateAvailable = versionConfig.latestVersion > mainActivity.getPackageManager()
					.getPackageInfo(mainActivity.getPackageName(), 0).versionCode;
		} catch (Throwable t) {
		}
		// The text is saved only after it parses, so a bad download never replaces the stored
		// copy.
		if (save) writeText(text, "version.plist");
		return true;
	}

	public final boolean loadSignal(String text, boolean save) {
		e dict = parse(text);
		if (dict == null) return false;
		signalConfig = new SignalKeys(dict);
		if (save) writeText(text, "signal.plist");
		return true;
	}

	public final SignalKeys getSignalConfig() {
		return signalConfig;
	}

	public final boolean loadDeveloperKeys(String text, boolean save) {
		e dict = parse(text);
		if (dict == null) return false;
		developerKeys = fill(new DeveloperKeys(), dict);
		if (save) writeText(text, "developerKey.plist");
		return true;
	}

	public final void saveAdVersion(byte[] data, int offset, int length) {
		// The file is written only when the data parses into a config.
		if (loadAdConfig(parse(data, offset, length))) writeBytes(data, offset, length, AppConfig.dataPath, "adVersion.plist");
	}

	final boolean loadAdConfig(e dict) {
		if (dict == null) return false;
		AdConfig config = fill(new AdConfig(), dict);
		readStrings(dict.d("adNetworks"), config.adNetworks);
		readStrings(dict.d("bannerNetworks"), config.bannerNetworks);
		a_2 ads = dict.d("exitAds");
		for (int i = 0; ads != null && i < ads.size(); i++) {
			if (ads.a(i) instanceof e) config.exitAds.add(fill(new AdConfig.HouseAd(), (e) ads.a(i)));
		}
		ByteReader reader = FileUtil.readFile(AppConfig.dataPath, "houseAds");
		// Stored states are matched to ads by position. Extra stored entries are ignored, and ads
		// past the stored count keep their defaults.
		for (int i = 0, n = reader == null ? 0 : reader.readInt(); i < n && i < config.exitAds.size(); i++) {
			config.exitAds.elementAt(i).shown = reader.readBoolean();
			config.exitAds.elementAt(i).clicks = reader.readInt();
		}
		adConfig = config;
		return true;
	}

	public final void saveHouseAds() {
		ByteWriter writer = new ByteWriter(256);
		// The count and the ads' order are what loadAdConfig reads back by index.
		writer.writeInt(adConfig.exitAds.size());
		for (AdConfig.HouseAd ad : adConfig.exitAds) {
			writer.writeBoolean(ad.shown);
			writer.writeInt(ad.clicks);
		}
		FileUtil.writeFile(writer, AppConfig.dataPath, "houseAds");
	}

	public static void saveCode(byte[] data, int offset, int length) {
		writeBytes(data, offset, length, AppConfig.dataPath, "code.txt");
	}

	public final YouTubeService getYouTubeService() {
		// Built on first use; refreshYouTubeService drops it, so the next call picks up the
		// current key.
		if (youTubeService == null) youTubeService = new YouTubeService("MusicTube", developerKeys.primaryKey);
		return youTubeService;
	}

	/** Null while not signed in. */
	public final YouTubeService getAuthenticatedYouTubeService() {
		// A failed build leaves the service null, so it is tried again on the next call.
		if (authService == null && oauthSession != null) {
			try {
				YouTubeService service = new YouTubeService("MusicTube", developerKeys.primaryKey);
				service.setOAuth2Credentials(oauthSession.loadCredential());
				authService = service;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return authService;
	}

	public final void refreshYouTubeService() {
		youTubeService = null;
		authService = null;
	}

	public final void setOauthSession(AuthFlow flow) {
		oauthSession = flow;
		oauthReady = true;
		// Dropped so that the next request builds a service with the new flow's credential.
		authService = null;
	}

	public final AuthFlow getOauthSession() {
		return oauthSession;
	}

	public final void signOut() {
		// clearCredential saves the cleared tokens first. The load below then picks them up before
		// the reset.
		if (oauthSession != null) oauthSession.clearCredential();
		oauthSession = null;
		oauthReady = false;
		authService = null;
		accountSettings.load();
		accountSettings.reset();
		accountSettings.save();
	}

	// Nations, top list, categories, genres and collections

	public final Vector<KeyValuePair> getNations() {
		return nations;
	}

	/** The nation's bundled flag, assets/flags/<code>.png (plain one-colour placeholders); null if none. */
	public final Bitmap getNationIcon(String value) {
		try {
			return BitmapFactory.decodeStream(mainActivity.getAssets().open("flags/" + value + ".png"));
		} catch (Throwable e) {
			return null;
		}
	}

	public final String getSelectedNation() {
		return selectedNation;
	}

	public final void selectNation(String value) {
		selectedNation = value;
		saveOptions();
		loadNationLists();
	}

	final void loadNationLists() {
		// Cleared first because readTracks leaves the list unchanged when no file is found.
		// Without this, the previous nation's songs would stay.
		topPlaylist.tracks.removeAllElements();
		readTracks(readPlist(topDir(), selectedNation + ".plist"), topPlaylist.tracks);
		categories.removeAllElements();
		loadCategories();
		collections.removeAllElements();
		readCategories(readPlist(collectionDir(), "collections.plist"), "collections", collections);
	}

	public final TrackSource getTopPlaylist() {
		return topPlaylist;
	}

	public final boolean saveTopList(byte[] data, int offset, int length) {
		// readTracks replaces the list only on valid data, and the file is written only then.
		if (!readTracks(parse(data, offset, length), topPlaylist.tracks)) return false;
		writeBytes(data, offset, length, topDir(), selectedNation + ".plist");
		return true;
	}

	/** True when no list of the current nation and top100Version is stored. */
	public final boolean needsTopListRefresh() {
		// Also true when the list is in memory but its file is gone.
		return topPlaylist.tracks.size() == 0 || !FileUtil.fileExists(topDir(), selectedNation + ".plist");
	}

	public final Vector<SearchCategory> getCategories() {
		return categories;
	}

	public final void loadCategories() {
		readCategories(readPlist(categoryDir(), "categories.plist"), "categories", categories);
	}

	public final boolean saveCategories(byte[] data, int offset, int length) {
		if (!readCategories(parse(data, offset, length), "categories", categories)) return false;
		writeBytes(data, offset, length, categoryDir(), "categories.plist");
		return true;
	}

	public final boolean needsCategoriesRefresh() {
		return categories.size() == 0 || !FileUtil.fileExists(categoryDir(), "categories.plist");
	}

	public final SearchCategory getCurrentCategory() {
		return currentCategory;
	}

	public final void selectCategory(SearchCategory category) {
		currentCategory = category;
		genrePlaylist.tracks.removeAllElements();
		// Cleared first so a missing genre file leaves an empty list, not the previous genre's
		// songs.
		readTracks(readPlist(categoryDir(), genreFile()), genrePlaylist.tracks);
	}

	public final TrackSource getGenrePlaylist() {
		return genrePlaylist;
	}

	public final boolean saveGenreList(byte[] data, int offset, int length) {
		if (!readTracks(parse(data, offset, length), genrePlaylist.tracks)) return false;
		writeBytes(data, offset, length, categoryDir(), genreFile());
		return true;
	}

	public final boolean needsGenreRefresh() {
		return genrePlaylist.tracks.size() == 0 || !FileUtil.fileExists(categoryDir(), genreFile());
	}

	public final void setGenreSongs(Vector<Track> tracks) {
		// A copy, so later changes to the caller's vector do not reach the playlist.
		genrePlaylist.tracks = tracks == null ? new Vector<Track>() : new Vector<Track>(tracks);
	}

	public final String getCollectionsUrl() {
		return "http://content.example/CategoriesMusic_" + versionConfig.categoriesVersion + "/" + selectedNation
				+ "/collections.plist";
	}

	public final String getCollectionUrl(String encodedLabel) {
		return "http://content.example/CategoriesMusic_" + versionConfig.categoriesVersion + "/" + selectedNation
				+ "/collections/" + encodedLabel + ".plist";
	}

	public final boolean loadCollections(byte[] data, int offset, int length, boolean save) {
		if (!readCategories(parse(data, offset, length), "collections", collections)) return false;
		if (save) writeBytes(data, offset, length, collectionDir(), "collections.plist");
		return true;
	}

	public final boolean loadCollectionSongs(byte[] data, int offset, int length, boolean save) {
		if (!readTracks(parse(data, offset, length), collectionPlaylist.tracks)) return false;
		if (save) writeBytes(data, offset, length, collectionDir(), encode(currentCollectionFile + ".plist"));
		return true;
	}

	public final boolean loadCollectionFile(String label) {
		return readTracks(readPlist(collectionDir(), encode(label + ".plist")), collectionPlaylist.tracks)
				&& collectionPlaylist.tracks.size() > 0;
	}

	public static void deleteCollectionFiles() {
		FileUtil.deleteAll(sub(AppConfig.categoriesPath, "collections"));
	}

	final String topDir() {
		// One folder per top100Version, so a new version ignores older lists. For example, version
		// 7 and nation us give top100Path/7/us.plist.
		return sub(AppConfig.top100Path, "" + versionConfig.top100Version);
	}

	final String categoryDir() {
		// For example, categoriesVersion 3 and nation us give categoriesPath/3/us.
		return sub(AppConfig.categoriesPath, versionConfig.categoriesVersion + "/" + selectedNation);
	}

	final String collectionDir() {
		return sub(AppConfig.categoriesPath, "collections/" + selectedNation);
	}

	final String genreFile() {
		// With no category selected, the name is ".plist".
		return encode((currentCategory == null ? "" : currentCategory.title) + ".plist");
	}

	// Local playlists and history

	public final Vector<TrackSource> getPlaylists() {
		return playlists;
	}

	/** Adds the playlist and returns null, or returns the playlist of that name without adding. */
	public final TrackSource addPlaylist(TrackSource playlist) {
		TrackSource existing = findPlaylistByName(playlist.sourceName);
		if (existing == null) playlists.add(playlist);
		return existing;
	}

	public final void removePlaylist(TrackSource playlist) {
		playlists.remove(playlist);
	}

	public final TrackSource findPlaylistByName(String name) {
		for (TrackSource playlist : playlists) {
			if (!playlist.isDownloads && playlist.sourceName != null && playlist.sourceName.equals(name)) return playlist;
		}
		return null;
	}

	/** Moves the playlist to the first place after the download list. */
	public final void movePlaylistToTop(TrackSource playlist) {
		// The download list goes to index 0; any other list goes to index 1, just behind it.
		if (playlists.remove(playlist)) playlists.insertElementAt(playlist, playlist.isDownloads ? 0 : 1);
	}

	final void loadPlaylists() {
		// The download list is always index 0. savePlaylists skips it and loadPlaylists adds it
		// back.
		playlists.add(downloads);
		ByteReader reader = FileUtil.readFile(AppConfig.dataPath, "playlists");
		if (reader != null && reader.readInt() == 3001) {
			// Each entry is name, search type and tracks, in the order savePlaylists writes them.
			for (int i = 0, n = reader.readInt(); i < n; i++) {
				String name = reader.readString();
				TrackSource playlist = new TrackSource(reader.readInt(), name);
				readTracks(reader, playlist.tracks);
				playlists.add(playlist);
			}
		}
	}

	public final void savePlaylists() {
		ByteWriter writer = new ByteWriter(4096);
		writer.writeInt(3001);
		// The count leaves out the download list at index 0.
		writer.writeInt(playlists.size() - 1);
		for (int i = 1; i < playlists.size(); i++) {
			writer.writeString(playlists.elementAt(i).sourceName);
			writer.writeInt(playlists.elementAt(i).searchType);
			writeTracks(writer, playlists.elementAt(i).tracks);
		}
		FileUtil.writeFile(writer, AppConfig.dataPath, "playlists");
	}

	/** Plist keys: sourceName and tracks (array of dicts keyed by Track field names). */
	public final TrackSource parsePlaylist(byte[] data, int length) {
		e dict = parse(data, 0, length);
		TrackSource playlist = new TrackSource(2, null);
		// Null when sourceName or the tracks array is missing.
		if (dict == null || dict.b("sourceName") == null || !readTracks(dict, playlist.tracks)) return null;
		playlist.sourceName = dict.b("sourceName").a();
		return playlist;
	}

	/** Asks a name; the new playlist is passed as the data of event 1401. */
	public final void showNewPlaylistDialog(final Context context, final DownloadListener listener) {
		final EditText input = new EditText(context);
		new AlertDialog.Builder(context).setTitle("New Playlist").setView(input)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = input.getText().toString().trim();
						if (name.length() == 0) {
							mainActivity.showAlert("Warning", "Invalid name!");
						} else if (findPlaylistByName(name) != null) {
							mainActivity.showAlert("Warning", "A Playlist with name \"" + name + "\" is already existence.");
						} else {
							TrackSource playlist = new TrackSource(2, name);
							addPlaylist(playlist);
							savePlaylists();
							listener.onEvent(null, 1401, 0, playlist);
						}
					}
				}).setNegativeButton("Cancel", null).show();
	}

	/** Lists the local playlists other than the download list and target. */
	public final void showAddToPlaylistDialog(final Context context, final Track track, TrackSource target) {
		final Vector<TrackSource> choices = new Vector<TrackSource>();
		for (TrackSource playlist : playlists) {
			if (!playlist.isDownloads && playlist != target) choices.add(playlist);
		}
		new AlertDialog.Builder(context).setTitle("Add to Playlist")
				.setAdapter(new PlaylistLiteAdapter(context, choices), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A click beyond the listed playlists does nothing.
						if (which < choices.size()) addToPlaylist(choices.elementAt(which), track);
					}
				}).setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showNewPlaylistDialog(context, new DownloadListener() {
							@Override
							public void onEvent(Object sender, int event, int arg, Object data) {
								// The listener fires only after a playlist was created, so data is
								// that playlist.
								addToPlaylist((TrackSource) data, track);
							}
						});
					}
				}).setNegativeButton("Cancel", null).show();
	}

	final void addToPlaylist(TrackSource playlist, Track track) {
		playlist.addTrack(track);
		savePlaylists();
		mainActivity.showToast("Added to " + playlist.sourceName);
	}

	public final TrackSource getCurrentPlaylist() {
		return currentPlaylist;
	}

	public final void setCurrentPlaylist(TrackSource playlist) {
		currentPlaylist = playlist;
	}

	public final void moveSongToTop(Track track) {
		// Saved only when the track was found in the list.
		if (currentPlaylist != null && currentPlaylist.tracks.remove(track)) {
			currentPlaylist.tracks.insertElementAt(track, 0);
			savePlaylists();
		}
	}

	public final void removeSongFromCurrentPlaylist(Track track) {
		// Not saved here; the change lasts only until the next savePlaylists.
		if (currentPlaylist != null) currentPlaylist.tracks.remove(track);
	}

	public final TrackSource getHistoryPlaylist() {
		return history;
	}

	/** Puts the track first, drops older plays of it and keeps 100 tracks. */
	public final void addToHistory(Track track) {
		if (track == null) return;
		Vector<Track> tracks = history.tracks;
		// Walks backwards so that removals do not shift entries not yet checked.
		for (int i = tracks.size() - 1; i >= 0; i--) {
			Track old = tracks.elementAt(i);
			// An entry matches when it is the same object or has the same non-null trackId.
			if (old == track || track.trackId != null && track.trackId.equals(old.trackId)) tracks.removeElementAt(i);
		}
		tracks.insertElementAt(track, 0);
		// setSize drops the oldest entries from the tail.
		if (tracks.size() > 100) tracks.setSize(100);
		saveHistory();
	}

	public final void clearHistory() {
		history.tracks.removeAllElements();
		saveHistory();
	}

	public final void saveHistory() {
		ByteWriter writer = new ByteWriter(4096);
		writer.writeInt(3001);
		writeTracks(writer, history.tracks);
		FileUtil.writeFile(writer, AppConfig.dataPath, "history");
	}

	public final void recordPlayStats(Track track) {
		if (stats == null || track == null) return;
		UsageStatistics.Entry entry = null;
		for (UsageStatistics.Entry old : stats.history) {
			// With several matches the last one wins; only that entry is counted.
			if (old.id != null && old.id.equals(track.trackId)) entry = old;
		}
		if (entry == null) {
			entry = stats.new Entry();
			entry.id = track.trackId;
			entry.title = track.title;
			stats.history.add(entry);
		}
		entry.count++;
		// Sorted before saving, so the saved order follows play counts.
		UsageStatistics.sortByCount(stats.history);
		stats.save();
		stats.syncFavorites();
	}

	// Playback

	public final Track getCurrentSong() {
		return currentSong;
	}

	public final void setCurrentSong(Track track) {
		currentSong = track;
		// lastSong keeps the last non-null song after the current one is cleared.
		if (track != null) lastSong = track;
	}

	public final Track getLastSong() {
		return lastSong;
	}

	public final String getCurrentSongId() {
		return currentSong == null ? "" : resolveId(currentSong.trackId);
	}

	public final VideoEntry getCurrentVideo() {
		return currentVideo;
	}

	public final void setCurrentVideo(VideoEntry video) {
		currentVideo = video;
	}

	/** The queue of a history list is copied, since playing reorders the history. */
	public final void setPlaySource(Vector<Track> tracks, TrackSource source, boolean isHistory) {
		// Any other list is shared, so edits to it change the queue.
		playQueue = isHistory ? new Vector<Track>(tracks) : tracks;
	}

	public final Track advanceSong(boolean forward) {
		return advanceSong(forward, false);
	}

	/** At the end of the queue wraps only in repeat-all mode or for a user's step; else null. */
	public final Track advanceSong(boolean forward, boolean userAction) {
		int i = nextIndex(forward, repeatMode == 2 || userAction);
		return i < 0 ? null : playQueue.elementAt(i);
	}

	public final boolean hasNextSong() {
		return nextIndex(true, repeatMode == 2) >= 0;
	}

	final int nextIndex(boolean forward, boolean wrap) {
		Vector<Track> queue = playQueue;
		int n = queue.size();
		// A song no longer in the queue falls back to its stored index. With no song, i is -1, so
		// a forward step starts at 0.
		int i = queue.indexOf(currentSong);
		if (i < 0 && currentSong != null) i = currentSong.index;
		// Shuffle ignores direction and wrap and picks any other non-null entry. It gives -1 only
		// when there is none, so hasNextSong is true while others exist.
		if (shuffle) {
			Vector<Integer> others = new Vector<Integer>();
			for (int k = 0; k < n; k++) {
				if (queue.elementAt(k) != null && queue.elementAt(k) != currentSong) others.add(k);
			}
			return others.isEmpty() ? -1 : others.elementAt(random.nextInt(others.size()));
		}
		// At most n steps, so a queue of nulls or only the current song ends with -1.
		for (int k = 0; k < n; k++) {
			i += forward ? 1 : -1;
			if (i < 0 || i >= n) {
				if (!wrap) return -1;
				// For example, with n = 5, stepping to 5 wraps to 0 and stepping to -1 wraps to 4.
				i = (i + n) % n;
			}
			if (queue.elementAt(i) != null && queue.elementAt(i) != currentSong) return i;
		}
		return -1;
	}

	public final void toggleShuffle() {
		shuffle = !shuffle;
	}

	public final void setQuality(String quality) {
		this.quality = quality;
	}

	/** Index of the current quality label in the track's tags, else 0. */
	public final int pickBestQualityIndex(Track track) {
		int i = track.tags == null ? -1 : track.tags.indexOf(quality);
		return i < 0 ? 0 : i;
	}

	public final String buildVideoUrl(Track track) {
		// The pattern comes from the signal config with %s for the id; the watch URL is used when
		// the key is absent.
		return String.format(signalConfig.getStringOr(SignalKeys.videoUrl1, "https://www.youtube.com/watch?v=%s"),
				resolveId(track.trackId));
	}

	/** The bare video id of an id, feed id or watch URL; "" for null. */
	public final String resolveId(String id) {
		if (id == null) return "";
		int i = id.lastIndexOf("v=");
		if (i >= 0) id = id.substring(i + 2);
		for (char c : "&?#".toCharArray()) {
			if (id.indexOf(c) >= 0) id = id.substring(0, id.indexOf(c));
		}
		return id.substring(Math.max(id.lastIndexOf(':'), id.lastIndexOf('/')) + 1);
	}

	/** The current song when it has the same id, else the track itself. */
	public final Track resolveSong(Track track) {
		Track current = currentSong;
		return current != null && track.trackId != null && track.trackId.equals(current.trackId) ? current : track;
	}

	public final Object getPendingRefresh() {
		return pendingRefresh;
	}

	public final void applyPendingRefresh() {
		Runnable refresh = pendingRefresh;
		// Cleared before running, so a refresh that sets a new one is not wiped.
		pendingRefresh = null;
		if (refresh != null) refresh.run();
	}

	// Downloads

	public final void startDownload(Track track) {
		downloadManager.request(track);
	}

	public final void resumeDownload(Track track) {
		// Download entries are found by bare video id; a track with no entry is requested anew.
		Track entry = downloadManager.findByPath(resolveId(track.trackId));
		if (entry != null) {
			downloadManager.restart(entry);
		} else {
			downloadManager.request(track);
		}
	}

	/** Pauses the download, as the menu item titled "Pause download" says. */
	public final void pauseDownload(Track track) {
		downloadManager.pause(track);
	}

	public final void stopDownload(Track track) {
		downloadManager.cancel(track);
		downloadManager.deleteEntry(track);
	}

	public final void clearThumbCache() {
		FileUtil.deleteAll(AppConfig.cacheDir);
	}

	/** The thumbnail cache is only ever cleared as a whole (clearThumbCache), so no file is tracked. */
	public final void addCachedImage(String name) {
	}

	// Files and plists

	static String sub(String dir, String name) {
		// A null folder stays null, so FileUtil skips the read or write.
		return dir == null ? null : dir + "/" + name;
	}

	static String encode(String name) {
		try {
			// Labels become single file names: "Rock/Pop.plist" gives "Rock%2FPop.plist", so no
			// subfolder is formed.
			return URLEncoder.encode(name, "UTF-8");
		} catch (Throwable t) {
			return name;
		}
	}

	static void writeBytes(byte[] data, int offset, int length, String dir, String name) {
		// FileUtil.writeFile writes from index 0, so the slice is copied first.
		FileUtil.writeFile(Arrays.copyOfRange(data, offset, offset + length), length, dir, name);
	}

	static void writeText(String text, String name) {
		try {
			byte[] data = text.getBytes("UTF-8");
			FileUtil.writeFile(data, data.length, AppConfig.dataPath, name);
		} catch (Throwable t) {
		}
	}

	static String readText(String name) {
		ByteReader reader = FileUtil.readFile(AppConfig.dataPath, name);
		try {
			// A missing file gives a null reader, and the resulting exception returns null.
			return new String(reader.getBuffer(), 0, reader.size(), "UTF-8");
		} catch (Throwable t) {
			return null;
		}
	}

	static e readPlist(String dir, String name) {
		ByteReader reader = FileUtil.readFile(dir, name);
		return reader == null ? null : PlistParser.parse(reader.getBuffer(), reader.size());
	}

	static e parse(byte[] data, int offset, int length) {
		try {
			// The parser takes an array and a length, not an offset, so the slice is copied to
			// start at 0.
			return PlistParser.parse(Arrays.copyOfRange(data, offset, offset + length), length);
		} catch (Throwable t) {
			return null;
		}
	}

	static e parse(String text) {
		try {
			byte[] data = text.getBytes("UTF-8");
			return PlistParser.parse(data, data.length);
		} catch (Throwable t) {
			return null;
		}
	}

	/** Sets each public String, int, long or boolean field whose name is a key of the dict. */
	static <T> T fill(T object, e dict) {
		// getFields covers public fields only, inherited ones included. Fields of other types are
		// skipped.
		for (Field field : object.getClass().getFields()) {
			PlistString value = dict == null ? null : dict.b(field.getName());
			if (value == null) continue;
			// Trimmed text is used for numbers and booleans; strings are set as they are.
			String text = value.a().trim();
			try {
				Class<?> type = field.getType();
				// A number that fails to parse is skipped, and the field keeps its value.
				if (type == String.class) field.set(object, value.a());
				else if (type == int.class) field.setInt(object, Integer.parseInt(text));
				else if (type == long.class) field.setLong(object, Long.parseLong(text));
				else if (type == boolean.class) field.setBoolean(object, text.equals("true") || text.equals("1"));
			} catch (Throwable t) {
			}
		}
		return object;
	}

	/** Fills the list from the array "tracks" of the dict; false, list unchanged, if there is none. */
	static boolean readTracks(e dict, Vector<Track> tracks) {
		a_2 items = dict == null ? null : dict.d("tracks");
		if (items == null) return false;
		tracks.removeAllElements();
		for (int i = 0; i < items.size(); i++) {
			if (items.a(i) instanceof e) tracks.add(fill(new Track(), (e) items.a(i)));
		}
		// artistId is set to the bare id of trackId for every track read.
		for (Track track : tracks) track.artistId = getInstance().resolveId(track.trackId);
		return true;
	}

	static boolean readCategories(e dict, String key, Vector<SearchCategory> categories) {
		a_2 items = dict == null ? null : dict.d(key);
		if (items == null) return false;
		categories.removeAllElements();
		for (int i = 0; i < items.size(); i++) {
			if (!(items.a(i) instanceof e)) continue;
			e item = (e) items.a(i);
			PlistString type = item.b("type");
			// An item without "type" gets type 0.
			categories.add(fill(new SearchCategory(type == null ? 0 : Logger.parseInt(type.a().trim())), item));
		}
		return true;
	}

	static void readStrings(a_2 items, Vector<String> strings) {
		for (int i = 0; items != null && i < items.size(); i++) {
			if (items.a(i) instanceof PlistString) strings.add(((PlistString) items.a(i)).a());
		}
	}

	static void readTracks(ByteReader reader, Vector<Track> tracks) {
		// A count, then each Track in turn, as writeTracks writes them.
		for (int i = 0, n = reader.readInt(); i < n; i++) {
			Track track = new Track();
			track.readFrom(reader);
			tracks.add(track);
		}
	}

	static void writeTracks(ByteWriter writer, Vector<Track> tracks) {
		writer.writeInt(tracks.size());
		for (Track track : tracks) {
			track.writeTo(writer);
		}
	}
}
