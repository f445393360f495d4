/*
 * Treats the name as remote or local by its URL scheme, opens it with MediaMetadataRetriever and
 * reads three tag keys. Every outcome is reported through the Listener on the thread that called
 * run(), not by exceptions: file not found, unreadable, no tags, or a result holding one
 * TrackInfo.
 */
package com.belvevio;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's artist, album and genre tags. The file name is a local path or an http(s)
 * URL. run() blocks, so it is called off the main thread.
 */
public class TrackLookup implements Runnable {
    /**
     * onResult gets a result with one TrackInfo; onError gets a message naming the file and one of
     * the ERROR_ codes below.
     */
    public interface Listener {
        void onResult(TrackLookupResult results);

        void onError(String message, int errorCode);
    }

    /** A local file that doesn't exist. */
    public static final int ERROR_FILE_NOT_FOUND = -1;
    /** The file has no artist, album or genre tag. */
    public static final int ERROR_NO_TAGS = -2;
    /** The retriever refused the file. */
    public static final int ERROR_UNREADABLE = -3;

    private final String fileName;
    private final Listener listener;

    public TrackLookup(String fileName, Listener listener) {
        this.fileName = fileName;
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean remote = fileName.startsWith("http://") || fileName.startsWith("https://");
        // Only local paths are checked for existence; a remote URL's failures come from
        // setDataSource instead.
        if (!remote && !new File(fileName).exists()) {
            listener.onError("File not found: " + fileName, ERROR_FILE_NOT_FOUND);
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String artist;
        String album;
        String genre;
        try {
            // Remote sources use the overload that takes request headers, here an empty map.
            if (remote)
                retriever.setDataSource(fileName, new HashMap<String, String>());
            else
                retriever.setDataSource(fileName);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        } catch (RuntimeException e) {
            // setDataSource and extractMetadata failures arrive as runtime exceptions and are
            // reported as ERROR_UNREADABLE.
            listener.onError("Unable to read " + fileName, ERROR_UNREADABLE);
            return;
        } finally {
            // Runs on every path, including the returns above, so the retriever is released once
            // per run.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Any one tag is enough: an artist-only file gives TrackInfo(artist, null, null), while
        // three nulls give ERROR_NO_TAGS.
        if (artist == null && album == null && genre == null) {
            listener.onError("No tags in " + fileName, ERROR_NO_TAGS);
            return;
        }
        TrackLookupResult results = new TrackLookupResult();
        results.tracks.add(new TrackInfo(artist, album, genre));
        listener.onResult(results);
    }
}
