/*
 * Builds the six rows of the account menu from parallel fixed arrays, picking each row's icon and
 * label by its position. getView reuses a supplied row view or inflates one through the main
 * activity's inflater, then fills it in. The last row switches between a sign-out and a sign-in
 * entry. That choice follows the app context's OAuth readiness flag, which is read again each time
 * the row is drawn.
 */
package com.caltatro.musictube.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;

public final class AccountAdapter extends BaseAdapter {

	/**
	 * Only this array's length sets the row count; labels and icons are read at the same position,
	 * so all three arrays must stay the same length.
	 */
	int[] indices = { 0, 1, 2, 3, 4, 5 };
	String[] labels = { "Playlists", "Favorites", "Subscriptions",
			"Watch Later", "My Videos", "Sign Out" };
	int[] icons = { R.drawable.account_playlist, R.drawable.account_favorites,
			R.drawable.account_subscription, R.drawable.account_watch_later,
			R.drawable.account_my_video, R.drawable.account_signout };

	@Override
	public final View getView(int position, View v, ViewGroup parent) {

		if (v == null) {
			LayoutInflater vi = MainActivity.getInstance().getLayoutInflater();
			v = vi.inflate(R.layout.row_account_home, null);
		}

		if (position < indices.length) {

			ImageView mainIcon;
			TextView title;

			mainIcon = (ImageView) v.findViewById(R.id.row_category_icon);
			title = (TextView) v.findViewById(R.id.row_category_text);

			int icon;
			String label;

			if (position == 5) // Sign out/in
			{
				// Because the flag is read on every bind, calling notifyDataSetChanged after the
				// login state changes is enough to update this row.
				if (AppContext.getInstance().oauthReady) {
					icon = R.drawable.account_signout;
					label = "Sign Out";
				} else {
					icon = R.drawable.account_signin;
					label = "Sign In YouTube";
				}
			} else {
				// Index 5 of both arrays is never read here, since the branch above always
				// overrides it.
				icon = icons[position];
				label = labels[position];
			}

			mainIcon.setImageResource(icon);
			title.setText(label);

			// When an interstitial is due, every row gets the light shade; otherwise rows
			// alternate by parity, e.g. position 1 gets 0xFFF5F5F5 and position 2 gets 0xFFE9EAEC.
			if (MainActivity.getInstance().shouldShowInterstitial())
				v.setBackgroundColor(0xFFF5F5F5);
			else {
				if (position % 2 == 1)
					v.setBackgroundColor(0xFFF5F5F5);
				else
					v.setBackgroundColor(0xFFE9EAEC);
			}
		}

		return v;
	}

	@Override
	public final int getCount() {
		return indices.length;
	}

	@Override
	public final Object getItem(int position) {
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
	}
}
