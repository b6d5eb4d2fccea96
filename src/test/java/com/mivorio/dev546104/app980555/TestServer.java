/*
 * Answers requests from a map keyed by path, falls back to an empty 404, and records each path's
 * Accept header. Setting hold makes responses pause after their headers until the latch opens, so
 * a test can catch a client mid-download; close opens the latch first.
 */
package com.mivorio.dev546104.app980555;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/** A local HTTP server on 127.0.0.1 for the tests; paths answer with what {@link #serve} set. */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Maps a path to {status, content type, body}; the maps are concurrent because handlers run on
     * server threads while tests read and write them.
     */
    private final Map<String, Object[]> pages = new ConcurrentHashMap<>();
    final Map<String, String> acceptHeaders = new ConcurrentHashMap<>();
    /** While set, answers wait for it after sending their headers. */
    volatile CountDownLatch hold;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            CountDownLatch latch = hold; // read before the Accept header is recorded
            String path = exchange.getRequestURI().getPath();
            String accept = exchange.getRequestHeaders().getFirst("Accept");
            // The last request wins, and a request without Accept leaves no entry.
            if (accept != null) acceptHeaders.put(path, accept);
            Object[] page = pages.get(path);
            if (page == null) page = new Object[] {404, "text/plain", new byte[0]};
            byte[] body = (byte[]) page[2];
            exchange.getResponseHeaders().set("Content-Type", (String) page[1]);
            // A length of -1 tells HttpServer there is no body, as for the 404 or the empty 500.
            exchange.sendResponseHeaders((Integer) page[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (latch != null) {
                    // Flushing sends the headers before the wait, so the client sees the response
                    // begin.
                    out.flush();
                    latch.await();
                }
                out.write(body);
            } catch (InterruptedException | IOException ignored) {
            }
        });
        server.start();
    }

    TestServer serve(String path, int status, String contentType, byte[] body) {
        pages.put(path, new Object[] {status, contentType, body});
        return this;
    }

    TestServer serve(String path, String contentType, String body) {
        return serve(path, 200, contentType, body.getBytes());
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        CountDownLatch latch = hold;
        // Opening the latch lets waiting handlers finish, because stop(0) does not wait for them.
        if (latch != null) latch.countDown();
        server.stop(0);
    }
}
