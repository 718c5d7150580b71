package com.mivorio.dev661033.app662325;

final class Audio194642$18
  implements Runnable
{
  final Audio194642 activity;
  final AudioItem item;

  Audio194642$18(Audio194642 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Shows the track info dialog with only the item's title and URL, clearing all other fields.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio194642.access$4900(this.activity);
    // Runs here before the fields are filled in, while the TrackInfoListener callback runs it
    // after, so its order relative to the field updates differs between the two paths.
    Audio194642.access$5200(this.activity);
    this.activity.trackInfoName = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoTitle = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoDetails = "";
    this.activity.trackInfoUrl = this.item.url;
    Audio194642.access$4700(this.activity);
    this.activity.trackInfoShown = true;
    this.activity.showDialog(2);
  }
}
