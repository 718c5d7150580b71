package com.mivorio.dev661033.app662325;

/**
 * Shows the track info dialog with only the item's own title and description, and clears all tag
 * fields.
 */
final class TrackInfoRunnable implements Runnable {

    final Audio194565 activity;
    final AudioItem item;

    TrackInfoRunnable(Audio194565 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoDialog();
        // The dialog is prepared before the fields are set here; updateTrackInfoViews then pushes
        // the new values into it.
        activity.prepareTrackInfoDialog();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
