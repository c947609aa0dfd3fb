package com.caltatro.musictube;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

/**
 * Rate-dialog button that opens the store page, remembers not to ask again, and closes the app.
 */
final class MarketRateListener implements View.OnClickListener
{
	private final Context context;
	private final SharedPreferences.Editor editor;
	private final Dialog dialog;
	private final String packageName;

	MarketRateListener(final Context context, final String packageName, final SharedPreferences.Editor editor,
			final Dialog dialog)
	{
		this.context = context;
		this.packageName = packageName;
		this.editor = editor;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(final View v)
	{
		// Uses the market scheme, which needs a store app able to handle it.
		context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id="
				+ packageName)));
		// A null editor skips saving, so the dialog can reappear later.
		if (editor != null)
		{
			editor.putBoolean("dontshowagain", true);
			editor.commit();
		}
		// The context must be a MainActivity or the cast after the dismiss throws.
		dialog.dismiss();
		((MainActivity) context).finish();
	}
}
