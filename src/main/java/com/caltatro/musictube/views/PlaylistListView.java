/*
 * Lists the saved playlists from AppContext through a PlaylistAdapter and shows a centered "No
 * Playlist" text when there are none. Row id 0 opens the new-playlist dialog, and every other row
 * maps back to a playlist index and starts playback through the root view. Event 1401 refreshes
 * the list and the placeholder, reading the playlist count from AppContext again each time.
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
import com.caltatro.musictube.data.TrackSource;

import java.util.Vector;

import app.codec.DownloadListener;

public final class PlaylistListView extends FrameLayout implements AdapterView.OnItemClickListener, DownloadListener {
    ListView listView;
    View emptyView;

    public PlaylistListView(Activity context) {
        super(context);
        listView = new ListView(context);
        AppContext ctx = AppContext.getInstance();
        Vector<TrackSource> playlists = ctx.getPlaylists();
        // This view is the adapter's listener, so events from the adapter arrive at onEvent.
        PlaylistAdapter adapter = new PlaylistAdapter(context,playlists,this);
        listView.setAdapter(adapter);
        addView(listView);
        if (playlists.size() == 0) {
            showEmptyView();
            addView(emptyView);
        }

        listView.setOnItemClickListener(this);
    }

    private void showEmptyView()
    {
        if (emptyView == null) {
            TextView tv = new TextView(getContext());
            tv.setText("No Playlist");
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(16);
            tv.setGravity(Gravity.CENTER);
            emptyView = tv;
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> listview, View view, int position, long id) {
        int index = (int)id;
        // Row id 0 is the create-playlist entry, and the dialog gets this view as its listener.
        if (index == 0) {
            AppContext.getInstance().showNewPlaylistDialog(getContext(), this);
        } else {
            // Example: row id 3 becomes index 2 while no ad session is active, and stays 3 while
            // one is. The result is then checked against the playlist count.
            --index;
            if (MainActivity.getInstance().isAdSessionActive()) {
                ++index;
            }

            AppContext ctx = AppContext.getInstance();
            Vector<TrackSource> playlists = ctx.getPlaylists();
            if (index < playlists.size()) {
                TrackSource playlist = playlists.elementAt(index);

                MainActivity.getInstance().rootView.playPlaylist(playlist);
            }
        }
    }

    @Override
    public final void onEvent(Object sender, int eventCode, int status, Object data) {
        if (eventCode == 1401) {
            refresh();

            // Calling showEmptyView first makes sure emptyView exists before the remove and the
            // conditional add. Both this block and the task that refresh queues remove before
            // adding, so the placeholder is attached at most once.
            showEmptyView();
            removeView(emptyView);
            AppContext ctx = AppContext.getInstance();
            if (ctx.getPlaylists().size() == 0) {
                addView(emptyView);
            }
        }
    }

    /**
     * notifyDataSetChanged runs on the calling thread, and only the placeholder update goes
     * through the UI thread. That update does nothing until the placeholder has been created.
     */
    public final void refresh() {
        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
        adapter.notifyDataSetChanged();

        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (emptyView != null) {
                    removeView(emptyView);
                    AppContext ctx = AppContext.getInstance();
                    if (ctx.getPlaylists().size() == 0) {
                        addView(emptyView);
                    }
                }
            }
        });
    }

    @Override
    protected final void finalize() throws Throwable {
        Log.e("-", "ListViewPlaylist RELEASED");
        if (listView != null) {
            listView = null;
        }
        super.finalize();
    }

    /**
     * Stops any loading the adapter has in progress; errors from that call are ignored.
     */
    public final void release() {
        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
        try {
            adapter.cancelLoading();
        } catch (Throwable ex) {}
    }
}
