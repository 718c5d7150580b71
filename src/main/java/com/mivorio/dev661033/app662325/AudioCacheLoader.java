package com.mivorio.dev661033.app662325;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file and hands the map to AudioCacheService.putCacheMap before it broadcasts
 * LOADED; otherwise it broadcasts FILE_NOT_FOUND, CANCELLED or ERROR. The request's extras
 * (FILENAME, MERGE_AND_DELETE) go back with the broadcast.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy and read by onHandleIntent on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // A load that ends after onDestroy is dropped and not put into AudioCacheService.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        // The action ends in the result, e.g. "...AudioCacheLoader.broadcast.LOADED".
        Intent broadcastIntent = new Intent("com.mivorio.dev661033.app662325.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras go back so receivers can match the reply by FILENAME and
        // MERGE_AND_DELETE.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
