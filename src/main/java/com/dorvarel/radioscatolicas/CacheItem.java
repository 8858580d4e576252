package com.dorvarel.radioscatolicas;

/**
 * One entry of the audio cache: where the download of a track stands and the name of its file in
 * the cache folder. AudioCacheMap owns the entries and changes them; everyone else only reads.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * What the map answers for a key it doesn't hold. Shared, so it must never be changed.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True while the downloaded file is meant to be on storage; CacheSyncTask clears it when the
     * file is gone.
     */
    public volatile boolean downloaded;
    public volatile Status status = Status.NONE;
    /**
     * The file's name inside AudioCacheMap.getDirectory(), "" before a download was queued.
     */
    public volatile String fileName = "";
    public volatile int hashCode;

    public static CacheItem empty() {
        return EMPTY;
    }
}
