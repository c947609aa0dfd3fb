package com.caltatro.musictube;

import static com.caltatro.musictube.StandIn.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.caltatro.musictube.data.LyricsFetcher;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.views.playing.BaseVideoPlayer;
import com.caltatro.musictube.views.playing.PlayerCallbacks;
import com.caltatro.musictube.views.playing.MediaVideoPlayer;
import com.caltatro.musictube.views.playing.PlayingVideoView;
import com.caltatro.musictube.views.playing.TopControls;
import com.caltatro.musictube.views.playing.iframe.PlayerIFrame;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Issue 7: playing a song - engines, queue, resume, lyrics.
 */
@RunWith(AppTestRunner.class)
public class PlaySongTest {
	MainActivity activity;
	AppContext app;

	void start() throws Exception {
		activity = StandIn.startApp();
		app = AppContext.getInstance();
	}

	/** Taps row i of the TOP list, as a user does; waits for the video details. */
	Track tapTop(int i) throws Exception {
		// The TOP ListView is the first child of topListView.
		ListView list = (ListView) ((ViewGroup) activity.rootView.topListView).getChildAt(0);
		Track song = app.getTopPlaylist().tracks.elementAt(i);
		// Unlike a null-view tap, this passes the row's own view.
		list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
		// The tap returns before the video details load; videoEntry being set marks them loaded.
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() == song && song.videoEntry != null));
		return song;
	}

	PlayingVideoView view() {
		return activity.rootView.playingView;
	}

	/** The engine the player screen picked (a package-private field of the player screen). */
	BaseVideoPlayer engine() {
		return ReflectionHelpers.getField(view(), "player");
	}

	<T extends View> T child(Class<T> type) {
		// Only direct children of the video frame are searched; returns the first of the type, or
		// null.
		ViewGroup frame = view().findViewById(R.id.videoViewFrame);
		for (int i = 0; i < frame.getChildCount(); i++)
			if (type.isInstance(frame.getChildAt(i))) return type.cast(frame.getChildAt(i));
		return null;
	}

	@Test
	public void topSongPlaysInTheIFramePageAndAdvancesWhenItEnds() throws Exception {
		start();
		Track song = tapTop(0);
		// Read after the tap so the later check sees only plays counted from here on.
		int played = app.videosSinceInterstitial;
		assertTrue(StandIn.texts(view()).containsAll(java.util.Arrays.asList("INFO", "RELATED", "MORE", "COMMENT",
				song.title, "97%", "9,400,000", "03:25")));
		WebView page = child(WebView.class);
		assertEquals("file:///android_asset/iframe.html", shadowOf(page).getLastLoadedUrl());
		// Checks that the page loaded by URL also exists as a source asset.
		assertTrue(new java.io.File("src/main/assets/iframe.html").isFile());
		PlayerIFrame.JSCallback bridge = (PlayerIFrame.JSCallback) shadowOf(page).getJavascriptInterface("AndroidFunction");
		// The handshake runs in order: iframe ready asks for _createYTPlayer, then player ready
		// loads the video at 0 s.
		bridge.onIFrameReady();
		StandIn.runUntil(() -> true);
		assertEquals("javascript:_createYTPlayer()", shadowOf(page).getLastLoadedUrl());
		bridge.onPlayerReady();
		StandIn.runUntil(() -> true);
		assertEquals("javascript:_loadVideoById('" + song.trackId + "', 0)", shadowOf(page).getLastLoadedUrl());
		// Playing, paused, playing again counts once: one history entry at the front and one more
		// in videosSinceInterstitial.
		bridge.onStateChanged(1);
		bridge.onStateChanged(2);
		bridge.onStateChanged(1);
		assertEquals(song, app.history.tracks.elementAt(0));
		assertEquals(played + 1, app.videosSinceInterstitial);
		Track next = app.getTopPlaylist().tracks.elementAt(1);
		bridge.onVideoCompleted();
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() == next));
	}

	@Test
	public void embeddedEngineCountsOnceAndResumesAtTheBackgroundPosition() throws Exception {
		start();
		// playerType 1 selects the embedded YouTubePlayerView instead of the iframe page.
		app.versionConfig.playerType = 1;
		int played = app.videosSinceInterstitial;
		Track song = tapTop(2);
		assertNotNull(child(YouTubePlayerView.class));
		assertTrue(StandIn.runUntil(() -> app.videosSinceInterstitial == played + 1));
		int[] ticks = {0};
		// Ten more ticks with no second count show the embedded engine counts a play only once.
		StandIn.runUntil(() -> ++ticks[0] > 10);
		assertEquals(played + 1, app.videosSinceInterstitial);
		assertEquals(1, app.history.tracks.stream().filter(t -> t.trackId.equals(song.trackId)).count());
		// The background service hands playback back at 42 s; the video is loaded again from there.
		view().playerController = new PlayerCallbacks() {
			public boolean hasMedia() { return true; }
			public boolean isPaused() { return false; }
			public int getPosition() { return 42; }
			public void release() { }
			public void previous() { }
			public void next() { }
			public void togglePlay() { }
		};
		// Resuming loads the video again, which counts as a new play.
		view().resumeFromBackground();
		assertTrue(StandIn.runUntil(() -> app.videosSinceInterstitial == played + 2));
		assertTrue(engine().getPositionInSeconds() >= 42);
		// docked, a purely sideways drag off the left edge closes it
		long t0 = System.currentTimeMillis();
		// Back is pressed only after more than 1.1 s of playing, as in the mini-player test.
		StandIn.runUntil(() -> System.currentTimeMillis() - t0 > 1100);
		activity.onBackPressed();
		View video = child(YouTubePlayerView.class);
		touch(video, android.view.MotionEvent.ACTION_DOWN, 10, 10);
		touch(video, android.view.MotionEvent.ACTION_MOVE, -2000, 10);
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() == null));
	}

	@Test
	public void lyricsAreFetchedAndShownInTheInfoTab() throws Exception {
		start();
		Track song = tapTop(3);
		View show = view().findViewById(R.id.tab_info_show_lyric_frame);
		show.performClick();
		assertTrue(StandIn.runUntil(() -> view().findViewById(113) != null));
		// The fetched lyric is kept on albumArtist with <br> line breaks, and the lyric WebView
		// shows the same text.
		assertTrue(song.albumArtist.startsWith("Feel the pulse theory<br>"));
		assertTrue(shadowOf((WebView) view().findViewById(113)).getLastLoadDataWithBaseURL().data.contains("Feel the pulse theory"));
		// the video's details are gone: the tab, shown again without them, offers "Show lyric"
		app.setCurrentVideo(null);
		android.widget.TabHost host = view().findViewById(R.id.tabhost_video_info);
		// Leaving tab 0 and coming back shows the info tab again, now with no details set.
		for (int t : new int[] { 1, 0, 1, 0 })
			host.setCurrentTab(t);
		assertTrue(StandIn.texts(view()).contains("Show lyric"));
		// a lyric page without its end marker holds no lyric: the shorter title is tried, then none is found
		String signal = new String(java.nio.file.Files.readAllBytes(new java.io.File(StandIn.DATA, "signal.plist").toPath()), "UTF-8");
		app.loadSignal(signal.replace("&lt;/div&gt;</string>", "&lt;/nothing&gt;</string>"), false);
		Object[] found = { null };
		new LyricsFetcher(new LyricsFetcher.LyricsCallback() {
			public void onResult(Object source, String result) { found[0] = result; }
			public void onResult(Object source, Object result) { found[0] = result; }
		}).search("Nova Sky - Paper Moons");
		assertTrue(StandIn.runUntil(() -> found[0] != null));
		assertEquals("Lyric not found.", found[0]);
	}

	@Test
	public void controlsMoveThroughTheQueueAndErrorsCountDownToTheNextSong() throws Exception {
		start();
		Vector<Track> top = app.getTopPlaylist().tracks;
		tapTop(4);
		// Group 1000 holds the player buttons: 1004 moves to the next queue row, 1000 to the
		// previous, and 1014 steps repeat mode 0, 1, 2, then back to 0.
		view().onEvent(this, 1000, 1004, null);
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() == top.elementAt(5)));
		view().onEvent(this, 1000, 1000, null);
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() == top.elementAt(4)));
		int repeat = app.repeatMode;
		view().onEvent(this, 1000, 1014, null);
		assertEquals((repeat + 1) % 3, app.repeatMode);
		// A restricted video with no current song left, well into the song, shows the error
		// countdown for its 11 s, then plays on.
		Thread.sleep(12000);
		app.setCurrentSong(null);
		view().onPause();
		assertTrue(StandIn.texts(view()).contains("Error occurred! Next song will start in "));
		SearchTest.settle();
		// Right after the countdown shows, no song is current; one is picked only when the
		// countdown ends.
		assertNull(app.getCurrentSong());
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() != null));
	}

	/** Shows tab i under the video; returns the list inside once it holds rows. */
	ListView tab(int i) throws Exception {
		android.widget.TabHost host = view().findViewById(R.id.tabhost_video_info);
		host.setCurrentTab(i);
		ListView[] list = {null};
		// Tab content arrives later, so this waits for a ListView that holds rows.
		assertTrue(StandIn.runUntil(() -> (list[0] = find(host.getCurrentView(), ListView.class)) != null && list[0].getCount() > 0));
		return list[0];
	}

	@Test
	public void relatedAndUploadsTabsPlayTheTappedVideoAndCommentsShow() throws Exception {
		start();
		tapTop(1);
		for (int t = 1; t <= 2; t++) {
			ListView list = tab(t);
			// Builds the row views so getChildAt(0) is not null.
			shadowOf(list).populateItems();
			Track pick = (Track) list.getAdapter().getItem(0);
			list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
			assertTrue(StandIn.runUntil(() -> app.getCurrentSong() == pick && pick.videoEntry != null));
		}
		tapTop(1);
		ListView comments = tab(3);
		shadowOf(comments).populateItems();
		assertTrue(StandIn.texts(comments).contains("This song never gets old."));
		app.setCurrentSong(null); // with no song, the related tab shows without loading
		((android.widget.TabHost) view().findViewById(R.id.tabhost_video_info)).setCurrentTab(1);
	}

	@Test
	public void commentsComeFiftyAPageAndTheLoadMoreRowBringsTheNext() throws Exception {
		start();
		tapTop(1);
		ListView comments = tab(3);
		// 50 comments plus a load-more row whose item is null.
		assertEquals(51, comments.getCount());
		assertEquals(null, comments.getAdapter().getItem(50));
		comments.performItemClick(null, 50, 50);
		// Tapping the load-more row fetches the next page, leaving 52 rows with a comment at 51.
		assertTrue(StandIn.runUntil(() -> comments.getCount() == 52));
		assertEquals("Love the melody.", ((com.google.gdata.data.youtube.CommentEntry) comments.getAdapter().getItem(51)).getPlainTextContent());
		// Tapping a comment row fetches nothing, so the count stays 52.
		comments.performItemClick(null, 51, 51);
		StandIn.runUntil(() -> true);
		assertEquals(52, comments.getCount());
	}

	/** Starts the iframe engine on a tapped TOP song as the page would: ready, playing, 30 s of 200. */
	PlayerIFrame.JSCallback playing(int i) throws Exception {
		tapTop(i);
		WebView page = child(WebView.class);
		PlayerIFrame.JSCallback bridge = (PlayerIFrame.JSCallback) shadowOf(page).getJavascriptInterface("AndroidFunction");
		bridge.onIFrameReady();
		bridge.onPlayerReady();
		StandIn.runUntil(() -> true);
		bridge.onStateChanged(1);
		// Starting at 30 s is what the 10 s skips in the seek test count from.
		bridge.showTime(30, 200);
		return bridge;
	}

	@Test
	public void inLandscapeTheLyricButtonShowsTheLyricOverTheVideoAndCloses() throws Exception {
		start();
		playing(0);
		org.robolectric.RuntimeEnvironment.setQualifiers("+land");
		activity.onConfigurationChanged(activity.getResources().getConfiguration());
		// Landscape puts the player in video mode 1.
		assertEquals(1, view().getVideoMode());
		TopControls controls = find(view().findViewById(R.id.videoViewFrame), TopControls.class);
		controls.findViewById(R.id.show_lyric).performClick();
		controls.findViewById(R.id.play_top_repeat).performClick(); // while the lyric loads: one indicator
		controls.findViewById(R.id.play_top_shuffle).performClick();
		assertEquals(2, ((ViewGroup) controls.findViewById(R.id.show_lyric_frame)).getChildCount());
		assertTrue(StandIn.runUntil(() -> view().findViewById(R.id.web_frame) != null));
		WebView lyric = find(view().findViewById(R.id.web_frame), WebView.class);
		assertTrue(shadowOf(lyric).getLastLoadDataWithBaseURL().data.contains("Runaway heart, where are you going"));
		assertTrue(StandIn.texts(view()).contains(app.getCurrentSong().trackName));
		view().findViewById(R.id.tab_info_close_lyric).performClick();
		assertEquals(null, view().findViewById(R.id.web_frame));
		assertEquals(0, app.lyricState);
	}

	String lastJs() {
		return shadowOf(child(WebView.class)).getLastLoadedUrl();
	}

	@Test
	public void playPauseSeekAndSkipTenSecondsReachThePage() throws Exception {
		start();
		playing(0);
		// 1002 toggles pause and play; 1003 skips 10 s forward (30 to 40) and 1001 back from there
		// (40 to 30), so the position follows each seek.
		view().onEvent(this, 1000, 1002, null);
		assertEquals("javascript:_pauseVideo()", lastJs());
		view().onEvent(this, 1000, 1002, null);
		assertEquals("javascript:_playVideo()", lastJs());
		view().onEvent(this, 1000, 1003, null);
		assertEquals("javascript:_seekTo(40)", lastJs());
		view().onEvent(this, 1000, 1001, null);
		assertEquals("javascript:_seekTo(30)", lastJs());
		View bar = view().findViewById(R.id.portrait_seekBar);
		// Group 1001 is the seek bar: 500 is half its range, so a 03:25 (205 s) song seeks to 205
		// / 2 = 102 s by integer division, and the engine reports that position at once.
		view().onEvent(this, 1001, 500, bar);
		int half = app.getCurrentSong().durationSeconds / 2;
		assertEquals("javascript:_seekTo(" + half + ")", lastJs());
		assertEquals(half, engine().getPositionInSeconds());
	}

	@Test
	public void completionRepeatsOrMovesThroughTheQueuePastLoadMoreRows() throws Exception {
		start();
		playing(0);
		Track a = app.getCurrentSong(), b = app.getTopPlaylist().tracks.elementAt(1);
		// The null takes the place of a load-more row in the queue; moving through the queue skips
		// it.
		app.setPlaySource(new Vector<>(java.util.Arrays.asList(a, null, b)), null, false);
		app.repeatMode = 1;
		// onPlay acts as the song ending: repeat mode 1 seeks the same song back to 0.
		view().onPlay();
		assertEquals("javascript:_seekTo(0)", lastJs());
		assertEquals(a, app.getCurrentSong());
		app.repeatMode = 0;
		view().onPlay();
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() == b));
		// At the end of the queue with repeat mode 0, playback stays on b.
		view().onPlay();
		int[] ticks = {0};
		StandIn.runUntil(() -> ++ticks[0] > 5);
		assertEquals(b, app.getCurrentSong());
		view().onEvent(this, 1000, 1014, null);
		view().onEvent(this, 1000, 1014, null);
		// Two steps from 0 reach mode 2, which wraps from the end of the queue back to a.
		assertEquals(2, app.repeatMode);
		view().onPlay();
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() == a));
		view().onEvent(this, 1000, 1004, null);
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() == b));
		app.repeatMode = 0;
		view().onEvent(this, 1000, 1013, null);
		assertTrue(app.shuffle);
		// With shuffle on, the end of the queue does not stop playback; a is the only other song.
		view().onPlay();
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() == a));
	}

	@Test
	public void repeatAndShuffleSetInThePlayerAreRememberedAfterARestart() throws Exception {
		start();
		tapTop(0);
		// the landscape top controls' repeat and shuffle buttons
		view().onEvent(this, 1000, 1014, null);
		view().onEvent(this, 1000, 1014, null);
		// Two repeat steps from the default reach 2 and shuffle turns on; both must be read back
		// after the app starts again.
		view().onEvent(this, 1000, 1013, null);
		StandIn.runUntil(() -> true);
		activity.onDestroy();
		start();
		assertEquals(2, app.repeatMode);
		assertTrue(app.shuffle);
		// and once more from the playing menu, whose "Repeat 1" follows repeat all
		tapTop(0);
		StandIn.runUntil(() -> true);
		// The menu steps repeat from 2 down to 1 and toggles shuffle off.
		activity.rootView.onMenuItemSelected(R.id.menu_repeat);
		activity.rootView.onMenuItemSelected(R.id.menu_shuffle);
		StandIn.runUntil(() -> true);
		activity.onDestroy();
		start();
		assertEquals(1, app.repeatMode);
		assertTrue(!app.shuffle);
	}

	void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void backDocksTheMiniPlayerATapRestoresItAndADragOffCloses() throws Exception {
		start();
		playing(0);
		long t0 = System.currentTimeMillis();
		StandIn.runUntil(() -> System.currentTimeMillis() - t0 > 1100);
		activity.onBackPressed();
		// Back docks the player (video mode 2, root view mode 0); a tap restores modes 0 and 1.
		assertEquals(2, view().getVideoMode());
		assertEquals(0, activity.rootView.getViewMode());
		View mini = view().findViewById(1200);
		touch(mini, android.view.MotionEvent.ACTION_DOWN, 10, 10);
		touch(mini, android.view.MotionEvent.ACTION_UP, 10, 10);
		assertEquals(0, view().getVideoMode());
		assertEquals(1, activity.rootView.getViewMode());
		activity.onBackPressed();
		mini = view().findViewById(1200);
		touch(mini, android.view.MotionEvent.ACTION_DOWN, 10, 10);
		touch(mini, android.view.MotionEvent.ACTION_MOVE, -2000, 10); // purely sideways
		touch(mini, android.view.MotionEvent.ACTION_UP, -2000, 10);
		// A sideways drag off closes the player: the view is dropped and no song is current.
		assertEquals(null, activity.rootView.playingView);
		assertEquals(null, app.getCurrentSong());
	}

	@Test
	public void aSongStartedWhileTheScreenIsOffPlaysInTheMediaPlayerAndSwitchesQuality() throws Exception {
		start();
		// Every clip reports 205000 ms (205 s) with no preparation delay.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(205000, 0));
		playing(0);
		Track next = app.getTopPlaylist().tracks.elementAt(1);
		// With the activity paused, the next song comes up in MediaVideoPlayer instead of the
		// page.
		activity.onPause();
		view().onPlay();
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() == next && engine() instanceof MediaVideoPlayer));
		// the watch page's clip links, handed back as code.txt's alert(GetUrl()) does
		Object loader = ReflectionHelpers.getField(engine(), "loader");
		assertTrue(StandIn.runUntil(() -> ReflectionHelpers.getField(loader, "webView") != null));
		StandIn.answerWatchPage(ReflectionHelpers.getField(loader, "webView"));
		assertTrue(StandIn.runUntil(() -> engine().getState() == 3));
		MediaVideoPlayer media = (MediaVideoPlayer) engine();
		String clip = "https://www.youtube.com/videoplayback?v=" + next.trackId + "&itag=";
		// The first clip opened ends in itag 18; asking for "720" switches to the one ending in
		// 22.
		assertEquals(DataSource.toDataSource(clip + "18"), shadowOf(media.player).getDataSource());
		view().onEvent(this, 1000, 1110, "720");
		assertTrue(StandIn.runUntil(() -> engine().getState() == 3 && DataSource.toDataSource(clip + "22").equals(shadowOf(media.player).getDataSource())));
		// a clip that cannot be opened counts as an error: the next song comes
		org.robolectric.shadows.ShadowMediaPlayer.addException(DataSource.toDataSource(clip + "18"), new java.io.IOException("unreachable"));
		view().onEvent(this, 1000, 1110, "360");
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() == app.getTopPlaylist().tracks.elementAt(2)));
	}
}
