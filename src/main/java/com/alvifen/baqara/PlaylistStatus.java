/*
 * Covers the loading, saving and expanding steps, each with its running state and its outcomes.
 */
package com.alvifen.baqara;

/**
 * What the playlist manager last did; stored by name in its preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING
}
