package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.Manifest;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.graphics.ColorFilter;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the audio screens of the third group, each test run over all of them, since each
 * screen is its own code. A screen is opened from the launcher; the AudioService it binds and the
 * playlist manager it starts are run from the intents the screen sends, Robolectric's MediaPlayer
 * reports every track as one second long, and a loopback HTTP server stands for the machine the
 * playlists' http entries name (localhost:8000).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensGroup3Test {

    static final String PKG = "com.mivorio.dev661033.app662325";
    static final List<String> SCREENS = Arrays.asList("Audio194612", "Audio194613", "Audio194615", "Audio194616",
            "Audio194621", "Audio194624", "Audio194626", "Audio194627", "Audio194628", "Audio194630", "Audio194643");
    private static final int TRACK_MILLIS = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<Activity> screenController;
    private int startId;
    /** Services the screen asked to start that are neither AudioService nor a playlist manager. */
    private final List<Intent> otherServices = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        server = startServer();
    }

    @After
    public void tearDown() {
        close();
        server.stop(0);
    }

    /**
     * The server behind the playlists' http entries: Audio194643's M3U list and the SHOUTcast
     * status page of its live stream.
     */
    private static HttpServer startServer() throws Exception {
        HttpServer server = null;
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8000), 0);
            } catch (BindException e) {
                if (attempt == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server.createContext("/Audio194643.m3u", exchange -> respond(exchange,
                "#EXTM3U\n#EXTINF:1,Listed tone\n/Audio194643/tone_c.wav\n"));
        server.createContext("/stream/7.html", exchange -> respond(exchange,
                "<html><body>12,1,40,100,9,128,Evening Show</body></html>"));
        server.start();
        return server;
    }

    private static void respond(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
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
            ServiceController<? extends IntentService> manager = Robolectric.buildService(cls, intent).create();
            manager.startCommand(0, 1);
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

    @Test
    public void theLongPressMenuShowsTrackInfo() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            contextItem(screen, 6, 0);
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertEquals(name, screen.getString(R.string.getting_track_info),
                    shadowOf(progress).getMessage().toString());
            waitForTasks();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(name, dialog.isShowing());
            assertFalse(name, progress.isShowing());
            assertEquals(name, service.getPlaylist().getItem(0).title,
                    ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        }
    }

    @Test
    public void theLongPressMenuSetsSounds() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = {1, 2, 4};
        for (String name : SCREENS) {
            for (int group = 1; group <= 3; group++) {
                Activity screen = open(name);
                contextItem(screen, group, 0);
                idle();
                Intent set = otherServices.get(otherServices.size() - 1);
                assertEquals(name, SetRingtoneService.class.getName(), set.getComponent().getClassName());
                assertEquals(name, types[group - 1], set.getIntExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", 0));
                AudioItem item = set.getParcelableExtra(PKG + ".SetRingtoneService.AUDIO_ITEM");
                assertEquals(name, service.getPlaylist().getItem(0).uri, item.uri);
            }
        }
    }
}
