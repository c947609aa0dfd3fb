package com.caltatro.musictube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.download.DownloadManager;
import com.caltatro.musictube.views.playing.PlayingVideoView;
import com.caltatro.musictube.views.playing.ServicePlayingBackground;
import com.caltatro.musictube.views.playing.iframe.PlayerIFrame;
import com.caltatro.musictube.views.playing.iframe.ServiceForNotificationPlay;

import java.io.File;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import com.caltatro.musictube.views.playing.MediaVideoPlayer;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** Issue 10: downloads, background playback, the playback notification, pausing for calls and alarms. */
@RunWith(AppTestRunner.class)
public class DownloadsAndBackgroundTest {
	MainActivity activity;
	AppContext app;

	/** Starts the app, and launches it as often as the served version config asks before downloads unlock. */
	void startUnlocked() throws Exception {
		activity = StandIn.startApp();
		app = AppContext.getInstance();
		// The served config arrives asynchronously, and the check for a value above zero waits for
		// it.
		assertTrue(StandIn.runUntil(() -> app.versionConfig.unlockAfterLaunches > 0));
		// the first launches offer no download
		assertNull(rowMenu(activity.rootView.topListView, 0).getMenu().findItem(R.id.playlist_action_download));
		// Sets launchCount straight to the threshold instead of restarting the app that many
		// times.
		app.launchCount = app.versionConfig.unlockAfterLaunches;
		assertTrue(activity.isInterstitialDue());
	}

	/** Taps the options button of row i of a song list and returns its menu. */
	static PopupMenu rowMenu(View songList, int i) {
		ListView list = (ListView) ((ViewGroup) songList).getChildAt(0);
		// The adapter builds a fresh row, so this works for rows off screen too. The click opens
		// the row's popup.
		list.getAdapter().getView(i, null, list).findViewById(R.id.button_add_playlist).performClick();
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	static void pick(PopupMenu menu, int id) {
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
	}

	DownloadTaskView task(Track entry) {
		// Tasks are matched by identity, so the same Track object must be passed in.
		for (Object task : (Vector<?>) ReflectionHelpers.getField(app.downloadManager, "activeTasks"))
			if (ReflectionHelpers.getField(task, "entry") == entry) return new DownloadTaskView(task);
		return null;
	}

	/** The running task of a download, read through its package-private fields. */
	static final class DownloadTaskView {
		final Object task;
		DownloadTaskView(Object task) { this.task = task; }
		WebView page() {
			// playbackView is null until the page lookup starts, so page() returns null and
			// callers wait for it.
			Object loader = ReflectionHelpers.getField(task, "playbackView");
			return loader == null ? null : ReflectionHelpers.getField(loader, "webView");
		}
		Thread transfer() { return ReflectionHelpers.getField(task, "connection"); }
	}

	/** Waits for the watch page in the download's WebView and answers alert(GetUrl()) as code.txt would. */
	void answerScript(Track entry) throws Exception {
		assertTrue(StandIn.runUntil(() -> task(entry) != null && task(entry).page() != null));
		StandIn.answerWatchPage(task(entry).page());
	}

	@Test
	public void downloadsPausesResumesAndRemovesASongFromItsRowMenus() throws Exception {
		startUnlocked();
		Track song = app.getTopPlaylist().tracks.get(0);
		PopupMenu menu = rowMenu(activity.rootView.topListView, 0);
		assertEquals("Download", menu.getMenu().findItem(R.id.playlist_action_download).getTitle());
		pick(menu, R.id.playlist_action_download);
		// paused while still starting: no task runs on, and resuming starts a single one
		menu = rowMenu(activity.rootView.topListView, 0);
		assertEquals(1, song.trackNumber);
		assertEquals("Pause download", menu.getMenu().findItem(R.id.playlist_action_download).getTitle());
		pick(menu, R.id.playlist_action_download);
		assertEquals(4, song.trackNumber);
		// A pause before the page was answered leaves no task behind.
		assertNull(task(song));
		pick(rowMenu(activity.rootView.topListView, 0), R.id.playlist_action_download);
		// Resuming must start exactly one task, not a second beside a leftover one.
		assertEquals(1, ((Vector<?>) ReflectionHelpers.getField(app.downloadManager, "activeTasks")).size());
		answerScript(song);
		File file = new File(AppConfig.downloadDir + "/" + app.resolveId(song.trackId), "video.mp4");
		// the first 512 KiB are on disk while the rest still streams in
		assertTrue(StandIn.runUntil(() -> file.length() > 0));
		// discCount is read once bytes are on disk, and the finished file must match it.
		int total = song.discCount;
		// The transfer thread is taken before the pause, so it can be joined afterwards.
		Thread transfer = task(song).transfer();
		menu = rowMenu(activity.rootView.topListView, 0);
		assertEquals("Pause download", menu.getMenu().findItem(R.id.playlist_action_download).getTitle());
		pick(menu, R.id.playlist_action_download);
		transfer.join(5000); // the client reads the rest of the reply off the wire, and writes none of it
		assertFalse(transfer.isAlive());
		assertEquals(4, song.trackNumber);
		// The pause leaves a partial file shorter than the total.
		assertTrue(file.length() < total);

		menu = rowMenu(activity.rootView.topListView, 0);
		assertEquals("Resume download", menu.getMenu().findItem(R.id.playlist_action_download).getTitle());
		pick(menu, R.id.playlist_action_download);
		assertTrue(StandIn.runUntil(() -> song.trackNumber == 5));
		assertEquals(total, file.length());
		// a finished download is not requested again
		assertEquals(0, song.trackCount);
		ListView top = top();
		assertTrue(StandIn.texts(top.getAdapter().getView(0, null, top)).contains("CACHED"));
		assertEquals("Re-download", rowMenu(activity.rootView.topListView, 0).getMenu()
				.findItem(R.id.playlist_action_download).getTitle());
		assertEquals("Download", rowMenu(activity.rootView.topListView, 1).getMenu()
				.findItem(R.id.playlist_action_download).getTitle());
		// a later launch finds it cached, and the player takes it from the file
		assertEquals(5, DownloadManager.loadEntry(app.resolveId(song.trackId)).trackNumber);
		assertEquals(file.getPath(), DownloadManager.getVideoPath(song));
		// The restart builds a new AppContext, so app has to be read again.
		activity = HistoryAndPlaylistsTest.restart(activity);
		app = AppContext.getInstance();
		assertTrue(StandIn.runUntil(() -> top().getChildCount() > 0));
		assertTrue(StandIn.texts(top().getChildAt(0)).contains("CACHED"));
		assertEquals("Re-download", rowMenu(activity.rootView.topListView, 0).getMenu()
				.findItem(R.id.playlist_action_download).getTitle());

		// the downloads list (playlist 0) holds it; "Remove" there deletes the download
		assertEquals(song.trackId, app.getPlaylists().get(0).tracks.get(0).trackId);
		app.setCurrentPlaylist(app.getPlaylists().get(0));
		activity.rootView.showPlaylist();
		assertTrue(StandIn.runUntil(() -> activity.findViewById(110) != null));
		pick(rowMenu(activity.findViewById(110), 0), R.id.playlist_action_remove);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(StandIn.runUntil(() -> app.getPlaylists().get(0).tracks.isEmpty()));
		// Remove deletes the whole folder of the download, not only video.mp4.
		assertFalse(file.getParentFile().exists());

		// a download resumed at another quality starts its file again
		Track second = app.getTopPlaylist().tracks.get(1);
		app.setQuality("360");
		pick(rowMenu(activity.rootView.topListView, 1), R.id.playlist_action_download);
		answerScript(second);
		File part = new File(AppConfig.downloadDir + "/" + app.resolveId(second.trackId), "video.mp4");
		assertTrue(StandIn.runUntil(() -> part.length() > 0));
		transfer = task(second).transfer();
		pick(rowMenu(activity.rootView.topListView, 1), R.id.playlist_action_download);
		// The paused transfer must be finished before the quality changes.
		transfer.join(5000);
		app.setQuality("720");
		pick(rowMenu(activity.rootView.topListView, 1), R.id.playlist_action_download);
		assertTrue(StandIn.runUntil(() -> second.trackNumber == 5));
		assertEquals(655360 * 4, part.length());
	}

	@Test
	public void downloadsFromThePlayingMenuPlaysTheFileAndClearEmptiesTheDownloads() throws Exception {
		startUnlocked();
		// Without media info for a source, the shadow MediaPlayer rejects setDataSource.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
		Track song = tapTop(0);
		ListView top = top();
		// the player's own menu offers "Download" while downloads are unlocked
		Menu playing = new PopupMenu(activity, top).getMenu();
		activity.onCreateOptionsMenu(playing);
		// Item 4 is found by position, so it depends on the menu's order.
		assertEquals("Download", playing.getItem(4).getTitle());
		activity.onOptionsItemSelected(playing.getItem(4));
		answerScript(song);
		assertTrue(StandIn.runUntil(() -> song.trackNumber == 5));

		// tapped again, the song plays from the file through MediaPlayer
		top.performItemClick(top.getChildAt(0), 0, 0);
		assertTrue(StandIn.runUntil(() -> activity.rootView.playingView != null
				&& ReflectionHelpers.getField(activity.rootView.playingView, "player") instanceof MediaVideoPlayer));
		MediaPlayer media = ((MediaVideoPlayer) ReflectionHelpers.getField(activity.rootView.playingView, "player")).player;
		assertEquals(DataSource.toDataSource(DownloadManager.getVideoPath(song)), shadowOf(media).getDataSource());

		// "Clear" on the downloads list deletes every download but the one playing
		File file = new File(DownloadManager.getVideoPath(song));
		// Another song has to play, so that the downloaded one is not the current song and Clear
		// deletes its file.
		tapTop(1);
		ListView lists = HistoryAndPlaylistsTest.tab(activity, "PLAYLIST");
		HistoryAndPlaylistsTest.rowMenu(lists, 1, R.id.button_playlist_item_action, R.id.playlist_action_clear);
		HistoryAndPlaylistsTest.click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(app.getPlaylists().get(0).tracks.isEmpty());
		assertFalse(file.exists());

		// the exit dialog's "Play in background" moves the app back as the bar does after its warning
		HistoryAndPlaylistsTest.tab(activity, "TOP");
		// Waits past the first second, because a back press within it is ignored. The second press
		// below opens the exit dialog.
		Thread.sleep(1000);
		activity.onBackPressed();
		activity.onBackPressed();
		assertEquals("Play in background", HistoryAndPlaylistsTest.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		HistoryAndPlaylistsTest.click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(activity.isBackgroundMode());
	}

	@Test
	public void notificationActsOnThePlayerAndCallsAndAlarmsPauseIt() throws Exception {
		activity = StandIn.startApp();
		app = AppContext.getInstance();
		Track first = tapTop(0), second = app.getTopPlaylist().tracks.get(1);
		android.content.Intent started = shadowOf(activity).getNextStartedService();
		// Other services may have been started first, so they are skipped to reach the
		// notification one.
		while (started != null && !started.getComponent().getClassName().endsWith("ServiceForNotificationPlay"))
			started = shadowOf(activity).getNextStartedService();
		ServiceForNotificationPlay service = Robolectric.buildService(ServiceForNotificationPlay.class, started).create()
				.startCommand(0, 1).get();
		// The video details may rename a song "<artist> - <title>" before or after it is shown.
		assertTrue(first.title.endsWith(notificationTitle(service).replaceFirst("^.* - ", "")));
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.caltatro.musictube.ACTION_NEXT"));
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() == second));
		assertTrue(StandIn.runUntil(() -> second.title.endsWith(notificationTitle(service).replaceFirst("^.* - ", ""))));
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.caltatro.musictube.ACTION_PRE"));
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() == first && page() != null));
		pagePlays();
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.caltatro.musictube.ACTION_PLAY"));
		// ACTION_PLAY while playing toggles to pause, so the page is told to pause.
		assertTrue(StandIn.runUntil(() -> "javascript:_pauseVideo()".equals(shadowOf(page()).getLastLoadedUrl())));

		PlayingVideoView player = activity.rootView.playingView;
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue((Boolean) ReflectionHelpers.getField(player, "pausedByUser"));
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse((Boolean) ReflectionHelpers.getField(player, "pausedByUser"));
		// Alarm intents go through the system broadcast, not the local one, and the receiver runs
		// only once queued work runs.
		activity.sendBroadcast(new Intent("com.android.deskclock.ALARM_ALERT"));
		StandIn.runUntil(() -> true);
		assertTrue((Boolean) ReflectionHelpers.getField(player, "pausedByUser"));
		activity.sendBroadcast(new Intent("com.android.deskclock.ALARM_DISMISS"));
		StandIn.runUntil(() -> true);
		assertFalse((Boolean) ReflectionHelpers.getField(player, "pausedByUser"));

		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.caltatro.musictube.ACTION_CLOSE"));
		assertTrue(StandIn.runUntil(activity::isFinishing));
	}

	@Test
	public void playsInBackgroundAfterTheWarningAndResumesTheVideoWhereTheServiceIs() throws Exception {
		startUnlocked();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
		Track song = tapTop(0);
		PlayerIFrame.JSCallback bridge = pagePlays();
		// The video reports 30 here. The service must carry on from there, so the check below
		// waits for 32 or more.
		bridge.showTime(30, 205);
		Thread.sleep(1000); // back within a second of the start is ignored
		activity.onBackPressed();
		View bar = activity.findViewById(R.id.button_playInBackground);
		// The play-in-background bar is shown by giving it a height above zero.
		assertTrue(bar.getLayoutParams().height > 0);
		bar.performClick();
		// the first time, the warning page comes first; "Got it" remembers the choice
		PlayBackgroundWarningActivity warning = Robolectric.buildActivity(PlayBackgroundWarningActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals(app.versionConfig.backgroundWarningUrl,
				shadowOf((WebView) warning.findViewById(R.id.webView1)).getLastLoadedUrl());
		warning.findViewById(R.id.button_got_it).performClick();
		assertTrue(app.backgroundPlay);
		// The warning activity's started intent is handed back to the main activity by hand.
		activity.onNewIntent(shadowOf(warning).getNextStartedActivity());
		StandIn.runUntil(() -> true);
		assertTrue(activity.isBackgroundMode());
		Intent started = shadowOf(activity).getNextStartedService();
		while (!started.getComponent().getClassName().endsWith("ServicePlayingBackground"))
			started = shadowOf(activity).getNextStartedService();
		ServicePlayingBackground service = Robolectric.buildService(ServicePlayingBackground.class, started).create()
				.startCommand(0, 1).get();
		answerService(service);
		// the audio goes on from where the video was
		assertTrue(StandIn.runUntil(() -> service.getPosition() >= 32));
		// the next song gets a new player in the service, and the old one is released
		MediaPlayer old = ReflectionHelpers.getField(service, "mediaPlayer");
		service.next();
		answerService(service);
		assertTrue(StandIn.runUntil(() -> ReflectionHelpers.getField(service, "mediaPlayer") != old));
		// The END state means release() was called on the old player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
		service.previous();
		answerService(service);
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() == song && service.getPosition() > 0));

		// back in the app, the video goes on where the service was
		int at = service.getPosition();
		activity.onPause();
		activity.onStop();
		activity.onStart();
		activity.onResume();
		// There is no controller until the new page reports ready.
		assertNull(activity.rootView.playingView.playerController);
		// Returning to the app builds a new page with a new bridge, so the old bridge must no
		// longer be the one found.
		assertTrue(StandIn.runUntil(() -> page() != null && bridge() != bridge));
		bridge().onIFrameReady();
		StandIn.runUntil(() -> true);
		bridge().onPlayerReady();
		StandIn.runUntil(() -> true);
		assertEquals("javascript:_loadVideoById('" + song.trackId + "', " + at + ")",
				shadowOf(page()).getLastLoadedUrl());
	}

	/** Answers the watch page of the service's current lookup. */
	static void answerService(ServicePlayingBackground service) throws Exception {
		Object loader = ReflectionHelpers.getField(service, "videoLoader");
		// The loader's WebView exists only once its lookup has started.
		assertTrue(StandIn.runUntil(() -> ReflectionHelpers.getField(loader, "webView") != null));
		StandIn.answerWatchPage(ReflectionHelpers.getField(loader, "webView"));
	}

	ListView top() {
		return (ListView) ((ViewGroup) activity.rootView.topListView).getChildAt(0);
	}

	/** Taps row i of the TOP list; returns its song once it is the current one. */
	Track tapTop(int i) throws Exception {
		Track song = app.getTopPlaylist().tracks.get(i);
		top().performItemClick(top().getChildAt(i), i, i);
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() == song));
		return song;
	}

	/** The page reports itself ready, then the player ready, then playing, as iframe.html does. */
	PlayerIFrame.JSCallback pagePlays() throws Exception {
		PlayerIFrame.JSCallback bridge = bridge();
		bridge.onIFrameReady();
		StandIn.runUntil(() -> true);
		bridge.onPlayerReady();
		StandIn.runUntil(() -> true);
		bridge.onStateChanged(1);
		return bridge;
	}

	/** The iframe player's page, and the bridge it calls. */
	WebView page() {
		ViewGroup frame = activity.rootView.playingView.findViewById(R.id.videoViewFrame);
		for (int i = 0; i < frame.getChildCount(); i++)
			if (frame.getChildAt(i) instanceof WebView) return (WebView) frame.getChildAt(i);
		return null;
	}

	PlayerIFrame.JSCallback bridge() {
		// The name must match the one under which the page's interface was added.
		return (PlayerIFrame.JSCallback) shadowOf(page()).getJavascriptInterface("AndroidFunction");
	}

	static String notificationTitle(Service service) {
		Notification n = shadowOf(service).getLastForegroundNotification();
		// The notification's RemoteViews are inflated, so the title can be read from them.
		View v = n.contentView.apply(service, new FrameLayout(service));
		return ((TextView) v.findViewById(R.id.notification_title)).getText().toString();
	}
}
