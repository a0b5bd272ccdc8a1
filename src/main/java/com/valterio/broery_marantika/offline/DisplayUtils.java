/*
 * Reads the column adjustment setting from the default shared preferences and gives the display's
 * width in pixels.
 */
package com.valterio.broery_marantika.offline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Display facts and display settings.
 */
final class DisplayUtils {
    /** The settings screen's CustomCheckboxPreference; on unless turned off. */
    static final String KEY_ALLOW_COLUMN_ADJUSTMENT = "allow_column_adjustment";

    private DisplayUtils() {
    }

    @SuppressWarnings("deprecation")
    static boolean allowsColumnAdjustment(Context context) {
        // Defaults to true, so the setting counts as on until it has been saved as false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ALLOW_COLUMN_ADJUSTMENT, true);
    }

    static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
