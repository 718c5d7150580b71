package com.mivorio.dev661033.app662325;

final class Audio194625$17 implements TrackInfoListener {
  @Override
  public final void  onTrackInfo(TrackInfo  trackinfo) {
    // Dismisses the pending dialog before the track info dialog is filled and shown.
    outer.removeDialog(3);
    outer.removePreviousTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    if(trackinfo != null) {
      outer.trackInfoArtist = trackinfo.artist;
      outer.trackInfoAlbum = trackinfo.album;
      outer.trackInfoYear = trackinfo.year;
    } else {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
      }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoUi();
    outer.showingTrackInfo = true;
    outer.addTrackInfoTabsIfNecessary();
    // Shown last so the dialog opens with the fields already updated.
    outer.showDialog(2);
  }

  final Audio194625  outer;

  final AudioItem  item;

  Audio194625$17(Audio194625  audio194625, AudioItem  audioitem) {
    super();
    outer = audio194625;
    item = audioitem;
  }
}
