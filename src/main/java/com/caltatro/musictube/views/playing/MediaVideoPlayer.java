package com.caltatro.musictube.views.playing;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.codec.Logger;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.MainWindowView;
import com.caltatro.musictube.data.Track;
import com.google.gdata.data.youtube.VideoEntry;

/**
 * Plays a track with MediaPlayer on a SurfaceView that it adds to mParentView. mState tracks what
 * the player has reached, and mActionState tracks what was last requested. startPlayback
 * reconciles the two once preparation finishes.
 */
public final class MediaVideoPlayer extends BaseVideoPlayer implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {

	public MediaPlayer player;
	VideoLoader loader;
	View dragOverlay;

	public MediaVideoPlayer(FrameLayout parentView,
			PlayerListener listener) {
		mPlayerType = TYPE_CUSTOM;
		mState = STATE_UNINITIALIZE;
		// This view id finds the surface in both mParentView and the drag container, and it must
		// stay distinct from the overlay id 1200.
		surfaceId = 200;
		this.mListener = listener;
		this.mParentView = parentView;
	}

	final int surfaceId;

	final void playUrl(String url) {
		if (mIsDestroyed) {
			return;
		}
		Logger.log("-----playVideoWithURL: " + url);
		// A null URL ends in the error state and asks for the next track with false.
		if (url == null) {
			mState = STATE_ERROR;
			mListener.onNextRequested(false);
			return;
		}
		try {
			// Listeners are cleared before releasing so the old player cannot fire callbacks into
			// this view for a URL that was replaced.
			if (player != null) {
				player.setOnCompletionListener(null);
				player.setOnErrorListener(null);
				player.setOnPreparedListener(null);
				player.stop();
				player.release();
				player = null;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Every URL gets a new player. The completion listener is attached only in startPlayback,
		// so completion cannot fire before a prepared start.
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnInfoListener(this);
		player.setOnErrorListener(this);
		try {
			player.setDataSource(url);
		} catch (Throwable t) {
			t.printStackTrace();
			// a source that cannot be set is reported as an error, as a failed prepare is
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return;
		}
		player.prepareAsync();
		// Attaches or detaches the surface according to whether the activity is paused.
		setBackgroundMode(MainActivity.getInstance().isPaused());
		// State 2 marks preparing; onPrepared acts only in this state.
		mState = STATE_PREPARING;
	}

	/**
	 * This adds and removes views, so it must run on the UI thread; setBackgroundMode posts it
	 * there.
	 */
	final void setSurfaceAttached(boolean val) {
		SurfaceView surfaceView;
		if (val) {
			surfaceView = (SurfaceView) mParentView.findViewById(surfaceId);
			if (surfaceView == null) {
				surfaceView = new SurfaceView(MainActivity.getInstance());
				surfaceView.setId(surfaceId);
				mParentView.addView(surfaceView);
			}
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(new SurfaceHolder.Callback() {

				@Override
				public final void surfaceDestroyed(SurfaceHolder holder) {
					try {
						// Because player is the field, a player released by then throws here, and
						// the catch absorbs it.
						player.setDisplay(null);
						Logger.log("SET SURFACE OFF - surface DESTROYED");
					} catch (Throwable t) {
					}
				}

				@Override
				public final void surfaceCreated(SurfaceHolder holder) {
					try {
						Logger.log("------------SURFACE CREATED");
						Logger.log("SET SURFACE ON - surface created");
						player.setDisplay(holder);
					} catch (Throwable t) {
					}
				}

				@Override
				public final void surfaceChanged(SurfaceHolder holder,
						int format, int w, int h) {
					try {
						Logger.log("------------SURFACE size changed, w/h="
								+ w + "/" + h);
						// The state check reapplies the requested play or pause once the surface
						// has a size, since setDisplay alone does not resume.
						if (mState == STATE_PLAYING) {
							player.start();
						}
						if (mState == STATE_PAUSING) {
							player.pause();
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			});

			// If the surface already exists, surfaceCreated may not fire for the new callback, so
			// the display is set directly here.
			if (surfaceHolder.getSurface() != null) {
				try {
					Logger.log("SET SURFACE ON");
					player.setDisplay(surfaceHolder);
				} catch (Throwable t) {
				}
			}
		} else {
			surfaceView = (SurfaceView) mParentView.findViewById(surfaceId);
			if (surfaceView != null) {
				mParentView.removeView(surfaceView);
			}
			Logger.log("SET SURFACE OFF");
			// The surface is detached between pause and start so audio continues in background
			// mode without a display; a paused video stays paused.
			player.pause();
			player.setDisplay(null);
			if (mState == STATE_PLAYING)
				player.start();
		}
	}

	@Override
	public final void playVideo(Track video, int seekPosition) {
		this.mVideo = video;
		mState = STATE_LOADING;
		mActionState = ACTION_PLAY;
		mSeekPosition = seekPosition;
		// A cached key is played directly without fetching the track's URLs.
		if (video.cacheKey != null) {
			playUrl(video.cacheKey);
			return;
		}
		loader = new VideoLoader(new PlaybackListener() {
			
			@Override
			public boolean isActive() {
				return true;
			}
			
			@Override
			public void onScript(String script) {

			}

			@Override
			public void onResult(Track track, VideoEntry entry,
					String errorMsg) {
			}

			@Override
			public void onPlayReady(Track track) {
				if (mIsDestroyed) {
					return;
				}
				// only play the URLs if the track is still the current one
				if (track == AppContext.getInstance().getCurrentSong()) {
					if (track.tags != null && track.tags.size() != 0) {

						int bestQuality = AppContext.getInstance().pickBestQualityIndex(
								track);
						// keywords and tags are parallel: the URL at an index belongs to the
						// quality label at the same index.
						String toRet = track.keywords.elementAt(bestQuality);

						if (toRet != null) {
							AppContext.getInstance().quality = track.tags.elementAt(bestQuality);
							playUrl(toRet);
						}
					} else {
						// no playable link: report it like a load error
						onError(9);
					}
				}
			}

			@Override
			public void onError(int errorCode) {
				// Error code 12 passes true to onNextRequested; every other code passes false, and
				// the view ends in state 9.
				if (errorCode == 12) {
					mListener.onNextRequested(true);
				} else {
					mListener.onNextRequested(false);
				}
				mState = STATE_ERROR;
			}
		});
		loader.startFetch(mVideo);
	}

	@Override
	public final void seek(int seconds) {
		try {
			// State 3 and above means prepared, so seek, position and duration queries are made
			// only after preparation.
			if (mState >= STATE_PLAYING) {
				// Seconds become milliseconds here, so 90 s seeks to 90000 ms.
				player.seekTo(seconds * 1000);
				// Seeking after a user pause also resumes playback.
				if (mActionState == ACTION_PAUSE) {
					mActionState = ACTION_PLAY;
					mState = STATE_PLAYING;
					player.start();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void pause() {
		// The request is recorded even before playback starts, so a pause made during loading is
		// applied by startPlayback.
		mActionState = ACTION_PAUSE;
		try {
			if (mState == STATE_PLAYING) {
				player.pause();
				mState = STATE_PAUSING;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void resume() {
		try {
			// Before preparation nothing changes, including mActionState, so an earlier pause
			// still wins when startPlayback runs.
			if (mState >= STATE_PLAYING) {
				player.start();
				mState = STATE_PLAYING;
				mActionState = ACTION_PLAY;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void togglePlay() {
		if (player == null) {
			return;
		}
		// Before preparation only mActionState flips, and startPlayback applies it later.
		if (mActionState == ACTION_PAUSE || mActionState == ACTION_STOP) {
			mActionState = ACTION_PLAY;
			if (mState >= STATE_PLAYING) {
				player.start();
				mState = STATE_PLAYING;
			}
		} else {
			if (mActionState == ACTION_PLAY) {
				mActionState = ACTION_PAUSE;
				if (mState >= STATE_PLAYING) {
					player.pause();
					mState = STATE_PAUSING;
				}
			}
		}
	}

	@Override
	public final void changeQuality(String quality) {
		Track track = AppContext.getInstance().getCurrentSong();
		if (track.tags != null) {
			// Returns early when the current quality string already contains the requested label,
			// avoiding a reload.
			if (AppContext.getInstance().quality.contains(quality)) {
				return;
			}
			try {
				String value = null;
				// The first tag containing the label wins. AppContext's quality then holds the
				// requested label, not the full tag as onPlayReady stores it.
				for (int i = 0; i < track.tags.size(); i++) {
					if (track.tags.elementAt(i).contains(quality)) {
						value = track.keywords.elementAt(i);
						break;
					}
				}
				if (value != null) {
					// The current position is carried into the new stream so it resumes where the
					// old one was, after it is prepared.
					mSeekPosition = getPositionInSeconds();
					AppContext.getInstance().quality = quality;
					playUrl(value);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void onSizeChanged(final int width, final int height) {

		// Delayed by 10 ms so the resize applies after the new layout pass has settled.
		MainActivity.getInstance().runDelayed(new Runnable() {
			@Override
			public final void run() {
				try {
					keepVideoAspectRatio(width, height);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}, 10);
	}

	@Override
	public final void stop() {
		// Only the player is released and mState keeps its value; togglePlay's null check returns
		// early afterwards.
		mActionState = ACTION_STOP;
		if (player != null) {
			player.setDisplay(null);
			player.setOnCompletionListener(null);
			player.setOnErrorListener(null);
			player.setOnPreparedListener(null);
			player.stop();
			player.release();
			player = null;
		}
	}

	@Override
	public final boolean canPutOverlayOn() {
		return true;
	}

	@Override
	public final void setBackgroundMode(boolean isBackgroundMode) {
		this.mIsBackgroundMode = isBackgroundMode;
		final boolean attached = !mIsBackgroundMode;
		// With no player only the flag is stored; playUrl calls this again once a new player
		// exists.
		if (player != null) {
			MainActivity.getInstance().runOnUiThread(new Runnable() {

				@Override
				public final void run() {
					try {
						setSurfaceAttached(attached);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public final int getDurationInSeconds() {
		try {
			if (mState >= STATE_PLAYING) {
				// Integer division truncates, so 185400 ms reports 185 s.
				return player.getDuration() / 1000;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public final int getPositionInSeconds() {
		try {
			if (mState >= STATE_PLAYING) {
				return player.getCurrentPosition() / 1000;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return 0;
	}

	@Override
	public final boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Returning false leaves every info event unhandled.
		return false;
	}

	@Override
	public final void setDraggingMode(MainWindowView window,
			final ViewGroup container, boolean enable) {
		if (!enable) {
			if (dragOverlay != null) {
				mParentView.removeView(dragOverlay);
				dragOverlay = null;
			}
		} else {
			mWindow = window;
			dragOverlay = new View(window.getContext());
			dragOverlay.setId(1200);
			dragOverlay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			dragOverlay.setClickable(true);
			mParentView.addView(dragOverlay);
			dragOverlay.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public final boolean onTouch(View v, MotionEvent event) {
					float minY;
					// Action 0 is ACTION_DOWN, 1 is ACTION_UP and 2 is ACTION_MOVE.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mLastX = event.getX();
						mLastY = event.getY();
						mIsMoving = false;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						SurfaceView surfaceView = (SurfaceView) container
								.findViewById(surfaceId);
						if (surfaceView != null) {
							surfaceView.setAlpha(1F);
						}

						if (mIsMoving) {
							final float containerX = container.getX();
							// This is half the container width. With width 400, release dismisses
							// when x < -200 or x > window width - 200.
							final float leftSceenEdge = container.getWidth()
									/ 2;
							// dragged mostly off the left or right edge
							if ((containerX + container.getWidth() < leftSceenEdge)
									|| (containerX > mWindow.getWidth()
											- leftSceenEdge)) {
								// Here this is the touch listener, not the player.
								mWindow.onEvent(this, 1000, 1020, null);
								return true;
							}
							final float containerY = container.getY();
							float topSreenEdge = container.getHeight()
									/ 2;
							// A container released below the lowest mini-player position is
							// snapped back to that position before the top-edge check.
							final int maxY = getMaxMiniY();
							if (containerY > maxY) {
								minY = maxY;
								container.setY(maxY);
							} else {
								minY = containerY;
							}
							// Dismisses only when more than half the container is above the top
							// edge; otherwise the drag ends in place.
							if (minY + container.getHeight() < topSreenEdge) {
								mWindow.onEvent(this, 1000, 1020, null);
							} else {
								return true;
							}

						} else {
							// a tap without moving: leave dragging mode
							if (dragOverlay != null) {
								mParentView.removeView(dragOverlay);
								dragOverlay = null;
							}
							// A tap puts the container back at the origin before dragging mode
							// ends.
							container.setX(0F);
							container.setY(0F);
							mWindow.onEvent(this, 1000, 1015, null);
						}
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						// mLastX and mLastY are set only on ACTION_DOWN.
						float deltaX = event.getX() - mLastX;
						float deltaY = event.getY() - mLastY;
						// Moves shorter than 2 dp along both axes together are swallowed.
						if (Logger.absFloat(deltaX) + Logger.absFloat(deltaY) < AppContext
								.dpToPx(2)) {
							return true;
						}

						mIsMoving = true;
						// Vertical movement is clamped so the container never goes below the
						// window bottom, or above the banner when one is shown.
						int maxMoveY = mWindow.getHeight() - container.getHeight();
						if (mWindow.isBannerShown()) {
							maxMoveY -= mWindow.adLoader.getView()
									.getHeight();
						}
						
						float fltOverMaxY = container.getY() + deltaY;
						float maxY;
						if (fltOverMaxY > maxMoveY) {
							maxY = maxMoveY;
						} else {
							maxY = fltOverMaxY;
						}

						// From here deltaX holds the container's new x, so the fade test below
						// checks position, not movement.
						deltaX = (deltaX + container.getX());
						container.setX(deltaX);
						container.setY(maxY);

						SurfaceView surfaceView = (SurfaceView) container
								.findViewById(surfaceId);
						if (surfaceView != null) {
							// Dragging more than 40dp to the left fades the video to half opacity
							// as a hint that release will dismiss it.
							if (deltaX < -AppContext.dpToPx(40)) {
								surfaceView.setAlpha(0.5F);
							} else {
								surfaceView.setAlpha(1F);
							}
						}
					}
					return true;
				}
			});
		}
	}

	@Override
	public final void destroyPlayer() {
		// This flag is set first, so a loader callback or playUrl arriving after destruction
		// returns at once.
		mIsDestroyed = true;
		mActionState = ACTION_STOP;
		SurfaceView surfaceView = (SurfaceView) mParentView
				.findViewById(surfaceId);
		if (surfaceView != null) {
			mParentView.removeView(surfaceView);
		}
		try {
			if (loader != null) {
				// Once the loader is stopped and its listener cleared, a fetch still in flight
				// cannot reach this player.
				loader.stopped = true;
				loader.listener = null;
				loader = null;
			}
		} catch (Throwable t) {
		}
		try {
			if (player != null) {
				player.setOnCompletionListener(null);
				player.setOnErrorListener(null);
				player.setOnPreparedListener(null);

				player.stop();
				player.release();
				player = null;
			}
		} catch (Throwable t) {
		}
	}

	@Override
	public final boolean onError(MediaPlayer mp, final int what,
			final int extra) {
		boolean b = false;
		Logger.log("ERROR: what=" + what + " extra=" + extra);
		// error -38 is reported as handled and otherwise ignored
		if (what != -38) {
			// Only MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO asks for the next track with
			// true. Every other error passes false, and this returns false, so MediaPlayer then
			// calls onCompletion if a listener is set.
			if (what != MediaPlayer.MEDIA_ERROR_UNKNOWN || extra != MediaPlayer.MEDIA_ERROR_IO) {
				b = false;
			} else {
				b = true;
			}
			mListener.onNextRequested(b);
			b = false;
		} else {
			b = true;
		}
		return b;
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		mListener.onPlay();
	}

	@Override
	public final void onPrepared(final MediaPlayer mp) {
		// Only the prepare that follows playUrl, which leaves state 2, starts playback; a player
		// released and set to null in the meantime is ignored.
		if (mState == STATE_PREPARING && player != null) {
			// startPlayback resizes the surface, so it is posted to the UI thread.
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					try {
						startPlayback();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			});
		}
	}

	final void startPlayback() {
		Logger.log("=================ON_PREPARED");
		keepVideoAspectRatio(mParentView.getWidth(),
				mParentView.getHeight());
		player.setOnCompletionListener(this);
		player.start();
		// The seek happens after start, and mSeekPosition is cleared so a later prepare of the
		// same instance does not jump back to it.
		if (mSeekPosition > 0) {
			// Seconds become milliseconds, so 42 resumes at 42000 ms.
			player.seekTo(mSeekPosition * 1000);
			mSeekPosition = 0;
		}
		// Action state 2 means the user still wants playback; any other value means pause was
		// requested while preparing, so the player is paused immediately after starting.
		if (mActionState == ACTION_PLAY) {
			mState = STATE_PLAYING;
			mListener.onPrepared();
		} else {
			player.pause();
			mState = STATE_PAUSING;
		}
	}

	final void keepVideoAspectRatio(int viewW, int viewH) {
		Logger.log("=============keepVideoAspectRatio");
		int videoW;
		int videoH;

		SurfaceView surfaceView = (SurfaceView) mParentView
				.findViewById(surfaceId);
		if (surfaceView != null) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView
					.getLayoutParams();
			try {
				if (player != null) {
					// This returns 0 until the video size is known.
					videoW = player.getVideoWidth();
					try {
						videoH = player.getVideoHeight();
					} catch (Throwable t) {
						videoH = viewH;
					}
				} else {
					videoW = viewW;
					videoH = viewH;
				}
			} catch (Throwable t) {
				videoW = viewW;
				videoH = viewH;
			}
			// When the player is not yet sized both dimensions can be 0, giving NaN and a 0 by 0
			// surface; a 1280x720 video in a 1080x1080 view gives ratio 1.78 > 1.0, so the size
			// becomes 1080x607.
			float videoRatio = (float) videoW / videoH;
			float viewRatio = (float) viewW / viewH;
			int[] newWH = new int[2];
			// Wider video than view fits to the view width and letterboxes vertically; otherwise
			// it fits to the height and pillarboxes horizontally.
			if (videoRatio > viewRatio) {
				newWH[0] = viewW;
				newWH[1] = (int) (viewW / videoRatio);
			} else {
				newWH[0] = (int) (videoRatio * viewH);
				newWH[1] = viewH;
			}
			lp.width = newWH[0];
			lp.height = newWH[1];
			// 17 is Gravity.CENTER, so the resized surface sits centered in the frame.
			lp.gravity = 17;
			surfaceView.setLayoutParams(lp);
			mParentView.forceLayout();
		}
	}
}
