package com.valterio.broery_marantika.offline;

/**
 * Told of a track's info once it has been read; null when the track carries none.
 */
interface TrackInfoListener {
    /**
     * info is null when the track has no title, artist or album.
     */
    void onTrackInfo(TrackInfo info);
}
