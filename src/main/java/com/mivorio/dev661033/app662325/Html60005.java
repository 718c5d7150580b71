/*
 * Hosts a WebView that shows bundled HTML pages and sends non-web links such as phone, mail, map,
 * store and video links to other apps. onCreate configures the WebView, installs
 * ArchiveChromeClient and ArchiveViewClient, and picks the first page. The view client keeps
 * currentUrl and pageLoading up to date, which drive the refresh menu item and the retry dialog,
 * and it routes each navigation through routeUrl. The chrome client parks a geolocation prompt in
 * pendingCallback and pendingOrigin until onRequestPermissionsResult answers it under request code
 * 1. onResume and onPause forward to the WebView, toggle cookie syncing and set the resumed flag
 * that the error dialog checks.
 */
package com.mivorio.dev661033.app662325;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Html60005 extends MivorioActivity
{
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult grants the origin only if every returned entry is granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so it is shared by all instances; shouldShowAds passes it this activity and the
     * literal "none".
     */
    private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();
    /**
     * Answers storage-quota and geolocation requests from page content. A geolocation prompt is
     * answered at once, from the rationale dialog, or later from onRequestPermissionsResult.
     */
    private final class ArchiveChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Each overflow raises the quota to twice the page's estimate; for example, an
            // estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                // When both permissions are already held, the origin is allowed immediately. The
                // retain argument is false, so the WebView asks again on the next request.
                if (ContextCompat.checkSelfPermission(Html60005.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html60005.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                    return;
                }

                // Kept in activity fields because the answer arrives asynchronously, in the dialog
                // handlers or in onRequestPermissionsResult. A newer prompt overwrites an older
                // one that is still pending.
                pendingCallback = callback;
                pendingOrigin = origin;

                // The explanatory dialog appears only when the system reports that a rationale
                // should be shown for either permission. Otherwise the system request is made
                // directly in the else branch.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html60005.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html60005.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                    String message = getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK starts the system request, whose result comes back through
                            // onRequestPermissionsResult with code 1. Cancel denies the pending
                            // origin at once.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html60005.this, locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingCallback.invoke(pendingOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    // Back or an outside touch goes through onCancel, so the page still receives a
                    // denial.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html60005.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, clickHandler)
                            .setNegativeButton(android.R.string.cancel, clickHandler)
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    pendingCallback.invoke(pendingOrigin, false, false);
                                }
                            });
                    builder.create().show();
                }
                else
                {
                    ActivityCompat.requestPermissions(Html60005.this, locationPermissions, 1);
                }
            }
            else
            {
                // With geolocation off, every origin is denied without any prompt.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks loading state for the refresh item and sends each navigation through routeUrl. A
     * false result lets the WebView load the URL itself; true means the URL was handled elsewhere
     * or dropped.
     */
    private final class ArchiveViewClient extends WebViewClient
    {
        /**
         * Most recent target that was routed or handed off; routeUrl reads it back when the
         * WebView navigates to about:blank.
         */
        String lastUri = "";

        /**
         * lastUri is recorded before the attempt, so it is set even when no app opens. Any
         * exception from building or starting the intent shows a toast and returns false.
         */
        private boolean openExternalUri(Uri uri, String uriStr)
        {
            lastUri = uri.toString();
            try
            {
                Intent intent = IntentHelper.createIntent(uri, uriStr);
                startActivity(intent);
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Same pattern as openExternalUri but with an explicit intent action. A failedMessageId of
         * 0 suppresses the toast. Callers in routeUrl ignore the result and report the URL as
         * handled either way.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int failedMessageId)
        {
            lastUri = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            }
            catch (Exception e)
            {
                if (failedMessageId != 0)
                    Toast.makeText(getApplicationContext(), failedMessageId, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        /**
         * Removes the spinner from the refresh item and flushes cookies. When the page is
         * about:blank, which showConnectionError loads, history is cleared so canGoBack is false
         * and Back falls through to the activity.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is never stored as currentUrl, so refresh and Retry still target the
            // last real page.
            if (!url.equals("about:blank"))
                currentUrl = url;
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Older variant of the error callback; both variants pass the failing URL to
            // showConnectionError.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        /**
         * Errors count only for the main page: a failing URL that differs from currentUrl, such as
         * an image, is ignored. The page is blanked even when the dialog is then skipped because
         * the activity is paused or finishing.
         */
        private void showConnectionError(final WebView view, String url)
        {
            if (currentUrl == null || !currentUrl.equals(url))
                return;

            view.loadUrl("about:blank");

            if (!resumed || isFinishing())
                return;

            android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Html60005.this);
            alertBuilder.setTitle("No Internet connection");
            alertBuilder.setMessage("Please check your connection and try again.");
            // Retry reloads currentUrl, which onPageStarted did not replace with about:blank.
            alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (currentUrl != null)
                        view.loadUrl(currentUrl);
                }
            });
            alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            alertBuilder.create().show();
        }

        private boolean routeUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String uriStr = uri.toString();
            // App links take precedence over every scheme check. A failure only shows a toast;
            // lastUri is still updated.
            if (UriUtils.isAppLink(uri))
            {
                if (!IntentHelper.openAppLink(Html60005.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

                lastUri = uri.toString();
                return true;
            }

            // tel is handled regardless of externalHandling. ACTION_DIAL shows the number in the
            // dialer instead of calling it.
            if ("tel".equals(scheme))
            {
                Uri intentCall = IntentFactory.prepareUri(UriUtils.getPhoneNumber(uri), 5432);
                startIntentWithFallback(Intent.ACTION_DIAL, intentCall, R.string.dialer_not_available);
                return true;
            }
            else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                Uri intentSms = IntentFactory.prepareUri(uri, 5432);
                openExternalUri(intentSms, scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                Uri intentEmail = IntentFactory.prepareUri(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, intentEmail, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                Uri intentMap = IntentFactory.prepareUri(uri, 5418);
                startIntentWithFallback(Intent.ACTION_VIEW, intentMap, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                Uri intentMarket = IntentFactory.prepareUri(uri, 5432);
                startIntentWithFallback(Intent.ACTION_VIEW, intentMarket, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                Uri intentYouTube = IntentFactory.prepareUri(uri, 5383);
                startIntentWithFallback(Intent.ACTION_VIEW, intentYouTube, R.string.no_app_found_to_open_url);
                return true;
            }

            // In external mode, web URIs still load in the WebView. Any other scheme is converted
            // by IntentFactory.toExternalUri and opened through IntentHelper.openUrl. An
            // ActivityNotFoundException there only shows a toast; other exceptions fall through to
            // the failure toasts below.
            if (externalHandling)
            {
                String fallbackUrl = null;
                Uri intentUri = null;
                try
                {
                    if (UriUtils.isWebUri(uri))
                    {
                        lastUri = uriStr;
                        return false;
                    }
                    else
                    {
                        intentUri = IntentFactory.toExternalUri(uri);

                        try
                        {
                            fallbackUrl = intentUri.toString();
                            IntentHelper.openUrl(view.getContext(), fallbackUrl);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUri = fallbackUrl;
                        return true;
                    }
                }
                catch (Exception e)
                {
                }

                // Reached only after an exception. The URL is reported in a toast and the WebView
                // is told not to load it. If the conversion succeeded before the exception, the
                // converted URI is shown and lastUri keeps fallbackUrl.
                if (UriUtils.isWebUri(uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    if (intentUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUri = fallbackUrl;
                        return true;
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUri = uriStr;
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(uriStr))
            {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(uriStr))
            {
                Uri lastUriValue = Uri.parse(lastUri);
                boolean routeLastUri = false;
                if (lastUriValue != null)
                {
                    String lastUriScheme = lastUriValue.getScheme();
                    routeLastUri = "mivorio".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) ||
                            "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) ||
                            "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme);
                }

                if (routeLastUri)
                {
                    routeUrl(view, lastUriValue);
                    return true;
                }

                view.loadUrl(lastUri);
                return true;
            }

            // Any other URL, such as a bundled file page, loads in the WebView and becomes
            // lastUri.
            lastUri = uriStr;
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is swallowed. Navigation is cancelled and lastUri takes that
            // value.
            if (url == null || url.equals(""))
            {
                lastUri = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return routeUrl(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // Newer overload; it applies the same routing to the request's URI.
            return routeUrl(view, request.getUrl());
        }
    }

    WebView webView;
    int menuIndex = -1;
    MenuItem refreshItem;
    private int lastIndex = -1;
    /**
     * True between onResume and onPause; gates the connection-error dialog.
     */
    private boolean resumed;
    /**
     * Last non-blank URL whose load started. It is the target of refresh and Retry, and the filter
     * for which load errors count.
     */
    private String currentUrl;
    /**
     * Selects the alternate branch in routeUrl that converts non-web URIs for external apps; false
     * as initialized.
     */
    private boolean externalHandling = false;
    /**
     * Set when a page starts and cleared when it finishes, so a menu created mid-load can still
     * show the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the permission prompt flow.
     */
    private boolean geolocationEnabled = false;
    /**
     * Applied to zoom support, built-in zoom controls, overview mode and wide viewport in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Geolocation prompt awaiting the runtime permission answer, paired with pendingOrigin.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method, an
     * access failure or an exception thrown inside the call is swallowed. Does nothing before
     * webView is assigned.
     */
    private void callWebViewMethod(String methodName)
    {
        if (webView == null)
            return;

        try
        {
            Method m = WebView.class.getMethod(methodName);
            m.invoke(webView);
        }
        catch (NoSuchMethodException e)
        {
            // No-op
        }
        catch (IllegalAccessException e)
        {
            // No-op
        }
        catch (InvocationTargetException e)
        {
            // No-op
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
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
        return getString(R.string.Html60005_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.webview_main);
    }

    /**
     * Runs the base ad loading, then places the content banner; onCreate also shows the same
     * banner directly.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Swaps the refresh icon for a progress view; onPageFinished restores it by clearing the
     * action view. Does nothing until the options menu exists.
     */
    protected final void updateRefreshItem()
    {
        if (refreshItem == null)
            return;

        android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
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
        setActivityTitle(R.string.Html60005_activity_title);

        // The sync manager must exist before getInstance is called in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From API 21, mixed content uses compatibility mode and third-party cookies are accepted
        // for this WebView.
        if (Build.VERSION.SDK_INT >= 21)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom works without the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to a viewer app with their MIME type. If no app matches, the bare
        // URL goes to IntentHelper.openUrl.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String initialUrl = "";
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, which the check below covers.
        if (intent != null)
            initialUrl = intent.getStringExtra("com.mivorio.dev661033.app662325.NAVIGATION_PAGE");
        if (initialUrl != null && !initialUrl.equals(""))
        {
            initialUrl = "file:///android_asset/Html60005" + initialUrl;
            webView.loadUrl(initialUrl);
        }
        else if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Html60005_webview_content));
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * If a page started loading before the menu existed, the spinner is applied now, because
     * onPageStarted found refreshItem null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading)
            updateRefreshItem();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Back first steps through the WebView history; the activity handles it only when none is
     * left.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Refresh loads currentUrl instead of calling reload, so after an error, while the WebView
     * shows about:blank, the failed page is fetched again. reload is used only when no page has
     * started yet.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Pauses the WebView, stops cookie syncing and clears resumed, which suppresses error dialogs
     * while in the background.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        callWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    /**
     * For code 1 with a prompt pending, the origin is granted only if the result array is
     * non-empty and every entry is granted; an empty array counts as denial. The pending fields
     * are then cleared so a later result is not applied twice. All other cases go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (pendingCallback != null && pendingOrigin != null)
                {
                    boolean granted = false;
                    if (grantResults.length > 0)
                    {
                        granted = true;

                        int len = grantResults.length;
                        for (int i = 0; i < len; i++)
                        {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                            {
                                granted = false;
                                break;
                            }
                        }
                    }
                    pendingCallback.invoke(pendingOrigin, granted, false);
                    pendingCallback = null;
                    pendingOrigin = null;
                    return;
                }
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Mirrors onPause: it resumes the WebView, restarts cookie syncing and re-enables error
     * dialogs.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        callWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    /**
     * Stores the WebView's back/forward list in the bundle. onCreate restores it only when no
     * navigation extra is given.
     */
    @Override
    public void onSaveInstanceState(Bundle saveBundle)
    {
        webView.saveState(saveBundle);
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
