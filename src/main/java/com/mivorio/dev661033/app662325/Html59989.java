/*
 * Shows bundled HTML pages in a WebView and decides, link by link, whether a URL loads in the view
 * or goes to another app. onCreate configures the WebView, installs ChromeClient and UrlClient,
 * and picks the first page. UrlClient sends special schemes to intents and records each handled
 * URL in lastUrl. When a page load fails, the view shows about:blank, and UrlClient uses lastUrl
 * to replay it. ChromeClient keeps a pending geolocation callback in fields that
 * onRequestPermissionsResult or a rationale dialog answer later. The lifecycle methods pause and
 * resume the WebView and cookie sync, and set the resumed flag that decides whether error dialogs
 * may appear.
 */
package com.mivorio.dev661033.app662325;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html59989 extends MivorioActivity {

	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshItem;
	/**
	 * True only between onResume and onPause; handleError shows its retry dialog only while this
	 * is set.
	 */
	private boolean resumed;
	int pendingIndex = -1;
	private int lastIndex = -1;
	/**
	 * Last page that started loading, other than about:blank; refresh and retry reload it, and
	 * handleError compares failing URLs against it.
	 */
	private String currentUrl;
	/**
	 * While false, sms and smsto links go to a messaging app; when true, they fall through to the
	 * final branch of handleUrl with every other non-special URL.
	 */
	private boolean openExternally = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it because the
	 * menu can be built after a load has already begun.
	 */
	private boolean loading = false;
	/**
	 * With this false, onCreate leaves geolocation off and ChromeClient denies every location
	 * prompt at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives four WebView settings at once: built-in zoom, zoom support, overview mode and wide
	 * viewport.
	 */
	private boolean zoomEnabled = true;
	
	private static ActivityHelper helper = new ActivityHelper();
	/**
	 * Both location permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Pending geolocation prompt: set when permission must be requested, and cleared once
	 * onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public final String[] getActivityClasses () 
    {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected final String getActivityType() {
		return "HTML Archive";
	}
	
	@Override
    protected final String getActivityTitle() {
		return getString(R.string.Html59989_activity_title);
	}

 
	@Override
	protected final boolean shouldShowAds() {
		return helper.isEnabled(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
    	setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
	
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        
        AdManager.showBanner(this, contentAdLayout, AdConfig.AdPlacement.CONTENT); 
	}
	
	/**
	 * Swaps the refresh item for a progress layout while a page loads; onPageFinished passes null
	 * to bring the normal icon back.
	 */
	protected final void updateRefreshIcon() {
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
	}
	
	@Override
	public  void onBackPressed () {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Html59989_activity_title);
		
		// The sync manager has to exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

    	webView = (WebView)findViewById(R.id.webView1);
    	// Both clients are installed before any loadUrl below, so the first page already goes
    	// through their callbacks.
    	webView.setWebChromeClient(new ChromeClient());
    	if (this.geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
    	webView.setWebViewClient(new UrlClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps web databases inside the app's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() +"/databases/");
        webView.getSettings().setDomStorageEnabled(true); // Affirm HTML5 Offline Data Storage
    	// The mixed-content mode and third-party cookie settings exist only from API 21, so older
    	// devices skip them.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    	}
        if (Build.VERSION.SDK_INT > 7) // Enable plugins like Flash
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // With zoomEnabled true, pinch zoom works but the on-screen buttons stay hidden, and pages
        // are laid out to fit the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);  
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
       
        webView.setDownloadListener(new DownloadListener() {

			@Override
			public  void onDownloadStart(String url,
					String userAgent, String contentDisposition,
					String mimetype, long contentLength) {
		        // Downloads are not saved here; the system is asked to view the URL with its MIME
		        // type, and if no app can, IntentHelper.openUrl is used instead.
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.parse(url), mimetype);
		        try{
		  	       startActivity(intent);
		        }
		        catch (ActivityNotFoundException ae) {
		           // no activity found to handle it
		        	IntentHelper.openUrl(webView.getContext(), url);
		        }
				
			}
        	
        });
  
        // The first page is chosen in this order: the navigation extra, then saved WebView state,
        // then the default page from resources.
        String lastUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
        	lastUrl = intent.getStringExtra("com.mivorio.dev661033.app662325.NAVIGATION_PAGE");
        }
        

        // An explicit navigation extra beats saved state, so a requested page replaces any
        // restored history.
        if (lastUrl != null && !lastUrl.equals("")) {
        	lastUrl = "file:///android_asset/Html59989" + lastUrl;
        	webView.loadUrl(lastUrl);
        } else if (savedInstanceState != null)
        	webView.restoreState(savedInstanceState);
        else {
        	String url = getString(R.string.Html59989_webview_content);
    		webView.loadUrl(url);
        }
      
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout, AdConfig.AdPlacement.CONTENT); 
	}
	
    /**
     * Answers storage quota and geolocation requests from page scripts.
     */
    private final class ChromeClient extends WebChromeClient {

		@Override
		public  void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the estimated size: for example, an estimate of 5 MB leads to a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize*2);
		}
		
    	@Override
    	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    		
    	    // If both permissions are already granted, the origin is allowed without being
    	    // remembered (retain is false). Otherwise the app asks the system, directly or after a
    	    // rationale dialog.
    	    if (Html59989.this.geolocationEnabled) {
        	
	    		if ((ContextCompat.checkSelfPermission(Html59989.this,
	                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
	                    && (ContextCompat.checkSelfPermission(Html59989.this,
	                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
	    		
	            		callback.invoke(origin, true, false);
	                    return;
	            	
	            }
	            // If we are here, we don't have permissions yet ;)
	            geoCallback = callback;
	            // The page waits until this callback is invoked; a new prompt replaces an
	            // unanswered one.
	            geoOrigin = origin;
	
	            // The system is asked directly unless it says a rationale should be shown for
	            // either permission; in that case a dialog explains the request first.
	            if ((!ActivityCompat.shouldShowRequestPermissionRationale(Html59989.this,
	                    Manifest.permission.ACCESS_FINE_LOCATION))
	                    && (!ActivityCompat.shouldShowRequestPermissionRationale(Html59989.this,
	                            Manifest.permission.ACCESS_COARSE_LOCATION))) {
	                // No explanation needed, just request permission
	                ActivityCompat.requestPermissions(Html59989.this, LOCATION_PERMISSIONS, 1);
	            } else {
	                // Need to show rationale if user wants it.
	                String message =  getString(R.string.location_permission_request);
	            
	                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	                        public  void onClick(DialogInterface dialog, int which) {
	                                // OK asks the system for the permissions and lets
	                                // onRequestPermissionsResult answer; Cancel denies the origin
	                                // at once.
	                                switch (which) {
	                                case DialogInterface.BUTTON_POSITIVE:
									    ActivityCompat.requestPermissions(
									            Html59989.this,
									            LOCATION_PERMISSIONS,
									            1);
									    break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
									    break;
	                                }
	                        }
	                };
	
	                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	                    @Override
	                    public  void onCancel(DialogInterface arg0) {
	                        // Dismissing the dialog with back or an outside tap also denies, so
	                        // the page is not left waiting for an answer.
	                        geoCallback.invoke(geoOrigin, false, false);
	                    }
	                };
	
	                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html59989.this);
	                builder.setMessage( message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
	                builder.setOnCancelListener(cancelListener);
	                builder.create().show();
	            }
	    	} else {
	    		// While geolocation is disabled, each origin is denied without being remembered.
	    		callback.invoke(origin, false, false);
	    	}
      }
    }
    
    /**
     * Routes every navigation through handleUrl and watches page loads and errors.
     */
    private final class UrlClient extends WebViewClient {
    	/**
    	 * Most recently handled URL, which the about:blank branch of handleUrl replays.
    	 */
    	String lastUrl = "";
    	
		/**
		 * lastUrl is recorded before the attempt, so it holds the URI even when no app opens it;
		 * any failure shows a toast and returns false.
		 */
		private boolean openUri(Uri uri, String scheme) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
	        } catch(Exception ex) {
	        	Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	        	return false;
	        }
		}
		
		/**
		 * Same as openUri but with a plain action intent; a message id of 0 suppresses the toast
		 * on failure.
		 */
		private boolean startIntentAction(String action, Uri uri, int missingAppMessageID) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
	        } catch(Exception ex) {
	        	if (missingAppMessageID != 0)
	        		Toast.makeText(getApplicationContext(), missingAppMessageID, Toast.LENGTH_SHORT).show();
	        	return false;
	        }
		}
		
		/**
		 * The API 24 variant; both overloads end in handleUrl, whose true means the WebView must
		 * not load the URL itself.
		 */
		@TargetApi(Build.VERSION_CODES.N)
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    		Uri uri = request.getUrl();
            return handleUrl(view, uri);
    	}
    	
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
            // A null or empty URL is consumed, so nothing loads, and it still replaces lastUrl.
            if (url == null || url.equals("")){
                lastUrl = url;
                return true;
            }
            
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }
        


		/**
		 * Checks run in order: app links, tel, sms/smsto (only while openExternally is false),
		 * mailto, geo, market, vnd.youtube, then everything else. Each special scheme returns true
		 * whether or not an app opened it.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String protocol = uri.getScheme();
			String url = uri.toString();
			
			if (UriUtils.isAppLink(uri)) {
	            if (!IntentHelper.openAppLink(Html59989.this, uri)) {
                    Toast.makeText(getApplicationContext(), 
                                   getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), 
                                   Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } 
            // The phone number is pulled out of the URI and passed with ACTION_DIAL, which opens
            // the dialer without placing a call.
            if ("tel".equals(protocol)) {
        		Uri phoneNumber = UriUtils.getPhoneNumber(uri);
        		Uri fixedUri = IntentFactory.prepareUri(phoneNumber, 5432);
        		startIntentAction(Intent.ACTION_DIAL, fixedUri, R.string.dialer_not_available);
        		return true;
        	}
            else if (!Html59989.this.openExternally && ("sms".equals(protocol) || "smsto".equals(protocol))) {
            	Uri newUri = IntentFactory.prepareUri(uri, 5432); 
            	openUri(newUri, protocol);            	
            	return true;
            } 
            else if ("mailto".equals(protocol)) {
        		Uri newUri = IntentFactory.prepareUri(uri, 5418);
        		startIntentAction(Intent.ACTION_VIEW, newUri, R.string.no_email_clients_configured);
        		return true;
        	}
            else if ("geo".equals(protocol)) {
            	Uri newUri = IntentFactory.prepareUri(uri, 5418);
        		startIntentAction(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_map_location);
        		return true;
        	}
            else if ("market".equals(protocol)) {
        		Uri newUri = IntentFactory.prepareUri(uri, 5432);
        		startIntentAction(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_market_link);
            	return true;
        	}
            else if ("vnd.youtube".equals(protocol)) {
            	Uri newUri = IntentFactory.prepareUri(uri, 5383);
        		startIntentAction(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_url);
        		return true;
        	}
            else {
            	Uri newUri = null;
            	// In external mode, web URIs still load in the WebView; any other URI is converted
            	// and handed to an outside app.
            	if (Html59989.this.openExternally) {
	            	try {
		            	if (UriUtils.isWebUri(uri)) { // asset pages are loaded in the web view
		            		this.lastUrl = url;
		            		return false;
		            	}
	            		
		        		newUri = IntentFactory.toExternalUri(uri);
		        		url = newUri.toString();
	        		
		        		try {
		        			IntentHelper.openUrl(view.getContext(), url);
		        		} catch (ActivityNotFoundException e) {
		        			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		        		}
		            	this.lastUrl = url;
		            	return true;
		            } catch (Exception ex) {
		            	if (UriUtils.isWebUri(uri)) {
		            		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
		            	}
		            	else if (newUri != null)
		            	{
		            		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
		            		this.lastUrl = url;		            		
		            		return true;
		            	}
		            	else {
		            		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
		            	}
		            	this.lastUrl = uri.toString();		
	            		return true;
	            	}
	            }
	            
            	// This exact asset URL loads in the WebView without changing lastUrl.
            	if ("file:///android_asset/webkit/".equals(url))
            		return false;
            	
            	// handleError loads about:blank after a failed page, so a navigation here replays
            	// lastUrl. Special schemes go back through handleUrl; for example, a lastUrl of
            	// "mailto:x" opens the mail intent again. Anything else reloads in the WebView.
            	if ("about:blank".equalsIgnoreCase(url)) {
            		uri = Uri.parse(lastUrl);
            		if (uri != null) {
            			String scheme = uri.getScheme();
            			if (!("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) 
            					|| "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme))) {
            				uri = null;
            			}
            		}
            		if (uri != null) {
            			handleUrl(view, uri);
            			return true;
            		}
            		view.loadUrl(lastUrl);
            		return true;
            	}
            	
            	// do nothing - fall back to built in handling
	            this.lastUrl = url;
	            // Any other URL is recorded and left to the WebView's own loading.
	            return false;
            }
			
		}

		@Override
        public  void onLoadResource (WebView view, String url)
        {
        }

        @Override
		public  void onPageFinished(WebView view, String url) {
			// Ends the loading state, restores the refresh icon and syncs cookies so the page's
			// cookies are stored.
			loading = false;			
			if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null); 
			CookieSyncManager.getInstance().sync();
			
        	// After the blank error page, history is cleared so the back key in onKeyDown cannot
        	// step into the failed page.
        	if (url.equals("about:blank")) {
        		view.clearHistory();
        	}
		}

		@Override
        public  void onPageStarted (WebView view, String url, Bitmap favicon) 
        {
			// about:blank is never stored, so refresh and retry go to the page that failed, not
			// the blank placeholder.
			if (!url.equals("about:blank"))
				currentUrl = url;
        	loading = true;
        	updateRefreshIcon();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
			// Both error callbacks, old and API 24, go to handleError with the failing URL.
			handleError(view, failingUrl);
        }
        
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                WebResourceError error) {
        	int errorCode = error.getErrorCode();
			handleError(view, request.getUrl().toString());
        }
        
		@Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	        return super.shouldInterceptRequest(view, url);
	    }
		
    	private void handleError(WebView view, String failingUrl) {
			// Only a failure of the current page counts; failed subresources, whose URLs differ
			// from currentUrl, are ignored. The dialog is shown only while the activity is resumed
			// and not finishing.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
    			// Error loading current page
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					new android.support.v7.app.AlertDialog.Builder(Html59989.this)
						        .setTitle("No Internet connection")
				        		.setMessage("Please check your connection and try again.")
						        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						            public  void onClick(DialogInterface dialog, int which) { 
						            	if (currentUrl != null)
						            		view.loadUrl(currentUrl);
						            }
						         })
						        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						            public  void onClick(DialogInterface dialog, int which) { 
						                dialog.dismiss();
						            }
						         })
						        .create()
						        .show();
				}
			}
		}
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		refreshItem = menu.findItem(R.id.refresh);
		// If a load began before the menu existed, the progress view is shown at once.
		if (loading) updateRefreshIcon();
		 
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public  boolean onKeyDown(int keyCode, KeyEvent event) {
		
	    // Back first walks the WebView history and leaves the activity only when there is none
	    // left.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// After an error the view shows about:blank, so reload() would reload the
					// blank page; loading currentUrl goes back to the page that failed.
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
						webView.reload();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
    
    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method, denied
     * access or an exception inside the call is ignored, and a null webView makes this do nothing.
     */
    private void invokeWebViewMethod(String name) 
    {
    	if (webView == null)
    		return;
        Class<?> webView2Class = WebView.class;
        Method method;
        
		try {
			method = webView2Class.getMethod(name);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		
		invokeWebViewMethod("onPause"); // Fails silently if the method is missing.
		// Cookie sync stops while paused and starts again in onResume, and clearing resumed blocks
		// error dialogs in the background.
		CookieSyncManager.getInstance().stopSync();
        resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is handled here; any other result goes to the
        // superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) { 
        	boolean allPermissionsGranted = true; 
            // An empty result, as from an interrupted request, counts as denial. For example,
            // [GRANTED, DENIED] ends the loop with false.
            if (grantResults.length > 0) { 
                for (int i : grantResults) { 
                    if (i != PackageManager.PERMISSION_GRANTED)  { 
                    	allPermissionsGranted = false; 
                        break; 
                    } 
    			} 
    		} else { 
            	allPermissionsGranted = false; 
    		} 
            
            geoCallback.invoke(geoOrigin, allPermissionsGranted, false);
            // Clearing the pending prompt sends later results with no prompt waiting to the
            // superclass.
            geoCallback = null;
            geoOrigin = null;
        } else {
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume"); // Fails silently if the method is missing.
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the WebView history, which onCreate restores when no navigation extra is given.
		webView.saveState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
