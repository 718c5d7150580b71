/*
 * Shows basic info for one item: it removes dialog 3, resets and prepares the activity's
 * track-info fields, fills in the title and description from the item, blanks the other fields,
 * refreshes them and shows dialog 2.
 */
package com.mivorio.dev661033.app662325;

final class ShowTrackInfoRunnable implements Runnable {
    ShowTrackInfoRunnable(Audio194624 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfo();
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio194624 outer;
    final AudioItem item;
}
