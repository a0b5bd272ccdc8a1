/*
 * Keeps an in-memory AudioCacheMap of downloaded audio items and coordinates helper services
 * through intents: AudioCacheSaver and AudioCacheLoader write and read the map under a file name,
 * FileDownloader fetches audio, and AudioCacheUpdater records downloads for a cache file other
 * than the current one. Each helper reports back through local broadcasts, which four inner
 * receivers registered in onCreate pick up. Those receivers update item states, clear the
 * savingFileName and loadingFileName guards, maintain pendingDownloads and foregroundCount, and
 * re-broadcast the results under AudioCache action names. Any item status change stamps
 * lastAccessTime, and a save is due when that time is later than lastSaveTime, which is set when a
 * save is reported. The static cacheMaps table lets a map be found by its file name from other
 * code.
 */
package com.valterio.broery_marantika.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService is responsible for saving and loading cache data. It also
 * provides methods to handle AudioCache data.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Capacity given to every AudioCacheMap this class creates, in onCreate and in switchCache.
     * getDefaultCapacity also exposes it to the rest of the package.
     */
    private static final int DEFAULT_CAPACITY = 1024;

    /**
     * Created lazily by getNotificationBuilder and then reused. Progress updates change the text
     * and bar on this same builder instead of starting a new notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts open foreground requests. startForegroundNotification adds one, and every download
     * end path subtracts one and clamps the result at zero. stopForeground runs only when the
     * count reaches zero.
     */
    private int foregroundCount;

    /**
     * Set in onCreate. It registers the four receivers and sends every outgoing broadcast, so
     * nothing here may broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    private StatusListener statusListener;

    /**
     * The active map. switchCache and the merge-load path replace it, and onDestroy sets it to
     * null, which is why the public accessors check for null first.
     */
    private AudioCacheMap cache;
    /**
     * Name under which the active map is saved. While it is empty, SAVE_CACHE and LOAD_CACHE
     * requests that carry no file name do nothing. setCurrentFileName treats the first non-empty
     * name as a merge target.
     */
    private String currentFileName = "";

    /**
     * Static, so it is shared by all instances and outlives onDestroy. registerCache creates it
     * lazily as a ConcurrentHashMap. startSaver puts the map here before it sends only the file
     * name to AudioCacheSaver.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the save currently running, or empty. startSaver refuses a second save of the same
     * name. The saver receiver ignores results for any other name and clears this on SAVED,
     * CANCELLED or ERROR.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Name of the load currently running, or empty. startLoader refuses to start the same name
     * twice. The loader receiver clears it when a non-merge load for that name finishes, is
     * cancelled, is not found or fails.
     */
    private String loadingFileName;
    /**
     * A load to start once the running save reports back. Each saver outcome starts it and resets
     * it to empty. startLoader also empties it when it starts that same name directly, so the load
     * is not started a second time.
     */
    private String queuedFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    /**
     * Stamped with the current time on every item status change and after a load is adopted.
     * hasPendingChanges compares it with lastSaveTime.
     */
    private long lastAccessTime;
    /**
     * Set when the saver reports SAVED for savingFileName. For example, with lastAccessTime at
     * 5000 and SAVED handled at 6000, hasPendingChanges is false until the next change.
     */
    private long lastSaveTime;
    /**
     * URIs whose download this service started or saw reported as DOWNLOADING. Created lazily and
     * set back to null once emptied, so null means no download is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Given to every map this service adopts. It turns a deletion result into a DELETED broadcast,
     * or into an ERROR broadcast that carries the unable_to_delete_file message with the path.
     */
    private AudioCacheMap.DeleteCallback cacheDeleteCallback = new AudioCacheMap.DeleteCallback() {
        /**
         * Callback to notify the deletion result of a file handled by a cache.
         * @param key     Hash key identifying the cached item, typically a URI.
         * @param path    Full file path.
         * @param deleted If true, the file has been deleted.
         */
        @Override
        public void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to every map this service adopts. Stamping lastAccessTime first makes the next
     * saveIfChanged write the map. The optional statusListener is told only after the broadcast
     * has gone out.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        /**
         * Called when the state of a cache item has changed.
         * @param key   Hash key identifying the cached item, typically a URI.
         * @param state Current state of the item.
         */
        @Override
        public final void onStatusChanged(final String key, final CacheItem.State state) {
            AudioCacheService.this.lastAccessTime = System.currentTimeMillis(); // Flag cache as modified for later saving

            AudioCacheService.this.broadcastStatusChange(key, state);

            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Android creates services through this no-argument constructor. All setup happens in
     * onCreate, once the Context is usable.
     */
    public AudioCacheService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both are needed before the channel setup and the receiver registration below.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26 onwards, and notifications posted there without
        // a channel are not shown. The id "audio_cache" must match the channel id used in
        // getNotificationBuilder. The channel is low importance, hidden on the lock screen, and
        // has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // The map is replaced when it is missing or is the shared EMPTY instance, so that the
        // service works on a map of its own that carries this service's delete callback.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(DEFAULT_CAPACITY, this.cacheDeleteCallback);
        }

        // From here on, every status change in the map stamps lastAccessTime and is broadcast.
        this.cache.statusListener = this.cacheStatusListener;

        // Broadcast Receivers
        if (this.downloaderReceiver == null) {
            // Each receiver is registered once, guarded by its null check, and unregistered in
            // onDestroy. Its filter lists exactly the actions its onReceive handles, and the
            // DEFAULT category must also be present on the sent intents for them to match.
            final IntentFilter downloaderFilter = new IntentFilter("com.appmaker.broery_marantika.offline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.appmaker.broery_marantika.offline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.appmaker.broery_marantika.offline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.appmaker.broery_marantika.offline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.appmaker.broery_marantika.offline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        if (this.saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.appmaker.broery_marantika.offline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.appmaker.broery_marantika.offline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.appmaker.broery_marantika.offline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // The save guard starts empty, so no stale name blocks the first save.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.appmaker.broery_marantika.offline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.appmaker.broery_marantika.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.appmaker.broery_marantika.offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.appmaker.broery_marantika.offline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // The load guard starts empty for the same reason.
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.appmaker.broery_marantika.offline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.appmaker.broery_marantika.offline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.appmaker.broery_marantika.offline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM change nothing, but START still starts the
        // service. Every path returns START_NOT_STICKY, so the system does not recreate the
        // service after killing it.
        final String action = intent.getAction();
        if (action.equals("com.appmaker.broery_marantika.offline.AudioCache.action.START")) {
            // do nothing
        }
        else if (action.equals("com.appmaker.broery_marantika.offline.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFileName. If that is also empty
            // there is nothing to save under, and the request ends here.
            String fileName = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
                else {
                    return START_NOT_STICKY;
                }
            }

            // With ONLY_IF_CHANGED true, the save runs only if a status change came after the last
            // reported save. With the extra absent or false, the save always runs, unless
            // startSaver sees the same name already saving.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.appmaker.broery_marantika.offline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveFile(fileName);
            }
        }
        else if (action.equals("com.appmaker.broery_marantika.offline.AudioCache.action.LOAD_CACHE")) {
            // Uses the same file name fallback as SAVE_CACHE. startLoader ignores a name that is
            // already loading.
            String fileName = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
                else {
                    return START_NOT_STICKY;
                }
            }

            startLoader(fileName);
        }
        else if (action.equals("com.appmaker.broery_marantika.offline.AudioCache.action.SET_ITEM")) {
            // do nothing
        }
        else if (action.equals("com.appmaker.broery_marantika.offline.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE true skips the "already cached" check in downloadFile. AUTOPLAY and the
            // optional AUTOPLAY_INTENT are passed through to FileDownloader, and the PendingIntent
            // is sent once the download is reported done.
            final String fromUri = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.appmaker.broery_marantika.offline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.appmaker.broery_marantika.offline.extra.AUTOPLAY", false);
            final PendingIntent intent2 = intent.getParcelableExtra("com.appmaker.broery_marantika.offline.extra.AUTOPLAY_INTENT");

            downloadFile(fromUri, overwrite, autoplay, intent2);
        }
        else if (action.equals("com.appmaker.broery_marantika.offline.AudioCache.action.DELETE")) {
            // Deletion runs asynchronously, and its outcome is reported through the DELETED or
            // ERROR broadcasts.
            final String fromUri = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.FROM_URI");

            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Every call adds one to foregroundCount, and each finished, cancelled or failed download, or
     * call that starts none, takes one away. The service leaves the foreground state only when the
     * count comes back to zero. All downloads share one notification id, so later calls replace
     * the notification instead of adding new ones.
     */
    private void startForegroundNotification(final Notification notification) {
        this.foregroundCount++;

        this.startForeground(R.id.audio_download_notification, notification);
    }

    private void stopForegroundNotification() {
        // Clamping at zero keeps an extra call from pushing the count below zero, which would
        // delay the next real stop. stopForeground(true) also removes the notification.
        this.foregroundCount--;
        if (this.foregroundCount <= 0) {
            this.foregroundCount = 0;
            this.stopForeground(true);
        }
    }

    /**
     * Saves under currentFileName only when hasPendingChanges reports a change since the last
     * reported save. startSaver drops the call when currentFileName is empty.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(this.currentFileName, this.cache);
        }
    }

    /**
     * Saves without checking for changes.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, this.cache);
    }

    private void startSaver(String fileName, AudioCacheMap cache) {
        // A name and a map are both required. A request for the name already being saved is
        // dropped, not queued, so changes made during that save wait for a later save.
        if (fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }
        if (fileName.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the name before the saver starts, because the intent carries
        // only the name.
        registerCache(fileName, cache);
        intent.putExtra("com.appmaker.broery_marantika.offline.extra.FILENAME", fileName);
        this.savingFileName = fileName;

        // ContextCompat uses startForegroundService on API 26 and later. A service started that
        // way has to call startForeground soon after it starts, or the platform stops it.
        ContextCompat.startForegroundService(this, intent);
    }

    void startLoader(final String fileName) {
        // Empty names and a name already loading are ignored. The load is plain startService, and
        // its result arrives at AudioCacheLoaderReceiver.
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(loadingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.appmaker.broery_marantika.offline.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        // If the name being loaded was also queued behind a save, the queue is cleared, so the
        // saver receiver does not start the same load again.
        if (loadingFileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * An empty name is ignored, and a null map removes the entry for that name. The table is
     * created on first use.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (AudioCacheService.cacheMaps == null) {
            AudioCacheService.cacheMaps = new ConcurrentHashMap <>();
        }

        if (AudioCacheService.cacheMaps != null) {
            if (cache != null) {
                AudioCacheService.cacheMaps.put(fileName, cache);
            }
            else {
                AudioCacheService.cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, when no map has been registered yet, or when the name is
     * unknown.
     */
    public static AudioCacheMap getCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
            return AudioCacheService.cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * fileName must not be null, because length() is called on it. A name marked notfound_ by
     * markNotFound is never requested again, and neither is the current name. Example: with
     * current "a", loadAndMerge("b") starts a merge load of "b" unless notfound_b is set.
     */
    public final void loadAndMerge(final String fileName) {
        if (fileName.length() <= 0) {
            return;
        }

        boolean notFound = false;
        if (fileName.length() > 0) {
            final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }

        if (!notFound && !fileName.equals(this.currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.appmaker.broery_marantika.offline.extra.FILENAME", fileName);
            // MERGE_AND_DELETE makes the LOADED handler merge the current items into the loaded
            // map, adopt it and delete that file. A FILE_NOT_FOUND result with this extra only
            // marks the name.
            intent.putExtra("com.appmaker.broery_marantika.offline.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    private void switchCache(final String fileName, final boolean merge) {
        // When no map is registered under the name, a fresh empty one becomes active and a load is
        // started to fill it. The previous map's items are not carried over on this path.
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            this.cache = new AudioCacheMap(DEFAULT_CAPACITY, cacheDeleteCallback);
            this.cache.statusListener = this.cacheStatusListener;
            registerCache(fileName, this.cache);
            // The LOADED result for this name is handled only if it matches currentFileName, which
            // is set at the end of this method.
            startLoader(fileName);
        }
        else {
            // A registered map is adopted. It gets this service's callbacks, and with merge set it
            // also gets the current map's items.
            cache.deleteCallback = this.cacheDeleteCallback;
            cache.statusListener = this.cacheStatusListener;
            if (merge && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }

        this.currentFileName = fileName;
    }

    /**
     * fileName must not be null. An empty name or the current name changes nothing.
     */
    public final void setCurrentFileName(final String fileName) {
        if (fileName.length() <= 0) {
            return;
        }

        if (this.cache != null) {
            if (fileName.equals(this.currentFileName)) {
                return;
            }

            // For the first name (current empty), the switch merges, so items gathered before any
            // name was set are kept in the named map.
            if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                switchCache(fileName, true);
            }
            else {
                // When switching away from a named cache, the old map is registered and saved
                // under its old name before the new one becomes active, and nothing is merged.
                registerCache(this.currentFileName, this.cache);
                saveFile(this.currentFileName);
                switchCache(fileName, false);
            }
        }
        else {
            switchCache(fileName, false);
        }
    }

    /**
     * Strictly later, so equal stamps count as saved. At start both are 0, so nothing is pending.
     */
    private boolean hasPendingChanges() {
        return (this.lastAccessTime > this.lastSaveTime);
    }

    private void addPendingDownload(final String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet <>();
        }
        // The collection is a set, so adding the same URI twice keeps one entry.
        this.pendingDownloads.add(key);
    }

    boolean isPendingDownload(final String key) {
        // False for a null key or while no download is pending.
        return (this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key));
    }

    /**
     * Downloads without overwrite, autoplay or a PendingIntent. The result is that of
     * downloadFile.
     */
    public final boolean download(final String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Uses the channel created in onCreate. The notification is ongoing, alerts only once
            // and shows no time, so frequent progress updates do not alert again.
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                                               .setContentTitle(this.getString(R.string.status_downloading))
                                               .setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                                               .setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    public final boolean downloadFile(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent intent) {
        // A URI that is already pending returns true before the foreground count is raised, so
        // repeat requests do not unbalance foregroundCount.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        // The service enters the foreground before the arguments are checked, so a call that
        // returns below without starting a download takes it back at once. Otherwise the
        // DOWNLOADED, CANCELLED and ERROR events take it away again.
        startForegroundNotification(this.getNotificationBuilder()
                                            .setContentText("").build());

        // Returns false with no active map or an empty URI. True means the download was started,
        // was already pending, or the file is already on disk.
        if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
            stopForegroundNotification();
            return false;
        }

        String filePath;
        // Without overwrite, a cached item whose file still exists is marked READY and reported as
        // ALREADY_IN_CACHE with its path. If the file is gone, the code falls through and
        // downloads it again.
        if (!overwrite && this.cache.isCached(fromUri)) {
            filePath = this.cache.getFilePath(fromUri);
            if ((new File(filePath)).exists()) {
                this.cache.setState(fromUri, CacheItem.State.READY);

                broadcastAlreadyInCache(fromUri, filePath);
                stopForegroundNotification();
                return true;
            }
        }

        // When offline, the request fails without changing the item state.
        if (!ConnectivityCheck.isOnline()) {
            stopForegroundNotification();
            return false;
        }

        // QUEUED is set before the downloader starts, which lets cancelDownload send a cancel for
        // it right away.
        this.cache.setState(fromUri, CacheItem.State.QUEUED);

        final File cacheFile = new File(this.cache.getPath());
        // Creates the cache directory tree if needed. The result of mkdirs is not checked.
        cacheFile.mkdirs();

        // The item gets a temporary path from the map. TO_PATH is then read back through
        // getFilePath, so the downloader receives whatever path the map reports for this item.
        this.cache.setPath(fromUri, filePath = this.cache.createTempFilePath(fromUri));

        final Intent intent2 = new Intent(this, FileDownloader.class);
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.FROM_URI", fromUri);
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.TO_PATH", this.cache.getFilePath(fromUri));
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.ACCEPT_HEADER", "audio/*");
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file active now. FileDownloaderReceiver compares this
        // tag with currentFileName, because the active cache may have changed by the time the
        // result arrives.
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.TIMESTAMP", System.currentTimeMillis());
        if (intent != null) {
            intent2.putExtra("com.appmaker.broery_marantika.offline.extra.AUTOPLAY_INTENT", intent);
        }
        // The overwrite argument only controls the cache check above. The downloader is always
        // sent false.
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.OVERWRITE", false);
        ArrayList <String> unacceptableMimeTypes = new ArrayList <>();
        unacceptableMimeTypes.add("text/html");
        intent2.putStringArrayListExtra("com.appmaker.broery_marantika.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        AudioCacheService.this.startService(intent2);

        // Recorded after the downloader starts. A later DOWNLOADING report adds it again, which
        // the set ignores.
        addPendingDownload(fromUri);
        return true;
    }

    public final void cancelDownload(final String fromUri) {
        // A cancel is sent only for items that are QUEUED or DOWNLOADING. The downloader's
        // CANCELLED broadcast then updates the state, pendingDownloads and the foreground count.
        if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }

        final CacheItem.State state = this.cache.getState(fromUri);
        if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
            final Intent intent = new Intent("com.appmaker.broery_marantika.offline.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.appmaker.broery_marantika.offline.extra.FROM_URI", fromUri);
            intent.putExtra("com.appmaker.broery_marantika.offline.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.appmaker.broery_marantika.offline.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            this.startService(intent);
        }
    } // cancelDownload

    public final boolean deleteCachedFile(final String fromUri) {
        // Works only while online and only for cached items, and otherwise returns false. It
        // returns true once deletion has started, when the file is already gone, or when the path
        // is empty. In the empty-path case nothing changes.
        if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (ConnectivityCheck.isOnline() && this.cache.isCached(fromUri)) {
            final String path = this.cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    // Deletion runs in FileDeleteTask, and its callback runs later. On success the
                    // item's flag is cleared, its state is reset to READY and DELETED is
                    // broadcast. On failure an ERROR with the path is broadcast.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                AudioCacheService.this.cache.setFlag(fromUri, false);
                                AudioCacheService.this.cache.setState(fromUri, CacheItem.State.READY);

                                AudioCacheService.this.broadcastDeleted(fromUri, path);
                            }
                            else {
                                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                }
                else {
                    // When the file is already missing, the item is reset the same way without any
                    // broadcast.
                    AudioCacheService.this.cache.setFlag(fromUri, false);
                    AudioCacheService.this.cache.setState(fromUri, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * These accessors all delegate to the active map. When it is null, as after onDestroy, they
     * return "", false or an empty item instead of throwing, and the setters do nothing.
     */
    public final String getCachePath() {
        if (this.cache != null) {
            return this.cache.getPath();
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map, so callers need no null
     * check.
     */
    public final CacheItem getCacheItem(final String key) {
        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasCacheItem(final String key) {
        if (this.cache != null) {
            return this.cache.contains(key);
        }
        return false;
    }

    public final boolean isCached(final String key) {
        if (this.cache != null) {
            return this.cache.isCached(key);
        }
        return false;
    }

    public final void setItemFlag(final String key, final boolean flag) {
        if (this.cache != null) {
            this.cache.setFlag(key, flag);
        }
    }

    public final void setItemProgress(final String key, final int progress) {
        if (this.cache != null) {
            this.cache.setProgress(key, progress);
        }
    }

    public final void setItemState(final String key, final CacheItem.State state) {
        if (this.cache != null) {
            this.cache.setState(key, state);
        }
    }

    public final void setItemProgressState(final String key, final int progress, final CacheItem.State state) {
        if (this.cache != null) {
            this.cache.setProgressState(key, progress, state);
        }
    }

    public final String getItemPath(final String key) {
        if (this.cache != null) {
            return this.cache.getFilePath(key);
        }
        return "";
    }

    public final String getItemTempPath(final String key) {
        if (this.cache != null) {
            return this.cache.getTempFilePath(key);
        }
        return "";
    }

    @Override
    public void onDestroy() {

        // broadcasting receivers
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so that no helper result reaches a service that is
            // shutting down. The guards are cleared along with them.
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Other
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder <>(this);
    }

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Broadcast Sender
     */

    final void broadcastStatusChange(final String key, final CacheItem.State state) {
        // state must not be null, because name() is called on it. The enum name goes into STATUS
        // and the item key into FILE.
        final Intent intent2 = new Intent();
        intent2.setAction("com.appmaker.broery_marantika.offline.AudioCache.broadcast.STATUS_CHANGE");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.STATUS", state.name());
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent2);
    }

    /**
     * DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE and DELETED all carry the item key in FROM_URI and
     * the file path in TO_PATH.
     */
    final void broadcastDownloading(final String fromUri, final String toPath) {
        // Broadcast Downloading
        final Intent intent2 = new Intent();
        intent2.setAction("com.appmaker.broery_marantika.offline.AudioCache.broadcast.DOWNLOADING");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.FROM_URI", fromUri);
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent2);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        // Broadcast Downloaded
        final Intent intent2 = new Intent();
        intent2.setAction("com.appmaker.broery_marantika.offline.AudioCache.broadcast.DOWNLOADED");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.FROM_URI", fromUri);
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent2);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        // Broadcast Already In Cache
        final Intent intent2 = new Intent();
        intent2.setAction("com.appmaker.broery_marantika.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.FROM_URI", fromUri);
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent2);
    }

    /**
     * LOADED and CANCELLED carry the cache file name in FILENAME. CANCELLED is sent for both saves
     * and loads.
     */
    final void broadcastLoaded(final String fileName) {
        // Broadcast Loaded
        final Intent intent2 = new Intent();
        intent2.setAction("com.appmaker.broery_marantika.offline.AudioCache.broadcast.LOADED");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent2);
    }

    final void broadcastCancelled(final String fileName) {
        // Broadcast Cancelled
        final Intent intent2 = new Intent();
        intent2.setAction("com.appmaker.broery_marantika.offline.AudioCache.broadcast.CANCELLED");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent2);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        // Broadcast Deleted
        final Intent intent2 = new Intent();
        intent2.setAction("com.appmaker.broery_marantika.offline.AudioCache.broadcast.DELETED");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.FROM_URI", fromUri);
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent2);
    }

    /**
     * Broadcast Error without a related file.
     */
    final void broadcastError() {
        // Broadcast Error
        final Intent intent2 = new Intent();
        // FILE is empty and ERROR_MESSAGE is absent, so receivers get null for the message.
        intent2.setAction("com.appmaker.broery_marantika.offline.AudioCache.broadcast.ERROR");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent2);
    }

    /**
     * Broadcast Error with the related file
     * @param file    related file
     * @param message error message
     */
    final void broadcastErrorMessage(final String file, final String message) {
        // Broadcast Error
        final Intent intent2 = new Intent();
        intent2.setAction("com.appmaker.broery_marantika.offline.AudioCache.broadcast.ERROR");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.ERROR_MESSAGE", message);
        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent2);
    }

    /**
     * Stores notfound_<name> as true in the private "AudioCacheService" preferences. apply writes
     * to disk in the background. loadAndMerge reads this key and skips the name from then on.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /* -------------------------------------------------------------------------------------------------------------------------------- *
     * Receivers
     * -------------------------------------------------------------------------------------------------------------------------------- */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Results are matched against savingFileName, and results for any other name are
            // ignored. Every outcome clears the guard and then starts a load that was queued
            // behind the save.
            final String action = intent.getAction();
            if ("com.appmaker.broery_marantika.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Stamping the save time turns hasPendingChanges false until the next status
                    // change.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();

                    // broadcast saved
                    final Intent intent2 = new Intent();
                    intent2.setAction("com.appmaker.broery_marantika.offline.AudioCache.broadcast.SAVED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.appmaker.broery_marantika.offline.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(intent2);

                    AudioCacheService.this.savingFileName = "";

                    // startLoader already clears queuedFileName when it starts that same name, and
                    // the reset here repeats it.
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
            else if ("com.appmaker.broery_marantika.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {

                    // broadcast cancelled
                    AudioCacheService.this.broadcastCancelled(fileName);

                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
            else if ("com.appmaker.broery_marantika.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {

                    // broadcast error
                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.savingFileName = "";

                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        startLoader(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Merge loads and normal loads are told apart by MERGE_AND_DELETE, which the loader
            // echoes back from the request.
            final String action = intent.getAction();
            if ("com.appmaker.broery_marantika.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    final boolean merge = intent.getBooleanExtra("com.appmaker.broery_marantika.offline.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // adopt the loaded cache, merge the current items into it, then delete its file
                        final AudioCacheMap cache = (fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName) ? AudioCacheService.getCache(fileName) : null);
                        if (cache != null) {
                            if (cache != null) {
                                cache.deleteCallback = AudioCacheService.this.cacheDeleteCallback;
                                cache.statusListener = AudioCacheService.this.cacheStatusListener;
                                // Current items are merged into the loaded map, which becomes
                                // active and is registered under the current name. Example:
                                // current "a", merge of "b": b's map gets a's items and is now
                                // stored as "a".
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cache.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;
                                AudioCacheService.registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
                            }

                            // getFileStreamPath resolves the name in the app's private files
                            // directory. The deletion result is ignored.
                            final File file = getFileStreamPath(fileName);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public void onResult(boolean deleted) {

                                    }
                                });
                                task.execute(path);
                            }

                            // The loaded name is marked and removed from the table, so
                            // loadAndMerge will not load it again.
                            markNotFound(AudioCacheService.this, fileName);

                            if (fileName != null && fileName.length() > 0 && AudioCacheService.this.cacheMaps != null) {
                                AudioCacheService.this.cacheMaps.remove(fileName);
                            }

                            // Stamping the time makes the next saveIfChanged write the merged map
                            // under the current name.
                            AudioCacheService.this.lastAccessTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        switchCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.queuedFileName)) {
                            AudioCacheService.this.queuedFileName = "";
                        }

                        AudioCacheService.this.lastAccessTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);

                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
            else if ("com.appmaker.broery_marantika.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.FILENAME");
                // A cancelled load is reported only if it is the load in progress.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);

                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else if ("com.appmaker.broery_marantika.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.appmaker.broery_marantika.offline.extra.MERGE_AND_DELETE", false);
                // For a merge load that found no file, the name is marked so it is not requested
                // again, and nothing is broadcast.
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else if ("com.appmaker.broery_marantika.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.appmaker.broery_marantika.offline.extra.MERGE_AND_DELETE", false);
                // Merge load errors are dropped without a broadcast and are not marked, so a later
                // loadAndMerge tries that name again.
                if (!merge && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // A result belongs to the active cache when its AUDIO_CACHE_FILENAME tag equals
            // currentFileName. Otherwise a state update is applied only if the active map already
            // holds that URI.
            final String fileName = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.AUDIO_CACHE_FILENAME");
            final boolean forThisFile = (fileName != null && fileName.equals(AudioCacheService.this.currentFileName));

            if ("com.appmaker.broery_marantika.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.FROM_URI");
                // DOWNLOADING updates the state and pendingDownloads and is re-broadcast. It does
                // not change the foreground count.
                if (fromUri != null && fromUri.length() > 0 && (forThisFile || AudioCacheService.this.cache.contains(fromUri))) {
                    final String toPath = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.TO_PATH");
                    AudioCacheService.this.cache.setState(fromUri, CacheItem.State.DOWNLOADING);

                    addPendingDownload(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            } // if downloading

            if ("com.appmaker.broery_marantika.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forThisFile || AudioCacheService.this.cache.contains(fromUri))) {
                    final String filePath = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.TO_PATH");
                    // The flag marks the item as held on disk, which deleteCachedFile later
                    // clears.
                    AudioCacheService.this.cache.setFlag(fromUri, true);
                    AudioCacheService.this.cache.setState(fromUri, CacheItem.State.DOWNLOADED);

                    // autoplay
                    final boolean autoplay = intent.getBooleanExtra("com.appmaker.broery_marantika.offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.appmaker.broery_marantika.offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // A cancelled PendingIntent is ignored, so the download is still
                            // recorded and broadcast.
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Computed before removal, because removing the URI would make
                    // isPendingDownload return false.
                    boolean pendingDownload = (forThisFile || isPendingDownload(fromUri));

                    // remove from pending download list
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.broadcastDownloaded(fromUri, filePath);

                    // Releases one foreground request. Example: with two downloads running, the
                    // count drops from 2 to 1 and the service stays in the foreground. The second
                    // completion brings it to 0, saves any changes and removes the notification.
                    if (pendingDownload) {
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

                // A download tagged for another cache file is handed to AudioCacheUpdater as
                // SET_DOWNLOADED, with the original extras plus the cache file name, key and path.
                // If any of those three is empty, the method returns.
                if (!forThisFile) {

                    final String toPath = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.TO_PATH");
                    if (fileName == null || fileName.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
                        return;
                    }

                    Intent intent2 = new Intent("com.appmaker.broery_marantika.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                    if (intent != null) {
                        intent2.putExtras(intent.getExtras());
                    }

                    intent2.putExtra("com.appmaker.broery_marantika.offline.extra.AUDIO_CACHE_FILENAME", fileName);
                    intent2.putExtra("com.appmaker.broery_marantika.offline.extra.KEY", fromUri);
                    intent2.putExtra("com.appmaker.broery_marantika.offline.extra.PATH", toPath);

                    ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                }

            } // if downloaded

            else if ("com.appmaker.broery_marantika.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forThisFile || AudioCacheService.this.cache.contains(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.appmaker.broery_marantika.offline.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.appmaker.broery_marantika.offline.extra.TOTAL_BYTES", 0);

                    // Shows only the part after the last '/' or, failing that, '\\'. Example:
                    // "/x/y/track.mp3" becomes "track.mp3". With no separator, the whole path is
                    // shown.
                    String fname = "", fpath = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.TO_PATH");
                    if (fpath != null) {
                        int p = fpath.lastIndexOf('/');
                        if (p < 0) {
                            p = fpath.lastIndexOf('\\');
                        }
                        if (p >= 0) {
                            fname = fpath.substring(p + 1);
                        }
                        else {
                            fname = fpath;
                        }
                    }

                    final Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fname).setProgress((int) totalBytes, (int) progressBytes, false).build();

                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.appmaker.broery_marantika.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forThisFile || AudioCacheService.this.cache.contains(fromUri))) {
                    // Cancellation is not broadcast. A pending or tagged URI is removed from
                    // pendingDownloads and releases one foreground request, as with DOWNLOADED.
                    AudioCacheService.this.cache.setState(fromUri, CacheItem.State.CANCELLED);

                    if (forThisFile || isPendingDownload(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.appmaker.broery_marantika.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forThisFile || AudioCacheService.this.cache.contains(fromUri))) {
                    AudioCacheService.this.cache.setState(fromUri, CacheItem.State.ERROR);

                    final String errorMessage = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded with the URI. Otherwise a
                    // generic error without a file is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent intent2 = new Intent();
                        intent2.setAction("com.appmaker.broery_marantika.offline.AudioCache.broadcast.ERROR");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.ERROR_MESSAGE", errorMessage);
                        intent2.putExtra("com.appmaker.broery_marantika.offline.extra.FILE", fromUri);
                        AudioCacheService.this.broadcastManager.sendBroadcast(intent2);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }

                    // An error releases a pending download the same way as a completion or a
                    // cancel.
                    if (forThisFile || isPendingDownload(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        } // onReceive
    } // Receiver

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // SAVED reports that the updater recorded a download in another cache file. It handles
            // autoplay and broadcasts DOWNLOADED. The foreground request is released only if the
            // key is still pending, which it is not when FileDownloaderReceiver has already
            // removed it.
            final String action = intent.getAction();
            if ("com.appmaker.broery_marantika.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.appmaker.broery_marantika.offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.appmaker.broery_marantika.offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);

                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.appmaker.broery_marantika.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.KEY");
                // Updater cancellations and errors are not broadcast. They only clear a
                // still-pending key and release its foreground request.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.foregroundCount--;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("com.appmaker.broery_marantika.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.appmaker.broery_marantika.offline.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.foregroundCount--;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

}
