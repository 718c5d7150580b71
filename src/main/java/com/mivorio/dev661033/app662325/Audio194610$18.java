/*
 * Runnable that removes dialog 3 and shows dialog 2 for an item using only its title and
 * description. The artist, album, year and Shoutcast fields are set to empty strings, and the
 * views are refreshed before the dialog opens.
 */
package com.mivorio.dev661033.app662325;

final class Audio194610$18
  implements Runnable
{

  final Audio194610 activity;

  Audio194610$18(Audio194610 audio194610, AudioItem audioitem)
  {
    activity = audio194610;
    val$item = audioitem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audio194610.resetTrackInfoFields(activity);
    Audio194610.dismissPendingTrackInfo(activity);
    activity.trackInfoTitle = val$item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = val$item.description;
    Audio194610.updateTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

  final AudioItem val$item;
}
