/*
 * Forwards a playlist lookup's outcome to the track-info activity. A result goes to
 * Audio194598.showTrackInfo. An error only stores the returned HTML on the activity, and only for
 * status -3 or -1.
 */
package com.mivorio.dev661033.app662325;

final class ShowTrackInfoCallback implements PlaylistResolver.ResultCallback {

	final Audio194598 activity;
	final AudioItem item;
	
	ShowTrackInfoCallback(Audio194598 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final PlaylistResult result) {
		Audio194598.showTrackInfo(activity, item, result);
	}

	@Override
	public final void onError(String html, int status) {
		if (status == -3 || status == -1) {
			activity.lastHtml = html;
		}
	}
	
}
