/*
 * Callback for a Shoutcast fetch on one audio item: a result goes with that item to the
 * Audio194608 object's handler, while an error never reaches it.
 */
package com.mivorio.dev661033.app662325;

final class Audio194608$16 implements ShoutcastFetcher.ResultCallback {
	final Audio194608 audio;
	final AudioItem item;
	
	Audio194608$16(Audio194608 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void onResult(final ShoutcastInfo info) {
		audio.handleShoutcastInfo(item, info);
	}

	@Override
	public final void onError(final String error, int code) {
		// Keep the text only for error codes -3 and -1
		if (code == -3 || code == -1) {
			audio.lastBadHtml = error;
		}
		return;
	}
}
