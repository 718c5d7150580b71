/*
 * Hosts a WebView that shows bundled HTML pages from the app's assets or a start page taken from
 * resources, and decides how links, load errors, geolocation prompts and downloads are handled.
 * HtmlWebClient decides for each URL whether the WebView loads it or another app opens it. It
 * records lastUrl so that a later about:blank navigation can be redirected to what was really
 * being opened. HtmlChromeClient and onRequestPermissionsResult share locationCallback and
 * locationOrigin: the prompt stores them when runtime permission is missing, and the result
 * handler answers and clears them. Page-load callbacks toggle pageLoading and the refresh item's
 * progress view, and onPause/onResume set resumed, which decides whether the connection-error
 * dialog may appear.
 */
package com.mivorio.dev661033.app662325;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.lang.reflect.Method;

public class Html59935 extends MivorioActivity {
	/**
	 * Request code that onRequestPermissionsResult matches to recognise the location request made
	 * from the geolocation prompt.
	 */
	private static final int REQUEST_CODE_PERMISSIONS_LOCATION = 1;
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Static, so one helper serves every instance; it is only consulted by shouldShowAds.
	 */
	private static ActivityHelper adHelper = new ActivityHelper();

	WebView webView;
    MenuItem refreshItem;
	int pendingState = -1;
	/**
	 * URL of the last page whose load started, never about:blank; it is the target for Retry and
	 * Refresh and is compared with failing URLs so that only errors on that page show the dialog.
	 */
	private String pageUrl;
	/**
	 * True between onResume and onPause; the connection-error dialog is shown only while it is
	 * set.
	 */
	private boolean resumed;
	private int pendingIndex = -1;
	/**
	 * When true, handleUrl lets web URIs load in place and opens other non-special links in
	 * outside apps, and sms/smsto links skip their dedicated branch and take that route too.
	 */
	private boolean externalLinks = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built during a load still shows the progress view.
	 */
	private boolean pageLoading = false;
	/**
	 * Only assigned here, so onCreate leaves WebView geolocation off and the prompt handler takes
	 * its refusal branch.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Pending geolocation answer, kept with locationOrigin while a rationale dialog or runtime
	 * permission request is open.
	 */
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;

	private final class HtmlChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Double the estimated database size.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Answers at once when geolocation is off or both location permissions are already
			// granted; otherwise it parks the callback and asks the user.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html59935.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html59935.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored so the dialog buttons or onRequestPermissionsResult can answer the
					// page later.
					locationCallback = callback;
					locationOrigin = origin;

					// A rationale dialog is shown first if Android reports that either permission
					// was declined before; OK leads to the system request and Cancel denies.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html59935.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html59935.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						new AlertDialog.Builder(Html59935.this)
							.setMessage(getString(R.string.location_permission_request))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Html59935.this, locationPermissions, REQUEST_CODE_PERMISSIONS_LOCATION);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											locationCallback.invoke(locationOrigin, false, false);
											break;
									}
								}
							})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Html59935.this, locationPermissions, REQUEST_CODE_PERMISSIONS_LOCATION);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											locationCallback.invoke(locationOrigin, false, false);
											break;
									}
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// Dismissing the dialog with Back or an outside tap also
									// denies, so the page still gets an answer.
									locationCallback.invoke(locationOrigin, false, false);
								}
							})
							.create().show();
					} else {
						// No rationale is needed, so the request goes straight to the system and
						// the answer arrives in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Html59935.this, locationPermissions, REQUEST_CODE_PERMISSIONS_LOCATION);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class HtmlWebClient extends WebViewClient {
		/**
		 * Last URL routed through this client, starting empty; an about:blank navigation is
		 * replaced by it.
		 */
		String lastUrl = "";
		
		/**
		 * Returns true only if an activity started; on any exception it shows a toast and returns
		 * false. lastUrl is updated before the attempt, so a failed launch still becomes the
		 * redirect target.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Same pattern as launchUriIntent but with a plain action Intent; an errorMessage of 0
		 * suppresses the toast.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, @StringRes int errorMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		/**
		 * Returns true when the URL is consumed here, so the WebView must not load it, and false
		 * when the WebView should load it. App links are checked first, then fixed schemes, then
		 * the externalLinks mode.
		 */
		private boolean handleUrl(WebView webView, Uri uri) {
			String scheme = uri.getScheme();
			String stringUri = uri.toString();
			boolean showError = false;

			// App links are always consumed, even when opening fails, in which case only a toast
			// is shown.
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html59935.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else {
				// Each special scheme returns true whatever the launch result, so the WebView
				// never tries to load tel, mailto, geo, market or vnd.youtube itself.
				if ("tel".equals(scheme)) {
					launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
					return true;
				} else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
					launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
					return true;
				} else if ("mailto".equals(scheme)) {
					launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
					return true;
				} else if ("geo".equals(scheme)) {
					launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
					return true;
				} else if ("market".equals(scheme)) {
					launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
					return true;
				} else if ("vnd.youtube".equals(scheme)) {
					launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
					return true;
				} else {
					// In external mode, web URIs are recorded and loaded in place, and anything
					// else is converted and handed to another app.
					if (externalLinks) {
						Uri convertedUri = null;
						try {
							if (UriUtils.isWebUri(uri)) {
								lastUrl = stringUri;
								return false;
							}

							convertedUri = IntentFactory.toExternalUri(uri);
							stringUri = convertedUri.toString();
							try {
								IntentHelper.openUrl(webView.getContext(), stringUri);
							} catch (android.content.ActivityNotFoundException ex) {
								Toast.makeText(getApplicationContext(), com.mivorio.dev661033.app662325.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
							}
							lastUrl = stringUri;
							return true;
						} catch (Exception e) {
							if (UriUtils.isWebUri(uri)) {
								Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
							} else if (convertedUri != null) {
								Toast.makeText(getApplicationContext(), getString(com.mivorio.dev661033.app662325.R.string.failed_to_open_url, UriUtils.getDisplayUrl(convertedUri)), Toast.LENGTH_SHORT).show();
								lastUrl = stringUri;
								return true;
							} else {
								Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
							}
							lastUrl = stringUri;
							return true;
						}
					} else {
						// The asset webkit directory is let through to the WebView without
						// touching lastUrl.
						if ("file:///android_asset/webkit/".equals(stringUri)) {
							return false;
						}
						
						// Example: if lastUrl is "tel:123", the scheme matches the list and
						// handleUrl dispatches it again to the dialer; if lastUrl is an https
						// page, the WebView loads that page instead of the blank one.
						if ("about:blank".equalsIgnoreCase(stringUri)) {
							// Re-dispatch the last URL if it used one of the schemes handled above, otherwise reload it
							uri = Uri.parse(lastUrl);
							if (uri != null) {
								scheme = uri.getScheme();
								showError = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) ||
									"geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) ||
									"sms".equals(scheme) || "smsto".equals(scheme);
							}
							if (showError) {
								handleUrl(webView, uri);
								return true;
							}
							webView.loadUrl(lastUrl);
							return true;
						}
						// Any other URL in internal mode is recorded and loaded by the WebView
						// itself.
						lastUrl = stringUri;
						return false;
					}
				}
			}
		}

		/**
		 * Acts only when the failing URL equals pageUrl, so errors for other URLs are ignored. It
		 * blanks the view and shows the dialog only while the activity is resumed and not
		 * finishing, so no dialog opens over an activity that is not in the foreground.
		 */
		private void showConnectionError(final WebView webView, final String webViewUrl) {
			if (pageUrl != null && pageUrl.equals(webViewUrl)) {
				webView.loadUrl("about:blank");
				if (resumed && !Html59935.this.isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Html59935.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (pageUrl != null) {
								// pageUrl still names the failed page because onPageStarted skips
								// about:blank, so Retry reloads it.
								webView.loadUrl(pageUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					Dialog errorDialog = builder.create();
					errorDialog.show();
				}
			}
		}

		@Override
		public void onLoadResource(WebView webView2, String url) { }

		@Override
		public void onPageFinished(WebView view, String url) {
			// Restores the refresh item's normal look and flushes cookies to storage once a page
			// completes.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history when the blank error page finishes means Back in onKeyDown has
			// nothing to step through and leaves the activity.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so pageUrl keeps the real page for Retry and Refresh.
			if (!url.equals("about:blank")) {
				pageUrl = url;
			}
			pageLoading = true;
			updateRefreshItem();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView webView2, String url) {
			return super.shouldInterceptRequest(webView2, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading anything.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			}
			lastUrl = url;
			return true;
		}
	}

	/**
	 * Used by onPause and onResume with "onPause" and "onResume"; getMethod finds only public
	 * no-argument methods, so any other name has no effect.
	 */
	private void callWebViewMethod(String name) {
		// Calls the named WebView method through reflection, ignoring any failure
		if (webView != null) {
			final Class webView2Class = WebView.class;
			Method method;
			try {
				method = webView2Class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// no such a method we ignore it
			} catch (IllegalAccessException e) {
				// illegal access exception we ignore it
			} catch (InvocationTargetException e) {
				// invocation target exception we ignore it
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
	protected final String getActivityTitle() {
		return getString(R.string.Html59935_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Places the content banner in contentAdLayout after the base ad setup; onCreate places the
	 * same banner directly.
	 */
	@Override
	public final void loadAds() {
		super.loadAds();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}
	
	/**
	 * Replaces the refresh icon with a progress view; onPageFinished sets the action view back to
	 * null. Before the menu exists this does nothing, and onCreateOptionsMenu applies it then.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
		}
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html59935_activity_title);
		
		// The cookie sync manager must exist before onPageFinished, onPause and onResume call
		// getInstance.
		CookieSyncManager.createInstance(this);
		
        webView = ((WebView) findViewById(R.id.webView1));
		// Both clients are attached before any URL loads, so the first navigation already passes
		// through them.
		webView.setWebChromeClient(new HtmlChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
        webView.setWebViewClient(new HtmlWebClient());
        webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// All zoom and viewport settings follow zoomEnabled, while the on-screen zoom buttons stay
		// hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

    	// Downloads are offered to an app that can view the MIME type; if none exists the URL goes
    	// to IntentHelper.openUrl.
    	webView.setDownloadListener(new DownloadListener() {
    		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// No open with app, so just launch in browser
					IntentHelper.openUrl(webView.getContext(), url);
				}
            }
        }); 

		String url = "";
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.mivorio.dev661033.app662325.NAVIGATION_PAGE");
		}
		if (url != null && !url.equals("")) {
			url = "file:///android_asset/Html59935" + url;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html59935_webview_content));
		}

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The item is kept so page callbacks can swap its action view; if a load began before the
		// menu existed, the progress view is applied now.
		refreshItem = menu.findItem(R.id.refresh);

		if (pageLoading) {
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
    	// Back steps through WebView history first, and only an empty history lets the activity
    	// handle it.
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
				// Loading pageUrl instead of reloading returns from the blank error page to the
				// page that failed; reload is used only when no page has started.
				if (pageUrl != null) {
					webView.loadUrl(pageUrl);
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
		// Pauses the WebView and cookie syncing, and clearing resumed stops error dialogs until
		// onResume.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Answers only a pending prompt. Access counts as granted only if every result is granted,
		// so an empty array, as from an interrupted request, denies. Both fields are then cleared
		// for the next prompt.
		if (requestCode == REQUEST_CODE_PERMISSIONS_LOCATION && locationCallback != null && locationOrigin != null) {
			boolean granted = false;
			if (grantResults.length > 0) {
				granted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			locationCallback.invoke(locationOrigin, granted, false);
			locationCallback = null;
			locationOrigin = null;
			return;
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume(); 
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
		// Saves the WebView's back/forward state so onCreate can restore it when no navigation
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
}
