package com.mivorio.dev661033.app662325;

final class TrackInfoRunnable implements Runnable {
		final Audio194640 audio;
		final AudioItem item;
		TrackInfoRunnable(Audio194640 activity, AudioItem track) {
			this.audio = activity;
			this.item = track;
		}
		@Override
		public final void run() {
			// 3: track info progress dialog, 2: track info dialog
			this.audio.removeDialog(3);
			this.audio.clearTrackInfo();
			this.audio.updateTrackInfoState();
			this.audio.trackInfoTitle = this.item.title;
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			this.audio.refreshTrackInfoViews();
			this.audio.showingTrackInfo = true;
			this.audio.showDialog(2);
		}
	}
