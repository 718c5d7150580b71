package com.mivorio.dev661033.app662325;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Fetches a stream's SHOUTcast v1 status page ({@code url + "/7.html"}) in the background and parses
 * the comma-separated line between {@code <body>} and {@code </body>}: current listeners, stream
 * status, peak, max and unique listeners, bitrate and song title.
 *
 * <p>On success the callback gets onResult(info). On failure it gets onError(url, code) and then
 * onResult(ShoutcastInfo.empty()), both on the UI thread. The codes: -1 the server answered with
 * something that is not a status page, -3 the address is malformed (both last), -2 the server could
 * not be reached or stopped answering (passing). A cancelled task reports nothing.
 */
class HtmlFetchTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask {

    interface ResultCallback {
        void onResult(ShoutcastInfo info);

        /** url is the stream URL the task was run with. */
        void onError(String url, int code);
    }

    private static final int ERROR_NOT_STATUS_PAGE = -1;
    private static final int ERROR_NETWORK = -2;
    private static final int ERROR_BAD_ADDRESS = -3;

    /**
     * Milliseconds (15 s), used for connecting and for each read.
     */
    private static final int TIMEOUT = 15000;
    /** A server that sends its stream instead of the page is not read past this. */
    private static final int MAX_PAGE_SIZE = 8192;

    private final ResultCallback callback;
    /**
     * url and errorCode are written in doInBackground and read in onPostExecute, which AsyncTask
     * runs only after doInBackground returns.
     */
    private String url;
    private int errorCode;

    HtmlFetchTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        // Only the first parameter is used; at least one must be passed.
        url = params[0];
        URLConnection connection;
        try {
            URL pageUrl = new URL(url + "/7.html");
            // A URL such as a file URL parses but has no host; it is reported as a bad address,
            // not a network error.
            if (pageUrl.getHost().length() == 0) {
                errorCode = ERROR_BAD_ADDRESS;
                return null;
            }
            // This does not connect yet; the connection is made by getResponseCode below.
            connection = pageUrl.openConnection();
        } catch (MalformedURLException e) {
            errorCode = ERROR_BAD_ADDRESS;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
            return null;
        }
        // Schemes that open but are not HTTP or HTTPS, such as ftp or jar, carry no status code,
        // so they are bad addresses.
        if (!(connection instanceof HttpURLConnection)) {
            errorCode = ERROR_BAD_ADDRESS;
            return null;
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        http.setConnectTimeout(TIMEOUT);
        http.setReadTimeout(TIMEOUT);
        // SHOUTcast v1 servers give the status page only to browsers; others get the stream.
        http.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            // Any code but 200 means not a status page; failures while connecting land in the
            // IOException branch as network errors.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NOT_STATUS_PAGE;
                return null;
            }
            ShoutcastInfo info = parse(readPage(http.getInputStream()));
            if (info == null) {
                errorCode = ERROR_NOT_STATUS_PAGE;
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
            return null;
        } finally {
            // Runs on every path once the connection exists, including the early returns above.
            http.disconnect();
        }
    }

    /** Reads the page up to its closing body tag, the end of the data or MAX_PAGE_SIZE bytes. */
    private String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int count;
            // The size is checked before each read of up to 1024 bytes, so the page can reach 8191
            // + 1024 = 9215 bytes. A cancelled task stops reading here.
            while (page.size() < MAX_PAGE_SIZE && !isCancelled() && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
                // The whole page so far is searched, so a tag split across two reads is still
                // found; ISO-8859-1 maps each byte to one char.
                if (page.toString("ISO-8859-1").toLowerCase(Locale.US).contains("</body>")) {
                    break;
                }
            }
        } finally {
            in.close();
        }
        // The page carries no charset; ISO-8859-1 keeps every byte of the title.
        return page.toString("ISO-8859-1");
    }

    /** Returns null when the page does not hold a status line. */
    private static ShoutcastInfo parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // indexOf finds the first of each tag; a closing tag before the opening one also means no
        // status line.
        if (start < 0 || end < start) {
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Every number is trimmed, and one field that is not an integer rejects the whole
            // line.
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo result) {
        // null is the only failure signal; errorCode says which failure it was. onError comes
        // before the empty onResult.
        if (result == null) {
            callback.onError(url, errorCode);
            result = ShoutcastInfo.empty();
        }
        callback.onResult(result);
    }
}
