/*
 * Stand-in for the podcast host and the live stream server that the podcast screens use, which can't be had here.
 * It serves on localhost only:
 *   /episodes/<name>  the files of the episodes folder (default stubs/episodes)
 *   /stream           a live audio stream: the bytes of one episode file, sent in a loop to each listener at the
 *                     file's bitrate
 *   /7.html           the stream server's status line, with the figures it counts itself:
 *                     current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title
 * Start from the project root: java stubs/podcasthost/PodcastHost.java [port (8765)] [episodes folder] [stream file]
 */
package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PodcastHost {
    public static final int MAX_LISTENERS = 32;
    /** Bitrates (kbit/s) of MPEG audio layer III by header index: MPEG-1, then MPEG-2 and 2.5. */
    private static final int[][] BITRATES = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Path folder;
    private final byte[] stream;
    private final String song;
    private final int bitrate;
    private final Map<String, Integer> listeners = new HashMap<>();
    private int current;
    private int peak;
    private volatile boolean running = true;

    private PodcastHost(int port, Path folder, Path streamFile) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        this.stream = Files.readAllBytes(streamFile);
        String name = streamFile.getFileName().toString();
        this.song = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        this.bitrate = bitrateOf(stream);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(threads);
        server.createContext("/episodes/", this::episode);
        server.createContext("/stream", this::listen);
        server.createContext("/7.html", this::status);
        server.start();
    }

    /** Starts the host on localhost; port 0 takes a free port. The stream sends streamFile. */
    public static PodcastHost start(int port, Path folder, Path streamFile) throws IOException {
        return new PodcastHost(port, folder, streamFile);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://localhost:" + port() + path;
    }

    public void stop() {
        running = false;
        server.stop(0);
        threads.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/episodes");
        Path streamFile = args.length > 2 ? Paths.get(args[2]) : folder.resolve("episode.mp3");
        PodcastHost host = start(port, folder, streamFile);
        System.out.println("Podcast host stand-in: " + host.url("/episodes/<name>") + ", " + host.url("/stream")
                + ", status " + host.url("/7.html"));
    }

    private void episode(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/episodes/".length());
        Path file = folder.resolve(name).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private void listen(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (current >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "server full");
                return;
            }
            current++;
            peak = Math.max(peak, current);
            listeners.merge(address, 1, Integer::sum);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            int chunk = bitrate * 1000 / 8 / 4; // a quarter second of audio
            for (int at = 0; running; at = (at + chunk) % stream.length) {
                out.write(stream, at, Math.min(chunk, stream.length - at));
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener left, or the host stops
        } finally {
            synchronized (this) {
                current--;
                listeners.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
            }
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + "," + bitrate + "," + song;
        }
        send(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The bitrate in the first MPEG audio layer III frame header after the ID3v2 tag; 128 when there is none. */
    private static int bitrateOf(byte[] file) {
        int at = 0;
        if (file.length > 10 && file[0] == 'I' && file[1] == 'D' && file[2] == '3') {
            at = 10 + ((file[6] & 0x7f) << 21 | (file[7] & 0x7f) << 14 | (file[8] & 0x7f) << 7 | (file[9] & 0x7f));
        }
        for (; at + 2 < file.length; at++) {
            int b1 = file[at + 1] & 0xff;
            if ((file[at] & 0xff) == 0xff && (b1 & 0xe0) == 0xe0 && (b1 & 0x06) == 0x02) {
                int index = (file[at + 2] & 0xf0) >> 4;
                if (index > 0 && index < 15) {
                    return BITRATES[(b1 & 0x18) == 0x18 ? 0 : 1][index];
                }
            }
        }
        return 128;
    }
}
