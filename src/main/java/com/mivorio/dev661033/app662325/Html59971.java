/*
 * Hosts a WebView screen that shows either a bundled HTML asset page or a configured start URL,
 * with a refresh menu item, back-key history navigation and content ad banners. onCreate
 * configures the WebView and attaches PageWebViewClient and PermissionChromeClient. The page
 * client sends tel, mailto, geo, market, sms and similar links to external apps and remembers the
 * last URL it saw, so that a later about:blank load can be replaced. Page start and finish
 * callbacks keep currentUrl and pageLoading in step with the refresh item's spinner, and load
 * errors on the current page show a retry dialog. Geolocation prompts are held in geoCallback and
 * geoOrigin until onRequestPermissionsResult answers them.
 */
package com.mivorio.dev661033.app662325;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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

public class Html59971 extends MivorioActivity {
	
	/**
	 * Fine and coarse location are requested together under LOCATION_REQUEST_CODE, and
	 * onRequestPermissionsResult allows the request only if every entry comes back granted.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	WebView webView;
	
	MenuItem refreshItem;

    /**
     * Last URL whose load started, other than about:blank; refresh reloads it, and
     * showConnectionError reacts only to errors on this URL.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the connection error dialog is built only while this is
     * true.
     */
    private boolean resumed;

	int menuState = -1;
	private int lastState = -1;

	/**
	 * When true, sms and smsto links skip their own branch in handleUrl and fall through to the
	 * generic external-URI branch.
	 */
	private boolean customSchemeHandling = false;

	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it because the
	 * menu can be created after a load has already begun.
	 */
	private boolean pageLoading = false;
	
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;

	private static final int LOCATION_REQUEST_CODE = 1;
	/**
	 * Pending geolocation request, kept while the user is asked for permission and cleared once
	 * onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
	
	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it on
	 * webView; it does nothing when webView is null or the method does not exist.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Class.class.cast(WebView.class).getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException nsme) {
				// Missing method has no effect.
			} catch (IllegalAccessException | InvocationTargetException ex) {
				// Should not happen.
			}
		}
	}
	
	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() {
		return "HTML Archive";
	}
	
	@Override
	protected String getActivityTitle() {
		return getString(R.string.Html59971_activity_title);
	}
	
	@Override
	protected boolean shouldShowAds() {
		return helper.isEnabled(this, "none");
	}
	
	@Override
	protected void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public void loadAds() {
		super.loadAds();

		// AD - Add CONTENT ad
		AdManager.showBanner(this,
			(LinearLayout) findViewById(R.id.contentAdLayout),
			AdConfig.AdPlacement.CONTENT);
	}
	
	/**
	 * Swaps the refresh item's view for the spinner layout; onPageFinished restores it by setting
	 * the action view to null, and nothing happens before the menu exists.
	 */
	protected void showLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
		}
	}
	
	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html59971_activity_title);

		// Creates the sync manager that onPause, onResume and onPageFinished later fetch with
		// getInstance, so this must run before those callbacks.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new PermissionChromeClient());
        
        // The geolocation setting is turned on only when the flag is set; otherwise
        // PermissionChromeClient denies every prompt.
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        
		webView.setWebViewClient(new PageWebViewClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored under the app's private data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

		// From Lollipop on, compatibility mode lets secure pages load some insecure subresources,
		// and third-party cookies are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
	    
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
	    	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
	    
	    // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden.
	    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	    webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that views the URL with the given MIME type; when none
        // exists, IntentHelper.openUrl gets the plain URL instead.
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

		String navigationPage = "";
		Intent thisIntent = getIntent();
		if (thisIntent != null) {
			navigationPage = thisIntent.getStringExtra("com.mivorio.dev661033.app662325.NAVIGATION_PAGE");
		}
		
		if (navigationPage != null && !navigationPage.equals(""))
		{
			String pageUrl = "file:///android_asset/" + "Html59971" + navigationPage;
			webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html59971_webview_content));
		}
		
		// AD - Add CONTENT ad
		AdManager.showBanner(this,
			(LinearLayout) findViewById(R.id.contentAdLayout),
			AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The item is kept for the loading indicator, and the spinner appears at once if a page is
		// already loading.
		refreshItem = menu.findItem(R.id.refresh);;
		if (pageLoading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first; only when there is nothing to go back to
		// does the key reach the activity.
		if((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		case R.id.refresh:
    	        if (webView != null) {
					// Reloads currentUrl rather than calling reload, because after an error the
					// WebView shows about:blank; reload is used only when no page has started yet.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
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
		
		// Pauses the WebView and cookie syncing, and clears resumed so that error dialogs are not
		// built while paused.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		
		resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the location request with a geolocation prompt still pending is handled here; every
		// other result goes to super.
		if (requestCode != LOCATION_REQUEST_CODE || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Permission counts as given only if the results are non-empty and all granted. For
		// example, fine granted and coarse denied gives false, and an empty array also gives
		// false. The last argument false means the WebView does not remember the decision.
		boolean newGeoPermission = false;
		if (grantResults.length > 0) {
			newGeoPermission = true;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					newGeoPermission = false;
					break;
				}
			}
		}
		geoCallback.invoke(geoOrigin, newGeoPermission, false);
		// Cleared so that a later result cannot answer a callback that has already been used.
		geoCallback = null;
		geoOrigin = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the WebView's back/forward list in the bundle, which onCreate restores when no
		// navigation extra is given.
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

	private final class PageWebViewClient extends WebViewClient {

		/**
		 * Last URL that handleUrl dealt with or let through; an about:blank load is replaced by
		 * this URL or its external launch.
		 */
		String lastUrl = "";

		/**
		 * Errors on any URL other than currentUrl, such as a failing subresource, are ignored. For
		 * the current page, the view switches to about:blank and the dialog's Retry loads
		 * currentUrl again.
		 */
		private void showConnectionError(final WebView view, String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html59971.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

					builder.create().show();
				}
			}
		}

		/**
		 * Records the URI as lastUrl before trying to start the activity. On any failure it shows
		 * the given message, unless the message id is 0, and returns false.
		 */
		private boolean launchIntent(String action, Uri uri, int noAppResId) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			} catch (Exception e) {
				if (noAppResId != 0) {
					Toast.makeText(
						getApplicationContext(),
						noAppResId,
						Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		/**
		 * Works like launchIntent, but builds the intent through IntentHelper.createIntent for the
		 * scheme and always shows the generic no-app message on failure.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent i = IntentHelper.createIntent(uri, scheme);
				startActivity(i);
				return true;
			} catch (Exception e) {
				Toast.makeText(
					getApplicationContext(),
					R.string.no_app_found_to_open_url,
					Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		/**
		 * Returns true when the URL has been dealt with here and the WebView must not load it, and
		 * false to let the WebView load it. App links are checked first, then the fixed schemes,
		 * then custom-scheme handling, then the asset and about:blank special cases.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			final String url = uri.toString();

			boolean handled = false;
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html59971.this, uri)) {
					Toast.makeText(
						getApplicationContext(),
						getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
						Toast.LENGTH_SHORT).show();
				}
				handled = true;
				lastUrl = uri.toString();
			} else if ("tel".equals(scheme)) {
				// A tel link opens the dialer with the number filled in; it does not place the
				// call.
				launchIntent(
					Intent.ACTION_DIAL,
					IntentFactory.prepareUri(UriUtils.getPhoneNumber(uri), 5432),
					R.string.dialer_not_available);
				handled = true;
			} else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
				handled = true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(
					Intent.ACTION_VIEW,
					IntentFactory.prepareUri(uri, 5418),
					R.string.no_email_clients_configured);
				handled = true;
			} else if ("geo".equals(scheme)) {
				launchIntent(
					Intent.ACTION_VIEW,
					IntentFactory.prepareUri(uri, 5418),
					R.string.no_app_found_to_open_map_location);
				handled = true;
			} else if ("market".equals(scheme)) {
				launchIntent(
					Intent.ACTION_VIEW,
					IntentFactory.prepareUri(uri, 5432),
					R.string.no_app_found_to_open_market_link);
				handled = true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(
					Intent.ACTION_VIEW,
					IntentFactory.prepareUri(uri, 5383),
					R.string.no_app_found_to_open_url);
				handled = true;
			} else if (customSchemeHandling) {
				Uri newUri = null;
				String newUrl = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					} else {
						newUri = IntentFactory.toExternalUri(uri);
						newUrl = newUri.toString();
						try {
							IntentHelper.openUrl(view.getContext(), newUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(
								getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();						
						}
						lastUrl = newUrl;
						return true;
					}
				} catch (Exception e) {
					// The error message depends on how far conversion got; once newUri exists, its
					// URL becomes lastUrl and its display form is shown.
					String errorMessage;
					if (UriUtils.isWebUri(uri)) {
						errorMessage = getString(
							R.string.failed_to_open_url,
							UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri)));
					} else if (newUri != null) {
						errorMessage = getString(
							R.string.failed_to_open_url,
							UriUtils.getDisplayUrl(newUri));
						lastUrl = newUrl;
						Toast.makeText(
							getApplicationContext(),
							errorMessage,
							Toast.LENGTH_SHORT).show();
						return true;
					} else {
						errorMessage = getString(
							R.string.failed_to_open_url,
							UriUtils.getDisplayUrl(uri));
					}
					Toast.makeText(
						getApplicationContext(),
						errorMessage,
						Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// let the WebView load it
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Prevent the WebView loading about:blank when we handle special url schemes
				Uri lastUri = Uri.parse(lastUrl);
				// If lastUrl is itself an "mivorio", "tel", "mailto", "geo", "market",
				// "vnd.youtube", "sms" or "smsto" link, the same external launch is run again.
				if (lastUri != null) {
					// Scheme is reassigned so the check below tests the remembered URL, not
					// about:blank.
					scheme = lastUri.getScheme();
					handled = "mivorio".equals(scheme)
						|| "tel".equals(scheme)
						|| "mailto".equals(scheme)
						|| "geo".equals(scheme)
						|| "market".equals(scheme)
						|| "vnd.youtube".equals(scheme)
						|| "sms".equals(scheme)
						|| "smsto".equals(scheme);
				}
				// A remembered special link is handled again through this same method; otherwise
				// the WebView reloads the remembered URL instead of the blank page. Either way the
				// blank load is blocked.
				if (handled) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
					handled = true;
				}
			} else {
				// Any other URL, such as http while customSchemeHandling is off, is recorded and
				// left for the WebView to load.
				lastUrl = url;
			}

			return handled;
		}

		@Override
		public void onLoadResource (WebView view, String url) {
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Stops the spinner and flushes cookies to storage.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}

			CookieSyncManager.getInstance().sync();
			
			// Clearing history after about:blank leaves nothing to go back to, so the back key
			// then goes to the activity.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so currentUrl keeps the failed page for Retry and
			// refresh.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			showLoadingIndicator();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			// Both error callbacks route to showConnectionError; the newer one takes the URL from
			// the request.
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked by returning true, and is recorded as lastUrl.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			}
			lastUrl = url;

			return true;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The newer callback passes the request's Uri straight to handleUrl without parsing a
			// string.
			return handleUrl(view, request.getUrl());
		}
	}
    
    private final class PermissionChromeClient extends WebChromeClient {
	
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        	// Grants twice the estimated size; for example, an estimate of 5 MB raises the quota
        	// to 10 MB.
        	quotaUpdater.updateQuota(2 * estimatedSize);
        }
        
	    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
	    	// If both location permissions are already held, the prompt is allowed at once;
	    	// otherwise the user is asked and the answer arrives later.
	    	if (geolocationEnabled) {
				// make sure we have permissions
				if (ContextCompat.checkSelfPermission(Html59971.this, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Html59971.this, Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {

					// already have permission
					callback.invoke(origin, true, false);
					return;
				}

				// check if we should provide a rationale to request permission again
				geoCallback = callback;
				geoOrigin = origin;
				// When Android advises a rationale, a dialog explains the request first. OK asks
				// for the permissions, while Cancel or dismissing the dialog denies the prompt.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html59971.this, Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Html59971.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

					String permissionMessage = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener dialogOptionListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int onClickOption) {
							switch (onClickOption) {
								case (Dialog.BUTTON_POSITIVE):
									ActivityCompat.requestPermissions(Html59971.this, locationPermissions, LOCATION_REQUEST_CODE);
									break;
								case (Dialog.BUTTON_NEGATIVE):
									geoCallback.invoke(geoOrigin, false, false);
									break;
								default: 
									break;
							}
						}
					};
					DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							geoCallback.invoke(geoOrigin, false, false);
						}
					};

					new android.support.v7.app.AlertDialog.Builder(Html59971.this)
							.setMessage(permissionMessage)
							.setPositiveButton(android.R.string.ok, dialogOptionListener)
							.setNegativeButton(android.R.string.cancel, dialogOptionListener)
							.setOnCancelListener(dialogCancelListener)
							.create()
							.show();
					return;
				}

				// No rationale is needed, so the permissions are requested straight away and the
				// answer comes back through onRequestPermissionsResult.
				ActivityCompat.requestPermissions(Html59971.this, locationPermissions, LOCATION_REQUEST_CODE);
				return;
	    	}

			// geolocation is disabled, deny the request
			callback.invoke(origin, false, false);
	    }
    }
}
