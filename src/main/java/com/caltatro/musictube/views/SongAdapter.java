/*
 * Binds a TrackSource's tracks to song rows with thumbnail, title, rating, size, duration, artist
 * and an options button, and reacts to playlist changes and download progress. getView fills each
 * row and queues missing thumbnails on the adapter's own ImageLoader. Through updateDownloadState
 * it registers each row's download frame in animatingLayouts, tagged with the row's track.
 * onUpdate walks that vector to refresh the progress views added by attachProgressView, and
 * onChanged clears it when the source changes. The options button opens a popup menu pruned by
 * searchType, the track's bitrate status and its download record.
 */
package com.caltatro.musictube.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.caltatro.musictube.AppConfig;
import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import com.caltatro.musictube.R;
import com.caltatro.musictube.data.Track;
import com.caltatro.musictube.data.TrackSource;
import com.caltatro.musictube.download.DownloadManager;
import com.caltatro.musictube.imageloader.ImageLoadRequest;
import com.caltatro.musictube.imageloader.ImageLoader;

import app.codec.DownloadListener;
import app.codec.Logger;

import java.util.Vector;

public class SongAdapter extends BaseAdapter implements View.OnClickListener, TrackSource.ChangeListener,
        DownloadManager.EntryListener {
    /**
     * The source whose tracks are shown; the constructor makes this adapter its listener.
     */
    protected TrackSource playlist;
    protected ImageLoader imageCache;
    /**
     * Row backgrounds for even and odd positions, used when shouldShowInterstitial is false.
     */
    int evenRowColor;
    int oddRowColor;
    protected boolean compact;
    protected boolean dirty;
    /**
     * Receives the adapter's events: 1402 after a song is deleted, and 1000 with 1031 for the
     * add-to-account actions.
     */
    protected DownloadListener listener;
    protected Vector<FrameLayout> animatingLayouts;

    public SongAdapter(TrackSource playlist, DownloadListener listener) {
        evenRowColor = 0xfff5f5f5;
        oddRowColor = 0xffeaeaec;

        compact = false;
        dirty = false;

        imageCache = new ImageLoader();
        this.playlist = playlist;
        this.listener = listener;
        // The source holds a single listener field, so the most recent adapter built on a source
        // is the one whose onChanged runs.
        this.playlist.listener = this;
        // Holds the download frame layouts of bound rows so that onUpdate can update their
        // progress; it is emptied on onChanged and release.
        animatingLayouts = new Vector<FrameLayout>(10);
    }

    @Override
    public View getView(int i, View v, ViewGroup vg) {

      // Registering on every bind makes this adapter the one most recently passed to the download
      // manager's setListener.
      if(MainActivity.getInstance().shouldShowInterstitial()){
              AppContext.getInstance().downloadManager.setListener(this);
      }
        if (v == null) {
            LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();

            // The layout is chosen only when a new view is inflated. Small displays get the small
            // layout; otherwise small phones get the middle one and the rest get the full one.
            // Recycled views keep whichever layout they were inflated with.
            if(MainActivity.getInstance().isSmallDisplay()) {
                v = inflater.inflate(R.layout.row_related_song_small, null);
            } else {
                if(MainActivity.getInstance().isSmallPhone()) {
                    v = inflater.inflate(R.layout.row_related_song_middle, null);

                } else {
                    v = inflater.inflate(R.layout.row_related_song, null);
                }
            }
        }

        Track item = (Track) getItem(i);
        if (item != null) {

            // With the flag on, every row is 0xfff5f5f5. Otherwise position 0 gets evenRowColor
            // (0xfff5f5f5) and position 1 gets oddRowColor (0xffeaeaec).
            if(MainActivity.getInstance().shouldShowInterstitial()) {
                    v.setBackgroundColor(0xfff5f5f5);
            } else {
                if (i % 2 == 0) {
                   v.setBackgroundColor(evenRowColor);
                } else {
                    v.setBackgroundColor(oddRowColor);
                }
            }

            try {
                // the row thumbnail image
                ImageView thumbView = (ImageView) v.findViewById(R.id.tab_info_icon);
                // The thumbnail is looked up under a key resolved from the track id, and the same
                // key is given to the load request as its cache name.
                String cacheKey = AppContext.getInstance().resolveId(item.trackId);
                Logger.log("============" + cacheKey);
                Bitmap cache = Logger.loadBitmap(AppConfig.cacheDir, cacheKey);
                if (cache != null) {
                    thumbView.setTag(null);
                    thumbView.setImageBitmap(cache);
                } else {
                    // On a miss, the default image shows at once and the load is queued. Unlike
                    // CategoryAdapter, the request is queued whatever the thumbnail URL is.
                    thumbView.setImageResource(R.drawable.thumb_default);
                    ImageLoadRequest lookForThumb = new ImageLoadRequest(thumbView,
                            item.getThumbnailUrl());
                    lookForThumb.setCacheName(cacheKey);
                    imageCache.enqueue(lookForThumb);
                }

                // row title
                TextView titleView = (TextView) v.findViewById(R.id.tab_info_song);
                // bitrate is read as a status here: 1 prefixes the title with [Processing] and 2
                // with [Deleted], so a deleted "Intro" shows "[Deleted]Intro".
                if (item.bitrate == 1) {
                    titleView.setText("[Processing]" + item.trackName);
                } else if (item.bitrate == 2) {
                    titleView.setText("[Deleted]" + item.trackName);
                } else {
                    titleView.setText(item.trackName);
                }

                // row description
                ((TextView) v.findViewById(R.id.tab_info_rating_percent)).setText(item.rating + "%");
                ((TextView) v.findViewById(R.id.tab_info_rating_views_num)).setText(Logger
                        .fmt(item.fileSize));
                ((TextView) v.findViewById(R.id.tab_info_time)).setText(Logger.mksec2(item.durationSeconds));

                TextView tv = (TextView) v.findViewById(R.id.tab_info_artist);
                String artistName = item.artistName;
                // A null or empty artist name falls back to the composer.
                if (artistName != null && artistName.length() > 0) {
                    tv.setText(artistName);
                } else {
                    tv.setText(item.composer);
                }

                Button addPlaylist = (Button) v.findViewById(R.id.button_add_playlist);
                // Visibility is reset first because a recycled row may still carry INVISIBLE from
                // a deleted track.
                addPlaylist.setVisibility(View.VISIBLE);

                // deleted songs get no options on these sources
                if (item.bitrate == 2) {
                    // The button is hidden for deleted tracks only when the source's searchType is
                    // 4, 5 or 0. On other sources, deleted tracks still get the menu.
                    if (playlist.searchType == 4
                            || playlist.searchType == 5
                            || playlist.searchType == 0) {
                        addPlaylist.setVisibility(View.INVISIBLE);
                    }
                }

                // The track reaches onClick through the button's tag.
                if (addPlaylist.getVisibility() == View.VISIBLE) {
                    addPlaylist.setTag(item);
                    addPlaylist.setOnClickListener(this);
                }

                // add animating layout and update state
                updateDownloadState(v, item);
            } catch (Throwable t) {
                // Any failure while binding is printed, and the partly bound row is returned.
                t.printStackTrace();
            }
        }

        return v;
    }

    /**
     * Shows the row's download indicator. Deleted tracks get a delete icon. While the flag is on,
     * a progress view appears when trackNumber, read as download state, is above 0. Under
     * versionConfig state 3, a reading icon appears when syncState leaves state 5.
     */
    protected final void updateDownloadState(View v, Track item) {
        FrameLayout layout = (FrameLayout) v.findViewById(R.id.anim_download);
        layout.setVisibility(View.VISIBLE);

        // For deleted tracks the frame stays visible with the delete icon as its background, and
        // no download state is synced.
        if (item.bitrate == 2) {
            layout.setBackgroundResource(R.drawable.ic_delete);
        } else {
           // Hidden by default; each branch below shows the frame only when its state calls for
           // it.
           layout.setVisibility(View.INVISIBLE);

           if(MainActivity.getInstance().shouldShowInterstitial()) {

                // The track is stored on the layout because onUpdate and attachProgressView
                // find the row's track through this tag.
                layout.setTag(item);

                //sync status
               AppContext.getInstance().downloadManager.syncState(item);
               // The contains check keeps a recycled frame from being added twice when its row is
               // rebound.
               if(!animatingLayouts.contains(layout)){
                   animatingLayouts.add(layout);
               }

               // Any state above 0 gets a progress view; state 0 hides the frame.
               if(item.trackNumber>0) {
                   attachProgressView(layout);
                   layout.setVisibility(View.VISIBLE);

               } else {
                   layout.setVisibility(View.INVISIBLE);
               }
            } else if (AppContext.getInstance().versionConfig.state == 3){
                AppContext.getInstance().downloadManager.syncState(item);
                // trackNumber is set to 0 before the second syncState. The test for 5 therefore
                // sees what that call leaves, or 0 if it leaves the field alone.
                item.trackNumber = 0;

                AppContext.getInstance().downloadManager.syncState(item);
                if(item.trackNumber == 5){
                    // Earlier children are removed so the 13dp icon is the frame's only content,
                    // padded 8dp from the right edge.
                    layout.removeAllViews();
                    ImageView imv = new ImageView(MainActivity.getInstance());
                    imv.setImageResource(R.drawable.readingimg);
                    imv.setLayoutParams(new ViewGroup.LayoutParams(
                            AppContext.dpToPx(13), AppContext.dpToPx(13)));
                    layout.setPadding(0, 0, AppContext.dpToPx(8), 0);
                    layout.addView(imv);
                    layout.setVisibility(View.VISIBLE);
                }
           }
       }
    }

    @Override
    public int getCount() {
        return playlist.tracks.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null for out-of-range positions, which getView leaves unbound.
        return i >= 0 && i < playlist.tracks.size() ? playlist.tracks.elementAt(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public void onClick(View view) {
        // handle either add playlist or options for song in playlist
        if (view.getId() == R.id.button_add_playlist) {
            final Track tag = (Track) view.getTag();
            // The popup is anchored to the pressed button, and its entries are pruned below before
            // it is shown.
            PopupMenu menu = new PopupMenu(MainActivity.getInstance(), view);
            MenuInflater inflater = menu.getMenuInflater();
            inflater.inflate(R.menu.menu_video_accessory_download, menu.getMenu());

            if(MainActivity.getInstance().shouldShowInterstitial()) {
                // The download record is looked up by the track's artistId, and its trackNumber
                // picks the title of menu entry 5. States 5 or 9 give Re-download, 1 or 2 give
                // Pause download, 4 gives Resume download, other states keep the inflated title,
                // and no record gives Download. The entry is addressed by position, so it must
                // stay sixth in the menu resource. Retitling runs before any removeItem, so the
                // position refers to the unpruned menu.
                Track t = AppContext.getInstance().downloadManager.findByPath(tag.artistId);
                if(t!=null){
                    if(t.trackNumber == 5 || t.trackNumber == 9){
                        menu.getMenu().getItem(5).setTitle("Re-download");

                    } else if(t.trackNumber == 2 || t.trackNumber == 1){
                        menu.getMenu().getItem(5).setTitle("Pause download");

                    } else if(t.trackNumber == 4){
                        menu.getMenu().getItem(5).setTitle("Resume download");
                    }

                } else {
                    menu.getMenu().getItem(5).setTitle("Download");
                }

            } else {
                // With the flag off, the download entry is removed altogether.
                menu.getMenu().removeItem(R.id.playlist_action_download);
            }

            if (playlist.searchType == 4 || playlist.searchType == 5 || playlist.searchType == 0) {
                menu.getMenu().removeItem(R.id.playlist_action_remove);
            }

            // Pin to top stays only for searchType values outside 0, 1, 3, 4, 5 and 6, such as 2.
            if(playlist.searchType == 1 ||
                    playlist.searchType == 4 ||
                    playlist.searchType == 5 ||
                    playlist.searchType == 0 ||
                    playlist.searchType == 3 ||
                    playlist.searchType == 6
                    ){
                menu.getMenu().removeItem(R.id.playlist_action_pin2top);
            }

            // A deleted track loses pinning, adding, sharing and download. Other entries, such as
            // remove, stay unless already pruned above.
            if (tag.bitrate == 2){
                menu.getMenu().removeItem(R.id.playlist_action_pin2top);
                menu.getMenu().removeItem(R.id.playlist_action_add_2_other_playlist);
                menu.getMenu().removeItem(R.id.playlist_action_add_2_youtube_playlist);
                menu.getMenu().removeItem(R.id.playlist_action_share_fb);
                menu.getMenu().removeItem(R.id.playlist_action_share_tt);
                menu.getMenu().removeItem(R.id.playlist_action_download);
            }
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public final boolean onMenuItemClick(MenuItem item) {
                    // Each branch matches one entry id; the listener returns true for every click,
                    // including ids with no branch.
                    if (item.getItemId() == R.id.playlist_action_pin2top) {
                        // move to top
                        AppContext.getInstance().moveSongToTop(tag);
                        notifyDataSetChanged();

                    } else if (item.getItemId() == R.id.playlist_action_add_2_other_playlist) {
                        // show dialog with all other playlists
                        TrackSource target = null;
                        // Only a source with searchType 1 is passed as the dialog's target; for
                        // all others the target is null.
                        if (playlist.searchType == 1) {
                            target = playlist;
                        }

                        AppContext.getInstance().showAddToPlaylistDialog(MainActivity.getInstance(),
                                tag, target);
                    } else  if(item.getItemId() == R.id.popup_add_to_account
                               ||  item.getItemId() == R.id.playlist_action_add_2_youtube_playlist){
                        // The source is stored as activePlaylist before event 1000/1031 is sent
                        // with the track. The sender passed is the menu listener object, since
                        // this refers to the anonymous class.
                        AppContext.getInstance().activePlaylist = playlist;
                        listener.onEvent(this, 1000, 1031, tag);

                    } else if (item.getItemId() == R.id.playlist_action_remove) {
                        // remove from current playlist
                        confirmRemove(tag);

                    } else if (item.getItemId() == R.id.playlist_action_download) {
                        Track t = AppContext.getInstance().downloadManager.findByPath(tag.artistId);
                        if (t != null) {
                            // States 1 and 2 pause the download here; any other state, or no
                            // record, resumes or starts it.
                            if (t.trackNumber == 2 || t.trackNumber == 1) {
                                AppContext.getInstance().pauseDownload(tag);
                            } else {
                                AppContext.getInstance().resumeDownload(tag);
                            }
                        } else {
                            AppContext.getInstance().resumeDownload(tag);
                        }

                        // The list is rebound after pausing or resuming.
                        notifyDataSetChanged();

                    } else if (item.getItemId() == R.id.playlist_action_share_fb) {

                        // share on facebook
                        MainActivity.getInstance().confirmFacebookShare(tag);
                    } else if (item.getItemId() == R.id.playlist_action_share_tt) {

                        // share on twitter
                        MainActivity.getInstance().confirmTwitterShare(tag);

                    }

                    return true;
                }
            });

            menu.show();
        }
    }

    /**
     * Removes the track from the source first. It then stops the track's download if the source is
     * a downloads list, or removes it from the current playlist otherwise. Next, history
     * (searchType 1) or playlists (searchType 2) are saved; other search types save nothing. Only
     * then is the list rebound and event 1402 sent.
     */
    protected void deleteSong(Track tag) {
        playlist.removeTrack(tag);
        if (playlist.isDownloads) {
            AppContext.getInstance().stopDownload(tag);
        } else {
            AppContext.getInstance().removeSongFromCurrentPlaylist(tag);
        }

        if (playlist.searchType == 1) {
            AppContext.getInstance().saveHistory();
        } else if (playlist.searchType == 2) {
            AppContext.getInstance().savePlaylists();
        }

        notifyDataSetChanged();
        listener.onEvent(null, 1402, 0, null);
    }

    /**
     * The song is deleted only through the Remove button; Cancel just closes the dialog.
     */
    final void confirmRemove(final Track tag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        builder.setTitle("Confirmation");
        builder.setMessage("Do you really want to remove:\n" + tag.trackName);
        builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                deleteSong(tag);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Stops and drops the loader and forgets every tracked download frame. imageCache is null
     * afterwards, so this must be the last call on the adapter.
     */
    public final void release() {
        imageCache.stop();
        imageCache = null;
        animatingLayouts.removeAllElements();
    }

    @Override
    public final void onUpdate(final Track t) {
            // The update is posted to the UI thread because it changes view visibility and
            // content.
            MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                for (int i = 0; i < animatingLayouts.size(); i++) {
                    FrameLayout layout = animatingLayouts.elementAt(i);
                    SongRowView body = (SongRowView) layout.findViewById(1000);
                    // A null track refreshes every frame that already has a progress view, using
                    // the track tagged on that frame.
                    if (t == null) {
                        if (body != null) {
                            Object o = layout.getTag();
                            if (o != null && o instanceof Track) {
                                body.updateDownloadState((Track) o);
                            }
                        }

                    } else if (t.isSameTrack(layout.getTag())) {
                        // For the frame showing the updated track, state 0 hides it. Any other
                        // state adds a progress view if needed, shows the frame and updates the
                        // view.
                        if (t.trackNumber == 0) {
                            layout.setVisibility(View.INVISIBLE);
                        } else {
                            attachProgressView(layout);
                            body = (SongRowView) layout.findViewById(1000);
                            if (body != null) {
                                if (layout.getVisibility() == View.INVISIBLE) {
                                    layout.setVisibility(View.VISIBLE);
                                }

                                body.updateDownloadState(t);
                            }
                        }
                    }
                }

                // isExplicit, set when attachProgressView creates a view, is cleared once the
                // update has been applied.
                if (t != null) {
                    t.isExplicit = false;
                }
            }
        });
    }

    static void attachProgressView(FrameLayout layout) {
        // the progress view is kept in the layout under id 1000
        SongRowView body = (SongRowView) layout.findViewById(1000);
        // An existing progress view with id 1000 is retagged with the frame's current track, since
        // a recycled frame may now hold another track. Without one, a view is created only when
        // the frame carries a track, and that track gets isExplicit set. Callers must tag the
        // frame first, as updateDownloadState does.
        if (body != null) {
            body.setTag(layout.getTag());
        } else {
            Track tag = (Track) layout.getTag();
            if (tag != null) {
                tag.isExplicit = true;
                body = new SongRowView(MainActivity.getInstance());
                body.setId(1000);
                body.setTag(tag);
                layout.addView(body);
                layout.setTag(tag);
                body.updateDownloadState(tag);
            }
        }
    }

    @Override
    public void onChanged() {
        // The vector is emptied because rows rebind after the change, and updateDownloadState adds
        // back the frames of rebound rows.
        animatingLayouts.removeAllElements();
        this.notifyDataSetChanged();
    }

}
