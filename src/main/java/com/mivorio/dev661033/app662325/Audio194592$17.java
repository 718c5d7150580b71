package com.mivorio.dev661033.app662325;

/**
 * Fills the track info fields from a lookup result, with empty fields when there is none.
 */
final class Audio194592$17 implements TrackInfoListener {
	final Audio194592 audio;
	final AudioItem item;
	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		// The dialog with id 3 is removed before dialog 2 is shown with the new details.
		audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
		if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            // Empty strings rather than null so the displayed fields are cleared.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.hideAlbumArt();
        audio.showingTrackInfo = true;
        audio.showTrackInfo();
		audio.showDialog(2);
	}

	Audio194592$17(Audio194592 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
