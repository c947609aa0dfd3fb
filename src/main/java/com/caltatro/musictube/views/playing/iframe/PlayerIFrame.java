/*
 * Drives video playback through a JavaScript page loaded into a WebView, turning player commands
 * into javascript: URLs and turning callbacks from the page back into state fields and listener
 * events. The WebView, its bridge object and the API-ready flag are static, so every instance
 * shares them, and each new instance tears them down and rebuilds them. Startup runs in order: the
 * page reports onIFrameReady, the player is created, then onPlayerReady marks the API ready and
 * runs any load that playVideo deferred. Commands go through jsAction onto the UI thread, while
 * bridge callbacks fill the position, duration and state fields read through the base player
 * methods.
 */
package com.caltatro.musictube.views.playing.iframe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.codec.Logger;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.MainWindowView;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.views.LoadingView;
import com.caltatro.musictube.views.playing.BaseVideoPlayer;

import java.util.Vector;

@SuppressLint("NewApi")
public class PlayerIFrame extends BaseVideoPlayer {
	static final int YT_PlayerState_ENDED = 0; // ended 
	static final int YT_PlayerState_PLAYING = 1; // playing 
	static final int YT_PlayerState_PAUSED = 2; // paused
	static final int YT_PlayerState_BUFFERING = 3; // buffering
	static final int YT_PlayerState_CUED = 5; // video cued 
	static final int YT_PlayerState_UNSTARTED = -1; // unstarted 
	static final int JS_ACTION_PLAY = 1;
	static final int JS_ACTION_STOP = 2;
	static final int JS_ACTION_PAUSE = 3;
	static final int JS_ACTION_SEEK = 4;
	static final int JS_ACTION_CUE = 5;
	static final int JS_ACTION_LOAD = 6;
	static final int JS_ACTION_QUALITY = 7;
	static final int JS_ACTION_SET_SCREEN_SIZE = 8;
	static final int JS_ACTION_CREATE_PLAYER = 9;
	static final int JS_QUERY_DURATION = 1;
	static final int JS_QUERY_POSITION = 2;
	static final int JS_QUERY_STATE = 3;
	static final int JS_QUERY_CURRENT_QUALITY = 4;

	///////////////////////////////////////////////////
	static WebView mWebView = null;
	/**
	 * Like mWebView above, shared by all instances; destroyIFrameSystem nulls both and the
	 * constructor recreates them, and the bridge uses mWebView to stop playback when no player is
	 * attached.
	 */
	static JSCallback mJSCallback = null;
	/**
	 * Set only by jsOnPlayerReady; until then _jsAction drops every action except
	 * JS_ACTION_CREATE_PLAYER, and jsQuery sends nothing.
	 */
	static boolean mIsAPIReady = false;
	/**
	 * Stays true until the first PLAYING state or, on newer API levels, the first BUFFERING state;
	 * mFirstTimeTick marks that first buffering on older levels so onShowTime can cue the video if
	 * playback still has not started 5000 ms later.
	 */
	static boolean mIsFirstTimePlay = true;
	static long mFirstTimeTick = 0;

	/**
	 * Instance handle to the shared WebView; destroyPlayer nulls it so later actions from this
	 * instance are ignored.
	 */
	WebView wv;

	/**
	 * Id or local path last sent with JS_ACTION_LOAD, reused by cueVideo.
	 */
	String mPlayingID = "";
	LoadingView mBusyView = null;
	/**
	 * Set when a seek is sent and cleared by the next playing, paused or ended state; while set,
	 * jsQuery skips position queries.
	 */
	boolean mIsSeeking;
	/**
	 * Records that playVideo ran before the API was ready, so jsOnPlayerReady starts the load.
	 */
	boolean mShouldLoadVideoAsAPIReady;
	/**
	 * Allows one delayed reload for error codes 101 and 150; playVideo resets it.
	 */
	boolean mInternalRetry = false;
	public int mDuration;
	public int mPosition;
	public int mQuality;
	long mTimeStartSeek = 0;
	/**
	 * Screen size in landscape orientation, with the larger dimension as width; used when no view
	 * size has been reported.
	 */
	float DEVICE_W;
	float DEVICE_H;
	/**
	 * Last size from onSizeChanged with the border removed; zero until then, which makes
	 * _loadVideo fall back to DEVICE_W and DEVICE_H.
	 */
	int mW = 0;
	int mH = 0;
	/**
	 * Touch-catching view laid over the player in drag mode; while it exists, onSizeChanged
	 * subtracts a 1 dp border.
	 */
	View mMiniOverlay;
	/**
	 * Allows one immediate reload for errors other than 101 and 150; playVideo resets it.
	 */
	boolean mHasRetry;
	/**
	 * Makes onStartPlaying fire once per playVideo, on the first PLAYING state.
	 */
	boolean mOnStartPlayingEvent;

	@SuppressLint("SetJavaScriptEnabled")
	public PlayerIFrame(FrameLayout parentView, PlayerListener listener) {
		// Tears down the static WebView first, so the check below normally builds a fresh one and
		// reloads the page, and the API stays not ready until the page reports back.
		destroyIFrameSystem();

		mPlayerType = TYPE_IFRAME;
		mParentView = parentView;
		mListener = listener;
		if (mWebView == null) {
			mWebView = new WebView(MainActivity.getInstance());
			WebSettings set = mWebView.getSettings();
			set.setJavaScriptEnabled(true);
			set.setPluginState(WebSettings.PluginState.ON);
			mWebView.setWebViewClient(new WebViewClient());
			mWebView.setWebChromeClient(new WebChromeClient());

			// Autoplay without a user gesture, DOM storage and the no-cache mode are turned on
			// only above API level 17.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
				mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
				set.setDomStorageEnabled(true);
				set.setDatabaseEnabled(true);
				set.setPluginState(WebSettings.PluginState.ON);
				set.setCacheMode(WebSettings.LOAD_NO_CACHE);
			}
			mJSCallback = new JSCallback(MainActivity.getInstance());
			// The page calls back through the object registered as AndroidFunction; its player is
			// pointed at this instance just below.
			mWebView.addJavascriptInterface(mJSCallback, "AndroidFunction");
			webviewLoadURL("file:///android_asset/iframe.html");
		}
		wv = mWebView;
		mJSCallback.setPlayer(this);

		int w = MainActivity.getInstance().screenWidth;
		int h = MainActivity.getInstance().screenHeight;
		// For a 1080 by 1920 portrait screen, DEVICE_W becomes 1920 and DEVICE_H 1080.
		DEVICE_W = w > h ? w : h;
		DEVICE_H = w > h ? h : w;
		FrameLayout.LayoutParams lay = new FrameLayout.LayoutParams((int) DEVICE_W, (int) DEVICE_H);
		mWebView.setLayoutParams(lay);

		if (mParentView != null) {
			// Removing first avoids adding a view that already has this parent; the loading view
			// covers the player until jsOnPlayerReady removes it.
			mParentView.removeView(mWebView);
			mParentView.addView(wv);
			if (!mIsAPIReady) {
				mBusyView = new LoadingView(MainActivity.getInstance());
				mParentView.addView(mBusyView);
			}
		}
	}

	/**
	 * Called once per playVideo from jsOnStateChanged, on the first PLAYING state.
	 */
	void onStartPlaying() {
		if (mListener != null)
			mListener.onPrepared();
	}

	/**
	 * Stops any video in the page, then drops the shared WebView, bridge object and ready flag;
	 * errors are swallowed so teardown cannot throw.
	 */
	public static void destroyIFrameSystem() {
		try {
			if (mWebView != null) {
				mWebView.loadUrl("javascript:_stopVideo()");
			}
			mWebView = null;
			mJSCallback = null;
			mIsAPIReady = false;
		} catch (Throwable e) {
		}
	}

	/**
	 * Stops, then cues the last loaded id without starting it; onShowTime uses it when the first
	 * play stalls on older API levels.
	 */
	void cueVideo() {
		jsAction(JS_ACTION_STOP);
		jsAction(JS_ACTION_CUE, mPlayingID);
	}

	/**
	 * Starts playing the given video; if the iframe API is not ready yet, loading is deferred until it is.
	 */
	@Override
	public void playVideo(Track video, int seekPosition) {
		mVideo = video;
		mSeekPosition = seekPosition;

		// Clears per-track retry flags, the seek flag and the cached position and duration, so
		// values from the previous track are not reused.
		mOnStartPlayingEvent = false;
		mHasRetry = false;
		mState = STATE_LOADING;
		mActionState = ACTION_PLAY;
		mIsSeeking = false;
		mDuration = 0;
		mPosition = 0;
		mShouldLoadVideoAsAPIReady = false;
		mInternalRetry = false;
		if (mIsAPIReady)
			_loadVideo();
		else
			mShouldLoadVideoAsAPIReady = true;
	}

	/**
	 * Runs loadUrl on the UI thread and posts it there when called from another thread, such as
	 * the JavaScript bridge thread; does nothing once the shared WebView is gone.
	 */
	void webviewLoadURL(final String url) {
		if (mWebView == null)
			return;
		if (MainActivity.getInstance().isUiThread(Thread.currentThread()))
			mWebView.loadUrl(url);
		else {
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mWebView.loadUrl(url);
					} catch (Throwable e) {
						e.printStackTrace(); 
					}
				}
			});
		}
	}

	void _loadVideo() {
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int w = mW;
				int h = mH;
				if (w == 0) {
					w = (int) DEVICE_W;
					h = (int) DEVICE_H;
				}
				// Packs width into the high 16 bits and height into the low 16: 1280 by 720 gives
				// 83886080 | 720 = 83886800, and _jsAction unpacks it. Each value must fit in 0 to
				// 65535.
				int wh = (w << 16) | h;
				jsAction(JS_ACTION_SET_SCREEN_SIZE, wh);
				// A saved track is loaded from its localPath when alternateSourceMode is 1 and is
				// then flagged as favorite; otherwise its trackId is loaded.
				if (mVideo.isSaved && AppContext.getInstance().versionConfig.alternateSourceMode == 1) {
					jsAction(JS_ACTION_LOAD, mVideo.localPath);
					mVideo.isFavorite = true;
				} else {
					jsAction(JS_ACTION_LOAD, mVideo.trackId);
				}
			}
		});
	}

	/*****************************************************************
	 * Callee side
	 *****************************************************************/
	/**
	 * Once player ready, callee will call this.
	 */
	public void jsOnPlayerReady() {
		// Runs on the UI thread, posted from JSCallback.onPlayerReady.
		if (mBusyView != null) {
			mParentView.removeView(mBusyView);
			mBusyView = null;
		}
		mIsAPIReady = true;
		// Consumes the load that playVideo deferred.
		if (mShouldLoadVideoAsAPIReady) {
			mShouldLoadVideoAsAPIReady = false;
			_loadVideo();
		}
	}

	/**
	 * Called when the video has finished playing
	 */
	public void jsOnVideoCompleted() {
		// Reports completion to the listener through onPlay.
		if (mListener != null)
			mListener.onPlay();
	}

	/**
	 * 
	 * @param data contains quality info
	 */
	public void jsOnQualityInfo(String data) {
		if (data == null) return;
		// For "small;hd720;medium" the entries map to 360, 720 and 360; the second 360 is skipped,
		// leaving tags [360, 720].
		String[] list = data.split("[;]");
		Track song = AppContext.getInstance().getCurrentSong();
		if (song == null) return;
		if (song.tags == null) song.tags = new Vector<String>();
		song.tags.removeAllElements();
		for (int i_ = 0; i_ < list.length; i_ ++) {
			String q_ = list[i_].trim();
			// Only entries longer than three characters are mapped; unknown names give no tag.
			if (q_.length() > 3) {
				String tag = null;
				if (q_.compareTo("small") == 0 || q_.compareTo("medium") == 0) tag = "360";
				else if (q_.compareTo("large") == 0) tag = "480";
				else if (q_.compareTo("hd720") == 0) tag = "720";
				else if (q_.compareTo("hd1080") == 0) tag = "1080";
				if (tag != null && song.tags.contains(tag) == false)
					song.tags.add(tag);
			}
		}
		// A single tag is dropped entirely, so only tracks with two or more quality levels keep a
		// list; the first tag then becomes the app quality and the listener gets onStop.
		if (song.tags.size() == 1)
			song.tags = null;
		if (song.tags != null && song.tags.size() > 0) {
			String q_ = song.tags.elementAt(0);
			AppContext.getInstance().quality = q_;
			if (mListener != null) {
				mListener.onStop();
			}
		}
	}

	/**
	 * Called on a player error; the info string is parsed to an error code.
	 * @param codeInfo
	 */
	public void jsOnError(String codeInfo) {
		int code = Logger.parseInt(codeInfo);
		// Codes 101 and 150 mark the track as saved, so the reload can take the localPath branch
		// in _loadVideo; the first such error stops the video and reloads after 500 ms, and a
		// repeat reports onPause.
		if (code == 101 || code == 150) {
			if (!mVideo.isSaved)
				mVideo.isSaved = true;
			if (!mInternalRetry) {
				mInternalRetry = true;
				jsAction(JS_ACTION_STOP);
				MainActivity.getInstance().runDelayed(new Runnable() {
					@Override
					public void run() {
						_loadVideo();
					}
				}, 500);
			} else {
				if (mListener != null)
					mListener.onPause();
			}
		} else if (!mHasRetry && mState <= STATE_LOADING) {
			// Any other error gets one immediate reload while the state is still at or below
			// STATE_LOADING; after that the listener is asked to move to the next track.
			mHasRetry = true;
			_loadVideo();
		} else {
			if (mListener != null)
				mListener.onNextRequested(false);
		}
	}

	/**
	 * Called when the state of the iframe player changes; keeps the player state in sync.
	 * @param state
	 */
	public void jsOnStateChanged(int state) {
		// Maps page states onto the base player states; a CUED state changes nothing.
		switch (state) {
			case YT_PlayerState_UNSTARTED: { // unstarted
				mState = STATE_UNINITIALIZE;
				break;
			}
			case YT_PlayerState_ENDED: { // ended 
				mIsSeeking = false;
				mState = STATE_STOPPED;
				break;
			}
			case YT_PlayerState_PLAYING: { // playing 
				mIsFirstTimePlay = false;
				mIsSeeking = false;
				if (!mOnStartPlayingEvent) {
					mOnStartPlayingEvent = true;
					onStartPlaying();
				}
				mState = STATE_PLAYING;
				break;
			}
			case YT_PlayerState_PAUSED: { // paused
				mIsSeeking = false;
				mState = STATE_PAUSING;
				break;
			}
			case YT_PlayerState_BUFFERING: { // buffering
				if (mIsFirstTimePlay) {
					// Below API level 17 the first buffering records a timestamp for the stall
					// check in onShowTime; on newer levels, or on a later buffering, the
					// first-play flag is cleared.
					if (mFirstTimeTick == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
						mFirstTimeTick = System.currentTimeMillis();
					} else {
						mIsFirstTimePlay = false;
					}
				}
				break;
			}
			case YT_PlayerState_CUED: { break; } // video cued			
		}
	}

	/**************************************************************
	 * Caller Side
	 **************************************************************/
	void jsAction(int action) {
		// The overloads default the unused int to 0 and the object to null.
		jsAction(action, 0);
	}

	void jsAction(int action, int param1) {
		jsAction(action, param1, null);
	}

	void jsAction(int action, String param2) {
		jsAction(action, 0, param2);
	}

	/**
	 * Posts to the UI thread when needed, because bridge callbacks arrive on another thread and
	 * WebView calls belong on the UI thread.
	 */
	void jsAction(final int action, final int param1, final Object param2) {
		if (MainActivity.getInstance().isUiThread(Thread.currentThread()))
			_jsAction(action, param1, param2);
		else {
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						_jsAction(action, param1, param2);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	void _jsAction(int action, int param1, Object param2) {
		// Actions are dropped after destroyPlayer nulls wv, and before the API is ready except the
		// one that creates the player.
		if (wv != null && (action == JS_ACTION_CREATE_PLAYER || mIsAPIReady)) {
			switch (action) {
				case JS_ACTION_PLAY: webviewLoadURL("javascript:_playVideo()"); break;
				case JS_ACTION_STOP: webviewLoadURL("javascript:_stopVideo()"); break;
				case JS_ACTION_PAUSE: webviewLoadURL("javascript:_pauseVideo()"); break;
				case JS_ACTION_SEEK: {
					String sec = "" + param1;
					mIsSeeking = true; // don't query position from iframe
					webviewLoadURL("javascript:_seekTo(" + sec + ")");
					break;
				}
				// ids are escaped so they stay inside the single-quoted JS string
				case JS_ACTION_CUE: webviewLoadURL("javascript:_cueVideoById('" + String.valueOf((String)param2).replace("\\", "\\\\").replace("'", "\\'") + "')"); break;
				// Stores the id for cueVideo and passes mSeekPosition as the start offset.
				case JS_ACTION_LOAD: mPlayingID = (String)param2; webviewLoadURL("javascript:_loadVideoById('" + String.valueOf(mPlayingID).replace("\\", "\\\\").replace("'", "\\'") + "', " + mSeekPosition + ")"); break;
				case JS_ACTION_QUALITY: {
					String quality = "" + param1;
					webviewLoadURL("javascript:_changeQuality(" + quality + ")");
					break;
				}
				case JS_ACTION_SET_SCREEN_SIZE: {
					// Unpacks the value built in _loadVideo and onSizeChanged.
					String w = "" + ((param1 >> 16) & 0xffff);
					String h = "" + (param1 & 0xffff);
					String wh = w + ", " + h;
					webviewLoadURL("javascript:_setScreenSize(" + wh + ")");
					break;
				}
				case JS_ACTION_CREATE_PLAYER: webviewLoadURL("javascript:_createYTPlayer()"); break;
			}
		}
	}

	void jsQuery(int query) {
		// Queries need a ready API and a loaded video; position queries are skipped during a seek,
		// and other query codes send nothing.
		if (!mIsAPIReady || !isVideoLoaded())
			return;
		if (query == JS_QUERY_DURATION) webviewLoadURL("javascript:_queryDuration()");
		else if (query == JS_QUERY_POSITION && !mIsSeeking) {
			webviewLoadURL("javascript:_queryPosition()");
		}
	}

	/**
	 * Callbacks invoked from the iframe page's JavaScript
	 */
	public class JSCallback {
		/**
		 * ctx supplies runOnUiThread. mPlayer becomes null once destroyPlayer detaches it, and
		 * then state and time callbacks stop the orphaned page instead.
		 */
		Activity ctx;
		PlayerIFrame mPlayer;

		/** 
		 * Instantiate the interface and set the context 
		 */
		public JSCallback(Activity c) {
			ctx = c;
		}

		public void setPlayer(PlayerIFrame player) {
			mPlayer = player;
		}

		/**
		 * Log a message from the web page 
		 */
		@JavascriptInterface
		public void log(String toast) {
			Logger.log("FROM JS: " + toast);
		}

		@JavascriptInterface
		public void onPageLoaded() {
			Logger.log("------iFrame--OnPageLoaded---------");
		}

		@JavascriptInterface
		public void onPlayerReady() {
			// Readiness is handled on the UI thread because jsOnPlayerReady removes a view.
			ctx.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (mPlayer != null)
							mPlayer.jsOnPlayerReady();
					} catch (Throwable e) {
					}
				} 
			});
		}

		@JavascriptInterface
		public void onIFrameReady() {
			// Player creation is the one action _jsAction accepts before the API is ready.
			if (mPlayer != null)
				mPlayer.jsAction(JS_ACTION_CREATE_PLAYER);
		}

		@JavascriptInterface
		public void onVideoLoaded() {
			Logger.log("============ON VIDEO LOADED");
		}

		@JavascriptInterface
		public void onShouldPlayChange(int action) {
		}

		@JavascriptInterface
		public void onStateChanged(final int state) {
			try {
				// Without an attached player, the page is told to stop.
				if (mPlayer != null) {
					mPlayer.jsOnStateChanged(state);
				} else if (mWebView != null) {
					webviewLoadURL("javascript:_stopVideo()");
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void onVideoCompleted() {
			if (mPlayer != null)
				mPlayer.jsOnVideoCompleted();
		} 

		@JavascriptInterface
		public void postFBAction() {
		}

		@JavascriptInterface
		public void onQualityInfo(String s) {
		}

		@JavascriptInterface
		public void onError(String er) {
			if (mPlayer != null)
				mPlayer.jsOnError(er);
		}

		@JavascriptInterface
		public void showTime(int position, int duration) {
			// Time updates feed onShowTime; without a player, the stop is posted to the UI thread.
			if (mPlayer != null)
				mPlayer.onShowTime(position, duration);
			else {
				try {
					if (mWebView != null) {
						MainActivity.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									webviewLoadURL("javascript:_stopVideo()");
								} catch (Throwable e) {
									e.printStackTrace(); 
								} 
							}
						});
					}
				} catch (Throwable e) {
				}
			} 
		}

		@JavascriptInterface
		public void onQueryDuration(int duration) {
			// Query results are written straight into the player's fields from the bridge thread.
			if (mPlayer != null)
				mPlayer.mDuration = duration;
		}

		@JavascriptInterface
		public void onQueryPosition(int position) {
			if (mPlayer != null)
				mPlayer.mPosition = position;
		}

		@JavascriptInterface
		public void onQueryQuality(int q_) {
			if (mPlayer != null)
				mPlayer.mQuality = q_;
		}
	}

	/***************************************************************************
	 * General player methods
	 ***************************************************************************/
	@Override
	public void seek(int seconds) {
		// mPosition takes the target at once, so getPositionInSeconds shows the seek before the
		// page reports time; onShowTime clears mTimeStartSeek.
		try {
			mTimeStartSeek = System.currentTimeMillis();
			jsAction(JS_ACTION_SEEK, seconds);
			mPosition = seconds;
		} catch (Throwable e) {
			e.printStackTrace(); 
		} 
	}

	@Override
	public void pause() {
		try {
			mActionState = ACTION_PAUSE;
			// The intent is always recorded, but the page is paused only when the state number is
			// at or above STATE_PLAYING.
			if (mState >= STATE_PLAYING) {
				mState = STATE_PAUSING;
				jsAction(JS_ACTION_PAUSE);
			}
		} catch (Throwable e) {
			e.printStackTrace(); 
		} 
	}

	@Override
	public void resume() {
		try {
			// Acts only when the state number is above STATE_PLAYING.
			if (mState > STATE_PLAYING) {
				mState = STATE_PLAYING;
				mActionState = ACTION_PLAY;
				jsAction(JS_ACTION_PLAY);
			}
		} catch (Throwable e) {
		}
	}

	@Override 
	public void stop() {
		try { 
			mActionState = ACTION_STOP;  
			jsAction(JS_ACTION_STOP);  
		} catch (Throwable e) {
		} 
	}

	@Override
	public boolean canPutOverlayOn() {
		// Overlays are allowed once jsOnStateChanged has cleared the first-play flag.
		return !mIsFirstTimePlay;
	}

	@Override
	public void changeQuality(String quality_) {
	}

	@Override
	public void togglePlay() {
		// mActionState holds the user's intent and flips even when nothing is playing; the command
		// reaches the page only when the state number is at or above STATE_PLAYING.
		if (mActionState == ACTION_PAUSE || mActionState == ACTION_STOP) {
			mActionState = ACTION_PLAY;
			if (mState >= STATE_PLAYING) {
				jsAction(JS_ACTION_PLAY);
				mState = STATE_PLAYING;
			}
		} else if (mActionState == ACTION_PLAY) {
			mActionState = ACTION_PAUSE;
			if (mState >= STATE_PLAYING) {
				jsAction(JS_ACTION_PAUSE);
				mState = STATE_PAUSING;
			}
		}
	}

	@Override
	public void destroyPlayer() {
		try {
			// wv is cleared after the stop is queued, so later actions from this instance are
			// dropped; removing the view and detaching the bridge run on the UI thread.
			mIsDestroyed = true;
			mState = STATE_UNINITIALIZE;
			mActionState = ACTION_NONE;
			mDuration = 0;
			mPosition = 0;
			jsAction(JS_ACTION_STOP);
			wv = null;
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mParentView.removeView(mWebView);
						mJSCallback.setPlayer(null);
					} catch (Throwable e) {
						e.printStackTrace(); 
					} 
				}
			});
		} catch (Throwable e) {
			e.printStackTrace(); 
		} 
	}

	@Override
	public int getDurationInSeconds() {
		// Duration comes from the current song's data, not from mDuration reported by the page.
		return AppContext.getInstance().getCurrentSong().durationSeconds;
	}

	@Override
	public int getPositionInSeconds() {
		return mPosition;
	} 

	@Override
	public void onSizeChanged(int w, int h) {
		// In drag mode, 1 dp is taken off each dimension; the reduced size is stored for
		// _loadVideo and sent packed to the page.
		int border = 0;
		if (mMiniOverlay != null)
			border = AppContext.dpToPx(1);
		w -= border;
		h -= border;
		mW = w;
		mH = h;
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		flp.leftMargin = 0;
		flp.rightMargin = 0;
		mWebView.setLayoutParams(flp);
		mWebView.forceLayout();
		int wh = (w << 16) | h;
		jsAction(JS_ACTION_SET_SCREEN_SIZE, wh);
	}

	@Override
	public void setDraggingMode(final MainWindowView mainView, final ViewGroup pTHIS, boolean dragMode) {
		// Drag mode lays a clickable overlay over the player that catches touches: a tap restores
		// the view, a drag moves the container pTHIS, and a release far enough off screen raises
		// an event on the window.
		if (!dragMode) {
			if (mMiniOverlay != null) {
				mParentView.removeView(mMiniOverlay);
				mMiniOverlay = null;
			}
		} else {
			mWindow = mainView;
			mMiniOverlay = new View(mainView.getContext());
			mMiniOverlay.setId(1200);
			LinearLayout.LayoutParams lP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			mMiniOverlay.setLayoutParams(lP);
			mMiniOverlay.setClickable(true);
			mParentView.addView(mMiniOverlay);
			mMiniOverlay.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Down records the start point and resets the moving flag.
						mLastX = event.getX();
						mLastY = event.getY();
						mIsMoving = false;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						mWebView.setAlpha(1);
						if (mIsMoving) {
							float x_ = pTHIS.getX();
							float w_ = pTHIS.getWidth() / 2;
							// Dismisses when more than half the width lies past the left or right
							// edge; for a 400 px view at x = -250, 400 - 250 = 150 is below 200,
							// so the event fires.
							if (pTHIS.getWidth() + x_ < w_ || x_ > mWindow.getWidth() - w_) {
								mWindow.onEvent(this, 1000, 1020, null);
							} else {
								float y_ = pTHIS.getY();
								float yy = pTHIS.getHeight() / 2;
								// Otherwise Y is clamped to getMaxMiniY, and the event also fires
								// when more than half the height lies above the top.
								int maxY = getMaxMiniY();
								if (y_ > maxY) {
									y_ = maxY;
									pTHIS.setY(y_);
								}
								if (y_ + pTHIS.getHeight() < yy) {
									mWindow.onEvent(this, 1000, 1020, null);
								}
							}
						} else {
							// A release without movement removes the overlay, moves the container
							// back to the origin and raises a different event.
							if (mMiniOverlay != null) {
								mParentView.removeView(mMiniOverlay);
								mMiniOverlay = null;
							}
							pTHIS.setX(0); pTHIS.setY(0);
							mWindow.onEvent(this, 1000, 1015, null);
						}
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						float dx = event.getX() - mLastX;
						float dy = event.getY() - mLastY;
						float threshold = AppContext.dpToPx(2);
						// Dragging starts once the move along both axes together reaches 2 dp.
						if (Logger.absFloat(dx) + Logger.absFloat(dy) >= threshold) {
							mIsMoving = true;
							// Y is capped at the window height less the container height, and less
							// the banner height when a banner is shown; there is no lower bound.
							int maxY = mWindow.getHeight() - pTHIS.getHeight();
							if (mWindow.isBannerShown()) maxY -= mWindow.adLoader.getView().getHeight();
							if (dy + pTHIS.getY() > maxY) dy = maxY;
							else dy += pTHIS.getY();
							float x_ = pTHIS.getX() + dx;
							pTHIS.setX(x_);
							pTHIS.setY(dy);
							if (mWebView != null) {
								// The player fades to half opacity while it is dragged more than
								// 40 dp past the left edge.
								if (x_ < -AppContext.dpToPx(40)) {
									mWebView.setAlpha((float) 0.5);
								} else {
									mWebView.setAlpha((float) 1);
								}
							}
						}
					}
					// The overlay consumes every event.
					return true;
				}
			});
		}
	}

	@Override
	public void setBackgroundMode(boolean bgMode_) {
	}

	@Override
	public void detachFromParent() {
		mParentView.removeView(mWebView);
	}

	@Override
	public void attachToParent() {
		// Adding while the WebView is still attached throws, so this must follow detachFromParent.
		mParentView.addView(mWebView);
	}

	void onShowTime(final int position, final int duration) {
		// Clears the seek timer; below API level 17 it cues the video when the first play has not
		// started more than 5000 ms after the first buffering.
		mTimeStartSeek = 0;
		if (mIsFirstTimePlay && mFirstTimeTick != 0 && System.currentTimeMillis() - mFirstTimeTick > 5000)
			cueVideo();
		Log.v("---", "Show time: " + position + " / " + duration);
		mPosition = position;
		mDuration = duration;
	}
}
