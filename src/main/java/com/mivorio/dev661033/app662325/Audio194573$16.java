/*
 * Passes a playlist lookup result for one audio item to the activity, which shows that item's
 * track info, and records the failing URL in the activity on some errors.
 */
package com.mivorio.dev661033.app662325;

final class ShoutcastResultCallback implements Callbacks.ResultCallback {
    final Audio194573 activity;
    final AudioItem item;

    ShoutcastResultCallback(Audio194573 audio194573, AudioItem audioItem) {
        this.activity = audio194573;
        this.item = audioItem;
    }

    @Override
    public final void onResult(PlaylistResult playlistResult) {
        this.activity.showTrackInfo(this.item, playlistResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 set lastFailedUrl; any other code leaves the previous value in
        // place.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastFailedUrl = url;
        }
    }
}
