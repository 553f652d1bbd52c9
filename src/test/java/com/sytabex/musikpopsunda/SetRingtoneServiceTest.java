/*
 * Runs SetRingtoneService's intent handling directly and reads its outcome from the last broadcast
 * it sent, once for an asset track and once for a live stream. A small provider registered under
 * the media authority accepts the asset's insert and returns a known id.
 */
package com.sytabex.musikpopsunda;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.sytabex.musikpopsunda.SetRingtoneService.";

    /** The host's media store: it takes the copy as audio. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every insert succeeds with id 7 appended to the given URI, which is how the asset test
         * recognises the ringtone URI later; queries give no cursor, and updates and deletes
         * change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    /**
     * Calls onHandleIntent on the created service on the test thread, so the work is done when it
     * returns. The result is the last broadcast's action with PREFIX stripped, e.g. PREFIX +
     * "ERROR" gives "ERROR".
     */
    private String setSound(AudioItem item) {
        Intent intent = new Intent();
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction().substring(PREFIX.length());
    }

    @Test
    public void setsAnAssetAsTheDefaultRingtone() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Context context = RuntimeEnvironment.getApplication();

        assertEquals("RINGTONE_SET", setSound(new AudioItem("lagu_1.ogg", "One", "", AudioItem.Type.ASSET)));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone must point at the row the provider inserted, id 7.
        assertEquals(7, ContentUris.parseId(uri));
    }

    @Test
    public void liveStreamGivesError() {
        // This test registers no media provider and expects ERROR for a LIVE_STREAM item.
        assertEquals("ERROR", setSound(new AudioItem("http://127.0.0.1/live", "Live", "", AudioItem.Type.LIVE_STREAM)));
    }
}
