package com.caltatro.musictube.data;

/**
 * Keys of developerKey.plist; each plist key is the name of the field it fills.
 */
public final class DeveloperKeys {
	/**
	 * Every key starts as an empty string, so no field is null before loading.
	 */
	public String primaryKey = "", secondaryKey = "", tertiaryKey = "", apiKey = "", gcmSenderId = "";
	public String clientId = "", clientSecret = "", scope = "", twitterConsumerKey = "", twitterConsumerSecret = "";
}
