package com.dorvarel.radioscatolicas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent after the other, and tells how it goes through local
 * broadcasts. Each broadcast carries every extra of its intent back, so AudioCacheService finds
 * the key, the path, the cache file and the autoplay request it sent.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.dorvarel.radioscatolicas.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.dorvarel.radioscatolicas.FileDownloader.broadcast.";
    private static final String EXTRA = "com.dorvarel.radioscatolicas.extra.";
    /**
     * PROGRESS is sent at most this often, so the download notification isn't flooded.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Uri to the TIMESTAMP of its latest cancel. A download whose intent is not newer than that is
     * cancelled, whether it is running or still queued; a download asked for later still runs.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel reaches the download the
     * worker is running. The cancel intent is still queued and reaches onHandleIntent, where it
     * does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(intent)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.error_download_response, responseCode, uri));
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            String mimeType = contentType != null
                    ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, getString(R.string.error_download_type, mimeType, uri));
                return;
            }
            if (copy(intent, connection, file)) {
                broadcast(intent, "DOWNLOADED");
            } else {
                file.delete();
                broadcast(intent, "CANCELLED");
            }
        } catch (IOException e) {
            // A partly written file must not pass for the track.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes the response body to the file, sending PROGRESS on the way. Returns false when the
     * download was cancelled before the end.
     */
    private boolean copy(Intent intent, HttpURLConnection connection, File file) throws IOException {
        long total = connection.getContentLength();
        long progress = 0;
        long lastProgressTime = 0;
        byte[] buffer = new byte[16384];
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                if (isCancelled(intent)) {
                    return false;
                }
                out.write(buffer, 0, count);
                progress += count;
                long now = System.currentTimeMillis();
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgressTime = now;
                    Intent progressIntent = new Intent(intent);
                    progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
                    progressIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
                    broadcast(progressIntent, "PROGRESS");
                }
            }
            return true;
        } finally {
            out.close();
            in.close();
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void broadcastError(Intent intent, String message) {
        Intent errorIntent = new Intent(intent);
        errorIntent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(errorIntent, "ERROR");
    }

    private void broadcast(Intent intent, String name) {
        Intent bcast = new Intent(BROADCAST + name);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
    }
}
