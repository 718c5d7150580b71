package com.mivorio.dev661033.app662325;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one map file, by track uri. The files of the items are in one cache folder
 * on external storage; an item stores the name of its file there. The map file itself is a
 * private app file of that name.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean ok);
    }

    /**
     * A shared map with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public CacheCallbacks.CacheItemCallback itemCallback;

    /**
     * ConcurrentHashMap takes no null key, hence the null checks in hasItem, getItem and
     * getFilePath.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The other map's items are added, and replace the items of the same uri here.
     */
    public void merge(AudioCacheMap other) {
        // The item objects are shared, not copied, so a later change to an item through either map
        // shows in both.
        items.putAll(other.items);
    }

    public boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * The empty item for a uri that has none.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // Falls back to CacheItem.empty() without adding an item, so lookups do not grow the map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * Get or add: when two threads add the same uri at once, putIfAbsent keeps the first item and
     * both use it.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            CacheItem old = items.putIfAbsent(uri, item);
            if (old != null) {
                item = old;
            }
        }
        return item;
    }

    /**
     * Adds the item if the uri has none; a change of state is told to the item callback.
     */
    public void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = itemFor(uri);
        if (item.state != state) {
            item.state = state;
            if (itemCallback != null) {
                itemCallback.onCacheResult(uri, state);
            }
        }
    }

    /**
     * Unpinning an item that was kept deletes its file, and the delete listener is told.
     */
    public void setCached(String uri, boolean cached) {
        CacheItem item = itemFor(uri);
        // Only a pinned item with a file name loses its file when unpinned; pinning never deletes
        // anything.
        if (item.pinned && !cached && item.fileName.length() > 0) {
            File file = new File(getFilePath(uri));
            // A file that is already gone is not reported to the listener.
            if (file.exists()) {
                boolean ok = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(uri, file.getAbsolutePath(), ok);
                }
            }
        }
        // The flag is set even when the delete failed.
        item.pinned = cached;
    }

    public boolean isCached(String uri) {
        return getItem(uri).pinned;
    }

    public void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    public void setPath(String uri, String name) {
        itemFor(uri).fileName = name;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev661033.app662325/cache/audio").getAbsolutePath();
    }

    /**
     * A name for the uri's file in the cache folder, from the last segment of the uri; a number is
     * added when a file of that name is there or another item has it.
     */
    public String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // Every character but letters, digits, '_', '.' and '-' becomes '_', e.g. "my song.mp3"
        // gives "my_song.mp3".
        name = name.replaceAll("[^\\w.\\-]", "_");
        int dot = name.lastIndexOf('.');
        // dot > 0, so a name with a leading dot, like ".mp3", has no extension and is all base.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // With "song.mp3" taken, this tries "song-1.mp3", then "song-2.mp3", until a name is free.
        for (int n = 1; isTaken(candidate, uri); n++) {
            candidate = base + "-" + n + extension;
        }
        return candidate;
    }

    private boolean isTaken(String name, String uri) {
        if (new File(getDirectory(), name).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The uri's own item is skipped, so its present name does not count as taken by
            // another item.
            if (!entry.getKey().equals(uri) && name.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The full path of a uri's stored file ("" when it has none), or of a stored name: an absolute
     * path stays as it is, a name is taken in the cache folder.
     */
    public String getFilePath(String key) {
        if (key == null) {
            return "";
        }
        String name = key;
        // A key with no item is taken as a file name itself.
        CacheItem item = items.get(key);
        if (item != null) {
            name = item.fileName;
            if (name.length() == 0) {
                return "";
            }
        }
        return name.startsWith(File.separator) ? name : new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Reads the map file; a missing file throws FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(context.openFileInput(fileName));
        try {
            // Format: an int count, then per item the uri, state name, pinned, file name and
            // progress, the same order save writes. A count of zero or less gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
        } catch (IllegalArgumentException e) {
            // An unknown state name makes valueOf throw, which is turned into an IOException so
            // callers treat it as a bad file.
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }

    public void save(Context context, String fileName) throws IOException {
        DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
        try {
            // A snapshot, so the count written matches the entries written even if the map changes
            // during the save.
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
