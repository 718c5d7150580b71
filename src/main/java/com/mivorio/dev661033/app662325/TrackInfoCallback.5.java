package com.mivorio.dev661033.app662325;

import com.mivorio.dev661033.app662325.ShoutcastGrabber.ResultCallback;

/**
 * Passes Shoutcast lookup results to the owner's track info dialog.
 */
final class TrackInfoCallback implements ResultCallback {
	final Audio194630 owner;
	final AudioItem item;
	
	TrackInfoCallback(final Audio194630 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(final ShoutcastInfo info) {
		owner.showTrackInfoDialog(item, info);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Only error codes -3 and -1 keep the returned text; other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			// Keep the returned text for these error codes.
			owner.lastBad7Html = html;
		}
	}
}
