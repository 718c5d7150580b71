/*
 * Shows the info dialog for one AudioItem once track info arrives. It removes dialog 3 and takes
 * title and description from the item. It takes artist, album and year from the TrackInfo, or
 * empty strings when that is null, and clears shoutcast. It then marks showingTrackInfo and shows
 * dialog 2.
 */
package com.mivorio.dev661033.app662325;

final class Audio194616$17
    implements TrackInfoListener
{
    final Audio194616 owner;
    final AudioItem item;

    Audio194616$17(Audio194616 audio194616, AudioItem audioitem)
    {
        owner = audio194616;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio194616.access$4900(owner);
        owner.infoTitle = item.title;
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio194616.access$4700(owner);
        owner.showingTrackInfo = true;
        // Called after the info fields and showingTrackInfo are set, unlike in Audio194616$18,
        // where it runs before them.
        Audio194616.access$5200(owner);
        owner.showDialog(2);
    }
}
