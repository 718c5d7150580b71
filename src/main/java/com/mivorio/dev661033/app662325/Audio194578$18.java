/*
 * Shows the track-info dialog with only the item's title and description, leaving artist, album,
 * year and the shoutcast field empty.
 */
package com.mivorio.dev661033.app662325;

final class Audio194578$18 implements Runnable 
{
	final AudioItem item;
	final Audio194578 audio;
	
	Audio194578$18(Audio194578 audio, AudioItem item) 
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// Unlike the TrackInfo listener, this calls clearTrackInfoFields before assigning the
		// fields and before preparing the dialog.
		audio.clearTrackInfoFields();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoDialog();
		audio.trackInfoShowing = true;
		audio.showDialog(2);
	}
}
