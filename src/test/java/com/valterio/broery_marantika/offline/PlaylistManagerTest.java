/*
 * Drives the PlaylistManager service through Host. Each test starts an intent, lets Host.await run
 * started services and the main looper until a local broadcast arrives, then checks that
 * broadcast's action and STATUS extra. It also checks the static current playlist,
 * AudioService.playlist, the status read back by getStatus, and files in the app's private
 * storage. The last test repeats the load, expand and save round trip on a second manager class
 * that exposes its actions and extras as public constants.
 */
package com.valterio.broery_marantika.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Robolectric gives each test a fresh Application, so Host drops the services it created and the
 * recorders registered by earlier tests.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every reply action is this prefix plus a name, for example PlaylistManager.getActionPrefix()
     * + "broadcast.PLAYLIST_LOADED".
     */
    private static final String BROADCAST = PlaylistManager.getActionPrefix() + "broadcast.";
    /**
     * Extra keys are this prefix plus a name such as STATUS, FILENAME, PLAYLIST_ID or
     * MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.exampledev.broery_marantika.offline.PlaylistManager.extra.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver from Host.record whenever the main looper runs, and it keeps growing
     * for the whole test.
     */
    private List<Intent> received;

    @Before
    public void setUp() {
        // The current playlist is static and outlives a test; without this reset a playlist left
        // by one test would reach expandNeedsACurrentPlaylist, which needs none.
        PlaylistManager.setCurrentPlaylist(null);
        // Only these five actions are recorded, and a new recorder is registered for each test.
        received = Host.record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    /**
     * Counts the broadcasts before starting, so the first broadcast past that count ends the wait.
     * It returns whichever broadcast is newest at that moment, and Host.await throws after 10 s if
     * none comes.
     */
    private Intent run(Intent intent) throws Exception {
        final int before = received.size();
        Host.start(intent);
        Host.await(() -> received.size() > before);
        return received.get(received.size() - 1);
    }

    /**
     * The id is "id-" plus the title, so playlist("Saved") has id "id-Saved". Each url becomes a
     * track titled "Title " plus the url, of type "file".
     */
    private static Playlist playlist(String title, String... urls) {
        final Playlist playlist = new Playlist("id-" + title, title);
        for (String url : urls) {
            playlist.tracks.add(new AudioItem(url, "Title " + url, "About " + url, "file"));
        }
        return playlist;
    }

    /**
     * Host.start finds the service class from the component, so the intent must name
     * PlaylistManager.class. For example, action("SAVE") has the action prefix + "action.SAVE".
     */
    private Intent action(String name) {
        return new Intent(PlaylistManager.getActionPrefix() + "action." + name, null, context, PlaylistManager.class);
    }

    /**
     * The flag says whether the expanded playlist is written to filename; compare the missing file
     * at 195 with the written one at 241.
     */
    private Intent expand(String filename, boolean save) {
        return PlaylistManager.createExpandIntent(context, filename, save, R.array.track_files,
                R.array.track_titles, R.array.track_descriptions, R.array.track_types);
    }

    @Test
    public void loadsASavedPlaylistFile() throws Exception {
        // Writes the file into app storage before the load intent reads it.
        new Playlist.PlaylistLoader(playlist("Saved", "https://a/1.mp3")).save(context, "saved.json");

        Intent reply = run(PlaylistManager.createLoadIntent(context, "saved.json"));

        assertEquals(BROADCAST + "PLAYLIST_LOADED", reply.getAction());
        assertEquals("id-Saved", reply.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("https://a/1.mp3", PlaylistManager.getCurrentPlaylist().tracks.get(0).url);
        // assertSame requires the very object the manager loaded, not an equal copy.
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(context));
    }

    @Test
    public void expandsTheCurrentPlaylistFromTheArrays() throws Exception {
        // Root has no tracks, so every expanded track comes from the resource arrays; the author
        // must survive expansion.
        final Playlist root = playlist("Root");
        root.author = "Author";
        PlaylistManager.setCurrentPlaylist(root);

        Intent reply = run(expand("unused.json", false));

        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", reply.getAction());
        final Playlist expanded = PlaylistManager.getCurrentPlaylist();
        final String[] titles = context.getResources().getStringArray(R.array.track_titles);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        // The last entry of track_types is expected to be "stream".
        assertEquals("stream", expanded.tracks.get(titles.length - 1).type);
        assertEquals("Author", expanded.author);
        assertSame(root, AudioService.playlist);
        assertEquals(PlaylistStatus.EXPANDED, PlaylistManager.getStatus(context));
        // With save false, nothing is written under the given filename.
        assertTrue(!context.getFileStreamPath("unused.json").exists());
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("Current", "https://a/2.mp3"));

        // SAVE takes its filename from the FILENAME extra.
        Intent reply = run(action("SAVE").putExtra(EXTRA + "FILENAME", "current.json"));

        assertEquals(BROADCAST + "PLAYLIST_SAVED", reply.getAction());
        // A separate loader reads the file back, proving the playlist reached storage and not just
        // memory.
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "current.json");
        assertEquals("https://a/2.mp3", loader.toPlaylist(context).tracks.get(0).url);
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(context));
    }

    @Test
    public void cancelStopsTheNextLoadAndExpand() throws Exception {
        new Playlist.PlaylistLoader(playlist("Saved")).save(context, "saved.json");
        // CANCEL is delivered without waiting, since no broadcast is awaited for it.
        Host.start(action("CANCEL"));

        Intent reply = run(PlaylistManager.createLoadIntent(context, "saved.json"));

        assertEquals(BROADCAST + "ERROR", reply.getAction());
        assertEquals("CANCELLED_LOADING", reply.getStringExtra(EXTRA + "STATUS"));
        // A cancelled load leaves the current playlist unset.
        assertNull(PlaylistManager.getCurrentPlaylist());

        PlaylistManager.setCurrentPlaylist(playlist("Root"));
        final int before = received.size();
        // Expand and save are started back to back. One CANCEL is expected to stop this expand as
        // well as the earlier load, while SAVE still succeeds. That makes exactly two broadcasts:
        // CANCELLED_EXPANDING, then PLAYLIST_SAVED.
        Host.start(expand("root.json", false));
        Host.start(action("SAVE").putExtra(EXTRA + "FILENAME", "root.json"));
        Host.await(() -> received.get(received.size() - 1).getAction().equals(BROADCAST + "PLAYLIST_SAVED"));
        assertEquals(before + 2, received.size());
        assertEquals("CANCELLED_EXPANDING", received.get(before).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusIsReadBack() throws Exception {
        // In fresh app storage nothing has run yet, so the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.getStatus(context));
        PlaylistManager.setCurrentPlaylist(playlist("Root"));
        // run returns on the first broadcast, but saving may still be pending, so the status is
        // awaited separately.
        run(expand("root.json", true));
        Host.await(() -> PlaylistManager.getStatus(context) == PlaylistStatus.SAVED);

        // Once the status reads SAVED, none of the in-progress queries may report work.
        assertTrue(!PlaylistManager.isExpanding(context));
        assertTrue(!PlaylistManager.isLoadingOrExpanding(context));
        assertTrue(!PlaylistManager.isSavingOrExpanding(context));
        assertTrue(context.getFileStreamPath("root.json").exists());
    }

    @Test
    public void loadTellsStaleFromFreshAndNotFound() throws Exception {
        new Playlist.PlaylistLoader(playlist("Old")).save(context, "old.json");
        // The file ends up at least 5 ms old, more than the 1 ms MAX_AGE_MILLISECS below, so that
        // load reports STALE.
        Thread.sleep(5);

        Intent stale = run(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // With no MAX_AGE_MILLISECS extra, the same file is expected to load.
        Intent fresh = run(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", fresh.getAction());

        Intent missing = run(PlaylistManager.createLoadIntent(context, "missing.json"));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // An empty filename gives ERROR with ERROR_LOADING, not the NOT_FOUND of a missing file.
        Intent noName = run(PlaylistManager.createLoadIntent(context, ""));
        assertEquals(BROADCAST + "ERROR", noName.getAction());
        assertEquals("ERROR_LOADING", noName.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandNeedsACurrentPlaylist() throws Exception {
        // setUp cleared the current playlist, so there is nothing to expand.
        Intent reply = run(expand("x.json", true));

        assertEquals(BROADCAST + "ERROR", reply.getAction());
        assertEquals("ERROR_EXPANDING", reply.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void theOtherManagerLoadsAndExpandsTheSameWay() throws Exception {
        final String prefix = Audioplayer_1592040300_abaf781083_PlaylistManager.ACTION_PREFIX;
        // This manager's broadcasts go to their own list, separate from received.
        final List<Intent> replies = Host.record(Audioplayer_1592040300_abaf781083_PlaylistManager.ACTION_NOT_LOADED,
                Audioplayer_1592040300_abaf781083_PlaylistManager.ACTION_EXPANDED,
                Audioplayer_1592040300_abaf781083_PlaylistManager.ACTION_SAVED,
                Audioplayer_1592040300_abaf781083_PlaylistManager.ACTION_LOADED);
        Host.start(Audioplayer_1592040300_abaf781083_PlaylistManager.createLoadIntent(context, "other.json"));
        Host.await(() -> replies.size() == 1);
        // other.json does not exist yet in fresh storage, so the first reply is NOT_LOADED.
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", replies.get(0).getAction());

        Audioplayer_1592040300_abaf781083_PlaylistManager.setCurrentPlaylist(playlist("Root"));
        // Built by hand with every extra, with save set to true.
        Host.start(new Intent(Audioplayer_1592040300_abaf781083_PlaylistManager.ACTION_EXPAND, null, context,
                Audioplayer_1592040300_abaf781083_PlaylistManager.class)
                .putExtra(Audioplayer_1592040300_abaf781083_PlaylistManager.EXTRA_FILENAME, "other.json")
                .putExtra(Audioplayer_1592040300_abaf781083_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(Audioplayer_1592040300_abaf781083_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(Audioplayer_1592040300_abaf781083_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(Audioplayer_1592040300_abaf781083_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(Audioplayer_1592040300_abaf781083_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types));
        // Three replies by now: NOT_LOADED, then EXPANDED and SAVED.
        Host.await(() -> replies.size() == 3);
        // Cleared so that the next load must come from other.json.
        Audioplayer_1592040300_abaf781083_PlaylistManager.setCurrentPlaylist(null);
        Host.start(Audioplayer_1592040300_abaf781083_PlaylistManager.createLoadIntent(context, "other.json"));
        Host.await(() -> replies.size() == 4);

        assertEquals(Audioplayer_1592040300_abaf781083_PlaylistManager.ACTION_LOADED, replies.get(3).getAction());
        // Root had no tracks, so these five all come from the resource arrays saved at 284.
        assertEquals(5, Audioplayer_1592040300_abaf781083_PlaylistManager.getCurrentPlaylist().tracks.size());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1592040300_abaf781083_PlaylistManager.readStatus(context));
    }
}
