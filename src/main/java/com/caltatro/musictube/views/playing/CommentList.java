/*
 * A full-size list of comment entries, drawn by a CommentAdapter built from the given Vector. It
 * reports item taps and reaching the end of the list to the listener as coded events. The owner
 * calls refreshComments after the comments change so the rows are redrawn.
 */
package com.caltatro.musictube.views.playing;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import app.codec.DownloadListener;
import com.google.gdata.data.youtube.CommentEntry;

import java.util.Vector;

public final class CommentList extends ListView implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    DownloadListener listener;
    Vector<CommentEntry> comments;

    public CommentList(Context context, Vector<CommentEntry> comments, DownloadListener listener) {
        super(context);

        this.listener = listener;
        this.comments = comments;

        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.setAdapter(new CommentAdapter(comments));
        this.setOnItemClickListener(this);
        this.setOnScrollListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        Adapter ada = this.getAdapter();
        // The row id, not the position, is used as the adapter index.
        CommentEntry entry = (CommentEntry) ada.getItem((int) id);
        if (entry == null) {
            this.listener.onEvent(this, 1232, 0, entry);
        }
    }

    /**
     * Asks the adapter to redraw; nothing is redrawn until this is called after the comments
     * change.
     */
    public final void refreshComments() {
        ((BaseAdapter) this.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Nothing to do
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // Fires once scrolling comes to rest with the last row on screen; with 20 items, last
            // visible position 19 equals 20 - 1. With an empty adapter both sides are -1, so this
            // also fires.
            if (this.getLastVisiblePosition() == this.getAdapter().getCount() - 1) {
                this.listener.onEvent(this, 1002, 0, null);
            }
        }

    }
}
