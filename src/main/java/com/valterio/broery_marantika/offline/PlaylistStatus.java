package com.valterio.broery_marantika.offline;

/**
 * The last step a playlist manager took, and how it ended.
 */
public enum PlaylistStatus {
    /**
     * Values are grouped by step: loading, expanding, then saving, each with its outcomes.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
