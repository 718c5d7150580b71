package com.mivorio.dev661033.app662325;

/**
 * Shows dialog 2 with only the item's own title and description, with artist, album, year and
 * Shoutcast left blank.
 */
final class ShowTrackInfoRunnable
implements Runnable {
    final Audio194631 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio194631 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // Unlike TrackInfoCallback, the dialog is refreshed before the fields are filled in.
        this.audio.updateTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoText();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
