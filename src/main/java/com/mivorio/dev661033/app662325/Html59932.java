/*
 * Hosts a WebView that shows bundled or remote HTML pages and routes link clicks through
 * PageClient, which either lets the WebView load them or hands them to other apps according to
 * their scheme. onCreate configures the settings and attaches PageClient and ChromeClient. It then
 * loads, in order of preference, a navigation page from the launching intent, the saved WebView
 * state, or the default content string. PageClient shares currentUrl, pageLoading and refreshItem
 * with the activity, which drive the refresh spinner, the refresh action and the retry dialog.
 * ChromeClient and onRequestPermissionsResult share geoCallback and geoOrigin, so a page's
 * location prompt can be answered after the asynchronous runtime permission request returns.
 */
package com.mivorio.dev661033.app662325;

import android.Manifest;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// WebView activity
public class Html59932 extends MivorioActivity {

    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Set in onCreateOptionsMenu and null until then, so every page callback checks it before
     * swapping its action view.
     */
    MenuItem refreshItem;

    int defaultState = -1;
    private int lastState = defaultState;

    /**
     * URL of the last page whose load started, skipping about:blank; refresh and retry reload it,
     * and handleError compares against it to tell main-page failures from failed sub-resources.
     */
    private String currentUrl;

    /**
     * When true, sms links and any other non-web scheme go through the generic
     * IntentFactory.toExternalUri branch of shouldOpenUri; when false, unknown schemes get
     * standard link handling.
     */
    private boolean externalSchemes = false;
    /**
     * True only between onResume and onPause; handleError shows its dialog only while this is set.
     */
    private boolean resumed;
    /**
     * Kept by onPageStarted and onPageFinished so a menu built in the middle of a load can show
     * the spinner at once.
     */
    private boolean pageLoading = false;
    /**
     * When false, onCreate leaves WebView geolocation off and ChromeClient denies every location
     * prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Requested together with request code 1, which onRequestPermissionsResult matches to deliver
     * the answer to the waiting page.
     */
    private static String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Together with geoOrigin, holds the pending WebView prompt while the system permission
     * request is open; both are cleared once it is answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it;
     * lookup, access and invocation failures are swallowed, so a missing method is a no-op.
     * onPause and onResume use it to pause and resume the WebView.
     */
    private void invokeWebViewMethod(String methodName) {
        if (null != webView) {
            try {
                Method meth = WebView.class.getMethod(methodName);
                meth.invoke(webView);
            }
            catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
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
        return getString(R.string.Html59932_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Delegates to the shared static helper with the key "none".
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        // Runs the base ad loading first, then places the content banner in contentAdLayout.
        super.loadAds();
        AdManager.showBanner(this,
                (android.widget.LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Replaces the refresh item's view with the refresh_action_view layout; onPageFinished
     * restores it by setting the action view back to null. Does nothing before the menu exists.
     */
    protected final void updateRefreshItem() {
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
        }
    }


    // Fundamental events //

    private final class PageClient extends WebViewClient {
        /**
         * Last URL this client handled or handed to another app; the about:blank branch
         * re-dispatches or reloads it. Starts empty.
         */
        String lastUrl = "";

        /**
         * Records the URI as lastUrl before trying, builds the intent through IntentHelper with
         * the scheme, and on any exception shows a toast and returns false; callers ignore the
         * result.
         */
        private boolean launchIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent2;
                intent2 = IntentHelper.createIntent(uri, scheme);
                startActivity(intent2);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Like launchIntent but with a plain Intent of the given action; passing 0 as
         * fallbackResId suppresses the toast.
         */
        private boolean launchIntentWithFallback(String intentType, Uri uri, int fallbackResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(intentType, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                if (0 != fallbackResId) {
                    Toast.makeText(getApplicationContext(),
                            fallbackResId,
                            Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        private boolean shouldOpenUri(final WebView view, final Uri uri) {
            String scheme = uri.getScheme();
            final String urlString = uri.toString();
            // Failure only shows a toast; true is still returned so the WebView never tries to
            // load the app link.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html59932.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else
            if ("tel".equals(scheme)) {
                // Launch intent always, with fall back
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!externalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                // Launch intent always, with fall back
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                // Launch intent always, with fall back
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else
            if ("market".equals(scheme)) {
                // Launch intent always, with fall back
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else
            if ("vnd.youtube".equals(scheme)) {
                // Launch intent always, with fall back
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalSchemes) {
                // Unknown scheme; try to open as intent
                Uri intentUri = null;
                try {
                    // Web URIs return false before any conversion so the WebView loads them
                    // normally.
                    if (UriUtils.isWebUri(uri)) {
                        // Let the WebView handle these itself
                        lastUrl = urlString;
                        return false;
                    }

                    // Handle all other URLs
                    intentUri = IntentFactory.toExternalUri(uri);
                    String intentUrl = intentUri.toString();
                    // Launch the intent
                    try {
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                }
                catch (Exception e) {
                }

                // Show message depending on if it was original or modified
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))),
                            Toast.LENGTH_SHORT).show();
                }
                else
                if (null != intentUri) {
                    // Returns early here, leaving lastUrl as the converted URI rather than the
                    // original.
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = intentUri.toString();
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                // Failed to launch; stay on the current page
                lastUrl = urlString;
                return true;
            }
            else {
                // Standard link handling
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                }
                else
                if ("about:blank".equalsIgnoreCase(urlString)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean hasExtScheme = false;
                    if (null != lastUri) {
                        String lastUrlScheme = lastUri.getScheme();
                        hasExtScheme =  ("mivorio".equals(lastUrlScheme)
                                || "tel".equals(lastUrlScheme)
                                || "mailto".equals(lastUrlScheme)
                                || "geo".equals(lastUrlScheme)
                                || "market".equals(lastUrlScheme)
                                || "vnd.youtube".equals(lastUrlScheme)
                                || "sms".equals(lastUrlScheme)
                                || "smsto".equals(lastUrlScheme)
                        );
                    }
                    if (hasExtScheme) {
                        // One of our URLs
                        shouldOpenUri(view, lastUri);
                    }
                    else {
                        // Reload the last URL
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                else {
                    // Handle everything else normally
                    lastUrl = urlString;
                    return false;
                }
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Ignore null or blank URL
            if (null != url && !url.equals("")) {
                // Convert to Uri
                final Uri uri = Uri.parse(url);
                return shouldOpenUri(view, uri);
            }

            lastUrl = url;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            return shouldOpenUri(view, url);
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Delegates to the base class, so no request is intercepted.
            WebResourceResponse res = super.shouldInterceptRequest(view, url);
            return res;
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps the failing page after handleError blanks
            // the frame, letting refresh and retry restore it.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (null != refreshItem) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            // Flushes cookies to storage after each page; this requires the
            // CookieSyncManager.createInstance call in onCreate.
            CookieSyncManager.getInstance().sync();

            // Drop the blank page from the back history
            if (url.equals("about:blank")) {
                // clearHistory empties the whole back list, so after an error page onKeyDown finds
                // no history and Back leaves the activity.
                view.clearHistory();
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // Pre-API 23 overload; only the failing URL is used.
            handleError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int code = error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            handleError(view, failingUrl);
        }

        /**
         * Acts only when the failing URL equals currentUrl, so errors on images or scripts are
         * ignored. It blanks the frame, which onPageStarted skips so currentUrl survives, then
         * offers a Retry that reloads currentUrl.
         */
        private void handleError(final WebView view, final String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Clear main frame on error
                view.loadUrl("about:blank");

                // The dialog is built only while the activity is in the foreground and not
                // finishing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dlgBldr = new android.support.v7.app.AlertDialog.Builder(Html59932.this);
                    dlgBldr.setTitle("No Internet connection");
                    dlgBldr.setMessage("Please check your connection and try again.");
                    dlgBldr.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            if (null != currentUrl) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    dlgBldr.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    android.support.v7.app.AlertDialog dialog = dlgBldr.create();
                    dialog.show();
                }
            }
        }
    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size each time the quota is exceeded; for example, an
            // estimate of 5 MB is granted 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html59932.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html59932.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // We have permissions
                    callback.invoke(origin, true, false);
                }
                else {
                    // Stored so the asynchronous answer from onRequestPermissionsResult or the
                    // rationale dialog can reach the page.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // Else go ask the user
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html59932.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html59932.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // User previously denied; show reason
                        String explanation = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE: // OK
                                        // Request code 1 matches the geolocation case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Html59932.this, permissions, 1);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE: // Cancel
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(Html59932.this);
                        b.setMessage(explanation)
                                .setPositiveButton(android.R.string.ok, onClick)
                                .setNegativeButton(android.R.string.cancel, onClick)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Dismissing the rationale with Back or an outside tap
                                        // counts as a denial.
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                })
                                .create().show();
                    }
                    else {
                        // No reason to show; ask directly
                        ActivityCompat.requestPermissions(Html59932.this, permissions, 1);
                    }
                }
            }
            else {
                // Geolocation disabled: every prompt is refused without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }


    // Activity events //

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html59932_activity_title);

        // Must come before any CookieSyncManager.getInstance call in the page callbacks, onPause
        // and onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Only enabled when the flag is set, which matches ChromeClient refusing all prompts
        // otherwise.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage path is built from the package name under the app's private data
        // directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // API 21+: allows mixed http/https content in compatibility mode and accepts third-party
        // cookies for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom works without the on-screen zoom buttons when zoomEnabled is true; overview
        // mode and wide viewport follow the same flag.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hands each download URL and its MIME type to a viewing app; if none exists, falls back
        // to opening the URL through IntentHelper.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.parse(url), mimetype);
                    try {
                        startActivity(i);
                    }
                    catch (ActivityNotFoundException e) {
                        // Intent was not handled; open the URL instead
                        IntentHelper.openUrl(webView.getContext(), url);
                    }
            }
        });

        String navPage = "";
        Intent intent = getIntent();
        if (null != intent) {
            navPage = intent.getStringExtra("com.mivorio.dev661033.app662325.NAVIGATION_PAGE");
        }

        if (null != navPage && !navPage.equals("")) {
            String url = "file:///android_asset/Html59932" + navPage;
            webView.loadUrl(url);
        }
        else
        if (null != savedInstanceState) {
            webView.restoreState(savedInstanceState);
        }
        else {
            // Initial load of HTML content
            webView.loadUrl(getString(R.string.Html59932_webview_content));
        }

        AdManager.showBanner(this,
                (android.widget.LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Captured for the page callbacks; if a load is already running, the spinner is shown
        // immediately.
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
        // Back walks the WebView history first and only leaves the activity when there is no page
        // to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Reloads currentUrl rather than calling reload when it is known, so after an error has
        // blanked the frame the failing page is loaded again instead of about:blank.
        if (id == R.id.refresh) {
            if (null != webView) {
                if (null != currentUrl) {
                    webView.loadUrl(currentUrl);
                }
                else {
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
        // Pauses the WebView and cookie syncing, and clears resumed so handleError stops showing
        // dialogs.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Geolocation permissions
                if (null == geoCallback || null == geoOrigin) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    return;
                }

                boolean grant = false;
                // Grants only when results are non-empty and every entry is granted; an empty
                // array from an interrupted request counts as a denial. Example: {GRANTED, DENIED}
                // gives false.
                if (grantResults.length > 0) {
                    // Grant if we have all permissions
                    grant = true;
                    for (int i : grantResults) {
                        if (i != PackageManager.PERMISSION_GRANTED) {
                            grant = false;
                            break;
                        }
                    }
                }
                geoCallback.invoke(geoOrigin, grant, false);
                // Cleared so a later result with no pending prompt goes to the base class and the
                // callback is never answered twice.
                geoCallback = null;
                geoOrigin = null;

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView and cookie syncing, and marks the activity
        // foreground for error dialogs.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle saved) {
        // Save the last state of the web view
        webView.saveState(saved);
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
     * One static helper shared by all instances; shouldShowAds queries it.
     */
    private final static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

}
