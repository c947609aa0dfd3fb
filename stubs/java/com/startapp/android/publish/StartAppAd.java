/*
 * Stand-in for the StartApp ads SDK's interstitial: it fetches nothing and shows nothing; an ad is
 * ready once loadAd() has been called, until showAd() uses it.
 */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {
	private boolean ready;

	public static void init(Context context, String appId, String secret) {
	}

	public StartAppAd(Context context) {
	}

	public void loadAd() {
		ready = true;
	}

	public boolean isReady() {
		return ready;
	}

	public boolean showAd() {
		boolean shown = ready;
		ready = false;
		return shown;
	}

	public void onResume() {
	}
}
