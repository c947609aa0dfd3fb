package com.caltatro.musictube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Issue 6: the action bar search box, its suggestions and every search type, as a user runs them. */
@RunWith(AppTestRunner.class)
public class SearchTest {
	MainActivity a;

	/** The front-most shown view of that type under the search screen. */
	<T extends View> T find(Class<T> type) {
		return find(a.rootView.searchView, type);
	}

	/**
	 * Children are searched last to first, so the view drawn on top wins. A view that is not
	 * VISIBLE hides its whole subtree, so a list left under a newer page is never picked.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		return null;
	}

	List<String> texts() {
		return StandIn.texts(a.rootView.searchView);
	}

	boolean shows(String text) throws Exception {
		// Polls for up to about 20 s and returns false on timeout instead of throwing, so callers
		// wrap it in assertTrue.
		return StandIn.runUntil(() -> texts().contains(text));
	}

	/** Starts the app, types the query into the action bar box and submits it, with the type picked. */
	void search(int type, String query) throws Exception {
		a = StandIn.startApp();
		a.searchView.setIconified(false);
		assertTrue(a.rootView.searchOpen);
		// Submitting with true runs the search at once, with whatever type the spinner holds then.
		a.searchView.setQuery(query, true);
		settle();
		// Type 0 is the spinner's starting entry. Other types are set only after settle(), so the
		// spinner's first selection report cannot overwrite them.
		if (type > 0) {
			Spinner types = a.rootView.searchView.findViewById(R.id.search_spinner_opt1);
			types.setSelection(type);
		}
	}

	/** Lets the spinners report their first selections after the search screen is laid out. */
	static void settle() throws Exception {
		// Ten rounds of 100 ms of looper clock and 50 ms real sleep: 1 s of looper time, about 0.5
		// s of wall time.
		for (int i = 0; i < 10; i++) {
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	void tap(String text) throws Exception {
		assertTrue(text + " in " + texts(), shows(text));
		ListView lv = find(ListView.class);
		for (int i = 0; i < lv.getCount(); i++) {
			// Rows are built fresh from the adapter rather than read from the list's children, so
			// rows scrolled out of view are found too.
			View row = lv.getAdapter().getView(i, null, lv);
			if (StandIn.texts(row).contains(text)) {
				lv.performItemClick(row, i, lv.getItemIdAtPosition(i));
				return;
			}
		}
		// The text is on screen, but in no row of the front-most list.
		throw new AssertionError(text);
	}

	@Test
	public void videosPageOnAtTheEndFollowTheTimeSpinnerAndPlay() throws Exception {
		search(0, "e");
		assertTrue(shows("Nova Sky - Paper Moons"));
		ListView lv = find(ListView.class);
		// The first page holds 11 rows. Making row 10 the last visible row and then reporting an
		// idle scroll to the parent's listener loads one more row, giving 12.
		assertEquals(11, lv.getCount());
		lv.setSelection(10);
		StandIn.runUntil(() -> lv.getLastVisiblePosition() == 10);
		((AbsListView.OnScrollListener) lv.getParent()).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(StandIn.runUntil(() -> lv.getCount() == 12));
		((Spinner) a.rootView.searchView.findViewById(R.id.search_spinner_opt2)).setSelection(1);
		assertTrue(StandIn.runUntil(() -> find(ListView.class).getCount() == 1));
		tap("Nova Sky - Runaway Heart");
		assertTrue(StandIn.runUntil(() -> a.rootView.getViewMode() == 1));
	}

	@Test
	public void suggestionsOfferStoredAndOnlineQueriesAndPickingOneSearchesIt() throws Exception {
		search(0, "nova");
		a.searchView.setQuery("nov", false);
		assertTrue(StandIn.runUntil(() -> a.searchView.getSuggestionsAdapter().getCount() > 1));
		android.database.Cursor c = a.searchView.getSuggestionsAdapter().getCursor();
		c.moveToFirst();
		// Column 1 of the suggestion cursor holds the query text. The stored query "nova" from the
		// search above comes first, then the online "nova sky".
		assertEquals("nova", c.getString(1));
		c.moveToNext();
		assertEquals("nova sky", c.getString(1));
		AutoCompleteTextView box = a.searchView.findViewById(a.getResources().getIdentifier("android:id/search_src_text", null, null));
		// The box's click listener is called directly with position 1, which picks the second
		// suggestion.
		box.getOnItemClickListener().onItemClick(null, null, 1, 1);
		assertTrue(StandIn.runUntil(() -> "nova sky".equals(a.rootView.searchQuery)));
		assertTrue(shows("Nova Sky - Paper Moons"));
		// with the suggestion server down, the stored queries for the new text show alone
		TopAndGenresTest.server().getMethod("stop").invoke(null);
		try {
			a.searchView.setQuery("nova s", false);
			// Only the stored "nova sky" still matches "nova s", and no online suggestions can
			// arrive.
			assertTrue(StandIn.runUntil(() -> a.searchView.getSuggestionsAdapter().getCount() == 1));
			c = a.searchView.getSuggestionsAdapter().getCursor();
			c.moveToFirst();
			assertEquals("nova sky", c.getString(1));
		} finally {
			StandIn.startServer();
		}
	}

	@Test
	public void channelsOpenTheirUploadsAndPlaylists() throws Exception {
		search(1, "nova");
		tap("Nova Sky");
		assertTrue(shows("Nova Sky - Paper Moons"));
		find(TabHost.class).setCurrentTab(1);
		assertTrue(shows("Skyline"));
	}

	@Test
	public void playlistsOpenTheirVideos() throws Exception {
		search(2, "nova");
		tap("City Lights");
		assertTrue(shows("Nova Sky - Golden Hour"));
		assertEquals("City Lights", a.getActionBar().getTitle());
	}

	/** Songs, then home-up back through the search pages; the box rebuilt with the menu keeps the query. */
	@Test
	public void songsOpenAVideoSearchAndHomeUpStepsBack() throws Exception {
		search(3, "nova");
		tap("Paper Moons");
		assertTrue(shows("Nova Sky - Paper Moons"));
		assertEquals("Paper Moons", a.getActionBar().getTitle());
		// Each home-up leaves one search page. The second one closes the search screen.
		a.rootView.onMenuItemSelected(android.R.id.home);
		assertTrue(shows("City Lights"));
		assertTrue(StandIn.runUntil(() -> a.searchView.getQuery().toString().equals("nova")));
		a.rootView.onMenuItemSelected(android.R.id.home);
		assertTrue(StandIn.runUntil(() -> !a.rootView.searchOpen));
	}

	@Test
	public void albumsOpenTheirTracks() throws Exception {
		search(4, "nova");
		tap("Skyline");
		assertTrue(shows("Runaway Heart"));
		assertEquals("Skyline", a.getActionBar().getTitle());
	}

	@Test
	public void artistsOpenTheirSongsAndAlbums() throws Exception {
		search(5, "iron");
		tap("The Iron Pines");
		assertTrue(shows("Timberline"));
		find(TabHost.class).setCurrentTab(1);
		assertTrue(shows("Northern Roads"));
	}

	@Test
	public void noResultShowsTheNoResultRow() throws Exception {
		search(0, "zzz");
		assertTrue(shows("No Video"));
		((Spinner) a.rootView.searchView.findViewById(R.id.search_spinner_opt1)).setSelection(5);
		assertTrue(shows("No result found."));
	}
}
