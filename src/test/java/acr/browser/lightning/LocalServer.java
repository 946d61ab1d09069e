/*
 * Each request path is looked up in two concurrent maps filled by put, and the handler reads them
 * on every request. Port 0 lets the system pick a free loopback port, which url reads back.
 */
package acr.browser.lightning;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A web server on this machine's loopback for the tests: serves the bodies put in it, answers 404
 * for anything else and HEAD with the headers alone.
 */
class LocalServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

    LocalServer() throws IOException {
        // Backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                if ("HEAD".equals(exchange.getRequestMethod())) {
                    // Content-Length is set by hand because passing -1 below means no body, and no
                    // length would be sent otherwise.
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            }
            // Closing ends the exchange on every branch, including the 404 branch, where no body
            // stream was opened.
            exchange.close();
        });
        server.start();
    }

    LocalServer put(String path, String type, byte[] body) {
        types.put(path, type);
        bodies.put(path, body);
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
