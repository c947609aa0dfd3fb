/*
 * Shows a song list with a clear-history row at position 0 above the tracks, so each list position
 * is one more than its track index. Id 111 marks the header and 222 marks song rows. The marks
 * keep a recycled header from being handed to SongAdapter for reuse as a song row.
 */
package com.caltatro.musictube.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.TrackSource;

import app.codec.DownloadListener;

public final class HistoryAdapter extends SongAdapter {
    public HistoryAdapter(Context context, TrackSource tracks, DownloadListener listener) {
        super(tracks, listener);
        compact = true;
    }

    @Override
    public final View getView(int i, View v, ViewGroup vg) {
        // The header is inflated anew on every call rather than recycled.
        if (i == 0) {
            LayoutInflater li = MainActivity.getInstance().getLayoutInflater();
            v = li.inflate(R.layout.row_clear_history, null);
            v.setId(111);
        } else {
            boolean hasHeader = false;
            if (v != null && v.getId() == 111) {
                hasHeader = true;
            }

            // super.getView calls the overridden getItem, so position i binds track i-1, while row
            // coloring still follows i.
            View next = super.getView(i, hasHeader ? null : v, vg);
            next.setId(222);
            v = next;
        }

        return v;
    }

    @Override
    public final int getCount() {
        // An empty history shows no header at all; 3 tracks give 4 rows.
        return (playlist.tracks.size() == 0) ? 0 : playlist.tracks.size() + 1;
    }

    @Override
    public final Object getItem(int i) {
        int index = i - 1;
        // Position 0, the header, and positions past the end yield null.
        return (index >= 0 && index < playlist.tracks.size()) ? playlist.tracks.elementAt(index)
                : null;
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }
}
