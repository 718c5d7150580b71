/*
 * Shows track info built only from the item's own title and description, and blanks the artist,
 * album, year and shoutcast fields. When run, it removes dialog 3, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.mivorio.dev661033.app662325;

final class ShowDefaultTrackInfoRunnable
    implements Runnable
{

    final Audio194643 owner;
    final AudioItem trackInfoItem;

    ShowDefaultTrackInfoRunnable(Audio194643 audio194643, AudioItem audioitem)
    {
        owner = audio194643;
        trackInfoItem = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.prepareTrackInfo();
        owner.clearTrackInfoState();
        owner.trackInfoTitle = trackInfoItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = trackInfoItem.description;
        owner.resetTrackInfoState();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
