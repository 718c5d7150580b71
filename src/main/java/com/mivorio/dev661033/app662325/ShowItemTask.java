package com.mivorio.dev661033.app662325;

final class ShowItemTask implements Runnable {
	final Audio194622 activity;
	final AudioItem item;
	
	ShowItemTask(final Audio194622 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// The dialog is prepared before the fields are filled, unlike InfoLoadedCallback, which
		// fills them first.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// Only the title and description come from the item; the other fields stay empty.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.loadAds();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
