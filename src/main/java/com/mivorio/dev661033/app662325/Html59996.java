/*
 * Hosts a WebView screen that shows a page named in the launching intent, saved WebView state or a
 * default URL from resources, and decides for each link whether the WebView loads it or another
 * app opens it. WebPageClient sends every navigation through handleUrl. It records lastUrl so that
 * a failed load, once replaced by about:blank, can be tried again, and it keeps currentUrl and the
 * loading flag that the refresh item and the error dialog read. ChromeEventClient answers
 * geolocation prompts and parks the callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult or a dialog answer settles it. The lifecycle methods pause and resume
 * the WebView and cookie syncing, and they keep the resumed flag that decides whether the error
 * dialog may appear.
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

public class Html59996 extends MivorioActivity {

	/**
	 * Shared by all instances of this activity; only shouldShowAds reads it.
	 */
	private static ActivityHelper helper = new ActivityHelper();
    WebView webView;
    MenuItem refreshItem;
    /**
     * Holds the last non-blank URL that began loading. Refresh and Retry reload it, and
     * handleLoadError only reacts to failures of this URL.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the no-connection dialog is shown only while this holds.
     */
    private boolean resumed;

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method or a
     * failing call is swallowed, and nothing happens before webView is assigned.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // do nothing
            }
        }
    }
    
    private final class WebPageClient extends WebViewClient {

        /**
         * Holds the URL most recently routed by handleUrl or opened outside the app. When
         * about:blank replaces a failed page, handleUrl reads it back to retry.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            // Clearing the flag keeps onCreateOptionsMenu from restoring the spinner for a page
            // that has already finished.
            loading = false;
            if (refreshItem != null) {
                // Removing the action view brings back the plain refresh icon that
                // updateRefreshItem replaced with the progress layout.
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            // handleLoadError loads about:blank over a failed page; clearing the whole history
            // here stops Back from stepping onto that placeholder.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Records the URI as lastUrl before launching, so a retry after about:blank sees it.
         * Returns false when starting fails; a toast appears only when a non-zero string resource
         * is passed.
         */
        private boolean startActivityForUrl(String action, Uri uri, int errorMessageResource) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageResource != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageResource, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Works like startActivityForUrl, but IntentHelper builds the intent from the URI and
         * scheme, and any failure shows the generic no-app toast.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the navigation is consumed here and false when the WebView should load
         * it itself. Schemes are tested in a fixed order: app links, tel, sms/smsto (only with
         * openExternally off), mailto, geo, market and vnd.youtube go to other apps. With
         * openExternally on, web URIs stay in the WebView and other URIs are converted and opened
         * outside. Otherwise the WebView loads the URL, except about:blank, which retries lastUrl.
         */
        private boolean handleUrl(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // Mivorio URIs are always consumed here, even when they cannot be opened; only a toast
            // reports the failure.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html59996.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The dialer receives only the number taken from the URI, not the original URI.
                Uri dialUri = IntentFactory.prepareUri(UriUtils.getPhoneNumber(uri), 5432);
                // The result is ignored: the navigation counts as consumed even when no dialer
                // exists.
                startActivityForUrl(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                startIntentForUri(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri mailUri = IntentFactory.prepareUri(uri, 5418);
                startActivityForUrl(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                startActivityForUrl(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.prepareUri(uri, 5432);
                startActivityForUrl(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri vndYoutubeUri = IntentFactory.prepareUri(uri, 5383);
                startActivityForUrl(Intent.ACTION_VIEW, vndYoutubeUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                // first try to open the URL as an HTTP URL outside the app
                Uri httpUri = null;
                String httpUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        // let the WebView load it
                        lastUrl = url;
                        return false;
                    } else {
                        // Non-web URIs are converted to an external form; if the conversion
                        // throws, the outer catch reports it.
                        httpUri = IntentFactory.toExternalUri(uri);
                        httpUrl = httpUri.toString();
                    }
                    try {
                        // A missing handler only shows a toast; the navigation still counts as
                        // consumed.
                        IntentHelper.openUrl(view.getContext(), httpUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = httpUrl;
                    return true;
                } catch (Exception eHttp) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else if (httpUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(httpUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = httpUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            } else {
                // This exact asset URL goes straight to the WebView, and lastUrl is left
                // unchanged.
                if ("file:///android_asset/webkit/".equals(url))
                {
                    return false;
                }
                if ("about:blank".equalsIgnoreCase(url)) {
                    // a previous URL failed to load: handle external schemes again, reload anything else
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean tryLastUrlAgain = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        tryLastUrlAgain = "mivorio".equals(lastScheme) ||
                                "tel".equals(lastScheme) ||
                                "mailto".equals(lastScheme) ||
                                "geo".equals(lastScheme) ||
                                "market".equals(lastScheme) ||
                                "vnd.youtube".equals(lastScheme) ||
                                "sms".equals(lastScheme) ||
                                "smsto".equals(lastScheme);
                    }
                    if (tryLastUrlAgain) {
                        // The scheme list excludes about:blank, so this recursive call does not
                        // come back to this branch.
                        handleUrl(view, lastUri);
                        return true;
                    } else {
                        // Any other lastUrl is reloaded in the WebView, and the blank load itself
                        // is consumed.
                        view.loadUrl(lastUrl);
                        return true;
                    }
                } else {
                    // Ordinary in-app navigation: the URL is remembered and the WebView loads it.
                    lastUrl = url;
                }
            }
            return false;
        }

        /**
         * Used from API 24 onward; the request already carries a parsed Uri.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * String-based variant. A null or empty URL is consumed without loading, and lastUrl takes
         * that value.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }

        /**
         * Acts only when the failing URL equals currentUrl, so failures of other URLs are ignored.
         * The page is replaced by about:blank, and the Retry/Cancel dialog appears only while the
         * activity is resumed and not finishing.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // onPageStarted skips about:blank, so currentUrl still holds the failed URL for
                // Retry.
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Html59996.this);
                    alertDialog.setTitle("No Internet connection");
                    alertDialog.setMessage("Please check your connection and try again.");
                    alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Retry reloads the failed URL, not the blank placeholder.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = alertDialog.create();
                    dialog.show();
                }
            }
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            int errorCode = error.getErrorCode();
            // Both error callbacks pass the failing URL as a string, so the comparison with
            // currentUrl works the same way.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The blank placeholder must not overwrite currentUrl, or Retry and refresh would
            // reload the blank page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            // The flag is set before updateRefreshItem so that a menu created later still shows
            // the spinner.
            loading = true;
            updateRefreshItem();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    private final class ChromeEventClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each request is granted twice the estimated size; for example, an estimate of 5 MB
            // raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // geolocationEnabled is only assigned at its declaration, as false, so prompts reach
            // the deny branch at the bottom.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html59996.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html59996.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both location permissions are already granted: the origin is allowed, and
                    // the third argument false means the decision is not retained.
                    callback.invoke(origin, true, false);
                } else {
                    // The callback waits here for the permission result or the dialog answer; a
                    // second prompt arriving before then overwrites the first.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // Requests directly unless the system says a rationale should be shown for
                    // either permission.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html59996.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html59996.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html59996.this, locationPermissions, REQUEST_LOCATION_PERMISSIONS);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html59996.this, locationPermissions, REQUEST_LOCATION_PERMISSIONS);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Html59996.this);
                        builder
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    // Dismissing the dialog without pressing a button also denies,
                                    // so the page is not left waiting.
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                }
                            });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * True from onPageStarted to onPageFinished; read when the options menu is built.
     */
    private boolean loading = false;
    /**
     * Replaces the refresh icon with the progress layout; does nothing until onCreateOptionsMenu
     * has set refreshItem.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
        }
    }
    
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
	
    private static final int REQUEST_LOCATION_PERMISSIONS = 1;

    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    
	private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
	
	/**
	 * Grants the parked geolocation request only if at least one result came back and every result
	 * is granted, so an empty array denies. For example, results {GRANTED, DENIED} give false, and
	 * both pending fields are then cleared.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean result;
		
	    switch (requestCode) {
	    	case REQUEST_LOCATION_PERMISSIONS:
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					result = (grantResults.length > 0);
					for (int i : grantResults) {
						if (i != PackageManager.PERMISSION_GRANTED) {
							result = false;
							break;
						}
					}
					pendingGeoCallback.invoke(pendingGeoOrigin, result, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					// The break sits inside the if: with no pending callback, the location request
					// code falls through to default and goes to the superclass.
					break;
				}
	    		
	    	default:
	    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	      }
	}

    int defaultIndex = -1;

    private int lastRequestCode = -1;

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
        return getString(R.string.Html59996_activity_title);
    }
    
    /**
     * Only assigned at its declaration, as false, so handleUrl keeps web links in the WebView and
     * opens sms links through an intent.
     */
    private boolean openExternally = false;
    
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
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

	@Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setActivityTitle(R.string.Html59996_activity_title);

        // Creates the instance that getInstance() later returns in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        // The WebView gets both clients and all its settings before any page is loaded below.
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeEventClient());
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
        // Mixed-content mode and third-party cookie settings are applied only on API 21 and later.
        if (Build.VERSION.SDK_INT >= 21) {
	        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);	
        }
        
        // Enabling built-in zooming shows zoom controls by default
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hide the zoom controls
        webView.getSettings().setDisplayZoomControls(false);
        // Zooming and wide-viewport fitting are switched on or off together by zoomEnabled.
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads go to an app that can view the URL with the given MIME type; if none exists,
        // the URL is opened as a plain link instead.
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setDataAndType(uri, mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();

        if (intent != null) {
            // A null extra is handled by the null check below, just like an empty one.
            navigationPage = intent.getStringExtra("com.mivorio.dev661033.app662325.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String navigationUrl = "file:///android_asset/Html59996" + navigationPage;
            webView.loadUrl(navigationUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html59996_webview_content));
        }

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // refreshItem only exists from this point on, so a load that started before the menu
        // existed gets its spinner here.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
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
        // Back walks the WebView history first; the activity handles the key only when there is no
        // history left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Reloads the last main URL rather than the current page, so after an error it
                // retries the failed URL instead of about:blank.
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
        // The WebView and cookie syncing pause, and resumed is cleared so that no error dialog
        // appears while paused.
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
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView history in the bundle that onCreate restores when the intent names no
        // navigation page.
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
