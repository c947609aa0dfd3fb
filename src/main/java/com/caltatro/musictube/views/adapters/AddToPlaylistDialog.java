/*
 * Lets the user add one track to an account list. show stores the track and, if AppContext reports
 * OAuth is not ready, first shows an OAuthWebView sign-in; loadPlaylists then fetches the user's
 * playlists. showPlaylistChooser lists them in an AlertDialog with Watch Later and Favorites
 * prepended and the active list filtered out. A row tap calls addToPlaylist, which runs addVideo
 * on a background thread, while the "+YT Playlist" button opens a name prompt leading to
 * createPlaylistAndAdd. These steps share pendingItem, the playlists vector and a LoadingView
 * overlay in the container, and the flow usually ends by calling DoneListener.onDone.
 */
package com.caltatro.musictube.views.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import app.codec.DownloadListener;
import app.codec.Logger;
import app.oauth.OAuthWebView;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.data.ListEntry;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.data.TrackSource;
import com.caltatro.musictube.data.YouTubeLoader;
import com.caltatro.musictube.views.LoadingView;

import java.util.Random;
import java.util.Vector;

public final class AddToPlaylistDialog {
	
	/**
	 * Set by show and reset to null whenever the chooser or the name prompt is cancelled.
	 */
	Track pendingItem = null;
	
	/**
	 * loadPlaylists refills this vector and showPlaylistChooser edits it in place before its
	 * adapter displays it.
	 */
	Vector<ListEntry> playlists = new Vector<ListEntry>();
	
	ViewGroup container;
	
	LoadingView loadingView;
	
	/**
	 * Holds the sign-in view while it is on screen so the success callback can take it out of the
	 * container.
	 */
	View contentView;
	
	Context context;
	
	AlertDialog dialog;
	/**
	 * Kept in a field so the editor's Done action can dismiss the prompt from inside its listener.
	 */
	AlertDialog playlistNameDialog;
	
	public interface DoneListener
	{
		void onDone();
	}
	
	DoneListener listener;
	
	public AddToPlaylistDialog(ViewGroup container, DoneListener listener)
	{
		this.container = container;
		this.listener = listener;
	}
	
	public final void show(Context context, Track item)
	{
		// Stored before either branch so the track is still available after the asynchronous
		// sign-in and playlist load.
		pendingItem = item;
		
		this.context = context;
		
		// Without OAuth, playlists are only loaded after the sign-in view reports success.
		if(!AppContext.getInstance().oauthReady)
		{
			AppContext.getInstance().pausePlayerOnLeave = true;
			
			OAuthWebView view = new OAuthWebView(this.context, new DownloadListener()
			{
				public void onEvent(Object source, int code, int statusCode, Object result)
				{
					// Only event code 1700 with status 1 continues; any other event leaves the
					// sign-in view in place.
					if(code == 1700)
					{
						if(statusCode == 1)
						{
							// Posted to the UI thread because removeView changes the view
							// hierarchy.
							MainActivity.getInstance().runOnUiThreadSafely(new Runnable()
							{
								public void run()
								{
									try
									{
										container.removeView(contentView);
										
										loadPlaylists();
									}
									catch(Throwable e)
									{
										e.printStackTrace();
									}
								}
							});
						}
					}
				}
			});
			
			view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			
			contentView = view;

			container.addView(view);
		}
		else
		{
			loadPlaylists();
		}
	}
	
	final void loadPlaylists()
	{
		try
		{
			showLoading();
			
			YouTubeLoader loader = new YouTubeLoader(new YouTubeLoader.Callback()
			{
				public void onResult(Object source, int code, Object result)
				{
					// Cleared first so repeated loads do not pile up entries; a null result leaves
					// it empty and the chooser still opens with only the fixed entries.
					playlists.clear(); 
					
					if(result != null)
					{
						playlists.addAll((Vector<ListEntry>)result);
					}
					
					hideLoading();
					
					showPlaylistChooser();
				}
				
				// On error the chooser is still shown, offering only Watch Later and Favorites.
				public void onError(Object source, String message)
				{
					playlists.clear(); 

					hideLoading();
					
					showPlaylistChooser();
				}
			});
			
			loader.loadMyPlaylists();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts at index 0, so the entry added last appears first.
	 */
	private void addEntry(String name, int kind)
	{
		ListEntry entry = new ListEntry(3);
		entry.title = name;
		entry.kind = kind;
		
		playlists.add(0, entry);
	}
	
	final void showPlaylistChooser()
	{
		final MainActivity app = MainActivity.getInstance();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(app);
		
		builder.setTitle("Add to Account");
		
		// Because each entry is prepended, this order yields [Favorites, Watch Later, playlist A,
		// ...].
		addEntry("Watch Later", 4);

		addEntry("Favorites", 1);
		
		TrackSource s = AppContext.getInstance().activePlaylist;
		
		// filter active list from choices...
		if(s != null && (s instanceof ListEntry))
		{
			ListEntry active = (ListEntry)s;

			if(playlists != null)
			{
				for(int i=0; i< playlists.size(); ++i)
				{
					ListEntry choice = playlists.elementAt(i);

					// Entries with kind above 0, such as Favorites (1) and Watch Later (4), are
					// matched by kind; kind 0 entries are matched by case-insensitive title. The
					// break right after removal stops the loop before it reads the shifted
					// indices, so at most one entry is removed.
					if(active.kind > 0)
					{
						if(choice.kind == active.kind)
						{
							playlists.removeElement(choice);		
							
							break;
						}
					}
					else
					{
						if(choice.kind == 0)
						{
							if(choice.title.equalsIgnoreCase(active.title))
							{
								playlists.removeElement(choice);		
								
								break;
							}
						}
					}
				}
			}
		}

		final Vector<ListEntry> queue = playlists;
		
		final ListView listView = new ListView(app);
		
		final AddPlaylistAdapter adapter = new AddPlaylistAdapter(app, queue);
		
		listView.setAdapter(adapter);
		
		listView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		listView.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					Vector<ListEntry> q = queue;
					
					// A row id outside the list ends the flow through onDone without adding
					// anything.
					if(id < 0 || id >= q.size())
					{
						listener.onDone();
						
						return;
					}
					
					// queue and playlists refer to the same vector, so indexing playlists by the
					// row id picks the row that was shown.
					final ListEntry entry = playlists.elementAt((int)id);
					
					// Returns at once; the add runs on its own thread, which calls onDone when it
					// finishes.
					addToPlaylist(pendingItem, entry);
				}
				catch(Throwable e)
				{
					listener.onDone();
				}
				
				((AlertDialog)listView.getTag()).dismiss();
			}
		});

		builder.setPositiveButton("+YT Playlist", 
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The activity replaces context so the prompt and the input method lookups below
				// use it.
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
						// Any IME action other than IME_NULL submits the name, so the keyboard's
						// Done works like Ok.
						if((actionId & EditorInfo.IME_MASK_ACTION) != EditorInfo.IME_NULL)
						{
							Logger.log("-----DONE pressed");
							
							String text = input.getText().toString().trim();
							
							// An empty name after trimming gets a random default inside
							// createPlaylistAndAdd.
							createPlaylistAndAdd(text);
							
							playlistNameDialog.dismiss();
							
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

						createPlaylistAndAdd(text);
					}
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// dialog.cancel also fires the OnCancelListener set below, which calls
						// onDone as well.
						pendingItem = null;
						
						dialog.cancel();
						
						listener.onDone();
					}
				});
				
				alert.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog2)
					{
						pendingItem = null;

						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			        	imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
			        	
			        	listener.onDone();
					}
				});

				playlistNameDialog = alert.create();
				playlistNameDialog.show();
				
				// Focus and a forced soft keyboard let the user type at once; the submit and
				// cancel paths toggle it back with HIDE_IMPLICIT_ONLY.
				input.requestFocus();
				
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		    	
				// This dialog is the chooser passed to the click handler, and it closes once the
				// name prompt is up.
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				pendingItem = null;
				
				try
				{
					dialog.dismiss();
				}
				catch(Throwable e) {}
				
				listener.onDone();
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog2)
			{
				// Cancelling the chooser takes the same exit as its Cancel button.
				pendingItem = null;
				
	        	listener.onDone();
			}
		});
		
		builder.setView(listView);
		
		AlertDialog alert = builder.show();
		
		// The item click listener was made before this dialog existed, so it reads the dialog from
		// the list's tag to dismiss it.
		listView.setTag(alert);
		
		dialog = alert;
	}
	
	final void addToPlaylist(final Track video, final ListEntry list)
	{
		// Network work runs on a new thread and only the toast and overlay removal are posted to
		// the UI thread. onDone is called from this worker thread whether or not the add
		// succeeded.
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					boolean r = addVideo(video, list);
					
					if(r)
					{
						MainActivity.getInstance().runOnUiThreadSafely(new Runnable()
						{
							public void run()
							{
								try
								{
									Toast.makeText(MainActivity.getInstance(), "Video added.", Toast.LENGTH_SHORT).show();
								}
								catch(Throwable e) {}
							}
						});
					}
				}
				catch(Throwable ee)
				{
					ee.printStackTrace();
				}
				
				hideLoadingOnUi();
				
				listener.onDone();
			}
		}).start();
	}
	
	/**
	 * Chooses the call by kind: 1 favorites the video, 4 adds it to Watch Later and any other kind
	 * adds it to the given playlist. It then refreshes the matching LibraryPanel view, and returns
	 * false if any step throws.
	 */
	final boolean addVideo(Track video, ListEntry list)
	{
		boolean ret = false;
		
		try
		{
			YouTubeLoader loader = new YouTubeLoader(null);
			
			showLoading();
			
			String id = video.trackId;
			
			id = AppContext.getInstance().resolveId(id);
			
			if(list.kind == 1)
			{
				ret = loader.favoriteVideo(id);	
				
				LibraryPanel.getInstance().onResumeRefresh();
			}
			else if(list.kind == 4)
			{
				ret = loader.addToWatchLater(id);
				
				LibraryPanel.getInstance().onResumeWatchLater();
			}
			else
			{
				ret = loader.addVideoToPlaylist(id, list);
				
				LibraryPanel.getInstance().refreshList();
			}
			
			hideLoadingOnUi();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Creates the named playlist, then adds pendingItem to it. If creation fails the track is
	 * dropped, and onDone is called.
	 */
	final void createPlaylistAndAdd(String name)
	{
		// An empty name becomes "Playlist" plus a random number from 0 to 9999, such as
		// "Playlist4821".
		String n = name;
		 
		if(n.length() == 0) {
			n = "Playlist" + new Random().nextInt(10000);
		}
		
		final String _name = n;
		
		showLoading();
		
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					YouTubeLoader loader = new YouTubeLoader(null);
					
					ListEntry r = loader.createPlaylist(_name);
					
					if(r != null)
					{
						// addToPlaylist starts yet another thread for the add, and that thread
						// calls onDone itself.
						addToPlaylist(pendingItem, r);
					}
					else
						listener.onDone();
					
					hideLoadingOnUi();
				}
				catch(Throwable e)
				{
					e.printStackTrace();
					hideLoadingOnUi();
					listener.onDone();
				}
			}
		}).start();
	}
	
	/**
	 * Removes the overlay directly, so it must run on the UI thread; hideLoadingOnUi is the entry
	 * point for background threads.
	 */
	final void hideLoading()
	{
		try
		{
			container.removeView(loadingView);
			loadingView = null;
		}
		catch(Throwable e) {}
	}
	
	private void showLoading()
	{
		MainActivity.getInstance().runOnUiThreadSafely(new Runnable()
		{
			public void run()
			{
				try
				{
					// Any earlier overlay is removed first so repeated calls leave only one
					// LoadingView in the container.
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
	}
	
	final void hideLoadingOnUi()
	{
		MainActivity.getInstance().runOnUiThreadSafely(new Runnable()
		{
			public void run()
			{
				try
				{
					hideLoading();
				}
				catch(Throwable e) {}
			}
		});
	}
}
