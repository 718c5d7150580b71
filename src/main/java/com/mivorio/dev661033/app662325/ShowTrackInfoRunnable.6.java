package com.mivorio.dev661033.app662325;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audio194609 activity;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio194609 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
	this.activity.clearTrackInfo();
    this.activity.resetTrackInfoState();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
