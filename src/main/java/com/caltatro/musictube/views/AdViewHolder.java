/*
 * Holds one banner view and moves it between parents: setParent detaches it from the old parent
 * before adding it to the new one, and a null parent only detaches it.
 */
package com.caltatro.musictube.views;

import android.view.ViewGroup;

public final class AdViewHolder {
    AdBannerView view = null;
    ViewGroup parent = null;
    final public void setView(AdBannerView v) {
        view = v;
    }
    public final AdBannerView getView() {
        return view;
    }
    public final void setParent(ViewGroup p) {
        try {
            if(parent!=null)
                parent.removeView(view);
            parent = p;
            if(parent!=null)
                parent.addView(view);
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }
}
