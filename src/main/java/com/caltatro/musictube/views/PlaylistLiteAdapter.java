/*
 * Lists playlists by name with their track counts. When the vector is empty, getCount still
 * reports one row and getItem returns null for it. getView then fills that row with a hint text
 * instead of a playlist.
 */
package com.caltatro.musictube.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.TrackSource;

import app.codec.Logger;

import java.util.Vector;

public final class PlaylistLiteAdapter extends BaseAdapter {

    Vector<TrackSource> playlists;
    Context myContext;

    public PlaylistLiteAdapter(Context c, Vector<TrackSource> playlists) {
        myContext = c;
        this.playlists = playlists;
    }

    @Override
    public final View getView(int i, View v, ViewGroup vg) {

        if (v == null) {
            v = MainActivity.getInstance().getLayoutInflater()
                    .inflate(R.layout.row_add_playlist_dlg, null);
        }

        TrackSource aPlaylist = (TrackSource) getItem(i);
        if (aPlaylist != null) {

            TextView displayName = (TextView) v.findViewById(R.id.row_playlist_lite_name);
            // The label is the name followed by the count in parentheses, so a playlist named Rock
            // with 12 tracks shows "Rock (12)".
            displayName.setText(aPlaylist.sourceName + " (" + aPlaylist.tracks.size() + ")");

        } else {
            // Reached only for the hint row of an empty vector, since every other position in
            // range yields a playlist.
            TextView displayName = (TextView) v.findViewById(R.id.row_playlist_lite_name);
            displayName.setTypeface(null, Typeface.NORMAL);
            displayName.setText("You have only 1 Playlist, please create more.");
        }

        return v;
    }

    @Override
    public final int getCount() {
        Logger.log("****the playlist has: " + playlists.size() + " albums");
        // an empty list still shows one row with a hint
        return playlists.size() == 0 ? 1 : playlists.size();
    }

    @Override
    public final Object getItem(int i) {
        // Position 0 of an empty vector yields null, which getView treats as the hint row.
        return i >= 0 && i < playlists.size() ? playlists.elementAt(i) : null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }
}
