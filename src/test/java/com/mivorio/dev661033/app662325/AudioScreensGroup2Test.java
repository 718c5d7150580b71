package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The second group of audio screens, each opened from the launcher as a user opens it, with the
 * AudioService and cache service it binds and the playlist manager it starts run from the intents it
 * sends. Robolectric's MediaPlayer reports every track as a one-second sound, as a device would for
 * the short sounds of the playlists. Every screen's list holds an M3U entry, so each is expanded by
 * its manager; the tests depend on nothing at that entry's url.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensGroup2Test extends AudioScreens {

    private static final String[] SCREENS = {"Audio194590", "Audio194593", "Audio194596", "Audio194598",
            "Audio194599", "Audio194601", "Audio194604", "Audio194607", "Audio194608", "Audio194610", "Audio194611"};
    private static final int TRACK_MILLIS = 1000;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    @After
    public void tearDown() {
        close();
    }

    private static int rowCount(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /** The screen's two assets, a live stream and two remote files, at the given server. */
    private void writeRemoteAndStream(String name, String base) throws Exception {
        savePlaylist(name, "tone_a.wav", "asset", "Tone A", "tone_b.wav", "asset", "Tone B",
                base + "/tone_c.wav", "remote", "Tone C", base, "stream", "Radio", base + "/tone_d.wav", "remote", "Tone D");
    }

    @Test
    public void thePlaylistIsExpandedAndSavedAndTheSavedOneLoadsWhileYoungerThanADay() throws Exception {
        for (String name : SCREENS) {
            // No saved copy: the manager expands the arrays and saves the result.
            assertFalse(name, savedFile(name).exists());
            Activity activity = open(name);
            assertTrue(name + managerActions(name), managerActions(name).contains("EXPAND"));
            assertListsTheArrays(name, activity);
            assertTrue(name, savedPlaylist(name).contains(array(activity, name, "titles")[1]));

            // A saved copy younger than a day is shown as it is, and nothing is expanded.
            savePlaylist(name, "tone_b.wav", "asset", "Saved tone");
            activity = open(name);
            assertEquals(name, Arrays.asList("LOAD", "SAVE"), managerActions(name));
            assertEquals(name, 1, rowCount(activity));
            assertEquals(name, "Saved tone", rowTitle(activity, 0));

            // An older copy is expanded again from the arrays and saved over.
            savePlaylist(name, "tone_b.wav", "asset", "Saved tone");
            ageSavedPlaylist(name);
            activity = open(name);
            assertTrue(name + managerActions(name), managerActions(name).contains("EXPAND"));
            assertListsTheArrays(name, activity);
            assertFalse(name, savedPlaylist(name).contains("Saved tone"));
        }
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheProgressViewOnWhileItRuns() throws Exception {
        for (String name : SCREENS) {
            Activity activity = open(name);
            MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
            assertNotNull(name, refresh);
            assertNull(name, refresh.getActionView());
            assertTrue(name, savedFile(name).delete());
            managerIntents.clear();

            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertNotNull(name, refresh.getActionView());
            idle();
            assertEquals(name, Arrays.asList("EXPAND"), managerActions(name));
            assertNull(name, refresh.getActionView());
            assertListsTheArrays(name, activity);
            assertTrue(name, savedPlaylist(name).contains(array(activity, name, "titles")[1]));
        }
    }

    @Test
    public void aTappedTrackPlaysWithItsControls() {
        for (String name : SCREENS) {
            Activity activity = open(name);
            String[] titles = array(activity, name, "titles");
            row(activity, 1).performClick();
            idle();

            assertTrue(name, service.isPlaying());
            assertEquals(name, titles[1], service.getNowPlayingText());
            assertEquals(name, titles[1], text(activity, R.id.track_title));
            assertEquals(name, TimeFormatter.format(TRACK_MILLIS), text(activity, R.id.time_total));
            assertEquals(name, TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        }
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    @Test
    public void playPauseStopPreviousAndNextDriveTheService() {
        for (String name : SCREENS) {
            Activity activity = open(name);
            String[] titles = array(activity, name, "titles");
            row(activity, 0).performClick();
            idle();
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

            click(activity, R.id.stop);
            assertTrue(name, service.isStopped());
            click(activity, R.id.play);
            assertTrue(name, service.isPlaying());
            menu(activity, R.id.stop);
            assertTrue(name, service.isStopped());
        }
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() {
        for (String name : SCREENS) {
            Activity activity = open(name);
            row(activity, 0).performClick();
            idle();
            SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
            SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
            listener.onStartTrackingTouch(seekBar);
            seekBar.setProgress(600);
            listener.onProgressChanged(seekBar, 600, true);
            listener.onStopTrackingTouch(seekBar);
            idle();
            assertEquals(name, 600, service.getPosition());
            assertEquals(name, TimeFormatter.format(600), text(activity, R.id.time_current));
        }
    }

    @Test
    public void shuffleAndRepeatModesFromTheOptionsMenuAndTheIndicators() throws Exception {
        for (String name : SCREENS) {
            Activity activity = open(name);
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
            checkShuffle(name);
        }
    }

    @Test
    public void goToCurrentTrackAndShare() {
        for (String name : SCREENS) {
            Activity activity = open(name);
            String[] titles = array(activity, name, "titles");
            menu(activity, R.id.goto_current_track);
            assertEquals(name, activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

            row(activity, 1).performClick();
            idle();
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


    /**
     * Waits for the screen's running track info task (its field of type TrackInfoTask) to finish and
     * returns the title view of the info dialog it leads to.
     */
    private TextView awaitTrackInfo(Activity activity) throws Exception {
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


    @Test
    public void trackInfoOfAFileAndOfALiveStream() throws Exception {
        HttpServer server = serve("/7.html", exchange -> respond(exchange, 200,
                "<html><body>5,1,9,100,4,128,Song Title</body></html>".getBytes(StandardCharsets.ISO_8859_1)));
        try {
            String base = url(server);
            for (String name : SCREENS) {
                writeRemoteAndStream(name, base);
                Activity activity = open(name);
                assertEquals(name, 5, rowCount(activity));

                MenuItem info = menuItem(longPressMenu(activity, 1), 6);
                assertEquals(name, activity.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
                activity.onContextItemSelected(info);
                android.app.Dialog progress = ShadowDialog.getLatestDialog();
                assertTrue(name, progress instanceof android.app.ProgressDialog);
                assertEquals(name, activity.getString(R.string.getting_track_info),
                        shadowOf((android.app.ProgressDialog) progress).getMessage().toString());
                TextView title = awaitTrackInfo(activity);
                assertEquals(name, "Tone B", title.getText().toString());
                closeTrackInfo(activity);

                longPress(activity, 3, 6);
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

    private Intent nextOtherService(String className, String action) {
        for (Intent intent : otherServices) {
            if (className.equals(intent.getComponent().getClassName())
                    && (action == null ? intent.getAction() == null : action.equals(intent.getAction()))) {
                otherServices.remove(intent);
                return intent;
            }
        }
        return null;
    }

    private static String shareText(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return (share != null ? share : chooser).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void longPressShareAndThePlaybackRowActions() throws Exception {
        String base = "http://127.0.0.1:9";
        for (String name : SCREENS) {
            writeRemoteAndStream(name, base);
            Activity activity = open(name);

            // Share: an asset's path stays out of the text, a remote file's url goes in.
            longPress(activity, 0, 4);
            String text = shareText(activity);
            assertTrue(name + ": " + text, text.startsWith(activity.getString(R.string.listening_to, "Tone A")));
            assertFalse(name + ": " + text, text.contains("tone_a.wav"));
            longPress(activity, 2, 4);
            text = shareText(activity);
            assertTrue(name + ": " + text, text.contains(base + "/tone_c.wav"));

            // Play, pause, play on, restart and stop the row.
            longPress(activity, 1, 15);
            assertTrue(name, service.isPlaying());
            assertEquals(name, "Tone B", service.getNowPlayingText());
            longPress(activity, 1, 16);
            assertEquals(name, AudioService.PlaybackState.Paused, service.getState());
            longPress(activity, 1, 15);
            assertTrue(name, service.isPlaying());
            service.seekTo(700);
            longPress(activity, 1, 18);
            assertTrue(name, service.getPosition() < 700);
            longPress(activity, 1, 17);
            assertTrue(name, service.isStopped());
        }
    }

    /**
     * The download actions reach the bound cache service, which hands them to the downloader:
     * download, download and play (the play request goes along for when the file is in), cancel
     * the running download, and remove a cached file. A live stream offers none of them.
     */
    @Test
    public void downloadCancelAndRemoveThroughTheBoundCacheService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String base = "http://127.0.0.1:9";
        String remoteC = base + "/tone_c.wav";
        String remoteD = base + "/tone_d.wav";
        String downloader = FileDownloader.class.getName();
        for (String name : SCREENS) {
            writeRemoteAndStream(name, base);
            Activity activity = open(name);
            otherServices.clear();

            assertNull(name, menuItem(longPressMenu(activity, 3), 12));
            assertNull(name, menuItem(longPressMenu(activity, 0), 11));

            longPress(activity, 4, 12);
            Intent download = nextOtherService(downloader, null);
            assertNotNull(name, download);
            assertEquals(name, remoteD, download.getStringExtra(PKG + ".extra.FROM_URI"));
            assertFalse(name, download.getBooleanExtra(PKG + ".extra.AUTOPLAY", true));

            longPress(activity, 2, 11);
            download = nextOtherService(downloader, null);
            assertNotNull(name, download);
            assertEquals(name, remoteC, download.getStringExtra(PKG + ".extra.FROM_URI"));
            assertTrue(name, download.getBooleanExtra(PKG + ".extra.AUTOPLAY", false));
            android.app.PendingIntent autoplay = download.getParcelableExtra(PKG + ".extra.AUTOPLAY_INTENT");
            Intent play = shadowOf(autoplay).getSavedIntent();
            assertEquals(name, PKG + ".audio.action.PLAY", play.getAction());
            assertEquals(name, 2, play.getIntExtra(PKG + ".extra.TRACK_INDEX", -1));
            assertEquals(name, PKG + "." + name, play.getStringExtra(PKG + ".extra.PLAYLIST_ID"));
            assertEquals(name, CacheItem.CacheState.QUEUED, cacheService.getItem(remoteC).state);

            longPress(activity, 2, 13);
            Intent cancel = nextOtherService(downloader, PKG + ".FileDownloader.action.CANCEL");
            assertNotNull(name, cancel);
            assertEquals(name, remoteC, cancel.getStringExtra(PKG + ".extra.FROM_URI"));

            // Tone D as the downloader leaves it: its file in the cache.
            cacheService.setPinned(remoteD, true);
            File file = new File(cacheService.getFilePath(remoteD));
            assertTrue(name, file.createNewFile());
            longPress(activity, 4, 19);
            waitFor(name, () -> !file.exists() && !cacheService.isInCache(remoteD));
        }
    }

    @Test
    public void theScreenKeepsItsStateAcrossARotation() throws Exception {
        for (String name : SCREENS) {
            Activity activity = open(name);
            String[] titles = array(activity, name, "titles");
            row(activity, 1).performClick();
            idle();
            menu(activity, R.id.repeat_mode_single);
            longPress(activity, 0, 6);
            awaitTrackInfo(activity);
            android.app.Dialog before = ShadowDialog.getLatestDialog();

            screenController.recreate();
            idle();
            Activity rotated = screenController.get();
            assertTrue(name, rotated != activity);
            assertTrue(name, rowCount(rotated) >= titles.length - 1);
            assertEquals(name, titles[0], rowTitle(rotated, 0));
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