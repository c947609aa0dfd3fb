/*
 * Plays a track's audio from a service through a MediaPlayer, and installs itself as
 * PlayingVideoView's player controller while it runs. A start intent carrying a url goes straight
 * to prepareMediaPlayer. Without one, the current song goes through playVideo, which uses a
 * downloaded file or a VideoLoader fetch to obtain a source. prepareMediaPlayer replaces the
 * player, seeks to the remembered position once prepared and hooks completion to onTrackCompleted,
 * which replays or advances the queue. Errors either call stopPlayback, which releases the player,
 * clears the controller and stops the service, or call retryPlayback, which searches by title and
 * plays a match.
 */
package com.caltatro.musictube.views.playing;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.webkit.CookieManager;

import app.codec.Logger;
import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.data.YouTubeLoader;
import com.caltatro.musictube.download.DownloadManager;
import com.google.gdata.data.youtube.VideoEntry;

import java.util.Vector;

/**
 * Background playback service that streams a track URL through a MediaPlayer and also serves as
 * the PlayingVideoView player controller while it runs.
 */
public class ServicePlayingBackground extends Service implements PlayerCallbacks {

    /**
     * This is the source read by the next prepareMediaPlayer call: either a stream URL or a local
     * file path.
     */
    String url;
    /**
     * Holds a position in seconds. onPrepared seeks to it and then resets it to 0, while
     * stopPlayback and getPosition refresh it from the player.
     */
    int position;

    MediaPlayer mediaPlayer;
    VideoLoader videoLoader;

    /**
     * Set to true as soon as a track is requested, before the player is prepared. hasMedia reports
     * this flag.
     */
    boolean playing = false;
    boolean paused = false;

    /**
     * Starts the background playback service at the given position (in seconds)
     */
    public static boolean startPlaybackAt(int seekPos) {
        // No url extra is added here, so onStartCommand takes the branch that resolves
        // AppContext's current song.
        Intent intentSer = new Intent(MainActivity.getInstance(), ServicePlayingBackground.class);
        intentSer.putExtra("position", seekPos);
        MainActivity.getInstance().startService(intentSer);
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        url = intent.getStringExtra("url");
        position = intent.getIntExtra("position", 0);
        
        // From here on PlayingVideoView sends its controls to this service. stopPlayback sets the
        // controller back to null.
        PlayingVideoView.instance.playerController = this;

        Logger.log("----NOW SERVICE:url=" + url);
        Logger.log("----NOW SERVICE:pos=" + position);

        if (url != null) {
            prepareMediaPlayer();
        } else {
            Track track = AppContext.getInstance().getCurrentSong();
            if (track != null) {
                playVideo(track);
            }
        }

        // The system is not asked to recreate the service if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops and releases the player, then drops the reference so the next prepare starts from a
     * new instance. Errors are only printed.
     */
    private void releasePlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    final void stopPlayback() {
        // The position is saved in whole seconds, so for example 95500 ms becomes 95.
        position = 0;
        try {
            if (mediaPlayer != null) {
                position = mediaPlayer.getCurrentPosition() / 1000;
            }
            releasePlayer();
            PlayingVideoView.instance.playerController = null;
            stopSelf();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            onTrackCompleted();
        }
    };

    /**
     * Called if the current song has ended.
     */
    final void onTrackCompleted() {
        playing = false;
        // With repeat mode 1 the same player is started again after completion, and no new source
        // is loaded.
        if (AppContext.getInstance().repeatMode == 1) {
            playing = true;
            mediaPlayer.start();
        } else {
            // If advanceSong yields no track, the player is released and the service stops itself.
            Track nextVideo = AppContext.getInstance().advanceSong(true);

            if (nextVideo == null) {
                releasePlayer();
                stopPlayback();
            } else {
                playVideo(nextVideo);
            }
        }

        // The activity is notified in every branch, after the player state has changed.
        MainActivity mainActivity = MainActivity.getInstance();
        mainActivity.notifyNewSong();
    }

    /**
     * Plays a video given as Track object.
     */
    private void playVideo(Track track) {
        try {
            // The old player is only stopped here. Releasing it is left to prepareMediaPlayer.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                playing = false;
                MainActivity.getInstance().notifyNewSong();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }


        playing = true;
        paused = false;

        AppContext.getInstance().setCurrentSong(null);
        AppContext.getInstance().setCurrentSong(track);

        boolean launched = false;

        // When isInterstitialDue returns true and DownloadManager has a path for the track, that
        // local file is played and nothing is fetched. Otherwise the VideoLoader path below is
        // taken.
        if (MainActivity.getInstance().isInterstitialDue()) {
            String filePath = DownloadManager.getVideoPath(track);
            if (filePath != null) {
                url = filePath;
                prepareMediaPlayer();
                launched = true;
            }
        }

        if (!launched) {
            videoLoader = new VideoLoader(new PlaybackListener() {

                @Override
                public boolean isActive() {
                    return false;
                }

                @Override
                public void onResult(Track track, VideoEntry entry, String url) {
                }

                @Override
                public void onPlayReady(Track track) {
                    // The first keyword of the loaded track is used as the stream URL. A null
                    // track or empty keywords stop playback.
                    if (track != null && track.keywords.size() > 0) {
                        url = track.keywords.firstElement();
                        prepareMediaPlayer();
                    } else {
                        stopPlayback();
                    }
                }

                @Override
                public void onError(int error) {
                    // Error code 12 leads to a title search. Every other code ends playback.
                    if (error == 12) {
                        retryPlayback();
                    } else {
                        stopPlayback();
                    }
                }

                @Override
                public void onScript(String script) {
                    // A script result is not handled here and ends playback.
                    stopPlayback();
                }
            });
            videoLoader.startFetch(track);
        }
    }

    final void prepareMediaPlayer() {
        try {
            // Setting the flag before preparing makes hasMedia true while the stream is still
            // buffering.
            playing = true;

            // A fresh player is made for every source. The previous one is released here.
            releasePlayer();
            MediaPlayer newMediaPlayer = new MediaPlayer();
            newMediaPlayer.setDisplay(null);
            newMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // This check is not exclusive, so a dead server also falls into the branch for it
                    // below. A second stopPlayback then finds no player.
                    if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                        stopPlayback();
                    }

                    boolean handled = true;

                    // For an IO error, a retry runs only when nothing is currently playing.
                    // Returning false makes MediaPlayer call its completion listener, and that
                    // listener is attached only after preparation finishes.
                    if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_IO) {
                        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                            retryPlayback();
                        }
                        handled = false;
                    } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                        stopPlayback();
                    } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                        stopPlayback();
                    }
                    return handled;
                }
            });
            newMediaPlayer.setDataSource(url);
            // Preparing is asynchronous, so playback starts in onPrepared. Assigning mediaPlayer
            // right after lets getPosition and togglePlay reach the new player while it is still
            // preparing.
            newMediaPlayer.prepareAsync();
            mediaPlayer = newMediaPlayer;
            newMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    Logger.log("----NOW SERVICE:onPrepared");
                    if (position > 0) {
                        Logger.log("----NOW SERVICE:seek to:" + position);
                        // A stored position of 95 seconds seeks to 95000 ms. Resetting it
                        // afterwards means the next source starts from the beginning.
                        mediaPlayer.seekTo(position * 1000);
                    }
                    position = 0;
                    mediaPlayer.start();
                    mediaPlayer.setOnCompletionListener(completionListener);
                    MainActivity.getInstance().notifyNewSong();
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Searches for the current song's title again and plays the best match
     */
    final void retryPlayback() {
        try {
            // Cookies are cleared before the new search is sent.
            CookieManager.getInstance().removeAllCookie();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // This reads the title of AppContext's current song, so a current song must be set before
        // a retry.
        final String videoTitle = AppContext.getInstance().getCurrentSong().title;
        YouTubeLoader request = new YouTubeLoader(new YouTubeLoader.Callback() {

            @Override
            public void onResult(Object arg0, int totalCount, Object data) {
                Vector<Track> listOfFound = (Vector<Track>) data;
                // The result data is cast to a vector of tracks before it is handed on.
                playBestMatch(totalCount, listOfFound);
            }

            @Override
            public void onError(Object arg0, String msg) {
                // An error is treated like an empty result, so nothing new is played.
                playBestMatch(0, null);
            }
        });

        request.searchVideos(videoTitle, null, null, null, null);
    }

    final void playBestMatch(int count, Vector<Track> listOfFound) {
        // With no results nothing is played, and playback is not stopped here.
        if (listOfFound == null || count == 0) {
            // no results to play
        } else {
            // Sort by rating, highest first
            for (int i = 0; i < listOfFound.size() - 1; i++) {
                // This is a selection sort: each pass finds the highest rating from i onward and
                // swaps it into place i, with ties keeping the earlier track. For example, ratings
                // 3,5,4 become 5,3,4 and then 5,4,3.
                Track highest = listOfFound.elementAt(i);
                int highestIndex = i;
                for (int j = i; j < listOfFound.size(); j++) {
                    Track curItem = listOfFound.elementAt(j);
                    if (highest.rating < curItem.rating) {
                        highest = curItem;
                        highestIndex = j;
                    }
                }

                // Swap if found higher rating 
                if (i != highestIndex) {
                    Track temp = listOfFound.elementAt(i);
                    listOfFound.set(i, highest);
                    listOfFound.set(highestIndex, temp);
                }
            }

            Track trackToPlay = null;
            // Picks the highest-rated track with a non-null composer that lacks the fixed marker,
            // and a title containing "lyric" but not "parody". If no track qualifies, nothing is
            // played.
            for (int i = 0; i < listOfFound.size(); i++) {
                Track curTrack = listOfFound.elementAt(i);
                if (curTrack.composer != null && !curTrack.composer.toUpperCase().contains("VEVO")) {
                    if (curTrack.title != null) {
                        String label = curTrack.title.toLowerCase();
                        if (!label.contains("parody") && label.contains("lyric")) {
                            trackToPlay = curTrack;
                            break;
                        }
                    }
                }
            }

            if (trackToPlay != null) {
                playVideo(trackToPlay);
            }
        }
    }

    /*
     * PLAYER INTERFACE 
     */
    @Override
    public final boolean hasMedia() {
        return playing;
    }

    @Override
    public final boolean isPaused() {
        return paused;
    }

    @Override
    public final int getPosition() {
        // The position is refreshed from the live player while one exists. After release the last
        // saved value is returned.
        if (mediaPlayer != null)
            position = mediaPlayer.getCurrentPosition() / 1000;
        return position;
    }

    @Override
    public final void release() {
        stopPlayback();
    }

    @Override
    public final void previous() {
        // If advanceSong returns null, the current playback is left as it is.
        Track nextVideo = AppContext.getInstance().advanceSong(false, true);
        if (nextVideo != null) {
            playVideo(nextVideo);
        }
    }

    @Override
    public final void next() {
        Track nextVideo = AppContext.getInstance().advanceSong(true, true);
        if (nextVideo != null) {
            playVideo(nextVideo);
        }
    }

    @Override
    public final void togglePlay() {
        // paused button
        if (mediaPlayer != null && playing) {
            // Only acts when a player exists and the playing flag is set, and the paused flag is
            // flipped to match the call made.
            if (paused) {
                mediaPlayer.start();
                paused = false;
            } else {
                mediaPlayer.pause();
                paused = true;
            }
        }
    }
}
