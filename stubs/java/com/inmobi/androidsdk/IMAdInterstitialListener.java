/*
 * Stand-in for the InMobi ads SDK's interstitial listener, as the MoPub adapter implements it.
 */
package com.inmobi.androidsdk;

public interface IMAdInterstitialListener {
	void onAdRequestFailed(IMAdInterstitial interstitial, IMAdRequest.ErrorCode errorCode);
	void onAdRequestLoaded(IMAdInterstitial interstitial);
	void onShowAdScreen(IMAdInterstitial interstitial);
	void onDismissAdScreen(IMAdInterstitial interstitial);
	void onLeaveApplication(IMAdInterstitial interstitial);
}
