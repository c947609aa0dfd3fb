/*
 * Stand-in for the Smaato ads SDK's ReceivedBannerInterface: the status of a received banner.
 */
package com.smaato.soma;

import com.smaato.soma.bannerutilities.constant.BannerStatus;

public interface ReceivedBannerInterface {
	BannerStatus getStatus();
}
