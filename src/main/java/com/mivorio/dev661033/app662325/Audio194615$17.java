/*
 * Handles a track-info result for one AudioItem: it closes dialog 3, fills the activity's info
 * fields from the item and the TrackInfo, sets showingInfo and then opens dialog 2.
 */
package com.mivorio.dev661033.app662325;

final class Audio194615$17 implements TrackInfoListener
{
  Audio194615$17( final Audio194615 audio , final AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio194615.access$4900(this.audio);
    this.audio.infoTitle = this.item.title;
    // A null trackInfo sets artist, track and album to empty strings, so no values from the
    // previous item are left in them.
    if (trackInfo != null)
    {
      this.audio.infoArtist = trackInfo.artist;
      this.audio.infoTrack = trackInfo.track;
      this.audio.infoAlbum = trackInfo.album;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoTrack = "";
      this.audio.infoAlbum = "";
    }
    this.audio.infoComment = "";
    this.audio.infoUrl = this.item.url;
    Audio194615.access$4700(this.audio);
    this.audio.showingInfo = true;
    Audio194615.access$5200(this.audio);
    this.audio.showDialog(2);
  }
  
  private final Audio194615 audio;
  private final AudioItem item;
}
