// Stand-in for the outside servers the app talks to (news feeds, podcast media, the forum), run on this
// machine for runs and tests. Serves /feeds/* from stubs/server/feeds/ (RSS, Atom, RDF, podcast RSS, picture.png)
// and /media/* from stubs/server/feeds/media/ (tiny silent MP3 episodes), with HTTP Range support; /forum is ForumHandler.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalServer {
    public static final int DEFAULT_PORT = 8765;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private static LocalServer running;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File feedsDir;
    /** The forum served at /forum (tests set its feature flags). */
    public final ForumHandler forum = new ForumHandler();

    private LocalServer(int port) throws IOException {
        feedsDir = new File(System.getProperty("stubs.feeds.dir", "stubs/server/feeds")).getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "local-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        handle("/feeds/", exchange -> serveFile(exchange, "/feeds/", feedsDir));
        handle("/media/", exchange -> serveFile(exchange, "/media/", new File(feedsDir, "media")));
        handle("/forum", forum);
        server.start();
    }

    /** Starts the server on that port, or returns the one already running in this JVM. */
    public static synchronized LocalServer start(int port) {
        if (running == null) {
            try {
                running = new LocalServer(port);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return running;
    }

    public void stop() {
        synchronized (LocalServer.class) {
            server.stop(0);
            executor.shutdownNow();
            if (running == this) {
                running = null;
            }
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Adds a handler for the paths under prefix. */
    public void handle(String prefix, HttpHandler handler) {
        server.createContext(prefix, handler);
    }

    public static void main(String[] args) throws InterruptedException {
        start(DEFAULT_PORT);
        System.out.println("Local server on http://localhost:" + DEFAULT_PORT + "/");
        Thread.currentThread().join();
    }

    private static void serveFile(HttpExchange exchange, String prefix, File dir) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring(prefix.length());
            File file = new File(dir, name).getCanonicalFile();
            if (!file.getPath().startsWith(dir.getPath() + File.separator) || !file.isFile()) {
                send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range == null) {
                send(exchange, 200, contentType(name), data);
                return;
            }
            Matcher m = RANGE.matcher(range.trim());
            long start;
            long end;
            // A Range that this pattern rejects, such as one in another unit or one listing
            // several ranges, gets a 416 reply here. HTTP servers must ignore a range unit they do
            // not understand and send the whole file, and they may answer several ranges with a
            // multipart reply.
            if (!m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
                start = -1;
                end = -1;
            } else if (m.group(1).isEmpty()) {
                // bytes=-n: the last n bytes
                start = Math.max(0, data.length - Long.parseLong(m.group(2)));
                end = data.length - 1;
            } else {
                start = Long.parseLong(m.group(1));
                end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
            }
            if (start < 0 || start >= data.length || end < start) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            byte[] part = new byte[(int) (end - start + 1)];
            System.arraycopy(data, (int) start, part, 0, part.length);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            send(exchange, 206, contentType(name), part);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/xml; charset=utf-8";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }
}
