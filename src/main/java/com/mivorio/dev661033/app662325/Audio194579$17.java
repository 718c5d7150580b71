/*
 * Fills the outer screen's track-info fields from the item and the returned TrackInfo, then
 * removes dialog 3 and shows dialog 2 once the fields are refreshed.
 */
package com.mivorio.dev661033.app662325;

final class Audio194579$17
implements TrackInfoListener {

    final Audio194579 outer;
    final AudioItem item;
	
    Audio194579$17
    (
		final Audio194579 outer,
		final AudioItem item)
    {
    	this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackInfo)
    {
    	outer.removeDialog(3);
    	Audio194579.clearTrackInfo(outer);
    	outer.trackInfoTitle = item.title;
        
        // A null TrackInfo still shows the dialog, with artist, album and year left empty; title
        // and description always come from the item.
        if (trackInfo != null)
        {
        	outer.trackInfoArtist = trackInfo.artist;
        	outer.trackInfoAlbum = trackInfo.album;
        	outer.trackInfoYear = trackInfo.year;
        }
        else
        {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio194579.refreshTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audio194579.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }

}
