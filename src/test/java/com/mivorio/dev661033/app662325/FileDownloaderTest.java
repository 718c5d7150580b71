package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String PREFIX = "com.mivorio.dev661033.app662325.";
    /**
     * download cuts this prefix off each action, leaving names such as "DOWNLOADED".
     */
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    /**
     * Eight bytes, so a full download reports 8 in PROGRESS_BYTES.
     */
    private static final byte[] SOUND = {1, 2, 3, 4, 5, 6, 7, 8};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; base reads the chosen one after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serve("/track.mp3", "audio/mpeg", SOUND);
        // The type carries a charset parameter, and the second test still expects the "text/html"
        // entry to reject it.
        serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter("DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"));
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Passing the body length sends a Content-Length header for the whole body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private List<String> download(String uri, File target, ArrayList<String> unacceptable) {
        // A fresh service for each call; onHandleIntent runs on the test thread, and idle then
        // delivers the broadcasts it posted.
        FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
        Intent request = new Intent(service, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri)
                .putExtra(PREFIX + "extra.TO_PATH", target.getAbsolutePath())
                .putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*");
        // null sends no list of rejected types at all.
        if (unacceptable != null) {
            request.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        }
        service.onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(BROADCAST + action);
        }
        return filter;
    }

    @Test
    public void downloadsTheFileToTheTargetPathAndReportsEachStage() throws Exception {
        File target = new File(folder.getRoot(), "track.mp3");
        // Expects exactly three broadcasts here, with a single PROGRESS event covering all 8
        // bytes.
        List<String> actions = download(base + "/track.mp3", target, new ArrayList<>(Arrays.asList("text/html")));

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions);
        assertArrayEquals(SOUND, Files.readAllBytes(target.toPath()));
        Intent done = broadcasts.get(2);
        assertEquals(target.getAbsolutePath(), done.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals((long) SOUND.length, broadcasts.get(1).getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));

        // A cancel goes through the queue too, where it asks for nothing.
        broadcasts.clear();
        FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
        // The cancel names a URI that is not being downloaded, and it must produce no broadcast.
        service.onHandleIntent(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, service, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", base + "/page.html"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, broadcasts.size());
    }

    @Test
    public void aMissingPageOrAnUnacceptableTypeIsReportedAsAnError() {
        File missing = new File(folder.getRoot(), "missing.mp3");
        // No context serves /missing.mp3, so the server answers 404, and the downloader reports
        // DOWNLOADING and then ERROR.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), download(base + "/missing.mp3", missing, null));
        // A failed download may leave an empty file but no data.
        assertTrue(!missing.exists() || missing.length() == 0);

        broadcasts.clear();
        File page = new File(folder.getRoot(), "page.mp3");
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"),
                download(base + "/page.html", page, new ArrayList<>(Arrays.asList("text/html"))));
        assertEquals("Unacceptable content-type.", broadcasts.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        // A rejected content type leaves no file at all.
        assertTrue(!page.exists());
    }
}
