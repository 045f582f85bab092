package com.lzy.okgo;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A local HTTP server for the OkGo tests: "/status/N" answers status N, any other path 200; each answers {"code":2000}. */
public class TestServer {
    /**
     * A snapshot of one request as the handler saw it, with the body decoded byte for byte.
     */
    public static class Recorded {
        public String method;
        public String uri;
        public Map<String, List<String>> headers;
        public String body;

        /**
         * Returns the first value or null; lookups go through the exchange's Headers map, which
         * ignores case.
         */
        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }
    }

    /**
     * Filled on the server's thread and polled by the test thread, so it must be thread-safe.
     */
    public final BlockingQueue<Recorded> requests = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Recorded recorded = new Recorded();
            recorded.method = exchange.getRequestMethod();
            recorded.uri = exchange.getRequestURI().toString();
            recorded.headers = exchange.getRequestHeaders();
            // The body is read fully before the reply is sent.
            recorded.body = read(exchange.getRequestBody());
            requests.add(recorded);
            String path = exchange.getRequestURI().getPath();
            // The status is the text after "/status/", so "/status/404" gives 404; a non-numeric
            // tail throws.
            int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
            byte[] reply = "{\"code\":2000}".getBytes(StandardCharsets.UTF_8);
            // Content length is the exact reply length, so the client reads a fixed-size body.
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        // Zero delay: open exchanges are not waited for.
        server.stop(0);
    }

    /** Runs the main looper until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Ten-second limit before the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the network threads time to post their callbacks.
            Thread.sleep(5);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        // ISO-8859-1 maps each byte to one char, so multipart bytes survive for contains() checks.
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
