/*
 * The two player kinds; PodcastPreferences stores the chosen one by name.
 */
package com.alvifen.baqara;

public enum PlayerType {
	STREAM,
	DOWNLOAD
}
