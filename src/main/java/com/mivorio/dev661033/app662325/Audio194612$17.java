/*
 * Fills the owner's track-info fields from a TrackInfo lookup for one item. It removes dialog 3,
 * clears and refills the fields, refreshes the views and dialog, and then shows dialog 2.
 */
package com.mivorio.dev661033.app662325;

final class Audio194612$17
implements TrackInfoListener
{

	final Audio194612 audio;

	final AudioItem item;

	Audio194612$17(Audio194612 owner, AudioItem audioItem)
	{
		audio = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty; the shoutcast field is blank in both
		// cases.
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoDialog();
		audio.showDialog(2);
	}
}
