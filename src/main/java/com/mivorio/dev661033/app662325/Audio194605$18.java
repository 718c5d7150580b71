package com.mivorio.dev661033.app662325;

final class Audio194605$18
    implements Runnable
{

    Audio194605$18(Audio194605 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio194605.access$4900(owner);
        Audio194605.access$5200(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio194605.access$4700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio194605 owner;
    final AudioItem item;
}
