package com.mivorio.dev661033.app662325;

final class Audio194594$18
  implements Runnable
{
  final Audio194594 activity;
  final AudioItem item;

  Audio194594$18(Audio194594 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    // The dialog is prepared before the fields are filled here, unlike the listener path, so the
    // refresh call is what updates it.
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoDisplay();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
