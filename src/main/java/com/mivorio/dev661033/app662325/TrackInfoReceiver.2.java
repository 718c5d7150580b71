package com.mivorio.dev661033.app662325;

/**
 * Fills the owner's track info fields from the lookup and shows dialog 2.
 */
final class TrackInfoReceiver implements TrackInfoListener
{
	final Audio194639 owner;
	final AudioItem item;

	TrackInfoReceiver(Audio194639 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		Audio194639.access$4900(owner);
		owner.trackInfoTitle = item.title;
		// With no info, artist, album and year are cleared so values from an earlier track are not
		// shown.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio194639.access$4700(owner);
		owner.showingTrackInfo = true;
		Audio194639.access$5200(owner);
		owner.showDialog(2);
	}
}
