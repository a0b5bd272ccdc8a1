package com.valterio.broery_marantika.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (see AudioCacheService.registerCache) to that
 * file in internal storage, and broadcasts SAVED or ERROR. It runs in the foreground, as it is
 * started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The extras of the loader and the updater share this prefix.
     */
    static final String EXTRA_PREFIX = "com.appmaker.broery_marantika.offline.extra.";

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon, or the
        // system stops it. On Android 8 and later the "audio_cache" channel must exist for the
        // notification.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        try {
            // A missing map goes through the same ERROR reply as a failed write.
            if (cache == null) {
                throw new IOException("No cache registered as " + fileName);
            }
            cache.write(this, fileName);
            reply(this, intent, "SAVED");
        } catch (IOException e) {
            reply(this, intent, "ERROR");
        }
    }

    /**
     * Broadcasts the sender's result, e.g. "...AudioCacheLoader.broadcast.LOADED", with the
     * extras of the request that it answers.
     */
    static void reply(Context sender, Intent request, String result) {
        // The action names the sender's class, so an AudioCacheUpdater replies under
        // "...offline.AudioCacheUpdater.broadcast.SAVED", not under AudioCacheSaver.
        final Intent intent = new Intent("com.appmaker.broery_marantika.offline."
                + sender.getClass().getSimpleName() + ".broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, so receivers can match the reply to its request.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(sender).sendBroadcast(intent);
    }
}
