package com.mivorio.dev661033.app662325;

final class Audio194585$17 implements TrackInfoListener {
    final Audio194585 activity;
    final AudioItem item;

    Audio194585$17(Audio194585 audio194585, AudioItem audioItem) {
        this.activity = audio194585;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        // Dialog 3 is removed and then dialog 2 is shown, replacing the first with the second.
        this.activity.removeDialog(3);
        this.activity.closeTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            // Empty strings rather than null are stored when no track info arrives, so the dialog
            // fields are never null.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The timeout starts before showingTrackInfo is set and the dialog is shown.
        this.activity.startTrackInfoTimeout();
        this.activity.showingTrackInfo = true;
        this.activity.rebindReceivers();
        this.activity.showDialog(2);
    }
}
