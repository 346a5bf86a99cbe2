/*
 * Serves one path from an HttpServer on a free local port, and reserves a second port by opening
 * and closing a ServerSocket so that nothing listens there. Three downloads then go through
 * receive. The test checks the saved bytes, the refreshed file list, and the status painted for a
 * success, a refused connection and a 404.
 */
package jalsalix.eu.treasure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** clDownload.jStartReceive, called as the engine calls it, against a server on 127.0.0.1. */
public class DownloadTest extends AppRun {

    /** Starts the download to dst and waits until the engine shows the status that it is told. */
    private static void receive(String host, String link, String dst, String status) throws Exception {
        byte[] h = host.getBytes(StandardCharsets.UTF_8), l = link.getBytes(StandardCharsets.UTF_8);
        byte[] d = dst.getBytes(StandardCharsets.UTF_8);
        // Each argument is passed as UTF-8 bytes together with its length.
        clDownload.jStartReceive(h, h.length, l, l.length, d, d.length);
        // Polls up to 500 times at 20 ms each, about 10 s in all, and runs due main-looper work
        // each round so that a result posted to the main thread can reach the page.
        for (int i = 0; i < 500 && !painted(0).contains(status); i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertTrue(painted(0).contains(status));
    }

    @Test
    public void aDownloadIsSavedListedAndItsResultReported() throws Exception {
        byte[] body = "a downloaded book".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            boolean found = x.getRequestURI().getPath().equals("/books/new.rab");
            // A length of -1 sends the headers with no body, as HttpServer defines it.
            x.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        try {
            launch();
            String host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            receive(host, "books/new.rab", "Collection/new.rab", "download 0");
            assertArrayEquals(body, Files.readAllBytes(files("Collection/new.rab").toPath()));
            assertTrue(painted(0).contains("Collection/new.rab"));

            receive("http://127.0.0.1:" + closed + "/", "books/x.rab", "Collection/x.rab", "download 4"); // refused
            receive(host, "books/gone.rab", "Collection/gone.rab", "download 404");
        } finally {
            server.stop(0);
        }
    }
}
