package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Stand-in for the support library's ContextCompat, which no reachable registry serves: starts a
 * foreground service through the platform where it has the call, else as a plain service.
 */
public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
