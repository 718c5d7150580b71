package com.mivorio.dev661033.app662325;

final class TrackInfoCallback implements TrackInfoListener {
		final Audio194640 audio;
		final AudioItem item;
		TrackInfoCallback(Audio194640 activity, AudioItem track) {
			this.audio = activity;
			this.item = track;
		}
		@Override
		public final void onTrackInfo(TrackInfo metaInfo) {
			// 3: track info progress dialog, 2: track info dialog
			this.audio.removeDialog(3);
			this.audio.clearTrackInfo();
			this.audio.trackInfoTitle = this.item.title;
			if (metaInfo != null) {
				this.audio.trackInfoArtist = metaInfo.artist;
				this.audio.trackInfoAlbum = metaInfo.album;
				this.audio.trackInfoYear = metaInfo.year;
			} else {
				// Empty strings rather than null when no metadata came back, so the views show
				// blank fields.
				this.audio.trackInfoArtist = "";
				this.audio.trackInfoAlbum = "";
				this.audio.trackInfoYear = "";
			}
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			this.audio.refreshTrackInfoViews();
			// Set before updateTrackInfoState so the state update sees the dialog as showing.
			this.audio.showingTrackInfo = true;
			this.audio.updateTrackInfoState();
			this.audio.showDialog(2);
		}
	}
