package com.mivorio.dev661033.app662325;

/**
 * Fills the track info fields from metadata, or with blanks when info is null, and then shows the
 * info dialog.
 */
final class AudioInfoCallback
implements
TrackInfoListener
{
	final Audio194637 audioPlayer;
	final AudioItem selectedItem;

	AudioInfoCallback (Audio194637 audio, AudioItem selectedItem) {
		this.audioPlayer = audio;
		this.selectedItem = selectedItem;
	}

	@Override
	public final void onTrackInfo (TrackInfo info) {
		// Dialog 3 is dismissed before dialog 2 is shown.
		audioPlayer.removeDialog(3);

		audioPlayer.clearTrackInfo();

		audioPlayer.trackInfoTitle = selectedItem.title;
		if (info != null) {
			audioPlayer.trackInfoArtist = info.artist;
			audioPlayer.trackInfoAlbum = info.album;
			audioPlayer.trackInfoYear = info.year;
		}
		else {
			// Empty strings are used rather than null so the views can display them directly.
			audioPlayer.trackInfoArtist = "";
			audioPlayer.trackInfoAlbum = "";
			audioPlayer.trackInfoYear = "";
		}
		audioPlayer.trackInfoShoutcast = "";
		audioPlayer.trackInfoDescription = selectedItem.description;

		audioPlayer.setTrackInfoAdText();

		audioPlayer.showingTrackInfo = true;
		audioPlayer.updateTrackInfoViews();
		audioPlayer.showDialog(2);
	}
}
