package com.caltatro.musictube;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the stand-in server and the app the way the host does, and drives the main looper. */
public final class StandIn {
	/**
	 * Relative to the working directory the tests run in.
	 */
	static final File DATA = new File("stubs/server/data");

	/** Starts the stand-in server once per JVM, unless something already listens on its port. */
	public static synchronized void startServer() throws Exception {
		// Binding loopback port 80 is only a probe and is closed before the server binds. Any
		// failure, including a denied bind, is taken as in use and skips the start.
		try (ServerSocket probe = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
			probe.close();
		} catch (Exception inUse) {
			return;
		}
		// Loaded through the system class loader, so every test class shares one server and its
		// static lists.
		Class.forName("standin.StandInServer", true, ClassLoader.getSystemClassLoader())
				.getMethod("start").invoke(null);
	}

	/**
	 * Builds MainActivity on mounted storage that already holds the stand-in's signal.plist, so the
	 * push registration at start asks the notification host it names, then lets the first lists
	 * arrive.
	 */
	public static MainActivity startApp() throws Exception {
		startServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File data = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "vmtube/data");
		data.mkdirs();
		// Copied over at each start, so every test begins from the same signal.plist.
		Files.copy(new File(DATA, "signal.plist").toPath(), new File(data, "signal.plist").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The result is ignored: if the lists take longer than 20 s, the activity is returned
		// anyway.
		runUntil(() -> AppContext.getInstance().getTopPlaylist().tracks.size() > 0);
		return activity;
	}

	/** Runs the main looper, with the clock, until the condition holds or 20 s of real time pass. */
	public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 100 ms of looper clock plus 100 ms of sleep. The condition is checked only
		// after each idle, never before the first.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return true;
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * Answers the watch page loaded in a VideoLoader's WebView as code.txt's alert(GetUrl()) would:
	 * each clip link and its quality, each after the separator.
	 */
	public static void answerWatchPage(WebView web) throws InterruptedException {
		runUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		// Each li gives its quality from data-quality and its link from the text, with &amp;
		// turned back into &.
		Matcher m = Pattern.compile("<li data-quality=\"(\\d+)\">([^<]+)</li>").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
		StringBuilder links = new StringBuilder();
		while (m.find())
			links.append("taoradengancachvakhongtrung").append(m.group(2).replace("&amp;", "&"))
					.append("taoradengancachvakhongtrung").append(m.group(1));
		// The JsResult does nothing when confirmed or cancelled.
		shadowOf(web).getWebChromeClient().onJsAlert(web, null, links.toString(), new JsResult(r -> { }) { });
	}

	/** The first view of that type in the tree under the view, or null. */
	public static <T extends View> T find(View view, Class<T> type) {
		// Unlike SearchTest.find, this goes front to back and also looks inside views that are not
		// shown.
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** The texts of all shown TextViews (buttons included) under the view. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) return texts;
		// Empty texts are left out of the list.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
