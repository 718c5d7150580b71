package com.mivorio.dev661033.app662325;

final class Audio194568$17 implements TrackInfoListener {

	final Audio194568 outer;
	final AudioItem item;

	Audio194568$17(Audio194568 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog 3 is removed before the info dialog 2 is shown.
		outer.removeDialog(3);
		outer.clearTrackInfo();

        outer.trackInfoTitle = item.title;
        // With no track info the fields are set to empty strings rather than left null, so the
        // views show blanks.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        // The dialog is prepared after the fields are set and views refreshed, so it opens with
        // the new values.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
	}
}
