/*
 * Shows the library tab as one child view at a time, picked by the integer viewState. select() and
 * onEvent() push the current state onto history, set a new state and call updateView(), which runs
 * rebuild() on the UI thread to swap the child view and update the action bar. popState() goes
 * back to the previous state, and it re-attaches a parked PlaylistListView instead of building and
 * reloading a new one. When sign-in is not ready, the requested mode is kept in pendingMode and
 * replayed by retryAfterLogin().
 */
package com.caltatro.musictube.views.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import app.codec.DownloadListener;
import app.oauth.OAuthWebView;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.MainWindowView;
import com.caltatro.musictube.data.ListEntry;

import java.util.Vector;

public final class LibraryPanel extends FrameLayout implements DownloadListener {

    /**
     * Set by each constructor call, so getInstance() returns the most recently built panel.
     */
    static LibraryPanel instance;
    final int stateAccounts = 1;
    /**
     * Stack of earlier states for back navigation; pushHistory never stores the same state twice
     * in a row.
     */
    Vector<Integer> history;
    int viewState = stateAccounts;
    View currentView;
    MainWindowView mainWindow;
    /**
     * Mode last accepted by select(); getTitleText() reads it only while in statePlaylists.
     */
    int selectedMode;
    ListEntry currentPlaylist;
    /**
     * The playlist list that was replaced by a playlist page, kept so popState() can show it again
     * without reloading.
     */
    PlaylistListView savedList;
    Refreshable listRefreshable;
    Refreshable contentRefreshable;
    ListEntry favoritesPlaylist;
    ListEntry watchLaterPlaylist;
    ListEntry myVideosPlaylist;
    final int stateHistory = 2;
    final int statePlaylists = 3;
    final int state4 = 4;
    final int state5 = 5;
    final int stateSubscriptions = 6;
    final int state7 = 7;
    final int stateSignIn = 8;
    final int statePlaylist = 9;
    final int stateLast = statePlaylist;
    /**
     * Mode to replay after login; -1 replays as the accounts page, and the initial 0 replays as
     * Playlists.
     */
    int pendingMode = 0;

    public LibraryPanel(Context context, MainWindowView window) {
        super(context);
        instance = this;
        mainWindow = window;
        viewState = stateAccounts;
        setBackgroundColor(Color.WHITE);

        // These three entries are reused on every visit, so their loaded tracks stay cached until
        // cleared.
        favoritesPlaylist = new ListEntry(3);
        favoritesPlaylist.title = "Favorites";

        watchLaterPlaylist = new ListEntry(3);
        watchLaterPlaylist.title = "Watch Later";

        myVideosPlaylist = new ListEntry(3);
        myVideosPlaylist.title = "My Videos";

        history = new Vector<>(3);

        // Needs MainActivity.getInstance() to be available already, because updateView() posts
        // through it.
        updateView();

    }

    public static LibraryPanel getInstance() {
        return instance;
    }

    /**
     * Example: with history [1, 3], pushing 3 leaves it unchanged and pushing 9 gives [1, 3, 9].
     */
    private void pushHistory(int state) {
        if (!(history.size() > 0 && history.lastElement() == state)) {
            history.add(state);
        }
    }

    /**
     * Exceptions from rebuild() are printed and swallowed, so a failure can leave the panel
     * without a child view.
     */
    final void updateView() {
        MainActivity.getInstance().runOnUiThreadSafely(new Runnable() {

            @Override
            public final void run() {
                try {
                    rebuild();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

    final void rebuild() {
        // The outgoing view is captured before removal so a playlist list can be parked as
        // savedList.
        View temp = currentView;

        removeCurrentView();

        // Out-of-range states, including the -1 set by retryAfterLogin(), fall back to the
        // accounts root with an empty history.
        if (viewState <= 0 || viewState > stateLast) {
            viewState = stateAccounts;
            history.clear();
        }

        if (viewState == stateAccounts) {
            // Accounts is the root page, so nothing remains to go back to.
            history.clear();

            Activity activity = (Activity) getContext();
            AccountListView list = new AccountListView(activity, this);
            list.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            currentView = list;
            addView(list);

        } else if (viewState == statePlaylists) {
            MainActivity activity = MainActivity.getInstance();
            PlaylistListView list = new PlaylistListView(activity, this, true, 0);
            currentView = list;
            addView(currentView);
            listRefreshable = list;
        } else if (viewState == stateSubscriptions) {
            MainActivity activity = MainActivity.getInstance();
            PlaylistListView list = new PlaylistListView(activity, this, false, 2);
            currentView = list;
            addView(currentView);
            listRefreshable = list;
        } else if (viewState == statePlaylist) {
            PlaylistContentView content;
            // keep the previous playlist list so going back can restore it
            savedList = null;
            if (temp instanceof PlaylistListView) {
                savedList = (PlaylistListView) temp;
                // The parked list's inner ListView is removed here and added back by attachList()
                // in popState().
                savedList.detachList();
            }
            MainActivity activity = MainActivity.getInstance();
            content = new PlaylistContentView(activity, currentPlaylist, this);
            contentRefreshable = content;
            addView(content);
            currentView = content;
        }
        MainActivity.getInstance().setActionBarTitle(getTitleText());

        // Every state above stateAccounts, including stateSignIn, shows the up arrow.
        if (isSubPage()) {
            try {
                MainActivity.getInstance().getActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (Throwable ex1) {
            }
        } else {
            try {
                MainActivity.getInstance().setHomeUpEnabled(false);
            } catch (Throwable ex) {

            }
        }
    }

    private void removeCurrentView() {
        try {
            if (currentView != null) {
                removeView(currentView);
                currentView = null;
            }
        } catch (Throwable ex) {
        }
    }

    public final boolean isSubPage() {
        return viewState > stateAccounts;
    }

    public final String getTitleText() {
        if (viewState == stateHistory) {
            return "History";
        } else if (viewState == statePlaylists) {
            // An unlisted selectedMode falls through to the account title at the end.
            if (selectedMode == 1) {
                return "Favorites";
            }
            if (selectedMode == 0) {
                return "Playlists";
            }
            if (selectedMode == 4) {
                return "My Videos";
            }
            if (selectedMode == 2) {
                return "Subscriptions";
            }
            if (selectedMode == 3) {
                return "Watch Later";
            }
        } else if (viewState == statePlaylist) {
            if (currentPlaylist != null) {
                return currentPlaylist.title;
            }
        } else if (viewState == stateSubscriptions) {
            return "Subscriptions";
        }
        // The default title is the user's name (from userinfo) once sign-in is ready, and "Account" otherwise.
        return AppContext.getInstance().accountSettings != null && AppContext.getInstance().oauthReady ? AppContext.getInstance().accountSettings.displayName : "Account";
    }

    /**
     * Mode -1 opens the root, mode 5 signs in or out, and modes 0 to 4 open a page but first
     * require sign-in.
     */
    public final void select(int mode) {
        if (mode == -1) {
            viewState = stateAccounts;
            updateView();
        } else {
            boolean needSign;
            if (mode == 5) {
                if (!AppContext.getInstance().oauthReady) {
                    needSign = true;
                } else {
                    needSign = false;
                }
                if (needSign) {
                    viewState = stateSignIn;
                    // After login, select(-1) is replayed, which lands on the accounts page.
                    pendingMode = -1;
                    MainActivity.getInstance().rootView.requestAccountLogin();
                    return;
                }
                // Sign-out happens only in SignOutConfirmListener. Execution then continues below,
                // setting selectedMode to 5 and pushing the state, but no later branch handles
                // mode 5.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.getInstance());
                alertDialog.setTitle("Confirmation");
                alertDialog.setMessage("Do you really want to sign out?");
                alertDialog.setPositiveButton("Sign out", new SignOutConfirmListener(this));
                alertDialog.setNegativeButton("Cancel", new SignOutCancelListener(this));
                alertDialog.show();
            } else {
                if (!AppContext.getInstance().oauthReady) {
                    needSign = true;
                } else {
                    needSign = false;
                }
                if (needSign) {
                    // remember the request and repeat it after login
                    pendingMode = mode;
                    viewState = stateSignIn;
                    MainActivity.getInstance().rootView.requestAccountLogin();
                    return;
                }
            }
            selectedMode = mode;
            // The current state is saved before switching, so back returns to the page that made
            // the request.
            pushHistory(viewState);

            if (mode == 0) {
                viewState = statePlaylists;
                updateView();
            } else if (mode == 2) {
                viewState = stateSubscriptions;
                updateView();
            } else if (mode == 1 || mode == 3 || mode == 4) {

                // Each mode reuses its fixed entry and sets its feed address and kind before
                // showing it.
                if (mode == 1) {
                    currentPlaylist = favoritesPlaylist;
                    currentPlaylist.feedUrl = "http://gdata.youtube.com/feeds/api/users/default/favorites";
                    currentPlaylist.kind = 1;
                } else if (mode == 3) {
                    currentPlaylist = watchLaterPlaylist;
                    currentPlaylist.feedUrl = "http://gdata.youtube.com/feeds/api/users/default/watch_later";
                    currentPlaylist.kind = 4;
                } else if (mode == 4) {
                    currentPlaylist = myVideosPlaylist;
                    currentPlaylist.feedUrl = "http://gdata.youtube.com/feeds/api/users/default/uploads";
                    currentPlaylist.kind = 5;
                }

                // explicit marks that the cached entries were already cleared. Clearing happens
                // on the first visit and after a video was added to the list (onResumeRefresh,
                // onResumeWatchLater), so content loaded otherwise is kept between visits.
                if (!currentPlaylist.explicit) {
                    currentPlaylist.explicit = true;
                    currentPlaylist.overrideUrl = null;
                    currentPlaylist.tracks.clear();
                }
                viewState = statePlaylist;
                updateView();
            }
        }
    }

    /**
     * The explicit flags are left as they are, but the tracks have already been emptied, so the
     * next visit loads fresh content.
     */
    final void clearAccountData() {
        AppContext.getInstance().signOut();
        currentPlaylist = null;
        favoritesPlaylist.tracks.clear();
        favoritesPlaylist.overrideUrl = null;
        myVideosPlaylist.tracks.clear();
        myVideosPlaylist.overrideUrl = null;
        watchLaterPlaylist.tracks.clear();
        watchLaterPlaylist.overrideUrl = null;
    }

    /**
     * Clearing explicit makes the next select(1) or visibility change empty the favorites cache
     * and reload.
     */
    public final void onResumeRefresh() {
        ListEntry en = favoritesPlaylist;
        en.explicit = false;
    }

    public final void onResumeWatchLater() {
        ListEntry en = watchLaterPlaylist;
        en.explicit = false;
    }

    public final void refreshContent() {
        if (contentRefreshable != null) {
            contentRefreshable.refresh();
        }
    }

    public final void goBack() {
        popState();
    }

    /**
     * Returns false only at the root, so the caller can handle back there. A sign-in web view that
     * handles back itself consumes the key without popping.
     */
    public final boolean handleBack() {
        boolean result = true;
        if (viewState == stateAccounts) {
            result = false;
        } else if (viewState == stateSignIn && currentView != null && currentView instanceof OAuthWebView && ((OAuthWebView) currentView).handleBack()) {
            result = true;
        } else {
            popState();
            result = true;
        }
        return result;
    }

    /**
     * An empty history falls back to state 1. Example: history [1, 3] while showing state 9 pops
     * 3, so the parked list is re-attached and history becomes [1]. The method always returns
     * true.
     */
    private boolean popState() {
        int newState = 1;
        int lastState = this.viewState;
        if (history.size() > 0) {
            newState = history.lastElement();
            history.removeElementAt(history.size() - 1);
        }
        viewState = newState;
        // If the popped state equals the current one, nothing is redrawn.
        if (lastState != viewState) {
            // Re-attaching skips building a new PlaylistListView, whose constructor would call
            // refresh() and reload from the network.
            if ((viewState == statePlaylists || viewState == stateSubscriptions) && savedList != null && savedList instanceof PlaylistListView) {
                removeCurrentView();
                currentView = savedList;
                addView(currentView);
                savedList.attachList();
                savedList = null;
                MainActivity.getInstance().setActionBarTitle(getTitleText());
            } else {
                updateView();
            }
        }
        return true;
    }

    /**
     * Event 1401 reloads the list on the UI thread. Event 1310 opens obj as a playlist page after
     * pushing the current state. Every other event goes to mainWindow.
     */
    @Override
    public final void onEvent(Object sender, int eventType, int id, Object obj) {
        if (eventType == 1401) {
            MainActivity.getInstance().runOnUiThreadSafely(new Runnable() {

                @Override
                public final void run() {
                    refreshList();
                }
            });
        } else if (eventType == 1310) {
            pushHistory(viewState);
            viewState = statePlaylist;
            // obj must be a ListEntry, or the cast throws.
            currentPlaylist = (ListEntry) obj;
            updateView();
        } else {
            mainWindow.onEvent(sender, eventType, id, obj);
        }
    }

    @Override
    protected final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Rebuilds when the tab becomes visible only if there is no view or the window is not
        // ready.
        if ((currentView == null || !mainWindow.isWindowReady()) && visibility == VISIBLE) {
            if (viewState == stateAccounts) {
                updateView();
            } else if (currentView instanceof PlaylistContentView && !currentPlaylist.explicit) {
                currentPlaylist.explicit = true;
                currentPlaylist.overrideUrl = null;
                currentPlaylist.tracks.clear();
                updateView();
                if (currentView instanceof PlaylistContentView) {
                    ((PlaylistContentView) currentView).removeEmptyView();
                }
            }
        }
    }

    /**
     * Only the playlists page auto-refreshes, and it clears the flag so the refresh happens once
     * per request.
     */
    public final void onResumeTab() {
        if (viewState == stateAccounts) {
            updateView();
        } else if (viewState == statePlaylists && AppContext.getInstance().autoRefresh) {
            AppContext.getInstance().autoRefresh = false;
            if (listRefreshable != null) {
                listRefreshable.refresh();
            }
        }

    }

    public final void retryAfterLogin() {
        // Does nothing unless sign-in is ready, so a failed login keeps pendingMode for the next
        // attempt.
        if (AppContext.getInstance().oauthReady) {
            MainActivity.getInstance().runOnUiThread(new Runnable() {

                @Override
                public final void run() {
                    try {
                        history.removeAllElements();
                        // -1 is pushed onto history by select(). Example: replaying mode 0 gives
                        // history [-1] and state 3, and a later back pops -1, which rebuild()
                        // turns into the accounts page with history cleared.
                        viewState = -1;
                        select(pendingMode);
                        // Reset after the replay, so a later login with no new request opens the
                        // accounts page.
                        pendingMode = -1;
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    public final void refreshList() {
        if (listRefreshable != null) {
            listRefreshable.refresh();
        }
    }
}
