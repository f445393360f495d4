/*
 * Drives the player activity under Robolectric and checks what the user sees: the titles in its
 * RecyclerView, the span count of its grid, and the info dialog or toast that a tap on a track
 * produces. Every test goes through start, which builds and sets up the activity, keeps its
 * controller for tearDown and pumps host until the list has children. tap first writes a one-track
 * playlist file, so the screen shows that track instead of the bundled pair. host.record is always
 * called before the action whose broadcasts a test inspects.
 */
package com.belvevio;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Broadcast action names are the manager's action prefix plus "broadcast.", so P +
     * "PLAYLIST_SAVED" is the full action name.
     */
    private static final String P = Audioplayer_1618480264_fee1e274ea_PlaylistManager.getActionPrefix() + "broadcast.";
    private final AppHost host = new AppHost();
    /**
     * Holds the controller from every start call in a test, so the first activity in a two-start
     * test is destroyed too.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            controller.destroy();
        }
        host.close();
    }

    @Test
    public void firstStartShowsBundledTracksAndSecondLoadsThemFromTheSavedFile() {
        // Recording starts before the first launch so that launch's save broadcast is caught.
        List<Intent> seen = host.record(P + "PLAYLIST_SAVED", P + "PLAYLIST_LOADED", P + "PLAYLIST_NOT_LOADED");
        assertEquals(Arrays.asList("Morning", "Evening"), titles(start()));
        // Waiting for PLAYLIST_SAVED makes the saved file exist before the second start; clearing
        // seen leaves only the second launch's broadcasts for the LOADED and NOT_LOADED checks.
        host.await(seen, P + "PLAYLIST_SAVED");
        seen.clear();
        assertEquals(Arrays.asList("Morning", "Evening"), titles(start()));
        assertNotNull(AppHost.find(seen, P + "PLAYLIST_LOADED"));
        assertNull(AppHost.find(seen, P + "PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void tapOnTaggedTrackShowsItsTags() throws Exception {
        String path = track("tagged.mp3");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Blue");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_GENRE, "Jazz");
        // Title comes from the playlist entry ("Song") and the other fields from metadata added to
        // the shadow retriever for this path; no comment metadata was added, so that field is
        // empty, and the last line is the full path.
        assertEquals("Title: Song\nArtist: Ann\nAlbum: Blue\nGenre: Jazz\nComment: \nFile: " + path, info(tap(path)));
    }

    @Test
    public void tapOnUntaggedTrackShowsTitleAndFileName() throws Exception {
        String path = track("plain.mp3");
        assertEquals("Title: Song\nArtist: \nAlbum: \nGenre: \nComment: \nFile: " + path, info(tap(path)));
    }

    @Test
    public void tapOnMissingFileShowsToastAndNoInfo() throws Exception {
        // The file is never created, so the tap must end in a toast and no dialog 2.
        ShadowActivity screen = tap(new File(host.app.getFilesDir(), "gone.mp3").getPath());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(screen.getDialogById(2));
    }

    @Test
    public void gridHasMoreColumnsInLandscapeOnly() {
        assertEquals(2, ((GridLayoutManager) start().getLayoutManager()).getSpanCount());
        // The qualifier applies to activities created afterwards, so a new start is needed to see
        // the landscape count.
        RuntimeEnvironment.setQualifiers("+land");
        RecyclerView list = start();
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Detaching and re-attaching the list checks that the span count of 3 is kept across a
        // re-attach.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    private RecyclerView start() {
        ActivityController<Audioplayer_1618480264_fee1e274ea> controller =
                Robolectric.buildActivity(Audioplayer_1618480264_fee1e274ea.class).setup();
        started.add(controller);
        // The cast requires the first child of the content frame to be a RecyclerView.
        final RecyclerView list = (RecyclerView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // Rows appear only after the playlist is in place, which can be later than setup, so host
        // is pumped until at least one child exists.
        host.runUntil(() -> list.getChildCount() > 0);
        return list;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<String>();
        // Reads only attached children, so the result is what is laid out, not the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private String track(String name) throws Exception {
        File file = new File(host.app.getFilesDir(), name);
        // createNewFile returns false for an existing file, so each name can be used once per
        // test; the file is empty.
        assertTrue(file.createNewFile());
        return file.getPath();
    }

    /** Starts the screen on a saved playlist of one track and taps it; waits until dialog 3 is gone. */
    private ShadowActivity tap(String fileName) throws Exception {
        Playlist playlist = new Playlist("mine", "Mine");
        playlist.tracks.add(new AudioItem(fileName, "Song", "", "audio/mpeg"));
        // The test relies on the screen loading this saved file, so its single row is the one
        // clicked.
        new Playlist.PlaylistLoader(playlist).writeToFile(host.app, "playlist");
        RecyclerView list = start();
        final ShadowActivity screen = shadowOf((Activity) list.getContext());
        list.getChildAt(0).performClick();
        // Dialog 3 must be showing right after the click; the result is read only after host has
        // run until it is dismissed.
        assertTrue(screen.getDialogById(3) instanceof ProgressDialog);
        host.runUntil(() -> screen.getDialogById(3) == null);
        return screen;
    }

    private static String info(ShadowActivity screen) {
        // The cast fails when dialog 2 is absent, which is why the missing-file test calls
        // getDialogById directly.
        AlertDialog dialog = (AlertDialog) screen.getDialogById(2);
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }
}
