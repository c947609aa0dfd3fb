package com.caltatro.musictube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.caltatro.musictube.data.UpdateChecker;
import com.caltatro.musictube.views.IndexableListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Issue 5: update check, TOP, GENRES with collections, and Select nation against the stand-in. */
@RunWith(AppTestRunner.class)
public class TopAndGenresTest {
	/** The shown list view under the view. */
	static ListView list(View v) {
		// Views that are not shown are skipped, so the current tab's list is found rather than one
		// from another tab.
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof ListView) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = list(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}

	/** Taps the row showing the text, as a user does. */
	static View tap(ListView l, String text) {
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View row = l.getAdapter().getView(i, null, l);
			if (StandIn.texts(row).contains(text)) {
				// Clicks with the adapter's own item id, as a real tap would pass it.
				l.performItemClick(row, i, l.getAdapter().getItemId(i));
				return row;
			}
		}
		throw new AssertionError("no row " + text + " in " + l);
	}

	static List<String> rows(ListView l) {
		List<String> texts = new ArrayList<>();
		// Collects every text of every row. The checks below count five texts per row.
		for (int i = 0; i < l.getAdapter().getCount(); i++) texts.addAll(StandIn.texts(l.getAdapter().getView(i, null, l)));
		return texts;
	}

	static List<String> shown(MainWindowView w) throws Exception {
		// Waits 300 ms first so the list can finish refreshing.
		idle(300);
		return rows(list(w.tabHost.getCurrentView()));
	}

	static void idle(int ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// Runs the looper until the real-time deadline passes, in steps of about 200 ms, so it may
		// overshoot by one step.
		StandIn.runUntil(() -> System.currentTimeMillis() > end);
	}

	static Class<?> server() throws Exception {
		// The system class loader holds the one running server and its request log.
		return Class.forName("standin.StandInServer", true, ClassLoader.getSystemClassLoader());
	}

	@Test
	public void updateCheckLoadsAndSavesEachConfigAndReportsOnce() throws Exception {
		StandIn.startApp();
		AppContext app = AppContext.getInstance();
		for (String name : new String[] { "version.plist", "code.txt", "developerKey.plist", "signal.plist", "adVersion.plist" }) {
			assertTrue(name, StandIn.runUntil(() -> new File(AppConfig.dataPath, name).isFile()));
		}
		assertEquals(2, app.versionConfig.version);
		assertEquals("standin-primary-key", app.developerKeys.primaryKey);
		assertTrue(app.adConfig.version != 0);
		assertTrue(new String(Files.readAllBytes(new File(AppConfig.dataPath, "code.txt").toPath())).contains("GetUrl()"));
		// Requests are logged with their scheme, so this shows code.txt was fetched over https.
		assertTrue(((List<?>) server().getField("requests").get(null)).contains("GET https://content.example/code.txt")); // the script comes over TLS

		// A later check: code.txt must not be taken for version.plist, and 1500 comes once.
		List<Integer> done = new ArrayList<>();
		new UpdateChecker((sender, event, param, data) -> {
			if (event == 1500) done.add(param);
		}).checkForUpdate();
		assertTrue(StandIn.runUntil(() -> done.size() > 0));
		// 1.5 s more, so a second 1500 event would be caught.
		idle(1500);
		assertEquals(Arrays.asList(1), done);
		// The version stays 2, so code.txt was not parsed as version.plist.
		assertEquals(2, app.versionConfig.version);
	}

	@Test
	public void updateDialogEveryThirdCheckAndAlertOncePerVersion() throws Exception {
		MainActivity a = StandIn.startApp();
		AppContext app = AppContext.getInstance();
		String text = new String(Files.readAllBytes(new File(StandIn.DATA, "version.plist").toPath()), "UTF-8");
		// The replace depends on the plist's exact spacing for latestVersion 0.
		assertTrue(app.loadVersionConfig(text.replace("<key>latestVersion</key><integer>0", "<key>latestVersion</key><integer>9"), false));
		assertTrue(app.appUpdateAvailable);
		// Script text is refused, and the loaded config stays as it was.
		assertFalse(app.loadVersionConfig("function GetUrl() {}", false));
		assertEquals(9, app.versionConfig.latestVersion);
		// Reset so the loop's check numbers start from zero.
		app.updateCheckCount = 0;

		List<String> seen = new ArrayList<>();
		for (int check = 0; check < 4; check++) {
			ShadowDialog.reset();
			UpdateChecker checker = new UpdateChecker(a.rootView);
			// The finished check is reported straight through event 1500 with param 1, without the
			// network.
			checker.setUpdated(true);
			a.rootView.onEvent(checker, 1500, 1, null);
			idle(300);
			Dialog d = ShadowDialog.getLatestDialog();
			// "-" when no dialog is showing after the check.
			seen.add(d == null || !d.isShowing() ? "-" : String.valueOf(shadowOf((AlertDialog) d).getTitle()));
		}
		// Update dialog on checks 0 and 3; the alert of latestVersion 9 on the first check without it only.
		assertEquals(Arrays.asList("Notification", "What is new", "-", "Notification"), seen);
		AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(String.valueOf(shadowOf(update).getMessage()).contains("New update"));
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(app.versionConfig.updateUrl, shadowOf(a).getNextStartedActivity().getDataString());

		// loadOptions must bring seenVersion back from the saved options.
		app.seenVersion = 0;
		app.loadOptions();
		assertEquals(9, app.seenVersion);
	}

	@Test
	public void serverNotAnsweringShowsCouldNotConnect() throws Exception {
		MainActivity a = StandIn.startApp();
		idle(500);
		ShadowDialog.reset();
		server().getMethod("stop").invoke(null);
		try {
			UpdateChecker checker = new UpdateChecker(a.rootView);
			checker.setUpdated(true);
			checker.checkForUpdate();
			// Waits one more second after the first dialog, so any further dialog would be
			// counted.
			assertTrue(StandIn.runUntil(() -> ShadowDialog.getShownDialogs().size() > 0));
			idle(1000);
		} finally {
			StandIn.startServer();
		}
		// Three requests fail; the same error shows in one dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Could not connect to server, please check your network!", String.valueOf(shadowOf(d).getMessage()));
	}

	@Test
	public void topTabShowsCachedChartWithThumbnailsAndTapPlays() throws Exception {
		MainActivity a = StandIn.startApp();
		MainWindowView w = a.rootView;
		AppContext app = AppContext.getInstance();
		// Waits until the top chart is loaded and the chart version is 1.
		assertTrue(StandIn.runUntil(() -> !app.loadingTop && app.versionConfig.top100Version == 1));
		List<String> rows = shown(w);
		assertEquals(Arrays.asList("Runaway Heart", "Nova Sky", "Skyline", "Pop"), rows.subList(0, 4));
		// Five texts per row, the four above among them.
		assertEquals(app.topPlaylist.tracks.size() * 5, rows.size());

		// Saved for the nation and the chart version; a new version asks again.
		assertTrue(new File(AppConfig.top100Path, "1/us.plist").isFile());
		assertFalse(app.needsTopListRefresh());
		app.versionConfig.top100Version = 2;
		assertTrue(app.needsTopListRefresh());
		app.versionConfig.top100Version = 1;

		String id = app.topPlaylist.tracks.elementAt(0).trackId;
		assertTrue(StandIn.runUntil(() -> new File(AppConfig.cacheDir, id).isFile()));
		// Built again after the thumbnail file exists, so the row takes the bitmap from the cache.
		View row = list(w.tabHost.getCurrentView()).getAdapter().getView(0, null, null);
		assertTrue(((ImageView) row.findViewById(R.id.row_thumb)).getDrawable() instanceof BitmapDrawable);

		tap(list(w.tabHost.getCurrentView()), "Paper Moons");
		assertTrue(StandIn.runUntil(() -> app.getCurrentSong() != null));
		// The video details may already have renamed it "<artist> - <title>".
		assertTrue(app.getCurrentSong().trackName.endsWith("Paper Moons"));
	}

	@Test
	public void genresOpenCategoriesCollectionsAndGoBack() throws Exception {
		MainActivity a = StandIn.startApp();
		MainWindowView w = a.rootView;
		AppContext app = AppContext.getInstance();
		w.tabHost.setCurrentTabByTag("GENRES");
		assertTrue(StandIn.runUntil(() -> app.categories.size() > 0));
		assertEquals(Arrays.asList("Pop", "Rock", "Dance", "R&B", "Collections"), shown(w));

		tap(list(w.tabHost.getCurrentView()), "Rock");
		assertTrue(StandIn.runUntil(() -> app.genrePlaylist.tracks.size() > 0));
		List<String> rock = shown(w);
		assertEquals(Arrays.asList("Timberline", "The Iron Pines", "Northern Roads", "Rock"), rock.subList(0, 4));
		assertEquals(3 * 5, rock.size());
		// onBackPressed returns true when it stepped back inside the tab.
		assertTrue(w.onBackPressed());
		assertEquals(Arrays.asList("Pop", "Rock", "Dance", "R&B", "Collections"), shown(w));

		tap(list(w.tabHost.getCurrentView()), "Collections");
		assertTrue(StandIn.runUntil(() -> app.collections.size() > 0));
		assertEquals(Arrays.asList("Workout Mix", "Chill Evening", "Road Trip"), shown(w));
		ListView collections = list(w.tabHost.getCurrentView());
		assertTrue(collections instanceof IndexableListView && collections.isFastScrollEnabled());
		SectionIndexer index = (SectionIndexer) collections.getAdapter();
		// The R section starts at row 2, Road Trip.
		assertEquals(2, index.getPositionForSection(Arrays.asList(index.getSections()).indexOf("R")));
		assertEquals(1, index.getPositionForSection(Arrays.asList(index.getSections()).indexOf("D")));

		tap(collections, "Road Trip");
		assertTrue(StandIn.runUntil(() -> app.genrePlaylist.tracks.size() == 5));
		assertEquals("Highway Saints", shown(w).get(0));
		assertTrue(w.onBackPressed());
		assertEquals(Arrays.asList("Workout Mix", "Chill Evening", "Road Trip"), shown(w));
		assertTrue(w.onBackPressed());
		assertEquals(Arrays.asList("Pop", "Rock", "Dance", "R&B", "Collections"), shown(w));

		// A saved collection opens at once, without asking the server.
		tap(list(w.tabHost.getCurrentView()), "Collections");
		// The request log is counted before the tap, so only requests made by this tap are
		// checked.
		List<?> requests = (List<?>) server().getField("requests").get(null);
		int before = requests.size();
		tap(list(w.tabHost.getCurrentView()), "Road Trip");
		assertEquals(5, app.genrePlaylist.tracks.size());
		assertFalse(requests.subList(before, requests.size()).toString().contains("/collections/"));
	}

	@Test
	public void selectNationReloadsTabsAndIsRemembered() throws Exception {
		MainActivity a = StandIn.startApp();
		AppContext app = AppContext.getInstance();
		MenuItem select = null;
		// The menu is built again and given time, since Select nation sits in a submenu of
		// optionsMenu.
		a.invalidateOptionsMenu();
		idle(200);
		Menu menu = a.optionsMenu;
		for (int i = 0; i < menu.size(); i++) {
			Menu sub = menu.getItem(i).getSubMenu();
			for (int j = 0; sub != null && j < sub.size(); j++) {
				if ("Select nation".equals(String.valueOf(sub.getItem(j).getTitle()))) select = sub.getItem(j);
			}
		}
		assertNotNull(select);
		a.onOptionsItemSelected(select);
		idle(200);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Select nation", String.valueOf(shadowOf(dialog).getTitle()));
		ListView nations = list(dialog.getWindow().getDecorView());
		View us = tap(nations, "United States");
		// The selected nation's row shows a flag bitmap on the holo_blue_bright background.
		assertNotNull(((BitmapDrawable) ((ImageView) us.findViewById(R.id.row_nation_thumb)).getDrawable()).getBitmap());
		assertEquals(a.getResources().getColor(android.R.color.holo_blue_bright),
				((ColorDrawable) us.getBackground()).getColor());
		// Tapping the selected one keeps it; now pick another.
		a.onOptionsItemSelected(select);
		idle(200);
		tap(list(ShadowDialog.getLatestDialog().getWindow().getDecorView()), "United Kingdom");
		assertEquals("gb", app.getSelectedNation());
		// The gb chart has 8 tracks. Waits until it has loaded.
		assertTrue(StandIn.runUntil(() -> app.topPlaylist.tracks.size() == 8 && !app.loadingTop));
		assertEquals("Wz5eK1oNa7U", app.topPlaylist.tracks.elementAt(0).trackId);
		assertEquals(app.topPlaylist.tracks.elementAt(0).trackName, shown(a.rootView).get(0));
		// The categories are saved under version 1 and the gb nation.
		assertTrue(new File(AppConfig.categoriesPath, "1/gb/categories.plist").isFile());
		app.selectNation("us");
		// The us chart is already saved, so selectNation puts it in place without waiting.
		assertEquals("Runaway Heart", app.topPlaylist.tracks.elementAt(0).trackName);
		app.selectNation("gb");
		// Clearing the field shows that loadOptions reads the saved nation back.
		app.selectedNation = null;
		app.loadOptions();
		assertEquals("gb", app.getSelectedNation());
	}
}
