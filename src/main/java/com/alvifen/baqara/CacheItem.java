/*
 * Plain mutable record that AudioCacheMap stores per uri and writes out field by field.
 */
package com.alvifen.baqara;

/**
 * One entry of the audio cache: where the file goes, whether it is there, where playback stopped.
 */
public class CacheItem {
	public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	Status status = Status.NONE;
	boolean downloaded;
	int position;
	String path = "";

	/**
	 * Returns a new object on each call, so changing it affects no other caller.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
