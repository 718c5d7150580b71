package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of the audio screens of the first group. Each test runs over all of them, since each
 * screen is its own code. A screen is opened from the launcher; the AudioService and the
 * AudioCacheService it binds are real services, the intents the screen starts AudioService with are
 * handed to that service as Android would, and its playlist manager handles the intents the screen
 * sends it as its worker would. Robolectric's MediaPlayer reports every track as five seconds long,
 * as a device would for the short sounds of the playlists. Every playlist ends with an M3U list on
 * localhost:8000, which no test serves or relies on: the tests check the arrays' other tracks, or
 * give a screen its tracks through its saved playlist file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensGroup1Test extends AudioScreens {

    static final List<String> SCREENS = Arrays.asList("Audio194563", "Audio194570", "Audio194572", "Audio194573",
            "Audio194574", "Audio194577", "Audio194578", "Audio194579", "Audio194580", "Audio194581", "Audio194582");
    private static final int TRACK_MILLIS = 5000;
    private static final long ONE_DAY = 86400000L;
    private static final byte[] REMOTE_FILE = "RIFF....WAVEfmt remote".getBytes(StandardCharsets.ISO_8859_1);

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // A device with its storage in: the cache keeps its files there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        close();
        DataSource.reset();
    }

    /** The last started service of the class other than AudioService and the playlist managers. */
    private Intent lastStarted(Class<?> cls) {
        for (int i = otherServices.size() - 1; i >= 0; i--) {
            if (cls.getName().equals(otherServices.get(i).getComponent().getClassName())) {
                return otherServices.get(i);
            }
        }
        return null;
    }

    /** Waits for the track info dialog with this title; the tags are read on a worker. */
    private Dialog awaitTrackInfo(String name, String title) throws Exception {
        waitFor(name + ": no track info dialog with " + title, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                    && dialogText(dialog, R.id.title_text).startsWith(title);
        });
        return ShadowDialog.getLatestDialog();
    }


    @Test
    public void thePlaylistLoadsTheSavedOneWhileYoungerThanADayElseExpandsTheArraysAndSavesThem() throws Exception {
        for (String name : SCREENS) {
            // Nothing saved: the manager finds no file, the screen has it expand the arrays and save them.
            Activity screen = open(name);
            assertEquals(name, PKG + "." + name, screen.getClass().getName());
            assertEquals(name, Arrays.asList("LOAD", "EXPAND"), managerActions(name).subList(0, 2));
            Intent load = managerIntents.get(0);
            assertEquals(name, name + "_playlist.json", load.getStringExtra(PKG + ".PlaylistManager.extra.FILENAME"));
            assertEquals(name, ONE_DAY, load.getLongExtra(PKG + ".PlaylistManager.extra.MAX_AGE_MILLISECS", -1));
            assertListsTheArrays(name, screen);
            String saved = savedPlaylist(name);
            assertNotNull(name, saved);
            assertTrue(name, saved.contains(array(screen, name, "titles")[0]));

            // A saved list younger than a day is shown as it is.
            savePlaylist(name, "tone_b.wav", "asset", "Saved tone");
            screen = open(name);
            assertFalse(name, managerActions(name).contains("EXPAND"));
            assertEquals(name, 1, list(screen).getAdapter().getItemCount());
            assertEquals(name, "Saved tone", rowTitle(screen, 0));

            // An older one is expanded from the arrays again, and saved anew.
            long old = ageSavedPlaylist(name);
            screen = open(name);
            assertTrue(name, managerActions(name).contains("EXPAND"));
            assertListsTheArrays(name, screen);
            JSONObject renewed = new JSONObject(savedPlaylist(name));
            assertTrue(name, renewed.getLong("timestamp") > old + ONE_DAY);
            assertFalse(name, renewed.toString().contains("Saved tone"));
        }
    }

    /** Refresh has the manager expand the arrays again, with the progress view on until it is done. */
    @Test
    public void refreshReloadsThePlaylistWithTheProgressViewOnMeanwhile() throws Exception {
        for (String name : SCREENS) {
            savePlaylist(name, "tone_b.wav", "asset", "Saved tone");
            Activity screen = open(name);
            assertEquals(name, "Saved tone", rowTitle(screen, 0));
            MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
            assertNotNull(name, refresh);
            assertNull(name, MenuItemCompat.getActionView(refresh));
            managerIntents.clear();

            shadowOf(screen).clickMenuItem(R.id.refresh);
            assertTrue(name, MenuItemCompat.getActionView(refresh) instanceof android.widget.ProgressBar);
            idle();
            assertEquals(name, Arrays.asList("EXPAND"), managerActions(name).subList(0, 1));
            assertNull(name, MenuItemCompat.getActionView(refresh));
            assertListsTheArrays(name, screen);
            assertFalse(name, savedPlaylist(name).contains("Saved tone"));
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

            screen.findViewById(R.id.stop).performClick();
            idle();
            assertTrue(name, service.isStopped());
            screen.findViewById(R.id.play).performClick();
            idle();
            assertTrue(name, service.isPlaying());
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
            checkShuffle(name);
        }
    }

    @Test
    public void goToCurrentTrackAndShareFromTheMenu() throws Exception {
        for (String name : SCREENS) {
            Activity screen = open(name);
            assertNotNull(name, shadowOf(screen).getOptionsMenu().findItem(R.id.share));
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
            ContextMenuBuilder menu = longPressMenu(screen, 0);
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
            closeTrackInfo(screen);

            // Share from the long-press menu: the track's title.
            longPress(screen, 0, Menu.FIRST + 3);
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
        HttpServer server = serve("/", exchange -> {
            requests.incrementAndGet();
            respond(exchange, status.get(),
                    "<html><body>12,1,40,100,9,128,Evening Song</body></html>".getBytes(StandardCharsets.ISO_8859_1));
        });
        try {
            String streamUrl = url(server) + "/stream";
            for (String name : SCREENS) {
                status.set(200);
                requests.set(0);
                Activity screen = openWithRemoteFileAndStream(name, "http://127.0.0.1:9/music/remote.wav", streamUrl);
                longPress(screen, 2, Menu.FIRST + 5);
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
                closeTrackInfo(screen);

                // A server that gives no status page: the dialog shows the track's title alone, and
                // the stream is not asked again.
                status.set(404);
                longPress(screen, 2, Menu.FIRST + 5);
                info = awaitTrackInfo(name, "Stream");
                assertEquals(name, 2, requests.get());
                assertEquals(name, "Stream", dialogText(info, R.id.title_text));
                assertEquals(name, "", dialogText(info, R.id.shoutcast_text));
                closeTrackInfo(screen);
                longPress(screen, 2, Menu.FIRST + 5);
                info = awaitTrackInfo(name, "Stream");
                assertEquals(name, 2, requests.get());
                assertEquals(name, "Stream", dialogText(info, R.id.title_text));
                closeTrackInfo(screen);
            }
        } finally {
            server.stop(0);
        }
    }


    @Test
    public void theRowActionsOfTheLongPressMenu() throws Exception {
        final AtomicInteger downloads = new AtomicInteger();
        HttpServer server = serve("/music/", exchange -> {
            downloads.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            respond(exchange, 200, REMOTE_FILE);
        });
        try {
            String remoteUrl = url(server) + "/music/remote.wav";
            for (String name : SCREENS) {
                downloads.set(0);
                Activity screen = openWithRemoteFileAndStream(name, remoteUrl, "http://127.0.0.1:9/stream");

                // Download and play: the bound cache service has the file downloaded, then plays the track.
                longPress(screen, 1, 11);
                Intent download = lastStarted(FileDownloader.class);
                assertNotNull(name, download);
                assertEquals(name, remoteUrl, download.getStringExtra(PKG + ".extra.FROM_URI"));
                assertTrue(name, download.getBooleanExtra(PKG + ".extra.AUTOPLAY", false));
                assertFalse(name, service.isPlaying());
                otherServices.clear();
                runIntentService(download);
                assertEquals(name, 1, downloads.get());
                File cached = new File(cacheService.getFilePath(remoteUrl));
                assertTrue(name, cached.exists());
                assertTrue(name, service.isPlaying());
                assertEquals(name, "Remote", service.getCurrentItem().title);
                assertFalse(name, service.isStreaming());

                // Remove from cache: the file goes.
                longPress(screen, 1, 19);
                waitFor(name + ": cached file removed", () -> !cached.exists() && !cacheService.isInCache(remoteUrl));

                // Download only, then cancel the download while it waits.
                longPress(screen, 1, 12);
                download = lastStarted(FileDownloader.class);
                assertNotNull(name, download);
                assertEquals(name, remoteUrl, download.getStringExtra(PKG + ".extra.FROM_URI"));
                assertFalse(name, download.getBooleanExtra(PKG + ".extra.AUTOPLAY", true));
                otherServices.clear();
                longPress(screen, 1, 13);
                Intent cancel = lastStarted(FileDownloader.class);
                assertNotNull(name, cancel);
                assertEquals(name, PKG + ".FileDownloader.action.CANCEL", cancel.getAction());
                assertEquals(name, remoteUrl, cancel.getStringExtra(PKG + ".extra.FROM_URI"));

                // A live stream is never downloaded: its menu has no download entries.
                ContextMenuBuilder streamMenu = longPressMenu(screen, 2);
                assertNull(name, menuItem(streamMenu, 11));
                assertNull(name, menuItem(streamMenu, 12));

                // Play, pause, restart and stop the track from its menu.
                longPress(screen, 0, 15);
                assertTrue(name, service.isPlaying());
                assertEquals(name, 0, service.getPlaylist().getCurrentIndex());
                longPress(screen, 0, 16);
                assertTrue(name, service.isPaused());
                longPress(screen, 0, 15);
                idleFor(1500);
                assertTrue(name, service.getPosition() >= 1000);
                longPress(screen, 0, 18);
                assertTrue(name + " " + service.getPosition(), service.getPosition() < 1000);
                longPress(screen, 0, 17);
                assertTrue(name, service.isStopped());
            }
        } finally {
            server.stop(0);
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
            longPress(screen, 1, Menu.FIRST + 5);
            awaitTrackInfo(name, titles[1]);
            int tracks = list(screen).getAdapter().getItemCount();

            screenController.recreate();
            idle();
            Activity rotated = screenController.get();
            assertFalse(name, rotated == screen);
            Dialog info = awaitTrackInfo(name, titles[1]);
            assertEquals(name, "The Band", dialogText(info, R.id.artist_text));
            assertEquals(name, titles[1], text(rotated, R.id.track_title));
            assertEquals(name, tracks, list(rotated).getAdapter().getItemCount());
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
            // A saved playlist of the screen, and its manager busy as the screen opens (EXPANDING
            // counts as both loading and saving).
            savePlaylist(name, "tone_b.wav", "asset", "Saved tone");
            String file = name + "_playlist.json";
            // The managers keep their status in preferences named after them (one with a final dot).
            for (String prefs : new String[] {PKG + "." + name + ".PlaylistManager", PKG + "." + name + ".PlaylistManager."}) {
                app.getSharedPreferences(prefs, 0).edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
            }
            Activity screen = open(name);
            RecyclerView.Adapter<?> adapter = list(screen).getAdapter();
            assertTrue(name, adapter == null || adapter.getItemCount() == 0);
            screen.findViewById(R.id.next).performClick();
            assertEquals(name, screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

            // The manager reads the file and tells the screen, which shows the saved list.
            Class<?> manager = Class.forName(PKG + "." + name + "_PlaylistManager");
            Intent load = new Intent(PKG + "." + name + ".PlaylistManager.action.LOAD", null, app, manager);
            load.putExtra(PKG + ".PlaylistManager.extra.FILENAME", file);
            load.putExtra(PKG + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            runIntentService(load);
            assertEquals(name, 1, list(screen).getAdapter().getItemCount());
            assertEquals(name, "Saved tone", rowTitle(screen, 0));
            row(screen, 0).performClick();
            idle();
            assertTrue(name, service.isPlaying());
            assertEquals(name, "Saved tone", service.getCurrentItem().title);
        }
    }
}