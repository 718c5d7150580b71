/*
 * Fills the activity's track-info fields from the item alone, setting title and description and
 * blanking artist, album, year and shoutcast. It then marks the info as showing and shows dialog
 * 2, after removing dialog 3.
 */
package com.mivorio.dev661033.app662325;

final class ShowTrackInfoTask implements Runnable {

	final Audio194598 activity;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio194598 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio194598.clearTrackInfo(activity);
		Audio194598.refreshTrackInfoView(activity);

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio194598.updateTrackInfoState(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);			
	}
	
}
