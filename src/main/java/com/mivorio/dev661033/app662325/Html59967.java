/*
 * Hosts a WebView that shows bundled HTML pages from the app's assets or a configured start URL,
 * and sends links with special schemes to other apps through intents. onCreate configures the
 * WebView settings, attaches ChromeClient and PageClient, and picks the first page from an intent
 * extra, saved state or a string resource. PageClient tracks the current and last URL, and its
 * page callbacks toggle loadingPage and the refresh item's action view, which onCreateOptionsMenu
 * also checks if the menu is built during a load. ChromeClient's geolocation prompt parks a
 * callback and origin in fields, and onRequestPermissionsResult later answers and clears them.
 * onPause and onResume pause and resume the WebView by reflection and stop and start cookie
 * syncing.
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

public class Html59967 extends MivorioActivity {
    /**
     * Both location permissions are requested together, and onRequestPermissionsResult grants the
     * page only if every entry in the result is granted.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one helper instance is shared by every instance of this activity; shouldShowAds
     * queries it.
     */
    private static ActivityHelper adHelper = new ActivityHelper();

    /**
     * Request code that ties a permission result back to the pending WebView geolocation prompt;
     * results with any other code go to the superclass.
     */
    private static final int REQUEST_LOCATION_PERMISSIONS = 1;
    WebView webView;
    MenuItem refreshItem;
    int navigationIndex = -1;
    /**
     * URL of the latest page started, never about:blank; the refresh item, the Retry button and
     * the error check in onLoadError all read it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; onLoadError shows its dialog only while this is true.
     */
    private boolean resumed;
    private int errorCode = WebViewClient.ERROR_UNKNOWN;
    /**
     * When true, handleUrl lets web URIs load in the WebView and hands other schemes to an
     * external app; when false, sms and smsto take their own intent path and unmatched URLs load
     * in the WebView.
     */
    private boolean useIntentLoading = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created during a load can
     * start the refresh animation at once.
     */
    private boolean loadingPage = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the permission flow in
     * ChromeClient; when false, every geolocation prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer held across the asynchronous permission request; set together
     * with geoOrigin and cleared after onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection; a missing method, an
     * access failure or an exception thrown inside the call is swallowed, and a null webView makes
     * this a no-op.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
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
        return getString(R.string.Html59967_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Returns exactly the helper's answer for the "none" key; the if/else only restates it as
        // a boolean.
        if (!adHelper.isEnabled(Html59967.this, "none")) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        // After the superclass loads its ads, a banner is also placed into the layout's
        // contentAdLayout container.
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html59967_activity_title);

        // The cookie sync manager must exist before onResume, onPause and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) this.findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Geolocation is switched on in settings only when the flag allows it; ChromeClient checks
        // the flag again for each prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies are set only on API 21 and above, where these
        // settings exist.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Zoom gestures follow zoomEnabled, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // The WebView does not save downloads itself; each one is handed off as a VIEW intent with
        // the server's MIME type, and if no app accepts that type the URL is opened through
        // IntentHelper instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        Intent intent = getIntent();
        String path = "";
        if (intent != null) {
            path = intent.getStringExtra("com.mivorio.dev661033.app662325.NAVIGATION_PAGE");
        }
        // The null check covers a missing extra, since getStringExtra returns null when the key is
        // absent.
        if (path != null && !path.equals("")) {
            String url = "file:///android_asset/Html59967" + path;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(this.getString(R.string.Html59967_webview_content));
        }

        // Ad
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The refresh item is kept so page callbacks can swap its action view; it stays null until
        // the menu exists, which startRefreshAnimation and onPageFinished both check.
        refreshItem = menu.findItem(R.id.refresh);

        // Catches up with a page load that began before the menu was created.
        if (loadingPage) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only when no history is left does the key reach
        // the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Refresh reloads the last started URL rather than the WebView's current
                    // entry, so after an error swapped in about:blank it returns to the failed
                    // page; with no URL recorded yet it falls back to reload.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView and stops cookie syncing; resumed turns false so that onLoadError
        // shows no dialog until onResume.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers a geolocation prompt that is still pending; an empty result array counts as
        // denied.
        if (requestCode == REQUEST_LOCATION_PERMISSIONS && geoCallback != null && geoOrigin != null) {
            boolean valid = true;
            if (grantResults.length > 0) {
                // A single entry that is not granted denies the page, e.g. fine granted with
                // coarse denied gives false.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        valid = false;
                        break;
                    }
                }
            } else {
                valid = false;
            }

            // Passing false as the retain flag means the decision is not remembered, so the
            // WebView asks again next time; clearing both fields afterwards keeps the callback
            // from being answered twice.
            geoCallback.invoke(geoOrigin, valid, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Mirrors onPause: resumes the WebView, restarts cookie syncing and lets onLoadError show
        // dialogs again.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView state is written to the bundle, and onCreate restores it when no navigation
        // extra is present.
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

    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            // Swaps the refresh item's view for the refresh_action_view layout; onPageFinished
            // sets it back to null to restore the plain item.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Whenever a database outgrows its quota, the quota becomes twice the estimated size,
            // e.g. an estimate of 5 MB yields 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Three outcomes: with the flag off the prompt is denied; with both permissions held
            // it is granted at once; otherwise the callback is parked and a runtime request is
            // made, preceded by an explanatory dialog when Android says a rationale should be
            // shown.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html59967.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html59967.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any request so that onRequestPermissionsResult, or the
                    // dialog's negative and cancel handlers, can answer it later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html59967.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html59967.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the runtime request, whose result arrives in
                                // onRequestPermissionsResult; Cancel denies the prompt
                                // immediately.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html59967.this, locationPermissions, REQUEST_LOCATION_PERMISSIONS);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                }
                            }
                        };
                        // Dismissing the dialog without a button, for example with Back, also
                        // denies the prompt.
                        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html59967.this).
                                setMessage(message).
                                setPositiveButton(android.R.string.ok, listener).
                                setNegativeButton(android.R.string.cancel, listener).
                                setOnCancelListener(cancel).
                                create().
                                show();
                    } else {
                        ActivityCompat.requestPermissions(Html59967.this, locationPermissions, REQUEST_LOCATION_PERMISSIONS);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class PageClient extends WebViewClient {
        /**
         * Last URL dispatched by this client; an about:blank navigation in handleUrl replays it.
         */
        String lastUrl = "";

        public PageClient() {

        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state and restores the refresh item's normal view.
            loadingPage = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            // about:blank replaces failed pages, and clearing the history after it empties the
            // back stack, so Back leaves the screen instead of stepping back into the blank page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so currentUrl keeps the page that failed and refresh or
            // Retry can load it again.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loadingPage = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both onReceivedError overloads pass the failing URL to onLoadError.
            onLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // onLoadError compares the URL against currentUrl, so errors on other resources do not
            // blank the page.
            error.getErrorCode();
            onLoadError(view, request.getUrl().toString());
        }

        /**
         * Only a failure of the page being shown counts: it is replaced by about:blank, and if the
         * activity is resumed and not finishing, a dialog offers Retry, which reloads currentUrl.
         */
        private void onLoadError(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(Html59967.this);
                    dlgBuilder.setTitle("No Internet connection");
                    dlgBuilder.setMessage("Please check your connection and try again.");
                    dlgBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    dlgBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dlgBuilder.create().show();
                }
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and lastUrl records it.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                return handleUrl(view, Uri.parse(url));
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload skips the empty check and goes straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns false to let the WebView load the URL itself and true when the app has handled
         * it. The checks run in order: app links, tel, sms or smsto unless intent loading is on,
         * mailto, geo, market, vnd.youtube, the intent-loading branch, then the default web
         * handling.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            String url = uri.toString();

            // App links go to IntentHelper; a failed open shows a toast with the display URL, and
            // the link is consumed either way.
            if (UriUtils.isAppLink(uri)) {
                if (IntentHelper.openAppLink(Html59967.this, uri) == false) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!useIntentLoading && (
                    "sms".equals(scheme) ||
                            "smsto".equals(scheme))) {
                startIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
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
            } else if (useIntentLoading) {
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    if (UriUtils.isWebUri(uri) == true) {
                        lastUrl = url;
                        return false;
                    } else {
                        intentUri = IntentFactory.toExternalUri(uri);
                        intentUrl = intentUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), intentUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = intentUrl;
                        return true;
                    }
                } catch (Exception e) {
                    //Fall through and show warning
                }
                // Reached only when the try block threw; the toast names the web URI, the
                // converted URI if conversion finished, or the raw URI, and the URL is consumed in
                // every case.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url;
                return true;
            } else {
                // The bundled webkit asset root loads in place.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    Uri last = Uri.parse(lastUrl);
                    boolean blockedUrl = last != null && (
                            "mivorio".equals(last.getScheme()) ||
                                    "tel".equals(last.getScheme()) ||
                                    "mailto".equals(last.getScheme()) ||
                                    "geo".equals(last.getScheme()) ||
                                    "market".equals(last.getScheme()) ||
                                    "vnd.youtube".equals(last.getScheme()) ||
                                    "sms".equals(last.getScheme()) ||
                                    "smsto".equals(last.getScheme()));
                    if (blockedUrl) {
                        handleUrl(view, last);
                        return true;
                    } else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                } else {
                    // Ordinary URLs are recorded and left to the WebView.
                    lastUrl = url;
                    return false;
                }
            }
        }

        /**
         * lastUrl is set before the attempt; the intent is built by IntentHelper for the given
         * scheme, and any exception, including no matching activity, shows a toast and returns
         * false.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent sendIntent = IntentHelper.createIntent(uri, scheme);
                startActivity(sendIntent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Records the URI as lastUrl before trying, so a later about:blank can replay it; on
         * failure a toast appears unless the message id is zero.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

    }
}
