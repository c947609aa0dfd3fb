/*
 * Stand-in for the Smaato ads SDK's BannerStateListener: landing page open and close.
 */
package com.smaato.soma;

import com.smaato.soma.exception.ClosingLandingPageFailed;

public interface BannerStateListener {
	void onWillOpenLandingPage(BaseView view);
	void onWillCloseLandingPage(BaseView view) throws ClosingLandingPageFailed;
}
