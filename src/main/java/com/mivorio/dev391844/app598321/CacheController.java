package com.mivorio.dev391844.app598321;

/**
 * What the list adapters read from the audio cache: the cache state of a source URI and its saved
 * play position. AudioCacheService implements it.
 */
public interface CacheController {
    CacheItem.CacheState getItemState(String fromUri);

    /**
     * The saved play position in milliseconds, or -1 when there is nothing to resume from.
     */
    int getProgress(String fromUri);
}
