/*
 * Unit tests of AudioCacheMap under Robolectric with external storage reported as mounted. They
 * cover file naming in the cache folder, resolving stored names to paths, which changes reach the
 * item callback, and that unpinning deletes the file through the delete listener. Both listeners
 * append a line to one shared list, so each test checks the order and number of calls.
 */
package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules of the cache map that the cache jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * Shared by both listeners: delete lines start with "deleted", and state lines are the uri
     * followed by the state name.
     */
    private final List<String> results = new ArrayList<>();
    private AudioCacheMap map;
    private File dir;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        map = new AudioCacheMap(new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleteResult(String uri, String path, boolean ok) {
                results.add("deleted " + uri + " " + path + " " + ok);
            }
        });
        map.itemCallback = new CacheCallbacks.CacheItemCallback() {
            @Override
            public void onCacheResult(String uri, CacheItem.CacheState state) {
                results.add(uri + " " + state);
            }
        };
        // The folder is created so tests can place files in it before the map names them.
        dir = new File(map.getDirectory());
        dir.mkdirs();
    }

    @Test
    public void fileNamesAreUniqueInTheCacheFolder() throws Exception {
        String first = "http://a.example/music/song.mp3";
        // With an empty folder and no items, the uri's last segment is used unchanged.
        assertEquals("song.mp3", map.createFilePath(first));

        // A file of that name in the folder, or another item holding the name, takes the next one.
        assertTrue(new File(dir, "song.mp3").createNewFile());
        assertEquals("song-1.mp3", map.createFilePath(first));
        map.setPath(first, "song-1.mp3");
        assertEquals("song-2.mp3", map.createFilePath("http://b.example/song.mp3"));
        // The item's own name, with no file, is its to use again.
        assertEquals("song-1.mp3", map.createFilePath(first));
        // A uri with no last segment still gets a name.
        assertEquals("audio", map.createFilePath("http://a.example/"));
    }

    @Test
    public void filePathsResolveInTheCacheFolder() {
        String uri = "http://a.example/song.mp3";
        map.setState(uri, CacheItem.CacheState.QUEUED);
        // An item with no path yet resolves to the empty string, not null.
        assertEquals("", map.getFilePath(uri));
        map.setPath(uri, "song.mp3");
        assertEquals(new File(dir, "song.mp3").getAbsolutePath(), map.getFilePath(uri));
        // The stored name, as the screens pass it, gives the same path; a full path stays.
        assertEquals(map.getFilePath(uri), map.getFilePath("song.mp3"));
        assertEquals("/other/song.mp3", map.getFilePath("/other/song.mp3"));
    }

    @Test
    public void stateChangesAreToldToTheItemCallback() {
        String uri = "http://a.example/song.mp3";
        assertFalse(map.hasItem(uri));
        assertEquals(CacheItem.CacheState.NONE, map.getState(uri));

        // Two QUEUED calls, a pin and a progress update give only two callbacks: a repeated state
        // is not reported again, and changes that are not state changes are not reported at all.
        map.setState(uri, CacheItem.CacheState.QUEUED);
        map.setState(uri, CacheItem.CacheState.QUEUED);
        map.setCached(uri, true);
        map.setProgress(uri, 0);
        map.setState(uri, CacheItem.CacheState.DOWNLOADED);

        assertTrue(map.hasItem(uri));
        assertEquals(2, results.size());
        assertEquals(uri + " QUEUED", results.get(0));
        assertEquals(uri + " DOWNLOADED", results.get(1));
    }

    @Test
    public void unpinningAKeptItemDeletesItsFile() throws Exception {
        String uri = "http://a.example/song.mp3";
        File file = new File(dir, "song.mp3");
        assertTrue(file.createNewFile());
        map.setPath(uri, "song.mp3");
        map.setCached(uri, true);

        // Unpinning reports one delete, with the file's absolute path and true, and no state
        // callback.
        map.setCached(uri, false);

        assertFalse(file.exists());
        assertFalse(map.isCached(uri));
        assertEquals(1, results.size());
        assertEquals("deleted " + uri + " " + file.getAbsolutePath() + " true", results.get(0));
    }
}
