/*
 * Shows HTML content in a WebView inside an activity with ads, and sends links with special
 * schemes to other apps. onCreate sets up the WebView, attaches the two nested clients and picks
 * the first page: an asset path from the intent extra, then saved state, then a string resource.
 * UrlWebViewClient decides for each navigation whether the WebView loads it or an intent handles
 * it. It keeps currentUrl, lastUrl and loading up to date, and the refresh item, the retry dialog
 * and the blank-page fallback read them. ChromeWebClient holds a pending geolocation prompt in
 * geoCallback/geoOrigin until onRequestPermissionsResult answers request code 1. The pause and
 * resume hooks forward to the WebView and cookie sync, and set resumed, which decides whether the
 * error dialog may appear.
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

public class Html60002 extends MivorioActivity {
    // Geolocation
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    // Private instance variables
    MenuItem refreshItem;

    // The WebView widget
    WebView webView;



	/**
	 * Static, so every instance of this activity shares one helper; shouldShowAds queries it with
	 * the key "none".
	 */
	private static ActivityHelper adHelper = new ActivityHelper();

    int pendingId = -1;
    /**
     * Returns the string-array resource as is; the superclass decides what the class names are
     * used for.
     */
    @Override
    public String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.Html60002_activity_title);
	}

	@Override
	protected String getActivityType()
	{
		return "HTML Archive";
	}

    private int lastId = -1;

    /**
     * Last page URL reported by onPageStarted, never about:blank. Refresh and the retry button
     * reload it, and handleError compares failing URLs against it.
     */
    private String currentUrl;

    /**
     * When true, the sms/smsto branch in handleUrlLoading is skipped, and other non-web URIs are
     * converted and opened outside the WebView.
     */
    private boolean externalLinks = false;

    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
     * during a load still shows the progress view.
     */
    private boolean loading = false;

    /**
     * Controls both the WebView geolocation setting in onCreate and the prompt handling; while
     * false, every geolocation prompt is denied at once.
     */
    private boolean geolocationEnabled = false;

    /**
     * One flag drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * True between onResume and onPause; handleError shows its dialog only while this holds.
     */
    private boolean resumed;

    /**
     * Pending WebView geolocation request, stored while the runtime permission dialog or the
     * rationale dialog is open; onRequestPermissionsResult answers it and clears it.
     */
    private GeolocationPermissions.Callback geoCallback = null;

    private String geoOrigin = null;

    @Override
	public void loadAds()
	{
		// Load ads into the layout
		super.loadAds();
        // Adds the content-placement banner to contentAdLayout after the superclass has loaded its
        // own ads.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	protected boolean shouldShowAds()
	{
		return adHelper.isEnabled(this, "none");
    }

    @Override
	protected void setContentLayout()
	{
		// The layout must contain webView1 and contentAdLayout, because onCreate and loadAds look
		// both up by id.
		setContentView(R.layout.webview_main);

	}

    /**
     * Updates the refresh menu item.
     */
    protected void refreshMenu() {
        if (refreshItem != null) {
            // Swaps the refresh icon for a progress view; onPageFinished restores it by setting
            // the action view to null.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        super.setActivityTitle(R.string.Html60002_activity_title);


        // Must run before any CookieSyncManager.getInstance() call in onResume, onPause or
        // onPageFinished, since getInstance fails if no instance was created.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebClient());
        if (geolocationEnabled) {

            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlWebViewClient());

        // JavaScript can run and open windows without a user gesture, so pages can use
        // window.open.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's private directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // On API 21 and above, mixed HTTP content on HTTPS pages is allowed in compatibility mode,
        // and third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= 21 /* Build.VERSION_CODES.LOLLIPOP */) {
            webView.getSettings().setMixedContentMode(
                    2 /* WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE */);
            // Allow third-party cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        }
        // Plugins are turned on for every API level above ECLAIR.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom stays available while the on-screen zoom buttons are hidden; with zoomEnabled
        // the page also opens zoomed out to the wide viewport.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that can VIEW the URL with its MIME type; if none
        // exists, IntentHelper.openUrl gets the raw URL instead.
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

        // Start page order: a non-empty navigation extra, then saved WebView state, then the
        // default content string.
        String urlString = "";
        Intent intent = getIntent();
        if (intent != null) {
            urlString = intent.getStringExtra("com.mivorio.dev661033.app662325.NAVIGATION_PAGE");
        }
        if (urlString != null && !urlString.equals("")) {
            urlString = "file:///android_asset/Html60002" + urlString;
            webView.loadUrl(urlString);
        } else if (savedInstanceState != null) {
            // Saved state is used only when no navigation extra was given, so an explicit page
            // wins over a restored history.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html60002_webview_content));
        }
		
        //Load ads for the tab
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

	}




    /**
     * Calls a public no-argument WebView method by name through reflection. Does nothing when the
     * WebView is null, and missing methods or failed calls are swallowed, so onPause/onResume
     * never throw from here.
     */
    private void invokeWebViewMethod(String name)
    {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException x) {
            } catch (IllegalAccessException x) {
            } catch (InvocationTargetException x) {
            }
        }
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so refreshMenu and onPageFinished can switch the item between icon and progress
        // view.
        refreshItem = menu.findItem(R.id.refresh);
        // A load may start before the menu exists; this applies the progress view late in that
        // case.
        if (loading) {
            refreshMenu();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
		 super.onBackPressed();
    }

    /**
     * Back walks the WebView history first and consumes the key; only when there is no history
     * does the default handling (finishing the activity) run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null) {
                // currentUrl is loaded instead of calling reload, because after an error the
                // WebView shows about:blank, and reload would only reload that blank page.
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
        // Pauses the WebView, stops cookie syncing and clears resumed, which suppresses the error
        // dialog while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches both requestPermissions calls in ChromeWebClient; other codes, or
        // results with nothing pending, go to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // Granted only if the result array is non-empty and every entry is granted: {GRANTED,
            // DENIED} gives false, and an empty array from an interrupted request also gives
            // false.
            boolean granted = grantResults.length > 0;
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            // The last argument false means the decision is not remembered, so the page is asked
            // again next time.
            geoCallback.invoke(geoOrigin, granted, false);
            // Cleared so a later result with code 1 can't invoke a callback that was already
            // answered.
            geoCallback = null;
            geoOrigin = null;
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
        // Writes the WebView history into the bundle that onCreate passes to restoreState.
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
     * The WebChromeClient.
     */
    private final class ChromeWebClient extends WebChromeClient {
        /**
         * Grants twice the estimated size: a 5 MB estimate leads to a 10 MB quota request.
         */
        @Override
        public void onExceededDatabaseQuota(String url_string, String database_identifier, long quota, long estimated_size,
                long total_used_quota, WebStorage.QuotaUpdater quota_updater) {
            quota_updater.updateQuota(2 * estimated_size);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // The page gets access right away only if both fine and coarse location are
                // already granted.
                if (ContextCompat.checkSelfPermission(Html60002.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html60002.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Ask the user for permission
                    geoCallback = callback;
                    // Stored so the permission result or the dialog listeners can answer the
                    // WebView later.
                    geoOrigin = origin;
                    // With no rationale needed for either permission, the system dialog opens
                    // directly; otherwise an explanation dialog comes first, and its OK button
                    // sends the same request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html60002.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html60002.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html60002.this, locationPermissions, 1 /* request code */);
                    } else {
                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                switch (i) {
                                    // Negative denies at once; positive asks the system, and
                                    // onRequestPermissionsResult answers later.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Deny access
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html60002.this, locationPermissions, 1 /* request code */);

                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside tap counts as a
                                // denial.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        String msg = getString(R.string.location_permission_request);
                        new android.support.v7.app.AlertDialog.Builder(Html60002.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, dialogListener)
                                .setNegativeButton(android.R.string.cancel, dialogListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                // Geolocation is off for this activity, so the request is refused and not
                // remembered.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class UrlWebViewClient extends WebViewClient {



        /**
         * Last URL passed through handleUrlLoading or an intent launcher, including ones handed to
         * other apps; the about:blank branch uses it to redo or reload that navigation.
         */
        String lastUrl = "";


        private void handleError(WebView view, String failingUrl)
        {
            // Only a failure of the main page matters: subresources such as images or scripts have
            // URLs other than currentUrl and are ignored.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Clear the content
                view.loadUrl("about:blank");

                // The dialog appears only while the activity is in the foreground and not
                // finishing; otherwise the page is just cleared to blank.
                if (resumed && !isFinishing()) {

                    android.support.v7.app.AlertDialog.Builder alertbox = new android.support.v7.app.AlertDialog.Builder(Html60002.this);
                    alertbox.setTitle("No Internet connection");
                    alertbox.setMessage("Please check your connection and try again.");
                    alertbox.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // currentUrl still holds the failed page, because onPageStarted
                                // skips about:blank.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    });
                    alertbox.create().show();

                }
            }
        }

        /**
         * Returns true when the navigation was handled here and the WebView must not load it, and
         * false to let the WebView load it. The first matching branch wins, so app links come
         * before every scheme check.
         */
        private boolean handleUrlLoading(WebView view, Uri url) {
            String scheme = url.getScheme();
            String urlStr = url.toString();

            if (UriUtils.isAppLink(url)) {
                if (!IntentHelper.openAppLink(Html60002.this, url)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(url)),
                            Toast.LENGTH_SHORT).show();
                }
                // Recorded even if opening failed, so a later about:blank load re-dispatches this
                // app link.
                lastUrl = url.toString();
                return true;
            }
            
            if ("tel".equals(scheme)) {
                // Only the phone number is kept from the tel URI, and it is rebuilt before the
                // dial intent is sent.
                Uri telUri = IntentFactory.prepareUri(UriUtils.getPhoneNumber(url), 5432);

                launchIntentWithFallback(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            }
            
            else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Reached only when externalLinks is false; otherwise sms and smsto fall through
                // to the externalLinks branch below.
                Uri smstoUri = IntentFactory.prepareUri(url, 5432);
                openExternalUri(smstoUri, scheme);
                return true;
            } 

            else if ("mailto".equals(scheme)) {
                Uri mailtoUri = IntentFactory.prepareUri(url, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured);
                return true;
            }

            else if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.prepareUri(url, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            
            else if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.prepareUri(url, 5432);
                launchIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            
            else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.prepareUri(url, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }

            else if (externalLinks) {
                // In this mode non-web URIs are converted and opened by another app, while web
                // URIs return false and still load in the WebView.
                Uri nonAndroidMarketUri = null;
                String nonAndroidMarketUrl = null;
                // Open in default browser
                try {
                    if (!UriUtils.isWebUri(url)) {
                        nonAndroidMarketUri = IntentFactory.toExternalUri(url);
                        nonAndroidMarketUrl = nonAndroidMarketUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), nonAndroidMarketUrl);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(),R.string.no_app_found_to_open_url,Toast.LENGTH_SHORT ).show();
                        }
                        lastUrl = nonAndroidMarketUrl;
                        return true;
                    } else {
                        lastUrl = urlStr;
                        return false;
                    }
                } catch (Exception e) {
                    // Any other exception here means the link was not loaded. Web URIs only get a
                    // toast; a converted URI is reported and recorded by its converted form.
                    if (UriUtils.isWebUri(url)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(url))),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (nonAndroidMarketUri != null) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(nonAndroidMarketUri)),
                                    Toast.LENGTH_SHORT).show();
                            lastUrl = nonAndroidMarketUrl;
                            return true;
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(url)),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    lastUrl = urlStr;
                    return true;
                }
            }

            else if ("file:///android_asset/webkit/".equals(urlStr)) {
                return false;
            }

            // Are we being asked to load the error page?
            else if ("about:blank".equalsIgnoreCase(urlStr)) {
                // A blank-page request means the previous navigation may need redoing. If lastUrl
                // had a scheme handled by an app, it goes through handleUrlLoading again; for
                // example, lastUrl "tel:123" reopens the dialer. Anything else is reloaded in the
                // WebView.
                boolean hasFallbackUrl = false;
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    hasFallbackUrl = "mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);
                }
                if (hasFallbackUrl) {
                    handleUrlLoading(view, lastUri);
                    return true;
                }
                // Reload the last page
                view.loadUrl(lastUrl);
                return true;
            }

            // Every other URL is recorded and loaded by the WebView itself.
            lastUrl = urlStr;
            return false; // Open in WebView
        }

        /**
         * Sets lastUrl before trying, so it is updated even when no activity can handle the
         * intent. Any exception shows errorMsgId, unless it is 0, and returns false; callers
         * ignore the result and still return true.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorMsgId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;

            }

            catch (Exception e) {
                if (errorMsgId != 0) {
                    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();

                }

                return false;
            }
        }

        /**
         * Works like launchIntentWithFallback, but IntentHelper builds the intent from the scheme
         * and failures always show the generic no-app message.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent smstoIntent = IntentHelper.createIntent(uri, scheme);
                startActivity(smstoIntent);
                return true;
            }

            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state, puts the refresh icon back and flushes cookies to storage.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();

            // Was the error page not intercepted?
            if (url.equals("about:blank")) {
                // Clearing history at the blank error page keeps back navigation from returning to
                // the failed page or to the blank page itself.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is left out so refresh and retry still point at the page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            refreshMenu();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; both overloads go through handleError with the failing URL.
            handleError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            handleError(view, failingUrl);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }


        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload on API 24 and above, sharing the same routing as the
            // string overload.
            Uri uri = request.getUrl();
            return handleUrlLoading(view, uri);
        }
        
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString)
		{
            // A null or empty URL is consumed without loading anything.
            if (urlString == null || urlString.equals("")) {
                lastUrl = urlString;
                return true;
            }
            Uri url = Uri.parse(urlString);
            return handleUrlLoading(view, url);
		}
		
		
	}
}
