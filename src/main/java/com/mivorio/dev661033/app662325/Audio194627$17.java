/*
 * Once track info arrives, closes dialog 3, resets the activity's track-info fields, fills them
 * from the item and the info, refreshes the views and opens dialog 2.
 */
package com.mivorio.dev661033.app662325;

final  class Audio194627$17 implements TrackInfoListener {
    final  Audio194627 audio;
    final  AudioItem item;

     Audio194627$17( Audio194627 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
     public final void onTrackInfoReceived( TrackInfo info) {
        audio.removeDialog(3);
        Audio194627.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // A null info leaves artist, album and year blank instead of keeping earlier values.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio194627.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        // Here prepareTrackInfo runs after the views are updated; the Runnable in $18 calls it
        // before setting the fields.
        Audio194627.prepareTrackInfo(audio);
        audio.showDialog(2);
    }
}
