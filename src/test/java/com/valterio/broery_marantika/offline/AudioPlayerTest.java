/*
 * Drives the AudioPlayer activity end to end under Robolectric: building it, tapping and
 * long-pressing grid items, opening the settings and checking the column layout. Tests that need
 * their own tracks write a playlist file through PlaylistLoader before the activity starts; the
 * others use the resource track arrays. MediaPlayer and MediaMetadataRetriever are shadowed, so
 * playback state, data sources and track info come from the shadows. Each tap waits until the
 * player has either started a MediaPlayer or shown a toast.
 */
package com.valterio.broery_marantika.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioPlayer player;

    @Before
    public void setUp() {
        // The current playlist is held on the class, so it is cleared so that no earlier test's
        // playlist carries over.
        PlaylistManager.setCurrentPlaylist(null);
        // Binds the cache service the player resolves cached tracks through.
        Host.bind(AudioCacheService.class);
        // Every data source reports a 1000 ms duration and a 20 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 20));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * setup() runs the activity through create, start and resume; the wait lasts until the grid
     * has laid out at least one track.
     */
    private RecyclerView start() throws Exception {
        player = Robolectric.buildActivity(AudioPlayer.class).setup().get();
        final RecyclerView grid = player.findViewById(R.id.tracks);
        Host.await(() -> grid.getChildCount() > 0);
        return grid;
    }

    /**
     * Each URL becomes a track titled "Song"; the file is written before start() so the activity
     * created afterwards finds it.
     */
    private void savePlaylist(String... urls) throws Exception {
        final Playlist playlist = new Playlist("test", "Test");
        for (String url : urls) {
            playlist.tracks.add(new AudioItem(url, "Song", "A song", "file"));
        }
        new Playlist.PlaylistLoader(playlist).save(context, AudioPlayer.PLAYLIST_FILE);
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private void tap(RecyclerView grid, int position) throws Exception {
        grid.getChildAt(position).performClick();
        // A tap is settled once a dialog has been shown and buffering is over, with either a media
        // player created or a failure toast shown.
        Host.await(() -> !ShadowDialog.getShownDialogs().isEmpty() && !player.buffering
                && (player.mediaPlayer != null || ShadowToast.shownToastCount() > 0));
    }

    /**
     * Walks the view tree depth first, adding each non-empty text on its own indented line.
     */
    private static void describe(View view, StringBuilder out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Also the README's start: prints the screen and saves it as target/audio_player.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsThePlaylistInAGrid() throws Exception {
        final RecyclerView grid = start();

        final String[] titles = context.getResources().getStringArray(R.array.track_titles);
        // One grid cell per resource title, in order, laid out in two columns.
        assertEquals(titles.length, grid.getChildCount());
        assertEquals(titles[0], ((TextView) grid.getChildAt(0)).getText().toString());
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // The activity also writes its playlist file; the screen is captured only after that.
        Host.await(() -> context.getFileStreamPath(AudioPlayer.PLAYLIST_FILE).exists());

        final View screen = player.getWindow().getDecorView();
        final StringBuilder shown = new StringBuilder(player.getTitle() + "\n");
        describe(screen, shown);
        System.out.println("AudioPlayer shows:\n" + shown);
        // The decor view is drawn into a bitmap of its own size; the output path is relative to
        // the working directory.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/audio_player.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void playsATappedTrackWithItsInfo() throws Exception {
        final String url = context.getResources().getStringArray(R.array.track_files)[0];
        // Only title and artist are given for the first track; it has no album.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        final RecyclerView grid = start();

        tap(grid, 0);

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mediaPlayer).getState());
        assertEquals(DataSource.toDataSource(url), shadowOf(player.mediaPlayer).getDataSource());
        assertEquals("Track 1", text(R.id.item_title));
        // Expects the title and artist joined by a middle dot, with no album part.
        assertEquals("Title · Artist", text(R.id.track_info));
        // Robolectric's removeDialog forgets a dialog without dismissing it.
        assertNull(shadowOf(player).getDialogById(2));
        // Both progress dialogs are expected to be gone once playback has started.
        assertNull(shadowOf(player).getDialogById(3));
    }

    @Test
    public void keepsALongPressedTrackForOfflinePlay() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
            }
        });
        server.start();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/kept.mp3";
        savePlaylist(url);
        final RecyclerView grid = start();
        final AudioCacheService cache = Host.service(AudioCacheService.class);

        // A long press asks the cache service to keep the track; the test then waits until it is
        // cached.
        grid.getChildAt(0).performLongClick();
        Host.await(() -> cache.isCached(url));
        tap(grid, 0);

        // Once cached, the track plays from the cache file's path rather than from its URL.
        assertEquals(DataSource.toDataSource(cache.getItemPath(url)), shadowOf(player.mediaPlayer).getDataSource());
    }

    @Test
    public void opensTheSettingsWhereLongTitlesWrap() throws Exception {
        start();
        // A default menu item is enough to open the settings screen.
        player.onOptionsItemSelected(new RoboMenuItem());
        final Intent opened = shadowOf(player).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        final CustomCheckboxPreference preference = (CustomCheckboxPreference)
                settings.findPreference(DisplayUtils.KEY_ALLOW_COLUMN_ADJUSTMENT);
        // With a null convertView the preference builds a fresh view inside the given parent.
        final View view = preference.getView(null, new LinearLayout(settings));

        assertFalse(((TextView) view.findViewById(android.R.id.title)).isSingleLine());
        preference.setChecked(false);
        // Unchecking the preference is read back through DisplayUtils as column adjustment
        // switched off.
        assertFalse(DisplayUtils.allowsColumnAdjustment(context));
    }

    @Test
    public void remembersAUrlThatCannotBeResolved() throws Exception {
        // The first entry is not a valid URL; the second is valid, but the network is cut before
        // it is tapped.
        savePlaylist("not a url", "https://example.com/offline.mp3");
        final RecyclerView grid = start();

        tap(grid, 0);
        assertEquals("not a url", player.failedUrl);
        // A URL that cannot be resolved is kept in failedUrl and no MediaPlayer is created.
        assertNull(player.mediaPlayer);

        ShadowToast.reset();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(grid, 1);
        assertEquals("https://example.com/offline.mp3", player.failedUrl);
        // The toast text carries the failed URL.
        assertEquals(player.getString(R.string.unable_to_play, player.failedUrl), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsWithoutInfoWhereNoneCanBeHad() throws Exception {
        final String[] urls = context.getResources().getStringArray(R.array.track_files);
        // Reading the first track's info throws, which gives a toast while playback still starts
        // with empty info.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(urls[0]), new IllegalArgumentException());
        final RecyclerView grid = start();

        tap(grid, 0);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mediaPlayer).getState());
        assertEquals("", text(R.id.track_info));

        ShadowToast.reset();
        // The last resource track plays with no toast at all.
        tap(grid, urls.length - 1);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("Live stream", text(R.id.item_title));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mediaPlayer).getState());
    }

    @Test
    public void adjustsTheColumnsToAWideView() {
        final ColumnGridLayoutManager layout = new ColumnGridLayoutManager(context, 2);
        final RecyclerView view = new RecyclerView(context);
        view.setLayoutManager(layout);
        // The view is three display widths wide, starting from 2 spans.
        view.layout(0, 0, DisplayUtils.getDisplayWidth(context) * 3, 100);

        layout.onAttachedToWindow(view);
        assertEquals(6, layout.getSpanCount());
        layout.onDetachedFromWindow(view, new RecyclerView.Recycler());
        layout.onAttachedToWindow(view);
        // Detaching and reattaching leaves the count at 6 rather than adjusting it again.
        assertEquals(6, layout.getSpanCount());

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(DisplayUtils.KEY_ALLOW_COLUMN_ADJUSTMENT, false).commit();
        layout.setSpanCount(2);
        layout.onAttachedToWindow(view);
        // With the preference off, attaching keeps the span count that was set.
        assertEquals(2, layout.getSpanCount());
    }
}
