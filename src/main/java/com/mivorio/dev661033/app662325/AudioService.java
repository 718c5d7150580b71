package com.mivorio.dev661033.app662325;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist. For now it holds only what the playlist managers call.
 */
public class AudioService extends Service {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	// Handed over by the playlist managers on their worker threads, for the service to take up.
	static volatile Playlist loadedPlaylist;
	static volatile Playlist expandedPlaylist;

	/** A playlist manager has read a saved playlist. */
	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/** A playlist manager has expanded a playlist; this is the playlist before expansion. */
	static void onPlaylistExpanded(Playlist playlist) {
		expandedPlaylist = playlist;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
