/*
 * Runs playlist work one request at a time on the IntentService worker thread: load reads a saved
 * playlist file through a PlaylistLoader and checks its age, expand builds a playlist from four
 * string-array resources on top of the current playlist, and save writes the current playlist to a
 * file. Each outcome goes out as a local broadcast carrying a status name, filename or playlist
 * id. The static currentPlaylist is shared state: expand and save read it, and a successful load
 * or expand replaces it. Status is kept both in a field and in private shared preferences, so
 * other components can query it through the static helpers.
 */
package com.valterio.broery_marantika.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.valterio.broery_marantika.offline.Playlist.PlaylistExpander;
import com.valterio.broery_marantika.offline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Creates new {@link Playlist} objects, loading and parsing playlist files
 * from internal storage and/or expanding playlists from resources.
 * This service itself is NOT responsible for playing the audio tracks.
 */
public class PlaylistManager extends IntentService {
    /**
     * Replaced on every load and save; volatile because onStartCommand and onDestroy run on the
     * main thread and set its state while the worker may be using it.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by a cancel intent and cleared nowhere in this class, so a load or expand handled later
     * by the same instance takes its cancelled path.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError and the not-loaded reply read this field, so each path sets the status before
     * it broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance of the service and by callers of the static
     * accessors.
     */
    private static volatile Playlist currentPlaylist;

    // Constants
    private static final String ACTION_PREFIX = "com.exampledev.broery_marantika.offline.Audioplayer_1592040297_d3965d66d8.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.exampledev.broery_marantika.offline.PlaylistManager.";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    /**
     * Broadcast actions are built on ACTION_PREFIX, while the extras above use EXTRA_PREFIX.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1592040297_d3965d66d8_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path dereferences broadcastManager, so it must be set here before any
        // intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone; otherwise a pending or running
        // load is marked cancelled as the service goes down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind earlier queued work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id stops the service even if other intents are still
            // queued; onDestroy then repeats its own cancellation checks.
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it when it comes
        // up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000*60*60*24 = 86,400,000 ms (one day) applies only when the
                // extra is missing; createLoadIntent always puts 0, so loads it builds never
                // expire.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist loaded = null;
                // A null or empty filename is rejected without creating a loader, with
                // ERROR_LOADING in the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    loaded = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Any cancel signal, from the flag or from either worker object, wins over the
                // load result, so a playlist loaded while a cancel arrived is dropped and never
                // becomes current.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loaded == null) {
                    // A null result covers NOT_FOUND, STALE and ERROR_LOADING, all set inside
                    // loadPlaylist; the reply carries that status so receivers can tell them
                    // apart.
                    final Intent reply = new Intent();
                    reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    reply.putExtra(EXTRA_STATUS, status.name());
                    reply.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(reply);
                } else {
                    if (loaded != null) {
                        final Intent reply = new Intent();
                        reply.setAction(BROADCAST_PLAYLIST_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist sees it.
                        currentPlaylist = loaded;
                        reply.putExtra(EXTRA_FILENAME, filename);
                        reply.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcastManager.sendBroadcast(reply);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loaded = null;
                Playlist parent = PlaylistManager.getCurrentPlaylist();
                // Expanding needs a playlist from an earlier load or expand; without one the error
                // broadcast has neither filename nor playlist id.
                if (parent == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String parentPlaylistId = parent.id;

                // Callers must supply all four ids; a missing extra defaults to 0, which is not a
                // valid resource id.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename blocks saving here; a null filename with the flag set
                // still reaches savePlaylist, which then sets ERROR_SAVING and broadcasts an error
                // after the expanded broadcast has gone out.
                final boolean saveAllowed = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    loaded = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parent.id);
                    return;
                } else if (parent != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // A new expander is made per request and stored in the field so that
                        // onStartCommand and onDestroy can cancel it while expand runs.
                        expander = new PlaylistExpander(parent.id, parent.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.description = parent.description;
                            expander.artworkUrl = parent.artworkUrl;
                            expander.author = parent.author;
                            expander.link = parent.link;

                            loaded = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }

                // Only the expander's own cancel state is checked here; the flag was checked once
                // before expanding began.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentPlaylistId);
                } else if (loaded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the parent playlist, and currentPlaylist still holds
                    // the parent at this point.
                    AudioService.onPlaylistExpanded(parent);

                    if (loaded != null) {
                        final Intent reply = new Intent();
                        reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current, so a following save or expand
                        // works on it rather than on the parent.
                        currentPlaylist = loaded;
                        reply.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcastManager.sendBroadcast(reply);
                    }

                    if (saveAllowed) {
                        // Saving runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        savePlaylist(loaded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, parentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Save writes whatever is current at the time it is handled; with no current
                // playlist savePlaylist reports ERROR_SAVING.
                Playlist parent = PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(parent, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Fetch a playlist file from internal storage and load its contents.
     *
     * @param filename
     *            Name of the playlist file in internal storage to load
     * @param maxAge
     *            Duration in milliseconds that the playlist should be valid
     *            before expired. If the difference between the current time
     *            and the loader's saved timestamp is greater than
     *            this period, then this method returns <code>null</code>. Pass
     *            0 if the playlist file never expires.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        // The loader is stored in the field before loading starts so that a cancel on the main
        // thread can reach it mid-load.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: savedTimestamp 1,000 and now 4,000 give elapsed 3,000; with maxAge
                    // 5,000 the playlist is FRESH, with maxAge 2,000 it is STALE. A negative
                    // elapsed, a timestamp later than now, is STALE unless maxAge is 0 or less.
                    long elapsed = now - loader.savedTimestamp;
                    if (maxAge <= 0 || (elapsed >= 0 && elapsed <= maxAge)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status; the caller then sends PLAYLIST_NOT_LOADED
                // carrying NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, null filename or empty filename is rejected with an error broadcast and
        // nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field while status is SAVING, so onDestroy leaves it
            // alone during the write.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // STATUS HELPER METHODS

    private void setStatus(final PlaylistStatus status) {
        // Field and preference are updated together, so in-process readers and getStatus agree.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.exampledev.broery_marantika.offline.Audioplayer_1592040297_d3965d66d8.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step runs; its result is not checked.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored preference, not the field, so it returns the last status written by any
     * instance, even after the service is destroyed, and UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(
                "com.exampledev.broery_marantika.offline.Audioplayer_1592040297_d3965d66d8.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            statusValue = PlaylistStatus.valueOf(name);
        }
        return statusValue;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        // Built as an explicit intent so it starts this service; the zero max age means the loaded
        // file never counts as stale.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static Intent createExpandIntent(final Context context, final String filename, final boolean save,
                                     final int filesResId, final int titlesResId,
                                     final int descriptionsResId, final int trackTypesResId) {
        // Passing false for save means the expanded playlist is only kept in memory as the current
        // playlist.
        return new Intent(ACTION_EXPAND, null, context, PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_SAVE_AFTER_EXPANDING, save)
                .putExtra(EXTRA_FILES_RES_ID, filesResId).putExtra(EXTRA_TITLES_RES_ID, titlesResId)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
    }

    ////////////////////////////////////////////////////////////////////////////
    // BROADCAST METHODS

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, String playlistId) {
        // The extras are added only when non-null, so receivers must handle an error broadcast
        // that lacks filename or playlist id.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field as it stands, which is why callers set the status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * All broadcast action names start with this prefix, so code outside the class can recognise
     * them by it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
