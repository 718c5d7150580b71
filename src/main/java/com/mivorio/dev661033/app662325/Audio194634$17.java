package com.mivorio.dev661033.app662325;

final class Audio194634$17 implements TrackInfoListener {
    final Audio194634 activity;
    final AudioItem item;

    Audio194634$17(Audio194634 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is taken down before dialog 2 opens with the new details.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        Audio194634 activity = this.activity;
        activity.trackTitle = item.title;
        // A null trackInfo still shows the dialog, with the title and description only and the
        // other fields empty.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // The Shoutcast field is always cleared here, since this path only has tag data.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
