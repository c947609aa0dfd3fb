/*
 * Click handler that stores "dontshowagain" as true when given an editor, then dismisses the
 * dialog and finishes the MainActivity; it is the rate flow without opening the store page.
 */
package com.caltatro.musictube;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

final class SaveAndFinishListener implements View.OnClickListener
{
	private final Dialog dialog;
	private final SharedPreferences.Editor editor;
	private final Context context;

	SaveAndFinishListener(final SharedPreferences.Editor editor, final Dialog dialog, final Context context)
	{
		this.editor = editor;
		this.dialog = dialog;
		this.context = context;
	}

	@Override
	public final void onClick(final View v)
	{
		if (editor != null)
		{
			editor.putBoolean("dontshowagain", true);
			editor.commit();
		}
		dialog.dismiss();
		((MainActivity) context).finish();
	}
}
