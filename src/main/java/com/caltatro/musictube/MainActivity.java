/*
 * Runs the app's main screen on the YouTube player activity base. onCreate points AppConfig's
 * storage paths at external storage and builds AppContext. It then measures the display, installs
 * a MainPanel as the root view, restores cached coordinates, starts a location client, handles the
 * launch intent and begins a 900 ms refresh loop. Lifecycle callbacks pair the wake lock's acquire
 * and release, register the wifi receiver, cancel pending timers and pass pause and resume on to
 * rootView. Delayed work goes through runDelayed, whose TimerTasks sit in a static Vector so that
 * onPause and onDestroy can cancel them. Menus, the exit and rating dialogs, push intents, sharing
 * and background play all go through rootView and AppContext, with the static instance and
 * settings reachable from other classes.
 */
package com.caltatro.musictube;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Surface;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import app.codec.DownloadListener;
import app.codec.DownloadThread;
import app.codec.FileUtil;
import app.codec.Logger;

import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.data.TrackSource;
import com.caltatro.musictube.data.SignalKeys;
import com.caltatro.musictube.data.YouTubeLoader;
import com.caltatro.musictube.gcm.PushnotifyUtils;
import com.caltatro.musictube.socialnet.FacebookFeedActivity;
import com.caltatro.musictube.socialnet.TwitterCardActivity;
import com.caltatro.musictube.views.LoadingView;
import com.caltatro.musictube.MainPanel;
import com.caltatro.musictube.MainWindowView;
import com.caltatro.musictube.views.playing.iframe.PlayerIFrame;
import com.caltatro.musictube.views.playing.iframe.ServiceForNotificationPlay;
import com.caltatro.musictube.views.search.SearchController;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.startapp.android.publish.StartAppAd;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Extends YouTubeBaseActivity, the base the YouTube player library needs for its player views. It
 * also acts as a DownloadListener whose onEvent ignores every event. onCreate overwrites the
 * static instance and settings, so getInstance returns the most recently created activity.
 */
public class MainActivity extends YouTubeBaseActivity implements
		DownloadListener {
	/**
	 * Static and reassigned on each onCreate from the private "mttwiterpref" file. It holds the
	 * cached coordinates and is passed to TwitterCardActivity when clearing its login and when
	 * sharing.
	 */
	public static SharedPreferences settings;

	static MainActivity instance;
	/**
	 * Pending runDelayed tasks, kept so that cancelTimers can cancel them all. Being static, it
	 * spans activity instances. It is created lazily and set back to null on every cancel.
	 */
	protected static Vector<TimerTask> timerTasks = null;
	static String prefsName = "mttwiterpref";
	/**
	 * Both are built once by startPeriodicRefresh, and the runnable re-enters that method.
	 * onDestroy removes the runnable from the handler and nulls it.
	 */
	Handler handler;
	Runnable refreshTask;

	public StartAppAd startAppAd;

	public AppContext appState;

	protected SearchController searchController;
	LocationClient locationClient;
	public String language;
	public double longitude = 0;
	public double latitude = 0;
	public int screenWidth;
	public int screenHeight;
	/**
	 * Screen diagonal in inches. It stays at 5.0 when measuring fails in onCreate, which makes
	 * isSmallPhone false.
	 */
	protected double screenDiagonal = 5.0;
	protected int densityDpi;
	protected float physicalWidth;
	protected float physicalHeight;
	protected String extraString = null;
	protected boolean paused = false;
	boolean inBackground = false;
	/**
	 * Id of the thread that ran onCreate, which is the main thread, and isUiThread compares
	 * against it. It holds 1 until onCreate sets it.
	 */
	protected long uiThreadId = 1;
	public boolean autoRotate = true;
	public boolean storageMounted = true;

	public MainWindowView rootView;
	protected PowerManager.WakeLock wakeLock;
	MainActivity activityRef;
	SubMenu moreMenu;
	MenuItem searchMenuItem;
	SearchView searchView;
	Menu optionsMenu;
	/**
	 * The main menu is inflated only while this is true. setMenuVisible changes it and rebuilds
	 * the menu.
	 */
	boolean menuVisible = true;
	boolean resumed = false;
	/**
	 * Data string of an intent with an unrecognized action, held until consumePendingData reads
	 * and clears it.
	 */
	String pendingDataUrl = null;
	/**
	 * Together with lastToastMessage, this drives the 2-second duplicate filter in showToast.
	 */
	long lastToastTime = 0;
	String lastToastMessage = null;
	WifiBroadcastReceiver wifiReceiver = null;
	ServiceForNotificationPlay notificationService = null;
	ServiceConnection serviceConnection = null;
	/**
	 * Limits startService to one call per activity instance.
	 */
	boolean notificationServiceStarted = false;
	/**
	 * Time of the last accepted moveToBackground call; calls within 2000 ms of it are dropped.
	 */
	long lastHomeTime = 0;
	LoadingView overlayView;

	/**
	 * savedTitle and restoreHomeUp are filled by saveActionBarState and read by
	 * restoreActionBarState. homeUpEnabled is written by setHomeUpEnabled.
	 */
	String savedTitle = "";
	boolean homeUpEnabled;
	boolean restoreHomeUp;

	/**
	 * Storage paths are set into AppConfig before the "debug" flag file is checked against
	 * storagePath. uiThreadId is recorded on this thread before anything can call isUiThread. The
	 * launch intent is handled only after rootView exists, because consumePendingData and
	 * handlePushIntent later send events to it.
	 */
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		settings = getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		instance = this;
		activityRef = this;
		menuVisible = true;

		// The call-state listener is registered before appState and rootView are assigned, so a
		// call arriving during startup throws inside the inner try blocks and is ignored. A
		// failure to register at all is swallowed too, and the activity then starts without call
		// handling.
		try {
			final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state,
						String incomingNumber) {
					// A ringing call marks openingOwnScreen and notifies rootView. The return to idle
					// notifies it again.
					if (state == TelephonyManager.CALL_STATE_RINGING) {
						try {
							appState.openingOwnScreen = true;
							activityRef.rootView.pauseForInterruption();
						} catch (Throwable ex) {
						}
					} else if (state == TelephonyManager.CALL_STATE_IDLE) {
						try {
							activityRef.rootView.resumeAfterInterruption();
						} catch (Throwable ex) {
						}
					}
					super.onCallStateChanged(state, incomingNumber);
				}
			}, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Throwable ex) {
		}

		// The internal files path is set whatever the external storage state.
		AppConfig.filesPath = getFilesDir().getAbsolutePath();
		String externalStorageState = Environment.getExternalStorageState();
		try {
			// With storage mounted, every path hangs off the app's external files directory. For a
			// directory D, appPath is D/vmtube, dataPath is D/vmtube/data and downloadDir is
			// D/musictube2.
			if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
				File externalFilesDir = getExternalFilesDir(null);
				storageMounted = true;
				AppConfig.externalPath = externalFilesDir.getAbsolutePath();
				AppConfig.storagePath = AppConfig.externalPath;
				AppConfig.appPath = AppConfig.externalPath + "/vmtube";
				AppConfig.dataPath = AppConfig.externalPath + "/vmtube/data";
				AppConfig.tempPath = AppConfig.externalPath + "/temp";
				AppConfig.cacheDir = AppConfig.externalPath + "/thumb_cache";
				AppConfig.top100Path = AppConfig.externalPath + "/top100";
				AppConfig.categoriesPath = AppConfig.externalPath + "/categories";
				AppConfig.downloadDir = AppConfig.externalPath + "/musictube2";

			} else {
				// Only these four paths are cleared. tempPath, cacheDir, top100Path,
				// categoriesPath and downloadDir keep whatever they held before.
				AppConfig.externalPath = null;
				AppConfig.storagePath = null;
				AppConfig.appPath = null;
				AppConfig.dataPath = null;
				storageMounted = false;
			}
		} catch (Exception ex) {
			AppConfig.externalPath = null;
			AppConfig.storagePath = null;
			AppConfig.appPath = null;
			AppConfig.dataPath = null;
			storageMounted = false;
		}

		appState = new AppContext(this);
		// The presence of a "debug" file in the storage path sets debugMode, which
		// showToastIfDebug checks.
		if (FileUtil.fileExists(AppConfig.storagePath, "debug")) {
			appState.debugMode = true;
		}

		// One try covers both initialize and the metrics. A failure in initialize leaves
		// screenWidth, screenHeight and densityDpi at 0 and screenDiagonal at 5.0, and the base
		// density is not set.
		try {
			appState.initialize();

			// Lay kich thuoc man hinh
			DisplayMetrics metrics = new DisplayMetrics();
			Display display = getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
			densityDpi = metrics.densityDpi;
			// A reported 0 is replaced with 160, the platform's baseline density. For xdpi and
			// ydpi this keeps the physical-size divisions below finite.
			if (densityDpi == 0)
				densityDpi = 160;

			float xdpi = metrics.xdpi;
			float ydpi = metrics.ydpi;

			if (xdpi == 0)
				xdpi = 160;

			if (ydpi == 0)
				ydpi = 160;

			// Inches per axis: 1080 px at an xdpi of 480 gives 2.25.
			physicalWidth = screenWidth / xdpi;
			physicalHeight = screenHeight / ydpi;
			AppContext.setBaseDensity(densityDpi);

			Logger.log("DEVICE: W/H=" + screenWidth + "/" + screenHeight
					+ " PHYSIC: W/H=" + physicalWidth + "/" + physicalHeight
					+ " DPI=" + densityDpi + "xDPI=" + metrics.xdpi);

			// Pythagoras over the per-axis inch sizes, so 3 and 4 inches give 5.0. This reads
			// metrics.xdpi and ydpi directly, not the 160 substitutes above.
			screenDiagonal = Math.sqrt(Math.pow((metrics.widthPixels)
					/ metrics.xdpi, 2)
					+ Math.pow((metrics.heightPixels) / metrics.ydpi, 2));
		} catch (Throwable ex) {
		}

		// Built after appState exists. This root view is what the refresh loop, the lifecycle
		// callbacks and the menu handlers talk to.
		rootView = new MainPanel(this, this);
		setContentView(rootView);

		uiThreadId = Thread.currentThread().getId();

		// A full wake lock, created unheld. onResume acquires it and onPause releases it, keeping
		// the screen on while the activity is in front.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
					"WakeLock Tag");
		}

		// A data URL is consumed here at once, so the later consumePendingData in onStart finds
		// nothing left.
		handleIntent(getIntent());
		// rateLimitStart is also reset by onPlaybackResumed when playback starts.
		appState.rateLimitStart = System.currentTimeMillis();

		// Tìm kiếm vị trí hiện tại
		String latitudeStr = settings.getString("latitude", "0.0");
		// The key is spelled "longtitude" both in this read and in the write in onConnected;
		// changing one spelling alone would lose the cached value. Unparseable strings leave both
		// fields at 0.
		String longitudeStr = settings.getString("longtitude", "0.0");
		try {
			latitude = Double.parseDouble(latitudeStr);
			longitude = Double.parseDouble(longitudeStr);
		} catch (Throwable e) {
		}

		{
			// connect is asynchronous, and onConnected replaces the coordinates with the last
			// known fix and stores them for the next launch. When there is no known fix,
			// getLastLocation returns null, getLatitude throws inside the try and the cached
			// values stay.
			locationClient = new LocationClient(this,
					new GooglePlayServicesClient.ConnectionCallbacks() {
						@Override
						public void onDisconnected() {
						}

						@Override
						public void onConnected(Bundle arg0) {
							try {
								Location currentLocation = locationClient
										.getLastLocation();
								latitude = currentLocation.getLatitude();
								longitude = currentLocation.getLongitude();
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("latitude",
										Double.toString(latitude));
								editor.putString("longtitude",
										Double.toString(longitude));
								editor.commit();
								Logger.log("######################");
								Logger.log("Lat/Long=" + latitude + "/" + longitude);
							} catch (Throwable ex) {
								ex.printStackTrace();
							}
						}
					}, new GooglePlayServicesClient.OnConnectionFailedListener() {
						@Override
						public void onConnectionFailed(ConnectionResult arg0) {
						}
					});
			locationClient.connect();
		}

		// tim ngon ngu
		language = Locale.getDefault().getDisplayLanguage();

		// khoi tao notify
		PushnotifyUtils.recreateInstance();

		// Starts the 900 ms refresh loop, which onDestroy stops.
		startPeriodicRefresh();
	}

	/**
	 * Each pass asks rootView to refreshPlayer and posts refreshTask, which calls this method
	 * again 900 ms later. The Handler is created on the first call, made from onCreate on the main
	 * thread, so every pass runs there. The loop ends when onDestroy removes the pending callback.
	 */
	final void startPeriodicRefresh() {
		if (handler == null) {
			handler = new Handler();
			refreshTask = new Runnable() {
				@Override
				public void run() {
					try {
						startPeriodicRefresh();
					} catch (Throwable ex) {
					}
				}
			};
		}

		if (rootView != null) {
			rootView.refreshPlayer();
		}

		handler.postDelayed(refreshTask, 900);
	}

	/**
	 * The field is cleared before use, so each URL fires at most once. For a data string ending in
	 * "watch?v=abc&t=10", splitting on '=' gives "abc&t" as the second part, and splitting that on
	 * '&' keeps "abc". A string with no '=' is dropped.
	 */
	private void consumePendingData() {
		final String url = pendingDataUrl;
		pendingDataUrl = null;
		if (url != null) {
			// The part after '=' is taken as the video id, up to any further parameter
			String parts[] = url.split("[=]");
			if (parts.length > 1) {
				String id = parts[1].split("&")[0];
				final Track newTrack = new Track();
				newTrack.trackId = id;
				newTrack.trackName = "";
				// The track, with an empty name, reaches rootView as event 1230 one second later
				// through runDelayed, so a pause before then cancels it.
				runDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							rootView.onEvent(this, 1230, 1, newTrack);
						} catch (Throwable ex) {
						}
					}
				}, 1000);
			}
		}
	}

	/**
	 * Returns the most recently created activity, or null before the first onCreate.
	 */
	public static MainActivity getInstance() {
		return instance;
	}

	public final boolean isStorageMounted() {
		return storageMounted;
	}

	/**
	 * These flag checks hit the file system on every call. Each is true when a file with the given
	 * name exists in AppConfig.storagePath.
	 */
	public static boolean isTesterMode() {
		return FileUtil.fileExists(AppConfig.storagePath, "tester");
	}

	public static boolean isEmbeddedEnabled() {
		return FileUtil.fileExists(AppConfig.storagePath, "embedded");
	}

	public static boolean isIframeEnabled() {
		return FileUtil.fileExists(AppConfig.storagePath, "iframe");
	}

	public static boolean isAdsEnabled() {
		return FileUtil.fileExists(AppConfig.storagePath, "ads");
	}

	/**
	 * True during an active ad session. Otherwise true when launchCount has reached a positive
	 * unlockAfterLaunches, or when unlockAll is 1. With unlockAfterLaunches 3 and launchCount 3
	 * this gives true, while 0 turns the count test off. A missing appState or versionConfig
	 * throws and gives false.
	 */
	public final boolean isInterstitialDue() {
		if (isAdSessionActive()) {
			return true;
		}
		try {
			return (appState.versionConfig.unlockAfterLaunches > 0 && appState.launchCount >= appState.versionConfig.unlockAfterLaunches)
					|| appState.versionConfig.unlockAll == 1;
		} catch (Throwable ex) {
		}
		return false;
	}

	/**
	 * Operator precedence groups the last two tests. The result is true if isInterstitialDue
	 * holds, if adsAlways is 1, or if launchCount has reached a positive adsAfterLaunches. Unlike
	 * isInterstitialDue this has no try, so a missing versionConfig throws to the caller.
	 */
	public final boolean isAdDue() {
		return isInterstitialDue() || appState.versionConfig.adsAlways == 1
				|| appState.versionConfig.adsAfterLaunches > 0
				&& appState.launchCount >= appState.versionConfig.adsAfterLaunches;
	}

	/**
	 * Callable from any thread. On the UI thread, hideLoadingOverlay's runOnUiThread runs inline,
	 * so the old overlay is gone before the new one is added and at most one stays attached.
	 */
	public final void showLoadingOverlay() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					hideLoadingOverlay();
					overlayView = new LoadingView(MainActivity.getInstance());
					rootView.addView(overlayView);
				} catch (Throwable e) {
				}
			}
		});
	}

	/**
	 * Gives the same answer as isInterstitialDue.
	 */
	public final boolean shouldShowInterstitial() {
		return isInterstitialDue();
	}

	/**
	 * True when unlockAll is not 1 and unlockLevel is above 0. The two values are read through
	 * appState and AppContext.getInstance() respectively.
	 */
	public final boolean isAdSessionActive() {
		return appState.versionConfig.unlockAll != 1
				&& AppContext.getInstance().versionConfig.unlockLevel > 0;
	}

	/**
	 * Posts to the UI thread and does nothing when no overlay is attached.
	 */
	public final void hideLoadingOverlay() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (overlayView != null) {
						rootView.removeView(overlayView);
						overlayView = null;
					}
				} catch (Throwable e) {
				}
			}
		});
	}

	/**
	 * A null thread throws inside the try and gives false.
	 */
	public final boolean isUiThread(Thread thread) {
		try {
			if (thread.getId() == uiThreadId) {
				return true;
			}
		} catch (Throwable e) {
		}
		return false;
	}

	/**
	 * The menu is rebuilt on every call, including each invalidateOptionsMenu from setMenuVisible.
	 * In playing mode it shows repeat and shuffle titles, with the download variant when
	 * isInterstitialDue holds. Otherwise, while menuVisible is true, it shows the main menu, the
	 * overflow submenu and the search box. Returning true always displays it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (rootView.getViewMode() == MainWindowView.MODE_PLAYING) {
			menu.clear();
			if (isInterstitialDue())
				getMenuInflater().inflate(R.menu.playing_menu_download, menu);
			else
				getMenuInflater().inflate(R.menu.playing_menu, menu);
			final String menuItemRepeat_Session1 = "Repeat 1";
			final String menuItemRepeat_SessionAll = "Repeat All";
			final String menuItemRepeat_SessionOff = "Repeat OFF";
			final String menuItemShuffle_On = "Shuffle ON";
			final String menuItemShuffle_Off = "Shuffle OFF";

			try {
				String menuItemRepeat = "";
				// repeatMode maps to the title and to nextRepeatMode: 2 → "Repeat 1"/1, 1 → "Repeat
				// OFF"/0, any other value → "Repeat All"/2. The title shown is also copied into
				// nextRepeatModeTitle.
				if (AppContext.getInstance().repeatMode == 2) {
					menuItemRepeat = menuItemRepeat_Session1;
					AppContext.getInstance().nextRepeatMode = 1;
				} else if (AppContext.getInstance().repeatMode == 1) {
					menuItemRepeat = menuItemRepeat_SessionOff;
					AppContext.getInstance().nextRepeatMode = 0;
				} else {
					menuItemRepeat = menuItemRepeat_SessionAll;
					AppContext.getInstance().nextRepeatMode = 2;
				}

				// findItem returns null if the inflated menu lacks the item. The resulting
				// exception is printed and the remaining titles stay as inflated.
				MenuItem itemMenu = menu.findItem(R.id.menu_repeat);
				itemMenu.setTitle(menuItemRepeat);
				AppContext.getInstance().nextRepeatModeTitle = menuItemRepeat;

				String menuItemShuffle = "";
				// Each title names the action a tap performs, so with shuffle on the item reads
				// "Shuffle OFF".
				if (AppContext.getInstance().shuffle) {
					menuItemShuffle = menuItemShuffle_Off;
				} else {
					menuItemShuffle = menuItemShuffle_On;
				}

				MenuItem itemMenuSh = menu.findItem(R.id.menu_shuffle);
				itemMenuSh.setTitle(menuItemShuffle);

			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			menu.clear();
			// With menuVisible false the menu stays empty after the clear.
			if (menuVisible) {
				menu.clear();
				optionsMenu = menu;
				getMenuInflater().inflate(R.menu.activity_main, menu);

				// The submenu's own title is empty, so its icon stands for it. Its items carry ids
				// 1 to 5 in group 1 and are dispatched by title in onOptionsItemSelected. The
				// submenu is left out while the search box is open.
				if (!rootView.searchOpen) {
					moreMenu = menu.addSubMenu("");
					moreMenu.add(1, 1, 0, "Select nation");
					moreMenu.add(1, 2, 0, "Invite friends");
					moreMenu.add(1, 3, 0, "Clear app's data");
					moreMenu.add(1, 4, 0, "Help");
					moreMenu.add(1, 5, 0, "About");
					MenuItem subMenu = moreMenu.getItem();
					subMenu.setIcon(R.drawable.custom_more_icon);
					subMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}

				// Get the SearchView
				SearchView searchView = (SearchView) menu
						.findItem(R.id.menu_search).getActionView();
				// A new SearchController is made on each rebuild and the fields are repointed, so
				// focusSearch acts on the box currently shown.
				searchController = new SearchController(searchView, rootView);
				this.searchMenuItem = menu.findItem(R.id.menu_search);
				this.searchView = searchView;
				// Back on the search home page the menu comes back after focusSearch ran on the
				// old box, so the new box takes the last query.
				if (rootView.searchOpen)
					focusSearch();
				// The platform search button's id is looked up by name because it has no public
				// constant; when found, its icon is replaced.
				int resId = getResources().getIdentifier(
						"android:id/search_button", null, null);
				if (resId > 0) {
					ImageView button = (ImageView) searchView
							.findViewById(resId);
					if (button != null) {
						button.setImageResource(R.drawable.abc_ic_search);
					}
				}
			}
		}

		return true;
	}

	/**
	 * Hides the overflow entry and its group 1 items. When moreMenu was never built, the exception
	 * is swallowed.
	 */
	public final void hideMoreMenu(boolean hide) {
		try {
			this.moreMenu.getItem().setVisible(false);
			this.moreMenu.setGroupVisible(1, false);
		} catch (Throwable e) {
		}
	}

	/**
	 * Rebuilds the menu only when the value actually changes.
	 */
	public final void setMenuVisible(boolean visible) {
		if (menuVisible != visible) {
			menuVisible = visible;
			invalidateOptionsMenu();
		}
	}

	/**
	 * Each recorded task is cancelled under the vector's lock, so a task not yet run never posts
	 * its runnable. The vector is then dropped, and runDelayed creates a new one on demand.
	 */
	private static void cancelTimers() {
		if (timerTasks != null) {
			synchronized (timerTasks) {
				try {
					for (int i = 0; i < timerTasks.size(); i++) {
						TimerTask timerTask = timerTasks.elementAt(i);
						timerTask.cancel();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		timerTasks = null;
	}

	/**
	 * Teardown runs in this order: iframe player system, push utils, refresh loop, an ACTION_CLOSE
	 * broadcast, appState, wifi receiver, pending timers and finally the root view. All steps
	 * share one try, so a failure skips the rest, yet super.onDestroy still runs.
	 */
	@Override
	protected void onDestroy() {
		try {
			PlayerIFrame.destroyIFrameSystem();
			PushnotifyUtils.destroy();
			if (this.refreshTask != null) {
				handler.removeCallbacks(this.refreshTask);
				this.refreshTask = null;
			}

			{
				Intent intent = new Intent(
						"com.caltatro.musictube.ACTION_CLOSE");
				sendBroadcast(intent);
			}

			Logger.log("^^^^^^^^ DESTROY APP 1");
			appState.destroy();
			appState = null;

			// The receiver registered in onResume is unregistered only here. Resetting the field
			// lets a fresh registration happen.
			if (wifiReceiver != null) {
				unregisterReceiver(wifiReceiver);
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
				wifiReceiver = null;
			}

			Logger.log("^^^^^^^^ destroy all runOnUIThread calls");
			cancelTimers();

			Logger.log("^^^^^^^^ DESTROY APP 3");
			rootView.destroy();

			Logger.log("^^^^^^^^ DESTROY APP 4");

			Logger.log("^^^^^^^MainActivity DESTROYED");
		} catch (Throwable ex) {
		}

		super.onDestroy();
	}

	/**
	 * Releases the wake lock taken in onResume and cancels every pending runDelayed task. Delayed
	 * push handling, pending-URL playback and new-song notices queued before the pause are
	 * therefore dropped.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		resumed = false;

		wakeLock.release();
		cancelTimers();
		paused = true;
		try {
			rootView.onPauseWindow();
		} catch (Throwable ex) {
		}
	}

	/**
	 * Action-triggered exits set openingOwnScreen, so it is cleared here, along with userLeft, for
	 * the next real leave to count. The wifi receiver is registered only when none is held, and
	 * the wake lock is re-acquired.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		resumed = true;
		appState.userLeft = false;
		appState.openingOwnScreen = false;

		if (wifiReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
			wifiReceiver = new WifiBroadcastReceiver();
			registerReceiver(wifiReceiver, filter);
		}

		paused = false;
		wakeLock.acquire();
		rootView.onResumeActivity();
	}

	@Override
	protected void onUserLeaveHint() {
		// openingOwnScreen is set just before the app itself opens another screen (browser, share, mail,
		// rating, background play). This keeps those exits from being flagged as userLeft; only
		// a user-initiated leave sets the flag.
		if (!appState.openingOwnScreen) {
			appState.userLeft = true;
		}
		super.onUserLeaveHint();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Routes by action. ACTION_PLAY_REMOTE runs handlePushIntent after one second,
	 * ACTION_PLAY_FOREGROUND clears inBackground, and ACTION_PLAY_IN_BACKGROUND calls
	 * moveToBackground on the UI thread. Any other action treats the data string as a video link.
	 * A null intent or action is ignored.
	 */
	private void handleIntent(final Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (action == null)
			return;

		if (action.equals("com.caltatro.musictube.ACTION_PLAY_REMOTE")) {
			// The one-second delay goes through runDelayed, so pausing before it elapses cancels
			// the push handling.
			instance.runDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						handlePushIntent(intent);
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}

			}, 1000);
		} else if (action
				.equals("com.caltatro.musictube.ACTION_PLAY_FOREGROUND")) { // Chuyển về
																// Foreground
																// mode
			Logger.SYSLOG(MainActivity.class.getSimpleName(),
					"Switch to foreground mode.");
			inBackground = false;

		} else if (action.equals("com.caltatro.musictube.ACTION_PLAY_IN_BACKGROUND")) {
			instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					moveToBackground();
				}
			});
		} else {
			// A null data string makes consumePendingData do nothing.
			pendingDataUrl = intent.getDataString();
			consumePendingData();
		}
	}

	/**
	 * The new intent is handled before super. getIntent keeps returning the original because
	 * setIntent is not called.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
		super.onNewIntent(intent);
	}

	/**
	 * Runs on every start and acts only if a URL is still pending.
	 */
	@Override
	protected void onStart() {
		paused = false;
		super.onStart();
		consumePendingData();
	}

	public final boolean isPaused() {
		return paused;
	}

	/**
	 * rootView gets the first chance by item id, and only unhandled items fall through to title
	 * matching, which ignores case. An empty title, such as the overflow entry's, goes back to
	 * rootView by id. "Search" is logged and then, matching no later title, also ends in rootView
	 * by id.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (rootView.onMenuItemSelected(item.getItemId()))
			return true;

		String itemTitle = null;
		try {
			itemTitle = item.getTitle().toString();
		} catch (Throwable e) {
			e.printStackTrace();
			itemTitle = null;
		}

		if (itemTitle == null || itemTitle.length() == 0) {
			if (item != null)
				return rootView.onMenuItemSelected(item.getItemId());
			return false;
		}
		Logger.log("------onMenuItem: " + itemTitle);

		if (itemTitle.equalsIgnoreCase("Search")) {
			Logger.log("SEARCH SEARCH...............");
		}

		if (itemTitle.equalsIgnoreCase("Select nation")) {
			rootView.showNationDialog();
		} else if (itemTitle.equalsIgnoreCase("Help")) {
			openUrl(AppConfig.helpUrl);
		} else if (itemTitle.equalsIgnoreCase("About")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("About");
			LinearLayout view = new LinearLayout(this);
			getLayoutInflater().inflate(R.layout.about, view);
			TextView tv1 = (TextView) view.findViewById(R.id.textView1);
			tv1.setText("Music Tube");
			TextView tv2 = (TextView) view.findViewById(R.id.textView2);
			tv2.setText("Version " + getVersionName());
			TextView tv3 = (TextView) view.findViewById(R.id.textView3);
			tv3.setText("support@mail.example");
			builder.setView(view);
			builder.setPositiveButton("OK", null);
			builder.setNegativeButton("Feedback",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Setting openingOwnScreen before leaving keeps onUserLeaveHint from
							// marking the app as left by the user. An ActivityNotFoundException
							// from startActivity shows a toast instead.
							appState.openingOwnScreen = true;
							final Intent emailIntent = new Intent(
									android.content.Intent.ACTION_SEND);
							emailIntent.setType("message/rfc822");
							String[] emailers = { "support@mail.example" };
							emailIntent.putExtra(Intent.EXTRA_EMAIL, emailers);
							emailIntent.putExtra(Intent.EXTRA_SUBJECT,
									"Feedback of " + getAppName()
											+ " for Android " + getVersionName());
							emailIntent.putExtra(Intent.EXTRA_TEXT, "");
							try {
								startActivity(Intent.createChooser(emailIntent,
										"Send mail..."));
							} catch (android.content.ActivityNotFoundException ex) {
								Toast.makeText(
										MainActivity.this.activityRef,
										"There is no email client installed",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
			builder.show();
		} else if (itemTitle.equalsIgnoreCase("Invite friends")) {
			try {
				appState.openingOwnScreen = true;
				// Shares only when both the invite title and the invite text from versionConfig
				// are non-empty. The title becomes the chooser heading and the app name the
				// subject. openingOwnScreen is set even when nothing is shared.
				String shareMessage = appState.versionConfig.inviteText;
				String shareSubject = appState.versionConfig.inviteTitle;
				if (shareSubject != null && shareSubject.length() > 0
						&& shareMessage != null && shareMessage.length() > 0) {
					AppContext.getInstance().openingOwnScreen = true;
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
							getAppName());
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							shareMessage);
					startActivity(Intent.createChooser(shareIntent,
							shareSubject));
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		} else if (itemTitle.equalsIgnoreCase("Clear app's data")) {
			// Logs out of both social accounts, trims the download cache and clears thumbnails and
			// history. It then reloads options, repeats both logouts, confirms with a toast and
			// reloads the current tab. Any exception ends the sequence silently, without the toast
			// or the reload.
			try {
				FacebookFeedActivity.logout();
				TwitterCardActivity.clearLogin(settings);
				appState.downloadManager.trimCache(true);
				appState.clearThumbCache();
				appState.clearHistory();
				appState.loadOptions();
				TwitterCardActivity.clearLogin(settings);
				FacebookFeedActivity.logout();
				Toast.makeText(this, "Clean up completed.", Toast.LENGTH_SHORT)
						.show();
				rootView.reloadCurrentTab();
			} catch (Throwable ex) {

			}
		} else if (itemTitle.equalsIgnoreCase("Add to local Playlist")) {
			int id = R.id.menu_add_song;
			rootView.onMenuItemSelected(id);
		} else if (itemTitle.equalsIgnoreCase("Add to Account")) {
			int id = R.id.menu_add_song_yt;
			rootView.onMenuItemSelected(id);
		} else if (itemTitle.equalsIgnoreCase("Download")) {
			// Queues the current song with the download manager and confirms with a toast.
			AppContext.getInstance().startDownload(
					AppContext.getInstance().getCurrentSong());
			Toast.makeText(this, "Added to download manager",
					Toast.LENGTH_SHORT).show();
		} else {
			int id = item.getItemId();
			rootView.onMenuItemSelected(id);
		}
		return true;
	}

	/**
	 * In fullscreen mode, showTitle true hides the action bar and false shows it, while leaving
	 * fullscreen always shows it. The window flag is set with OR and cleared with AND-NOT so other
	 * flags are kept. The attributes are then written back so the change takes effect.
	 */
	@SuppressLint("NewApi")
	public final void setFullscreen(boolean fullscreen, boolean showTitle) {

		WindowManager.LayoutParams attrs = getWindow().getAttributes();

		if (fullscreen) {
			if (hasActionBarSupport()) {
				if (showTitle) {
					getActionBar().hide();
				} else {
					getActionBar().show();
				}
			}
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			if (hasActionBarSupport()) {
				getActionBar().show();
			}
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		getWindow().setAttributes(attrs);
	}

	/**
	 * Reached only for configuration changes the activity handles itself. autoRotate goes back to
	 * true, and the root view lays out the player for the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		this.autoRotate = true;
		rootView.onPlayerLayoutChanged(config.orientation);
	}

	public final void setActionBarTitle(String title) {
		try {
			getActionBar().setTitle(title);
		} catch (Throwable ex) {
		}
	}

	/**
	 * Needs searchView and searchController, which exist only after onCreateOptionsMenu has built
	 * the main menu; called earlier, it throws. It expands the box, puts the last query back and
	 * drops focus.
	 */
	public final void focusSearch() {
		searchView.setIconified(false);
		searchController.restoreQuery();
		searchView.clearFocus();
	}

	/**
	 * A 160 dpi screen counts as small; a 240 dpi one does not.
	 */
	public final boolean isSmallScreen() {
		return densityDpi < 200;
	}

	/**
	 * True when either side is at most 320 px, as with 320x480.
	 */
	public final boolean isSmallDisplay() {
		return screenWidth <= 320 || screenHeight <= 320;
	}

	/**
	 * The diagonal must lie strictly between 3.2 and 4.1 inches, so the 5.0 default fails.
	 */
	public final boolean isSmallPhone() {
		return screenDiagonal > 3.2f && screenDiagonal < 4.1f;
	}

	// Matches this device's manufacturer and SDK level against the
	// "manufacturer|minSdk" list from the signal config.
	public final boolean shouldAllowBackgroundPlay() {
		// The list comes from the signal config, with a built-in default. An entry "m|17" matches
		// when Build.MANUFACTURER contains "m" and SDK_INT is at least 17. Matching is a
		// case-sensitive substring test, so "m" does not match "M". An entry without '|' has
		// minSdk 0 and fits any SDK, and an empty entry matches every manufacturer because
		// indexOf("") is 0.
		String allowBackgroundPlayDeviceType = appState.getSignalConfig().getStringOr(
				SignalKeys.signalDevicePlayBackgroundService,
				"samsung|17;samsung|17");
		String elements[] = allowBackgroundPlayDeviceType.split("[;]");
		if (elements == null || elements.length == 0) {
			elements = new String[] { "samsung|17" };
		}
		String manufacture = android.os.Build.MANUFACTURER;
		boolean allowBackroundPlay = false;
		for (int i = 0; i < elements.length; i++) {
			String[] deviceInfo = elements[i].split("[|]");
			if (deviceInfo != null && deviceInfo.length > 0) {
				String dtype = deviceInfo[0];
				int minSdk = 0;
				if (deviceInfo.length > 1) {
					minSdk = Logger.parseInt(deviceInfo[1]);
				}
				if (manufacture.indexOf(dtype) >= 0
						&& android.os.Build.VERSION.SDK_INT >= minSdk) {
					allowBackroundPlay = true;
					break;
				}
			}
		}
		return allowBackroundPlay;
	}

	
	
	/**
	 * Releases the player before finishing; a failure there does not block finishing.
	 */
	@Override
	public void finish() {
		try {
			rootView.destroyPlayer();
		} catch (Throwable ex) {
		}
		super.finish();
	}

	/**
	 * When rootView.onBackPressed returns false, an exit dialog offers Exit and Cancel. It also
	 * offers Play in background when isInterstitialDue holds and the device passes
	 * shouldAllowBackgroundPlay.
	 */
	@Override
	public void onBackPressed() {
		if (!rootView.onBackPressed()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Exit confirmation");
			builder.setMessage(String.format("Do you want to exit %s?", getAppName()));
			final DialogInterface.OnClickListener handleExit = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						boolean finish = true;
						final Context mContext = activityRef;
						final SharedPreferences prefs = mContext
								.getSharedPreferences("apprater1", Context.MODE_PRIVATE);

						// The rating counters live in the separate "apprater1" file. Once
						// "dontshowagain" is true, none of this runs and Exit simply finishes.
						if (!prefs.getBoolean("dontshowagain", false)) {
							final SharedPreferences.Editor editor = prefs
									.edit();

							// Increment launch counter
							long launch_count = prefs.getLong("launch_count", 0) + 1;
							// The counter advances on each confirmed Exit, not on each launch.
							editor.putLong("launch_count", launch_count);

							// Get date of first launch
							Long date_firstLaunch = prefs.getLong(
									"date_firstlaunch", 0);
							if (date_firstLaunch == 0) {
								date_firstLaunch = System.currentTimeMillis();
								editor.putLong("date_firstlaunch",
										date_firstLaunch);
							}

							// Every fourth exit, at least one day after first launch
							if (launch_count % 4 == 0) {
								// 86400000 ms is 24 hours. Exits 4, 8, 12 and so on show the
								// rating dialog if the first recorded exit was at least a day
								// earlier, and the activity then stays open.
								if (System.currentTimeMillis() >= date_firstLaunch
										+ 86400000L) {
									finish = false;
									final Dialog rateDialog = new Dialog(mContext);
									String ratingTitle = "Rate "
											+ MainActivity.getAppName();
									rateDialog.setTitle(ratingTitle);

									LinearLayout ll = new LinearLayout(
											mContext);
									ll.setLayoutParams(new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.WRAP_CONTENT));
									ll.setOrientation(LinearLayout.VERTICAL);

									TextView tv = new TextView(mContext);
									tv.setText(String.format(
											"If you enjoy using %s, please take a moment to rate it. Thanks for your support!",
											MainActivity.getAppName()));
									tv.setWidth(AppContext.dpToPx(240));
									tv.setPadding(AppContext.dpToPx(4),
											0,
											AppContext.dpToPx(4),
											AppContext.dpToPx(10));
									ll.addView(tv);

									Button b1 = new Button(mContext);
									b1.setText("Rate "
											+ MainActivity.getAppName());
									b1.setOnClickListener(new MarketRateListener(
											mContext, getAppPackage(), editor,
											rateDialog));
									ll.addView(b1);

									Button b2 = new Button(mContext);
									b2.setText("No, thanks");
									b2.setOnClickListener(new SaveAndFinishListener(
											editor, rateDialog, mContext));
									ll.addView(b2);

									Button b3 = new Button(mContext);
									b3.setText("Remind me later");
									b3.setOnClickListener(new DismissAndFinishListener(
											rateDialog, mContext));
									ll.addView(b3);

									rateDialog.setContentView(ll);
									rateDialog.show();
								}
							}
							// Committed whether or not the dialog appears, so the count and the
							// first date persist.
							editor.commit();
						}
						// userLeft marks a real exit. When the dialog is shown instead,
						// openingOwnScreen is set so that leaving through it is not counted as the
						// user leaving.
						if (finish) {
							MainActivity.this.appState.userLeft = true;

							finish();
						} else {
							MainActivity.this.appState.openingOwnScreen = true;
						}
					} catch (Throwable ex) {
						// Any error still ends the activity.
						MainActivity.this.finish();
					}
				}
			};
			builder.setPositiveButton("Exit", handleExit);
			if (instance.isInterstitialDue() && shouldAllowBackgroundPlay()) {
				builder.setNeutralButton("Play in background",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									moveToBackground();
									dialog.dismiss();
								} catch (Throwable ex) {
									ex.printStackTrace();
								}
							}
						});
			}
			// Cancel only dismisses the dialog.
			builder.setNegativeButton("Cancel",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			builder.show();
		}
	}

	/**
	 * Download events sent to the activity itself are ignored.
	 */
	@Override
	public void onEvent(Object sender, int type, int code, Object message) {

	}

	public final void openUrl(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MainActivity.this.appState.openingOwnScreen = true;
				String fullUrl = url.trim();
				if (!fullUrl.startsWith("http://")
						&& !fullUrl.startsWith("https://")) {
					fullUrl = "http://" + fullUrl;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl));
				MainActivity.this.startActivity(intent);
			}
		});

	}

	/**
	 * Posted to the UI thread, so it is callable from background callbacks; the dialog has only a
	 * Close button.
	 */
	public final void showAlert(final String title, final String messageText) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						MainActivity.this.activityRef);
				alert.setTitle(title);
				alert.setMessage(messageText);
				alert.setNegativeButton("Close", null);
				alert.show();
			}
		});

	}

	/**
	 * Shows only when the "debug" flag file was present at onCreate.
	 */
	public final void showToastIfDebug(String message) {
		if (AppContext.getInstance().debugMode) {
			showToast(message);
		}
	}

	/**
	 * Every non-null message is logged. The same text within 2000 ms is not shown and resets
	 * lastToastTime to 0, so the next repeat shows again: "A" at 0 s shows, "A" at 1 s is skipped,
	 * "A" at 1.5 s shows. A null message does nothing.
	 */
	public final void showToast(final String message) {
		if (message != null) {
			Logger.log(message);
			if ((lastToastMessage != null)
					&& (lastToastMessage.compareTo(message) == 0)
					&& System.currentTimeMillis() - lastToastTime < 2000) {
				lastToastTime = 0;
				return;
			} else {
				lastToastMessage = message;
				lastToastTime = System.currentTimeMillis();
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.this.activityRef, message,
							Toast.LENGTH_SHORT).show();
				}
			});
		}

	}

	/**
	 * While autoRotate is true, this releases any orientation lock so the sensor decides again.
	 */
	public final void resetOrientation() {
		if (this.autoRotate)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	// Locks the requested orientation to the one the screen currently has
	public final void applyAutoRotation() {
		if (this.autoRotate) {
			Display display = getWindowManager().getDefaultDisplay();
			int rotation = display.getRotation();
			int screenWidth;
			int screenHeight;
			// getSize needs API 13, so older versions read width and height directly.
			if (Build.VERSION.SDK_INT < 13) {
				screenHeight = display.getHeight();
				screenWidth = display.getWidth();
			} else {
				Point size = new Point();
				display.getSize(size);
				screenHeight = size.y;
				screenWidth = size.x;
			}
			// ROTATION_0 gives portrait if the screen is taller, else landscape. ROTATION_90 gives
			// reverse portrait if it is not wider, else landscape. ROTATION_270 gives reverse
			// landscape if it is wider, else portrait. ROTATION_180 gives reverse portrait if it
			// is taller, else reverse landscape. The first two cases reach landscape by breaking
			// to the call after the switch.
			switch (rotation) {
			case Surface.ROTATION_0:
				if (screenHeight > screenWidth) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					return;
				}
				break;
			case Surface.ROTATION_90:
				if (screenWidth <= screenHeight) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					return;
				}
				break;
			case Surface.ROTATION_270:
				if (screenWidth > screenHeight) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					return;
				}
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return;
			case Surface.ROTATION_180:
				if (screenHeight > screenWidth) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					return;
				}
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				return;
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * On the UI thread the runnable runs at once and its exceptions are printed. From any other
	 * thread it goes through runDelayed with no delay, so cancelTimers can still drop it.
	 */
	public final void runOnUiThreadSafely(Runnable runnable) {
		if (isUiThread(Thread.currentThread())) {
			try {
				runnable.run();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		} else {
			runDelayed(runnable, 0);
		}
	}

	/**
	 * Each call makes its own Timer. Its thread waits timeout ms, posts the runnable to the UI
	 * thread and removes the task from timerTasks. Cancelling before the timer fires prevents the
	 * post, but once posted the runnable runs even if cancelled afterwards.
	 */
	public final void runDelayed(final Runnable run, long timeout) {
		Timer t = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				try {
					runOnUiThread(run);
					removeTimerTask(this);
				} catch (Throwable ex) {
				}
			}
		};
		if (timerTasks == null) {
			timerTasks = new Vector<TimerTask>(3);
		}
		synchronized (timerTasks) {
			timerTasks.add(task);
		}
		t.schedule(task, timeout);
	}

	/**
	 * Uses the same lock as runDelayed and cancelTimers.
	 */
	static void removeTimerTask(TimerTask task) {
		synchronized (timerTasks) {
			timerTasks.remove(task);
		}
	}

	/**
	 * Builds a query from the current song's artist and name, turning spaces into '+' and leaving
	 * other characters as they are. openUrl's trim removes the leading space. With no current song
	 * nothing happens, and a missing artist or name sends the base address only.
	 */
	public final void shareRingtone() {
		Track currentTrack = AppContext.getInstance().getCurrentSong();
		if (currentTrack != null) {
			String artistName = currentTrack.artistName;
			String songName = currentTrack.trackName;
			String ringtone = null;
			if (artistName != null && artistName.length() > 0 && songName != null
					&& songName.length() > 0) {
				ringtone = " http://app.toneshub.com/?cid=YOUR_CID" + "&artist="
						+ artistName.replace(' ', '+') + "&song="
						+ songName.replace(' ', '+');
			} else {
				ringtone = " http://app.toneshub.com/?cid=YOUR_CID";
			}
			Logger.log("RINGTONE=" + ringtone);
			openUrl(ringtone);
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
			super.startActivity(intent);
	}
	
	/**
	 * Gates every getActionBar call in this class.
	 */
	public static boolean hasActionBarSupport() {
		return Build.VERSION.SDK_INT >= 13;
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed.
	 */
	public final boolean isPackageInstalled(String packagename) {
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void setTabIndicator(TabHost.TabSpec tab, String label) {
		tab.setIndicator(label);
	}

	/**
	 * Falls back to "1.5" if the package lookup throws.
	 */
	public final String getVersionName() {
		String version = "1.5";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return version;
	}

	/**
	 * Used in dialog titles, share subjects and the rating prompt. getAppPackage supplies the
	 * package given to MarketRateListener.
	 */
	public static String getAppName() {
		return "MusicTube";
	}

	public static String getAppPackage() {
		return "com.caltatro.musictube";
	}

	public final void setHomeUpEnabled(boolean value) {
		try {
			// homeUpEnabled holds the inverse of the value last passed in. saveActionBarState
			// inverts it again, so restoreHomeUp ends up equal to the last value passed, and
			// restoreActionBarState re-applies it.
			homeUpEnabled = !value;
			if (hasActionBarSupport()) {
				getActionBar().setDisplayHomeAsUpEnabled(value);
			}
		} catch (Throwable ex) {

		}
	}

	/**
	 * Has the same effect as the call-state listener: true pauses rootView and sets
	 * openingOwnScreen, false resumes it. Does nothing before rootView exists.
	 */
	public final void setInterrupted(boolean interrupted) {
		try {
			if (rootView == null)
				return;
			if (interrupted) {
				appState.openingOwnScreen = true;
				rootView.pauseForInterruption();
			} else {
				rootView.resumeAfterInterruption();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only a started playback resets the rate-limit start time and asks rootView to set up ads.
	 */
	public final void onPlaybackResumed(boolean playing) {
		if (playing) {
			appState.rateLimitStart = System.currentTimeMillis();
			rootView.initAds();
		}
	}

	/**
	 * These three methods forward event type 1000 to the playing view with codes 1000, 1002 and
	 * 1004 respectively. They do nothing when there is no playing view, and togglePlay also calls
	 * notifyNewSong.
	 */
	public final void playPrevious() {
		if (rootView == null || rootView.playingView == null)
			return;
		rootView.playingView.onEvent(MainActivity.instance,
				1000, 1000, null);
	}

	public final void togglePlay() {
		if (rootView == null || rootView.playingView == null)
			return;
		rootView.playingView.onEvent(MainActivity.instance,
				1000, 1002, null);
		notifyNewSong();
	}

	public final void playNext() {
		if (rootView == null || rootView.playingView == null)
			return;
		rootView.playingView.onEvent(MainActivity.instance,
				1000, 1004, null);
	}

	/**
	 * Skipped only when notificationMode is 1 and no interstitial is due. Otherwise, a millisecond
	 * later on the UI thread, it starts the notification service once and sends ACTION_ON_NEW_SONG
	 * through LocalBroadcastManager, which delivers only inside this process.
	 */
	public final void notifyNewSong() {
		boolean showNotification = AppContext.getInstance().versionConfig.notificationMode != 1;
		boolean showInterstitial = isInterstitialDue();
		if (!showNotification && !showInterstitial) {
			return;
		}
		instance.runDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					startNotificationService();
					if (notificationServiceStarted) {
						Intent intent = new Intent(
								"com.caltatro.musictube.ACTION_ON_NEW_SONG");
						LocalBroadcastManager.getInstance(MainActivity.this)
								.sendBroadcast(intent);
					}
				} catch (Throwable ex) {

				}
			}

		}, 1);

	}

	/**
	 * The flag is set right after startService, so later calls skip the start.
	 */
	public final void startNotificationService() {
		if (!notificationServiceStarted) {
			startService(new Intent(this, ServiceForNotificationPlay.class));
			notificationServiceStarted = true;
		}
	}

	/**
	 * Ignores calls within 2 s of the last accepted one. It sets paused and inBackground so
	 * isBackgroundMode turns true, and sets openingOwnScreen so onUserLeaveHint leaves userLeft
	 * alone. On allowed devices it hands playback to the background service, then moves the task
	 * behind others without finishing it.
	 */
	public final void moveToBackground() {
		if (System.currentTimeMillis() - lastHomeTime < 2000)
			return;
		lastHomeTime = System.currentTimeMillis();
		resumed = false;
		paused = true;
		inBackground = true;
		appState.openingOwnScreen = true;
		if (shouldAllowBackgroundPlay() && rootView.playingView != null) {
			rootView.playingView.handOffToBackgroundService();
		}
		moveTaskToBack(false);
	}

	/**
	 * Both flags are needed: onStart and onResume clear paused, and ACTION_PLAY_FOREGROUND clears
	 * inBackground.
	 */
	public final boolean isBackgroundMode() {
		return paused && inBackground;
	}

	/**
	 * False when no playing view exists.
	 */
	public final boolean isPlayerActive() {
		if (rootView.playingView != null) {
			return rootView.playingView.isMediaPlaying();
		} else {
			return false;
		}
	}

	/**
	 * Must run before restoreActionBarState. setHomeUpEnabled(true) stores false, this stores
	 * true, and restore calls setHomeUpEnabled(true) and then resets restoreHomeUp to false. A
	 * second restore without a save therefore turns home-up off.
	 */
	public final void saveActionBarState() {
		savedTitle = (String) getActionBar().getTitle();
		restoreHomeUp = !homeUpEnabled;
	}

	public final void restoreActionBarState() {
		setActionBarTitle(savedTitle);
		setHomeUpEnabled(restoreHomeUp);
		restoreHomeUp = false;
	}

	/**
	 * Uses rootView's window token, so any field in this window loses the keyboard.
	 */
	public final void hideKeyboard() {
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
	}

	/**
	 * markUserActivity and wasRecentlyActive share rootView.lastUserActivity. A mark at time t
	 * makes wasRecentlyActive true until t plus 500 ms.
	 */
	public final void markUserActivity() {
		rootView.lastUserActivity = System.currentTimeMillis();
	}

	public final boolean wasRecentlyActive() {
		if (System.currentTimeMillis() - rootView.lastUserActivity < 500) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the id, type and title extras and ignores the push if id or type is missing or empty.
	 * Type "1" stores the video in the ".Featured videos" playlist and plays it once its info
	 * loads. Any other type downloads a playlist by id and shows it. The status update to the
	 * server is sent first on both paths.
	 */
	final void handlePushIntent(Intent intent) {
		 final String id = intent.getStringExtra("id");
		 final String type = intent.getStringExtra("type");
		 final String title = intent.getStringExtra("title");
		if (id == null || id.length() == 0 || type == null || type.length() == 0)
			return;

		PushnotifyUtils.getInstance().updateNotificationStatusToServer();
		
		if (type.equals("1")) {
			TrackSource playList = appState
					.findPlaylistByName(".Featured videos");
			// The playlist is created, moved to the top and saved only when absent.
			if (playList == null) {
				playList = new TrackSource(2,
						null);
				playList.sourceName = ".Featured videos";
				appState.addPlaylist(playList);
				appState.movePlaylistToTop(playList);
				appState.savePlaylists();
			}

			final Track newTrack = new Track();
			newTrack.trackId = id;
			newTrack.trackName = title;
			newTrack.title = title;

			boolean hasVideo = false;
			if (id != null) {
				// The duplicate check goes by trackId, so repeated pushes for one video add it
				// once.
				for (int i = 0; i < playList.tracks.size(); i++) {
					Track item = playList.tracks.elementAt(i);
					if (item.trackId.equals(id)) {
						hasVideo = true;
						break;
					}
				}
			}

			if (!hasVideo) {
				playList.addTrack(newTrack);
			}

			// Both loader callbacks hide the overlay. Only success sends the track to rootView as
			// event 1230 on the UI thread.
			showLoadingOverlay();
			YouTubeLoader loader = new YouTubeLoader(
					new YouTubeLoader.Callback() {
						@Override
						public void onResult(Object sender, int errCode,
								Object result) {
							hideLoadingOverlay();
							MainActivity.getInstance().runOnUiThread(
									new Runnable() {
										@Override
										public void run() {
											rootView.onEvent(
													this,
													1230,
													1, newTrack);
										}
									});
						}

						@Override
						public void onError(Object sender, String msg) {
							hideLoadingOverlay();
							showToast("Can not get video info, please check your network.");
						}
					});
			loader.loadVideoInfo(newTrack.trackId, newTrack);
		}else {
			showLoadingOverlay();
			// The URL template comes from the signal config, with a built-in default. Its %s slot
			// takes the id, so id 42 gives a path ending in /42.plist.
			String url = String.format(appState.getSignalConfig().getNestedStringOr(SignalKeys.notificationUrls, SignalKeys.urlNotificationPlaylist, "http://playlists.example/playlist/%s.plist"), id);
			DownloadThread downloadThread = new DownloadThread(new DownloadListener() {
				
				@Override
				public void onEvent(Object sender, int eventType, int code,
						Object message) {
					// Event type 3 carries the downloaded bytes, which are passed with code to
					// parsePlaylist. Types 9 and 10 end in the failure toast, and other types are
					// ignored. Every outcome handled here hides the overlay.
					if(eventType == 3) {
						try {
							byte[] downloadedData = (byte[]) message;
							final TrackSource tracks = appState.parsePlaylist(downloadedData, code);
							if(tracks!=null) {
								// A non-null result from the first addPlaylist leads to removing
								// the playlist found under the same name. The parsed list is then
								// added again and the playlists are saved.
								if(appState.addPlaylist(tracks)!=null) {
									TrackSource existsPlaylist = appState.findPlaylistByName(tracks.sourceName);
									if(existsPlaylist != null) {
										appState.removePlaylist(existsPlaylist);
									}
								}
								appState.addPlaylist(tracks);
								appState.savePlaylists();
								
								MainActivity.getInstance().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										// On the UI thread, rootView gets event 1240 with the
										// list, which then becomes current and is shown.
										rootView.onEvent(this, 1240, 0, tracks);
										appState.setCurrentPlaylist(tracks);
										rootView.showPlaylist();										
									}
								});
								hideLoadingOverlay();
							} else {
								hideLoadingOverlay();
								showToast("Could not get playlist from server!");
							}
						} catch (Throwable e) {
							e.printStackTrace();
							hideLoadingOverlay();
							showToast("Could not get playlist from server!");
						}
					}else if(eventType == 10 || eventType == 9){
						hideLoadingOverlay();
						showToast("Could not get playlist from server!");
					}
				}
			}, url);
			downloadThread.startDownload();
		}
	}

	// sharing features	
	public final void confirmFacebookShare(Track item) {
		// The confirm methods ask first through showShareDialog, where type 0 leads to
		// doFacebookShare and type 1 to doTwitterShare.
		showShareDialog(0, "Facebook", item);
	}
	
	public final void doFacebookShare(Track item) {
		try {
			// pausePlayerOnLeave is set before the share starts. Only a non-null error message
			// is shown afterward.
			AppContext.getInstance().pausePlayerOnLeave = true;
			instance.showToast("Sharing...");
			// The result is posted to the UI thread before any toast is shown.
			FacebookFeedActivity.ShareCallback event = new FacebookFeedActivity.ShareCallback() {
				@Override
				public void onResult(final String errorMessage) {
					MainActivity.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if(errorMessage!=null) {
									MainActivity.getInstance().showToast(errorMessage);
								}
							} catch (Throwable ex) {
								ex.printStackTrace();
							}
						}
					});
				}
			};			
			FacebookFeedActivity.share(event, item);
		}catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	public final void confirmTwitterShare(Track item) {
		showShareDialog(1, "Twitter", item);
	}
	
	/**
	 * Follows the same flow as doFacebookShare, but passes settings to TwitterCardActivity along
	 * with the callback and track.
	 */
	public final void doTwitterShare(Track item) {
		try {
			
			AppContext.getInstance().pausePlayerOnLeave = true;
			instance.showToast("Sharing...");
			TwitterCardActivity.ShareCallback event = new TwitterCardActivity.ShareCallback() {
				@Override
				public void onResult(final String errorMessage) {
					MainActivity.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if(errorMessage!=null) {
									MainActivity.getInstance().showToast(errorMessage);
								}
							} catch (Throwable ex) {
								ex.printStackTrace();
							}
						}
					});
				}
			};			
			TwitterCardActivity.share(event, settings, item);
		}catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * A sharedType other than 0 or 1 makes Share do nothing, and an exception from the share
	 * finishes the activity. The message quotes item.title.
	 */
	private void showShareDialog(final int sharedType, final String sharedTypeName, final Track item) {
		android.app.AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(MainActivity.getAppName());
        alert.setMessage("Do you want to share the song \"" + item.title + "\" to " + sharedTypeName);
        alert.setPositiveButton("Share", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
				try {
					if(sharedType==0) {
						doFacebookShare(item);
					}else if(sharedType==1) {
						doTwitterShare(item);
					}
				}catch(Throwable ex) {
					finish();
				}
            }
        });
        alert.setNegativeButton("Cancel", null);
        alert.show();
	}
}
