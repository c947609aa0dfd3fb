/*
 * A FrameLayout that reports each size change to one optional listener after the framework has
 * applied the new size.
 */
package com.caltatro.musictube.views.playing;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VideoFrameLayout extends FrameLayout {

    public interface SizeChangeListener {

        public void onFrameSizeChanged(int width, int height);
    }

    public VideoFrameLayout(Context context) {
        super(context);
    }

    public VideoFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Only one listener is held, so setting another replaces the previous one, and null turns
     * reporting off.
     */
    SizeChangeListener sizeListener = null;
    public final void setSizeListener(SizeChangeListener listener) {
        sizeListener = listener;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // super runs first, so the view already has its new size when the listener is called.
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (sizeListener != null) {
            sizeListener.onFrameSizeChanged(width, height);
        }
    }
}
