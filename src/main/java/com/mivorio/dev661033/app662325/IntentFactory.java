package com.mivorio.dev661033.app662325;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Makes the URIs that the web page screens hand to other apps.
 */
final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * The URI to put in the intent for a link of a known scheme (tel, sms, mailto, geo, market,
     * vnd.youtube): the link itself, with its scheme in lower case as intent filters expect. The
     * number each call passes (5432, 5418 or 5383) changes nothing here: nothing in the code shows
     * what it would select.
     */
    static Uri prepareUri(Uri uri, int code) {
        // For example "TEL:555" becomes "tel:555".
        return uri.normalizeScheme();
    }

    /**
     * The URI to hand to another app for a link of any other scheme. An "intent:" URI is unpacked
     * to the data it carries; a malformed one throws, and the caller reports the link as failed.
     */
    static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            // getData gives null when the intent: URI carries no data.
            return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        }
        return uri;
    }
}
