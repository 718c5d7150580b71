package com.mivorio.dev661033.app662325;

final class AudioRefreshTask implements Runnable {
    final Audio194567 owner;
    final AudioItem item;

    AudioRefreshTask(final Audio194567 o, final AudioItem i) {
        this.owner = o;
        this.item = i;
    }

    @Override
    public final void run() {
        // Shows the details dialog with only the item's name and description, clearing any earlier
        // track fields.
        this.owner.removeDialog(3);
        Audio194567.access$4900(this.owner);
        Audio194567.access$5200(this.owner);
        this.owner.trackInfoName = this.item.name;
        this.owner.trackInfoTitle = "";
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio194567.access$4700(this.owner);
        this.owner.trackInfoAvailable = true;
        this.owner.showDialog(2);
    }
}
