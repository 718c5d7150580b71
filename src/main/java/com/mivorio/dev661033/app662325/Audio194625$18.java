package com.mivorio.dev661033.app662325;

final class Audio194625$18 implements Runnable {
  @Override
  public final void  run() {
    // Fills the track info dialog from the item alone, with the remaining fields blank.
    outer.removeDialog(3);
    outer.removePreviousTrackInfoDialog();
    outer.addTrackInfoTabsIfNecessary();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoUi();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  final Audio194625  outer;

  final AudioItem  item;

  Audio194625$18(Audio194625  audio194625, AudioItem  audioitem) {
    super();
    outer = audio194625;
    item = audioitem;
  }
}
