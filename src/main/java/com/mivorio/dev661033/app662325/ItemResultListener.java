package com.mivorio.dev661033.app662325;

final class ItemResultListener implements ResultCallback {
	final Audio194622 activity;
	final AudioItem item;

	ItemResultListener(final Audio194622 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onItemResult(PlaylistResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onItemError(String html, int error) {
		switch (error) {
		// Only errors -3 and -1 keep the returned HTML on the activity; every other code is
		// ignored.
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		case -2:
		case 0:
		default:
			break;
		}
	}
}
