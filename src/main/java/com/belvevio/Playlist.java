/*
 * Holds a playlist's metadata and ordered tracks, plus two helpers that fill one in.
 * PlaylistLoader writes a Playlist to a private app file with DataOutputStream and reads it back
 * field by field in the same order, so a change to one side must be mirrored in the other.
 * PlaylistExpander appends AudioItems from parallel arrays and copies its own metadata fields onto
 * the Playlist in build(). Both helpers keep a volatile PENDING, RUNNING or DONE state and a
 * volatile cancel setting, so another thread can read their progress or ask them to stop while the
 * work runs.
 */
package com.belvevio;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it in the app's private files;
 * PlaylistExpander builds one from string arrays.
 */
public class Playlist {
    public String playlistId;
    public String title;
    public String author;
    public String genre;
    public String album;
    public String artwork;
    public String description;
    /**
     * Final, so tracks are added in place; their list order is the order written to and read from
     * the file.
     */
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String playlistId, String title) {
        this.playlistId = playlistId;
        this.title = title;
    }

    /**
     * Progress states shared by both helpers. The loader reaches DONE in a finally block, so also
     * on failure or cancel; the expander reaches DONE only in build().
     */
    private static final int PENDING = 0;
    private static final int RUNNING = 1;
    private static final int DONE = 2;

    /**
     * The file: a format name, the time it was written, the playlist's fields, the track count,
     * then each track's file name, title, description and type.
     */
    public static class PlaylistLoader {
        public enum CancelMode {
            NONE, CANCEL, CANCEL_AND_CALL_CALLBACK
        }

        private static final String FORMAT = "playlist-1";

        /**
         * Any mode but NONE stops a read in progress.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * When the file read was written, in System.currentTimeMillis() time.
         */
        public long timestamp;
        private volatile int state = PENDING;
        private volatile boolean error;
        /**
         * Set by the one-argument constructor or by a completed read; with the no-argument
         * constructor it stays null until readFromFile finishes.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void readFromFile(Context context, String filename) throws IOException {
            state = RUNNING;
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                try {
                    // The format name is the first value, so a file in another layout fails here
                    // before any other field is read.
                    if (!FORMAT.equals(in.readUTF()))
                        throw new IOException("Not a playlist file: " + filename);
                    long written = in.readLong();
                    // Arguments are evaluated left to right, so the first string read is the id
                    // and the second the title, matching writeToFile.
                    Playlist read = new Playlist(readString(in), readString(in));
                    read.author = readString(in);
                    read.genre = readString(in);
                    read.album = readString(in);
                    read.artwork = readString(in);
                    read.description = readString(in);
                    int count = in.readInt();
                    for (int i = 0; i < count; i++) {
                        // Checked before each track; returning here skips the assignments below,
                        // so timestamp and playlist keep their earlier values while the finally
                        // still sets DONE.
                        if (isCancelled())
                            return;
                        read.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                    }
                    // Assigned only after every track has been read, so a failed or cancelled read
                    // never replaces the playlist with a partial one.
                    timestamp = written;
                    playlist = read;
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // Records the failure for hasError() before rethrowing it to the caller.
                error = true;
                throw e;
            } finally {
                state = DONE;
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void writeToFile(Context context, String filename) throws IOException {
            state = RUNNING;
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
                try {
                    out.writeUTF(FORMAT);
                    // The write time, which a later readFromFile exposes as timestamp.
                    out.writeLong(System.currentTimeMillis());
                    writeString(out, playlist.playlistId);
                    writeString(out, playlist.title);
                    writeString(out, playlist.author);
                    writeString(out, playlist.genre);
                    writeString(out, playlist.album);
                    writeString(out, playlist.artwork);
                    writeString(out, playlist.description);
                    // The count comes before the tracks so the reader knows how many groups of
                    // four strings follow.
                    out.writeInt(playlist.tracks.size());
                    for (AudioItem track : playlist.tracks) {
                        writeString(out, track.fileName);
                        writeString(out, track.title);
                        writeString(out, track.description);
                        writeString(out, track.type);
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                error = true;
                throw e;
            } finally {
                state = DONE;
            }
        }

        public boolean hasError() {
            return error;
        }

        public boolean isCancelled() {
            return cancelMode != CancelMode.NONE;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        /**
         * Reads the presence flag that writeString put first: false means the value was null and
         * no string follows.
         */
        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        /**
         * Writes a presence flag, then the string only when it is non-null, since writeUTF cannot
         * take null. A value whose modified UTF-8 form exceeds 65535 bytes makes writeUTF throw
         * UTFDataFormatException, an IOException that writeToFile records as an error.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null)
                out.writeUTF(value);
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types.
     */
    public static class PlaylistExpander {
        public String author;
        public String genre;
        public String album;
        public String artwork;
        public String description;
        private final Playlist playlist;
        private volatile int state = PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(String playlistId, String title) {
            playlist = new Playlist(playlistId, title);
        }

        /**
         * Appends one AudioItem per entry of files, taking the same index from the other arrays,
         * which must be at least as long. Repeated calls add to the tracks already present, and a
         * cancel stops the loop before the next entry, leaving earlier tracks in place. Returns
         * this so build() can be chained.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Copies the expander's metadata fields onto the playlist at this moment, so fields set
         * after build() are not applied; every call returns the same Playlist object.
         */
        public Playlist build() {
            playlist.author = author;
            playlist.genre = genre;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.description = description;
            state = DONE;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }
}
