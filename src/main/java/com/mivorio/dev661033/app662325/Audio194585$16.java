package com.mivorio.dev661033.app662325;

final class Audio194585$16 implements ShoutcastInfoFetcher.ResultCallback {
    final Audio194585 activity;
    final AudioItem item;

    Audio194585$16(Audio194585 audio194585, AudioItem audioItem) {
        this.activity = audio194585;
        this.item = audioItem;
    }

    @Override
    public final void onError(String error, int code) {
        // Only codes -1 and -3 record the error text; any other code is ignored.
        switch (code) {
            case -1:
            case -3:
                // Here the error argument holds HTML text rather than a message.
                this.activity.lastBadHtml = error;
        }
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }
}
