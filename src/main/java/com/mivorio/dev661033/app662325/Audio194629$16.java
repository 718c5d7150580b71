package com.mivorio.dev661033.app662325;

// Handle shoutcast status info
final class Audio194629$16 implements ShoutcastInfoFetcher.ResultCallback {
    final Audio194629 activity;
    final AudioItem item;

    Audio194629$16(Audio194629 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onError(String result, int responseCode) {
        // Only response codes -3 and -1 store the result; other errors are dropped without notice.
        if (responseCode == -3 || responseCode == -1) {
            activity.lastResult = result;
        }
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo sci) {
        Audio194629.access$3100(activity, item, sci);
    }
}
