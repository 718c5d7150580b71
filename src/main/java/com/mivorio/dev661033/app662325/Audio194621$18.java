/*
 * Shows the same track-info dialog as the listener path, but with only the item's title and
 * description and with the artist, album, year and Shoutcast fields empty.
 */
package com.mivorio.dev661033.app662325;

final class Audio194621$18 implements Runnable {
    final Audio194621 this$0;
    final AudioItem val$item;

    Audio194621$18(Audio194621 audio194621, AudioItem audioItem) {
        this$0 = audio194621;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio194621.access$4900(this$0);
        // Unlike the listener path, access$5200 runs here before the fields are filled rather than
        // after access$4700.
        Audio194621.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio194621.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
