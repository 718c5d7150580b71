package com.mivorio.dev661033.app662325;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Audio194646 activity;
	final AudioItem item;

	TrackInfoDialogListener(Audio194646 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.finishTrackInfoLoading();
		activity.trackInfoTitle = item.title;
		// A null info gives empty artist, album and year rather than old values.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Cleared so a value left from an earlier item is not shown.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
