/*
 * Plays tracks embedded through the YouTube Android Player API, using the state fields
 * BaseVideoPlayer provides. playVideo records the track and the start second, then initPlayer adds
 * a new YouTubePlayerView to the parent frame. Once initialization succeeds, it loads or cues the
 * video and attaches the three listener classes that update mState, mActionState and the
 * PlayerListener. player stays null until then, and seek, pause, resume and stop either check it
 * or catch the failure. destroyPlayer sets mIsDestroyed, which makes a late initialization release
 * its player instead of keeping it. Dragging mode lets the player's container be moved inside the
 * main window by touch.
 */
package com.caltatro.musictube.views.playing;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.MainWindowView;
import com.caltatro.musictube.data.Track;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import app.codec.Logger;

public final class YoutubeVideoPlayer extends BaseVideoPlayer {
	public YoutubeVideoPlayer(FrameLayout mParentView, PlayerListener mListener) {
		mPlayerType = TYPE_EMBEDDED;

		this.mParentView = mParentView;
		this.mListener = mListener;
	}

	/**
	 * Replaced with a new view on every initPlayer call.
	 */
	YouTubePlayerView playerView;
	/**
	 * Also read by PlaybackEventListener to reapply the chromeless style.
	 */
	boolean isDraggable;

	public final void playVideo(Track video, int position) {
		mVideo = video;
		mSeekPosition = position;
		mState = STATE_LOADING;
		mActionState = ACTION_PLAY;
		initPlayer(false);
	}

	/**
	 * cueOnly true prepares the video without starting playback. PlayerStateListener uses it after
	 * a service disconnection.
	 */
	final void initPlayer(final boolean cueOnly) {
		playerView = new YouTubePlayerView(MainActivity.getInstance());

		playerView.initialize(AppContext.getInstance().developerKeys.apiKey, new YouTubePlayer.OnInitializedListener() {
			public final void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, boolean wasRestored) {
				try {
					YoutubeVideoPlayer.this.player = player;
					// Initialization finishes asynchronously, so destroyPlayer may already have
					// run by now.
					if (!mIsDestroyed) {
						AppContext.getInstance().getCurrentSong();
						if (cueOnly) {
							YoutubeVideoPlayer.this.player.cueVideo(mVideo.trackId);
						}
						else {
							// The seek position is kept in seconds: 90 becomes 90000 ms.
							YoutubeVideoPlayer.this.player.loadVideo(mVideo.trackId, mSeekPosition * 1000);
						}
						player.setPlaybackEventListener(new PlaybackEventListener(YoutubeVideoPlayer.this));
						player.setPlayerStateChangeListener(new PlayerStateListener(YoutubeVideoPlayer.this));
						player.setOnFullscreenListener(new FullscreenListener(YoutubeVideoPlayer.this));
					} else {
						// destroyed first: this player is released, not kept
						YoutubeVideoPlayer.this.player = null;
						player.release();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
			}
		});

		mParentView.addView(playerView);
	}

	public final void seek(int position) {
		try {
			// Converts seconds to milliseconds, then starts playback even when the player was
			// paused.
			player.seekToMillis(position * 1000);
			player.play();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public final void pause() {
		try {
			// Recorded before the check, so the requested action is kept even when the player is
			// not playing.
			mActionState = ACTION_PAUSE;
			if (isPlayingState()) {
				mState = STATE_PAUSING;
				player.pause();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public final void resume() {
		try {
			Logger.log("Resume YoutubePlayer, state=" + mState);
			// Only states numerically above STATE_PLAYING are resumed.
			if (mState > STATE_PLAYING) {
				player.play();
				mState = STATE_PLAYING;
				mActionState = ACTION_PLAY;
				Logger.log("Playing.................");
			}
		} catch (Throwable ignored) {
		}
	}

	public final void stop() {
		try {
			mActionState = ACTION_STOP;
			if (player != null)
				player.pause();
		} catch (Throwable ignored) {
		}
	}

	public final void changeQuality(String q) {
	}

	public final boolean canPutOverlayOn() {
		return false;
	}

	public final void togglePlay() {
		if (isPlaying()) {
			pause();
		}
		else {
			resume();
		}
	}

	public final void setFullscreenMode(boolean flag) {
		try {
			playerView.bringToFront();
			if (player != null) {
				player.setFullscreenControlFlags(8);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public final void setBackgroundMode(boolean onoff) {
	}

	/**
	 * Does nothing until a player view exists.
	 */
	public final void setDraggingMode(final MainWindowView window, final ViewGroup draggingView, boolean flag) {
		if (playerView != null) {
			isDraggable = flag;
			if (!flag) {
				if (player != null)
					player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
				if (playerView != null)
					playerView.setOnClickListener(null);
			}
			else {
				if (player != null)
					player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
				mWindow = window;

				// Returning false lets every touch continue to the YouTube view.
				playerView.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View view, MotionEvent motionevent) {
						if (isDraggable) {
							if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
								float x = motionevent.getX(), y = motionevent.getY();
								mLastX = x;
								mLastY = y;
								mIsMoving = false;
							}
							else if (motionevent.getAction() == MotionEvent.ACTION_UP) {
								// A press released without passing the move threshold counts as a
								// tap: the container returns to 0,0 and the window gets event
								// 1015.
								if (!mIsMoving) {
									draggingView.setX(0);
									draggingView.setY(0);
									mWindow.onEvent(this, 1000, 1015, null);
								}
								playerView.setAlpha(1);
							}
							else if (motionevent.getAction() == MotionEvent.ACTION_MOVE) {
								// mLastX and mLastY are set only on ACTION_DOWN, so dx and dy are
								// measured from the press point in the view's own coordinates.
								float dx = motionevent.getX() - mLastX;
								float dy = motionevent.getY() - mLastY;

								int threashold = AppContext.dpToPx(2);
								// treat as a drag once the movement passes the threshold
								if (Logger.absFloat(dx) + Logger.absFloat(dy) >= threashold) {
									mIsMoving = true;
									// The vertical position is clamped to the range 0 to
									// getMaxMiniY().
									int maxy = getMaxMiniY();
									float x = draggingView.getY();
									float y = x + dy;
									if (y > maxy)
										y = maxy;
									if (y < 0)
										y = 0;

									x = draggingView.getX();
									x += dx;
									// The right edge is clamped to the window width. A position
									// left of 0 sends event 1020 to the window instead of moving.
									if (x > mWindow.getWidth() - draggingView.getWidth())
										x = mWindow.getWidth() - draggingView.getWidth();
									if (x < 0) {
										mWindow.onEvent(this, 1000, 1020, null);
									}
									else {
										draggingView.setX(x);
										draggingView.setY(y);
										draggingView.forceLayout();
										mWindow.invalidate();

										// Within 40dp of the left edge the player is drawn at half
										// opacity.
										if (x < AppContext.dpToPx(40))
											playerView.setAlpha(0.5f);
										else
											playerView.setAlpha(1);
									}
								}
							}
						}
						return false;
					}
				});
			}
		}
	}

	YouTubePlayer player;

	/**
	 * Sets player to null at once, so later calls do not reach the old player. The old player is
	 * released 100 ms later through the activity.
	 */
	public final void destroyPlayer() {
		try {
			mIsDestroyed = true;
			mState = STATE_UNINITIALIZE;
			mActionState = ACTION_NONE;
			if (player != null) {
				player.setFullscreen(false);
				final YouTubePlayer oldPlayer = player;
				MainActivity.getInstance().runDelayed(new Runnable() {
					public void run() {
						try {
							oldPlayer.release();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}, 100L);

			}
			player = null;

			mParentView.removeView(playerView);
			playerView = null;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public final int getDurationInSeconds() {
		try {
			// Integer division truncates: 125999 ms gives 125. Without a player, the failure is
			// caught and 0 is returned.
			return player.getDurationMillis() / 1000;
		} catch (Throwable e) {
			e.printStackTrace();
			return 0;
		}
	}

	public final int getPositionInSeconds() {
		try {
			return player.getCurrentTimeMillis() / 1000;
		} catch (Throwable e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * False until initialization succeeds and again after destroyPlayer.
	 */
	public final boolean isPlayingState() {
		if (player == null)
			return false;
		return player.isPlaying();
	}

}
