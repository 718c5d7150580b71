/*
 * Listener that, when track info arrives, removes dialog 3, fills the outer activity's trackInfo
 * fields from the item and the result, and then shows dialog 2. A null result blanks artist, album
 * and year, and the Shoutcast field is cleared in every case.
 */
package com.mivorio.dev661033.app662325;

final class Audio194611$17 implements TrackInfoListener
{
	final Audio194611 outer;
	final AudioItem item;

	Audio194611$17(final Audio194611 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		Audio194611.access$4900(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// access$4700 runs once all fields are filled; access$5200 runs after showingTrackInfo
		// becomes true.
		Audio194611.access$4700(this.outer);
		this.outer.showingTrackInfo = true;
		Audio194611.access$5200(this.outer);
		this.outer.showDialog(2);
	}
}
