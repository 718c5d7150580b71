/*
 * Fallback that opens dialog 2 without any fetched track info, after closing dialog 3. It blanks
 * the artist, album, year and Shoutcast fields and fills only the item's title and description.
 */
package com.mivorio.dev661033.app662325;

final class Audio194563$18 implements Runnable {
  final Audio194563 activity;
  final AudioItem item;

  Audio194563$18(Audio194563 activity, AudioItem audioItem) {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio194563.access$4900(activity);
    Audio194563.access$5200(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio194563.access$4700(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
