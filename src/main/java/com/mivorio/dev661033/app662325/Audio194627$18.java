/*
 * Runnable that opens dialog 2 with only the item's title and description, after closing dialog 3
 * and blanking the artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev661033.app662325;

final  class Audio194627$18 implements Runnable {
    final  Audio194627 audio;
    final  AudioItem item;

     Audio194627$18( Audio194627 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
     public final void run() {
        audio.removeDialog(3);
        Audio194627.clearTrackInfo(audio);
        Audio194627.prepareTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio194627.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
