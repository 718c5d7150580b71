/*
 * Shows the info dialog for an AudioItem with only its title and description filled in. It matches
 * Audio194616$17 given null track info, except that access$5200 runs before the fields are set.
 */
package com.mivorio.dev661033.app662325;

final class Audio194616$18
    implements Runnable
{
    final Audio194616 owner;
    final AudioItem item;

    Audio194616$18(Audio194616 audio194616, AudioItem audioitem)
    {
        owner = audio194616;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio194616.access$4900(owner);
        Audio194616.access$5200(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio194616.access$4700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
