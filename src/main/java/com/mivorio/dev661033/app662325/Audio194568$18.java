package com.mivorio.dev661033.app662325;

final class Audio194568$18 implements Runnable {

	final Audio194568 outer;
	final AudioItem item;

	Audio194568$18(Audio194568 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the track info dialog with only the title and description when no further details
		// are available.
		outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
