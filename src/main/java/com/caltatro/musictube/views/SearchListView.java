/*
 * Runs a paged video search. A YouTubeLoader gets the initial query, each page of tracks is
 * appended to a type 4 TrackSource shown through a LoadMoreAdapter, and the next page is requested
 * when the list is scrolled to its end. A null track at the end of results is the footer row and
 * marks that more pages exist. nextPageToken holds the query or next page address to load, and the
 * loading flag allows one request at a time. View changes made from the loader callbacks go
 * through runOnUiThread.
 */
package com.caltatro.musictube.views;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.data.TrackSource;
import com.caltatro.musictube.data.YouTubeLoader;
import com.caltatro.musictube.download.DownloadManager;

import java.util.Vector;

import app.codec.DownloadListener;
import app.codec.Logger;

public final class SearchListView extends FrameLayout implements AdapterView.OnItemClickListener {
    LoadingView progress;
    View emptyView;
    String nextPageToken;
    boolean loading = false;
    DownloadListener listener;
    TrackSource results;
    ListView listView;
    String initialQuery;

    public SearchListView(Context context, String query, DownloadListener events) {
        super(context);

        this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.listener = events;

        // Search type 4 is also the type that SongListView pairs with LoadMoreAdapter.
        results = new TrackSource(4, "Search");

        setBackgroundColor(Color.WHITE);

        ScrollAwareListView scrollAwareListView = new ScrollAwareListView(context, new ScrollAwareListView.EdgeListener() {
            @Override
            public final void onBottomReached() {
                // The next page is loaded only when no request is running, a token remains and the
                // last row is the null footer. A finished list has had its footer dropped, so it
                // ends with a real track and stops here.
                if (!loading && nextPageToken != null) {
                    Vector<Track> tracks = results.tracks;
                    if (tracks.lastElement() == null) {
                        loadNextPage();
                        showLoadingRow();
                    }
                }
            }
        });
        // Every touch is logged and false is returned, so the list still handles scrolling and
        // clicks itself.
        scrollAwareListView.setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                Logger.log("---------------------^^^^^^^");
                return false;
            }
        });

        listView = scrollAwareListView;

        LoadMoreAdapter adapter = new LoadMoreAdapter(context, results, events);
        listView.setAdapter(adapter);
        listView.setDividerHeight(AppContext.dpToPx(1));
        addView(listView);

        initialQuery = query;
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    results.tracks.removeAllElements();
                    BaseAdapter adapter = (BaseAdapter)listView.getAdapter();
                    adapter.notifyDataSetChanged();

                    // The query itself serves as the first page token, so the first loadNextPage
                    // fetches the search results.
                    nextPageToken = initialQuery;
                    showProgress();
                    loadNextPage();
                } catch (Throwable x) {
                    x.printStackTrace();
                }
            }
        });
        this.listView.setOnItemClickListener(this);
    }

    public final Vector<Track> getResults() { return results.tracks; }
    public final boolean isLoading() { return loading; }

    final void showEmptyView()
    {
        if (emptyView == null) {
            TextView tv = new TextView(getContext());
            tv.setText("No Video");
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(16);
            tv.setGravity(Gravity.CENTER);
            emptyView = tv;
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> listview, View view, int position, long id) {
        // As with the other lists, the row id is the adapter position. The play source gets the
        // result tracks with a null TrackSource.
        int index = (int)id;
        Track t = (Track) listView.getAdapter().getItem(index);
        if (t != null) {
            t.index = index;
            AppContext.getInstance().setPlaySource(results.tracks, null, false);
            listener.onEvent(this, 1230, index, t);
        }
    }

    public final void showProgress() {
        if (progress == null) {
            progress = new LoadingView(getContext());
            addView(progress);
        }
    }

    /**
     * The loader callbacks call this, so the removal goes through runOnUiThread; errors are
     * ignored.
     */
    public final void hideProgress() {
        MainActivity.getInstance().runOnUiThread( new Runnable() {
            @Override
            public final void run() {
                try {
                    removeView(progress);
                    progress = null;
                } catch (Throwable x) {}
            }
        });
    }

    @Override
    protected final void finalize() throws Throwable {
        Log.e("-", "ListViewPlaylistContent RELEASED");
        super.finalize();
    }

    @Override
    protected final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            LoadMoreAdapter adapter = (LoadMoreAdapter) listView.getAdapter();
            if (MainActivity.getInstance().shouldShowInterstitial() &&
                    adapter instanceof DownloadManager.EntryListener) {
                AppContext.getInstance().downloadManager.setListener((DownloadManager.EntryListener)adapter);
            }

            listView.invalidateViews();
        }
    }

    /**
     * Only the footer text changes here; appendResults adds the null footer row itself.
     */
    final void showLoadingRow() {
        LoadMoreAdapter adapter = (LoadMoreAdapter) listView.getAdapter();
        adapter.setFooterText("Loading...");
    }

    /**
     * Example: results [a, b, null] and rows [c, d] with a new token. The footer is dropped,
     * giving [a, b]; the rows are appended, giving [a, b, c, d]; and because the token is set, a
     * footer is added, giving [a, b, c, d, null].
     */
    final void appendResults(final Vector<Track> rows) {
        MainActivity.getInstance().runOnUiThread( new Runnable() {
            @Override
            public final void run() {
                try {
                    if (results.tracks.size() > 0) {
                        Track tr = results.tracks.lastElement();
                        if (tr == null) { // loading row
                            results.tracks.removeElementAt(results.tracks.size()-1);
                        }
                    }

                    Logger.log("11111111111111111111111111");
                    // An empty or null page ends paging. Results stay without a footer, which
                    // stops onBottomReached from loading again.
                    if (rows == null || rows.size() == 0) {
                        nextPageToken = null;
                    } else {
                        results.tracks.addAll(rows);
                    }

                    // An empty token string also counts as having no more pages.
                    if (nextPageToken != null && nextPageToken.length() > 0) {
                        results.tracks.add(null); // reflect "loading..." row
                    }
                    BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
                    adapter.notifyDataSetChanged();

                    Logger.log("22222222222222222222222222");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    final void loadNextPage() {
        // The flag is set before the request, so onBottomReached cannot start a second one; both
        // callbacks clear it.
        loading = true;

        YouTubeLoader loader = new YouTubeLoader(new YouTubeLoader.Callback() {
            @Override
            public final void onResult(Object source, int code, Object result) {
                loading = false;

                hideProgress();
                // The loader's next address is stored before appendResults runs its queued task.
                // That task may still set the token to null if the page came back empty.
                nextPageToken = ((YouTubeLoader)source).nextPageUrl;
                appendResults((Vector<Track>)result);
                showEmptyIfNone();
            }

            @Override
            public final void onError(Object source, String error) {
                // On error nextPageToken and any existing footer row are kept, so reaching the
                // bottom again retries the same page.
                loading = false;

                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            LoadMoreAdapter adapter = (LoadMoreAdapter) listView.getAdapter();
                            adapter.setFooterText("load more");
                        } catch (Throwable t) {
                        }
                    }
                });

                hideProgress();
            }
        });

        loader.loadVideosPage(nextPageToken);
    }

    final void showEmptyIfNone()
    {
        // The outer check can run before appendResults' queued update, so the queued task checks
        // the track count again.
        if (results.tracks.size() <= 0) {
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        if (results.tracks.size() == 0) { // no results, display empty view.
                            showEmptyView();
                            addView(emptyView);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }
}
