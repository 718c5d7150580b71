package com.mivorio.dev661033.app662325;

/**
 * Receives the tags read by an AssetInfoTask or a RemoteInfoTask, on the UI thread.
 */
interface TrackInfoListener {

    /** Called once with the tags read, or with TrackInfo.empty() when none could be read. */
    void onTrackInfo(TrackInfo info);
}
