/*
 * Hosts the video player for the current track together with its portrait controls, fullscreen
 * overlay, lyric overlay and an on-screen error countdown. playSong is the central path: it resets
 * per-song state, starts a detail lookup through a shared VideoLoader, and builds one of several
 * player implementations depending on background state, downloaded files and app settings. Player
 * and loader callbacks (onPrepared, onPlay, onPause, onNextRequested, onResult) feed back into
 * playSong, showError and setVideoMode, so track advance and error recovery loop through the same
 * methods. Control widgets report taps and seeks as numeric target/code pairs to onEvent. Song,
 * lyric, repeat and autoplay state live in the AppContext singleton and are read and written from
 * many of these methods.
 */
package com.caltatro.musictube.views.playing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.codec.DownloadListener;
import app.codec.Logger;
import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.MainWindowView;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.LyricsFetcher;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.data.YouTubeLoader;
import com.caltatro.musictube.download.DownloadManager;
import com.caltatro.musictube.views.AdViewHolder;
import com.caltatro.musictube.views.LoadingView;
import com.caltatro.musictube.views.playing.iframe.PlayerIFrame;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.gdata.data.youtube.VideoEntry;

import java.util.List;
import java.util.Vector;

/**
 * Implements three listener interfaces so that players, downloads and the detail loader all call
 * back into this one object and share its fields.
 */
public final class PlayingVideoView extends LinearLayout implements
		DownloadListener, BaseVideoPlayer.PlayerListener, PlaybackListener {
	/**
	 * When non-null, previous/next/toggle in onEvent and isMediaPlaying go to this controller
	 * instead of the local player; resumeFromBackground reads its position and then releases it.
	 */
	public PlayerCallbacks playerController;

	/**
	 * Set in playSong from versionConfig.playerType == 1, or forced true by the embedded setting;
	 * while true the iframe player is never chosen.
	 */
	boolean audioOnly = false;
	/**
	 * True when the activity was paused at the time playSong ran, which selects MediaVideoPlayer;
	 * both the embedded and iframe settings force it back to false.
	 */
	boolean backgroundMode = false;
	/**
	 * Set by the constructor and cleared by release, so it refers to the most recently built view
	 * until that view is released.
	 */
	public static PlayingVideoView instance = null;
	ViewGroup videoFrame;
	FrameLayout bannerView;

	MainActivity mainActivity;
	MainWindowView playerFragment;
	/**
	 * 0 is portrait with mini controls, 1 is fullscreen with the overlay, 2 is the floating mini
	 * window; setVideoMode switches between them and setVideoModeForOrientation never leaves mode
	 * 2.
	 */
	int videoMode = 0;

	/**
	 * Set when playSong starts a detail lookup; onResult ignores replies unless it is set and then
	 * clears it, so only one reply per started song is applied.
	 */
	boolean songLoading = false;

	/**
	 * Records the user's intent before pausing; any exception, including a NullPointerException
	 * when no player exists, is swallowed.
	 */
	public void pauseByUser() {
		try {
			pausedByUser = true;
			if (player.isPlaying()) {
				player.pause();
			}
		} catch (Throwable e) {
		}
	}

	public void resumeByUser() {
		try {
			pausedByUser = false;
			if (player.isPaused()) {
				player.resume();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Only undoes a pause made by pauseForBackground, and only while this view is not itself in
	 * background mode.
	 */
	public void resumeFromBackgroundService() {
		if (!inBackground && player != null && pausedForBackground) {
			player.resume();
		}
	}

	VideoLoader progressListener;
	Track pendingSong;
	BaseVideoPlayer player;
	boolean pausedByUser = false;
	boolean lyricsPending = false;

	boolean pausedForBackground = false;

	/**
	 * Requires both isPlaying and isPlayingState so a player that is still loading is not marked
	 * as paused for background.
	 */
	public void pauseForBackground() {
		if (player != null && player.isPlaying() && player.isPlayingState()) {
			player.pause();
			pausedForBackground = true;
		}
	}

	public void handOffToBackgroundService() {
		// Hand playback over to the background service at the current position.
		if (MainActivity.getInstance().isPaused()
				&& AppContext.getInstance().getCurrentSong() != null && player != null) {
			// The position must be read before stopMovie, because stopMovie destroys the player
			// and sets the field to null.
			int pos = player.getPositionInSeconds();
			stopMovie();
			ServicePlayingBackground.startPlaybackAt(pos);

		}
	}

	/**
	 * Reset to 0 by playSong; resumePosition below is the start offset for the next playVideo call
	 * and is cleared after each use.
	 */
	int seekPosition;
	int resumePosition;
	View lyricView;
	boolean controlsVisible = true;
	PlayerOverlay overlayControls;
	PortraitControlView miniControls;
	LoadingView loadingView;
	boolean inBackground = false;
	boolean songChanging = false;

	public PlayingVideoView(Context context, MainWindowView fragment,
			MainActivity mainActivity) {
		super(context);
		this.mainActivity = mainActivity;
		playerFragment = fragment;
		instance = this;

		// One VideoLoader is created here and reused by every playSong call, which swaps its song
		// and cancels its previous fetch.
		progressListener = new VideoLoader(this);

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (ViewGroup.LayoutParams.MATCH_PARENT)));
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with this view as the root, so all findViewById calls below
		// search inside it.
		inflater.inflate(R.layout.view_video,
				PlayingVideoView.this);

		((VideoFrameLayout) findViewById(R.id.videoViewFrame))
				.setSizeListener(new VideoFrameLayout.SizeChangeListener() {
					@Override
					public void onFrameSizeChanged(int w, int h) {
						Logger.log("==================onSizeChanged: w/h="
								+ w + "/" + h);
						// The frame can report a size before any song has started, so the player
						// may still be null here.
						if (player != null) {
							player.onSizeChanged(w, h);
						}
					}
				});

		this.bannerView = (FrameLayout) this.findViewById(R.id.bannerView);

		FrameLayout videoFrame = (FrameLayout) this
				.findViewById(R.id.framet_tabhost_video_info);
		// The info tabs go into the framet_tabhost_video_info frame; the videoFrame field
		// therefore refers to this info frame, not to videoViewFrame.
		VideoInfoTabs infoView = new VideoInfoTabs(this.getContext(), this);
		videoFrame.addView(infoView);
		this.infoView = infoView;
		this.videoFrame = videoFrame;

		setBackgroundColor(Color.BLACK);

		// The context must be an Activity; landscape starts in mode 1 and any other orientation in
		// mode 0.
		Activity activity = (Activity) context;
		int orientation = activity.getResources().getConfiguration().orientation;
		setVideoModeForOrientation(orientation);
	}

	boolean videoReady = false;


	/**
	 * Returns true when playback was started or a substitute song was passed on; returns false for
	 * a null song, when an interstitial is shown first (the song is parked in pendingSong), when
	 * the YouTube library needs an update, or when any exception is thrown.
	 */
	public boolean playSong(Track song) {
		if (song == null) {
			return false;
		}
		MainActivity.getInstance().resetOrientation();

		AppContext.getInstance().recordPlayStats(song);

		// clear notification panel:
		AppContext.getInstance().pausePlayerOnLeave = false;
		AppContext.getInstance().resumePlayerOnReturn = false;

		// Per-song flags are reset before anything else so that state from the previous track
		// cannot leak into the new one.
		pendingSong = null;
		songChanging = false;
		AppContext.getInstance().resumePlayerOnReturn = false;
		videoReady = false;
		openedExternalLink = false;
		AppContext.getInstance().lyricState = 0;

		FrameLayout videoViewFrame = (FrameLayout) findViewById(R.id.videoViewFrame);
		// Any lyric overlay belongs to the previous song and is detached and forgotten here.
		videoViewFrame.removeView(lyricView);
		lyricView = null;

		// In background mode a song is playable if a downloaded copy resolves (checked only when
		// an interstitial is due) or if it is not forced embedded and is not a saved song without
		// a stream URL; for example isSaved true with streamUrl "" gives canPlay false.
		if (((MainActivity) getContext()).isBackgroundMode()) {
			boolean localMode = false;
			if (mainActivity.isInterstitialDue()) {

				if (DownloadManager.getVideoPath(song) != null) {
					song.artistId = AppContext.getInstance().resolveId(
							song.trackId);
					Track ent = DownloadManager
							.loadEntry(song.artistId);
					if (ent != null) {
						localMode = true;
					}
				}

			}

			boolean canPlay = !(song.forceEmbedded
					|| (song.isSaved && (song.streamUrl == null || song.streamUrl.length() <= 0)));

			if (!(localMode || canPlay)) {
				Logger.SYSLOG("player",
						"can't play this song in background mode, go next song...");
				// Unplayable songs are skipped by recursing on the next track; the next != song
				// check stops it from replaying the same Track endlessly.
				if (AppContext.getInstance().hasNextSong()) {
					final Track next = AppContext.getInstance()
							.advanceSong(true);
					if (next != null && next != song) {
						playSong(next);
					}
					return true;
				}
				return false;
			}
		}

		try {
			showError(null);

			// When an interstitial is shown the song waits in pendingSong and the current player
			// is stopped; resumeFromBackground is what replays pendingSong.
			if (playerFragment.showInterstitialIfReady()) {

				pendingSong = song;
				stopMovie();
				return false;

			}

			Logger.log("selectASong, song=" + song.trackName);
			seekPosition = 0;
			if (song == null) {
				return false;
			}

			Logger.log("stop current video");
			stopMovie();
			Logger.log("SongName: " + song.trackName);
			Logger.log("Album: " + song.albumName);
			Logger.log("set current video to the new");
			AppContext.getInstance().setCurrentSong(null);
			AppContext.getInstance().setCurrentSong(song);
			if (infoView != null) {
				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						infoView.relayoutContent();
					}
				});
			}

			// The iframe setting is applied after the embedded setting and wins on the two flags;
			// with both enabled, backgroundMode and audioOnly end false but forceEmbedded stays
			// true, so the embedded player is still chosen below.
			backgroundMode = MainActivity.getInstance().isPaused();
			audioOnly = AppContext.getInstance().versionConfig.playerType == 1;
			if (MainActivity.isEmbeddedEnabled()) {
				backgroundMode = false;
				song.forceEmbedded = true;
				audioOnly = true;
			}
			if (MainActivity.isIframeEnabled()) {
				backgroundMode = false;
				audioOnly = false;
			}

			// The update check only happens when not in background mode; the dialog is shown on
			// the UI thread and no player is started.
			if (!backgroundMode
					&& YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(MainActivity.getInstance())
							== YouTubeInitializationResult.CLIENT_LIBRARY_UPDATE_REQUIRED) {
				MainActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						YouTubeInitializationResult.CLIENT_LIBRARY_UPDATE_REQUIRED
								.getErrorDialog(MainActivity.getInstance(), 1).show();
					}
				});
				return false;
			}

			song.refreshPending = false;

			// cancel the running lookup and start loading details of the new song
			VideoLoader loader = this.progressListener;
			loader.song = song;
			if (song != null) {
				// The previous fetch is cancelled under its own lock before a new YouTubeLoader
				// starts fetching details for this song.
				if (loader.scriptFetcher != null) {
					synchronized (loader.scriptFetcher) {
						try {
							loader.scriptFetcher.cancel();
							loader.scriptFetcher = null;
						} catch (Throwable e) {
						}
					}
				}
				if (loader.song != null) {
					new YouTubeLoader(new VideoLoaderCallback(loader)).loadVideoInfo(loader.song.trackId, loader.song);
				}
			}

			// songLoading is what onResult checks before applying a lookup result.
			songLoading = true;
			if (player != null) {
				Logger.SYSLOG("player", "DESTROY current PLAYER");
				player.destroyPlayer();
				player = null;
			}

			String path;
			boolean localMode;
			// A downloaded file is preferred only when an interstitial is due; the resolved entry
			// plays through MediaVideoPlayer from resumePosition and the video counts as ready at
			// once.
			if (mainActivity.isInterstitialDue() && (path = DownloadManager.getVideoPath(song)) != null) {
				song.artistId = AppContext.getInstance().resolveId(song.trackId);
				Track ent = DownloadManager.loadEntry(song.artistId);
				ent.cacheKey = path;
				AppContext.getInstance().currentMediaInfo = ent.mediaInfo;
				VideoFrameLayout localFrame = (VideoFrameLayout) findViewById(R.id.videoViewFrame);
				player = new MediaVideoPlayer(localFrame, this);
				player.playVideo(ent, resumePosition);
				resumePosition = 0;
				localMode = true;
			} else {
				localMode = false;
			}

			if (localMode) {
				videoReady = true;
			} else if (backgroundMode) {
				player = new MediaVideoPlayer(videoViewFrame, this);
				player.playVideo(song, resumePosition);
			} else {
				// In the foreground, saved songs use the embedded player; the iframe player is
				// used only when neither embedded nor audioOnly applies.
				boolean embedded = song.forceEmbedded;
				if (song.isSaved && !((MainActivity) getContext()).isBackgroundMode()) {
					embedded = true;
				}
				Logger.log("VIDEO is VEVO=" + song.isSaved);
				if (!embedded && !audioOnly) {
					Logger.log("--PLAY with iFRAME: " + song.trackId);
					player = new PlayerIFrame(videoViewFrame, this);
				} else {
					Logger.SYSLOG("player", "--PLAY with Embedded: " + song.trackId);
					player = new YoutubeVideoPlayer(videoViewFrame, this);
				}
				if (player != null) {
					player.playVideo(song, resumePosition);
				}
			}

			// After any player starts, listeners are notified, controls refreshed and the layout
			// of the current mode re-applied to the new player.
			MainActivity.getInstance().notifyNewSong();
			scheduleUiUpdate();
			resumePosition = 0;
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showControls();
				}
			});
			setVideoMode(videoMode);
			return true;

		} catch (Throwable e) {
			e.printStackTrace();
			return false;

		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Only logs when the object is collected; nothing is released here.
			Logger.log("@@@@@@@@@@PlyingVideoView DESTROYED");
		} catch (Exception e) {
		}
		super.finalize();
	}

	/**
	 * Posts updatePlayerState to the UI thread so player and loader callbacks on other threads can
	 * request a refresh.
	 */
	final void scheduleUiUpdate() {
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				updatePlayerState();
			}
		});
	}

	final void updatePlayerState() {
		try {
			// No UI work after release or while in background mode.
			if (inBackground || released) {
				return;
			}

			updateProgress();
			if (player != null) {
				boolean loading = (player.getState() == BaseVideoPlayer.STATE_LOADING || player
						.getState() == BaseVideoPlayer.STATE_PREPARING);
				boolean isPlaying = player.isPlaying();

				// Loading counts as playing for the button, so the pause icon shows while a video
				// buffers.
				if (videoMode == 1 && overlayControls != null) {
					overlayControls
							.updatePlayButton((loading || isPlaying));
				} else if (videoMode == 0 && miniControls != null) {
					miniControls.setPlayState((loading || isPlaying));
				}

				if (loading) {
					if (player.canPutOverlayOn()) {
						setLoadingOverlay(true);
					}
				} else {
					setLoadingOverlay(false);

					// terminal condition!
					if (player.getState() == BaseVideoPlayer.STATE_ERROR
							|| player.getState() == BaseVideoPlayer.STATE_UNINITIALIZE
							|| player.getState() == BaseVideoPlayer.STATE_STOPPED) {

						showControls();
					}
				}

			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void showControls() {
		if (overlayControls != null) {
			overlayControls.setVisibility(VISIBLE);
			overlayControls.setClickable(true);
		}

		if (miniControls != null) {
			miniControls.setVisibility(VISIBLE);
			miniControls.setClickable(true);
		}
	}

	/**
	 * @param showOverlay
	 */
	private void setLoadingOverlay(boolean showOverlay) {
		// Acts only when there is no player or a custom-type player; a fresh LoadingView replaces
		// any previous one, so at most one is attached, padded 56dp from the top in portrait.
		if (this.player == null
				|| this.player.getPlayerType() == BaseVideoPlayer.TYPE_CUSTOM) {
			try {
				FrameLayout videoViewFrame = (FrameLayout) findViewById(R.id.videoViewFrame);

				if (showOverlay) {
					showControls();

					if (loadingView != null) {
						videoViewFrame.removeView(loadingView);
					}
					loadingView = new LoadingView(this.getContext());
					videoViewFrame.addView(loadingView);

					if (videoMode == 0) {
						loadingView.setPadding(0, AppContext.dpToPx(56), 0, 0);
					} else {
						loadingView.setPadding(0, 0, 0, 0);
					}

				} else {
					showControls();

					if (loadingView != null) {
						videoViewFrame.removeView(loadingView);
						loadingView = null;
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Nothing updates before STATE_PLAYING; fullscreen progress also needs the fullscreen flag,
	 * and mode 2 updates nothing.
	 */
	void updateProgress() {
		if (player != null) {
			if (player.getState() < BaseVideoPlayer.STATE_PLAYING) {
				return;
			}

			try {

				if (videoMode == 1) {
					if (fullscreen) {
						if (overlayControls != null) {
							overlayControls.updateProgress(
									player.getPositionInSeconds(),
									player.getDurationInSeconds());
						}
					}
				} else if (videoMode == 0) {
					if (miniControls != null) {
						miniControls.updateProgress(
								player.getPositionInSeconds(),
								player.getDurationInSeconds());
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * If pausePlayerOnLeave is set the player is paused and marked to resume on return; otherwise
	 * a playing player is only switched to its background mode.
	 */
	public void enterBackground() {
		if (player == null) {
			return;
		}
		// Enter background mode
		inBackground = true;
		try {

			AppContext.getInstance().resumePlayerOnReturn = false;
			if (AppContext.getInstance().pausePlayerOnLeave) {
				AppContext.getInstance().resumePlayerOnReturn = true;
				player.pause();
			} else if (player.isPlaying()) {
				player.setBackgroundMode(true);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * If the external controller has media, its position and the current song become a pending
	 * restart so this view takes over playback; the restart runs 500 ms later through playSong.
	 */
	public void resumeFromBackground() {
		if (playerController != null) {
			if (playerController.hasMedia()) {
				int pos = playerController.getPosition();
				pendingSong = AppContext.getInstance().getCurrentSong();
				resumePosition = pos;
			}
			playerController.release();
		}
		inBackground = false;
		if (pendingSong != null) {
			MainActivity.getInstance().runDelayed(new Runnable() {

				@Override
				public void run() {
					Track s = pendingSong;
					pendingSong = null;
					playSong(s);
				}
			}, 500);

		} else if (player != null) {

			try {
				Logger.log("STATE=" + player.getState());

				Logger.log("AppContext.getInstance().mShouldResumePlayerWhen_onResume = "
						+ AppContext.getInstance().resumePlayerOnReturn);

				// A 500 ms delayed resume is used only when a resume was requested on leave and
				// the player is still paused; otherwise background mode is simply turned off.
				if (AppContext.getInstance().resumePlayerOnReturn
						&& player.getState() == BaseVideoPlayer.STATE_PAUSING) {
					MainActivity.getInstance().runDelayed(new Runnable() {

						@Override
						public void run() {
							player.resume();
							updatePlayerState();

						}
					}, 500);
				} else {
					if (player.isBackgroundMode()) {
						player.setBackgroundMode(false);
					}
				}
				AppContext.getInstance().pausePlayerOnLeave = false;
			} catch (Throwable e) {
				e.printStackTrace();
			}

			setVideoMode(videoMode);
		}
	}

	/**
	 * Mirrors videoMode == 1 as set by setVideoMode and gates the fullscreen progress updates.
	 */
	boolean fullscreen;

	private ViewGroup getCustomViewGroup() {
		return (ViewGroup) this.findViewById(R.id.custom_video_view);
	}

	VideoInfoTabs infoView;
	/**
	 * Set by release; updatePlayerState and onResult do nothing once it is true.
	 */
	boolean released = false;

	/**
	 * target picks the event group and code carries the value: 1270 fullscreen relayout, 1230
	 * plays the Track in data, 1003 previews a seek, 1001 commits a seek, 1430 changes overlay
	 * order, 1000 handles control buttons.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onEvent(Object sender, int target, final int code,
			final Object data) {

		if (target == 1270) {
			Logger.log("screen goes FULLSCREEN mode, request layout");
			ViewGroup customView = getCustomViewGroup();
			overlayControls.setFitsSystemWindows(false);
			customView.requestLayout();
		}

		if (target == 1230) {
			Track song = (Track) data;
			playSong(song);
		}

		if (target == 1003) {
			int seekTime = 0;
			if (player != null) {
				int duration = player.getDurationInSeconds();
				if (duration > 0) {
					// code is a seek bar position in thousandths of the duration; with duration
					// 240 and code 500 the preview shows 120 seconds, and no seek is done.
					seekTime = (duration * code / 1000);
				}
			}

			if (overlayControls != null) {
				overlayControls.updateElapsed(seekTime);
			}

			else if (miniControls != null) {
				miniControls.setElapsedText(seekTime);
			}
		}
		// -------------------
		if (target == 1001) {
			View shuttle = (View) data;
			if (shuttle.getId() == R.id.portrait_seekBar
					|| shuttle.getId() == R.id.video_seekBar) {
				// Seeks only once the player is past PREPARING; a time beyond the duration is
				// clamped to one second before the end, e.g. duration 200 and code 1005 gives 201,
				// so 199 is used.
				if (player != null && player.getState() > BaseVideoPlayer.STATE_PREPARING) {
					try {
						int duration = player.getDurationInSeconds();
						if (duration > 0) {
							int seekTime = (duration * code / 1000);
							if (seekTime > player.getDurationInSeconds()) {
								player.seek(player.getDurationInSeconds() - 1);
							} else {
								player.seek(seekTime);
							}
							scheduleUiUpdate();
						}
					} catch (Throwable ex) {
					}

				}
			}
		}

		if (target == 1430) {
			final FrameLayout playerMainFrame = (FrameLayout) findViewById(R.id.videoViewFrame);
			int p = code;
			// code 1 raises the overlay controls; any other code raises the lyric view, but only
			// while lyrics are shown in fullscreen.
			if (p == 1) {
				playerMainFrame.bringChildToFront(overlayControls);
			} else {
				if (AppContext.getInstance().lyricState == 2 && videoMode == 1
						&& lyricView != null) {
					try {
						playerMainFrame.bringChildToFront(lyricView);
					} catch (Throwable e) {
					}
				}
			}
		}

		if (target == 1000) {
			if (code == 1120) {
				MainActivity.getInstance().confirmFacebookShare(AppContext.getInstance().getCurrentSong());
			} else if (code == 1121) {
				MainActivity.getInstance().confirmTwitterShare(AppContext.getInstance().getCurrentSong());
			} else if (code == 1110) {
				String quality = (String) data;
				player.changeQuality(quality);

			} else if (code == 1030) {

				playerFragment.onEvent(sender, target, code, data);
			} else if (code == 1031) {

				playerFragment.onEvent(sender, target, code, data);

			} else if (code == 1010) {

				playerFragment.onEvent(this, target, code, null);
			} else if (code == 1016) {
				playerFragment.onEvent(this, target, code, null);
			} else if (code == 1011) {
				// Turning autoPlay off enables automatic rotation, turning it on resets
				// orientation, and the button image follows the new state.
				AppContext.getInstance().autoPlay = !AppContext.getInstance().autoPlay;
				Button btnAutoPlay = (Button) data;
				if (!AppContext.getInstance().autoPlay) {
					((MainActivity) getContext()).applyAutoRotation();
					btnAutoPlay.setBackgroundResource(R.drawable.play_rotate_dev_1);
				} else {
					((MainActivity) getContext()).resetOrientation();
					btnAutoPlay.setBackgroundResource(R.drawable.play_rotate_dev_0);
				}

			} else if (code == 1014) {
				// repeatMode cycles 0, 1, 2, 0; onPlay treats 1 as repeat the current song.
				AppContext.getInstance().repeatMode++;
				if (AppContext.getInstance().repeatMode > 2) {
					AppContext.getInstance().repeatMode = 0;
				}
				AppContext.getInstance().saveOptions();
				MainActivity.getInstance().invalidateOptionsMenu();
			} else if (code == 1013) {
				AppContext.getInstance().toggleShuffle();
				AppContext.getInstance().saveOptions();

				MainActivity.getInstance().invalidateOptionsMenu();
			} else if (code == 1019) {
				// lyricState 0 is none, 1 is fetching, 2 is shown; a lyric cached in albumArtist
				// is tried first, and a title search runs only if that left the state at 0.
				if (AppContext.getInstance().lyricState == 0) {
					final Track song = AppContext.getInstance().getCurrentSong();
					if (song.albumArtist != null && song.albumArtist.length() > 0) {
						showLyric(song.albumArtist);
					}
					if (AppContext.getInstance().lyricState == 0) {
						AppContext.getInstance().lyricState = 1;
						LyricsFetcher lyricFetcher = new LyricsFetcher(
								new LyricsFetcher.LyricsCallback() {

									@Override
									public void onResult(Object source, final Object lyric) {
										// Results arrive off the UI thread; a failed search
										// reaches showLyric(null), which resets the state and
										// shows a toast.
										mainActivity.runOnUiThreadSafely(new Runnable() {
											public void run() {
												showLyric((String) lyric);
											}
										});
									}

									@Override
									public void onResult(Object source, String error) {
										mainActivity.runOnUiThreadSafely(new Runnable() {
											public void run() {
												showLyric(null);
											}
										});
									}
								});
						lyricFetcher.setPending(song);
						lyricFetcher.search(song.title);
					}
				} else if (AppContext.getInstance().lyricState == 2) {
					removeLyricView();
					AppContext.getInstance().lyricState = 0;
				}
			} else if (code == 1000) {

				// Previous and next go to the controller when present; otherwise the queue is
				// moved and the returned song played, and nothing happens when no song is
				// returned.
				if (playerController != null) {
					playerController.previous();
				} else {
					final Track next = AppContext.getInstance().advanceSong(false);
					if (next != null) {
						playSong(next);
					}
				}

			} else if (code == 1004) {
				if (playerController != null) {
					playerController.next();
				} else {
					Logger.log("------tap next: thread="+Thread.currentThread());
					final Track next = AppContext.getInstance().advanceSong(true);
					if (next != null) {
                        playSong(next);

					}
				}

			} else if (code == 1001) {
				// Skip buttons move 10 seconds back or forward through seekRelative.
				if (player != null) {
					seekRelative(-10);
				}
			} else if (code == 1003) {
				if (player != null) {
					seekRelative(10);
				}
			} else if (code == 1002) {
				if (playerController != null) {
					playerController.togglePlay();
				} else {
					if (player != null) {
						player.togglePlay();
						MainActivity.getInstance().notifyNewSong();
						scheduleUiUpdate();

					}
				}
			} else if (code == 1017) {
				mainActivity.shareRingtone();

			}
		}

	}

	/**
	 * True only for the YoutubeVideoPlayer implementation, i.e. the embedded player.
	 */
	public boolean isUsingEmbeddedPlayer() {
		if (player != null && player instanceof YoutubeVideoPlayer) {
			return true;
		}
		return false;
	}

	/**
	 * The controller takes precedence: it counts as playing when it has media and is not paused.
	 */
	public boolean isMediaPlaying() {
		boolean playing = false;
		if (playerController != null) {
			playing = playerController.hasMedia() && !playerController.isPaused();
		} else if (player != null) {
			playing = player.isPlaying();
		}
		return playing;
	}

	/**
	 * event is the result count, and nothing happens when it is 0 or the list is null.
	 */
	void playBestLyricMatch(int event, Vector<Track> track) {

		if (track != null && event != 0) {

			// sort by view count, highest first
			for (int i = 0; i < track.size() - 1; i++) {
				int best = i;
				Track v1 = track.elementAt(i);
				for (int j = i; j < track.size(); j++) {
					Track v2 = track.elementAt(j);
					if (v1.fileSize < v2.fileSize) {
						best = j;
						v1 = v2;
					}
				}

				if (i != best) {
					Track tmp = track.elementAt(i);
					track.set(i, v1);
					track.set(best, tmp);
				}
			}
			Track best = null;
			// The first ranked entry with a composer not containing VEVO, and a title containing
			// lyric but not parody, is played; e.g. Song Parody Lyrics is skipped and Song Lyrics
			// chosen.
			for (int j = 0; j < track.size(); j++) {
				Track v2 = track.elementAt(j);
				if (v2.composer == null || v2.composer.toUpperCase().contains("VEVO")) {
					continue;
				}
				if (v2.title != null) {
					String s = v2.title.toLowerCase();
					if (s.contains("parody")) {
						continue;
					}
					if (s.contains("lyric")) {
						best = v2;
						break;
					}
				}
			}
			if (best != null) {
				final Track bestTrack = best;
				mainActivity.runOnUiThreadSafely(new Runnable() {
					@Override
					public void run() {
						playSong(bestTrack);
					}
				});

			}
		}
	}

	/**
	 * Re-applies the current mode on the UI thread unless the view is in background mode.
	 */
	public void refreshLayout() {
		if (!inBackground) {
			((MainActivity) getContext()).runOnUiThread(new Runnable() {
				public void run() {
					setVideoMode(videoMode);
				}
			});
		}

	}

	/**
	 * Only for player states 3 and above; the target is clamped to 0 at the low end and to the
	 * duration at the high end, e.g. 5 - 10 seeks to 0 and, for a 180 s video, 175 + 10 seeks to
	 * 180.
	 */
	private void seekRelative(int d) {
		if (player != null) {
			int st = player.getState();
			try {
				if (st >= 3) {
					int oldPos = player.getPositionInSeconds();
					int pos = oldPos + d;
					if (pos < 0)
						pos = 0;

					if (pos > player.getDurationInSeconds()) {
						player.seek(player.getDurationInSeconds());
					} else {
						player.seek(pos);
					}

					scheduleUiUpdate();
				}
			} catch (Throwable e) {
			}
		}

	}

	public void setVideoModeForOrientation(int orientation) {
		// Once in floating mode, orientation changes do not change the mode.
		if (videoMode != 2) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setVideoMode(1);
			} else {
				setVideoMode(0);
			}
		}
	}

	/**
	 * Rebuilds the frame, controls and ads for the given mode and is called again after most state
	 * changes, so every branch must tolerate repeated calls with a null player.
	 */
	public void setVideoMode(int mode) {
		Logger.log("==============setVideoMode(int mode, int viewH)");

		try {
			videoMode = mode;
			FrameLayout videoViewFrame = (FrameLayout) findViewById(R.id.videoViewFrame);

			// Only detaches the lyric view; the field is kept so fullscreen can re-attach it
			// below.
			removeLyricView();

			if (player != null) {
				player.setFullscreenMode(mode == 1);
				player.setDraggingMode(playerFragment, this, false);
			}

			if (mode == 1) {
				setBackgroundColor(Color.BLACK);

				this.setOnTouchListener(null);
				fullscreen = true;

					videoViewFrame.removeView(miniControls);


					bannerView.removeAllViews();
					getCustomViewGroup().removeView(bannerView);

					// The overlay is recreated on each fullscreen layout and only when the player
					// allows overlays.
					if (player != null && player.canPutOverlayOn()) {
						if (overlayControls != null) {
							videoViewFrame.removeView(overlayControls);

							overlayControls = null;
						}
						if (overlayControls == null) {
							PlayerOverlay overlay = new PlayerOverlay(this.getContext(), this);
							overlay
									.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
							overlayControls = overlay;

						}
						videoViewFrame.addView(overlayControls);

						// A shown lyric is re-attached or, if none is cached, rebuilt from the
						// current song's albumArtist.
						if (AppContext.getInstance().lyricState == 2) {
							if (lyricView != null) {
								videoViewFrame.addView(lyricView);
							} else {
								showLyric(AppContext.getInstance().getCurrentSong().albumArtist);
							}
						}
					}

					LayoutParams lp = (LayoutParams) videoViewFrame.getLayoutParams();
					lp.width = LayoutParams.MATCH_PARENT;
					lp.height = LayoutParams.MATCH_PARENT;
					lp.leftMargin = 0;
					lp.topMargin = 0;
					videoViewFrame.setLayoutParams(lp);
					videoViewFrame.setBackgroundColor(Color.BLACK);

			} else if (mode == 0) { 
				setBackgroundColor(Color.WHITE);
				this.setOnTouchListener(null);
				fullscreen = false;

				DisplayMetrics metrics = new DisplayMetrics();
				((MainActivity) getContext()).getWindowManager()
						.getDefaultDisplay().getMetrics(metrics);

				// Portrait height is 16:9 of the screen width; a 1080 px wide screen gives 1080 *
				// 9 / 16 = 607 px.
				int rawHeight = (metrics.widthPixels * 9) / 16;
				LayoutParams lp = (LayoutParams) videoViewFrame
						.getLayoutParams();
				lp.width = LayoutParams.MATCH_PARENT;
				lp.height = rawHeight;
				lp.leftMargin = 0;
				lp.topMargin = 0;
				videoViewFrame.setLayoutParams(lp);
				videoViewFrame.setBackgroundColor(Color.BLACK);

				if (player != null && player.canPutOverlayOn()) {
					videoViewFrame.removeView(overlayControls);
					overlayControls = null;
					if (miniControls == null) {
						miniControls = new PortraitControlView(getContext(),
								PlayingVideoView.this);
					}
					// Removing before adding keeps one copy of the mini controls and moves it
					// above the player view.
					videoViewFrame.removeView(miniControls);
					videoViewFrame.addView(miniControls);
					videoViewFrame.bringChildToFront(miniControls);
				}

				// With bannerType 1, the shown banner is moved into bannerView under the player.
				if (AppContext.getInstance().adConfig.bannerType == 1) {
					if (playerFragment.isBannerShown() && playerFragment.getAdLoader() != null) {

						AdViewHolder bottomAds = playerFragment.getAdLoader();
						bottomAds.getView().getHeight();
						bottomAds.setParent(bannerView);

					}
				}

				if (infoView != null) {
					infoView.relayoutContent();
				}

				this.forceLayout();

			} else {
				// Background mode
				int newH = getMiniPlayerSize();
				int newW = getMiniPlayerWidth();
				AppContext.getInstance().autoPlay = true;

				((MainActivity) getContext()).resetOrientation();

				videoViewFrame.removeView(overlayControls);
				overlayControls = null;

				videoViewFrame.removeView(miniControls);
				miniControls = null;

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.getLayoutParams();
				lp.width = newW;
				lp.height = newH;
				this.setLayoutParams(lp);
						// x leaves 40dp at the right edge (0 on SDK 15 and below); y is the
						// smaller of 55dp above the bottom and the position that clears the banner
						// and bannerHeight, so the window sits above both.
						int x2 = (playerFragment.getWidth() - lp.width - AppContext
								.dpToPx(40));
						int x = 0;
						if(Build.VERSION.SDK_INT<=15){
							x = 0;
						}else{
							x = x2;
						}
						int y2= (playerFragment.getHeight() - lp.height - AppContext.dpToPx(55));
						int y3 =(playerFragment.getHeight() - lp.height);
						if (playerFragment.isBannerShown()) {
							y3 -=  playerFragment.adLoader.getView().getHeight();
						}
						y3-= playerFragment.bannerHeight;
						int y;
						y = (y2<=y3)
							? y2 : y3;
						setX(x);
						setY(y);

				LayoutParams p2 = (LayoutParams) videoViewFrame
						.getLayoutParams();
				p2.width = LayoutParams.MATCH_PARENT;
				p2.height = LayoutParams.MATCH_PARENT;

				p2.leftMargin = 0;
				p2.topMargin = 0;
				videoViewFrame.setLayoutParams(p2);

				if (player != null) {
					player.setFullscreenMode(false);
					player.setDraggingMode(playerFragment, this, true);
				}

			}

		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Ads are enabled in fullscreen, or in floating mode only more than 60 seconds after
		// startTime; otherwise disabled.
		if (mode == 1
				|| (mode == 2 && System
						.currentTimeMillis()
						- AppContext.getInstance().startTime > 60 * 1000 // 1 minute
				)) {
			playerFragment.setAdEnabled(true);
		} else {
			playerFragment.setAdEnabled(false);
		}

		scheduleUiUpdate();

		// The stored error is re-shown so the message survives the relayout.
		showError(errorMessage);

	}

	public int getVideoMode() {
		return videoMode;
	}

	final void stopMovie() {
		Logger.log("----stopMovie 1");
		try {
			if (player != null) {
				Logger.log("----stopMovie 2");
				// Playing under 15% of the video cancels the current song's download; e.g. 20 s of
				// 200 s is 10%. A zero duration throws inside the inner try and skips this.
				if (mainActivity.shouldShowInterstitial()) {
					Logger.log("----stopMovie 3");
					try {
						int percent = player.getPositionInSeconds() * 100 / player.getDurationInSeconds();
						if (percent > 0 && percent < 15) {
							Logger.log("-----------cancelling caching the movie because player plays ksu a few seconds");
							Track current = AppContext.getInstance().getCurrentSong();
							AppContext.getInstance().downloadManager.cancel(current);
						}
						Logger.log("----stopMovie 4");
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				player.stop();
				player.destroyPlayer();
				player = null;
				Logger.log("-----stopMovie");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears shared state and the static instance, releases the controller and overlay, and
	 * destroys the player; the view should not be used afterwards.
	 */
	public void release() {
		released = true;
		AppContext.getInstance().autoPlay = true;
		AppContext.getInstance().lyricState = 0;
		instance = null;
		if (playerController != null) {
			playerController.release();
			playerController = null;
		}
		if (overlayControls != null) {
			overlayControls.release();
			overlayControls = null;
		}
		if (playerController != null) {
			playerController.release();
			playerController = null;
		}
		miniControls = null;
		((MainActivity) getContext()).resetOrientation();
		if (player != null) {
			player.destroyPlayer();
			player = null;
			MainActivity.getInstance().notifyNewSong();
		}
	}

	/**
	 * Fullscreen layout is left alone; other modes are re-applied on the UI thread.
	 */
	public void updateLayoutUnlessFullscreen() {
		if (videoMode != 1) {
			mainActivity.runOnUiThreadSafely(new Runnable() {
				@Override
				public void run() {
					setVideoMode(videoMode);
				}
			});
		}
	}

	@Override
	public boolean isActive() {
		// Reports this listener as active unconditionally.
		return true;
	}

	@Override
	public void onScript(String url) {
		// Links containing siteDomain open inside the app and others through ACTION_VIEW; failures
		// are ignored.
		openedExternalLink = true;
		try {
			if (url.contains(AppContext.getInstance().versionConfig.siteDomain)) {
				mainActivity.openUrl(url);
			} else {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mainActivity.startActivity(i);
			}
		} catch (Throwable e) {
		}
	}

	boolean hasError = false;
	String errorMessage;
	/**
	 * null clears the error; a message stops the player on the UI thread, clears the current video
	 * and starts an 11 second countdown once, after which the next song is requested.
	 */
	private void showError(String msg) {
		boolean isFirstSong = AppContext.getInstance().getLastSong() == null;
		if (msg != null) {
			Log.e("Error", msg);
		}

		try {

			hasError = (msg != null);
			this.errorMessage = msg;
			if (msg != null) {
				if (mainActivity.isUiThread(Thread.currentThread())) {
					stopMovie();
				} else {
					mainActivity.runOnUiThreadSafely(new Runnable() {

						@Override
						public void run() {
							stopMovie();
						}
					});
				}
				AppContext.getInstance().setCurrentVideo((VideoEntry) null);

				scheduleUiUpdate();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// The on-screen message is updated only when a previous song exists.
		if (!isFirstSong) {
			mainActivity.runOnUiThreadSafely(new Runnable() {

				@Override
				public void run() {
					VideoFrameLayout videoViewFrame = (VideoFrameLayout) findViewById(R.id.videoViewFrame);
					View tv = videoViewFrame
							.findViewById(R.id.player_error_message);
					if (tv != null) {
						if (hasError) {
							((TextView) tv).setText(errorMessage);
							tv.setVisibility(VISIBLE);
							tv.setVisibility(VISIBLE);
						} else {
							tv.setVisibility(INVISIBLE);
						}

					}

					if (hasError && errorCountdownMs == 0) {
						errorCountdownMs = (11 * 1000);
						lastTickTime = System.currentTimeMillis();
					}
					updateErrorCountdown();
				}
			});
		}

	}

	long lastTickTime;
	long errorCountdownMs;

	/**
	 * Subtracts the time since the last tick and reschedules itself every 100 ms; playSong clears
	 * hasError through showError(null), which ends the loop.
	 */
	final void updateErrorCountdown() {
		if (!hasError) {
			return;
		}

		long now = System.currentTimeMillis();
		long d = now - lastTickTime;
		errorCountdownMs -= d;
		lastTickTime = System.currentTimeMillis();

		// When time runs out or the activity is paused, a next event (target 1000, code 1004)
		// advances the queue.
		if (errorCountdownMs < 0 || MainActivity.getInstance().isPaused()) {
			errorCountdownMs = 0;
			this.onEvent(this, 1000, 1004,
					null);
			return;
		}

		mainActivity.runDelayed(new Runnable() {

			@Override
			public void run() {
				VideoFrameLayout videoViewFrame = (VideoFrameLayout) findViewById(R.id.videoViewFrame);
				View tv = videoViewFrame
						.findViewById(R.id.player_error_message);
				if (tv != null) {
					((TextView) tv).setText(errorMessage + " "
							+ (int) (errorCountdownMs / 1000));
				}
				updateErrorCountdown();
			}
		}, 100);
	}

	/**
	 * A quarter of the shorter side of the fragment, at least 130dp; a 1080x1920 fragment gives
	 * 270, raised to 390 when 130dp is 390 px.
	 */
	public int getMiniPlayerSize() {
		int width = playerFragment.getWidth();
		int height2 = playerFragment.getHeight();
		int size = width<height2?width:height2;
		size =size / 4;

		if (size < AppContext.dpToPx(130)) {
			size = AppContext.dpToPx(130);
		}
		return size;
	}

	public int getMiniPlayerWidth() {

		// 1.5 times the height; a height of 390 gives 585.
		return (int) (getMiniPlayerSize() * 1.5f);
	}

	boolean openedExternalLink;

	@Override
	public void onResult(Track current, VideoEntry result, String message) {
		// Replies after release, or after a reply was already applied for this song, are dropped.
		if (released || !songLoading) {
			return;
		}
			songLoading = false;

		// Only applied if the reply is for the song still current; a stale reply is dropped.
		if (current == AppContext.getInstance().getCurrentSong()) {
			if (current.refreshPending && AppContext.getInstance().getPendingRefresh() != null) {
				AppContext.getInstance().applyPendingRefresh();

			}
			AppContext.getInstance().setCurrentVideo(result);
			if (result == null) {
				MainActivity.getInstance().showToast(message);
			}
			if (infoView != null && result != null) {
				Activity a = (Activity) getContext();
				a.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						infoView.relayoutContent();

					}
				});
			}
		}

	}

	/**
	 * A non-empty lyric is cached on the current song; in non-fullscreen modes only the cache is
	 * kept and the state goes back to 0.
	 */
	final void showLyric(String lyric) {
		if (overlayControls != null) {
			overlayControls.refreshTopControls();
		}
		if (lyric != null) {
			lyric = lyric.trim();
		}
		if (lyric != null && lyric.length() != 0) {
			AppContext.getInstance().getCurrentSong().albumArtist = lyric;
			if (videoMode != 1) {
				AppContext.getInstance().lyricState = 0;
				if (overlayControls != null) {
					overlayControls.refreshTopControls();
				}
			} else {
				// Fullscreen shows the lyric as HTML in a WebView inside the lyric overlay,
				// centred in white on a transparent background.
				String html = "<FONT COLOR=\"#ffffff\"><CENTER>" + lyric + "</CENTER></FONT>";
				WebView webView = new WebView(getContext());
				webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
				webView.setBackgroundColor(0);
				LinearLayout lyricLayout = (LinearLayout) ((LayoutInflater) MainActivity.getInstance()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lyric_overlay, null);
				((FrameLayout) lyricLayout.findViewById(R.id.web_frame)).addView(webView);
				removeLyricView();
				lyricLayout.findViewById(R.id.tab_info_close_lyric).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The close button sends the lyric toggle; lyricState is 2 here, so that
						// toggle removes the view.
						onEvent(this, 1000, 1019, null);
					}
				});
				lyricLayout.forceLayout();
				lyricView = lyricLayout;
				((FrameLayout) findViewById(R.id.videoViewFrame)).addView(lyricView);
				((TextView) lyricLayout.findViewById(R.id.tab_info_lyric_text))
						.setText(AppContext.getInstance().getCurrentSong().trackName);
				AppContext.getInstance().lyricState = 2;
				if (overlayControls != null) {
					overlayControls.refreshTopControls();
				}
			}
		} else {
			AppContext.getInstance().lyricState = 0;
			if (overlayControls != null) {
				overlayControls.refreshTopControls();
			}
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MainActivity.getInstance(), "No lyric found.", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Keeps the lyricView reference so setVideoMode can re-add it.
	 */
	private void removeLyricView() {
		if (lyricView != null) {
			try {
				((FrameLayout) findViewById(R.id.videoViewFrame)).removeView(lyricView);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only if a shown lyric view was closed.
	 */
	public boolean closeLyric() {
		boolean closed = false;
		if (AppContext.getInstance().lyricState == 2 && lyricView != null) {
			removeLyricView();
			AppContext.getInstance().lyricState = 0;
			closed = true;
		}
		return closed;
	}

	public boolean isErrorFree() {
		return !hasError;
	}

	@Override
	public void onPlayReady(Track song) {
	}

	@Override
	public void onPrepared() {
		// Counts each prepared video toward the next interstitial, then records history and
		// re-applies the layout for the new player.
		AppContext.getInstance().videosSinceInterstitial++;
		if (AppContext.getInstance().getCurrentSong() != null) {
			AppContext.getInstance().saveOptions();
			AppContext.getInstance().addToHistory(AppContext.getInstance().getCurrentSong());
			AppContext.getInstance().getCurrentSong().restricted = false;
			MainActivity.getInstance().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						setVideoMode(videoMode);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					
				}
			});

		}
	}

	@Override
	public void onError(int code) {
	}

	@Override
	public void onPlay() {
		// Runs the end-of-track path: repeatMode 1 restarts at 0; otherwise the next song plays on
		// the UI thread, or the player stops when there is none.
		final AppContext app = AppContext.getInstance();
		Logger.log("=================ON_COMPLETION: thread="+Thread.currentThread());
		if (app.repeatMode == 1) {
			player.seek(0);
		} else {
			final Track next = app.advanceSong(true, false);
			if (next != null) {
				mainActivity.runOnUiThreadSafely(new Runnable() {

					@Override
					public void run() {
                        playSong(next);
					}
				});
			} else {
				try {
					player.stop();
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}
		}

		this.scheduleUiUpdate();

	}

	@Override
	public void onStop() {
		// Only fullscreen is rebuilt, so the overlay reflects the stopped player.
		MainActivity.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (videoMode == 1) {
						setVideoMode(videoMode);
					}
				} catch (Throwable e) {
					e.printStackTrace();

				}
			}
		});

	}

	@Override
	public void onPause() {
		Logger.SYSLOG("iFrame", ">>>>>>>>>>>>>>>iFrame: onRestrictedVideo");
		// Only the iframe player is handled: a saved, unrestricted song is retried with the
		// embedded player; anything else clears restricted and goes to the error countdown.
		if (player.getPlayerType() == BaseVideoPlayer.TYPE_IFRAME) {
			player.destroyPlayer();
			final Track song = AppContext.getInstance().getCurrentSong();
			if (song != null && song.isSaved && !song.restricted) {
				Logger.SYSLOG("player",
						"can't not play with iFrame, switch to embedded player.");
				song.forceEmbedded = true;
				MainActivity.getInstance().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
                            playSong(song);
						} catch (Throwable e) {
						}
					}
				});
			} else {
				if (song != null)
					song.restricted = false;

				onNextRequested(false);
			}
		}

	}

	@Override
	public void onNextRequested(boolean tryTraining) {
		// With true, cookies are cleared and a title search picks a lyric video through
		// playBestLyricMatch; a search error or false starts the error countdown.
		if (tryTraining) {
			try {
				CookieManager.getInstance().removeAllCookie();
			} catch (Throwable e) {
				e.printStackTrace();
			}

			String name = AppContext.getInstance().getCurrentSong().title;
			YouTubeLoader loader = new YouTubeLoader(new YouTubeLoader.Callback() {
				@Override
				public void onResult(Object sender, int count, Object results) {
					playBestLyricMatch(count, (Vector<Track>) results);
				}

				@Override
				public void onError(Object sender, String error) {
					showError("Error occurred! Next song will start in ");
				}
			});
			loader.searchVideos(name, null, null, null, null);

		} else {
			showError("Error occurred! Next song will start in ");
		}

	}

	@Override
	public void onBuffering() {

        // Buffering notifies the activity in the same way as a new song.
        MainActivity.getInstance().notifyNewSong();


	}

	@Override
	public void onCompleted() {
        // Completion notifies the activity too; the advance itself happens in onPlay.
        MainActivity.getInstance().notifyNewSong();

	}
}
