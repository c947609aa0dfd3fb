/*
 * Shows the tracks of a TrackSource in a list whose adapter depends on the source's searchType. A
 * centered "No Video" placeholder appears when the source is empty and emptyEnabled allows it. A
 * tap sets AppContext's play source and reports event 1230, or 1234 for a null row in a type 1
 * list; an idle scroll that ends on the last row reports 1002 to the listener. Event 1400 with
 * status 2 or 3 reloads the adapter on the UI thread. ContentContainer turns emptyEnabled off
 * while its spinner is shown.
 */
package com.caltatro.musictube.views;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.data.TrackSource;
import com.caltatro.musictube.download.DownloadManager;

import app.codec.DownloadListener;

public final class SongListView extends FrameLayout implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, DownloadListener {
    View emptyView;
    boolean emptyEnabled = true;
    ListView listView;
    TrackSource playlist;
    DownloadListener listener;

    public SongListView(Context context, TrackSource playlistToShow, DownloadListener events) {
        super(context);
        this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        listView = new ListView(context);
        listView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.playlist = playlistToShow;
        // Type 0 uses TopSongAdapter, 1 HistoryAdapter, 4 LoadMoreAdapter, any other
        // SongAdapter.
        if (this.playlist.searchType == 0) {
            TopSongAdapter adapter = new TopSongAdapter(context, playlistToShow, events);
            listView.setAdapter(adapter);
        } else if (this.playlist.searchType == 1) {
            HistoryAdapter adapter = new HistoryAdapter(context, playlistToShow, events);
            listView.setAdapter(adapter);
        } else if (this.playlist.searchType == 4) {
            LoadMoreAdapter adapter = new LoadMoreAdapter(context, playlistToShow, events);
            listView.setAdapter(adapter);
        } else {
            SongAdapter adapter = new SongAdapter(playlistToShow, events);
            listView.setAdapter(adapter);
        }

        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        addView(listView);
        // The placeholder is added here without checking emptyEnabled, which is always true during
        // construction.
        if (this.playlist.tracks.size() == 0) {
            showEmptyView();
            addView(emptyView);
        }

        this.listener = events;
    }

    private void showEmptyView()
    {
        if (emptyView == null) {
            TextView tv = new TextView(getContext());
            tv.setText("No Video");
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(16);
            tv.setGravity(Gravity.CENTER);
            emptyView = tv;
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> listview, View view, int position, long id) {
        try {
            // For type 1, t.index is one less than the row id; for example, row id 3 gives 2.
            // Other types use the row id unchanged. Any failure in this method is swallowed.
            int index = (int) id;
            Track t = (Track) listView.getAdapter().getItem(index);
            if (t != null) {
                AppContext.getInstance().setPlaySource(playlist.tracks, playlist, playlist.searchType == 1);
                if (playlist.searchType == 1) {
                    t.index = index - 1;
                } else {
                    t.index = index;
                }
                listener.onEvent(this, 1230, index, t);
            } else if (playlist.searchType == 1) {
                listener.onEvent(this, 1234, 0, null);
            }
        } catch (Throwable t) {

        }
    }

    @Override
    public final void onEvent(Object sender, int eventCode, final int status, Object data) {
        if (eventCode == 1400) {
            // Other statuses and event codes are ignored.
            if (status == 2 || status == 3) {
                try {
                    MainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                listView.getAdapter();
                                reloadAdapter();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                } catch (Throwable ex) {

                }
            }
        }
    }

    @Override
    public final void onScroll(AbsListView view, int i, int i2, int i3) {

    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Only an idle list whose last visible row is the adapter's final row reports 1002.
            // For example, with 20 rows, that means last visible position 19.
            if (listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1) {
                listener.onEvent(listView, 1002, 0, null);
            }
        }
    }

    public final void invalidateRows() {
        if (listView != null) {
            listView.invalidateViews();
        }
    }

    /**
     * Refreshes the rows, then checks the placeholder against the current track count.
     */
    public final void reloadAdapter() {
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * Removing first keeps the placeholder attached at most once. It is added back only when
     * emptyEnabled is set and the track list is empty.
     */
    private void updateEmptyView()
    {
        if (emptyView != null) {
            removeView(emptyView);
        }

        if (emptyEnabled) {
            if (playlist.tracks.size() == 0) {
                showEmptyView();
                addView(emptyView);
            }
        }
    }
    /**
     * ContentContainer passes false while its spinner shows and true when it hides the spinner.
     */
    public final void setEmptyEnabled(boolean enabled)
    {
        emptyEnabled = enabled;
        updateEmptyView();
    }

    @Override
    protected final void finalize() throws Throwable {
        Log.e("-", "ListViewSong RELEASED");
        if (listView != null) {
            listView = null;
        }
        super.finalize();
    }

    @Override
    protected final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            ListAdapter adapter = listView.getAdapter();
            if (MainActivity.getInstance().shouldShowInterstitial() &&
                    adapter instanceof DownloadManager.EntryListener) {
                DownloadManager.EntryListener progressListener = (DownloadManager.EntryListener)adapter;
                AppContext.getInstance().downloadManager.setListener(progressListener);
            }

            // A non-empty list turns the placeholder off each time the view is shown; an empty one
            // keeps the current setting.
            if (playlist.tracks.size() > 0) {
                setEmptyEnabled(false);
            }
            listView.invalidateViews();
        }
    }
}
