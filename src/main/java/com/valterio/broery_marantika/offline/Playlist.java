/*
 * Holds a playlist's metadata and its ordered tracks, and turns them into JSON and back with
 * toJson and fromJson. PlaylistLoader wraps that JSON in an envelope with a savedTimestamp and
 * writes or reads it as a private file in internal storage. It keeps a volatile state that another
 * thread may set to CANCELLED while the work runs. PlaylistExpander is itself a Playlist: it
 * appends tracks from four parallel arrays and hands back a plain Playlist copied through a JSON
 * round trip.
 */
package com.valterio.broery_marantika.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A PlaylistLoader saves it to and loads it from a file in internal
 * storage; a PlaylistExpander builds its tracks from string arrays.
 */
public class Playlist {
    String id;
    String title;
    String filename;
    String folder;
    String description;
    String type;
    String artworkUrl;
    String author;
    String link;
    /**
     * Final, so fromJson and PlaylistExpander.expand fill it in place; list order is the order
     * written to and read from the JSON array.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    JSONObject toJson() throws JSONException {
        // putOpt skips null values, so a null field leaves no key at all rather than a JSON null.
        final JSONObject json = new JSONObject().putOpt("id", id).putOpt("title", title)
                .putOpt("filename", filename).putOpt("folder", folder).putOpt("description", description)
                .putOpt("type", type).putOpt("artworkUrl", artworkUrl).putOpt("author", author)
                .putOpt("link", link);
        final JSONArray array = new JSONArray();
        for (AudioItem track : tracks) {
            array.put(new JSONObject().putOpt("url", track.url).putOpt("title", track.title)
                    .putOpt("description", track.description).putOpt("type", track.type));
        }
        // The tracks key is always written, as an empty array when there are no tracks, because
        // fromJson requires it.
        return json.put("tracks", array);
    }

    /**
     * optString with a null fallback turns keys that toJson left out back into null fields.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        final Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
        playlist.filename = json.optString("filename", null);
        playlist.folder = json.optString("folder", null);
        playlist.description = json.optString("description", null);
        playlist.type = json.optString("type", null);
        playlist.artworkUrl = json.optString("artworkUrl", null);
        playlist.author = json.optString("author", null);
        playlist.link = json.optString("link", null);
        // Unlike the other keys, tracks is mandatory: getJSONArray throws JSONException when it is
        // missing.
        final JSONArray array = json.getJSONArray("tracks");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject track = array.getJSONObject(i);
            playlist.tracks.add(new AudioItem(track.optString("url", null), track.optString("title", null),
                    track.optString("description", null), track.optString("type", null)));
        }
        return playlist;
    }

    /**
     * Saves a playlist to a file in internal storage with the time it was saved, or loads one.
     * Its state may be set to CANCELLED from another thread.
     */
    static class PlaylistLoader {
        /**
         * PENDING until load or save starts, LOADING or SAVING during the work, then DONE or
         * FAILED; CANCELLED is only ever set from outside and finish keeps it.
         */
        enum State { PENDING, LOADING, SAVING, DONE, CANCELLED, FAILED }

        /**
         * Volatile so a CANCELLED written by another thread is seen by finish.
         */
        volatile State state = State.PENDING;
        /**
         * Milliseconds since the epoch at the moment of saving, set by save or read back by load.
         */
        long savedTimestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.LOADING || state == State.SAVING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Throws FileNotFoundException when there is no such file. */
        void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try (FileInputStream in = context.openFileInput(filename)) {
                // The file holds the envelope {savedTimestamp, playlist}; a missing key or bad
                // JSON throws JSONException, which is wrapped below.
                final JSONObject json = new JSONObject(AudioCacheMap.readText(in));
                savedTimestamp = json.getLong("savedTimestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                // Called only after both fields are set, so DONE implies a loaded playlist.
                finish();
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                // A FileNotFoundException is an IOException and passes through unchanged;
                // JSONException is wrapped so callers catch a single type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The timestamp stays on the loader even if serialising or writing fails
                // afterwards.
                savedTimestamp = System.currentTimeMillis();
                final JSONObject json = new JSONObject().put("savedTimestamp", savedTimestamp)
                        .put("playlist", playlist.toJson());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                finish();
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private void finish() {
            // A cancel that arrives mid-work survives: with state CANCELLED at this point it stays
            // CANCELLED, not DONE.
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
        }

        Playlist toPlaylist(Context context) {
            // Null for a loader built without a playlist until a load succeeds.
            return playlist;
        }
    }

    /**
     * Builds the tracks of a playlist from four parallel arrays: files, titles, descriptions and
     * track types. The fields it takes from its parent are set on it before expand.
     */
    static class PlaylistExpander extends Playlist {
        /**
         * The three flags together give the state; isPending is true only while all three are
         * false.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String title) {
            super(id, title);
        }

        boolean isPending() {
            return !running && !done && !cancelled;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }

        /**
         * Adds to whatever tracks are already held. Every other array must be at least as long as
         * files, or indexing throws ArrayIndexOutOfBoundsException.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            // Cancelling is checked before each track, so a cancel mid-loop leaves only the tracks
            // added so far.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            // done is set even after a cancel; isCancelled tells the two outcomes apart.
            done = true;
            return this;
        }

        /** The expanded playlist, or null once cancelled. */
        Playlist toPlaylist() {
            try {
                // The round trip yields a plain Playlist rather than the expander, carrying the
                // same fields and tracks.
                return cancelled ? null : fromJson(toJson());
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
