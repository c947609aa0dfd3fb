/*
 * Stand-in for the obfuscated AdColony ads SDK's entry class (com.jirbo.adcolony.aj): configure
 * with a zone, then the availability listener is told later on the main thread that the zone has
 * an ad. It fetches nothing.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class aj {
	static String zoneId;

	public static void a() {
	}

	public static void a(String testDeviceId) {
	}

	public static void a(Activity activity, String clientOptions, String appId, String zoneId) {
		aj.zoneId = zoneId;
	}

	public static void a(final al listener) {
		final String zone = zoneId;
		if (zone != null)
			new Handler(Looper.getMainLooper()).post(() -> listener.a(true, zone));
	}

	public static void a(Activity activity) {
	}
}
