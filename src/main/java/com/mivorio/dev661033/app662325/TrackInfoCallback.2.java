/*
 * Track info listener for one item: when info arrives it closes dialog 3, stops listening, fills
 * the owner's track info fields, logs them and opens dialog 2.
 */
package com.mivorio.dev661033.app662325;

final class TrackInfoCallback implements TrackInfoListener {

    final AudioItem item;
    final Audio194577 owner;

    TrackInfoCallback(Audio194577 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.unregisterTrackInfoListener();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank; the
        // shoutcast field is cleared in every case, and the title and description come from the
        // item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.writeLog();
        owner.showingTrackInfo = true;
        owner.clearJustShoutcast();
        owner.showDialog(2);
    }

}
