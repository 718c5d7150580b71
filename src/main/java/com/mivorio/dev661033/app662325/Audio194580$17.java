/*
 * Listener that replaces the owner's track-info dialog 3 with dialog 2: it clears the old fields,
 * takes title and description from the item and artist, album and year from the received info, or
 * empty strings when it is null, refreshes the views, marks the info as showing, then prepares and
 * shows the dialog.
 */
package com.mivorio.dev661033.app662325;

final class Audio194580$17
    implements TrackInfoListener
{
    final AudioItem item;
    final Audio194580 owner;

    Audio194580$17(Audio194580 audio194580, AudioItem audioitem)
    {
        owner = audio194580;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
