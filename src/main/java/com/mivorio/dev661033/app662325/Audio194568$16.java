package com.mivorio.dev661033.app662325;

final class Audio194568$16 implements HtmlFetchTask.ResultCallback {

	final Audio194568 outer;
	final AudioItem item;

	Audio194568$16(Audio194568 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onFetchResult(String html, int result) {
		// Only the results -3 and -1 keep the fetched text
		if (result != -3 && result != -1) {
			return;
		}
		outer.lastBadHtml = html;
	}
}
