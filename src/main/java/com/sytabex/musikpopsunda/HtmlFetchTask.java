/*
 * Runs one GET in the background, reads the body as UTF-8 text and pulls the figures out with
 * regular expressions. doInBackground passes a failure on by having fail() store the page and code
 * in fields and return null. onPostExecute turns that null into onError followed by onLoaded with
 * the empty metadata.
 */
package com.sytabex.musikpopsunda;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's status page (the classic SHOUTcast server page) from the stream's URL
 * and reads it into a TrackMetadata.
 * <p>
 * A failure is reported to onError with the page and a code, then onLoaded gets
 * TrackMetadata.empty(), so the screen still shows the item's own title and description:
 * -1 the server answered with an HTTP error (the page is its body), -2 no page came at all (the
 * page is null), -3 the page is not a status page.
 */
public class HtmlFetchTask extends TrackInfoTask<String, TrackMetadata> {

    public interface LoadCallback {
        void onLoaded(TrackMetadata metadata);

        void onError(String html, int code);
    }

    private static final int ERROR_HTTP = -1;
    private static final int ERROR_NO_PAGE = -2;
    private static final int ERROR_NOT_STATUS_PAGE = -3;

    // "Stream is up at 128 kbps with 5 of 100 listeners (3 unique)"
    private static final Pattern STREAM_UP = Pattern.compile(
            "Stream is up at (\\d+) kbps with (\\d+) of (\\d+) listeners \\((\\d+) unique\\)");
    private static final Pattern PEAK = Pattern.compile("Listener Peak: (\\d+)");
    // The text that follows the "Current Song:" label, past the tags that close its cell.
    private static final Pattern SONG = Pattern.compile("Current Song:(?:\\s*<[^>]*>)*([^<]*)");

    private final LoadCallback callback;
    /**
     * Written by fail() on the background thread and read in onPostExecute; meaningful only when
     * the result is null.
     */
    private String errorHtml;
    private int errorCode;

    public HtmlFetchTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // A params[0] that isn't a URL throws MalformedURLException, an IOException, and so
            // ends as -2 with a null page.
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            // A SHOUTcast server sends its status page, not the audio, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // An error with no body gives a null error stream, which read() turns into "", so
                // a -1 page is never null.
                return fail(read(connection.getErrorStream()), ERROR_HTTP);
            }
            String html = read(connection.getInputStream());
            TrackMetadata metadata = parse(html);
            return metadata != null ? metadata : fail(html, ERROR_NOT_STATUS_PAGE);
        } catch (IOException e) {
            e.printStackTrace();
            return fail(null, ERROR_NO_PAGE);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Only fail() produces null; onError comes first so the owner can keep the page before
        // onLoaded shows the fallback.
        if (metadata == null) {
            callback.onError(errorHtml, errorCode);
            metadata = TrackMetadata.empty();
        }
        callback.onLoaded(metadata);
    }

    private TrackMetadata fail(String html, int code) {
        errorHtml = html;
        errorCode = code;
        return null;
    }

    /**
     * Decodes as UTF-8 whatever charset the server names, and closes the stream even when a read
     * fails.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Returns null when the page is not a status page. */
    private static TrackMetadata parse(String html) {
        // The page's text with its tags removed and its spaces joined.
        String text = html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
        // Matched in the tag-stripped text, so a label split across tags still counts; without it
        // the fetch fails with -3.
        if (!text.contains("Server Status:")) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        Matcher up = STREAM_UP.matcher(text);
        // For "Stream is up at 128 kbps with 5 of 100 listeners (3 unique)" this sets online 1,
        // bitrate 128, current 5, max 100 and unique 3; without that line these keep the values a
        // new TrackMetadata has.
        if (up.find()) {
            metadata.online = 1;
            metadata.bitrate = Integer.parseInt(up.group(1));
            metadata.currentListeners = Integer.parseInt(up.group(2));
            metadata.maxListeners = Integer.parseInt(up.group(3));
            metadata.uniqueListeners = Integer.parseInt(up.group(4));
        }
        Matcher peak = PEAK.matcher(text);
        // Tags become spaces, so "Listener Peak:</td><td>12" reads "Listener Peak: 12" and
        // matches.
        if (peak.find()) {
            metadata.peakListeners = Integer.parseInt(peak.group(1));
        }
        // Searched in the raw html, since its pattern steps over the tags after the label;
        // fromHtml then decodes entities such as &amp; and trim drops the surrounding spaces.
        Matcher song = SONG.matcher(html);
        if (song.find()) {
            metadata.songTitle = Html.fromHtml(song.group(1)).toString().trim();
        }
        return metadata;
    }
}
