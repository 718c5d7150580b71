/*
 * Shows dialog 2 for an item using only its own title and description, with artist, album, year
 * and Shoutcast fields blank. Unlike the TrackInfoListener path, access$5200 runs before the
 * fields are set.
 */
package com.mivorio.dev661033.app662325;

final class Audio194626$18 implements Runnable {

    final Audio194626 audio;
    final AudioItem item;

    Audio194626$18(final Audio194626 this$0, final AudioItem val$item) {
        this.audio = this$0;
        this.item = val$item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio194626.access$4900(this.audio);
        Audio194626.access$5200(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio194626.access$4700(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
