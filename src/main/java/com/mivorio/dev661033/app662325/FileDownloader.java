/*
 * Downloads files one at a time on the IntentService worker thread and reports each stage through
 * local broadcasts. onHandleIntent reads the source URI, target path and options from the request,
 * and downloadFile works out the target file, holds a Wi-Fi lock and streams the HTTP response
 * through HttpUtils. ProgressListener relays byte counts as PROGRESS broadcasts. Cancel requests
 * are examined in onStartCommand on the main thread, which sets the cancelled flags that the
 * worker and listener read. Broadcasts copy the extras of the triggering intent and then add
 * status-specific extras.
 */
package com.mivorio.dev661033.app662325;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.mivorio.dev661033.app662325.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev661033.app662325.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev661033.app662325.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev661033.app662325.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_ERROR = "com.mivorio.dev661033.app662325.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev661033.app662325.FileDownloader.broadcast.CANCELLED";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev661033.app662325.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev661033.app662325.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev661033.app662325.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev661033.app662325.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev661033.app662325.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev661033.app662325.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev661033.app662325.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev661033.app662325.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev661033.app662325.extra.TOTAL_BYTES";

    public FileDownloader() {
        super("FileDownloader");
    }

    LocalBroadcastManager broadcastManager;
    /**
     * The URI and timestamp of the download in progress are written on the worker thread and read
     * by onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    ProgressListener progressListener;

    /**
     * Returns the resolved target file on success, or when the file already exists and overwrite
     * is false. Returns null on missing arguments or on an IOException, which is reported as an
     * ERROR broadcast first. An unknown filename throws IllegalArgumentException, which is not
     * caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite, Intent request)
    {
        if (fromUri == null || toPath == null) return null;
        
        File toFile = new File(toPath);
        // A directory target gets a filename guessed from the URI, so "dir" plus a URI ending in
        // "/a.zip" becomes "dir/a.zip".
        if (toFile.isDirectory()) {
            // guess filename
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // When overwrite is false and the file exists, no request is made and the existing file is
        // returned, so the caller still reports it as downloaded.
        if (overwrite || !toFile.exists()) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {

                if (wifiLock != null) {
                    // With reference counting off, the single release in the finally block frees
                    // the lock however acquire went.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                }

                // broadcast status start connecting
                String finalTarget = toFile.getAbsolutePath();
                {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_DOWNLOADING);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (request != null) {
                        // The request extras go in first so the status extras below replace any
                        // same-named request values.
                        intent.putExtras(request.getExtras());
                    }
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, finalTarget);
                    broadcastManager.sendBroadcast(intent);
                }

                // Kept in a field so that onStartCommand and onDestroy can flag it as cancelled
                // while the download runs.
                progressListener = new ProgressListener(fromUri, new Intent(request));
                ProgressListener listener = progressListener;
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                // A null connection skips the download, but the target file is still returned as
                // if it had succeeded.
                if (connection != null) {
                    // A rejected content type surfaces as an IOException, so the catch below
                    // reports it as an ERROR broadcast.
                    if (unacceptableTypes != null && HttpUtils.isContentTypeUnacceptable(connection, unacceptableTypes)) {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpUtils.downloadToFile(connection, toFile, listener);
                }

            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(fromUri, ex.getMessage(), request);
                return null;
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return toFile;
    }

    private final class ProgressListener implements HttpUtils.DownloadListener {
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;
        boolean cancelled;
        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public int getBufferSize() {
            // The buffer is 5% of the expected total, but never below 1<<21 (2,097,152) bytes. A
            // 100,000,000-byte total gives 5,000,000, while a 10,000,000-byte total gives 500,000,
            // so the minimum of 2,097,152 is used.
            return Math.max((int)(totalBytes * 0.05), 1<<21);
        }

        @Override
        public boolean onProgress(long currentBytes) {
            // Progress broadcasts stop once cancelled. The flag is returned so that HttpUtils can
            // see the cancellation.
            if (!cancelled) {
                FileDownloader.this.broadcastDownloadProgress(fromUri, currentBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastCancelled(String fromUri, Intent request) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            intent.putExtras(request.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloadProgress(String fromUri, long progressBytes, long totalBytes, Intent request) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            intent.putExtras(request.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastError(String fromUri, String errorMessage, Intent request) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null) {
            intent.putExtras(request.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so a download still in progress sees
        // the cancellation through onProgress.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A stale cancel is refused: with a cancel timestamp of 5 and a current
                    // download at 10, canCancel is false. A zero on either side always allows it.
                    boolean canCancel = (ts == 0 || this.timestamp == 0 || ts >= this.timestamp);

                    // Because && binds tighter than ||, a cancel without a URI always cancels,
                    // ignoring the timestamp. A cancel with a URI must match the current URI and
                    // pass canCancel.
                    if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && canCancel) {
                        // broadcast status
                        this.cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still reach this queue after onStartCommand has handled them, so they are
        // dropped here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is replaced unless the request says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File dlFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);

        // A download that failed and was then cancelled sends both ERROR and CANCELLED broadcasts.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null result has already sent its ERROR broadcast, or it came from missing parameters
        // checked above.
        if (dlFile != null) {
            // done, broadcast status
            broadcastDownloadDone(fromUri, dlFile.getAbsolutePath(), intent);
        }
    }


    private void broadcastDownloadDone(String fromPath, String toPath, Intent compatTask) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (compatTask != null) {
            intent.putExtras(compatTask.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromPath);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }
}
