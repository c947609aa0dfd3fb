/*
 * Hosts one ad banner at a time in a full-width, 50 dp grey frame and rotates through the banner
 * networks named in the ad config. initBannerTypes turns the configured names into an ordered list
 * of type codes and starts the rotation. nextBanner steps round that list and calls loadBanner,
 * which builds the MoPub or Smaato view and attaches a listener. A failed load calls
 * scheduleRetry, which removes the views on the UI thread and moves to the next network after 5
 * seconds. Load and click results go to the DownloadListener given to the constructor, and an
 * adsMode of 0 stops any banner from loading.
 */
package com.caltatro.musictube.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.codec.DownloadListener;
import app.codec.Logger;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.AdConfig;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.BannerStateListener;
import com.smaato.soma.BannerView;
import com.smaato.soma.BaseView;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.bannerutilities.constant.BannerStatus;
import com.smaato.soma.exception.AdReceiveFailed;
import com.smaato.soma.exception.ClosingLandingPageFailed;

public final class AdBannerView extends FrameLayout {
    /**
     * Holds the rotation order built by initBannerTypes: 1 selects the Smaato branch of loadBanner
     * and 0 the MoPub branch. There is room for ten entries, and only the first typeCount are
     * used.
     */
    int[] bannerTypes = new int[10];
    /**
     * Index of the entry that nextBanner loaded last; -1 means the next step starts at entry 0.
     */
    int typeIndex = 0;
    /**
     * Starts at 1, so a nextBanner call before initBannerTypes still loads entry 0, which is 0
     * (MoPub) by default.
     */
    int typeCount = 1;
    int counter = 0;

    /**
     * The network view currently added to this frame. setVisible loads a new banner only while
     * this is null.
     */
    View bannerView;

    /**
     * The type passed to the last loadBanner call, which setVisible reuses; it is 0 before any
     * load.
     */
    int bannerType;

    DownloadListener eventListener;
    static boolean initialized = false;

    MainActivity activity;
    public AdBannerView(MainActivity act, Context context, DownloadListener l) {
        super(context);
        activity = act;
        eventListener = l;
        // The height is fixed at 50 dp; the grey background shows while no banner fills the frame.
        int h = AppContext.dpToPx(50);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, h));
        setBackgroundColor(0xffd0d0d0);
    }

    public final void setVisible(boolean vis) {
        // Hiding does nothing. Showing reloads the last type, but only when no banner view exists.
        if(vis && bannerView==null) {
            loadBanner(bannerType);
        }
    }
    public final void destroyBanner() {
        Logger.log("=====destroying AdViewBanner");
        // Only a MoPub view gets an explicit destroy, while removeAllViews detaches any view. The
        // bannerView field keeps its reference here.
        if(bannerView!=null) {
            try {
                if (bannerView instanceof MoPubView) {
                    Logger.log("=====destroying AdViewBanner 0");
                    ((MoPubView) bannerView).destroy();
                    Logger.log("=====destroying AdViewBanner 1");
                }
                removeAllViews();
            } catch(Throwable e) {
                e.printStackTrace();
            }
        }
    }
    public final void initBannerTypes() {
        // With adsMode 0 the rotation is never built, so nextBanner finds typeCount 1 and an
        // untouched bannerTypes.
        if(AppContext.getInstance().adConfig.adsMode==0)
            return;
        AdConfig conf = AppContext.getInstance().adConfig;
        // Names other than Smaato and Mopub add no entry. An empty or unmatched list leaves
        // typeCount at 0, and nextBanner then returns without loading.
        typeCount = 0;
        for(int i=0; i< conf.bannerNetworks.size(); i++) {	// for each activated ad network
            String name = conf.bannerNetworks.elementAt(i);
            if(name.compareTo("Smaato")==0) {
                bannerTypes[typeCount] = 1;
                typeCount++;
            }
            else if(name.compareTo("Mopub")==0) {
                bannerTypes[typeCount] = 0;
                typeCount++;
            }
            else if(name.compareTo("OneLouder")==0) {
            }
        }
        // Set to -1 so that the increment in nextBanner lands on entry 0.
        typeIndex = -1;
        nextBanner();
    }
    private void loadBanner(int bannerType) {
        if(AppContext.getInstance().adConfig.adsMode==0)
            return;
        try {
            // Recorded before the type checks, so it is stored even when the Smaato branch below
            // is skipped.
            this.bannerType = bannerType;
            FrameLayout.LayoutParams adViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            if(bannerType==0) {
                Logger.log("creating adView ADVIEW_TYPE_MOPUB_BANNER");
                // Destroys a previous MoPub view and clears bannerView before the new view is
                // created; removing views from the frame is left to destroyBanner.
                destroyMopubView();
                final MoPubView adView = new MoPubView(getContext());
                adView.setLayoutParams(adViewParams);
                adView.setAdUnitId( AppContext.getInstance().adConfig.mopubBannerId );
                addView(adView);
                bannerView = adView;
                adView.setBannerAdListener(new MoPubView.BannerAdListener() {
                    @Override
                    public void onBannerLoaded(MoPubView banner) {
                        Logger.log("-------------Mopub banner loaded OK");
                        Logger.SYSLOG("MOPUB banner loaded");
                        notifyLoaded();
                    }

                    @Override
                    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                        Logger.log("-------------Mopub banner failed to load");
                        // A failure sends event 1600 with argument 0 from this frame, then moves
                        // the rotation on.
                        eventListener.onEvent(AdBannerView.this, 1600, 0, null);
                        scheduleRetry();
                    }

                    @Override
                    public void onBannerExpanded(MoPubView banner) {
                        Logger.SYSLOG("MOPUB banner show");
                    }

                    @Override
                    public void onBannerCollapsed(MoPubView banner) {
                    }

                    @Override
                    public void onBannerClicked(MoPubView banner) {
                        // A click sends event 1601.
                        eventListener.onEvent(AdBannerView.this, 1601, 0, null);
                    }
                });
                adView.loadAd();
            }
            else if( bannerType == 1 && AppContext.getInstance().adConfig.smaatoPublisherId != -1) {
                // This branch runs only when a Smaato publisher id is set. With -1, no view is
                // made and no retry is scheduled, so the rotation stays on this entry.
                final BannerView adView = new BannerView(getContext());
                adView.setLayoutParams(adViewParams);
                adView.getAdSettings().setPublisherId( AppContext.getInstance().adConfig.smaatoPublisherId );
                adView.getAdSettings().setAdspaceId( AppContext.getInstance().adConfig.smaatoAdspaceId );
                adView.setLocationUpdateEnabled(true);
                // The Smaato view reloads on its own, and its results arrive through the ad
                // listener added below.
                adView.asyncLoadNewBanner();
                adView.setAutoReloadEnabled(true);
                bannerView = adView;
                addView(adView);
                adView.setBannerStateListener(new BannerStateListener() {
                    @Override
                    public void onWillOpenLandingPage(BaseView view) {
                        eventListener.onEvent(AdBannerView.this, 1601, 0, null );
                    }
                    @Override
                    public void onWillCloseLandingPage(BaseView view)
                            throws ClosingLandingPageFailed {
                    }
                });
                adView.addAdListener(new AdListenerInterface() {
                    @Override
                    public void onReceiveAd (
                            AdDownloaderInterface adDownloader,
                            ReceivedBannerInterface adReceived )
                            throws AdReceiveFailed {
                        // An ERROR status moves on to the next network; any other status counts as
                        // a successful load.
                        if(adReceived.getStatus()== BannerStatus.ERROR) {
                            scheduleRetry();
                        }
                        else {
                            notifyLoaded();
                        }
                    }
                });
            }
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }
    private void destroyMopubView() {
        try {
            // If destroy throws, the catch skips the assignment and bannerView stays set.
            if(bannerView!=null && bannerView instanceof MoPubView) {
                ((MoPubView)bannerView).destroy();
            }
            bannerView = null;
        } catch (Exception e) {
        }
    }
    final void nextBanner() {
        // No enabled networks, so there is nothing to rotate.
        if(typeCount==0)
            return;
        typeIndex++;
        // Wraps around. With bannerTypes {1, 0} and typeCount 2, successive calls load Smaato,
        // then MoPub, then Smaato again.
        if(typeIndex>=typeCount) {
            typeIndex = 0;
        }
        loadBanner( bannerTypes[typeIndex] );
    }
    final void notifyLoaded() {
        // Success is event 1600 with argument 1, and its source is the network view, not this
        // frame as on failure.
        eventListener.onEvent(bannerView, 1600, 1, null );
    }

    final void scheduleRetry() {
        // Removal is posted to the UI thread, and the next network loads 5 seconds later. A run of
        // failures therefore steps through the list one network every 5 seconds.
        MainActivity.getInstance().runOnUiThreadSafely(new Runnable() {
            @Override
            public void run() {
                destroyBanner();
            }
        });
        MainActivity.getInstance().runDelayed(new Runnable() {
            @Override
            public void run() {
                nextBanner();
            }
        }, 5000L);
    }
}
