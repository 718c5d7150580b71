package com.mivorio.dev661033.app662325;

import android.net.Uri;

/**
 * Tests and display forms of the URIs that the web page screens meet in their pages.
 */
final class UriUtils {

    /** Displayed URLs longer than this are cut, with "..." at the end. */
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriUtils() {
    }

    /** An app link: a URI of the "mivorio" scheme, which another app opens. */
    static boolean isAppLink(Uri uri) {
        // The comparison is case-sensitive, so only the lower-case scheme counts as an app link.
        return "mivorio".equals(uri.getScheme());
    }

    /** A URI that the WebView shows itself: a web page, a bundled page, a blank or data page. */
    static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
                || "about".equals(scheme) || "data".equals(scheme);
    }

    /** The URI as the user reads it, with its %-escapes decoded. */
    static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A displayed web URL cut to a length that fits a toast. */
    static String formatDisplayUrl(String url) {
        if (url.length() <= MAX_DISPLAY_LENGTH) {
            return url;
        }
        // Keeps 57 characters and adds three dots, so a cut URL is exactly 60 long.
        return url.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
    }

    /**
     * The phone number of a tel: URI, as a fresh tel: URI for the dialer: the separators people
     * write in numbers (spaces, dashes, dots, brackets) are dropped.
     */
    static Uri getPhoneNumber(Uri uri) {
        // Only the separators go: "(555) 123-4567" becomes "5551234567", while '+', '*', ',' and
        // ';' stay.
        String number = uri.getSchemeSpecificPart().replaceAll("[\\s\\-.()]", "");
        // Uri.encode escapes everything except these characters, so the ones dial strings use
        // reach the dialer unescaped.
        return Uri.parse("tel:" + Uri.encode(number, "+*,;"));
    }
}
