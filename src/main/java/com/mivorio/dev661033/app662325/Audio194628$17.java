/*
 * Fills Audio194628's track-info fields for one item from a TrackInfo lookup, then switches
 * dialogs. Dialog 3 is removed first, and dialog 2 is shown last, after showingTrackInfo is set.
 */
package com.mivorio.dev661033.app662325;

final class Audio194628$17 implements TrackInfoListener {

	final Audio194628 this$0;
	final AudioItem val$item;

	Audio194628$17(final Audio194628 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audio194628.access$4900(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year blank; title and
		// description always come from the item.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum  = "";
			this.this$0.trackInfoYear  = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio194628.access$4700(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio194628.access$5200(this.this$0);
		this.this$0.showDialog(2);
	}
}
