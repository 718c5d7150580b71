package com.mivorio.dev661033.app662325;

/**
 * Shows the track info dialog using only the item's title and description, with every looked-up
 * field cleared.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio194639 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio194639 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown, so both are never on screen together.
        owner.removeDialog(3);
        Audio194639.access$4900(owner);
        Audio194639.access$5200(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio194639.access$4700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
