package com.mivorio.dev661033.app662325;

/**
 * Receives the result of fetching track information and forwards it to the activity.
 */
final class TrackLoadCallback implements HtmlFetchTask.ResultCallback {

    final Audio194565 activity;
    final AudioItem item;

    TrackLoadCallback(Audio194565 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override public final void onTrackLoaded(ShoutcastInfo result) {
        activity.showTrackInfo(item, result);
    }

    /**
     * For codes -3 and -1 the returned text is stored on the activity; every other code is
     * dropped.
     */
    @Override public final void onError(String badHtml, int errorCode) {
        // Only error codes -3 and -1 keep the returned text.
        switch (errorCode) {
            case -3:
            case -1:
                break;
            default:
                return;
        }
        activity.lastBadHtml = badHtml;
    }

}
