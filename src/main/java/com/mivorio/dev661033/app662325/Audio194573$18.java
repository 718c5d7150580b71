/*
 * Runnable that opens the track-info dialog using only the item's title and description, with
 * artist, album, year and shoutcast left empty.
 */
package com.mivorio.dev661033.app662325;

final class TrackInfoFallback implements Runnable {
    final Audio194573 activity;
    final AudioItem item;

    TrackInfoFallback(Audio194573 audio194573, AudioItem audioItem) {
        this.activity = audio194573;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Unlike the TrackInfo listener, this path calls updateTrackInfoViews before the fields
        // are set and does not call it again afterwards.
        this.activity.updateTrackInfoViews();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.prepareTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
