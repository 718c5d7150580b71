package com.mivorio.dev661033.app662325;

/**
 * One track in a cache map: its state, whether its file is kept (pinned), the name of its file in
 * the cache folder and its play progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * One instance is shared by every caller of empty(); its fields are public, so writing to it
     * would change it for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    /**
     * Starts as an empty string rather than null.
     */
    public String fileName = "";
    public int progress;

    /**
     * The shared item of no track; it is only read.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
