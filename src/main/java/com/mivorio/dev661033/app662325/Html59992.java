/*
 * An activity that shows HTML content in a WebView, starting from a bundled asset page named by an
 * intent extra, from a saved WebView state, or from a default URL resource. HtmlChromeClient grows
 * web database quotas and turns page geolocation prompts into Android runtime permission requests.
 * It parks the WebView's callback in geoCallback and geoOrigin until onRequestPermissionsResult
 * (request code 1) or a dialog button answers it. HtmlViewClient routes each navigation by URI
 * scheme to other apps or back to the WebView. It records pageUrl and lastUrl so that refresh,
 * retry after a failed load and about:blank navigations can reload the right address. The loading
 * and resumed flags tie page progress and dialogs to the menu and the activity lifecycle.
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

public class Html59992 extends MivorioActivity {
	WebView webView;
	/**
	 * Static, so one helper is shared by every instance of this activity; its only use here is the
	 * ad check in shouldShowAds.
	 */
	private static MivorioActivity.ActivityHelper licenseChecker = new MivorioActivity.ActivityHelper();
	MenuItem refreshItem;
	private String pageUrl;
	/**
	 * When true, non-web links are sent to other apps through the external-link branch of
	 * handleUrl. In that case sms and smsto links skip their own branch.
	 */
	private boolean externalLinks = false;
	/**
	 * True from onPageStarted until onPageFinished, so onCreateOptionsMenu can show the spinner if
	 * the menu is built in the middle of a load.
	 */
	private boolean loading = false;
	/**
	 * True only between onResume and onPause; showConnectionError checks it so the error dialog is
	 * not shown while the activity is in the background.
	 */
	private boolean resumed;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	
	/**
	 * The geolocation answer still owed to the WebView, held while the permission dialog or system
	 * request is open; onRequestPermissionsResult clears both fields after answering.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	/**
	 * Both location permissions are requested together, and the grant counts only if every entry
	 * in the result is granted.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	

	
	/**
	 * Calls a public no-argument WebView method by name through reflection; a lookup or invocation
	 * failure is swallowed, so the call quietly does nothing. The lifecycle methods use it to
	 * forward onPause and onResume.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class
		        .getMethod(name).invoke(webView);
				
			} catch (NoSuchMethodException |IllegalAccessException | InvocationTargetException e) {}		
		}
	}
	

	
    @Override
	final public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
	final protected String getActivityType() {
		return "HTML Archive";
	}
    
	@Override
	final protected String getActivityTitle() {
		return getString(R.string.Html59992_activity_title);
	}
	
	

	@Override
	final protected boolean shouldShowAds() {
	    return licenseChecker.isEnabled(this, "none");
	}
    
	@Override
	final protected void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	final public void loadAds() {
		super.loadAds();

		// Places a content banner in contentAdLayout; onCreate does the same directly.
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}	

	
	/**
	 * Swaps the refresh item's view for the progress layout; onPageFinished sets it back to null.
	 * This does nothing until onCreateOptionsMenu has stored refreshItem.
	 */
	protected final void startRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
		}
	}
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setActivityTitle(R.string.Html59992_activity_title);

		// The sync manager must exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

	    webView = (WebView)findViewById(R.id.webView1);
	    
        webView.setWebChromeClient(new HtmlChromeClient());
        // The WebView geolocation setting is turned on only under this flag; with the flag off,
        // the chrome client refuses every prompt.
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        
		webView.setWebViewClient(new HtmlViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);		
		webView.getSettings().setDatabaseEnabled(true);
	    // The database path is built from the package name, giving a path of the form
	    // /data/data/<package>/databases/.
	    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
	    
	    webView.getSettings().setDomStorageEnabled(true);
	    
	    // From Lollipop on, pages may mix secure and insecure content in compatibility mode, and
	    // this WebView accepts third-party cookies.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	    	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	    }
	    
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	    }
	    
        // One flag drives five zoom settings; the on-screen zoom buttons stay hidden even when
        // pinch zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);		
	    
	    // Downloads are handed to a VIEW intent carrying the URL and MIME type; if no activity
	    // handles that intent, the URL goes to IntentHelper.openUrl instead.
	    webView.setDownloadListener(new DownloadListener() {
	      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
	        Intent i = new Intent(Intent.ACTION_VIEW);
	        i.setDataAndType(Uri.parse(url), mimetype);
	        try {
	          startActivity(i);
	        } catch (ActivityNotFoundException e) {
	          IntentHelper.openUrl(webView.getContext(), url);
	        }
	      }
	    });
	    
	      
	    
		String page = "";		
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.mivorio.dev661033.app662325.NAVIGATION_PAGE");
		}
		
		if (page == null || page.equals("")) {
		    if (savedInstanceState != null) {
		    	webView.restoreState(savedInstanceState);
		    } else {
				webView.loadUrl(getString(R.string.Html59992_webview_content));
		    }
		
		
		} else {
			String url = "file:///android_asset/Html59992" + page;			
			webView.loadUrl(url);			
		}
		
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout, AdConfig.AdPlacement.CONTENT);
		
	}
	
	
	private final class HtmlChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				                    long currentQuota, long estimatedSize,
				                    long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		    // The new quota is twice the estimated size whatever the current quota is; a 5 MB
		    // estimate, for example, yields a 10 MB quota.
		    long newDbQuota = estimatedSize * 2;
		    quotaUpdater.updateQuota(newDbQuota);
		}


		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			
		    // Permission is granted at once only when both location permissions are already held;
		    // retain is false, so the WebView asks again on later prompts.
		    if ((ContextCompat.checkSelfPermission(Html59992.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		          && (ContextCompat.checkSelfPermission(Html59992.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
		    	callback.invoke(origin, true, false);
		    	return;
		    }
		    
	    	// Stored before any dialog or request opens, because the answer comes back
	    	// asynchronously through a dialog listener or onRequestPermissionsResult.
	    	geoCallback = callback;
	    	geoOrigin = origin;
						
		    if (ActivityCompat.shouldShowRequestPermissionRationale(Html59992.this, Manifest.permission.ACCESS_FINE_LOCATION)
		    		|| ActivityCompat.shouldShowRequestPermissionRationale(Html59992.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
		    	
		        //This is called if user has denied the permission before
                final DialogInterface.OnClickListener alertCallback = new DialogInterface.OnClickListener() {
                	@Override
					public void onClick(DialogInterface dialog, int which) {
                		switch(which) {
	                		case DialogInterface.BUTTON_NEGATIVE:
	                			geoCallback.invoke(geoOrigin, false, false);                			
	                			break;
                			
	                		case DialogInterface.BUTTON_POSITIVE:                    		            				                			                				            					
	                			// Code 1 must match the case handled in
	                			// onRequestPermissionsResult.
	                			ActivityCompat.requestPermissions(Html59992.this, locationPermissions, 1);
                				break;
                		}
					}
                };
                
				new android.support.v7.app.AlertDialog.Builder(Html59992.this).setMessage(getString(R.string.location_permission_request))
					.setPositiveButton(android.R.string.ok, alertCallback)
					.setNegativeButton(android.R.string.cancel, alertCallback)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
                		@Override
						public void onCancel(DialogInterface dialog) {
                			// Backing out of the dialog denies access in the same way as Cancel,
                			// so the WebView is never left without an answer.
                			geoCallback.invoke(geoOrigin, false, false);                			
                		}			
					}).create().show();
				
		    } else {
		        ActivityCompat.requestPermissions(Html59992.this, locationPermissions, 1);
		    }			
		}		


		
	}
	
	private final class HtmlViewClient extends WebViewClient {
		/**
		 * The address most recently handled or launched; the about:blank branch of handleUrl
		 * replays it.
		 */
		String lastUrl = "";
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		/**
		 * Acts only when the failing URL is the main page (pageUrl), so failed subresources are
		 * ignored. It first loads about:blank over the error page. Because onPageStarted ignores
		 * about:blank, pageUrl still holds the failed address that Retry reloads.
		 */
		private void showConnectionError(final WebView view, String failingUrl) {
			if (pageUrl != null && pageUrl.equals(failingUrl)) {
			
				view.loadUrl("about:blank");

				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html59992.this);
					alert.setTitle("No Internet connection");
					alert.setMessage("Please check your connection and try again.");
					alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (pageUrl != null) {
								view.loadUrl(pageUrl);
							}
						}
					});
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alert.create().show();
				}
			}
	
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        showConnectionError(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// The newer overload takes the failing URL from the request and then follows the same
			// path as the older one.
			final int errorCode = error.getErrorCode();
			
			String failingUrl = request.getUrl().toString();		
	        showConnectionError(view, failingUrl);
		}		
	
		/**
		 * Records the URI in lastUrl before launching it. On any exception it shows the given
		 * message, unless the resource id is 0, and returns false; the callers in this file ignore
		 * the result.
		 */
		private boolean launchAction(String action, Uri uri, int errorResId) {
			lastUrl = uri.toString();
			
			try {
				Intent intent = new Intent(action, uri);			
				startActivity(intent);
				return true;
				
			} catch (Exception e) {
				if (errorResId != 0) {
					Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		/**
		 * Builds the intent with IntentHelper.createIntent for the given scheme; any failure shows
		 * the generic "no app found" message.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
				
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

				return false;
			}
		}		
		
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favIcon) {
	    	// about:blank is skipped so that pageUrl keeps the real page for refresh and retry.
	    	if (!url.equals("about:blank")) {
	    		pageUrl = url;
	    	}
	    	
	    	loading = true;
	    	startRefreshing();
	    }
	   

		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	loading = false;
	    	if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
	  
	        // Writes cookies to storage after every finished page.
	        CookieSyncManager.getInstance().sync();

	        // Clears the back stack once the blank page has loaded, so the Back key does not step
	        // back onto the error page.
	        if (url.equals("about:blank")) {
	        	view.clearHistory();
	        }
	    }
	    
		
		/**
		 * Returns true when the link is consumed, so the WebView does not load it, and false to
		 * let the WebView load it. The checks run in a fixed order: app links, then tel, sms,
		 * mailto, geo, market and vnd.youtube, then the external-link branch, and then the asset
		 * and about:blank cases. The order matters because the earlier branches take their schemes
		 * even when externalLinks is true.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			if (UriUtils.isAppLink(uri)) {
				if (IntentHelper.openAppLink(Html59992.this, uri)) {
					
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				
				lastUrl = uri.toString();
				return true;
				
			} else
			if ("tel".equals(scheme)) {
				launchAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			
			} else
			if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
				
			} else
			if ("mailto".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			
			} else 
			if ("geo".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			
			} else
			if ("market".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			
			} else
			if ("vnd.youtube".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
				
			} else
			if (externalLinks) {
				Uri finalUri = null;
				
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
						
					} else {
						finalUri = IntentFactory.toExternalUri(uri);
						url = finalUri.toString();
						
						try {
							IntentHelper.openUrl(view.getContext(), url);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();				
						}
						lastUrl = url;				
						return true;
						
					}
					
				} catch (Exception e) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;		
						
					} else {
						// A non-null finalUri means the conversion succeeded before the failure,
						// so the message names the converted address rather than the original one.
						if (finalUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(finalUri)), Toast.LENGTH_SHORT).show();
							lastUrl = url;
							return true;
							
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = url;
							return true;
						}
					}	
				}
				
			} else
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
				
			} else
			if ("about:blank".equalsIgnoreCase(url)) {
				// Re-dispatches or reloads the last handled address. For example, with lastUrl
				// "tel:123" the number is dialed again through handleUrl; with an http lastUrl,
				// that page is loaded again.
				Uri uri2 = Uri.parse(lastUrl);
				boolean actionLink = false;
				
				if (uri2 != null) {
					String scheme2 = uri2.getScheme();
					if ("mivorio".equals(scheme2)
							|| "tel".equals(scheme2)
							|| "mailto".equals(scheme2)
							|| "geo".equals(scheme2)
							|| "market".equals(scheme2)
							|| "vnd.youtube".equals(scheme2)
							|| "sms".equals(scheme2)
							|| "smsto".equals(scheme2)) {
						
						actionLink = true;
					}
				}
				
				if (actionLink) {
					handleUrl(view, uri2);
					return true;
					
				} else
				{
					// Try last url
					view.loadUrl(lastUrl);
					return true;
				}
			}
			
			// Any other URL is recorded and loaded by the WebView.
			lastUrl = url;
			return false;
		}
		
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed, so nothing is loaded.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
				
			} else {
				lastUrl = url;
				return true;
			}
		}
		
		
		@TargetApi(Build.VERSION_CODES.N)
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	    {
			// The newer overload takes its URI straight from the request and uses the same
			// routing.
			Uri uri = request.getUrl();
			return handleUrl(view, uri);	    	
	    }
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.webview_options_menu, menu);

    	// onPageStarted may have fired before the menu existed, so the spinner is applied here if
    	// a load is still running.
    	refreshItem = menu.findItem(R.id.refresh); 
	    if (loading) {
	    	startRefreshing();
	    }
	    
	    return super.onCreateOptionsMenu(menu);
	}
		
	
	@Override
	protected void onDestroy () {
		super.onDestroy();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through the WebView's history first; it leaves the activity only when that
	    // history is empty.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
		    case R.id.refresh:
					if (webView != null) {
						// Loads pageUrl instead of calling reload, so that after a failure, when
						// about:blank is showing, refresh retries the real page; reload is used
						// only when no page start has been recorded.
						if (pageUrl != null) {
							webView.loadUrl(pageUrl);
						} else {
					    	webView.reload();
						}
					}
	            return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
	    // Cookie syncing stops while the activity is paused and starts again in onResume; clearing
	    // resumed stops connection-error dialogs from appearing.
	    CookieSyncManager.getInstance().stopSync();
	    resumed = false;
	    
	}	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
		        // If request is cancelled, the result arrays are empty.
		        if (geoCallback != null && geoOrigin != null) {
		        	boolean result = false;
		        	
		        	if (grantResults.length > 0) {
		        		result = true;
		        		for (int r : grantResults) {
		        			if (r != PackageManager.PERMISSION_GRANTED) {
		        				result = false;
		        				break;
		        			}
		        		}
		        	}
		        	
		        	geoCallback.invoke(geoOrigin, result, false);
		            geoCallback = null;
		        	geoOrigin = null;
		        	return;
		        }
		        break;
		    }

		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}		
	
	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
	    CookieSyncManager.getInstance().startSync();
	    // Connection-error dialogs may appear again from here on.
	    resumed = true;
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the WebView's history into the bundle so that onCreate can restore it when no page
		// extra is given.
		webView.saveState(outState);
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop ()
	{
		super.onStop();
	}
	
		
}
