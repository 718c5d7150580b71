package com.mivorio.dev661033.app662325;

/**
 * Routes playlist lookup results for one audio item back to its Audio193044 screen.
 */
final class Audio193044ResultCallback implements Callbacks.ResultCallback {
	final Audio193044 owner;
	final AudioItem item;
	
	Audio193044ResultCallback(Audio193044 owner, AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}
	
	@Override
	public final void onResult(PlaylistResult result) {
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String bad_html, int error_code) {
		switch(error_code) {
		// Only error codes -3 and -1 keep the returned html; other codes are ignored.
		case -3:
		case -1:
			this.owner.lastBadHtml = bad_html;
			break;

		}
	}
}
