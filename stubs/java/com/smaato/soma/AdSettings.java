/*
 * Stand-in for the Smaato ads SDK's AdSettings: takes the publisher and ad space ids, which the
 * stand-in banner, fetching nothing, does not need.
 */
package com.smaato.soma;

public class AdSettings {
	public void setPublisherId(long publisherId) {
	}

	public void setAdspaceId(long adspaceId) {
	}
}
