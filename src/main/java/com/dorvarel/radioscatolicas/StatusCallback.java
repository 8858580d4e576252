package com.dorvarel.radioscatolicas;

/**
 * Told by AudioCacheMap of every status change of an entry.
 */
public interface StatusCallback {
    void onStatusChanged(String key, CacheItem.Status status);
}
