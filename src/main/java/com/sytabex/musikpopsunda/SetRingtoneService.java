/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * asset folder and sound type from extras; setSound picks the public directory and media-store
 * flag for that type, copies the bytes into a file named after the uri's last segment, inserts the
 * file into the media store and makes the returned uri the default. An IOException or a failed
 * insert leads to ERROR.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the shared
 * folder for that sound, registers the copy with the media store and sets it as the default.
 * Answers with the RINGTONE_SET or ERROR broadcast. A live stream cannot be copied and gives ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes both the extra keys and the answer actions, so senders and receivers must build
     * them with the same string.
     */
    private static final String PREFIX = "com.sytabex.musikpopsunda.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An intent without a type sets the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        boolean set = false;
        // A missing item or a live stream skips all I/O and goes straight to ERROR.
        if (item != null && !item.type.isLiveStream()) {
            try {
                set = setSound(item, folder, type);
            } catch (IOException e) {
                // Only the stack trace is kept; the ERROR broadcast below is still sent.
                e.printStackTrace();
            }
        }
        // The broadcast has no extras, so a receiver learns only success or failure, not which
        // track or type.
        sendBroadcast(new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR")));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String column;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            // TYPE_RINGTONE and every other value end up here.
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The mkdirs result is not checked; a folder that can't be made surfaces as an IOException
        // from FileOutputStream.
        dir.mkdirs();
        File file = new File(dir, item.uri.substring(item.uri.lastIndexOf('/') + 1));

        // An asset is read from the APK, any other track from its uri.
        try (InputStream in = item.isAsset() ? getAssets().open(AudioService.assetPath(folder, item.uri)) : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the file name's extension; an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(column, true);
        // getContentUriForPath picks the media table for the volume that holds the path.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // The copied file stays on disk when the insert fails, and the default is left unchanged.
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
