package com.mivorio.dev661033.app662325;

final class Audio194634$18 implements Runnable {
    final Audio194634 activity;
    final AudioItem item;

    Audio194634$18(Audio194634 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.prepareTrackInfoDialog();
        Audio194634 activity = this.activity;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
