/*
 * Receives the outcome of an HtmlFetchTask for one AudioItem: error types -3 and -1 store the
 * message in the activity's streamError, other types are ignored, and results go to
 * Audio194615.access$3100 with the item.
 */
package com.mivorio.dev661033.app662325;

final class Audio194615$16 implements HtmlFetchTask.ResultCallback {
	final /* synthetic */ Audio194615 audio;
	final /* synthetic */ AudioItem item;

	Audio194615$16 (Audio194615 aa, AudioItem ai) {
		this.audio = aa;
		this.item = ai;		
	}
	
	@Override
	public final void onError (String errorMsg, int errorType) {
		switch (errorType) {
		case -3:
		case -1:
			this.audio.streamError = errorMsg;
			break;
		}
	}

	@Override
	public final void onResult (final ShoutcastInfo shoutcastInfo) {
		Audio194615.access$3100 (this.audio, item, shoutcastInfo);
	}

}
