/*
 * A vertical column of quality buttons built once, at construction, from the current song's tags.
 * Each tag is matched to the first of 1080, 720, 480 and 360 that it contains. The button matching
 * AppContext.quality is highlighted. A click sends the button's quality string to the listener and
 * then re-reads AppContext.quality to update the highlight.
 */
package com.caltatro.musictube.views.playing;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.codec.DownloadListener;
import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.imageloader.ColorFilterTouchListener;

import java.util.Vector;

public final class QualityBar extends LinearLayout implements View.OnClickListener {
	DownloadListener listener;
	/**
	 * The pixel height given to this bar by buildButtons; it stays 0 when no buttons are built.
	 */
	int totalHeight = 0;

	public QualityBar(Context context, DownloadListener listener) {
		super(context);
		this.listener = listener;
		this.buildButtons();
	}

	private void buildButtons() {
		AppContext ctx = AppContext.getInstance();
		ColorFilterTouchListener cfListener = null;
		total: {
			Track t = ctx.getCurrentSong();

			this.removeAllViews();

			// With no song, or fewer than two tags, the bar is left empty.
			if (t == null || t.tags == null || t.tags.size() < 2) {
				break total;
			}

			cfListener = new ColorFilterTouchListener();

			int paddingTop = AppContext.dpToPx(12);
			int paddingLeft = AppContext.dpToPx(9);
			int width = AppContext.dpToPx(53);
			int height = AppContext.dpToPx(35);
			int verticalSpace = AppContext.dpToPx(7);
			Vector<String> qualities = AppContext.getInstance().getCurrentSong().tags;

			if (qualities == null) {
				break total;
			}

			int itCount = qualities.size();
			// Counts every tag, matched or not: 3 tags give 3*35 + 12 + 2*7 + 12 = 143dp.
			this.totalHeight = itCount * height + paddingTop + (itCount - 1) * verticalSpace + paddingTop;
			this.setLayoutParams(new LinearLayout.LayoutParams(width, this.totalHeight));
			this.setPadding(paddingLeft, paddingTop, 0, 0);

			this.setOrientation(LinearLayout.VERTICAL);

			int resId = R.drawable.quality_bg;
			// Two or three tags get their own backgrounds; any other count uses the default.
			if (itCount == 2) {
				resId = R.drawable.quality_bg2;
			} else if (itCount == 3) {
				resId = R.drawable.quality_bg3;
			}
			this.setBackgroundResource(resId);

			final String[] strValues = { "1080", "720", "480", "360" };
			final int[] btIds = { R.id.quality_1080, R.id.quality_720, R.id.quality_480, R.id.quality_360 };

			int i = 0;
			String curr;
			int currIndex;
			for (String lp : t.tags) {
				curr = null;
				currIndex = -1;
				// The first match in the order 1080, 720, 480, 360 wins, so "1080p" maps to 1080.
				// A tag with no match is skipped and gets no button.
				for (int j = 0; j < strValues.length; j++) {
					if (lp.contains(strValues[j])) {
						curr = strValues[j];
						currIndex = j;
						break;
					}
				}
				if (curr == null) {
					continue;
				}
				i++;
				final int itVal = height;
				Button bt = new Button(this.getContext());
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(itVal, itVal);
				// i counts only the buttons added, and is compared with the count of all tags to
				// leave the last button without a bottom margin.
				if (i != itCount) {
					lparams.bottomMargin = verticalSpace;
				}
				bt.setLayoutParams(lparams);
				// The fixed id per quality lets updateSelection find the button. Two tags with the
				// same quality share an id, and findViewById then returns one of them.
				bt.setId(btIds[currIndex]);
				bt.setTag(curr);
				bt.setOnTouchListener(cfListener);
				bt.setOnClickListener(this);
				this.addView(bt);
			}

			updateSelection();
		}
	}

	private void updateSelection() {
		final int[] btIds = { R.id.quality_1080, R.id.quality_720, R.id.quality_480, R.id.quality_360 };
		final String[] strValues = { "1080", "720", "480", "360" };
		final int[] noSelBt = { R.drawable.quality_1080, R.drawable.quality_720, R.drawable.quality_480,
				R.drawable.quality_360 };
		final int[] selBt = { R.drawable.quality_1080_1, R.drawable.quality_720_1, R.drawable.quality_480_1,
				R.drawable.quality_360_1 };

		Button bt = null;
		for (int i = 0; i < btIds.length; i++) {
			bt = (Button) this.findViewById(btIds[i]);
			if (bt == null) {
				continue;
			} else {
				// Highlighting is a substring test against AppContext.quality; ids with no button
				// are skipped.
				if (AppContext.getInstance().quality != null
						&& AppContext.getInstance().quality.contains(strValues[i])) {
					bt.setBackgroundResource(selBt[i]);
				} else {
					bt.setBackgroundResource(noSelBt[i]);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {

		view.getId();

		if (view instanceof Button) {
			// The highlight changes only if the listener updated AppContext.quality during this
			// call.
			this.listener.onEvent(this, 1000, 1110, view.getTag());
			updateSelection();
		}

	}
}
