/*
 * Holds one cache table and saves and loads it. Setters go through obtain, which adds a URI's
 * entry on first use, then trims the table to capacity and deletes the files of dropped entries.
 * Readers never add entries and return copies or defaults. writeTo and readFrom carry the table
 * through a private app file in least-recently-used order.
 */
package com.belvevio;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache table: per audio URI a CacheItem, kept in least-recently-used order. Past the
 * capacity the least recently used entry that isn't pinned is dropped, and its file deleted.
 * The service works on it from the main thread while the cache workers read and write it on
 * theirs, so every access holds the map's lock.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        /**
         * Called from trim with this map's lock held, on the thread whose change caused the trim;
         * result is File.delete's return value.
         */
        void onFileDeleted(String uri, String path, boolean result);
    }

    /**
     * Capacity 0 makes every new entry excess: any setter on a URI adds an item, trim drops it at
     * once, and the write lands on a detached object.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public FileDeleteListener deleteListener;
    public StatusListener statusListener;

    private final int capacity;
    /**
     * Access order: get and put move an entry to the tail, so iteration runs least recently used
     * first; containsKey doesn't, so contains() leaves the order as it is.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A copy, so callers can't change the stored item outside the lock; an unknown URI gets a
        // fresh READY item and isn't added.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            obtain(uri).status = status;
        }
        // The listener is notified after the lock is released; setProgress and setPinned notify no
        // one.
        statusChanged(uri, status);
    }

    public void setStatus(String uri, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.progress = progress;
            item.status = status;
        }
        statusChanged(uri, status);
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        obtain(uri).pinned = pinned;
    }

    /**
     * True when a path is recorded for the URI, even an empty one.
     */
    public synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.filePath != null;
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.filePath != null ? item.filePath : "";
    }

    public String getFileName(String uri) {
        String path = getFilePath(uri);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    public synchronized void setFilePath(String uri, String path) {
        obtain(uri).filePath = path;
    }

    /**
     * A path in getDirectory() named after the URI's last path segment.
     */
    public String makeFilePath(String uri) {
        return new File(getDirectory(), Uri.parse(uri).getLastPathSegment()).getAbsolutePath();
    }

    /**
     * The app's audio folder under the shared Music directory.
     */
    public String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "AudioCache").getAbsolutePath();
    }

    /**
     * Copies the other map's entries in, replacing entries of the same URI.
     */
    public void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        // The other map's lock is released before this one's is taken, so the two are never held
        // together, and two maps merging into each other can't each wait on the other.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // Merged entries become the most recently used and replace same-URI entries whole,
            // pinned flag included; trim may then drop this map's older unpinned entries.
            items.putAll(copies);
            trim();
        }
    }

    /**
     * The cache file, one of the app's private files: the entry count, then per entry URI, whether a path is recorded, the path,
     * status, progress and pinned, least recently used first.
     */
    public synchronized void writeTo(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // Iterating doesn't reorder an access-ordered map, so entries go out oldest first and
            // readFrom's puts rebuild the same order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.filePath != null);
                out.writeUTF(item.filePath != null ? item.filePath : "");
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.pinned);
            }
        } finally {
            out.close();
        }
    }

    public static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        // Entries are put directly without trim, so a file holding more than the capacity loads
        // whole until the next obtain or merge.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                boolean hasPath = in.readBoolean();
                String path = in.readUTF();
                item.filePath = hasPath ? path : null;
                try {
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    // An unknown name reaches callers as an IOException, like the EOFException of
                    // a truncated file.
                    throw new IOException("Unknown status in cache file", e);
                }
                item.progress = in.readInt();
                item.pinned = in.readBoolean();
                map.items.put(uri, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * The URI's item, made and added when new; adding may push out the oldest unpinned entry.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            // The new entry is the newest, so it goes last: with capacity 2, A pinned and B not,
            // adding C drops B; with A and B both pinned, C itself is dropped and the caller edits
            // a detached item.
            trim();
        }
        return item;
    }

    /**
     * Drops the least recently used unpinned entries past the capacity. A dropped entry's file
     * that is on disk is deleted and reported to deleteListener.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        int excess = items.size() - capacity;
        // Starts at the oldest; pinned entries are skipped and kept, so the table stays above
        // capacity when too many are pinned, and entries without an existing file vanish
        // unreported.
        while (excess > 0 && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            if (!entry.getValue().pinned) {
                it.remove();
                excess--;
                String path = entry.getValue().filePath;
                if (path != null && path.length() > 0 && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(entry.getKey(), path, deleted);
                    }
                }
            }
        }
    }

    private void statusChanged(String uri, CacheItem.Status status) {
        // Read once into a local, so the field being cleared between the check and the call can't
        // cause a null dereference.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }
}
