package com.mivorio.dev661033.app662325;

import android.content.Context;

/**
 * The player settings the audio screens read. STREAM is the only player type there is, so it is
 * the one every screen gets.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // The context is not read; every call returns STREAM.
        return PlayerType.STREAM;
    }
}
