/*
 * Runnable that shows dialog 2 with only the item's title and description, blanking the artist,
 * album, year and Shoutcast fields. It follows the same steps as Audio194611$17 with no track
 * data, except that access$5200 runs before the fields are filled instead of after.
 */
package com.mivorio.dev661033.app662325;

final class Audio194611$18 implements Runnable
{
	final Audio194611 outer;
	final AudioItem item;

	Audio194611$18(final Audio194611 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audio194611.access$4900(this.outer);
		Audio194611.access$5200(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio194611.access$4700(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
