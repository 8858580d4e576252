package com.dorvarel.radioscatolicas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to the app's private file of that
 * name, and broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts this with startForegroundService, which on Android 8.0 and later
     * requires startForeground for every start. The "audio_cache" channel is the one
     * AudioCacheService.onCreate creates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR below.
            }
        }
        Intent bcast = new Intent("com.dorvarel.radioscatolicas.AudioCacheSaver.broadcast." + result);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvarel.radioscatolicas.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
