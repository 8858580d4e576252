/*
 * Checks that SetRingtoneService makes an asset track the notification sound. The intent carries
 * the AudioItem, the asset folder and the ringtone type under keys built from PREFIX, and is
 * handed to onHandleIntent on the test thread. A local receiver records each result action in
 * order. A missing asset must broadcast ERROR and leave the default unset, while a present one
 * must broadcast RINGTONE_SET and leave a byte-for-byte copy in a MediaStore row flagged as a
 * notification.
 */
package com.dorvarel.radioscatolicas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.database.Cursor;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The extra keys and both broadcast actions are this prefix plus a suffix.
     */
    private static final String PREFIX = "com.dorvarel.radioscatolicas.SetRingtoneService.";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Collects the action of each local broadcast in the order it arrives.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** Hands the service the intent Radio38335.setRingtone builds, on this thread. */
    private void setSound(String assetName) {
        AudioItem item = new AudioItem(assetName, "Silence", "", AudioItem.Type.ASSET, null, null, null);
        Intent intent = new Intent(application, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "sounds");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // Calling onHandleIntent directly after create() runs the work on this thread, not on the
        // IntentService's worker.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so the receiver sees a broadcast
        // only after the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheNotificationSound() throws Exception {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        // The missing asset gives only ERROR, and the notification default stays null.
        setSound("missing.wav");
        assertEquals(Arrays.asList(PREFIX + "ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_NOTIFICATION));

        // The list keeps the earlier ERROR and appends RINGTONE_SET, so the order of both runs is
        // checked.
        setSound("silence.wav");
        assertEquals(Arrays.asList(PREFIX + "ERROR", PREFIX + "RINGTONE_SET"), broadcasts);
        // The default is the MediaStore row of the copy, flagged as a notification sound.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_NOTIFICATION);
        // Reads the file path and the notification flag from the row that the default sound's URI
        // points to.
        Cursor row = application.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null);
        assertTrue(row.moveToFirst());
        String copy = row.getString(0);
        assertEquals(1, row.getInt(1));
        row.close();
        // The path is also the failure message, so a wrong location shows where the copy went.
        assertTrue(copy, copy.contains("/Notifications/silence"));
        // The relative path resolves against the module directory the tests run in, comparing the
        // copy with its asset byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/sounds/silence.wav")),
                Files.readAllBytes(Paths.get(copy)));
    }
}
