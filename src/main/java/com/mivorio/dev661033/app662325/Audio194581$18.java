/*
 * Shows the track dialog for one AudioItem with only its title and description. It removes dialog
 * 3 and clears the artist, album, year and Shoutcast fields, then shows dialog 2;
 * createTrackDialog runs here before those fields are set.
 */
package com.mivorio.dev661033.app662325;

final class Audio194581$18 implements Runnable {
    private final Audio194581 owner;
    private final AudioItem item;

    Audio194581$18(Audio194581 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.destroyTrackDialog();
        owner.createTrackDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.clearResourceBundle();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
