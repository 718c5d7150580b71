package com.mivorio.dev661033.app662325;

import android.os.Environment;

/**
 * The cache's settings. The cache folder is on external storage, so the cache works, and its
 * files are kept, only while that storage is mounted.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        // Only MEDIA_MOUNTED turns the cache on; a read-only mount or any other state turns it
        // off.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued tracks are downloaded by themselves whenever the cache can take them.
     */
    public static boolean isAutoDownloadEnabled() {
        return isCacheEnabled();
    }
}
