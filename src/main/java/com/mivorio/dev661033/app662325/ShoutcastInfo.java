package com.mivorio.dev661033.app662325;

/**
 * The status line of a SHOUTcast v1 server's /7.html page: current listeners, stream status (0 is
 * offline), peak, max and unique listeners, bitrate and the song title. The screens compare with
 * the shared empty() object by reference for "no status".
 */
final class ShoutcastInfo {

    /**
     * The one empty instance. The screens test for "no status" with ==, so a new object holding
     * the same zeros does not count as empty.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Never null. */
    String getSongTitle() {
        return songTitle;
    }
}
