/*
 * Fills the activity's track-info fields from a lookup result and opens dialog 2 after removing
 * dialog 3; title and description always come from the item, and artist, album and year come from
 * the result.
 */
package com.mivorio.dev661033.app662325;

final class TrackInfoCallback implements TrackInfoListener
{
	final Audio194590 activity;
	final AudioItem item;

	TrackInfoCallback(Audio194590 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.clearTrackInfoStrings();
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.saveLastPlayedItem();
		activity.showingTrackInfo = true;
		// Pictures are cleared after the fields are set and just before the dialog is shown.
		activity.clearTrackPictures();
		activity.showDialog(2);
	}
}
