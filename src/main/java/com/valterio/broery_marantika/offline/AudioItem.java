package com.valterio.broery_marantika.offline;

/**
 * One track of a playlist: the URL it plays from, its title, description and type.
 */
public class AudioItem {
    /** Type of a live stream, which carries no track info to read. */
    static final String TYPE_STREAM = "stream";

    final String url;
    final String title;
    final String description;
    final String type;

    AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Only the exact type "stream" has no track info. A null type counts as having it.
     */
    boolean hasTrackInfo() {
        return !TYPE_STREAM.equals(type);
    }
}
