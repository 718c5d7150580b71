/*
 * Opens the track info dialog for one item using only its title and description, so artist, album,
 * year and Shoutcast text are always blank, after removing dialog 3 and resuming audio.
 */
package com.mivorio.dev661033.app662325;

final class Audio194608$18 implements Runnable {
	final Audio194608 audio;
	final AudioItem item;
	Audio194608$18(Audio194608 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.unpauseAudio();
		audio.updateInfoTitles();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
