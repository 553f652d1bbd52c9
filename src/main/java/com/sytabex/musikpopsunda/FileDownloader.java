/*
 * Runs as an IntentService, so each intent is handled in turn on one worker thread, while
 * onStartCommand sees it first on the main thread. That split is what makes cancelling work. A
 * CANCEL marks its URI in the shared set before it queues behind the download it targets, and the
 * read loop polls that set between chunks. A download request checks the HTTP status and content
 * type, streams the body into the .part file, renames it into place and reports each outcome
 * through broadcasts built by broadcast().
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one intent at a time, and broadcasts DOWNLOADING (with
 * PROGRESS in percent as it grows), then DOWNLOADED, CANCELLED or ERROR. The body goes to a ".part"
 * file first, so TO_PATH only ever holds a whole file.
 */
public class FileDownloader extends IntentService
{
    /**
     * URIs whose CANCEL has come in. It is marked on arrival, while the download runs on the worker
     * thread; the CANCEL intent's own turn in the queue clears the mark.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("FileDownloader");
    }

    /**
     * Called on the main thread for every intent as it arrives, before IntentService queues it, so
     * a CANCEL is seen here even while an earlier download still holds the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.sytabex.musikpopsunda.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra("com.sytabex.musikpopsunda.extra.FROM_URI");
            if (fromUri != null)
            {
                cancelled.add(fromUri);
            }
        }
        // Every intent, CANCEL included, is passed on to be queued; a CANCEL without FROM_URI
        // marks nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        final String fromUri = intent.getStringExtra("com.sytabex.musikpopsunda.extra.FROM_URI");
        if ("com.sytabex.musikpopsunda.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // Any download queued ahead of this CANCEL has finished by now, so the mark is dropped
            // and a later request for the same URI runs normally.
            cancelled.remove(fromUri);
            return;
        }
        final String toPath = intent.getStringExtra("com.sytabex.musikpopsunda.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ACCEPT_HEADER");
        // Both flags default to false when the extra is absent; AUTOPLAY is only passed through to
        // the DOWNLOADED broadcast.
        final boolean autoplay = intent.getBooleanExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
        final boolean overwrite = intent.getBooleanExtra("com.sytabex.musikpopsunda.extra.OVERWRITE", false);
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.sytabex.musikpopsunda.extra.UNACCEPTABLE_MIME_TYPES");

        final File file = new File(toPath);
        // Without overwrite, a file already at TO_PATH is the download.
        if (!overwrite && file.exists())
        {
            sendDownloaded(fromUri, toPath, autoplay);
            return;
        }

        // The catch and the cancel path delete this sibling file, and only a complete read is
        // renamed onto TO_PATH.
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null)
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request; any code other than 200, such as 206 or 404, is
            // reported as ERROR with the code, message and URI, and no file is written.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                sendError(fromUri, toPath, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            // A server that answers with a page (a login or error page) is not a download.
            String contentType = connection.getContentType();
            if (contentType != null && unacceptable != null)
            {
                for (String type : unacceptable)
                {
                    // Each entry is matched as a prefix of the lower-cased Content-Type, so
                    // "text/html" also rejects "text/html; charset=UTF-8"; entries need to be
                    // lower case to match.
                    if (contentType.toLowerCase(Locale.US).startsWith(type))
                    {
                        sendError(fromUri, toPath, contentType + ": " + fromUri);
                        return;
                    }
                }
            }

            // -1 when the server sends no length; every percent is then 0, so only the opening
            // DOWNLOADING at 0 goes out.
            long length = connection.getContentLength();
            sendDownloading(fromUri, toPath, 0);
            int lastPercent = 0;
            long total = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    // Polled after each read, so a cancel takes effect at the next chunk of up to
                    // 16384 bytes; closing the stream again in finally does nothing.
                    if (cancelled.contains(fromUri))
                    {
                        out.close();
                        //noinspection ResultOfMethodCallIgnored
                        part.delete();
                        sendBroadcast(broadcast("com.sytabex.musikpopsunda.FileDownloader.broadcast.CANCELLED", fromUri, toPath));
                        return;
                    }
                    out.write(buffer, 0, count);
                    total += count;
                    // Long arithmetic keeps total * 100 from overflowing: 1,500,000 of 3,000,000
                    // bytes gives 50, and a DOWNLOADING goes out only when that whole percent
                    // changes.
                    int percent = length > 0 ? (int) (total * 100 / length) : 0;
                    if (percent != lastPercent)
                    {
                        lastPercent = percent;
                        sendDownloading(fromUri, toPath, percent);
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            // A false from renameTo becomes an IOException, so the catch below deletes the .part
            // file and sends ERROR.
            if (!part.renameTo(file))
            {
                throw new IOException("Unable to rename " + part + " to " + file);
            }
            sendDownloaded(fromUri, toPath, autoplay);
        }
        catch (IOException e)
        {
            //noinspection ResultOfMethodCallIgnored
            part.delete();
            // Reached from a malformed URL, a failed connection, read or write, or the rename; the
            // exception text becomes ERROR_MESSAGE.
            sendError(fromUri, toPath, e.toString());
        }
        finally
        {
            if (connection != null)
            {
                // Runs after every outcome, the early returns for HTTP errors, rejected types and
                // cancel included.
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(String action, String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        // An intent's categories must all appear in a receiver's filter, so receivers have to
        // declare CATEGORY_DEFAULT to get these broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.sytabex.musikpopsunda.extra.TO_PATH", toPath);
        return broadcast;
    }

    private void sendDownloading(String fromUri, String toPath, int percent)
    {
        Intent broadcast = broadcast("com.sytabex.musikpopsunda.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath);
        broadcast.putExtra("com.sytabex.musikpopsunda.extra.PROGRESS", percent);
        sendBroadcast(broadcast);
    }

    private void sendDownloaded(String fromUri, String toPath, boolean autoplay)
    {
        Intent broadcast = broadcast("com.sytabex.musikpopsunda.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath);
        broadcast.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcast);
    }

    private void sendError(String fromUri, String toPath, String message)
    {
        Intent broadcast = broadcast("com.sytabex.musikpopsunda.FileDownloader.broadcast.ERROR", fromUri, toPath);
        broadcast.putExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE", message);
        sendBroadcast(broadcast);
    }
}
