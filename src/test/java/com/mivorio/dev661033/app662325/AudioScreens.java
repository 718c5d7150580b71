package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The harness of the audio screen tests. A screen is opened from the launcher, as the user opens
 * it; the AudioService and the AudioCacheService it binds are real services, created once and
 * handed to the screen's binds by their intents. The services the screen starts are run as Android
 * would: AudioService gets a start command, a playlist manager handles the intent on the test's
 * thread as its worker would; the intents for the other services are kept for the test.
 */
abstract class AudioScreens {

    static final String PKG = "com.mivorio.dev661033.app662325";

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioService> serviceController;
    AudioService service;
    ServiceController<AudioCacheService> cacheController;
    AudioCacheService cacheService;
    ActivityController<Activity> screenController;
    /** The intents the screen sent its playlist manager, in order; each was handled. */
    final List<Intent> managerIntents = new ArrayList<>();
    /** Services asked to start that are neither the AudioService nor a playlist manager. */
    final List<Intent> otherServices = new ArrayList<>();
    private int startId;

    /** Opens a screen the way the user does: a tap on its line in the launcher. */
    @SuppressWarnings("unchecked")
    Activity open(String name) {
        close();
        // Shuffle and repeat are kept for all screens; each screen starts with them off.
        app.getSharedPreferences(PKG + ".AudioActivity", 0).edit().clear().commit();
        // The cache's binder goes out first: AudioService binds the cache as it is created.
        Intent bindCache = new Intent(app, AudioCacheService.class);
        cacheController = Robolectric.buildService(AudioCacheService.class, bindCache).create();
        cacheService = cacheController.get();
        // Robolectric hands this binder to a bindService with an equal intent. The screen and
        // AudioService then get these same instances.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(bindCache));
        // Binds are matched against this intent, action included, so it must equal the one the
        // screen binds with.
        Intent start = new Intent(PKG + ".audio.action.START", null, app, AudioService.class);
        serviceController = Robolectric.buildService(AudioService.class, start).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), service.onBind(start));

        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The launcher's rows follow this array, so the index of the class name is its row
        // position.
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf(name);
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PKG + "." + name, intent.getComponent().getClassName());
        // The screen is built from the intent the launcher sent, with whatever extras it carries.
        screenController = Robolectric.buildActivity((Class<Activity>) classOf(intent), intent).setup();
        idle();
        return screenController.get();
    }

    /** Closes the screen and opens it again by the same intent; the services and the modes stay. */
    @SuppressWarnings("unchecked")
    Activity reopen() {
        Intent intent = screenController.getIntent();
        // Stop and destroy run the screen's save and unbinding before the new instance is created.
        screenController.pause().stop().destroy();
        idle();
        screenController = Robolectric.buildActivity((Class<Activity>) classOf(intent), intent).setup();
        idle();
        return screenController.get();
    }

    /** Closes the screen, running what it asks of services as it stops, then its services. */
    void close() {
        if (screenController != null) {
            screenController.pause().stop().destroy();
            screenController = null;
            idle();
        }
        // Both controllers are set together in open, so one check covers them. AudioService goes
        // down before the cache it binds.
        if (serviceController != null) {
            serviceController.destroy();
            serviceController = null;
            cacheController.destroy();
            cacheController = null;
        }
        otherServices.clear();
        managerIntents.clear();
        // Starts left unhandled are dropped, so the next screen's idle sees none of them.
        shadowOf(app).clearStartedServices();
    }

    /** Runs the main looper, handing every service start asked for to its service. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String cls = intent.getComponent().getClassName();
            if (AudioService.class.getName().equals(cls)) {
                // startId rises with each start, as Android numbers the starts of one service.
                serviceController.withIntent(intent).startCommand(0, ++startId);
            } else if (cls.endsWith("_PlaylistManager")) {
                managerIntents.add(intent);
                handle(intent);
            } else if (!(AudioCacheService.class.getName().equals(cls) && intent.getAction() == null)) {
                // (Robolectric lists the bind of the cache service among the starts.)
                otherServices.add(intent);
            }
            // Handling a start may post work that starts further services. Idling again lets the
            // loop find them.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /** Runs the main looper until the condition holds; tags are read and files deleted on workers. */
    void waitFor(String what, BooleanSupplier condition) throws Exception {
        // At most 500 rounds of 10 ms, about five seconds, before the assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Does an IntentService's work on the test's thread, then runs what it led to. */
    void runIntentService(Intent intent) {
        handle(intent);
        idle();
    }

    @SuppressWarnings("unchecked")
    private static void handle(Intent intent) {
        try {
            Class<? extends IntentService> cls = (Class<? extends IntentService>) classOf(intent);
            ServiceController<? extends IntentService> worker = Robolectric.buildService(cls, intent).create();
            // getDeclaredMethod finds onHandleIntent only if this worker class declares it.
            // setAccessible lets the protected method be called.
            Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(worker.get(), intent);
            worker.destroy();
        } catch (ReflectiveOperationException e) {
            // An exception thrown inside onHandleIntent arrives wrapped as
            // InvocationTargetException, which is a ReflectiveOperationException, so it also fails
            // the test.
            throw new AssertionError(e);
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The actions the screen sent its playlist manager, in order. */
    List<String> managerActions(String name) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : managerIntents) {
            assertEquals(name, PKG + "." + name + "_PlaylistManager", intent.getComponent().getClassName());
            // Strips "PKG.Name.PlaylistManager.action." and keeps the bare action name.
            actions.add(intent.getAction().substring((PKG + "." + name + ".PlaylistManager.action.").length()));
        }
        return actions;
    }

    File savedFile(String name) {
        return new File(app.getFilesDir(), name + "_playlist.json");
    }

    /** The screen's saved playlist file, or null when there is none. */
    String savedPlaylist(String name) throws IOException {
        File file = savedFile(name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    /**
     * Writes the screen's saved playlist file as its manager does, stamped now, with these tracks
     * (file, type, title, ...). An open screen is closed first, so that its save on stop comes before.
     */
    void savePlaylist(String name, String... tracks) throws Exception {
        close();
        // Tracks come as triples, and one or two trailing values are ignored.
        int count = tracks.length / 3;
        String[] files = new String[count];
        String[] types = new String[count];
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = tracks[3 * i];
            types[i] = tracks[3 * i + 1];
            titles[i] = tracks[3 * i + 2];
        }
        String[] descriptions = new String[count];
        Arrays.fill(descriptions, "");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PKG + "." + name, name);
        // The name is expected to start with "Audio". The rest of it ends the folder name.
        expander.folder = name + "/playlist_662325_661033_" + name.substring("Audio".length());
        new Playlist.PlaylistLoader(expander.addTracks(files, titles, descriptions, types).build())
                .save(app, name + "_playlist.json");
    }

    /** Makes the saved playlist file look saved two days ago; returns its new timestamp. */
    long ageSavedPlaylist(String name) throws Exception {
        close();
        JSONObject saved = new JSONObject(savedPlaylist(name));
        // Two days of 86400000 ms each. The L keeps the product in long arithmetic.
        saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        // Mode 0 is MODE_PRIVATE, which replaces the whole file.
        try (OutputStream out = app.openFileOutput(name + "_playlist.json", 0)) {
            out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
        }
        return saved.getLong("timestamp");
    }

    /**
     * Opens the screen with an asset, the remote file and the live stream in its saved playlist,
     * the documented way to point a screen at another server.
     */
    Activity openWithRemoteFileAndStream(String name, String remoteUrl, String streamUrl) throws Exception {
        savePlaylist(name, "tone_a.wav", "asset", "Tone A", remoteUrl, "remote", "Remote", streamUrl, "stream", "Stream");
        Activity screen = open(name);
        // Exactly three rows, so the saved playlist stands in for the screen's arrays.
        assertEquals(name, 3, list(screen).getAdapter().getItemCount());
        return screen;
    }

    static String[] array(Activity screen, String name, String kind) {
        return screen.getResources().getStringArray(
                screen.getResources().getIdentifier(name + "_track_" + kind, "array", PKG));
    }

    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    static View row(Activity screen, int position) {
        RecyclerView recycler = list(screen);
        // A fixed 480 by 1600 layout makes the RecyclerView bind its rows. Without it, no holder
        // exists for the position.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    static String rowTitle(Activity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.row_title)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The screen's list holds its arrays' tracks; the M3U entry at the end adds what it lists. */
    static void assertListsTheArrays(String name, Activity screen) {
        String[] titles = array(screen, name, "titles");
        String[] descriptions = array(screen, name, "descriptions");
        // The last array entry must be the M3U playlist, and the loop below stops before it.
        assertEquals(name, "playlist", array(screen, name, "types")[titles.length - 1]);
        // The count uses >= because the playlist entry may add any number of rows, zero included.
        assertTrue(name, list(screen).getAdapter().getItemCount() >= titles.length - 1);
        for (int i = 0; i < titles.length - 1; i++) {
            assertEquals(name, titles[i], rowTitle(screen, i));
            assertEquals(name, descriptions[i],
                    ((TextView) row(screen, i).findViewById(R.id.row_description)).getText().toString());
        }
    }

    /** The long-press menu of a row, as the window builds it. */
    static ContextMenuBuilder longPressMenu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    static MenuItem menuItem(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Long-presses the row at position and picks the entry of this group from its menu. */
    void longPress(Activity screen, int position, int group) {
        MenuItem action = menuItem(longPressMenu(screen, position), group);
        assertNotNull("group " + group + " of row " + position, action);
        // Each entry's item id is the row position, which is how the screen knows which row was
        // pressed.
        assertEquals(position, action.getItemId());
        screen.onContextItemSelected(action);
        idle();
    }

    static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits for the track info dialog with this title; the tags and status pages are read on workers. */
    Dialog awaitTrackInfo(String name, String title) throws Exception {
        waitFor(name + ": no track info dialog with " + title, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                    && dialogText(dialog, R.id.title_text).startsWith(title);
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Closes the track info dialog with its button. Robolectric's showDialog prepares a dialog only
     * when it creates it, where Android prepares it at every showing, so the test drops the closed
     * dialog and the next showing builds and prepares it afresh.
     */
    void closeTrackInfo(Activity screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);
        idle();
    }

    /** A server on loopback at a free port, with the handler at this path. */
    static HttpServer serve(String path, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so a held response does not block the server's other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(path, handler);
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers with this status and body; no body at all when it is null. */
    static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 tells HttpServer that no body follows, while 0 would start a chunked
        // body.
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        // Closing ends the exchange. Until then the client waits for more of the response.
        exchange.close();
    }
}
