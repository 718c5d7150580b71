package com.mivorio.dev661033.app662325;

/**
 * Receives the result of a Shoutcast info fetch for one item and passes it to the activity's track
 * info dialog.
 */
final class ShoutcastCallback implements HtmlFetchTask.ResultCallback {
	final Audio194638 activity;
	final AudioItem item;

	ShoutcastCallback(Audio194638 activity_194638, AudioItem item) {
		activity = activity_194638;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		activity.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onError(String htmlBad, int rc) {
		// Only error codes -3 and -1 keep the returned HTML in the activity; other codes drop it.
		if(rc != -3 && rc != -1) {
			return;
		}
		activity.lastBadHtml = htmlBad;
	}
}
