/*
 * Keeps a map of cached audio items for the current file, and works by starting separate loader,
 * saver, downloader and updater services with intents, then acting on their local broadcasts and
 * sending its own AudioCache status broadcasts. The active map is the cache field. A static map,
 * keyed by file name, holds maps handed between components through putCacheMap and getCacheMap.
 * Each started download adds its URI to a pending set and raises activeDownloads while the service
 * runs in the foreground; outcomes for pending or current downloads lower the count, and at zero
 * the service saves unsaved changes and leaves the foreground. savingFile and loadingFile stop a
 * second save or load of the same file while one is running.
 */
package com.mivorio.dev661033.app662325;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also serves as the CacheCallbacks target, so progress and status reports from other components
 * land in whichever map is active at the time.
 */
public class AudioCacheService extends Service implements CacheCallbacks {
    /**
     * Static, so it outlives any one service instance. It is created as a ConcurrentHashMap on the
     * first put with a non-empty name, and getCacheMap returns null until then. Putting a null map
     * removes the key instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMap;

    /**
     * lastChangeTime is stamped by item callbacks and after loads and merges. lastSaveTime moves
     * only when the saver confirms a save, and it takes that save's start time, so edits made
     * while a save runs still count as unsaved.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * currentFile names the file that owns the active map, and the empty string means none has
     * been chosen yet. nextFile, when non-empty, is loaded as soon as a running save ends.
     */
    private String currentFile = "", nextFile = "";
    /**
     * Holds URIs of downloads in flight. It is set back to null whenever a removal empties it, and
     * addPending creates it again, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts the downloads that keep the foreground notification up. It is raised only in
     * download(), and each decrement clamps it at zero, so extra outcome broadcasts cannot drive
     * it negative.
     */
    private int activeDownloads;

    /**
     * Attached to each map this service adopts. It turns a map's delete result into either a
     * DELETED broadcast or an ERROR broadcast that carries the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String fileName, String path, boolean status) {
            if (status) {
                AudioCacheService.this.broadcastDeleted(fileName, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached as itemCallback to the active map. Each item state change marks the cache as
     * unsaved, announces the change, and then passes it on to the optional outside tracker.
     */
    private CacheItemCallback itemListener = new CacheItemCallback() {
        @Override
        public void onCacheResult(String fileName, CacheItem.CacheState state) {
            // Stamping here makes hasChanged true, so the next saveIfChanged, for example when the
            // last download finishes, writes this change out.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast state change
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev661033.app662325.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Sends the enum constant name rather than the enum value, so receivers get a plain
            // string that CacheState.valueOf can turn back into a state.
            broadcastIntent.putExtra("com.mivorio.dev661033.app662325.extra.STATUS", state.name());
            broadcastIntent.putExtra("com.mivorio.dev661033.app662325.extra.FILE", fileName);

            cacheBroadcaster.sendBroadcast(broadcastIntent);

            // Send internal tracker
            if (externalListener != null) {
                externalListener.onCacheResult(fileName, state);
            }
        }
    };

    /**
     * This field initializer attaches only the delete listener. The item callback is attached in
     * onCreate.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * Assigned in onCreate. The broadcast helpers and all the receivers use it, so they need
     * onCreate to have run first.
     */
    LocalBroadcastManager cacheBroadcaster;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private CacheCallbacks.CacheItemCallback externalListener;    // Used to track changes

    /**
     * Ignores null or empty names. A null map removes the entry, so putCacheMap("a", null) forgets
     * "a" rather than storing a null value.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMapItem) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap == null) {
                cacheMap = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                if (cacheMapItem != null) {
                    cacheMap.put(fileName, cacheMapItem);
                } else {
                    cacheMap.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first put, or when no map is stored under
     * that name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            return cacheMap.get(fileName);
        }
        return null;
    }

    /**
     * Saves the active map under currentFile only if there are unsaved changes. startSaving still
     * skips the call when currentFile is empty or a save of that file is already running.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * Writes a "notfound_" flag for the name into this service's private preferences. preload
     * reads the flag and skips the file afterwards. apply writes to disk in the background, but
     * later reads in this process already see the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles the loader's outcomes in two modes chosen by the MERGE_AND_DELETE extra. Preloads
     * started by preload() are folded into the active map. Normal loads started through loadFile
     * are matched against currentFile or loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app662325.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // In preload mode, the loader is expected to have published the file's map in
                    // the static map. A file that equals currentFile is left alone here.
                    if (intent.getBooleanExtra("com.mivorio.dev661033.app662325.extra.MERGE_AND_DELETE", false)) {
                        // Used to preload any files
                        if (fileName.length() > 0 && !fileName.equals(currentFile)) {
                            // If no map was published under this name, nothing below runs, so no
                            // LOADED broadcast goes out and the file is not deleted or flagged.
                            AudioCacheMap cacheMapItem = AudioCacheService.getCacheMap(fileName);
                            if (cacheMapItem != null) {
                                if (cacheMapItem != null) {
                                    cacheMapItem.deleteListener = mapListener;
                                    cacheMapItem.itemCallback = itemListener;
                                    // The loaded map takes in the current map through merge and
                                    // then becomes the active map. The merge is skipped when both
                                    // are the same object or there is no current map.
                                    if (cacheMapItem != cache && cache != null) {
                                        cacheMapItem.merge(cache);
                                    }
                                    cache = cacheMapItem;
                                    // The merged map is published under currentFile, not under the
                                    // preloaded name, because the preloaded name's entry is
                                    // dropped a few steps below.
                                    AudioCacheService.putCacheMap(currentFile, cache);
                                }

                                // Delete the file
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete runs as a FileDeleteTask and its result is
                                    // ignored. The not-found flag and the removal from the static
                                    // map happen whether or not the delete succeeds.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean result) {
                                            // Nothing
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // Remember not to load it again
                                markNotFound(AudioCacheService.this, fileName);
                                // Drops the preloaded name from the static map, so the merged map
                                // is reachable only under currentFile.
                                AudioCacheService.putCacheMap(fileName, null);

                                // The merge added items that are not yet saved under currentFile,
                                // so this stamp makes the next saveIfChanged write them.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFile)) {
                        // Normal load of the current file. With doNothing set, switchTo picks up
                        // the map the loader published and merges the old active map into it. If
                        // no map was published, switchTo makes an empty one, and its loadFile call
                        // is skipped because loadingFile still holds this name. Clearing
                        // loadingFile before this call would start the loader again.
                        switchTo(fileName, true);
                        if (fileName.equals(nextFile)) {
                            nextFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Ends the load, so a later loadFile for this same name is no longer
                        // skipped.
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev661033.app662325.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.FILENAME");
                // Only a cancel for the load in progress counts. Cancels for preloads, which never
                // set loadingFile, or for older loads are ignored.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev661033.app662325.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.FILENAME");

                // A missing file during a preload is flagged so preload does not ask for it again.
                // markNotFound ignores a null name.
                if (intent.getBooleanExtra("com.mivorio.dev661033.app662325.extra.MERGE_AND_DELETE", false)) {
                    // Used to preload any files
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    // A normal load of a missing file sends the generic error, which has an empty
                    // FILE extra, and ends the load.
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev661033.app662325.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.FILENAME");
                // Errors during a preload are dropped and the name is not flagged, so a later
                // preload of that file tries again.
                if (!intent.getBooleanExtra("com.mivorio.dev661033.app662325.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Each receiver is created and registered once in onCreate, and unregistered and set to null
     * in onDestroy. The null checks stop a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Each of the three saver outcomes acts only when it names the file being saved. Each one
     * clears savingFile and then starts any load waiting in nextFile. Only SAVED moves
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev661033.app662325.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    // Notify of save
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev661033.app662325.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev661033.app662325.extra.FILENAME", fileName);
                    cacheBroadcaster.sendBroadcast(broadcastIntent);

                    // No longer saving
                    savingFile = "";

                    // Now that no save runs, the queued load starts. loadFile clears nextFile
                    // itself when the names match, and the line after clears it in every case.
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }

            } else if ("com.mivorio.dev661033.app662325.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved and a later saveIfChanged tries again.
                    broadcastCancelled(fileName);

                    // No longer saving
                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev661033.app662325.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // A failed save is handled the same way: lastSaveTime stays where it was, so
                    // hasChanged remains true.
                    broadcastError();

                    // No longer saving
                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * False when nothing is pending, because the set is null then, or when the URI is null.
     */
    boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Handles downloader events. An event applies when the AUDIO_CACHE_FILENAME it carries, which
     * download() filled from currentFile, still equals currentFile, or when the active map holds
     * the URI. The actions are tested in separate ifs, but an intent has one action, so at most
     * one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.AUDIO_CACHE_FILENAME");

            // Becomes false once the user switches files. For example, a download started under
            // "a" followed by setCurrentFile("b") is handled only if map "b" holds the URI, and
            // the DOWNLOADED event is then also forwarded to the updater.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if ("com.mivorio.dev661033.app662325.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Broadcast file is being downloaded
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Also records downloads this instance did not start, so their completion
                        // later lowers the counter. The set ignores a URI that download() already
                        // added.
                        addPending(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev661033.app662325.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.mivorio.dev661033.app662325.extra.TO_PATH", toPath);
                        cacheBroadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.mivorio.dev661033.app662325.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Broadcast that file has finished downloading
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.TO_PATH");

                        // Update cache map
                        cache.setCached(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Fires the caller's autoplay PendingIntent once the file is on disk. If
                        // the PendingIntent has been cancelled, the exception is swallowed and the
                        // rest of the handling goes on.
                        if (intent.getBooleanExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URI is removed from the set, because removing it first
                        // would make isPending false and the counter would not be lowered.
                        boolean isPending = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Only for notification
                        if (isPending) {
                            // When the count reaches zero, unsaved changes are saved and
                            // stopForeground(true) takes down the download notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download that belongs to another file is handed to AudioCacheUpdater to
                    // record in that file's map. This happens even if the active map lacks the
                    // URI. The owner name, URI and path must all be non-empty.
                    if (!isCurrent) {
                        // Update caches ina task that will update the cache maps
                        String toPath = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.mivorio.dev661033.app662325.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including the autoplay ones, and
                                // then sets the updater's own keys on top.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.mivorio.dev661033.app662325.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev661033.app662325.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Shows progress in the shared notification, using the last path segment as its text.
            // For example, "/cache/a/song.mp3" becomes "song.mp3". Backslash is tried only when
            // there is no slash, and a null path gives empty text.
            if ("com.mivorio.dev661033.app662325.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Bar downloading status
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.mivorio.dev661033.app662325.extra.PROGRESS_BYTES", 0);
                        long progressTotal = intent.getLongExtra("com.mivorio.dev661033.app662325.extra.TOTAL_BYTES", 0);
                        String file = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.TO_PATH");
                        String title = "";
                        if (file != null) {
                            title = file;
                            int index = title.lastIndexOf('/');
                            if (index < 0) {
                                index = title.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                title = title.substring(index + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) progressTotal, (int) progress, false)
                                .build();

                        // Uses the same id and builder as the startForeground call in download(),
                        // so each update replaces the foreground notification instead of adding a
                        // new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.mivorio.dev661033.app662325.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Mark file as cancelled and update the notification
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        // A cancel marks the item as CANCELLED. The pending and counter handling
                        // below matches DOWNLOADED, but no DOWNLOADED broadcast is sent.
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    }

                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev661033.app662325.FileDownloader.broadcast.ERROR".equals(action)) {
                // Broadcast the download error and update the notification
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        // The item becomes ERROR. If the downloader supplied a message, it goes
                        // out in the FILE extra of the ERROR broadcast, whereas
                        // broadcastErrorMessage puts the message in ERROR_MESSAGE and the URI in
                        // FILE.
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);

                        String message = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev661033.app662325.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev661033.app662325.extra.FILE", message);
                            cacheBroadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                    }

                    // The decision to lower the counter depends only on current or pending, not on
                    // whether the active map holds the URI.
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the outcomes of updates the downloader receiver handed to AudioCacheUpdater for
     * other files' maps. Each outcome is keyed by the URI in the KEY extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev661033.app662325.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Broadcast that file has finished downloading
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.PATH");
                    // The autoplay extras come from the updater's broadcast. They fire here
                    // because DOWNLOADED was not current for such downloads and skipped autoplay
                    // unless the active map held the URI.
                    if (intent.getBooleanExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A pending URI is removed and lowers the counter. A URI that is not pending
                    // still gets a DOWNLOADED broadcast but leaves the counter alone.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Only for notification
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev661033.app662325.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancels and errors from the updater send no broadcast of their own. They
                    // only release the pending entry and the counter.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Only for notification
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev661033.app662325.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Only for notification
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Both are null until onCreate sets them to "" while registering the receivers. The
     * comparisons call equals on the incoming name, so a null here simply fails to match.
     */
    private String savingFile, loadingFile;

    /**
     * Android creates services through a no-argument constructor. All setup happens in onCreate.
     */
    public AudioCacheService() {
    }

    /**
     * A change counts as unsaved only while its time is later than the start of the last confirmed save; two
     * events in the same millisecond compare equal and count as saved.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused by both download() and the PROGRESS updates. Its channel id matches
     * the channel created in onCreate on API 26 and up, and setOnlyAlertOnce keeps repeated
     * progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Skips null or empty names, a null map, and a file that is already being saved. The intent
     * carries only the file name, so the map is put into the static map first, under that name.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(fileName, cache);        // Only keep up to date cache
            saveIntent.putExtra("com.mivorio.dev661033.app662325.extra.FILENAME", fileName);

            // Save
            savingFile = fileName;
            // The start time is kept so the SAVED handler can copy it into lastSaveTime. Taking it
            // at confirmation time instead would hide changes made during the save.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Makes fileName the active file. When the name has no map, it creates an empty one and starts
     * loading it. Otherwise it adopts the stored map and, only when doNothing is true, merges the
     * old active map into it. setCurrentFile passes true the first time and false when leaving a
     * file it has just saved.
     */
    private void switchTo(String fileName, boolean doNothing) {
        AudioCacheMap cacheMapItem = AudioCacheService.getCacheMap(fileName);

        if (cacheMapItem == null) {
            // A new file, create and initialize it
            cache = new AudioCacheMap(mapListener);
            cache.itemCallback = itemListener;
            AudioCacheService.putCacheMap(fileName, cache);

            // Get items from file
            loadFile(fileName);
        } else {
            // Found an existing item
            cacheMapItem.deleteListener = mapListener;
            cacheMapItem.itemCallback = itemListener;
            if (doNothing && cache != null && cacheMapItem != cache) {
                cacheMapItem.merge(cache);
            }
            cache = cacheMapItem;
        }

        // Update current file
        currentFile = fileName;
    }

    /**
     * Saves the active map under the given name, with the same guards as startSaving.
     */
    private void saveFile(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * Creates the set when it is needed, since it is set back to null whenever it empties.
     */
    private void addPending(String fileName) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileName);
    }

    /**
     * Sends the generic ERROR broadcast with an empty FILE extra. Callers use it when there is no
     * message or name to report.
     */
    void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev661033.app662325.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev661033.app662325.extra.FILE", "");
        cacheBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Skips null or empty names and a load already running for that name. A name waiting in
     * nextFile is cleared, because it is now being loaded.
     */
    void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);

            loadIntent.putExtra("com.mivorio.dev661033.app662325.extra.FILENAME", fileName);
            loadingFile = fileName;
            // Started as a plain service, unlike the saver and updater, which are started as
            // foreground services.
            startService(loadIntent);
            if (fileName.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get a ServiceBinder wrapping this instance, through which they can
        // call its public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    /**
     * Implements CacheCallbacks by forwarding to the active map. Reports arriving after onDestroy
     * has cleared the map are dropped.
     */
    @Override
    public void updateProgress(String fileName, int progress) {
        if (cache != null) {
            cache.setProgress(fileName, progress);
        }
    }

    @Override
    public void updateStatus(String fileName, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(fileName, state);
        }
    }

    /**
     * The broadcaster is fetched first because every receiver below is registered with it. The
     * notification channel exists only on API 26 and up, so it is created only there.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Register broadcaster
        cacheBroadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel has low importance and no lights, vibration, badge or lock-screen
            // content, so progress updates stay unobtrusive.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the static EMPTY map, so the item callback below is not set on
        // AudioCacheMap.EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapListener);
        }
        // The field initializer set only the delete listener, so the state-change callback is
        // attached here.
        cache.itemCallback = itemListener;

        if (downloaderReceiver == null) {
            // Listen to downloader broadcasts
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev661033.app662325.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev661033.app662325.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev661033.app662325.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app662325.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                cacheBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // Listen to save broadcasts
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev661033.app662325.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app662325.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                cacheBroadcaster.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight. savingFile is set to "" only when the receiver
                // that clears it is registered.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            // Listen to load broadcasts
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev661033.app662325.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev661033.app662325.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app662325.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                cacheBroadcaster.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, set together with the receiver that clears
                // loadingFile.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            // Listen to update broadcasts
            IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app662325.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev661033.app662325.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev661033.app662325.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                cacheBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no late broadcast acts on state that is being
        // torn down.
        if (downloaderReceiver != null) {
            cacheBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            cacheBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile before saveIfChanged means a save that was still running does
            // not cause startSaving to skip this final save. Its SAVED broadcast is no longer
            // received.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            cacheBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            cacheBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves the active map one last time while cache is still set. startSaving also publishes
        // it in the static map.
        saveIfChanged();

        if (cache != null) {
            // The map may live on in the static map, so its callbacks are detached to stop them
            // calling into this destroyed service.
            cache.itemCallback = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The START action only makes sure the service is running. The other actions are dispatched
     * below, SET_ITEM does nothing, and any other action is ignored. START_NOT_STICKY means the
     * system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.mivorio.dev661033.app662325.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev661033.app662325.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.FILENAME");
                // A missing name falls back to currentFile. If both are empty, saveFile receives
                // an empty or null name and startSaving ignores it.
                if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }

                // Without ONLY_IF_CHANGED the save is forced, but startSaving still skips it if
                // that file is already being saved.
                boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev661033.app662325.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasChanged()) {
                    saveFile(fileName);
                }
            } else if (action.equals("com.mivorio.dev661033.app662325.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.FILENAME");
                // Same fallback as SAVE_CACHE. loadFile ignores an empty name and a load already
                // in progress for it.
                if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
                loadFile(fileName);
            } else if (action.equals("com.mivorio.dev661033.app662325.AudioCache.action.SET_ITEM")) {
            } else if (action.equals("com.mivorio.dev661033.app662325.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev661033.app662325.extra.OVERWRITE", false);
                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", false);
                PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT");
                download(fromUri, overwrite, autoPlay, autoPlayIntent);
            } else if (action.equals("com.mivorio.dev661033.app662325.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev661033.app662325.extra.FROM_URI");
                deleteCachedFile(fromUri);
            }
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Pinning reuses the cached flag, the same flag download() checks and deleteCachedFile clears.
     */
    public void setPinned(String fromUri, boolean isPinned) {
        if (cache != null) {
            cache.setCached(fromUri, isPinned);
        }
    }

    /**
     * Plain download, with no overwrite and no autoplay.
     */
    public boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true if the URI is already pending, is already cached with its file on disk, or has
     * just been queued. It returns false when there is no map, the URI is empty, or caching is
     * disabled. The pending check comes first, before the map is checked for null.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;

        // The cached flag alone is not enough: the file must also exist. A flagged URI whose file
        // is gone falls through and is downloaded again.
        if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getFilePath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                cache.setState(fromUri, CacheItem.CacheState.READY);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev661033.app662325.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.dev661033.app662325.extra.TO_PATH", toPath);

                cacheBroadcaster.sendBroadcast(broadcastIntent);

                return true;
            }
        }

        // Checked after the cached-file shortcut, so a file that is already cached is still
        // reported when caching is turned off.
        if (!CacheSettings.isCacheEnabled()) {
            return false;
        }

        cache.setState(fromUri, CacheItem.CacheState.QUEUED);
        new File(cache.getDirectory()).mkdirs();
        // The path is stored in the map before the intent reads it back, so the map and the
        // downloader agree on where the file goes.
        cache.setPath(fromUri, cache.createFilePath(fromUri));

        Intent dlIntent = new Intent(this, FileDownloader.class);
        dlIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", fromUri);
        dlIntent.putExtra("com.mivorio.dev661033.app662325.extra.TO_PATH", cache.getFilePath(fromUri));
        dlIntent.putExtra("com.mivorio.dev661033.app662325.extra.ACCEPT_HEADER", "audio/*");     // All audio types
        dlIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY", autoPlay);
        // The owner file recorded here is what the downloader receiver later compares with
        // currentFile to route the download's events.
        dlIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUDIO_CACHE_FILENAME", currentFile);
        dlIntent.putExtra("com.mivorio.dev661033.app662325.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            dlIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        // The downloader is always told not to overwrite. The overwrite argument only decides
        // whether the cached-file shortcut above is skipped.
        dlIntent.putExtra("com.mivorio.dev661033.app662325.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        // The downloader is told to reject HTML responses as unacceptable content.
        unacceptableMimeTypes.add("text/html");

        dlIntent.putStringArrayListExtra("com.mivorio.dev661033.app662325.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // Notify progress
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter goes up and the service goes foreground only here, where the download
        // starts, so the early returns above leave both as they were.
        activeDownloads++;
        // The same notification id is updated later by PROGRESS events and removed by
        // stopForeground(true) when the count reaches zero.
        startForeground(R.id.audio_download_notification, notification);

        startService(dlIntent);
        // Added after the downloader is started. The DOWNLOADING handler adds the same URI again,
        // and the set keeps only one copy.
        addPending(fromUri);

        return true;
    }

    /**
     * Asks the loader to read another file's saved map and fold it into the active one. The result
     * arrives in the merge branch of the loader receiver. Names flagged as not found and the
     * current file are skipped. loadingFile is not set, so a preload does not block a normal load.
     */
    public void preload(String fileName) {
        if (fileName.length() > 0) {
            // Check if it has been marked as not found
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }

            if (!notFound) {
                // Check that it's not currently loaded
                if (!fileName.equals(currentFile)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);

                    loadIntent.putExtra("com.mivorio.dev661033.app662325.extra.FILENAME", fileName);
                    // This flag sends the loader's outcome into the preload path, which merges the
                    // map, deletes the file and flags the name.
                    loadIntent.putExtra("com.mivorio.dev661033.app662325.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

    /**
     * Announces a finished load or merge under the file's name.
     */
    void broadcastLoaded(String fileName) {
        // Broadcast that file has finished loading
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev661033.app662325.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev661033.app662325.extra.FILENAME", fileName);
        cacheBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for both cancelled loads and cancelled saves. Listeners tell them apart only by the
     * file name.
     */
    void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev661033.app662325.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev661033.app662325.extra.FILENAME", fileName);
        cacheBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent both by mapListener and by deleteCachedFile after a successful delete.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev661033.app662325.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev661033.app662325.extra.TO_PATH", toPath);
        cacheBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for finished downloads of the current file, and for other files' downloads once the
     * updater confirms them.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev661033.app662325.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev661033.app662325.extra.TO_PATH", toPath);
        cacheBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the message in ERROR_MESSAGE and the item in FILE, under the same ERROR action as
     * broadcastError.
     */
    void broadcastErrorMessage(String fromUri, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev661033.app662325.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.mivorio.dev661033.app662325.extra.FILE", fromUri);
        cacheBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns false when there is no map, the URI is empty, caching is disabled, or the item is
     * not cached. Otherwise it returns true before the background delete finishes, and the outcome
     * arrives later as a DELETED or ERROR broadcast. An empty stored path returns true and changes
     * nothing.
     */
    public boolean deleteCachedFile(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
        if (!CacheSettings.isCacheEnabled()) {
            return false;
        }

        if (!cache.isCached(fromUri)) {
            return false;
        }

        final String path = cache.getFilePath(fromUri);
        if (path == null || path.length() <= 0) {
            return true;
        }

        File file = new File(path);
        if (file.exists()) {
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean result) {
                    // Runs when the background delete completes. On success the item is unflagged
                    // and reset to READY, so download() fetches it again next time.
                    if (result) {
                        cache.setCached(fromUri, false);
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastDeleted(fromUri, path);
                    } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            deleteTask.execute(path);
        } else {
            // If the file is already gone, the item is unflagged at once and no DELETED broadcast
            // is sent.
            cache.setCached(fromUri, false);
            cache.setState(fromUri, CacheItem.CacheState.READY);
        }

        return true;
    }

    /**
     * Does nothing for the file that is already current. The first time a file is set, it switches
     * with a merge, so items gathered before any file was chosen join that file's map. Otherwise
     * it publishes and saves the old map under the old name, then switches without merging. When
     * there is no map at all, only the switch runs.
     */
    public void setCurrentFile(String filterCriteria) {
        if (filterCriteria.length() > 0) {
            if (cache != null) {
                // Merge with main file to make sure all items are added
                if (filterCriteria.equals(currentFile)) {
                    return;
                } else if (currentFile == null || currentFile.length() <= 0) {
                    // First time loading this file
                    switchTo(filterCriteria, true);
                    return;
                }

                // startSaving publishes the map too, but this put also covers a save that is
                // skipped because the old file is already being saved.
                putCacheMap(currentFile, cache);

                // Save the main cache so we can switch to the new file
                saveFile(currentFile);
            }

            // Load the new file
            switchTo(filterCriteria, false);
        }
    }

    // Lookups delegated to the current cache map
    public CacheItem getItem(String uri) {
        // Returns CacheItem.empty() rather than null when there is no map.
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Only reports whether the map has an entry for the URI, not whether its file is downloaded.
     * isInCache checks the cached flag instead.
     */
    public boolean isReady(String uri) {
        if (cache != null) {
            return cache.hasItem(uri);
        }
        return false;
    }

    public boolean isInCache(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    /**
     * Returns an empty string, not null, when there is no map.
     */
    public String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }

    /**
     * Only items that are QUEUED or DOWNLOADING are cancelled. The pending set and the counter are
     * updated later, when the downloader's CANCELLED broadcast arrives.
     */
    public void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) return;

        CacheItem.CacheState state = cache.getState(uri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.mivorio.dev661033.app662325.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.mivorio.dev661033.app662325.extra.FROM_URI", uri);
            cancelIntent.putExtra("com.mivorio.dev661033.app662325.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.mivorio.dev661033.app662325.extra.AUDIO_CACHE_FILENAME", currentFile);

            startService(cancelIntent);
        }
    }
}
