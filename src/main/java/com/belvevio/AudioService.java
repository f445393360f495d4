/*
 * Static holder for the player's current playlist; both callbacks just replace the reference, and
 * volatile makes the new one visible across threads.
 */
package com.belvevio;

/**
 * The player's side of the playlist managers: it keeps the playlist they hand it.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
