package com.mivorio.dev661033.app662325;

// Handle shoutcast track info
final class Audio194629$17 implements TrackInfoListener {
    final Audio194629 activity;
    final AudioItem item;

    Audio194629$17(Audio194629 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 opens.
        activity.removeDialog(3);

        Audio194629.access$4900(activity);

        activity.stationTitle = item.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackTitle = trackInfo.title;
            activity.trackAlbum = trackInfo.album;
        } else {
            // A null trackInfo clears the track fields so values from the previous station do not
            // remain.
            activity.trackArtist = "";
            activity.trackTitle = "";
            activity.trackAlbum = "";
        }
        activity.trackComment = "";
        activity.stationDescription = item.description;
        Audio194629.access$4700(activity);

        // infoLoaded is set before access$5200 runs and before dialog 2 is shown.
        activity.infoLoaded = true;
        Audio194629.access$5200(activity);

        activity.showDialog(2);
    }
}
