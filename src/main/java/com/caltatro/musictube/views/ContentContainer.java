/*
 * A full-screen white FrameLayout that holds one content view at a time and puts optional overlays
 * above it: a LoadingView spinner and an inflated "no result" text row. While the spinner shows,
 * showProgress and hideProgress also switch off and on the empty placeholder of a SongListView
 * content, so the two never appear together. hideProgress and showNoResult send their view changes
 * through MainActivity's UI thread, so loaders on other threads may call them. setContent,
 * showProgress and relayoutContent change the view tree directly and must run on the UI thread.
 */
package com.caltatro.musictube.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;

public class ContentContainer extends FrameLayout {
    LoadingView progress;
    View content;
    View noResultView;

    /**
     * content may be null, and then the container starts empty until setContent is called.
     */
    public ContentContainer(Context context, View content) {
        super(context);
        this.setId(2003);
        this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.setBackgroundColor(Color.WHITE);
        if (content != null) {
            setContent(content);
        }
    }

    /**
     * A GenreListView is told to release its adapter images before it is detached. Any failure is
     * printed and swallowed, so the container can be left only partly cleared.
     */
    public final void clearContent() {
        try {
            if (content instanceof GenreListView) {
                ((GenreListView) content).release();
            }
            removeView(content);
            content = null;
            hideProgress();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The previous content view is not removed here, so call clearContent first or the old view
     * stays as a child under the new one.
     */
    public final void setContent(View view) {
        content = view;
        addView(view);
    }

    /**
     * The spinner is created lazily once, so repeated calls add only one LoadingView. It is added
     * after content and so draws above it.
     */
    public final void showProgress() {
        if (progress == null) {
            progress = new LoadingView(getContext());
            addView(progress);
        }

        if (content instanceof  SongListView) {
            ((SongListView)content).setEmptyEnabled(false);
        }
    }

    public final void hideProgress() {
        // On the UI thread the overlay is removed at once. Otherwise the same steps run through
        // runOnUiThread, since views may only be changed on the thread that created them.
        if (MainActivity.getInstance().isUiThread(Thread.currentThread())) {
            try {
                if (progress != null) {
                    removeView(progress);
                }
                progress = null;
                if (content instanceof  SongListView) {
                    ((SongListView)content).setEmptyEnabled(true);
                }
            } catch (Throwable x) {
            }
        } else {
            MainActivity.getInstance().runOnUiThread( new Runnable() {
                @Override
                public final void run() {
                    try {
                        if (progress != null) {
                            removeView(progress);
                        }
                        progress = null;
                        if (content instanceof  SongListView) {
                            ((SongListView)content).setEmptyEnabled(true);
                        }
                    } catch (Throwable x) {}
                }
            });
        }
    }

    public boolean isRefreshable() { return false; }

    public interface ResultCallback {
        void accept(Object result);
    }

    /**
     * Detaching and re-adding content makes it the last child, so it would cover the spinner.
     * Bringing progress to the front restores the overlay order.
     */
    public void relayoutContent() {
        if (content != null) {
            removeView(content);
            setContent(content);

            if (progress != null) {
                bringChildToFront(progress);
            }
        }
    }

    public final void clearNoResult() {
        if (noResultView != null) {
            removeView(noResultView);
            noResultView = null;
        }
    }

    /**
     * When show is false, any current message is simply removed. When it is true, the message is
     * replaced by a fresh row_no_result TextView showing text. From a background thread the change
     * takes effect later, not before this call returns.
     */
    public final void showNoResult(final boolean show, final String text) {
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    if (noResultView != null) {
                        removeView(noResultView);
                        noResultView = null;
                    }

                    if (show) {
                        TextView tv = (TextView) MainActivity.getInstance().getLayoutInflater().inflate(R.layout.row_no_result, null);
                        tv.setText(text);
                        noResultView = tv;
                        addView(tv);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
