/*
 * Passes a result to the owner's showTrackInfo together with the item; errors only record the
 * html.
 */
package com.mivorio.dev661033.app662325;

final class ShowTrackInfoCallback implements Callbacks.ResultCallback
{
    final Audio194643 owner;
    final AudioItem trackInfoItem;

    ShowTrackInfoCallback(Audio194643 owner, AudioItem audioItem)
    {
        this.owner = owner;
        trackInfoItem = audioItem;
    }

    @Override
    public final void onResult(PlaylistResult playlistResult)
    {
        owner.showTrackInfo(trackInfoItem, playlistResult);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Any other error code is ignored, and lastBadHtml stays unchanged.
        if (errorCode == -3 || errorCode == -1)
        {
            owner.lastBadHtml = html;
        }
    }
}
