package com.mivorio.dev661033.app662325;

/**
 * Fills the activity's track info fields for one item and shows the track info dialog.
 */
final class Audio194617$17 implements TrackInfoListener
{
  final Audio194617 activity;
  final AudioItem item;

  Audio194617$17(Audio194617 paramAudio194617, AudioItem paramAudioItem)
  {
    this.activity = paramAudio194617;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is taken down before dialog 2 is shown. With no track info, artist, album and year
    // become empty strings, while the title and description always come from the item.
    this.activity.removeDialog(3);
    Audio194617.access$4900(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio194617.access$4700(this.activity);
    this.activity.showingTrackInfo = true;
    Audio194617.access$5200(this.activity);
    this.activity.showDialog(2);
  }
}
