package com.mivorio.dev661033.app662325;

/**
 * Fills the track info fields from loaded metadata, or blanks them when none came back, then shows
 * dialog 2.
 */
final class TrackInfoCallback
implements TrackInfoListener {
    final Audio194631 audio;
    final AudioItem item;

    TrackInfoCallback(Audio194631 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is dismissed first, so it is not left open behind the info dialog.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoText();
        this.audio.showingTrackInfo = true;
        this.audio.updateTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
