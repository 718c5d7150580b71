package com.mivorio.dev661033.app662325;

final class Audio194629$18 implements Runnable {
    final Audio194629 activity;
    final AudioItem item;

    Audio194629$18(Audio194629 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no track info: the station title and description are shown with empty
        // track fields.
        activity.removeDialog(3);

        Audio194629.access$4900(activity);

        // Unlike $17, access$5200 runs here before the fields and infoLoaded are set.
        Audio194629.access$5200(activity);

        activity.stationTitle = item.title;
        activity.trackArtist = "";
        activity.trackTitle = "";
        activity.trackAlbum = "";
        activity.trackComment = "";
        activity.stationDescription = item.description;
        Audio194629.access$4700(activity);

        activity.infoLoaded = true;
        activity.showDialog(2);
    }
}
