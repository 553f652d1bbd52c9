/*
 * Each test starts a local HttpServer on a free port that serves the body at /track.mp3, records
 * the suffix of every cache broadcast, and drives a real AudioCacheService by calling
 * onStartCommand or its methods directly. Work that the service hands to other IntentServices is
 * taken from Robolectric's started-service queue by runStarted and run synchronously, so each
 * step's broadcasts are collected before the assertions.
 */
package com.sytabex.musikpopsunda;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService with its FileDownloader, AudioCacheSaver, AudioCacheLoader and FileDeleter,
 * the tracks served over HTTP on 127.0.0.1. The IntentServices that the cache service starts are
 * run here as Android would run them, and their broadcasts delivered by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String PREFIX = "com.sytabex.musikpopsunda.AudioCache.broadcast.";
    /**
     * The content only needs to be known bytes; downloads are compared to it byte for byte.
     */
    private final byte[] body = "ID3 not really audio, but bytes to cache".getBytes();
    /**
     * Action suffixes in arrival order; tests compare both content and order.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, read back in uri(); backlog 0 means the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Content-Length is the body length, and close ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"))
        {
            filter.addAction(PREFIX + action);
        }
        // Lets broadcasts that carry the default category match as well; ones without categories
        // match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Stores only the part after PREFIX, such as "DOWNLOADED".
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown()
    {
        // stop(0) closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private String uri(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void startCache(String action, String fromUri)
    {
        // Actions use a prefix other than PREFIX, which is only for broadcasts.
        Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action." + action);
        // Called directly with flags 0 and start id 1; idling the main looper then delivers
        // whatever the service broadcast.
        service.onStartCommand(intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", fromUri), 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    // Runs the service that the cache service started last, which has to be of the given class.
    private void runStarted(Class<?> type)
    {
        // Takes one intent off the queue; the queue gives null when it is empty, which the
        // ALREADY_IN_CACHE check relies on.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // onHandleIntent is protected but reachable from the same package, so each worker runs
        // synchronously on the test thread instead of its own worker thread.
        if (type == FileDownloader.class)
        {
            Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        }
        else if (type == AudioCacheSaver.class)
        {
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        }
        else
        {
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        }
        // Delivers the broadcasts the worker sent.
        shadowOf(getMainLooper()).idle();
    }

    private String download(String fromUri)
    {
        startCache("DOWNLOAD", fromUri);
        runStarted(FileDownloader.class);
        // The path is asked for after the download ran and serves for file checks.
        return service.getFilePath(fromUri);
    }

    @Test
    public void downloadEndsDownloadedAndASecondIsAlreadyInCache() throws Exception
    {
        String track = uri("/track.mp3");
        String path = download(track);

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(track));
        assertTrue(service.getItem(track).downloaded);
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertEquals("DOWNLOADING", broadcasts.get(0));
        // Only the first and last broadcasts are fixed, so any sent in between don't affect the
        // test.
        assertEquals("DOWNLOADED", broadcasts.get(broadcasts.size() - 1));

        // A second request for a cached track is answered with ALREADY_IN_CACHE and starts no
        // FileDownloader, which the empty queue shows.
        startCache("DOWNLOAD", track);
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notFoundEndsInError()
    {
        String missing = uri("/missing.mp3");
        // The server has no context for /missing.mp3, so its default handler answers 404.
        String path = download(missing);

        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(missing));
        // Exactly one broadcast: the failed download sends no DOWNLOADING before its ERROR.
        assertEquals(Arrays.asList("ERROR"), broadcasts);
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception
    {
        String track = uri("/track.mp3");
        String path = download(track);

        startCache("DELETE", track);
        // DELETED comes from work that runStarted does not run, so the loop polls up to 500 times
        // at 10 ms, about 5 s, idling the looper each round.
        for (int wait = 0; !broadcasts.contains("DELETED") && wait < 500; wait++)
        {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(broadcasts.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasFile(track));
    }

    @Test
    public void requestingAnotherFileSavesTheCurrentMapFirstThenLoadsTheOther()
    {
        String track = uri("/track.mp3");
        // Loads map 1 first so there is a current map to save on the next switch.
        service.requestCacheFile("Audio1_cache.dat");
        runStarted(AudioCacheLoader.class);
        service.setStatus(track, CacheItem.CacheState.QUEUED);

        service.requestCacheFile("Audio2_cache.dat");
        // Switching files must save the current map before loading the new one; runStarted's class
        // checks enforce that order.
        runStarted(AudioCacheSaver.class);
        runStarted(AudioCacheLoader.class);
        // Map 2 does not know the track marked in map 1.
        assertFalse(service.contains(track));

        service.requestCacheFile("Audio1_cache.dat");
        runStarted(AudioCacheSaver.class);
        runStarted(AudioCacheLoader.class);
        // Switching back brings back QUEUED, which proves the save of map 1 kept the status.
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(track));
        // One LOADED for the first request, then SAVED and LOADED for each switch.
        assertEquals(Arrays.asList("LOADED", "SAVED", "LOADED", "SAVED", "LOADED"), broadcasts);
    }
}
