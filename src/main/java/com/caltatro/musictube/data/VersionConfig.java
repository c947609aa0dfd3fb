package com.caltatro.musictube.data;

/**
 * Values of version.plist; each plist key is the name of the field it fills.
 */
public final class VersionConfig {
	/**
	 * Keys the plist omits leave the ints at 0 and the strings empty, never null.
	 */
	public int version, latestVersion, top100Version, categoriesVersion;
	public int unlockAfterLaunches, unlockAll, unlockLevel, adsAlways, adsAfterLaunches;
	public int notificationMode, hideBackgroundButton, backgroundPlayback, useLargeArtwork, state, playerType, alternateSourceMode;
	public String inviteText = "", inviteTitle = "", updateUrl = "", alertTitle = "", alertMessage = "";
	public String backgroundWarningUrl = "", siteDomain = "";
}
