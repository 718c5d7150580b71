/*
 * Fills the activity's info fields from the AudioItem alone, with artist, track, album and comment
 * empty, and opens dialog 2 after closing dialog 3.
 */
package com.mivorio.dev661033.app662325;

final class Audio194615$18
  implements Runnable
{
  Audio194615$18( final Audio194615 audio , final AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio194615.access$4900(this.audio);
    // Unlike the listener in Audio194615$17, this calls access$5200 before the info fields are set
    // and before showingInfo becomes true.
    Audio194615.access$5200(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoTrack = "";
    this.audio.infoAlbum = "";
    this.audio.infoComment = "";
    this.audio.infoUrl = this.item.url;
    Audio194615.access$4700(this.audio);
    this.audio.showingInfo = true;
    this.audio.showDialog(2);
  }
  
  private final Audio194615 audio;
  private final AudioItem item;
}
