/*
 * Stand-in for the makerspace's calendar server, which these machines can't reach: serves the
 * iCalendar file it is given at /events/feed on loopback, read anew for each request.
 *   java stubs/feedserver/FeedServer.java stubs/feed.ics 8099
 * The app then downloads it when started with -Ddms.feed.url=http://127.0.0.1:8099/events/feed
 */
package feedserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FeedServer {

    /** Serves the feed on the given port of loopback (0: any free port) until stopped. */
    public static HttpServer start(final Path feed, int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/events/feed", exchange -> {
            byte[] body = Files.readAllBytes(feed);
            exchange.getResponseHeaders().set("Content-Type", "text/calendar; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " at http://127.0.0.1:"
                + server.getAddress().getPort() + "/events/feed");
    }
}
