/*
 * Lists the tracks of one TrackSource through a SongAdapter and lays a centered "No Video" text
 * over the list whenever the source has no tracks. A tap sets the source's whole track list as
 * AppContext's play source, then reports event 1230 with the row index and track. Each time the
 * view becomes visible it may register its adapter with the download manager, then redraws its
 * rows.
 */
package com.caltatro.musictube.views;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.data.TrackSource;
import com.caltatro.musictube.download.DownloadManager;

import app.codec.DownloadListener;

/**
 * Shows the tracks of one playlist and forwards every event except 1401 and 1402 to the given
 * listener.
 */
public final class PlaylistContentView extends FrameLayout implements AdapterView.OnItemClickListener, DownloadListener {
    View emptyView;
    DownloadListener listener;
    TrackSource playlist;
    ListView listView;

    public PlaylistContentView(Activity context, TrackSource playlist, DownloadListener listener) {
        super(context);
        this.listener = listener;
        this.playlist = playlist;
        listView = new ListView(context);
        // This view is passed as the adapter's listener, so the adapter's events arrive at onEvent
        // below.
        SongAdapter adapter = new SongAdapter(playlist, this);
        listView.setAdapter(adapter);
        addView(listView);
        if (playlist.tracks.size() == 0) {
            showEmptyView();
            addView(emptyView);
        }

        listView.setOnItemClickListener(this);
    }

    /**
     * Builds the placeholder once and reuses it; callers attach it to the layout themselves.
     */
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
        // The row id serves as the adapter position, and it is written into the track's index
        // field before the track is passed on.
        int index = (int)id;
        Track t = (Track) listView.getAdapter().getItem(index);
        if (t != null) {
            t.index = index;
            AppContext.getInstance().setPlaySource(playlist.tracks, playlist, false);
            listener.onEvent(this, 1230, index, t);
        }
    }

    @Override
    public final void onEvent(Object sender, int eventCode, int status, Object data) {
        if (eventCode == 1401 || eventCode == 1402) {
            refresh();
        } else {
            listener.onEvent(sender, eventCode, status, data);
        }
    }

    /**
     * Removing the placeholder before the conditional add keeps at most one copy attached,
     * whatever the previous state was.
     */
    public final void refresh() {
        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
        adapter.notifyDataSetChanged();
        if (emptyView != null) {
            removeView(emptyView);
        }

        if (playlist.tracks.size() == 0) {
            showEmptyView();
            addView(emptyView);
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        Log.e("-", "ListViewPlaylistContent RELEASED");
        super.finalize();
    }

    /**
     * Releases the adapter's resources; a failed cast or call is silently ignored.
     */
    public final void release() {
        SongAdapter adapter;
        try {
            adapter = (SongAdapter) listView.getAdapter();
            adapter.release();
        } catch (Throwable ex) {}
    }

    @Override
    protected final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only on becoming visible: if shouldShowInterstitial holds and the adapter is a
        // DownloadManager.EntryListener, the adapter becomes the download manager's listener.
        // invalidateViews then rebuilds every visible row.
        if (visibility == View.VISIBLE) {
            SongAdapter adapter = (SongAdapter)listView.getAdapter();
            if (MainActivity.getInstance().shouldShowInterstitial() &&
                adapter instanceof DownloadManager.EntryListener) {
                AppContext.getInstance().downloadManager.setListener((DownloadManager.EntryListener)adapter);
            }
            listView.invalidateViews();
        }
    }
}
