/*
 * Tests of AudioCacheService and FileDownloader against an HttpServer on a loopback port, whose
 * handlers serve a good file, an HTML page, a server error and a slow stream that blocks partway
 * through until the release latch opens. A DOWNLOAD sent to the cache service makes it start
 * FileDownloader. The test captures that intent and usually runs the download on the test thread,
 * then idles the main looper so the local broadcasts arrive; the receiver records each one as its
 * action's last word plus the address. The cancel test instead runs the downloader on its real
 * worker thread and uses the latches to keep step with the server's handler thread.
 */
package com.mivorio.dev476632.app660591;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** AudioCacheService with FileDownloader against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    /**
     * Package-private because CacheStorageTest reuses it.
     */
    static final String P = "com.mivorio.dev476632.app660591.";
    private static final String FROM_URI = P + "extra.FROM_URI";

    /**
     * 300,000 bytes filled from a fixed seed in setUp, so the cached copy can be compared byte for
     * byte.
     */
    private final byte[] audio = new byte[300_000];
    /**
     * The slow handler waits on this after its first 3 MiB. tearDown opens it as well, so a failed
     * test never leaves a handler blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down when the slow handler leaves by any path, which tells the test that the server
     * side has finished.
     */
    private final CountDownLatch slowServed = new CountDownLatch(1);
    /**
     * Written on a server thread and read on the test thread, hence volatile; it becomes true only
     * if all 16 further MiB were written.
     */
    private volatile boolean slowCompleted;
    /**
     * Entries such as "DOWNLOADED " followed by the address; an absent FROM_URI shows up as
     * "null".
     */
    private final List<String> received = new ArrayList<>();
    private HttpServer server;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        new Random(7).nextBytes(audio);
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok.mp3", ex -> send(ex, 200, "audio/mpeg", audio));
        server.createContext("/page.mp3", ex -> send(ex, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/fail.mp3", ex -> send(ex, 500, "audio/mpeg", "boom".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer send a chunked body of unknown size, so the client
            // cannot know when the stream will end.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                // 3 MiB goes out before the pause, which is more than the 2 MiB the cancel test
                // waits to see on disk.
                out.write(new byte[3 << 20]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                for (int i = 0; i < 16; i++) {
                    out.write(new byte[1 << 20]);
                }
                slowCompleted = true;
            } catch (IOException | InterruptedException ignored) {
            } finally {
                slowServed.countDown();
            }
        });
        // A thread pool, so that a slow handler blocked on release cannot hold up any other
        // request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ERROR", "DELETED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + " " + intent.getStringExtra(FROM_URI));
            }
        }, filter);
        // Created but not started; each test calls onStartCommand itself.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Polls up to 400 times at 25 ms, about ten seconds, idling the main looper each round so
     * broadcasts posted from worker threads get delivered; the final assertion fails if the
     * condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The worker thread of the named IntentService, created since the threads in before ran. */
    static Thread worker(Set<Thread> before, String service) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // IntentService names its HandlerThread "IntentService[name]"; skipping the threads in
            // before ignores workers left by earlier services of the same name. Returns null if
            // none is found.
            if (!before.contains(thread) && thread.getName().equals("IntentService[" + service + "]")) {
                return thread;
            }
        }
        return null;
    }

    /** Sends DOWNLOAD to the cache service and returns the intent it started FileDownloader with. */
    private Intent requestDownload(String uri) {
        // Start id 1; the started FileDownloader intent is only recorded by the shadow
        // application, not run.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, uri), 0, 1);
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        return download;
    }

    /**
     * Runs the download on the test thread, so the file and the broadcasts are complete once the
     * looper has been idled.
     */
    private void download(String uri) {
        Intent download = requestDownload(uri);
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A good download lands under the cache directory with the exact bytes, is marked DOWNLOADED
     * and produces a single broadcast. Asking again reports the cached file, DELETE removes it
     * even with no network, and a folder as TO_PATH is filled under the address's last path
     * segment.
     */
    @Test
    public void downloadCachesTheFileAndDeleteRemovesIt() throws Exception {
        String uri = url("/ok.mp3");
        download(uri);

        File file = new File(service.getItemPath(uri));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.cacheMap.getStatus(uri));
        assertEquals(List.of("DOWNLOADED " + uri), received);
        // asked again, the cached file is reported without a download, and the service stays in the background
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, uri), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());

        // deleting the file needs no network
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(FROM_URI, uri), 0, 3);
        // The delete finishes asynchronously, so the test polls for its broadcast.
        await(() -> received.contains("DELETED " + uri));
        assertFalse(file.exists());
        assertFalse(service.isItemCached(uri));

        // a folder as the destination: the file is named after the address
        Intent toFolder = new Intent(app, FileDownloader.class).putExtra(FROM_URI, uri)
                .putExtra(P + "extra.TO_PATH", app.getCacheDir().getPath());
        Robolectric.buildService(FileDownloader.class, toFolder).create().get().onHandleIntent(toFolder);
        assertArrayEquals(audio, Files.readAllBytes(new File(app.getCacheDir(), "ok.mp3").toPath()));
    }

    @Test
    public void unacceptableContentServerErrorOrNonHttpAddressEndsInErrorWithoutFile() {
        // An HTML content type with status 200, a 500 response and an ftp address must each
        // produce exactly one ERROR broadcast, leave no file and set the status to ERROR.
        for (String uri : new String[] {url("/page.mp3"), url("/fail.mp3"), "ftp://127.0.0.1/a.mp3"}) {
            received.clear();
            download(uri);

            assertEquals(1, received.size());
            assertTrue(received.get(0).startsWith("ERROR"));
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertFalse(service.isItemCached(uri));
            assertEquals(CacheItem.Status.ERROR, service.cacheMap.getStatus(uri));
        }
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        Intent download = requestDownload(uri);
        // Where the downloader writes, taken from the intent the cache service built.
        File file = new File(download.getStringExtra(P + "extra.TO_PATH"));
        // Snapshot taken before create(), because create() starts the IntentService worker that
        // worker() then looks for.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        Thread worker = worker(before, "FileDownloader");
        // startCommand hands the intent to the worker thread, so this download really runs in
        // parallel with the test.
        downloader.startCommand(0, 1);
        // 2 MiB on disk means the download is underway while the server sits on release after its
        // first 3 MiB.
        await(() -> file.length() >= 2 << 20);

        // The CANCEL names the address and the cache service's current key; idling then lets the
        // cache service record CANCELLED right away.
        downloader.get().onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(FROM_URI, uri)
                .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", service.currentKey), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, service.cacheMap.getStatus(uri));
        // The service called stopSelf(): the system destroys it, which drops the queued CANCEL intent.
        downloader.destroy();
        // Lets the server handler carry on writing; the test then waits for both the worker thread
        // and the handler to end before checking the outcome.
        release.countDown();
        worker.join(10000);
        assertFalse(worker.isAlive());
        assertTrue(slowServed.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        // The handler never got through all of its writes, the partial file is gone, neither
        // DOWNLOADED nor ERROR was broadcast, and the status stays CANCELLED.
        assertFalse(slowCompleted);
        assertFalse(file.exists());
        assertTrue(received.isEmpty());
        assertEquals(CacheItem.Status.CANCELLED, service.cacheMap.getStatus(uri));
    }
}
