/*
 * Runs the JDK's built-in HTTP server on the loopback interface at one fixed port, so tests can
 * fetch feeds and audio without a network. The constructor binds and starts the server. serve and
 * serveSlowly add path handlers and return this for chaining, and feed builds an RSS body to
 * serve. Because the port is fixed, a new instance waits until any earlier one lets go of it, so
 * each instance must be closed before the next test starts.
 */
package com.mivorio.dev391844.app598321;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Serves fixed bodies on 127.0.0.1 at the port the app's URLs name, for tests. */
public class LocalHttpServer implements AutoCloseable {
    public static final int PORT = 8765;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    private final HttpServer server;

    public LocalHttpServer() throws IOException, InterruptedException {
        HttpServer s = null;
        // The loop ends only when the bind succeeds. After a BindException it sleeps 100 ms, and
        // once tries passes 600 (601 waits, about a minute) the exception is thrown; any other
        // IOException escapes at once.
        for (int tries = 0; s == null; tries++) {
            try {
                s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (BindException e) {
                if (tries > 600) throw e;
                Thread.sleep(100);
            }
        }
        server = s;
        // Handlers may still be added after start, as a test does with serveSlowly.
        server.start();
    }

    public LocalHttpServer serve(String path, String contentType, String body) {
        // Encoding first makes the announced length a byte count, which differs from the character
        // count for non-ASCII text.
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public LocalHttpServer serve(String path, String contentType, byte[] body) {
        // Contexts match by path prefix, and registering the same path twice throws
        // IllegalArgumentException.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    /** Serves zeros of this length, a kilobyte every 20 ms, so that a download of it runs until cancelled. */
    public LocalHttpServer serveSlowly(String path, String contentType, int length) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The full length is announced up front. With 1 << 20 bytes that is 1024 blocks at 20
            // ms each, about 20 seconds.
            exchange.sendResponseHeaders(200, length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int sent = 0; sent < length; sent += 1024) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return this;
    }

    /** A two-episode RSS feed ("First episode", "Second episode") with these enclosure URLs. */
    public static String feed(String firstUrl, String secondUrl) {
        return "<?xml version=\"1.0\"?><rss><channel><title>Sample show</title>"
                + "<item><title>First episode</title><description>The first episode</description><pubDate>Tue, 01 Dec 2026 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"" + firstUrl + "\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Second episode</title><description>The second episode</description><pubDate>Tue, 08 Dec 2026 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"" + secondUrl + "\" type=\"audio/mpeg\"/></item></channel></rss>";
    }

    @Override
    public void close() {
        // A delay of 0 closes the listener without waiting for exchanges still running, such as a
        // slow download.
        server.stop(0);
    }
}
