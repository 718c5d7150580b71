package com.mivorio.dev661033.app662325;

final class AudioInfoCallback implements TrackInfoListener {
    final Audio194567 owner;
    final AudioItem item;

    AudioInfoCallback(final Audio194567 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is closed before dialog 2 is shown with the new details.
        this.owner.removeDialog(3);
        Audio194567.access$4900(this.owner);
        this.owner.trackInfoName = this.item.name;
        // A null result still shows the dialog, with empty title, artist and album.
        if (info != null) {
            this.owner.trackInfoTitle = info.title;
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
        } else {
            this.owner.trackInfoTitle = "";
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
        }
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio194567.access$4700(this.owner);
        // Set before the dialog is shown so it sees the fields filled in.
        this.owner.trackInfoAvailable = true;
        Audio194567.access$5200(this.owner);
        this.owner.showDialog(2);
    }
}
