/*
 * Callback that AudioCacheMap.setStatus calls with the uri and the status every time a status is
 * set.
 */
package com.alvifen.baqara;

public interface CacheListener {
	void onStatusChanged(String filePath, CacheItem.Status status);
}
