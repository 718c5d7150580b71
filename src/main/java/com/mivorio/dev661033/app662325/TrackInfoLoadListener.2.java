/*
 * A callback that fills the activity's track-info fields and shows the track-info dialog once a
 * lookup finishes. Title and description always come from the queued item, while artist, album and
 * year come from the lookup. All three are blank when the lookup returned nothing.
 */
package com.mivorio.dev661033.app662325;

final class TrackInfoLoadListener implements TrackInfoListener {
	final Audio194613 activity;
	final AudioItem val$item;

	TrackInfoLoadListener(Audio194613 activity2, AudioItem item) {
		activity = activity2;
		val$item = item;
	}
	
	
	@Override
	public void onTrackInfoLoaded(TrackInfo artistTitle) {
		// Clearing comes before assignment, so values from an earlier track never carry over into
		// fields this lookup leaves unset.
		activity.removeDialog(3);
		Audio194613.clearTrackInfo(activity);
		activity.trackInfoTitle = val$item.title;
		if (artistTitle != null) {
			activity.trackInfoArtist = artistTitle.artist;
			activity.trackInfoAlbum = artistTitle.album;
			activity.trackInfoYear = artistTitle.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		Audio194613.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio194613.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}

}
