package com.mivorio.dev661033.app662325;

final class Audio194606$18
	implements Runnable {

	final Audio194606 owner;
	final AudioItem item;

	Audio194606$18(Audio194606 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the info dialog with only the item's title and description, with every other field
		// blank.
		owner.removeDialog(3);
		Audio194606.access$4900(owner);
		Audio194606.access$5200(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio194606.access$4700(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
