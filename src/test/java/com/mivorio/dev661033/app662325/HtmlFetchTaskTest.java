/*
 * Runs HtmlFetchTask, an AsyncTask, against a JDK HttpServer on the loopback address that answers
 * only /7.html. The task gets a URL with no path, and its callback adds parsed results and "code
 * url" errors to two lists. fetch blocks on get() until the background work ends, then runs the
 * main looper so the result callbacks are delivered. Two latches let a test hold the server's
 * reply, so it can cancel the task while the request is in flight.
 */
package com.mivorio.dev661033.app662325;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SHOUTcast status fetch against a status server on the loopback address. */
@RunWith(RobolectricTestRunner.class)
public class HtmlFetchTaskTest {

    /**
     * The test below expects the first six comma-separated numbers to be current listeners 12,
     * status 1, peak 40, max 100, unique 31 and bitrate 128, and the rest, commas included, to be
     * the title "Artist - Song, Part 2".
     */
    private static final String STATUS_PAGE = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
            + "<body>12,1,40,100,31,128,Artist - Song, Part 2</body></html>";

    private HttpServer server;
    private final List<ShoutcastInfo> results = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final HtmlFetchTask.ResultCallback callback = new HtmlFetchTask.ResultCallback() {
        @Override
        public void onResult(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String url, int code) {
            errors.add(code + " " + url);
        }
    };

    /** Starts a server answering /7.html with the given page; returns the stream URL. */
    private String serve(final String page, final CountDownLatch arrived, final CountDownLatch answer)
            throws IOException {
        // Port 0 lets the system choose a free port; the returned URL reads the chosen one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Signals that the request reached the server, then holds the reply for up to ten
                // seconds until answer is released.
                arrived.countDown();
                try {
                    answer.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The page is sent as ISO-8859-1 bytes, and its length is given in
                // sendResponseHeaders.
                byte[] body = page.getBytes("ISO-8859-1");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private String serve(String page) throws IOException {
        // answer starts at zero, so the handler replies at once.
        return serve(page, new CountDownLatch(1), new CountDownLatch(0));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void fetch(String url) throws Exception {
        HtmlFetchTask task = new HtmlFetchTask(callback);
        task.execute(url);
        // Waits up to 20 s for the background work; callbacks to the main thread still wait until
        // idle runs.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fetchesAndParsesTheStatusPage() throws Exception {
        fetch(serve(STATUS_PAGE));

        assertEquals(0, errors.size());
        assertEquals(1, results.size());
        ShoutcastInfo info = results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(31, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void failuresReportTheirCodeAndThenTheEmptyInfo() throws Exception {
        // A page without the status line gives code -1, a URL without a scheme gives -3, and a
        // closed port gives -2.
        String notStatus = serve("<html><body>Welcome to our radio</body></html>");
        fetch(notStatus);
        fetch("127.0.0.1:8000");
        // A port that was just free and is then closed, so the connection fails.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String silent = "http://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        fetch(silent);

        assertEquals("-1 " + notStatus, errors.get(0));
        assertEquals("-3 127.0.0.1:8000", errors.get(1));
        assertEquals("-2 " + silent, errors.get(2));
        assertEquals(3, results.size());
        // Each of the three failures also yields one result, the shared ShoutcastInfo.empty()
        // instance.
        for (ShoutcastInfo info : results) {
            assertSame(ShoutcastInfo.empty(), info);
        }
    }

    @Test
    public void aCancelledFetchReportsNothing() throws Exception {
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        String url = serve(STATUS_PAGE, arrived, answer);
        HtmlFetchTask task = new HtmlFetchTask(callback);
        // The cancel goes through the TrackInfoTask type, which HtmlFetchTask is assignable to.
        TrackInfoTask running = task;
        task.execute(url);
        assertTrue(arrived.await(10, TimeUnit.SECONDS));

        // The reply is released only after the cancel, so the request is still in flight when it
        // is cancelled.
        running.cancel(true);
        answer.countDown();
        long end = System.currentTimeMillis() + 20000;
        // AsyncTask reaches FINISHED only after its finish step runs on the main looper, so the
        // loop idles the looper until then or for 20 s at most.
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // A cancelled task delivers neither a result nor an error.
        assertTrue(results.isEmpty());
        assertTrue(errors.isEmpty());
    }
}
