package com.caltatro.musictube;

import static com.caltatro.musictube.StandIn.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.data.TrackSource;
import com.caltatro.musictube.gcm.GcmBroadcastReceiver;
import com.caltatro.musictube.gcm.GcmIntentService;
import com.caltatro.musictube.socialnet.FacebookFeedActivity;
import com.caltatro.musictube.socialnet.TwitterCardActivity;
import com.caltatro.musictube.views.AdBannerView;
import com.facebook.Session;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing, push messages, YouTube links, the options menu, exit and rating, ads, usage statistics.
 */
@RunWith(AppTestRunner.class)
public class ShareAndMenuTest {
	static Track current() {
		return AppContext.getInstance().getCurrentSong();
	}

	/**
	 * Idling the main looper runs the work the click posts before the test goes on.
	 */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pickMenu(MainActivity activity, int id, String title) {
		// Only the id and the title are set, so the activity must choose the action from these.
		RoboMenuItem item = new RoboMenuItem(id);
		item.setTitle(title);
		activity.onOptionsItemSelected(item);
	}

	/** What the stand-in server has recorded (notification-server calls, tweets, posts). */
	@SuppressWarnings("unchecked")
	static List<String> recorded() throws Exception {
		// The server's classes are loaded by the system class loader, not the test's. The list is
		// read by reflection from that copy, because a direct reference would see a separate class
		// with its own static.
		java.lang.reflect.Field field = ClassLoader.getSystemClassLoader().loadClass("standin.Services").getDeclaredField("recorded");
		field.setAccessible(true);
		return (List<String>) field.get(null);
	}

	static void play(MainActivity activity, String id) throws Exception {
		// Plays through a YouTube watch link, as another app would send it, and waits until the
		// current song carries that id.
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + id)));
		assertTrue(StandIn.runUntil(() -> current() != null && id.equals(current().trackId)));
	}

	@Test
	public void sharesFromThePlayerAndClearLogsOut() throws Exception {
		MainActivity activity = StandIn.startApp();
		play(activity, "c2LxF6gJp8T");
		activity.findViewById(R.id.share_facebook).performClick();
		confirm();
		// The started intent is taken from the shadow and the activity is built by hand, since it
		// is not launched on its own here.
		FacebookFeedActivity facebook = Robolectric.buildActivity(FacebookFeedActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertTrue(StandIn.runUntil(facebook::isFinishing));
		assertEquals("Shared success.", ShadowToast.getTextOfLatestToast());

		// Reset so the Twitter toast check below cannot pass on the Facebook toast.
		ShadowToast.reset();
		activity.findViewById(R.id.share_twitter).performClick();
		confirm();
		TwitterCardActivity twitter = Robolectric.buildActivity(TwitterCardActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertTrue(StandIn.runUntil(() -> find(twitter.getWindow().getDecorView(), WebView.class) != null));
		WebView page = find(twitter.getWindow().getDecorView(), WebView.class);
		// Reports the callback URL with oauth_token and oauth_verifier, as the login page would
		// reach it after the user allows access.
		shadowOf(page).getWebViewClient().onPageFinished(page, "twifj://twitterfj?oauth_token=req1&oauth_verifier=ver1");
		assertTrue(StandIn.runUntil(twitter::isFinishing));
		assertTrue(MainActivity.settings.getBoolean("isTwitterLogedIn1", false));
		String token = MainActivity.settings.getString("oauth_token", "");
		assertFalse(token.isEmpty());
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(token))); // the token is not logged
		assertEquals("Shared success.", ShadowToast.getTextOfLatestToast());
		// Recorded entries read "host path text", here the shared link posted as a status.
		assertTrue(recorded().contains("api.twitter.com /1.1/statuses/update.json http://share.example/share/?v=c2LxF6gJp8T"));

		// Clearing data must drop both the Twitter login flag and the Facebook session.
		pickMenu(activity, 3, "Clear app's data");
		assertEquals("Clean up completed.", ShadowToast.getTextOfLatestToast());
		assertFalse(MainActivity.settings.getBoolean("isTwitterLogedIn1", false));
		assertNull(Session.getActiveSession());
	}

	@Test
	public void pushRegistersAndItsNotificationOpensTheVideo() throws Exception {
		MainActivity activity = StandIn.startApp();
		SharedPreferences gcm = activity.getSharedPreferences("musictube2_google_cloud_message", 0);
		// The registration number is written once push registration finishes. The
		// notification-server call checked below carries it.
		assertTrue(StandIn.runUntil(() -> gcm.getString("registration_number", "").length() > 0));

		// The receiver only starts the service, so the started service intent is fetched and
		// handled here.
		new GcmBroadcastReceiver().onReceive(activity, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("id", "kT7bN2xWq5E").putExtra("type", "1").putExtra("title", "Neon Rain"));
		Intent delivered = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class, delivered).create().get();
		// onHandleIntent is not public, so it is called by reflection. It runs on its own thread
		// because it blocks.
		Method handle = GcmIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		Thread worker = new Thread(() -> {
			try {
				handle.invoke(service, delivered);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		worker.start();
		while (worker.isAlive()) { // each interrupt cuts one of the service's 5 s waits short
			worker.interrupt();
			// Interrupting every 20 ms keeps the service's waits from adding seconds to the test.
			worker.join(20);
		}
		Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(GcmIntentService.NOTIFICATION_ID);
		// The notification's content intent is fed back as a new intent, as a tap on it would
		// deliver it.
		activity.onNewIntent(shadowOf(notification.contentIntent).getSavedIntent());
		assertTrue(StandIn.runUntil(() -> current() != null && "kT7bN2xWq5E".equals(current().trackId)));
		assertTrue(recorded().contains("push.example /app/android/updatedate.php?id=" + gcm.getString("registration_number", "") + "&type=2"));
	}

	@Test
	public void optionsMenuInvitesHelpsAndSendsFeedback() throws Exception {
		MainActivity activity = StandIn.startApp();
		pickMenu(activity, 2, "Invite friends");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals("Music videos for free", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		assertEquals(AppContext.getInstance().versionConfig.inviteText,
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		pickMenu(activity, 4, "Help");
		assertEquals(AppConfig.helpUrl, shadowOf(activity).getNextStartedActivity().getDataString());

		pickMenu(activity, 5, "About");
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(StandIn.texts(about.getWindow().getDecorView()).contains("support@mail.example"));
		about.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void exitAsksAndEveryFourthExitAfterADayOffersRating() throws Exception {
		MainActivity activity = StandIn.startApp();
		SharedPreferences rater = activity.getSharedPreferences("apprater1", 0);
		// A count of 3 makes this exit the fourth. The first launch is set to now, so a day has
		// not yet passed.
		rater.edit().putLong("launch_count", 3).putLong("date_firstlaunch", System.currentTimeMillis()).commit();
		activity.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit confirmation", shadowOf(exit).getTitle());
		assertFalse(exit.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE); // locked: no background play
		confirm(); // fourth exit, but within a day of the first launch: no rating
		assertEquals(4, rater.getLong("launch_count", 0));
		// The latest dialog is still the exit dialog, so no rating dialog opened.
		assertTrue(ShadowDialog.getLatestDialog() == exit);

		// From 7 the exit makes 8, the next multiple of four, and the first launch is two days
		// back (86400000 ms is one day).
		rater.edit().putLong("launch_count", 7).putLong("date_firstlaunch", System.currentTimeMillis() - 2 * 86400000L).commit();
		activity.onBackPressed();
		confirm();
		View rate = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(StandIn.texts(rate).containsAll(Arrays.asList("Rate MusicTube", "No, thanks", "Remind me later")));
		// The first Button in tree order must open the store page and set dontshowagain.
		find(rate, Button.class).performClick();
		assertEquals("market://details?id=com.caltatro.musictube", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(rater.getBoolean("dontshowagain", false));

		activity.onBackPressed();
		confirm(); // never asked again, and the counter stops
		assertEquals(8, rater.getLong("launch_count", 0));
	}

	@Test
	public void playedSongsGoToTheUsageStatistics() throws Exception {
		MainActivity activity = StandIn.startApp();
		SharedPreferences gcm = activity.getSharedPreferences("musictube2_google_cloud_message", 0);
		assertTrue(StandIn.runUntil(() -> gcm.getString("registration_number", "").length() > 0));
		// %2C%2C%2C is three URL-encoded commas. Sends made before this point are counted first
		// and left out of the comparison.
		String sent = "push.example /musictube/android/updateFavorites.php?uiid=" + AppContext.getInstance().registrationId + "&favorites=%2C%2C%2C";
		int before = recordedStartingWith(sent);
		play(activity, "Qm4vPz8aLw0");
		assertTrue(new java.io.File(AppConfig.dataPath, "statistics").isFile());
		if (app.codec.Logger.getStartDateCode() <= 3) return; // the app syncs only after the third day of the year
		assertTrue(StandIn.runUntil(() -> recordedStartingWith(sent) == before + 1));
		play(activity, "kT7bN2xWq5E"); // synced today: not sent again
		assertEquals(before + 1, recordedStartingWith(sent));
	}

	/**
	 * Wraps the reflection exceptions so this can be called inside runUntil's lambdas.
	 */
	static int recordedStartingWith(String prefix) {
		int n = 0;
		try {
			for (String call : recorded()) if (call.startsWith(prefix)) n++;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return n;
	}

	@Test
	public void houseAdShowsBeforeASongByTheCountersAndKeepsItsClick() throws Exception {
		MainActivity activity = StandIn.startApp();
		AppContext app = AppContext.getInstance();
		assertTrue(StandIn.runUntil(() -> activity.rootView.adsInitialized));
		play(activity, "Qm4vPz8aLw0");
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // too early: fewer launches, songs and minutes than adVersion.plist asks
		app.launchCount = 3; // as after the third launch, the fifth song and more than ten minutes
		app.videosSinceInterstitial = 5;
		// Startup is moved 121 s back and the last interstitial 601 s back, each just past its
		// threshold.
		activity.rootView.startupTime -= 121000;
		app.lastInterstitialTime = System.currentTimeMillis() - 601000;
		play(activity, "kT7bN2xWq5E"); // prepares the next ad
		// The prepared ad shows on this third link, before its video plays.
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=Hd9sR3uYv1M")));
		assertTrue(StandIn.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog houseAd = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate the app", shadowOf(houseAd).getTitle());
		confirm();
		assertEquals("https://play.google.com/store/apps/details?id=com.caltatro.musictube",
				shadowOf(activity).getNextStartedActivity().getDataString());
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity); // back from the store page
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
		// The held video plays only once the activity resumes.
		assertTrue(StandIn.runUntil(() -> current() != null && "Hd9sR3uYv1M".equals(current().trackId)));

		// A new start loads adConfig again, so the click count and the shown flag pass only if
		// they were saved.
		StandIn.startApp(); // the click and the shown flag are kept
		assertEquals(100, AppContext.getInstance().adConfig.exitAds.firstElement().clicks);
		assertTrue(AppContext.getInstance().adConfig.exitAds.firstElement().shown);
	}

	@Test
	public void youTubeLinkPlaysTheVideo() throws Exception {
		MainActivity activity = StandIn.startApp();
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=kT7bN2xWq5E")));
		assertTrue(StandIn.runUntil(() -> current() != null && "kT7bN2xWq5E".equals(current().trackId)));
		// a link with further parameters after the id
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=Hd9sR3uYv1M&feature=share")));
		assertTrue(StandIn.runUntil(() -> current() != null && "Hd9sR3uYv1M".equals(current().trackId)));
	}

	@Test
	public void pushedVideoAndPlaylistOpen() throws Exception {
		MainActivity activity = StandIn.startApp();
		Intent video = new Intent("com.caltatro.musictube.ACTION_PLAY_REMOTE").putExtra("id", "Hd9sR3uYv1M").putExtra("type", "1")
				.putExtra("title", "Golden Hour");
		activity.onNewIntent(video);
		assertTrue(StandIn.runUntil(() -> current() != null && "Hd9sR3uYv1M".equals(current().trackId)));
		// A pushed video is put first in ".Featured videos".
		TrackSource featured = AppContext.getInstance().findPlaylistByName(".Featured videos");
		assertEquals("Hd9sR3uYv1M", featured.tracks.firstElement().trackId);

		Intent playlist = new Intent("com.caltatro.musictube.ACTION_PLAY_REMOTE").putExtra("id", "workout").putExtra("type", "2");
		activity.onNewIntent(playlist);
		assertTrue(StandIn.runUntil(() -> current() != null && "uN6aS0qLc4Z".equals(current().trackId)));
		TrackSource first = AppContext.getInstance().findPlaylistByName("Workout Mix");
		// Pushing the same playlist again replaces the stored copy, with a new object and still
		// one list of that name, instead of adding a second.
		activity.onNewIntent(playlist);
		assertTrue(StandIn.runUntil(() -> AppContext.getInstance().findPlaylistByName("Workout Mix") != first));
		int named = 0;
		for (TrackSource list : AppContext.getInstance().getPlaylists())
			if ("Workout Mix".equals(list.sourceName)) named++;
		assertEquals(1, named);
		assertEquals(4, AppContext.getInstance().findPlaylistByName("Workout Mix").tracks.size());

		// a reply that is no playlist ends the wait with a message
		String signal = new String(java.nio.file.Files.readAllBytes(new java.io.File(StandIn.DATA, "signal.plist").toPath()), "UTF-8");
		AppContext.getInstance().loadSignal(signal.replace("http://playlists.example/playlist/%@.plist",
				"http://content.example/musictube20/version.plist?id=%@"), false);
		ShadowToast.reset();
		activity.onNewIntent(playlist);
		assertTrue(StandIn.runUntil(() -> "Could not get playlist from server!".equals(ShadowToast.getTextOfLatestToast())));
		// The waiting overlay must be gone after the failure.
		assertNull(activity.overlayView);
	}

	@Test
	public void exitShowsTheStartAppAdByTheCounters() throws Exception {
		MainActivity activity = StandIn.startApp();
		AppContext app = AppContext.getInstance();
		assertTrue(StandIn.runUntil(() -> activity.rootView.adsInitialized));
		app.launchCount = 3;
		app.videosSinceInterstitial = 5;
		activity.rootView.startupTime -= 121000;
		app.lastInterstitialTime = System.currentTimeMillis() - 601000;
		play(activity, "Qm4vPz8aLw0"); // prepares the next ads
		// Set again after the play, so that the exit ad finds more than ten minutes since the last
		// interstitial.
		app.lastInterstitialTime = System.currentTimeMillis() - 601000;
		ShadowInstrumentation.getInstrumentation().callActivityOnUserLeaving(activity); // home key
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		assertTrue(System.currentTimeMillis() - app.lastInterstitialTime < 60000); // the exit ad was shown
		assertFalse(activity.rootView.interstitialAd.hasExitAd());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
		assertTrue(StandIn.runUntil(() -> app.videosSinceInterstitial == 0)); // back from the ad: counted as closed
	}

	@Test
	public void bannerShowsInThePlayersAndTheSearchScreensFrames() throws Exception {
		MainActivity activity = StandIn.startApp();
		assertTrue(StandIn.runUntil(() -> activity.rootView.isBannerShown()));
		// A new banner view that has no loaded ad yet: hidden it has no child, shown it adds one.
		AdBannerView empty = new AdBannerView(activity, activity, activity.rootView); // no banner yet
		empty.setVisible(false);
		assertEquals(0, empty.getChildCount());
		empty.setVisible(true);
		assertEquals(1, empty.getChildCount());
		play(activity, "Qm4vPz8aLw0");
		View playerFrame = activity.rootView.playingView.findViewById(R.id.bannerView);
		assertTrue(StandIn.runUntil(() -> find(playerFrame, AdBannerView.class) != null));
		long t0 = System.currentTimeMillis();
		StandIn.runUntil(() -> System.currentTimeMillis() - t0 > 1100); // back right after a start is ignored
		activity.onBackPressed(); // the mini player
		MainWindowView w = activity.rootView; // docked above the banner
		// The mini player's bottom must stay at least 55 dp above the height the banner takes from
		// the bottom of the window.
		assertTrue(StandIn.runUntil(() -> w.adBanner.getHeight() > 0
				&& w.playingView.getY() + w.playingView.getMiniPlayerSize() <= w.getHeight() - w.adBanner.getHeight() - AppContext.dpToPx(55)));
		activity.searchView.setIconified(false);
		View searchFrame = activity.rootView.searchView.findViewById(R.id.search_ad_frame);
		assertTrue(StandIn.runUntil(() -> find(searchFrame, AdBannerView.class) != null));
	}

	@Test
	public void aLaterStartSendsTheTimeZoneLocationAndLanguage() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		try {
			// the device has a fix in Sydney, south of the equator, which the first start keeps
			Location sydney = new Location(LocationManager.GPS_PROVIDER);
			sydney.setLatitude(-33.87);
			sydney.setLongitude(151.21);
			sydney.setTime(System.currentTimeMillis());
			LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
			shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			shadowOf(locations).simulateLocation(sydney);
			MainActivity activity = StandIn.startApp();
			SharedPreferences gcm = activity.getSharedPreferences("musictube2_google_cloud_message", 0);
			assertTrue(StandIn.runUntil(() -> gcm.getString("registration_number", "").length() > 0));
			String number = gcm.getString("registration_number", "");
			// Moving last_update three day codes back makes the next start send the device details
			// again.
			gcm.edit().putInt("last_update", app.codec.Logger.getStartDateCode() - 3).commit();
			// A zone and a language unlike the defaults show that the values are read at the
			// second start. The Sydney fix must be sent as Australia.
			TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Chatham"));
			Locale.setDefault(Locale.GERMAN);
			StandIn.startApp();
			String push = "push.example /app/android/";
			assertTrue(StandIn.runUntil(() -> recordedStartingWith(push + "updateTimeZone.php?id=" + number + "&timezone=Pacific%2FChatham") > 0
					&& recordedStartingWith(push + "updateLanguage.php?id=" + number + "&language=Deutsch") > 0
					&& recordedStartingWith(push + "updateLocation.php?id=" + number + "&location=Australia") > 0));
		} finally {
			// Both defaults are JVM-wide, so they are restored even when the test fails.
			TimeZone.setDefault(zone);
			Locale.setDefault(locale);
		}
	}
}
