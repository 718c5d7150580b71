/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with artist,
 * album, year and Shoutcast blank, after removing dialog 3.
 */
package com.mivorio.dev661033.app662325;

final class Audio194599$18 implements Runnable {
   final Audio194599 activity;
   final AudioItem item;

   Audio194599$18(Audio194599 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.resetTrackInfo();
      // Unlike the listener path, the state is updated here before the fields are set and before
      // showingTrackInfo is raised.
      this.activity.updateTrackInfoState();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.bindTrackInfo();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
