/*
 * Fills Audio194626's track info fields when details for an item arrive, removing dialog 3 and
 * then showing dialog 2. Title and description always come from the item; artist, album and year
 * come from trackInfo, or are blank when it is null, and the Shoutcast field is always cleared.
 */
package com.mivorio.dev661033.app662325;

final class Audio194626$17 implements TrackInfoListener {
    final Audio194626 audio;
    final AudioItem item;

	Audio194626$17(final Audio194626 this$0, final AudioItem val$item) {
		this.audio = this$0;
		this.item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		Audio194626.access$4900(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio194626.access$4700(this.audio);
		this.audio.showingTrackInfo = true;
		Audio194626.access$5200(this.audio);
		this.audio.showDialog(2);
	}
}
