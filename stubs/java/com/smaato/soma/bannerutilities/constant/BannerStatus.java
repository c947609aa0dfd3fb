/*
 * Stand-in for the Smaato ads SDK's BannerStatus.
 */
package com.smaato.soma.bannerutilities.constant;

public enum BannerStatus {
	SUCCESS, ERROR
}
