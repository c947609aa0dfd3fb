/*
 * Stand-in for the Smaato ads SDK's AdListenerInterface: told of each received banner.
 */
package com.smaato.soma;

import com.smaato.soma.exception.AdReceiveFailed;

public interface AdListenerInterface {
	void onReceiveAd(AdDownloaderInterface adDownloader, ReceivedBannerInterface banner) throws AdReceiveFailed;
}
