package com.caltatro.musictube;

import static com.caltatro.musictube.StandIn.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.data.TrackSource;
import com.caltatro.musictube.views.playing.iframe.PlayerIFrame;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** HISTORY tab, local playlists in the PLAYLIST tab, adding, removing and pinning songs. */
@RunWith(AppTestRunner.class)
public class HistoryAndPlaylistsTest {
	/**
	 * Clicks with no row view; the handler gets only the position and the adapter's id for it.
	 */
	static void tap(ListView list, int position) {
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	/** The page's bridge, once the player for the track is up. */
	static PlayerIFrame.JSCallback page(MainActivity activity, Track track) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The player screen and its WebView come up after the tap returns, so this waits until the
		// track is current and a WebView is in the tree.
		StandIn.runUntil(() -> AppContext.getInstance().getCurrentSong() == track && find(root, WebView.class) != null);
		return (PlayerIFrame.JSCallback) shadowOf(find(root, WebView.class)).getJavascriptInterface("AndroidFunction");
	}

	/** Taps the row, then the iframe page reports the video playing. */
	static void play(MainActivity activity, ListView list, int position) throws Exception {
		Track track = (Track) list.getAdapter().getItem(position);
		tap(list, position);
		PlayerIFrame.JSCallback page = page(activity, track);
		// Ready, then state 1: the assertion after it shows state 1 is what puts the track at the
		// front of history.
		page.onPlayerReady();
		page.onStateChanged(1);
		assertSame(track, AppContext.getInstance().getHistoryPlaylist().tracks.firstElement());
	}

	static ListView tab(MainActivity activity, String tag) {
		activity.rootView.tabHost.setCurrentTabByTag(tag);
		return find(activity.rootView.tabHost.getCurrentView(), ListView.class);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks the button of the latest dialog and lets its handler run. */
	static void click(int button) {
		dialog().getButton(button).performClick();
		// Button handlers may post to the main thread; idling runs them before the caller reads
		// the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void typeAndOk(String text) {
		find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
		click(DialogInterface.BUTTON_POSITIVE);
	}

	/** Opens the row's button menu and picks the item; returns the menu. */
	static Menu rowMenu(ListView list, int position, int buttonId, int itemId) {
		// A fresh row is built with no convert view just to reach its button; the popup that
		// button opens is then the latest one.
		list.getAdapter().getView(position, null, list).findViewById(buttonId).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
		return menu.getMenu();
	}

	/** Destroys the activity as the host does, then starts the app again on the same storage. */
	static MainActivity restart(MainActivity activity) throws Exception {
		activity.onDestroy();
		return StandIn.startApp();
	}

	@Test
	public void historyShowsPlaysNewestFirstPlaysFromARowAndClears() throws Exception {
		MainActivity activity = StandIn.startApp();
		ListView top = find(activity.rootView.topListView, ListView.class);
		List<Track> tops = AppContext.getInstance().getTopPlaylist().tracks;
		play(activity, top, 0);
		play(activity, top, 1);
		// Playing row 0 again moves it to the front instead of adding a second entry, so three
		// plays leave two tracks.
		play(activity, top, 0);
		ListView history = tab(activity, "HISTORY");
		assertEquals(Arrays.asList(tops.get(0), tops.get(1)), AppContext.getInstance().getHistoryPlaylist().tracks);
		// The HISTORY list has a row 0 ahead of the songs, so row 2 is the second track,
		// tops.get(1).
		play(activity, history, 2);
		assertEquals(tops.get(1), AppContext.getInstance().getCurrentSong());

		activity = restart(activity);
		history = tab(activity, "HISTORY");
		// Row 0 plus two songs, newest first, read back after the restart.
		assertEquals(3, history.getAdapter().getCount());
		assertEquals(tops.get(1).trackId, ((Track) history.getAdapter().getItem(1)).trackId);
		play(activity, find(activity.rootView.topListView, ListView.class), 0);
		// Replaying a song already in history keeps the count at 3.
		assertEquals(3, history.getAdapter().getCount());
		// Row 0 asks for confirmation; once history is cleared even row 0 is gone, so the count is
		// 0.
		tap(history, 0);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, history.getAdapter().getCount());
		activity = restart(activity);
		assertEquals(0, AppContext.getInstance().getHistoryPlaylist().tracks.size());
	}

	@Test
	public void localPlaylistsAreMadeFilledOpenedPlayedAndKeptByTheRowMenu() throws Exception {
		MainActivity activity = StandIn.startApp();
		AppContext app = AppContext.getInstance();
		ListView top = find(activity.rootView.topListView, ListView.class);
		List<Track> tops = app.getTopPlaylist().tracks;
		ListView lists = tab(activity, "PLAYLIST");
		// Row 0 prompts for a new name. With the download list that makes 4 rows: adapter row n is
		// playlist n-1.
		for (String name : new String[] { "Road", "Old" }) {
			tap(lists, 0);
			typeAndOk(name);
		}
		assertEquals(4, lists.getAdapter().getCount());
		tab(activity, "TOP");
		// Adding appends, so going from row 1 down to 0 leaves Road as [tops1, tops0]; the picker
		// lists Road first.
		for (int i = 1; i >= 0; i--) {
			rowMenu(top, i, R.id.button_add_playlist, R.id.playlist_action_add_2_other_playlist);
			assertEquals(app.findPlaylistByName("Road"), dialog().getListView().getAdapter().getItem(0));
			shadowOf(dialog()).clickOnItem(0);
		}
		play(activity, top, 2);
		// The positive button leads to a name prompt for a new playlist, which gets the playing
		// song.
		activity.rootView.onMenuItemSelected(R.id.menu_add_song);
		click(DialogInterface.BUTTON_POSITIVE);
		typeAndOk("Mix");
		assertEquals(Arrays.asList(tops.get(2)), app.findPlaylistByName("Mix").tracks);

		lists = tab(activity, "PLAYLIST");
		// Pinning moves Mix to playlist index 1, under the download list, so row 2 is now Mix and
		// Old is row 4.
		rowMenu(lists, 4, R.id.button_playlist_item_action, R.id.playlist_action_pin2top);
		rowMenu(lists, 2, R.id.button_playlist_item_action, R.id.playlist_action_rename);
		typeAndOk("Mixed");
		rowMenu(lists, 2, R.id.button_playlist_item_action, R.id.playlist_action_clear);
		click(DialogInterface.BUTTON_POSITIVE);
		rowMenu(lists, 4, R.id.button_playlist_item_action, R.id.playlist_action_remove);
		click(DialogInterface.BUTTON_POSITIVE);
		tap(lists, 3);
		ListView songs = find(activity.rootView.tabHost.getCurrentView(), ListView.class);
		play(activity, songs, 0);
		assertEquals(tops.get(1), app.getCurrentSong());
		// On completion playback goes on within Road, to its second song.
		page(activity, tops.get(1)).onVideoCompleted();
		page(activity, tops.get(0));
		assertEquals(tops.get(0), app.getCurrentSong());

		restart(activity);
		Vector<TrackSource> kept = AppContext.getInstance().getPlaylists();
		assertEquals(3, kept.size());
		assertEquals("Mixed", kept.get(1).sourceName);
		assertEquals(0, kept.get(1).tracks.size());
		assertEquals("Road", kept.get(2).sourceName);
		assertEquals(tops.get(1).trackId, kept.get(2).tracks.get(0).trackId);
		assertEquals(tops.get(0).trackId, kept.get(2).tracks.get(1).trackId);
	}

	@Test
	public void songsAreRemovedAndPinnedInAPlaylist() throws Exception {
		MainActivity activity = StandIn.startApp();
		ListView top = find(activity.rootView.topListView, ListView.class);
		List<Track> tops = AppContext.getInstance().getTopPlaylist().tracks;
		tap(tab(activity, "PLAYLIST"), 0);
		typeAndOk("Fav");
		tab(activity, "TOP");
		for (int i = 0; i < 3; i++) {
			rowMenu(top, i, R.id.button_add_playlist, R.id.playlist_action_add_2_other_playlist);
			shadowOf(dialog()).clickOnItem(0);
		}
		tap(tab(activity, "PLAYLIST"), 2);
		ListView songs = find(activity.rootView.tabHost.getCurrentView(), ListView.class);
		// The song list has no leading row: pinning row 2 gives [t2, t0, t1], and removing row 1
		// leaves [t2, t1].
		rowMenu(songs, 2, R.id.button_add_playlist, R.id.playlist_action_pin2top);
		rowMenu(songs, 1, R.id.button_add_playlist, R.id.playlist_action_remove);
		click(DialogInterface.BUTTON_POSITIVE);

		activity = restart(activity);
		Vector<Track> kept = AppContext.getInstance().findPlaylistByName("Fav").tracks;
		assertEquals(2, kept.size());
		assertEquals(tops.get(2).trackId, kept.get(0).trackId);
		assertEquals(tops.get(1).trackId, kept.get(1).trackId);
		tap(tab(activity, "PLAYLIST"), 2);
		songs = find(activity.rootView.tabHost.getCurrentView(), ListView.class);
		for (int i = 0; i < 2; i++) {
			rowMenu(songs, 0, R.id.button_add_playlist, R.id.playlist_action_remove);
			click(DialogInterface.BUTTON_POSITIVE);
		}
		assertTrue(StandIn.texts(activity.rootView.tabHost.getCurrentView()).contains("No Video"));
	}

	@Test
	public void namesStayUniqueAndTheDownloadListIsOnlyClearedAndHiddenDuringAnAdSession() throws Exception {
		MainActivity activity = StandIn.startApp();
		AppContext app = AppContext.getInstance();
		ListView lists = tab(activity, "PLAYLIST");
		// Only Road and Pop are made; " Road " and " " add nothing, leaving 3 playlists with Pop
		// at index 2.
		for (String name : new String[] { "Road", " Road ", " ", "Pop" }) {
			tap(lists, 0);
			typeAndOk(name);
		}
		rowMenu(lists, 3, R.id.button_playlist_item_action, R.id.playlist_action_rename);
		// Renaming to a taken name shows a Warning and keeps the old name.
		typeAndOk("Road");
		assertEquals("Warning", shadowOf(dialog()).getTitle());
		assertEquals("Pop", app.getPlaylists().get(2).sourceName);
		assertEquals(3, app.getPlaylists().size());

		for (int i = 0; i < 2; i++) {
			TrackSource before = app.findPlaylistByName("Chill Evening");
			// The same remote playlist received twice replaces the earlier object instead of
			// adding another, so the count stays at 4.
			activity.onNewIntent(new Intent("com.caltatro.musictube.ACTION_PLAY_REMOTE").putExtra("id", "chill").putExtra("type", "2"));
			StandIn.runUntil(() -> app.findPlaylistByName("Chill Evening") != before && app.getPlaylists().size() == 4);
			assertNotSame(before, app.findPlaylistByName("Chill Evening"));
		}
		assertEquals(4, app.getPlaylists().size());

		File clip = new File(AppConfig.downloadDir, "uN6aS0qLc4Z/video.mp4");
		clip.getParentFile().mkdirs();
		assertTrue(clip.createNewFile());
		lists = tab(activity, "PLAYLIST");
		// The download list's menu holds only the clear item, and clearing deletes its files under
		// the download folder.
		Menu menu = rowMenu(lists, 1, R.id.button_playlist_item_action, R.id.playlist_action_clear);
		assertEquals(1, menu.size());
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(clip.exists());

		// At unlockLevel 1 the download list row is left out: 5 rows become 4 and row 1 opens
		// Road.
		app.versionConfig.unlockLevel = 1;
		assertEquals(4, lists.getAdapter().getCount());
		tap(lists, 1);
		assertEquals("Road", app.getCurrentPlaylist().sourceName);
	}
}
