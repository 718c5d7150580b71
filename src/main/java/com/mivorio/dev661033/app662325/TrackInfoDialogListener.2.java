package com.mivorio.dev661033.app662325;

final class TrackInfoDialogListener implements TrackInfoListener
{
  final Audio194609 activity;
  final AudioItem item;

  TrackInfoDialogListener(Audio194609 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
	this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Empty strings rather than null, so the views show blank fields when no track info is
      // found.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    // Runs after the fields are filled and the views updated, unlike ShowTrackInfoRunnable, which
    // resets before setting them.
    this.activity.resetTrackInfoState();
    this.activity.showDialog(2);
  }
}
