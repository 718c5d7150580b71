/*
 * Shows web content in a WebView and sends links with special schemes out to other apps. onCreate
 * sets up the WebView, attaches ChromeClient for storage quota and location prompts and
 * PageViewClient for load state, errors and link routing, then chooses the first page from an
 * intent extra, saved state or a string resource. A location prompt keeps its WebView callback and
 * origin in fields until the dialog or onRequestPermissionsResult answers it. Page start and
 * finish flip pageLoading, which the refresh menu item shows as a progress view. onResume and
 * onPause set resumed, which decides whether the offline dialog may appear.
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

public class Html59995 extends MivorioActivity {
    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * depend on onCreate having run.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, which may happen after a page has started loading, so
     * every use checks it first.
     */
    MenuItem refreshItem;
    int selectedIndex = -1;

    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult accepts.
     */
    private static String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static ActivityHelper helper = new ActivityHelper();

    /**
     * The last non-blank URL a page started loading; refresh and the retry dialog reload it, and
     * handleLoadError acts only on errors for this URL.
     */
    private String currentUrl;
    private int lastRequest = -1;
    /**
     * When true, SMS links skip their own branch in handleUrl and, like every other non-web link,
     * go through the external conversion branch.
     */
    private boolean useExternalHandler = false;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause; the no-connection dialog is shown only while it is true.
     */
    private boolean resumed;
    /**
     * geoCallback and geoOrigin hold one pending location prompt until it is answered; a newer
     * prompt overwrites them.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring it if unavailable
    private void invokeWebView(String method) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(method);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Grants extra Web SQL storage and settles geolocation prompts from pages.
     */
    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the size the page asked for, whatever the current quota is: an
            // estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every origin is refused; the final false means WebView does
            // not remember the answer, so the page may ask again.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // If both permissions are already held, the origin is allowed at once and nothing is
            // stored.
            if (ContextCompat.checkSelfPermission(Html59995.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Html59995.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Kept so the answer can be given later from the rationale dialog or from
            // onRequestPermissionsResult.
            geoCallback = callback;
            geoOrigin = origin;

            // A rationale dialog appears first when the system reports an earlier refusal of
            // either permission; otherwise the system request starts directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html59995.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(Html59995.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String rationale = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK continues to the system request, whose result reaches
                        // onRequestPermissionsResult; Cancel refuses the origin at once.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html59995.this, LOCATION_PERMISSIONS, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                        }
                    }
                };

                // Closing the dialog with Back or a tap outside it counts as a refusal, so the
                // page is not left waiting for an answer.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html59995.this);
                android.support.v7.app.AlertDialog dialog = builder
                    .setMessage(rationale)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
                dialog.show();
            }
            else {
                ActivityCompat.requestPermissions(Html59995.this, LOCATION_PERMISSIONS, 1);
            }
        }
    }

    /**
     * Tracks page loading, replaces failed pages with a blank page, and decides which links the
     * WebView loads itself and which are sent to other apps.
     */
    private final class PageViewClient extends WebViewClient {

        /**
         * The URL most recently routed or handed off. When the WebView navigates to about:blank,
         * handleUrl replays this value.
         */
        String lastUrl = "";

        @Override
        public void onPageFinished(WebView view, String url) {
            // Removing the action view puts back the normal refresh icon that updateRefreshIcon
            // replaced with a progress layout.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            // Writes cookies to storage after each page; CookieSyncManager was created in
            // onCreate, so getInstance can be called here.
            CookieSyncManager.getInstance().sync();
            // The blank page is loaded after a failure; clearing history then empties the back
            // list, so onKeyDown's canGoBack is false afterwards.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that, after an error, currentUrl still holds the failed
            // URL for refresh and retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshIcon();
        }

        private void handleLoadError(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html59995.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // currentUrl is read when Retry is clicked, so it reloads whatever URL
                            // was current at that moment.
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
                    android.support.v7.app.AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks pass the failing URL as a string to handleLoadError, so they
            // behave the same.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // This overload routes directly; the string overload below first consumes null or
            // empty URLs.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading a null or empty URL.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        /**
         * Returns true when the link was consumed (handed to another app or handled here) and
         * false when the WebView should load it. Order matters: app links come first, then each
         * fixed scheme, then the external-handler branch, then the asset and about:blank special
         * cases.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html59995.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // The phone number is opened with ACTION_DIAL, which opens the dialer without placing
            // a call; a toast appears if no dialer exists.
            if ("tel".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startIntentFor(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (useExternalHandler) {
                Uri newUri = null;
                String newUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    newUri = IntentFactory.toExternalUri(uri);
                    newUrl = newUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException e1) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrl;
                    return true;
                }
                catch (Exception e){}

                // Chooses which URL the failure toast shows: the formatted web URL, then the
                // converted URL if conversion succeeded, else the original link.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
                if (newUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = newUrl;
                    return true;
                }

                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = url;
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                uri = Uri.parse(lastUrl);
                boolean knownScheme = false;
                if (uri != null) {
                    scheme = uri.getScheme();
                    // Each scheme here is routed through handleUrl again; a recorded URL whose
                    // scheme is not listed is loaded straight into the WebView.
                    if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) ||
                            "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) ||
                            ("sms".equals(scheme) || "smsto".equals(scheme))) {
                        knownScheme = true;
                    }
                }
                if (knownScheme) {
                    handleUrl(view, uri);
                    return true;
                }
                view.loadUrl(lastUrl);
                return true;
            }
            else {
                // Ordinary links are recorded and left to the WebView, which loads them in place.
                lastUrl = url;
                return false;
            }
        }

        /**
         * lastUrl is set before the attempt, so a later about:blank replay sees the link even if
         * launching failed. Any exception shows the toast, and a fallbackMessage of 0 shows none.
         */
        private boolean startActivityWithFallback(String action, Uri uri, int fallbackMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                if (fallbackMessage != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Works like startActivityWithFallback, but IntentHelper builds the intent from the
         * scheme, and every failure shows the same toast.
         */
        private boolean startIntentFor(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // If a page began loading before the menu existed, the progress view is applied as soon as
        // the item is found.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Puts the progress layout on the refresh item; onPageFinished removes it.
     */
    protected final void updateRefreshIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Loading currentUrl instead of reload() matters after an error: the view then shows
        // about:blank, but currentUrl still holds the failed page.
        case R.id.refresh:
            if (webView != null) {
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, or results with no pending prompt, go to the superclass unchanged.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Access is allowed only if results exist and every one is granted. An empty array, which
        // a cancelled request returns, counts as a refusal; [GRANTED, DENIED] also gives false.
        boolean allowed = false;
        if (grantResults.length > 0) {
            allowed = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }
        }

        geoCallback.invoke(geoOrigin, allowed, false);
        // Clearing the fields lets a later result with code 1 pass straight to the superclass.
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and reaches the default Back handling only when
        // no history is left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html59995_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onResume and
        // onPause.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        // This only turns on WebView's location support; ChromeClient checks the same flag and
        // refuses every prompt when it is false.
        if (geolocationEnabled) {
            WebSettings settings1 = webView.getSettings();
            settings1.setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageViewClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLightTouchEnabled(true);
        settings.setDatabaseEnabled(true);
        // Web SQL databases go under the app's own data directory, built from the package name.
        settings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        settings.setDomStorageEnabled(true);

        // From Lollipop on, this also sets the mixed-content mode and accepts third-party cookies
        // for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled controls pinch zoom and wide-viewport layout; the on-screen zoom buttons
        // stay hidden either way.
        settings.setBuiltInZoomControls(zoomEnabled);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(zoomEnabled);
        settings.setLoadWithOverviewMode(zoomEnabled);
        settings.setUseWideViewPort(zoomEnabled);

        // Downloads are passed as URL and MIME type to an app that can view them; if none exists,
        // the URL is opened through IntentHelper.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // The first page comes from a non-empty intent extra, then from saved WebView state, then
        // from a string resource.
        String startupParam = "";
        Intent intent = getIntent();
        if (intent != null) {
            startupParam = intent.getStringExtra("com.mivorio.dev661033.app662325.NAVIGATION_PAGE");
        }

        if (startupParam != null && !startupParam.equals("")) {
            String url = "file:///android_asset/Html59995" + startupParam;
            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html59995_webview_content));
            }
        }

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's back/forward list; onCreate restores it only when no navigation
        // extra is present.
        webView.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView and cookie syncing; onPause stops both in the same order.
        invokeWebView("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebView("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public final String[] getActivityClasses() {
        // The class list is read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html59995_activity_title);
    }

}
