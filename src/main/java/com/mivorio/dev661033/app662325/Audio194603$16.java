package com.mivorio.dev661033.app662325;

/**
 * Receives the result of the track info lookup for an item.
 */
final class Audio194603$16 implements HtmlFetchTask.ResultCallback {
	final Audio194603 owner;
	
	Audio194603$16(Audio194603 host, AudioItem item) {
		this.owner = host;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		this.owner.showTrackInfo(this.item, shoutcastInfo);
	}
	
	private final AudioItem item;

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the HTML for later use; other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				this.owner.lastBadHtml = html;
				break;
		}
	}
}
