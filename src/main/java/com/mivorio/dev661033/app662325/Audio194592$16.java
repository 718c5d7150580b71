package com.mivorio.dev661033.app662325;

/**
 * Callback for an HTML fetch of stream info; a successful result opens the track info dialog.
 */
final class Audio194592$16 implements HtmlFetchTask.ResultCallback {
	final AudioItem item;
	final Audio194592 audio;
	@Override
	public final void onError(String html, int streamFormat) {
		switch (streamFormat) {
			// Only these two stream formats keep the returned HTML; any other error is ignored.
			case -3:
			case -1:
				audio.lastHtml = html;
				return;
		}
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		audio.showHtmlTrackInfoDialog(item, result);
	}

	Audio194592$16(Audio194592 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
