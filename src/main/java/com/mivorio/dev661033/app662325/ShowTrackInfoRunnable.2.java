/*
 * Opens the track-info dialog from the item alone: dialog 3 is removed and old info and pictures
 * are cleared, only title and description are filled, artist, album, year and Shoutcast text are
 * blanked, and the last played item is saved before dialog 2 is shown.
 */
package com.mivorio.dev661033.app662325;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio194590 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio194590 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfoStrings();
		activity.clearTrackPictures();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.saveLastPlayedItem();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
