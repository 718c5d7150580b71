package com.mivorio.dev661033.app662325;

/**
 * Fills the track info fields from the loaded tags and shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {

    final Audio194565 activity;
    final AudioItem item;

    TrackInfoCallback(Audio194565 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override public final void onInfoLoaded(final TrackInfo info) {
        // Dismisses dialog 3 before dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year fields.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

}
