package com.mivorio.dev661033.app662325;

/**
 * Shows track info with only the item's title and description, with no lookup result.
 */
final class Audio194592$18 implements Runnable {
	final Audio194592 audio;
	final AudioItem item;
	@Override
	public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Called before the fields are filled, unlike the listener with a lookup result, which
        // calls it afterwards.
        audio.showTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.hideAlbumArt();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

	Audio194592$18(Audio194592 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
