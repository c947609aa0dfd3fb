/*
 * Stand-in for the MoPub ads SDK's banner view: a plain grey 50 dp placeholder that fetches
 * nothing; loadAd() reports it loaded to the listener later on the main thread.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BannerAdListener listener;

	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);
		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
		void onBannerClicked(MoPubView banner);
		void onBannerExpanded(MoPubView banner);
		void onBannerCollapsed(MoPubView banner);
	}

	public MoPubView(Context context) {
		super(context);
		setBackgroundColor(0xff909090);
		setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	/**
	 * Ignored; MoPub's view requests ads for the id set here.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setBannerAdListener(BannerAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		handler.post(() -> {
			if (listener != null)
				listener.onBannerLoaded(this);
		});
	}

	public void destroy() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
