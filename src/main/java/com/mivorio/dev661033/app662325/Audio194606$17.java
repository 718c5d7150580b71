package com.mivorio.dev661033.app662325;

final class Audio194606$17
	implements TrackInfoListener {

	final Audio194606 owner;
	final AudioItem item;

	Audio194606$17(Audio194606 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before the info dialog 2 is shown.
		owner.removeDialog(3);
		Audio194606.access$4900(owner);
		owner.infoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and genre fields.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio194606.access$4700(owner);
		owner.showingTrackInfo = true;
		Audio194606.access$5200(owner);
		owner.showDialog(2);
	}
}
