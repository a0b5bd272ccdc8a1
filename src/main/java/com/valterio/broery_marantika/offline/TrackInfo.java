package com.valterio.broery_marantika.offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's title, artist and album, as its file or stream tells them.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;

    private TrackInfo(String title, String artist, String album) {
        // Fields are never null; a missing value becomes an empty string.
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
    }

    /**
     * Returns null when the track carries no info; throws a RuntimeException when it cannot be
     * read at all.
     */
    static TrackInfo read(String url) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network URLs use the header-map overload; anything else is taken as a local path.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            // Null only when all three are missing; any one of them is enough for an info.
            return title == null && artist == null && album == null ? null : new TrackInfo(title, artist, album);
        } finally {
            // A failing release is swallowed so it cannot replace the result or an exception from
            // reading.
            try {
                retriever.release();
            } catch (IOException ignored) {
                // nothing is left to free
            }
        }
    }
}
