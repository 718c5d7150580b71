/*
 * Shows HTML pages in a WebView, starting from a path under the app's asset folder, from saved
 * state, or from a default URL string resource, and adds a content banner ad. The inner
 * WebViewClient keeps the shared fields lastPageUrl, pageLoading and currentUrl up to date. The
 * options menu's refresh item and the no-connection dialog read those fields. The client also
 * sends links with phone, SMS, mail, map, store or video schemes to other apps and leaves ordinary
 * URLs to the WebView. The inner WebChromeClient grants database quota and turns web geolocation
 * prompts into Android runtime permission requests, keeping the pending callback in fields until
 * onRequestPermissionsResult answers it under request code 1. The lifecycle methods pause and
 * resume the WebView and cookie syncing.
 */
package com.mivorio.dev661033.app662325;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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
import android.webkit.WebStorage.QuotaUpdater;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html59950 extends MivorioActivity {
	/**
	 * Requested together under request code 1, and location counts as allowed only if every entry
	 * of this array comes back granted.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,
	}; 

    private static ActivityHelper mivorioHelper = new ActivityHelper();
	WebView webView;
	int loadIndex = -1;
	MenuItem refreshItem;
	/**
	 * The latest URL a page load started with, never about:blank. Refresh and Retry reload it, and
	 * error callbacks are ignored unless their failing URL equals it.
	 */
	private String lastPageUrl;
	private int lastIndex = -1;
	/**
	 * When true, sms and smsto links skip the in-app route and any non-web URI goes to an outside
	 * app. When false, a navigation to about:blank is sent back to currentUrl.
	 */
	private boolean useNativeHandling = false;
	/**
	 * True only between onResume and onPause, so the connection dialog is never built while the
	 * activity is in the background.
	 */
	private boolean resumed;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
	 * load can still show the loading view.
	 */
	private boolean pageLoading = false;
	/**
	 * With this false, WebView geolocation is never switched on and every geolocation prompt is
	 * answered with a denial.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;	
	/**
	 * Holds a geolocation answer while its permission request or rationale dialog is open. It is
	 * paired with geoOrigin and cleared once onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;


	/**
	 * Swaps in the layout that marks the page as loading, and onPageFinished sets it back to null.
	 * The null check covers page events that arrive before the options menu exists.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
		}
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. If the lookup or the
	 * call throws, the step is skipped without any error.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final boolean shouldShowAds() {
		return mivorioHelper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html59950_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html59950_activity_title);
		// Must run before any CookieSyncManager.getInstance call in onPause, onResume or
		// onPageFinished, because getInstance throws IllegalStateException if no instance has been
		// created.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppChromeClient());
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// From API 21 on, mixed content uses compatibility mode and third-party cookies are
		// accepted for this WebView. Before API 21 the WebView accepted them by default.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		// setPluginState exists only from API 8, which is why this checks for a version above
		// ECLAIR_MR1 (API 7).
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays on while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Each download is handed to another app as a VIEW intent with the URL and MIME type. If
		// no app matches that pair, it falls back to IntentHelper.openUrl with the URL alone.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String newUrl = "";
		Intent callingIntent = getIntent();
		if(callingIntent != null) {
			newUrl = callingIntent.getStringExtra("com.mivorio.dev661033.app662325.NAVIGATION_PAGE");
		}		
		if (newUrl != null && !newUrl.equals("")) {
			newUrl = "file:///android_asset/Html59950" + newUrl; 		
			webView.loadUrl(newUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html59950_webview_content));
		}

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first steps back through WebView history and only reaches the activity when
		// there is nothing left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflate = getMenuInflater();
		inflate.inflate(R.menu.webview_options_menu, menu);
		// Keeps the item so page callbacks can change its action view. If a load is already
		// running when the menu is built, the loading view is applied here.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			// Reload web page.
			if (webView != null) {
				// Loads lastPageUrl rather than calling reload() because after an error the
				// WebView shows about:blank, which reload() would just load again.
				if (lastPageUrl != null) {
					webView.loadUrl(lastPageUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the WebView's back/forward list, which onCreate restores when no navigation extra
		// is given.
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

	@Override
	protected void onPause() {
		super.onPause();

		// Pauses the WebView, stops cookie syncing and clears resumed. onResume does the reverse
		// in the mirrored order.
		invokeWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();
		
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 1 with a pending geolocation callback is handled here. Any other case
		// falls through to super. An empty grantResults, as when the request is interrupted,
		// counts as a denial. Clearing the fields lets a later prompt start fresh.
		switch (requestCode) {
			case 1:
				if(geoCallback != null && geoOrigin != null) {
					boolean allowed = false;
					if(grantResults.length > 0) {
						allowed = true;
						for(int result : grantResults) {
							if(result != PackageManager.PERMISSION_GRANTED) {
								allowed = false;
								break;
							}
						}
					}
					geoCallback.invoke(geoOrigin, allowed, false);
					geoCallback = null;
					geoOrigin = null;
					return;
				}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private final class AppWebViewClient extends WebViewClient {
		/**
		 * Holds the last URL seen by handleUrlLoading or the launch helpers, and is where an
		 * about:blank navigation is redirected.
		 */
		String currentUrl = "";

		@Override
		public final void onLoadResource(WebView webView, String url) {
		}

		@Override
		public final void onPageFinished(WebView webView, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);					
			}
			
			CookieSyncManager.getInstance().sync();
			
			// For about:blank - always clear the history too
			if (url.equals("about:blank")) {
				// about:blank is what showNoInternetDialog loads after a failure, and clearing the
				// history makes canGoBack false so the back key leaves the activity instead of
				// stepping into that blank page.
				webView.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
			// Skipping about:blank keeps the failing page in lastPageUrl, so Retry and refresh go
			// back to it.
			if (!url.equals("about:blank")) {
				lastPageUrl = url;
			}
			pageLoading = true;
			updateRefreshItem();
		}

		@TargetApi(24)
		@Override
		public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
			// Handled the same way as the legacy error callback
			int errorCode = error.getErrorCode();
			
			// This overload is called for subresource failures too. showNoInternetDialog filters
			// them out by comparing against lastPageUrl.
			String url = request.getUrl().toString();
			showNoInternetDialog(webView, url);
		}

		@Override
		public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
			showNoInternetDialog(webView, failingUrl);
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
			return super.shouldInterceptRequest(webView, url);
		}

		private void showNoInternetDialog(final WebView webView, String failingUrl) {
			// Errors for any URL other than the current page, such as an image, are ignored.
			if ((lastPageUrl == null) || !lastPageUrl.equals(failingUrl)) { 
				return;
			}
			
			// The page is blanked before the resumed and finishing checks, so a failed page is
			// hidden even when no dialog follows.
			webView.loadUrl("about:blank");

			// If we aren't inited yet there is no point showing a dialog			
			if(!resumed) {
				return;
			}
			
			if(isFinishing()) {
				return;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(Html59950.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");

			builder.setPositiveButton("Retry", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (lastPageUrl != null) {
						webView.loadUrl(lastPageUrl);
					}
				}				
			});

			builder.setNegativeButton("Cancel", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();

		}

		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// A null or empty URL is cancelled by returning true, and that value is still recorded
			// in currentUrl.
			if (url == null || url.equals("")) {
				currentUrl = url;
				return true;
			} else {
				Uri uri = Uri.parse(url);
				return handleUrlLoading(webView, uri);
			}
		}
		
		@TargetApi(24)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrlLoading(webView, uri);
		}
		
		/**
		 * Returns true when the navigation is handled or cancelled here and false when the WebView
		 * should load it. Checks run in order: app link, tel, sms/smsto (only when
		 * useNativeHandling is off), mailto, geo, market, vnd.youtube, then the native or default
		 * branch. For these scheme branches the result is true even if launchIntent fails, and a
		 * failed launch shows a toast instead.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if(!IntentHelper.openAppLink(Html59950.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				currentUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available); 
				return true;
			} else if (!useNativeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openUriInApp(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useNativeHandling) {
				// Open non-web links outside of the WebView
				Uri adjustedUri = null;
				String newUriString = null; 
				try {
					// Web URIs return false so the WebView loads them. Any other URI is converted
					// and opened outside, and an ActivityNotFoundException from that becomes a
					// toast.
					if(!UriUtils.isWebUri(uri)) {
						adjustedUri = IntentFactory.toExternalUri(uri);
						newUriString = adjustedUri.toString();
						try {
							IntentHelper.openUrl(view.getContext(), newUriString);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						currentUrl = newUriString; 
						return true;
					} else {
						// Leave web URLs to be handled by the WebView.
						currentUrl = uri.toString();
						return false;						
					}
				} catch (Exception ex) {
					// The toast depends on how far the attempt got: a non-null adjustedUri means
					// the conversion worked and only opening it failed. Every path here returns
					// true, so even a web URI whose handling threw is not loaded.
					if(UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();						
					} else if(adjustedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(adjustedUri)), Toast.LENGTH_SHORT).show();
						currentUrl = newUriString;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						
					}
					currentUrl = uriString;
					return true;
				}
			} else {
				// The asset webkit folder URL is always loaded by the WebView itself.
				if ("file:///android_asset/webkit/".equals(uriString)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(uriString)) {
					// Return to the last URL; special schemes are handled again instead of being rendered.
					Uri uri2 = Uri.parse(currentUrl);
					if (uri2 != null) {
						scheme = uri2.getScheme();
					} else {
						scheme = "";
					}
					if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme)
							|| "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme)
							|| "sms".equals(scheme) || "smsto".equals(scheme)) {
						// Process the special URL and don't try and render the page.
						handleUrlLoading(view, uri2);
						return true;
					} else {
						// Go back to the 'real URL' we were on.
						view.loadUrl(currentUrl);
						return true;
					}
				} else {
					// Ordinary URLs are recorded and left to the WebView.
					currentUrl = uriString;
					return false;
				}
			}
		}

		private boolean launchIntent(String action, Uri uri, int idFailedMessage) {
			// Recorded before the attempt, so even a failed launch becomes the target an
			// about:blank navigation is sent back to. A message id of 0 suppresses the failure
			// toast.
			currentUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);				
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (idFailedMessage != 0) {
					Toast.makeText(getApplicationContext(), idFailedMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		private boolean openUriInApp(Uri uri, String scheme) {
			currentUrl = uri.toString();

			try {
				// Same pattern as launchIntent, but IntentHelper builds the intent from the URI
				// and its scheme, and failure always shows the generic toast.
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}		
	}

	private final class AppChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, QuotaUpdater quotaUpdater) {
			// Grants twice the estimate, so an estimatedSize of 1,048,576 bytes yields a quota of
			// 2,097,152.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}
		
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if(geolocationEnabled) {
				// When both location permissions are already held, the origin is allowed at once
				// without being retained. Otherwise the callback is parked and permission is
				// requested, either directly or after a rationale dialog when either permission
				// asks for one.
				if ((ContextCompat.checkSelfPermission(Html59950.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					&& (ContextCompat.checkSelfPermission(Html59950.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					// We have permission now
					callback.invoke(origin, true, false);
				} else {
					geoCallback = callback;
					geoOrigin = origin;
		
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html59950.this, Manifest.permission.ACCESS_FINE_LOCATION)
						&& !ActivityCompat.shouldShowRequestPermissionRationale(Html59950.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Html59950.this, locationPermissions, 1);
					} else {
						String msg = getString(R.string.location_permission_request);;
						
						OnClickListener l = new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
				                switch (button) {
				                    case DialogInterface.BUTTON_POSITIVE:
				                    	ActivityCompat.requestPermissions(Html59950.this, locationPermissions, 1);
				                        break;
				                    case DialogInterface.BUTTON_NEGATIVE:
				                    	// Reads the stored field rather than the callback
				                    	// parameter, so it answers whichever prompt is pending
				                    	// when the button is clicked.
				                    	geoCallback.invoke(geoOrigin, false, false);
				                    	break;
				                }
				            }
						};
						
						OnCancelListener ca = new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the rationale dialog with back or an outside touch is
								// treated as a denial, the same as Cancel.
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						
						new AlertDialog.Builder(Html59950.this)
						.setMessage(msg)
						.setPositiveButton(android.R.string.ok, l)
						.setNegativeButton(android.R.string.cancel, l)
						.setOnCancelListener(ca)
						.create()
						.show();
					}
				}
			} else {
				// Deny Geolocation
				callback.invoke(origin, false, false);
			}
		}

	}
}
