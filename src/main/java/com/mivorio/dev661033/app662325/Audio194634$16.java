package com.mivorio.dev661033.app662325;

final class Audio194634$16 implements HtmlFetchTask.ResultCallback {
    final Audio194634 activity;
    final AudioItem item;

    Audio194634$16(Audio194634 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        Audio194634.showTrackInfo(this.activity, this.item, info);
    }

    @Override
    public final void onError(String html, int error_code) {
        // Only error codes -1 and -3 keep the HTML that came back. Other errors are ignored.
        if (error_code == -1 || error_code == -3)
            this.activity.lastBadHtml = html;
    }
}
