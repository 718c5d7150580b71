package com.mivorio.dev661033.app662325;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE stands; stored by name in its preferences.
 */
public enum PlaylistStatus {
	/**
	 * Stored by name, so renaming a constant breaks stored values.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
