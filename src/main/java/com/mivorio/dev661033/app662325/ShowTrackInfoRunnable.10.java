package com.mivorio.dev661033.app662325;

/**
 * Shows the info dialog with only the item's own title and description, clearing the other fields
 * left from an earlier item.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio194646 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio194646 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.finishTrackInfoLoading();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		// Set before showDialog so dialog preparation sees that track info is showing.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
