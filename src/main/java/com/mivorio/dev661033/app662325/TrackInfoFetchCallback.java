package com.mivorio.dev661033.app662325;

final class TrackInfoFetchCallback implements HtmlFetchTask.ResultCallback {
	private final Audio194561 owner;
	private final AudioItem item;

	TrackInfoFetchCallback(Audio194561 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	/**
	 * Only codes -3 and -1 keep the fetched document; other failures leave lastBadHtml unchanged.
	 */
	@Override
	public final void onFetchFailed(String document, int failCode) {
		if (failCode == -3 || failCode == -1) {
			owner.lastBadHtml = document;
		}
	}

}
