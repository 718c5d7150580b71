/*
 * Forwards a lookup result for one item to the activity's track-info display; errors record the
 * URL in activity.errorUrl, but only for codes -3 and -1.
 */
package com.mivorio.dev661033.app662325;

/** Callback for the result of a metadata lookup. */
final class ShoutcastResultListener implements HtmlFetchTask.ResultCallback {
	final Audio194604 activity;
	final AudioItem item;

	ShoutcastResultListener(Audio194604 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo result) {
		Audio194604.showTrackInfo(activity, item, result);
	}

	@Override
	public final void onError(final String s, final int code) {
		if (code != -3 && code != -1) {
			return;
		}
		activity.errorUrl = s;
	}
}
