package com.mivorio.dev661033.app662325;

/**
 * Opens the track info dialog with only the item's title and description; the artist, album, year
 * and Shoutcast fields are blanked.
 */
final class ShowTrackInfoTask implements Runnable {
	final Audio194638 activity;
	final AudioItem item;

	ShowTrackInfoTask(Audio194638 activity_194638, AudioItem item) {
		activity = activity_194638;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.setARCJob();
		activity.findSimilarTracks();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoMessage();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
