package com.mivorio.dev661033.app662325;

/**
 * Fallback task that shows dialog 2 with only the item's title and description when no tag data is
 * available.
 */
final class AudioInfoUpdateTask implements Runnable {
    final Audio194635 activity;
    final AudioItem item;

    AudioInfoUpdateTask(Audio194635 audio194635, AudioItem audioitem)
    {
        activity = audio194635;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        // This is prepared before the fields are set, unlike AudioInfoCallback, which prepares the
        // dialog after setting them.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDisplay();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
