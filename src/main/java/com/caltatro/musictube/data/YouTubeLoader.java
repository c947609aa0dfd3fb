package com.caltatro.musictube.data;

import android.util.JsonReader;
import android.util.JsonToken;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.MainActivity;
import app.codec.DownloadListener;
import app.codec.DownloadThread;
import app.codec.Logger;
import com.google.gdata.client.GoogleService.SessionExpiredException;
import com.google.gdata.client.youtube.YouTubeQuery;
import com.google.gdata.client.youtube.YouTubeQuery.Time;
import com.google.gdata.client.youtube.YouTubeService;
import com.google.gdata.data.Link;
import com.google.gdata.data.Person;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.TextConstruct;
import com.google.gdata.data.geo.impl.GeoRssWhere;
import com.google.gdata.data.media.mediarss.MediaCategory;
import com.google.gdata.data.media.mediarss.MediaKeywords;
import com.google.gdata.data.media.mediarss.MediaPlayer;
import com.google.gdata.data.media.mediarss.MediaThumbnail;
import com.google.gdata.data.youtube.ChannelEntry;
import com.google.gdata.data.youtube.ChannelFeed;
import com.google.gdata.data.youtube.CommentEntry;
import com.google.gdata.data.youtube.CommentFeed;
import com.google.gdata.data.youtube.PlaylistEntry;
import com.google.gdata.data.youtube.PlaylistLinkEntry;
import com.google.gdata.data.youtube.PlaylistLinkFeed;
import com.google.gdata.data.youtube.SubscriptionEntry;
import com.google.gdata.data.youtube.SubscriptionFeed;
import com.google.gdata.data.youtube.VideoEntry;
import com.google.gdata.data.youtube.VideoFeed;
import com.google.gdata.data.youtube.YouTubeMediaContent;
import com.google.gdata.data.youtube.YouTubeMediaGroup;
import com.google.gdata.data.youtube.YouTubeMediaRating;
import com.google.gdata.data.youtube.YtPublicationState;
import com.google.gdata.data.youtube.YtRating;
import com.google.gdata.data.youtube.YtStatistics;
import com.google.gdata.util.XmlBlob;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class YouTubeLoader implements Runnable
{
  /**
   * Receiver of all results; postResult drops output when it is null, but loadUserPlaylists,
   * searchPlaylists, loadVideosPage, searchChannels and loadVideoInfo call it directly, so those
   * need it set.
   */
  Callback callback;
  YouTubeService publicService;
  boolean pending = false;
  /**
   * Chooses what run() does: 3 fetches comments, 5 fetches suggestions, and any other value makes
   * run() return without work; the constructor starts it at 0.
   */
  int mode;
  YouTubeService authService;
  /**
   * Holds the video id in comments mode and the full-text search text for fetchVideos.
   */
  public String query;
  /**
   * Paging cursor shared by every listing: callers may preset it, fetch methods load it instead of
   * the first-page URL, and setNextPage stores the feed's next link here, null meaning first page
   * or no further page.
   */
  public String nextPageUrl = null;
  public String order;
  public String timeFilter;
  public String duration;
  /**
   * Set by loadPlaylistVideos and read back by its worker thread when that thread runs, not when
   * it is created.
   */
  public Object playlist;
  String searchTerm;
  /**
   * Input text for fetchSuggestions; it is also stored as the first element of the returned
   * suggestions.
   */
  public String suggestText;
  private static boolean initialized = false;
  
  /**
   * onResult gets a count and a payload (a vector for listings, a Track or SavedSettings for
   * single items, null for edits), and onError gets a message that may be null.
   */
  public interface Callback
  {
    void onResult(Object sender, int count, Object result);
    void onError(Object sender, String msg);
  }
  
  /**
   * Both services are taken once from AppContext here; authService carries the OAuth session used
   * for account operations, publicService serves anonymous queries.
   */
  public YouTubeLoader(Callback c)
  {
    callback = c;
    mode = 0;
    publicService = 
        AppContext.getInstance().getYouTubeService();
    authService = 
              AppContext.getInstance().getAuthenticatedYouTubeService();     
  }
  
  
  /**
   * Delivers a result on the UI thread via runOnUiThread; when success is false, result must be a
   * String (or null) because it is cast to the error message.
   */
  final void postResult(final int count, final Object result, final boolean success)
  {
    //posts results to callback
    if(callback != null)
    {
      // Captured because this inside the anonymous Runnable refers to the Runnable, not the
      // loader.
      final YouTubeLoader loader = this;
      final Runnable r = new Runnable ()
      {
        public void run()
        {
          try
          {
            // Exceptions thrown by the receiver are caught and printed so they do not propagate
            // out of the UI thread's runnable.
            if(success)
            {
              callback.onResult(loader, count, result);
            }
            else
            {
              callback.onError(loader, (String)result);              
            }
          }
          catch(Throwable ex)
          {
            ex.printStackTrace();
          }          
        }
      };      
      
      MainActivity.getInstance().runOnUiThread(r);      
    }
  }
  
  
  /**
   * Body of the threads started by loadComments and suggest; the work done depends on mode.
   */
  public final void run()
  {
    
    if(mode == 3)
    {
      //comments mode
      Vector<CommentEntry> list = fetchComments();
    
      if(callback != null)
      {
        // A null list means fetchComments caught an error; it is reported as onError with a null
        // message.
        if(list != null)
          postResult(list.size(), list, true);
        else
          postResult(0, null, false);
      }
    }
    else
    if(mode == 5)
    {
      // fetchSuggestions always returns a vector, possibly empty, so size() is read without a null
      // test.
      Vector<String>list = fetchSuggestions();
    
      if(callback != null)
      {
        postResult(list.size(), list, true);
      }
    }
  }
  
  
  /**
   * Returns false without starting anything when OAuth is not ready; true only means the worker
   * thread was started, not that the load succeeded.
   */
  public final boolean loadMyPlaylists()
  {
    if(!AppContext.getInstance().oauthReady)
    {
      return false;      
    }
    
    Thread th = new Thread(new Runnable()
    {
      public final void run()
      {
        // A null user id selects the signed-in user's own playlists; fetchUserPlaylists returns a
        // vector even after errors, empty or partly filled.
        Vector<ListEntry> list = 
            fetchUserPlaylists(null);
        if(callback != null)
        {
          postResult(list.size(), list, true); 
        }
      }
    });
    
    th.start();
    
    return true;
  }
  
  
  
  /**
   * Unlike loadMyPlaylists there is no OAuth check, and the callback runs on the worker thread
   * rather than the UI thread.
   */
  public final boolean loadUserPlaylists(String userId)
  {
    final YouTubeLoader loader = this;
    final String uid = userId;
    Thread th = new Thread(new Runnable()
    {
      public final void run()
      {
        try
        {
          Vector<ListEntry> list = fetchUserPlaylists(uid);
          callback.onResult(loader, list.size(), list);
        }
        catch(Throwable ex2)
        {
          callback.onError(loader, 
              "Internal error");          
        }
      }
    });
    th.start();
    return true;    
  }
  
  
  /**
   * Parameters are copied to finals for the anonymous class; searchTerm is recorded only after the
   * thread has been started.
   */
  public final boolean searchPlaylists(String query,
      String timeFilter, int offset, int size)
  {
    final String query2 = query;
    final String timeFilter2 = timeFilter;
    final int offset2 = offset;
    final int size2 = size;
    final YouTubeLoader loader = this;
    Thread thread = new Thread(new Runnable()
    {
      public final void run ()
      {
        try
        {
          Vector<ListEntry> list =
              queryPlaylists(query2, timeFilter2, offset2, size2);
          // queryPlaylists returns null on any failure, which is reported here as a network error.
          if(list != null)
            callback.onResult(loader, list.size(), list);
          else
            callback.onError(loader, "Network error.");          
        }
        catch(Throwable ex2)
        {
          callback.onError(loader, 
              "Internal error");          
        }
      }
    });
    thread.start();
    searchTerm = query;    
    return true;    
  }  
  
  
  /**
   * The count posted on success is always 0, so receivers must read the size of the vector; a null
   * result from fetchPlaylistVideos becomes onError.
   */
  public final boolean loadPlaylistVideos(ListEntry list)
  {
    playlist = list;
    Thread th = new Thread(new Runnable()
    {
      public final void run()
      {
        Vector<Track> res = fetchPlaylistVideos((ListEntry)playlist);
        if(callback != null)
        {
          if(res == null)
            postResult(0, "Network error.", false);          
          else
            postResult(0, res, true);
        }
      }
    });
    th.start();
    return true;
  }
  
  
  /**
   * Loads one page of a playlist's videos: overrideUrl, when set, wins over feedUrl, and an empty
   * or null URL returns an empty vector without network access. This method does not read
   * nextPageUrl; the page to load comes from the ListEntry. Returns null after any exception.
   */
  final Vector<Track> fetchPlaylistVideos(ListEntry list)
  {
    try
    {
      String url = list.feedUrl;
      if(list.overrideUrl != null)
      {
        url = list.overrideUrl;
      }
      
      if(url != null && url.length() != 0)
      {
        // list.tracks is created when missing, but the fetched tracks go into the separate res
        // vector that is returned.
        if(list.tracks == null)
        {
          list.tracks = new Vector<Track>(10);
        }
        YouTubeService service = publicService;
        Vector<Track> res = new Vector<Track>(10);
        
        // The authenticated service is used whenever OAuth is ready so the user's private
        // playlists can be read.
        if(AppContext.getInstance().oauthReady)
          service = authService;
        
        VideoFeed feed = 
          service.getFeed(new URL(url),
            VideoFeed.class);

        addVideoEntries(feed, res);                    

        nextPageUrl = null; // stays null on the last page
        if(feed.getNextLink() != null)
        {
          // With the cursor cleared first, setNextPage just stores the next link, so nextPageUrl
          // becomes non-null whenever the feed has a next link with an href.
          nextPageUrl = null;
          setNextPage(feed.getNextLink().getHref());
          if(nextPageUrl != null)
          {
            // The trailing null element signals to the receiver that another page exists;
            // consumers of this vector must skip it.
            res.add(null); //add a null entry to indicate it is not done.            
          }
        }
        
        return res;
      }
      else
      {
        return new Vector<Track>();
      }
    }
    catch(SessionExpiredException ex)
    {
      showError(ex);
    }    
    catch(NullPointerException ex2)
    {
      showError(ex2);
    }
    catch(UnknownHostException ex3)
    {
      MainActivity.getInstance().showToast("Network error.");
    }
    catch(Throwable ex)
    {
      ex.printStackTrace();
    }
    return null;    
  }
  
  
  /**
   * Copies a playlist feed entry into a ListEntry. Any exception, such as a missing summary or
   * self link, stops the copy at that field; fields set before it are kept and the error is only
   * printed.
   */
  private static void fillPlaylist(PlaylistLinkEntry pe,
      ListEntry list)
  {
    try
    {
      list.title = pe.getTitle().getPlainText();
      list.description = pe.getSummary().getPlainText();
      list.updated = pe.getUpdated().toString();
      list.countHint = pe.getCountHint();
      list.feedUrl = pe.getFeedUrl();
      list.url = pe.getSelfLink().getHref();
      list.id = pe.getPlaylistId();
      if(pe.getEditLink() != null)
      {
        list.editLink = pe.getEditLink().getHref();
      }
      // The XML blob holds extension elements the library does not map, such as media:thumbnail,
      // so thumbnails are read by parsing it as DOM.
      XmlBlob blob2kk = pe.getXmlBlob();
      if(blob2kk != null)
      {
        String blob2 = blob2kk.getBlob();
        if(blob2 != null)
        {
          // sibling elements get one root, so the blob parses as a document
          InputStream is = new ByteArrayInputStream(("<blob>" + blob2 + "</blob>").getBytes());
            DocumentBuilderFactory domFactory = 
                  DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = 
            domFactory.newDocumentBuilder();
      Document doc = builder.parse(is);
            // The default factory is not namespace aware, so the tag name is matched literally
            // with its media: prefix.
            NodeList nodes =
                doc.getElementsByTagName("media:thumbnail");

            for(int i=0; i<nodes.getLength(); i++)
            {
              try
              {
                Node node = nodes.item(i);
                if(node.getNodeType() == Node.ELEMENT_NODE)
                {
                  Element el = (Element)node;
                  String w = el.getAttribute("width");
                  String url = el.getAttribute("url");
                  // The first thumbnail at least 120 wide wins; for widths 90, 120, 480 the 120
                  // one is taken. A missing or non-numeric width throws here and that node is
                  // skipped by the inner catch.
                  if(Integer.parseInt(w)
                        >= 120)
                  {
                    list.imageUrl = url;
                    break;
                  }
                }
              }
              catch(Throwable ex2) {}
            }
        }
      }    
    }
    catch(Throwable ex)
    {
      ex.printStackTrace();
    }
  }  
  
  
  /**
   * Searches playlists by text with paging by start index and page size, and turns each entry into
   * a kind-4 ListEntry. Returns null on any failure; network and generic errors also show a toast,
   * a NullPointerException does not.
   */
  final Vector<ListEntry> queryPlaylists(String query,
      String timeFilter, int offset, int size)
  {
    Vector<ListEntry> list = 
        new Vector<ListEntry> (5);
    try
    {        
      YouTubeQuery q = new YouTubeQuery(new URL(
          "https://gdata.youtube.com/feeds/api/playlists/snippets"));
      
      q.setStringCustomParameter("q", query);      
      if(timeFilter != null && timeFilter.length() > 0)
      {
        // Maps the filter string to the query enum: "today", "this_week", "this_month" map to
        // their values, and any other text, for example "yesterday", falls back to ALL_TIME; a
        // null or empty filter leaves the time unset.
        Time tm = timeFilter == null || timeFilter.length() == 0 ?
            YouTubeQuery.Time.ALL_TIME:
              timeFilter.compareTo("today") == 0 ?
                 Time.TODAY :
                 timeFilter.compareTo("this_week") == 0 ?
                   Time.THIS_WEEK :
                   timeFilter.compareTo("this_month") == 0 ?
                     Time.THIS_MONTH :
                     Time.ALL_TIME;  
        q.setTime(tm);     
      }
      
      q.setFullTextQuery(query);
      q.setStartIndex(offset);
      q.setMaxResults(size);
      // Requests version 2 of the API and turns safe search off for this query.
      q.setStringCustomParameter("v", "2");
      q.setSafeSearch(YouTubeQuery.SafeSearch.NONE);
      
      PlaylistLinkFeed fs =
          publicService.query(q, PlaylistLinkFeed.class);

      for(PlaylistLinkEntry pe : fs.getEntries())
      {
        ListEntry eli = new ListEntry(4);
        list.add(eli);
        fillPlaylist(pe, eli);
      }
    }
    catch(NullPointerException ex2)
    {
      list = null;
    }
    catch(UnknownHostException ex3)
    {
      list = null;
      MainActivity.getInstance().showToast("Network error.");
    }  
    catch(Throwable ex)
    {
      list = null;
      ex.printStackTrace();
      MainActivity.getInstance().showToast(
          "Error occurred, please check your network.");
    }
    return list;    
  }
  
  
  /**
   * Lists one user's playlists: a null userId means the signed-in user through the authenticated
   * service, any other id uses the public service. The list returned is never null; on errors it
   * holds whatever was filled before the exception.
   */
  final Vector<ListEntry> fetchUserPlaylists(String userId)
  {
    Vector<ListEntry> list = 
        new Vector<ListEntry> (5);
    try
    {
      String url;
      boolean isDefault = false;
      if(userId == null)
      {
        isDefault = true;
        url = "https://gdata.youtube.com/" +
              "feeds/api/users/default/playlists";
      }
      else
      {
        url = "https://gdata.youtube.com/" +
              "feeds/api/users/" + userId + "/playlists";
      }
      
      // A preset cursor replaces the first-page URL, and the cursor is cleared before the request
      // so that a failed request leaves it null.
      if(nextPageUrl != null)
      {
        url = nextPageUrl;
      }
      nextPageUrl = null;
      
      // Another user's playlists are public, so they load while signed out too.
      PlaylistLinkFeed fs =
          (isDefault ? authService : publicService).getFeed(new URL(url),
              PlaylistLinkFeed.class);
      
      // The cursor is null at this point, so setNextPage just stores the link; without a next link
      // it stays null, marking the last page.
      if (fs.getNextLink() != null)
      {
        setNextPage(fs.getNextLink().getHref());
      }

      for(PlaylistLinkEntry pe : fs.getEntries())
      {
        // 3: own playlist, 4: other user's playlist
        ListEntry eli = new ListEntry
            (isDefault ? 3
                : 4);
        eli.owned = isDefault;
        list.add(eli);
        fillPlaylist(pe, eli);
      }
      
      //remove the favorites playlist if there is exactly one
      ListEntry favs = null;
      int favCount = 0;
      // Titles are compared case-insensitively against "favorites"; a single match is removed,
      // while two or more matches are all kept. A null title throws here and lands in the
      // NullPointerException handler with the list as filled so far.
      for(int i=0; i<list.size(); i++)
      {
        ListEntry eli = list.elementAt(i);
        if(eli.title.toLowerCase().equals("favorites"))
        {
          favs = eli;
          favCount++;
        }
      }
      if(favCount == 1)
      {
        list.remove(favs);
      }
    }
    catch(SessionExpiredException ex)
    {
      showError(ex);
    }   
    catch(NullPointerException ex2)
    {
      showError(ex2);
    }
    catch(UnknownHostException ex3)
    {
      MainActivity.getInstance().showToast("Network error.");
    }    
    catch(Throwable ex)
    {
      ex.printStackTrace();
    }
    return list;    
  }  
  
  
  /**
   * A null nextPageUrl asks for the first page of comments for the video id; mode 3 routes the new
   * thread through run() to fetchComments.
   */
  public final void loadComments(String id, String nextPageUrl)
  {
    query = id;
    this.nextPageUrl = nextPageUrl;
    mode = 3;
    new Thread(this).start();
  }
  
  
  /**
   * Returns one page of comments, or null when an error was shown; an unknown host only shows a
   * toast and returns the empty vector, which run() reports as a successful empty result.
   */
  private Vector<CommentEntry>fetchComments()
  {
    Vector<CommentEntry> allComments = new Vector<CommentEntry> ();
    try
    {
      String url = this.nextPageUrl;
      CommentFeed feed;
      if(url == null) 
      {
        AppContext.getInstance().getCurrentVideo();
        // The first page is built from the video id, newest first, up to 50 comments; later pages
        // use the stored next link as is.
        url = "https://gdata.youtube.com/feeds/api/videos/" + 
              query + "/comments?orderby=published&max-results=50";
        
        
        feed = publicService.getFeed(
            new URL(url), CommentFeed.class);
      }
      else
      {
        feed = publicService.getFeed(
            new URL(url), CommentFeed.class);              
      }
      for(CommentEntry ce : feed.getEntries())
      {
        allComments.add(ce);
      }
      
      // setNextPage compares against the URL just loaded: with cursor "A" a next link "A" clears
      // it to null, while "B" stores "B"; no next link stores null.
      if (feed.getNextLink() != null)
      {
        setNextPage(feed.getNextLink().getHref());
      }
      else
      {
        setNextPage(null);
      }     
    }
    catch(NullPointerException ex2)
    {
      allComments = null;
      MainActivity.getInstance().showToast("Error occurred while getting comments.");
      ex2.printStackTrace();
    }     
    catch(UnknownHostException ex3)
    {
      MainActivity.getInstance().showToast("Network error.");
    }    
    catch(Throwable ex)
    {
      allComments = null;
      String msg = ex.getMessage();
      if(msg == null || msg.length() == 0)
      {
        msg = "Error occurred while getting comments, please check your network.";       
      }
      MainActivity.getInstance().showToast(msg);
      ex.printStackTrace();
    }
    return allComments;    
  }
  
  
  /**
   * Stores the filters in fields for fetchVideos; a non-null pageUrl makes fetchVideos load that
   * page and ignore the filters. The result is posted on the UI thread and is always reported as
   * success.
   */
  public final void searchVideos(String query,
      String order, String time, String duration,
      String pageUrl)
  {
    this.query = query;
    this.order = order;
    this.timeFilter = time;    
    this.duration = duration;
    nextPageUrl = pageUrl;
    
    Thread th = new Thread(new Runnable()
    {
      public final void run()
      {
        Vector<Track> list =  fetchVideos();
        postResult(list.size(), list, true);
      }
    });
    
    th.start();    
  }
  
  
  /**
   * Only the cursor changes here; with a null pageUrl the query and filters left by the last
   * searchVideos are reused. The callback runs on the worker thread.
   */
  public final void loadVideosPage(final String pageUrl)
  {
    this.nextPageUrl = pageUrl;
    final YouTubeLoader loader = this;
    Thread th = new Thread(new Runnable()
    {
      public final void run()
      {
        try
        {
          Vector<Track> list =  fetchVideos();
          callback.onResult(loader, list.size(), list);
        }
        catch(Throwable ex)
        {
          ex.printStackTrace();
        }
      }
    });
    
    th.start();           
  }
  
  
  /**
   * Either loads the cursor page or builds a new query from query, order, timeFilter and duration.
   * Errors show a toast and return the vector as filled so far.
   */
  final Vector<Track> fetchVideos()
  {
    Vector<Track> allVideos = new Vector<Track> ();
    VideoFeed feed;
    try
    {
      YouTubeService service = publicService;
      
      if(this.nextPageUrl != null)
      {
        feed = service.getFeed(
            new URL(nextPageUrl), VideoFeed.class);
        // Clearing the cursor here means setNextPage below always stores the new link instead of
        // comparing it.
        nextPageUrl = null;
      }   
      else
      {
        YouTubeQuery q = new YouTubeQuery(new URL(
        "http://gdata.youtube.com/feeds/api/videos/"));
    
        if(order != null && order.length() > 0)
        {
          // Order, time and duration strings are passed to the API verbatim as custom parameters;
          // null or empty values are left out.
          q.setStringCustomParameter("orderby", order);      
        }
        if(timeFilter != null && timeFilter.length() > 0)
        {
          q.setStringCustomParameter("time", timeFilter);
        }
        if(duration != null && duration.length() > 0)
        {
          q.setStringCustomParameter("duration",
                       duration);
        }
        q.setFullTextQuery(query);    
        feed = service.query(q, VideoFeed.class);
      }
      
      addVideoEntries(feed, allVideos);                    
      
      if (feed.getNextLink() != null)
      {
        setNextPage(feed.getNextLink().getHref());
      }
      else
      {
        setNextPage(null);
      }
    }
    catch(Throwable ex)
    {
      MainActivity.getInstance().showToast(
          "Error occurred, please check your network.");
      ex.printStackTrace();
    }
    return allVideos;    
  }  
  
  /**
   * Each entry is converted on its own so one bad entry does not stop the rest; convertVideoEntry
   * adds the track before filling most fields, so a failing entry can still leave a partly filled
   * track in the list.
   */
  private static void addVideoEntries (
      VideoFeed vf, Vector<Track> list)
  {
    for(VideoEntry ve : vf.getEntries())
    {
      try
      {
        convertVideoEntry(ve, true, list);
      }
      catch(Throwable ex)
      {
        ex.printStackTrace();
      }
    }    
  }
  
  
  /**
   * Turns one video entry into a Track: determines publication state and whether playback is
   * blocked, resolves it through AppContext.resolveSong, adds the resulting track to the list and
   * fills metadata only for unblocked, published videos. Most of the remaining lines only print to
   * standard output.
   */
  public static void convertVideoEntry(
      VideoEntry ve, boolean checkUpoadState, Vector<Track> list)
  {
    System.out.println("Title: " + ve.getTitle().getPlainText());
    // 0: normal, 1: still processing, 2: rejected or failed
    int publicationState = 0;
    
    if(ve.isDraft())
    {
      System.out.println("Video is not live");

      // Upload status details.
      YtPublicationState state = ve.getPublicationState();
      if (state.getState() == YtPublicationState.State.PROCESSING) {
        System.out.println("Video is still being processed.");
        publicationState = 1;
      }

      // Print reason for why the video is in the rejected state.
      if (state.getState() == YtPublicationState.State.REJECTED) {
        System.out.print("Video has been rejected because: ");
        System.out.println(state.getDescription());
        System.out.print("For help visit: ");
        System.out.println(state.getHelpUrl());
        publicationState = 2;
      }

      // Print reason why upload failed.
      if (state.getState() == YtPublicationState.State.FAILED) {
        System.out.print("Video failed uploading because: ");
        System.out.println(state.getDescription());
        System.out.print("For help visit: ");
        System.out.println(state.getHelpUrl());
        publicationState = 2;
      }
    }
    
    
    if (ve.getEditLink() != null) {
      System.out.println("Video is editable by current user.");
    }

    
    
    // Video entry details.
    Track tr = new Track();
    // bitrate carries the publication state code here, not a bit rate.
    tr.bitrate = publicationState;
    
    
    boolean blocked = false;    
    
    // Version 1, or a due interstitial which forces version 1, turns off every blocking check
    // below.
    int version = AppContext.getInstance().versionConfig.version;
    
    if(MainActivity.getInstance().isInterstitialDue())
      version = 1;
    
    if(version == 1)
    {
      blocked = false;
    }
    else
    {
    if(ve.getXmlBlob() != null)
    {
      String xml = ve.getXmlBlob().getBlob();
      
      //scan the <yt:accessControl> tags for embed or syndicate
      //actions that are not allowed
      int offset = 0;
      int offset2 = 0;
      for(;;)
      {
        offset = xml.indexOf("<yt:accessControl", offset2);
        offset2 = offset2 + 10;
        offset2 = xml.indexOf('>', offset2);
        final String denied[] = new String[]
        {
           "action='embed'",
           "action='syndicate'"
        };
        
        if(offset >= 0 && offset < offset2)
        {
          boolean denialFound = false;
          for(int i=0; i<denied.length; i++)
          {
            int offset3 = xml.indexOf(denied[i], offset);
            if(offset3 > offset && offset3 < offset2)
            {
              int offset4 = xml.indexOf(
                 "permission='allowed'", offset);
              if(offset4 >= offset && offset4 <= offset2)
              {              
              }
              else
              {
                denialFound = true;
                break;
              }
            }
          }
          if(denialFound)
          {
            blocked = true;
            break;
          }
        }
        
        // The scan ends when no further '>' or no further accessControl tag is found.
        if(offset2 < 0 || offset < 0 || offset2 < 0)
        {
          break;
        }
      }
    }
    
    
    // Non-embeddable and incomplete entries are blocked too, but only outside version 1.
    if(!ve.isEmbeddable())
      blocked = true;    
      if(ve.isYtIncomplete())
          blocked = true;
    }
    tr.blocked = blocked;
    
    // A restricted state marks the track restricted independently of the blocked flag.
    YtPublicationState state = ve.getPublicationState();
    if (state != null) 
    {
      if(state.getState() == YtPublicationState.State.RESTRICTED)
        tr.restricted = true;
    }
    
    // Read the media group...
    YouTubeMediaGroup mediaGroup = ve.getMediaGroup();
    
    System.out.println("Uploaded by: " +
      mediaGroup.getUploader());
    tr.trackId = mediaGroup.getVideoId();
    tr.artistId = tr.trackId;
    
    // resolveSong may hand back a track other than tr, so every field below is written to tr2, the
    // instance actually added to the list.
    Track tr2 = AppContext.getInstance().resolveSong(tr);
    list.add(tr2);
    
    tr2.trackName = ve.getTitle().getPlainText();
    tr2.title = ve.getTitle().getPlainText();    
    
    // When an ad is due, blocking is cleared on the resolved track, so it receives full metadata
    // below.
    if(MainActivity.getInstance().isAdDue())
      tr2.blocked = false;
        
    // Blocked tracks skip all metadata and get bitrate 2 in the else branch at the end; only the
    // title fields are set for them.
    if(!tr2.blocked)
    {    

    List<Link> videoEntryLinks = ve.getLinks();
    for(Link l : videoEntryLinks)
    {
        if(l.getRel().compareTo("edit") == 0)
        {
          tr2.editUrl = l.getHref();         
        }
    }
    
    // Only videos in state 0 get author, statistics, artwork, rating, duration, genre and stream
    // URL.
    if(publicationState == 0)
    {        
    List<Person> authors = ve.getAuthors();
    for(Person person : authors)
    {
      // Name of the first author.
      tr2.composer = person.getName();
      tr2.artistName = person.getName();
      break;
    }

    // The uploader name is the fallback artist when the entry lists no author.
    if(mediaGroup != null && tr2.artistName == null)
      tr2.artistName = mediaGroup.getUploader();
    
    tr2.albumName = "";
    
    YtStatistics stats = ve.getStatistics();      
    if(stats != null)
    {
      // fileSize holds the view count.
      tr2.fileSize = stats.getViewCount();
    }
        
    tr2.plainTitle = mediaGroup.getTitle().getPlainTextContent();
    
    // The first thumbnail URL is the default, and any URL containing "mqdefault" after position 0
    // replaces it, the last such URL winning.
    for(MediaThumbnail mt : mediaGroup.getThumbnails())
    {
      String url = mt.getUrl();
      if(tr2.artworkUrl == null)
      {
        tr2.artworkUrl = url;
      }
      
      //find the artwork we like the most
      if(url.indexOf("mqdefault") > 0)
      {
        tr2.artworkUrl = url;        
      }
    }
    
    mediaGroup.getAspectRatio();
    
    
    YtRating rating = ve.getYtRating();
    if(rating != null)
    {
      tr2.likes = rating.getNumLikes();
      tr2.dislikes = rating.getNumDislikes();
    }
    
    // Rating is the like share as an integer percent, 100 when nobody voted; 30 likes and 10
    // dislikes give 75, and 2 likes and 1 dislike give 66 after truncation.
    tr2.rating = 100;
    if((tr2.dislikes + tr2.likes) > 0)
    {
      tr2.rating = (int)
        ((float)tr2.likes/
         (tr2.likes + tr2.dislikes)
         * 100.0F);
    }
    
    if (mediaGroup.getDuration() != null) 
    {
      tr2.durationSeconds = (int)mediaGroup.getDuration().longValue();
    }    
    
    // Get the video's category.
    MediaCategory category = mediaGroup.getYouTubeCategory();
    if (category != null) 
    {
      tr2.genre = category.getLabel();
    }    

    // Get the video's ID.
    System.out.println("Video ID: " + mediaGroup.getVideoId());
    // Get the video's description.
    System.out.println("Description: " +
      mediaGroup.getDescription().getPlainTextContent());

    // Get the desktop media player URL.
    MediaPlayer mediaPlayer = mediaGroup.getPlayer();
    // The stream URL set further down is the only value taken from this logging block; the rest
    // only prints.
    System.out.println("Web Player URL: " + mediaPlayer.getUrl());

    // Get the video's keywords.
    MediaKeywords keywords = mediaGroup.getKeywords();
    System.out.print("Keywords: ");
    for (String keyword : keywords.getKeywords()) 
    {
      System.out.print(keyword + ",");
    }

    GeoRssWhere location = ve.getGeoCoordinates();
    if(location != null)
    {
      // Get where the video was taken.
      System.out.println("Latitude: " + location.getLatitude());
      System.out.println("Longitude: " + location.getLongitude());
    }

    // Get the playback count for the video.
    YtStatistics yt = ve.getStatistics();
    if(yt != null)
    {
      System.out.println("View count: " + yt.getViewCount());
    }

    // For each thumbnail, print its URL and time index.
    System.out.println();
    System.out.println("\tThumbnails:");
    for (MediaThumbnail mediaThumbnail : mediaGroup
        .getThumbnails()) {
      System.out.println("\t\tThumbnail URL: "
          + mediaThumbnail.getUrl());
      System.out.println("\t\tThumbnail Time Index: "
          + mediaThumbnail.getTime());
      System.out.println();
    }

    // Get the first media content.
    System.out.println("\tMedia:");
    for (YouTubeMediaContent mediaContent : mediaGroup
        .getYouTubeContents()) 
    {
      System.out.println("\t\tMedia Location: "
          + mediaContent.getUrl());
      System.out
          .println("\t\tMedia Type: " + mediaContent.getType());
      System.out.println("\t\tDuration: "
          + mediaContent.getDuration());
      System.out.println();

      // Only the first media content is used as the stream URL.
      tr2.streamUrl = mediaContent.getUrl();
      break;
    }

    // Get the media ratings.
    for(YouTubeMediaRating rating2 :
      mediaGroup.getYouTubeRatings()) 
    {
      System.out.println(
          "Video restricted in the following countries: "
              + rating2.getCountries().toString());
    }
    }
    }
    else
    {
      // Blocked tracks get state code 2 regardless of their publication state.
      tr2.bitrate = 2;
    }
  }
  
  
  /**
   * Stores a feed's next link, except that a link equal to the current cursor resets it to null,
   * so a repeated next link ends paging instead of loading the same page again; a null link also
   * yields null.
   */
  private void setNextPage(String url)
  {
    if(url != null && nextPageUrl != null &&
        url.compareTo(nextPageUrl) == 0)
    {
      nextPageUrl = null;
    }
    else
    {
      nextPageUrl = url;
    }
  }
  
  /**
   * Mode 5 routes the new thread through run() to fetchSuggestions.
   */
  public final void suggest(String query)
  {
    mode = 5;
    suggestText = query;
    new Thread(this).start();    
  }
  
  
  /**
   * Downloads suggestions for suggestText and blocks the worker until the download thread
   * finishes, polling every 10 ms. Returns the typed text followed by the parsed suggestions, or
   * an empty vector if the request failed.
   */
  private Vector<String>fetchSuggestions()
  {
    final Vector<String> suggestions 
      = new Vector<String> (10);
    try
    {
    String url = "http://suggestqueries.google.com/" + 
        "complete/search?client=youtube&ds=yt&q=" + 
        URLEncoder.encode(suggestText, "UTF-8");
    
    DownloadListener dl = new DownloadListener()
    {
      public final void onEvent (Object sender,
          int event, int size, Object data)
      {
        // 3: download complete
        if(event == 3)
        {
          try
          {
            // The first size bytes are decoded one char per byte as ISO-8859-1 and re-encoded with
            // the platform default charset before parsing.
            byte[] bytes = new String(
                  (byte[])data, 0, size, "ISO-8859-1").getBytes();
            // The typed text is added first so it appears at the top of the suggestion list.
            suggestions.add(suggestText);
            parseSuggestions(bytes, bytes.length, suggestions);
          }
          catch(Throwable ex){}
          
        }
      }
    };
    
    DownloadThread th = new DownloadThread(dl, url);
    th.startDownload();
    
    while(th.isFinished() == false)
    {
      Thread.sleep(10);
    }    
    }
    catch(Throwable ex)
    {
      ex.printStackTrace();
    }    
    return suggestions;
  }
  
  
  /**
   * Extracts the JSON between the first '(' and the next ')' and reads suggestion strings from it.
   * For f(["ab",[["abc",0]]]) the JSON is ["ab",[["abc",0]]] and "abc" is added. On a parse error
   * the suggestions added so far remain.
   */
  static void parseSuggestions(byte[] xml, 
      int len, Vector<String>suggestions)
  {
    int offset = 0;
    while(offset < len && xml[offset] != '(')
      offset++;
    offset++;
    int offset2 = offset;
    while(offset2 < len && xml[offset2] != ')')
      offset2++;
    offset2--;
    
    int processLen = offset2 - offset + 1;
    
    // With no '(' in the data, offset passes len while offset2 stops at len, so offset exceeds
    // offset2 and nothing is parsed.
    if(processLen < 0 || offset > offset2)
      return;
    
    Logger.log("^^^^^^^^^^^^^^^^");
    
    try
    {
    InputStream stream = new ByteArrayInputStream(xml, offset, processLen);
    InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
    JsonReader jreader = new JsonReader(reader);
    
    JsonToken tk;
    jreader.beginArray();
    tk = jreader.peek();
    // The leading string echoes the query; it is logged and not added.
    if(tk.compareTo(JsonToken.STRING) == 0)
    {
      Logger.log(jreader.nextString());      
    }
    while(jreader.hasNext())
    {
      tk = jreader.peek();
      if(tk.compareTo(JsonToken.BEGIN_ARRAY) == 0)
      {
        jreader.beginArray();
        while(jreader.hasNext())
        {
          tk = jreader.peek();
          if(tk.compareTo(JsonToken.BEGIN_ARRAY) == 0)
          {
            String text;
            jreader.beginArray();
            // Each suggestion is a nested array of text, an integer, and optionally an integer
            // array; the text is converted with Logger.utf8_to_string before being added.
            String blob = jreader.nextString();
            {
              byte[]blob3 = blob.getBytes();
              text = Logger.utf8_to_string(blob3, 0, blob3.length);
            }
            // The integer following each text is read and dropped.
            jreader.nextInt();
            suggestions.add(text);
            tk = jreader.peek();
            if(tk.compareTo(JsonToken.BEGIN_ARRAY) == 0)
            {
              jreader.beginArray();
              while(jreader.hasNext())
              {
                jreader.nextInt();
              }
              jreader.endArray();
            }
            jreader.endArray();
          }
        }
        jreader.endArray();                  
      }
            
      // A trailing object has its string or integer values read and discarded so the outer array
      // can be closed.
      if(tk.compareTo(JsonToken.BEGIN_OBJECT) == 0)
      {
          jreader.beginObject();
        while(jreader.hasNext())
        {
          jreader.nextName();
          if(jreader.peek().compareTo(JsonToken.STRING) == 0)
          {
            jreader.nextString();
          }
          else
          {
            jreader.nextInt();
          }
        }
        jreader.endObject();          
        }
      }
      jreader.endArray();            
    }
    catch(Throwable ex){
      Logger.log(ex.getMessage());
      ex.printStackTrace();
    }
  }
  
  
  /**
   * Same contract as loadMyPlaylists: false without OAuth, otherwise true once the worker starts,
   * with results posted on the UI thread.
   */
  public final boolean loadSubscriptions()
  {
    if(!AppContext.getInstance().oauthReady)
    {
      return false;      
    }
  
    Thread th = new Thread(new Runnable()
    {
      public final void run()
      {
        Vector<ListEntry> list = 
            fetchSubscriptions();
        if(callback != null)
        {
          postResult(list.size(), list, true);
        }
      }
    });
    
    th.start();
    
    return true;    
  }  
  
  
  /**
   * Lists the signed-in user's subscriptions as kind-4 entries through the authenticated service,
   * with the same cursor handling as fetchUserPlaylists. The vector is never null; errors leave it
   * as filled so far.
   */
  final Vector<ListEntry> fetchSubscriptions()
  {
    Vector<ListEntry> results = new Vector<ListEntry>(5);
    try
    {
      String url = "https://gdata.youtube.com" +
          "/feeds/api/users/default/subscriptions";
      if(nextPageUrl != null)
      {
        url = nextPageUrl;
      }
      
      nextPageUrl = null;
      SubscriptionFeed fs = authService.getFeed(new URL(url),
          SubscriptionFeed .class);
    
      if (fs.getNextLink() != null)
      {
        setNextPage(fs.getNextLink().getHref());
      }
      
      for(SubscriptionEntry se :
        fs.getEntries())
      {
        ListEntry subEntry = 
            new ListEntry(4);
        results.add(subEntry);

        subEntry.title = 
            se.getTitle().getPlainText();
        // The 12 characters of "Activity of:" are dropped, so "Activity of: Foo" becomes "Foo".
        if(subEntry.title.indexOf("Activity of:") == 0)
        {
          subEntry.title = subEntry.title.substring(12).trim();            
        }
            
        subEntry.feedUrl = se.getFeedUrl();
          
        //parse id
        String id = se.getId();
        // The subscription id is the text after "subscription:" (13 characters) up to the next ':'
        // or the end; for "a:subscription:XYZ" it is "XYZ". unsubscribe builds its delete URL from
        // it.
        int offset = id.indexOf("subscription:");
        if(offset >= 0)
        {
          offset += 13;
          int offset2 = id.indexOf(':', offset);
          if(offset2 == -1)
            offset2 = id.length();
          subEntry.subscriptionId = id.substring
                (offset, offset2);
        }          
              
        List<Link> videoEntryLinks = se.getLinks();
        for(Link l : videoEntryLinks)
        {
          String href = l.getHref();
          l.getRel();
                
          // The first link whose href contains "uploads" after position 0 replaces the feed URL.
          if(href.indexOf("uploads") > 0)
          {
            subEntry.feedUrl = href;
            break;                  
          }
        }
          
        subEntry.countHint = se.getCountHint();
        
        if(se.getThumbnail() != null)
          subEntry.imageUrl = 
              se.getThumbnail().getUrl(); 
      }
    }
    catch(SessionExpiredException ex)
    {
      showError(ex);
    }    
    catch(NullPointerException ex2)
    {
      showError(ex2);
    }
    catch(UnknownHostException ex3)
    {
      MainActivity.getInstance().showToast("Network error.");
    }    
    catch(Throwable ex)
    {
      ex.printStackTrace();
    }
    return results;    
  }
  
  
  /**
   * Runs on the caller's thread: fetches the video entry with the signed-in session and inserts it
   * into the user's favorites feed. Returns false and toasts the message on any failure.
   */
  public final boolean favoriteVideo(String id)
  {
    boolean ok = false;
    try
    {
      String url = "https://gdata.youtube.com/feeds/api/videos/" + id;
      VideoEntry ve = authService.getEntry(
                new URL(url), VideoEntry.class);
      
      authService.insert(new URL("https://gdata.youtube.com/" + 
        "feeds/api/users/default/favorites"), ve);   
      
      ok = true;
    }
    catch(Throwable ex)
    {
      ok = false;
      ex.printStackTrace();
      MainActivity.getInstance().showToast(ex.getMessage());
    }
    return ok;    
  }
  
  
  /**
   * Shows the loading overlay, then on a worker fetches the playlist through its edit link, sets
   * the new title and updates it. Posts count 1 on success or the exception message as an error;
   * refreshUi hides the overlay after either outcome.
   */
  public final void renamePlaylist(ListEntry list, String newName)
  {
    final ListEntry pe = list;
    final String newNameFinal = newName;
    MainActivity.getInstance().showLoadingOverlay();
    
    Thread th = new Thread(new Runnable() {
      public final void run ()
      {
        try
        {
          String playlistEditUrl = pe.editLink;
          PlaylistLinkEntry pl = authService.getEntry(
              new URL(playlistEditUrl), PlaylistLinkEntry.class);
          pl.setTitle(TextConstruct.plainText(newNameFinal));
          authService.update(new URL(playlistEditUrl), pl);
          
          postResult(1, null, true);
        }
        catch(Throwable ex2)
        {
          ex2.printStackTrace();
          postResult(0, ex2.getMessage(), false);
        }
        refreshUi();
      }
    });
    th.start();        
  }
  
  
  /**
   * Deletes through the edit link filled by fillPlaylist; a list without one fails and is reported
   * through onError.
   */
  public final void deletePlaylist(ListEntry list)
  {
    final ListEntry pe = list;
    MainActivity.getInstance().showLoadingOverlay();
    
    Thread th = new Thread(new Runnable() {
      public final void run ()
      {
        try
        {
          String playlistEditUrl = pe.editLink;
          authService.delete(new URL(playlistEditUrl));
          
          postResult(1, null, true);          
        }
        catch(Throwable ex2)
        {
          ex2.printStackTrace();
          postResult(0, ex2.getMessage(), false);
        }
        refreshUi();
      }
    });
    th.start();    
  }
  
  
  /**
   * The delete URL is built from the subscriptionId parsed in fetchSubscriptions.
   */
  public final void unsubscribe(ListEntry list)
  {
    final ListEntry pe = list;
    MainActivity.getInstance().showLoadingOverlay();
    
    Thread th = new Thread(new Runnable() {
      public final void run ()
      {
        try
        {
          String subEditUrl = 
            "https://gdata.youtube.com" + 
            "/feeds/api/users/default/subscriptions/" +
            pe.subscriptionId;
          
          authService.delete(new URL(subEditUrl));
          
          postResult(1, null, true);          
        }
        catch(Throwable ex2)
        {
          ex2.printStackTrace();
          postResult(0, ex2.getMessage(), false);
        }
        refreshUi();
      }
    });
    th.start();        
  }
  
  
  /**
   * Uses the editUrl set by convertVideoEntry, which only unblocked tracks get; a null editUrl
   * makes the URL constructor throw, so the error is posted.
   */
  public final void deleteVideo(Track vid)
  {
    final Track tr = vid;
    MainActivity.getInstance().showLoadingOverlay();
    
    Thread th = new Thread(new Runnable() {
      public final void run ()
      {
        try
        {
          String vidEditUrl = tr.editUrl;          
          
          authService.delete(new URL(vidEditUrl));
          
          postResult(1, null, true);          
        }
        catch(Throwable ex2)
        {
          ex2.printStackTrace();
          postResult(0, ex2.getMessage(), false);
        }
        refreshUi();
      }
    });
    th.start();        
  }
  
  
  /**
   * Runs on the caller's thread and creates the playlist with a fixed description; the returned
   * entry is kind 3, and autoRefresh is raised for the rest of the app. Returns null after
   * toasting the error.
   */
  public final ListEntry createPlaylist(String name)
  {
        ListEntry playlist = null;
    
        try
        {
          String newName = name;
          String newDesc = "This is my new playlist.";
    
          PlaylistLinkEntry newPlaylist = new PlaylistLinkEntry();
          newPlaylist.setTitle(new PlainTextConstruct(newName));
          newPlaylist.setSummary(new PlainTextConstruct(newDesc));
    
          URL postUrl = new URL("https://gdata.youtube.com/" +
              "feeds/api/users/default/playlists");
          PlaylistLinkEntry createdPlaylist = 
            authService.insert(postUrl, newPlaylist);
          
          playlist = new ListEntry(3);
          fillPlaylist(createdPlaylist, playlist);
          
          AppContext.getInstance().autoRefresh = true;
          MainActivity.getInstance().showToast("new Playlist created");
        }
        catch(Throwable ex2)
        {
          ex2.printStackTrace();
          MainActivity.getInstance().showToast(ex2.getMessage());
          playlist = null;
        }
    
    return playlist;
  } 
  
  
  /**
   * Wraps the fetched video entry in a playlist entry and posts it to the list's feed URL; returns
   * false and toasts on failure.
   */
  public final boolean addVideoToPlaylist(String videoId, ListEntry list)
  {
    boolean ok = false;
    try
    {    
      PlaylistEntry playlist;
      String feedUrl = list.feedUrl;
      
      String url = "https://gdata.youtube.com/feeds/api/videos/" + videoId;
      VideoEntry ve = authService.getEntry(
                new URL(url), VideoEntry.class);      
      
      playlist = new PlaylistEntry(ve);      
      authService.insert(new URL(feedUrl), playlist);
      ok = true;
    }
    catch(Throwable ex)
    {
      ok = false;
      ex.printStackTrace();
      MainActivity.getInstance().showToast(ex.getMessage());
    }    
    return ok;
  }
  
  /**
   * Same pattern as favoriteVideo, posting to the user's watch later feed.
   */
  public final boolean addToWatchLater(String videoId)
  {
    boolean ok = false;
    
    try
    {
      String url = "https://gdata.youtube.com/feeds/api/videos/" + videoId;
      VideoEntry ve = authService.getEntry(
                new URL(url), VideoEntry.class);      
      
      authService.insert(new URL("https://gdata.youtube.com/" + 
        "feeds/api/users/default/watch_later"), ve);
      ok = true;
    }
    catch(Throwable ex)
    {
      ok = false;
      ex.printStackTrace();
      MainActivity.getInstance().showToast(ex.getMessage());
    }    
    return ok;    
  }
  
  
  /**
   * Fetches the OAuth user profile and fills picture and name into the loaded settings; a missing
   * key leaves the saved value. A failed request or invalid JSON posts an error and skips the
   * success result.
   */
  public final void loadUserInfo()
  {
    Thread th = new Thread(new Runnable()
    {
      public final void run()
      {
        SavedSettings info = new SavedSettings();
        info.load(); // keep the saved account; the caller saves this object back
        try
        {
        String url = "https://www.googleapis.com/oauth2/v1/userinfo?alt=json";        
        String info2 = AppContext.getInstance().getOauthSession().httpGet(url);
        Logger.log(info2);
        
        JSONObject jsonObject = new JSONObject(info2);
        String v = null;
        try 
        {
          v = jsonObject.getString("picture");
          info.pictureUrl = v;
        } catch (Throwable ex2) { }            
        // Reset so that a failed name lookup cannot reuse the picture URL as the display name.
        v = null;
        try 
        {
          v = jsonObject.getString("name");
        } catch (Throwable ex2) { } 
        if(v != null)
          info.displayName = v;
        }
        catch(Throwable ex)
        {
          ex.printStackTrace();
          postResult(0, ex.getMessage(), false);
          return;
        }        
        postResult(0, info, true);
      }
    });
    th.start();     
  }  
  
  
  
  // Shows an alert for expired sessions and null pointer errors
  private static void showError(Throwable ex)
        {
         if(ex instanceof SessionExpiredException)
         {
          String title = "Error";
    String msg = ex.getMessage();
    String resp = 
                ((SessionExpiredException)ex).getResponseBody();
    if(resp.indexOf("Error 401") > 0)
    {
      msg = "Your account is not linked to Youtube yet. "
        + "To link to Youtube, just sign in Youtube " + 
          "by using Web Browser and create at least one playlist.";
      
            MainActivity.getInstance().showAlert(title, msg);
    }
    else
    {
            MainActivity.getInstance().showAlert(title, msg);
    }
         }
    else
    if(ex instanceof NullPointerException)
    {
      String title = "Error";
      String msg = ex.getMessage();
            MainActivity.getInstance().showAlert(title, msg);
    }
  }   
  
  
  /**
   * Only hides the loading overlay shown by the edit operations.
   */
  static void refreshUi()
  {
    MainActivity.getInstance().hideLoadingOverlay(); 
  }
  
  
  /**
   * Searches channels on a worker thread and reports through the callback directly. The name and
   * user id come from the first author; the channel id, thumbnail, feed URL and counts come from
   * the entry's XML blob. A failure outside the per-channel try, such as an author without XML
   * blob, ends the whole search with onError.
   */
  public final void searchChannels(String query,
      int start, int size)
  {
    final String query2 = query;
    final int start2 = start;
    final int size2 = size;
    Thread th = new Thread(new Runnable() {
      public final void run ()
      {
        try
        {
          YouTubeQuery q = new YouTubeQuery(new URL(
             "https://gdata.youtube.com/feeds/api/channels"));
          
          q.setFullTextQuery(query2);      
          q.setStartIndex(start2);
          q.setMaxResults(size2);

          ChannelFeed fs =
              publicService.getFeed(q,
              ChannelFeed.class);
        
          if(fs != null)
          {
            Vector<Channel> channels = new Vector<Channel> ();
            for(ChannelEntry ce : fs.getEntries())
            {
              String title = ce.getTitle().getPlainText();
              
              String userId;
              String userName;
              userId = "";
              userName = "";
              for(Person author : ce.getAuthors())
              {
                userName = author.getName();
                
                // The user id is the trimmed text between <yt:userId> (11 characters) and its
                // closing tag; without the closing tag substring throws and the whole search
                // fails.
                String xml = author.getXmlBlob().getBlob();
                //<yt:userId>
                int offset = xml.indexOf("<yt:userId>");
                if(offset >= 0)
                { 
                  offset += 11;
                  int offset2 = xml.indexOf("</yt:userId>");
                  userId = xml.substring(offset, offset2).trim();                  
                }
                break;
              }
              
              String xml2 = ce.getXmlBlob().getBlob();
              Logger.log(xml2);
              if(xml2 != null)
              {
              try
              {                
                String xml = "<root>" + 
                  xml2 + "</root>";
                
                InputStream is = new ByteArrayInputStream(xml.getBytes());
                DocumentBuilderFactory domFactory = 
                    DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = domFactory.newDocumentBuilder();
                Document doc = builder.parse(is);
                
                //a missing element skips the channel
                NodeList nodes =
                    doc.getElementsByTagName("yt:channelId");
                String channelID = ((Element)nodes.item(0)).getTextContent();
                
                nodes = doc.getElementsByTagName("media:thumbnail");
                String thumbUrl = ((Element)nodes.item(0)).getAttribute("url");
                
                nodes = doc.getElementsByTagName("gd:feedLink");
                Element feedEl = (Element)nodes.item(0);
                String feedUrl = feedEl.getAttribute("href");
                String vidCountStr = feedEl.getAttribute("countHint");
                int vidCount = Logger.parseInt(vidCountStr);
                
                nodes = doc.getElementsByTagName("yt:channelStatistics");
                Element statsEl = (Element)nodes.item(0);
                String viewCountStr = statsEl.getAttribute("viewCount");
                int viewCount = Logger.parseInt(viewCountStr);
                
                String subCountStr = statsEl.getAttribute("subscriberCount");
                int subCount = Logger.parseInt(subCountStr);
                
                Channel ch = new Channel ();
                
                ch.channelId = channelID;
                ch.title = title;
                ch.author = userName;
                ch.userId = userId;
                ch.thumbnailUrl = thumbUrl;
                ch.feedUrl = feedUrl;
                ch.viewCount = viewCount;
                ch.videoCount = vidCount;
                ch.subscriberCount = subCount;
                channels.add(ch);
              }
              catch(Throwable ex) {ex.printStackTrace();}
            }
          }
            callback.onResult(YouTubeLoader.this,
                channels.size(), channels);
          }
          else
          {
            callback.onError(YouTubeLoader.this,
                "Internal error.");
          }
        }
        catch(Throwable ex2)
        {
          callback.onError(YouTubeLoader.this,
              ex2.getMessage());
          ex2.printStackTrace();
        }
      }
    });
    th.start();    
  }
  
  
  /**
   * Fetches one video, authenticated when OAuth is ready, stores the raw entry on video and merges
   * a converted copy into it. Text fields are filled only when empty, counts, duration, editUrl
   * and rating are overwritten, and restricted and blocked can only be turned on. The callback
   * runs on the worker thread.
   */
  public final void loadVideoInfo(String id, final Track video)
  {
    final YouTubeLoader loader = this;
    final String id2 = id;
    final Track vid = video;
    Thread th = new Thread(new Runnable()
    {
      public final void run()
      {
        try
        {
          String url2 =
              "https://gdata.youtube.com/" +
                  "feeds/api/videos/" + id2;
          VideoEntry entry = (AppContext.getInstance().oauthReady ? authService : publicService).getEntry(new URL(url2),
            VideoEntry.class);
          
          if(entry != null)
          {
            vid.videoEntry = entry;
            //entry to video 
            {
              Vector<Track> list = new Vector<Track> ();
              convertVideoEntry(entry, true, list);
              if(list.size()> 0)
              {
                Track tr2 = list.elementAt(0);
                if(vid.trackName == null
                  || vid.trackName.length() == 0)
                  vid.trackName = tr2.trackName;
                if(vid.title == null ||
                  vid.title.length() == 0)
                  vid.title = tr2.title;
                vid.likes = tr2.likes;
                vid.dislikes = tr2.dislikes;
                if(vid.albumName == null
                    || vid.albumName.length() == 0)
                  vid.albumName = tr2.albumName;
                if(vid.artistName == null
                  || vid.artistName.length() == 0)
                  vid.artistName = tr2.artistName;
                if(vid.composer == null
                    || vid.composer.length() == 0)
                  vid.composer = tr2.composer;
                vid.durationSeconds = 
                    tr2.durationSeconds;
                vid.editUrl = tr2.editUrl;
                vid.rating = tr2.rating;
                if(!vid.restricted)
                  vid.restricted = tr2.restricted;
                if(!vid.blocked)
                  vid.blocked = tr2.blocked;
                if(vid.artworkUrl == null
                    || vid.artworkUrl.length() == 0)
                  vid.artworkUrl = tr2.artworkUrl;
                vid.fileSize = 
                  tr2.fileSize;
                
                callback.onResult(loader, 0, vid);                
              }
              else
                callback.onError(loader, "Could not retrieve video's infomation.");          
            }
          }
          else
            callback.onError(loader, "Could not retrieve video's infomation.");          
        }
        catch(Throwable ex)
        {
          callback.onError(loader, "Failed to load video's info.");
          ex.printStackTrace();
        }
      }
    });
    th.start();
  }
}
