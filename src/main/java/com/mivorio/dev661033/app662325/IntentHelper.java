package com.mivorio.dev661033.app662325;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands the links of the web page screens to other apps.
 */
final class IntentHelper {

    private IntentHelper() {
    }

    /** The intent that opens a link in the app for its scheme: compose for sms and smsto, view for the others. */
    static Intent createIntent(Uri uri, String scheme) {
        // The scheme is compared case-sensitively, so callers pass it in lower case.
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens a URL in a browser (or the app that takes it).
     *
     * @throws ActivityNotFoundException when no app can open it
     */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Only activities that accept links from a browser can take this intent.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(intent);
    }

    /** Hands an app link to the app that takes it. Returns false when no app can. */
    static boolean openAppLink(Activity activity, Uri uri) {
        try {
            // No taker gives false here, where openUrl lets the exception through.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
