/*
 * Runs as a foreground IntentService, which handles one request at a time on its worker thread. It
 * looks up the in-memory map for FILENAME through AudioCacheService.getCacheMap and writes it with
 * AudioCacheMap.save. It then reports SAVED, CANCELLED or ERROR by local broadcast.
 * createNotification is shared with AudioCacheUpdater.
 */
package com.mivorio.dev661033.app662325;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A foreground service that writes the map AudioCacheService.getCacheMap(FILENAME) to its map file,
 * then broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification the cache's helper services show while they run in the foreground.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started in onCreate, so the service is in the foreground before any intent is handled.
        // AudioCacheUpdater uses the same notification id.
        startForeground(R.id.audio_cache_notification, createNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // A null map and a failed save both end as ERROR.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                // The file opened with MODE_PRIVATE is replaced as a whole; an IOException leaves
                // the result at ERROR.
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent("com.mivorio.dev661033.app662325.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is returned here, while AudioCacheLoader copies back all of the request's
        // extras.
        broadcastIntent.putExtra("com.mivorio.dev661033.app662325.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
