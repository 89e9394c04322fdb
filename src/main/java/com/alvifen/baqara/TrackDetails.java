/*
 * Fields start empty, so missing tags read as empty strings.
 */
package com.alvifen.baqara;

/**
 * The tags a track lookup found.
 */
final class TrackDetails {
	String artist = "";
	String album = "";
	String year = "";
}
