/*
 * Shows the track-info dialog for an item using only its title and description, with the artist,
 * album, year and Shoutcast fields empty.
 */
package com.mivorio.dev661033.app662325;

final class Audio194579$18
implements Runnable
{
    final Audio194579 outer;
    final AudioItem item;

    Audio194579$18
    (
		final Audio194579 outer,
		final AudioItem item)
    {
    	this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run ()
    {
    	outer.removeDialog(3);
    	Audio194579.clearTrackInfo(outer);
        // Here the dialog is prepared before the fields are set; refreshTrackInfo then applies the
        // new values.
        Audio194579.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio194579.refreshTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
