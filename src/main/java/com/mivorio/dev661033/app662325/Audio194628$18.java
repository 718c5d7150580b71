/*
 * Shows the track-info dialog for one item without looked-up details: artist, album, year and
 * Shoutcast fields are cleared, and title and description come from the item.
 */
package com.mivorio.dev661033.app662325;

final class Audio194628$18 implements Runnable {

	final Audio194628 this$0;
	final AudioItem val$item;

	Audio194628$18(final Audio194628 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio194628.access$4900(this.this$0);
		// Unlike the TrackInfo callback, access$5200 runs here before the fields are set, not
		// after.
		Audio194628.access$5200(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum  = "";
		this.this$0.trackInfoYear  = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio194628.access$4700(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
