/*
 * Shows the Google authorization page in a WebView that fills this FrameLayout, with a LoadingView
 * on top until a page finishes loading. The constructor first tries a stored credential through
 * AuthFlow; if it has an access token, it stores the session in AppContext and reports event 1700
 * with value 1, but it still loads the page. When a finished page's URL starts with the redirect
 * URI, the WebView is hidden and one RedirectTask runs. The task exchanges the code from the URL
 * in the background, then on the UI thread stores the session and reports 1700 with 1 if a token
 * was granted, else 0.
 */
package app.oauth;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.codec.DownloadListener;

import com.caltatro.musictube.AppContext;
import com.caltatro.musictube.views.LoadingView;
import com.google.api.client.auth.oauth2.Credential;

import java.net.URLDecoder;

public final class OAuthWebView extends FrameLayout {
	LoadingView loadingView;
	DownloadListener listener;
	boolean loaded;
	OAuthParams oauthParams;
	private WebView webView;
	private AuthFlow authFlow;
       private boolean tokenGranted;
	/**
	 * Keeps a second RedirectTask from starting once one has begun; only the constructor sets it
	 * back to false.
	 */
	boolean handled;

	public OAuthWebView(final Context context, DownloadListener listener) {
		super(context);
		loaded = false;
		handled = false;
		this.listener = listener;
		
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		AppContext ctx = AppContext.getInstance();
               oauthParams = new OAuthParams(ctx.developerKeys.clientId, ctx.developerKeys.clientSecret, ctx.developerKeys.scope);
               authFlow = new AuthFlow(oauthParams);
               // A failure while loading the stored credential is only logged, and the view goes
               // on to the authorization page.
               try {
                       Credential c = authFlow.loadCredential();
                       if (c != null && c.getAccessToken() != null) {
                               AppContext.getInstance().setOauthSession(authFlow);
                               this.listener.onEvent(this, 1700, 1, null);
                       }
               } catch (Throwable t) {
                       t.printStackTrace();
               }
               
               webView = new WebView(getContext());
               
               webView.getSettings().setJavaScriptEnabled(true);
               webView.setVisibility(View.VISIBLE);
               addView(webView);
               
               addLoadingView();
               
               String authorizationUrl = authFlow.getAuthorizationUrl();
               Log.i("oauth", "Using authorizationUrl = " + authorizationUrl);
               handled = false;
               webView.setWebViewClient(new WebViewClient() {
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	               Log.d("oauth", "onPageStarted : " + url + " handled = " + handled);
	          }
	        
	          public void onPageFinished(WebView view, String url) {
	        Log.d("oauth", "onPageFinished : " + url + " handled = " + handled);
      				// Runs on every finished page; after the first one the loading view is already
      				// gone.
      				removeLoadingView();
                  if (url.startsWith(oauthParams.getRedirectUri())) {
	               webView.setVisibility(View.INVISIBLE);
                     // handled is set here, before the task starts, so a second quick redirect load
                     // starts no second task.
                     if (!handled) {
	                    handled = true;
	                    new RedirectTask(url).execute();
		          }
	               } else {
	               // Pages other than the redirect are shown again, which undoes any earlier hide.
	               webView.setVisibility(View.VISIBLE);
                 }
		   }
		});
               
               webView.loadUrl(authorizationUrl);
        }
        private final class RedirectTask extends AsyncTask<Void, Void, Void> {
        	/**
        	 * Set in doInBackground and read in onPostExecute; true when the flow ended with a
        	 * code, an error parameter or a failed exchange.
        	 */
        	boolean success = false;
        	String url;
		private RedirectTask(String url) {
			this.url = url;
		}
		
		@Override
		protected void onPreExecute() {
			
		}
		
		/**
		 * Runs through doInBackground, off the UI thread; a redirect URL with neither code= nor
		 * error= leaves success false, so nothing is reported.
		 */
		private Void handleRedirect() {
               		String code;
               		if (url.startsWith(oauthParams.getRedirectUri())) {
               			Log.i("oauth", "Redirect URL found" + url);
		              handled = true;
               		try {
                            if (url.indexOf("code=") != -1) {
                         // skip the redirect URI and the 7 characters of "/?code="
                         code = url.substring(oauthParams.getRedirectUri().length()+7, url.length());
                         code = URLDecoder.decode(code, "UTF-8");
                         Log.i("oauth", "Found code");
                         authFlow.retrieveToken(code);
                        success = true;
                        tokenGranted = true;
                  } else if (url.indexOf("error=") != -1) {
                         // An error= redirect ends the flow with tokenGranted still false, so the
                         // listener receives 0.
                         success = true;
                  }
                     } catch (Exception e) {
                        e.printStackTrace(); 
                        // A failed exchange still ends the flow, reported with no token.
                        success = true;
                     }
	               } else {
	                  Log.i("oauth", "Not doing anything for url " + url);
               }
		
 		return null;    
 	}
 	
	      @Override
          protected Void doInBackground(Void... params) {
		 return handleRedirect();
          }
	         
	         @Override
	         protected void onPostExecute(Void result) {
		   // When success is false, no event is sent, and because handled stays true no later
		   // redirect page starts another task.
		   if  (success) {
		         Log.i("oauth", " ++++++++++++ Starting mainscreen again");
		           if (tokenGranted) {
		        	   // The session is stored before the event is sent, so a listener that reads
		        	   // AppContext during the event sees it.
		        	   AppContext.getInstance().setOauthSession(authFlow);
		           }
		           listener.onEvent(OAuthWebView.this, 1700, tokenGranted ? 1 : 0, null);
		         }
	         }
        }
	
	/**
	 * Returns true when the WebView went back a page; false tells the caller this view did not use
	 * the back press.
	 */
	public final boolean handleBack() {
          try {
                     if (webView != null && webView.canGoBack()) {
                           webView.goBack();
                           return true;
                     }
          } catch (Throwable t) {
                     t.printStackTrace();
          }
          
          return false;

     }
	

	 private void addLoadingView() {
		    try {
		          loadingView = new LoadingView(getContext());
		          addView(loadingView);
		     } catch(Throwable t) {}
		 }
		
		final void removeLoadingView() {
		    		try {
		    			removeView(loadingView);
		    			loadingView = null;
		    		} catch (Throwable ignore) {}
		    	}
}
