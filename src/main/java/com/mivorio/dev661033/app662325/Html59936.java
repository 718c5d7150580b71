/*
 * Hosts a WebView that shows bundled HTML pages, or a page named by a string resource, and decides
 * for each link whether the WebView loads it or another app opens it. onCreate sets up the WebView
 * and picks the first page from an intent extra, then saved state, then the default resource, in
 * that order. PageClient handles navigation. It tracks the page being loaded in currentUrl and the
 * last handled link in lastUrl, and shows a retry dialog when the current page fails. ChromeClient
 * grants storage quota and runs the runtime location permission flow. It keeps the WebView
 * callback in pendingGeoCallback until onRequestPermissionsResult answers it.
 */
package com.mivorio.dev661033.app662325;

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
import java.lang.reflect.Method;

public class Html59936 extends MivorioActivity {
    /**
     * URL of the page most recently started, skipping about:blank. Refresh and the retry button
     * reload it, and load errors are acted on only when the failing URL matches it.
     */
    private String currentUrl;
    /**
     * Requested together under request code 1. onRequestPermissionsResult treats the pair as
     * granted only if every returned result is granted.
     */
    private static String[] locationPermissions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };
    /**
     * Static, so it is shared by every instance of this activity. Here it only decides whether ads
     * show.
     */
    private static ActivityHelper appHelper = new ActivityHelper();
    WebView webView;
    /**
     * True between onResume and onPause. The load-error dialog is built only while this is true,
     * so no dialog is built for a backgrounded activity.
     */
    private boolean resumed;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first.
     */
    MenuItem refreshItem;
    int pendingAction = -1;
    private int lastAction = -1;
    /**
     * When true, handleUrl lets web links load in place and sends other schemes out through
     * IntentFactory. In that mode, sms and smsto links also take that path instead of
     * launchIntent. Nothing in this class sets it to true.
     */
    private boolean externalHandling = false;

    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it, so a menu
     * built in the middle of a load still shows the progress view.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the permission flow in
     * ChromeClient. While it is false, every page location request is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in pinch zoom, zoom support, overview mode and wide viewport together. The
     * on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the WebView's location callback and its origin while a permission or rationale dialog
     * is open. onRequestPermissionsResult answers the callback and clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Invokes a no-argument WebView method by name, ignoring any failure.
    private void callWebView(String methodName) {
        if (webView == null) {
            return;
        }

        try {
            // The lookup is by name and accepts only public methods with no arguments. onPause and
            // onResume use it to pause and resume the WebView along with the activity.
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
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
        return getString(R.string.Html59936_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return appHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout, AdConfig.AdPlacement.CONTENT);
    }
    /**
     * Swaps the refresh item's icon for the refresh_action_view layout while a page loads.
     * onPageFinished restores the icon by clearing the action view.
     */
    protected final void setRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html59936_activity_title);

        // onResume, onPause and onPageFinished all call CookieSyncManager.getInstance, which needs
        // this instance to exist, so it is created before anything else.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data directory, built from the package name,
        // for example /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed-content mode and the third-party cookie setting exist only from API 21. Below
        // that level the WebView's defaults apply.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that can view the URL with its reported MIME type. If no
        // such app exists, IntentHelper.openUrl is given the plain URL instead, so this activity
        // never saves the file itself.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // The start page is chosen in priority order: an asset path from the intent extra, then
        // the saved WebView state, then the default resource URL.
        String startPage = "";

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, and the check below treats
            // that like an empty value.
            startPage = intent.getStringExtra("com.mivorio.dev661033.app662325.NAVIGATION_PAGE");
        }
        if (startPage != null && !startPage.equals("")) {
            startPage = "file:///android_asset/Html59936" + startPage;
            webView.loadUrl(startPage);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            startPage = getString(R.string.Html59936_webview_content);
            webView.loadUrl(startPage);
        }
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // A page may already be loading before the menu exists, so the spinner is applied here as
        // well as in onPageStarted.
        if (loading) setRefreshing();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first. The activity handles the key only when there is no
        // earlier page.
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
                // Refresh loads currentUrl rather than the WebView's own URL. After an error has
                // swapped in about:blank, this brings back the failed page. reload is used only
                // before any page has started.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        callWebView("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, the code ChromeClient uses, is handled here, and only while a
        // callback is pending. Every other result goes to the parent activity.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;
            // An empty results array, which Android delivers when the request is interrupted,
            // counts as a denial.
            if (grantResults.length > 0) {
                granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // The final false means the WebView does not keep the decision, so the page is asked
            // again on its next request.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Both fields are cleared so a later result with the same code cannot answer this
            // callback again.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebView("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the WebView's history and state are saved. onCreate restores them when no start
        // page extra is present.
        webView.saveState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private final class PageClient extends WebViewClient {
        /**
         * The last URL that handleUrl dealt with, including links sent to other apps. A navigation
         * to about:blank replays it.
         */
        String lastUrl = "";
        /**
         * Returns true when the link is consumed here, and false to let the WebView load it. App
         * links come first. Then tel, sms and smsto (unless externalHandling is on), mailto, geo,
         * market and vnd.youtube each launch an external activity. After that come
         * externalHandling mode and the about:blank replay. Anything else loads in place.
         */
        private boolean handleUrl(final WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                // If the app link fails to open, only a toast is shown. The link is still
                // consumed, so the WebView never tries to load it.
                if (!IntentHelper.openAppLink(Html59936.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // Only the extracted phone number is passed on, with ACTION_DIAL, so the dialer
                // opens prefilled instead of placing the call.
                launchActivity(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In this mode web URLs load normally. Every other scheme is converted by
            // IntentFactory.toExternalUri and opened outside, with a toast if no app accepts it.
            if (externalHandling) {
                Uri viewIntent = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    viewIntent = IntentFactory.toExternalUri(uri);
                    url = viewIntent.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), url);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                } catch (Exception ex) {
                    // Fall through to the failure messages below.
                }

                // Reached only when the try block throws. Each branch consumes the link and picks
                // the most specific display URL for its failure toast.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
                if (viewIntent != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(viewIntent)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = url;
                return true;
            }
            // The WebView's internal asset URL loads without interference.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // A navigation to about:blank is treated as a return to lastUrl. If lastUrl has one of
            // the listed external schemes it goes back through handleUrl; otherwise the WebView
            // loads it. For example, after a tel link, lastUrl holds the URI given to the dialer,
            // so the dialer reopens instead of a blank page showing.
            if ("about:blank".equalsIgnoreCase(url)) {
                uri = Uri.parse(lastUrl);
                if (uri != null) {
                    scheme = uri.getScheme();
                    if (("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) ||
                            "sms".equals(scheme) || "smsto".equals(scheme))) {
                        handleUrl(view, uri);
                        return true;
                    }
                }
                view.loadUrl(lastUrl);
                return true;
            }
            // Ordinary links are recorded and left to the WebView.
            lastUrl = url;
            return false;
        }

        /**
         * Sets lastUrl before trying, so even a failed launch is what an about:blank replay
         * retries. An errorMessageId of 0 suppresses the toast. handleUrl ignores the boolean
         * result.
         */
        private boolean launchActivity(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception ex) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            return true;
        }

        /**
         * Works like launchActivity, except that IntentHelper builds the intent from the URI and
         * its scheme, and the failure toast is fixed.
         */
        private boolean launchIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }
        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            // Writes in-memory cookies to storage after each page finishes.
            CookieSyncManager.getInstance().sync();

            // When the blank page swapped in by handleLoadError finishes, history is cleared. That
            // leaves nothing to go back to, so the back key falls through to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps the page that failed, which retry
            // and refresh then reload.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            setRefreshing();
        }

        private void handleLoadError(final WebView view, String url) {
            // Errors for any URL other than the current page, such as a failing resource inside a
            // page that loaded, are ignored.
            if (currentUrl == null || !currentUrl.equals(url))
                return;

            // The blank page replaces whatever the WebView would show for the failure.
            view.loadUrl("about:blank");

            // The dialog needs a live foreground window. When paused or finishing, only the blank
            // page remains.
            if (resumed && !isFinishing()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(Html59936.this);
                dialog.setTitle("No Internet connection");
                dialog.setMessage("Please check your connection and try again.");
                dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                dialog.create().show();
            }
        }

        /**
         * Both onReceivedError overloads pass the failing URL as a string to handleLoadError,
         * which compares it with currentUrl.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Both shouldOverrideUrlLoading overloads end in handleUrl. This string form also consumes
         * a null or empty URL and records it as lastUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ((url == null) || (url.equals(""))) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each quota request is answered with twice the page's estimated size. For example, an
            // estimate of 5 MB is granted 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // When both location permissions are already held, the page gets access at once and
            // the callback is not stored.
            if (ContextCompat.checkSelfPermission(Html59936.this,
                    "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html59936.this,
                            "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before either path below, so that onRequestPermissionsResult or the dialog
            // listeners can answer it later.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    Html59936.this, "android.permission.ACCESS_FINE_LOCATION") ||
                    ActivityCompat.shouldShowRequestPermissionRationale(
                            Html59936.this, "android.permission.ACCESS_COARSE_LOCATION");

            // With no rationale to show, the system dialog opens directly. Otherwise the app's
            // explanation comes first, and OK leads to the same request.
            if (!shouldShowRationale) {
                ActivityCompat.requestPermissions(Html59936.this, locationPermissions, 1);
                return;
            }

            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html59936.this, locationPermissions,
                                    1);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel, like dismissing the dialog through the cancel listener
                            // below, denies the origin without asking the system.
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(Html59936.this);
            builder.setMessage(message)
                    .setPositiveButton(android.R.string.ok, buttonListener)
                    .setNegativeButton(android.R.string.cancel, buttonListener)
                    .setOnCancelListener(cancelListener);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }
}
