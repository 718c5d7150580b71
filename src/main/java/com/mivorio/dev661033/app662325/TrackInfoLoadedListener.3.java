/*
 * Fills the activity's track-info fields for one item once a lookup finishes, then shows dialog 2
 * in place of dialog 3.
 */
package com.mivorio.dev661033.app662325;

/**
 * Callback that is called when TrackInfo has been retrieved and is ready to be displayed
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio194604 activity;
	final AudioItem item;

	TrackInfoLoadedListener(Audio194604 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio194604.clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		// Artist, album and year come from the lookup result, or are set to empty strings when it
		// is null, so earlier values never carry over.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio194604.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		// Unlike ShowTrackInfoRunnable, the layout is refreshed after the views are filled.
		Audio194604.refreshTrackInfoLayout(activity);
		activity.showDialog(2);
	}
}
