/*
 * Drives AudioService under Robolectric the way a screen does: bind starts it with a START intent
 * and gives it a playlist, and send delivers each later action through
 * ServiceController.startCommand and then runs the main looper. Results are read from two places.
 * The recorder turns every local broadcast into a string in events, and the shadow create listener
 * keeps every MediaPlayer in players. setUp must run before bind, and bind before send, because
 * send needs both controller and service. The media info provider makes each track TRACK_MILLIS
 * long, so moving the clock past that ends a track.
 */
package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService as the audio screens drive it: bound with START, handed the screen's playlist, then
 * sent PLAY, PAUSE, STOP, NEXT and PREV. Robolectric's MediaPlayer reports every source as a
 * one-second track that prepares at once, as a device would for the short sounds of the playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Every action, extra and broadcast name in this test is built from this prefix, so the
     * intents and the recorder match the service only while it agrees with those names.
     */
    private static final String PKG = "com.mivorio.dev661033.app662325";
    /**
     * The duration in milliseconds that the provider in setUp gives every data source; finishTrack
     * moves the clock 10 ms past it.
     */
    private static final int TRACK_MILLIS = 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One string per received broadcast, in arrival order, such as "STATE_CHANGED:Stopped"; most
     * assertions read the last entry.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Every MediaPlayer created during the test, in creation order, so lastPlayer shows whether
     * the service made a new player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Raised before each startCommand, so the commands get the ids 1, 2, 3 and so on.
     */
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // The filter admits only actions under the broadcast prefix, so cutting its length
            // leaves the short name; for example "<PKG>.broadcast.ERROR" becomes "ERROR".
            String action = intent.getAction().substring((PKG + ".broadcast.").length());
            switch (action) {
                case "STATE_CHANGED":
                    events.add(action + ":" + intent.getStringExtra(PKG + ".extra.STATE"));
                    break;
                case "NOW_PLAYING_TEXT_CHANGED":
                    events.add(action + ":" + intent.getStringExtra(PKG + ".extra.NOW_PLAYING_TEXT"));
                    break;
                case "POSITION_CHANGED":
                    // The default of -2 makes a missing position show as "POSITION_CHANGED:-2"
                    // rather than 0, which is a real position.
                    events.add(action + ":" + intent.getIntExtra(PKG + ".extra.SEEK_POSITION", -2));
                    break;
                case "ERROR":
                    events.add(action + ":" + intent.getStringExtra(PKG + ".extra.ERROR_MESSAGE"));
                    break;
                // TRACK_CHANGED lands here and is recorded with no extra.
                default:
                    events.add(action);
            }
        }
    };

    @Before
    public void setUp() {
        // MediaInfo takes a duration and a preparation delay, so every track lasts one second and
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PKG + ".broadcast." + action);
        }
        // An IntentFilter rejects any intent that carries a category the filter lacks, so this
        // keeps broadcasts sent with the default category matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any bind, so broadcasts sent while the service is created are recorded
        // too.
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
        // Null when a test ends before calling bind.
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Binds the service as a screen does in onStart and hands it the screen's playlist. */
    private AudioService bind(Playlist playlist) {
        // Player type 0 is the same value send adds whenever it passes a track index.
        Intent start = new Intent(PKG + ".audio.action.START", null, context, AudioService.class);
        start.putExtra(PKG + ".extra.PLAYER_TYPE", 0);
        // create() runs onCreate only; no start command is issued here, so the first command a
        // test sends comes from send.
        controller = Robolectric.buildService(AudioService.class, start).create();
        // onBind is called directly instead of through bindService, and the cast expects the
        // returned binder to be a ServiceBinder.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(start);
        service = (AudioService) binder.serviceRef.get();
        // A null playlist leaves the service with whatever onCreate gave it; otherwise it starts
        // at index 0 with autoplay off, so nothing plays until a PLAY arrives.
        if (playlist != null) {
            service.setPlaylist(playlist);
            service.startIndex = 0;
            service.setAutoPlay(false);
        }
        return service;
    }

    /** The playlist of the screen Audio194563, built as the screen builds it: two assets and a remote file. */
    private Playlist screenPlaylist() {
        // Each call builds a new Playlist, so an assertSame against its items needs the same
        // instance that was given to bind.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = "Audio194563/playlist_662325_661033_194563";
        // This id names the screen class, and the notification test expects the notification to
        // open it.
        expander.id = PKG + ".Audio194563";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        return expander.fromResources(context, R.array.Audio194563_track_files, R.array.Audio194563_track_titles,
                R.array.Audio194563_track_descriptions, R.array.Audio194563_track_types).build();
    }

    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, context, service.getClass());
        // With no index, as for PAUSE, STOP and NEXT, the intent carries no extras at all.
        if (trackIndex != null) {
            intent.putExtra(PKG + ".extra.TRACK_INDEX", trackIndex);
            intent.putExtra(PKG + ".extra.PLAYER_TYPE", 0);
        }
        // The flags are 0, and the id is the next value of startId.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private void idle() {
        // Runs every task already due on the main looper without moving the clock, which delivers
        // posted broadcasts and player callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the current track play to its end. */
    private void finishTrack() {
        // With TRACK_MILLIS at 1000 this moves the clock 1010 ms, past the end of a one-second
        // track, so its completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 10));
    }

    /** Android starts the services that were asked for; this takes the request for one of them. */
    private Intent nextStartedService(Class<?> serviceClass) {
        Intent intent;
        do {
            // Queued start requests for other services are taken and dropped; the loop expects a
            // matching request to be queued, because a null from the queue would end it with an
            // exception.
            intent = shadowOf((Application) context).getNextStartedService();
        } while (!serviceClass.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private MediaPlayer lastPlayer() {
        // Throws if no player has been created yet.
        return players.get(players.size() - 1);
    }

    @Test
    public void theNotificationOfThePlayingTrackOpensTheScreenItsPlaylistBelongsTo() {
        bind(screenPlaylist());

        send(service.getPlayAction(), 1);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // getSavedIntent gives the Intent wrapped by the notification's PendingIntent.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PKG + ".Audio194563", opened.getComponent().getClassName());
    }

    @Test
    public void positionsAreBroadcastOnceASecondWhilePlayingAndNotWhilePaused() {
        // Set after setUp, so this five-second duration replaces the one-second one and the track
        // cannot end during the 2.5 s of playing.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        bind(screenPlaylist());
        send(service.getPlayAction(), 0);
        // Ticks at 0, 1000 and 2000 ms fall inside 2500 ms, which gives three positions, while a
        // tick at 3000 would not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        send(service.getPauseAction(), null);
        // Three more seconds pass while paused; any tick in them would make the count 4 or more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        List<String> positions = new ArrayList<>();
        for (String event : events) {
            if (event.startsWith("POSITION_CHANGED:")) {
                positions.add(event);
            }
        }
        // One a second while playing, none while paused.
        assertEquals(3, positions.size());
        assertEquals("POSITION_CHANGED:0", positions.get(0));
        assertEquals("POSITION_CHANGED:2000", positions.get(2));
    }

    @Test
    public void aTrackThatCannotBeOpenedGivesError() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = "Audio194563/playlist_662325_661033_194563";
        expander.id = PKG + ".Audio194563";
        // The four parallel arrays give each track's file, title, description and type.
        Playlist playlist = expander.addTracks(new String[] {"missing.wav"}, new String[] {"Missing"},
                new String[] {""}, new String[] {"asset"}).build();
        bind(playlist);

        send(service.getPlayAction(), 0);

        // The message is failed_to_open_url formatted with the track title, here "Missing", and it
        // must be the last broadcast.
        assertEquals("ERROR:" + context.getString(R.string.failed_to_open_url, "Missing"), events.get(events.size() - 1));
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void downloadThenPlayLoadsTheOtherPlaylistThroughItsManagerAndPlaysTheCachedFile() throws Exception {
        // The cache holds the downloaded file of the remote track.
        String uri = "http://127.0.0.1:9/Audio194630/tone_c.wav";
        // An empty file is enough, since the test checks only the path the player is given, not
        // the file's content.
        File file = new File(context.getExternalFilesDir(null), "tone_c.wav");
        new FileOutputStream(file).close();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The cache maps the remote URI to this file and pins it; the player is later expected to
        // read the file, not the URI.
        cache.cache.setPath(uri, file.getAbsolutePath());
        cache.setPinned(uri, true);
        // Any bindService to AudioCacheService now connects to this instance's binder, so
        // AudioService sees the seeded entry.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioCacheService.class), cache.onBind(null));

        // The playlist of Audio194630 was saved earlier; the service plays Audio194563's.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PKG + ".Audio194630", "Audio194630");
        // The saved playlist holds "Tone A" at index 0 and the remote "Tone C" at index 1, which
        // is the index PLAY asks for below.
        new Playlist.PlaylistLoader(expander.addTracks(new String[] {"tone_a.wav", uri}, new String[] {"Tone A", "Tone C"},
                new String[] {"", ""}, new String[] {"asset", "remote"}).build()).save(context, "Audio194630_playlist.json");
        bind(screenPlaylist());
        // Runs work posted while binding before PLAY arrives.
        idle();

        // The screen's "download and play" intent, as the cache fires it when the download is done.
        Intent play = new Intent(PKG + ".audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(PKG + ".extra.TRACK_INDEX", 1);
        play.putExtra(PKG + ".extra.PLAYER_TYPE", 0);
        play.putExtra(PKG + ".extra.PLAYLIST_ID", PKG + ".Audio194630");
        play.putExtra(PKG + ".extra.PLAYLIST_MANAGER_PREFIX", Audio194630_PlaylistManager.getActionPrefix());
        play.putExtra(PKG + ".extra.TITLE", "Tone C");
        // IdGenerator.next() gives each PendingIntent its own request code, so it is not matched
        // with another PendingIntent built from an equal Intent.
        play.putExtra(PKG + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(),
                Audio194630_PlaylistManager.createLoadIntent(context, "Audio194630_playlist.json"), 0));
        controller.withIntent(play).startCommand(0, ++startId);
        idle();
        // The title extra is broadcast as soon as PLAY is handled, before the other playlist has
        // loaded.
        assertEquals("NOW_PLAYING_TEXT_CHANGED:Tone C", events.get(events.size() - 1));

        // Android starts the playlist manager with the load intent.
        Intent load = nextStartedService(Audio194630_PlaylistManager.class);
        // onHandleIntent runs the load on the test thread, and idle then delivers what it posted.
        Robolectric.buildService(Audio194630_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle();

        assertEquals(PKG + ".Audio194630", service.getPlaylist().id);
        assertEquals(uri, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // The cached file's path, not the remote URI, must be the last player's data source.
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(lastPlayer()).getDataSource());
    }

    @Test
    public void downloadThenPlayOfAPlaylistThatCannotBeLoadedGivesError() {
        bind(screenPlaylist());
        Intent play = new Intent(PKG + ".audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(PKG + ".extra.TRACK_INDEX", 0);
        play.putExtra(PKG + ".extra.PLAYLIST_ID", PKG + ".Audio194630");
        play.putExtra(PKG + ".extra.PLAYLIST_MANAGER_PREFIX", Audio194630_PlaylistManager.getActionPrefix());
        play.putExtra(PKG + ".extra.TITLE", "Tone C");
        play.putExtra(PKG + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(),
                Audio194630_PlaylistManager.createLoadIntent(context, "none_playlist.json"), 0));
        // No idle before the next line: the start request is already queued when startCommand
        // returns.
        controller.withIntent(play).startCommand(0, ++startId);
        Intent load = nextStartedService(Audio194630_PlaylistManager.class);
        Robolectric.buildService(Audio194630_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle();

        assertEquals("ERROR:" + context.getString(R.string.failed_to_open_url, "Tone C"), events.get(events.size() - 1));
        // After the failed load the service keeps Audio194563's playlist.
        assertEquals(PKG + ".Audio194563", service.getPlaylist().id);
        assertTrue(service.isStopped());
    }

    @Test
    public void theEndOfATrackPlaysWhatTheRepeatModeGives() {
        Playlist playlist = screenPlaylist();
        bind(playlist);

        // OFF: the next track, and nothing after the last.
        send(service.getPlayAction(), 1);
        // With OFF, the end of track 1 moves on to track 2, and the end of track 2, the last one,
        // stops the service.
        finishTrack();
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals("STATE_CHANGED:Stopped", events.get(events.size() - 1));

        // ONE_TRACK: the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, track 2 ends and plays again.
        send(service.getPlayAction(), 2);
        finishTrack();
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // ALL_TRACKS: the first track after the last.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // This changes the mode while track 2 plays, so its end wraps round to index 0.
        finishTrack();
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
        // setRepeatMode stores the mode on the playlist object the service holds.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
    }

    @Test
    public void eachActionLeavesItsState() {
        Playlist playlist = screenPlaylist();
        bind(playlist);
        assertTrue(service.isStopped());

        // PAUSE and NEXT at the end of the list do nothing to a track that is not playing or stays put.
        send(service.getPauseAction(), null);
        assertTrue(service.isStopped());
        send(service.getPlayAction(), 2);
        MediaPlayer player = lastPlayer();
        // NEXT at the last index keeps both the player and the item, and playback goes on.
        send(service.getNextAction(), null);
        assertSame(player, lastPlayer());
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // PLAY of the track that is playing keeps it; PLAY of another track restarts the player.
        send(service.getPlayAction(), 2);
        assertSame(player, lastPlayer());
        // Index 0 differs from the playing index 2, so a new player is created.
        send(service.getPlayAction(), 0);
        assertTrue(lastPlayer() != player);
        assertTrue(service.isPlaying());

        // NEXT while stopped plays the next track.
        send(service.getStopAction(), null);
        // After PLAY of index 0, NEXT from Stopped moves to index 1 and plays it.
        send(service.getNextAction(), null);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // The list the service lets go of shows no play state any more.
        Playlist other = screenPlaylist();
        // The new playlist has the same tracks but a different id from the one it replaces.
        other.id = PKG + ".Audio194570";
        service.setPlaylist(other);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }
}
