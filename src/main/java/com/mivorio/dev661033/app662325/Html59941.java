/*
 * Hosts a WebView that shows bundled HTML pages and decides, for each navigation, whether a link
 * stays in the WebView or is handed to another app through an Intent. onCreate configures the
 * WebView and attaches two clients: ChromeClient handles geolocation prompts and storage quota,
 * and PageClient handles link routing, load errors and the refresh indicator. It then loads a page
 * taken from the launching Intent, from saved state or from a string resource. PageClient and the
 * activity share currentUrl, loading and resumed: page callbacks write them, and the refresh menu,
 * error dialog and back key read them. A geolocation request that waits on runtime permission is
 * held in geoCallback and geoOrigin until onRequestPermissionsResult answers it.
 */
package com.mivorio.dev661033.app662325;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.webkit.CookieSyncManager;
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

public class Html59941 extends MivorioActivity
{
    WebView webView;
    MenuItem refreshItem;
    /**
     * Both location permissions are requested together, and onRequestPermissionsResult reports a
     * grant only when every entry in the result is granted.
     */
    private static String[] permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Last real URL seen by onPageStarted. about:blank never overwrites it, so after an error
     * swaps in the blank page, Retry and the refresh item still reload the page that failed.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause. handleLoadError checks it so the error dialog is not
     * shown while the activity is out of the foreground.
     */
    private boolean resumed;
    int pendingFlag = -1;
    private int savedFlag = -1;
    /**
     * When set, handleUrlLoading sends non-web links out to other apps, and SMS links skip the
     * dedicated compose path.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it because the
     * menu can be built after a load has already started.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Together with geoOrigin, holds a geolocation request whose answer waits on the runtime
     * permission result. Both are cleared once onRequestPermissionsResult invokes the callback.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    @Override
    public String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType()
    {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitle()
    {
        return getString(R.string.Html59941_activity_title);
    }

    @Override
    protected boolean shouldShowAds()
    {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected void setContentLayout()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void loadAds()
    {
        super.loadAds();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    private class ChromeClient extends WebChromeClient
    {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // With geolocation off, every origin is refused at once without touching runtime
            // permissions.
            if (geolocationEnabled)
            {
                // The request is answered immediately only if both fine and coarse location are
                // granted; missing either one routes it through the permission request.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html59941.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html59941.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    // Stored before any dialog or request, so the asynchronous permission result
                    // or the negative button can answer the same page later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // The rationale dialog appears only when the system asks for one. Its OK
                    // button starts the request with code 1, which onRequestPermissionsResult
                    // matches.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html59941.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html59941.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                switch (id)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html59941.this, permissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Refusing here answers the page without asking the
                                        // system, and the false retain flag means the decision is
                                        // not remembered.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html59941.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogListener)
                                .setNegativeButton(android.R.string.cancel, dialogListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        // Dismissing the dialog by back or an outside tap must
                                        // still answer the page, otherwise its geolocation request
                                        // stays pending.
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                })
                                .create().show();
                    }
                    else
                    {
                        ActivityCompat.requestPermissions(Html59941.this, permissions, 1);
                    }
                    // The callback is answered later, by the dialog or by
                    // onRequestPermissionsResult, so it must not be invoked here.
                    return;
                }
                // Permission is already held, so this origin is allowed without retaining the
                // decision.
                callback.invoke(origin, true, false);
            }
            else
            {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Each overflow grants twice the estimated size; for example, an estimate of 5 MB
            // raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    private class PageClient extends WebViewClient
    {
        String lastUrl = "";

        /**
         * Starts an Intent with the given action and returns false if startActivity throws,
         * showing a toast only when errorMsgId is non-zero. lastUrl is recorded before the
         * attempt, so the about:blank restore can still find it after a failure.
         */
        private boolean launchIntentForUri(String action, Uri uri, int errorMsgId)
        {
            try
            {
                lastUrl = uri.toString();

                Intent launchIntent = new Intent(action, uri);
                startActivity(launchIntent);
                return  true;
            }
            catch (Exception ex)
            {
                if (errorMsgId != 0)
                {
                    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Works like launchIntentForUri, but the Intent comes from IntentHelper.createIntent with
         * the scheme name, and a failure always shows the generic no-app message.
         */
        private boolean launchUriIntent(Uri uri, String name)
        {
            lastUrl = uri.toString();
            try
            {
                Intent launchIntent = IntentHelper.createIntent(uri, name);
                startActivity(launchIntent);
                return true;
            }
            catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself. Order matters: app links
         * come first, then the fixed schemes, then external-open mode, then the asset and
         * about:blank cases, and anything left loads in place. Most paths update lastUrl so a
         * later about:blank can be mapped back to it.
         */
        private boolean handleUrlLoading(final WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UriUtils.isAppLink(uri))
            {
                if (!IntentHelper.openAppLink(Html59941.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            // Phone links always open the dialer with ACTION_DIAL, whatever openExternally is set
            // to.
            if ("tel".equals(scheme))
            {
                launchIntentForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme)))    // Open SMS compose screen (but not if user wants page opened externally)
            {
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme))
            {
                Uri mailtoUri = IntentFactory.prepareUri(uri, 5418);
                launchIntentForUri(Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme))
            {
                launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme))
            {
                launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme))
            {
                launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // In external mode, web URIs still load inside the WebView by returning false. Every
            // other URI is converted and handed to IntentHelper.openUrl.
            if (openExternally)
            {
                String url = null;
                Uri normalizedUri = null;
                try
                {
                    if (UriUtils.isWebUri(uri))
                    {
                        lastUrl = uriString;
                        return false;
                    }
                    normalizedUri = IntentFactory.toExternalUri(uri);
                    url = normalizedUri.toString();

                    try
                    {
                        IntentHelper.openUrl(view.getContext(), url);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = url;
                }
                catch (Exception ex)
                {
                    // The toast names whichever URI the conversion reached: the original web URI,
                    // the converted URI, or the original when conversion threw before producing a
                    // result.
                    if (UriUtils.isWebUri(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    }
                    else if (normalizedUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(normalizedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    }
                }
                // Returns true even on failure, so the WebView never tries to render the scheme
                // itself.
                return true;
            }
            // The asset webkit directory URL is passed straight to the WebView, without updating
            // lastUrl.
            if ("file:///android_asset/webkit/".equals(uriString))
            {
                return false;
            }
            // When a navigation to about:blank arrives, the previous URL is brought back. If it
            // had one of the listed app schemes, it is re-dispatched through handleUrlLoading so
            // the matching Intent branch runs again; otherwise it is loaded into the WebView.
            if ("about:blank".equalsIgnoreCase(uriString))  // Restore original URL
            {
                boolean restoreUrl = false;
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null)
                {
                    String lastUriScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastUriScheme) ||
                            "tel".equals(lastUriScheme) ||
                            "mailto".equals(lastUriScheme) ||
                            "geo".equals(lastUriScheme) ||
                            "market".equals(lastUriScheme) ||
                            "vnd.youtube".equals(lastUriScheme) ||
                            "sms".equals(lastUriScheme) ||
                            "smsto".equals(lastUriScheme))
                    {
                        restoreUrl = true;
                    }
                }
                if (restoreUrl)
                {
                    handleUrlLoading(view, lastUri); // Recursive
                }
                else
                {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Ordinary URLs load in the WebView and become the restore target for a later
            // about:blank.
            lastUrl = uriString;
            return false;
        }

        /**
         * Only a failure of the main page matters; errors whose URL differs from currentUrl, such
         * as failed subresources, are ignored. The failed page is replaced with about:blank, and
         * the dialog is skipped when the activity is not resumed or is finishing.
         */
        private void handleLoadError(final WebView view, String failedUrl)
        {
            if (currentUrl == null || !currentUrl.equals(failedUrl))
            {
                return;
            }
            view.loadUrl("about:blank");

            if (!resumed  || isFinishing())
            {
                return;
            }

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html59941.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    if (currentUrl != null)
                    {
                        // currentUrl still names the failed page, because onPageStarted skips
                        // about:blank.
                        view.loadUrl(currentUrl);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failedUrl)
        {
            handleLoadError(view, failedUrl);
        }

        /**
         * This request-based overload passes the request URL to the same handler, so the
         * currentUrl comparison filters out subresource failures here too.
         */
        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // The blank placeholder is not recorded, so currentUrl keeps pointing at the real
            // page.
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }

            loading = true;
            if (refreshItem != null)
            {
                updateRefreshItem();
            }
        }

        @Override
        public void onPageFinished(final WebView view, String url)
        {
            // Returns the refresh item to its normal icon, flushes cookies, and clears back
            // history once about:blank has loaded, so the back key cannot step into entries from
            // before it.
            loading = false;
            if (refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }

            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank"))
            {
                view.clearHistory();
            }
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUrlLoading(view, request.getUrl());
        }

        /**
         * This legacy string overload swallows null or empty URLs, returning true and storing the
         * URL as lastUrl. Any other URL takes the same routing as the request overload.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            return handleUrlLoading(view, Uri.parse(url));
        }
    }

    /**
     * Calls a no-argument WebView method by name through reflection. A missing or throwing method
     * is ignored, so onPause and onResume still complete.
     */
    private void callWebViewMethod(String functionName)
    {
        if (webView == null)
        {
            return;
        }
        try
        {
            Method method = WebView.class.getMethod(functionName);
            method.invoke(webView);
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex1)
        {
        }
    }

    /**
     * Replaces the refresh icon with the progress action view; onPageFinished sets it back to
     * null.
     */
    protected void updateRefreshItem()
    {
        if (refreshItem == null)
        {
            return;
        }
        android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html59941_activity_title);

        // The CookieSyncManager instance must exist before onResume and onPause call getInstance
        // on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Places the database path under the app's private data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed-content and third-party cookie settings exist only from API 21.
        if (Build.VERSION.SDK_INT >= 21)
        {
            webView.getSettings().setMixedContentMode(2);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);    // Plugin support
        }

        /* Zoom settings */
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Each download is offered to an app that can view the URL with its MIME type. If none
        // matches, IntentHelper.openUrl is called with the plain URL instead.
        webView.setDownloadListener(new android.webkit.DownloadListener()
        {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String page = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            page = intent.getStringExtra("com.mivorio.dev661033.app662325.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals(""))
        {
            String fileUrl = "file:///android_asset/Html59941" + page;
            webView.loadUrl(fileUrl);
        }
        else if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        }
        else
        {
            String fileUrl = getString(R.string.Html59941_webview_content);
            webView.loadUrl(fileUrl);
        }
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can swap its action view. If a load is already running when the
        // menu is built, the progress view is applied now.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
        {
            updateRefreshItem();
        }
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
        // Back steps through WebView history first; the activity handles back only when the
        // WebView has no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    // Refresh prefers currentUrl, so after the error placeholder it reloads the
                    // failed page rather than about:blank. reload() is used only when no page has
                    // started yet.
                    if (currentUrl != null)
                    {
                        webView.loadUrl(currentUrl);
                    }
                    else
                    {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Pauses the WebView and cookie syncing, and clears resumed so load-error dialogs are
        // suppressed while paused.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 1 with a pending geolocation request is handled here; everything else
        // goes to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null)
        {
            boolean granted = true;
            // An empty result array counts as a denial.
            if (grantResults.length > 0)
            {
                for (int permissionResult : grantResults)
                {
                    if (permissionResult != PackageManager.PERMISSION_GRANTED)
                    {
                        granted = false;
                        break;
                    }
                }
            }
            else
            {
                granted = false;
            }
            // The request is answered once and then cleared, so a later result cannot invoke a
            // stale callback.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onResume()
    {
        super.onResume();

        // Mirrors onPause: resumes the WebView, restarts cookie syncing, and sets resumed so error
        // dialogs can show again.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // onCreate restores this saved WebView state only when no NAVIGATION_PAGE extra is
        // present.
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
}
