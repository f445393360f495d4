/*
 * Tests how AudioCacheService keeps its cache maps in named private files: saving only on change,
 * switching between maps, loading after a restart, an error for a missing file, merging an old
 * file into the current map, and a finished download for a cache file other than the current one.
 * Each test binds a service through AppHost and records four broadcasts, then waits on those
 * broadcasts before checking results.
 */
package com.belvevio;

import static com.belvevio.CacheItem.Status.DOWNLOADED;
import static com.belvevio.CacheItem.Status.QUEUED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    /**
     * B prefixes broadcast actions and X prefixes extra keys.
     */
    private static final String B = "com.belvevio.AudioCache.broadcast.";
    private static final String X = "com.belvevio.extra.";
    private static final String U1 = "http://example.com/a.mp3";
    private static final String U2 = "http://example.com/b.mp3";

    private AppHost host;
    private AudioCacheService service;
    private List<Intent> recorded;

    @Before
    public void setUp() {
        host = new AppHost();
        bind();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void bind() {
        service = host.bind(AudioCacheService.class);
        recorded = host.record(B + "SAVED", B + "LOADED", B + "ERROR", B + "DOWNLOADED");
    }

    private Intent action(String name, String filename) {
        // An explicit component lets AppHost.start find the service; the FILENAME extra names the
        // cache file.
        Intent intent = new Intent("com.belvevio.AudioCache.action." + name, null, host.app, AudioCacheService.class);
        return intent.putExtra(X + "FILENAME", filename);
    }

    @Test
    public void saveCacheWritesTheFileOnlyWhenChanged() throws IOException {
        service.setStatus(U1, DOWNLOADED);
        host.start(action("SAVE_CACHE", "files_save").putExtra(X + "ONLY_IF_CHANGED", true));
        assertEquals("files_save", host.await(recorded, B + "SAVED").getStringExtra(X + "FILENAME"));
        // Reads the file back apart from the service to show that the save wrote U1's status.
        assertEquals(DOWNLOADED, AudioCacheMap.readFrom(host.app, "files_save").getStatus(U1));

        host.start(action("SAVE_CACHE", "files_save").putExtra(X + "ONLY_IF_CHANGED", true));
        // With nothing changed since the first save, the second request leaves no started service
        // queued; peek looks without removing.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void switchingBackGivesTheItemsBack() {
        service.switchTo("files_a");
        service.setStatus(U1, DOWNLOADED);
        // Each name keeps its own map: U1, set under files_a, is absent under files_b and present
        // again after switching back.
        service.switchTo("files_b");
        assertFalse(service.isCached(U1));
        service.switchTo("files_a");
        assertEquals(DOWNLOADED, service.getItem(U1).status);
    }

    @Test
    public void firstSwitchKeepsTheItemsGatheredBeforeIt() throws IOException {
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setStatus(U2, QUEUED);
        saved.writeTo(host.app, "files_first");
        // U1 is set before the first switch; after the file loads, both U1 and the file's U2 are
        // present.
        service.setStatus(U1, DOWNLOADED);
        service.switchTo("files_first");
        host.await(recorded, B + "LOADED");
        assertEquals(DOWNLOADED, service.getItem(U1).status);
        assertEquals(QUEUED, service.getItem(U2).status);
    }

    @Test
    public void loadCacheAfterRestartGivesTheSavedItems() {
        service.setStatus(U1, DOWNLOADED);
        host.start(action("SAVE_CACHE", "files_restart"));
        host.await(recorded, B + "SAVED");

        host.close();
        // putMap is static, so the map for this key is cleared to keep the new instance from
        // seeing the old one's items.
        AudioCacheService.putMap("files_restart", null);
        bind();
        assertFalse(service.isCached(U1));
        // LOAD_CACHE is started before switchTo, and the switched-to map is expected to hold the
        // loaded item.
        host.start(action("LOAD_CACHE", "files_restart"));
        service.switchTo("files_restart");
        host.await(recorded, B + "LOADED");
        assertEquals(DOWNLOADED, service.getItem(U1).status);
    }

    @Test
    public void loadingAMissingFileBroadcastsError() {
        host.start(action("LOAD_CACHE", "files_missing"));
        host.await(recorded, B + "ERROR");
        // An ERROR broadcast arrived and, by then, no LOADED one.
        assertNull(AppHost.find(recorded, B + "LOADED"));
    }

    @Test
    public void mergeAndDeleteMergesTheOldFileOnce() {
        service.setStatus(U1, DOWNLOADED);
        host.start(action("SAVE_CACHE", "files_old"));
        host.await(recorded, B + "SAVED");
        service.switchTo("files_current");
        service.setStatus(U2, QUEUED);

        // Merging brings U1 from files_old into files_current beside U2; files_old is then
        // deleted, which runUntil polls for.
        service.mergeAndDelete("files_old");
        host.await(recorded, B + "LOADED");
        assertEquals(DOWNLOADED, service.getItem(U1).status);
        assertEquals(QUEUED, service.getItem(U2).status);
        host.runUntil(() -> !host.app.getFileStreamPath("files_old").exists());

        // A second merge of the now-missing file starts no service.
        service.mergeAndDelete("files_old");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenByTheUpdater() throws IOException {
        // A download-finished broadcast naming another cache file: that file gets the item as
        // DOWNLOADED and pinned, with the path, while the bound service's current map stays
        // without U1.
        Intent done = new Intent("com.belvevio.FileDownloader.broadcast.DOWNLOADED")
                .putExtra(X + "FROM_URI", U1)
                .putExtra(X + "TO_PATH", "/music/a.mp3")
                .putExtra(X + "AUDIO_CACHE_FILENAME", "files_other");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(done);

        Intent downloaded = host.await(recorded, B + "DOWNLOADED");
        assertEquals(U1, downloaded.getStringExtra(X + "FROM_URI"));
        assertEquals("/music/a.mp3", downloaded.getStringExtra(X + "TO_PATH"));
        CacheItem item = AudioCacheMap.readFrom(host.app, "files_other").getItem(U1);
        assertEquals(DOWNLOADED, item.status);
        assertEquals("/music/a.mp3", item.filePath);
        assertTrue(item.pinned);
        assertFalse(service.isCached(U1));
    }
}
