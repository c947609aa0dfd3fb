/*
 * Builds and runs the app's main screen: a five-tab host (TOP, GENRES, PLAYLIST, ACCOUNT,
 * HISTORY), a floating video player, a search overlay, banner and interstitial ads, update prompts
 * and account sign-in follow-ups. Tab contents are built lazily in createTabContent and rebuilt on
 * navigation from the genreDepth, showingCollections and playlistMode state. Remote lists are
 * fetched by UpdateChecker tasks tagged with request ids, and their results return through
 * onEvent, which clears the loading flags in AppContext, forwards data to the visible view and
 * stops the tab spinner. setViewMode switches between normal and playing modes, and positionPlayer
 * docks the player bottom-right when it is minimised.
 */
package com.caltatro.musictube;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import app.codec.DownloadListener;
import app.codec.Logger;
import com.caltatro.musictube.data.KeyValuePair;
import com.caltatro.musictube.data.SavedSettings;
import com.caltatro.musictube.data.SearchCategory;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.data.TrackSource;
import com.caltatro.musictube.data.UpdateChecker;
import com.caltatro.musictube.data.YouTubeLoader;
import com.caltatro.musictube.views.AdBannerView;
import com.caltatro.musictube.views.AdInterstitialManager;
import com.caltatro.musictube.views.AdViewHolder;
import com.caltatro.musictube.views.ContentContainer;
import com.caltatro.musictube.views.GenreListView;
import com.caltatro.musictube.views.IndexableGenreListView;
import com.caltatro.musictube.views.NationListView;
import com.caltatro.musictube.views.PlaylistContentView;
import com.caltatro.musictube.views.PlaylistListView;
import com.caltatro.musictube.views.SongListView;
import com.caltatro.musictube.views.adapters.AddToPlaylistDialog;
import com.caltatro.musictube.views.adapters.LibraryPanel;
import com.caltatro.musictube.views.adapters.PlaylistNameDialog;
import com.caltatro.musictube.views.playing.PlayingVideoView;
import com.caltatro.musictube.views.search.SearchScreen;

import java.util.Vector;

/**
 * Acts as the tab host's change listener and content factory, and as the DownloadListener that
 * child views, the player and UpdateChecker tasks report to through onEvent.
 */
@SuppressLint("NewApi") 
public class MainWindowView extends RelativeLayout implements OnTabChangeListener, TabContentFactory, DownloadListener {

	/**
	 * Does nothing while no player exists, so callers need not check for one.
	 */
	public final void refreshPlayer() {
		if (playingView != null)
			playingView.refreshLayout();
	}

	MainActivity activity;
	/**
	 * activityWindow holds the player and the search screen as extra children. mainContent is the
	 * tabbed area that setViewMode hides during full-screen playback.
	 */
	ViewGroup activityWindow, mainContent;
	FrameLayout bannerContainer;
	protected TabHost tabHost;
	AdBannerView adBanner;
	AppContext appState;

	SearchScreen searchView;

	/**
	 * Holds MODE_NORMAL or MODE_PLAYING. Change it only through setViewMode, which pairs the
	 * action-bar save and restore with each transition.
	 */
	int viewMode = 0;
	public int bannerHeight = 0;
	/**
	 * Time of the latest playVideo call. onBackPressed ignores back presses within 1000 ms of it,
	 * and closePlayer resets it to 0 so the guard no longer applies.
	 */
	long lastPlayStart = 0;
	
	AdInterstitialManager  interstitialAd;
	
	String searchQuery;
	/**
	 * onBackPressed ignores back presses that come less than 500 ms after this time.
	 */
	long lastUserActivity = 0;

	// timers
	long createdAt;

	/**
	 * The activity must be stored before setupViews runs, because setupViews inflates through the
	 * activity's inflater and reads its screen size.
	 */
	public MainWindowView(Context c, MainActivity mainWindow) {
		super(c);

		this.activity = mainWindow;

		setupViews(c);
	}
	
	public void setupViews(Context c) {
		createdAt = System.currentTimeMillis();
		
		activity.getLayoutInflater().inflate( R.layout.window, this );
		this.appState = AppContext.getInstance();
		mainContent = (ViewGroup)findViewById(R.id.window);
		activityWindow = (ViewGroup)findViewById(R.id.main_activity_window);
		
		// A local variable shadows the field until it is assigned below. TabHost.setup() must run
		// before tabs are added to a TabHost found by id.
		TabHost tabHost = (TabHost) findViewById(R.id.tabHost);

		tabHost.setup();
		
		tabHost.setOnTabChangedListener(this);
		
		this.tabHost = tabHost;

		// Each string is both the tab tag and its label. Every other method compares tags against
		// these literals ignoring case, so renaming one means changing all of those checks too.
		String[] tabs = {"TOP", "GENRES", "PLAYLIST", "ACCOUNT", "HISTORY"};
		for(int i = 0; i < tabs.length; i++ )
		{
			String id = tabs[i];
			String label = tabs[i];
			TabSpec spec = tabHost.newTabSpec(id);
			// Passing this as the content factory defers building each tab's view to
			// createTabContent.
			spec.setContent(this);
			MainActivity.setTabIndicator(spec, label);
			tabHost.addTab(spec);
		}
		
		// Sets each tab indicator to 44 dp in pixels. At density 2.0 this gives 88 px, and at 1.5
		// it gives 66 px. The params object is changed in place without calling setLayoutParams.
		for( int i = 0; i < tabHost.getTabWidget().getTabCount(); i++ )
		{
			android.view.ViewGroup.LayoutParams layoutParams = tabHost.getTabWidget().getChildAt(i).getLayoutParams();
			layoutParams.height = (int)(44*getResources().getDisplayMetrics().density);
		}
		
		tabHost.setCurrentTabByTag("TOP");
		
		View playInBackground = findViewById(R.id.button_playInBackground);
		// Starts with the play-in-background button collapsed to zero height and invisible.
		// onBackPressed shows it only when the player is docked.
		hidePlayInBackground();
		
		playInBackground.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// showWarningIfNeeded returns true when it showed a warning, and in that case the
				// app stays in the foreground.
				if( !PlayBackgroundWarningActivity.showWarningIfNeeded() )
					MainActivity.getInstance().moveToBackground();				
			}
		});

		// scale the tab titles by the smaller screen dimension
		try {
			int w = activity.screenWidth;
			if( activity.screenHeight < activity.screenWidth )
				w = activity.screenHeight;
			
			int pointOfW =  AppContext.pxToDp(w);
            Logger.log("=========pointofW="+pointOfW);
			// Integer division makes the size step by 1 per 15 dp. At 360 dp: 10 + 40/15 = 12. At
			// 600 dp: 10 + 18 = 28, clamped to 17. At 320 dp: 10, raised to 11. Any failure in
			// this block leaves the default title sizes.
			float textSize = 10 + ((pointOfW -320)/15);
			if( textSize > 17 )
				textSize = 17;
			if( textSize < 11 )
				textSize =11;
			
			TextView view = null;
			for( int i =0; i  < tabs.length; i++ ) {
				view = (TextView)tabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
				view.setTextSize(textSize);
			}
		} catch (Throwable e) {
		}

		adBanner = new AdBannerView(activity, c, this);
		bannerContainer = (FrameLayout)findViewById(R.id.bannerView);
		// The banner frame is detached from the window here. updateBanner later hands it to
		// adLoader.setParent when a banner should be shown.
		activityWindow.removeView(bannerContainer);
		adLoader = new AdViewHolder();
		adLoader.setView(adBanner);
		interstitialAd = new AdInterstitialManager(activity, this);
	}

	/**
	 * Time of the last update check. onResumeActivity runs a new check only on the first resume or
	 * after five minutes since this time.
	 */
	long lastSyncTime;

	boolean firstResume = true;

	PlayingVideoView playingView;
	/**
	 * True only while the player is docked as a mini player. positionPlayer moves the player only
	 * in that state, and onPlayerRotated and releasePlayer clear it.
	 */
	boolean playerVisible = false;

	/**
	 * Applies an orientation change to the player's video mode and the full-screen flags, then
	 * re-docks the player if it is minimised.
	 */
	final void onPlayerLayoutChanged(int mode) {
		if( this.playingView != null )
			this.playingView.setVideoModeForOrientation(mode);
		
		applyOrientationLayout(mode);
		
		if (playerVisible) {
			positionPlayer();
		}
	}

	/**
	 * Repositions on the UI thread because positionPlayer reads this view's new width and height.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		activity.runOnUiThreadSafely(new Runnable() {
			@Override
			public void run() {
				positionPlayer();
			}
		});
	}

	/**
	 * Returns false for items it does not handle so the caller can process them. The home button
	 * closes the player first, then search, then the GENRES, PLAYLIST or ACCOUNT sub-page. On
	 * other tabs it is left unhandled.
	 */
	public final boolean onMenuItemSelected(int itemId) {
		boolean handled = true;
		if (itemId == android.R.id.home) {
			if (viewMode == MODE_PLAYING) {
				onBackPressed();
			} else if (searchOpen) {
				if (!searchView.backPressed())
					hideSearch();
			} else {
				String strTag = tabHost.getCurrentTabTag();
				if (strTag.equalsIgnoreCase("GENRES")) {
					if ((genreDepth == 0 && showingCollections) || genreDepth == 1)
						onBackPressed();
				} else if (strTag.equalsIgnoreCase("PLAYLIST")) {
					if (playlistMode == 1)
						onBackPressed();
				} else if (strTag.equalsIgnoreCase("ACCOUNT")) {
					accountView.handleBack();
				} else {
					handled = false;
				}
			}
		} else if (itemId == R.id.menu_add_song) {
			appState.showAddToPlaylistDialog(getContext(), appState.getCurrentSong(), null);
		} else if (itemId == R.id.menu_add_song_yt) {
			addVideoToAccountPlaylist(appState.getCurrentSong());
		} else if (itemId == R.id.menu_repeat) {
			// Repeat mode takes nextRepeatMode, and any value above 2 wraps to 0, so the stored
			// mode stays in 0..2.
			AppContext.getInstance().repeatMode = AppContext.getInstance().nextRepeatMode;
			if (AppContext.getInstance().repeatMode > 2)
				AppContext.getInstance().repeatMode = 0;
			activity.showToast(appState.nextRepeatModeTitle);
			AppContext.getInstance().saveOptions();
			MainActivity.getInstance().invalidateOptionsMenu();
		} else if (itemId == R.id.menu_shuffle) {
			AppContext.getInstance().toggleShuffle();
			AppContext.getInstance().saveOptions();
			if (appState.shuffle)
				activity.showToast("Shuffle ON");
			else
				activity.showToast("Shuffle OFF");
			MainActivity.getInstance().invalidateOptionsMenu();
		} else if (itemId == R.id.menu_play_back) {
			// Forwards to the player as event 1000 with param 1000 for back and 1004 for next, the
			// same channel the player uses for its own events.
			if (playingView != null)
				playingView.onEvent(this, 1000, 1000, null);
		} else if (itemId == R.id.menu_play_next) {
			if (playingView != null)
				playingView.onEvent(this, 1000, 1004, null);
		} else {
			handled = false;
		}
		return handled;
	}

	public final boolean isWindowReady() {
		tabHost.getCurrentTabTag();
		return true;
	}

	// per tab views
	protected SongListView topListView,historyListView;
	private LibraryPanel accountView;
	private View currentContentView;
	/**
	 * Set by updateTabState for tabs that are not visible. onTabChanged reloads the tab and clears
	 * its flag when it is next shown.
	 */
	private boolean needsGenreRefresh, needsTopRefresh;

	private PlaylistListView localPlaylistView;
	
	private PlaylistContentView remotePlaylistView;
	
	AlertDialog updateDialog;

	@Override
	public View createTabContent(String tag) {

		FrameLayout container = null;

		if (tag.equalsIgnoreCase("TOP")) {
			final TrackSource playlist = appState.getTopPlaylist();

			SongListView listView = new SongListView(activity,playlist, this);
			listView.setBackgroundColor(Color.WHITE);
			listView.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));

			this.topListView = listView;

			ContentContainer topContainer = new ContentContainer(activity,
					this.topListView);
			container = topContainer;

			// top list still loading and empty
			if (appState.loadingTop && playlist.tracks.size() == 0) {
				topContainer.showProgress();
			}

			// This id and the others below must match the ids in getTabView, or the busy spinner
			// for that tab is never found.
			container.setId(0x1110); // 4368
		} else if (tag.equalsIgnoreCase("GENRES")) {
			View root = this.createGenresView();
			ContentContainer genreContainer = new ContentContainer(activity, root);
			container = genreContainer;
			// Shows the spinner if either the category list or the all-genre songs are still
			// loading.
			if (this.appState.loadingCategories || this.appState.loadingGenre) {
				genreContainer.showProgress();
			}

			container.setId(0x1111); // 4369
		} else if (tag.equalsIgnoreCase("ACCOUNT")) {
			// The account panel itself serves as the container, and it is kept so back handling,
			// titles and resume can reach it.
			LibraryPanel panel = new LibraryPanel(MainActivity
					.getInstance(), this);
			container = panel;
			this.accountView = panel;
			container.setId(0x1112); // 4370
		} else if (tag.equalsIgnoreCase("PLAYLIST")) {
			View root = this.createPlaylistView();
			container = new ContentContainer(activity, root);
			container.setId(0x1113); // 4371
		} else if( tag.equalsIgnoreCase("HISTORY") ) {
			TrackSource playlist = appState.getHistoryPlaylist();

			SongListView listView = new SongListView(activity,playlist, this);
			listView.setBackgroundColor(Color.WHITE);
			listView.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
			historyListView = listView;
			container = new ContentContainer(activity, listView);
			container.setId(0x1114); // 4372
		}

		return container;
	}

	/**
	 * View mode. a window may have 2 mode: NORMAL and VIDEO-PLAYING
	 */
	final static int MODE_NORMAL = 0;
	final static int MODE_PLAYING = 1;

	final int getViewMode() {
		return viewMode;
	}

	int genreDepth = 0;// 0 = genre list, 1 = songs of the selected genre
	/**
	 * At depth 0, selects between the collections index and the genre list. onBackPressed and
	 * setViewMode treat it as a sub-page with a back button.
	 */
	boolean showingCollections = false;

	/**
	 * Builds a fresh view for the current genre state. Before replacing it, the previous genre
	 * list view is released. The new view becomes currentContentView, which receives the results
	 * of request 4 and request 3 in onEvent.
	 */
	private View createGenresView() {
		View view = null; 
		if (genreDepth == 0) {
			View genreView;

			if (this.showingCollections) {
				Vector<SearchCategory> categories = this.appState.collections;
				genreView = new IndexableGenreListView(activity, categories);
			} else {
				// The categories are requested from AppContext before they are read, so the list
				// starts from whatever it holds now.
				this.appState.loadCategories();
				Vector<SearchCategory> categories = this.appState
						.getCategories();
				genreView = new GenreListView(activity, categories);
			}

			genreView.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
			genreView.setBackgroundColor(Color.WHITE);

			if (this.currentContentView != null) {
				if (this.currentContentView instanceof GenreListView) {
					((GenreListView) this.currentContentView).release();
				}
				if (this.currentContentView instanceof IndexableGenreListView) {
					((IndexableGenreListView) this.currentContentView).release();
				}
			}
			this.currentContentView = genreView;

			// Starts a category fetch (request 4) only if AppContext reports that the categories
			// need refreshing.
			loadGenreList();
			view = genreView;
			
		} else if (genreDepth == 1) {
			TrackSource playlist = appState.getGenrePlaylist();
			SongListView listView = new SongListView(activity, playlist,this);
			listView.setBackgroundColor(Color.WHITE);
			listView.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
			// The empty-list placeholder is disabled here because the genre songs may be filled
			// later by a fetch.
			listView.setEmptyEnabled(false);
			listView.setBackgroundColor(Color.WHITE);

			if (currentContentView != null) {
				if (currentContentView instanceof GenreListView) {
					((GenreListView) currentContentView).release();
				}
				if (currentContentView instanceof IndexableGenreListView) {
					((IndexableGenreListView) currentContentView).release();
				}
			}
			this.currentContentView = listView;
			view = listView;
		}
		return view;
	}

	/**
	 * Rebuilds the PLAYLIST content only while that tab is current. Otherwise onTabChanged
	 * refreshes whichever view it finds later.
	 */
	private void refreshPlaylistTab() {
		if (tabHost.getCurrentTabTag().compareTo("PLAYLIST") == 0) {
			ContentContainer container = (ContentContainer) tabHost
					.getCurrentView();
			container.removeAllViews();
			container.addView(this.createPlaylistView());
		}
	}

	int playlistMode = 0;// 0 = top level, else -> songs

	/**
	 * Both the playlist list and the playlist content view get id 110 so onTabChanged can find
	 * either one. Each branch releases the other view and clears its reference.
	 */
	private View createPlaylistView() {
		View view;

		if (playlistMode == 0) {
			PlaylistListView listView = new PlaylistListView(activity);
			listView.setId(110);

			this.localPlaylistView = listView;
			if (this.remotePlaylistView != null) {
				this.remotePlaylistView.release();
				this.remotePlaylistView = null;
			}

			view = listView;
		} else {
			TrackSource playlist = appState.getCurrentPlaylist();

			PlaylistContentView contentView = new PlaylistContentView(activity,
					playlist, this);
			contentView.setId(110);

			this.remotePlaylistView = contentView;
			if (this.localPlaylistView != null) {
				this.localPlaylistView.release();
				this.localPlaylistView = null;
			}
			view = contentView;
		}

		view.setBackgroundColor(Color.WHITE);

		return view;
	}

	/**
	 * Does nothing without a current playlist. If the PLAYLIST tab is created by this switch,
	 * playlistMode 1 makes it open on the songs. Once the tab exists, onTabChanged reads the mode
	 * back from the view with id 110.
	 */
	public final void showPlaylist() {
		if (appState.getCurrentPlaylist() != null) {
			playlistMode = 1;
			tabHost.setCurrentTabByTag("PLAYLIST");
		}
	}

	final void showNationDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

		Vector<KeyValuePair> items = appState.getNations();

		NationListView listView = new NationListView(activity, items);
		alertDialog.setView(listView);
		alertDialog.setTitle("Select nation");
		alertDialog.setNegativeButton("Cancel", null);
		AlertDialog dialog = alertDialog.create();
		// The dialog is kept in AppContext so the item click handler can dismiss it and clear it.
		AppContext.getInstance().nationDialog = dialog;

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// The row id is used as an index into the nations list. Ids outside the list are
				// ignored, and the dialog stays open.
				int index = (int) id;
				try {
					Logger.log("------dialog item selected: " + index);
					Vector<KeyValuePair> nations = appState.getNations();
					if (index < nations.size()) {
						KeyValuePair pair = nations.elementAt(index);
						appState.selectNation(pair.value);
						
						updateTabState();
						AppContext.getInstance().nationDialog.dismiss();
						AppContext.getInstance().nationDialog = null;
					}
				} catch (Throwable e) {
				}
			}
		});

		dialog.show();
	}
	
	/**
	 * Called after a nation change. It leaves the genre song page, marks both list tabs as stale,
	 * reloads the visible one at once, and then starts any top-list or category fetches that
	 * AppContext reports as needed.
	 */
	final void updateTabState() {
		String currentTab = tabHost.getCurrentTabTag();
		
		if( genreDepth == 1 ) {
			genreDepth  = 0;
			activity.getActionBar().setDisplayHomeAsUpEnabled(false);
		}
		
		needsGenreRefresh = true;
		needsTopRefresh = true;
		if (currentTab.equalsIgnoreCase("TOP"))
		{
			needsTopRefresh =false;
			// Assumes the TOP tab content has been created, since topListView is set only in
			// createTabContent.
			this.topListView.reloadAdapter();
		}
		else if (currentTab.equalsIgnoreCase("GENRES")) {
			needsGenreRefresh = false;
			this.genreDepth = 0;
			refreshGenresTab();
		}
		
		loadTopTracks();
		loadGenreList();		
	}

	/**
	 * Only acts while GENRES is the current tab. The "all" category reuses the all-genre fetch
	 * (request 3). Any other category loads a cached collection file or fetches the collection
	 * (request 6).
	 */
	public final void onGenreSelected() {
		String tagId = tabHost.getCurrentTabTag();

		if (tagId.equalsIgnoreCase("GENRES")) {
			this.genreDepth = 1;
			activity.setActionBarTitle(appState.getCurrentCategory().label);

			boolean showProgress = false;
			if (appState.getCurrentCategory().isAll()) {
				this.refreshGenresTab();

				if (appState.needsGenreRefresh()) {
					Logger.log("=====================UPDATE top of selected genre");
					// loadingGenre stays true until onEvent handles request 3, and onTabChanged
					// keeps the spinner while it is set.
					appState.loadingGenre = true;
					this.genresTask = new UpdateChecker(this);
					this.genresTask.setRequestId(3);
					this.genresTask.fetchGenre();
					startTabBusy("GENRES");
				}
			} else {
				SearchCategory category = appState.getCurrentCategory();

				// Any collection fetch still running is cancelled before the next collection is
				// loaded or fetched.
				if (genreTrackTask != null)
					genreTrackTask.cancel();

				// A cached collection file fills the genre songs at once. Otherwise the list is
				// cleared and a collection fetch with request id 6 is started, which later fills it.
				if (appState.loadCollectionFile(category.label)) {
					this.appState
							.setGenreSongs(this.appState.collectionPlaylist.tracks);
					showProgress = false;
				} else {
					this.appState.collectionPlaylist.tracks.removeAllElements();
					this.appState.setGenreSongs(null);
					UpdateChecker checker = new UpdateChecker(this);
					checker.setRequestId(6);
					checker.fetchCollection(category.label);
					this.genreTrackTask = checker;
					showProgress = true;
				}

				this.refreshGenresTab();
				if( showProgress )
					((ContentContainer) tabHost.getCurrentView()).showProgress();
			}
			// Entering depth 1 goes through setViewMode so the back button appears.
			this.setViewMode(MODE_NORMAL);
		}
	}

	/**
	 * Switches GENRES to the collections index and fetches collections (request 5) only when none
	 * are held and none are loading. Any failure is swallowed.
	 */
	public final void showCollections() {
		try {
			activity.setActionBarTitle(appState.getCurrentCategory().label);
			this.showingCollections = true;
			refreshGenresTab();

			if (appState.collections.size() == 0
					&& this.appState.loadingCollections == false) {
				this.collectionsTask = new UpdateChecker(this);
				this.collectionsTask.setRequestId(5);
				this.collectionsTask.fetchCollections();
				((ContentContainer) tabHost.getCurrentView()).showProgress();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Acts only when GENRES is visible and clears the stale flag. Rebuilding through
	 * createGenresView may itself start a category fetch.
	 */
	private void refreshGenresTab() {
		if (tabHost.getCurrentTabTag().equalsIgnoreCase("GENRES")) {
			needsGenreRefresh = false;
			ContentContainer container = (ContentContainer) tabHost
					.getCurrentView();
			
			container.clearContent();
			container.removeAllViews();
			
			View root = this.createGenresView();

			System.gc();
			
			container.addView(root);
			updateTitle();
		}
	}

	/**
	 * Records what to do after account sign-in returns. It is set before the sign-in screen starts
	 * and consumed once in onResumeActivity.
	 */
	enum PendingAction {
		NONE,
		LOGIN_THEN_CREATE_NEW_PLAYLIST,
		LOGIN_THEN_ADD_VIDEO_TO_ACC_PLAYLIST,
		LOGIN_THEN_GOTO_ACCOUNT_HOME,
	};

	PendingAction pendingAction = PendingAction.NONE;
	/**
	 * The track waiting to be added, used only with LOGIN_THEN_ADD_VIDEO_TO_ACC_PLAYLIST.
	 */
	Object pendingItem;

	/**
	 * Each task field holds a fetch in flight. It is set to null when onEvent handles its result,
	 * and destroy cancels any that are still set.
	 */
	UpdateChecker genresTask;
	UpdateChecker genreTrackTask;
	UpdateChecker topTask, collectionsTask;
	UpdateChecker updateTask;

	boolean adsBlocked = false;

	/**
	 * Returns true when the press was consumed and false when the caller may quit. The player goes
	 * first, then search, then the tab sub-pages (genre depth, collections, account pages,
	 * playlist songs).
	 */
	public final boolean onBackPressed() {
		boolean shouldQuit = false;
		final String strTag = tabHost.getCurrentTabTag();

		// ignore back presses that come right after a resume or a playback start
		if( System.currentTimeMillis() - lastUserActivity < 500 ) {
			return true;
		}
		if( lastPlayStart > 0 && System.currentTimeMillis() - lastPlayStart < 1000 ) {
			return true;
		}
		
		// Options are saved on every back press that passes the time guards, before any
		// navigation.
		appState.saveOptions();
		
		// A player that exists but is not docked is full-screen. Back first closes lyrics, closes
		// the player if it has an error, and otherwise docks it as a mini player.
		if (playingView != null && !playerVisible) {
			if( playingView.closeLyric() ) {
				return true;
			}
			else if (!playingView.isErrorFree()) {
				closePlayer();
				shouldQuit = true;
			} else {
				applyOrientationLayout(-1);
				
				if (playingView != null && playingView.getVideoMode() != 2) {
					playerVisible = true;

					// The background button stays hidden when the config hides it or disables
					// background playback. Otherwise it is shown at 50 dp only while the activity
					// reports an active player, and bannerHeight records that height.
					if (appState.versionConfig.hideBackgroundButton == 1 ||  appState.versionConfig.backgroundPlayback == 0 )
						hidePlayInBackground();
					else if (MainActivity.getInstance().isPlayerActive()) {
						View view = findViewById(R.id.button_playInBackground);

						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
						bannerHeight = AppContext.dpToPx(50);
						layoutParams.height = bannerHeight;
						view.setLayoutParams(layoutParams);
						view.setVisibility(View.VISIBLE);
					}

					// Video mode 2 is the docked state in this class: the check above skips
					// docking if the player is already in it, and onPlayerRotated uses 0 and 1 for
					// full-screen.
					playingView.setVideoMode(2);
					setViewMode(MODE_NORMAL);
				}

				updateBanner();
				positionPlayer();
				shouldQuit = true;

				// Search hidden for playback by a 1230 event or a rotation is reopened once the
				// player is docked.
				if (searchResumePending) {
					searchResumePending = false;
					showSearch();
					searchView.requestFocus();
				}
			}

		} else if (searchOpen && searchView != null) {
			// Back always closes search when it is not refreshable. It is consumed either way.
			if (!searchView.isRefreshable()) {
				hideSearch();
			}
			shouldQuit = true;
		} else {

			if (strTag.equalsIgnoreCase("GENRES")) {
				if (this.genreDepth == 1) {
					this.genreDepth = 0;
					this.refreshGenresTab();
					this.setViewMode(MODE_NORMAL);
					return true;
				} else if (AppContext.showCollections && this.genreDepth == 0
						&& this.showingCollections) {
					this.showingCollections = false;
					this.refreshGenresTab();
					return true;
				}

			}

			// The account panel's handleBack decides whether it had a sub-page to leave. If not,
			// the press falls through to return false.
			if (strTag.equalsIgnoreCase("ACCOUNT")) {
				if (this.accountView.handleBack()) {
					return true;
				}
			} else if (strTag.equalsIgnoreCase("PLAYLIST")) {
				if (this.playlistMode == 1) {
					this.playlistMode = 0;
					this.refreshPlaylistTab();
					this.setViewMode(MODE_NORMAL);
					return true;
				}
			}

		}

		return shouldQuit;
	}

	
	/**
	 * Releases the player, clears the current song and removes the view from the window. Errors
	 * are logged, so callers continue even if the release throws.
	 */
	private void releasePlayer() {

		try {
			Logger.log("----DESTROYING PlayingVideoView");
			if (playingView != null) {
				playingView.release();
			}
			Logger.log("----DESTROYING PlayingVideoView 1");
			appState.setCurrentSong(null);
			Logger.log("----DESTROYING PlayingVideoView 2");
			playerVisible = false;
			activityWindow.removeView(playingView);
			playingView = null;
			System.gc();
		} catch (Throwable e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Full close: also resets the back-press guard, returns to normal mode, repositions, and then
	 * either reopens pending search or re-attaches the banner.
	 */
	private void closePlayer() {
		try {
			lastPlayStart = 0;
			
			releasePlayer();
			
			setViewMode(MODE_NORMAL);
			applyOrientationLayout(-1);
			
			Logger.log("----DESTROYING PlayingVideoView 3");
			positionPlayer();
			Logger.log("----DESTROYING PlayingVideoView 4");
			if (searchResumePending) {
				searchResumePending = false;
				showSearch();
			}
			else {
				updateBanner();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Frees the player without the mode, orientation and banner changes that closePlayer makes.
	 */
	final void destroyPlayer() {
		releasePlayer();		
	}
	
	boolean searchOpen = false;
	boolean searchResumePending = false;

	/**
	 * Starts the song after a delay. It uses whatever playingView holds when it runs, not the view
	 * at scheduling time.
	 */
	class PlayVideoHandler implements Runnable {
		Track song;

		PlayVideoHandler(Track song) {
			this.song = song;
		}

		@Override
		public void run() {
			playingView.playSong(song);
			setViewMode(MODE_PLAYING);
		}
	}

	/**
	 * Every play replaces the player with a fresh view. Ignores null. The banner is detached
	 * first, and lastPlayStart is stamped so back presses in the next second are ignored.
	 */
	private void playVideo(final Track song) {

		if (song != null) {
			lastPlayStart = System.currentTimeMillis();
			MainActivity.getInstance().hideKeyboard();

			this.resetBanner();

			if (playingView != null) {
				this.releasePlayer();
			}

			if (playingView == null) {
				PlayingVideoView view = new PlayingVideoView(activity, this, activity);
				activityWindow.addView(view);
				playingView = view;
			}

			lastPlayStart = System.currentTimeMillis();
			// The 250 ms delay gives the newly added player view time before playSong and the
			// switch to playing mode.
			MainActivity.getInstance().runDelayed(new PlayVideoHandler(song), 250);
		}
	}

	@Override
	public void onEvent(Object source, int event, int param, Object object) {
		try {
			boolean showFinishAlert = true;

			if (event == 1300)
				showSearch();

			if (event == 1301 && searchView != null && searchOpen) {
				this.searchQuery = (String) object;
				searchView.search(searchQuery);
				updateTitle();
			}

			// Restarts the interstitial counters and saves them. Param 100 also resumes a paused
			// player.
			if (event == 1603) {
				AppContext.getInstance().lastInterstitialTime = System.currentTimeMillis();
				this.appState.videosSinceInterstitial = 0;
				AppContext.getInstance().saveOptions();

				if (param == 100 && playingView != null)
					playingView.resumeFromBackground();
			}

			if (event == 1604) {
				this.appState.openingOwnScreen = true;
			}

			// banner
			if (event == 1600) {
				// Param 1 means show the banner and any other value means hide it. The change runs
				// through runDelayed rather than in this call.
				final boolean v = (param == 1);

				MainActivity.getInstance().runDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							setBannerVisible(v);
						} catch (Throwable e) {
						}
					}
				}, 1);
			}

			if (event == 1601) {
				if( playingView != null ) {
					// Marks the player to pause on leave and the banner for re-initialisation,
					// which onResumeActivity performs on the next resume.
					AppContext.getInstance().pausePlayerOnLeave = true;
					adReloadNeeded = true;
					
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								playingView.pauseForBackground();
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					});
				}
			}

			if (event == 1234) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setTitle("Confirmation");
				dialog.setMessage("\nDo you want to clear history?\n");
				dialog.setPositiveButton("Clear all",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									appState.clearHistory();
									if( historyListView != null )
										historyListView.reloadAdapter();
								} catch (Throwable e) {
								}
							}
						});
				dialog.setNegativeButton("Cancel", null);
				dialog.show();
			} else if (event == 1240) {
				// Plays from the first track of the source. An empty list makes firstElement throw
				// NoSuchElementException, which the outer catch drops.
				TrackSource playlist = (TrackSource) object;
				AppContext.getInstance().setPlaySource(playlist.tracks, playlist, false);
				playVideo(playlist.tracks.firstElement());
			} else if (event == 1230) {
				// An open search is hidden for playback and marked to reopen when the player is
				// docked or closed.
				if( searchOpen ) {
					hideSearch();
					searchResumePending = true;
				}
				final Track track = (Track) object;
				if (track.isPrivateVideo()) {
					MainActivity.getInstance().showToast("Can not play Private Video.");
				} else {
					playVideo(track);
				}
			}

			// player events
			if (event == 1000) {
				if (param == 1010) {
					this.onBackPressed();
				}
				if (param == 1016) {
					closePlayer();
				}
				if (param == 1020) {
					releasePlayer();
					hidePlayInBackground();
				}
				if (param == 1030) {
					Track song = (Track) object;
					appState.showAddToPlaylistDialog(getContext(), song, null);
				}
				if (param == 1031) {
					Track song = (Track) object;
					this.addVideoToAccountPlaylist(song);
				}
				if (param == 1015) {
					this.resetBanner();
					onPlayerRotated();
				}
			}

			// app info / update check finished
			if (event == 1500) {
				// Event 1500 ends an update check. updateTask is cleared so onResumeActivity
				// starts a fresh one.
				UpdateChecker checker = (UpdateChecker) source;
				updateTask = null;

				if (checker.isUpdated()) {
					// updateCheckCount counts update checks 0, 1, 2 and back to 0. The update dialog
					// appears only on count 0, so it shows on every third check while an update is
					// available. With no update the count resets to 0.
					if( appState.appUpdateAvailable ) {
						if( appState.updateCheckCount == 0 )
						{
							activity.runOnUiThreadSafely(new Runnable() {
							@Override
								public void run() {
									try {
										showUpdateDialog();
									} catch (Throwable e) {
									}
								}
							});
						
							showFinishAlert = false;
						}
						
						appState.updateCheckCount=appState.updateCheckCount+1;
						if( appState.updateCheckCount >= 3 ) {
							appState.updateCheckCount=0;
						}
					}
					else {
						appState.updateCheckCount=0;
					}
					appState.saveOptions();
				}

				// Requests 6 and 4 always show the network error toast. Request 3 shows it only
				// when param is 0. The toast also stops skipUpdateVersion from raising its alert
				// on top of it.
				if( (param == 0 && checker.getRequestId() == 3) || checker.getRequestId() == 6  || checker.getRequestId() == 4) {
					MainActivity.getInstance().showToast("Network error.");
					showFinishAlert = false;
				}

				// skipUpdateVersion shows the version alert only when the latest version differs
				// from the one already seen.
				if( showFinishAlert ) {
					skipUpdateVersion();
				}

				// Without the updated flag, the error dialog, the top-list load and the ad setup
				// below are all skipped.
				if (checker.isUpdated() == false)
					return;

				if (param == 0) {
					final String errorText = (String) object;
					// The same error text is not shown twice while its dialog is open. Dismissing
					// the dialog clears lastError, so it can appear again later.
					if (this.lastError == null || this.lastError.compareTo(errorText) != 0) {
						this.lastError = errorText;
						
						activity.runOnUiThreadSafely(new Runnable() {
							@Override
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										activity);
								builder.setTitle("Error");
								builder.setMessage(errorText);
								builder.setNegativeButton("Close", null);

								AlertDialog dialog = builder.create();
								dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										MainWindowView.this.lastError = null;
									}
								});
								dialog.show();
							}
						});
					}

					Logger.log("------------CHECKING UPDATE FAILED/");

					Logger.log(errorText);
				} else {
					Logger.log("------------CHECKING UPDATE DONE.");
					// A successful check starts the top-list fetch if AppContext reports that it
					// is stale.
					MainWindowView.this.loadTopTracks();
				}

				// Ads are initialised once, after the first update check that reaches this point,
				// unless ads are blocked.
				if (!adsInitialized && adsBlocked == false ) {
					adBanner.initBannerTypes();				
					interstitialAd.initAds();
					
					adsInitialized = true;
				}

			}

			// list fetch finished
			if (event == 1220) {
				UpdateChecker checker = (UpdateChecker) source;

				// A checker's request id says which request it made: 2 is the top
				// list, 4 the categories, 3 the all-genre fetch, 5 the collections and 6
				// a collection's songs. Keep these in step with the setRequestId calls.
				if (checker.getRequestId() == 2) {
					appState.loadingTop = false;
					if( this.topListView != null)
						this.topListView.onEvent(this ,1400, 2, this.appState.topPlaylist);
					topTask = null;
					stopTabBusy("TOP");
				}

				if (checker.getRequestId() == 4) {
					appState.loadingCategories = false;

					// Category results go to the visible genre view only if it is a
					// DownloadListener. Otherwise the data stays in AppContext for the next
					// rebuild.
					if (this.currentContentView != null
							&& this.currentContentView instanceof DownloadListener) {
						((DownloadListener) this.currentContentView)
								.onEvent(this, 1400, 4,
										this.appState.categories);
					}
					genresTask = null;

					this.stopTabBusy("GENRES");
				}

				if (checker.getRequestId() == 3) {
					Logger.log("========UPDATE selected genre DONE. raise event to view now");
					appState.loadingGenre = false;
					
					if( this.currentContentView != null && this.currentContentView instanceof DownloadListener ) {
						((DownloadListener)this.currentContentView).onEvent(this , 1400, 3, this.appState.genrePlaylist);
					}
					
					genresTask = null;
					stopTabBusy("GENRES");
				}

				if (checker.getRequestId() == 5) {
					collectionsTask = null;
					this.stopTabBusy("GENRES");
					this.appState.loadingCollections = false;
					// Rebuilding the tab makes the fetched collections appear.
					refreshGenresTab();
				}
				
				if (checker.getRequestId() == 6) {
					this.genreTrackTask = null;
					this.stopTabBusy("GENRES");
					// The fetched collection songs become the genre songs, and the tab rebuild
					// then shows them.
					appState.setGenreSongs(this.appState.collectionPlaylist.tracks);
					refreshGenresTab();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private String lastError;

	/**
	 * Fetches the top list as request 2 only when AppContext reports it stale. onEvent clears
	 * loadingTop and stops the spinner.
	 */
	private void loadTopTracks() {
		if( this.appState.needsTopListRefresh()) {
			appState.loadingTop = true;
			this.topTask = new UpdateChecker(MainWindowView.this);
			this.topTask.setRequestId(2);
			this.topTask.fetchTop100Playlist();
			startTabBusy("TOP");
		}
	}
	
	/**
	 * Fetches categories as request 4 under the same rule. Both the genre list and updateTabState
	 * call this.
	 */
	private void loadGenreList() {
		if (this.appState.needsCategoriesRefresh()) {
			this.appState.loadingCategories = true;
			this.genresTask = new UpdateChecker(MainWindowView.this);
			this.genresTask.setRequestId(4);
			this.genresTask.fetchCategories();
			startTabBusy("GENRES");
		}
	}

	private void setActionBarTitle(String title) {
		activity.setActionBarTitle(title);
	}

	/**
	 * While search is open and not playing, the title is left as search set it.
	 */
	final void updateTitle() {
		if (viewMode == MODE_PLAYING)
			setActionBarTitle("Playing");
		else if (!searchOpen) {
			String strTag = tabHost.getCurrentTabTag();
			if (strTag.equalsIgnoreCase("TOP"))
				setActionBarTitle("Top 100");
			else if (strTag.equalsIgnoreCase("GENRES")) {
				if (this.genreDepth == 0) {
					if (this.showingCollections)
						setActionBarTitle("Collections");
					else
						setActionBarTitle("Genres");
				} else
					setActionBarTitle(appState.getCurrentCategory().label);
			} else if (strTag.equalsIgnoreCase("ACCOUNT"))
				setActionBarTitle(this.accountView.getTitleText());
			else if (strTag.equalsIgnoreCase("PLAYLIST")) {
				if (playlistMode == 0)
					setActionBarTitle("Playlist");
				else
					setActionBarTitle(appState.getCurrentPlaylist().sourceName);
			} else if( strTag.equalsIgnoreCase("HISTORY")) {
				setActionBarTitle("History");
			}
		}
	}

	/**
	 * Re-runs the tab-change handling for the current tab, which refreshes its content, spinner,
	 * back button and title.
	 */
	public final void reloadCurrentTab() {
		try {
			this.onTabChanged(tabHost.getCurrentTabTag());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		if (tabId.equalsIgnoreCase("TOP")) {
			if (appState.loadingTop == false)// not loading data
				stopTabBusy(tabId);
			
			if (needsTopRefresh) {
				needsTopRefresh  = false;
				this.topListView.reloadAdapter();
			}
			
			this.topListView.invalidateRows();
		} else if (tabId.equalsIgnoreCase("GENRES")) {
			if (this.showingCollections) {
				if (this.appState.loadingCollections == false) // not loading data
					stopTabBusy(tabId);
			} else {
				// The spinner stops only when no single-genre search is running and neither the
				// category fetch nor the all-genre fetch is active.
				if( genreTrackTask == null && (appState.loadingCategories == true || appState.loadingGenre == true) == false ) 
					stopTabBusy(tabId);// not loading data
			}
			if (needsGenreRefresh)
				this.refreshGenresTab();
		} else if (tabId.equalsIgnoreCase("ACCOUNT")) {
			if ( this.accountView != null)
				this.accountView.onResumeTab();
		} else if (tabId.equalsIgnoreCase("PLAYLIST")) {
			ContentContainer container = (ContentContainer) tabHost
					.getCurrentView();
			// Id 110 is set on both playlist views in createPlaylistView, and the view found
			// decides playlistMode.
			View view = container.findViewById(110);
			if (view instanceof PlaylistListView) {
				playlistMode = 0;
				((PlaylistListView) view).refresh();
			} else if (view instanceof PlaylistContentView) {
				playlistMode = 1;
				((PlaylistContentView) view).refresh();
			}
		} else if( tabId.equalsIgnoreCase("HISTORY")) {
			// Assumes the HISTORY content exists. That holds once TabHost has built the tab for
			// this selection.
			historyListView.reloadAdapter();
		}
		this.setViewMode(this.viewMode);
		updateTitle();
	}

	/**
	 * Posted to the UI thread because fetch results may arrive elsewhere. It acts only if the tab
	 * is still current when the task runs, so a spinner on a tab the user has left is not touched.
	 */
	private void stopTabBusy(final String tabId) {
		activity.runOnUiThreadSafely(new Runnable(){
			@Override
			public void run() {
				Logger.log("STOP-BUSY-OF: " + tabId);
				try {
					if (tabHost.getCurrentTabTag().equalsIgnoreCase(tabId)) {
						getTabView(tabId).hideProgress();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Finds a tab container by the fixed ids set in createTabContent. It returns null for HISTORY
	 * or an unknown tag, and the callers' catch blocks absorb that.
	 */
	final ContentContainer getTabView(String tabId) {
		View view = tabHost.getCurrentView();
		View root = null;
		if (tabId.equalsIgnoreCase("TOP")) {
			root = view.findViewById(0x1110); // 4368
		} else if (tabId.equalsIgnoreCase("GENRES")) {
			root = view.findViewById(0x1111); // 4369
		} else if (tabId.equalsIgnoreCase("ACCOUNT")) {
			root = view.findViewById(0x1112); // 4370
		} else if (tabId.equalsIgnoreCase("PLAYLIST")) {
			root = view.findViewById(0x1113); // 4371
		}
		return (ContentContainer) root;
	}

	/**
	 * Same rules as stopTabBusy: the spinner appears only if the tab is current when the posted
	 * task runs.
	 */
	private void startTabBusy(final String tabId) {
		activity.runOnUiThreadSafely(new Runnable(){
			@Override
			public void run() {
				Logger.log("START-BUSY-OF: " + tabId);
				try {
					if (tabHost.getCurrentTabTag().equalsIgnoreCase(tabId)) {
						getTabView(tabId).showProgress();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sets the playlist first, because the rebuilt content view reads it from AppContext.
	 */
	public final void playPlaylist(TrackSource playlist) {
		appState.setCurrentPlaylist(playlist);
		playlistMode = 1;
		setActionBarTitle(playlist.sourceName);
		refreshPlaylistTab();
		this.setViewMode(MODE_NORMAL);
	}
	
	// -1 means: use the current configuration orientation
	private void applyOrientationLayout(int orientation)  {
		if( orientation == -1 )
			orientation = this.getResources().getConfiguration().orientation;
		
		// Landscape is always full-screen, and the second flag is set only in playing mode.
		// Portrait clears both flags.
		if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			if(this.viewMode == MODE_NORMAL )
				activity.setFullscreen(true,false);
			else
				activity.setFullscreen(true, true);
		}
		else
			activity.setFullscreen(false,false);
	}
	
	/**
	 * Expands the player to fill the window at the origin in playing mode. Video mode 1 is used
	 * for landscape and 0 for portrait. playerVisible is cleared so positionPlayer stops docking
	 * it.
	 */
	private void onPlayerRotated() {
		playerVisible = false;
		
		int mode = this.getResources().getConfiguration().orientation;
		setViewMode(MODE_PLAYING);
		applyOrientationLayout(mode);
		if(mode == Configuration.ORIENTATION_LANDSCAPE)
		{
			playingView.setVideoMode(1);
		}
		else
		{	
			playingView.setVideoMode(0);
		}
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)playingView.getLayoutParams();
		params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		
		playingView.setLayoutParams(params);
		try
		{
			playingView.setX(0);
			playingView.setY(0);
		}catch(Throwable e)
		{}
		
		// Search is hidden under the full-screen player and flagged to reopen when the player is
		// docked or closed.
		if( searchOpen ) {
			hideSearch();
			MainActivity.getInstance().setHomeUpEnabled(true);
			searchResumePending = true;
		}
	}
	
	/**
	 * Does nothing if search is already open. The screen is created once and reused. It is removed
	 * and re-added so it sits just below the player.
	 */
	private void showSearch() {
		Logger.log("=====preparingSearchVideo");
		if( searchOpen )
			return;
		
		try {
			if (searchView == null)
				searchView = new SearchScreen(MainActivity.getInstance(), this);
			searchOpen = true;
			
			MainActivity.getInstance().hideMoreMenu(false);

			activityWindow.removeView(searchView);

			// keep the player above the search view
			if (playingView != null) {
				int index = activityWindow.indexOfChild(playingView);
				activityWindow.addView(searchView, index);
			} else
				activityWindow.addView(searchView);

			// The search screen takes the banner from the main content.
			bannerState = 0;
			if( bannerVisible == true ) 
				searchView.refreshAd();

			activityWindow.forceLayout();
			
			setViewMode(MODE_NORMAL);
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always re-shows the menu and re-evaluates the banner, even when search was not open.
	 */
	private void hideSearch() {
		if (searchOpen) {
			searchOpen = false;

			MainActivity.getInstance().invalidateOptionsMenu();

			activityWindow.removeView(searchView);
			MainActivity.getInstance().hideKeyboard();
			MainActivity.getInstance().setHomeUpEnabled(false);
			updateTitle();
		}
		MainActivity.getInstance().setMenuVisible(true);
		updateBanner();
	}
	
	final void setViewMode(int mode) {
		// Action-bar state is saved only when entering playback and restored only when leaving
		// it, so repeated calls with the same mode leave it untouched.
		if( this.viewMode == MODE_NORMAL && mode == MODE_PLAYING ) {
			MainActivity.getInstance().saveActionBarState();
		}
		else if( this.viewMode == MODE_PLAYING && mode == MODE_NORMAL ) {
			MainActivity.getInstance().restoreActionBarState();
		}
		
		int oldMode = viewMode;
		viewMode = mode;
		// Playing mode hides the tabbed content rather than removing it, so tab state survives
		// playback.
		if (viewMode == MODE_PLAYING)
			mainContent.setVisibility(View.INVISIBLE);
		else
			mainContent.setVisibility(View.VISIBLE);

		if (viewMode == MODE_NORMAL) {
			if (searchOpen) {
				activity.getActionBar().setDisplayHomeAsUpEnabled(true);
			} else {
				String strTag = tabHost.getCurrentTabTag();
				
				boolean showBackButton = false;
				if( strTag.equalsIgnoreCase("GENRES")) {
					
					if( genreDepth == 0 && this.showingCollections )
						showBackButton = true;
					
					if( genreDepth == 1 )
						showBackButton = true;
				}
				else if( strTag.equalsIgnoreCase("PLAYLIST") ) 
					showBackButton = playlistMode == 1;
				else if( strTag.equalsIgnoreCase("ACCOUNT"))
					showBackButton = accountView.isSubPage();
				
				MainActivity.getInstance().setHomeUpEnabled(showBackButton);
			}
		}
		if( viewMode == MODE_PLAYING )
			MainActivity.getInstance().setHomeUpEnabled(true);
		
		updateTitle();
		// The options menu is rebuilt only on a real mode change.
		if( oldMode != mode &&  MainActivity.hasActionBarSupport() ) {
			activity.invalidateOptionsMenu();
		}
		applyOrientationLayout(-1);
	}

	/**
	 * Docks the mini player bottom-right, above the banner when one is attached. Example with a
	 * 1080x1920 view, a 400x300 player, a 100 px banner, and dp(40)=80 and dp(55)=110: x =
	 * 1080-400-80 = 600 and y = 1920-100-300-110 = 1410. Does nothing in playing mode.
	 */
	final void positionPlayer() {
		if( viewMode == MODE_PLAYING)
			return;
		
		float y = 0;
		boolean hasAd = bannerState == 1;
		
		if(  hasAd && this.bannerContainer != null )
			y = this.adBanner.getHeight();
		
		if (this.playingView != null && playerVisible) {
			try {
				int w = playingView.getMiniPlayerWidth();
				int h = playingView.getMiniPlayerSize();
				// dock to bottom-right
				float displayWidth = this.getWidth();
				float displayHeight = this.getHeight();

				float x = displayWidth - w
						- AppContext.dpToPx(40);
				
				this.playingView.setX(x);
				float viewY = displayHeight - y-h
					- AppContext.dpToPx(55);
				this.playingView.setY(viewY);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Cancels every fetch still running and frees the player and both ad objects. Fields are set
	 * to null so a second call skips them.
	 */
	public final void destroy() {
		if (updateTask != null) {
			updateTask.cancel();
			updateTask = null;
		}
		if (topTask != null) {
			topTask.cancel();
			topTask = null;
		}
		if (genresTask != null) {
			genresTask.cancel();
			genresTask = null;
		}
		if (this.collectionsTask != null) {
			this.collectionsTask.cancel();
			this.collectionsTask = null;
		}
		if (this.genreTrackTask != null) {
			this.genreTrackTask.cancel();
			this.genreTrackTask = null;
		}
		if (playingView != null) {
			playingView.release();
			playingView = null;
		}
		if( this.adBanner != null) {
			adBanner.destroyBanner();
			adBanner = null;
		}
		if( interstitialAd != null ) {
			interstitialAd.destroy();
			interstitialAd = null;
		}
		Logger.log("^^^^^^^Window DESTROYED");
	}

	// ADS
	
	boolean bannerVisible;
	public AdViewHolder adLoader;
	
	/**
	 * Reports false while ads are blocked, whatever the last visibility event said.
	 */
	public final boolean isBannerShown() {
		if( this.adsBlocked )
			return false;
		
		return this.bannerVisible;
	}
	
	public final AdViewHolder getAdLoader() {
		return this.adLoader;
	}
	
	public final void setAdEnabled(boolean value) {
		if( adBanner != null )
			adBanner.setVisible(value);
	}
		
	/**
	 * bannerShownAt keeps the first time the banner was shown. Hiding it clears the container at
	 * once. The follow-up refresh goes to the player in playing mode, to search when it is open,
	 * and otherwise to updateBanner.
	 */
	final void setBannerVisible(boolean visible) {
		bannerVisible = visible;
		
		if( visible ) {
			if( bannerShownAt == 0 ) 
				bannerShownAt = System.currentTimeMillis();
		}
		else {
			bannerContainer.removeAllViews();
			this.mainContent.forceLayout();
		}
		if( viewMode == MODE_PLAYING )
			playingView.refreshLayout();
		else
			activity.runOnUiThreadSafely(new Runnable(){
	
				@Override
				public void run() {
					if (searchOpen)
						searchView.refreshAd();
					else {
						updateBanner();
						positionPlayer();
					}					
				}
				
			});
		
	}
	
	int bannerState = 0;
	final void updateBanner() {
		// The banner is attached only in normal mode with banner type 1, and state 1 keeps it from
		// being attached again. If the banner is hidden or taken elsewhere, the state goes back to 0.
		if( bannerState != 1 
				&& bannerVisible == true && viewMode == MODE_NORMAL && 
				AppContext.getInstance().adConfig.bannerType == 1 ) 
		{
			adLoader.setParent(bannerContainer);
			bannerState = 1;
		}
		else if( bannerVisible == false )
			bannerState = 0;
	}
	long bannerShownAt = 0;
	
	/**
	 * Detaches the ad from its parent and resets the state to 0 so updateBanner can attach it
	 * again later.
	 */
	private void resetBanner() {
		adLoader.setParent(null);
		bannerState = 0;
		activity.runOnUiThreadSafely(new Runnable(){
			@Override
			public void run() {
				positionPlayer();
			}
		});
		mainContent.forceLayout();
	}

	boolean adReloadNeeded;
	boolean adsInitialized = false;
	
	long startupTime = System.currentTimeMillis();
	
	/**
	 * Returns true only when an interstitial is shown on this call, and false while the activity
	 * is paused. The branches form one chain, so preparing an ad, any failed check and showing an
	 * ad rule each other out within a call.
	 */
	public final boolean showInterstitialIfReady() {
		boolean shown = false;
		try
		{
			if( activity.paused ) 
				return false;
			
			if( MainActivity.getInstance().isAdsEnabled() ) {
				appState.adConfig.minVideoCount = 2;
				appState.adConfig.displayInterval = 1;					
				appState.adConfig.displayInterstitialAfter = 1;
				appState.adConfig.minVideoCount = 1;
			}

			if(interstitialAd == null)
			{
				Logger.log("-------##--mAdInterstitial == null");
				return false;
			}

			// The first branch preloads the next ad once the video count is within one of the
			// minimum and the elapsed time is within 300 seconds of the display interval. That
			// call then ends without showing anything.
			if( appState.videosSinceInterstitial >= appState.adConfig.minVideoCount - 1 && (System.currentTimeMillis() - appState.lastInterstitialTime)/1000 > appState.adConfig.displayInterval - 300 && interstitialAd.isPreparing() == false  ) {
				interstitialAd.prepareNextAd();
			}
			else if( appState.launchCount < appState.adConfig.displayInterstitialAfter ) {
				Logger.log("-------##--mAdInterstitial _context.mOptLaunchingCount < _context._AdVersion.DisplayInterstitialAfter");
			}
			else if( appState.videosSinceInterstitial < appState.adConfig.minVideoCount ) {
			}
			else if ((System.currentTimeMillis() - startupTime)/1000 <= appState.adConfig.displayInterstitialAfterInterval) {
				Logger.log("-------##--mAdInterstitial: durationFromStartup <= _context._AdVersion.DisplayInterstitialAfterInterval");
			}
			else if (interstitialAd.getReadyAdType() == -1) {
			}
			else if (appState.videosSinceInterstitial < appState.adConfig.minVideoCount) {
				Logger.log("-------##--mAdInterstitial: videoOpenCount < 1");
			} else if ((System.currentTimeMillis() - appState.lastInterstitialTime) / 1000 <= appState.adConfig.displayInterval) {
				Logger.log("-------##--mAdInterstitial: durationFromLastShow < _context._AdVersion.DisplayInterval");
			}
			else 
			{
				Logger.log("------------##---show Interstitial");
				interstitialAd.showInAppAd();
				appState.lastInterstitialTime = System.currentTimeMillis();
				shown  = true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}		
		return shown;
		
	}
	
	/**
	 * Shown at most once per call and only after ads are initialised. It uses exitDisplayInterval,
	 * a separate interval from the one in-app interstitials use, but the same lastInterstitialTime
	 * stamp.
	 */
	private boolean showExitInterstitial() {
		boolean shown = false;
		Logger.log("showAdInterstititalImage0");
		if (!adsInitialized) {
			Logger.log("mIsAdInitted not init");
		} else {
			try {
				if (interstitialAd == null) {
					Logger.log("-------##--mAdInterstitial == null");
				} else if (appState.launchCount < appState.adConfig.displayInterstitialAfter) {
					Logger.log("-------##--mAdInterstitial _context.mOptLaunchingCount < _context._AdVersion.DisplayInterstitialAfter");
				} else if (!interstitialAd.hasExitAd()) {
					Logger.log("----------Interstitial is not ready yet.");
				} else {
					Logger.log("Exit-AdInterstitial is ready");
					if ((System.currentTimeMillis() - startupTime) / 1000 <= appState.adConfig.displayInterstitialAfterInterval) {
						Logger.log("-------##--mAdInterstitial: durationFromStartup <= _context._AdVersion.DisplayInterstitialAfterInterval");
					} else {
						// Debug mode zeroes lastInterstitialTime, so the interval check below
						// passes and the exit ad can show at once.
						if( this.appState.debugMode ) {
							appState.lastInterstitialTime = 0;
						}
						if ((System.currentTimeMillis() - appState.lastInterstitialTime) / 1000 <= appState.adConfig.exitDisplayInterval) {
							Logger.log("-------##--mAdInterstitial: durationFromLastShow < _context._AdVersion.DisplayInterval");
						} else {
							Logger.log("------------##---show Interstitial");
							interstitialAd.showExitAd();
							appState.lastInterstitialTime = System
									.currentTimeMillis();
							shown = true;
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return shown;
	}
	
	/**
	 * The interruption time is stamped in AppContext before the player is paused.
	 */
	public final void pauseForInterruption() {
		appState.rateLimitStart = System.currentTimeMillis();
		
		if( this.playingView != null )
			this.playingView.pauseByUser();
	}
	
	public final void resumeAfterInterruption() {
		if( this.playingView != null )
			playingView.resumeByUser();
	}
		
	/**
	 * The player moves to its background state first. An exit ad is attempted only when AppContext
	 * reports that the user has left.
	 */
	public final void onPauseWindow() {

		Logger.log("--Window.onPause0");
		if (this.playingView != null) {
			Logger.log("--Window.onPause1");
			playingView.enterBackground();
		}

		if (appState.hasUserLeft()) {
			if (this.interstitialAd != null)
				showExitInterstitial();
		}

		if (interstitialAd != null){
			interstitialAd.onPause();
		}
	}

	/**
	 * An update check runs on the first resume or when over 5*60*1000 = 300000 ms have passed
	 * since the last one. Any running check is cancelled first, and only the first check is marked
	 * as updated from the start.
	 */
	public final void onResumeActivity() {
	
		try {
			if (firstResume || System.currentTimeMillis() - lastSyncTime > 5 * 60 * 1000) {

				if (updateTask != null) {
					updateTask.cancel();
					updateTask = null;
				}
				updateTask = new UpdateChecker(this);
				updateTask.setUpdated(firstResume);
				
				firstResume = false;
				lastSyncTime = System.currentTimeMillis();

				updateTask.checkForUpdate();
			}

			if (this.playingView != null)
				playingView.resumeFromBackground();
					
			if( interstitialAd != null )
				interstitialAd.onResume();
			
			if( adReloadNeeded )
				adBanner.initBannerTypes();
			
			adReloadNeeded = false;
			
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// The pending action is read and reset before it is handled, so it runs at most once even
		// if handling fails.
		PendingAction pending = pendingAction;
		pendingAction = PendingAction.NONE;//reset

		if (pending != PendingAction.NONE) {
			// Any pending action first reloads the user info, saves it and reloads account
			// settings. The ACCOUNT title is refreshed only if that tab is showing.
			YouTubeLoader loader = new YouTubeLoader(new YouTubeLoader.Callback() {
				@Override
				public void onError(Object sender, String message) {
				}
				
				@Override
				public void onResult(Object sender, int event, Object objectResult) {
					try {
						SavedSettings uinfo = (SavedSettings)objectResult;
						uinfo.save();
						AppContext.getInstance().accountSettings.load();
						
						MainActivity.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									if( tabHost.getCurrentTabTag().equalsIgnoreCase("ACCOUNT")) {
										updateTitle();
									}
								} catch (Throwable e) {
									e.printStackTrace();
								}
							}
						});
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
			loader.loadUserInfo();
			

			if (pending == PendingAction.LOGIN_THEN_CREATE_NEW_PLAYLIST) {
				if (appState.getAuthenticatedYouTubeService() == null)
					MainActivity.getInstance().showToast("login failed");
				else {
					new PlaylistNameDialog(activityWindow,
							new PlaylistNameDialog.ResultCallback() {
								@Override
								public void onResult(boolean isOK) {
									if( isOK ) {
										MainActivity.getInstance().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												doNothing();
											}
										});
									}
								}
							});
				}
			} else if (pending == PendingAction.LOGIN_THEN_ADD_VIDEO_TO_ACC_PLAYLIST) {
				// The deferred add runs again only if sign-in produced an authenticated service
				// and oauthReady is set.
				if (appState.getAuthenticatedYouTubeService() == null)
					MainActivity.getInstance().showToast("login failed");
				else if (appState.oauthReady)
					addVideoToAccountPlaylist((Track) this.pendingItem);
			} else if (pending == PendingAction.LOGIN_THEN_GOTO_ACCOUNT_HOME) {
				MainActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (appState.oauthReady)
							accountView.retryAfterLogin();
					}
				});
			}
		}
	}

	/**
	 * Pauses the player while the sign-in screen is open. onResumeActivity returns to the account
	 * home after sign-in.
	 */
	public final void requestAccountLogin() {
		AppContext.getInstance().pausePlayerOnLeave = true;
		pendingAction = PendingAction.LOGIN_THEN_GOTO_ACCOUNT_HOME;
		YoutubeSigninActivity.start();
	}

	
	/**
	 * Without sign-in, the track is stored and sign-in starts, and onResumeActivity retries the
	 * add. With sign-in, the dialog opens on the UI thread, and the embedded player is paused
	 * during it and resumed after only if it was playing.
	 */
	private void addVideoToAccountPlaylist(final Track track) {
		if ( appState.oauthReady == false) {
			pendingAction = PendingAction.LOGIN_THEN_ADD_VIDEO_TO_ACC_PLAYLIST;
			pendingItem = track;
			
			AppContext.getInstance().pausePlayerOnLeave = true;
			YoutubeSigninActivity.start();
		} else {
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						boolean wasPlaying = false;
						// pause the embedded player while the dialog is open
						if ( playingView != null && playingView.isMediaPlaying() && playingView.isUsingEmbeddedPlayer()) {							
							wasPlaying = true;
							playingView.pauseForBackground();
						}
						final boolean wasPlayingNow  = wasPlaying;

						AddToPlaylistDialog dialog = new AddToPlaylistDialog(activityWindow, new AddToPlaylistDialog.DoneListener() {
							@Override
							public void onDone() {
								if( wasPlayingNow ) {
									MainActivity.getInstance().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												playingView.resumeFromBackgroundService();
											} catch (Throwable e) {
											}
										}
									});
								}
							}
						});
						dialog.show(MainActivity.getInstance(), track);
					}
					catch ( Throwable e) {
					}
				}
			});
		}
	}

	static void doNothing() {
	}

	/**
	 * Install opens the update URL. Cancel and a back-cancel both mark the latest version as seen
	 * through skipUpdateVersion.
	 */
	final void showUpdateDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
		alertDialog
				.setMessage("New update of MusicTube available, would you like to install it?");
		alertDialog.setTitle("Notification");

		alertDialog.setPositiveButton("Install",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.openUrl(appState.versionConfig.updateUrl);
						updateDialog.dismiss();
					}
				});

		alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						skipUpdateVersion();
						updateDialog.dismiss();
					}
				});

		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				updateDialog.dismiss();
				skipUpdateVersion();
			}
		});

		AlertDialog disclaimerDialog = alertDialog.create();
		disclaimerDialog.show();
		updateDialog = disclaimerDialog;
	}

	/**
	 * Returns false when the latest version was already seen. Otherwise it returns true at once,
	 * and the posted task records the version and shows the configured alert.
	 */
	final boolean skipUpdateVersion() {
		if (this.appState.versionConfig.latestVersion == this.appState.seenVersion)
			return false;

		activity.runOnUiThreadSafely(new Runnable() {
			@Override
			public void run() {
				appState.seenVersion = appState.versionConfig.latestVersion;
				appState.saveOptions();
				
				activity.showAlert(appState.versionConfig.alertTitle, appState.versionConfig.alertMessage);
			}
		});
		return true;
	}
	
	/**
	 * Only banner mode 1 rebuilds the banner, after 2000 ms. State 0 lets updateBanner attach the
	 * new banner.
	 */
	public final void initAds() {
		if( AppContext.getInstance().adConfig.bannerMode == 1 ) {
			MainActivity.getInstance().runDelayed(new Runnable(){
				@Override
				public void run() {
					try {
						if( adBanner != null ) {
							adBanner.destroyBanner();
							adBanner = null;
						}
						adBanner = new AdBannerView(activity,activity,MainWindowView.this);
						adBanner.initBannerTypes();
						
						adLoader = new AdViewHolder();
						adLoader.setView(adBanner);
						bannerState = 0;
					} catch (Throwable e) {
					}
				}
			},2000);
		}
	}

	/**
	 * Zeroes bannerHeight as well as the button height, so readers of the public field see 0 while
	 * the button is hidden.
	 */
	private void hidePlayInBackground() {
		View view = findViewById(R.id.button_playInBackground);
		
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
		bannerHeight = 0;
		layoutParams.height = bannerHeight;
		view.setLayoutParams(layoutParams);
		
		view.setVisibility(View.INVISIBLE);
	}
	
}
