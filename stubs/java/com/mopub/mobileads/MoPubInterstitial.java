/*
 * Stand-in for the MoPub ads SDK's interstitial: it fetches nothing and shows nothing; load()
 * reports it loaded, and show() reports it shown then dismissed, each later on the main thread.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private InterstitialAdListener listener;
	private boolean ready;

	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);
		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
		void onInterstitialShown(MoPubInterstitial interstitial);
		void onInterstitialClicked(MoPubInterstitial interstitial);
		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	public MoPubInterstitial(Activity activity, String adUnitId) {
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		// Never fails here; MoPub calls onInterstitialFailed when no ad loads.
		handler.post(() -> {
			ready = true;
			if (listener != null)
				listener.onInterstitialLoaded(this);
		});
	}

	public boolean isReady() {
		return ready;
	}

	public boolean show() {
		if (!ready)
			return false;
		ready = false;
		handler.post(() -> {
			if (listener != null) {
				listener.onInterstitialShown(this);
				listener.onInterstitialDismissed(this);
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
		ready = false;
		handler.removeCallbacksAndMessages(null);
	}
}
