package com.valterio.broery_marantika.offline;

/**
 * Keeps the playlist that the player plays from, as the playlist managers report it.
 */
final class AudioService {
    /** The playlist last loaded, or the one whose tracks were last expanded. */
    static volatile Playlist playlist;

    private AudioService() {
    }

    /**
     * Both setters overwrite the same field. Whichever manager reports last wins, and volatile
     * lets any thread see it.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist parent) {
        playlist = parent;
    }
}
