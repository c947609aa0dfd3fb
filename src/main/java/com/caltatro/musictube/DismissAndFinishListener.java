/*
 * Click handler that closes a dialog and then ends the hosting activity; the context must be a
 * MainActivity, or the cast in onClick throws.
 */
package com.caltatro.musictube;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

final class DismissAndFinishListener implements View.OnClickListener
{
	private final Dialog dialog;
	private final Context context;

	DismissAndFinishListener(final Dialog dialog, final Context context)
	{
		this.dialog = dialog;
		this.context = context;
	}

	@Override
	public final void onClick(final View v)
	{
		dialog.dismiss();
		((MainActivity) context).finish();
	}
}
