/*
 * Shows a video list for the current song: either its related-videos feed or the uploader's
 * uploads feed, depending on relatedMode. refresh builds a SearchListView for the chosen feed URL.
 * When the song has no VideoEntry yet, refresh first loads video info and refreshes again once the
 * entry is set. The list reports to the listener given at construction, and onEvent forwards to
 * that same listener unchanged.
 */
package com.caltatro.musictube.views.playing;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.codec.DownloadListener;
import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.data.YouTubeLoader;
import com.caltatro.musictube.views.SearchListView;
import com.google.gdata.data.Link;
import com.google.gdata.data.youtube.VideoEntry;

public final class RelatedTab extends FrameLayout implements DownloadListener,
        Refreshable {

    String feedUrl = null;
    boolean loaded = false;
    boolean relatedMode = true;
    Track currentTrack;
    DownloadListener listener;

    /**
     * List for currentTrack; it is null after a reset and while the video entry is still being
     * loaded.
     */
    SearchListView relatedView;

    public RelatedTab(Context context, DownloadListener listener,
            boolean relatedMode) {
        super(context);
        setBackgroundColor(0xffffffff);
        this.listener = listener;
        Track song = AppContext.getInstance().getCurrentSong();
        this.relatedMode = relatedMode;
        // refresh dereferences the song, so it is called only when a current song exists.
        if (song != null)
            refresh();
    }

    protected final void onVisibilityChanged(View view, int visibility) {
        if (visibility == View.VISIBLE && AppContext.getInstance().getCurrentSong() != null)
            refresh();
    }

    public final void onEvent(Object source, int result, int cmd,
            Object data) {
        this.listener.onEvent(source, result, cmd, data);
    }

    /**
     * For example, the same track with an empty list that is still loading is kept, while the same
     * track with an empty list that has finished loading is rebuilt with a new SearchListView.
     */
    public final void refresh() {
        Track song = AppContext.getInstance().getCurrentSong();
        // rebuild unless the same track's list already has results or is still loading
        if (((this.currentTrack != song) || (this.relatedView == null) || (this.relatedView
                .getResults().size() <= 0))
                && ((this.currentTrack != song) || (this.relatedView == null) || (!this.relatedView
                        .isLoading()))) {
            this.currentTrack = song;
            // Cleared before the possible early return, so the next refresh passes the check above
            // and rebuilds.
            this.relatedView = null;
            this.removeAllViews();

            String url = null;
            // This assumes the current song is non-null; the constructor and onVisibilityChanged
            // check for that.
            VideoEntry videoEntry = song.videoEntry;
            if (videoEntry == null) {
                final Track pendingSong = AppContext.getInstance().getCurrentSong();
                if (pendingSong != null)
                    new YouTubeLoader(new YouTubeLoader.Callback() {
                        public final void onResult(Object source,
                                int code, Object result) {
                            // Refreshes only if the loader actually filled in videoEntry;
                            // otherwise the page stays empty until the next visibility change.
                            if (pendingSong.videoEntry != null)
                                MainActivity.getInstance().runOnUiThread(
                                        new Runnable() {
                                            public final void run() {
                                                try {
                                                    RelatedTab.this.refresh();
                                                    return;
                                                } catch (Throwable throwable) {
                                                    throwable.printStackTrace();
                                                }
                                            }
                                        });
                        }

                        public final void onError(Object source,
                                String message) {
                            // An error only shows a toast, and the page stays empty.
                            MainActivity.getInstance().showToast("Network error.");
                        }
                    }).loadVideoInfo(pendingSong.trackId, pendingSong);

                return;
            } else {

                if (this.relatedMode) {
                    Link link = videoEntry.getRelatedVideosLink();
                    url = link.getHref();
                } else {
                    String uploader = videoEntry.getMediaGroup()
                            .getUploader();
                    // The uploader name is inserted between the users and uploads path segments of
                    // the feed address.
                    url = "http://gdata.youtube.com/feeds/api/users/"
                            + uploader + "/uploads/";
                }

                // The list is given the outer listener, not this tab, so its events go straight to
                // that listener.
                this.relatedView = new SearchListView(MainActivity.getInstance(),
                        url, this.listener);
                addView(this.relatedView);
            }
        }
    }
}
