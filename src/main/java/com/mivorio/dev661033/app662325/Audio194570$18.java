/*
 * Shows track info for one item using only its title and description, with artist, album, year and
 * Shoutcast fields blanked, after removing dialog 3 and before showing dialog 2.
 */
package com.mivorio.dev661033.app662325;

final class Audio194570$18
	implements Runnable
{
	Audio194570$18(Audio194570 pActivity, AudioItem item)
	{
		activity = pActivity;
		val$item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio194570.access$4900(activity);
		Audio194570.access$5200(activity);
	    activity.trackInfoTitle = val$item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
    	activity.trackInfoDescription = val$item.description;
		Audio194570.access$4700(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final /* synthetic */ Audio194570 activity;
	final /* synthetic */ AudioItem val$item;
};
