/*
 * Lists the current playlist's tracks in a two-column grid and plays them with a MediaPlayer.
 * onCreate registers for playlist broadcasts, binds AudioCacheService and asks PlaylistManager to
 * load the saved playlist; the replies then fill the grid. Tapping a track runs play, which
 * resolves its stream on a background thread; StreamCallback hands the result to onStreamResolved,
 * which reads track info there and posts TrackInfoApplier or EmptyTrackInfoApplier to the main
 * thread. These set the shown fields, call showTrackInfo and startBuffering, and onPrepared or
 * onError then end buffering. The looking-up dialog opened by play stays up until one of the
 * main-thread steps removes it.
 */
package com.valterio.broery_marantika.offline;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: shows the playlist's tracks in a grid, plays a tapped track with its info, and
 * keeps a long-pressed one for offline play through AudioCacheService.
 */
@SuppressWarnings("deprecation")
public class AudioPlayer extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    /**
     * Passed to both the load request and the expand request.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * The bound cache service is told to use this as its current cache file.
     */
    static final String CACHE_FILE = "audio_cache.json";
    /**
     * Ids for showDialog; onCreateDialog builds a progress dialog for these two only.
     */
    private static final int DIALOG_BUFFERING = 2;
    private static final int DIALOG_LOOKING_UP = 3;

    /**
     * Set by StreamCallback.onError on the resolving thread and read on that same thread by play
     * after resolve returns.
     */
    String failedUrl;
    String itemTitle;
    String itemDescription;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    /**
     * True from the start of buffering until onPrepared or releaseMediaPlayer.
     */
    boolean buffering;

    /**
     * The last resolved stream; startBuffering plays its URL and onError names it in the message.
     */
    private ResolvedStream stream;
    MediaPlayer mediaPlayer;
    private AudioCacheService cacheService;
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView grid;

    /** Shows the loaded or expanded playlist; when none is saved, expands the root one from res. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The expand request's PLAYLIST_EXPANDED broadcast comes back to this receiver and
            // takes the other branch, so the grid fills once the expansion ends.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                PlaylistManager.setCurrentPlaylist(new Playlist("root", getString(R.string.app_name)));
                startService(PlaylistManager.createExpandIntent(AudioPlayer.this, PLAYLIST_FILE, true,
                        R.array.track_files, R.array.track_titles, R.array.track_descriptions, R.array.track_types));
            } else {
                // Copies the tracks into the adapter's own list before notifying, so the grid
                // reads from a list this activity owns.
                tracks.clear();
                tracks.addAll(PlaylistManager.getCurrentPlaylist().tracks);
                grid.getAdapter().notifyDataSetChanged();
                // The title comes from AudioService.playlist, not from PlaylistManager's current
                // playlist.
                setTitle(AudioService.playlist.title);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Null until bound and again after a disconnect; the long-press handler checks for
            // that.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFileName(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TextView view = new TextView(parent.getContext());
            view.setPadding(24, 32, 24, 32);
            view.setMinLines(2);
            return new RecyclerView.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(v -> play(item));
            // Returns download's result, or false while unbound, so an unhandled long press is not
            // consumed.
            holder.itemView.setOnLongClickListener(v -> cacheService != null && cacheService.download(item.url));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        grid = findViewById(R.id.tracks);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(new TrackAdapter());

        final IntentFilter filter = new IntentFilter();
        // Each action is the manager's prefix plus "broadcast." plus the event name, which the
        // receiver tells apart with endsWith.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request starts, so its reply cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no playlist broadcast updates the grid while the activity is torn
        // down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        releaseMediaPlayer(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any other id goes to the default handling.
        if (id != DIALOG_BUFFERING && id != DIALOG_LOOKING_UP) {
            return super.onCreateDialog(id);
        }
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(id == DIALOG_BUFFERING ? R.string.buffering : R.string.looking_up));
        return dialog;
    }

    /**
     * Resolves the item's stream and reads its track info off the main thread; StreamCallback
     * and the handlers after it take it from there.
     */
    void play(final AudioItem item) {
        // Cleared so that an error from an earlier play is not reported again.
        failedUrl = null;
        showDialog(DIALOG_LOOKING_UP);
        final StreamResolver resolver = new StreamResolver(cacheService);
        // Resolving the stream and reading track info may use the network, so they run off the
        // main thread.
        new Thread(() -> {
            resolver.resolve(item, new StreamCallback(this, item));
            // Checked only once resolve has returned; an error with another code leaves it null,
            // and no toast is shown.
            if (failedUrl != null) {
                final String url = failedUrl;
                runOnUiThread(() -> {
                    removeDialog(DIALOG_LOOKING_UP);
                    Toast.makeText(this, getString(R.string.unable_to_play, url), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /** The stream is resolved: reads its track info, unless the item is a kind that has none. */
    static void onStreamResolved(AudioPlayer player, AudioItem item, ResolvedStream result) {
        // Stored before any UI step is posted, since startBuffering and onError read it.
        player.stream = result;
        if (!item.hasTrackInfo()) {
            // For example, an item of type "stream" skips TrackInfo.read and plays with blank
            // info.
            player.runOnUiThread(new EmptyTrackInfoApplier(player, item));
            return;
        }
        final TrackInfo info;
        try {
            info = TrackInfo.read(result.url);
        } catch (RuntimeException e) {
            // Both run in order on the main thread: the toast first, then playback with empty
            // info.
            player.runOnUiThread(new TrackInfoErrorNotice(player));
            player.runOnUiThread(new EmptyTrackInfoApplier(player, item));
            return;
        }
        final TrackInfoListener listener = new TrackInfoApplier(player, item);
        // Read on this thread, applied on the main thread.
        player.runOnUiThread(() -> listener.onTrackInfo(info));
    }

    /** Shows the item and its track info. */
    static void showTrackInfo(AudioPlayer player) {
        ((TextView) player.findViewById(R.id.item_title)).setText(player.itemTitle);
        ((TextView) player.findViewById(R.id.item_description)).setText(player.itemDescription);
        final StringBuilder info = new StringBuilder();
        // Null or empty parts are skipped and the rest are joined with " · "; for example, title
        // "A", artist "", album "B" and comment "" give "A · B".
        for (String part : new String[] {player.trackTitle, player.trackArtist, player.trackAlbum, player.trackComment}) {
            if (part != null && part.length() > 0) {
                info.append(info.length() > 0 ? " · " : "").append(part);
            }
        }
        ((TextView) player.findViewById(R.id.track_info)).setText(info);
    }

    /** Stops and frees what is playing. */
    static void releaseMediaPlayer(AudioPlayer player) {
        if (player.mediaPlayer != null) {
            player.mediaPlayer.release();
            // Nulling it lets a later call skip the release.
            player.mediaPlayer = null;
        }
        // Cleared even when nothing was playing.
        player.buffering = false;
    }

    /** Buffers the resolved stream; it plays once prepared. */
    static void startBuffering(AudioPlayer player) {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        // Stored before preparing, so releaseMediaPlayer and onError can free it.
        player.mediaPlayer = mediaPlayer;
        mediaPlayer.setOnPreparedListener(player);
        mediaPlayer.setOnErrorListener(player);
        try {
            mediaPlayer.setDataSource(player.stream.url);
            // Returns at once; onPrepared or onError follows later through the looper of the
            // thread that created the player.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // After the caller has shown the buffering dialog.
            player.grid.post(() -> player.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        buffering = false;
        removeDialog(DIALOG_BUFFERING);
        mp.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        removeDialog(DIALOG_BUFFERING);
        // Frees the failed player so the next play starts with a new one.
        releaseMediaPlayer(this);
        Toast.makeText(this, getString(R.string.unable_to_play, stream.url), Toast.LENGTH_LONG).show();
        // Returning true marks the error as handled, so MediaPlayer does not also call an
        // OnCompletionListener.
        return true;
    }

    static final class StreamCallback implements StreamResolver.Callback {
        final AudioPlayer player;
        final AudioItem item;

        StreamCallback(AudioPlayer player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onResolved(ResolvedStream result) {
            onStreamResolved(player, item, result);
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Remember the URL that could not be resolved
            if (errorCode == StreamResolver.ERROR_OFFLINE || errorCode == StreamResolver.ERROR_INVALID_URL) {
                // Errors with other codes are not recorded.
                player.failedUrl = url;
            }
        }
    }

    static final class TrackInfoApplier implements TrackInfoListener {
        final AudioPlayer player;
        final AudioItem item;

        TrackInfoApplier(AudioPlayer player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Closes the looking-up dialog before opening the buffering one, so only one of them
            // is shown.
            player.removeDialog(DIALOG_LOOKING_UP);
            // Stops any current playback before the shown fields change.
            releaseMediaPlayer(player);
            player.itemTitle = item.title;
            // A null info blanks all three fields rather than keeping the previous track's values.
            if (info != null) {
                player.trackTitle = info.title;
                player.trackArtist = info.artist;
                player.trackAlbum = info.album;
            } else {
                player.trackTitle = "";
                player.trackArtist = "";
                player.trackAlbum = "";
            }
            player.trackComment = "";
            player.itemDescription = item.description;
            showTrackInfo(player);
            // Set before startBuffering, so an early failure that it posts still finds buffering
            // true until releaseMediaPlayer clears it.
            player.buffering = true;
            startBuffering(player);
            // Shown right after startBuffering; onPrepared arrives later through the looper and so
            // finds the dialog open to remove.
            player.showDialog(DIALOG_BUFFERING);
        }
    }

    /**
     * Fallback that shows the item with empty track metadata; same steps as TrackInfoApplier
     * without the info values.
     */
    static final class EmptyTrackInfoApplier implements Runnable {
        final AudioPlayer player;
        final AudioItem item;

        EmptyTrackInfoApplier(AudioPlayer player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // Also runs after TrackInfoErrorNotice, which has already removed this dialog.
            player.removeDialog(DIALOG_LOOKING_UP);
            releaseMediaPlayer(player);
            // Here startBuffering runs before the fields are set, whereas TrackInfoApplier calls it
            // after setting buffering.
            startBuffering(player);
            player.itemTitle = item.title;
            player.trackTitle = "";
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackComment = "";
            player.itemDescription = item.description;
            showTrackInfo(player);
            player.buffering = true;
            player.showDialog(DIALOG_BUFFERING);
        }
    }

    /**
     * Closes the looking-up dialog and tells the user that track info could not be fetched.
     */
    static final class TrackInfoErrorNotice implements Runnable {
        final AudioPlayer player;

        TrackInfoErrorNotice(AudioPlayer player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // Posted before the EmptyTrackInfoApplier that follows it, so the toast appears before
            // playback starts.
            player.removeDialog(DIALOG_LOOKING_UP);
            Toast.makeText(player,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
