package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The jobs of the audio screens of the third group, each test run over all of them, since each
 * screen is its own code. A screen is opened from the launcher; the AudioService and the
 * AudioCacheService it binds, the playlist manager it starts and the downloads the cache service
 * starts are run from the intents sent, and Robolectric's MediaPlayer reports every track as three
 * seconds long. The arrays' M3U entry (localhost:8000) is not served, so an expanded list holds the
 * arrays' other tracks; a screen is given a remote file and a live stream on a loopback server
 * through its saved playlist file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensGroup3Test {

    static final String PKG = "com.mivorio.dev661033.app662325";
    static final List<String> SCREENS = Arrays.asList("Audio194612", "Audio194613", "Audio194615", "Audio194616",
            "Audio194621", "Audio194624", "Audio194626", "Audio194627", "Audio194628", "Audio194630", "Audio194643");
    private static final int TRACK_MILLIS = 3000;
    /** The SHOUTcast status page of the live streams. */
    private static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Evening Show</body></html>";
    private static final AtomicInteger STATUS_CODE = new AtomicInteger(200);
    private static final byte[] REMOTE_FILE = new byte[4096];
    /** While set, the server holds a remote file's body back until it is counted down. */
    private static volatile CountDownLatch hold;
    private static volatile CountDownLatch requested;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cacheService;
    private ActivityController<Activity> screenController;
    private int startId;
    /** Services asked to start that are neither AudioService nor a playlist manager. */
    private final List<Intent> otherServices = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    @After
    public void tearDown() {
        close();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the loopback server of the remote files (/music/NAME.wav) and the stream's status page. */
    private String startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/music/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, REMOTE_FILE.length);
            CountDownLatch held = hold;
            if (held != null) {
                requested.countDown();
                try {
                    held.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(REMOTE_FILE);
            }
        });
        server.createContext("/stream/7.html", AudioScreensGroup3Test::respondStatus);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The stream's status page, or a 404 when STATUS_CODE says so. */
    private static void respondStatus(HttpExchange exchange) throws IOException {
        if (STATUS_CODE.get() != 200) {
            exchange.sendResponseHeaders(STATUS_CODE.get(), -1);
            exchange.close();
            return;
        }
        byte[] bytes = STATUS_PAGE.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** AudioService and AudioCacheService as Android runs them: created once, bound by the screens. */
    private void startServices() {
        Intent start = new Intent(PKG + ".audio.action.START", null, app, AudioService.class);
        serviceController = Robolectric.buildService(AudioService.class, start).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), service.onBind(start));
        Intent bindCache = new Intent(app, AudioCacheService.class);
        cacheController = Robolectric.buildService(AudioCacheService.class, bindCache).create();
        cacheService = cacheController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(bindCache));
    }

    /** Opens a screen the way the user does: a tap on its line in the launcher. */
    @SuppressWarnings("unchecked")
    private Activity open(String name) throws Exception {
        close();
        startServices();
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf(name);
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        screenController = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return screenController.get();
    }

    private void close() {
        if (screenController != null) {
            screenController.pause().stop().destroy();
            screenController = null;
            idle();
        }
        if (serviceController != null) {
            serviceController.destroy();
            serviceController = null;
            cacheController.destroy();
            cacheController = null;
        }
        otherServices.clear();
        shadowOf(app).clearStartedServices();
    }

    /**
     * Runs the main looper, handing every service start asked for to its service: AudioService
     * gets it as a start command, a playlist manager handles it as its worker would; the others
     * (the cache service's loader and downloads) are kept for the test.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String cls = intent.getComponent().getClassName();
            if (AudioService.class.getName().equals(cls)) {
                serviceController.withIntent(intent).startCommand(0, ++startId);
            } else if (cls.endsWith("_PlaylistManager")) {
                runIntentService(intent);
            } else {
                otherServices.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Does the work of an IntentService's worker for this intent, here on the test's thread. */
    @SuppressWarnings("unchecked")
    private void runIntentService(Intent intent) {
        try {
            Class<? extends IntentService> cls =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends IntentService> worker = Robolectric.buildService(cls, intent).create();
            Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(worker.get(), intent);
            worker.destroy();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    private void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /** Runs the main looper until the screen's background work (track info, file deletes) is done. */
    private void waitFor(String what, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** The intents of services other than AudioService and the playlist managers with this action. */
    private List<Intent> otherServicesWith(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : otherServices) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The downloads the cache service started, as the FileDownloader gets them. */
    private List<Intent> downloads() {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : otherServices) {
            if (FileDownloader.class.getName().equals(intent.getComponent().getClassName()) && intent.getAction() == null) {
                found.add(intent);
            }
        }
        return found;
    }

    private static String[] array(Context context, String name, String kind) {
        return context.getResources().getStringArray(
                context.getResources().getIdentifier(name + "_track_" + kind, "array", PKG));
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static View row(Activity screen, int position) {
        RecyclerView recycler = list(screen);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String rowTitle(Activity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.row_title)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The long-press menu of a row, as the list builds it. */
    private static ContextMenuBuilder longPressMenu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    private static List<Integer> longPressMenuGroups(Activity screen, int position) {
        ContextMenuBuilder menu = longPressMenu(screen, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Long-presses a row and picks the entry of this group from its menu. */
    private void longPress(Activity screen, int position, int group) {
        ContextMenuBuilder menu = longPressMenu(screen, position);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                picked = menu.getItem(i);
            }
        }
        assertNotNull("group " + group + " at " + position, picked);
        screen.onContextItemSelected(picked);
    }

    private String savedPlaylist(String name) throws Exception {
        try (InputStream in = app.openFileInput(name + "_playlist.json")) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** Writes the screen's saved playlist file, saved now, with these tracks (README, Data). */
    private void savePlaylist(String name, String[] files, String[] titles, String[] types) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PKG + "." + name, name);
        expander.folder = name + "/playlist_662325_661033_" + name.substring(5);
        String[] descriptions = new String[files.length];
        Arrays.fill(descriptions, "");
        new Playlist.PlaylistLoader(expander.addTracks(files, titles, descriptions, types).build())
                .save(app, name + "_playlist.json");
    }

    /** Makes the saved playlist file look saved two days ago. */
    private void ageSavedPlaylist(String name) throws Exception {
        JSONObject saved = new JSONObject(savedPlaylist(name));
        saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (OutputStream out = app.openFileOutput(name + "_playlist.json", 0)) {
            out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The rows show the arrays' tracks but the M3U entry, which adds none when it cannot be read. */
    private static void assertListsTheArraysTracks(String name, Activity screen) {
        String[] titles = array(screen, name, "titles");
        String[] descriptions = array(screen, name, "descriptions");
        assertTrue(name, list(screen).getAdapter().getItemCount() >= titles.length - 1);
        for (int i = 0; i < titles.length - 1; i++) {
            assertEquals(name, titles[i], rowTitle(screen, i));
            assertEquals(name, descriptions[i],
                    ((TextView) row(screen, i).findViewById(R.id.row_description)).getText().toString());
        }
    }

    /**
     * Each screen opens from the launcher; with no saved playlist its manager expands the arrays
     * and saves them; a saved copy younger than a day is loaded as it is; an older one is expanded
     * and saved again.
     */
    @Test
    public void eachScreenOpensFromTheLauncherAndLoadsItsPlaylist() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            assertEquals(name, PKG + "." + name, screen.getClass().getName());
            assertEquals(name, screen.getString(screen.getResources().getIdentifier(
                    name + "_activity_title", "string", PKG)), screen.getTitle().toString());
            assertListsTheArraysTracks(name, screen);
            assertTrue(name, savedPlaylist(name).contains(array(screen, name, "titles")[0]));
            close();

            savePlaylist(name, new String[] {"tone_b.wav"}, new String[] {"Saved tone"}, new String[] {"asset"});
            screen = open(name);
            assertEquals(name, 1, list(screen).getAdapter().getItemCount());
            assertEquals(name, "Saved tone", rowTitle(screen, 0));
            close();

            ageSavedPlaylist(name);
            screen = open(name);
            assertListsTheArraysTracks(name, screen);
            assertFalse(name, savedPlaylist(name).contains("Saved tone"));
        }
    }

    /** Refresh expands the arrays again, with the refresh progress view on while it runs. */
    @Test
    public void refreshReloadsThePlaylistShowingItsProgress() throws Exception {
        for (String name : SCREENS) {
            savePlaylist(name, new String[] {"tone_b.wav"}, new String[] {"Saved tone"}, new String[] {"asset"});
            Activity screen = open(name);
            assertEquals(name, "Saved tone", rowTitle(screen, 0));

            MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
            assertNull(name, refresh.getActionView());
            assertTrue(name, screen.onOptionsItemSelected(refresh));
            assertNotNull(name, refresh.getActionView());
            Intent expand = shadowOf(app).peekNextStartedService();
            assertEquals(name, PKG + "." + name + ".PlaylistManager.action.EXPAND", expand.getAction());
            idle();
            assertNull(name, refresh.getActionView());
            assertListsTheArraysTracks(name, screen);
            assertFalse(name, savedPlaylist(name).contains("Saved tone"));
        }
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsShowIt() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            String title = rowTitle(screen, 0);
            row(screen, 0).performClick();
            idle();
            assertTrue(name, service.isPlaying());
            assertEquals(name, title, service.getCurrentItem().title);
            assertEquals(name, title, text(screen, R.id.track_title));
            assertEquals(name, TimeFormatter.format(TRACK_MILLIS), text(screen, R.id.time_total));
            SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            assertEquals(name, TRACK_MILLIS, seekBar.getMax());

            // The screen polls the position once a second while playing.
            idleFor(1000);
            int progress = seekBar.getProgress();
            assertTrue(name + " " + progress, progress >= 900 && progress <= service.getPosition());
            assertEquals(name, TimeFormatter.format(progress), text(screen, R.id.time_current));
        }
    }

    @Test
    public void theButtonsAndTheSeekBarDriveThePlayback() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            row(screen, 0).performClick();
            idle();
            assertTrue(name, service.isPlaying());

            screen.findViewById(R.id.pause).performClick();
            idle();
            assertTrue(name, service.isPaused());
            screen.findViewById(R.id.play).performClick();
            idle();
            assertTrue(name, service.isPlaying());

            screen.findViewById(R.id.next).performClick();
            idle();
            assertEquals(name, 1, service.getPlaylist().getCurrentIndex());
            screen.findViewById(R.id.prev).performClick();
            idle();
            assertEquals(name, 0, service.getPlaylist().getCurrentIndex());

            SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
            idle();
            assertEquals(name, 700, service.getPosition());

            shadowOf(screen).clickMenuItem(R.id.stop);
            idle();
            assertTrue(name, service.isStopped());
            assertFalse(name, service.isPlaying());
        }
    }

    private static Playlist.RepeatMode savedRepeatMode(Activity screen) {
        return Playlist.RepeatMode.valueOf(screen.getSharedPreferences(PKG + ".AudioActivity", 0)
                .getString("REPEAT_MODE", "OFF"));
    }

    private static Playlist.ShuffleMode savedShuffleMode(Activity screen) {
        return Playlist.ShuffleMode.valueOf(screen.getSharedPreferences(PKG + ".AudioActivity", 0)
                .getString("PLAYLIST_MODE", "SEQUENTIAL"));
    }

    private static int repeatIcon(Activity screen) {
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    private static ColorFilter shuffleTint(Activity screen) {
        return ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter();
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            idle();
            assertEquals(name, Playlist.ShuffleMode.SHUFFLE, savedShuffleMode(screen));
            assertEquals(name, Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
            ColorFilter on = shuffleTint(screen);
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
            idle();
            assertEquals(name, Playlist.ShuffleMode.SEQUENTIAL, savedShuffleMode(screen));
            assertFalse(name, on.equals(shuffleTint(screen)));

            shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
            idle();
            assertEquals(name, Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            assertEquals(name, R.drawable.ic_repeat_one_black_24dp, repeatIcon(screen));
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
            idle();
            assertEquals(name, Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            assertEquals(name, R.drawable.ic_repeat_black_24dp, repeatIcon(screen));
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
            idle();
            assertEquals(name, Playlist.RepeatMode.OFF, service.getRepeatMode());
            assertEquals(name, Playlist.RepeatMode.OFF, savedRepeatMode(screen));

            // The indicators cycle the modes and say so.
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(name, screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(name, screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(name, screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(name, screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(name, screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(name, Playlist.RepeatMode.OFF, service.getRepeatMode());
        }
    }

    @Test
    public void goToCurrentTrackAndShareFromTheMenu() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            assertEquals(name, screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

            String title = ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString();
            row(screen, 0).performClick();
            idle();
            shadowOf(screen).clickMenuItem(R.id.share);
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals(name, Intent.ACTION_SEND, share.getAction());
            assertEquals(name, screen.getString(R.string.listening_to, title), share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void theLongPressMenuPlaysPausesStopsRestartsAndShares() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            longPress(screen, 0, 15);
            idle();
            assertTrue(name, service.isPlaying());
            assertEquals(name, 0, service.getPlaylist().getCurrentIndex());
            idleFor(1000);
            longPress(screen, 0, 18);
            idle();
            assertTrue(name + " " + service.getPosition(), service.getPosition() < 100);
            longPress(screen, 0, 16);
            idle();
            assertTrue(name, service.isPaused());
            longPress(screen, 0, 17);
            idle();
            assertTrue(name, service.isStopped());

            longPress(screen, 0, 4);
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals(name, Intent.ACTION_SEND, share.getAction());
            assertTrue(name, share.getStringExtra(Intent.EXTRA_TEXT).contains(service.getPlaylist().getItem(0).title));
        }
    }

    /**
     * The long press offers track info and share; setting a track as ringtone, notification or
     * alarm sound is switched off in these screens, so those entries are not offered.
     */
    @Test
    public void theLongPressMenuShowsTrackInfo() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            List<Integer> groups = longPressMenuGroups(screen, 0);
            assertTrue(name + groups, groups.contains(6) && groups.contains(4));
            assertFalse(name + groups, groups.contains(1) || groups.contains(2) || groups.contains(3));

            longPress(screen, 0, 6);
            ProgressDialog progress = (ProgressDialog) shadowOf(screen).getDialogById(3);
            assertEquals(name, screen.getString(R.string.getting_track_info),
                    shadowOf(progress).getMessage().toString());
            waitFor(name, () -> shadowOf(screen).getDialogById(2) != null);
            assertEquals(name, null, shadowOf(screen).getDialogById(3));
            AlertDialog dialog = (AlertDialog) shadowOf(screen).getDialogById(2);
            assertTrue(name, dialog.isShowing());
            assertEquals(name, service.getPlaylist().getItem(0).title,
                    ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        }
    }

    /** Opens the screen with an asset, a remote file and a live stream on the loopback server. */
    private Activity openWithRemoteFileAndStream(String name, String server) throws Exception {
        savePlaylist(name, new String[] {"tone_a.wav", server + "/music/" + name + ".wav", server + "/stream"},
                new String[] {"Tone A", "Remote", "Stream"}, new String[] {"asset", "remote", "stream"});
        Activity screen = open(name);
        assertEquals(name, 3, list(screen).getAdapter().getItemCount());
        return screen;
    }

    /**
     * A live stream's track info shows its status page, or the track alone when the stream has
     * none; a live stream is never offered for download.
     */
    @Test
    public void aLiveStreamShowsItsStatusAndIsNotDownloaded() throws Exception {
        String server = startServer();
        try {
            for (String name : SCREENS) {
                Activity screen = openWithRemoteFileAndStream(name, server);
                longPress(screen, 2, 6);
                waitFor(name, () -> shadowOf(screen).getDialogById(2) != null);
                AlertDialog dialog = (AlertDialog) shadowOf(screen).getDialogById(2);
                assertTrue(name, dialog.isShowing());
                String text = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
                assertTrue(name + text, text.contains(screen.getString(R.string.metadata_status_online)));
                assertTrue(name + text, text.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
                assertTrue(name + text, text.contains(screen.getString(R.string.metadata_peak_listeners, 40)));
                assertTrue(name + text, text.contains(screen.getString(R.string.metadata_max_listeners, 100)));
                assertTrue(name + text, text.contains(screen.getString(R.string.metadata_bitrate, 128)));
                String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
                assertTrue(name + title, title.contains("Evening Show"));

                // A stream without a status page: the dialog shows the track alone. (Robolectric
                // prepares a managed dialog only when it creates it, so the shown one is removed.)
                screen.removeDialog(2);
                STATUS_CODE.set(404);
                longPress(screen, 2, 6);
                waitFor(name, () -> shadowOf(screen).getDialogById(2) != null);
                STATUS_CODE.set(200);
                dialog = (AlertDialog) shadowOf(screen).getDialogById(2);
                assertTrue(name, dialog.isShowing());
                assertEquals(name, "Stream", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
                TextView statusText = (TextView) dialog.findViewById(R.id.shoutcast_text);
                assertTrue(name, statusText.getVisibility() != View.VISIBLE || statusText.getText().length() == 0);

                List<Integer> groups = longPressMenuGroups(screen, 2);
                assertFalse(name + groups, groups.contains(11) || groups.contains(12) || groups.contains(13) || groups.contains(19));
                assertTrue(name + groups, longPressMenuGroups(screen, 1).contains(12));
            }
        } finally {
            STATUS_CODE.set(200);
        }
    }

    /**
     * From the long-press menu of a remote file, through the bound cache service: a running
     * download is cancelled; a download caches the file; "remove from cache" deletes it; "download
     * and play" plays it once it is downloaded.
     */
    @Test
    public void aRemoteFileIsDownloadedCancelledRemovedAndPlayed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String server = startServer();
        final AtomicInteger cancelled = new AtomicInteger();
        BroadcastReceiver downloaderCancelled = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled.incrementAndGet();
            }
        };
        IntentFilter filter = new IntentFilter(PKG + ".FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(downloaderCancelled, filter);
        try {
            for (String name : SCREENS) {
                Activity screen = openWithRemoteFileAndStream(name, server);
                String uri = server + "/music/" + name + ".wav";

                // Cancel: the download is running when the cancel reaches the downloader.
                longPress(screen, 1, 12);
                idle();
                assertEquals(name, 1, downloads().size());
                Intent download = downloads().get(0);
                assertEquals(name, uri, download.getStringExtra(PKG + ".extra.FROM_URI"));
                hold = new CountDownLatch(1);
                requested = new CountDownLatch(1);
                ServiceController<FileDownloader> downloader =
                        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
                assertTrue(name, requested.await(10, TimeUnit.SECONDS));
                cancelled.set(0);
                longPress(screen, 1, 13);
                idle();
                List<Intent> cancels = otherServicesWith(PKG + ".FileDownloader.action.CANCEL");
                assertEquals(name, 1, cancels.size());
                assertEquals(name, uri, cancels.get(0).getStringExtra(PKG + ".extra.FROM_URI"));
                // The downloader stops itself on the cancel, as Android then destroys it.
                downloader.withIntent(cancels.get(0)).startCommand(0, 2).destroy();
                hold.countDown();
                hold = null;
                // Once from the cancel, once from the download's own end.
                waitFor(name, () -> cancelled.get() == 2);
                assertEquals(name, CacheItem.CacheState.CANCELLED, cacheService.getItem(uri).state);
                assertFalse(name, cacheService.isInCache(uri));

                // Download.
                otherServices.clear();
                longPress(screen, 1, 12);
                idle();
                assertEquals(name, 1, downloads().size());
                assertFalse(name, downloads().get(0).getBooleanExtra(PKG + ".extra.AUTOPLAY", true));
                runIntentService(downloads().get(0));
                assertTrue(name, cacheService.isInCache(uri));
                File cached = new File(cacheService.getFilePath(uri));
                assertEquals(name, REMOTE_FILE.length, cached.length());

                // Remove from cache.
                longPress(screen, 1, 19);
                idle();
                waitFor(name, () -> !cached.exists() && !cacheService.isInCache(uri));

                // Download and play.
                otherServices.clear();
                longPress(screen, 1, 11);
                idle();
                assertEquals(name, 1, downloads().size());
                assertTrue(name, downloads().get(0).getBooleanExtra(PKG + ".extra.AUTOPLAY", false));
                assertFalse(name, service.isPlaying());
                runIntentService(downloads().get(0));
                assertTrue(name, cacheService.isInCache(uri));
                assertTrue(name, service.isPlaying());
                assertEquals(name, uri, service.getCurrentItem().uri);
            }
        } finally {
            hold = null;
            LocalBroadcastManager.getInstance(app).unregisterReceiver(downloaderCancelled);
        }
    }

    @Test
    public void theScreenKeepsItsStateAcrossARotation() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            String title = rowTitle(screen, 0);
            int rows = list(screen).getAdapter().getItemCount();
            row(screen, 0).performClick();
            idle();
            longPress(screen, 0, 6);
            waitFor(name, () -> shadowOf(screen).getDialogById(2) != null);

            screenController.recreate();
            idle();
            Activity recreated = screenController.get();
            assertEquals(name, rows, list(recreated).getAdapter().getItemCount());
            assertTrue(name, service.isPlaying());
            assertEquals(name, title, text(recreated, R.id.track_title));
            // The track info dialog is shown again.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(name, dialog.isShowing());
            assertEquals(name, title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        }
    }
}
