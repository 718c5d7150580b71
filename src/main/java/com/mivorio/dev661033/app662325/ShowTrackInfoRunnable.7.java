package com.mivorio.dev661033.app662325;

/**
 * This shows the dialog with only the item's title and description, all other fields blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
 	 @Override
 	 public final void run()
	 {
		owner.removeDialog(3);
		Audio194618.access$4900(owner);
		
		Audio194618.access$5200(owner);
		 
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio194618.access$4700(owner);
			 
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	 }
	 
	ShowTrackInfoRunnable(Audio194618 c, AudioItem i) {
		owner = c;
		item = i;
	 	}
	final Audio194618 owner;
	final AudioItem item;
	}
