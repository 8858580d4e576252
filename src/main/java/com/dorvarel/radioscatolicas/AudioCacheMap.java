package com.dorvarel.radioscatolicas;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: each track uri (the key) maps to the CacheItem of its download. The receivers
 * of AudioCacheService change it on the main thread while Radio38335.CacheSyncTask, the saver and
 * the updater use it in the background, hence the concurrent map.
 */
public class AudioCacheMap {

    /**
     * Told when the map deleted, or failed to delete, the file of an entry.
     */
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Stands for "no map yet"; AudioCacheService.onCreate replaces it by a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public StatusCallback statusCallback;
    public DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * The folder downloads go to: the app's folder on external storage, since tracks are large.
     * There is no Context here, so the folder is spelled out as getExternalFilesDir would give it.
     */
    public static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dorvarel.radioscatolicas/files/audio_cache").getPath();
    }

    /**
     * Takes in every entry of other; where both hold a key, other's entry wins, because the
     * caller merges the newer map into the one just loaded.
     */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    public boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Never null: a key the map doesn't hold answers CacheItem.empty().
     */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Adds the entry if it is new, so a download can be queued for any key.
     */
    public void setStatus(String key, CacheItem.Status status) {
        obtainItem(key).status = status;
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, status);
        }
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public void setAvailable(String key, boolean available) {
        obtainItem(key).downloaded = available;
    }

    /**
     * The entry's file in the cache folder, "" while it has no file name.
     */
    public String getPath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public void setFilename(String key, String fileName) {
        obtainItem(key).fileName = fileName;
    }

    public void setHashCode(String key, int hashCode) {
        obtainItem(key).hashCode = hashCode;
    }

    /**
     * The SHA-1 of the uri, so two uris never share a file, followed by the extension of the uri's
     * last segment, so the file still tells its type.
     */
    public String createFilename(String key) {
        String lastSegment = Uri.parse(key).getLastPathSegment();
        int dot = lastSegment != null ? lastSegment.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? lastSegment.substring(dot) : "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(Charset.forName("UTF-8")));
            return String.format("%040x", new BigInteger(1, digest)) + extension;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Drops the entry and deletes its file if there is one, telling deleteCallback how that went.
     * The status callback hears NONE, so the change is saved and shown.
     */
    public void purge(String key) {
        String path = getPath(key);
        items.remove(key);
        File file = new File(path);
        if (path.length() > 0 && file.exists()) {
            boolean deleted = file.delete();
            if (deleteCallback != null) {
                deleteCallback.onDeleted(key, path, deleted);
            }
        }
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, CacheItem.Status.NONE);
        }
    }

    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            items.putIfAbsent(key, new CacheItem());
            item = items.get(key);
        }
        return item;
    }

    /**
     * Reads a map that write stored in the app's private file of that name. The file format lives
     * here only, for AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater alike: the number of
     * entries, then for each the key, file name, downloaded flag, status name and hash code.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.hashCode = in.readInt();
                map.items.put(key, item);
            }
            return map;
        } finally {
            in.close();
        }
    }

    void write(Context context, String filename) throws IOException {
        // A copy, so the count written matches the entries even while the main thread adds some.
        Map<String, CacheItem> entries = new HashMap<>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.hashCode);
            }
        } finally {
            out.close();
        }
    }
}
