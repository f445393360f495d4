/*
 * Handles two intents: action-less download requests, queued for the worker thread, and CANCEL,
 * which onStartCommand records in cancels before queuing it. A download checks cancels against its
 * TIMESTAMP before connecting and after every read, streams into TO_PATH.part, and renames that
 * onto TO_PATH on success. Each outcome, DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, is
 * a local broadcast built by broadcastIntent.
 */
package com.belvevio;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on the IntentService worker
 * thread. CANCEL acts in onStartCommand on the main thread, so it reaches a download already
 * running as well as queued ones. The data goes to a ".part" file first, so no partial file is
 * left at TO_PATH.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.belvevio.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.belvevio.FileDownloader.broadcast.";

    /**
     * Per URI the TIMESTAMP of its latest cancel; a download requested at or before it is
     * cancelled.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.belvevio.extra.FROM_URI");
            long timestamp = intent.getLongExtra("com.belvevio.extra.TIMESTAMP", System.currentTimeMillis());
            if (uri != null) {
                Long previous = cancels.get(uri);
                // A URI's cancel time only moves forward: an older cancel arriving late can't
                // shorten a newer one's reach.
                if (previous == null || previous < timestamp)
                    cancels.put(uri, timestamp);
            }
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancels.get(uri);
        // A request stamped 1000 is cancelled by a cancel stamped 1000 or later, not by one
        // stamped 999.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only action-less intents are downloads; a queued CANCEL ends here.
        if (intent == null || intent.getAction() != null)
            return;
        final String fromUri = intent.getStringExtra("com.belvevio.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.belvevio.extra.TO_PATH");
        // Without TIMESTAMP the request is stamped when handled, so only a cancel stamped at or
        // after that moment stops it.
        final long timestamp = intent.getLongExtra("com.belvevio.extra.TIMESTAMP", System.currentTimeMillis());
        final File file = new File(toPath);
        // An existing file counts as done unless OVERWRITE is set, and this check comes before the
        // cancel check, so a cancelled request for a present file still reports DOWNLOADED.
        if (!intent.getBooleanExtra("com.belvevio.extra.OVERWRITE", false) && file.exists()) {
            broadcastDownloaded(intent);
            return;
        }
        if (isCancelled(fromUri, timestamp)) {
            broadcast("CANCELLED", intent);
            return;
        }
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.belvevio.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 2xx passes; a 304 or 404 becomes an IOException and so an ERROR broadcast.
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " for " + fromUri);
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.belvevio.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters and case are stripped first: "Text/HTML; charset=UTF-8" is compared as
            // "text/html", so the list's entries must be lower case.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            // -1 when the server sends no length; it reaches PROGRESS as TOTAL_BYTES unchanged.
            final long totalBytes = connection.getContentLength();
            broadcast("DOWNLOADING", intent);
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[64 * 1024];
                long bytesRead = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before the chunk just read is written, so that chunk is dropped on
                    // cancel.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    // One PROGRESS broadcast per read, each up to 64 KiB, with the running byte
                    // count.
                    Intent progress = broadcastIntent("PROGRESS", intent);
                    progress.putExtra("com.belvevio.extra.PROGRESS_BYTES", bytesRead);
                    progress.putExtra("com.belvevio.extra.TOTAL_BYTES", totalBytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                broadcast("CANCELLED", intent);
            } else if (part.renameTo(file)) {
                broadcastDownloaded(intent);
            } else {
                // Thrown inside the try, so the catch below deletes the part file and reports
                // ERROR.
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException e) {
            // Network, HTTP, content-type and rename failures all arrive here; the partial file is
            // removed before ERROR goes out with the exception message.
            part.delete();
            Intent error = broadcastIntent("ERROR", intent);
            error.putExtra("com.belvevio.extra.ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent broadcastIntent(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast passes on these three request extras, so listeners can match it to their
        // request.
        intent.putExtra("com.belvevio.extra.FROM_URI", request.getStringExtra("com.belvevio.extra.FROM_URI"));
        intent.putExtra("com.belvevio.extra.TO_PATH", request.getStringExtra("com.belvevio.extra.TO_PATH"));
        intent.putExtra("com.belvevio.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.belvevio.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(name, request));
    }

    private void broadcastDownloaded(Intent request) {
        Intent intent = broadcastIntent("DOWNLOADED", request);
        // Only DOWNLOADED carries the autoplay extras.
        intent.putExtra("com.belvevio.extra.AUTOPLAY", request.getBooleanExtra("com.belvevio.extra.AUTOPLAY", false));
        intent.putExtra("com.belvevio.extra.AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra("com.belvevio.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
