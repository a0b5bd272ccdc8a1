package com.valterio.broery_marantika.offline;

/**
 * Marks a component that reports the state changes of cached items.
 */
public interface CacheStatusListener {
}
