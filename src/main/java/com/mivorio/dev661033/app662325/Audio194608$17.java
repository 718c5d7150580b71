/*
 * Fills the Audio194608 object's track info fields for one item once track info arrives, then
 * removes dialog 3, resumes audio, refreshes the titles and shows dialog 2.
 */
package com.mivorio.dev661033.app662325;

final class Audio194608$17 implements TrackInfoListener {
	final Audio194608 audio;
	final AudioItem item;
	
	Audio194608$17(Audio194608 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.unpauseAudio();
		audio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year set blank.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.updateInfoTitles();
		audio.showDialog(2);
	}
}
