/*
 * Lists playlists, or subscriptions when mode is 2, loading them page by page through
 * YouTubeLoader into the items vector shared with the adapter. While another page exists, items
 * ends with a null placeholder row, and scrolling to the end loads that next page. Row clicks are
 * sent to the listener as event 1310 carrying the ListEntry. The optional header row opens a name
 * dialog and sends 1401 on success. The constructor starts the first load through refresh().
 */
package com.caltatro.musictube.views.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.codec.DownloadListener;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.ListEntry;
import com.caltatro.musictube.data.YouTubeLoader;
import com.caltatro.musictube.views.LoadingView;

import java.util.Vector;

public final class PlaylistListView extends FrameLayout implements AdapterView.OnItemClickListener, DownloadListener, Refreshable {

    /**
     * Shared with the adapter, and its last element is null only while nextPage is non-null.
     */
    Vector<ListEntry> items;

    ListView listView;

    View emptyView;

    /**
     * Receives events 1310 and 1401, and LibraryPanel passes itself here.
     */
    DownloadListener listener;
    /**
     * refresh() loads only for 0 and 2, so other modes start with no content.
     */
    int mode;
    /**
     * Adds a first row for the name dialog, shifting item positions by one.
     */
    boolean hasHeader;

    /**
     * Next page to fetch; null means no more pages or a fresh first load.
     */
    String nextPage;

    /**
     * Blocks a second scroll-triggered request while one is running.
     */
    boolean loading = false;

    LoadingView loadingView = null;

    public PlaylistListView(Activity activity, DownloadListener l, boolean needHeader, int m) {
        super(activity);

        listener = l;
        mode = m;
        items = new Vector<>();
        hasHeader = needHeader;

        listView = new ListView(activity);
        if (mode == 2) {
            SubscribedPlaylistAdapter adapter = new SubscribedPlaylistAdapter(activity, items, this);
            listView.setAdapter(adapter);
        } else {
            OwnedPlaylistAdapter adapter = new OwnedPlaylistAdapter(activity, items, this, hasHeader);
            listView.setAdapter(adapter);
        }
        addView(listView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public final void onScrollStateChanged(AbsListView view, int scrollState) {
                // load the next page once the list has been scrolled to its end
                if (scrollState == SCROLL_STATE_IDLE && listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1 && !loading && nextPage != null) {
                    if (mode == 2) {
                        loadSubscriptions();
                    } else {
                        loadPlaylists();
                    }
                    showLoadingFooter();
                }
            }
        });
        refresh();
        listView.setOnItemClickListener(this);
    }

    /**
     * Checked again on the UI thread, because the appendItems runnable posted just before may
     * already have filled the list.
     */
    final void showEmptyMessage() {
        if (!(items.size() <= 0)) {
            return;
        } else {
            MainActivity.getInstance().runOnUiThread(new Runnable() {

                @Override
                public final void run() {
                    try {
                        if (items.size() == 0) {
                            createEmptyView();
                            addView(emptyView);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The view is created once and reused, so remove and add calls always refer to the same view.
     */
    final void createEmptyView() {
        if (emptyView == null) {
            TextView en = new TextView(getContext());
            en.setText("No Playlist");
            en.setTextColor(0xff000000);
            en.setTextSize(16f);
            en.setGravity(Gravity.CENTER);
            emptyView = en;
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterview, View view, int position, long rowId) {
        // Example: with a header, row 0 opens the dialog and row 3 maps to items[2].
        int pos = (int) rowId;
        if (hasHeader) {
            if (pos == 0) {
                new PlaylistNameDialog(this, new PlaylistNameDialog.ResultCallback() {

                    @Override
                    public final void onResult(boolean okay) {
                        if (okay) {
                            listener.onEvent(this, 1401, 0, null);
                        }
                    }

                });
                return;
            }
            pos--;
        }
        // The checks skip clicks on the header's neighbours and on the trailing null "load more"
        // row.
        if (pos >= 0 && pos < items.size() && items.elementAt(pos) != null) {
            ListEntry en = items.elementAt(pos);
            listener.onEvent(this, 1310, 0, en);
        }
    }

    @Override
    public final void onEvent(Object sender, int eventType, int id, Object obj) {
        // 1401 is the same code sent after the name dialog succeeds. The empty view is removed and
        // then added again only if this list is empty, so it never ends up attached twice.
        if (eventType == 1401) {
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            createEmptyView();
            removeView(emptyView);
            if (items.size() == 0) {
                addView(emptyView);
            }
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        Log.e("-", "ListViewPlaylist RELEASED");
        if (listView != null) {
            listView = null;
        }
        super.finalize();
    }

    /**
     * Each call adds a new LoadingView, and a failure here is ignored.
     */
    private void addLoadingIndicator() {
        try {
            loadingView = new LoadingView(getContext());
            addView(loadingView);
        } catch (Throwable ex) {

        }
    }

    /**
     * Removes whichever loadingView is current when the runnable runs.
     */
    final void removeLoadingIndicator() {
        MainActivity.getInstance().runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                try {
                    removeView(loadingView);
                    loadingView = null;
                } catch (Throwable ex) {

                }
            }
        });
    }

    /**
     * Example: items [a, b, null] with result [c, d] becomes [a, b, c, d, null] if nextPage is
     * set, or [a, b, c, d] if it is null, so callers must set nextPage before calling.
     */
    final void appendItems(final Vector<ListEntry> result) {
        MainActivity.getInstance().runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                try {
                    // drop the trailing "load more" placeholder before appending
                    if (items.size() > 0 && items.lastElement() == null) {
                        items.removeElementAt(items.size() - 1);
                    }
                    items.addAll(result);
                    if (nextPage != null) {
                        items.add(null);
                    }
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts at nextPage, and null means the first page. An error leaves nextPage unchanged, so
     * scrolling to the end can retry.
     */
    final void loadPlaylists() {
        try {
            loading = true;
            addLoadingIndicator();
            YouTubeLoader loader = new YouTubeLoader(new YouTubeLoader.Callback() {

                @Override
                public final void onResult(Object sender, int result, Object data) {
                    removeLoadingIndicator();
                    loading = false;
                    nextPage = ((YouTubeLoader) sender).nextPageUrl;
                    appendItems((Vector<ListEntry>) data);
                    showEmptyMessage();
                }

                @Override
                public final void onError(Object sender, String error) {
                    loading = false;
                    removeLoadingIndicator();
                    showEmptyMessage();
                }

            });
            loader.nextPageUrl = nextPage;
            loader.loadMyPlaylists();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same flow as loadPlaylists(), but for subscriptions.
     */
    final void loadSubscriptions() {
        try {
            addLoadingIndicator();
            loading = true;
            YouTubeLoader loader = new YouTubeLoader(new YouTubeLoader.Callback() {

                @Override
                public final void onResult(Object sender, int result, Object data) {
                    loading = false;
                    removeLoadingIndicator();
                    nextPage = ((YouTubeLoader) sender).nextPageUrl;
                    appendItems((Vector<ListEntry>) data);
                    showEmptyMessage();
                }

                @Override
                public final void onError(Object sender, String error) {
                    loading = false;
                    removeLoadingIndicator();
                    showEmptyMessage();
                }

            });
            loader.nextPageUrl = nextPage;
            loader.loadSubscriptions();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * loading is not checked here, so a refresh during a load can start a second request.
     */
    @Override
    public final void refresh() {
        nextPage = null;
        MainActivity.getInstance().runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                try {
                    items.removeAllElements();
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    if (mode == 0) {
                        loadPlaylists();
                        return;
                    }
                    if (mode == 2) {
                        loadSubscriptions();
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * The adapter is cast by mode, matching the choice made in the constructor.
     */
    final void showLoadingFooter() {
        MainActivity.getInstance().runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                if (mode == 2) {
                    ((SubscribedPlaylistAdapter) listView.getAdapter()).setStatusText("Loading...");
                } else {
                    ((OwnedPlaylistAdapter) listView.getAdapter()).setStatusText("Loading...");
                }
            }
        });
    }

    /**
     * Used by LibraryPanel to park this list while a playlist page is shown.
     */
    public final void detachList() {
        removeView(listView);
    }

    public final void attachList() {
        addView(listView);
    }
}
