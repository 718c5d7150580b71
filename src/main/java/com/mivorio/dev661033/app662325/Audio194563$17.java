/*
 * Track-info listener that closes dialog 3 and copies the title, description and any artist, album
 * and year onto the activity. It then marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev661033.app662325;

final class Audio194563$17 implements TrackInfoListener {
  final Audio194563 activity;
  final AudioItem item;

  Audio194563$17(Audio194563 activity, AudioItem audioItem) {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo ti) {
    activity.removeDialog(3);
    Audio194563.access$4900(activity);
    activity.trackInfoTitle = item.title;
    if (ti != null) {
      activity.trackInfoArtist = ti.artist;
      activity.trackInfoAlbum = ti.album;
      activity.trackInfoYear = ti.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio194563.access$4700(activity);
    activity.showingTrackInfo = true;
    Audio194563.access$5200(activity);
    activity.showDialog(2);
  }
}
