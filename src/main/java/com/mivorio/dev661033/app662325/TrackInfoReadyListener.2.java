/*
 * Fills the owner's track-info fields from a fetched TrackInfo, removes dialog 3 and shows dialog
 * 2. Title and description come from the item in every case, and a null TrackInfo blanks the
 * artist, album and year.
 */
package com.mivorio.dev661033.app662325;

final class TrackInfoReadyListener implements TrackInfoListener
{
    final Audio194643 owner;
    final AudioItem trackInfoItem;

    TrackInfoReadyListener(Audio194643 owner, AudioItem audioItem)
    {
        this.owner = owner;
        trackInfoItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.prepareTrackInfo();
        owner.trackInfoTitle = trackInfoItem.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
       // Shoutcast text is blanked whatever the TrackInfo holds.
       owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = trackInfoItem.description;
        owner.resetTrackInfoState();
        owner.showingTrackInfo = true;
       owner.clearTrackInfoState();
        owner.showDialog(2);
    }
}
