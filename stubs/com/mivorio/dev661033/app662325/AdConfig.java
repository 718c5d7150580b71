package com.mivorio.dev661033.app662325;

/**
 * STAND-IN for the ad service's settings: the placements a screen names when it
 * asks AdManager for a banner. No ad is shown for any of them.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPlacement {
        /** The banner in the screen's contentAdLayout. */
        CONTENT
    }
}
