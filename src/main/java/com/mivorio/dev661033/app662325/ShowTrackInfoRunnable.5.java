/*
 * Shows track info for one item from its title and description alone. It dismisses dialog 3,
 * clears and re-lays out the info, blanks artist, album, year and trackInfoShoutcast, then updates
 * the views and shows dialog 2.
 */
package com.mivorio.dev661033.app662325;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio194604 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio194604 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio194604.clearTrackInfo(activity);
		Audio194604.refreshTrackInfoLayout(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio194604.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
