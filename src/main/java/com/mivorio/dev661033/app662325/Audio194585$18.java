package com.mivorio.dev661033.app662325;

final class Audio194585$18 implements Runnable {
    final Audio194585 activity;
    final AudioItem item;

    Audio194585$18(Audio194585 audio194585, AudioItem audioItem) {
        this.activity = audio194585;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same steps as the track-info callback with no info, except receivers are rebound earlier
        // and all detail fields are cleared.
        this.activity.removeDialog(3);
        this.activity.closeTrackInfo();
        this.activity.rebindReceivers();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.startTrackInfoTimeout();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
