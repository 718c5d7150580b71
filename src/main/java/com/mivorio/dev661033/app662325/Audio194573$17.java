/*
 * Fills the activity's track-info fields for one item from a TrackInfo result, then opens dialog 2
 * after removing dialog 3.
 */
package com.mivorio.dev661033.app662325;

final class TrackInfoLoadCallback implements TrackInfoListener {
    final Audio194573 activity;
    final AudioItem item;

    TrackInfoLoadCallback(Audio194573 audio194573, AudioItem audioItem) {
        this.activity = audio194573;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog: artist, album and year become empty strings,
        // and the title and description still come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always empty on this path, even when TrackInfo is present.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.prepareTrackInfoDialog();
        this.activity.showingTrackInfo = true;
        this.activity.updateTrackInfoViews();
        this.activity.showDialog(2);
    }
}
