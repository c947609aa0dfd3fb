/*
 * Stand-in for the InMobi ads SDK's interstitial: it has nothing to show and no listener is ever
 * given to it, so show() does nothing.
 */
package com.inmobi.androidsdk;

public class IMAdInterstitial {
	public void show() {
	}
}
