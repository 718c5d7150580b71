/*
 * When track information arrives for an item, this removes dialog 3, resets the track-info fields,
 * fills them from the item and from the TrackInfo, and then shows dialog 2.
 */
package com.mivorio.dev661033.app662325;

final class Audio194578$17 implements TrackInfoListener 
{
	final AudioItem item;
	final Audio194578 audio;
	
	Audio194578$17(Audio194578 audio, AudioItem item) 
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year left as empty
		// strings.
		if (trackInfo != null) 
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else 
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.prepareTrackInfoDialog();
		audio.trackInfoShowing = true;
		// clearTrackInfoFields runs after the fields are assigned and the dialog is prepared.
		audio.clearTrackInfoFields();
		audio.showDialog(2);
	}
}
