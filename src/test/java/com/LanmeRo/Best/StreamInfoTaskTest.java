/*
 * Runs StreamInfoTask against local HTTP servers and records what its listener hears. One test
 * connects a listener to the PodcastHost stream and checks the figures the task reports. The other
 * serves a /7.html page with a chosen status code and no status line, and checks the failure
 * codes. ask runs a task to completion and flushes the main looper before the results are read;
 * stop shuts down whichever server a test started.
 */
package com.LanmeRo.Best;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    private PodcastHost host;
    private HttpServer server;

    @After
    public void stop() {
        // Each test starts only one kind of server, so either field may be null here.
        if (host != null) host.stop();
        if (server != null) server.stop(0);
    }

    /** What the listener heard: the failure (if any), then the station info. */
    static final class Heard implements StreamInfoTask.DownloadListener {
        StationInfo info;
        String url;
        int code;

        @Override
        public void onStationInfo(StationInfo info) {
            this.info = info;
        }

        @Override
        public void onError(String url, int code) {
            this.url = url;
            this.code = code;
        }
    }

    /**
     * get waits up to 20 seconds for the background work and throws on timeout. Idling the main
     * looper then runs callbacks posted to the main thread, where the assertions expect the
     * listener to have been called.
     */
    private static Heard ask(String streamUrl) throws Exception {
        Heard heard = new Heard();
        StreamInfoTask task = new StreamInfoTask(heard);
        task.execute(streamUrl);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    @Test
    public void theStandInsStatusPageCountsAConnectedListener() throws Exception {
        // Port 0 takes a free port, so runs cannot clash over it.
        host = PodcastHost.start(0, Paths.get("stubs/episodes"), Paths.get("stubs/episodes/episode.mp3"));
        String stream = host.url("/stream");
        try (InputStream listener = new URL(stream).openStream()) {
            // The host counts a listener before sending headers, so after reading one byte this
            // connection is counted. The stream stays open until the assertions end.
            listener.read();
            Heard heard = ask(stream);
            assertEquals(null, heard.url);
            assertEquals(1, heard.info.status);
            assertEquals(1, heard.info.currentListeners);
            assertEquals(1, heard.info.uniqueListeners);
            assertEquals(1, heard.info.peakListeners);
            assertEquals(PodcastHost.MAX_LISTENERS, heard.info.maxListeners);
            // 32 is the bitrate the host reads from the first frame header of episode.mp3, and the
            // song title is that file's name without its extension.
            assertEquals(32, heard.info.bitrate);
            assertEquals("episode", heard.info.getSongTitle());
        }
    }

    /** A server at localhost whose status page answers with the given code and no status line; its stream URL. */
    private String serve(int code) throws Exception {
        // Stops the server from an earlier call, so stop has only one server left to end.
        if (server != null) server.stop(0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is answered; the returned /stream URL shares its host and port but has no
        // handler here.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>no status here</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void aServerErrorAndAnUnparsablePageReachTheFailureWithTheirCodes() throws Exception {
        String stream = serve(500);
        Heard error = ask(stream);
        assertEquals(-3, error.code);
        assertEquals(stream, error.url);
        // Even on failure, the listener is handed the same shared empty StationInfo instance.
        assertSame(StationInfo.empty(), error.info);

        stream = serve(200);
        Heard unparsable = ask(stream);
        assertEquals(-1, unparsable.code);
        assertEquals(stream, unparsable.url);
        assertSame(StationInfo.empty(), unparsable.info);
    }
}
