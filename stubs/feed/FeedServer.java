/*
 * Stand-in for the church's feed server, which can't be had here. It serves the two feeds that
 * TopicsSync downloads from files in a folder: /prayer-topics-json from topics.json and
 * /events/api/app.php from events.json, read anew on every request, on a port of this machine.
 * Anything else, or a missing file, gets a 404.
 *
 *   java stubs/feed/FeedServer.java [folder, default stubs/feed] [port, default 8080]
 */
package feedserver;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public final class FeedServer {
    private static final Map<String, String> FILES = Map.of(
            "/prayer-topics-json", "topics.json",
            "/events/api/app.php", "events.json");

    private FeedServer() {}

    public static HttpServer start(Path dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String name = FILES.get(exchange.getRequestURI().getPath());
            Path file = name == null ? null : dir.resolve(name);
            if (file == null || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args.length > 0 ? args[0] : "stubs/feed");
        HttpServer server = start(dir, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Feeds from " + dir.toAbsolutePath() + " at http://127.0.0.1:"
                + server.getAddress().getPort() + " (Ctrl+C stops)");
    }
}
