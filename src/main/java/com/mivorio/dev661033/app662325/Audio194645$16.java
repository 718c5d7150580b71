package com.mivorio.dev661033.app662325;

/**
 * Keeps the last bad HTML only for error codes -3 and -1; other codes are ignored.
 */
final class Audio194645$16 implements HtmlFetchTask.ResultCallback {

	/* synthetic field */
	final Audio194645 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio194645$16(final Audio194645 audio194645, final AudioItem val$item) {
		this.this$0 = audio194645;
		this.val$item = val$item;
	}

	@Override
	public final void onError(final String lastBadHtml, final int n) {
		if (n == -3 || n == -1) {
			this.this$0.lastBadHtml = lastBadHtml;
		}
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
		// Fills the item's stream info from the Shoutcast data as it arrives.
		this$0.populateStreamInfo(val$item, shoutcastInfo);
	}
}
