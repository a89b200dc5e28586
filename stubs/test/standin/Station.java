/*
 * Stand-in for the radio station's web server, on loopback; the app reaches it as
 * www.radio-station.example through the JVM's HTTP proxy setting. It serves the playlists
 * /<bitrate>k.m3u, an ICY stream for each bitrate whose metadata carries titles taken in turn from
 * a file, /stats/bannercurrent.xml with the current title and the listeners connected at that
 * moment, and the documents of a folder, which go before the others.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Station {

    public static final String HOST = "http://www.radio-station.example";
    /** Audio bytes between two metadata blocks. */
    public static final int METAINT = 1024;
    /** Metadata blocks a title is sent in before the next one. */
    public static final int BLOCKS_PER_TITLE = 20;

    private final List<String> titles;
    /** The folder the documents are served from; a run may point it elsewhere. */
    public volatile File docs;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger blocks = new AtomicInteger();
    private HttpServer server;

    public Station(File titles, File docs) throws IOException {
        this.titles = Files.readAllLines(titles.toPath(), StandardCharsets.UTF_8);
        this.docs = docs;
    }

    /** Starts on a free loopback port and returns it. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public int listeners() {
        return listeners.get();
    }

    /** The title the streams carry now. */
    public String currentTitle() {
        return titles.get(blocks.get() / BLOCKS_PER_TITLE % titles.size());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(docs, path);
        try {
            if (file.isFile()) {
                send(exchange, "text/plain; charset=utf-8", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } else if (path.matches("/\\d+k\\.m3u")) {
                send(exchange, "audio/x-mpegurl", "#EXTM3U\n" + HOST + "/stream" + path.replace(".m3u", "") + "\n");
            } else if (path.matches("/stream/\\d+k")) {
                // Every /stream/<n>k path gets the same bytes at a fixed METAINT bytes per 50 ms;
                // the bitrate in the path changes nothing, unlike a station's real streams.
                stream(exchange);
            } else if (path.equals("/stats/bannercurrent.xml")) {
                send(exchange, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<content><now_playing>"
                        + currentTitle() + "</now_playing><listeners>" + listeners() + "</listeners><url_link>"
                        + HOST + "/</url_link></content>");
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Zero bytes as the audio, with a metadata block every METAINT bytes when asked for. */
    private void stream(HttpExchange exchange) throws IOException {
        boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (metadata)
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        byte[] audio = new byte[METAINT];
        listeners.incrementAndGet();
        try {
            while (true) {
                out.write(audio);
                if (metadata) {
                    // The full title goes out in every block, where Icecast and SHOUTcast send a
                    // zero-length block while the title is unchanged.
                    byte[] text = ("StreamTitle='" + currentTitle() + "';").getBytes(StandardCharsets.UTF_8);
                    byte[] block = Arrays.copyOf(new byte[] {(byte) ((text.length + 15) / 16)}, 1 + (text.length + 15) / 16 * 16);
                    System.arraycopy(text, 0, block, 1, text.length);
                    out.write(block);
                }
                out.flush();
                blocks.incrementAndGet();
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            // the listener has gone
        } finally {
            listeners.decrementAndGet();
        }
    }
}
