/*
 * Shows a track's info dialog from the item's own title and description alone: it dismisses the
 * progress dialog, stops updates, blanks the other fields, refreshes the display and opens the
 * dialog.
 */
package com.mivorio.dev661033.app662325;

final class ShowTrackInfoRunnable implements Runnable {
	/**
	 * These IDs must match the ones Audio194596 uses for the same dialogs.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private final Audio194596 audio;
	private final AudioItem item;

	ShowTrackInfoRunnable(Audio194596 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(DIALOG_GETTING_TRACK_INFO);

		Audio194596.resetTrackInfo(audio);

		Audio194596.stopTrackInfoUpdates(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio194596.updateTrackInfoDisplay(audio);

		audio.showingTrackInfo = true;

		audio.showDialog(DIALOG_TRACK_INFO);
	}
}
