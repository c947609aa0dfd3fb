/*
 * Asks for a playlist name and creates that playlist. The constructor shows an AlertDialog with a
 * single-line EditText and forces the soft keyboard up; Ok or the editor's Done action passes the
 * trimmed text to createPlaylist. createPlaylist puts a LoadingView over the container on the UI
 * thread and calls YouTubeLoader.createPlaylist on a new thread. It then removes the overlay and
 * tells ResultCallback whether a playlist came back. Cancel only hides the keyboard and reports
 * nothing.
 */
package com.caltatro.musictube.views.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import app.codec.Logger;

import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.YouTubeLoader;
import com.caltatro.musictube.views.LoadingView;

import java.util.Random;

public final class PlaylistNameDialog {
	/**
	 * Set to the activity in the constructor and used for the dialog and the input method service.
	 */
	Context context;
	public interface ResultCallback
	{	
		void onResult(boolean success);
	}
	
	ResultCallback callback;
	ViewGroup container;
	LoadingView loadingView;
	
	/**
	 * Kept so the Done action can dismiss the dialog that contains it.
	 */
	AlertDialog dialog;
	
	public PlaylistNameDialog(ViewGroup container, ResultCallback callback)
	{
		this.callback = callback;
		this.container = container;
		
		context = MainActivity.getInstance();
		
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		final EditText input = new EditText(context);
		input.setLines(1);
		input.setSingleLine();
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		
		input.setOnEditorActionListener(new OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Any IME action other than IME_NULL submits, so the keyboard's Done works like
				// Ok.
				if((actionId & EditorInfo.IME_MASK_ACTION) != EditorInfo.IME_NULL)
				{
					Logger.log("-----DONE pressed");
					
					String text = input.getText().toString().trim();

					createPlaylist(text);
					
					dialog.dismiss();
					
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
				}

				return false; //do not consume
			}
		});
		
		alert.setTitle("Enter a name");

		// Set an EditText view to get user input 
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
				
				String text = input.getText().toString().trim();

				createPlaylist(text);
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// cancel fires the OnCancelListener below, which hides the keyboard.
				dialog.cancel();
			}
		});
		
		
		alert.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	        	imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
			}
		});

		dialog = alert.create();
		dialog.show();
		
		input.requestFocus();
		
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	final void createPlaylist(String name)
	{
		String n = name;
		 
		// Empty input, including text that is all whitespace before the trim, gets "Playlist" plus
		// 0 to 9999, such as "Playlist42".
		if(n.length() == 0) {
			n = "Playlist" + new Random().nextInt(10000);
		}
		
		final String _name = n;
		
		MainActivity.getInstance().runOnUiThreadSafely(new Runnable()
		{
			public void run()
			{
				try
				{
					// Replaces any overlay left from an earlier call so only one is shown.
					if(loadingView != null)
					{
						container.removeView(loadingView);
						loadingView = null;
					}
					
					loadingView = new LoadingView(MainActivity.getInstance());

					container.addView(loadingView);
				}
				catch(Throwable e) {}
			}
		});
		
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					YouTubeLoader loader = new YouTubeLoader(null);
					
					// Success means the loader returned a non-null entry; the entry itself is
					// thrown away.
					boolean created = loader.createPlaylist(_name) != null;
					
					MainActivity.getInstance().runOnUiThreadSafely(new Runnable()
					{
						public void run()
						{
							try
							{
								container.removeView(loadingView);
								loadingView = null;
							}
							catch(Throwable e) {}
						}
					});
					
					// onResult runs on this worker thread, so callers must post any UI work
					// themselves.
					callback.onResult(created);
				}
				catch(Throwable e)
				{
					e.printStackTrace();
					
					// On failure the loading overlay is removed as well.
					MainActivity.getInstance().runOnUiThreadSafely(new Runnable()
					{
						public void run()
						{
							container.removeView(loadingView);
							loadingView = null;
						}
					});
					callback.onResult(false);
				}
			}
		}).start();
	}
}
