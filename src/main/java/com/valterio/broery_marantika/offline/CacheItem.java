package com.valterio.broery_marantika.offline;

/**
 * One entry of an {@link AudioCacheMap}: where its file is, whether that file is complete, and
 * how its download stands.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Empty strings, not null, so an unknown key's paths read as "".
     */
    String path = "";
    String tempPath = "";
    boolean cached;
    int progress;
    State state = State.READY;

    /**
     * A new instance on every call, so one caller's changes never reach another.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
