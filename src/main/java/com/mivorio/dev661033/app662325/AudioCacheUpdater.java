package com.mivorio.dev661033.app662325;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A foreground service that writes a finished download into the map file it belongs to
 * (AUDIO_CACHE_FILENAME): the KEY's item is marked DOWNLOADED and cached with its PATH. It
 * broadcasts SAVED, CANCELLED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Set by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns at once and sends no broadcast.
        if (!"com.mivorio.dev661033.app662325.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.PATH");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                // The map in memory is the newest; without one the file is read, or a new map made.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        // A missing map file starts a new empty map, so the first finished
                        // download creates the file.
                        map = new AudioCacheMap(null);
                    }
                }
                // The path is set before setCached; setCached(true) deletes nothing, since a file
                // is only deleted on unpin.
                map.setPath(key, path);
                map.setCached(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // The map is saved to its file even when it came from memory, so the file holds
                // the new item.
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent("com.mivorio.dev661033.app662325.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras go back, so receivers get KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
        // with the result.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
