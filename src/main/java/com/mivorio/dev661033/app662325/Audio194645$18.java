package com.mivorio.dev661033.app662325;

/**
 * Fallback with no track data: shows the item's title and description with the other fields blank.
 */
final class Audio194645$18 implements Runnable {

	/* synthetic field */
	final Audio194645 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio194645$18(final Audio194645 audio194645, final AudioItem val$item) {
		this.this$0 = audio194645;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.hidePlayerDialog();
		this$0.tintPlayerViews();
		this$0.title = val$item.title;
		this$0.artist = "";
		this$0.album = "";
		this$0.year = "";
		this$0.shoutcast = "";
		this$0.description = val$item.description;
		this$0.updateTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
