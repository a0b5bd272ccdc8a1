/*
 * Reports whether the active network is connected, reaching ConnectivityManager through the
 * current application so that callers need no Context.
 */
package com.valterio.broery_marantika.offline;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network, as the system's ConnectivityManager tells.
 */
final class ConnectivityCheck {
    private ConnectivityCheck() {
    }

    @SuppressWarnings("deprecation")
    static boolean isOnline() {
        // With no application yet, no manager or no active network, the answer is false.
        final Context context = ActivityThread.currentApplication();
        final ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
