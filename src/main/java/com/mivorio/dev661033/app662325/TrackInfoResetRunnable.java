/*
 * A task that shows the track-info dialog with only the item's title and description, blanking
 * artist, album, year and the shoutcast field.
 */
package com.mivorio.dev661033.app662325;

final class TrackInfoResetRunnable implements Runnable {
	final Audio194613 activity;
	final AudioItem val$item;

	TrackInfoResetRunnable(Audio194613 activity, AudioItem item) {
		this.activity = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio194613.clearTrackInfo(activity);
		// Here the dialog is prepared before the fields are set, and refreshTrackInfoViews
		// afterwards pushes the new values into the views.
		Audio194613.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = val$item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		Audio194613.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
