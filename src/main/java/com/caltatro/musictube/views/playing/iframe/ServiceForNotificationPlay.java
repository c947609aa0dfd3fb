/*
 * Runs a started service that shows the playback notification and routes its previous, play, next
 * and close buttons to the main activity. It cannot be bound, and START_NOT_STICKY keeps the
 * system from recreating it after it is killed.
 */
package com.caltatro.musictube.views.playing.iframe;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.NotificationSystem;

public class ServiceForNotificationPlay extends Service {
	NotificationSystem mNotification;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent ii, int i_, int j_) {
		startNotification();
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy()	{
		super.onDestroy();
	}

	public void startNotification() {
		mNotification = new NotificationSystem(new NotificationSystem.NotificationListener() {
			@Override
			public void onNotificationPre() {
				// Each button is ignored when no main activity instance exists.
				if (MainActivity.getInstance() != null)
					MainActivity.getInstance().playPrevious();
			}

			@Override
			public void onNotificationPlay() {
				if (MainActivity.getInstance() != null)
					MainActivity.getInstance().togglePlay();
			}

			@Override
			public void onNotificationNext() {
				if (MainActivity.getInstance() != null)
					MainActivity.getInstance().playNext();
			}

			@Override
			public void onNotificationClose() {
				stopServiceAndShutNotification();
			}
		}, this);
		mNotification.showNotification();
	}

	/**
	 * Does nothing unless a notification is showing; otherwise it stops the service, removes the
	 * notification and finishes the main activity.
	 */
	void stopServiceAndShutNotification() {
		try {
			if (mNotification != null) {
				stopSelf();
				if (mNotification != null) {
					mNotification.removeNotification();
					mNotification = null;
				}
				MainActivity.getInstance().finish();
			}
		} catch (Throwable e) {
			e.printStackTrace(); 
		} 
	}
}
