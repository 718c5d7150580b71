/*
 * Tests AssetInfoTask and RemoteInfoTask against tags registered with ShadowMediaMetadataRetriever
 * for each data source. Each task reports one TrackInfo to a listener that appends to received.
 * Asset sources are temporary files wrapped in an AssetFileDescriptor with an offset and length,
 * and the registered key must be built from that same descriptor, offset and length to match.
 * runToEnd must finish one task before the next starts, so received keeps execute order.
 */
package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The tag readers, under Robolectric's MediaMetadataRetriever holding the tags a device would read. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * TemporaryFolder gives each test fresh files and deletes them afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<TrackInfo> received = new ArrayList<>();
    private final TrackInfoListener listener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            received.add(info);
        }
    };

    /**
     * Counts close calls on descriptors from openAsset, because the override does not pass them
     * on.
     */
    private int assetsClosed;

    /**
     * An asset as AssetManager.openFd hands it: a descriptor with the track's offset and length. Its
     * close is counted, not passed on: closing a ParcelFileDescriptor under Robolectric on JDK 17 needs
     * java.io opened to it.
     */
    private AssetFileDescriptor openAsset(String name) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds 64 zero bytes, and the descriptor covers bytes 16 to 63: offset 16,
            // length 48.
            out.write(new byte[64]);
        }
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 48) {
            @Override
            public void close() {
                assetsClosed++;
            }
        };
    }

    /**
     * Builds the key the shadow matches on from the descriptor, its offset 16 and its length 48.
     */
    private static DataSource sourceOf(AssetFileDescriptor fd) {
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    /**
     * get waits up to ten seconds for the background result or throws. Idling the main looper then
     * runs what the task posted there, so the listener has been called before any assertion.
     */
    private static void runToEnd(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheTagsOfAnAssetAndOfARemoteFile() throws Exception {
        AssetFileDescriptor asset = openAsset("track.mp3");
        DataSource assetSource = sourceOf(asset);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String url = "http://127.0.0.1:8/music/evening.mp3";
        // The remote source is keyed by its URL string; it gets no title or year tag.
        DataSource remote = DataSource.toDataSource(url);
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Solo");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nights");

        AssetInfoTask assetTask = new AssetInfoTask(listener);
        assetTask.execute(asset);
        runToEnd(assetTask);
        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
        remoteTask.execute(url);
        runToEnd(remoteTask);

        // The asset task closed the descriptor it was handed exactly once.
        assertEquals(1, assetsClosed);
        // One TrackInfo per task, the asset's first, because each task ran to its end before the
        // next was started.
        assertEquals(2, received.size());
        TrackInfo fromAsset = received.get(0);
        assertEquals("Morning", fromAsset.title);
        assertEquals("The Band", fromAsset.artist);
        assertEquals("Days", fromAsset.album);
        assertEquals("1999", fromAsset.year);
        TrackInfo fromRemote = received.get(1);
        assertEquals("Solo", fromRemote.artist);
        assertEquals("Nights", fromRemote.album);
        // A tag the file lacks is empty, not null: the screens store it as it is.
        assertEquals("", fromRemote.title);
        assertEquals("", fromRemote.year);
    }

    @Test
    public void aFileWithoutTagsOrThatCannotBeReadGivesTheEmptyInfo() throws Exception {
        AssetFileDescriptor untagged = openAsset("untagged.mp3");
        String unreadable = "http://127.0.0.1:8/music/broken.mp3";
        // Reading this source now throws, standing for a file that is not audio.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable),
                new IllegalArgumentException("not an audio file"));

        // No tags are registered for the untagged asset's source.
        AssetInfoTask assetTask = new AssetInfoTask(listener);
        assetTask.execute(untagged);
        runToEnd(assetTask);
        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
        remoteTask.execute(unreadable);
        runToEnd(remoteTask);

        assertEquals(2, received.size());
        // assertSame requires both the tagless and the failing case to give the very instance
        // TrackInfo.empty() returns, not merely an equal one.
        assertSame(TrackInfo.empty(), received.get(0));
        assertSame(TrackInfo.empty(), received.get(1));
    }
}
