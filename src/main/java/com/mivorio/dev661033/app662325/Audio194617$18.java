package com.mivorio.dev661033.app662325;

/**
 * Shows the track info dialog using only the item's title and description, with every other field
 * set to an empty string.
 */
final class Audio194617$18 implements Runnable
{
  final Audio194617 activity;
  final AudioItem item;

  Audio194617$18(Audio194617 paramAudio194617, AudioItem paramAudioItem)
  {
    this.activity = paramAudio194617;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio194617.access$4900(this.activity);
    Audio194617.access$5200(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio194617.access$4700(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
