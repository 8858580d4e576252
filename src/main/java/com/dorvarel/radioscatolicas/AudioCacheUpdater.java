package com.dorvarel.radioscatolicas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file other than AudioCacheService's current one
 * (AUDIO_CACHE_FILENAME): marks KEY downloaded at PATH in that file's map and saves it. The map
 * registered under that name is used when there is one, so a later save of it keeps the entry;
 * otherwise the file is read, or a new map started when there is no file yet.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, like AudioCacheSaver.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.KEY");
        String path = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }
            cache.setFilename(key, new File(path).getName());
            cache.setAvailable(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, filename);
        } catch (IOException | IllegalArgumentException e) {
            // The file can't be read or written as a cache.
            result = "ERROR";
        }
        // Every extra goes back, the downloader's AUTOPLAY and AUTOPLAY_INTENT among them.
        Intent bcast = new Intent("com.dorvarel.radioscatolicas.AudioCacheUpdater.broadcast." + result);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
