/*
 * Callback for an HtmlFetchTask bound to one AudioItem: a result is shown as that item's track
 * info, error codes -3 and -1 store the HTML in lastBadHtml, and other errors are ignored.
 */
package com.mivorio.dev661033.app662325;

 final class Audio194627$16 implements HtmlFetchTask.ResultCallback {
    final  Audio194627 audio;
    final  AudioItem item;

     Audio194627$16( Audio194627 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
     public final void onResult( ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
     public final void onError( String html, int errorNumber) {
        if (errorNumber != -3 && errorNumber != -1) {
            return;
        }
        audio.lastBadHtml = html;
    }
}
