/*
 * Downloads one HTTP resource per request to a local file on the IntentService worker thread,
 * which handles requests one at a time in arrival order. A cancel reaches onStartCommand on the
 * main thread and marks its URI in a shared concurrent set at once; a running download checks that
 * set before each chunk, and a queued one checks it before connecting. The cancel intent is queued
 * as well, and once the worker reaches it the mark is cleared, so later requests for that URI
 * download again.
 */
package com.valterio.broery_marantika.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the extras of the request. A response whose
 * type is in UNACCEPTABLE_MIME_TYPES is an error. CANCEL stops the download of its FROM_URI,
 * running or queued before the cancel.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.appmaker.broery_marantika.offline.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Written from the main thread and read from the worker thread, hence a concurrent set.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marked here, as the worker is busy with the download it stops.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        final String fromUri = request.getStringExtra(PREFIX + "extra.FROM_URI");
        if (ACTION_CANCEL.equals(request.getAction())) {
            // Every request queued before the cancel has been handled by now.
            cancelled.remove(fromUri);
            return;
        }
        final File file = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            // A request queued before its cancel ends here without opening a connection.
            if (cancelled.contains(fromUri)) {
                broadcast(request, "CANCELLED");
                return;
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            // For example, a 404 becomes an ERROR broadcast through the catch below, before any
            // bytes are written.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
            }
            final String type = connection.getContentType();
            final List<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters after ";" are dropped, so "audio/mpeg; charset=x" is compared as
            // "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable type " + type + " for " + fromUri);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged in
            // TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            broadcast(request, "DOWNLOADING");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                // Starting at 0 makes the first chunk always send PROGRESS; after that at most one
                // goes out every 250 ms.
                long lastProgress = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled.contains(fromUri)) {
                        // The partial file is deleted before CANCELLED is broadcast.
                        file.delete();
                        broadcast(request, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = System.currentTimeMillis();
                        broadcast(new Intent(request).putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            broadcast(request, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // Removes any partial file; ERROR_MESSAGE is "null" when the exception has no message.
            file.delete();
            broadcast(new Intent(request).putExtra(PREFIX + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage())), "ERROR");
        } finally {
            // Runs on every return path, the cancel returns included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent request, String event) {
        // For example, DOWNLOADED goes out as PREFIX plus "FileDownloader.broadcast.DOWNLOADED",
        // with all of the request's extras copied in.
        final Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
