/*
 * Shows dialog 2 for one AudioItem without any TrackInfo: after removing dialog 3, it sets title
 * and description from the item and empties the other trackInfo fields.
 */
package com.mivorio.dev661033.app662325;

final class Audio194574$18 implements Runnable
{
	final Audio194574 owner;
	final AudioItem item;

    Audio194574$18(Audio194574 audio, AudioItem item)
    {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio194574.access$4900(owner);
        // Unlike Audio194574$17, access$5200 runs here before the fields are set and before
        // showingTrackInfo becomes true.
        Audio194574.access$5200(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio194574.access$4700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
