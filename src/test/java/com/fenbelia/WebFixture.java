/*
 * Runs a local HTTP server on a free port that tests use as their download source and webhook
 * target. A name registered with serve is sent under /files/, /slow/ and /redirect/, and the last
 * path segment picks the file. failOnce and cutOnce arm one-shot faults that the next request for
 * that name uses up. ranges and hooks record Range headers and POST bodies for tests to read.
 * Tests build one fixture per test and close it afterwards.
 */
package com.fenbelia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * An HTTP server on 127.0.0.1: /files/NAME (with Range), /slow/NAME (10 kB each 100 ms),
 * /redirect/NAME (to /files/NAME on localhost) and /hook (keeps each POST body).
 */
final class WebFixture implements AutoCloseable {

    /**
     * Handlers add from pool threads while tests read, hence the copy-on-write lists.
     */
    final List<String> ranges = new CopyOnWriteArrayList<>();
    final List<String> hooks = new CopyOnWriteArrayList<>();
    /**
     * Bodies and content types keyed by the last path segment, so /files/x and /slow/x send the
     * same bytes.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    /**
     * Each name stays armed for one fault only; the handler removes it as the fault fires.
     */
    private final Set<String> failOnce = ConcurrentHashMap.newKeySet();
    private final Set<String> cutOnce = ConcurrentHashMap.newKeySet();
    private final HttpServer http;

    WebFixture() throws IOException {
        // Port 0 lets the system pick a free port, which port() reads back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a slow download and other requests, such as webhook posts, be served
        // at the same time.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/files/", ex -> send(ex, false));
        http.createContext("/slow/", ex -> send(ex, true));
        http.createContext("/redirect/", ex -> {
            ex.getResponseHeaders().add("Location", "http://localhost:" + port() + "/files/" + name(ex));
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        http.createContext("/hook", ex -> {
            // The body is kept as UTF-8 text for substring checks.
            hooks.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        http.start();
    }

    int port() { return http.getAddress().getPort(); }

    String url(String path) { return "http://127.0.0.1:" + port() + path; }

    WebFixture serve(String name, byte[] body) {
        files.put(name, body);
        return this;
    }

    WebFixture serve(String name, String body) { return serve(name, body.getBytes(StandardCharsets.UTF_8)); }

    WebFixture type(String name, String contentType) {
        types.put(name, contentType);
        return this;
    }

    /** The next request for the file gets HTTP 503. */
    WebFixture failOnce(String name) {
        failOnce.add(name);
        return this;
    }

    /** The next response for the file breaks off after its first 10 kB. */
    WebFixture cutOnce(String name) {
        cutOnce.add(name);
        return this;
    }

    private static String name(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        // Takes the text after the last slash, so only the file name counts.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private void send(HttpExchange ex, boolean slow) throws IOException {
        byte[] body = files.get(name(ex));
        // An unknown name gets 404; a known name armed with failOnce gets 503 once, which uses up
        // the arm.
        if (body == null || failOnce.remove(name(ex))) {
            ex.sendResponseHeaders(body == null ? 404 : 503, -1);
            ex.close();
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null) {
            ranges.add(range);
            // Strips every non-digit, so "bytes=500-" gives a start offset of 500.
            from = Integer.parseInt(range.replaceAll("\\D", ""));
        }
        ex.getResponseHeaders().add("Content-Type", types.getOrDefault(name(ex), "application/octet-stream"));
        // 206 for a range request, with the remaining length: from 500 in a 1,000,000-byte file it
        // is 999,500.
        ex.sendResponseHeaders(range != null ? 206 : 200, body.length - from);
        // At least 10 kB must remain past the offset, or write throws before the cut.
        if (cutOnce.remove(name(ex))) {
            ex.getResponseBody().write(body, from, 10_000);
            ex.getResponseBody().flush();
            throw new IOException("cut off"); // the server then closes the connection
        }
        try (OutputStream out = ex.getResponseBody()) {
            // Sends 10 kB chunks and flushes each so the client sees progress; on /slow/ each
            // chunk is followed by a 100 ms pause, so big.bin's 100 chunks take about ten seconds.
            for (int i = from; i < body.length; i += 10_000) {
                out.write(body, i, Math.min(10_000, body.length - i));
                out.flush();
                if (slow) TestServer.sleep(100);
            }
        } catch (IOException e) {
            // the download was cancelled
        }
    }

    /**
     * A delay of 0 stops at once without waiting for exchanges still in progress.
     */
    @Override
    public void close() { http.stop(0); }
}
