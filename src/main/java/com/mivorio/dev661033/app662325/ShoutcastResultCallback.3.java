/*
 * Passes an HtmlFetchTask outcome to the activity: a ShoutcastInfo result goes to showTrackInfo
 * for the captured item, and an error only records its message in lastBadHtml.
 */
package com.mivorio.dev661033.app662325;

final class ShoutcastResultCallback implements HtmlFetchTask.ResultCallback {
    ShoutcastResultCallback(Audio194624 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // only error codes -3 and -1 keep the message
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        outer.lastBadHtml = message;
    }

    final Audio194624 outer;
    final AudioItem item;
}
