/*
 * Keeps a map of cached audio entries keyed by source URI, starts their downloads, and loads and
 * saves that map through separate services, reporting every outcome as local broadcasts. A
 * download started by download() goes to the FileDownloader service with the current map's
 * filename attached. FileDownloaderReceiver updates entry status from the replies, and hands
 * replies meant for another map on to AudioCacheUpdater. Maps travel between this service and the
 * loader, saver and updater by filename through the static cacheMaps registry. The
 * pendingDownloads set and activeDownloads counter decide when the foreground notification is
 * dropped and when a changed map is saved. onCreate must run before any other method, since it
 * sets broadcastManager and registers the four receivers.
 */
package com.dorvarel.radioscatolicas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements MetadataLoader {
    /**
     * Assigned in onCreate; every broadcast helper and receiver sends through it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the map held in cache; sent with each download so replies can be matched back to it,
     * and used as the default filename by SAVE_CACHE and LOAD_CACHE.
     */
    String currentFilename = "";
    /**
     * When non-empty, names a load that the saver receiver starts as soon as the running save
     * ends; it is cleared once a load of that name starts or finishes.
     */
    private String pendingFilename = "";
    /**
     * Set when the saver confirms a save; isChanged compares it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped on every status change and on every load or merge, so the map counts as unsaved
     * until a later save.
     */
    private long lastChangeTime;
    /**
     * Name of the save in progress; startSaver refuses a second save of the same name until the
     * saver receiver clears it.
     */
    private String savingFilename;
    /**
     * Name of the load in progress; startLoad skips a repeat request for it, and the loader
     * receiver only reports cancel or error for this name.
     */
    private String loadingFilename;
    /**
     * Static registry shared with the loader, saver and updater services, which fetch maps with
     * getCache by filename; it is created lazily by putCache and outlives any one service
     * instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * When set, it receives every status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusCallback externalCallback;
    /**
     * Keys with a download in flight; the receivers set it back to null once it empties, so every
     * reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of started downloads not yet finished; the foreground notification stays up while it
     * is above zero, and the decrement paths clamp it to 0.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused so that progress updates rewrite the same notification the service
     * went foreground with.
     */
    private NotificationCompat.Builder notificationBuilder;


    /**
     * Given to every map this service adopts; a deletion done by the map comes back here and
     * becomes a DELETED broadcast, or an ERROR broadcast carrying the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String sKey, String sPath, boolean bSuccess) {
            if (bSuccess)
                broadcastDeleted(sKey, sPath);
            else
                broadcastErrorFor(sKey, getString(R.string.unable_to_delete_file, sPath));
        }
    };

    /**
     * The current map; selectCache and the loader receiver replace it, and onDestroy sets it to
     * null. It has no status callback until onCreate attaches one.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**
     * Each status change makes isChanged true, because lastChangeTime moves past lastSaveTime, and
     * sends the key and the status name to local listeners.
     */
    private StatusCallback statusCallback = new StatusCallback() {
        @Override
        public final void onStatusChanged(String sKey, CacheItem.Status cacheStatus) {
            lastChangeTime = System.currentTimeMillis();

            Intent bcast = new Intent();
            bcast.setAction("com.dorvarel.radioscatolicas.AudioCache.broadcast.STATUS_CHANGE");
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            bcast.putExtra("com.dorvarel.radioscatolicas.extra.STATUS", cacheStatus.name());
            bcast.putExtra("com.dorvarel.radioscatolicas.extra.FILE", sKey);
            broadcastManager.sendBroadcast(bcast);

            if (externalCallback != null)
                externalCallback.onStatusChanged(sKey, cacheStatus);
        }
    };

    /**
     * A null map removes the entry for that name, and a null or empty name does nothing. Writes go
     * to a ConcurrentHashMap, so other threads may read it while they happen.
     */
    public static void putCache(String sFilename, AudioCacheMap xCache) {
        if (sFilename != null && sFilename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (xCache != null)
                    cacheMaps.put(sFilename, xCache);
                else
                    cacheMaps.remove(sFilename);
            }
        }
    }

    /**
     * Saves the current map under currentFilename only if a change came after the last confirmed
     * save.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Records in the private preferences file "AudioCacheService" that a map file should be
     * treated as absent; for example "a.map" sets the boolean key "notfound_a.map". apply() writes
     * to disk in the background, and a null or empty name writes nothing.
     */
    private static void markNotFound(Context oCtx, String sFilename) {
        if (sFilename != null && sFilename.length() > 0) {
            SharedPreferences oSettings = oCtx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (oSettings != null) {
                SharedPreferences.Editor oEditor = oSettings.edit();
                if (oEditor != null) {
                    oEditor.putBoolean("notfound_" + sFilename, true);
                    oEditor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. The saver finds
     * the map through the registry, so the map has to be registered before the service is started.
     */
    private void startSaver(String sFilename, AudioCacheMap xCache) {
        if (sFilename != null && sFilename.length() > 0 &&
                xCache != null && !sFilename.equals(savingFilename)) {
            Intent iSaver = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(sFilename, xCache);
            iSaver.putExtra("com.dorvarel.radioscatolicas.extra.FILENAME", sFilename);
            // Set before the start so that a second request for the same name, made before the
            // saver replies, is refused.
            savingFilename = sFilename;
            // Started as a foreground service; the saver receives only the filename and reads the
            // map itself.
            ContextCompat.startForegroundService(this, iSaver);
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String sFilename) {
        if (sFilename != null
                && sFilename.length() > 0
                && cacheMaps != null) {
            return cacheMaps.get(sFilename);
        }
        return null;
    }

    /**
     * Both values are System.currentTimeMillis() stamps. A change at 1000 followed by a save at
     * 900 gives true, and a later save at 1200 gives false; a change and a save in the same
     * millisecond read as unchanged.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel that onCreate creates on Android O and
     * later. The builder is ongoing and alerts only once, so progress updates do not re-alert.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A set ignores duplicates, so adding the same key twice still leaves one entry, while
     * activeDownloads is counted separately by each caller.
     */
    private void addPending(String sId) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(sId);
    }

    /**
     * A generic error with an empty FILE extra and no ERROR_MESSAGE; used when a loader, saver or
     * downloader reply carries no message.
     */
    final void broadcastError() {
        Intent bcast = new Intent();
        bcast.setAction("com.dorvarel.radioscatolicas.AudioCache.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvarel.radioscatolicas.extra.FILE", "");
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Saves the current map under the given name, subject to the same checks as startSaver.
     */
    final void startSave(String sFilename) {
        startSaver(sFilename, cache);
    }

    /**
     * Forwards to the current map; after onDestroy cache is null and the call does nothing.
     */
    public final void setHashCode(String sKey, int iNewHashCode) {
        if (cache != null)
            cache.setHashCode(sKey, iNewHashCode);
    }

    /**
     * Forwards to the current map, whose statusCallback then broadcasts the change and marks the
     * map as changed.
     */
    public final void setStatus(String sKey, CacheItem.Status cacheStatus) {
        if (cache != null)
            cache.setStatus(sKey, cacheStatus);
    }

    /**
     * FROM_URI carries the cache key, and TO_PATH carries the local file path.
     */
    final void broadcastDownloaded(String sKey, String sPath) {
        Intent bcast = new Intent();
        bcast.setAction("com.dorvarel.radioscatolicas.AudioCache.broadcast.DOWNLOADED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvarel.radioscatolicas.extra.FROM_URI", sKey);
        bcast.putExtra("com.dorvarel.radioscatolicas.extra.TO_PATH", sPath);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * If nothing is registered under the name, a new empty map is made current and registered, and
     * a load is started; its LOADED reply comes back here with merging on. If a map is registered,
     * its callbacks are pointed at this service and it becomes current, after merge is called with
     * the previous map when requested and when the two are different objects.
     */
    final void selectCache(String sFilename, boolean bMergeContents) {
        AudioCacheMap xMergeCache = AudioCacheService.getCache(sFilename);
        if (xMergeCache == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusCallback = statusCallback;
            AudioCacheService.putCache(sFilename, cache);
            startLoad(sFilename);
        } else {
            xMergeCache.deleteCallback = deleteCallback;
            xMergeCache.statusCallback = statusCallback;
            if (bMergeContents && cache != null && xMergeCache != cache)
                xMergeCache.merge(cache);
            cache = xMergeCache;
        }
        // Set in both branches, so replies for downloads started from now on carry the new name.
        currentFilename = sFilename;
    }

    /**
     * Returns true if the key is already pending, the file is already cached, or a download was
     * started. Returns false for a null or empty key, a null cache, or no network. activeDownloads
     * and the foreground state are raised only when a download is started.
     */
    public final boolean download(String sKey, boolean bOverwrite, boolean bAutoPlay, PendingIntent intentAutoPlay) {
        // A key already in flight returns true before any cache check, so a repeated request
        // starts no second download and does not raise activeDownloads.
        if (isPending(sKey))
            return true;

        if (cache != null && sKey != null && sKey.length() > 0) {
            // A key recorded as downloaded whose file has disappeared falls through and is
            // downloaded again.
            if (!bOverwrite && cache.isDownloaded(sKey)) {
                String sExistingPath = cache.getPath(sKey);
                File existingFile = new File(sExistingPath);
                if (existingFile.exists()) {
                    // No need to re-download the file
                    cache.setStatus(sKey, CacheItem.Status.READY);
                    Intent bcast = new Intent();
                    bcast.setAction("com.dorvarel.radioscatolicas.AudioCache.broadcast.ALREADY_IN_CACHE");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.dorvarel.radioscatolicas.extra.FROM_URI", sKey);
                    bcast.putExtra("com.dorvarel.radioscatolicas.extra.TO_PATH", sExistingPath);
                    broadcastManager.sendBroadcast(bcast);
                    return true;
                }
            }
            // Without a network nothing is queued.
            boolean bNetworkAvailable = NetworkUtils.isAvailable();
            if (bNetworkAvailable) {
                // The service goes foreground with the shared notification before the download
                // service starts; every later decrement path may drop the notification once the
                // count returns to 0.
                Notification oNotification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification, oNotification);
                cache.setStatus(sKey, CacheItem.Status.QUEUED);
                (new File(cache.getDirectory())).mkdirs();
                // The filename is created and stored on the entry first, so getPath below returns
                // the path the downloader will write to.
                String sFilename = cache.createFilename(sKey);
                cache.setFilename(sKey, sFilename);
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.dorvarel.radioscatolicas.extra.FROM_URI", sKey);
                downloadIntent.putExtra("com.dorvarel.radioscatolicas.extra.TO_PATH", cache.getPath(sKey));
                downloadIntent.putExtra("com.dorvarel.radioscatolicas.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.dorvarel.radioscatolicas.extra.AUTOPLAY", bAutoPlay);
                // Replies echo this name back, and the receivers use it to tell whether the
                // download belongs to the map that is current when the reply arrives.
                downloadIntent.putExtra("com.dorvarel.radioscatolicas.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.dorvarel.radioscatolicas.extra.TIMESTAMP", System.currentTimeMillis());
                if (intentAutoPlay != null)
                    downloadIntent.putExtra("com.dorvarel.radioscatolicas.extra.AUTOPLAY_INTENT", intentAutoPlay);
                downloadIntent.putExtra("com.dorvarel.radioscatolicas.extra.OVERWRITE", false);
                // Lists text/html as a response type the downloader is told not to accept.
                ArrayList<String> aSkippedMimeTypes = new ArrayList<>();
                aSkippedMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.dorvarel.radioscatolicas.extra.UNACCEPTABLE_MIME_TYPES", aSkippedMimeTypes);
                AudioCacheService.this.startService(downloadIntent);

                // Marked pending only after the download service has been asked to start; the
                // receivers remove the key again on completion, cancellation or error.
                AudioCacheService.this.addPending(sKey);
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores a null or empty name, and a name whose load is already running; loadingFilename is
     * cleared again by the loader receiver.
     */
    final void startLoad(String sFilename) {
        if (sFilename != null && sFilename.length() > 0 && !sFilename.equals(loadingFilename)) {
            Intent iLoader = new Intent(this, AudioCacheLoader.class);
            iLoader.putExtra("com.dorvarel.radioscatolicas.extra.FILENAME", sFilename);
            loadingFilename = sFilename;
            startService(iLoader);

            // A load that was queued behind a save is no longer queued once it starts directly.
            if (sFilename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * Sent both by delete() and by maps through deleteCallback.
     */
    final void broadcastDeleted(String sKey, String sPath) {
        Intent bcast = new Intent();
        bcast.setAction("com.dorvarel.radioscatolicas.AudioCache.broadcast.DELETED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvarel.radioscatolicas.extra.FROM_URI", sKey);
        bcast.putExtra("com.dorvarel.radioscatolicas.extra.TO_PATH", sPath);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Forwards to the current map; a null cache makes the call do nothing.
     */
    public final void setAvailable(String sKey, boolean bIsAvailable) {
        if (cache != null)
            cache.setAvailable(sKey, bIsAvailable);
    }

    /**
     * Carries the message for a specific key or filename, unlike broadcastError.
     */
    final void broadcastErrorFor(String sFile, String sError) {
        Intent bcast = new Intent();
        bcast.setAction("com.dorvarel.radioscatolicas.AudioCache.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvarel.radioscatolicas.extra.ERROR_MESSAGE", sError);
        bcast.putExtra("com.dorvarel.radioscatolicas.extra.FILE", sFile);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * False for a null key or when nothing is in flight.
     */
    final boolean isPending(String sKey) {
        return (pendingDownloads != null && sKey != null && pendingDownloads.contains(sKey));
    }

    /**
     * Downloads without overwriting or autoplay; the boolean has the same meaning as download's.
     */
    public final boolean startDownload(String sKey) {
        return download(sKey, false, false, null);
    }

    /**
     * Returns true for any key recorded as downloaded, even when its path is empty and nothing is
     * done, and before an asynchronous deletion has finished. The outcome of a real deletion
     * arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean delete(final String sKey) {
        if (cache != null && sKey != null && sKey.length() > 0 && cache.isDownloaded(sKey)) {
            final String sPath = cache.getPath(sKey);
            if (sPath != null && sPath.length() > 0) {
                File oFile = new File(sPath);
                if (oFile.exists()) {
                    FileDeleter oFileDeleter = new FileDeleter(new FileDeleter.DeleteResultCallback() {
                        @Override
                        final public void onDeleteResult(boolean bSuccess) {
                            // On success the entry stays in the map, marked unavailable and READY,
                            // so it can be downloaded again.
                            if (bSuccess) {
                                cache.setAvailable(sKey, false);
                                cache.setStatus(sKey, CacheItem.Status.READY);
                                broadcastDeleted(sKey, sPath);
                            } else {
                                broadcastErrorFor(sKey, getString(R.string.unable_to_delete_file, sPath));
                            }
                        }
                    });
                    oFileDeleter.execute(sPath);
                } else {
                    cache.setAvailable(sKey, false);
                    cache.setStatus(sKey, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * With no current map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String sKey) {
        if (cache != null)
            return cache.getItem(sKey);
        return CacheItem.empty();
    }

    public final boolean contains(String sKey) {
        // False when no map is current.
        return cache != null && cache.contains(sKey);
    }

    public final boolean isDownloaded(String sKey) {
        return cache != null && cache.isDownloaded(sKey);
    }

    /**
     * Returns an empty string with no current map; the map decides what an unknown key gives.
     */
    public final String getPath(String sKey) {
        if (cache != null) {
            return cache.getPath(sKey);
        }
        return "";
    }

    /**
     * The file of that name in the cache folder, whether or not it exists.
     */
    public final String getFilePath(String sFileName) {
        return new File(AudioCacheMap.getDirectory(), sFileName).getPath();
    }

    /**
     * Deletes the private file a cache map was saved to; the registered map stays.
     */
    public final boolean deleteCacheFile(String sFilename) {
        return deleteFile(sFilename);
    }

    /**
     * Drops the entry and its downloaded file; the map's DeleteCallback reports the deletion. No
     * flag is defined yet, so iFlags is not read.
     */
    public final void purge(String sKey, int iFlags) {
        if (cache != null)
            cache.purge(sKey);
    }

    /**
     * Handles the five FileDownloader actions. A reply is acted on when it names the current map
     * or when the current map already holds its key; a completed download for any other map is
     * handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String sForFilename = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.AUDIO_CACHE_FILENAME");
            // False when the reply carries no map name or when another map has been selected since
            // the download started.
            final boolean bIsForCurrentCache = sForFilename != null && sForFilename.equals(currentFilename);

            // Covers downloads started by another instance or before a map switch: re-adding the
            // key here lets the later completion reply find it pending.
            if ("com.dorvarel.radioscatolicas.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String sKey = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.FROM_URI");
                boolean bProcess = sKey != null && sKey.length() > 0 &&
                                   (bIsForCurrentCache || cache.contains(sKey));
                if (bProcess) {
                    String sPath = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.TO_PATH");
                    cache.setStatus(sKey, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPending(sKey);

                    Intent bcast = new Intent();
                    bcast.setAction("com.dorvarel.radioscatolicas.AudioCache.broadcast.DOWNLOADING");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.dorvarel.radioscatolicas.extra.FROM_URI", sKey);
                    bcast.putExtra("com.dorvarel.radioscatolicas.extra.TO_PATH", sPath);
                    broadcastManager.sendBroadcast(bcast);
                }
            }
            // The cases below are independent: a key held by the current map under another map's
            // name is both updated here and forwarded to the updater.
            if ("com.dorvarel.radioscatolicas.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String sKey = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.FROM_URI");
                if (sKey != null && sKey.length() > 0) {
                    if (bIsForCurrentCache || cache.contains(sKey)) {
                        String sPath = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.TO_PATH");
                        // Marked available before the status change, so the STATUS_CHANGE
                        // broadcast for DOWNLOADED finds the file already usable.
                        cache.setAvailable(sKey, true);
                        cache.setStatus(sKey, CacheItem.Status.DOWNLOADED);
                        boolean bAutoPlay = intent.getBooleanExtra("com.dorvarel.radioscatolicas.extra.AUTOPLAY", false);
                        // The autoplay intent is sent before DOWNLOADED is broadcast; a cancelled
                        // PendingIntent is ignored.
                        if (bAutoPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvarel.radioscatolicas.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                        // Evaluated before the key is removed below, since afterwards isPending
                        // would always be false.
                        boolean bDecrease = bIsForCurrentCache || AudioCacheService.this.isPending(sKey);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(sKey, sPath);

                        // When the last download finishes, any unsaved change is saved and the
                        // foreground notification is removed.
                        if (bDecrease) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Completion for another map: the updater service receives the original extras
                    // plus the map name, key and path, and answers with AudioCacheUpdater
                    // broadcasts handled by AudioCacheUpdaterReceiver.
                    if (!bIsForCurrentCache) {
                        String sPath = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.TO_PATH");
                        if (sForFilename != null && sForFilename.length() > 0 &&
                            sKey != null && sKey.length() > 0 &&
                            sPath != null && sPath.length() > 0) {
                            Intent notifyUpdateOfDownloadedFile = new Intent(
                                    "com.dorvarel.radioscatolicas.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null)
                                notifyUpdateOfDownloadedFile.putExtras(intent.getExtras());
                            notifyUpdateOfDownloadedFile.putExtra("com.dorvarel.radioscatolicas.extra.AUDIO_CACHE_FILENAME", sForFilename);
                            notifyUpdateOfDownloadedFile.putExtra("com.dorvarel.radioscatolicas.extra.KEY", sKey);
                            notifyUpdateOfDownloadedFile.putExtra("com.dorvarel.radioscatolicas.extra.PATH", sPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, notifyUpdateOfDownloadedFile);
                        }
                    }
                }
                return;
            }
            // Updates only the notification; no local broadcast is sent for progress.
            if ("com.dorvarel.radioscatolicas.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String sKey = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.FROM_URI");
                boolean bProcess = sKey != null && sKey.length() > 0 &&
                                   (bIsForCurrentCache || cache.contains(sKey));
                if (bProcess) {
                    final long lProgress = intent.getLongExtra("com.dorvarel.radioscatolicas.extra.PROGRESS_BYTES", 0);
                    final long lTotal = intent.getLongExtra("com.dorvarel.radioscatolicas.extra.TOTAL_BYTES", 0);

                    // Shows just the last path segment; for example "/files/audio/a.mp3" gives
                    // "a.mp3", and a backslash is tried only when no slash is found.
                    String sFile = "";
                    String sPath = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.TO_PATH");
                    if (sPath != null) {
                        sFile = sPath;
                        int iPos = sFile.lastIndexOf('/');
                        if (iPos < 0)
                            iPos = sFile.lastIndexOf('\\');
                        if (iPos >= 0)
                            sFile = sFile.substring(iPos + 1);
                    }
                    // Both byte counts default to 0 when the extras are missing. Notifying with
                    // the id used by startForeground replaces the foreground notification instead
                    // of adding a second one.
                    Notification oNotification = getNotificationBuilder().setContentText(sFile).setProgress((int) lTotal, (int) lProgress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, oNotification);
                }
                return;
            }
            // Same bookkeeping as completion, but the status is set to CANCELLED and nothing is
            // broadcast apart from the status change.
            if ("com.dorvarel.radioscatolicas.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sKey = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.FROM_URI");
                if (sKey != null && sKey.length() > 0) {
                    if (bIsForCurrentCache || cache.contains(sKey)) {
                        cache.setStatus(sKey, CacheItem.Status.CANCELLED);
                        boolean bDecrease = bIsForCurrentCache || AudioCacheService.this.isPending(sKey);
                        if (bDecrease) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(sKey);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            // The status becomes ERROR, then a keyed error is broadcast when the downloader
            // supplied a message, or the generic error otherwise.
            if ("com.dorvarel.radioscatolicas.FileDownloader.broadcast.ERROR".equals(action)) {
                String sKey = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.FROM_URI");
                if (sKey != null && sKey.length() > 0) {
                    if (bIsForCurrentCache || cache.contains(sKey)) {
                        cache.setStatus(sKey, CacheItem.Status.ERROR);
                        String sError = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.ERROR_MESSAGE");
                        if (sError != null && sError.length() > 0) {
                            Intent bcast = new Intent();
                            bcast.setAction("com.dorvarel.radioscatolicas.AudioCache.broadcast.ERROR");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            bcast.putExtra("com.dorvarel.radioscatolicas.extra.ERROR_MESSAGE", sError);
                            bcast.putExtra("com.dorvarel.radioscatolicas.extra.FILE", sKey);
                            broadcastManager.sendBroadcast(bcast);
                        } else
                            broadcastError();
                        // The pending set and counter are unwound as for completion, so one failed
                        // download does not keep the service in the foreground.
                        boolean bDecrease = bIsForCurrentCache || AudioCacheService.this.isPending(sKey);
                        if (bDecrease) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(sKey);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads that completed under another map. A
     * reply counts against activeDownloads only when the key is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorvarel.radioscatolicas.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String sKey = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.KEY");
                if (sKey != null && sKey.length() > 0) {
                    String sPath = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.PATH");

                    boolean bAutoPlay = intent.getBooleanExtra("com.dorvarel.radioscatolicas.extra.AUTOPLAY", false);
                    if (bAutoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvarel.radioscatolicas.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                    // A key not pending here still gets a DOWNLOADED broadcast below, but the
                    // counter is left alone.
                    boolean bDecrease = AudioCacheService.this.isPending(sKey);
                    if (bDecrease) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(sKey, sPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(sKey, sPath);
                    }
                }
                return;
            }
            // A cancelled or failed update only unwinds the pending bookkeeping; no broadcast is
            // sent.
            if ("com.dorvarel.radioscatolicas.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String sKey = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.KEY");
                if (sKey != null && sKey.length() > 0) {
                    boolean bDecrease = AudioCacheService.this.isPending(sKey);
                    if (bDecrease) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.dorvarel.radioscatolicas.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String sKey = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.KEY");
                if (sKey != null && sKey.length() > 0) {
                    boolean bDecrease = AudioCacheService.this.isPending(sKey);
                    if (bDecrease) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. MERGE_AND_DELETE replies fold another stored map into the
     * current one; plain replies complete a load started by startLoad.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorvarel.radioscatolicas.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String sLoadedFilename = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.FILENAME");
                if (sLoadedFilename != null && sLoadedFilename.length() > 0) {
                    // The loaded map, found in the registry under its own name, is merged with the
                    // current one, becomes current and is registered under currentFilename. Its
                    // file is then deleted, marked not found, and its registry entry dropped. A
                    // name equal to currentFilename, or one with nothing registered, is ignored.
                    if (intent.getBooleanExtra("com.dorvarel.radioscatolicas.extra.MERGE_AND_DELETE", false)) {
                        boolean bLoaded = false;
                        if (sLoadedFilename.length() > 0 && !sLoadedFilename.equals(currentFilename)) {
                            AudioCacheMap xMergeCache = AudioCacheService.getCache(sLoadedFilename);
                            if (xMergeCache != null) {
                                xMergeCache.deleteCallback = deleteCallback;
                                xMergeCache.statusCallback = statusCallback;
                                if (xMergeCache != cache && cache != null)
                                    xMergeCache.merge(cache);
                                cache = xMergeCache;
                                AudioCacheService.putCache(currentFilename, cache);
                                // Resolves the name inside the app's private files directory, the
                                // same place deleteCacheFile removes files from.
                                File oDeleteFile = AudioCacheService.this.getFileStreamPath(sLoadedFilename);
                                final String sFileToDelete = oDeleteFile.getAbsolutePath();
                                if (oDeleteFile.exists()) {
                                    FileDeleter oFileDeleter = new FileDeleter(new FileDeleter.DeleteResultCallback() {
                                        @Override
                                        final public void onDeleteResult(boolean bSuccess) {
                                        }
                                    });
                                    oFileDeleter.execute(sFileToDelete);
                                }

                                // Mark the merged file as not found
                                markNotFound(AudioCacheService.this, sLoadedFilename);

                                if (cacheMaps != null)
                                    cacheMaps.remove(sLoadedFilename);

                                bLoaded = true;
                            }
                        }
                        // Bumping the change time marks the merged map as unsaved, so the next
                        // saveIfChanged writes it.
                        if (bLoaded) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(sLoadedFilename);
                        }
                    }
                    else if (sLoadedFilename.equals(currentFilename)) {
                        // Adopts the map the loader registered and merges into it whatever the
                        // current map gathered while the load ran.
                        AudioCacheService.this.selectCache(sLoadedFilename, true);
                        if (sLoadedFilename.equals(pendingFilename))
                            pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(sLoadedFilename);
                        loadingFilename = "";
                    }
                }
                return;
            }
            // Reported only when the name is the load in progress; clearing it lets the same name
            // be loaded again.
            if ("com.dorvarel.radioscatolicas.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String sCanceledFilename = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.FILENAME");
                if (sCanceledFilename != null && sCanceledFilename.equals(loadingFilename)) {
                    broadcastCancelled(sCanceledFilename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.dorvarel.radioscatolicas.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String sFilename = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.FILENAME");
                // In merge mode a missing file is only recorded as not found; no error is
                // broadcast and loadingFilename is left as it is.
                if (intent.getBooleanExtra("com.dorvarel.radioscatolicas.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, sFilename);
                }
                else if (sFilename != null && sFilename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            // Errors from merge-mode loads are dropped; other errors clear the load in progress
            // when the names match.
            if ("com.dorvarel.radioscatolicas.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String sErrorFilename = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.FILENAME");
                if (!intent.getBooleanExtra("com.dorvarel.radioscatolicas.extra.MERGE_AND_DELETE", false) &&
                        sErrorFilename != null && sErrorFilename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies; a reply is acted on only when it names the save in
     * progress. Each of the three outcomes clears savingFilename and then starts a queued load, so
     * that load begins only after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorvarel.radioscatolicas.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String sSavedFilename = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.FILENAME");
                if (sSavedFilename != null && sSavedFilename.equals(savingFilename)) {
                    // Setting the save time makes isChanged false until the next status change or
                    // load.
                    lastSaveTime = System.currentTimeMillis();
                    Intent bcast = new Intent();
                    bcast.setAction("com.dorvarel.radioscatolicas.AudioCache.broadcast.SAVED");
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra("com.dorvarel.radioscatolicas.extra.FILENAME", sSavedFilename);
                    broadcastManager.sendBroadcast(bcast);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            // A cancelled save leaves lastSaveTime alone, so the map still counts as changed.
            if ("com.dorvarel.radioscatolicas.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String sCanceledFilename = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.FILENAME");
                if (sCanceledFilename != null && sCanceledFilename.equals(savingFilename)) {
                    broadcastCancelled(sCanceledFilename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            // A failed save is reported generically and, like a cancel, leaves the map marked as
            // changed.
            if ("com.dorvarel.radioscatolicas.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String sErrorFilename = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.FILENAME");
                if (sErrorFilename != null && sErrorFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Sent after a plain load completes and after a merge.
     */
    final void broadcastLoaded(String sFilename) {
        Intent bcast = new Intent();
        bcast.setAction("com.dorvarel.radioscatolicas.AudioCache.broadcast.LOADED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvarel.radioscatolicas.extra.FILENAME", sFilename);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Sent for a cancelled load or save, with the filename concerned.
     */
    final void broadcastCancelled(String sFilename) {
        Intent bcast = new Intent();
        bcast.setAction("com.dorvarel.radioscatolicas.AudioCache.broadcast.CANCELLED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.dorvarel.radioscatolicas.extra.FILENAME", sFilename);
        broadcastManager.sendBroadcast(bcast);
    }


    /**
     * Each bind hands out a new LocalBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later; the channel is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared AudioCacheMap.EMPTY instance, so the status
        // callback is never attached to that shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteCallback);
        cache.statusCallback = statusCallback;

        // Each receiver is created and registered once, guarded by its null check; the saver and
        // loader receivers also reset their in-progress names.
        if (downloaderReceiver == null) {
            IntentFilter oDownloadedIntentFilter = new IntentFilter("com.dorvarel.radioscatolicas.FileDownloader.broadcast.DOWNLOADED");
            oDownloadedIntentFilter.addAction("com.dorvarel.radioscatolicas.FileDownloader.broadcast.DOWNLOADING");
            oDownloadedIntentFilter.addAction("com.dorvarel.radioscatolicas.FileDownloader.broadcast.PROGRESS");
            oDownloadedIntentFilter.addAction("com.dorvarel.radioscatolicas.FileDownloader.broadcast.CANCELLED");
            oDownloadedIntentFilter.addAction("com.dorvarel.radioscatolicas.FileDownloader.broadcast.ERROR");
            oDownloadedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, oDownloadedIntentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter oSavedIntentFilter = new IntentFilter("com.dorvarel.radioscatolicas.AudioCacheSaver.broadcast.SAVED");
            oSavedIntentFilter.addAction("com.dorvarel.radioscatolicas.AudioCacheSaver.broadcast.CANCELLED");
            oSavedIntentFilter.addAction("com.dorvarel.radioscatolicas.AudioCacheSaver.broadcast.ERROR");
            oSavedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, oSavedIntentFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter oLoadedIntentFilter = new IntentFilter("com.dorvarel.radioscatolicas.AudioCacheLoader.broadcast.LOADED");
            oLoadedIntentFilter.addAction("com.dorvarel.radioscatolicas.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            oLoadedIntentFilter.addAction("com.dorvarel.radioscatolicas.AudioCacheLoader.broadcast.CANCELLED");
            oLoadedIntentFilter.addAction("com.dorvarel.radioscatolicas.AudioCacheLoader.broadcast.ERROR");
            oLoadedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, oLoadedIntentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter oUpdaterIntentFilter = new IntentFilter("com.dorvarel.radioscatolicas.AudioCacheUpdater.broadcast.SAVED");
            oUpdaterIntentFilter.addAction("com.dorvarel.radioscatolicas.AudioCacheUpdater.broadcast.CANCELLED");
            oUpdaterIntentFilter.addAction("com.dorvarel.radioscatolicas.AudioCacheUpdater.broadcast.ERROR");
            oUpdaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, oUpdaterIntentFilter);
        }
    }

    /**
     * Receivers are unregistered first, so the saver's reply to the save started below is not
     * handled by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cache is cleared, because startSaver registers the map by name for the saver
        // to pick up.
        saveIfChanged();
        // The map stays in the static registry, so its callbacks are detached to keep it from
        // calling into this destroyed service.
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only start the service and do nothing
     * else.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dorvarel.radioscatolicas.AudioCache.action.START")) {
        }
        else if (action.equals("com.dorvarel.radioscatolicas.AudioCache.action.SAVE_CACHE")) {
            String sFilename = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.FILENAME");
            // A missing filename falls back to the current map's name; if both are empty,
            // startSave ignores the request.
            if ((sFilename == null || sFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                sFilename = currentFilename;

            // With ONLY_IF_CHANGED set, a map whose last change came before its last save is not
            // written again.
            boolean bOnlyIfChanged = intent.getBooleanExtra("com.dorvarel.radioscatolicas.extra.ONLY_IF_CHANGED", false);
            if (!bOnlyIfChanged || isChanged())
                startSave(sFilename);
        }
        else if (action.equals("com.dorvarel.radioscatolicas.AudioCache.action.LOAD_CACHE")) {
            String sFilename = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.FILENAME");
            if ((sFilename == null || sFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                sFilename = currentFilename;
            startLoad(sFilename);
        }
        else if (action.equals("com.dorvarel.radioscatolicas.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.dorvarel.radioscatolicas.AudioCache.action.DOWNLOAD")) {
            String sKey = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.FROM_URI");
            boolean bOverwrite = intent.getBooleanExtra("com.dorvarel.radioscatolicas.extra.OVERWRITE", false);
            boolean bAutoPlay = intent.getBooleanExtra("com.dorvarel.radioscatolicas.extra.AUTOPLAY", false);
            PendingIntent intentAutoPlay = intent.getParcelableExtra("com.dorvarel.radioscatolicas.extra.AUTOPLAY_INTENT");
            // The boolean result is not used; outcomes reach listeners through broadcasts.
            download(sKey, bOverwrite, bAutoPlay, intentAutoPlay);
        }
        else if (action.equals("com.dorvarel.radioscatolicas.AudioCache.action.DELETE")) {
            String sKey = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.FROM_URI");
            delete(sKey);
        }
        // After the system kills the service, it is not recreated unless there are start intents
        // still to deliver.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
