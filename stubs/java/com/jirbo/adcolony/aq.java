/*
 * Stand-in for the obfuscated AdColony ads SDK's video ad (com.jirbo.adcolony.aq): it shows
 * nothing; e() reports the ad started then finished, later on the main thread.
 */
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class aq {
	private am listener;

	public aq(String zoneId) {
	}

	public aq a(am listener) {
		this.listener = listener;
		return this;
	}

	public void e() {
		final am l = listener;
		if (l != null)
			new Handler(Looper.getMainLooper()).post(() -> {
				l.a();
				l.b();
			});
	}
}
