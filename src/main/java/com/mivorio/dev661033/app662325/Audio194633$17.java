package com.mivorio.dev661033.app662325;

final class Audio194633$17
  implements TrackInfoListener
{
  final Audio194633 outer;
  final AudioItem item;

  Audio194633$17(Audio194633 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is closed before dialog 2 is shown with the new track details.
    outer.removeDialog(3);
    outer.resetTrackInfo();
    outer.trackInfoTitle = item.title;
    // A null trackInfo leaves artist, album and year empty instead of null, while the title and
    // description still come from the item.
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared, since this path carries no stream metadata.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackInfo();
    outer.showingTrackInfo = true;
    outer.updateTrackInfoDialog();
    outer.showDialog(2);
  }
}
