package com.mivorio.dev661033.app662325;

final class Audio194633$18
  implements Runnable
{
  final Audio194633 outer;
  final AudioItem item;

  Audio194633$18(Audio194633 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Unlike $17, this fills in only the item's title and description, and it calls
    // updateTrackInfoDialog before setting those fields.
    outer.removeDialog(3);
    outer.resetTrackInfo();
    outer.updateTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackInfo();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
