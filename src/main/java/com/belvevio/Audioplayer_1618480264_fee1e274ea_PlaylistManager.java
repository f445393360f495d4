/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent picks a branch by
 * action: loading goes through loadPlaylist, expansion builds a new playlist from four
 * string-array resources, and saving goes through savePlaylist. Each step records progress with
 * setStatus, which writes both the volatile status field and private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding queries can read it from other components. A
 * successful load or expand replaces the static currentPlaylist inside the broadcast helpers.
 * Cancel intents are handled in onStartCommand, so they act even while another intent is running.
 */
package com.belvevio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1618480264_fee1e274ea_PlaylistManager extends IntentService {
    private static final String ACTION_SAVE = "com.belvevio.Audioplayer_1618480264_fee1e274ea.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.belvevio.Audioplayer_1618480264_fee1e274ea.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.belvevio.Audioplayer_1618480264_fee1e274ea.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.belvevio.Audioplayer_1618480264_fee1e274ea.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ACTION_LOADED = "com.belvevio.Audioplayer_1618480264_fee1e274ea.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_NOT_LOADED = "com.belvevio.Audioplayer_1618480264_fee1e274ea.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_EXPANDED = "com.belvevio.Audioplayer_1618480264_fee1e274ea.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_SAVED = "com.belvevio.Audioplayer_1618480264_fee1e274ea.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "com.belvevio.Audioplayer_1618480264_fee1e274ea.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.belvevio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.belvevio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.belvevio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belvevio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belvevio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belvevio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.belvevio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belvevio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.belvevio.PlaylistManager.extra.STATUS";
    private static final String PREFS_NAME = "com.belvevio.Audioplayer_1618480264_fee1e274ea.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it survives this service instance and is shared with callers of
     * getCurrentPlaylist; it is written by broadcastLoaded, broadcastExpanded and
     * setCurrentPlaylist, and read by the expand and save branches.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never reset, so once set, every later load or expand handled
     * by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value given to setStatus; the error and not-loaded broadcasts send its name
     * as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1618480264_fee1e274ea_PlaylistManager() {
        super(Audioplayer_1618480264_fee1e274ea_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
     * maxAgeMillisecs > 0; load intents that carry no max-age extra fall back to 24 hours instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1618480264_fee1e274ea_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * EXPANDING counts as loading here, and isSaving also counts it, because an expand may end in
     * a save.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus storedStatus = readStatus(context);
        return PlaylistStatus.LOADING == storedStatus || PlaylistStatus.EXPANDING == storedStatus;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus storedStatus = readStatus(context);
        return PlaylistStatus.SAVING == storedStatus || PlaylistStatus.EXPANDING == storedStatus;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored text goes through
     * PlaylistStatus.valueOf, so it must be an enum name as written by saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences storage = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (storage != null && storage.contains(PREF_STATUS)) {
            ret = PlaylistStatus.valueOf(storage.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * The prefix matches the start of every ACTION_* and BROADCAST_ACTION_* string above, so a
     * receiver can recognise this service's actions by prefix.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast helper can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is writing the file, so its cancel mode is left
        // unchanged; otherwise a running or pending load is switched to CANCEL_AND_CALL_CALLBACK.
        if (PlaylistStatus.SAVING != status && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL_AND_CALL_CALLBACK;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a null or empty filename
                // moves the status on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked after the load, so it wins even when a playlist came
                // back; the expander tested here may be left over from an earlier expand in this
                // same instance.
                if (cancelled
                        || loader != null && loader.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastLoaded(playlist, filename);
                } else {
                    // Reached with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the loader reported an error without throwing; the broadcast carries that
                    // status.
                    broadcastNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a current playlist, set by an earlier load, expand or
                // setCurrentPlaylist.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistID = originalPlaylist.playlistId;
                // All four resource IDs must be supplied; 0 is never a valid resource ID, and
                // getStringArray throws Resources.NotFoundException for it.
                int resourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                Playlist expandedPlaylist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off; a null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.playlistId);
                } else if (originalPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so that onStartCommand and onDestroy can cancel it
                        // while expand runs; the playlist's metadata is copied onto it before the
                        // tracks are added.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.playlistId, originalPlaylist.title);
                        if (expander != null) {
                            final String[] playlistFiles = res.getStringArray(resourceID);
                            final String[] titles = res.getStringArray(titleResID);
                            final String[] descriptions = res.getStringArray(descResID);
                            final String[] trackTypes = res.getStringArray(trackTypeResID);
                            expander.author = originalPlaylist.author;
                            expander.genre = originalPlaylist.genre;
                            expander.album = originalPlaylist.album;
                            expander.artwork = originalPlaylist.artwork;
                            expandedPlaylist = expander.expand(playlistFiles, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The expander can be cancelled from the main thread while expand runs, so this
                // check comes after the build.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. broadcastExpanded then makes
                    // it current, and only after that does the optional save change the status
                    // again.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Also reached when getResources returned null and no expander was created.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL_AND_CALL_CALLBACK;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each call replaces the loader field, so a cancel reaches the current read; the time is taken
     * before reading, so reading time does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        final long now = System.currentTimeMillis();
        Playlist ret = null;
        if (loader != null) {
            try {
                loader.readFromFile(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = now - loader.timestamp;
                    // Example: with max age 86,400,000 and a timestamp 25 hours old, age is
                    // 90,000,000, so the status becomes STALE and null is returned; a timestamp in
                    // the future gives a negative age, which is also stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        ret = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts and before
                        // currentPlaylist is replaced in broadcastLoaded.
                        AudioService.onPlaylistLoaded(ret);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist to write it; it replaces the loader field, and because
        // status is SAVING, onDestroy leaves this loader's cancel mode alone.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null) {
            return;
        }
        try {
            loader.writeToFile(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is written first for this instance's broadcasts; commit writes the preferences
     * synchronously, so the stored status can be read as soon as setStatus returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void saveStatus(String extra, PlaylistStatus status) {
        SharedPreferences storage = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                editor.putString(extra, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(Playlist loadedPlaylist, String filename) {
        if (loadedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before sending, so receivers that call getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = loadedPlaylist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastExpanded(Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = loadedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale file from a missing or unreadable one.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Filename and playlist ID are each added only when non-null; the status name is always
     * included.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets other code install a playlist that a later expand or save will use without loading a
     * file.
     */
    static void setCurrentPlaylist(Playlist cp) {
        currentPlaylist = cp;
    }
}
