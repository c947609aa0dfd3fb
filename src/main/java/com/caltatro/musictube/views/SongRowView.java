/*
 * Shows the download progress of one track. updateDownloadState finds the download manager's entry
 * by artistId. Only when that entry's isExplicit flag is set does it choose a background and label
 * from trackNumber. onVisibilityChanged syncs the entry when the row becomes visible, redraws it,
 * and clears isExplicit, so later calls do nothing until the flag is set again.
 */
package com.caltatro.musictube.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.Track;

public final class SongRowView extends LinearLayout {

	public SongRowView(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_download_anim, this);
	}

	private void setAnimBackground(int resId) {
		findViewById(R.id.layout_download_anim).setBackgroundResource(resId);
	}

	/**
	 * ratio scales the label horizontally; "STARTING" is drawn at 0.9, every other label at 1.0.
	 */
	private void setAnimText(String strChars, float ratio) {
		TextView textView = (TextView) findViewById(R.id.download_anim_textView);
		textView.setText(strChars);
		textView.setScaleX(ratio);
	}

	public final void updateDownloadState(Track track) {
		final Track downloadingTrack = AppContext.getInstance().downloadManager
				.findByPath(track.artistId);
		// trackNumber selects the badge: 1, 4, 5, 2 or 9. Any other value leaves the badge
		// unchanged but still invalidates.
		if (downloadingTrack != null && downloadingTrack.isExplicit) {
			// STARTING
			if (downloadingTrack.trackNumber == 1) {
				setAnimBackground(R.drawable.download_bg_pause);
				setAnimText("STARTING", 0.9f);
			}
			else if (downloadingTrack.trackNumber == 4) {
				setAnimBackground(R.drawable.download_bg_pause);
				String perc = "0%";
				if (downloadingTrack.discCount > 0) {
					// For example, discNumber 30 of discCount 120 gives 25%; the cast truncates,
					// so 99.9% shows 99%. With discCount at 0, "0%" is shown.
					final int number = (int) (((double) downloadingTrack.discNumber / (double) downloadingTrack.discCount) * 100.0);
					perc = "" + number + "%";
					// CHECK FOR DOWNLOAD CACHED CONDITION
					if (number == 100 && downloadingTrack.trackNumber == 2) {
						downloadingTrack.trackNumber = 5;
					}
				}
				setAnimText(perc, 1.0f);
			}
			// DOWNLOAD CACHED
			else if (downloadingTrack.trackNumber == 5) {
				setAnimBackground(R.drawable.download_bg_cached);
				setAnimText("CACHED", 1.0f);
			}
			// DOWNLOADING
			else if (downloadingTrack.trackNumber == 2) {
				setAnimBackground(R.drawable.download_bg_downloading);
				String perc = "-";
				// Shows "-" when discCount is 0 or below.
				if (downloadingTrack.discCount > 0) {
					perc = "" + (int) (((double) downloadingTrack.discNumber / (double) downloadingTrack.discCount) * 100.0)
							+ "%";
				}
				setAnimText(perc, 1.0f);
			}
			else if (downloadingTrack.trackNumber == 9) {
				setAnimBackground(R.drawable.download_bg_pause);
				setAnimText("-", 1.0f);
			}
			invalidate();
		}
	}

	@Override
	protected final void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		if (visibility == View.VISIBLE) {
			// The tag must hold a Track set when the row was bound; syncState receives the entry
			// even when it is null.
			Track track = (Track) getTag();
			final Track downloadingTrack = AppContext.getInstance().downloadManager
					.findByPath(track.artistId);
			AppContext.getInstance().downloadManager
					.syncState(downloadingTrack);
			if (downloadingTrack != null) {
				// Passes the entry itself, whose artistId is looked up again inside
				// updateDownloadState.
				updateDownloadState(downloadingTrack);
				downloadingTrack.isExplicit = false;
			}
		}
	}
}
