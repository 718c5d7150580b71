/*
 * When track info for one item arrives, removes dialog 3, fills the activity's track info fields
 * and then shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev661033.app662325;

final class Audio194570$17 implements TrackInfoListener
{
	Audio194570$17(Audio194570 pActivity, AudioItem item)
	{
		activity = pActivity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Audio194570.access$4900(activity);
		activity.trackInfoTitle = val$item.title;
		// A null result leaves artist, album and year as empty strings, while the title and
		// description always come from the item.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		Audio194570.access$4700(activity);
		activity.showingTrackInfo = true;
		Audio194570.access$5200(activity);
		activity.showDialog(2);
	}

	final /* synthetic */ Audio194570 activity;
	final /* synthetic */ AudioItem val$item;
};
