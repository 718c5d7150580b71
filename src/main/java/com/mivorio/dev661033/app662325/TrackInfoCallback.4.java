package com.mivorio.dev661033.app662325;

final class TrackInfoCallback implements TrackInfoListener
{
	TrackInfoCallback(Audio194618 c, AudioItem i)
	{
 		 owner = c;
 		 item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		owner.removeDialog(3);
		Audio194618.access$4900(owner);
		 
		owner.trackInfoTitle = item.title;
		 
		// A null result still opens the dialog, with artist, album and year left blank.
		if(result != null)
		{
			 owner.trackInfoArtist = result.artist;
			 owner.trackInfoAlbum = result.album;
			 owner.trackInfoYear = result.year;
		 }
		 else
		 {
			 owner.trackInfoArtist = "";
			 owner.trackInfoAlbum = "";
			 owner.trackInfoYear = "";
		 }
		 // The Shoutcast field is always cleared, since this path only has track info.
		 owner.trackInfoShoutcast = "";
		 owner.trackInfoDescription = item.description;
		 Audio194618.access$4700(owner);
		 
		 // The flag is set before showDialog.
		 owner.showingTrackInfo = true;
		 Audio194618.access$5200(owner);
		 owner.showDialog(2);
	}
	
	final Audio194618 owner;
	final AudioItem item;
}
