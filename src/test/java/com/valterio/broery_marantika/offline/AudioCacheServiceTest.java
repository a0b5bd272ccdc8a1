/*
 * Tests AudioCacheService and AudioCacheMap under Robolectric, downloading from an HttpServer
 * bound to a free loopback port. setUp starts the server, binds the service and records its six
 * broadcast actions; each test drives the service through intents or direct calls and waits on
 * Host.await for the expected condition. Server paths shape the downloads: /gate blocks until the
 * latch opens, /slow streams 100 chunks with pauses, /page answers as text/html, and any other
 * path sends a single chunk of audio.
 */
package com.valterio.broery_marantika.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for the action, broadcast and extra names; command() builds names with it and
     * actions() strips it off.
     */
    private static final String P = "com.appmaker.broery_marantika.offline.";
    /**
     * Chunk size in bytes: a normal path returns exactly SIZE bytes, while /slow returns 100 ×
     * SIZE = 10,000,000 bytes spread over at least 100 × 50 ms = 5 s.
     */
    private static final int SIZE = 100000;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * One count; opened by the test that needs it, or by tearDown so no handler thread stays
     * blocked.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;
    private List<Intent> received;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, which url() reads back; a backlog of 0 leaves the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            try {
                if (path.equals("/gate")) {
                    // Bounded to 10 s so a test that never opens the gate cannot hang the handler
                    // forever.
                    gate.await(10, TimeUnit.SECONDS);
                }
                exchange.getResponseHeaders().add("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
                // Length 0 makes the response chunked with no declared length.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < (path.equals("/slow") ? 100 : 1); i++) {
                        out.write(new byte[SIZE]);
                        out.flush();
                        Thread.sleep(path.equals("/slow") ? 50 : 0);
                    }
                }
            } catch (Exception e) {
                // Any failure while writing, such as the client hanging up on a cancelled
                // download, just closes the exchange.
                exchange.close();
            }
        });
        server.start();
        service = Host.bind(AudioCacheService.class);
        // Collects every intent broadcast with one of these actions, for actions() to inspect.
        received = Host.record(P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.DELETED",
                P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.ERROR",
                P + "AudioCache.broadcast.DOWNLOADED");
    }

    @After
    public void tearDown() {
        // Opened before stopping so a handler still waiting in /gate can return.
        gate.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent command(String action) {
        return new Intent(P + "AudioCache.action." + action, null, context, AudioCacheService.class);
    }

    private List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps only the suffix, e.g. P + "AudioCache.broadcast.SAVED" becomes "SAVED".
            actions.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
        return actions;
    }

    /**
     * Starts a download by intent, as a client would, and waits until the service reports the URL
     * cached.
     */
    private String downloaded(String path) throws Exception {
        final String url = url(path);
        Host.start(command("DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
        Host.await(() -> service.isCached(url));
        return url;
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        // Selects the internal-storage file that holds the cache index.
        service.setCurrentFileName("cache.json");

        final String url = downloaded("/song.mp3");

        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(url).state);
        assertEquals(SIZE, new File(service.getItemPath(url)).length());
        // The file must sit inside the service's cache directory.
        assertTrue(service.getItemPath(url).startsWith(service.getCachePath()));
        assertTrue(actions().contains("DOWNLOADED"));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        final String url = url("/slow");
        assertTrue(service.download(url));
        final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the download notification shows progress above zero, so the cancel lands
        // mid-transfer rather than before the request starts.
        Host.await(() -> {
            final Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(CacheItem.State.DOWNLOADING, service.getCacheItem(url).state);

        service.cancelDownload(url);

        Host.await(() -> service.getCacheItem(url).state == CacheItem.State.CANCELLED);
        // A cancelled download counts as not cached and leaves no partial file behind.
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        final String url = downloaded("/song.mp3");
        final String path = service.getItemPath(url);

        Host.start(command("DELETE").putExtra(P + "extra.FROM_URI", url));

        Host.await(() -> actions().contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // After deletion the item is still known, back in the READY state.
        assertEquals(CacheItem.State.READY, service.getCacheItem(url).state);
    }

    @Test
    public void savesTheIndexOnlyIfChanged() throws Exception {
        service.setCurrentFileName("saved.json");
        final String url = downloaded("/song.mp3");

        Host.start(command("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        Host.await(() -> actions().contains("SAVED"));
        // Reads the saved index straight from the file, independent of the service's in-memory
        // copy.
        assertTrue(AudioCacheMap.read(context, "saved.json").isCached(url));

        Host.start(command("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        // With nothing changed since the last save, the second request is expected to leave no
        // started-service intent pending.
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void loadsTheIndexAndReportsAMissingFile() throws Exception {
        service.setCurrentFileName("loaded.json");
        // No loaded.json exists yet, so the test first waits for the ERROR broadcast of the failed
        // load.
        Host.await(() -> actions().contains("ERROR"));

        // Capacity 10 and no deletion listener; the file is written before LOAD_CACHE so the
        // reload finds it.
        final AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setPath("key", "/some/file");
        saved.setFlag("key", true);
        saved.write(context, "loaded.json");
        Host.start(command("LOAD_CACHE"));

        Host.await(() -> actions().contains("LOADED"));
        assertTrue(service.isCached("key"));
        assertEquals("/some/file", service.getItemPath("key"));
    }

    @Test
    public void switchesFilesAndMergesAnOldOne() throws Exception {
        service.setCurrentFileName("old.json");
        service.setItemFlag("kept", true);
        service.setCurrentFileName("new.json");
        Host.await(() -> context.getFileStreamPath("old.json").exists());
        // The flag set under old.json does not follow the switch to new.json.
        assertFalse(service.hasCacheItem("kept"));

        // Registers old.json with a null entry before merging.
        AudioCacheService.registerCache("old.json", null);
        service.loadAndMerge("old.json");

        // Merging copies "kept" into the current index and then removes old.json.
        Host.await(() -> service.isCached("kept") && !context.getFileStreamPath("old.json").exists());
        assertNull(AudioCacheService.getCache("old.json"));
        service.loadAndMerge("old.json");
        // With old.json gone, a second merge is expected to start nothing.
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void recordsADownloadFinishedForAnotherFile() throws Exception {
        service.setCurrentFileName("first.json");
        final String url = url("/gate");
        assertTrue(service.download(url));
        // Switches files while the download is still blocked at /gate.
        service.setCurrentFileName("second.json");

        gate.countDown();

        Host.await(() -> actions().contains("DOWNLOADED"));
        // The finished download belongs to first.json, not to the now-current second.json.
        assertFalse(service.hasCacheItem(url));
        Host.await(() -> {
            // Reading can throw until first.json has been written; any exception counts as not
            // yet.
            try {
                return AudioCacheMap.read(context, "first.json").isCached(url);
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(new File(AudioCacheService.getCache("first.json").getFilePath(url)).exists());
    }

    @Test
    public void bindsAndAnswersQueries() {
        // onBind ignores its intent here; the unchecked cast relies on the binder being a
        // ServiceBinder.
        final AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(null)).getService();

        assertSame(service, bound);
        assertFalse(bound.hasCacheItem("unknown"));
        // An unknown key yields a READY item and an empty path rather than null.
        assertEquals(CacheItem.State.READY, bound.getCacheItem("unknown").state);
        assertEquals("", bound.getItemPath("unknown"));
    }

    @Test
    public void reportsAFileThatIsStillCachedWithoutDownloading() throws Exception {
        final String url = downloaded("/song.mp3");

        // A second request for an already cached URL is still accepted, but only answered with
        // ALREADY_IN_CACHE.
        assertTrue(service.download(url));

        Host.await(() -> actions().contains("ALREADY_IN_CACHE"));
        assertNull(shadowOf(context).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesWhatCannotBeDownloaded() throws Exception {
        // An empty URL is refused at once and the foreground state is dropped.
        assertFalse(service.download(""));
        assertTrue(shadowOf(service).isForegroundStopped());

        final String page = url("/page");
        // A text/html answer is accepted at first but ends in ERROR and is never cached.
        assertTrue(service.download(page));
        Host.await(() -> service.getCacheItem(page).state == CacheItem.State.ERROR);
        assertFalse(service.isCached(page));

        // With no active network, a download is refused outright.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/song.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void dropsTheEldestItemsPastItsCapacity() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each removed key, adding " failed" when its flag
        // argument is false.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, b) -> deleted.add(key + (b ? "" : " failed")));
        for (String key : new String[] {"a", "b", "c"}) {
            final File file = new File(context.getCacheDir(), key);
            new FileOutputStream(file).close();
            map.setPath(key, file.getPath());
            map.setFlag(key, true);
            // Touching "a" after "b" makes "b" the eldest: order a,b becomes b,a, then adding c
            // gives b,a,c, three items over capacity 2, so "b" is dropped.
            if (key.equals("b")) {
                map.getItem("a");
            }
        }

        assertEquals(1, deleted.size());
        assertEquals("b", deleted.get(0));
        assertFalse(map.contains("b"));
        // Eviction also deletes the item's file.
        assertFalse(new File(context.getCacheDir(), "b").exists());
    }

    @Test
    public void mergeKeepsCachedItems() {
        final AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setFlag("cached", true);
        loaded.setPath("cached", "/loaded");
        final AudioCacheMap current = new AudioCacheMap(10, null);
        current.setPath("cached", "/current");
        current.setFlag("added", true);

        // loaded keeps its own path for "cached" over current's, and gains "added" from current.
        loaded.mergeFrom(current);

        assertEquals("/loaded", loaded.getFilePath("cached"));
        assertTrue(loaded.isCached("added"));
    }
}
