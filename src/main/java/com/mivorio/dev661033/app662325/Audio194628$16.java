/*
 * Listener for a Shoutcast info lookup on one item: results go to Audio194628, and some errors
 * keep the returned HTML.
 */
package com.mivorio.dev661033.app662325;

final class Audio194628$16 implements ShoutcastInfoRetriever.ShoutcastInfoListener {

	final Audio194628 this$0;
	final AudioItem val$item;

	Audio194628$16(final Audio194628 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onResult(final ShoutcastInfo info) {
		Audio194628.access$3100(this.this$0, this.val$item, info);
	}

	@Override
	public final void onError(final String lastBadHtml, final int n) {
		// Only codes -3 and -1 store the HTML; other codes leave lastBadHtml unchanged.
		if (n == -3 || n == -1) {
			this.this$0.lastBadHtml = lastBadHtml;
		}
	}
}
