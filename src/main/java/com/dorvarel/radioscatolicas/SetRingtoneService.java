package com.dorvarel.radioscatolicas;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound. The sound must be a file
 * other apps can read, so the track (an asset under the playlist folder, or a local file) is
 * copied to the public folder for that kind of sound and registered in MediaStore before it
 * becomes the default. Radio38335.SetRingtoneReceiver hears RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.dorvarel.radioscatolicas.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        boolean done;
        try {
            done = !item.type.isStream() && setSound(item, folder, ringtoneType);
        } catch (IOException | RuntimeException e) {
            // A missing file, full storage or a refused insert all leave the old sound in place.
            done = false;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR));
    }

    /**
     * Returns false when MediaStore takes no new row.
     */
    private boolean setSound(AudioItem item, String folder, int ringtoneType) throws IOException {
        String directoryType;
        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            directoryType = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            directoryType = Environment.DIRECTORY_ALARMS;
        } else {
            directoryType = Environment.DIRECTORY_RINGTONES;
        }
        String name = new File(item.uri).getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Opened first, so a missing file fails before any row is made.
        InputStream in;
        if (item.isAsset()) {
            // The same path the screen opens: "music" and "a.mp3" give "music/a.mp3".
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            // A plain path or a file: uri; anything else names no file here and fails to open.
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        }
        try {
            Uri soundUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 MediaStore refuses file paths and places the file itself: the
                // row names the public folder, and the copy is written through the row.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType + "/");
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri != null) {
                    copy(in, getContentResolver().openOutputStream(soundUri));
                }
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(directoryType);
                directory.mkdirs();
                File file = new File(directory, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (soundUri == null) {
                return false;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
            return true;
        } finally {
            in.close();
        }
    }

    /**
     * Closes out; in is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
