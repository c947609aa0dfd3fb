package com.caltatro.musictube.data;

/**
 * YouTube channel found by a channel search; feedUrl is the channel's uploads feed.
 */
public final class Channel {
	public String channelId;
	public String title;
	public String author;
	public String userId;
	public String thumbnailUrl;
	public String feedUrl;
	/**
	 * The counts stay 0 until a search result sets them.
	 */
	public int viewCount;
	public int videoCount;
	public int subscriberCount;
}
