/*
 * Runs one JDK HttpServer on the loopback interface, started at most once per JVM, that answers
 * each request path with the matching file under stubs/feeds, resolved against the working
 * directory.
 */
package com.mivorio.dev661033.app945972;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Serves stubs/feeds on http://localhost:8089/, as the README's run command does. */
final class FeedServer
{
    private static HttpServer server;

    static synchronized void start() throws IOException
    {
        // The static server is never stopped, so later tests and test classes reuse the running
        // one.
        if (server!=null)
        {
            return;
        }
        Path root = Paths.get("stubs/feeds").toAbsolutePath();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", exchange -> {
            // The leading slash is dropped and the path normalized; anything resolving outside the
            // root, or not a regular file, gets a 404 with no body.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file))
            {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String name = file.getFileName().toString();
            // The type follows the extension; any other name, such as an .mp3 track, is sent as
            // audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                    : name.endsWith(".html") ? "text/html" : name.endsWith(".wav") ? "audio/wav" : "audio/mpeg");
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }
}
