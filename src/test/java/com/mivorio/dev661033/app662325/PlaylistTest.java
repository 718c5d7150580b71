/*
 * Tests Playlist under Robolectric for three behaviours: stepping through tracks under each repeat
 * mode, expanding a playlist entry into the tracks of an M3U list served over local HTTP, and
 * building nothing after a cancel. Each test builds its own Playlist through a PlaylistExpander.
 * The repeat mode is set on the expander's field before build, and the built playlist follows it.
 */
package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;


import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of count asset tracks. For example, count 3 gives tone_0.wav to
     * tone_2.wav, titled Tone 0 to Tone 2.
     */
    private static Playlist tones(String id, int count, Playlist.RepeatMode repeatMode) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "tone_" + i + ".wav";
            titles[i] = "Tone " + i;
            types[i] = "asset";
        }
        // The titles array fills both the title slot and the third slot, which the M3U test fills
        // with d1 to d3.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Tones").addTracks(files, titles, titles, types);
        expander.repeatMode = repeatMode;
        return expander.build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist off = tones("p", 3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // At the last index in OFF mode, a manual advance stays on index 2, while a completed
        // track ends playback with index -1.
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, off.getCurrentIndex());
        off.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, off.getCurrentIndex());
        off.setCurrentIndex(0);
        // Previous from the first track does not wrap in OFF mode.
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        Playlist one = tones("p", 3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only on completion: index 1 stays 1, but a manual advance still moves
        // on to 2.
        one.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, one.getCurrentIndex());
        one.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());

        Playlist all = tones("p", 3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: a completed track moves from 2 to 0, and previous from 0
        // goes back to 2.
        all.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void aPlaylistEntryExpandsIntoTheTracksOfItsM3uList() throws Exception {
        // Port 0 lets the system pick a free port, which base reads back from the server's
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // A line that is no valid address is skipped, the lines after it are kept.
            byte[] body = ("#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1:1/live\n#EXTINF:3,Bad\nunknown://x\n#EXTINF:12,Song\nsongs/a.mp3\n")
                    .getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count, so the client reads the whole list.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist playlist = new Playlist.PlaylistExpander("p", "t").addTracks(
                    new String[]{"tone.wav", base + "/list.m3u", base + "/missing.m3u"},
                    new String[]{"Tone", "List", "Missing"}, new String[]{"d1", "d2", "d3"},
                    new String[]{"asset", "playlist", "playlist"}).build();

            List<String> got = new ArrayList<>();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                got.add(item.type + " " + item.uri + " " + item.title);
            }
            // Types come out as enum names: the live http address becomes STREAM, the resolved
            // file becomes REMOTE, and each title comes from its EXTINF line.
            assertEquals("[ASSET tone.wav Tone, STREAM http://127.0.0.1:1/live Radio, REMOTE " + base + "/songs/a.mp3 Song]",
                    got.toString());
        } finally {
            // Stopping in finally with no delay frees the port even when an assertion fails.
            server.stop(0);
        }
    }


    @Test
    public void aCancelledExpansionBuildsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "t").addTracks(
                new String[]{"a.wav"}, new String[]{"A"}, new String[]{"d"}, new String[]{"asset"});
        // Cancelling before build makes build return null instead of a playlist.
        expander.cancel();
        assertSame(null, expander.build());
    }
}
