/*
 * Turns a vector of comment entries into list rows, where a null last element stands for a "load
 * more" row instead of a comment. getView builds that row anew and keeps it in loadMoreView, so
 * setLoadMoreText can later change its label. Every other row shows the first author's name, the
 * publish time and the plain text of its comment.
 */
package com.caltatro.musictube.views.playing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.imageloader.ImageLoader;
import com.google.gdata.data.Person;
import com.google.gdata.data.youtube.CommentEntry;

import java.util.Vector;

public final class CommentAdapter extends BaseAdapter {

    /**
     * The vector given to the constructor is held as is, so getCount and getView read whatever it
     * contains at the moment the list asks.
     */
    Vector<CommentEntry> comments;
    View loadMoreView;
    ImageLoader commentHelper = new ImageLoader();

    public CommentAdapter(Vector<CommentEntry> data) {
        comments = data;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();
        View view = convertView;
        // Only a null at the last position becomes the load-more row. A null anywhere else still
        // gets a comment layout, and getItem then returns null, so the fill step below is skipped.
        if (position == comments.size() - 1 && comments.lastElement() == null) {
            // This row is inflated fresh each time rather than recycled, and the field is
            // overwritten, so setLoadMoreText only reaches the most recently built one.
            loadMoreView = inflater.inflate(R.layout.row_load_more, null);
            // The id marks this row so that a recycled view can be recognised by the check below.
            loadMoreView.setId(111);
            view = loadMoreView;
        } else {
            // a recycled "load more" row can't be reused for a comment
            if (view != null && view.getId() == 111) view = null;
            if (view == null) {
                view = inflater.inflate(R.layout.row_comment, null);
            }

            CommentEntry comment = (CommentEntry) getItem(position);
            if (comment != null) {
                try {
                    TextView commentUserView = (TextView) view.findViewById(R.id.comment_user);

                    // The loop stops after the first author, so only one name is shown. With no
                    // authors the name field is not set.
                    for (Person person : comment.getAuthors()) {
                        commentUserView.setText(person.getName());
                        break;
                    }

                    ((TextView) view.findViewById(R.id.comment_time)).setText(comment.getPublished().toString());
                    ((TextView) view.findViewById(R.id.comment_content)).setText(comment.getPlainTextContent());
                } catch (Throwable t) {
                    // Any failure while filling the row leaves it partly filled and only prints
                    // the stack trace.
                    t.printStackTrace();
                }
            }
        }
        return view;
    }

    @Override
    public final int getCount() {
        return comments.size();
    }

    @Override
    public final Object getItem(int index) {
        Object item = null;
        // An index outside the vector yields null instead of throwing.
        if (index >= 0 && index < comments.size()) {
            item = comments.elementAt(index);
        }
        return item;
    }

    @Override
    public final long getItemId(int index) {
        // The position doubles as the id, so ids follow positions and not the comments themselves.
        return index;
    }

    public final void setLoadMoreText(String text) {
        try {
            // Does nothing until getView has built the load-more row at least once, and any
            // exception is swallowed.
            if (loadMoreView != null) {
                TextView textView = (TextView) loadMoreView.findViewById(R.id.row_load_more_text);
                textView.setText(text);
            }
        } catch (Throwable t) {
        }
    }
}
