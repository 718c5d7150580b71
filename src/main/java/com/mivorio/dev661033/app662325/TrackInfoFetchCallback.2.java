/*
 * Receives the result of a Shoutcast info fetch for one item, passing it to
 * Audio194596.showTrackInfo, or on error codes -3 and -1 only, keeping the returned HTML in
 * lastBadHtml.
 */
package com.mivorio.dev661033.app662325;

final class TrackInfoFetchCallback implements ShoutcastInfoFetcher.ResultCallback {
	private final Audio194596 audio;
	private final AudioItem item;

	TrackInfoFetchCallback(Audio194596 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		Audio194596.showTrackInfo(audio, item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;

		default:
			break;
		}
	}
}
