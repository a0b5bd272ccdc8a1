package com.valterio.broery_marantika.offline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the map of the cache file named by
 * AUDIO_CACHE_FILENAME (the registered map, else the one in the file, else a new one), saves that
 * file and broadcasts SAVED, or ERROR, with the extras it was given.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This extra is AUDIO_CACHE_FILENAME, not the FILENAME that the saver and loader read.
        final String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
                // Registered so that later updates and AudioCacheSaver work on this same map.
                AudioCacheService.registerCache(fileName, cache);
            }
            // setPath creates the item if needed, which may evict the eldest item and delete its
            // file.
            cache.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            cache.setFlag(key, true);
            // Maps from read or new have no statusListener, so no one is notified for them.
            cache.setState(key, CacheItem.State.DOWNLOADED);
            cache.write(this, fileName);
            reply(this, intent, "SAVED");
        } catch (IOException e) {
            reply(this, intent, "ERROR");
        }
    }
}
