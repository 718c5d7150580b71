/*
 * Shows dialog 2 for one item with only its title and description filled in, after removing dialog
 * 3 and clearing the other track fields.
 */
package com.mivorio.dev661033.app662325;

final class Audio194612$18
implements Runnable
{

	final Audio194612 audio;

	final AudioItem item;

	Audio194612$18(Audio194612 owner, AudioItem audioItem)
	{
		audio = owner;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Runs before the fields are refilled, so the dialog refresh sees the cleared values.
		audio.updateTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
