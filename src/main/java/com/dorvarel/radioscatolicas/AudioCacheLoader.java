package com.dorvarel.radioscatolicas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a map and registers it with
 * AudioCacheService.putCache before broadcasting LOADED, so the service's receiver finds it under
 * that name. FILENAME and MERGE_AND_DELETE travel back in every broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // A short file or an unknown status name: the file isn't a cache this app wrote.
            result = "ERROR";
        }
        Intent bcast = new Intent("com.dorvarel.radioscatolicas.AudioCacheLoader.broadcast." + result);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvarel.radioscatolicas.extra.FILENAME", filename);
        bcast.putExtra("com.dorvarel.radioscatolicas.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dorvarel.radioscatolicas.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
