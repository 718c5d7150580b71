package com.mivorio.dev661033.app662325;

/**
 * Shows the track info dialog once lookup ends; a null trackInfo clears artist, album and year so
 * no values from an earlier item remain.
 */
final class Audio194645$17 implements TrackInfoListener {

	/* synthetic field */
	final Audio194645 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio194645$17(final Audio194645 audio194645, final AudioItem val$item) {
		this.this$0 = audio194645;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.hidePlayerDialog();
		this$0.title = val$item.title;
		if (trackInfo != null) {
			this$0.artist = trackInfo.artist;
			this$0.album = trackInfo.album;
			this$0.year = trackInfo.year;
		} else {
			this$0.artist = "";
			this$0.album = "";
			this$0.year = "";
		}
		this$0.shoutcast = "";
		this$0.description = val$item.description;
		// Fields are assigned first so updateTrackInfo and the dialog show this item's values.
		this$0.updateTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.tintPlayerViews();
		this$0.showDialog(2);
	}
}
