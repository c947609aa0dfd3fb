/*
 * Hosts the playing screen's tab strip with four tabs whose pages are built on demand by
 * createTabContent. INFO shows a LyricTab, RELATED and MORE show RelatedTab in its two modes, and
 * COMMENT shows CommentsView. The page most recently created or switched to is kept as
 * currentPage, so relayoutContent can refresh it. Events with result 1230 carry a Track that is
 * played through the PlayingVideoView, and all other events are passed to it unchanged.
 */
package com.caltatro.musictube.views.playing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import app.codec.DownloadListener;
import app.codec.Logger;
import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.views.ContentContainer;

public final class VideoInfoTabs extends ContentContainer implements
        TabHost.TabContentFactory, DownloadListener {
    PlayingVideoView listener;
    TabHost tabHost;
    Refreshable currentPage;

    public VideoInfoTabs(Context context, PlayingVideoView listener) {
        super(context, null);
        this.listener = listener;
        FrameLayout content = (FrameLayout) ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.video_view_relate_info, null);

        setContent(content);

        // The tab host lives inside the inflated content, so setContent must run first, and setup
        // must come before any addTab.
        TabHost tabHost = (TabHost) findViewById(R.id.tabhost_video_info);
        tabHost.setup();
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public final void onTabChanged(String tabId) {
                VideoInfoTabs.this.updateCurrentPage();
            }
        });

        this.tabHost = tabHost;

        String[] tabNames = { "INFO", "RELATED", "MORE",
                "COMMENT" };
        for (int i = 0; i < tabNames.length; i++) {
            String str = tabNames[i];

            TabHost.TabSpec tabSpec = tabHost.newTabSpec(str);
            // Every tab uses this object as its content factory.
            tabSpec.setContent(this);
            MainActivity.getInstance().setTabIndicator(
                    tabSpec, tabNames[i]);
            tabHost.addTab(tabSpec);
        }

        // Tab height is fixed at 44 dp, for example 88 pixels at density 2.0.
        for (int j = 0; j < tabHost.getTabWidget().getTabCount(); j++)
            tabHost.getTabWidget().getChildAt(j).getLayoutParams().height = ((int) (44.0F * getResources()
                    .getDisplayMetrics().density));

        tabHost.setCurrentTab(0);
        tabHost = this.tabHost;
        try{
	        // Font size follows the shorter screen side in dp with integer division: 360 gives 10
	        // + 40/15 = 12, 600 gives 28 and is capped at 17, and 320 gives 10 and is raised to
	        // 11.
	        int pointofW = MainActivity.getInstance().screenWidth;
	        if (MainActivity.getInstance().screenHeight < MainActivity
	                .getInstance().screenWidth) {
	            pointofW = MainActivity.getInstance().screenHeight;
	        }
	        pointofW = AppContext.pxToDp(pointofW);
	        
	        Logger.log("=========pointofW=" + pointofW);
	
	        float fontSize = 10 + (pointofW - 320) / 15;
	        if (fontSize > 17) {
	            fontSize = 17;
	        }
	        if (fontSize < 11) {
	            fontSize = 11;
	        }
	        for (int index = 0; index < tabNames.length; index++) {
	            TextView tw = ((TextView) tabHost.getTabWidget()
	                    .getChildTabViewAt(index).findViewById(android.R.id.title));
	            tw.setTextSize(fontSize);
	            // Titles longer than five characters, here RELATED and COMMENT, are narrowed to
	            // 90% width.
	            if(tabNames[index].length()>5){
	                tw.setTextScaleX(0.9f);
	            }
	            
	        }
        }catch(Throwable e){
        	// tab title sizing is cosmetic; failures are ignored
        }
    }

    /**
     * Tags are matched ignoring case, and any other tag, including INFO, gets a LyricTab. The
     * LyricTab is given the PlayingVideoView directly, while the other pages report to this
     * object.
     */
    public final View createTabContent(String tag) {
        ViewGroup page = null;
        if (tag.equalsIgnoreCase("RELATED"))
            page = new RelatedTab(getContext(), this, true);
        else if (tag.equalsIgnoreCase("MORE"))
            page = new RelatedTab(getContext(), this, false);
        else if (tag.equalsIgnoreCase("COMMENT")) {
            page = new CommentsView(getContext(), this);
        }

        if (page == null)
            page = new LyricTab(getContext(), this.listener);

        // The newly built page stays currentPage until the next tab change.
        this.currentPage = ((Refreshable) page);
        return page;
    }

    final void updateCurrentPage() {
        try {
            // If the cast fails, the error is logged and currentPage keeps its previous value.
            this.currentPage = ((Refreshable) this.tabHost.getCurrentView());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public final void onEvent(Object obj, int result, int cmd, Object data) {
        if (result == 1230) {
            Track track = (Track) data;
            this.listener.playSong(track);
        } else
            this.listener.onEvent(obj, result, cmd, data);
    }

    public final void relayoutContent() {
        try {
            // Any failure, including a null currentPage, is ignored.
            this.currentPage.refresh();
        } catch (Throwable throwable) {
        }
    }
}
