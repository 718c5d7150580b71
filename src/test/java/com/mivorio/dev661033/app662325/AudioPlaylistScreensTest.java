package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.Menu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioPlaylistScreensTest extends AudioScreens {

    static final List<String> NEW_SCREENS = Arrays.asList(("Audio193044 Audio194557 Audio194561 Audio194565 Audio194567 "
            + "Audio194568 Audio194571 Audio194585 Audio194592 Audio194594 Audio194600 Audio194603 Audio194605 Audio194606 "
            + "Audio194609 Audio194614 Audio194617 Audio194618 Audio194620 Audio194622 Audio194625 Audio194629 Audio194631 "
            + "Audio194633 Audio194634 Audio194635 Audio194637 Audio194638 Audio194639 Audio194640 Audio194642 Audio194645 "
            + "Audio194646").split(" "));
    static List<String> SCREENS = NEW_SCREENS;
    private static final long ONE_DAY = 86400000L;
    private static final String BR = System.getProperty("line.separator");

    static {
        String only = System.getProperty("screens");
        if (only != null) {
            SCREENS = Arrays.asList(only.split(","));
        }
    }

    @After
    public void tearDown() {
        close();
        DataSource.reset();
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

            savePlaylist(name, "tone_b.wav", "asset", "Saved tone");
            screen = open(name);
            assertFalse(name, managerActions(name).contains("EXPAND"));
            assertEquals(name, 1, list(screen).getAdapter().getItemCount());
            assertEquals(name, "Saved tone", rowTitle(screen, 0));

            long old = ageSavedPlaylist(name);
            screen = open(name);
            assertTrue(name, managerActions(name).contains("EXPAND"));
            assertListsTheArrays(name, screen);
            JSONObject renewed = new JSONObject(savedPlaylist(name));
            assertTrue(name, renewed.getLong("timestamp") > old + ONE_DAY);
            assertFalse(name, renewed.toString().contains("Saved tone"));
        }
    }

    @Test
    public void theTrackInfoOfAFileShowsItsTagsOrItsTitleAloneWhenTheFileCantBeRead() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        for (String name : SCREENS) {
            savePlaylist(name, "tone_a.wav", "asset", "Tone A", "missing.wav", "asset", "Missing");
            Activity screen = open(name);
            ContextMenuBuilder menu = longPressMenu(screen, 0);
            assertEquals(name, 1, menu.size());
            screen.onContextItemSelected(menuItem(menu, Menu.FIRST + 5));
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(name, progress instanceof ProgressDialog && progress.isShowing());
            Dialog info = awaitTrackInfo(name, "Tone A");
            assertEquals(name, "The Band", dialogText(info, R.id.artist_text));
            assertEquals(name, "Sines", dialogText(info, R.id.album_text));
            assertEquals(name, "1999", dialogText(info, R.id.year_text));
            closeTrackInfo(screen);

            longPress(screen, 1, Menu.FIRST + 5);
            info = awaitTrackInfo(name, "Missing");
            assertEquals(name, "", dialogText(info, R.id.artist_text));
            assertEquals(name, View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
            closeTrackInfo(screen);
        }
    }

    @Test
    public void theTrackInfoOfALiveStreamShowsItsStatusOrItsTitleAloneWhenThereIsNone() throws Exception {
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
                savePlaylist(name, streamUrl, "stream", "Stream");
                Activity screen = open(name);
                longPress(screen, 0, Menu.FIRST + 5);
                Dialog info = awaitTrackInfo(name, "Stream" + BR);
                assertEquals(name, 1, requests.get());
                assertEquals(name, "Stream" + BR + BR + "Evening Song", dialogText(info, R.id.title_text));
                String shoutcast = dialogText(info, R.id.shoutcast_text);
                assertEquals(name, screen.getString(R.string.metadata_status_online) + BR
                        + screen.getString(R.string.metadata_current_listeners, 12, 9) + BR
                        + screen.getString(R.string.metadata_peak_listeners, 40) + BR
                        + screen.getString(R.string.metadata_max_listeners, 100) + BR
                        + screen.getString(R.string.metadata_bitrate, 128), shoutcast);
                closeTrackInfo(screen);

                // No status page there: the title alone, and the address is not asked again.
                status.set(404);
                longPress(screen, 0, Menu.FIRST + 5);
                info = awaitTrackInfo(name, "Stream");
                assertEquals(name, "Stream", dialogText(info, R.id.title_text));
                assertEquals(name, "", dialogText(info, R.id.shoutcast_text));
                closeTrackInfo(screen);
                longPress(screen, 0, Menu.FIRST + 5);
                info = awaitTrackInfo(name, "Stream");
                assertEquals(name, 2, requests.get());
                closeTrackInfo(screen);
            }
        } finally {
            server.stop(0);
        }
    }

    /**
     * A rotation between the info's arrival and its showing: the progress dialog comes back with no
     * track to look up, and the screen says it can't get the track info.
     */
    @Test
    public void aProgressDialogWithNoTrackTellsThatTheTrackInfoCantBeHad() throws Exception {
        for (String name : SCREENS) {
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
}
