/*
 * Tests the bound AudioCacheService's item operations: setting an item by intent, deleting a
 * pinned downloaded item while offline, and least-recently-used eviction. serviceWith prepares a
 * map with real files, registers it under a key with the static putMap, binds the service and
 * switches it to that key, so assertions can check both the map and the files on disk.
 */
package com.belvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String STATUS_CHANGE = "com.belvevio.AudioCache.broadcast.STATUS_CHANGE";
    private static final String DELETED = "com.belvevio.AudioCache.broadcast.DELETED";

    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    /** A real file in the app's files folder, recorded for the URI in a map the service switches to. */
    private AudioCacheService serviceWith(String key, AudioCacheMap map, String... uris) throws Exception {
        for (String uri : uris) {
            // Each URI gets a new empty temp file in the files folder; the key is the temp-file
            // prefix, so it must be at least three characters or createTempFile throws.
            map.setFilePath(uri, File.createTempFile(key, ".mp3", host.app.getFilesDir()).getAbsolutePath());
        }
        // Registered before switchTo so the switch finds this map under the key.
        AudioCacheService.putMap(key, map);
        AudioCacheService service = host.bind(AudioCacheService.class);
        service.switchTo(key);
        return service;
    }

    @Test
    public void setItemSetsStatusAndBroadcastsIt() {
        List<Intent> recorded = host.record(STATUS_CHANGE);
        AudioCacheService service = host.bind(AudioCacheService.class);
        Intent intent = new Intent("com.belvevio.AudioCache.action.SET_ITEM", null, host.app, AudioCacheService.class);
        intent.putExtra("com.belvevio.extra.FROM_URI", "http://host/set.mp3");
        // The status travels as the enum constant's name.
        intent.putExtra("com.belvevio.extra.STATUS", "QUEUED");
        host.start(intent);

        Intent change = host.await(recorded, STATUS_CHANGE);
        assertEquals("QUEUED", change.getStringExtra("com.belvevio.extra.STATUS"));
        // The change broadcast names the item by its URI in the FILE extra.
        assertEquals("http://host/set.mp3", change.getStringExtra("com.belvevio.extra.FILE"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://host/set.mp3").status);
        assertTrue(service.isCached("http://host/set.mp3"));
        // SET_ITEM gives a cached entry but no file.
        assertFalse(service.hasFile("http://host/set.mp3"));
    }

    @Test
    public void offlineDeleteRemovesTheFileAndDownloadIsRefused() throws Exception {
        List<Intent> recorded = host.record(DELETED);
        String uri = "http://host/delete.mp3";
        AudioCacheService service = serviceWith("delete-cache", new AudioCacheMap(8, null), uri);
        service.setPinned(uri, true);
        service.setStatus(uri, CacheItem.Status.DOWNLOADED);
        File file = new File(service.getFilePath(uri));

        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a disconnected Wi-Fi network, so the service sees the device as
        // offline.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Offline, a new download is refused with false and the service is out of the foreground.
        assertFalse(service.download("http://host/offline.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Deleting still works offline: the DELETED broadcast carries the URI and the former path,
        // the file is gone, and the entry remains, unpinned and READY.
        assertTrue(service.delete(uri));
        Intent deleted = host.await(recorded, DELETED);
        assertEquals(uri, deleted.getStringExtra("com.belvevio.extra.FROM_URI"));
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra("com.belvevio.extra.TO_PATH"));
        assertFalse(file.exists());
        CacheItem item = service.getItem(uri);
        assertFalse(item.pinned);
        assertEquals(CacheItem.Status.READY, item.status);
    }

    @Test
    public void evictionDropsTheLeastRecentlyUsedUnpinnedEntry() throws Exception {
        List<Intent> recorded = host.record(DELETED);
        // Trace: the map built with 3 holds pinned, a and b. Reading a makes b the least recently
        // used unpinned entry, so adding c drops b and its file, while the older pinned entry
        // stays.
        AudioCacheMap map = new AudioCacheMap(3, null);
        map.setPinned("pinned", true);
        AudioCacheService service = serviceWith("evict-cache", map, "a", "b");
        File a = new File(service.getFilePath("a"));
        File b = new File(service.getFilePath("b"));
        service.getItem("a");
        service.setStatus("c", CacheItem.Status.QUEUED);

        // The eviction is awaited through its DELETED broadcast before files and entries are
        // checked.
        assertEquals("b", host.await(recorded, DELETED).getStringExtra("com.belvevio.extra.FROM_URI"));
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertFalse(service.isCached("b"));
        assertTrue(service.isCached("pinned"));
        assertTrue(service.isCached("a"));
    }
}
