package com.mivorio.dev661033.app662325;

import android.content.Context;

/**
 * The default track name the share text falls back to when a track gives no text of its own:
 * "Track N" for a track index, or "No current track" when the index is -1.
 */
public final class TitleFormatter {

    private TitleFormatter() {
    }

    public static String format(Context context, int trackIndex) {
        // Any negative index counts as no track, not only -1.
        if (trackIndex < 0) {
            return context.getString(R.string.no_current_track);
        }
        // Shown numbers start at 1, so index 0 reads as track 1.
        return context.getString(R.string.default_track_title, trackIndex + 1);
    }
}
