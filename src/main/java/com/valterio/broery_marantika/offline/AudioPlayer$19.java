package com.valterio.broery_marantika.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class AudioPlayer$19 implements Runnable {
    final AudioPlayer this$0;

    AudioPlayer$19(AudioPlayer player) {
        this$0 = player;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
