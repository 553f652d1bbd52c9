/*
 * Keeps the tracks in items in the order they were built, plus an order array of list indexes that
 * serves as the play order only in SHUFFLE mode; currentIndex always names a list index. advance
 * and previous map the current index to its play position with positionOf, step, and map back with
 * playOrderAt, which also rebuilds the shuffle when its length is off. PlaylistStore writes a
 * playlist to a JSON file through toJson and reads it back through fromJson. PlaylistExpander
 * builds playlists from resource arrays and can replace list entries by tracks fetched over HTTP,
 * with volatile flags letting another thread cancel.
 */
package com.sytabex.musikpopsunda;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, its current track and its shuffle and repeat modes. The list keeps
 * the order of the resource arrays; shuffling changes only the play order that advance and
 * previous follow.
 */
public class Playlist {
    /**
     * SHUFFLE routes advance, previous and hasSameOrder through the order array; SEQUENTIAL uses
     * list positions directly.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Consulted only by advance with END_OF_TRACK; MANUAL advances and previous wrap in every
     * mode.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Saved by name and restored with valueOf.
     */
    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL is a press of next; END_OF_TRACK is the player reaching the end of the track.
     */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /** Track types in the AudioNNNNNN_track_types arrays. */
    private static final String TYPE_ASSET = "asset";
    private static final String TYPE_STREAM = "stream";
    /**
     * build() keeps an entry of this type as one REMOTE_FILE item; expand() replaces it by the
     * tracks of the list it names.
     */
    private static final String TYPE_LIST = "list";

    /**
     * The identity that isSameAs compares; PlaylistExpander sets it from its key.
     */
    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String image;
    /** Asset uris are relative to this folder of the APK's assets when it is set. */
    public String folder;
    public PlaylistSource source;
    /** The screen that built the playlist. */
    public String className;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Kept for the service; not saved. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * In build or load order; this class adds to it only while building or loading, and never
     * removes.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** List indexes in shuffled play order; used only in SHUFFLE mode. */
    private int[] order = new int[0];
    /**
     * A list index, never a play position; -1 means no current track. setCurrentIndex takes any
     * value, and getItem turns one out of range into null.
     */
    private int currentIndex = -1;

    public AudioItem getItem(int index) {
        // Any index out of range, -1 included, gives null instead of an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Finds this very item object; indexOf(String) finds a track by its uri.
     */
    public int indexOf(AudioItem item) {
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index) == item) {
                return index;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        if (uri != null) {
            for (int index = 0; index < items.size(); index++) {
                // The first of several equal uris wins; a null uri finds nothing, not even an item
                // whose uri is null.
                if (uri.equals(items.get(index).uri)) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order. The list order and the current track stay as they are.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int index = 0; index < items.size(); index++) {
            indexes.add(index);
        }
        // The result is a permutation of 0..size-1, e.g. [2, 0, 1] for three items, meaning item 2
        // plays first, then 0, then 1.
        Collections.shuffle(indexes);
        order = new int[indexes.size()];
        for (int position = 0; position < order.length; position++) {
            order[position] = indexes.get(position);
        }
    }

    /**
     * Moves to the next track in play order. MANUAL wraps after the last track. END_OF_TRACK stays
     * on the track with ONE_TRACK, wraps with ALL_TRACKS and, with OFF, returns false after the
     * last track and leaves the index. Without a current track it goes to the first one. Returns
     * true when there is a track to play.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            // An empty list leaves currentIndex untouched.
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            // In SHUFFLE mode this is the first track in play order, not necessarily list item 0.
            currentIndex = playOrderAt(0);
            return true;
        }
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // With order [2, 0, 1] and currentIndex 0, positionOf gives 1, so the step lands on
        // order[2], item 1; from item 1 the position becomes 3, which equals the size and wraps or
        // stops below.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.END_OF_TRACK && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrderAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last. Without a
     * current track it goes to the first one.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = playOrderAt(0);
            return true;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // With three items in list order, previous from item 0 lands on position 2, item 2.
            position = items.size() - 1;
        }
        currentIndex = playOrderAt(position);
        return true;
    }

    /**
     * The same playlist: the same id, so a reloaded or expanded copy still counts.
     */
    public boolean isSameAs(Playlist other) {
        // Two different objects with null ids never count as the same.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * This very playlist object.
     */
    public boolean isEqualTo(Playlist other) {
        return other == this;
    }

    /**
     * The same tracks in the same play order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Only uris are compared, position by position in each playlist's play order, and two null
        // uris match. In SHUFFLE mode, playOrderAt may first give either playlist a new order if
        // its order length doesn't match its items.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            String uri = items.get(playOrderAt(position)).uri;
            String otherUri = other.items.get(other.playOrderAt(position)).uri;
            if (uri == null ? otherUri != null : !uri.equals(otherUri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called by the screens before comparing playlists. The comparisons keep no state, so there is
     * nothing to prepare.
     */
    public static void prepare() {
    }

    /**
     * True when the types array names an expandable list for an entry of the files array.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only the types array decides; the loop stops at the shorter array, so a list type with
        // no file entry beside it is ignored.
        for (int index = 0; index < types.length && index < files.length; index++) {
            if (TYPE_LIST.equals(types[index])) {
                return true;
            }
        }
        return false;
    }

    /**
     * A playlist switched to SHUFFLE without an order for its tracks (set by a screen, or loaded,
     * or expanded) gets one here.
     */
    private int playOrderAt(int position) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The length test is the only check, so an order of the right length is used as it is;
            // a mismatch reshuffles and changes the play order. position must be within 0..size-1.
            if (order.length != items.size()) {
                shuffle();
            }
            return order[position];
        }
        return position;
    }

    /**
     * Linear scan of play positions for a list index; -1 when no position maps to it.
     */
    private int positionOf(int index) {
        for (int position = 0; position < items.size(); position++) {
            if (playOrderAt(position) == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Anything other than asset or stream, a list type or a missing one included, becomes
     * REMOTE_FILE.
     */
    private static AudioItem.Type typeOf(String type) {
        if (TYPE_ASSET.equals(type)) {
            return AudioItem.Type.ASSET;
        }
        if (TYPE_STREAM.equals(type)) {
            return AudioItem.Type.LIVE_STREAM;
        }
        return AudioItem.Type.REMOTE_FILE;
    }

    /**
     * Lets the titles, descriptions and types arrays be shorter than files or absent; a missing
     * entry reads as null.
     */
    private static String entry(String[] array, int index) {
        return array != null && index < array.length ? array[index] : null;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Android's JSONObject drops a key put with a null value, so null fields are left out and
        // fromJson's optString with a null fallback reads them back as null.
        json.put("id", id);
        json.put("title", title);
        json.put("description", description);
        json.put("category", category);
        json.put("author", author);
        json.put("image", image);
        json.put("folder", folder);
        json.put("source", source != null ? source.name() : null);
        json.put("className", className);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        // currentIndex and the order are saved as they are, so a restore resumes the same track in
        // the same shuffle.
        json.put("currentIndex", currentIndex);
        JSONArray orderJson = new JSONArray();
        for (int index : order) {
            orderJson.put(index);
        }
        json.put("order", orderJson);
        JSONArray itemsJson = new JSONArray();
        for (AudioItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("uri", item.uri);
            itemJson.put("title", item.title);
            itemJson.put("description", item.description);
            itemJson.put("artist", item.artist);
            itemJson.put("album", item.album);
            itemJson.put("year", item.year);
            // Saved by enum name; fromJson restores it with valueOf.
            itemJson.put("type", item.type.name());
            itemsJson.put(itemJson);
        }
        json.put("items", itemsJson);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.category = json.optString("category", null);
        playlist.author = json.optString("author", null);
        playlist.image = json.optString("image", null);
        playlist.folder = json.optString("folder", null);
        String source = json.optString("source", null);
        playlist.source = source != null ? PlaylistSource.valueOf(source) : null;
        playlist.className = json.optString("className", null);
        // shuffleMode, repeatMode, items, order and currentIndex are required, so a file without
        // one throws JSONException; the other fields fall back to null.
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray itemsJson = json.getJSONArray("items");
        for (int index = 0; index < itemsJson.length(); index++) {
            JSONObject itemJson = itemsJson.getJSONObject(index);
            AudioItem item = new AudioItem(itemJson.optString("uri", null), itemJson.optString("title", null),
                    itemJson.optString("description", null), AudioItem.Type.valueOf(itemJson.getString("type")));
            item.artist = itemJson.optString("artist", null);
            item.album = itemJson.optString("album", null);
            item.year = itemJson.optString("year", null);
            playlist.items.add(item);
        }
        // order and currentIndex are restored without range checks; an order of the wrong length
        // is rebuilt by playOrderAt when first used.
        JSONArray orderJson = json.getJSONArray("order");
        playlist.order = new int[orderJson.length()];
        for (int position = 0; position < playlist.order.length; position++) {
            playlist.order[position] = orderJson.getInt(position);
        }
        playlist.currentIndex = json.getInt("currentIndex");
        return playlist;
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files directory. The
     * manager may set state to CANCELLED from another thread; a load then ends without a result.
     */
    public static class PlaylistStore {
        /**
         * CANCELLED is never left once set: start refuses to run, and finish and fail only move on
         * from RUNNING.
         */
        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a cancel written on another thread is seen by start, finish and fail.
         */
        public volatile StoreState state = StoreState.PENDING;
        /** When the loaded or saved playlist was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * Given by the one-argument constructor; save serialises it.
         */
        private Playlist playlist;
        /**
         * Kept raw by load; toPlaylist builds a new Playlist from it on each call.
         */
        private JSONObject playlistJson;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when it can't be
         * read or parsed.
         */
        public void load(Context context, String filename) throws IOException {
            // A store cancelled before it starts returns with nothing loaded and no exception, so
            // the caller has to check isCancelled.
            if (!start()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(readFile(new File(context.getFilesDir(), filename)));
                // timestamp and playlist are both required; a missing one becomes an IOException
                // after the state turns FAILED.
                timestamp = json.getLong("timestamp");
                playlistJson = json.getJSONObject("playlist");
                // A cancel during the read leaves CANCELLED in place, though playlistJson is
                // already set.
                finish();
            } catch (JSONException e) {
                fail();
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try {
                // now becomes timestamp only after the rename, so a failed save keeps the old
                // timestamp.
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("playlist", playlist.toJson());
                // Written to a temporary file first so a reader never sees half a playlist.
                File file = new File(context.getFilesDir(), filename);
                File tempFile = new File(context.getFilesDir(), filename + ".tmp");
                FileOutputStream out = new FileOutputStream(tempFile);
                try {
                    // Written as UTF-8, the charset readFile decodes.
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                // The rename is the step that publishes the file; a false result fails the save
                // with the .tmp file still there.
                if (!tempFile.renameTo(file)) {
                    throw new IOException("cannot rename " + tempFile + " to " + file);
                }
                timestamp = now;
                finish();
            } catch (JSONException e) {
                fail();
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /**
         * The loaded playlist, or null when nothing was loaded.
         */
        public Playlist toPlaylist(Context context) {
            try {
                // A JSON problem is printed and gives null, the same as when nothing was loaded.
                return playlistJson != null ? fromJson(playlistJson) : null;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        private boolean start() {
            // Any other state, DONE and FAILED included, may run again, so one store can load or
            // save more than once.
            if (state == StoreState.CANCELLED) {
                return false;
            }
            state = StoreState.RUNNING;
            return true;
        }

        private void finish() {
            if (state == StoreState.RUNNING) {
                state = StoreState.DONE;
            }
        }

        private void fail() {
            if (state == StoreState.RUNNING) {
                state = StoreState.FAILED;
            }
        }

        /**
         * Reads the whole file into memory and decodes it as UTF-8, closing it even when a read
         * fails.
         */
        private static String readFile(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }
    }

    /**
     * Builds a playlist from a screen's four resource arrays (files, titles, descriptions, types).
     * build() takes the entries as they are; expand() replaces each entry of type "list" by the
     * tracks of the list it names, fetched over HTTP.
     */
    public static class PlaylistExpander {
        /**
         * Becomes the id of each playlist built.
         */
        public String key;
        public PlaylistSource source;
        /**
         * Null keeps Playlist's own defaults, SEQUENTIAL and OFF; see newPlaylist.
         */
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String className;
        public String description;
        public String category;
        public String author;
        public String image;

        /**
         * Set only by the (id, title) constructor.
         */
        private String title;
        /**
         * Filled by fromResources and read only by build(); expand() works on the arrays passed to
         * it.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        /**
         * These flags are volatile so that cancel() on one thread is seen by expand's loops on
         * another, and the is* methods read current values.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * The list fetch in progress, if any, so cancel() can disconnect it and end a blocked
         * connect or read with an IOException.
         */
        private volatile HttpURLConnection connection;

        /**
         * The context is not kept; fromResources takes its own.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        /**
         * Reads the four arrays now and returns this for chaining; a missing resource id throws
         * Resources.NotFoundException.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesResId);
            titles = resources.getStringArray(titlesResId);
            descriptions = resources.getStringArray(descriptionsResId);
            types = resources.getStringArray(typesResId);
            return this;
        }

        /**
         * The playlist of the resource arrays, if any were given, without expanding lists.
         */
        public Playlist build() {
            Playlist playlist = newPlaylist();
            if (files != null) {
                for (int index = 0; index < files.length; index++) {
                    // One item per files entry, list entries included; e.g. type "stream" gives
                    // LIVE_STREAM and no type gives REMOTE_FILE.
                    playlist.items.add(new AudioItem(files[index], entry(titles, index), entry(descriptions, index), typeOf(entry(types, index))));
                }
            }
            return playlist;
        }

        /**
         * Runs on the calling thread; cancel() from another thread stops it.
         */
        public PlaylistWorker expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            PlaylistWorker worker = new PlaylistWorker();
            // started stays true afterwards, so isPending is false from now on; running is reset
            // in finally even if run throws.
            started = true;
            running = true;
            try {
                worker.run(files, titles, descriptions, types);
            } finally {
                running = false;
            }
            // The worker comes back even after a cancel or failure; its build() then returns null.
            return worker;
        }

        public void cancel() {
            // cancelled is never reset, so a later expand() on this expander adds nothing and its
            // worker builds null.
            cancelled = true;
            // Read once into a local, since the worker can set connection to null between the
            // check and the disconnect.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // False once expand has started or cancel was called.
            return !started && !cancelled;
        }

        /**
         * Copies the expander's public fields at each call, so changes made after construction
         * apply to the next build or expand.
         */
        private Playlist newPlaylist() {
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.image = image;
            playlist.source = source;
            playlist.className = className;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            return playlist;
        }

        /**
         * One expansion. build() gives its playlist, or null when it was cancelled or a list
         * could not be fetched.
         */
        public class PlaylistWorker {
            /**
             * Set only when run ends without a cancel or an IOException.
             */
            private Playlist playlist;

            public Playlist build() {
                return playlist;
            }

            private void run(String[] files, String[] titles, String[] descriptions, String[] types) {
                Playlist expanded = newPlaylist();
                try {
                    // The cancel flag is checked before each entry; a cancel midway stops the
                    // loop, and the check below discards the partial playlist.
                    for (int index = 0; index < files.length && !cancelled; index++) {
                        String type = entry(types, index);
                        if (TYPE_LIST.equals(type)) {
                            // The list entry's own title is not used; its tracks all get the
                            // entry's description.
                            addListTracks(expanded, files[index], entry(descriptions, index));
                        } else {
                            expanded.items.add(new AudioItem(files[index], entry(titles, index), entry(descriptions, index), typeOf(type)));
                        }
                    }
                } catch (IOException e) {
                    // After a cancel, the IOException is the expected end of the disconnected
                    // fetch, so it is not printed. Either way playlist stays null, and one failed
                    // list aborts the whole expansion.
                    if (!cancelled) {
                        e.printStackTrace();
                    }
                    return;
                }
                if (!cancelled) {
                    playlist = expanded;
                }
            }

            /**
             * The list is plain text: one track URL per line, relative to the list's URL. Blank
             * lines and lines starting with '#' are skipped, but "#EXTINF:seconds,title" gives the
             * next track its title; without one the title is the file name.
             */
            private void addListTracks(Playlist expanded, String listUrl, String description) throws IOException {
                URL base = new URL(listUrl);
                HttpURLConnection current = (HttpURLConnection) base.openConnection();
                // Fifteen-second connect and read timeouts make a silent server end in an
                // IOException rather than hold the thread.
                current.setConnectTimeout(15000);
                current.setReadTimeout(15000);
                // Published before the request so cancel() can reach it; the cancelled check right
                // after catches a cancel that ran before this line.
                connection = current;
                try {
                    if (cancelled) {
                        return;
                    }
                    if (current.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // A non-200 list aborts the whole expansion, not just this entry.
                        throw new IOException(listUrl + ": HTTP " + current.getResponseCode());
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(current.getInputStream(), StandardCharsets.UTF_8));
                    String nextTitle = null;
                    String line;
                    while ((line = reader.readLine()) != null && !cancelled) {
                        line = line.trim();
                        // "#EXTINF:215,My Song" sets the next title to "My Song"; an #EXTINF line
                        // without a comma falls through and is skipped as a comment.
                        if (line.startsWith("#EXTINF:") && line.indexOf(',') != -1) {
                            nextTitle = line.substring(line.indexOf(',') + 1).trim();
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            // Relative lines resolve against the list's URL, so "songs/a.mp3" in a
                            // list under .../lists/ becomes .../lists/songs/a.mp3; absolute URLs
                            // stay as they are.
                            String uri = new URL(base, line).toString();
                            // The fallback is everything after the last '/', e.g. "a.mp3" from
                            // .../songs/a.mp3, with any query string kept in it.
                            String trackTitle = nextTitle != null ? nextTitle : uri.substring(uri.lastIndexOf('/') + 1);
                            expanded.items.add(new AudioItem(uri, trackTitle, description, AudioItem.Type.REMOTE_FILE));
                            // An #EXTINF title applies only to the one track after it.
                            nextTitle = null;
                        }
                    }
                } finally {
                    // Cleared first so a later cancel() finds no connection to disconnect.
                    connection = null;
                    current.disconnect();
                }
            }
        }
    }
}
