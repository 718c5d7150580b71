package com.mivorio.dev661033.app662325;

final class Audio194642$17
  implements TrackInfoListener
{
  final Audio194642 activity;
  final AudioItem item;

  Audio194642$17(Audio194642 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Replaces dialog 3 with dialog 2 once track info arrives. A null trackInfo shows empty fields
   * instead of stale values.
   */
  @Override
  public final void onTrackInfoReady(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio194642.access$4900(this.activity);
    this.activity.trackInfoName = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoTitle = trackInfo.title;
      this.activity.trackInfoAlbum = trackInfo.album;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoTitle = "";
      this.activity.trackInfoAlbum = "";
    }
    // Details are always cleared here, because this callback has none to show.
    this.activity.trackInfoDetails = "";
    this.activity.trackInfoUrl = this.item.url;
    Audio194642.access$4700(this.activity);
    this.activity.trackInfoShown = true;
    Audio194642.access$5200(this.activity);
    this.activity.showDialog(2);
  }
}
