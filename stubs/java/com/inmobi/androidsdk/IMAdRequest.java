/*
 * Stand-in for the InMobi ads SDK's IMAdRequest: only its ErrorCode type, which the listener
 * receives.
 */
package com.inmobi.androidsdk;

public class IMAdRequest {
	public enum ErrorCode {
		NO_FILL
	}
}
