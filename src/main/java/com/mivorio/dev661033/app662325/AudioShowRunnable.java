package com.mivorio.dev661033.app662325;

/**
 * Shows the info dialog with only the item's title and description, without looking up any
 * metadata.
 */
final class AudioShowRunnable
implements
Runnable
{
	final Audio194637 audioPlayer;
	final AudioItem selectedItem;

	AudioShowRunnable (Audio194637 audioPlayer, AudioItem selectedItem) {
		this.audioPlayer = audioPlayer;
		this.selectedItem = selectedItem;
	}

	@Override
	public final void run () {
		audioPlayer.removeDialog(3);

		audioPlayer.clearTrackInfo();

		// The views are refreshed here, before the fields are filled, and are not refreshed again
		// afterwards.
		audioPlayer.updateTrackInfoViews();

		audioPlayer.trackInfoTitle = selectedItem.title;
		audioPlayer.trackInfoArtist = "";
		audioPlayer.trackInfoAlbum = "";
		audioPlayer.trackInfoYear = "";
		audioPlayer.trackInfoShoutcast = "";
		audioPlayer.trackInfoDescription = selectedItem.description;

		audioPlayer.setTrackInfoAdText();

		audioPlayer.showingTrackInfo = true;
		audioPlayer.showDialog(2);
	}
}
