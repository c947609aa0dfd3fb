/*
 * A full-size list of nations backed by a NationAdapter. When built, it scrolls to the entry whose
 * value matches AppContext's selected nation, ignoring case.
 */
package com.caltatro.musictube.views;

import android.app.Activity;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ListView;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.data.KeyValuePair;

import java.util.Vector;

public final class NationListView extends ListView {
    public NationListView(Activity context, Vector<KeyValuePair> nations) {
        super(context);
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        setAdapter(new NationAdapter(context, nations));

        String selected = AppContext.getInstance().getSelectedNation();
        // The first row is used when no nation is selected or none matches. If several entries
        // match, the loop stops at the first one.
        int index = 0;
        if (selected != null) {
            for (int i = 0; i < nations.size(); ++i) {
                KeyValuePair nation = nations.elementAt(i);
                if (nation.value.equalsIgnoreCase(selected)) {
                    index = i;
                    break;
                }
            }
        }

        setSelection(index);
    }

    @Override
    protected final void finalize() throws Throwable {
        Log.e("-", "ListViewNations RELEASED");
        super.finalize();
    }
}
