/*
 * Receives the track info for one AudioItem, fills the track-info fields of Audio194582, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev661033.app662325;

final class Audio194582$17 implements TrackInfoListener
{
  final Audio194582 audio;
  final AudioItem item;

  Audio194582$17(Audio194582 paramAudio194582, AudioItem paramAudioItem)
  {
    this.audio = paramAudio194582;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    Audio194582.access$4900(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null TrackInfo sets artist, album and year to empty strings, so they never keep values
    // from an earlier item.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared here, and the title and description come from the
    // item, not from the TrackInfo.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio194582.access$4700(this.audio);
    this.audio.showingTrackInfo = true;
    Audio194582.access$5200(this.audio);
    this.audio.showDialog(2);
  }
}
