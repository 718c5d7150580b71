/*
 * Runnable that shows track info for an item when there are no extra details. It closes dialog 3,
 * stops listening for track info and clears the just-shoutcast state, then takes the title and
 * description from the item and blanks the other fields. Finally it logs and opens dialog 2.
 */
package com.mivorio.dev661033.app662325;

final class EmptyTrackInfoTask implements Runnable {

    final AudioItem item;
    final Audio194577 owner;

    EmptyTrackInfoTask(Audio194577 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.unregisterTrackInfoListener();
        owner.clearJustShoutcast();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.writeLog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    
}
