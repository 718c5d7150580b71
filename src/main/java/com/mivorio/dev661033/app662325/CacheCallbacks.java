package com.mivorio.dev661033.app662325;

/**
 * What the audio screens ask of the cache for a track: its play progress and its state.
 */
public interface CacheCallbacks {

    void updateProgress(String uri, int progress);

    void updateStatus(String uri, CacheItem.CacheState state);

    /**
     * Told of every change of an item's state in a cache map.
     */
    interface CacheItemCallback {
        void onCacheResult(String uri, CacheItem.CacheState state);
    }
}
