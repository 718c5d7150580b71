/*
 * Hosts a WebView that shows bundled HTML pages or a start URL from resources, and sends taps on
 * special links such as phone, mail, map, store and SMS links to other apps instead of loading
 * them in place. onCreate configures the WebView and attaches a ChromeClient for geolocation
 * prompts and storage quota, a PageViewClient that decides per URL whether the WebView loads it,
 * and a download listener that hands files to a viewer app. The page client and the activity share
 * currentUrl, loading and resumed: page start and finish events write them, while the refresh
 * menu, the error dialog and the refresh action view read them. A geolocation request that needs a
 * runtime permission parks its callback and origin in pendingLocationCallback and
 * pendingLocationOrigin until onRequestPermissionsResult answers it under request code 1.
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

public class Html59993 extends MivorioActivity
{
	/**
	 * Assigned in onCreate. onKeyDown and onSaveInstanceState dereference it directly, so they
	 * rely on onCreate having run.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, which is why startRefreshAnimation and onPageFinished
	 * check it before use.
	 */
	MenuItem refreshItem;
	/**
	 * URL of the most recent page load that was not about:blank. Retry and refresh reload it, and
	 * showErrorDialog compares failing URLs against it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause. The error dialog is shown only while it is true.
	 */
	private boolean resumed;
	int lastErrorCode = -1;

	/**
	 * Requested together under request code 1, which onRequestPermissionsResult treats as the
	 * geolocation answer.
	 */
	private static String[] locationPermissions =
			{
					Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
			};
	private int pendingRequestCode = -1;

	private static ActivityHelper appHelper = new ActivityHelper();

	/**
	 * Compares two different literals, so the value is false: sms and smsto links go to
	 * launchIntentForUri, and the externalLinks branch of handleUrl is not taken.
	 */
	private boolean externalLinks = "true".equals("false");
	private boolean loading = false;
	/**
	 * Private and never reassigned in this class, so it stays false: onCreate skips
	 * setGeolocationEnabled and every geolocation prompt is denied at the final else of
	 * onGeolocationPermissionsShowPrompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * True here, so onCreate enables pinch zoom, wide viewport and overview mode together.
	 */
	private boolean zoomEnabled = "true".equals("true");
	/**
	 * Holds the WebView's geolocation request while the rationale dialog or the runtime permission
	 * request is outstanding. Both fields are cleared once onRequestPermissionsResult delivers the
	 * answer.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;


	/**
	 * Answers WebView geolocation prompts against the app's runtime location permissions and grows
	 * the quota of web databases when a page exceeds it.
	 */
	private final class ChromeClient extends WebChromeClient
	{
		/**
		 * Three outcomes. If the feature is off, the origin is denied. If both permissions are
		 * already held, it is allowed at once. Otherwise the callback is stored and permission is
		 * requested, either directly or after a rationale dialog, and the answer comes later
		 * through onRequestPermissionsResult.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				int locationCheck1 = ContextCompat.checkSelfPermission(Html59993.this, Manifest.permission.ACCESS_FINE_LOCATION);
				int locationCheck2 = ContextCompat.checkSelfPermission(Html59993.this, Manifest.permission.ACCESS_COARSE_LOCATION);

				// Fine and coarse must both be granted. If either one is missing, the pair is
				// requested again.
				if (locationCheck1 != PackageManager.PERMISSION_GRANTED || locationCheck2 != PackageManager.PERMISSION_GRANTED)
				{
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;
					// The rationale dialog appears when the system says to explain either
					// permission. OK requests them, while Cancel or dismissing the dialog denies
					// the stored origin immediately.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html59993.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html59993.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html59993.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html59993.this)
								.setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
					} else
					{
						ActivityCompat.requestPermissions(Html59993.this, locationPermissions, 1);
					}
				} else
				{
					// The last argument false means WebView does not retain the grant, so the next
					// request from the same origin prompts again.
					callback.invoke(origin, true, false);
				}
			} else
			{
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String dbName, long size, long currentQuota, long estimatedSize, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Doubles the current quota on each overflow, for example 5 MB becomes 10 MB. A
			// current quota of zero stays zero.
			quotaUpdater.updateQuota(currentQuota * 2);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only request code 1 with a stored callback is handled here. Every other result goes to
		// the superclass.
		if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null)
		{
			// Granted only when there are results and every one of them is granted
			boolean granted = grantResults.length > 0;
			for (int grantResult : grantResults)
			{
				if (grantResult != PackageManager.PERMISSION_GRANTED)
				{
					granted = false;
					break;
				}
			}
			// The result is not retained. Clearing both fields keeps a later result from invoking
			// the same callback twice.
			pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		} else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Resumes the WebView together with the activity. onPause pauses it in mirror order.
		invokeWebViewMethod("onResume");
		// Cookie syncing runs only while the activity is in the foreground. onPause stops it.
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView. Reflection
	 * failures are swallowed, so a method that cannot be found or called makes this a no-op, as
	 * does a null webView.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		// The class list comes from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Html59993_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return appHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}



	@Override
	public final void loadAds()
	{
		super.loadAds();
		// Places the content banner in contentAdLayout, which comes from the webview_main layout
		// set by setContentLayout.
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Swaps the refresh item's icon for the refresh_action_view layout. onPageFinished restores it
	 * by setting the action view back to null.
	 */
	protected final void startRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
	}
	
	
	@Override
	public void onBackPressed()
	{


            super.onBackPressed();

	}


	
	@Override
	public void onCreate(android.os.Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html59993_activity_title);
		// Must come before onResume and onPause call CookieSyncManager.getInstance, which requires
		// createInstance to have run first.
		CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        // PageViewClient decides which navigations stay in the WebView and which are passed to
        // other apps.
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        //noinspection deprecation
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie settings exist only from API 21, so older
        // versions skip both calls.
        if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
        if (Build.VERSION.SDK_INT > 7)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // With zoomEnabled true, pinch zoom works while the on-screen zoom buttons stay hidden,
        // and pages are laid out on a wide viewport zoomed out to fit.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are not saved by the WebView. They are offered to any app that can view the
		// URL with its MIME type, and IntentHelper.openUrl is the fallback when no such app
		// exists.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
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
		Intent intent = getIntent();
		if (intent != null)
		{
			navigationPage = intent.getStringExtra("com.mivorio.dev661033.app662325.NAVIGATION_PAGE");
		}
		if (navigationPage != null && !navigationPage.equals(""))
		{
			String pageUrl = "file:///android_asset/Html59993" + navigationPage;
			webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		} else
		{
            webView.loadUrl(getString(R.string.Html59993_webview_content));
        }

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	private final class PageViewClient extends WebViewClient {
		/**
		 * The last URL handled or handed off. A later navigation to about:blank replays or reloads
		 * it.
		 */
		String lastUrl = "";

        /** Shows an alert which allows retrying the last load attempt. */
        private void showErrorDialog(final WebView view, String failingUrl) {
			// Only a failure of the current main page reacts, so failing resources with other URLs
			// are ignored. The page is swapped for about:blank, and onPageStarted keeps currentUrl
			// unchanged for that load, so Retry still targets the failed URL.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Html59993.this);
					dialog.setTitle("No Internet connection");
					dialog.setMessage("Please check your connection and try again.");
					dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					dialog.create().show();
				}
			}
		}

        /**
         * Newer request-based variant. Both overloads funnel into handleUrl.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
            final Uri uri = request.getUrl();
            return handleUrl(view, uri);
		}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and blocked by returning true.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }

        /**
         * Returning true keeps the WebView from loading the URI, and false lets it load. Checks
         * run in a fixed order: app links, tel, sms or smsto, mailto, geo, market, vnd.youtube,
         * the externalLinks branch, the webkit asset URL, about:blank, and finally anything else,
         * which loads in place.
         */
        private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
            String url = uri.toString();

            if(UriUtils.isAppLink(uri))
			{
                // A failed app link only shows a toast with its display URL. It still counts as
                // handled.
                if (!IntentHelper.openAppLink(Html59993.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
			} else if ("tel".equals(scheme))
			{
				Uri phoneNumber = UriUtils.getPhoneNumber(uri);
				// ACTION_DIAL opens the dialer with the number filled in, leaving the call to the
				// user.
				startActivityForUrl(Intent.ACTION_DIAL, IntentFactory.prepareUri(phoneNumber, 5432), R.string.dialer_not_available);
				return true;
            } else if(!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				Uri smsUri = IntentFactory.prepareUri(uri, 5432);
				launchIntentForUri(smsUri, scheme);
				return true;
			}
			else if("mailto".equals(scheme))
			{
				Uri emailUri = IntentFactory.prepareUri(uri, 5418);
				startActivityForUrl(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
				return true;
			} else if("geo".equals(scheme))
			{
				startActivityForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if("market".equals(scheme))
			{
				startActivityForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if("vnd.youtube".equals(scheme))
			{
				startActivityForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if(externalLinks)
			{
				// Web URIs stay in the WebView. Other URIs are converted with
				// IntentFactory.toExternalUri and opened outside, and any exception during that
				// falls through to the toasts below.
				String websiteUrl = null;
                Uri websiteUri = null;
				try
				{

					if (UriUtils.isWebUri(uri))
                    {
                        lastUrl = url;
                        return false;
                    }
                    websiteUri = IntentFactory.toExternalUri(uri);
                    websiteUrl = websiteUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), websiteUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = websiteUrl;
                    return true;
				} catch (Exception e)
				{
				}

				if (UriUtils.isWebUri(uri)){
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				} else {
					// A non-null websiteUri means the conversion succeeded but opening it threw,
					// so the converted URI is reported and recorded.
					if (websiteUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(websiteUri)), Toast.LENGTH_SHORT).show();
						lastUrl = websiteUrl;
						return true;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
				}
				lastUrl = url;
				return true;
			} else if("file:///android_asset/webkit/".equals(url))
			{
				return false;
			} else if ("about:blank".equalsIgnoreCase(url))
			{
				// Replays the last URL. If its scheme is one handled by an intent, such as lastUrl
				// "mailto:x", it goes through handleUrl again. Otherwise the WebView loads lastUrl
				// itself.
				Uri lastUri = Uri.parse(lastUrl);
				boolean handleLastUri = false;
				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					handleLastUri = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (handleLastUri)
				{
					handleUrl(view, lastUri);
					return true;
				} else
				{
                    view.loadUrl(lastUrl);
                    return true;
				}
			}
			else
			{
				lastUrl = url;
				return false;
			}
		}

		private boolean startActivityForUrl(String action, Uri uri, int errorMessageResource)
		{
			// lastUrl is recorded before the attempt, so an about:blank replay finds it even when
			// no app could open it.
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				// A resource id of zero suppresses the toast on failure.
				if (errorMessageResource != 0)
					Toast.makeText(getApplicationContext(), errorMessageResource, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean launchIntentForUri(Uri smsUri, String scheme) {
			// Same record-then-try pattern as startActivityForUrl, but the intent comes from
			// IntentHelper.createIntent for the SMS scheme.
			lastUrl = smsUri.toString();
			try
			{
				Intent intent = IntentHelper.createIntent(smsUri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			// Excluding about:blank keeps the error placeholder from replacing the page that Retry
			// and refresh reload.
			if(!url.equals("about:blank"))
				currentUrl = url;

			loading = true;
			// onCreateOptionsMenu also reads loading, so a menu created mid-load still starts the
			// refresh view.
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			// Flushes cookies to storage once each page finishes.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Clears the history when the error placeholder finishes, so canGoBack is false
				// afterwards and Back does not return to the failed page.
				view.clearHistory();
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}

		@Override
        @SuppressWarnings("unused")
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error callbacks route to showErrorDialog. The request-based one also fires for
			// subresources, which showErrorDialog filters out by comparing against currentUrl.
			showErrorDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			showErrorDialog(view, request.getUrl().toString());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Back walks the WebView history first. Only when it is empty does the key reach
			// super, which leads to the activity's normal back handling.
			if (webView.canGoBack())
			{
				webView.goBack();
				return true;
			}
			// Else, break and pass on to the default back handling.
		}

		return super.onKeyDown(keyCode, event);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The menu can be created after a load has begun, so the loading flag is checked to start
		// the refresh view at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
        {
        case R.id.refresh:
            if (webView != null)
            {
		        // Reloads currentUrl rather than calling reload(), because after an error the
		        // WebView shows about:blank. reload() runs only when no real page has started yet.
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
	protected void onDestroy()
	{
		super.onDestroy();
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
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
        // Saves the WebView's back and forward state. onCreate restores it only when no
        // NAVIGATION_PAGE extra is given.
        webView.saveState(outState);
	}

}
