/*
 * Stand-in for the MoPub ads SDK's MoPubErrorCode: the codes the app reports.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
	INTERNAL_ERROR, NETWORK_NO_FILL
}
