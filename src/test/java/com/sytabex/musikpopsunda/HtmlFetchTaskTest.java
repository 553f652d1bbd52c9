/*
 * Runs HtmlFetchTask against a local HTTP server that serves a status page with the server up, one
 * with it down, an unrelated page and a 404. Each fetch executes the task, blocks on get() for the
 * background result, and then idles the main looper so the callback has run before the assertions.
 * The callback keeps the metadata passed to onLoaded and records each onError as "code:html".
 */
package com.sytabex.musikpopsunda;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HtmlFetchTaskTest {
    /**
     * One label/value table row in the markup the task parses; the value sits in bold.
     */
    private static final String ROW = "<tr><td><font class=default>%s: </font></td><td><font class=default><b>%s</b></td></tr>";
    /**
     * Parsing UP should give online 1, 5 current, 3 unique, 100 max, peak 12, bitrate 128, and the
     * song title with the &amp; entity decoded.
     */
    private static final String UP = "<table>" + String.format(ROW, "Server Status", "Server is currently up and public.")
            + String.format(ROW, "Stream Status", "Stream is up at 128 kbps with <B>5 of 100 listeners (3 unique)</b>")
            + String.format(ROW, "Listener Peak", "12") + String.format(ROW, "Current Song", "Tom &amp; Ann - Hujan") + "</table>";
    private static final String DOWN = String.format(ROW, "Server Status", "Server is currently down.");

    private HttpServer server;
    private String base;
    private final List<String> errors = new ArrayList<>();
    private TrackMetadata loaded;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path other than the three known ones gets the body "gone" with status 404.
            String body = path.equals("/up") ? UP : path.equals("/down") ? DOWN : path.equals("/other") ? "<p>hello</p>" : "gone";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body.equals("gone") ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void fetch(String url) throws Exception {
        HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.LoadCallback() {
            @Override
            public void onLoaded(TrackMetadata metadata) {
                loaded = metadata;
            }

            @Override
            public void onError(String html, int code) {
                errors.add(code + ":" + html);
            }
        });
        task.execute(url);
        // get() waits for the background work to finish; the idle then runs the posted result on
        // the main looper, where the callback fires.
        task.get();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesSongListenersAndBitrate() throws Exception {
        fetch(base + "/up");
        assertEquals("Tom & Ann - Hujan", loaded.getSongTitle());
        assertEquals("1 5 3 100 12 128", loaded.online + " " + loaded.currentListeners + " " + loaded.uniqueListeners
                + " " + loaded.maxListeners + " " + loaded.peakListeners + " " + loaded.bitrate);
        fetch(base + "/down");
        // A page that reports the server down still yields a new metadata object rather than the
        // shared empty one, with online 0 and an empty title.
        assertNotSame(TrackMetadata.empty(), loaded);
        assertEquals("0 0 ", loaded.online + " " + loaded.currentListeners + " " + loaded.getSongTitle());
        assertEquals(0, errors.size());
    }

    @Test
    public void failuresReachTheErrorCallbackThenEmptyMetadata() throws Exception {
        fetch(base + "/missing");
        assertSame(TrackMetadata.empty(), loaded);
        fetch(base + "/other");
        server.stop(0);
        fetch(base + "/up");
        // The codes follow the three failures in order: -1 for the 404 with its body, -3 for a
        // page without the status table, and -2 with null html once the stopped server refuses the
        // connection.
        assertEquals("[-1:gone, -3:<p>hello</p>, -2:null]", errors.toString());
        // After an error, onLoaded still receives the shared TrackMetadata.empty() instance, which
        // assertSame checks by identity.
        assertSame(TrackMetadata.empty(), loaded);
    }
}
