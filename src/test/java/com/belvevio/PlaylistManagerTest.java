/*
 * Starts the playlist manager services with intents and checks the broadcasts they send back. Two
 * managers with different action prefixes run the same expand, save and load sequence, and each
 * must expose the result through getCurrentPlaylist and AudioService.playlist. Failure broadcasts
 * are checked for their STATUS extra, and the busy checks are checked against a STATUS value
 * stored in shared preferences. A test reads only the intents sent after it began recording with
 * host.record.
 */
package com.belvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this fixed prefix rather than getActionPrefix, so both managers share them.
     */
    private static final String EXTRA = "com.belvevio.PlaylistManager.extra.";
    private static final String PREFIX = Audioplayer_1618480264_fee1e274ea_PlaylistManager.getActionPrefix();
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsTheBundledPlaylist() throws Exception {
        // Each manager class keeps its own current playlist, so each is seeded separately before
        // its run.
        Audioplayer_1618480264_fee1e274ea_PlaylistManager.setCurrentPlaylist(bundled());
        // The file names differ, so the second manager cannot load the first one's file.
        expandSaveAndLoad(PREFIX, Audioplayer_1618480264_fee1e274ea_PlaylistManager.createLoadIntent(host.app, "jobs-a"),
                Audioplayer_1618480264_fee1e274ea_PlaylistManager::getCurrentPlaylist);
        Audioplayer_1618480260_647edb028f_PlaylistManager.setCurrentPlaylist(bundled());
        expandSaveAndLoad(Audioplayer_1618480260_647edb028f_PlaylistManager.getActionPrefix(),
                Audioplayer_1618480260_647edb028f_PlaylistManager.createLoadIntent(host.app, "jobs-b"),
                Audioplayer_1618480260_647edb028f_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void loadAndSaveReportWhyTheyFailed() throws Exception {
        List<Intent> got = host.record(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.ERROR",
                PREFIX + "broadcast.PLAYLIST_SAVED");
        Audioplayer_1618480264_fee1e274ea_PlaylistManager.setCurrentPlaylist(bundled());
        Intent save = job("SAVE").putExtra(EXTRA + "FILENAME", "rules");
        host.start(save);
        host.await(got, PREFIX + "broadcast.PLAYLIST_SAVED");
        // The sleep makes the saved file at least 50 ms old, so the load below with a 10 ms
        // maximum age must be reported as STALE rather than loaded.
        Thread.sleep(50);
        Intent tenMillisecs = load("rules").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals("STALE", status(got, tenMillisecs, "PLAYLIST_NOT_LOADED"));
        // A name never saved yields NOT_FOUND on PLAYLIST_NOT_LOADED, while load("") is reported
        // through ERROR with ERROR_LOADING.
        assertEquals("NOT_FOUND", status(got, load("rules-missing"), "PLAYLIST_NOT_LOADED"));
        assertEquals("ERROR_LOADING", status(got, load(""), "ERROR"));
        // With no current playlist, resending the same save intent must yield ERROR_SAVING.
        Audioplayer_1618480264_fee1e274ea_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_SAVING", status(got, save, "ERROR"));
        // CANCEL goes out before the load, and that load must end in CANCELLED_LOADING even though
        // the file rules exists.
        host.start(job("CANCEL"));
        assertEquals("CANCELLED_LOADING", status(got, load("rules"), "ERROR"));
    }

    @Test
    public void busyChecksFollowTheStoredStatus() {
        // Drops the last character of PREFIX, the dot before action. and broadcast., to name the
        // preferences file whose STATUS the busy checks follow.
        SharedPreferences prefs = host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0);
        // With no STATUS stored, none of the three checks is busy.
        assertEquals("000", busy());
        // Each row is a STATUS value and the expected flags in the order isLoading, isSaving,
        // isExpanding; for example EXPANDING 111 means that while expanding, all three checks
        // report busy.
        for (String row : new String[] {"LOADING 100", "EXPANDING 111", "SAVING 010", "SAVED 000"}) {
            String[] status = row.split(" ");
            // commit writes synchronously, so the value is stored before busy() reads it.
            prefs.edit().putString("STATUS", status[0]).commit();
            assertEquals(row, status[0] + " " + busy());
        }
    }

    /**
     * Runs one manager through expand-with-save and then load; current returns that manager's
     * playlist, so the same steps serve both classes.
     */
    private void expandSaveAndLoad(String prefix, Intent load, Callable<Playlist> current) throws Exception {
        String file = load.getStringExtra(EXTRA + "FILENAME");
        String expanded = prefix + "broadcast.PLAYLIST_EXPANDED";
        String saved = prefix + "broadcast.PLAYLIST_SAVED";
        List<Intent> got = host.record(expanded, saved, prefix + "broadcast.PLAYLIST_LOADED");
        // The expand intent reuses the load intent's component so it reaches the same manager
        // class; SAVE_AFTER_EXPANDING makes this one start produce both EXPANDED and SAVED.
        host.start(new Intent(prefix + "action.EXPAND").setComponent(load.getComponent())
                .putExtra(EXTRA + "FILES_RES_ID", R.array.bundled_playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.bundled_playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.bundled_playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.bundled_playlist_track_types)
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(file, host.await(got, saved).getStringExtra(EXTRA + "FILENAME"));
        // The exact list proves that EXPANDED came before SAVED and that the expand sent no
        // LOADED.
        assertEquals(Arrays.asList(expanded, saved), actions(got));
        Playlist playlist = current.call();
        // The expanded playlist must be the very object the audio service holds.
        assertSame(playlist, AudioService.playlist);
        assertEquals(Arrays.asList(
                "https://example.com/audio/morning.mp3|Morning|The first bundled track|audio/mpeg",
                "https://example.com/audio/evening.mp3|Evening|The second bundled track|audio/mpeg"), tracks(playlist));
        host.start(load);
        assertEquals("bundled", host.await(got, prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Loading replaces the current playlist with a new object read from the file, whose tracks
        // must match the expanded ones field by field.
        assertNotSame(playlist, current.call());
        assertEquals(tracks(playlist), tracks(current.call()));
    }

    /**
     * Clears earlier broadcasts so that await finds the one caused by this intent, then returns
     * its STATUS extra.
     */
    private String status(List<Intent> got, Intent intent, String broadcast) {
        got.clear();
        host.start(intent);
        return host.await(got, PREFIX + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Three 0 or 1 digits, so one string comparison covers all the checks.
     */
    private String busy() {
        return (Audioplayer_1618480264_fee1e274ea_PlaylistManager.isLoading(host.app) ? "1" : "0")
                + (Audioplayer_1618480264_fee1e274ea_PlaylistManager.isSaving(host.app) ? "1" : "0")
                + (Audioplayer_1618480264_fee1e274ea_PlaylistManager.isExpanding(host.app) ? "1" : "0");
    }

    private Intent job(String action) {
        // Explicit intent to Audioplayer_1618480264_fee1e274ea_PlaylistManager whose action is
        // PREFIX + "action." + the job name.
        return new Intent(PREFIX + "action." + action, null, host.app, Audioplayer_1618480264_fee1e274ea_PlaylistManager.class);
    }

    private Intent load(String file) {
        return Audioplayer_1618480264_fee1e274ea_PlaylistManager.createLoadIntent(host.app, file);
    }

    private Playlist bundled() {
        return new Playlist(host.app.getString(R.string.bundled_playlist_id), host.app.getString(R.string.bundled_playlist_title));
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> ret = new ArrayList<String>();
        for (Intent intent : intents) {
            ret.add(intent.getAction());
        }
        return ret;
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> ret = new ArrayList<String>();
        for (AudioItem track : playlist.tracks) {
            // Joins the four fields with | so that track lists compare by value.
            ret.add(track.fileName + "|" + track.title + "|" + track.description + "|" + track.type);
        }
        return ret;
    }
}
