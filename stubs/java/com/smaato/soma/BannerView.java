/*
 * Stand-in for the Smaato ads SDK's banner view: a plain grey 50 dp placeholder that fetches
 * nothing; asyncLoadNewBanner() reports a received banner with status SUCCESS to the ad listeners
 * later on the main thread. It never opens a landing page and never reloads.
 */
package com.smaato.soma;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.smaato.soma.bannerutilities.constant.BannerStatus;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends BaseView implements AdDownloaderInterface {
	private final AdSettings adSettings = new AdSettings();
	private final List<AdListenerInterface> adListeners = new ArrayList<AdListenerInterface>();

	public BannerView(Context context) {
		super(context);
		setBackgroundColor(0xff909090);
		setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	public AdSettings getAdSettings() {
		return adSettings;
	}

	public void setLocationUpdateEnabled(boolean enabled) {
	}

	public void setAutoReloadEnabled(boolean enabled) {
	}

	public void setBannerStateListener(BannerStateListener listener) {
	}

	public void addAdListener(AdListenerInterface listener) {
		adListeners.add(listener);
	}

	public void asyncLoadNewBanner() {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (AdListenerInterface listener : new ArrayList<AdListenerInterface>(adListeners)) {
				try {
					listener.onReceiveAd(this, () -> BannerStatus.SUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
