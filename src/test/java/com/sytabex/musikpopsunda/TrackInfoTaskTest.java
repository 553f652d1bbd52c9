/*
 * Checks the AsyncTask lookups of track tags, for asset descriptors and for stream URLs or paths.
 * They must hand artist, album and year to their TrackInfoCallback, hand null when the source
 * can't be read, and hand nothing once cancelled. The tags come from Robolectric's
 * ShadowMediaMetadataRetriever, registered per data source before each task runs.
 */
package com.sytabex.musikpopsunda;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final List<String> got = new ArrayList<>();
    /**
     * Records each callback call as artist/album/year, or "null" when no info came, so a whole run
     * can be checked with one list string.
     */
    private final TrackInfoCallback callback = trackInfo ->
            got.add(trackInfo == null ? "null" : trackInfo.artist + "/" + trackInfo.album + "/" + trackInfo.year);

    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Doel");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sunda");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    /**
     * get waits for the background result, but the callback is delivered through the main looper,
     * so the looper must be idled too before checking.
     */
    private static void finish(TrackInfoTask task) throws Exception {
        task.get();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void assetTagsReachTheCallback() throws Exception {
        // The shadow looks metadata up by data source, so the tags are registered for the same
        // file descriptor, offset 0 and length 16 that the descriptor hands the task; the 16 bytes
        // only give the file a size.
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[16]);
        AssetFileDescriptor descriptor = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 16);
        tag(DataSource.toDataSource(descriptor.getFileDescriptor(), 0, 16));
        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
        task.execute(descriptor);
        finish(task);
        assertEquals("[Doel/Sunda/1999]", got.toString());
    }

    @Test
    public void streamTagsReachTheCallbackAndUnreadableGivesNull() throws Exception {
        String url = "http://127.0.0.1:9/song.mp3";
        tag(DataSource.toDataSource(url));
        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
        task.execute(url);
        finish(task);
        String path = "/sdcard/broken.mp3";
        // A path registered with an exception makes the retriever throw, and the task must answer
        // with a null callback rather than fail; both results land in got in call order.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        task = new StreamTrackInfoTask(callback);
        task.execute(path);
        finish(task);
        assertEquals("[Doel/Sunda/1999, null]", got.toString());
    }

    @Test
    public void cancelStopsTheCallback() {
        String url = "http://127.0.0.1:9/song.mp3";
        tag(DataSource.toDataSource(url));
        // The tags are read at once; their delivery waits on the main looper, where cancel comes first.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
        task.execute(url);
        task.cancel(true);
        // Idling runs the pending delivery, which finds the task cancelled and skips the callback.
        shadowOf(getMainLooper()).idle();
        assertEquals("[]", got.toString());
    }
}
