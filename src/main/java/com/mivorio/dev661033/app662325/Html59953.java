/*
 * Hosts a full-screen WebView that shows either a bundled asset page, a restored session, or a
 * start URL from resources, and sends non-web links to other apps. HtmlWebViewClient decides
 * through handleUrl whether each navigation stays in the WebView or becomes an Intent, and it
 * records the last handled URL in lastUrl so an about:blank load can be redirected back.
 * HtmlChromeClient answers database quota and geolocation prompts. A pending geolocation prompt is
 * parked in geoCallback and geoOrigin until onRequestPermissionsResult answers it. The currentUrl,
 * pageLoading and resumed fields are shared by the lifecycle methods, the refresh menu item and
 * the offline dialog.
 */
package com.mivorio.dev661033.app662325;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Html59953 extends MivorioActivity
{
	/**
	 * Requested together under request code 1, the same code that onRequestPermissionsResult
	 * matches to answer a pending geolocation prompt.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	private static ActivityHelper activityHelper = new ActivityHelper();

	WebView webView;

	MenuItem refreshItem;

	/**
	 * Main-frame URL of the last page started, excluding about:blank. Refresh and the offline
	 * dialog's Retry reload it, so the blank page loaded after an error does not replace it.
	 */
	private String currentUrl;
	/**
	 * Set true in onResume and false in onPause; the offline dialog is shown only while this is
	 * true.
	 */
	private boolean resumed;

	int retryCount = -1;

	private int pendingFlag = -1;
	private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
	 * can still show the refresh spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and every page prompt is denied at once
	 * without asking for permissions.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's geolocation prompt while a runtime permission request or rationale
	 * dialog is open; it is cleared once the permission result has answered it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it. Any reflection failure is
	 * swallowed, so a method missing on this platform level becomes a no-op, and a null webView is
	 * skipped.
	 */
	private void callWebViewMethod(String name)
	{
		if (webView != null)
		{
			try
			{
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e)
			{
				// Do nothing
			} catch (IllegalAccessException e)
			{
				// Do nothing
			} catch (InvocationTargetException e)
			{
				// Do nothing
			}
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources()
				.getStringArray(com.mivorio.dev661033.app662325.R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(com.mivorio.dev661033.app662325.R.string.Html59953_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Ad display follows whatever activityHelper reports for the key "none" on this activity.
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(com.mivorio.dev661033.app662325.R.layout.webview_main);
	}

	@Override
	public final void loadAds()
	{
		super.loadAds();
		AdManager.showBanner(this,
				(LinearLayout)findViewById(com.mivorio.dev661033.app662325.R.id.contentAdLayout),
				AdConfig.AdPlacement.CONTENT);
	}

	protected final void updateRefreshItem()
	{
		if (refreshItem != null)
		{
			// Replaces the refresh icon with the loading action view; onPageFinished removes it
			// again by setting the action view to null.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setActivityTitle(com.mivorio.dev661033.app662325.R.string.Html59953_activity_title);

		// Has to run before any CookieSyncManager.getInstance call in onPause, onResume or
		// onPageFinished, because the singleton only exists after createInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(com.mivorio.dev661033.app662325.R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are stored under the app's private databases directory, built from its
		// package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and per-WebView third-party cookie control were added in Lollipop, so
		// older versions skip both calls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// All zoom-related settings follow zoomEnabled. The on-screen zoom buttons stay hidden, so
		// pinch zoom works without the overlay.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener()
		{
			// Downloads are handed to any app that can view the URL with its MIME type. If none
			// exists, IntentHelper.openUrl is given the bare URL instead.
			public final void onDownloadStart(String url, String userAgent,
					String contentDisposition,
					String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException ex)
				{
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// The start page is chosen in this order: the NAVIGATION_PAGE extra, then saved WebView
		// state, then the resource URL. getStringExtra may return null, which the check below
		// handles.
		String subPage = "";
		Intent intent = getIntent();
		if (intent != null)
			subPage = intent.getStringExtra("com.mivorio.dev661033.app662325.NAVIGATION_PAGE");

		if (subPage != null && !subPage.equals(""))
		{
			String url = "file:///android_asset/Html59953";
			url += subPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(com.mivorio.dev661033.app662325.R.string.Html59953_webview_content));

		AdManager.showBanner(this,
				(LinearLayout)findViewById(com.mivorio.dev661033.app662325.R.id.contentAdLayout),
				AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev661033.app662325.R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(com.mivorio.dev661033.app662325.R.id.refresh);
		// A load may have started before the menu existed, so the spinner is applied here as well
		// as in onPageStarted.
		if (pageLoading)
			updateRefreshItem();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView's history and only falls through to the activity when there
		// is nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case com.mivorio.dev661033.app662325.R.id.refresh:
			if (webView != null)
			{
				// currentUrl is preferred over reload() because after an error the WebView holds
				// about:blank, and reload would only reload that blank page.
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Location is allowed only if every grant result is PERMISSION_GRANTED. An empty result
		// array, as when the request is interrupted, counts as a denial.
		boolean allowed = true;

		switch (requestCode)
		{
		case 1:
			if (geoCallback != null && geoOrigin != null)
			{
				if (grantResults.length > 0)
				{
					for (int result : grantResults)
					{
						if (result != PackageManager.PERMISSION_GRANTED)
						{
							allowed = false;
							break;
						}
					}
				} else
					allowed = false;

				// The last argument, false, stops the WebView from remembering the decision, so
				// the page will prompt again on a later request. Clearing the fields afterwards
				// makes a later result with code 1 fall through to super.
				geoCallback.invoke(geoOrigin, allowed, false);
				geoCallback = null;
				geoOrigin = null;
				return;
			}
			break;
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves WebView history so that onCreate can call restoreState when no navigation extra is
		// given.
		webView.saveState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	private final class HtmlChromeClient extends WebChromeClient
	{

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater)
		{
			// Always grants twice the size the page asks for; for example, a 5 MB estimate raises
			// the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin,
				GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// Both the fine and the coarse permission must already be held for the origin to
				// be allowed immediately.
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html59953.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
						(android.support.v4.content.ContextCompat.checkSelfPermission(Html59953.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
				{
					callback.invoke(origin, true, false);
				} else
				{
					// Stashed before any request so that the dialog listeners and
					// onRequestPermissionsResult can answer the same prompt later.
					geoCallback = callback;
					geoOrigin = origin;

					// When Android reports that a rationale should be shown, a dialog explains the
					// request first. Otherwise the system permission request is made directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html59953.this,
							Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html59953.this,
									Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String msg = getString(com.mivorio.dev661033.app662325.R.string.location_permission_request);

						DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
						{
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								// OK moves on to the real permission request, and the result
								// arrives in onRequestPermissionsResult with code 1.
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html59953.this,
											locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel, and dismissing the dialog in the cancel listener
									// below, deny the origin without remembering the choice.
									geoCallback.invoke(geoOrigin, false, false);
									break;
								default:
									break;
								}
							}
						};
						DialogInterface.OnCancelListener c = new DialogInterface.OnCancelListener()
						{
							public final void onCancel(DialogInterface dialog)
							{
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html59953.this)
								.setMessage(msg)
								.setPositiveButton(android.R.string.ok, l)
								.setNegativeButton(android.R.string.cancel, l)
								.setOnCancelListener(c);
						builder.create().show();
					} else
					{
						ActivityCompat.requestPermissions(Html59953.this, locationPermissions, 1);
					}
				}
			} else
				callback.invoke(origin, false, false);
		}
	}

	private final class HtmlWebViewClient extends WebViewClient
	{
		/**
		 * URL of the last navigation this client handled or let through. A later about:blank
		 * navigation uses it to return to that page or re-dispatch that link.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

			// Flushes cookies set by the finished page to storage.
			CookieSyncManager.getInstance().sync();

			// Clears the back stack once a blank page has loaded, which happens after a load
			// error, so Back does not lead back into the failed page.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is skipped so the error flow's blank page never overwrites the URL that
			// Retry and Refresh need.
			if (!url.equals("about:blank"))
				currentUrl = url;
			pageLoading = true;
			updateRefreshItem();
		}

		private void showOfflineDialog(final WebView view, final String url)
		{
			// Only a failure of the page currently loading triggers the dialog. For example, a
			// failing image at a different URL than currentUrl is ignored.
			if (currentUrl == null || !currentUrl.equals(url))
				return;

			// Swaps the browser's error page for a blank one while currentUrl keeps the failed
			// address for Retry.
			view.loadUrl("about:blank");

			// The dialog is skipped while the activity is paused or finishing, but the blank page
			// stays loaded.
			if (resumed && !isFinishing())
			{

				DialogInterface.OnClickListener retry = new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int which)
					{
						if (currentUrl != null)
							view.loadUrl(currentUrl);
					}
				};

				DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				};

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html59953.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", retry);
				builder.setNegativeButton("Cancel", cancel);
				builder.create().show();
			}
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl)
		{
			showOfflineDialog(view, failingUrl);
		}

		@Override
		@TargetApi(24)
		public final void onReceivedError(WebView view, WebResourceRequest request,
				WebResourceError error)
		{
			error.getErrorCode();
			showOfflineDialog(view, request.getUrl().toString());
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(24)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// The API 24 overload routes the request's URI through the same handleUrl logic as the
			// string overload.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// An empty or null URL is consumed without loading and is recorded as lastUrl.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			} else
			{
				return handleUrl(view, Uri.parse(url));
			}
		}

		/**
		 * Records the URL and starts an Intent with the given action. Returns false if starting
		 * fails, after showing a toast unless fallbackMessageId is 0.
		 */
		private boolean launchIntentWithFallback(String action, Uri url, int fallbackMessageId)
		{
			lastUrl = url.toString();

			try
			{
				Intent i = new Intent(action, url);
				startActivity(i);
				return true;
			} catch (Exception e)
			{
				if (fallbackMessageId != 0)
					Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT)
							.show();
			}
			return false;
		}

		/**
		 * Like launchIntentWithFallback, but IntentHelper builds the Intent from the URI and
		 * scheme, and failures always show the same toast.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme)
		{
			lastUrl = uri.toString();

			try
			{
				Intent intent = IntentHelper.createIntent(uri, scheme);

				startActivity(intent);

				return true;
			} catch (Exception e)
			{
				Toast.makeText(getApplicationContext(),
						com.mivorio.dev661033.app662325.R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * Returns true when the WebView must not load the URI itself and false to let it load.
		 * Checks run in order: app links, then tel, sms/smsto, mailto, geo, market and
		 * vnd.youtube, then the openExternally branch, then the asset and blank-page cases. The
		 * results of the launch helpers are ignored, so these branches return true even when no
		 * app opened the link.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			if (UriUtils.isAppLink(uri))
			{
				// Links handled by the app itself
				if (!IntentHelper.openAppLink(Html59953.this, uri))
				{
					// Display failed message
					Toast.makeText(
							getApplicationContext(),
							getString(
									com.mivorio.dev661033.app662325.R.string.failed_to_open_url,
									UriUtils.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
				}

				// Remember the last requested URL
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme))
			{
				// Phone links open the dialer with the number pre-filled rather than placing a
				// call.
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.getPhoneNumber(uri), 5432),
						com.mivorio.dev661033.app662325.R.string.dialer_not_available);
				return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				Uri it = IntentFactory.prepareUri(uri, 5432);
				launchExternalIntent(it, scheme);
				return true;
			} else if ("mailto".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
						com.mivorio.dev661033.app662325.R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
						com.mivorio.dev661033.app662325.R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432),
						com.mivorio.dev661033.app662325.R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383),
						com.mivorio.dev661033.app662325.R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally)
			{
				// With openExternally set, web URIs still load in the WebView. Any other URI is
				// converted and sent to a browser app, and failures become a toast that names the
				// most specific URI available.
				Uri externalUri = null;
				try
				{
					// Let the WebView load these URLs itself
					if (UriUtils.isWebUri(uri))
					{
						lastUrl = uriString;
						return false;
					}
					externalUri = IntentFactory.toExternalUri(uri);
					uriString = externalUri.toString();
					try
					{
						// Try opening in browser app
						IntentHelper.openUrl(view.getContext(), uriString);
					} catch (android.content.ActivityNotFoundException ex)
					{
						Toast.makeText(getApplicationContext(),
								com.mivorio.dev661033.app662325.R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}

					lastUrl = uriString;
					return true;
				} catch (Exception e)
				{
					if (UriUtils.isWebUri(uri))
						Toast.makeText(
								getApplicationContext(),
								getString(
										com.mivorio.dev661033.app662325.R.string.failed_to_open_url,
										UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))),
								Toast.LENGTH_SHORT).show();
					else if (externalUri != null)
						Toast.makeText(
								getApplicationContext(),
								getString(
										com.mivorio.dev661033.app662325.R.string.failed_to_open_url,
										UriUtils.getDisplayUrl(externalUri)),
								Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(
								getApplicationContext(),
								getString(
										com.mivorio.dev661033.app662325.R.string.failed_to_open_url,
										UriUtils.getDisplayUrl(uri)),
								Toast.LENGTH_SHORT).show();

					lastUrl = uriString;
					return true;
				}
			}

			// The bundled webkit asset folder URL loads directly and does not touch lastUrl.
			if ("file:///android_asset/webkit/".equals(uriString))
			{
				// No treatment required
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriString))
			{
				// Handle a blank page
				boolean lastUrlNotWebPage = false;
				// A blank-page navigation is redirected back to lastUrl. If lastUrl had one of the
				// listed app schemes, such as "tel:123", it is handed to handleUrl again instead
				// of being loaded into the WebView.
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					lastUrlNotWebPage = "mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme);
				}
				// Don't load last URL if it was not a web page
				if (lastUrlNotWebPage)
				{
					handleUrl(view, lastUri);
					return true;
				}
				view.loadUrl(lastUrl);
				return true;
			} else
			{
				// Every other URL is remembered and left for the WebView to load normally.
				lastUrl = uriString;
				return false;
			}
		}
	}
}
