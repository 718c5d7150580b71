/*
 * Drives each web page screen through the launcher and checks its jobs: the first page it loads,
 * the page kept across a rotation, refresh progress, how links, downloads and load errors are
 * handled, geolocation prompts and the back key. htmlScreens picks the screen names out of the
 * launcher's class array, and openFromLauncher turns one name into a running activity by clicking
 * its row and building the activity from the intent the launcher started. Each test then takes the
 * screen's clients and listener from the ShadowWebView, calls them directly and reads the results
 * back through shadows: last loaded URL, history, next started activity, latest toast and latest
 * dialog.
 */
package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The jobs of the 18 web page screens. Each test runs over all of them, since each screen is its
 * own code. Robolectric's WebView loads no page, so the tests play the WebView's part: they call
 * the screen's own WebViewClient, WebChromeClient and DownloadListener as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlScreensTest {

    /**
     * A plain web page used as "some other page": it is pushed into history, passed to the page
     * callbacks, and expected back after a refresh and after a retry.
     */
    private static final String PAGE = "https://example.com/news.html";

    /** The web page screens, as the launcher lists them. */
    static List<String> htmlScreens() {
        List<String> names = new ArrayList<>();
        for (String name : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes)) {
            // Only launcher entries whose class name starts with "Html" count as web page screens.
            if (name.startsWith("Html")) {
                names.add(name);
            }
        }
        // Fails at once if the array gains or loses a web screen, so every loop below is known to
        // cover all 18.
        assertEquals(18, names.size());
        return names;
    }

    /** Opens a screen the way the user does: a tap on its line in the launcher. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> openFromLauncher(String name) throws ClassNotFoundException {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        // The first child of the launcher's content view is taken to be its list, as in
        // LauncherActivityTest.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        // The row position is taken to be the name's index in the class array; List.indexOf gives
        // -1 for a name that is not in it.
        int position = java.util.Arrays.asList(classes).indexOf(name);
        list.performItemClick(null, position, position);
        // The launcher's started intent is read from its shadow, and the class named by its
        // component decides which activity gets built.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // Building with the launcher's own intent keeps whatever extras the launcher put on it;
        // setup() runs create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * Every screen is expected to host its WebView under the same id.
     */
    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static String contentUrl(Activity activity, String name) {
        // The resource is looked up by name at run time because its name depends on the screen,
        // e.g. "Html59932" reads "Html59932_webview_content"; getIdentifier gives 0 for an unknown
        // name, and getString(0) then throws Resources.NotFoundException.
        return activity.getString(activity.getResources().getIdentifier(name + "_webview_content", "string", activity.getPackageName()));
    }

    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        // Only the URL and the main-frame flag vary; everything else describes a plain GET with no
        // headers, started by a gesture and not a redirect. The main-frame flag is what
        // onReceivedError uses to tell a failed page from a failed picture.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void eachScreenOpensItsPageOrTheBundledPageTheExtraNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : htmlScreens()) {
            Activity activity = openFromLauncher(name).get();
            String url = contentUrl(activity, name);
            // The first URL the screen loads must be exactly its content string.
            assertEquals(name, url, shadowOf(webView(activity)).getLastLoadedUrl());
            String assetPrefix = "file:///android_asset/";
            assertTrue(name, url.startsWith(assetPrefix));
            // AssetManager.open throws if the bundled file is absent, so opening it proves the
            // page ships with the app; the stream is closed at once because only its presence
            // matters.
            InputStream page = app.getAssets().open(url.substring(assetPrefix.length()));
            page.close();

            Intent intent = new Intent(app, activity.getClass()).putExtra("com.mivorio.dev661033.app662325.NAVIGATION_PAGE", "/index.html");
            Activity navigated = Robolectric.buildActivity(activity.getClass(), intent).setup().get();
            assertEquals(name, "file:///android_asset/" + name + "/index.html", shadowOf(webView(navigated)).getLastLoadedUrl());
        }
    }

    @Test
    public void eachScreenKeepsItsPageAcrossARotation() throws Exception {
        for (String name : htmlScreens()) {
            ActivityController<Activity> controller = openFromLauncher(name);
            String url = contentUrl(controller.get(), name);
            // Two history entries leave one to go back to after the restore, which canGoBack then
            // checks.
            shadowOf(webView(controller.get())).pushEntryToHistory(url);
            shadowOf(webView(controller.get())).pushEntryToHistory(PAGE);

            // recreate destroys the activity and builds a new one from its saved instance state,
            // as a configuration change does.
            controller.recreate();
            // recreate yields a new activity and WebView, so the shadow is taken afresh from the
            // new view.
            ShadowWebView restored = shadowOf(webView(controller.get()));
            assertEquals(name, PAGE, webView(controller.get()).getUrl());
            assertTrue(name, webView(controller.get()).canGoBack());
            // restored, not loaded afresh
            assertEquals(name, PAGE, restored.getLastLoadedUrl());
        }
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloadsThePage() throws Exception {
        for (String name : htmlScreens()) {
            Activity activity = openFromLauncher(name).get();
            WebView webView = webView(activity);
            WebViewClient client = shadowOf(webView).getWebViewClient();

            // the page starts before the menu exists: the menu shows the progress at once
            client.onPageStarted(webView, PAGE, null);
            // A PopupMenu supplies a real Menu object for the screen to fill, without an action
            // bar.
            Menu menu = new PopupMenu(activity, webView).getMenu();
            activity.onCreateOptionsMenu(menu);
            MenuItem refresh = menu.findItem(R.id.refresh);
            // A non-null action view on the refresh item is how the progress shows.
            assertNotNull(name, refresh.getActionView());

            client.onPageFinished(webView, PAGE);
            // Finishing the page removes the progress view; starting the next load brings it back.
            assertNull(name, refresh.getActionView());
            client.onPageStarted(webView, PAGE, null);
            assertNotNull(name, refresh.getActionView());
            client.onPageFinished(webView, PAGE);

            // Loading a different URL first means the next assertion passes only if selecting
            // refresh loads PAGE again.
            webView.loadUrl("about:blank");
            // true means the screen handled the refresh item itself.
            assertTrue(name, activity.onOptionsItemSelected(refresh));
            assertEquals(name, PAGE, shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void linksWithSpecialSchemesGoToAnotherAppOrToastWhenNoneCan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each row holds the link tapped, the action the started intent must carry and that
        // intent's data; the tel row expects the dashes taken out of the number.
        String[][] links = {
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
                {"tel:+1-555-123-4567", Intent.ACTION_DIAL, "tel:+15551234567"},
                {"sms:5551234", Intent.ACTION_SENDTO, "sms:5551234"},
                {"smsto:5551234", Intent.ACTION_SENDTO, "smsto:5551234"},
                {"geo:0,0?q=Berlin", Intent.ACTION_VIEW, "geo:0,0?q=Berlin"},
                {"market://details?id=org.example", Intent.ACTION_VIEW, "market://details?id=org.example"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
                {"mivorio://open/page", Intent.ACTION_VIEW, "mivorio://open/page"},
        };
        // Each row holds a link and the exact toast shown when no app can take it; the last row
        // expects the escaped space decoded in the message.
        String[][] toasts = {
                {"mailto:info@example.com", app.getString(R.string.no_email_clients_configured)},
                {"tel:555", app.getString(R.string.dialer_not_available)},
                {"sms:5551234", app.getString(R.string.no_app_found_to_open_url)},
                {"geo:0,0", app.getString(R.string.no_app_found_to_open_map_location)},
                {"market://details?id=x", app.getString(R.string.no_app_found_to_open_market_link)},
                {"vnd.youtube:abc", app.getString(R.string.no_app_found_to_open_url)},
                {"mivorio://open/a%20page", app.getString(R.string.failed_to_open_url, "mivorio://open/a page")},
        };
        for (String name : htmlScreens()) {
            // With activity checks off, startActivity succeeds even though nothing installed
            // matches, so every link leaves a started intent to inspect.
            shadowOf(app).checkActivities(false);
            Activity activity = openFromLauncher(name).get();
            WebView webView = webView(activity);
            WebViewClient client = shadowOf(webView).getWebViewClient();

            for (String[] link : links) {
                // true tells the WebView not to load the link itself.
                assertTrue(name + " " + link[0], client.shouldOverrideUrlLoading(webView, request(link[0], true)));
                Intent sent = shadowOf(activity).getNextStartedActivity();
                assertEquals(name + " " + link[0], link[1], sent.getAction());
                assertEquals(name + " " + link[0], link[2], sent.getDataString());
            }
            // web pages and the bundled pages stay in the WebView
            assertFalse(name, client.shouldOverrideUrlLoading(webView, request(PAGE, true)));
            assertFalse(name, client.shouldOverrideUrlLoading(webView, request(contentUrl(activity, name), true)));
            // Neither the web page nor the bundled page may have started an activity.
            assertNull(name, shadowOf(activity).getNextStartedActivity());

            // With checks on, an intent that no activity resolves makes startActivity throw
            // ActivityNotFoundException; each screen is expected to answer with a toast instead.
            shadowOf(app).checkActivities(true);
            for (String[] toast : toasts) {
                // Clearing toasts first keeps a toast from an earlier row from satisfying this
                // one.
                ShadowToast.reset();
                assertTrue(name + " " + toast[0], client.shouldOverrideUrlLoading(webView, request(toast[0], true)));
                assertEquals(name + " " + toast[0], toast[1], ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void aDownloadGoesToAnAppForItsTypeElseToTheBrowser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String file = "https://example.com/files/report.pdf";
        // Registers one browser that takes https VIEW intents in the DEFAULT and BROWSABLE
        // categories; nothing is registered for application/pdf.
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        packageManager.addIntentFilterForActivity(browser, filter);

        for (String name : htmlScreens()) {
            shadowOf(app).checkActivities(false);
            Activity activity = openFromLauncher(name).get();
            WebView webView = webView(activity);

            // The arguments are the file URL, user agent, an empty content disposition, the MIME
            // type and the length, in the order WebView passes them.
            shadowOf(webView).getDownloadListener().onDownloadStart(file, "agent", "", "application/pdf", 1000);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(name, Intent.ACTION_VIEW, sent.getAction());
            assertEquals(name, file, sent.getDataString());
            // With checks off, the first intent, typed as a PDF, is started as it stands.
            assertEquals(name, "application/pdf", sent.getType());

            // no app takes PDFs: the browser gets the link
            shadowOf(app).checkActivities(true);
            // With checks on, the typed intent finds no PDF handler; the second intent carries no
            // type and is BROWSABLE, so the registered browser resolves it.
            shadowOf(webView).getDownloadListener().onDownloadStart(file, "agent", "", "application/pdf", 1000);
            sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(name, Intent.ACTION_VIEW, sent.getAction());
            assertEquals(name, file, sent.getDataString());
            assertNull(name, sent.getType());
            assertTrue(name, sent.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
    }

    @Test
    public void aMainPageThatFailsIsBlankedAndRetryReloadsIt() throws Exception {
        // Fakes a failed DNS lookup, the kind of error a main page hits offline.
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // Holds the dialog from the screen before, so each screen is shown to raise a dialog of
        // its own rather than leave ShadowDialog's older one as the latest.
        android.app.Dialog previous = null;
        for (String name : htmlScreens()) {
            Activity activity = openFromLauncher(name).get();
            WebView webView = webView(activity);
            ShadowWebView shadow = shadowOf(webView);
            WebViewClient client = shadow.getWebViewClient();

            // Starting PAGE tells the client which page is loading; that is the URL the retry must
            // load again.
            client.onPageStarted(webView, PAGE, null);
            // a picture of the page fails: the page stays
            client.onReceivedError(webView, request("https://example.com/logo.png", false), error);
            // A failed picture leaves the last load at the screen's first page.
            assertEquals(name, contentUrl(activity, name), shadow.getLastLoadedUrl());

            client.onReceivedError(webView, request(PAGE, true), error);
            assertEquals(name, "about:blank", shadow.getLastLoadedUrl());
            // The test plays the WebView here, starting and finishing the blank page, and history
            // is expected to be cleared by then.
            client.onPageStarted(webView, "about:blank", null);
            client.onPageFinished(webView, "about:blank");
            assertTrue(name, shadow.wasClearHistoryCalled());

            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotSame(name, previous, dialog);
            assertTrue(name, dialog.isShowing());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // AlertDialog buttons post their click to the main looper, so it is idled before the
            // reload is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(name, PAGE, shadow.getLastLoadedUrl());
            // Dismissed so the next screen's dialog starts from no dialog showing.
            dialog.dismiss();
            previous = dialog;
        }
    }

    @Test
    public void aLocationRequestIsRefusedWhileGeolocationIsOff() throws Exception {
        for (String name : htmlScreens()) {
            Activity activity = openFromLauncher(name).get();
            WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
            final List<Object> answer = new ArrayList<>();
            // The callback records origin, allow and retain in order for the comparison below.
            chrome.onGeolocationPermissionsShowPrompt("https://example.com", new GeolocationPermissions.Callback() {
                @Override
                public void invoke(String origin, boolean allow, boolean retain) {
                    answer.add(origin);
                    answer.add(allow);
                    answer.add(retain);
                }
            });
            // The origin is echoed back with allow false and retain false, so the refusal is not
            // remembered.
            assertEquals(name, java.util.Arrays.<Object>asList("https://example.com", false, false), answer);
            // No runtime location permission was requested either.
            assertNull(name, shadowOf(activity).getLastRequestedPermission());
        }
    }

    @Test
    public void backGoesBackInThePageHistoryThenLeaves() throws Exception {
        for (String name : htmlScreens()) {
            Activity activity = openFromLauncher(name).get();
            ShadowWebView shadow = shadowOf(webView(activity));
            // Two entries give one step back inside the page history before the screen has to
            // close.
            shadow.pushEntryToHistory(contentUrl(activity, name));
            shadow.pushEntryToHistory(PAGE);

            // The first press goes back in the WebView and leaves the activity open.
            pressBack(activity);
            assertEquals(name, 1, shadow.getGoBackInvocations());
            assertFalse(name, activity.isFinishing());

            pressBack(activity);
            // The count stays at 1: with no history left, the second press finishes the activity
            // instead of calling goBack.
            assertEquals(name, 1, shadow.getGoBackInvocations());
            assertTrue(name, activity.isFinishing());
        }
    }

    private static void pressBack(Activity activity) {
        // Both halves of a press are sent, as a real key does, so a screen that acts on either one
        // is covered.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
