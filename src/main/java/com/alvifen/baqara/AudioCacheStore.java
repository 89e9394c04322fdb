/*
 * Contract for the audio cache index that AudioCacheMap implements: per-uri status, download flag,
 * playback position and file path, plus helpers that derive the file names and paths for new
 * downloads.
 */
package com.alvifen.baqara;

/**
 * An index of cached audio, keyed by each track's uri.
 */
public interface AudioCacheStore {
	CacheItem getItem(String fromPath);
	/** The folder the cached files live in. */
	String getCacheFolder();
	void setListener(CacheListener listener);
	void setPosition(String fileUri, int position);
	void setPositionStatus(String fileUri, int position, CacheItem.Status status);
	void setStatus(String fileUri, CacheItem.Status status);
	void setPath(String fileUri, String audioPath);
	void setDownloaded(String fileUri, boolean downloaded);
	boolean contains(String fileUri);
	boolean isCached(String fileUri);
	CacheItem.Status getStatus(String fileUri);
	String getPath(String fileUri);
	String getFileName(String fileUri);
	String createPath(String fileUri);
}
