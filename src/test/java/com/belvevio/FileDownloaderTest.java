/*
 * Each test starts an HTTP server on a free loopback port, binds AudioCacheService and asks it to
 * download, then uses AppHost.runUntil to poll broadcasts, the download notification's text and
 * the cache items. The server records each request path in order, so tests can count fetches. A
 * single latch holds /slow/ responses halfway, so a test can observe a download in progress before
 * releasing it.
 */
package com.belvevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads through AudioCacheService and FileDownloader from a server on loopback. Paths under
 * /slow/ send half the body, then wait for the test to open the gate; /html/ serves text/html and
 * /missing/ answers 404.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix of the cache service's broadcast actions.
     */
    private static final String CACHE = "com.belvevio.AudioCache.broadcast.";
    private final AppHost host = new AppHost();
    /**
     * One latch per test: countDown releases every waiting /slow/ handler, and tearDown counts it
     * down so server.stop doesn't wait on a blocked one.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Copy-on-write, since server threads add to it while the test reads it.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, which url() reads back; a backlog of 0 leaves the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            if (path.startsWith("/missing/")) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = body(path);
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/html/") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared first, then half the body is sent and flushed so the
            // client is mid-download. For /slow/cancelled.mp3, 19 characters give a 50-byte body,
            // sent as 25 and 25.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, body.length / 2);
            out.flush();
            if (path.startsWith("/slow/")) {
                try {
                    // Waits at most 10 seconds, then sends the rest whether or not the gate
                    // opened.
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        });
        server.start();
        service = host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        gate.countDown();
        host.close();
        server.stop(0);
    }

    private static byte[] body(String path) {
        // The path appears twice so each URL's file content is distinct and can be checked after
        // download.
        return (path + " audio data " + path).getBytes();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String shownText() {
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
        // Null while no download notification is posted; otherwise its text, which the tests
        // expect to be the name of the file being fetched.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void downloadsTracksIntoTheCacheAndAutoplays() throws Exception {
        List<Intent> downloaded = host.record(CACHE + "DOWNLOADED");
        String first = url("/tracks/first-song.mp3");
        String second = url("/slow/second-song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The first download starts by direct call, the second through a DOWNLOAD intent carrying
        // an autoplay PendingIntent.
        assertTrue(service.download(first, false, false, null));
        host.start(new Intent(host.app, AudioCacheService.class).setAction("com.belvevio.AudioCache.action.DOWNLOAD")
                .putExtra("com.belvevio.extra.FROM_URI", second)
                .putExtra("com.belvevio.extra.AUTOPLAY", true)
                .putExtra("com.belvevio.extra.AUTOPLAY_INTENT", autoplay));

        // Holds once the first file is done and the notification names the second, which the gate
        // keeps half sent; at that point the service is still in the foreground and no autoplay
        // broadcast has fired.
        host.runUntil(() -> downloaded.size() == 1 && "second-song.mp3".equals(shownText()));
        assertFalse(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(host.app).getBroadcastIntents().isEmpty());
        gate.countDown();
        host.runUntil(() -> downloaded.size() == 2);

        assertEquals(first, downloaded.get(0).getStringExtra("com.belvevio.extra.FROM_URI"));
        for (String uri : Arrays.asList(first, second)) {
            CacheItem item = service.getItem(uri);
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            assertTrue(item.pinned);
            // Files are stored in the service directory under the URL's last path segment.
            assertEquals(new File(service.getDirectory(), Uri.parse(uri).getLastPathSegment()).getPath(), item.filePath);
            // Both halves arrived, so the file equals the whole body.
            assertArrayEquals(body(Uri.parse(uri).getPath()), Files.readAllBytes(new File(item.filePath).toPath()));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
        // Autoplay fired after the second download completed, not before.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void failedDownloadsReportErrorAndKeepNoFile() {
        List<Intent> errors = host.record(CACHE + "ERROR");
        String missing = url("/missing/gone.mp3");
        String page = url("/html/login.mp3");
        service.download(missing, false, false, null);
        service.download(page, false, false, null);

        // A 404 and a text/html response both end as ERROR with no file kept.
        host.runUntil(() -> errors.size() == 2);
        for (String uri : Arrays.asList(missing, page)) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        // Each URL was requested once, in the order queued.
        assertEquals(Arrays.asList("/missing/gone.mp3", "/html/login.mp3"), requests);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() {
        final String uri = url("/slow/cancelled.mp3");
        service.download(uri, false, false, null);
        host.runUntil(() -> "cancelled.mp3".equals(shownText()));

        service.cancelDownload(uri);
        // Delivers any service intent that cancelDownload started, then opens the gate so the
        // blocked handler can finish.
        host.deliverStartedServices();
        gate.countDown();
        host.runUntil(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
        String path = service.getFilePath(uri);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file is left behind.
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void trackWithItsFileIsFetchedAgainOnlyWhenOverwriting() {
        List<Intent> recorded = host.record(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE");
        String uri = url("/tracks/kept.mp3");
        service.download(uri, false, false, null);
        host.await(recorded, CACHE + "DOWNLOADED");

        // A second request for a downloaded track returns true and answers ALREADY_IN_CACHE with
        // the existing path, with no new HTTP request.
        assertTrue(service.download(uri, false, false, null));
        Intent already = host.await(recorded, CACHE + "ALREADY_IN_CACHE");
        assertEquals(service.getFilePath(uri), already.getStringExtra("com.belvevio.extra.TO_PATH"));
        assertTrue(new File(service.getFilePath(uri)).exists());
        assertEquals(Arrays.asList("/tracks/kept.mp3"), requests);
        assertTrue(shadowOf(service).isForegroundStopped());

        recorded.clear();
        // With the second argument true, the same URL is fetched again.
        assertTrue(service.download(uri, true, false, null));
        host.await(recorded, CACHE + "DOWNLOADED");
        assertEquals(Arrays.asList("/tracks/kept.mp3", "/tracks/kept.mp3"), requests);
    }
}
