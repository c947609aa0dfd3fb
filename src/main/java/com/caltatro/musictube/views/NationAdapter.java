/*
 * Lists nations as KeyValuePair rows, with the key as the title and the value as the name of the
 * icon fetched from AppContext. The row whose value matches AppContext's selected nation, ignoring
 * case, gets a bright blue background. Recycled rows are first reset to white. getItem
 * bounds-checks, so out-of-range positions return the view unbound.
 */
package com.caltatro.musictube.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.KeyValuePair;

import java.util.Vector;

public final class NationAdapter extends BaseAdapter {
    Activity act;
    Vector<KeyValuePair> nations;

    public NationAdapter(Activity act, Vector<KeyValuePair> data) {
        this.act = act;
        nations = data;
    }

    @Override
    public final View getView(int i, View v, ViewGroup p) {

        // A recycled view may still carry the highlight of the row it showed before, so it is
        // reset to white. A newly inflated view keeps the layout's own background.
        if (v == null) {
            v = act.getLayoutInflater().inflate(R.layout.row_nation, null);
        } else {
            v.setBackgroundColor(Color.WHITE);
        }

        KeyValuePair r = (KeyValuePair) getItem(i);
        if (r != null) {
            String imgFile = r.value;
            Bitmap b = AppContext.getInstance().getNationIcon(imgFile);

            ImageView imv = (ImageView) v.findViewById(R.id.row_nation_thumb);
            imv.setImageBitmap(null);
            imv.setImageBitmap(b);

            TextView txt = (TextView) v.findViewById(R.id.row_nation_title);
            txt.setText(r.key);

            String lastSelectNation = AppContext.getInstance().getSelectedNation();
            // The comparison is against the value, the same string used to load the icon, not
            // against the displayed key.
            if (lastSelectNation != null && lastSelectNation.equalsIgnoreCase(r.value)) {
                v.setBackgroundColor(act.getResources().getColor(android.R.color.holo_blue_bright));
            }
        }

        return v;
    }

    @Override
    public final int getCount() {
        return nations.size();
    }

    @Override
    public final Object getItem(int i) {
        // Returns null for negative or too-large positions instead of throwing.
        return i >= 0 && i < getCount() ? nations.elementAt(i) : null;
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }
}
