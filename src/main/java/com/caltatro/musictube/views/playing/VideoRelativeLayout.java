/*
 * A RelativeLayout with the two XML-inflation constructors, plus an empty listener interface and a
 * package-private field for one that starts out null.
 */
package com.caltatro.musictube.views.playing;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class VideoRelativeLayout extends RelativeLayout {

    public interface LayoutListener {
    }

    public VideoRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    LayoutListener listener = null;
}
