package com.mivorio.dev661033.app662325;

final class AudioInfoCallback implements TrackInfoListener {
    final Audio194635 activity;
    final AudioItem item;

    AudioInfoCallback(Audio194635 audio194635, AudioItem audioitem)
    {
        activity = audio194635;
        item = audioitem;
    }

    /**
     * Fills the track info fields from the tag data and shows dialog 2. Dialog 3 is removed first,
     * before the new one is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        // With no tag data, the fields are set to empty strings rather than null, so the display
        // code never sees null.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoDisplay();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
