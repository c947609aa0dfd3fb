package com.caltatro.musictube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.views.playing.BaseVideoPlayer;
import com.caltatro.musictube.views.playing.PlayerCallbacks;
import com.caltatro.musictube.views.playing.PlayingVideoView2;
import com.caltatro.musictube.views.playing.iframe.PlayerIFrame;
import com.google.android.youtube.player.YouTubePlayerView;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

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
		ListView list = (ListView) ((ViewGroup) activity.rootView.topListView).getChildAt(0);
		Track song = app.getTopPlaylist().tracks.elementAt(i);
		list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() == song && song.videoEntry != null));
		return song;
	}

	PlayingVideoView2 view() {
		return activity.rootView.playingView;
	}

	/** The engine the player screen picked (a package-private field of the player screen). */
	BaseVideoPlayer engine() throws Exception {
		Field f = PlayingVideoView2.class.getDeclaredField("player");
		f.setAccessible(true);
		return (BaseVideoPlayer) f.get(view());
	}

	<T extends View> T child(Class<T> type) {
		ViewGroup frame = view().findViewById(R.id.videoViewFrame);
		for (int i = 0; i < frame.getChildCount(); i++)
			if (type.isInstance(frame.getChildAt(i))) return type.cast(frame.getChildAt(i));
		return null;
	}

	@Test
	public void topSongPlaysInTheIFramePageAndAdvancesWhenItEnds() throws Exception {
		start();
		Track song = tapTop(0);
		int played = app.sortOrder;
		assertTrue(StandIn.texts(view()).containsAll(java.util.Arrays.asList("INFO", "RELATED", "MORE", "COMMENT",
				song.title, "97%", "9,400,000", "03:25")));
		WebView page = child(WebView.class);
		assertEquals("file:///android_asset/iframe.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(new java.io.File("src/main/assets/iframe.html").isFile());
		PlayerIFrame.JSCallback bridge = (PlayerIFrame.JSCallback) shadowOf(page).getJavascriptInterface("AndroidFunction");
		bridge.onIFrameReady();
		StandIn.runUntil(() -> true);
		assertEquals("javascript:_createYTPlayer()", shadowOf(page).getLastLoadedUrl());
		bridge.onPlayerReady();
		StandIn.runUntil(() -> true);
		assertEquals("javascript:_loadVideoById('" + song.trackId + "', 0)", shadowOf(page).getLastLoadedUrl());
		bridge.onStateChanged(1);
		bridge.onStateChanged(2);
		bridge.onStateChanged(1);
		assertEquals(song, app.history.tracks.elementAt(0));
		assertEquals(played + 1, app.sortOrder);
		Track next = app.getTopPlaylist().tracks.elementAt(1);
		bridge.onVideoCompleted();
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() == next));
	}

	@Test
	public void embeddedEngineCountsOnceAndResumesAtTheBackgroundPosition() throws Exception {
		start();
		app.versionConfig.playerType = 1;
		int played = app.sortOrder;
		Track song = tapTop(2);
		assertNotNull(child(YouTubePlayerView.class));
		assertTrue(StandIn.runUntil(() -> app.sortOrder == played + 1));
		int[] ticks = {0};
		StandIn.runUntil(() -> ++ticks[0] > 10);
		assertEquals(played + 1, app.sortOrder);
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
		view().resumeFromBackground();
		assertTrue(StandIn.runUntil(() -> app.sortOrder == played + 2));
		assertTrue(engine().getPositionInSeconds() >= 42);
	}

	@Test
	public void lyricsAreFetchedAndShownInTheInfoTab() throws Exception {
		start();
		Track song = tapTop(3);
		View show = view().findViewById(R.id.tab_info_show_lyric_frame);
		show.performClick();
		assertTrue(StandIn.runUntil(() -> view().findViewById(113) != null));
		assertTrue(song.albumArtist.startsWith("Feel the pulse theory<br>"));
	}

	@Test
	public void controlsMoveThroughTheQueueAndErrorsCountDownToTheNextSong() throws Exception {
		start();
		Vector<Track> top = app.getTopPlaylist().tracks;
		tapTop(4);
		view().onEvent(this, 1000, 1004, null);
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() == top.elementAt(5)));
		view().onEvent(this, 1000, 1000, null);
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() == top.elementAt(4)));
		int repeat = app.repeatMode;
		view().onEvent(this, 1000, 1014, null);
		assertEquals((repeat + 1) % 3, app.repeatMode);
		// A restricted video with no current song left shows the error countdown, then plays on.
		app.setCurrentSong(null);
		view().onPause();
		assertTrue(StandIn.texts(view()).contains("Error occurred! Next song will start in "));
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() != null));
	}
}
