/*
 * Runnable that shows dialog 2 with only the item's title and description, leaving artist, album,
 * year and Shoutcast text empty; unlike the listener version, prepareTrackInfoDialog runs before
 * these fields are filled in.
 */
package com.mivorio.dev661033.app662325;

final class Audio194580$18
    implements Runnable
{
    final AudioItem item;
    final Audio194580 owner;

    Audio194580$18(Audio194580 audio194580, AudioItem audioitem)
    {
        owner = audio194580;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
