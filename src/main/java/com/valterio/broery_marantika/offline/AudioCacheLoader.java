package com.valterio.broery_marantika.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from internal storage, registers its map under that
 * name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_PREFIX + "FILENAME");
        String result = "LOADED";
        try {
            // FileNotFoundException is caught first because it is also an IOException. On any
            // failure nothing is registered, and only the result differs.
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The reply carries the request's extras, FILENAME included, so a receiver can tell which
        // file the result is for.
        AudioCacheSaver.reply(this, intent, result);
    }
}
