package com.valterio.broery_marantika.offline;

/**
 * Told of every state change of an item in an {@link AudioCacheMap}.
 */
public interface StatusListener {
    /**
     * Receives the item's key and the state it has just entered.
     */
    void onStatusChanged(String key, CacheItem.State state);
}
