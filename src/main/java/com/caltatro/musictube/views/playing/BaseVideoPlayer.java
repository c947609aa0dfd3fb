package com.caltatro.musictube.views.playing;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.caltatro.musictube.MainWindowView;
import com.caltatro.musictube.data.Track;

/**
 * Base player with no-op defaults. Subclasses override what they support and share the state
 * fields below.
 */
public class BaseVideoPlayer {

    public static interface PlayerListener {

        public void onNextRequested(boolean changeSong);

        public void onStop();

        public void onPlay();

        public void onPause();

        public void onCompleted();

        public void onPrepared();

        public void onBuffering();
    }
    /**
     * State values are ordered. isVideoLoaded treats every value of STATE_PLAYING or above as
     * loaded, including paused, stopped and error (9).
     */
    public static final int STATE_UNINITIALIZE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSING = 4;
    public static final int STATE_STOPPED = 5;
    public static final int STATE_ERROR = 9;
    /**
     * Types of player
     */
    public final static int TYPE_CUSTOM = 1;
    public final static int TYPE_IFRAME = 2;
    public final static int TYPE_EMBEDDED = 3;
    /**
     * Action states track the last requested action separately from mState. Value 1 is unused.
     */
    protected final int ACTION_NONE = 0;
    protected final int ACTION_PLAY = 2;
    protected final int ACTION_PAUSE = 3;
    protected final int ACTION_STOP = 4;
    protected int mSeekPosition; // remembers position
    protected FrameLayout mParentView; // holder for video display layout
    protected int mPlayerType; // Type of the player : Custom, iFrame, Embedded
    protected Track mVideo; // Object in memory represents track
    protected int mState; // video state (loading, preparing, playing, pausing, stop)
    protected PlayerListener mListener;
    protected int mActionState;
    protected boolean mIsDestroyed;
    protected boolean mIsBackgroundMode;
    protected boolean mIsMoving = false;
    protected MainWindowView mWindow;
    protected float mLastX, mLastY; // touch position (for moving)

    /**
     * Detach player view form parent
     */
    public void detachFromParent() {
    }

    /**
     * Attach player view to parent
     */
    public void attachToParent() {
    }

    /**
     * Passing drag listener for player
     */
    public void setDraggingMode(MainWindowView window, ViewGroup root, boolean ready) {
    }

    /**
     * Entering/Leaving fullscreen mode
     */
    public void setFullscreenMode(boolean isFullscreenMode) {
    }

    /**
     * Entering/Leaving background mode
     */
    public void setBackgroundMode(boolean isBackgroundMode) {
    }
    
    /**
     * Detach player and destroy related components
     */
    public void destroyPlayer() {
    }

    /**
     * Change size of the player
     */
    public void onSizeChanged(int width, int height) {
    }

    /**
     * Check if the player can display overlay view
     */
    public boolean canPutOverlayOn() {
        return false;
    }

    /**
     * Constructor
     */
    public BaseVideoPlayer() {
    }

    /**
     * Plays the given track
     */
    public void playVideo(Track track, int mode) {
    }

    /**
     * Seek to given second
     */
    public void seek(int seconds) {
    }

    /**
     * Pause video playback
     */
    public void pause() {
    }

    /**
     * Continues video playback
     */
    public void resume() {
    }

    /**
     * Stop video playback
     */
    public void stop() {
    }
    
    /**
     * Change quality 
     */
    public void changeQuality(String quality) {
    }

    /**
     * Toggle play state
     */
    public void togglePlay() {
    }

    /**
     * Get type of the player
     */
    public int getPlayerType() {
        return mPlayerType; // custom, iframe or embedded
    }

    /**
     * Get current player state
     */
    public int getState() {
        return mState;
    }

    /**
     * Check if the video has been loaded & ready
     */
    public boolean isVideoLoaded() {
        // True for PLAYING, PAUSING, STOPPED and ERROR.
        return this.mState >= STATE_PLAYING;
    }

    /**
     * Check if the video is playing
     */
    public boolean isPlaying() {
        return this.mActionState == ACTION_PLAY;
    }

    /**
     * Check if the video has been paused
     */
    public boolean isPaused() {
        return this.mActionState == ACTION_PAUSE;
    }

    /**
     * Check if the video is playing in background mode
     */
    public boolean isBackgroundMode() {
        return this.mIsBackgroundMode;
    }

    /**
     * Check if the video has been stopped
     */
    public boolean isStopped() {
        // Counts as stopped if either the state or the last requested action says so.
        return this.mState == STATE_STOPPED || this.mActionState == ACTION_STOP;
    }

    /**
     * Get total duration of the video in seconds
     */
    public int getDurationInSeconds() {
        return 0;
    }

    /**
     * Get current position of the video in seconds
     */
    public int getPositionInSeconds() {
        return 0;
    }

    /**
     * Get max miniY position
     */
    public int getMaxMiniY() {
        // Lowest top offset for the mini player, so it stays within the window. For example, 1200
        // - 300 = 900, and with a 100-pixel banner, 800. Both mWindow and mParentView must be set.
        int maxMiniY = mWindow.getHeight() - mParentView.getHeight();
        if (mWindow.isBannerShown()) {
            maxMiniY -= mWindow.adLoader.getView().getHeight();
        }
        return maxMiniY;
    }
    
    /**
     * Return true if the player is on PLAY STATE
     */
    public boolean isPlayingState() {
        return (mState == STATE_PLAYING);
    }    
}
