/*
 * Shows HTML content in a WebView inside an activity that also carries a banner ad and a refresh
 * menu item. onCreate configures the WebView and attaches two nested clients: one answers
 * geolocation and storage-quota prompts, the other routes link clicks, tracks loading state and
 * handles failed loads. Page starts record the current URL in lastUrl, which retry and refresh
 * reuse. Geolocation prompts whose permissions are missing park the WebView callback in
 * geoCallback and geoOrigin until onRequestPermissionsResult answers it. The pageLoading and
 * resumed flags are set by page and lifecycle callbacks and read by the menu and error-dialog
 * code.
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

public class Html59984 extends com.mivorio.dev661033.app662325.MivorioActivity {
	/** Key to specify page name in Intent */
	private static final String NAVIGATION_PAGE = "com.mivorio.dev661033.app662325.NAVIGATION_PAGE";
	
	MenuItem refreshItem;
	WebView webView;
	
	/**
	 * URL of the most recent page start other than about:blank; retry and refresh reload it, and
	 * handleErrorPage compares failing URLs against it, so only a failure of the main page
	 * triggers the error flow.
	 */
	private String lastUrl;
	int menuState = -1;
	private int savedIndex = -1;
	private boolean externalIntents = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Read once in onCreate to set built-in zoom, zoom support, overview mode and wide viewport
	 * together; changing it later has no effect on an already configured WebView.
	 */
	private boolean zoomEnabled = true;
	
	// Permissions
	private GeolocationPermissions.Callback geoCallback = null;
	/**
	 * Together with geoCallback, holds a pending geolocation request between the prompt and the
	 * permission result; both are cleared after the callback is answered.
	 */
	private String geoOrigin = null;
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * True between onResume and onPause; handleErrorPage shows its dialog only while this is set.
	 */
	private boolean resumed;
	
	/**
	 * Shared across instances; shouldShowAds asks it with the key "none" each time ads are
	 * considered.
	 */
	private static ActivityHelper adGate = new ActivityHelper();
	
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html59984_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds() {
		return adGate.isEnabled(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	/**
	 * Loads the banner ad for this activity
	 */
	@Override
	public final void loadAds() {
		super.loadAds();
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	/**
	 * Updates state of Refresh menu button to reflect the current state of the page loading
	 */
	protected final void updateRefreshItem() {
		// The menu may not be inflated yet when a page starts, so onCreateOptionsMenu calls this
		// again if pageLoading is already set.
		if (refreshItem != null) {
			// Swaps in the loading action view; onPageFinished removes it by setting the action
			// view back to null.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
		}
	}
	
	/**
	 * Grants extra storage when a page's database exceeds its quota, and decides geolocation
	 * prompts from geolocationEnabled and the app's runtime location permissions.
	 */
	private final class AppChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grant twice the estimated size
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html59984.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| android.support.v4.content.ContextCompat.checkSelfPermission(Html59984.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Have no permission
					geoCallback = callback;
					// Stored so onRequestPermissionsResult can answer the WebView after the
					// asynchronous permission request; the request code 1 used here is the one
					// that method checks.
					geoOrigin = origin;
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html59984.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Html59984.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// No rationale needed: request the permissions directly
						ActivityCompat.requestPermissions(Html59984.this, locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);
						// OK starts the same permission request as the no-rationale path; Cancel
						// denies the origin without retaining the decision.
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html59984.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog without a button still answers the WebView, so the
						// page's geolocation request is not left unanswered.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						
						android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(Html59984.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(cancelListener)
							.create();
						alertDialog.show();
					}
				} else {
					// Have permission
					callback.invoke(origin, true, false);
				}
			} else {
				// Geolocation is not allowed
				callback.invoke(origin, false, false);
			}
		}
	}
	
	/**
	 * Decides which navigations stay in the WebView and which go to other apps, and keeps the
	 * refresh item and cookies in step with page loads. Its own lastUrl field shadows the
	 * activity's: shouldOpenUrl and the launch helpers write this inner field, while the error,
	 * page-start and refresh code use the outer one.
	 */
	private final class AppWebViewClient extends WebViewClient {
		String lastUrl = "";
		
		/**
		 * A failed subresource has a different URL from the page and is ignored. When the page
		 * itself fails, the WebView is blanked, and a Retry/Cancel dialog appears only while the
		 * activity is resumed and not finishing, since showing a dialog outside that window could
		 * fail.
		 */
		private void handleErrorPage(final WebView view, String failingUrl) {
			if (Html59984.this.lastUrl != null && Html59984.this.lastUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html59984.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (Html59984.this.lastUrl != null) {
								// Reads lastUrl when Retry is tapped; the blank page does not
								// overwrite it because onPageStarted skips about:blank.
								view.loadUrl(Html59984.this.lastUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			} 
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Html59984.this.pageLoading = false;
			if (Html59984.this.refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(Html59984.this.refreshItem, null);
			}
			// Flushes cookies after each finished page; CookieSyncManager was created in onCreate,
			// which must happen before this runs.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Clears the back history once the error blank page loads, so the back key in
				// onKeyDown cannot step back to the failed page.
				view.clearHistory();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				Html59984.this.lastUrl = url;
			}
			Html59984.this.pageLoading = true;
			Html59984.this.updateRefreshItem();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleErrorPage(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// Newer API variant; it reduces the request to its URL string and shares the error
			// handling of the older overload.
			handleErrorPage(view, request.getUrl().toString());
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return shouldOpenUrl(view, request.getUrl());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed: returning true stops the WebView from loading
			// anything.
			if (url != null && !url.equals("")) {
				return shouldOpenUrl(view, Uri.parse(url));
			}
			
			lastUrl = url;
			return true;
		}
		
		/**
		 * Determines if URL should be opened in the WebView, in the browser or via some Activity
		 */
		private boolean shouldOpenUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			if (UriUtils.isAppLink(uri)) {
				// Code for app links.
				// Try to open it in an app.
				if (!IntentHelper.openAppLink(Html59984.this, uri)) {
					// Let the user know if no app could open this link.
					Toast.makeText(Html59984.this.getApplicationContext(), 
							getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			
			if ("tel".equals(scheme)) {
				// Telephone
				launchAction(Intent.ACTION_DIAL, 
						IntentFactory.prepareUri(UriUtils.getPhoneNumber(uri), 5432),
						R.string.dialer_not_available);
				// Returns true even when no dialer is available; the toast from launchAction is
				// the only sign of failure.
				return true;
			} else if (!externalIntents // external intents will be processed later
					&& ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Text message
				launchIntent(IntentFactory.prepareUri(uri, 5432),
					scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				// Email
				launchAction(Intent.ACTION_VIEW, 
						IntentFactory.prepareUri(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				// Map location
				launchAction(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				// Android market
				launchAction(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5432),
					R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				// Youtube
				launchAction(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			} else if (externalIntents) {
				Uri intentUri = null;
				String intentUrl = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
					intentUri = IntentFactory.toExternalUri(uri);
					intentUrl = intentUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), intentUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(Html59984.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = intentUrl;
					return true;
				} catch (Exception e) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(Html59984.this.getApplicationContext(), 
								getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else {
						if (intentUri != null) {
							Toast.makeText(Html59984.this.getApplicationContext(), 
									getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
							lastUrl = intentUrl;
							return true;
						} else {
							Toast.makeText(Html59984.this.getApplicationContext(), 
									getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						}
					}
					lastUrl = url;
					return true;
				}
			} else {
				// Regular URL
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				}
				
				if ("about:blank".equalsIgnoreCase(url)) {
					// A navigation to about:blank replays the last URL seen by this client. If
					// that URL had one of the external schemes, it is routed through shouldOpenUrl
					// again; otherwise the WebView reloads it.
					Uri lastUri = Uri.parse(lastUrl);
					boolean doProcess = false;
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						doProcess = "mivorio".equals(lastScheme)
								|| "tel".equals(lastScheme)
								|| "mailto".equals(lastScheme)
								|| "geo".equals(lastScheme)
								|| "market".equals(lastScheme)
								|| "vnd.youtube".equals(lastScheme)
								|| "sms".equals(lastScheme)
								|| "smsto".equals(lastScheme)
								;
					}
					if (doProcess) {
						shouldOpenUrl(view, lastUri);
						return true;
					}
					// Starting with the inner lastUrl as "", a first about:blank navigation
					// reloads an empty URL.
					view.loadUrl(lastUrl);
					return true;
				}
				
				lastUrl = url;
				return false;
			}
		}
		
		/** 
		 * Attempts to start the specified application via the specified action 
		 * @param action The action to use
		 * @param uri The URI to open
		 * @param errorMessage A string resource to use as the error message, or 0 for none.
		 */
		private boolean launchAction(String action, Uri uri, int errorMessage) {
			// Recorded before the attempt, so a failed launch still becomes the URL replayed on
			// about:blank. Callers in shouldOpenUrl return true regardless of the result, so the
			// WebView never loads the URI itself.
			lastUrl = uri.toString();
			
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(Html59984.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		/** 
		 * Attempts to start an application for the specified URI
		 * @param intentUri The URI to open
		 * @param scheme The scheme of the original URI
		 */
		private boolean launchIntent(Uri intentUri, String scheme) {
			lastUrl = intentUri.toString();
			
			try {
				Intent intent = IntentHelper.createIntent(intentUri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(Html59984.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it on the current WebView; a
	 * missing method or a failed call is ignored, so the lifecycle callbacks never throw from
	 * here.
	 */
	private void callWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// No such method - OK
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html59984_activity_title);
		
		CookieSyncManager.createInstance(this);

		// The layout must already be set by the superclass's onCreate, otherwise findViewById
		// returns null and the calls below fail.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppChromeClient());
		// geolocationEnabled starts false, so by default this setting is skipped and the chrome
		// client denies every prompt.
		if (this.geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		// Enable database
		webView.getSettings().setDatabaseEnabled(true);
		// Builds the database path from the package name, e.g. a package a.b gives
		// /data/data/a.b/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		// Enable DOM Storage
		webView.getSettings().setDomStorageEnabled(true);

		// Allow mixed content and third-party cookies
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Zoom
		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// Hide the on-screen zoom controls
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		
		// Downloads
		webView.setDownloadListener(new DownloadListener() {
			@Override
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
		
		String pageName = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageName = intent.getStringExtra(NAVIGATION_PAGE);
		}
		
		if (pageName != null && !pageName.equals("")) { // PAGE NAVIGATION
			String urlName = "file:///android_asset/Html59984" + pageName;
			
			webView.loadUrl(urlName);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html59984_webview_content));
		}
		// Shows the content banner once the WebView is set up; loadAds shows the same placement
		// again when it is called.
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		// Kept so page callbacks can change the refresh item's action view later.
		refreshItem = menu.findItem(R.id.refresh);
		if (this.pageLoading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView's history first; only when there is nothing to go back to does
		// the activity handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (this.webView != null) {
				// Reloads the last real page start rather than the current page, so after an error
				// it retries the failed URL instead of the about:blank page showing.
				if (lastUrl != null) {
					webView.loadUrl(this.lastUrl);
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
		// Pauses the WebView through reflection, stops cookie syncing and clears resumed, so no
		// error dialog opens while the activity is not in the foreground.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only the geolocation request code and only while a callback is pending; any
		// other result goes to the superclass.
		if (requestCode == 1 && geoCallback != null && this.geoOrigin != null) {
			boolean anyGranted = false;
			// Permission is reported as granted only when every result is granted. For example,
			// [GRANTED, DENIED] gives false, and an empty array (a cancelled request) also gives
			// false.
			if (grantResults.length > 0) {
				anyGranted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						anyGranted = false;
						break;
					}
				}
			}
			geoCallback.invoke(geoOrigin, anyGranted, false);
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reverses onPause: resumes the WebView, restarts cookie syncing and re-enables error
		// dialogs.
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the WebView's history so that onCreate can restore it when the activity is
		// recreated without a page-name extra.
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
