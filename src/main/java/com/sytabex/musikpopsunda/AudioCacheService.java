/*
 * Runs an Android service that maps remote audio URIs to local cache files, starts downloads
 * through FileDownloader, and saves or loads the whole map through the AudioCacheSaver and
 * AudioCacheLoader services. Requests arrive as start intents handled in onStartCommand or as
 * direct calls through the binder. Most per-item queries and updates are forwarded to the current
 * cacheMap. Results come back as broadcasts to three inner receivers registered in onCreate, which
 * update item state and send AudioCache broadcasts for the app. Switching cache files runs through
 * shared fields: the loaded map is saved first, the requested name waits in queuedFileName, and
 * the saver receiver starts the load once a save result arrives.
 */
package com.sytabex.musikpopsunda;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.sytabex.musikpopsunda.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheSession by delegating to the map, so clients bound to the service see the same
 * session interface as the underlying map while the service adds broadcasts on top.
 */
public class AudioCacheService extends Service implements CacheSession
{
    private final Handler handler = new Handler();

    /**
     * External observer set through setListener; it gets each status change after the matching
     * STATUS_CHANGE broadcast has been sent.
     */
    private CacheListener listener;
    /**
     * Current session; it is replaced whole when a cache file finishes loading and set to null in
     * onDestroy, which is why every delegating method checks it.
     */
    private CacheSession cacheMap;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose map is in cacheMap; the empty string means nothing has been
     * loaded yet, so requestCacheFile loads directly instead of saving first.
     */
    private String loadedFileName = "";
    /**
     * File to load after the current save reports back; empty when no switch is waiting.
     */
    private String queuedFileName = "";
    /**
     * Names of the save and load now in flight, used to drop repeated requests for the same file
     * and to ignore result broadcasts for any other file.
     */
    private String pendingSaveFile;
    private String pendingLoadFile;
    private boolean saving;
    private boolean loading;

    public AudioCacheService()
    {
        // Starts with an empty in-memory map so calls made before any cache file loads still have
        // a session to work on.
        cacheMap = new AudioCacheMap();
    }

    /**
     * Each delegating method below falls back to a neutral value (an empty item, an empty string,
     * NONE or false), or does nothing, once onDestroy has cleared cacheMap.
     */
    @Override
    public final CacheItem getItem(String fromUri)
    {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory()
    {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fromUri, int progressPercent)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(fromUri, progressPercent);
        }
    }

    @Override
    public final void setProgressAndStatus(String fromUri, int progressPercent, CacheState status)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgressAndStatus(fromUri, progressPercent, status);
        }
    }

    @Override
    public final void setStatus(final String fromUri, CacheState status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(String fromUri, String toPath)
    {
        if (cacheMap != null)
        {
            cacheMap.setPath(fromUri, toPath);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean isDownloaded)
    {
        if (cacheMap != null)
        {
            cacheMap.setDownloaded(fromUri, isDownloaded);
        }
    }

    /**
     * Returns true when the file was already cached or a download was handed off, and false for a
     * null or empty URI, a missing session or storage that is not writable.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay)
    {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 )
        {
            return false;
        }

        // With overwrite false and a recorded file that still exists on disk, no download happens:
        // the item is marked READY and ALREADY_IN_CACHE is broadcast with its path and the
        // autoplay flag. If the map lists a file that is gone from disk, control falls through and
        // the file is downloaded again.
        if (!overwrite && cacheMap.hasFile(fromUri))
        {
            final String toPath = cacheMap.getFilePath(fromUri);
            final File file = new File(toPath);
            if (file.exists())
            {
                cacheMap.setStatus(fromUri, CacheState.READY);

                Intent broadcast = new Intent();
                broadcast.setAction("com.sytabex.musikpopsunda.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.sytabex.musikpopsunda.extra.TO_PATH", toPath);
                broadcast.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);

                return true;
            }
        }
        if (!CacheSettings.isStorageWritable())
        {
            return false;
        }

        // QUEUED is set before the downloader starts; the downloader's DOWNLOADING broadcast later
        // moves the item on, and cancelDownload reads these states.
        cacheMap.setStatus(fromUri, CacheState.QUEUED);

        // Creates the cache directory if it is absent so the downloader can write into it; the
        // boolean result is not checked.
        File dir = new File(cacheMap.getCacheDirectory());
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();

        // A new temporary path is recorded for the item before the intent is built, so TO_PATH
        // carries whatever path the map reports after that update.
        String temp = cacheMap.createTempPath(fromUri);
        cacheMap.setPath(fromUri, temp);

        Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
        downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", autoplay);
        downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.OVERWRITE", false);
        // text/html is listed as an unacceptable response type for the downloader, so an HTML page
        // is not taken as audio.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.sytabex.musikpopsunda.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(downloadIntent);

        return true;
    }

    /**
     * Sends a generic ERROR broadcast whose FILE extra is empty, used when no more specific
     * message is available.
     */
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.sytabex.musikpopsunda.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sytabex.musikpopsunda.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    /**
     * Announces a status change by the state's enum name, so receivers can rebuild it with
     * CacheState.valueOf.
     */
    final void broadcastStatus(String fromUri, CacheState status)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.sytabex.musikpopsunda.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sytabex.musikpopsunda.extra.STATUS", status.name());
        broadcast.putExtra("com.sytabex.musikpopsunda.extra.FILE", fromUri);
        sendBroadcast(broadcast);
    }

    @Override
    public final boolean contains(String fromUri)
    {
        return cacheMap != null && cacheMap.contains(fromUri);
    }

    @Override
    public final boolean hasFile(String fromUri)
    {
        return cacheMap != null && cacheMap.hasFile(fromUri);
    }

    @Override
    public final CacheState getStatus(String fromUri)
    {
        return cacheMap != null ? cacheMap.getStatus(fromUri) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromUri)
    {
        return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
    }

    @Override
    public final String getTempPath(String fromUri)
    {
        return cacheMap != null ? cacheMap.getTempPath(fromUri) : "";
    }

    @Override
    public final String createTempPath(String fromUri)
    {
        return cacheMap != null ? cacheMap.createTempPath(fromUri) : "";
    }

    /**
     * Starts the loader service for fileName unless the name is null or empty, there is no
     * session, or a load of that same file is already pending. The result arrives in
     * AudioCacheLoaderReceiver, which matches it against pendingLoadFile. Clearing queuedFileName
     * here stops the saver receiver from loading the same file a second time.
     */
    final void loadCache(String fileName)
    {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null || fileName.equals(pendingLoadFile))
        {
            return;
        }
        Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loadIntent.putExtra("com.sytabex.musikpopsunda.extra.FILENAME", fileName);
        loading = true;
        pendingLoadFile = fileName;
        startService(loadIntent);
        if (fileName.equals(queuedFileName))
        {
            queuedFileName = "";
        }
    }

    /**
     * Sends the whole map to the saver service as a parcelable extra, so cacheMap must be an
     * AudioCacheMap here, as the cast requires. A second save of a file that is already being
     * saved is skipped.
     */
    private void saveCache(String fileName)
    {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null || fileName.equals(pendingSaveFile))
        {
            return;
        }

        Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        saveIntent.putExtra("com.sytabex.musikpopsunda.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
        saveIntent.putExtra("com.sytabex.musikpopsunda.extra.FILENAME", fileName);
        saving = true;
        pendingSaveFile = fileName;
        startService(saveIntent);
    }

    // Saves the currently loaded cache first; the requested file is loaded once saving finishes.
    public final void requestCacheFile(final String fileName)
    {
        // fileName must not be null. Example: with a.dat loaded, requesting b.dat queues b.dat and
        // saves a.dat; when the saver reports SAVED, CANCELLED or ERROR for a.dat,
        // AudioCacheSaverReceiver calls loadCache with b.dat. Requesting a.dat again only clears
        // any queued switch.
        if (fileName.length() > 0)
        {
            if (loadedFileName == null || loadedFileName.length() == 0)
            {
                loadCache(fileName);
            }
            else if (!fileName.equals(loadedFileName))
            {
                queuedFileName = fileName;
                saveCache(loadedFileName);
            }
            else
            {
                queuedFileName = "";
            }
        }
    }

    /**
     * Only an item in DOWNLOADING sends a CANCEL action to the downloader; other states, QUEUED
     * included, send no request from here. The state becomes CANCELLED only when the downloader's
     * CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return;

        CacheState status = cacheMap.getStatus(fromUri);
        if (status != CacheState.QUEUED)
        {
            if (status == CacheState.DOWNLOADING)
            {
                Intent cancel = new Intent("com.sytabex.musikpopsunda.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", fromUri);
                startService(cancel);
            }
        }
    }

    /**
     * Returns false when there is no session, no URI, no writable storage or no recorded file.
     * True means either there was nothing on disk to delete or deletion has been started; the
     * outcome of that delete is reported later through a DELETED or ERROR broadcast.
     */
    public final boolean deleteCacheFile(final String fromUri)
    {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;

        if (!CacheSettings.isStorageWritable())
            return false;

        if (!cacheMap.hasFile(fromUri))
            return false;

        final String path = cacheMap.getFilePath(fromUri);

        if (path == null || path.length() <= 0)
            return true;

        final File file = new File(path);
        if (file.exists())
        {
            // On success the item keeps its map entry but is marked not downloaded and READY, so a
            // later download call fetches it again.
            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
            {
                @Override
                public void onDeleteResult(boolean result)
                {
                    if (result)
                    {
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheState.READY);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.sytabex.musikpopsunda.AudioCache.broadcast.DELETED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.sytabex.musikpopsunda.extra.TO_PATH", path);
                        sendBroadcast(broadcast);
                    }
                    else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.sytabex.musikpopsunda.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The error text names the path that could not be removed, while FILE
                        // carries the URI.
                        broadcast.putExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, path));
                        broadcast.putExtra("com.sytabex.musikpopsunda.extra.FILE", fromUri);
                        sendBroadcast(broadcast);
                    }
                }
            });

            deleter.execute(path);
        }
        else
        {
            // When the file is already gone from disk, the map is corrected at once and no DELETED
            // broadcast is sent.
            cacheMap.setDownloaded(fromUri, false);
            cacheMap.setStatus(fromUri, CacheState.READY);
        }

        return true;
    }

    /**
     * Reports a cancelled save or load, with the file name under FILENAME.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.sytabex.musikpopsunda.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sytabex.musikpopsunda.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder that wraps this service and gives the client direct
        // access to its public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        // The constructor already created a map, so a new one is made only if the map is missing
        // or is the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap();
        }

        // Bridges map status changes to a STATUS_CHANGE broadcast and then to the external
        // listener; the listener field is read at call time, so a listener set later still gets
        // events.
        cacheMap.setListener(new CacheListener()
        {
            @Override
            public void onStatusChanged(String fromUri, CacheState state)
            {
                broadcastStatus(fromUri, state);

                if (listener != null)
                {
                    listener.onStatusChanged(fromUri, state);
                }
            }
        });

        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters all three and resets the fields.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sytabex.musikpopsunda.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sytabex.musikpopsunda.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sytabex.musikpopsunda.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                AppUtils.registerAppReceiver(this, downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sytabex.musikpopsunda.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sytabex.musikpopsunda.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                AppUtils.registerAppReceiver(this, saverReceiver, filter);

                // Registering the saver receiver resets the save bookkeeping; an empty
                // pendingSaveFile matches no real file name, because saveCache rejects empty
                // names.
                saving = false;
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sytabex.musikpopsunda.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sytabex.musikpopsunda.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                AppUtils.registerAppReceiver(this, loaderReceiver, filter);

                // Same reset for loads: an empty pendingLoadFile matches no name that loadCache
                // accepts.
                loading = false;
                pendingLoadFile = "";
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveFile = "";
        }

        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadFile = "";
        }

        // Runs after the pending names are cleared, so this last save is not skipped as a
        // duplicate, and before cacheMap becomes null, because saveCache returns early without a
        // session. If no file was loaded, the empty name makes this a no-op. The saver receiver is
        // already unregistered, so its result is not handled here.
        saveCache(loadedFileName);

        if (cacheMap != null)
        {
            cacheMap.setListener(null);
        }

        // From here on every delegating method returns its fallback value.
        cacheMap = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start intent is expected to carry an action; START and SET_ITEM reach the return
        // without doing any work.
        String action = intent.getAction();

        if (action.equals("com.sytabex.musikpopsunda.AudioCache.action.START"))
        {
            // nothing to do, starting the service is enough
        }
        else if (action.equals("com.sytabex.musikpopsunda.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
            {
                // A missing or empty FILENAME defaults to the same file name for both save and
                // load.
                fileName = "com.sytabex.musikpopsunda_cache.dat";
            }

            saveCache(fileName);
        }
        else if (action.equals("com.sytabex.musikpopsunda.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
            {
                fileName = "com.sytabex.musikpopsunda_cache.dat";
            }
            loadCache(fileName);
        }
        else if (action.equals("com.sytabex.musikpopsunda.AudioCache.action.SET_ITEM"))
        {
            // not handled
        }
        else if (action.equals("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.sytabex.musikpopsunda.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sytabex.musikpopsunda.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);

            // The boolean result is dropped; senders of this action learn the outcome only from
            // the broadcasts.
            download(fromUri, overwrite, autoplay);
        }
        else if (action.equals("com.sytabex.musikpopsunda.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.sytabex.musikpopsunda.extra.FROM_URI");

            deleteCacheFile(fromUri);
        }

        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // new start intents are waiting.
        return START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader broadcasts into cache-state updates and AudioCache broadcasts. Events
     * for a URI that is not in the current map are ignored, which covers downloads started before
     * another cache file replaced the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.sytabex.musikpopsunda.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.sytabex.musikpopsunda.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (cacheMap.contains(fromUri))
                    {
                        final String toPath = intent.getStringExtra("com.sytabex.musikpopsunda.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.sytabex.musikpopsunda.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.sytabex.musikpopsunda.extra.TO_PATH", toPath);
                        sendBroadcast(broadcast);
                    }
                }
            }

            // The downloaded flag is set before the status, so the item is already flagged when
            // the status change is announced.
            if ("com.sytabex.musikpopsunda.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.sytabex.musikpopsunda.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (cacheMap.contains(fromUri))
                    {
                        final String toPath = intent.getStringExtra("com.sytabex.musikpopsunda.extra.TO_PATH");

                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);

                        // autoplay is echoed from the downloader's broadcast, which carries the
                        // flag that download put into the download intent.
                        final boolean autoplay = intent.getBooleanExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.sytabex.musikpopsunda.AudioCache.broadcast.DOWNLOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.sytabex.musikpopsunda.extra.TO_PATH", toPath);
                        broadcast.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", autoplay);
                        sendBroadcast(broadcast);
                    }
                }

            }
            else if ("com.sytabex.musikpopsunda.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.sytabex.musikpopsunda.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cacheMap.contains(fromUri))
                {
                    cacheMap.setStatus(fromUri, CacheState.CANCELLED);
                }
            }
            else if ("com.sytabex.musikpopsunda.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String originalFromUri = intent.getStringExtra("com.sytabex.musikpopsunda.extra.FROM_URI");
                if (originalFromUri != null && originalFromUri.length() > 0 && cacheMap.contains(originalFromUri))
                {
                    cacheMap.setStatus(originalFromUri, CacheState.ERROR);

                    // A non-empty downloader message is forwarded in the FILE extra of the ERROR
                    // broadcast; otherwise the generic error with an empty FILE is sent.
                    final String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.sytabex.musikpopsunda.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.sytabex.musikpopsunda.extra.FILE", errorMessage);
                        sendBroadcast(broadcast);
                    }
                    else
                    {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Finishes a save: results for any file other than pendingSaveFile are ignored. Each of SAVED,
     * CANCELLED and ERROR clears the pending state and then starts any queued load, so a file
     * switch goes ahead even when the save failed or was cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String actionIntent = intent.getAction();

            if ("com.sytabex.musikpopsunda.AudioCacheSaver.broadcast.SAVED".equals(actionIntent))
            {
                final String fileName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.FILENAME");

                if (fileName != null && fileName.equals(pendingSaveFile))
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.sytabex.musikpopsunda.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.sytabex.musikpopsunda.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);

                    // Clears the save bookkeeping so a later save of the same file is accepted
                    // again.
                    saving = false;
                    pendingSaveFile = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.sytabex.musikpopsunda.AudioCacheSaver.broadcast.CANCELLED".equals(actionIntent))
            {
                final String fileName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.FILENAME");

                if (fileName != null && fileName.equals(pendingSaveFile))
                {
                    broadcastCancelled(fileName);

                    saving = false;
                    pendingSaveFile = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.sytabex.musikpopsunda.AudioCacheSaver.broadcast.ERROR".equals(actionIntent))
            {
                final String fileName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.FILENAME");

                if (fileName != null && fileName.equals(pendingSaveFile))
                {
                    broadcastError();

                    saving = false;
                    pendingSaveFile = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes a load: only the result for pendingLoadFile is accepted. LOADED swaps in the map
     * carried by the broadcast and records its file name; CANCELLED and ERROR only clear the
     * pending load, so the previous map and loadedFileName stay in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String actionIntent = intent.getAction();

            if ("com.sytabex.musikpopsunda.AudioCacheLoader.broadcast.LOADED".equals(actionIntent))
            {
                final String fileName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.FILENAME");

                if (fileName != null && fileName.equals(pendingLoadFile))
                {
                    loadedFileName = fileName;

                    // The loaded map replaces the current one entirely; from here the service
                    // reads and updates only the new map's items.
                    cacheMap = intent.<AudioCacheMap>getParcelableExtra("com.sytabex.musikpopsunda.extra.AUDIO_CACHE");

                    if (fileName.equals(queuedFileName))
                    {
                        queuedFileName = "";
                    }

                    // Attaches the same bridging listener as onCreate, so status changes in the
                    // loaded map are broadcast and forwarded to the external listener.
                    cacheMap.setListener(new CacheListener()
                    {
                        @Override
                        public void onStatusChanged(String fromUri, CacheState state)
                        {
                            broadcastStatus(fromUri, state);

                            if (listener != null)
                            {
                                listener.onStatusChanged(fromUri, state);
                            }
                        }
                    });

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.sytabex.musikpopsunda.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.sytabex.musikpopsunda.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);

                    loading = false;
                    pendingLoadFile = "";
                }
            }
            else if ("com.sytabex.musikpopsunda.AudioCacheLoader.broadcast.CANCELLED".equals(actionIntent))
            {
                final String fileName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.FILENAME");

                if (fileName != null && fileName.equals(pendingLoadFile))
                {
                    broadcastCancelled(fileName);

                    loading = false;
                    pendingLoadFile = "";
                }
            }
            else if ("com.sytabex.musikpopsunda.AudioCacheLoader.broadcast.ERROR".equals(actionIntent))
            {
                final String fileName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.FILENAME");

                if (fileName != null && fileName.equals(pendingLoadFile))
                {
                    broadcastError();

                    loading = false;
                    pendingLoadFile = "";
                }
            }
        }
    }
}
