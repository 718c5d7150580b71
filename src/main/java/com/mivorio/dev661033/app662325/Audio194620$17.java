package com.mivorio.dev661033.app662325;

final class Audio194620$17
    implements TrackInfoListener
{

    final Audio194620 this$0;
    final AudioItem val$a;

    /**
     * Fills the track info fields from the fetched tags, or empties them when trackinfo is null,
     * then shows dialog 2 in place of dialog 3.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio194620.access$4900(this$0);
        this$0.trackInfoTitle = val$a.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio194620.access$4700(this$0);
        // Set before showDialog so the dialog can read the fields filled in above.
        this$0.showingTrackInfo = true;
        Audio194620.access$5200(this$0);
        this$0.showDialog(2);
    }

    Audio194620$17(Audio194620 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }
}
