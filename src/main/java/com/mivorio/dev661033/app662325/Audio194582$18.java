/*
 * Shows track info for one AudioItem without a TrackInfo: title and description come from the
 * item, and every other track-info field is cleared before dialog 2 is shown.
 */
package com.mivorio.dev661033.app662325;

final class Audio194582$18 implements Runnable
{
  final Audio194582 audio;
  final AudioItem item;

  Audio194582$18(Audio194582 paramAudio194582, AudioItem paramAudioItem)
  {
    this.audio = paramAudio194582;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio194582.access$4900(this.audio);
    // Unlike the TrackInfoListener path, access$5200 runs before the fields are filled instead of
    // after access$4700.
    Audio194582.access$5200(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio194582.access$4700(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
