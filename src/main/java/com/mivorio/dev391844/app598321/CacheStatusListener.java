package com.mivorio.dev391844.app598321;

/**
 * Told by AudioCacheMap each time the cache state of a source URI changes.
 */
public interface CacheStatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState newStatus);
}
