package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of the audio screens of the third group, each test run over all of them, since each
 * screen is its own code. A screen is opened from the launcher; the AudioService it binds and the
 * playlist manager it starts are run from the intents the screen sends, Robolectric's MediaPlayer
 * reports every track as three seconds long, and a loopback HTTP server stands for the machine
 * the playlists' http entries name (localhost:8000).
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
    /** A remote file; nothing is fetched from it. */
    private static final String REMOTE_URL = "http://127.0.0.1:9/music/remote.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<Activity> screenController;
    private int startId;
    /** Services the screen asked to start that are neither AudioService nor a playlist manager. */
    private final List<Intent> otherServices = new ArrayList<>();
    private HttpServer server;
    /** How often the playlist manager fetched Audio194643's M3U list, i.e. expanded the playlist. */
    private static final AtomicInteger LIST_REQUESTS = new AtomicInteger();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        LIST_REQUESTS.set(0);
    }

    @After
    public void tearDown() {
        close();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Starts the server behind the playlists' http entries (localhost:8000): Audio194643's M3U
     * list and the status page of its live stream. Without it Audio194643's list keeps its
     * asset and its stream, as when the M3U list cannot be read.
     */
    private void startServer() throws Exception {
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8000), 0);
            } catch (BindException e) {
                // Another run on this machine may hold the port for a while.
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server.createContext("/Audio194643.m3u", exchange -> {
            LIST_REQUESTS.incrementAndGet();
            respond(exchange, "#EXTM3U\n#EXTINF:1,Listed tone\n/Audio194643/tone_c.wav\n");
        });
        server.createContext("/stream/7.html", exchange -> respondStatus(exchange));
        server.start();
    }

    /** The stream's status page, or a 404 when STATUS_CODE says so. */
    private static void respondStatus(HttpExchange exchange) throws IOException {
        if (STATUS_CODE.get() != 200) {
            exchange.sendResponseHeaders(STATUS_CODE.get(), -1);
            exchange.close();
            return;
        }
        respond(exchange, STATUS_PAGE);
    }

    private static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The AudioService as Android runs it: created once, bound by the screens. */
    private void startAudioService() {
        Intent start = new Intent(PKG + ".audio.action.START", null, app, AudioService.class);
        serviceController = Robolectric.buildService(AudioService.class, start).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), service.onBind(start));
    }

    /** Opens a screen the way the user does: a tap on its line in the launcher. */
    @SuppressWarnings("unchecked")
    private Activity open(String name) throws Exception {
        close();
        startAudioService();
        return openStarted(name);
    }

    @SuppressWarnings("unchecked")
    private Activity openStarted(String name) throws Exception {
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
        }
        otherServices.clear();
        shadowOf(app).clearStartedServices();
    }

    /**
     * Runs the main looper, handing every service start the screen asked for to its service:
     * AudioService gets it as a start command, a playlist manager handles it as its worker would.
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

    @SuppressWarnings("unchecked")
    private void runIntentService(Intent intent) {
        try {
            Class<? extends IntentService> cls =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            // Only the work of onHandleIntent is run, here on the test's thread, so that it is
            // done once the call returns.
            ServiceController<? extends IntentService> manager = Robolectric.buildService(cls, intent).create();
            Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(manager.get(), intent);
            manager.destroy();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /** Waits for the screen's AsyncTasks (track info) and what they post back. */
    private void waitForTasks() throws Exception {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        idle();
    }

    private static String[] array(Activity screen, String name, String kind) {
        return screen.getResources().getStringArray(
                screen.getResources().getIdentifier(name + "_track_" + kind, "array", screen.getPackageName()));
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

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void eachScreenOpensFromTheLauncherAndListsItsTracks() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            assertEquals(name, PKG + "." + name, screen.getClass().getName());
            assertEquals(name, screen.getString(screen.getResources().getIdentifier(
                    name + "_activity_title", "string", PKG)), screen.getTitle().toString());
            String[] titles = array(screen, name, "titles");
            String[] descriptions = array(screen, name, "descriptions");
            int rows = list(screen).getAdapter().getItemCount();
            assertTrue(name, rows >= titles.length - 1);
            assertEquals(name, titles[0], ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
            assertEquals(name, descriptions[0],
                    ((TextView) row(screen, 0).findViewById(R.id.row_description)).getText().toString());
        }
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsShowIt() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            String title = ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString();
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

    private static void contextItem(Activity screen, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    @Test
    public void theLongPressMenuPlaysPausesStopsRestartsAndShares() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            contextItem(screen, 14, 0);
            idle();
            assertTrue(name, service.isPlaying());
            idleFor(1000);
            contextItem(screen, 18, 0);
            idle();
            assertTrue(name + " " + service.getPosition(), service.getPosition() < 100);
            contextItem(screen, 16, 0);
            idle();
            assertTrue(name, service.isPaused());
            contextItem(screen, 17, 0);
            idle();
            assertTrue(name, service.isStopped());

            contextItem(screen, 4, 0);
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals(name, Intent.ACTION_SEND, share.getAction());
            assertTrue(name, share.getStringExtra(Intent.EXTRA_TEXT).contains(service.getPlaylist().getItem(0).title));
        }
    }

    private static List<Integer> longPressMenuGroups(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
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

            contextItem(screen, 6, 0);
            ProgressDialog progress = (ProgressDialog) shadowOf(screen).getDialogById(3);
            assertEquals(name, screen.getString(R.string.getting_track_info),
                    shadowOf(progress).getMessage().toString());
            waitForTasks();
            assertEquals(name, null, shadowOf(screen).getDialogById(3));
            AlertDialog dialog = (AlertDialog) shadowOf(screen).getDialogById(2);
            assertTrue(name, dialog.isShowing());
            assertEquals(name, service.getPlaylist().getItem(0).title,
                    ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        }
    }

    private String savedPlaylist(String file) throws Exception {
        try (InputStream in = app.openFileInput(file)) {
            return new String(readAll(in), "UTF-8");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Audio194643 is the one screen of the group whose playlist holds an M3U list: it is expanded
     * from the screen's arrays and saved, the saved copy is used while it is younger than a day,
     * an older one is expanded again, and refresh expands it again.
     */
    @Test
    public void anExpandablePlaylistIsExpandedSavedReloadedAndRefreshed() throws Exception {
        startServer();
        String name = "Audio194643";
        Activity screen = open(name);
        assertEquals(1, LIST_REQUESTS.get());
        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals("Listed tone", ((TextView) row(screen, 2).findViewById(R.id.row_title)).getText().toString());
        assertTrue(savedPlaylist(name + "_playlist.json").contains("Listed tone"));

        screen = open(name);
        assertEquals(1, LIST_REQUESTS.get());
        assertEquals(3, list(screen).getAdapter().getItemCount());

        // A copy older than a day (the screen saves its playlist when it stops).
        close();
        JSONObject saved = new JSONObject(savedPlaylist(name + "_playlist.json"));
        saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (OutputStream out = app.openFileOutput(name + "_playlist.json", 0)) {
            out.write(saved.toString().getBytes("UTF-8"));
        }
        screen = open(name);
        assertEquals(2, LIST_REQUESTS.get());
        assertEquals(3, list(screen).getAdapter().getItemCount());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        idle();
        assertEquals(3, LIST_REQUESTS.get());
        assertEquals(3, list(screen).getAdapter().getItemCount());
    }

    /**
     * Opens the screen with a remote file and a live stream in its playlist. Audio194643's own
     * list has them; for the others AudioService already holds this screen's playlist with them
     * after its first track, as when they came from an expanded list, and the screen takes the
     * service's playlist over.
     */
    private Activity openWithStreamAndRemoteFile(String name, String streamUrl) throws Exception {
        Activity screen = open(name);
        if (indexOf(true) >= 0) {
            return screen;
        }
        String folder = service.getPlaylist().folder;
        AudioItem first = service.getPlaylist().getItem(0);
        close();
        startAudioService();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PKG + "." + name, name);
        expander.folder = folder;
        expander.addTracks(new String[] {first.uri, REMOTE_URL, streamUrl}, new String[] {first.title, "Remote", "Stream"},
                new String[] {first.description, "A remote file.", "A live stream."}, new String[] {"asset", "remote", "stream"});
        Playlist playlist = expander.build();
        service.setPlaylist(playlist);
        screen = openStarted(name);
        assertEquals(name, 3, list(screen).getAdapter().getItemCount());
        assertTrue(name, playlist == service.getPlaylist());
        return screen;
    }

    /** The position of the first live stream, or else of the first remote file, in the playlist. */
    private int indexOf(boolean liveStream) {
        Playlist playlist = service.getPlaylist();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            if (liveStream ? item.type.isLiveStream() : item.isDownloadable()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A live stream's track info shows its status page; a remote file is downloaded (with or
     * without playing it afterwards) and deleted through the cache service; a live stream is
     * never downloaded.
     */
    @Test
    public void aLiveStreamShowsItsStatusAndARemoteFileIsDownloadedAndDeleted() throws Exception {
        startServer();
        String streamUrl = "http://127.0.0.1:8000/stream";
        try {
            for (String name : SCREENS) {
                Activity screen = openWithStreamAndRemoteFile(name, streamUrl);
                int stream = indexOf(true);
                int remote = indexOf(false);
                String remoteUri = service.getPlaylist().getItem(remote).uri;
                contextItem(screen, 6, stream);
                waitForTasks();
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
                contextItem(screen, 6, stream);
                waitForTasks();
                STATUS_CODE.set(200);
                dialog = (AlertDialog) shadowOf(screen).getDialogById(2);
                assertTrue(name, dialog.isShowing());
                assertEquals(name, service.getPlaylist().getItem(stream).title,
                        ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
                TextView statusText = (TextView) dialog.findViewById(R.id.shoutcast_text);
                assertTrue(name, statusText.getVisibility() != View.VISIBLE || statusText.getText().length() == 0);

                contextItem(screen, 12, stream);
                contextItem(screen, 12, remote);
                idle();
                List<Intent> downloads = otherServicesWith(PKG + ".AudioCache.action.DOWNLOAD");
                assertEquals(name, 1, downloads.size());
                assertEquals(name, remoteUri, downloads.get(0).getStringExtra(PKG + ".extra.FROM_URI"));
                assertFalse(name, downloads.get(0).getBooleanExtra(PKG + ".extra.AUTOPLAY", true));

                contextItem(screen, 11, remote);
                idle();
                Intent downloadAndPlay = otherServicesWith(PKG + ".AudioCache.action.DOWNLOAD").get(1);
                assertEquals(name, remoteUri, downloadAndPlay.getStringExtra(PKG + ".extra.FROM_URI"));
                assertTrue(name, downloadAndPlay.getBooleanExtra(PKG + ".extra.AUTOPLAY", false));
                Intent play = shadowOf((PendingIntent) downloadAndPlay.getParcelableExtra(PKG + ".extra.AUTOPLAY_INTENT"))
                        .getSavedIntent();
                assertEquals(name, PKG + ".audio.action.PLAY", play.getAction());
                assertEquals(name, remote, play.getIntExtra(PKG + ".extra.TRACK_INDEX", -1));
                assertEquals(name, PKG + "." + name, play.getStringExtra(PKG + ".extra.PLAYLIST_ID"));

                contextItem(screen, 19, remote);
                idle();
                Intent delete = otherServicesWith(PKG + ".AudioCache.action.DELETE").get(0);
                assertEquals(name, remoteUri, delete.getStringExtra(PKG + ".extra.FROM_URI"));
            }
        } finally {
            STATUS_CODE.set(200);
        }
    }

    private List<Intent> otherServicesWith(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : otherServices) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void theScreenKeepsItsStateAcrossARotation() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            String title = ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString();
            int rows = list(screen).getAdapter().getItemCount();
            row(screen, 0).performClick();
            idle();
            contextItem(screen, 6, 0);
            waitForTasks();

            screenController.recreate();
            idle();
            screen = screenController.get();
            assertEquals(name, rows, list(screen).getAdapter().getItemCount());
            assertTrue(name, service.isPlaying());
            assertEquals(name, title, text(screen, R.id.track_title));
            // The track info dialog is shown again.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(name, dialog.isShowing());
            assertEquals(name, title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        }
    }
}
