/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, a saved
 * WebView state or a default URL from resources, and keeps the WebView and cookie sync in step
 * with the activity lifecycle. PageViewClient records the current and last URLs, hands links with
 * special schemes (app links, tel, sms, mailto, geo, market, vnd.youtube) to other apps, and shows
 * a retry dialog when the page being shown fails. ChromeClient answers geolocation prompts,
 * keeping the WebView's callback and origin in activity fields until onRequestPermissionsResult
 * delivers the result for request code 1. The loading flag and refreshItem are shared between the
 * menu code and the page callbacks, so the refresh item shows a progress view while a page loads.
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

public class Html59951 extends MivorioActivity {

    /**
     * Shared by every instance; its isEnabled check with "none" is the only input to
     * shouldShowAds.
     */
    private static MivorioActivity.ActivityHelper accessChecker = new MivorioActivity.ActivityHelper();

    WebView webView;
    MenuItem refreshItem;
    /**
     * Last non-blank URL reported by onPageStarted; refresh and the error dialog reload it, and
     * the error handlers compare against it to ignore failures of other resources.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; the error dialog is shown only while it is true.
     */
    private boolean resumed;

    int menuState = -1;
    private int navigationIndex = -1;
    /**
     * When true, handleUrl sends non-web links to an external browser, and sms/smsto links reach
     * that external branch instead of their own.
     */
    private boolean externalUrlMode = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * built in the middle of a load still shows the progress view.
     */
    private boolean loading = false;
    /**
     * While false, geolocation stays off in the WebView settings and every geolocation prompt is
     * refused.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Pending WebView geolocation request, held while a runtime permission request is in flight
     * and cleared once onRequestPermissionsResult has answered it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both location permissions are requested together under request code 1.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };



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
        return getString(R.string.Html59951_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return accessChecker.isEnabled(this, "none");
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

    /**
     * Swaps the refresh icon for a progress action view; before the menu exists refreshItem is
     * null and nothing happens, and onCreateOptionsMenu applies it later if a load is still
     * running.
     */
    protected final void setRefreshLoading() {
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

        setActivityTitle(R.string.Html59951_activity_title);

        // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);

        // Both clients are installed before any loadUrl below, so the first page's callbacks
        // already reach them.
        this.webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new PageViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, giving /data/data/<package>/databases/ as the WebView
        // database directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and setAcceptThirdPartyCookies exist only from API 21, so both sit
        // behind this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // SDK_INT > 7 means API 8 and above.
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons always stay hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app as a VIEW intent typed with the server's MIME type;
        // when no app handles that type, IntentHelper.openUrl is tried with the same URL.
        this.webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Html59951.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }

            }
        });

        // getStringExtra may return null, so the check below tests both null and empty before
        // using the value.
        String navigationPage = "";

        // get any page to load from start navigation page
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev661033.app662325.NAVIGATION_PAGE");
        }

        if (navigationPage != null && !navigationPage.equals("")) {
            String initialUrl = "file:///android_asset/Html59951" + navigationPage;
            this.webView.loadUrl(initialUrl);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Html59951_webview_content));
        }

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Kept so the page callbacks can change this item's action view later.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            setRefreshLoading();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; only when it cannot go back does the key reach
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Reloads currentUrl when known, which brings back the failed page even while
            // about:blank is showing after an error; otherwise falls back to reload.
            case R.id.refresh:
                if (this.webView != null) {
                    if (this.currentUrl != null) {
                        this.webView.loadUrl(this.currentUrl);
                    } else {
                        this.webView.reload();
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on the
     * current WebView; a missing method or a failed call is swallowed, so callers see no result
     * either way.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(this.webView);
            } catch (NoSuchMethodException e1) {
                // do nothing
            } catch (IllegalAccessException e1) {
                // do nothing
            } catch (InvocationTargetException e1) {
                // do nothing
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView before stopping cookie sync; clearing resumed keeps error dialogs
        // from opening while the activity is in the background.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Stays false when grantResults is empty, as when the permission request is cancelled.
        boolean granted = false;

        // Only code 1 with a pending callback is handled here; every other case goes to super.
        if (requestCode == 1) {

            if (geoCallback != null && geoOrigin != null) {
                if (grantResults.length > 0) {
                    granted = true;
                    // All results must be granted; one denial, for example fine denied and coarse
                    // granted, makes granted false.
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                }

                // Answers the WebView without retaining the decision, then clears both fields so a
                // later result cannot reuse this callback.
                geoCallback.invoke(geoOrigin, granted, false);
                geoCallback = null;
                geoOrigin = null;
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Mirrors onPause: the WebView resumes, cookie sync restarts and resumed allows error
        // dialogs again.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the WebView's back/forward state into the bundle that onCreate restores when no
        // navigation extra is given.
        this.webView.saveState(outState);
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
     * Handles database quota growth and geolocation prompts from page scripts.
     */
    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5,000,000 bytes yields a quota of
            // 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            final Html59951 activity = Html59951.this;
            if (activity.geolocationEnabled) {
                // get location permission
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html59951.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html59951.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are already held, so the origin is allowed at once without
                    // retaining the decision.
                    callback.invoke(origin, true, false);
                } else {
                    // save for permissions request
                    activity.geoCallback = callback;
                    // Stored before any request so onRequestPermissionsResult, or the dialog
                    // below, can answer the same origin.
                    activity.geoOrigin = origin;

                    // An explanation dialog comes first if either permission needs a rationale;
                    // otherwise the system request is made directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html59951.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html59951.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // the onRequestPermissionsResult method will handle the callback

                        // show explanation
                        String title = activity.getString(R.string.location_permission_request);

                        // OK starts the system request under code 1, whose result arrives in
                        // onRequestPermissionsResult; Cancel denies the origin at once through the
                        // stored callback.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request permissions
                                        ActivityCompat.requestPermissions(Html59951.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // no permission
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without pressing a button is treated as a denial.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
                        builder.setMessage(title).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();

                    } else {
                        // request permissions
                        ActivityCompat.requestPermissions(Html59951.this, locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation disabled every origin is refused without retaining the
                // decision.
                callback.invoke(origin, false, false);
            }
        }


    }

    /**
     * Tracks page loading for the refresh item, routes URLs through handleUrl and turns main-page
     * load errors into a retry dialog.
     */
    private final class PageViewClient extends WebViewClient {

        /**
         * Last URL handleUrl let load or handed to another app; read when a redirect lands on
         * about:blank to decide what to load or reopen.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state: restores the refresh icon and flushes cookies to storage.
            loading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }

            CookieSyncManager.getInstance().sync();

            // about:blank is what showNoInternetDialog loads after an error; clearing history then
            // makes Back leave the activity instead of stepping through older pages.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // about:blank is not recorded, so currentUrl keeps the failed page for refresh and
            // Retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            // A menu not yet created picks the progress view up later from the loading flag.
            loading = true;
            setRefreshLoading();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The dialog acts only when failingUrl equals currentUrl, so errors in other resources
            // are ignored.
            showNoInternetDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError errorResponse) {
            int code = errorResponse.getErrorCode();
            // This variant also reports failed subresources; the URL match inside
            // showNoInternetDialog limits the dialog to the page being shown.
            showNoInternetDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads end in handleUrl; true means the URL was dealt with here and the
            // WebView does not load it.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A null or empty URL is consumed without loading anything, and lastUrl takes that
            // value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * Starts an intent for the URI and returns whether it started; any exception shows the
         * given message unless the id is 0. Callers ignore the result and still report the URL as
         * handled.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();

            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Same as launchIntent but builds the intent from the scheme through IntentHelper and
         * always shows the generic message on failure.
         */
        private boolean launchUriIntent(Uri uri, String schemeType) {
            this.lastUrl = uri.toString();

            try {
                Intent i = IntentHelper.createIntent(uri, schemeType);
                startActivity(i);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        // checks the redirect url to see if it's an app intent that needs converting
        private boolean handleUrl(WebView view, Uri uri) {
            // Branches are tested top to bottom, so order matters: a tel: link is dialed even in
            // external mode because it is checked before externalUrlMode, while sms and smsto get
            // their own branch only when external mode is off.
            String scheme = uri.getScheme();
            String url = uri.toString();

            // android app intent uri
            if (UriUtils.isAppLink(uri)) {
                // A failed app link shows the URL in a message, yet the link still counts as
                // handled so the WebView never loads it.
                if (!IntentHelper.openAppLink(Html59951.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // telephone link
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                // Handled even when no dialer exists; launchIntent has already shown the message.
                return true;
            } else if (externalUrlMode == false && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                // Opened through the scheme-specific intent; failure only shows a message.
                return true;
            } else if ("mailto".equals(scheme)) {
                // mail link
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                // mailto, geo, market and vnd.youtube links below follow the same pattern with
                // their own error messages.
                return true;
            } else if ("geo".equals(scheme)) {
                // maps link
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalUrlMode) {
                // open normal http link in external viewer
                Uri extUri = null;
                // Kept outside the try so the catch can report the converted URL when conversion
                // succeeded.
                String extUrl = null;
                try {
                    // if it's already an mivorio link, just load it in this browser
                    if (UriUtils.isWebUri(uri)) {
                        // Web URIs stay in this WebView even in external mode; returning false
                        // lets it load them.
                        lastUrl = url;
                        return false;
                    }

                    // Converts the link, then hands it to an external browser; a missing browser
                    // only shows a message and lastUrl still becomes the converted URL.
                    extUri = IntentFactory.toExternalUri(uri);
                    extUrl = extUri.toString();

                    try {
                        // now tell external web browser to load it
                        IntentHelper.openUrl(view.getContext(), extUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = extUrl;
                } catch (Exception e) {
                    // report the url that failed to open
                    if (UriUtils.isWebUri(uri)) {
                        // The message shows the most specific URL known: the original for web
                        // URIs, the converted one if conversion succeeded, otherwise the original.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (extUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(extUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = extUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
                // Every outcome of external mode is reported as handled, so the WebView itself
                // never loads these links.
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // ignore this redirect
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // a redirect to a blank url: instead load or handle the last loaded url
                Uri lastUri = Uri.parse(this.lastUrl);

                // decide whether the last url needs its special scheme handled again
                boolean handleLast = false;
                // The blank-redirect branch: a lastUrl with one of the listed schemes is routed
                // through handleUrl again, so a blank page after a tel: link reopens the dialer
                // instead of loading tel: in the WebView; any other lastUrl is loaded directly.
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        handleLast = true;
                    }
                }

                if (handleLast) {
                    // lastUri is never about:blank here, since its scheme is one of those listed,
                    // so this call cannot re-enter the same branch.
                    handleUrl(view, lastUri);
                    return true;
                }
                // Returns true after loading lastUrl so the WebView does not also load the blank
                // page.
                view.loadUrl(this.lastUrl);
                return true;
            } else {
                // handle a normal http url
                this.lastUrl = url;
                // Ordinary URLs are recorded and returned as false so the WebView loads them
                // itself.
                return false;
            }
        }

        /**
         * Acts only when the failing URL is the page being shown; blanks the view and, while the
         * activity is visible, offers Retry or Cancel.
         */
        private void showNoInternetDialog(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                // onPageStarted skips about:blank, so currentUrl still names the failed page for
                // Retry and refresh.
                view.loadUrl("about:blank");

                // When paused or finishing, no dialog is shown and the blank page stays until
                // refresh.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html59951.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // currentUrl is read at click time, so the newest page that
                                // started loading is the one retried.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel leaves the blank page in place; refresh can still reload
                            // currentUrl.
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }
    }
}
