package com.mivorio.dev661033.app662325;

/**
 * Passes Shoutcast lookup results back to the activity for the item they were requested for.
 */
final class TrackLoadCallback
implements ShoutcastInfoLoader.ResultCallback {
    final Audio194631 audio;
    final AudioItem item;

    TrackLoadCallback(Audio194631 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.audio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String error, int errorCode) {
        switch (errorCode) {
        // Only error codes -3 and -1 keep the error text as lastBadHtml; other codes are ignored.
        case -3: 
        case -1: {
            this.audio.lastBadHtml = error;
        }
    }
}
}
