/*
 * Receives the outcome of a playlist fetch for one audio item and passes the result to the
 * activity's track-info dialog.
 */
package com.mivorio.dev661033.app662325;

final class TrackInfoResultCallback implements PlaylistResultFetcher.ResultCallback {
	final Audio194613 activity;
	final AudioItem val$item;

	TrackInfoResultCallback(Audio194613 activity, AudioItem item) {
		this.activity = activity;
		val$item = item;
	}
	
	@Override
	public void onStatus(String url, int status) {
		// Only statuses -3 and -1 record the URL in the activity's lastHtml; every other status is
		// ignored.
		switch (status) {
		case -3:
		case -1:
			activity.lastHtml = url;
			break;

		}
	}

	@Override
	public final void onResult(PlaylistResult result) {
		Audio194613.showTrackInfoDialog(activity, val$item, result);
	}
}
