/*
 * Keeps download records for cached audio by key in an access-ordered LinkedHashMap, so each get
 * moves a key to the newest end and eviction takes the least recently used one. Setters create an
 * entry on first use through item, and that insert can evict an older entry and delete its cached
 * file. Methods that touch the entries are synchronized on the map, and mergeFrom also locks the
 * other map. write saves only each key, path and cached flag as a JSON array, and read rebuilds a
 * map from it, deriving each state from the flag.
 */
package com.valterio.broery_marantika.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by key, least recently used first. Past its capacity the eldest item is
 * dropped, and its file, if it has one, is deleted and reported to deleteCallback. Files live in
 * the folder that getPath names, inside the app's cache folder (java.io.tmpdir on Android).
 */
public class AudioCacheMap {
    /**
     * Receives the key, the file path and File.delete's result for each evicted item that was
     * marked cached and whose file existed.
     */
    interface DeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0 each insert evicts itself at once: item still returns the new entry, but it
     * is no longer held, so setters on EMPTY leave it empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called by setState with each new state while this map's lock is held.
     */
    StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final String path = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The third argument, true, selects access order, so get, and with it getItem and every
        // setter, refreshes a key's place.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insert; for example, with capacity 2 a third key makes size 3,
                // so the least recently used entry is dropped.
                if (size() <= capacity) {
                    return false;
                }
                drop(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void drop(String key, CacheItem item) {
        File file = new File(item.path);
        // Only a file that is marked complete and still exists is deleted, and only then is the
        // callback told.
        if (item.cached && file.exists()) {
            boolean deleted = file.delete();
            if (deleteCallback != null) {
                deleteCallback.onDeleted(key, item.path, deleted);
            }
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // This insert is what can evict an older entry.
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    String getPath() {
        return path;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // On a miss the fresh item is not stored, so changes to it are lost; entries are created
        // only through the setters.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    synchronized String getTempFilePath(String key) {
        return getItem(key).tempPath;
    }

    synchronized CacheItem.State getState(String key) {
        // Unlike getItem, an unknown key gives null rather than a READY default.
        return contains(key) ? items.get(key).state : null;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    synchronized void setFlag(String key, boolean cached) {
        item(key).cached = cached;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setState(String key, CacheItem.State state) {
        item(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    synchronized void setProgressState(String key, int progress, CacheItem.State state) {
        setProgress(key, progress);
        setState(key, state);
    }

    /** A new file path in the folder for the next download of the key. */
    synchronized String createTempFilePath(String key) {
        // For example, a key whose hashCode is 255 gets "ff_" plus the current nanoTime plus
        // ".tmp", so two calls for one key give different names.
        String name = Integer.toHexString(key.hashCode()) + "_" + System.nanoTime() + ".tmp";
        return item(key).tempPath = new File(path, name).getPath();
    }

    /** Takes the other map's items, except where it would replace a cached item by one that is not. */
    synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map first, then the other one; the items are put by reference, not copied,
        // and each put may evict.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // A cached item here is kept only when the incoming item is not cached; in every
                // other case the incoming item replaces it.
                if (mine == null || !mine.cached || entry.getValue().cached) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Writes the index, eldest first, to the file in internal storage. */
    synchronized void write(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating does not reorder an access-ordered map, so the file lists entries least
            // recently used first, and read restores that order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                array.put(new JSONObject().put("key", entry.getKey())
                        .put("path", entry.getValue().path).put("cached", entry.getValue().cached));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads an index written by write; a missing file throws FileNotFoundException. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // No delete callback is set, so evictions during reading are not reported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (FileInputStream in = context.openFileInput(fileName)) {
            JSONArray array = new JSONArray(readText(in));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // If the file holds more entries than the capacity, the eldest already read are
                // evicted here, and the files of those marked cached are deleted.
                CacheItem item = map.item(entry.getString("key"));
                item.path = entry.getString("path");
                item.cached = entry.getBoolean("cached");
                // tempPath and progress are not stored, so they start at their defaults.
                item.state = item.cached ? CacheItem.State.DOWNLOADED : CacheItem.State.READY;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }

    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Collects every chunk before decoding, so a multibyte UTF-8 character split across two
        // buffers is still decoded whole.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
