package com.mivorio.dev661033.app662325;

final class Audio194620$18
    implements Runnable
{

    final Audio194620 this$0;
    final AudioItem val$a;

    /**
     * Shows track info with title and description only, clearing the tag fields left from any
     * earlier item.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio194620.access$4900(this$0);
        Audio194620.access$5200(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio194620.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio194620$18(Audio194620 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }
}
