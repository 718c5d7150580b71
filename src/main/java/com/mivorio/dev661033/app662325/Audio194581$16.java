/*
 * Handles the results of an HtmlFetchTask for one AudioItem: Shoutcast info goes to the owner's
 * showTrackInfo along with that item, and for result codes -3 or -1 the HTML text is kept in the
 * owner's lastBadHtml.
 */
package com.mivorio.dev661033.app662325;

final class Audio194581$16 implements HtmlFetchTask.ResultCallback {
    private final Audio194581 owner;
    private final AudioItem item;

    Audio194581$16(Audio194581 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onHtmlResult(String htmlContent, int resultCode) {
        if (resultCode == -3 || resultCode == -1) {
            owner.lastBadHtml = htmlContent;
        }
    }
}
