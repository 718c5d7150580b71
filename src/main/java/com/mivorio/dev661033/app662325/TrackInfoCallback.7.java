package com.mivorio.dev661033.app662325;

/**
 * On track info, closes dialog 3 and opens dialog 2 filled with the item's title and description
 * and the artist, album and year that were found.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio194638 activity;
	final AudioItem item;

	TrackInfoCallback(Audio194638 activity_194638, AudioItem item) {
		activity = activity_194638;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.setARCJob();
		activity.trackInfoTitle = item.title;
		// With no info, the fields are blanked so values from an earlier track are not shown.
		if(info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoMessage();
		activity.showingTrackInfo = true;
		activity.findSimilarTracks();
		activity.showDialog(2);
	}
}
