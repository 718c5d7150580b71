/*
 * Tests each playlist manager, an IntentService per audio id, by building the service for one
 * action intent, calling its onHandleIntent by reflection, and collecting the local broadcasts it
 * sends. The helpers build LOAD, EXPAND, SAVE and CANCEL intents with the extras the service
 * reads, and reach the manager's static current-playlist getter and setter and its static status
 * reader by their signatures. Two pieces of state carry over between the steps of a test: the
 * saved JSON file in the app's files directory and the manager's static current playlist. Every
 * test loops over all 66 ids and checks broadcast actions, status extras and file contents.
 */
package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Each job of the playlist managers, run over all 66 of them: every manager is its own code.
 * The intents are the ones the audio screens send; onHandleIntent is called as the worker would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    private static final String PKG = "com.mivorio.dev661033.app662325";
    /**
     * Extra names share one prefix for every manager, while action and broadcast names carry the
     * audio id, as in action().
     */
    private static final String EXTRA = PKG + ".PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;
    /**
     * The ids are written space-separated and split into an array; setUp checks that there are 66.
     */
    private static final String[] IDS = ("193044 194557 194561 194563 194565 194567 194568 194570 194571 194572 194573 "
            + "194574 194577 194578 194579 194580 194581 194582 194585 194590 194592 194593 194594 194596 194598 194599 "
            + "194600 194601 194603 194604 194605 194606 194607 194608 194609 194610 194611 194612 194613 194614 194615 "
            + "194616 194617 194618 194620 194621 194622 194624 194625 194626 194627 194628 194629 194630 194631 194633 "
            + "194634 194635 194637 194638 194639 194640 194642 194643 194645 194646").split(" ");

    private Application app;
    /**
     * Filled by the receiver that handle() registers; cleared before each call and copied out
     * after it.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Guards the id list against one being lost or added.
        assertEquals(66, IDS.length);
    }

    // --- jobs ---

    @Test
    public void loadWithNoSavedFileBroadcastsNotLoaded() throws Exception {
        for (String id : IDS) {
            // Nothing in this test writes the file first, so LOAD has nothing to read and reports
            // NOT_FOUND with the filename it tried.
            Intent broadcast = send(id, loadIntent(id, DAY), "PLAYLIST_NOT_LOADED");
            assertEquals(id, "NOT_FOUND", broadcast.getStringExtra(EXTRA + "STATUS"));
            assertEquals(id, filename(id), broadcast.getStringExtra(EXTRA + "FILENAME"));
        }
    }

    @Test
    public void expandBuildsTheTracksBroadcastsAndSaves() throws Exception {
        for (String id : IDS) {
            Playlist base = placeholder(id);
            // EXPAND builds on the playlist that is current, so the placeholder is set first.
            setCurrent(id, base);
            // Two broadcasts in order: EXPANDED, then SAVED, because the intent asks to save after
            // expanding.
            List<Intent> broadcasts = sendAll(id, expandIntent(id));
            assertEquals(id, PKG + ".Audio" + id + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
            assertEquals(id, base.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(id, PKG + ".Audio" + id + ".PlaylistManager.broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());

            Playlist expanded = getCurrent(id);
            // Three tracks come from Audio194570's arrays, with the live stream last, at index 2.
            assertEquals(id, 3, expanded.size());
            assertEquals(id, "http://localhost:8000/stream", expanded.getItem(2).uri);
            assertTrue(id, expanded.getItem(2).type.isLiveStream());
            // Folder, source, shuffle and repeat modes must carry over from the placeholder.
            assertEquals(id, base.folder, expanded.folder);
            assertEquals(id, Playlist.PlaylistSource.AUTOMATIC, expanded.source);
            assertEquals(id, Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
            assertEquals(id, Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
            assertEquals(id, "SAVED", status(id));
            assertTrue(id, app.getFileStreamPath(filename(id)).exists());
        }
    }

    @Test
    public void loadReadsTheSavedPlaylistBackOnlyWhileYoungerThanTheMaximumAge() throws Exception {
        for (String id : IDS) {
            // Expanding writes the file; clearing the current playlist afterwards shows that LOAD
            // rebuilds it from the file alone.
            setCurrent(id, placeholder(id));
            sendAll(id, expandIntent(id));
            setCurrent(id, null);

            Intent loaded = send(id, loadIntent(id, DAY), "PLAYLIST_LOADED");
            assertEquals(id, "Audio" + id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist playlist = getCurrent(id);
            assertEquals(id, 3, playlist.size());
            // Index 1 is the second track taken from Audio194570's arrays.
            assertEquals(id, "tone_b.wav", playlist.getUri(1));
            assertEquals(id, "FRESH", status(id));

            // Worked case: stamped now − 2 × 86400000, the file is two days old against a one-day
            // limit, so it is STALE.
            setSavedTimestamp(id, System.currentTimeMillis() - 2 * DAY);
            assertEquals(id, "STALE", send(id, loadIntent(id, DAY), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            // A maximum age of 0 takes a file of any age.
            send(id, loadIntent(id, 0), "PLAYLIST_LOADED");
            // A file stamped in the future is stale.
            setSavedTimestamp(id, System.currentTimeMillis() + 3600000L);
            assertEquals(id, "STALE", send(id, loadIntent(id, DAY), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        for (String id : IDS) {
            // The (id, title) constructor builds a one-track playlist whose track has uri "a.wav",
            // title "A", description "d" and type "asset".
            Playlist playlist = new Playlist.PlaylistExpander(id, "t").addTracks(new String[]{"a.wav"},
                    new String[]{"A"}, new String[]{"d"}, new String[]{"asset"}).build();
            setCurrent(id, playlist);
            // SAVE takes the target file from the FILENAME extra and echoes it in its broadcast.
            Intent save = action(id, "SAVE").putExtra(EXTRA + "FILENAME", filename(id));
            assertEquals(id, filename(id), send(id, save, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            String text = new String(Files.readAllBytes(app.getFileStreamPath(filename(id)).toPath()), StandardCharsets.UTF_8);
            // The saved JSON keeps tracks in an "items" array, each track holding its "uri".
            assertEquals(id, "a.wav", new JSONObject(text).getJSONArray("items").getJSONObject(0).getString("uri"));

            setCurrent(id, null);
            // With no current playlist, SAVE broadcasts ERROR with status ERROR_SAVING.
            assertEquals(id, "ERROR_SAVING", send(id, save, "ERROR").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void aBrokenSavedFileIsReportedWithItsStatus() throws Exception {
        for (String id : IDS) {
            FileOutputStream out = app.openFileOutput(filename(id), Context.MODE_PRIVATE);
            // Writes a JSON object cut off after its first key, so reading it back fails.
            out.write("{\"timestamp\": ".getBytes(StandardCharsets.UTF_8));
            out.close();
            Intent broadcast = send(id, loadIntent(id, DAY), "PLAYLIST_NOT_LOADED");
            assertEquals(id, "ERROR_LOADING", broadcast.getStringExtra(EXTRA + "STATUS"));
            // The failure is reported in the broadcast and also stays as the status the reader
            // returns.
            assertEquals(id, "ERROR_LOADING", status(id));
        }
    }

    @Test
    public void cancelStopsARunningLoadAndTheExpandsAfterIt() throws Exception {
        for (String id : IDS) {
            // Prepares a valid saved file, so the LOAD below would succeed if it were not
            // cancelled.
            setCurrent(id, placeholder(id));
            sendAll(id, expandIntent(id));
            setCurrent(id, null);

            // One service instance is kept so that the cancel and both later calls share its
            // state.
            ServiceController<? extends IntentService> controller = Robolectric.buildService(managerClass(id), loadIntent(id, DAY)).create();
            // startCommand delivers CANCEL through onStartCommand; the LOAD that follows is run by
            // hand through onHandleIntent.
            controller.withIntent(action(id, "CANCEL")).startCommand(0, 1);
            List<Intent> broadcasts = handle(id, controller.get(), loadIntent(id, DAY));
            assertEquals(id, 1, broadcasts.size());
            assertEquals(id, PKG + ".Audio" + id + ".PlaylistManager.broadcast.ERROR", broadcasts.get(0).getAction());
            assertEquals(id, "CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            // The cancelled load must leave the current playlist unset.
            assertEquals(id, null, getCurrent(id));

            // An expand after the cancel is reported once, as cancelled.
            setCurrent(id, placeholder(id));
            // The same instance is used, so the cancel still applies to this expand.
            broadcasts = handle(id, controller.get(), expandIntent(id));
            assertEquals(id, 1, broadcasts.size());
            assertEquals(id, "CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(id, "CANCELLED_EXPANDING", status(id));
        }
    }

    // --- helpers ---

    private static String filename(String id) {
        // E.g. id 193044 gives "Audio193044_playlist.json".
        return "Audio" + id + "_playlist.json";
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends IntentService> managerClass(String id) throws ClassNotFoundException {
        // E.g. id 193044 names the class ...Audio193044_PlaylistManager in the app package.
        return (Class<? extends IntentService>) Class.forName(PKG + ".Audio" + id + "_PlaylistManager");
    }

    private Intent action(String id, String name) throws ClassNotFoundException {
        // An explicit intent for that manager class, with an action such as
        // "...Audio193044.PlaylistManager.action.LOAD" and no data.
        return new Intent(PKG + ".Audio" + id + ".PlaylistManager.action." + name, null, app, managerClass(id));
    }

    private Intent loadIntent(String id, long maxAge) throws ClassNotFoundException {
        // The maximum age is a long in milliseconds; the load test shows that 0 accepts a file of
        // any age.
        return action(id, "LOAD").putExtra(EXTRA + "FILENAME", filename(id)).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The EXPAND intent an audio screen sends, with Audio194570's arrays (two assets and a live stream). */
    private Intent expandIntent(String id) throws ClassNotFoundException {
        // Every manager gets the same resource arrays here, whatever its id, so the expected
        // tracks are the same in every loop.
        return action(id, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio194570_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio194570_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio194570_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio194570_track_types)
                .putExtra(EXTRA + "FILENAME", filename(id))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The empty placeholder a screen registers before EXPAND. */
    private Playlist placeholder(String id) {
        // Built with the context constructor and the fields set one by one, which yields a
        // playlist without tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.folder = "Audio" + id + "/playlist";
        expander.id = "Audio" + id;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.build();
    }

    private Intent send(String id, Intent intent, String expected) throws Exception {
        List<Intent> broadcasts = sendAll(id, intent);
        // Exactly one broadcast is expected; the list goes into the message so a failure shows
        // what arrived instead.
        assertEquals(id + " " + broadcasts, 1, broadcasts.size());
        assertEquals(id, PKG + ".Audio" + id + ".PlaylistManager.broadcast." + expected, broadcasts.get(0).getAction());
        return broadcasts.get(0);
    }

    private List<Intent> sendAll(String id, Intent intent) throws Exception {
        // create() does not run onStartCommand, so the intent reaches the service only through
        // handle().
        return handle(id, Robolectric.buildService(managerClass(id), intent).create().get(), intent);
    }

    private List<Intent> handle(String id, IntentService service, Intent intent) throws Exception {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                received.add(broadcast);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Listens for all five broadcasts of this id, so an unexpected one is counted too.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PKG + ".Audio" + id + ".PlaylistManager.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        manager.registerReceiver(receiver, filter);
        // Cleared before the call so broadcasts from an earlier call cannot count.
        received.clear();
        // getDeclaredMethod finds onHandleIntent only on the manager class itself; it is
        // protected, hence setAccessible.
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // LocalBroadcastManager.sendBroadcast delivers through a main-looper handler, so the
        // looper is idled before the receiver is removed.
        shadowOf(Looper.getMainLooper()).idle();
        manager.unregisterReceiver(receiver);
        // Copied so the next clear does not empty the list already returned.
        return new ArrayList<>(received);
    }

    /** The status as the manager's own static reader gives it. */
    private String status(String id) throws Exception {
        // The reader is the manager's only static method that takes a ContextWrapper and returns a
        // PlaylistStatus; name() gives the constant's name, e.g. "SAVED".
        return ((PlaylistStatus) staticMethod(id, PlaylistStatus.class, ContextWrapper.class).invoke(null, app)).name();
    }

    private void setSavedTimestamp(String id, long timestamp) throws Exception {
        // Replaces only the timestamp in the saved JSON and keeps the rest, so a file's age can be
        // set without waiting.
        File file = app.getFileStreamPath(filename(id));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The manager's own static playlist setter, whatever that file calls it. */
    private static void setCurrent(String id, Playlist playlist) throws Exception {
        // The setter is the manager's only static void method that takes a single Playlist.
        staticMethod(id, void.class, Playlist.class).invoke(null, playlist);
    }

    private static Playlist getCurrent(String id) throws Exception {
        // The getter is the only static no-argument method that returns a Playlist; it gives null
        // once null has been set.
        return (Playlist) staticMethod(id, Playlist.class).invoke(null);
    }

    private static Method staticMethod(String id, Class<?> returns, Class<?>... params) throws Exception {
        Method found = null;
        // Matches on static modifier, exact return type and exact parameter list; the assertion
        // fails if two methods match instead of picking one.
        for (Method m : managerClass(id).getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && java.util.Arrays.equals(m.getParameterTypes(), params)) {
                assertEquals(id + " has one such method", null, found);
                found = m;
            }
        }
        assertNotNull(id, found);
        // Opened with setAccessible because the method may not be public.
        found.setAccessible(true);
        return found;
    }
}
