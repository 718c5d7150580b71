package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The second group of audio screens, each opened from the launcher as a user opens it, with the
 * AudioService it binds run from the intents it sends. Robolectric's MediaPlayer reports every track
 * as a one-second sound, as a device would for the short sounds of the playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensGroup2Test {

    private static final String PKG = "com.mivorio.dev661033.app662325";
    private static final String[] SCREENS = {"Audio194590", "Audio194593", "Audio194596", "Audio194598",
            "Audio194599", "Audio194601", "Audio194604", "Audio194607", "Audio194608", "Audio194610", "Audio194611"};
    private static final int TRACK_MILLIS = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> otherServices = new ArrayList<>();
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<? extends Activity> screen;
    private int startId;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    @After
    public void tearDown() {
        close();
    }

    private void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
        }
        if (audio != null) {
            audio.destroy();
            audio = null;
        }
        if (cache != null) {
            cache.destroy();
            cache = null;
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen as the launcher does, with AudioService ready for the bind the screen makes in onStart. */
    private Activity open(String name) {
        return open(name, null);
    }

    /**
     * Opens the screen while AudioService already plays the given list of the same playlist id; the
     * screen adopts it on bind, as it does the list a service kept from an earlier visit.
     */
    private Activity open(String name, Playlist servicePlaylist) {
        close();
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf(name);
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PKG + "." + name, intent.getComponent().getClassName());

        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(null));
        Intent start = new Intent(PKG + ".audio.action.START", null, app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, start).create();
        if (servicePlaylist != null) {
            audio.get().setPlaylist(servicePlaylist);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(start));
        screen = Robolectric.buildActivity(activityClass(intent), intent).setup();
        deliver();
        return screen.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the intents the screen sent to AudioService; keeps those for the other services. */
    private void deliver() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else {
                otherServices.add(intent);
            }
            idle();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(Activity activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    @Test
    public void listShowsThePlaylistAndATappedTrackPlaysWithItsControls() {
        for (String name : SCREENS) {
            Activity activity = open(name);
            String[] titles = activity.getResources().getStringArray(
                    activity.getResources().getIdentifier(name + "_track_titles", "array", PKG));
            RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
            assertEquals(name, titles.length, recycler.getAdapter().getItemCount());
            assertEquals(name, titles[1], ((TextView) row(activity, 1).findViewById(R.id.row_title)).getText().toString());

            row(activity, 1).performClick();
            deliver();

            AudioService service = audio.get();
            assertTrue(name, service.isPlaying());
            assertEquals(name, titles[1], service.getNowPlayingText());
            assertEquals(name, titles[1], text(activity, R.id.track_title));
            assertEquals(name, TimeFormatter.format(TRACK_MILLIS), text(activity, R.id.time_total));
            assertEquals(name, TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        }
    }

    private static String[] titles(Activity activity, String name) {
        return activity.getResources().getStringArray(
                activity.getResources().getIdentifier(name + "_track_titles", "array", PKG));
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    private void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        deliver();
    }

    @Test
    public void playPauseStopPreviousAndNextDriveTheService() {
        for (String name : SCREENS) {
            Activity activity = open(name);
            String[] titles = titles(activity, name);
            AudioService service = audio.get();
            row(activity, 0).performClick();
            deliver();
            assertTrue(name, service.isPlaying());

            click(activity, R.id.pause);
            assertEquals(name, AudioService.PlaybackState.Paused, service.getState());
            assertEquals(name, View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

            click(activity, R.id.play);
            assertTrue(name, service.isPlaying());
            assertEquals(name, titles[0], text(activity, R.id.track_title));

            click(activity, R.id.next);
            assertTrue(name, service.isPlaying());
            assertEquals(name, titles[1], service.getNowPlayingText());
            assertEquals(name, titles[1], text(activity, R.id.track_title));

            click(activity, R.id.prev);
            assertEquals(name, titles[0], service.getNowPlayingText());
            assertEquals(name, titles[0], text(activity, R.id.track_title));

            menu(activity, R.id.stop);
            assertTrue(name, service.isStopped());
        }
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() {
        for (String name : SCREENS) {
            Activity activity = open(name);
            row(activity, 0).performClick();
            deliver();
            SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
            SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
            listener.onStartTrackingTouch(seekBar);
            seekBar.setProgress(600);
            listener.onProgressChanged(seekBar, 600, true);
            listener.onStopTrackingTouch(seekBar);
            deliver();
            assertEquals(name, 600, audio.get().getPosition());
            assertEquals(name, TimeFormatter.format(600), text(activity, R.id.time_current));
        }
    }

    @Test
    public void shuffleAndRepeatModesFromTheOptionsMenuAndTheIndicators() {
        for (String name : SCREENS) {
            Activity activity = open(name);
            AudioService service = audio.get();
            ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);

            menu(activity, R.id.shuffle_mode_on);
            assertEquals(name, Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
            menu(activity, R.id.shuffle_mode_off);
            assertEquals(name, Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
            menu(activity, R.id.repeat_mode_single);
            assertEquals(name, Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            assertEquals(name, R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            menu(activity, R.id.repeat_mode_all);
            assertEquals(name, Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            assertEquals(name, R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            menu(activity, R.id.repeat_mode_off);
            assertEquals(name, Playlist.RepeatMode.OFF, service.getRepeatMode());

            // The indicators toggle the same modes and say so.
            click(activity, R.id.indicator_shuffle);
            assertEquals(name, activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals(name, Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
            click(activity, R.id.indicator_shuffle);
            assertEquals(name, activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            click(activity, R.id.indicator_repeat);
            assertEquals(name, activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            assertEquals(name, Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            click(activity, R.id.indicator_repeat);
            assertEquals(name, activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
            assertEquals(name, Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            click(activity, R.id.indicator_repeat);
            assertEquals(name, activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(name, Playlist.RepeatMode.OFF, service.getRepeatMode());
        }
    }

    @Test
    public void goToCurrentTrackAndShare() {
        for (String name : SCREENS) {
            Activity activity = open(name);
            String[] titles = titles(activity, name);
            menu(activity, R.id.goto_current_track);
            assertEquals(name, activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

            row(activity, 1).performClick();
            deliver();
            menu(activity, R.id.share);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertNotNull(name, chooser);
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            if (share == null) {
                share = chooser;
            }
            assertEquals(name, activity.getString(R.string.listening_to, titles[1]),
                    share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /** The screen's two assets plus a remote file and a live stream on the test's loopback server. */
    private Playlist withRemoteAndStream(String name, String base) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PKG + "." + name, name);
        Playlist playlist = expander.addTracks(
                new String[] {"tone_a.wav", "tone_b.wav", base + "/tone_c.wav", base},
                new String[] {"Tone A", "Tone B", "Tone C", "Radio"},
                new String[] {"First", "Second", "Third", "Live"},
                new String[] {"asset", "asset", "remote", "stream"}).build();
        playlist.folder = name + "/playlist_662325_661033_" + name.substring(5);
        return playlist;
    }

    private MenuItem contextItem(Activity activity, int position, int group) {
        // What the row's long press does; rows below the fold are not laid out under Robolectric.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((PlaylistAdapter.ContextMenuListener) activity).onCreateItemMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** A row action the adapter does not put in the menu: groups 11 to 19. */
    private static MenuItem rowAction(Activity activity, int position, int group) {
        return new ContextMenuBuilder(activity).add(group, position, 0, "action");
    }

    private void select(Activity activity, MenuItem item) {
        activity.onContextItemSelected(item);
        deliver();
    }

    /**
     * Waits for the screen's running track info task (its field of type TrackInfoTask) to finish and
     * returns the title view of the info dialog it leads to.
     */
    private static TextView awaitTrackInfo(Activity activity) throws Exception {
        for (java.lang.reflect.Field field : activity.getClass().getDeclaredFields()) {
            if (field.getType() == TrackInfoTask.class) {
                field.setAccessible(true);
                Object task = field.get(activity);
                if (task instanceof android.os.AsyncTask) {
                    ((android.os.AsyncTask<?, ?, ?>) task).get(10, java.util.concurrent.TimeUnit.SECONDS);
                }
            }
        }
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog);
        assertTrue(dialog.isShowing());
        return (TextView) dialog.findViewById(R.id.title_text);
    }

    /**
     * Closes the info dialog with its button. Robolectric prepares a managed dialog only when it
     * creates it, where a device prepares it on every show, so the test then drops it.
     */
    private static void closeTrackInfo(Activity activity) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        activity.removeDialog(2);
        idle();
    }

    @Test
    public void trackInfoOfAFileAndOfALiveStream() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>5,1,9,100,4,128,Song Title</body></html>".getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            for (String name : SCREENS) {
                Activity activity = open(name, withRemoteAndStream(name, base));
                assertEquals(name, 4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());

                MenuItem info = contextItem(activity, 1, 6);
                assertEquals(name, activity.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
                activity.onContextItemSelected(info);
                android.app.Dialog progress = ShadowDialog.getLatestDialog();
                assertTrue(name, progress instanceof android.app.ProgressDialog);
                assertEquals(name, activity.getString(R.string.getting_track_info),
                        shadowOf((android.app.ProgressDialog) progress).getMessage().toString());
                TextView title = awaitTrackInfo(activity);
                assertEquals(name, "Tone B", title.getText().toString());
                closeTrackInfo(activity);

                select(activity, contextItem(activity, 3, 6));
                title = awaitTrackInfo(activity);
                String separator = System.getProperty("line.separator");
                assertEquals(name, "Radio" + separator + separator + "Song Title", title.getText().toString());
                String status = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
                assertTrue(name + ": " + status, status.contains(activity.getString(R.string.metadata_status_online)));
                assertTrue(name + ": " + status, status.contains(activity.getString(R.string.metadata_current_listeners, 5, 4)));
                assertTrue(name + ": " + status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
                closeTrackInfo(activity);
            }
        } finally {
            server.stop(0);
        }
    }

    private Intent nextOtherService(String action) {
        for (Intent intent : otherServices) {
            if (action.equals(intent.getAction())) {
                otherServices.remove(intent);
                return intent;
            }
        }
        return null;
    }

    @Test
    public void longPressShareAndTheRowActions() {
        String base = "http://127.0.0.1:9";
        String remote = base + "/tone_c.wav";
        for (String name : SCREENS) {
            Activity activity = open(name, withRemoteAndStream(name, base));
            AudioService service = audio.get();

            // Share: an asset's path stays out of the text, a remote file's url goes in.
            select(activity, contextItem(activity, 0, 4));
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            String text = (share != null ? share : chooser).getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(name + ": " + text, text.startsWith(activity.getString(R.string.listening_to, "Tone A")));
            assertFalse(name + ": " + text, text.contains("tone_a.wav"));
            select(activity, contextItem(activity, 2, 4));
            chooser = shadowOf(activity).getNextStartedActivity();
            share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            text = (share != null ? share : chooser).getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(name + ": " + text, text.contains(remote));

            // Download, and download and play: the cache service is asked by intent.
            otherServices.clear();
            select(activity, rowAction(activity, 2, 12));
            Intent download = nextOtherService(PKG + ".AudioCache.action.DOWNLOAD");
            assertNotNull(name, download);
            assertEquals(name, remote, download.getStringExtra(PKG + ".extra.FROM_URI"));
            assertFalse(name, download.getBooleanExtra(PKG + ".extra.AUTOPLAY", true));
            select(activity, rowAction(activity, 2, 11));
            download = nextOtherService(PKG + ".AudioCache.action.DOWNLOAD");
            assertNotNull(name, download);
            assertTrue(name, download.getBooleanExtra(PKG + ".extra.AUTOPLAY", false));
            android.app.PendingIntent autoplay = download.getParcelableExtra(PKG + ".extra.AUTOPLAY_INTENT");
            Intent play = shadowOf(autoplay).getSavedIntent();
            assertEquals(name, PKG + ".audio.action.PLAY", play.getAction());
            assertEquals(name, 2, play.getIntExtra(PKG + ".extra.TRACK_INDEX", -1));
            assertEquals(name, PKG + "." + name, play.getStringExtra(PKG + ".extra.PLAYLIST_ID"));
            // A live stream is never downloaded.
            select(activity, rowAction(activity, 3, 12));
            assertEquals(name, null, nextOtherService(PKG + ".AudioCache.action.DOWNLOAD"));
            select(activity, rowAction(activity, 2, 19));
            Intent delete = nextOtherService(PKG + ".AudioCache.action.DELETE");
            assertNotNull(name, delete);
            assertEquals(name, remote, delete.getStringExtra(PKG + ".extra.FROM_URI"));

            // Play, pause, stop and restart the row.
            select(activity, rowAction(activity, 1, 14));
            assertTrue(name, service.isPlaying());
            assertEquals(name, "Tone B", service.getNowPlayingText());
            select(activity, rowAction(activity, 1, 16));
            assertEquals(name, AudioService.PlaybackState.Paused, service.getState());
            select(activity, rowAction(activity, 1, 15));
            assertTrue(name, service.isPlaying());
            service.seekTo(700);
            select(activity, rowAction(activity, 1, 18));
            assertTrue(name, service.getPosition() < 700);
            select(activity, rowAction(activity, 1, 17));
            assertTrue(name, service.isStopped());
        }
    }

    @Test
    public void theScreenKeepsItsStateAcrossARotation() throws Exception {
        for (String name : SCREENS) {
            Activity activity = open(name);
            String[] titles = titles(activity, name);
            row(activity, 1).performClick();
            deliver();
            menu(activity, R.id.repeat_mode_single);
            select(activity, contextItem(activity, 0, 6));
            awaitTrackInfo(activity);
            android.app.Dialog before = ShadowDialog.getLatestDialog();

            screen.recreate();
            deliver();
            Activity rotated = screen.get();
            assertTrue(name, rotated != activity);
            RecyclerView recycler = (RecyclerView) rotated.findViewById(R.id.recycler);
            assertEquals(name, titles.length, recycler.getAdapter().getItemCount());
            assertEquals(name, titles[1], text(rotated, R.id.track_title));
            assertEquals(name, TimeFormatter.format(TRACK_MILLIS), text(rotated, R.id.time_total));
            ImageButton repeat = (ImageButton) rotated.findViewById(R.id.indicator_repeat);
            assertEquals(name, R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            // The open track info dialog comes back with its text. A device restores the screen's
            // managed dialogs itself; Robolectric does not, so the test shows it as Android would.
            rotated.showDialog(2);
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(name, dialog != before && dialog.isShowing());
            assertEquals(name, titles[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        }
    }
}
