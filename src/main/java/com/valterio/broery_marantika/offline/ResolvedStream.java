package com.valterio.broery_marantika.offline;

/**
 * Where a track plays from: its cached file, or its URL.
 */
final class ResolvedStream {
    /**
     * Either the cached file's path or the track's own URL.
     */
    final String url;

    ResolvedStream(String url) {
        this.url = url;
    }
}
