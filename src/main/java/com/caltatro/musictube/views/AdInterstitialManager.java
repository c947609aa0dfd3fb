/*
 * Runs full-screen interstitial and exit ads from several ad networks, each kept as a slot holding
 * a type code and a ready flag. initAds maps the configured network names to slots in shownSlots,
 * always adds one StartApp slot to exitSlots, and sets up StartApp. prepareNextAd asks every
 * network whose slot is not loaded to load; load callbacks and polling in getReadyAdType then mark
 * slots ready. showInAppAd and showExitAd show the first slot that can show, move the list head to
 * the tail, clear that type's flag and reset preparing so the next round can start. Network shown,
 * click and close callbacks become DownloadListener events 1604, 1601 and 1603, and onResume
 * reports a close when an ad was on screen.
 */
package com.caltatro.musictube.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.FrameLayout;

import app.codec.DownloadListener;
import app.codec.Logger;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.AdConfig;
import com.jirbo.adcolony.aj;
import com.jirbo.adcolony.al;
import com.jirbo.adcolony.am;
import com.jirbo.adcolony.aq;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.startapp.android.publish.StartAppAd;

import java.util.Vector;

public final class AdInterstitialManager {
    /**
     * Time of the last prepareNextAd round, 0 before the first. getReadyAdType uses it to request
     * a new round after 5 minutes.
     */
    long lastLoadTime;
    /**
     * The dialog of the house ad on screen, dismissed from its own buttons.
     */
    AlertDialog exitDialog;
    /**
     * Networks that showInAppAd shows in turn; the list is rotated after each show.
     */
    Vector<InterstitialSlot> shownSlots = new Vector<InterstitialSlot>();
    /**
     * Networks that showExitAd uses; initAds always adds exactly one StartApp slot here.
     */
    Vector<InterstitialSlot> exitSlots = new Vector<InterstitialSlot>();
    FrameLayout container;
    /**
     * True from one round of load requests until a show resets it. While true, prepareNextAd does
     * nothing.
     */
    boolean preparing = false;
    String placementName = "INTERSTITIAL_MAIN_VIEW";
    /**
     * Set by destroy. Any load callback that arrives after it changes nothing.
     */
    boolean destroyed = false;

    /**
     * Static and shared by all instances: once any instance enables AdColony, onResume on every
     * instance resumes it.
     */
    static boolean adColonyActive = false;

    MoPubInterstitial mopubInterstitial;
    aq adColonyInterstitial;
    DownloadListener eventListener;
    StartAppAd startAppAd;
    MainActivity activity;
    /**
     * Set when an ad goes on screen; onResume turns it into a single close event.
     */
    boolean adShowing = false;

    /**
     * One network entry. ready is set by a load callback or by polling in getReadyAdType, and
     * cleared after a show.
     */
    final class InterstitialSlot {
        public int adType;
        public boolean ready;	// true if currently loaded

        public InterstitialSlot(int type) {
            adType = type;
            ready = false;
        }
    }

    public AdInterstitialManager(MainActivity act, DownloadListener l) {
        eventListener = l;
        activity = act;
    }
    public final void initAds() {
        AdConfig conf = AppContext.getInstance().adConfig;
        // Two parallel tables: a config name at index k maps to adTypes[k], so "StartApp" becomes
        // 8. Unknown names are skipped, and a name listed twice adds two slots of the same type.
        String[] adNames = {
                "Adcolony",
                "Mopub",
                "StartApp",
                "House"
        };
        int[] adTypes = {
                2,
                0,
                8,
                5
        };
        for(int i=0; i< conf.adNetworks.size(); i++) {	// for each activated ad network
            String name = conf.adNetworks.elementAt(i);
            for(int k=0; k<adNames.length; k++) {	// search known networks
                if( 0 == name.compareTo( adNames[k] ) ) {	// activated network is known
                    int adType = adTypes[k];
                    if(adType==2) {
                        // Remembered so that onResume also resumes AdColony.
                        adColonyActive = true;
                    }
                    shownSlots.add( new InterstitialSlot(adType) );
                    break;
                }
            }
        }
        // create StartApp as exit-ad type in any case:
        exitSlots.add( new InterstitialSlot(8) );
        if(hasSlot(0)) {
            Logger.log("-------------load MOPUB");
        }
        // hasSlot also searches exitSlots, which always holds type 8, so this branch always runs.
        if(hasSlot(8)) {
            // An existing StartAppAd on the activity is reused. Only when there is none is the SDK
            // set up with the configured id and secret.
            startAppAd = MainActivity.getInstance().startAppAd;
            if(startAppAd==null)
                try {
                    String sId = AppContext.getInstance().adConfig.startAppId;
                    String sSecret = AppContext.getInstance().adConfig.startAppSecret;
                    StartAppAd.init(MainActivity.getInstance(), sId, sSecret );
                    startAppAd = new StartAppAd(MainActivity.getInstance());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
        }
    }

    public final boolean isPreparing() {
        return preparing;
    }

    public final void prepareNextAd() {
        // One round per preparing cycle. Each network is wrapped in its own try, so an exception
        // from one network does not stop the loads of the others.
        if(!preparing) {
            Logger.log("preparing next ADINTERSTITIAL");
            try {
                // prepare interstitial ads:
                if(hasSlot(0) && !isSlotLoaded(0) ) {
                    cacheMopubInterstitial();
                }
                // AdColony's result comes back through the listener below, which marks slot 2
                // ready only when avail is true.
                if(hasSlot(2) && !isSlotLoaded(2)) {
                    try {
                        aj.a();
                    } catch(Throwable e) {
                    }
                    try {
                        String appId = AppContext.getInstance().adConfig.adColonyAppId;
                        String zoneId = AppContext.getInstance().adConfig.adColonyZoneId;
                        if(AppContext.getInstance().subscribed) {
                            aj.a("YOUR_TEST_DEVICE_ID");
                        }
                        aj.a(activity, "version:1.0,store:google", appId, zoneId );
                        aj.a(new al() {
                            @Override
                            public void a( boolean avail, String zone_id ) {
                                MainActivity.getInstance().showToastIfDebug("AdCoLony loaded="+avail+"-"+zone_id);
                                AdInterstitialManager.this.onAdLoaded(2, avail);
                            }} );
                    } catch(Throwable e) {
                        e.printStackTrace();
                    }
                }
                if(hasSlot(8) && !isSlotLoaded(8) ) {
                    try {
                        startAppAd.loadAd();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                // Start of the 5-minute window that getReadyAdType checks.
                lastLoadTime = System.currentTimeMillis();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Set even when the round threw, so no new round starts until a show resets it.
            preparing = true;
        }
    }

    final void onAdLoaded(int adType, boolean ok) {
        // Only a successful load changes a flag; a failure leaves the slot as it was.
        if(!destroyed) {
            Logger.log("==INTERSTITIAL loaded OK="+ok);
            if(ok) {
                setSlotLoaded(adType, true);
            }
        }
    }
    final void onAdClicked() {
        // The click event is deferred through activity.runDelayed by 1 ms instead of being sent
        // from inside the network's callback.
        activity.runDelayed(new Runnable() {
            @Override
            public void run() {
                eventListener.onEvent(this, 1601, 0, null);
            }
        }, 1L);
    }
    final void onAdClosed() {
        activity.runDelayed(new Runnable() {
            @Override
            public void run() {
                onAdDismissed();
            }
        }, 1L);
    }
    /**
     * Event 1603 marks a closed ad and is reached through onAdClosed, onResume or the house-ad
     * dialog.
     */
    final void onAdDismissed() {
        eventListener.onEvent(this, 1603, 0, null);
    }
    final void onAdShown() {
        eventListener.onEvent(this, 1604, 0, null);
    }

    private void cacheMopubInterstitial() {
        Logger.log("------------cacheMopubInterstitial");

        if(AppContext.getInstance().subscribed) {
            AppContext.getInstance().adConfig.mopubInterstitialId = "YOUR_MOPUB_AD_UNIT_ID";
        }
        try {
            // Each call replaces the previous MoPub instance and destroys it first.
            if(mopubInterstitial!=null)
                mopubInterstitial.destroy();
        } catch (Throwable e) {
        }
        try {
            AppContext ctx = AppContext.getInstance();
            mopubInterstitial = new MoPubInterstitial(activity, AppContext.getInstance().adConfig.mopubInterstitialId);
            boolean subscribed = ctx.subscribed;
            mopubInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialShown(MoPubInterstitial interstitial) {
                    Logger.log("--------MOPUB is showing");
                    AdInterstitialManager.this.onAdShown();
                }
                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstital) {
                    Logger.log("++++++++++++++MOPUB interstital load OK");
                    // The slot flag changes only inside the Runnable posted through
                    // runOnUiThreadSafely.
                    activity.runOnUiThreadSafely(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MainActivity.getInstance().showToastIfDebug("Loaded MOPUB");
                                AdInterstitialManager.this.onAdLoaded(0, true);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, final MoPubErrorCode errorCode) {
                    Logger.log("++++++++++++++MOPUB interstital load fail: "+ errorCode.toString() );
                    MainActivity.getInstance().showToastIfDebug("MOPUB failed: "+ errorCode );
                    activity.runOnUiThreadSafely(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Passing false leaves slot 0 unchanged, because onAdLoaded
                                // ignores failures.
                                AdInterstitialManager.this.onAdLoaded(0, false);
                            } catch (Throwable t) {
                            }
                        }
                    });
                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial interstital) {
                    Logger.log("++++++++++++++MOPUB closed");
                    AdInterstitialManager.this.onAdClosed();
                }

                @Override
                public void onInterstitialClicked(MoPubInterstitial interstital) {
                    AdInterstitialManager.this.onAdClicked();
                }
            });
            mopubInterstitial.load();
            MainActivity.getInstance().showToastIfDebug("Caching MOPUB");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void destroy() {
        // Setting destroyed first turns late load callbacks into no-ops. mopubInterstitial may be
        // null here, and the catch absorbs the resulting exception.
        destroyed = true;
        Logger.log("-----DESTROY MOPUB");
        try {
            container = null;
        } catch(Throwable e) {
        }
        try {
            mopubInterstitial.destroy();
            mopubInterstitial = null;
        } catch (Throwable e) {
        }
        try {
            adColonyInterstitial = null;
        } catch (Throwable e) {
        }
    }

    public final int getReadyAdType() {
        // Walks shownSlots in list order and returns the first type that can show, updating polled
        // flags along the way. It returns -1 when no slot can show.
        for(int i=0; i<shownSlots.size(); i++) {
            InterstitialSlot slot = shownSlots.elementAt(i);
            if(slot.ready) {
                if(slot.adType==0 /* mopub*/) {
                    // If the ready flag is set but MoPub's own isReady is false, the interstitial
                    // is rebuilt and the search moves on to the next slot.
                    if(mopubInterstitial.isReady()) {
                        return slot.adType;
                    } else {
                        Logger.SYSLOG("AdInterstitial", "Mopub loaded but MoPubInterstitial.isReady() returns false, dont know why. Re-create....");
                        cacheMopubInterstitial();
                    }
                } else {
                    return slot.adType;
                }
            }
            else { // not ready:
                // Slots without load callbacks are polled: StartApp through isReady, and house ads
                // by whether any exit ad is still unshown. MoPub and AdColony slots wait for their
                // callbacks.
                if(slot.adType == 8) {
                    if(startAppAd.isReady()) {
                        slot.ready = true;
                        return slot.adType;
                    }
                }
                else if(slot.adType == 5) {
                    slot.ready = hasUnusedAppAd();
                    if(slot.ready)
                        return slot.adType;
                }
            }
        }
        // Example: a round that started 400 s ago gives dtSec 400 > 300, so a new round is
        // requested. prepareNextAd acts only while preparing is false.
        if(lastLoadTime!=0) {
            int dtSec = (int)((System.currentTimeMillis() - lastLoadTime)/1000);
            if(dtSec>60*5) {
                prepareNextAd();
            }
        }
        return -1;
    }
    public final boolean hasExitAd() {
        // Exit slots are checked in order. A house slot decides the answer at once, while a
        // StartApp slot decides it only when StartApp reports ready.
        for(int i=0; i<exitSlots.size(); i++) {
            InterstitialSlot slot = exitSlots.elementAt(i);
            int type = slot.adType;
            if(type==8 /*startapp*/ && startAppAd.isReady()) {
                return true;
            }
            else if(type==5 /*House*/) {
                return hasUnusedAppAd();
            }
        }
        return false;
    }
    /**
     * True when any configured exit ad is not yet marked shown; an empty list gives false.
     */
    private static boolean hasUnusedAppAd() {
        boolean has = false;
        for(int i=0; i<AppContext.getInstance().adConfig.exitAds.size(); i++) {
            AdConfig.HouseAd h = AppContext.getInstance().adConfig.exitAds.elementAt(i);
            if(!h.shown) {
                has = true;
                break;
            }
        }
        return has;
    }
    public final void showInAppAd() {
        try {
            // Nothing is shown while the activity is paused. An exception from the check is
            // ignored, and showing goes on.
            if(activity.isPaused()) {
                Logger.SYSLOG("AdInterstitial", "NO WAY: app in background :(((((");
                return;
            }
        } catch(Throwable t) {
        }
        // This call also refreshes the polled flags and may start a reload round; -1 means there
        // is nothing to show.
        int type = getReadyAdType();
        if(type==-1) {
            Logger.SYSLOG("AdInterstitial", "type == -1");
            return;
        }
        int adType = showFirstReady( shownSlots );
        if(adType!=-1) {
            MainActivity.getInstance().showToastIfDebug("Show InApp Ads");
            // The show time is stored in AppContext.rateLimitStart.
            AppContext.getInstance().rateLimitStart = System.currentTimeMillis();
            adShowing = true;
            // The head slot moves to the tail no matter which slot was shown. For example, [Mopub,
            // StartApp] becomes [StartApp, Mopub].
            InterstitialSlot slot = shownSlots.firstElement();
            shownSlots.removeElementAt(0);
            shownSlots.add(slot);
            // Clears the flag on every slot of that type in both lists.
            setSlotLoaded(adType, false);
        }
        else {
            Logger.SYSLOG("AdInterstitial", "Could not find any ready interstitial to show!!!");
        }
        // Reset even when nothing was shown, so the next prepareNextAd round can start.
        preparing = false;
    }
    public final void showExitAd() {
        if(hasExitAd()) {
            int adType = showFirstReady( exitSlots );
            if(adType!=-1) {
                MainActivity.getInstance().showToastIfDebug("Show EXIT-Ads");
                InterstitialSlot slot = exitSlots.firstElement();
                exitSlots.removeElementAt(0);
                exitSlots.add(slot);
                setSlotLoaded(adType, false);
                adShowing = true;
            }
            // Here preparing is reset only when an exit ad was available.
            preparing = false;
        }
    }
    /**
     * Returns the type of the first slot in list order that was put on screen, or -1. MoPub and
     * StartApp are judged by their own isReady, AdColony by its slot flag, and house ads by
     * whether any exit ad is unshown.
     */
    private int showFirstReady(Vector<InterstitialSlot> slots) {
        for(int j=0; j<slots.size(); j++) {
            InterstitialSlot slot = slots.elementAt(j);
            int type = slot.adType;
            if(type == 1 && isSlotLoaded(1)) {
                // a loaded type 1 slot is skipped
            }
            else if(type == 0 && mopubInterstitial.isReady()) {
                Logger.log("=======SHOW INTERSTITIAL Mopub");
                mopubInterstitial.show();
                return type;
            }
            else if(type == 2 && isSlotLoaded(2) ) {
                String zoneId = AppContext.getInstance().adConfig.adColonyZoneId;
                // The two callbacks of this listener report show and close through onAdShown and
                // onAdClosed.
                adColonyInterstitial = new aq(zoneId).a(new am() {
                    @Override
                    public void a() { onAdShown(); }
                    @Override
                    public void b() { onAdClosed(); }
                });
                adColonyInterstitial.e();
                return type;
            }
            else if(type == 5 && hasUnusedAppAd()){
                // houseAdIndex picks the ad. In range, the ad is marked shown and a dialog opens
                // with its title, message and button. Out of range, no dialog opens, yet the index
                // still advances and 5 is returned.
                if( AppContext.getInstance().houseAdIndex < AppContext.getInstance().adConfig.exitAds.size() ) {
                    onAdLoaded(5, true);
                    final AdConfig.HouseAd houseAd = AppContext.getInstance().adConfig.exitAds.elementAt( AppContext.getInstance().houseAdIndex );
                    houseAd.shown = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(houseAd.title);
                    builder.setMessage(houseAd.message);
                    builder.setPositiveButton(houseAd.buttonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // A click adds 100 to clicks, saves the house ads, sends the click
                                // event and opens the ad's url. Setting adShowing makes the next
                                // onResume report a close.
                                houseAd.clicks+=100;
                                AppContext.getInstance().saveHouseAds();
                                onAdClicked();
                                activity.openUrl(houseAd.url);
                                adShowing = true;
                                exitDialog.dismiss();
                            } catch(Throwable e) {
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                exitDialog.dismiss();
                                // Cancel sends event 1603 with argument 100 right away.
                                eventListener.onEvent(this, 1603, 100, null);
                            } catch(Throwable e) {
                            }
                        }
                    });
                    exitDialog = builder.show();
                }
                else {
                    onAdLoaded(5, false);
                }
                AppContext.getInstance().houseAdIndex++;
                return type;
            }
            else if(type == 8) { // startapp:
                if(startAppAd.isReady()) {
                    startAppAd.showAd();
                    return type;
                }
            }
        }
        return -1;
    }

    public static void onPause() {
        Logger.log("-Pause AdInterstitial");
        if(adColonyActive) {
        }
    }
    public final void onResume() {
        Logger.log("-Resume AdInterstitial");
        // An ad was on screen when the activity paused, so its close is reported once here and the
        // flag is cleared.
        if(adShowing) {
            onAdClosed();
            adShowing = false;
        }
        if(adColonyActive) {
            aj.a(activity);
        }
        if(startAppAd!=null)
            startAppAd.onResume();
    }

    /**
     * Type lookups search shownSlots first, then exitSlots.
     */
    private boolean hasSlot(int type) {
        for(int i=0; i<shownSlots.size(); i++) {
            InterstitialSlot slot = shownSlots.elementAt(i);
            if(slot.adType == type)
                return true;
        }
        for(int i=0; i<exitSlots.size(); i++) {
            InterstitialSlot slot = exitSlots.elementAt(i);
            if(type==slot.adType)
                return true;
        }
        return false;
    }
    /**
     * Every slot of the type in both lists is updated, so showing StartApp clears its shown slot
     * and its exit slot together.
     */
    private void setSlotLoaded(int type, boolean loaded) {
        for(int i=0; i<shownSlots.size(); i++) {
            InterstitialSlot slot = shownSlots.elementAt(i);
            if(slot.adType == type)
                slot.ready = loaded;
        }
        for(int i=0; i<exitSlots.size(); i++) {
            InterstitialSlot slot = exitSlots.elementAt(i);
            if(slot.adType == type)
                slot.ready = loaded;
        }
    }
    /**
     * Returns the flag of the first matching slot, checking shownSlots before exitSlots, and false
     * when no slot has the type.
     */
    private boolean isSlotLoaded(int type) {
        for(int i=0; i<shownSlots.size(); i++) {
            InterstitialSlot slot = shownSlots.elementAt(i);
            if(slot.adType == type)
                return slot.ready;
        }
        for(int i=0; i<exitSlots.size(); i++) {
            InterstitialSlot slot = exitSlots.elementAt(i);
            if(slot.adType == type)
                return slot.ready;
        }
        return false;
    }
}
