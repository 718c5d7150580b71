package com.mivorio.dev661033.app662325;

/**
 * Sends shoutcast info to the activity and keeps the error HTML for some error codes.
 */
final class AudioLoadCallback implements HtmlFetchTask.ResultCallback {
    final Audio194635 activity;
    final AudioItem item;
    
    AudioLoadCallback(Audio194635 audio194635, AudioItem audioitem)
    {
        activity = audio194635;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo)
    {
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the error text. Every other error code is ignored here.
        if(i == -3 || i == -1)
        {
            activity.lastErrorHtml = s;
        }
    }
}
