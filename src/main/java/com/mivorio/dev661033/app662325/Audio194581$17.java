/*
 * Shows the track dialog for one AudioItem once track info arrives. It removes dialog 3, rebuilds
 * the track dialog with the item's title and description, and sets artist, album and year from the
 * TrackInfo, then shows dialog 2.
 */
package com.mivorio.dev661033.app662325;

final class Audio194581$17  implements TrackInfoListener {
    private final Audio194581 owner;
    private final AudioItem item;

    Audio194581$17(Audio194581 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.destroyTrackDialog();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with the artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.clearResourceBundle();
        owner.showingTrackInfo = true;
        owner.createTrackDialog();
        owner.showDialog(2);
    }
}
