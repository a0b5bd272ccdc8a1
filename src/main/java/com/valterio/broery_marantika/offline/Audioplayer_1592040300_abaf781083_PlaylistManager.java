/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action to loadPlaylist, expandPlaylist or savePlaylist. Each of these keeps its loader or
 * expander in a field, so onStartCommand and onDestroy, which run on the main thread, can cancel
 * it. The resulting playlist is held in the static currentPlaylist, which expansion uses as its
 * template and saving writes out, so a successful load must come before an expand or save. Every
 * status change goes through setStatus, which also persists the status so that other components
 * can poll it with readStatus and its helpers without binding to the service.
 */
package com.valterio.broery_marantika.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592040300_abaf781083_PlaylistManager extends IntentService {

    /**
     * Shared by the command actions (the action.* names) and the broadcast actions (the
     * broadcast.* names) below.
     */
    public static final String ACTION_PREFIX
            = "com.example.broery_marantika.offline.Audioplayer_1592040300_abaf781083.PlaylistManager.";
    public static final String ACTION_LOAD
            = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND
            = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE
            = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL
            = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_NOT_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_EXPANDED
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_SAVED
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR
            = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID
            = "com.example.broery_marantika.offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME
            = "com.example.broery_marantika.offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.example.broery_marantika.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.example.broery_marantika.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This is the default age limit for ACTION_LOAD when the
     * intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long MAX_AGE_DAY = 24 * 60 * 60 * 1000;
    public static final String EXTRA_STATUS
            = "com.example.broery_marantika.offline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID
            = "com.example.broery_marantika.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID
            = "com.example.broery_marantika.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.example.broery_marantika.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.example.broery_marantika.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * setStatus writes the status into this preferences file under PREFS_KEY_STATUS, and
     * readStatus reads it back from any context.
     */
    protected static final String PREFS_FILE
            = "com.example.broery_marantika.offline.Audioplayer_1592040300_abaf781083.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Volatile because it is written on the worker thread and read by onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read by onHandleIntent on the worker thread, so
     * that a cancel can reach work already under way.
     */
    private volatile boolean cancelRequested;
    /**
     * Holds the latest loader, created by loadPlaylist or by savePlaylist, so that a cancel can
     * mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so that it outlives a single service instance. It is read and replaced through
     * getCurrentPlaylist and setCurrentPlaylist as well as by onHandleIntent.
     */
    private static volatile Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    public Audioplayer_1592040300_abaf781083_PlaylistManager() {
        super("Audioplayer_1592040300_abaf781083_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Unfinished loads and expansions are cancelled, but while the status is SAVING the loader is
     * left running so that a save is not cut short.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                storage != null && (storage.isPending() || storage.isRunning()))
            storage.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * The cancel is handled here because onStartCommand runs on the main thread as soon as the
     * intent arrives. onHandleIntent would only see it after the queued work ahead of it had
     * finished. The intent is still passed to super, so it also gets queued and reaches the empty
     * ACTION_CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (storage != null)
                storage.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        // LOADING is stored first so that pollers see progress. A null or empty filename ends with
        // ERROR_LOADING and an error broadcast.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent sends 0 here, and loadPlaylist treats any value of 0 or less as "no
            // age limit".
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DAY);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // A cancel raised while loading discards even a playlist that loaded successfully, and
            // reports CANCELLED_LOADING with the filename.
            if (cancelRequested || (storage != null && storage.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent in = new Intent();
                    in.setAction(ACTION_LOADED);
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is assigned before the broadcast so that receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    in.putExtra(EXTRA_FILENAME, filename);
                    in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(in);

                }
            } else {
                // EXTRA_STATUS carries the status that loadPlaylist left (NOT_FOUND, STALE or
                // ERROR_LOADING), so receivers can tell why the playlist was not loaded.
                Intent in = new Intent();
                in.setAction(ACTION_NOT_LOADED);
                in.addCategory(Intent.CATEGORY_DEFAULT);
                in.putExtra(EXTRA_STATUS, status.name());
                in.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(in);

            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion needs a playlist already loaded in currentPlaylist as its template.
            // Without one, the result is ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist current = currentPlaylist;
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The id is captured now so that the error broadcasts below refer to the template's
            // id.
            String currentPlaylistId = current.id;

            // These are resource ids of string arrays and default to 0 when absent. They are
            // passed unchecked to getStringArray in expandPlaylist.
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A null filename passes this test, but
            // savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist;
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                playlist = null;
                return;
            } else {
                // use current playlist as template
                playlist = expandPlaylist(
                        current, filesId, titlesId, descriptionsId, typesId);
            }

            // The expander is cancelled from the main thread, so this check catches a cancel that
            // arrived during expand().
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the template playlist current, before currentPlaylist is
                // replaced with the expanded one.
                AudioService.onPlaylistExpanded(current);
                if (playlist != null) {
                    Intent in = new Intent();
                    in.setAction(ACTION_EXPANDED);
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(in);

                }
                // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED first and
                // then either SAVED or ERROR.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Writes whatever currentPlaylist holds. A null playlist or filename ends in
            // ERROR_SAVING inside savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * A new loader reads the file, and the result is accepted only if the load was neither
     * cancelled nor failed and the saved copy is young enough. With maxAgeMillis = 86,400,000: a
     * file saved 2 hours ago has age 7,200,000, so it is FRESH and returned. One saved 25 hours
     * ago is STALE, and null is returned. A savedTimestamp later than now gives a negative age,
     * which is STALE unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage == null)
            return null;

        try {
            // The time is taken before the load, so the load's own duration does not count toward
            // the age.
            long now = System.currentTimeMillis();
            storage.load(this, filename);
            if (! storage.isCancelled() && ! storage.hasFailed()) {
                long age = now - storage.savedTimestamp;

                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = storage.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else
                    setStatus(PlaylistStatus.STALE);
            } else
                setStatus(PlaylistStatus.ERROR_LOADING);
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException and is caught first, so a missing
            // file is reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }


    /**
     * The expander is built from the template's id and filename, and its folder, description,
     * title and type are copied over. It then turns the four string arrays into the expanded
     * playlist.
     */
    private Playlist expandPlaylist(Playlist source, int fileArrayId, int titleArrayId,
                                    int descriptionArrayId, int typeArrayId) {
        Resources resources;
        if (source == null || (resources = getResources()) == null) {
            return null;
        }

        expander = new Playlist.PlaylistExpander(source.id, source.filename);
        if (expander == null) {
            return null;
        }
        // getStringArray throws Resources.NotFoundException for an id that names no array, so all
        // four ids must refer to existing string arrays.
        String[] files = resources.getStringArray(fileArrayId);
        String[] titles = resources.getStringArray(titleArrayId);
        String[] descriptions = resources.getStringArray(descriptionArrayId);
        String[] types = resources.getStringArray(typeArrayId);

        expander.folder = source.folder;
        expander.description = source.description;
        expander.title = source.title;
        expander.type = source.type;
        return expander.expand(files, titles, descriptions, types).toPlaylist();
    }


    /**
     * Success broadcasts SAVED and returns early. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast. The new loader replaces
     * storage, which is why onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null)
                return;
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is kept in memory for broadcasts and in preferences for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putString(key, status.name());
        // Every caller runs on the worker thread, so the synchronous commit does not block the
        // main thread. The stored value is visible to pollers once this returns.
        editor.commit();
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise the stored name is mapped back
     * with valueOf, which throws IllegalArgumentException for a name that matches no
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs == null || ! prefs.contains(PREFS_KEY_STATUS))
            return status;
        String name = prefs.getString(PREFS_KEY_STATUS, status.name());
        return PlaylistStatus.valueOf(name);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other helpers, this reads the persisted value, so it reflects the last status set
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so any saved copy that loads
     * without error is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent in = new Intent(Audioplayer_1592040300_abaf781083_PlaylistManager.ACTION_LOAD, null, context,
                Audioplayer_1592040300_abaf781083_PlaylistManager.class);
        in.putExtra(Audioplayer_1592040300_abaf781083_PlaylistManager.EXTRA_FILENAME, filename);
        in.putExtra(Audioplayer_1592040300_abaf781083_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return in;
    }

    private void broadcastSaved(String filename) {
        Intent in = new Intent();
        in.setAction(ACTION_SAVED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(in);

    }

    /**
     * EXTRA_STATUS is taken from the current status, so callers set the error status before
     * calling this. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent in = new Intent();
        in.setAction(ACTION_ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            in.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(in);

    }

}
