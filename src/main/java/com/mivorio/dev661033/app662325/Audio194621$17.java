/*
 * Fills the Audio194621 track-info fields for one AudioItem when track info arrives, then shows
 * dialog 2 after removing dialog 3.
 */
package com.mivorio.dev661033.app662325;

final class Audio194621$17 implements TrackInfoListener {
    final Audio194621 this$0;
    final AudioItem val$item;

    Audio194621$17(Audio194621 audio194621, AudioItem audioItem) {
        this$0 = audio194621;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio194621.access$4900(this$0);
        this$0.trackInfoTitle = val$item.title;
        // With null info, artist, album and year become empty strings. The title and description
        // always come from the item, and the Shoutcast field is always cleared.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio194621.access$4700(this$0);
        this$0.showingTrackInfo = true;
        Audio194621.access$5200(this$0);
        this$0.showDialog(2);
    }
}
