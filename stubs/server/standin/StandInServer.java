/*
 * Stand-in for the outside web servers that the playlists name: a file server for remote
 * tracks, the expandable playlist and an HTML page, and a live audio stream with SHOUTcast-style
 * statistics (/7.html) counted from the listeners actually connected. It listens on this machine
 * only. Not part of the app: tests and the launcher start it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Serves files from filesDir on the loopback address; when a stream title is set, it also serves a
 * looped audio stream at /stream and a statistics line at /7.html, built under the object's lock
 * from counters that stream keeps. The status field of /7.html is always 1. Unique listeners are
 * keyed by address and port, so each new connection from one host counts as another unique
 * listener. The stream resends stream.wav, pausing 200 ms after each copy, until stop clears
 * running, and peak and unique counts are never reset.
 */
public class StandInServer {

    /** The port that the playlist data names; the setting standin.port moves it. */
    public static final int DEFAULT_PORT = Integer.getInteger("standin.port", 18766);

    private final HttpServer server;
    private final File filesDir;
    private final String streamTitle;
    private final int bitrate;
    private final int maxListeners;
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean running = true;

    public StandInServer(int port, File filesDir, String streamTitle, int bitrate, int maxListeners) throws IOException {
        this.filesDir = filesDir;
        this.streamTitle = streamTitle;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    /** Starts a server on DEFAULT_PORT serving stubs/server/files. */
    public static StandInServer startDefault() throws IOException {
        StandInServer s = new StandInServer(DEFAULT_PORT, new File("stubs/server/files"), "Dangdut Koplo Live", 128, 100);
        s.start();
        return s;
    }

    /**
     * Starts a plain web server on the given port serving stubs/server/files, with no live stream
     * and no statistics: its /7.html is a 404 page, as on a web server that is no SHOUTcast server.
     */
    public static StandInServer startPlain(int port) throws IOException {
        StandInServer s = new StandInServer(port, new File("stubs/server/files"), null, 0, 0);
        s.start();
        return s;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public synchronized int getCurrentListeners() {
        return currentListeners;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (streamTitle != null && path.equals("/stream")) {
                stream(exchange);
            } else if (streamTitle != null && path.equals("/7.html")) {
                String body;
                synchronized (this) {
                    body = "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                            + uniqueListeners.size() + "," + bitrate + "," + streamTitle + "</body></html>";
                }
                send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(filesDir, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** Sends the stream's audio in a loop while the listener stays connected. */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(filesDir, "stream.wav").toPath());
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress() + ":" + exchange.getRemoteAddress().getPort());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", streamTitle);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (running) {
                out.write(audio);
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        return "text/html";
    }

    public static void main(String[] args) throws Exception {
        startDefault();
        System.out.println("Stand-in server on 127.0.0.1:" + DEFAULT_PORT + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
