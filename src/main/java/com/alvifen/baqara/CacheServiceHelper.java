package com.alvifen.baqara;

/**
 * Kept by the screen beside its cache binding; the binding drops it on disconnect.
 */
final class CacheServiceHelper {
}
