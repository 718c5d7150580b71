package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.app.PendingIntent;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.Menu;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the audio screens of the first group. Each test runs over all of them, since each
 * screen is its own code. A screen is opened from the launcher; the AudioService it binds is a
 * real service, and the intents the screen starts it with are handed to that service as Android
 * would. Robolectric's MediaPlayer reports every track as five seconds long, as a device would for
 * the short sounds of the playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensGroup1Test {

    static final String PKG = "com.mivorio.dev661033.app662325";
    static final List<String> SCREENS = Arrays.asList("Audio194563", "Audio194570", "Audio194572", "Audio194573",
            "Audio194574", "Audio194577", "Audio194578", "Audio194579", "Audio194580", "Audio194581", "Audio194582");
    private static final int TRACK_MILLIS = 5000;
    private static final String REMOTE_URL = "http://127.0.0.1:9/music/remote.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    private ActivityController<Activity> screenController;
    private int startId;
    /** Services the screen asked to start that are not the AudioService. */
    private final List<Intent> otherServices = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    @After
    public void tearDown() {
        close();
        DataSource.reset();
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
        // Shuffle and repeat are kept for all screens; each screen starts with them off.
        app.getSharedPreferences(PKG + ".AudioActivity", 0).edit().clear().commit();
        startAudioService();
        return openStarted(name);
    }

    /** Opens a screen from the launcher, with the AudioService already running. */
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
        }
        if (serviceController != null) {
            serviceController.destroy();
            serviceController = null;
        }
        otherServices.clear();
        shadowOf(app).clearStartedServices();
    }

    /** Runs the main looper, handing every service start the screen asked for to its service. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                serviceController.withIntent(intent).startCommand(0, ++startId);
            } else {
                otherServices.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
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
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void eachScreenOpensFromTheLauncherAndListsItsTracks() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            assertEquals(name, PKG + "." + name, screen.getClass().getName());
            String[] titles = array(screen, name, "titles");
            String[] descriptions = array(screen, name, "descriptions");
            assertEquals(name, titles.length, list(screen).getAdapter().getItemCount());
            for (int i = 0; i < titles.length; i++) {
                View row = row(screen, i);
                assertEquals(name, titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
                assertEquals(name, descriptions[i], ((TextView) row.findViewById(R.id.row_description)).getText().toString());
            }
        }
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsShowIt() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            String[] titles = array(screen, name, "titles");
            row(screen, 1).performClick();
            idle();
            assertTrue(name, service.isPlaying());
            assertEquals(name, titles[1], service.getCurrentItem().title);
            assertEquals(name, titles[1], text(screen, R.id.track_title));
            assertEquals(name, TimeFormatter.format(TRACK_MILLIS), text(screen, R.id.time_total));
            SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            assertEquals(name, TRACK_MILLIS, seekBar.getMax());

            // The screen follows the playing position while the track plays.
            idleFor(2100);
            int progress = seekBar.getProgress();
            assertTrue(name + " " + progress, progress >= 1000 && progress <= service.getPosition());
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
            assertTrue(name, service.isPlaying());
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
        }
    }

    private static int drawableId(Activity screen, int viewId) {
        return shadowOf(((ImageView) screen.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    private static ColorFilter tint(Activity screen, int viewId) {
        return ((ImageView) screen.findViewById(viewId)).getColorFilter();
    }

    @Test
    public void shuffleAndRepeatModesFromTheMenuAndTheIndicators() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            ColorFilter offTint = tint(screen, R.id.indicator_shuffle);
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            assertEquals(name, Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
            assertFalse(name, offTint.equals(tint(screen, R.id.indicator_shuffle)));
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
            assertEquals(name, Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
            assertEquals(name, offTint, tint(screen, R.id.indicator_shuffle));

            shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
            assertEquals(name, Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            assertEquals(name, R.drawable.ic_repeat_one_black_24dp, drawableId(screen, R.id.indicator_repeat));
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
            assertEquals(name, Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            assertEquals(name, R.drawable.ic_repeat_black_24dp, drawableId(screen, R.id.indicator_repeat));
            ColorFilter allTint = tint(screen, R.id.indicator_repeat);
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
            assertEquals(name, Playlist.RepeatMode.OFF, service.getRepeatMode());
            assertEquals(name, R.drawable.ic_repeat_black_24dp, drawableId(screen, R.id.indicator_repeat));
            assertFalse(name, allTint.equals(tint(screen, R.id.indicator_repeat)));

            // The indicators step through the same modes and say which one is on.
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(name, screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals(name, Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(name, screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            String[] repeatToasts = {screen.getString(R.string.repeating_current_song),
                    screen.getString(R.string.repeating_all_songs), screen.getString(R.string.repeat_is_off)};
            Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
            for (int i = 0; i < modes.length; i++) {
                screen.findViewById(R.id.indicator_repeat).performClick();
                assertEquals(name, repeatToasts[i], ShadowToast.getTextOfLatestToast());
                assertEquals(name, modes[i], service.getRepeatMode());
            }
        }
    }

    @Test
    public void goToCurrentTrackAndShareFromTheMenu() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            // Only a list built by its manager can be refreshed; these lists come from the screen.
            Menu options = shadowOf(screen).getOptionsMenu();
            assertNull(name, options.findItem(R.id.refresh));
            assertNotNull(name, options.findItem(R.id.share));
            shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            assertEquals(name, screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

            String[] titles = array(screen, name, "titles");
            row(screen, 1).performClick();
            idle();
            shadowOf(screen).clickMenuItem(R.id.share);
            Intent share = shadowOf(screen).getNextStartedActivity();
            if (Intent.ACTION_CHOOSER.equals(share.getAction())) {
                share = share.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(name, Intent.ACTION_SEND, share.getAction());
            assertEquals(name, screen.getString(R.string.listening_to, titles[1]), share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /**
     * Hands the AudioService, before the screen binds it, the screen's own playlist with a remote
     * file and a live stream added: the screen then takes the service's list as its own, as it does
     * with any list the service already plays.
     */
    private Playlist seedPlaylist(String name, String streamUrl) {
        Application res = app;
        String[] files = res.getResources().getStringArray(res.getResources().getIdentifier(name + "_track_files", "array", PKG));
        String[] titles = res.getResources().getStringArray(res.getResources().getIdentifier(name + "_track_titles", "array", PKG));
        String[] descriptions = res.getResources().getStringArray(res.getResources().getIdentifier(name + "_track_descriptions", "array", PKG));
        String[] types = res.getResources().getStringArray(res.getResources().getIdentifier(name + "_track_types", "array", PKG));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PKG + "." + name, name);
        expander.folder = name + "/playlist_662325_661033_" + name.substring("Audio".length());
        expander.addTracks(new String[] {files[0], REMOTE_URL, streamUrl}, new String[] {titles[0], "Remote", "Stream"},
                new String[] {descriptions[0], "A remote file.", "A live stream."}, new String[] {types[0], "remote", "stream"});
        Playlist playlist = expander.build();
        service.setPlaylist(playlist);
        return playlist;
    }

    private Activity openSeeded(String name, String streamUrl) throws Exception {
        close();
        app.getSharedPreferences(PKG + ".AudioActivity", 0).edit().clear().commit();
        startAudioService();
        Playlist seeded = seedPlaylist(name, streamUrl);
        Activity screen = openStarted(name);
        assertEquals(name, 3, list(screen).getAdapter().getItemCount());
        assertTrue(name, seeded == service.getPlaylist());
        return screen;
    }

    /** The long-press menu of a row, as the window builds it. */
    private static ContextMenuBuilder longPress(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    private static MenuItem menuItem(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Chooses an entry of the long-press menu. */
    private void choose(Activity screen, ContextMenuBuilder menu, int group) {
        screen.onContextItemSelected(menuItem(menu, group));
        idle();
    }

    /** The cache and play entries of the long-press menu, for the track at position. */
    private void chooseTrackAction(Activity screen, int group, int position) {
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(group, position, 0, "action"));
        idle();
    }

    /** Runs the main looper until the track info dialog shows; the tags are read on a worker. */
    private Dialog awaitTrackInfo(String name, String title) throws Exception {
        Dialog dialog = null;
        for (int i = 0; i < 500; i++) {
            idle();
            dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                    && dialogText(dialog, R.id.title_text).startsWith(title)) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(name + ": no track info dialog with " + title + ", last " + dialog
                + (dialog != null && dialog.findViewById(R.id.title_text) != null ? ": " + dialogText(dialog, R.id.title_text) : ""));
    }

    /**
     * Closes the track info dialog with its button. Robolectric's showDialog prepares a dialog only
     * when it creates it, where Android prepares it at every showing, so the test drops the closed
     * dialog and the next showing builds and prepares it afresh.
     */
    private static void close(Activity screen, Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theLongPressMenuShowsTheTagsOfATrack() throws Exception {
        // The device reads these tags from every asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        for (String name : SCREENS) {
            Activity screen = open(name);
            ContextMenuBuilder menu = longPress(screen, 0);
            // These screens are built with the sound entries switched off, so the menu offers the
            // track info and share.
            assertEquals(name, screen.getString(R.string.audio_context_menu_track_info),
                    menuItem(menu, Menu.FIRST + 5).getTitle().toString());
            assertEquals(name, screen.getString(R.string.audio_context_menu_share),
                    menuItem(menu, Menu.FIRST + 3).getTitle().toString());

            screen.onContextItemSelected(menuItem(menu, Menu.FIRST + 5));
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(name, progress instanceof ProgressDialog && progress.isShowing());
            assertEquals(name, screen.getString(R.string.getting_track_info), shadowOf((ProgressDialog) progress).getMessage());

            Dialog info = awaitTrackInfo(name, "Tone");
            assertEquals(name, "The Band", dialogText(info, R.id.artist_text));
            assertEquals(name, "Sines", dialogText(info, R.id.album_text));
            assertEquals(name, "1999", dialogText(info, R.id.year_text));
            close(screen, info);

            // Share from the long-press menu: the track's title.
            choose(screen, longPress(screen, 0), Menu.FIRST + 3);
            Intent share = shadowOf(screen).getNextStartedActivity();
            if (Intent.ACTION_CHOOSER.equals(share.getAction())) {
                share = share.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(name, Intent.ACTION_SEND, share.getAction());
            assertTrue(name + ": " + share.getStringExtra(Intent.EXTRA_TEXT),
                    share.getStringExtra(Intent.EXTRA_TEXT).contains(array(screen, name, "titles")[0]));
        }
    }

    @Test
    public void theTrackInfoOfALiveStreamShowsItsStatusOrNothingWhenItFails() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        final AtomicInteger status = new AtomicInteger(200);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] page = "<html><body>12,1,40,100,9,128,Evening Song</body></html>".getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(status.get(), page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            for (String name : SCREENS) {
                status.set(200);
                requests.set(0);
                Activity screen = openSeeded(name, streamUrl);
                choose(screen, longPress(screen, 2), Menu.FIRST + 5);
                Dialog info = awaitTrackInfo(name, "Stream" + System.getProperty("line.separator"));
                assertEquals(name, 1, requests.get());
                assertEquals(name, "Stream" + System.getProperty("line.separator") + System.getProperty("line.separator")
                        + "Evening Song", dialogText(info, R.id.title_text));
                String shoutcast = dialogText(info, R.id.shoutcast_text);
                assertTrue(name + ": " + shoutcast, shoutcast.contains(screen.getString(R.string.metadata_status_online)));
                assertTrue(name + ": " + shoutcast, shoutcast.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
                assertTrue(name + ": " + shoutcast, shoutcast.contains(screen.getString(R.string.metadata_peak_listeners, 40)));
                assertTrue(name + ": " + shoutcast, shoutcast.contains(screen.getString(R.string.metadata_max_listeners, 100)));
                assertTrue(name + ": " + shoutcast, shoutcast.contains(screen.getString(R.string.metadata_bitrate, 128)));
                close(screen, info);

                // A server that gives no status page: the dialog shows the track's title alone, and
                // the stream is not asked again.
                status.set(404);
                choose(screen, longPress(screen, 2), Menu.FIRST + 5);
                info = awaitTrackInfo(name, "Stream");
                assertEquals(name, 2, requests.get());
                assertEquals(name, "Stream", dialogText(info, R.id.title_text));
                assertEquals(name, "", dialogText(info, R.id.shoutcast_text));
                close(screen, info);
                choose(screen, longPress(screen, 2), Menu.FIRST + 5);
                info = awaitTrackInfo(name, "Stream");
                assertEquals(name, 2, requests.get());
                assertEquals(name, "Stream", dialogText(info, R.id.title_text));
                close(screen, info);
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theCacheAndPlayEntriesOfTheLongPressMenu() throws Exception {
        for (String name : SCREENS) {
            Activity screen = openSeeded(name, "http://127.0.0.1:9/stream");

            // Download and play: the cache service downloads the file, then plays the track.
            chooseTrackAction(screen, 11, 1);
            Intent download = otherServices.remove(otherServices.size() - 1);
            assertEquals(name, PKG + ".AudioCache.action.DOWNLOAD", download.getAction());
            assertEquals(name, AudioCacheService.class.getName(), download.getComponent().getClassName());
            assertEquals(name, REMOTE_URL, download.getStringExtra(PKG + ".extra.FROM_URI"));
            assertTrue(name, download.getBooleanExtra(PKG + ".extra.AUTOPLAY", false));
            PendingIntent autoplay = download.getParcelableExtra(PKG + ".extra.AUTOPLAY_INTENT");
            Intent play = shadowOf(autoplay).getSavedIntent();
            assertEquals(name, service.getPlayAction(), play.getAction());
            assertEquals(name, 1, play.getIntExtra(PKG + ".extra.TRACK_INDEX", -1));
            assertEquals(name, PKG + "." + name, play.getStringExtra(PKG + ".extra.PLAYLIST_ID"));
            // Fired by the cache service once the file is in: the service plays the track.
            serviceController.withIntent(play).startCommand(0, ++startId);
            idle();
            assertTrue(name, service.isPlaying());
            assertEquals(name, "Remote", service.getCurrentItem().title);

            // Download only.
            chooseTrackAction(screen, 12, 1);
            download = otherServices.remove(otherServices.size() - 1);
            assertEquals(name, PKG + ".AudioCache.action.DOWNLOAD", download.getAction());
            assertEquals(name, REMOTE_URL, download.getStringExtra(PKG + ".extra.FROM_URI"));
            assertFalse(name, download.getBooleanExtra(PKG + ".extra.AUTOPLAY", true));

            // Delete the cached file.
            chooseTrackAction(screen, 19, 1);
            Intent delete = otherServices.remove(otherServices.size() - 1);
            assertEquals(name, PKG + ".AudioCache.action.DELETE", delete.getAction());
            assertEquals(name, REMOTE_URL, delete.getStringExtra(PKG + ".extra.FROM_URI"));

            // A live stream is never downloaded.
            int started = otherServices.size();
            chooseTrackAction(screen, 12, 2);
            assertEquals(name, started, otherServices.size());

            // Play, pause, restart and stop the track from its menu.
            chooseTrackAction(screen, 15, 0);
            assertTrue(name, service.isPlaying());
            assertEquals(name, 0, service.getPlaylist().getCurrentIndex());
            chooseTrackAction(screen, 16, 0);
            assertTrue(name, service.isPaused());
            chooseTrackAction(screen, 15, 0);
            idleFor(1500);
            assertTrue(name, service.getPosition() >= 1000);
            chooseTrackAction(screen, 18, 0);
            assertTrue(name + " " + service.getPosition(), service.getPosition() < 1000);
            chooseTrackAction(screen, 17, 0);
            assertTrue(name, service.isStopped());
        }
    }

    @Test
    public void aRotationKeepsTheScreensState() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone B");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        for (String name : SCREENS) {
            Activity screen = open(name);
            String[] titles = array(screen, name, "titles");
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
            row(screen, 1).performClick();
            idle();
            screen.findViewById(R.id.pause).performClick();
            idle();
            choose(screen, longPress(screen, 1), Menu.FIRST + 5);
            awaitTrackInfo(name, titles[1]);

            screenController.recreate();
            idle();
            Activity rotated = screenController.get();
            assertFalse(name, rotated == screen);
            Dialog info = awaitTrackInfo(name, titles[1]);
            assertEquals(name, "The Band", dialogText(info, R.id.artist_text));
            assertEquals(name, titles[1], text(rotated, R.id.track_title));
            assertEquals(name, titles.length, list(rotated).getAdapter().getItemCount());
            assertTrue(name, service.isPaused());
            assertEquals(name, R.drawable.ic_repeat_one_black_24dp, drawableId(rotated, R.id.indicator_repeat));
            rotated.findViewById(R.id.play).performClick();
            idle();
            assertTrue(name, service.isPlaying());
            assertEquals(name, titles[1], service.getCurrentItem().title);
        }
    }

    @Test
    public void aListTheManagerIsLoadingArrivesWithItsBroadcast() throws Exception {
        for (String name : SCREENS) {
            close();
            app.getSharedPreferences(PKG + ".AudioActivity", 0).edit().clear().commit();
            // A saved playlist of the screen, and its manager busy as the screen opens (EXPANDING
            // counts as both loading and saving).
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PKG + "." + name, name);
            expander.folder = name + "/playlist_662325_661033_" + name.substring("Audio".length());
            Playlist saved = expander.addTracks(new String[] {"tone_b.wav"}, new String[] {"Saved tone"},
                    new String[] {"The saved list."}, new String[] {"asset"}).build();
            String file = name + "_playlist.json";
            new Playlist.PlaylistLoader(saved).save(app, file);
            // The managers keep their status in preferences named after them (one with a final dot).
            for (String prefs : new String[] {PKG + "." + name + ".PlaylistManager", PKG + "." + name + ".PlaylistManager."}) {
                app.getSharedPreferences(prefs, 0).edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
            }
            startAudioService();
            Activity screen = openStarted(name);
            RecyclerView.Adapter<?> adapter = list(screen).getAdapter();
            assertTrue(name, adapter == null || adapter.getItemCount() == 0);
            screen.findViewById(R.id.next).performClick();
            assertEquals(name, screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

            // The manager reads the file and tells the screen, which shows the saved list.
            Class<?> manager = Class.forName(PKG + "." + name + "_PlaylistManager");
            Intent load = new Intent(PKG + "." + name + ".PlaylistManager.action.LOAD", null, app, manager);
            load.putExtra(PKG + ".PlaylistManager.extra.FILENAME", file);
            load.putExtra(PKG + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            @SuppressWarnings("unchecked")
            ServiceController<? extends Service> pm = Robolectric.buildService((Class<? extends Service>) manager, load).create();
            java.lang.reflect.Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(pm.get(), load);
            idle();
            pm.destroy();
            assertEquals(name, 1, list(screen).getAdapter().getItemCount());
            assertEquals(name, "Saved tone", ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
            row(screen, 0).performClick();
            idle();
            assertTrue(name, service.isPlaying());
            assertEquals(name, "Saved tone", service.getCurrentItem().title);
        }
    }
}
