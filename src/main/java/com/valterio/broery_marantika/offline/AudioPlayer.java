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
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache.json";
    private static final int DIALOG_BUFFERING = 2;
    private static final int DIALOG_LOOKING_UP = 3;

    String failedUrl;
    String itemTitle;
    String itemDescription;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    boolean buffering;

    private ResolvedStream stream;
    MediaPlayer mediaPlayer;
    private AudioCacheService cacheService;
    private final List<AudioItem> tracks = new ArrayList<>();
    private RecyclerView grid;

    /** Shows the loaded or expanded playlist; when none is saved, expands the root one from res. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                PlaylistManager.setCurrentPlaylist(new Playlist("root", getString(R.string.app_name)));
                startService(PlaylistManager.createExpandIntent(AudioPlayer.this, PLAYLIST_FILE, true,
                        R.array.track_files, R.array.track_titles, R.array.track_descriptions, R.array.track_types));
            } else {
                tracks.clear();
                tracks.addAll(PlaylistManager.getCurrentPlaylist().tracks);
                grid.getAdapter().notifyDataSetChanged();
                setTitle(AudioService.playlist.title);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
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
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        access$4500(this);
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
        if (id != DIALOG_BUFFERING && id != DIALOG_LOOKING_UP) {
            return super.onCreateDialog(id);
        }
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(id == DIALOG_BUFFERING ? R.string.buffering : R.string.looking_up));
        return dialog;
    }

    /**
     * Resolves the item's stream and reads its track info off the main thread; the handlers
     * AudioPlayer$16 to $19 take it from there.
     */
    void play(final AudioItem item) {
        failedUrl = null;
        showDialog(DIALOG_LOOKING_UP);
        final StreamResolver resolver = new StreamResolver(cacheService);
        new Thread(() -> {
            resolver.resolve(item, new AudioPlayer$16(this, item));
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
    static void access$2900(AudioPlayer player, AudioItem item, ResolvedStream result) {
        player.stream = result;
        if (!item.hasTrackInfo()) {
            player.runOnUiThread(new AudioPlayer$18(player, item));
            return;
        }
        final TrackInfo info;
        try {
            info = TrackInfo.read(result.url);
        } catch (RuntimeException e) {
            player.runOnUiThread(new AudioPlayer$19(player));
            player.runOnUiThread(new AudioPlayer$18(player, item));
            return;
        }
        final TrackInfoListener listener = new AudioPlayer$17(player, item);
        player.runOnUiThread(() -> listener.onTrackInfo(info));
    }

    /** Shows the item and its track info. */
    static void access$4300(AudioPlayer player) {
        ((TextView) player.findViewById(R.id.item_title)).setText(player.itemTitle);
        ((TextView) player.findViewById(R.id.item_description)).setText(player.itemDescription);
        final StringBuilder info = new StringBuilder();
        for (String part : new String[] {player.trackTitle, player.trackArtist, player.trackAlbum, player.trackComment}) {
            if (part != null && part.length() > 0) {
                info.append(info.length() > 0 ? " · " : "").append(part);
            }
        }
        ((TextView) player.findViewById(R.id.track_info)).setText(info);
    }

    /** Stops and frees what is playing. */
    static void access$4500(AudioPlayer player) {
        if (player.mediaPlayer != null) {
            player.mediaPlayer.release();
            player.mediaPlayer = null;
        }
        player.buffering = false;
    }

    /** Buffers the resolved stream; it plays once prepared. */
    static void access$4700(AudioPlayer player) {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        player.mediaPlayer = mediaPlayer;
        mediaPlayer.setOnPreparedListener(player);
        mediaPlayer.setOnErrorListener(player);
        try {
            mediaPlayer.setDataSource(player.stream.url);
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
        access$4500(this);
        Toast.makeText(this, getString(R.string.unable_to_play, stream.url), Toast.LENGTH_LONG).show();
        return true;
    }
}
