package com.mivorio.dev661033.app662325;

/**
 * How the player plays its tracks.
 */
public enum PlayerType {
	/**
	 * The only constant, and the one PodcastPreferences.getPlayerType returns.
	 */
	STREAM
}
