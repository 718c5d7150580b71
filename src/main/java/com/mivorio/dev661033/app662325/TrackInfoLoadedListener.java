/*
 * Fills the track info from a loaded TrackInfo, with empty artist, album and year when it is null,
 * then refreshes the display, stops updates and opens the info dialog after dismissing the
 * progress one.
 */
package com.mivorio.dev661033.app662325;

final class TrackInfoLoadedListener implements TrackInfoListener {
	/**
	 * These dialog IDs must agree with the ones used by the other track-info classes and
	 * Audio194596.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private final Audio194596 audio;
	private final AudioItem item;

	TrackInfoLoadedListener(Audio194596 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(DIALOG_GETTING_TRACK_INFO);

		Audio194596.resetTrackInfo(audio);

		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio194596.updateTrackInfoDisplay(audio);

		audio.showingTrackInfo = true;

		Audio194596.stopTrackInfoUpdates(audio);

		audio.showDialog(DIALOG_TRACK_INFO);
	}
}
