package com.mivorio.dev661033.app662325;

final class Audio194605$17
    implements TrackInfoListener
{

    Audio194605$17(Audio194605 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio194605.access$4900(owner);
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            // With no track info, empty strings are used rather than null, so values from an
            // earlier track are not left showing.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio194605.access$4700(owner);
        owner.showingTrackInfo = true;
        Audio194605.access$5200(owner);
        owner.showDialog(2);
    }

    final Audio194605 owner;
    final AudioItem item;
}
