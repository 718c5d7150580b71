package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The jobs of the audio screens. Each test runs over every screen that has its job, since each
 * screen is its own code: the PLAYERS play their playlist; the PLAYLIST_SCREENS (on
 * AudioPlaylistActivity) list theirs and show its track info, and play nothing. A screen is opened
 * from the launcher (see AudioScreens). Robolectric's MediaPlayer reports every track as five
 * seconds long, as a device would for the short sounds of the playlists. Every playlist ends with an
 * M3U list on localhost:8000, which no test serves or relies on: the tests check the arrays' other
 * tracks, or give a screen its tracks through its saved playlist file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest extends AudioScreens {

    private static final List<String> PLAYERS = Arrays.asList(("Audio194563 Audio194570 Audio194572 Audio194573 Audio194574 "
            + "Audio194577 Audio194578 Audio194579 Audio194580 Audio194581 Audio194582 Audio194590 Audio194593 Audio194596 "
            + "Audio194598 Audio194599 Audio194601 Audio194604 Audio194607 Audio194608 Audio194610 Audio194611 Audio194612 "
            + "Audio194613 Audio194615 Audio194616 Audio194621 Audio194624 Audio194626 Audio194627 Audio194628 Audio194630 "
            + "Audio194643").split(" "));
    private static final List<String> PLAYLIST_SCREENS = Arrays.asList(("Audio193044 Audio194557 Audio194561 Audio194565 "
            + "Audio194567 Audio194568 Audio194571 Audio194585 Audio194592 Audio194594 Audio194600 Audio194603 Audio194605 "
            + "Audio194606 Audio194609 Audio194614 Audio194617 Audio194618 Audio194620 Audio194622 Audio194625 Audio194629 "
            + "Audio194631 Audio194633 Audio194634 Audio194635 Audio194637 Audio194638 Audio194639 Audio194640 Audio194642 "
            + "Audio194645 Audio194646").split(" "));
    private static final List<String> ALL = Stream.concat(PLAYERS.stream(), PLAYLIST_SCREENS.stream())
            .collect(Collectors.toList());
    /**
     * Players whose track info of a file shows the file's title tag in place of the list's title
     * (194577, 194578 and 194579 show no title when the file has no title tag).
     */
    private static final List<String> TAG_TITLE = Arrays.asList(("Audio194570 Audio194572 Audio194574 Audio194577 "
            + "Audio194578 Audio194579 Audio194580 Audio194590 Audio194599 Audio194612 Audio194626 Audio194627 "
            + "Audio194643").split(" "));
    /** Players that never mark a stream address that gave no status page, and so ask it again each time. */
    private static final List<String> ASK_AGAIN = Arrays.asList("Audio194621", "Audio194624");
    private static final int TRACK_MILLIS = 5000;
    private static final long ONE_DAY = 86400000L;
    private static final String BR = System.getProperty("line.separator");
    private static final byte[] REMOTE_FILE = new byte[4096];

    private HttpServer server;
    /** While set, the server holds a remote file's body back until it is counted down. */
    private volatile CountDownLatch hold;
    private volatile CountDownLatch requested;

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
        if (server != null) {
            server.stop(0);
        }
    }

    /** The titles of the screen's saved playlist file, in order. */
    private List<String> savedTitles(String name) throws Exception {
        JSONArray items = new JSONObject(savedPlaylist(name)).getJSONArray("items");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            titles.add(items.getJSONObject(i).getString("title"));
        }
        return titles;
    }

    @Test
    public void thePlaylistLoadsTheSavedOneWhileYoungerThanADayElseExpandsTheArraysAndSavesThem() throws Exception {
        for (String name : ALL) {
            // Nothing saved: the manager finds no file, the screen has it expand the arrays and save them.
            assertFalse(name, savedFile(name).exists());
            Activity screen = open(name);
            assertEquals(name, PKG + "." + name, screen.getClass().getName());
            assertEquals(name, screen.getString(screen.getResources().getIdentifier(name + "_activity_title", "string", PKG)),
                    screen.getTitle().toString());
            assertEquals(name, Arrays.asList("LOAD", "EXPAND"), managerActions(name).subList(0, 2));
            Intent load = managerIntents.get(0);
            assertEquals(name, name + "_playlist.json", load.getStringExtra(PKG + ".PlaylistManager.extra.FILENAME"));
            assertEquals(name, ONE_DAY, load.getLongExtra(PKG + ".PlaylistManager.extra.MAX_AGE_MILLISECS", -1));
            assertListsTheArrays(name, screen);
            String[] titles = array(screen, name, "titles");
            assertEquals(name, Arrays.asList(titles).subList(0, titles.length - 1), savedTitles(name));

            // A saved list younger than a day is shown as it is; a player writes it back at once.
            savePlaylist(name, "tone_a.wav", "asset", "Saved tone");
            screen = open(name);
            assertEquals(name, PLAYERS.contains(name) ? Arrays.asList("LOAD", "SAVE") : Arrays.asList("LOAD"),
                    managerActions(name));
            assertEquals(name, 1, list(screen).getAdapter().getItemCount());
            assertEquals(name, "Saved tone", rowTitle(screen, 0));

            // An older one is expanded from the arrays again, and saved anew.
            long old = ageSavedPlaylist(name);
            screen = open(name);
            assertTrue(name, managerActions(name).contains("EXPAND"));
            assertListsTheArrays(name, screen);
            JSONObject renewed = new JSONObject(savedPlaylist(name));
            assertTrue(name, renewed.getLong("timestamp") > old + ONE_DAY);
            assertEquals(name, Arrays.asList(titles).subList(0, titles.length - 1), savedTitles(name));
        }
    }

    /** Refresh has the manager expand the arrays again, with the progress view on until it is done. */
    @Test
    public void refreshReloadsThePlaylistWithTheProgressViewOnMeanwhile() throws Exception {
        for (String name : PLAYERS) {
            savePlaylist(name, "tone_a.wav", "asset", "Saved tone");
            Activity screen = open(name);
            assertEquals(name, "Saved tone", rowTitle(screen, 0));
            MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
            assertNull(name, MenuItemCompat.getActionView(refresh));
            managerIntents.clear();

            assertTrue(name, screen.onOptionsItemSelected(refresh));
            assertTrue(name, MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
            assertEquals(name, PKG + "." + name + ".PlaylistManager.action.EXPAND",
                    shadowOf(app).peekNextStartedService().getAction());
            idle();
            assertEquals(name, Arrays.asList("EXPAND"), managerActions(name));
            assertNull(name, MenuItemCompat.getActionView(refresh));
            assertListsTheArrays(name, screen);
            String[] titles = array(screen, name, "titles");
            assertEquals(name, Arrays.asList(titles).subList(0, titles.length - 1), savedTitles(name));
        }
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsShowIt() throws Exception {
        for (String name : PLAYERS) {
            Activity screen = open(name);
            String[] titles = array(screen, name, "titles");
            row(screen, 1).performClick();
            idle();
            assertTrue(name, service.isPlaying());
            assertEquals(name, titles[1], service.getCurrentItem().title);
            assertEquals(name, titles[1], service.getNowPlayingText());
            assertEquals(name, titles[1], text(screen, R.id.track_title));
            // The row of the playing track is marked.
            assertEquals(name, screen.getString(R.string.row_mark_playing, titles[1]), rowTitle(screen, 1));
            assertEquals(name, titles[0], rowTitle(screen, 0));
            assertEquals(name, TimeFormatter.format(TRACK_MILLIS), text(screen, R.id.time_total));
            SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            assertEquals(name, TRACK_MILLIS, seekBar.getMax());

            // The screen follows the position the service reports once a second while the track plays.
            idleFor(1000);
            int progress = seekBar.getProgress();
            assertTrue(name + " " + progress, progress >= 900 && progress <= service.getPosition());
            assertEquals(name, TimeFormatter.format(progress), text(screen, R.id.time_current));
        }
    }

    @Test
    public void theButtonsAndTheSeekBarDriveThePlayback() throws Exception {
        for (String name : PLAYERS) {
            Activity screen = open(name);
            String[] titles = array(screen, name, "titles");
            row(screen, 0).performClick();
            idle();
            assertTrue(name, service.isPlaying());
            idleFor(1000);

            screen.findViewById(R.id.pause).performClick();
            idle();
            assertTrue(name, service.isPaused());
            assertEquals(name, View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            int position = service.getPosition();
            assertTrue(name + " " + position, position >= 1000);
            // Play goes on where the track was paused (the clock moves on as the screen is drawn).
            screen.findViewById(R.id.play).performClick();
            idle();
            assertTrue(name, service.isPlaying());
            assertTrue(name + " " + position + " " + service.getPosition(),
                    service.getPosition() >= position && service.getPosition() < position + 100);
            assertEquals(name, titles[0], text(screen, R.id.track_title));

            screen.findViewById(R.id.next).performClick();
            idle();
            assertTrue(name, service.isPlaying());
            assertEquals(name, 1, service.getPlaylist().getCurrentIndex());
            assertEquals(name, titles[1], service.getNowPlayingText());
            assertEquals(name, titles[1], text(screen, R.id.track_title));
            screen.findViewById(R.id.prev).performClick();
            idle();
            assertEquals(name, 0, service.getPlaylist().getCurrentIndex());
            assertEquals(name, titles[0], service.getNowPlayingText());
            assertEquals(name, titles[0], text(screen, R.id.track_title));

            // Dragging the seek bar seeks the track as it moves.
            SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
            listener.onStartTrackingTouch(seekBar);
            seekBar.setProgress(700);
            listener.onProgressChanged(seekBar, 700, true);
            idle();
            assertEquals(name, 700, service.getPosition());
            listener.onStopTrackingTouch(seekBar);
            idle();
            assertEquals(name, 700, service.getPosition());
            assertEquals(name, TimeFormatter.format(700), text(screen, R.id.time_current));

            // Stop leaves no track, and the service stops itself.
            screen.findViewById(R.id.stop).performClick();
            idle();
            assertTrue(name, service.isStopped());
            assertNull(name, service.getCurrentItem());
            assertEquals(name, -1, service.getPosition());
            assertTrue(name, shadowOf(service).isForegroundStopped());
            assertTrue(name, shadowOf(service).isStoppedBySelf());
            screen.findViewById(R.id.play).performClick();
            idle();
            assertTrue(name, service.isPlaying());
            shadowOf(screen).clickMenuItem(R.id.stop);
            idle();
            assertTrue(name, service.isStopped());
            assertFalse(name, service.isPlaying());
        }
    }

    private static int drawableId(Activity screen, int viewId) {
        return shadowOf(((ImageView) screen.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    private static ColorFilter tint(Activity screen, int viewId) {
        return ((ImageView) screen.findViewById(viewId)).getColorFilter();
    }

    /** The mode kept for all the screens under this key. */
    private static String savedMode(Activity screen, String key) {
        return screen.getSharedPreferences(PKG + ".AudioActivity", 0).getString(key, null);
    }

    /**
     * Shuffle and repeat from the menu and the indicators, kept for all screens. Then shuffle on ten
     * tracks: on, the list, its positions and its saved file keep the list's order and a tap plays
     * the tapped row, while the end of a track, next and previous follow one shuffled order, which
     * outlives a reopening; off, play follows the list.
     */
    @Test
    public void shuffleAndRepeatModesFromTheMenuAndTheIndicators() throws Exception {
        List<String> tracks = new ArrayList<>();
        List<String> trackTitles = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            tracks.addAll(Arrays.asList("http://127.0.0.1:9/" + i + ".wav", "remote", "Track " + i));
            trackTitles.add("Track " + i);
        }
        for (String name : PLAYERS) {
            Activity screen = open(name);
            ColorFilter offTint = tint(screen, R.id.indicator_shuffle);
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            assertEquals(name, Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
            assertEquals(name, "SHUFFLE", savedMode(screen, "PLAYLIST_MODE"));
            assertFalse(name, offTint.equals(tint(screen, R.id.indicator_shuffle)));
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
            assertEquals(name, Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
            assertEquals(name, "SEQUENTIAL", savedMode(screen, "PLAYLIST_MODE"));
            assertEquals(name, offTint, tint(screen, R.id.indicator_shuffle));

            shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
            assertEquals(name, Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            assertEquals(name, "ONE_TRACK", savedMode(screen, "REPEAT_MODE"));
            assertEquals(name, R.drawable.ic_repeat_one_black_24dp, drawableId(screen, R.id.indicator_repeat));
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
            assertEquals(name, Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            assertEquals(name, "ALL_TRACKS", savedMode(screen, "REPEAT_MODE"));
            assertEquals(name, R.drawable.ic_repeat_black_24dp, drawableId(screen, R.id.indicator_repeat));
            ColorFilter allTint = tint(screen, R.id.indicator_repeat);
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
            assertEquals(name, Playlist.RepeatMode.OFF, service.getRepeatMode());
            assertEquals(name, "OFF", savedMode(screen, "REPEAT_MODE"));
            assertEquals(name, R.drawable.ic_repeat_black_24dp, drawableId(screen, R.id.indicator_repeat));
            assertFalse(name, allTint.equals(tint(screen, R.id.indicator_repeat)));

            // The indicators step through the same modes and say which one is on.
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(name, screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals(name, Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(name, screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(name, Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
            String[] repeatToasts = {screen.getString(R.string.repeating_current_song),
                    screen.getString(R.string.repeating_all_songs), screen.getString(R.string.repeat_is_off)};
            Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
            for (int i = 0; i < modes.length; i++) {
                screen.findViewById(R.id.indicator_repeat).performClick();
                assertEquals(name, repeatToasts[i], ShadowToast.getTextOfLatestToast());
                assertEquals(name, modes[i], service.getRepeatMode());
            }

            // Shuffle on ten tracks.
            savePlaylist(name, tracks.toArray(new String[0]));
            screen = open(name);
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            idle();
            List<String> round = playRound(name, screen, true);
            assertEquals(name, 10, new HashSet<>(round).size());
            assertFalse(name + round, round.equals(Arrays.asList("Track 5", "Track 6", "Track 7", "Track 8",
                    "Track 9", "Track 0", "Track 1", "Track 2", "Track 3", "Track 4")));
            screen.findViewById(R.id.prev).performClick();
            idle();
            assertEquals(name, round.get(8), service.getCurrentItem().title);

            screen = reopen();
            assertEquals(name, trackTitles, savedTitles(name));
            assertEquals(name, round, playRound(name, screen, false));

            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
            idle();
            assertEquals(name, Arrays.asList("Track 5", "Track 6"), playRound(name, screen, false).subList(0, 2));
        }
    }

    /**
     * Checks that the rows hold the ten tracks in their order, taps the fifth row and returns the
     * titles played after it as the track ends (when asked) and as next is pressed, ten in all.
     */
    private List<String> playRound(String name, Activity screen, boolean trackEnds) {
        for (int i = 0; i < 10; i++) {
            // (The current row's title has its play state's mark before it.)
            assertTrue(name + ": " + rowTitle(screen, i), rowTitle(screen, i).endsWith("Track " + i));
        }
        row(screen, 4).performClick();
        idle();
        assertEquals(name, "Track 4", service.getCurrentItem().title);
        List<String> played = new ArrayList<>();
        if (trackEnds) {
            idleFor(service.getDuration() + 100);
            played.add(service.getCurrentItem().title);
        }
        while (played.size() < 10) {
            screen.findViewById(R.id.next).performClick();
            idle();
            played.add(service.getCurrentItem().title);
        }
        return played;
    }

    @Test
    public void goToCurrentTrackAndShareFromTheMenu() throws Exception {
        for (String name : PLAYERS) {
            Activity screen = open(name);
            assertNotNull(name, shadowOf(screen).getOptionsMenu().findItem(R.id.share));
            shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            assertEquals(name, screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

            String[] titles = array(screen, name, "titles");
            row(screen, 0).performClick();
            idle();
            shadowOf(screen).clickMenuItem(R.id.share);
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals(name, Intent.ACTION_SEND, share.getAction());
            assertEquals(name, screen.getString(R.string.listening_to, titles[0]), share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /**
     * The long-press menu of a player offers track info and share (the ringtone, notification and
     * alarm sound entries are switched off in these screens); that of a playlist screen, track info
     * alone.
     */
    @Test
    public void theTrackInfoOfAFileShowsItsTagsOrItsTitleAloneWhenTheFileCantBeRead() throws Exception {
        // The device reads these tags from every asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        for (String name : ALL) {
            savePlaylist(name, "tone_a.wav", "asset", "Tone A", "missing.wav", "asset", "Missing");
            Activity screen = open(name);
            ContextMenuBuilder menu = longPressMenu(screen, 0);
            MenuItem trackInfo = menuItem(menu, Menu.FIRST + 5);
            assertEquals(name, screen.getString(R.string.audio_context_menu_track_info), trackInfo.getTitle().toString());
            if (PLAYERS.contains(name)) {
                assertEquals(name, screen.getString(R.string.audio_context_menu_share),
                        menuItem(menu, Menu.FIRST + 3).getTitle().toString());
                for (int group = Menu.FIRST; group <= Menu.FIRST + 2; group++) {
                    assertNull(name + " " + group, menuItem(menu, group));
                }
            } else {
                assertEquals(name, 1, menu.size());
            }

            screen.onContextItemSelected(trackInfo);
            Dialog progress = shadowOf(screen).getDialogById(3);
            assertTrue(name, progress instanceof ProgressDialog && progress.isShowing());
            assertEquals(name, screen.getString(R.string.getting_track_info),
                    shadowOf((ProgressDialog) progress).getMessage().toString());
            Dialog info = awaitTrackInfo(name, "Tone");
            assertNull(name, shadowOf(screen).getDialogById(3));
            assertEquals(name, TAG_TITLE.contains(name) ? "Tone" : "Tone A", dialogText(info, R.id.title_text));
            assertEquals(name, "The Band", dialogText(info, R.id.artist_text));
            assertEquals(name, "Sines", dialogText(info, R.id.album_text));
            assertEquals(name, "1999", dialogText(info, R.id.year_text));
            closeTrackInfo(screen);

            if (PLAYLIST_SCREENS.contains(name)) {
                longPress(screen, 1, Menu.FIRST + 5);
                info = awaitTrackInfo(name, "Missing");
                assertEquals(name, "Missing", dialogText(info, R.id.title_text));
                assertEquals(name, "", dialogText(info, R.id.artist_text));
                assertEquals(name, View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
                closeTrackInfo(screen);
            }

            // A rotation while the tags are read: the progress dialog comes back before the list does.
            screen.onContextItemSelected(menuItem(longPressMenu(screen, 0), Menu.FIRST + 5));
            screenController.recreate();
            screenController.get().showDialog(3);
            info = awaitTrackInfo(name, "Tone");
            assertEquals(name, "The Band", dialogText(info, R.id.artist_text));
        }
    }

    @Test
    public void theTrackInfoOfALiveStreamShowsItsStatusOrItsTitleAloneWhenThereIsNone() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        final AtomicInteger status = new AtomicInteger(200);
        server = serve("/", exchange -> {
            requests.incrementAndGet();
            respond(exchange, status.get(),
                    "<html><body>12,1,40,100,9,128,Evening Song</body></html>".getBytes(StandardCharsets.ISO_8859_1));
        });
        String streamUrl = url(server) + "/stream";
        for (String name : ALL) {
            status.set(200);
            requests.set(0);
            savePlaylist(name, streamUrl, "stream", "Stream");
            Activity screen = open(name);
            longPress(screen, 0, Menu.FIRST + 5);
            Dialog info = awaitTrackInfo(name, "Stream" + BR);
            assertEquals(name, 1, requests.get());
            assertEquals(name, "Stream" + BR + BR + "Evening Song", dialogText(info, R.id.title_text));
            assertEquals(name, screen.getString(R.string.metadata_status_online) + BR
                    + screen.getString(R.string.metadata_current_listeners, 12, 9) + BR
                    + screen.getString(R.string.metadata_peak_listeners, 40) + BR
                    + screen.getString(R.string.metadata_max_listeners, 100) + BR
                    + screen.getString(R.string.metadata_bitrate, 128), dialogText(info, R.id.shoutcast_text));
            closeTrackInfo(screen);

            // No status page there: the title alone, and the address is not asked again.
            status.set(404);
            longPress(screen, 0, Menu.FIRST + 5);
            info = awaitTrackInfo(name, "Stream");
            assertEquals(name, 2, requests.get());
            assertEquals(name, "Stream", dialogText(info, R.id.title_text));
            assertEquals(name, "", dialogText(info, R.id.shoutcast_text));
            closeTrackInfo(screen);
            longPress(screen, 0, Menu.FIRST + 5);
            info = awaitTrackInfo(name, "Stream");
            assertEquals(name, ASK_AGAIN.contains(name) ? 3 : 2, requests.get());
            assertEquals(name, "Stream", dialogText(info, R.id.title_text));
            closeTrackInfo(screen);
        }
    }

    /**
     * A rotation between the info's arrival and its showing: the progress dialog comes back with no
     * track to look up, and the screen says it can't get the track info.
     */
    @Test
    public void aProgressDialogWithNoTrackTellsThatTheTrackInfoCantBeHad() throws Exception {
        for (String name : PLAYLIST_SCREENS) {
            savePlaylist(name, "unknown://stream", "stream", "Stream");
            Activity screen = open(name);
            // The address is no status page address: it is marked, and the next request answers at once.
            longPress(screen, 0, Menu.FIRST + 5);
            awaitTrackInfo(name, "Stream");
            closeTrackInfo(screen);
            screen.onContextItemSelected(menuItem(longPressMenu(screen, 0), Menu.FIRST + 5));
            screenController.recreate();
            // Android shows the progress dialog again in the new screen; Robolectric's dialogs don't come back by themselves.
            screenController.get().showDialog(3);
            idle();
            assertEquals(name, screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    @Test
    public void theLongPressMenuPlaysPausesRestartsStopsAndSharesATrack() throws Exception {
        String remoteUrl = "http://127.0.0.1:9/music/remote.wav";
        for (String name : PLAYERS) {
            Activity screen = openWithRemoteFileAndStream(name, remoteUrl, "http://127.0.0.1:9/stream");

            // Share: an asset's path stays out of the text, a remote file's address goes in.
            longPress(screen, 0, Menu.FIRST + 3);
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals(name, Intent.ACTION_SEND, share.getAction());
            String text = share.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(name + ": " + text, text.startsWith(screen.getString(R.string.listening_to, "Tone A")));
            assertFalse(name + ": " + text, text.contains("tone_a.wav"));
            longPress(screen, 1, Menu.FIRST + 3);
            text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(name + ": " + text, text.contains(remoteUrl));

            longPress(screen, 0, 15);
            assertTrue(name, service.isPlaying());
            assertEquals(name, 0, service.getPlaylist().getCurrentIndex());
            assertEquals(name, "Tone A", service.getNowPlayingText());
            longPress(screen, 0, 16);
            assertTrue(name, service.isPaused());
            longPress(screen, 0, 15);
            assertTrue(name, service.isPlaying());
            idleFor(1500);
            assertTrue(name, service.getPosition() >= 1000);
            longPress(screen, 0, 18);
            assertTrue(name + " " + service.getPosition(), service.getPosition() < 100);
            longPress(screen, 0, 17);
            assertTrue(name, service.isStopped());
        }
    }

    /** The FileDownloader intents started with this action (null: the downloads). */
    private List<Intent> downloaderIntents(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : otherServices) {
            if (FileDownloader.class.getName().equals(intent.getComponent().getClassName())
                    && (action == null ? intent.getAction() == null : action.equals(intent.getAction()))) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * From the long-press menu of a remote file, through the bound cache service: a running
     * download is cancelled; a download caches the file; "remove from cache" deletes it; "download
     * and play" plays it once it is downloaded. An asset and a live stream offer none of these.
     */
    @Test
    public void aRemoteFileIsDownloadedCancelledRemovedAndPlayedThroughTheCache() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        server = serve("/music/", exchange -> {
            requests.incrementAndGet();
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
            for (String name : PLAYERS) {
                String uri = url(server) + "/music/" + name + ".wav";
                Activity screen = openWithRemoteFileAndStream(name, uri, "http://127.0.0.1:9/stream");
                requests.set(0);
                for (int position : new int[] {0, 2}) {
                    ContextMenuBuilder menu = longPressMenu(screen, position);
                    for (int group : new int[] {11, 12, 13, 19}) {
                        assertNull(name + " " + position + " " + group, menuItem(menu, group));
                    }
                }

                // Cancel: the download is running when the cancel reaches the downloader.
                longPress(screen, 1, 12);
                assertEquals(name, 1, downloaderIntents(null).size());
                Intent download = downloaderIntents(null).get(0);
                assertEquals(name, uri, download.getStringExtra(PKG + ".extra.FROM_URI"));
                hold = new CountDownLatch(1);
                requested = new CountDownLatch(1);
                ServiceController<FileDownloader> downloader =
                        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
                assertTrue(name, requested.await(10, TimeUnit.SECONDS));
                cancelled.set(0);
                longPress(screen, 1, 13);
                List<Intent> cancels = downloaderIntents(PKG + ".FileDownloader.action.CANCEL");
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
                assertEquals(name, 1, downloaderIntents(null).size());
                assertFalse(name, downloaderIntents(null).get(0).getBooleanExtra(PKG + ".extra.AUTOPLAY", true));
                runIntentService(downloaderIntents(null).get(0));
                assertTrue(name, cacheService.isInCache(uri));
                File cached = new File(cacheService.getFilePath(uri));
                assertEquals(name, REMOTE_FILE.length, cached.length());

                // Remove from cache.
                longPress(screen, 1, 19);
                waitFor(name, () -> !cached.exists() && !cacheService.isInCache(uri));

                // Download and play: the play request goes along for when the file is in.
                otherServices.clear();
                longPress(screen, 1, 11);
                assertEquals(name, 1, downloaderIntents(null).size());
                download = downloaderIntents(null).get(0);
                assertTrue(name, download.getBooleanExtra(PKG + ".extra.AUTOPLAY", false));
                Intent play = shadowOf((PendingIntent) download.getParcelableExtra(PKG + ".extra.AUTOPLAY_INTENT")).getSavedIntent();
                assertEquals(name, PKG + ".audio.action.PLAY", play.getAction());
                assertEquals(name, 1, play.getIntExtra(PKG + ".extra.TRACK_INDEX", -1));
                assertEquals(name, PKG + "." + name, play.getStringExtra(PKG + ".extra.PLAYLIST_ID"));
                assertEquals(name, CacheItem.CacheState.QUEUED, cacheService.getItem(uri).state);
                assertFalse(name, service.isPlaying());
                runIntentService(download);
                assertTrue(name, cacheService.isInCache(uri));
                assertTrue(name, service.isPlaying());
                assertEquals(name, "Remote", service.getCurrentItem().title);
                assertEquals(name, uri, service.getCurrentItem().uri);
                assertFalse(name, service.isStreaming());
                assertEquals(name, 3, requests.get());
            }
        } finally {
            hold = null;
            LocalBroadcastManager.getInstance(app).unregisterReceiver(downloaderCancelled);
        }
    }

    @Test
    public void aRotationKeepsTheScreensState() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        for (String name : PLAYERS) {
            Activity screen = open(name);
            String[] titles = array(screen, name, "titles");
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
            row(screen, 1).performClick();
            idle();
            screen.findViewById(R.id.pause).performClick();
            idle();
            longPress(screen, 0, Menu.FIRST + 5);
            Dialog before = awaitTrackInfo(name, "");
            String title = dialogText(before, R.id.title_text);
            assertEquals(name, "The Band", dialogText(before, R.id.artist_text));
            int tracks = list(screen).getAdapter().getItemCount();

            screenController.recreate();
            idle();
            Activity rotated = screenController.get();
            assertFalse(name, rotated == screen);
            // The open track info dialog comes back with its text. A device restores the screen's
            // managed dialogs itself; Robolectric does not, so the test shows it as Android would.
            rotated.showDialog(2);
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(name, info != before && info.isShowing());
            assertSame(name, rotated, info.getOwnerActivity());
            assertEquals(name, title, dialogText(info, R.id.title_text));
            assertEquals(name, dialogText(before, R.id.artist_text), dialogText(info, R.id.artist_text));
            assertEquals(name, titles[1], text(rotated, R.id.track_title));
            assertEquals(name, TimeFormatter.format(TRACK_MILLIS), text(rotated, R.id.time_total));
            assertEquals(name, tracks, list(rotated).getAdapter().getItemCount());
            assertEquals(name, titles[0], rowTitle(rotated, 0));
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
        for (String name : PLAYERS) {
            // A saved playlist of the screen, and its manager busy as the screen opens (EXPANDING
            // counts as both loading and saving).
            savePlaylist(name, "tone_a.wav", "asset", "Saved tone");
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
            load.putExtra(PKG + ".PlaylistManager.extra.FILENAME", name + "_playlist.json");
            load.putExtra(PKG + ".PlaylistManager.extra.MAX_AGE_MILLISECS", ONE_DAY);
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
