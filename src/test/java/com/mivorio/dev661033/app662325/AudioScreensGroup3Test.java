package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
public class AudioScreensGroup3Test extends AudioScreens {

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
        server = serve("/music/", exchange -> {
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
        // The stream's status page, or a 404 when STATUS_CODE says so.
        server.createContext("/stream/7.html", exchange -> {
            int status = STATUS_CODE.get();
            respond(exchange, status, status == 200 ? STATUS_PAGE.getBytes(StandardCharsets.UTF_8) : null);
        });
        return url(server);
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

    private static List<Integer> longPressMenuGroups(Activity screen, int position) {
        ContextMenuBuilder menu = longPressMenu(screen, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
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
            assertListsTheArrays(name, screen);
            assertTrue(name, savedPlaylist(name).contains(array(screen, name, "titles")[0]));

            savePlaylist(name, "tone_b.wav", "asset", "Saved tone");
            screen = open(name);
            assertEquals(name, 1, list(screen).getAdapter().getItemCount());
            assertEquals(name, "Saved tone", rowTitle(screen, 0));

            ageSavedPlaylist(name);
            screen = open(name);
            assertListsTheArrays(name, screen);
            assertFalse(name, savedPlaylist(name).contains("Saved tone"));
        }
    }

    /** Refresh expands the arrays again, with the refresh progress view on while it runs. */
    @Test
    public void refreshReloadsThePlaylistShowingItsProgress() throws Exception {
        for (String name : SCREENS) {
            savePlaylist(name, "tone_b.wav", "asset", "Saved tone");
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
            assertListsTheArrays(name, screen);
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

            screen.findViewById(R.id.stop).performClick();
            idle();
            assertTrue(name, service.isStopped());
            screen.findViewById(R.id.play).performClick();
            idle();
            assertTrue(name, service.isPlaying());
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
            checkShuffle(name);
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
            assertTrue(name, service.isPlaying());
            assertEquals(name, 0, service.getPlaylist().getCurrentIndex());
            idleFor(1000);
            longPress(screen, 0, 18);
            assertTrue(name + " " + service.getPosition(), service.getPosition() < 100);
            longPress(screen, 0, 16);
            assertTrue(name, service.isPaused());
            longPress(screen, 0, 17);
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

            screen.onContextItemSelected(menuItem(longPressMenu(screen, 0), 6));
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


    /**
     * A live stream's track info shows its status page, or the track alone when the stream has
     * none; a live stream is never offered for download.
     */
    @Test
    public void aLiveStreamShowsItsStatusAndIsNotDownloaded() throws Exception {
        String server = startServer();
        try {
            for (String name : SCREENS) {
                Activity screen = openWithRemoteFileAndStream(name, server + "/music/" + name + ".wav", server + "/stream");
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
                Activity screen = openWithRemoteFileAndStream(name, server + "/music/" + name + ".wav", server + "/stream");
                String uri = server + "/music/" + name + ".wav";

                // Cancel: the download is running when the cancel reaches the downloader.
                longPress(screen, 1, 12);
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
                assertEquals(name, 1, downloads().size());
                assertFalse(name, downloads().get(0).getBooleanExtra(PKG + ".extra.AUTOPLAY", true));
                runIntentService(downloads().get(0));
                assertTrue(name, cacheService.isInCache(uri));
                File cached = new File(cacheService.getFilePath(uri));
                assertEquals(name, REMOTE_FILE.length, cached.length());
                // Download and play of the file in the cache: no "Downloading" notification stays.
                longPress(screen, 1, 11);
                assertNull(name, shadowOf(cacheService).getLastForegroundNotification());

                // Remove from cache.
                longPress(screen, 1, 19);
                waitFor(name, () -> !cached.exists() && !cacheService.isInCache(uri));

                // Download and play.
                otherServices.clear();
                longPress(screen, 1, 11);
                assertEquals(name, 1, downloads().size());
                assertTrue(name, downloads().get(0).getBooleanExtra(PKG + ".extra.AUTOPLAY", false));
                assertFalse(name, service.isPlaying());
                runIntentService(downloads().get(0));
                assertTrue(name, cacheService.isInCache(uri));
                assertTrue(name, service.isPlaying());
                assertEquals(name, uri, service.getCurrentItem().uri);
                assertFalse(name, service.isStreaming());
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
