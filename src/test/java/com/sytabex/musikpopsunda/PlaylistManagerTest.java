/*
 * Exercises Audio272073_PlaylistManager as an intent service by building it with an intent and
 * calling onHandleIntent directly, so each action runs on the test thread. Saving writes the
 * static current playlist to a JSON file in the app's files directory; loading reads it back
 * within a maximum age. Expanding replaces "list" entries with the tracks of an M3U file fetched
 * over HTTP. Results are checked through the static status, the static current playlist and the
 * last broadcast. Cancel goes through onStartCommand before onHandleIntent, as a cancel arriving
 * while work is still queued.
 */
package com.sytabex.musikpopsunda;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio272073_PlaylistManager driven with the intents Audio272073 builds in loadPlaylist,
 * savePlaylist and expandPlaylist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * PREFIX builds action and broadcast names, while the extra keys use a different prefix
     * without the Audio272073 segment.
     */
    private static final String PREFIX = "com.sytabex.musikpopsunda.Audio272073.PlaylistManager.";
    private static final String EXTRA = "com.sytabex.musikpopsunda.PlaylistManager.extra.";
    private static final String FILE = "Audio272073_playlist.json";

    private Application app;

    /** Serves the arrays of expandPlaylist's resource ids; the rest of the manager is as built. */
    public static class ExpandingManager extends Audio272073_PlaylistManager {
        /**
         * Static so the arrays can be set before Robolectric builds the manager; resource id n
         * maps to arrays[n - 1].
         */
        static String[][] arrays;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // A Resources object sharing the real assets, metrics and configuration, overriding
            // only string arrays.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Ids 1 to 4 pick arrays 0 to 3; any other id throws
                    // ArrayIndexOutOfBoundsException.
                    return arrays[id - 1];
                }
            };
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private Audio272073_PlaylistManager handle(Class<? extends Audio272073_PlaylistManager> type, Intent intent) {
        Audio272073_PlaylistManager manager = Robolectric.buildService(type, intent).create().get();
        manager.onHandleIntent(intent);
        return manager;
    }

    private static Intent intent(String action) {
        // Every action carries the same file name, so save and load meet on one file.
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the latest broadcast is checked; earlier ones stay in the shadow's list.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static Playlist twoTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio272073/playlist", "Pop");
        // Track 0 is an asset and track 1 a live stream, so a reload shows whether both types
        // survive the file.
        return expander.expand(new String[] {"lagu_1.ogg", "http://127.0.0.1:1/live"}, new String[] {"Lagu 1", "Live"},
                new String[] {"one", "two"}, new String[] {"asset", "stream"}).build();
    }

    private void save(Playlist playlist) {
        Audio272073_PlaylistManager.setCurrentPlaylist(playlist);
        handle(Audio272073_PlaylistManager.class, intent("SAVE"));
        // Asserting SAVED here means every load that follows starts from a file known to exist.
        assertEquals(PlaylistStatus.SAVED, Audio272073_PlaylistManager.getStatus(app));
    }

    @Test
    public void savedPlaylistLoadsFresh() {
        Playlist saved = twoTracks();
        saved.setCurrentIndex(1);
        save(saved);
        // Clearing the in-memory playlist makes the loaded result prove it came from the file.
        Audio272073_PlaylistManager.setCurrentPlaylist(null);

        // 86400000 ms is one day; the file just written is far younger, so it counts as fresh.
        handle(Audio272073_PlaylistManager.class, intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));

        assertEquals(PlaylistStatus.FRESH, Audio272073_PlaylistManager.getStatus(app));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        Playlist loaded = Audio272073_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.size());
        assertEquals("http://127.0.0.1:1/live", loaded.getUri(1));
        assertEquals("Lagu 1", loaded.getItem(0).title);
        assertTrue(loaded.getItem(0).isAsset() && loaded.getItem(1).type.isLiveStream());
        // isCurrentIndex(1) shows the index set with setCurrentIndex(1) is also saved and
        // restored.
        assertTrue(loaded.isSameAs(saved) && loaded.isCurrentIndex(1));
    }

    @Test
    public void oldOrMissingFileIsNotLoaded() throws Exception {
        save(twoTracks());
        // Sleeping 20 ms and then allowing a 10 ms maximum age leaves the file at least 10 ms too
        // old, so the load reports STALE.
        Thread.sleep(20);
        handle(Audio272073_PlaylistManager.class, intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(PlaylistStatus.STALE, Audio272073_PlaylistManager.getStatus(app));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        assertTrue(new File(app.getFilesDir(), FILE).delete());
        // With the file deleted and no maximum age given, the load reports NOT_FOUND in the
        // broadcast's STATUS extra.
        handle(Audio272073_PlaylistManager.class, intent("LOAD"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio272073_PlaylistManager.getStatus(app));
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelWhileLoadIsQueuedReportsCancelledLoading() {
        save(twoTracks());
        Intent load = intent("LOAD");
        Audio272073_PlaylistManager manager = Robolectric.buildService(Audio272073_PlaylistManager.class, load).create().get();
        // The cancel is handled before the queued load runs, so the load ends with
        // CANCELLED_LOADING and an ERROR broadcast instead of a loaded playlist.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(load);

        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio272073_PlaylistManager.getStatus(app));
        assertEquals(PREFIX + "broadcast.ERROR", lastBroadcast().getAction());
    }

    @Test
    public void cancelBeforeExpandReportsCancelledExpandingOnce() {
        Audio272073_PlaylistManager.setCurrentPlaylist(twoTracks());
        Intent expand = intent("EXPAND");
        Audio272073_PlaylistManager manager = Robolectric.buildService(Audio272073_PlaylistManager.class, expand).create().get();
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expand);

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio272073_PlaylistManager.getStatus(app));
        // Counting ERROR broadcasts shows the cancelled expand reports its error once.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> (PREFIX + "broadcast.ERROR").equals(i.getAction())).count());
    }

    @Test
    public void expandFetchesTheListAndSaves() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The list has an #EXTINF entry titled "Song A" for the relative a.ogg, a blank line,
            // and an absolute URL with no title.
            byte[] body = "#EXTM3U\n#EXTINF:12,Song A\na.ogg\n\nhttp://127.0.0.1/b.ogg\n".getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/list.m3u");
            // A length of -1 tells the server there is no body for the 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // Columns are files, titles, descriptions and types; entry 1 has type "list", so
            // expanding replaces it with the list's two tracks. a.ogg resolves against the list
            // URL to base + "a.ogg", b.ogg gets its file name as title, and both take the
            // description "from the list".
            ExpandingManager.arrays = new String[][] {{"lagu_1.ogg", base + "list.m3u"}, {"Lagu 1", "List"},
                    {"one", "from the list"}, {"asset", "list"}};
            // An expander built from the app context and then given the key, producing the
            // playlist that expand works on.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            expander.key = "Audio272073/playlist";
            Audio272073_PlaylistManager.setCurrentPlaylist(expander.build());
            Intent expand = intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            handle(ExpandingManager.class, expand);

            assertEquals(PlaylistStatus.SAVED, Audio272073_PlaylistManager.getStatus(app));
            Playlist expanded = Audio272073_PlaylistManager.getCurrentPlaylist();
            assertEquals(3, expanded.size());
            assertEquals("lagu_1.ogg", expanded.getUri(0));
            assertEquals(base + "a.ogg", expanded.getUri(1));
            assertEquals("Song A", expanded.getItem(1).title);
            assertEquals("b.ogg", expanded.getItem(2).title);
            assertEquals("from the list", expanded.getItem(2).description);
            assertTrue(new File(app.getFilesDir(), FILE).exists());

            // Pointing the list entry at a path served as 404 makes the same expand end with
            // ERROR_EXPANDING.
            ExpandingManager.arrays[0][1] = base + "missing.m3u";
            handle(ExpandingManager.class, expand);
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio272073_PlaylistManager.getStatus(app));
            assertEquals(PREFIX + "broadcast.ERROR", lastBroadcast().getAction());
        } finally {
            // Stopped in finally so the server's port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
