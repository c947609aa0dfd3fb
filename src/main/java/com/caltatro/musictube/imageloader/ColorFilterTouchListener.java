/*
 * Tints a touched view's background with a fixed ARGB colour while it is pressed, and clears the
 * tint on release. Returning false leaves the event to the view's own click handling.
 */
package com.caltatro.musictube.imageloader;

import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

final public class ColorFilterTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // SRC_ATOP draws the colour only over the background's opaque pixels.
                v.getBackground().setColorFilter(0xe0f47521, PorterDuff.Mode.SRC_ATOP);
                v.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                v.getBackground().clearColorFilter();
                v.invalidate();
                break;
        }
        return false;
    }

}
