/*
 * Adapts an InMobi interstitial to the MoPub custom-event contract. MoPub calls loadInterstitial
 * and later showInterstitial, and the InMobi listener callbacks pass load, failure, dismiss and
 * leave-app events on to the stored MoPub listener. Loading only stores the listener and activity,
 * then reports INTERNAL_ERROR at once, so no InMobi request is made. The listener field is state
 * shared by every callback, and each callback dereferences it, so none may run before a load.
 */
package com.caltatro.musictube;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.inmobi.androidsdk.IMAdInterstitial;
import com.inmobi.androidsdk.IMAdInterstitialListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

public class AdInMobiCustomEventInterstitial extends CustomEventInterstitial implements IMAdInterstitialListener {

    /**
     * Set only when the load context is an Activity, and showInterstitial requires it to be
     * non-null.
     */
    Activity activity = null;
    private CustomEventInterstitial.CustomEventInterstitialListener listener;
    /**
     * Read by showInterstitial, which shows nothing while this is null.
     */
    IMAdInterstitial interstitial;

    public AdInMobiCustomEventInterstitial() {
        super();
    }

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitial.CustomEventInterstitialListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras) {

        Log.e("MoPub", "InMobi  interstitial");
        Log.e("MoPub", "InMobi  interstitial");
        Log.e("MoPub", "InMobi  interstitial");
        Log.e("MoPub", "InMobi  interstitial");
        Log.e("MoPub", "InMobi  interstitial");
        Log.e("MoPub", "InMobi  interstitial PREPARING");
        // Must be stored before any callback below runs, because each callback uses it without a
        // null check.
        this.listener = listener;

        if (context instanceof Activity) {
            activity = (Activity) context;
        }

        // Failure is reported synchronously, so the ad is already marked failed when the load call
        // returns.
        this.listener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
    }

    @Override
    protected void onInvalidate() {
    }

    @Override
    protected void showInterstitial() {
        Log.e("MoPub", "showInterstitial()");
        // Needs both the ad object and an Activity; otherwise the call does nothing and MoPub is
        // not told the ad was shown.
        if (interstitial != null && activity != null) {
            interstitial.show();
            listener.onInterstitialShown();
        }
    }

    @Override
    public void onAdRequestFailed(IMAdInterstitial ref, IMAdRequest.ErrorCode errorCode) {
        Log.e("MoPub", "--onAdRequestFailed, error=" + errorCode.toString());
        // Every InMobi error code maps to NETWORK_NO_FILL, and the specific code is kept only in
        // the log.
        listener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
    }

    @Override
    public void onAdRequestLoaded(IMAdInterstitial ref) {
        Log.e("MoPub", "----InMobi interstitial loaded OK");
        listener.onInterstitialLoaded();
    }

    @Override
    public void onDismissAdScreen(IMAdInterstitial arg0) {
        Log.e("MoPub", "----InMobi interstitial dismissed");
        listener.onInterstitialDismissed();
    }

    @Override
    public void onLeaveApplication(IMAdInterstitial arg0) {
        Log.e("MoPub", "---InMobi interstitial leave app");
        listener.onLeaveApplication();
    }

    @Override
    public void onShowAdScreen(IMAdInterstitial arg0) {
        // Only logs, because the shown event is already reported from showInterstitial.
        Log.e("MoPub", "---InMobi interstitial shown");
    }
}
