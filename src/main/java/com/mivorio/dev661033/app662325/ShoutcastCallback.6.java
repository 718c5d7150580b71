package com.mivorio.dev661033.app662325;

final class ShoutcastCallback implements ShoutcastInfoFetcher.ResultCallback {
	final Audio194646 activity;
	final AudioItem item;

	ShoutcastCallback(Audio194646 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	/**
	 * Only errors -3 and -1 keep the HTML, for later use by the activity; others are ignored.
	 */
	@Override
	public final void onError(String html, int error) {
		switch (error) {
		case -3 :
		case -1 :
			activity.lastBadHtml = html;
			break;
		}
	}
}
