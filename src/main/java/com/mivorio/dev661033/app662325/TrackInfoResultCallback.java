package com.mivorio.dev661033.app662325;

/** Callback for shoutcast track info results */
final class TrackInfoResultCallback implements ShoutcastInfoFetcher.ResultCallback {
	private final Audio194571 owner;
	private final AudioItem item;
	
	TrackInfoResultCallback(final Audio194571 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onSuccess(final ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(final String result, final int loader) {
		// the text is kept only for codes -3 and -1
		if (loader == -3 ||
			loader == -1) {
			owner.lastBadHtml = result;
		}
	}
}
