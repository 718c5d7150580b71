/*
 * Receives the outcome of a ShoutcastInfoTask for one AudioItem: a result goes with that item to
 * Audio194626.access$3100, and an error message is kept in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev661033.app662325;

final class Audio194626$16 implements ShoutcastInfoTask.ResultCallback {
    final Audio194626 audio;
    final AudioItem item;

	Audio194626$16(final Audio194626 this$0, final AudioItem val$item) {
		this.audio = this$0;
		this.item = val$item;
	}

	@Override
	public final void onError(final String s, final int n) {
		if (n == -3 || n == -1) {
			this.audio.lastBadHtml = s;
		}
	}

	@Override
	public final void onResult(final ShoutcastInfo shoutcastInfo) {
		Audio194626.access$3100(this.audio, this.item, shoutcastInfo);
	}
}
