/*
 * Extends the song list with a load-more footer, shown at the last position when the track vector
 * ends with a null entry. The footer takes that null entry's slot, so the count is unchanged. The
 * footer view is kept in footerView so setFooterText can change its label later. Ids 111 and 222
 * mark footer and song rows, so a recycled footer is not rebound as a song.
 */
package com.caltatro.musictube.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.TrackSource;

import app.codec.DownloadListener;

public final class LoadMoreAdapter extends SongAdapter {
    View footerView;

    public LoadMoreAdapter(Context context, TrackSource tracks, DownloadListener listener) {
        super(tracks, listener);
    }

    /**
     * Does nothing before the first footer has been built, and any failure while setting the text
     * is swallowed.
     */
    public final void setFooterText(String displayText) {
        try {
            if (footerView != null) {
                TextView text = (TextView) footerView.findViewById(R.id.row_load_more_text);
                text.setText(displayText);
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public final View getView(int i, View v, ViewGroup vg) {
        LayoutInflater li = MainActivity.getInstance().getLayoutInflater();
        // With tracks [a, b, null], position 2 is the footer. A null in any other slot is passed
        // to SongAdapter, which leaves that row unbound.
        if (i == playlist.tracks.size() - 1 && playlist.tracks.lastElement() == null) {
            footerView = li.inflate(R.layout.row_load_more, null);
            footerView.setId(111);
            v = footerView;
        } else {
            boolean hasFooter = false;
            if (v != null && v.getId() == 111) {
                hasFooter = true;
            }

            View back = super.getView(i, hasFooter ? null : v, vg);
            back.setId(222);
            v = back;

        }

        return v;
    }
}
