/*
 * Runs AudioCacheService against a local HTTP server that serves one stub episode. A good URL ends
 * DOWNLOADED with the same bytes on disk, and a missing one ends ERROR with a 404 message. A
 * second request for a cached file leaves the service out of the foreground, and the cache map
 * survives a save and a reload. The service's broadcasts are caught through LocalBroadcastManager,
 * and the services it starts are run by hand from Robolectric's started-service list.
 */
package com.LanmeRo.Best;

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
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> cacheBroadcasts = new ArrayList<>();
    private HttpServer server;
    private byte[] episode;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cacheService;

    @Before
    public void setUp() throws Exception {
        // Environment reports external storage as mounted before the service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The podcast host's episode, served from localhost on a free port.
        episode = Files.readAllBytes(Paths.get("stubs/episodes/episode.mp3"));
        // Port 0 lets the system pick a free port, which url() reads back from the bound address;
        // the loopback address keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/episodes/episode.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The exact body length is sent, so the client gets a fixed-length body rather than a
            // chunked one.
            exchange.sendResponseHeaders(200, episode.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(episode);
            }
        });
        server.start();

        // Catches the two broadcasts that end a download; each download test waits until one of
        // them arrives in cacheBroadcasts.
        IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                cacheBroadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = controller.get();
        // Points the service at the cache file name that tearDown unregisters again.
        cacheService.setCurrentFile("audio_cache.dat");
    }

    /** LocalBroadcastManager is a process-wide singleton: what a test registers, it removes. */
    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The service is destroyed, then the receivers removed, then the cache name unregistered
        // and the server stopped, so static state does not carry into the next test.
        controller.destroy();
        for (BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Registering null under the name leaves no cache registered for it, as in a new process.
        AudioCacheService.registerCache("audio_cache.dat", null);
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Starts the service the code under test asked for last, as the system would. */
    private void runStartedService(Class<?> serviceClass) {
        // Each call takes an intent off the started list, so skipped intents for other services
        // are gone; if none matches, the null at the end of the list throws a NullPointerException
        // and fails the test.
        Intent intent;
        do {
            intent = shadowOf(context).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(serviceClass.getName()));
        // Builds a fresh instance from the intent and runs onCreate, then onStartCommand with
        // start id 1.
        Robolectric.buildService(serviceClass.asSubclass(android.app.Service.class), intent)
                .create().startCommand(0, 1);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times at 10 ms each, about 10 s, idling the main looper each round so
        // broadcasts posted from worker threads get delivered. On timeout it returns quietly and
        // the following asserts fail instead.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs anything posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadFromTheHostEndsDownloadedWithTheFileOnDisk() throws Exception {
        String uri = url("/episodes/episode.mp3");

        assertTrue(cacheService.startDownload(uri, false));
        // startDownload only queues the URI; the FileDownloader it starts runs on the next line.
        assertEquals(CacheItem.CacheState.QUEUED, cacheService.getStatus(uri));
        runStartedService(FileDownloader.class);
        waitFor(() -> !cacheBroadcasts.isEmpty());

        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getStatus(uri));
        assertTrue(cacheService.isCached(uri));
        File file = new File(cacheService.getFilePath(uri));
        assertArrayEquals(episode, Files.readAllBytes(file.toPath()));
        assertEquals("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED", cacheBroadcasts.get(0).getAction());
        // TO_PATH must name the same file that the service reports for the URI.
        assertEquals(file.getPath(), cacheBroadcasts.get(0).getStringExtra("com.LanmeRo.Best.extra.TO_PATH"));
    }

    @Test
    public void askingAgainForACachedEpisodeLeavesNoDownloadNotification() throws Exception {
        String uri = url("/episodes/episode.mp3");
        assertTrue(cacheService.startDownload(uri, false));
        runStartedService(FileDownloader.class);
        waitFor(() -> !cacheBroadcasts.isEmpty());
        // After the first download the service is out of the foreground; the second request for
        // the now cached URI still returns true and must not bring it back.
        assertTrue(shadowOf(cacheService).isForegroundStopped());

        assertTrue(cacheService.startDownload(uri, false));
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void downloadOfABadUrlEndsInErrorNamingTheEpisode() throws Exception {
        String uri = url("/episodes/missing.mp3");

        assertTrue(cacheService.startDownload(uri, false));
        runStartedService(FileDownloader.class);
        waitFor(() -> !cacheBroadcasts.isEmpty());

        assertEquals(CacheItem.CacheState.ERROR, cacheService.getStatus(uri));
        assertFalse(cacheService.isCached(uri));
        // No partial file is left at the path that the failed URI maps to.
        assertFalse(new File(cacheService.getFilePath(uri)).exists());
        Intent error = cacheBroadcasts.get(0);
        assertEquals("com.LanmeRo.Best.AudioCache.broadcast.ERROR", error.getAction());
        // The episode screens match the error to their episode by FROM_URI.
        assertEquals(uri, error.getStringExtra("com.LanmeRo.Best.extra.FROM_URI"));
        // The server has no handler for this path, so it answers 404, and the message carries that
        // status.
        assertTrue(error.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void cacheStateSurvivesASaveAndALoad() throws Exception {
        String uri = url("/episodes/episode.mp3");
        // Progress 1234 and PAUSED are set with no download, so only the save and the load can
        // carry them across.
        cacheService.setProgressAndStatus(uri, 1234, CacheItem.CacheState.PAUSED);
        cacheService.setRetained(uri, true);
        List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.SAVED");
        filter.addAction("com.LanmeRo.Best.AudioCacheLoader.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);

        // requestSave starts AudioCacheSaver, which runs next and answers with SAVED.
        AudioCacheService.requestSave(context, cacheService);
        runStartedService(AudioCacheSaver.class);
        waitFor(() -> !replies.isEmpty());
        assertEquals(List.of("com.LanmeRo.Best.AudioCache.broadcast.SAVED"), replies);

        // A new process: nothing registered, the map comes back from the file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        Intent load = new Intent(context, AudioCacheLoader.class)
                .putExtra("com.LanmeRo.Best.extra.FILENAME", "audio_cache.dat");
        // The loader gets only the file name, rebuilds the map from the file and announces LOADED,
        // so replies then holds two actions.
        Robolectric.buildService(AudioCacheLoader.class, load).create().startCommand(0, 1);
        waitFor(() -> replies.size() > 1);

        AudioCacheMap loaded = AudioCacheService.findCacheMap("audio_cache.dat");
        assertEquals(CacheItem.CacheState.PAUSED, loaded.getStatus(uri));
        assertEquals(1234, loaded.getProgress(uri));
        assertTrue(loaded.isCached(uri));
    }
}
