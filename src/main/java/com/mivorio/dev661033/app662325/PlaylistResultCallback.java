package com.mivorio.dev661033.app662325;

final class PlaylistResultCallback implements Callbacks.ResultCallback {
		final Audio194640 audio;
		final AudioItem item;

		PlaylistResultCallback(Audio194640 activity, AudioItem track) {
			this.audio = activity;
			this.item = track;
		}

		@Override
		public final void onResult(PlaylistResult result) {
			this.audio.showTrackInfo(this.item, result);
		}

		@Override
		public final void onError(String html, int status) {
			// Only statuses -3 and -1 keep the HTML; any other error status is ignored.
			switch (status) {
				case -3:
				case -1:
					this.audio.lastBadHtml = html;
					break;
			}
		}
	}
