/*
 * When a track-info lookup finishes, fills the activity's fields: title and description come from
 * the item, and artist, album and year come from the TrackInfo, or are blank when it is null. It
 * then refreshes the view after setting them, unlike ShowTrackInfoTask, and shows dialog 2.
 */
package com.mivorio.dev661033.app662325;

final class TrackInfoReadyListener implements TrackInfoListener {
	
	final Audio194598 activity;
	final AudioItem item;
	
	TrackInfoReadyListener(Audio194598 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio194598.clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio194598.updateTrackInfoState(activity);
		activity.showingTrackInfo = true;
		Audio194598.refreshTrackInfoView(activity);
		activity.showDialog(2);

	}
	
}
