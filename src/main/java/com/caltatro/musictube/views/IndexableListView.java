/*
 * Keeps its own fast-scroll flag and FastScroller instance. Enabling creates the scroller once,
 * and disabling hides it and drops it. While the scroller exists, drawing, touches, adapter
 * changes and size changes are passed on to it.
 */
package com.caltatro.musictube.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List view that draws and routes touches to an optional FastScroller overlay, in place of the
 * platform fast scroller.
 */
public class IndexableListView extends ListView {
    private boolean fastScrollEnabled = false;
    private FastScroller fastScroller = null;
    private GestureDetector gestureDetector = null;

    public IndexableListView(Context context) {
        super(context);

    }
    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    public boolean isFastScrollEnabled() {
        // Returns this class's own flag, not the platform's fast-scroll state.
        return fastScrollEnabled;
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        // super.setFastScrollEnabled is not called, so this flag never switches on the platform
        // scroller. Enabling twice keeps the existing instance.
        this.fastScrollEnabled = enabled;

        if (this.fastScrollEnabled) {
            if (this.fastScroller == null) {
                this.fastScroller = new FastScroller(this.getContext(), this);
            }
        } else {
            if (this.fastScroller != null) {
                this.fastScroller.hide();
                this.fastScroller = null;
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The overlay is drawn after the list, so it appears on top of the rows.
        super.draw(canvas);

        if (this.fastScroller != null) {
            this.fastScroller.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean taken = false;
        // The scroller sees each touch first; when it consumes the event, the list does not
        // scroll.
        if (this.fastScroller != null) {
            if(this.fastScroller.onTouch(event)) {
                taken = true;
            }
        }
        if (!taken) {
            // a fling shows the index scroller
            if (gestureDetector == null) {


                // The detector is created on the first touch the scroller does not take.
                gestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        fastScroller.show();
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }

                });
            }
            gestureDetector.onTouchEvent(event);
            // The result comes from the list's own handling; the detector's return value is
            // ignored.
            taken = super.onTouchEvent(event);
        }
        return taken;
    }

    /**
     * Because it intercepts from the first event, child row views receive no touch events, and
     * taps are handled by the list itself.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // intercept all events so that gestures reach onTouchEvent
        return true;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The adapter reaches the scroller only if the scroller exists at the time of this call.
        super.setAdapter(adapter);

        if (this.fastScroller != null) {
            this.fastScroller.setAdapter(adapter);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (this.fastScroller != null) {
            // New sizes are passed on so the overlay can lay itself out to the list's bounds.
            fastScroller.setSize(w, h);
        }
    }
}
