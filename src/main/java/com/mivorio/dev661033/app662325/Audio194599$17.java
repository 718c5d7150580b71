/*
 * Fills the activity's track-info fields from a TrackInfo for one AudioItem, removes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev661033.app662325;

final class Audio194599$17 implements TrackInfoListener {
   final Audio194599 activity;
   final AudioItem item;

   Audio194599$17(Audio194599 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.resetTrackInfo();
      this.activity.trackInfoTitle = this.item.title;
      // A null info still opens the dialog, with artist, album and year blank; the title and
      // description always come from the item.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.bindTrackInfo();
      this.activity.showingTrackInfo = true;
      // The state is updated only after the fields are bound and showingTrackInfo is set.
      this.activity.updateTrackInfoState();
      this.activity.showDialog(2);
   }
}
