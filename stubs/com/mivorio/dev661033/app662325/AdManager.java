package com.mivorio.dev661033.app662325;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service the screens call: ads are not rebuilt, so this
 * shows no ad. It leaves the ad layout empty and does nothing else.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the screen's ad layout (the audio screens). Shows nothing. */
    public static void showBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Would load a banner for the given placement into the screen's ad layout (the web page screens). Shows nothing. */
    public static void showBanner(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
    }

    /** Would resume the ads when an audio screen is restarted. Does nothing. */
    public static void resume() {
    }
}
