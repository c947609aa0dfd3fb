package com.caltatro.musictube.data;

import java.util.Vector;

/**
 * Values of adVersion.plist; each plist key is the name of the field it fills. version 0 means
 * no adVersion.plist has been loaded yet.
 */
public final class AdConfig {
	public static final class HouseAd {
		public boolean shown;
		public String title, message, buttonText, url;
		public int clicks;
	}

	public int version, adsMode, bannerType, bannerMode;
	public int minVideoCount, displayInterval, displayInterstitialAfter, displayInterstitialAfterInterval, exitDisplayInterval;
	/**
	 * Both start at -1, so an id the plist leaves unset differs from the other int fields, which
	 * stay 0.
	 */
	public int smaatoPublisherId = -1, smaatoAdspaceId = -1;
	public String mopubBannerId = "", mopubInterstitialId = "", startAppId = "", startAppSecret = "", adColonyAppId = "", adColonyZoneId = "";
	/**
	 * The lists are created empty, so a plist without network lists still gives vectors that can
	 * be iterated rather than null.
	 */
	public Vector<String> bannerNetworks = new Vector<String>(), adNetworks = new Vector<String>();
	public Vector<HouseAd> exitAds = new Vector<HouseAd>();
}
