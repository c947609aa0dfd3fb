/*
 * Final MainWindowView subclass that adds nothing of its own: construction and view setup both
 * pass straight to the parent.
 */
package com.caltatro.musictube;

import android.content.Context;

public final class MainPanel extends MainWindowView {
    public MainPanel(Context context, MainActivity activity) {
        super(context, activity);
    }

    @Override
    public final void setupViews(Context context) {
        super.setupViews(context);
    }
}
