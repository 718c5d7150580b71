/*
 * Drives the cache service end to end under Robolectric. A loopback HttpServer serves an
 * eight-byte track and a 404, and a local receiver records every cache broadcast. The helper
 * services the cache starts are built and run on the test thread by calling onHandleIntent
 * directly. Each test connects, sends DOWNLOAD or DELETE intents, then checks the in-memory items,
 * the files in the cache folder, the broadcasts and the map file read back from disk.
 */
package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache jobs through AudioCacheService as the app starts it: the intents the screens send, the
 * services it starts run from the intents it sends, tracks from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action, extra and broadcast names below are this prefix followed by a suffix.
     */
    private static final String PREFIX = "com.mivorio.dev661033.app662325.";
    /**
     * The shared map file the service is pointed at; LEGACY_FILE is a separate map that preload
     * merges into it.
     */
    private static final String MAP_FILE = "audio_cache.dat";
    private static final String LEGACY_FILE = "Audio194630_cache.dat";
    /**
     * The whole body of /track.mp3, which the downloaded file must equal byte for byte.
     */
    private static final byte[] SOUND = {1, 2, 3, 4, 5, 6, 7, 8};

    private Application app;
    private HttpServer server;
    private String track;
    /**
     * Holds every cache broadcast in arrival order; lastBroadcast picks the latest one of a given
     * action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileDeleteTask's work runs at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A new process: no maps in the static registry.
        AudioCacheService.putCacheMap(MAP_FILE, null);
        AudioCacheService.putCacheMap(LEGACY_FILE, null);

        // Port 0 lets the system pick a free port, which is read back below to build the track
        // URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        server.createContext("/missing.mp3", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        track = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "LOADED", "CANCELLED", "SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // With DEFAULT in the filter, broadcasts that carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The LocalBroadcastManager outlives the test: nothing of it may stay registered there.
        if (controller != null) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        // Restores the AsyncTask executor that setUp replaced.
        ShadowPausedAsyncTask.reset();
    }

    /** Creates the service and connects to it as the screens' CacheServiceListener does. */
    @SuppressWarnings("unchecked")
    private AudioCacheService connect() {
        // The controller keeps the service alive, so the binder's weak reference still resolves.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get()
                .onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService service = binder.serviceRef.get();
        service.setCurrentFile(MAP_FILE);
        // Running the started services lets any load of MAP_FILE finish before the caller goes on.
        runStartedServices();
        return service;
    }

    /** A screen's intent fallback: DOWNLOAD (without autoplay) or DELETE of a uri. */
    private void send(String action, String uri) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        intent.putExtra(PREFIX + "extra.AUTOPLAY", false);
        // Uses flags 0 and start id 1; AUTOPLAY false keeps the download from sending a play
        // intent.
        controller.withIntent(intent).startCommand(0, 1);
        runStartedServices();
    }

    /**
     * Runs every service started so far, and those they lead to, from its intent; returns the
     * intents of started services that are not the cache's (such as a PendingIntent sent).
     */
    private List<Intent> runStartedServices() {
        List<Intent> others = new ArrayList<>();
        // Idling first delivers anything already posted, including results that start more
        // services.
        idle();
        Intent intent;
        // Helpers may start further services, so the loop drains the queue until none is left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            IntentService helper = null;
            // onHandleIntent is called on the test thread, so each helper's work and its
            // broadcasts finish before the next intent is taken.
            if (name.equals(FileDownloader.class.getName())) {
                helper = Robolectric.buildService(FileDownloader.class, intent).create().get();
                ((FileDownloader) helper).onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                helper = Robolectric.buildService(AudioCacheLoader.class, intent).create().get();
                ((AudioCacheLoader) helper).onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                helper = Robolectric.buildService(AudioCacheSaver.class, intent).create().get();
                ((AudioCacheSaver) helper).onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                helper = Robolectric.buildService(AudioCacheUpdater.class, intent).create().get();
                ((AudioCacheUpdater) helper).onHandleIntent(intent);
            } else {
                others.add(intent);
            }
            // Delivers the helper's broadcasts and posted results to the service, which may start
            // more work.
            idle();
        }
        return others;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((PREFIX + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Reads the map from disk, separately from the service's in-memory map.
     */
    private AudioCacheMap savedMap() throws Exception {
        return AudioCacheMap.load(app, MAP_FILE);
    }

    @Test
    public void downloadIntentFetchesTheTrackIntoTheCacheFolderAndSavesTheMap() throws Exception {
        AudioCacheService service = connect();

        // After this the item should be DOWNLOADED and pinned, its file should be in the cache
        // folder with the served bytes, and the map on disk should agree.
        send("DOWNLOAD", track);

        CacheItem item = service.getItem(track);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        File file = new File(service.getFilePath(track));
        assertEquals(new File(service.cache.getDirectory()), file.getParentFile());
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertNotNull(lastBroadcast("DOWNLOADED"));
        assertNotNull(lastBroadcast("SAVED"));

        CacheItem saved = savedMap().getItem(track);
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.state);
        assertTrue(saved.pinned);
        assertEquals(item.fileName, saved.fileName);
    }

    @Test
    public void sameRequestAgainIsReportedAlreadyInTheCache() {
        AudioCacheService service = connect();
        send("DOWNLOAD", track);
        broadcasts.clear();

        // The same uri, already downloaded, is answered with ALREADY_IN_CACHE carrying the file
        // path; there is no new download and the item is left READY.
        send("DOWNLOAD", track);

        Intent already = lastBroadcast("ALREADY_IN_CACHE");
        assertNotNull(already);
        assertEquals(service.getFilePath(track), already.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertNull(lastBroadcast("DOWNLOADING"));
        assertEquals(CacheItem.CacheState.READY, service.getItem(track).state);
        // No "Downloading" notification stays, and the next download ends and saves the map.
        assertNull(shadowOf(service).getLastForegroundNotification());
        // The query makes a different uri for the same server path, so this is a fresh download.
        send("DOWNLOAD", track + "?again");
        assertNotNull(lastBroadcast("SAVED"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void autoPlayIntentIsSentWhenTheFileIsIn() {
        connect();
        Intent play = new Intent(PREFIX + "AudioService.action.PLAY").setClassName(app, PREFIX + "AudioService");
        // Uses request code 7 and flags 0; sending it starts a service that is not a cache helper,
        // so runStartedServices returns its intent.
        PendingIntent autoPlay = PendingIntent.getService(app, 7, play, 0);

        // The PendingIntent is sent by the DOWNLOADED handler, which runs while the started
        // services are being run.
        Intent request = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        request.putExtra(PREFIX + "extra.FROM_URI", track);
        request.putExtra(PREFIX + "extra.AUTOPLAY", true);
        request.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoPlay);
        controller.withIntent(request).startCommand(0, 1);
        List<Intent> sent = runStartedServices();

        // Exactly one such intent is expected: the play intent, sent once the file is in.
        assertEquals(1, sent.size());
        assertEquals(play.getAction(), sent.get(0).getAction());
    }

    @Test
    public void deleteIntentRemovesTheFileAndTheEntry() {
        AudioCacheService service = connect();
        send("DOWNLOAD", track);
        File file = new File(service.getFilePath(track));
        assertTrue(file.exists());

        // DELETE removes the file and the pin but keeps the entry, now READY, and the DELETED
        // broadcast carries the removed file's path.
        send("DELETE", track);

        assertFalse(file.exists());
        assertFalse(service.cache.isCached(track));
        assertEquals(CacheItem.CacheState.READY, service.getItem(track).state);
        Intent deleted = lastBroadcast("DELETED");
        assertNotNull(deleted);
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void savedMapIsReadBackByANewService() {
        AudioCacheService first = connect();
        send("DOWNLOAD", track);
        String path = first.getFilePath(track);
        // Destroying the service and running what it starts lets any final save reach the disk.
        controller.destroy();
        runStartedServices();
        // Clearing the registry makes the second service read the map from the file.
        AudioCacheService.putCacheMap(MAP_FILE, null);

        AudioCacheService second = connect();

        assertTrue(second.isReady(track));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem(track).state);
        assertTrue(second.getItem(track).pinned);
        assertEquals(path, second.getFilePath(track));
        assertEquals(MAP_FILE, lastBroadcast("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
    }

    @Test
    public void legacyScreenMapIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        String legacyTrack = "http://127.0.0.1/legacy.mp3";
        // A null delete listener is enough here, since nothing is unpinned.
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setPath(legacyTrack, "legacy.mp3");
        legacy.setCached(legacyTrack, true);
        legacy.setState(legacyTrack, CacheItem.CacheState.DOWNLOADED);
        legacy.save(app, LEGACY_FILE);
        AudioCacheService service = connect();
        send("DOWNLOAD", track);

        // Preloading merges the legacy item into the live map, which already holds the new
        // download, and deletes the legacy file.
        service.preload(LEGACY_FILE);
        runStartedServices();

        assertFalse(app.getFileStreamPath(LEGACY_FILE).exists());
        assertTrue(service.isReady(legacyTrack));
        assertTrue(service.isReady(track));
        controller.destroy();
        runStartedServices();
        // After the service is destroyed, both items are expected in the shared file.
        AudioCacheMap shared = savedMap();
        assertEquals(CacheItem.CacheState.DOWNLOADED, shared.getItem(legacyTrack).state);
        assertEquals(CacheItem.CacheState.DOWNLOADED, shared.getItem(track).state);

        // It is not loaded a second time.
        service = connect();
        service.preload(LEGACY_FILE);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedDownloadMarksTheItemErrorAndBroadcastsTheMessage() {
        AudioCacheService service = connect();
        // Same server, but this path answers with a 404.
        String missing = track.replace("track.mp3", "missing.mp3");

        send("DOWNLOAD", missing);

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
        Intent error = lastBroadcast("ERROR");
        assertNotNull(error);
        // The ERROR broadcast names the failed file in its FILE extra, and no file is left at the
        // item's path.
        assertTrue(error.getStringExtra(PREFIX + "extra.FILE").contains("/missing.mp3"));
        assertFalse(new File(service.getFilePath(missing)).exists());
    }
}
