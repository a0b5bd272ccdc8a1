package com.valterio.broery_marantika.offline;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Finds where a track plays from: its file when the offline cache holds it, else its URL, which
 * needs a network.
 */
final class StreamResolver {
    interface Callback {
        void onResolved(ResolvedStream result);

        void onError(String url, int errorCode);
    }

    /**
     * Negative codes, passed to onError together with the URL that failed.
     */
    static final int ERROR_INVALID_URL = -1;
    static final int ERROR_OFFLINE = -3;

    private final AudioCacheService cache;

    /** The cache may be null while it is not bound. */
    StreamResolver(AudioCacheService cache) {
        this.cache = cache;
    }

    /**
     * Calls exactly one callback method, once, on the calling thread before returning.
     */
    void resolve(AudioItem item, Callback callback) {
        // An index entry alone is not enough: the file must still exist, else the URL is tried.
        if (cache != null && cache.isCached(item.url) && new File(cache.getItemPath(item.url)).exists()) {
            callback.onResolved(new ResolvedStream(cache.getItemPath(item.url)));
            return;
        }
        try {
            // Built only to check the URL's syntax; nothing is fetched here.
            new URL(item.url);
        } catch (MalformedURLException e) {
            callback.onError(item.url, ERROR_INVALID_URL);
            return;
        }
        if (!ConnectivityCheck.isOnline()) {
            callback.onError(item.url, ERROR_OFFLINE);
            return;
        }
        callback.onResolved(new ResolvedStream(item.url));
    }
}
