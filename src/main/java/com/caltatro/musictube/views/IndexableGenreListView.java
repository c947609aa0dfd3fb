/*
 * A genre list that uses an IndexableListView with fast scrolling and a SectionIndexAdapter over
 * the same genres vector. It sends every tapped genre to the genre result screen, without checking
 * the category type.
 */
package com.caltatro.musictube.views;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.SearchCategory;

import java.util.Vector;

public final class IndexableGenreListView extends GenreListView {
    public IndexableGenreListView(Activity context, Vector<SearchCategory> categories) {
        super(context,categories);
    }

    /**
     * Replaces the base class's constructor-time list setup, so this list is built instead of the
     * plain ListView, not beside it.
     */
    @Override
    public final void initViews() {
        // categoryList
        listView = new IndexableListView(getContext());
        listView.setFastScrollEnabled(true);
        SectionIndexAdapter adapter = new SectionIndexAdapter(genres);
        listView.setAdapter(adapter);
        addView(listView);
        listView.setOnItemClickListener(this);
    }

    @Override
    public final void onItemClick(AdapterView<?> listview, View view, int position, long id) {
        // As in the base class, the row id indexes genres and ids past the end are ignored.
        int index = (int)id;
        AppContext ctx = AppContext.getInstance();
        if(index < genres.size()) {
        SearchCategory category = genres.elementAt(index);
        ctx.selectCategory(category);
        MainActivity.getInstance().rootView.onGenreSelected();
        }
    }

}
