/*
 * Fills the activity's track-info fields once track info arrives and shows dialog 2. The title and
 * description come from the captured item; artist, album and year come from the TrackInfo, or are
 * left blank when it is null. Here prepareTrackInfo runs after the fields are set and refreshed,
 * not before as in ShowTrackInfoRunnable.
 */
package com.mivorio.dev661033.app662325;

final class TrackInfoLoadListener implements TrackInfoListener {
    TrackInfoLoadListener(Audio194624 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfo();
        outer.showDialog(2);
    }

    final Audio194624 outer;
    final AudioItem item;
}
