/*
 * Hosts a WebView that shows bundled HTML asset pages or a start URL from a string resource, with
 * a content ad banner below it. onCreate configures the WebView, adds a download listener that
 * hands files to other apps, and picks what to load from an intent extra, saved state or the
 * default resource. AppWebViewClient sends every navigation through handleUrl, which keeps web
 * pages in the view and passes tel, sms, mailto, geo, market and video links to other apps, while
 * tracking currentUrl and the refresh spinner through pageLoading. AppWebChromeClient answers
 * geolocation prompts, parking the WebView callback in pendingGeoCallback and pendingGeoOrigin
 * until onRequestPermissionsResult completes it under request code 1. Lifecycle methods pause and
 * resume the view and cookie syncing, and set resumed, which gates the connection-error dialog.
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

public class Html59979 extends MivorioActivity {

	int defaultIndex = -1;
	private int unusedIndex = -1;
	/**
	 * Both permissions are requested together under request code 1, and onRequestPermissionsResult
	 * counts the request as granted only if every entry was granted.
	 */
	private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_COARSE_LOCATION"};

	/**
	 * When false, sms and smsto links go to openExternalApp. When true, those links and any other
	 * scheme not matched earlier go through the system-handler branch of handleUrl. It starts
	 * false.
	 */
	private boolean useSystemHandler = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it so that a
	 * menu inflated in the middle of a load still shows the spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handler. While it is
	 * false, every origin is denied without asking.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Held while a runtime permission request or rationale dialog is outstanding, so the
	 * asynchronous result can still answer the WebView. Only onRequestPermissionsResult sets these
	 * back to null.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	public final void loadAds() {
		super.loadAds();
		// onCreate also adds this same content banner into contentAdLayout.
		AdManager.showBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html59979_activity_title);

	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected final boolean shouldShowAds() {
		// The ad decision is delegated to the shared activityHelper with the key "none".
		return activityHelper.isEnabled(this, "none");
	}

	private static ActivityHelper activityHelper = new ActivityHelper();

	MenuItem refreshMenuItem;
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Replaces the refresh item with a spinner action view, and onPageFinished sets it back to
	 * null. Before the menu is inflated this does nothing, which is why onCreateOptionsMenu checks
	 * pageLoading again.
	 */
	protected final void startRefreshing() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
	}

	WebView webView;

	/**
	 * Looks up a public no-argument WebView method by name and calls it on the view. A missing
	 * method or a failed call is swallowed, so the call has no effect on a platform that lacks the
	 * method.
	 */
	private void invokeWebViewMethod(String methodName) {
		Method m = null;
		if (webView != null) {
			try {
				m = WebView.class.getMethod(methodName);
				Method method = m;
				Object receiver = webView;
				method.invoke(receiver);
			} catch (NoSuchMethodException e) {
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
		setActivityTitle(R.string.Html59979_activity_title);

		// The sync manager has to exist before onResume calls startSync and onPageFinished calls
		// sync, since both go through getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppWebChromeClient());
		if (geolocationEnabled)
		webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, so a package "a.b" gives "/data/data/a.b/databases/".
		String databasePath = new StringBuilder("/data/data/").append(getPackageName()).append("/databases/")
				.toString();
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookies are set only on API 21 and above.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// A single zoomEnabled flag drives built-in zoom, zoom support, overview mode and the wide
		// viewport. The on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
										long contentLength) {

				// The download is first offered to any app that views this URL with this MIME
				// type. If no activity handles it, the bare URL goes to IntentHelper.openUrl
				// instead.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// Get Navigation string.
		Intent intent = getIntent();

		// Precedence is a non-empty navigation extra first, then saved state, then the default
		// resource URL. getStringExtra can return null when the extra is absent, which the next
		// check allows for.
		String nav = "";
		if (intent != null) {
			nav = intent.getStringExtra("com.mivorio.dev661033.app662325.NAVIGATION_PAGE");
		}

		// Load page, or restore state
		if (nav != null && !nav.equals("")) {
			String url = "file:///android_asset/Html59979" + nav;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html59979_webview_content));
		}

		AdManager.showBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);

		// Covers a page load that started before this menu existed, when startRefreshing had no
		// item to change.
		if (pageLoading) {
			startRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history. Only when there is no history does the key
		// reach the base class. onPageFinished clears history after about:blank, so Back never
		// returns to that page.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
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
					// currentUrl holds the last non-blank page that started, so refresh reloads
					// the real page even after an error has replaced it with about:blank. reload()
					// is used only when no page has started yet.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing, and clearing resumed stops
		// showConnectionError from opening its dialog while the activity is paused.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 1 with a parked callback and origin is handled here. Any other result goes to
		// the base class.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean permissionGranted = false;
			// An empty result array, as when the request is interrupted, counts as a denial.
			if (grantResults.length > 0) {
				// Granted only if every requested permission was granted
				permissionGranted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						permissionGranted = false;
						break;
					}
				}
			}

			// The final false tells the WebView not to keep this decision for the origin, so a
			// later prompt asks again.
			pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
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
		// Only the WebView's back/forward state is saved. onCreate restores it when no navigation
		// extra is given.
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

	/**
	 * The current URL shown in the web view. This is used to refresh the page.
	 */
	private String currentUrl;

	/**
	 * True if the app is in resumed state, false otherwise.
	 */
	private boolean resumed;

	private final class AppWebChromeClient
			extends WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
												  long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The new quota is twice the estimate whatever the current quota is, so a 5 MB
			// estimate gets 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin,
															 final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// The prompt is allowed at once only when both fine and coarse location are
				// already granted.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html59979.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Html59979.this,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Yeah, we have permission!
					callback.invoke(origin, true, false);
				} else {
					// The callback is parked before any request, so the asynchronous result or the
					// dialog buttons can answer it later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// A rationale dialog appears when the system advises explaining either
					// permission. OK then requests the permissions, while Cancel or dismissing the
					// dialog denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html59979.this,
							Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html59979.this,
							Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Explain to user, then request
						String locationPermissionRequest = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onAskPermission = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Ask
										ActivityCompat.requestPermissions(Html59979.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:

										// Nope
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									default:
										break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html59979.this)
								.setMessage(locationPermissionRequest)
								.setPositiveButton(android.R.string.ok, onAskPermission)
								.setNegativeButton(android.R.string.cancel, onAskPermission)
								.setOnCancelListener(onCancel)
								.create()
								.show();
					} else {
						// First time
						ActivityCompat.requestPermissions(Html59979.this, locationPermissions, 1);
					}
				}
			} else {
				// With geolocation off, every origin is denied without a prompt.
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Tracks page loading, shows connection errors and hands special links
	 * over to other apps.
	 */
	private final class AppWebViewClient
			extends WebViewClient {

		/**
		 * The last URL handed to another app or let through to the view. The about:blank branch of
		 * handleUrl replays it.
		 */
		String lastLoadedUrl = "";

		/** Constructor
		 *
		 */
		AppWebViewClient() {
			super();
		}

		/**
		 * Show connection error screen.
		 *
		 * @param url The URL that returned the error
		 */
		private void showConnectionError(WebView view, String url) {

			// Only an error on the main page, whose URL equals currentUrl, is handled. Failures on
			// other URLs are ignored. Loading about:blank hides the error page, and onPageFinished
			// then clears history.
			if (currentUrl != null && currentUrl.equals(url)) {
				// Clear.
				view.loadUrl("about:blank");
				// The dialog opens only while the activity is resumed and not finishing. Retry
				// reloads currentUrl.
				if (resumed && !isFinishing()) {

					// Display dialog.
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html59979.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * The URL is recorded before the launch so that a later about:blank load can replay it.
		 * Any exception shows errorMsg as a toast, unless it is 0, and the method returns false.
		 * The callers ignore this result.
		 */
		private boolean launchIntent(String action, Uri url, int errorMsg) {
			lastLoadedUrl = url.toString();

			try {
				Intent i = new Intent(action, url);
				startActivity(i);
				return true;
			} catch (Exception e) {
				if (errorMsg != 0) {
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Returns true when the link was consumed and the WebView must not load it, and false to
		 * let the view load it. Checks run in order and the first match wins, so app links are
		 * tested before any scheme.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String result = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html59979.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT)
							.show();
				}
				lastLoadedUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Only the phone number is taken from the link and prepared, then opened in the
				// dialer with ACTION_DIAL.
				Uri transformed = IntentFactory.prepareUri(UriUtils.getPhoneNumber(uri), 5432);
				launchIntent(Intent.ACTION_DIAL, transformed, R.string.dialer_not_available);
				return true;
			} else if (!useSystemHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri transformed = IntentFactory.prepareUri(uri, 5432);
				openExternalApp(transformed, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri transformed = IntentFactory.prepareUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, transformed, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri transformed = IntentFactory.prepareUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, transformed, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri transformed = IntentFactory.prepareUri(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, transformed, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri transformed = IntentFactory.prepareUri(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, transformed, R.string.no_app_found_to_open_url);
				return true;
			} else if (useSystemHandler) {
				Uri transformed = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastLoadedUrl = result;
						return false;
					}
					transformed = IntentFactory.toExternalUri(uri);
					result = transformed.toString();
					try {
						IntentHelper.openUrl(view.getContext(), result);
					} catch (ActivityNotFoundException e1) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
								.show();
					}
					lastLoadedUrl = result;
					return true;
				} catch (Exception e) {
					// If anything above throws, the toast names the most specific URL available:
					// the web URI, then the converted URI, then the raw one.
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))),
								Toast.LENGTH_SHORT)
								.show();
					} else if (transformed != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(transformed)),
								Toast.LENGTH_SHORT)
								.show();
						lastLoadedUrl = result;
						return true;
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
								Toast.LENGTH_SHORT)
								.show();
					}
					lastLoadedUrl = uri.toString();
				}
				return true;
			} else if ("file:///android_asset/webkit/".equals(result)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(result)) {
				boolean lastUriHandled = false;
				Uri u = Uri.parse(lastLoadedUrl);
				if (u != null) {
					String s = u.getScheme();
					if ("mivorio".equals(s)
							|| "tel".equals(s)
							|| "mailto".equals(s)
							|| "geo".equals(s)
							|| "market".equals(s)
							|| "vnd.youtube".equals(s)
							|| "sms".equals(s)
							|| "smsto".equals(s)) {
						lastUriHandled = true;
					}
				}
				if (lastUriHandled) {
					handleUrl(view, u);
					return true;
				} else {
					view.loadUrl(lastLoadedUrl);
					return true;
				}
			} else {
				// Any other URL is recorded and loaded in the view.
				lastLoadedUrl = result;
			}
			return false;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Stops the spinner and flushes cookies. Clearing history after about:blank keeps the
			// Back key from landing on the blank page used to hide an error.
			pageLoading = false;

			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
			}
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is never recorded, so refresh and Retry reload the real page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			startRefreshing();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@Override
		@TargetApi(24)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// The newer error callback forwards to the legacy one with the request URL as the
			// failing URL, so both paths end in showConnectionError, which reads only the view and
			// the URL.
			onReceivedError(view, error.getErrorCode(), "description", request.getUrl().toString());
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(24)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// This API 24 overload and the older String overload both route through handleUrl.
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and then consumed by returning true, so nothing
			// loads.
			if (url == null || url.equals("")) {
				lastLoadedUrl = url;
			} else {
				Uri u = Uri.parse(url);
				return handleUrl(view, u);
			}
			return true;
		}

		/**
		 * The intent is built by IntentHelper from the URI and scheme name. The URI is recorded
		 * first, and any launch failure gives a generic toast and returns false.
		 */
		private boolean openExternalApp(Uri uri, String schemaName) {
			lastLoadedUrl = uri.toString();
			try {
				Intent i = IntentHelper.createIntent(uri, schemaName);
				startActivity(i);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}
}
