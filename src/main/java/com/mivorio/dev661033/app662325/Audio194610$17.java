/*
 * Listener that, once track info arrives, clears the activity's track info fields and fills them
 * from the item's title and description and from the info's artist, album and year. When the info
 * is null, artist, album and year are set to empty strings instead. It then refreshes the views,
 * marks track info as showing and shows dialog 2, having removed dialog 3 first.
 */
package com.mivorio.dev661033.app662325;

final class Audio194610$17 implements TrackInfoListener
{

  final Audio194610 activity;

  Audio194610$17(Audio194610 audio194610, AudioItem audioitem)
  {
    activity = audio194610;
    val$item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    activity.removeDialog(3);
    Audio194610.resetTrackInfoFields(activity);
    activity.trackInfoTitle = val$item.title;
    if (trackinfo != null)
    {
      activity.trackInfoArtist = trackinfo.artist;
      activity.trackInfoAlbum = trackinfo.album;
      activity.trackInfoYear = trackinfo.year;
    } else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = val$item.description;
    Audio194610.updateTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    Audio194610.dismissPendingTrackInfo(activity);
    activity.showDialog(2);
  }

  final AudioItem val$item;
}
