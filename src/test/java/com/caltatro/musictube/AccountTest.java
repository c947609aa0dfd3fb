package com.caltatro.musictube;

import static com.caltatro.musictube.StandIn.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import app.oauth.AuthFlow;
import app.oauth.OAuthParams;
import app.oauth.OAuthWebView;

import com.caltatro.musictube.data.DeveloperKeys;
import com.caltatro.musictube.data.YouTubeLoader;
import com.caltatro.musictube.views.adapters.LibraryPanel;
import com.caltatro.musictube.views.adapters.PlaylistNameDialog;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The ACCOUNT tab: sign in, the account lists and their edits, add to account, sign out.
 */
@RunWith(AppTestRunner.class)
public class AccountTest {
	MainActivity activity;

	LibraryPanel openAccountTab() throws Exception {
		activity = StandIn.startApp();
		activity.rootView.tabHost.setCurrentTabByTag("ACCOUNT");
		StandIn.runUntil(() -> true);
		return LibraryPanel.getInstance();
	}

	/** Opens the sign-in activity the app asked for, completes its page with the redirect, returns. */
	void completeSignIn() throws Exception {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(YoutubeSigninActivity.class.getName(), intent.getComponent().getClassName());
		YoutubeSigninActivity signin = Robolectric.buildActivity(YoutubeSigninActivity.class, intent).setup().get();
		OAuthWebView page = (OAuthWebView) ((ViewGroup) signin.findViewById(android.R.id.content)).getChildAt(0);
		WebView web = (WebView) page.getChildAt(0);
		// No page loads here, so the WebView client is driven by hand with a redirect that carries
		// a URL-encoded code.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost/?code=4%2Fstandin");
		// The sign-in activity finishes whether or not the code exchange succeeds. The failure
		// test relies on this too.
		assertTrue(StandIn.runUntil(signin::isFinishing));
		activity.onResume(); // back from the sign-in activity
	}

	LibraryPanel signedIn() throws Exception {
		LibraryPanel panel = openAccountTab();
		tapText(listIn(panel), "Sign In YouTube");
		completeSignIn();
		assertTrue(shows(panel, "Sign Out"));
		return panel;
	}

	String title() {
		return String.valueOf(activity.getActionBar().getTitle());
	}

	static boolean shows(View view, String text) throws Exception {
		return StandIn.runUntil(() -> StandIn.texts(view).contains(text));
	}

	static ListView listIn(View view) {
		return find(view, ListView.class);
	}

	/**
	 * Only attached children are searched, so the row must be on screen. tapText builds rows from
	 * the adapter and can reach rows that are off screen.
	 */
	static View rowWith(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (StandIn.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
		// fail throws, so the return below is never reached.
		fail("no row " + text + " in " + StandIn.texts(list));
		return null;
	}

	static void tapText(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (StandIn.texts(v).contains(text)) {
				list.performItemClick(v, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		fail("no row " + text);
	}

	/**
	 * Acts on the latest popup, so call this only after the button that opens it.
	 */
	static void pick(int itemId) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
	}

	static AlertDialog dialog() throws Exception {
		StandIn.runUntil(() -> true);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types into the latest dialog's field and presses its positive button. */
	static void enter(String text) throws Exception {
		AlertDialog d = dialog();
		find(d.getWindow().getDecorView(), EditText.class).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static void confirm() throws Exception {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Scrolls the list to its end and lets it settle there, as a fling to the bottom does. */
	static void scrollToEnd(ListView list) throws Exception {
		// setSelection alone never reports the scroll as idle. The list's private scroll listener
		// is called directly with state 0 (SCROLL_STATE_IDLE), which is what triggers loading the
		// next page.
		list.setSelection(list.getCount() - 1);
		StandIn.runUntil(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list, 0);
	}

	@Test
	public void signInKeepsTheTokenShowsTheUserAndSurvivesARestart() throws Exception {
		LibraryPanel panel = openAccountTab();
		assertEquals("Account", title());
		tapText(listIn(panel), "Sign In YouTube");
		completeSignIn();
		AppContext app = AppContext.getInstance();
		assertTrue(app.oauthReady);
		assertNotNull(app.getAuthenticatedYouTubeService());
		// Read back through loadCredential, so the token must have been stored and not only held
		// in memory.
		assertTrue(app.getOauthSession().loadCredential().getAccessToken().startsWith("ya29.standin"));
		assertTrue(StandIn.runUntil(() -> "Stand-in User".equals(title())));
		assertTrue(shows(panel, "Sign Out"));

		activity = StandIn.startApp();
		// A different AppContext proves a real restart, and oauthReady then comes from the stored
		// credential.
		assertTrue(AppContext.getInstance() != app && AppContext.getInstance().oauthReady);
		assertEquals("Stand-in User", LibraryPanel.getInstance().getTitleText());
	}

	@Test
	public void accountMenuOpensListsAndStepsBack() throws Exception {
		LibraryPanel panel = signedIn();
		tapText(listIn(panel), "Playlists");
		assertTrue(shows(panel, "Morning Songs"));
		assertEquals("Playlists", title());
		tapText(listIn(panel), "Morning Songs");
		assertTrue(shows(panel, "Nova Sky - Paper Moons"));
		assertEquals("Morning Songs", title());
		// Home and back are separate paths, and each must step up exactly one page.
		activity.rootView.onMenuItemSelected(android.R.id.home);
		assertTrue(shows(panel, "Party"));
		assertEquals("Playlists", title());
		activity.rootView.onBackPressed();
		assertTrue(shows(panel, "Sign Out"));
		assertFalse(panel.isSubPage());
	}

	@Test
	public void favoritesWatchLaterAndMyVideosOpenTheirFeeds() throws Exception {
		LibraryPanel panel = signedIn();
		String[][] feeds = { { "Favorites", "The Iron Pines - Timberline" }, { "Watch Later", "DJ Lumen - Satellite Love" },
				{ "My Videos", "Nova Sky - Golden Hour" } };
		for (String[] feed : feeds) {
			tapText(listIn(panel), feed[0]);
			assertTrue(feed[0], shows(panel, feed[1]));
			assertEquals(feed[0], title());
			panel.handleBack();
			assertTrue(shows(panel, "Sign Out"));
		}
	}

	@Test
	public void myPlaylistsCreateRenameDelete() throws Exception {
		LibraryPanel panel = signedIn();
		tapText(listIn(panel), "Playlists");
		assertTrue(shows(panel, "Morning Songs"));
		tapText(listIn(panel), "+ New YouTube playlist");
		enter("Road Trip");
		assertTrue(shows(panel, "Road Trip"));
		rowWith(listIn(panel), "Road Trip").findViewById(R.id.button_playlist_item_action).performClick();
		pick(R.id.playlist_action_rename);
		enter("Road Trip Two");
		assertTrue(shows(panel, "Road Trip Two"));
		rowWith(listIn(panel), "Road Trip Two").findViewById(R.id.button_playlist_item_action).performClick();
		pick(R.id.playlist_action_remove);
		confirm();
		assertTrue(StandIn.runUntil(() -> !StandIn.texts(panel).contains("Road Trip Two")));
		assertTrue(StandIn.texts(panel).contains("Morning Songs"));
	}

	@Test
	public void playlistPagesPlaysAndRemovesAVideo() throws Exception {
		LibraryPanel panel = signedIn();
		tapText(listIn(panel), "Playlists");
		assertTrue(shows(panel, "Road Mix"));
		tapText(listIn(panel), "Road Mix");
		assertTrue(shows(panel, "Nova Sky - Paper Moons"));
		ListView list = listIn(panel);
		assertTrue(StandIn.runUntil(() -> list.getCount() == 11)); // ten videos and the load-more row
		scrollToEnd(list);
		assertTrue(StandIn.runUntil(() -> list.getCount() >= 12));
		scrollToEnd(list);
		// Expected to time out. It gives a wrongful extra load time to show before the count is
		// checked.
		StandIn.runUntil(() -> list.getCount() > 12);
		assertEquals(12, list.getCount()); // the last page is not loaded again

		// Brings the first rows back into view, because rowWith below looks only at attached rows.
		list.setSelection(0);
		tapText(list, "Nova Sky - Paper Moons");
		assertTrue(StandIn.runUntil(() -> AppContext.getInstance().getCurrentSong() != null
				&& "Qm4vPz8aLw0".equals(AppContext.getInstance().resolveId(AppContext.getInstance().getCurrentSong().trackId))));

		StandIn.runUntil(() -> StandIn.texts(list).contains("Nova Sky - Neon Rain"));
		rowWith(list, "Nova Sky - Neon Rain").findViewById(R.id.button_add_playlist).performClick();
		pick(R.id.playlist_action_remove);
		confirm();
		assertTrue(StandIn.runUntil(() -> !StandIn.texts(list).contains("Nova Sky - Neon Rain")));
	}

	@Test
	public void subscriptionsOpenUploadsAndUnsubscribe() throws Exception {
		LibraryPanel panel = signedIn();
		tapText(listIn(panel), "Subscriptions");
		assertTrue(shows(panel, "The Iron Pines"));
		tapText(listIn(panel), "Nova Sky");
		assertTrue(shows(panel, "Nova Sky - Paper Moons"));
		assertEquals("Nova Sky", title());
		panel.handleBack();
		assertTrue(shows(panel, "The Iron Pines"));
		rowWith(listIn(panel), "The Iron Pines").findViewById(R.id.button_playlist_item_action).performClick();
		pick(R.id.playlist_action_unsubscribe);
		confirm();
		assertTrue(StandIn.runUntil(() -> !StandIn.texts(panel).contains("The Iron Pines")));
		assertTrue(StandIn.texts(panel).contains("Nova Sky"));
	}

	/** The chooser's rows, after it opened. */
	static ListView chooser() throws Exception {
		assertTrue(StandIn.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "Add to Account".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
		return listIn(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
	}

	static View songButton(ListView list) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.button_add_playlist) != null)
				return list.getChildAt(i).findViewById(R.id.button_add_playlist);
		return null;
	}

	@Test
	public void addToAccountFromSongMenuAndPlayingMenu() throws Exception {
		LibraryPanel panel = openAccountTab();
		activity.rootView.tabHost.setCurrentTabByTag("TOP");
		ListView top = listIn(activity.rootView.tabHost.getCurrentView());
		assertTrue(StandIn.runUntil(() -> songButton(top) != null));
		songButton(top).performClick(); // Runaway Heart, first in the chart
		pick(R.id.popup_add_to_account);
		completeSignIn(); // the add needs the account: sign in first, then choose
		tapText(chooser(), "Watch Later");
		assertTrue(StandIn.runUntil(() -> "Video added.".equals(ShadowToast.getTextOfLatestToast())));

		ShadowToast.reset();
		AppContext.getInstance().versionConfig.playerType = 1; // the embedded player pauses while the dialog is open
		tapText(top, "Paper Moons");
		assertTrue(StandIn.runUntil(() -> AppContext.getInstance().getCurrentSong() != null && activity.rootView.playingView.isMediaPlaying()));
		// a new playlist that cannot be created ends the dialog, and the video plays on
		activity.rootView.onMenuItemSelected(R.id.menu_add_song_yt);
		chooser();
		// Opening the chooser pauses the player. The failed create must start it again.
		assertFalse(activity.rootView.playingView.isMediaPlaying());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Stopping the local server makes the playlist create fail. The finally restarts it for
		// the rest of this test and for later tests.
		TopAndGenresTest.server().getMethod("stop").invoke(null);
		try {
			enter("Gym");
			assertTrue(StandIn.runUntil(() -> activity.rootView.playingView.isMediaPlaying()));
		} finally {
			StandIn.startServer();
		}
		activity.rootView.onMenuItemSelected(R.id.menu_add_song_yt);
		chooser();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // +YT Playlist
		enter("Gym");
		assertTrue(StandIn.runUntil(() -> "Video added.".equals(ShadowToast.getTextOfLatestToast())));

		activity.rootView.tabHost.setCurrentTabByTag("ACCOUNT");
		tapText(listIn(panel), "Watch Later");
		assertTrue(shows(panel, "Nova Sky - Runaway Heart"));
		panel.handleBack();
		tapText(listIn(panel), "Playlists");
		assertTrue(shows(panel, "Gym"));
		tapText(listIn(panel), "Gym");
		assertTrue(shows(panel, "Nova Sky - Paper Moons"));
		// from inside an account playlist the chooser opens without that playlist
		songButton(listIn(panel)).performClick();
		pick(R.id.popup_add_to_account);
		ListView choices = chooser();
		// More than two rows means the account playlists have loaded. Without this wait, an empty
		// chooser would pass the check below.
		assertTrue(StandIn.runUntil(() -> choices.getCount() > 2));
		for (int i = 0; i < choices.getCount(); i++)
			assertFalse(StandIn.texts(choices.getAdapter().getView(i, null, choices)).contains("Gym"));
	}

	@Test
	public void signOutDropsTheSessionAndTheLists() throws Exception {
		LibraryPanel panel = signedIn();
		tapText(listIn(panel), "Favorites");
		assertTrue(shows(panel, "The Iron Pines - Timberline"));
		panel.handleBack();
		assertTrue(shows(panel, "Sign Out"));
		tapText(listIn(panel), "Sign Out");
		confirm();
		assertTrue(shows(panel, "Sign In YouTube"));
		assertFalse(AppContext.getInstance().oauthReady);
		assertEquals("Account", title());
		DeveloperKeys keys = AppContext.getInstance().developerKeys; // no stored credential is left for the next start
		// A fresh AuthFlow with the same keys reads only from storage. null shows that sign-out
		// removed the stored credential, not just the live session.
		assertNull(new AuthFlow(new OAuthParams(keys.clientId, keys.clientSecret, keys.scope)).loadCredential());
		tapText(listIn(panel), "Favorites"); // asks to sign in again, shows no old list
		assertEquals(YoutubeSigninActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// A condition that never holds lets the run go its full length, so a late list load would
		// show up in the assert below.
		StandIn.runUntil(() -> false);
		assertFalse(StandIn.texts(panel).contains("The Iron Pines - Timberline"));
	}

	@Test
	public void failuresAreReportedAsFailures() throws Exception {
		LibraryPanel panel = openAccountTab(); // not signed in: creating a playlist fails, and so does the user info
		final Boolean[] created = { null };
		// null means the callback has not run yet, which is why this is a Boolean and not a
		// boolean.
		new PlaylistNameDialog(activity.rootView, ok -> created[0] = ok);
		enter("Nope");
		assertTrue(StandIn.runUntil(() -> created[0] != null));
		assertFalse(created[0]);

		final String[] outcome = { null };
		new YouTubeLoader(new YouTubeLoader.Callback() {
			public void onResult(Object sender, int count, Object result) {
				outcome[0] = "result";
			}

			public void onError(Object sender, String msg) {
				outcome[0] = "error";
			}
		}).loadUserInfo();
		assertTrue(StandIn.runUntil(() -> outcome[0] != null));
		assertEquals("error", outcome[0]);

		// a code exchange that fails still ends the sign-in screen, signed out
		tapText(listIn(panel), "Sign In YouTube");
		// With the server stopped, the code exchange fails. The finally restarts the server even
		// if completeSignIn throws.
		TopAndGenresTest.server().getMethod("stop").invoke(null);
		try {
			completeSignIn();
		} finally {
			StandIn.startServer();
		}
		assertFalse(AppContext.getInstance().oauthReady);
	}
}
