/*
 * Handles track info for one AudioItem: it removes dialog 3, fills the owner's trackInfo fields,
 * sets showingTrackInfo and then shows dialog 2. Title and description always come from the item.
 */
package com.mivorio.dev661033.app662325;

final class Audio194574$17 implements TrackInfoListener
{
	final Audio194574 owner;
	final AudioItem item;

    Audio194574$17(Audio194574 audio, AudioItem item)
    {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio194574.access$4900(owner);
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings, and the shoutcast field
        // is cleared in both cases.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio194574.access$4700(owner);
        owner.showingTrackInfo = true;
        Audio194574.access$5200(owner);
        owner.showDialog(2);
    }
}
