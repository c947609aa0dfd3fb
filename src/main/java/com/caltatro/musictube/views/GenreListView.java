/*
 * Shows a list of SearchCategory entries through a CategoryAdapter, and turns a tap into a
 * category selection in AppContext followed by navigation on MainActivity's root view. As a
 * DownloadListener it also handles event 1400: it drops its progress overlay and, when status is
 * 4, swaps the adapter's items for the delivered vector. The constructor calls initViews after
 * genres is set, and subclasses override initViews to build a different list.
 */
package com.caltatro.musictube.views;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.SearchCategory;

import java.util.Vector;

import app.codec.DownloadListener;

public class GenreListView extends FrameLayout implements AdapterView.OnItemClickListener, DownloadListener {
    ListView listView;
    LoadingView progress;
    Vector<SearchCategory> genres;
    public GenreListView(Activity context, Vector<SearchCategory> categories) {
        super(context);
        genres = categories;
        initViews();
    }

    /**
     * Called from the constructor once genres is assigned. An override can read genres but not
     * fields declared in its own subclass, which are not yet initialized at that point.
     */
    public void initViews() {
        // categoryList
        listView = new ListView(getContext());
        CategoryAdapter adapter = new CategoryAdapter(genres);
        listView.setAdapter(adapter);
        addView(listView);

        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
        AppContext ctx = AppContext.getInstance();
        // The row id, not the position, indexes genres. The bounds check ignores ids past the end,
        // such as id 5 when there are 5 genres.
        int index = (int)id;
        if(index < genres.size()) {
            SearchCategory category = genres.elementAt(index);
            ctx.selectCategory(category);
            // Categories of type 1 open the collections screen, and every other type goes to the
            // genre result screen.
            if (category.type == 1) {
                MainActivity.getInstance().rootView.showCollections();
            } else {
                MainActivity.getInstance().rootView.onGenreSelected();
            }
        }
    }

    @Override
    public void onEvent(Object sender, int eventCode, int status, Object data) {
        if (eventCode == 1400) {
            try {
                // The overlay is dropped for any status of event 1400, and removal errors are
                // ignored. Only status 4 carries a new list.
                removeView(progress);
            } catch (Throwable x) {}
            progress = null;

            if(status == 4) {
                try {
                    CategoryAdapter adapter = (CategoryAdapter) listView.getAdapter();
                    // If the cast or the update fails, the error is printed and the old items stay
                    // in the list.
                    adapter.setItems((Vector<SearchCategory>) data);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }

    /**
     * ContentContainer.clearContent calls this before removing the view. Afterwards listView is
     * null, so the view is not meant to be shown again.
     */
    public final void release() {
        try {
            CategoryAdapter adapter = (CategoryAdapter) listView.getAdapter();
            adapter.releaseImages();
        } catch (Throwable ex) {}

        listView = null;
    }

    @Override
    protected void finalize() throws Throwable {
        Log.e("-", "ListViewGenre RELEASED");
        super.finalize();
    }
}
