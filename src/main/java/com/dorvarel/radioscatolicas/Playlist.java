/*
 * Holds a screen's stations as AudioItems, together with the index of the track that plays now,
 * and moves that index by the play and repeat modes. A Playlist comes from one of three places:
 * PlaylistExpander builds it from four parallel string arrays, PlaylistLoader reads it from JSON
 * in the app's private files, or the copy constructor copies what a loader read. The expander and
 * the loader each keep a volatile state that the main thread may set to CANCELLED while their work
 * runs on another thread. Each of them checks that state between steps.
 */
package com.dorvarel.radioscatolicas;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The stations of a screen, with the track that plays now and the modes that choose the next one.
 */
public class Playlist {

    public enum PlayMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a press of prev or next; TRACK_ENDED is the player reaching the end of a track.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * Shared by every playlist; only next() draws from it, and only for SHUFFLE.
     */
    private static final Random random = new Random();

    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * No code in this class ever changes it, so every playlist built or copied here starts and
     * stays at Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    public String title;
    public String id;
    public String description;
    public String folder;
    public int version;
    public List<AudioItem> items = new ArrayList<>();
    public String source;
    public String playlistId;
    public String ownerId;
    public String sourceRef;
    public String sourceId;
    public String sourceType;
    public int flags;
    /**
     * -1 means no track is current. setCurrentIndex() doesn't check its argument, so the index can
     * also point past the end, where getItem() answers null.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * A copy of the playlist the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // loader.playlist stays null until a load succeeds or the loader is given a playlist, so
        // this constructor needs one of those first.
        Playlist loaded = loader.playlist;
        playMode = loaded.playMode;
        repeatMode = loaded.repeatMode;
        expandMode = loaded.expandMode;
        title = loaded.title;
        id = loaded.id;
        description = loaded.description;
        folder = loaded.folder;
        version = loaded.version;
        // A new list, so adding or removing rows here leaves the loader's list alone; the
        // AudioItem objects themselves are shared.
        items = new ArrayList<>(loaded.items);
        source = loaded.source;
        playlistId = loaded.playlistId;
        ownerId = loaded.ownerId;
        sourceRef = loaded.sourceRef;
        sourceId = loaded.sourceId;
        sourceType = loaded.sourceType;
        flags = loaded.flags;
        currentIndex = loaded.currentIndex;
    }

    /**
     * An expandable playlist is built in the background from its source, which needs a network
     * connection.
     */
    public static boolean isExpandable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may answer null, and getActiveNetworkInfo answers null when there is no
        // active network; both count as not expandable.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Playlists hold no shared state, so there is nothing to check across them.
     */
    public static void checkConsistency() {
    }

    /**
     * The same list, which may be another copy of it: same playlist and owner.
     */
    public boolean isSame(Playlist other) {
        // Two copies whose playlistId and ownerId are both null count as the same, because
        // ObjectUtils.equal treats two nulls as equal.
        return other != null && (other == this
                || ObjectUtils.equal(playlistId, other.playlistId) && ObjectUtils.equal(ownerId, other.ownerId));
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, -1 among them, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The cache key of a row is its uri.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        // Null for an invalid index, and also for a valid row whose uri is null.
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even when currentIndex is -1, so no row can match the 'no track'
        // state.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track before the current one; before the first, ALL_TRACKS wraps to the last.
     * Returns false when there is no track before.
     */
    public boolean previous() {
        int size = size();
        // An empty list keeps currentIndex as it is.
        if (size == 0) {
            return false;
        }
        if (currentIndex > 0) {
            // Math.min pulls back an index that is past the end: with currentIndex 7 and five
            // items, the index moves to 4, the last item, not to 6.
            currentIndex = Math.min(currentIndex, size) - 1;
            return true;
        }
        // currentIndex is 0 or -1 at this point.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = size - 1;
            return true;
        }
        // Both 0 and -1 settle on 0, and false tells the caller there was no track before.
        currentIndex = 0;
        return false;
    }

    /**
     * Moves to the track that plays next. A track that ends under ONE_TRACK plays again; SHUFFLE
     * picks another track at random; otherwise the next one, and after the last ALL_TRACKS wraps
     * to the first. Returns false when nothing is to play next.
     */
    public boolean next(AdvanceReason reason) {
        int size = size();
        if (size == 0) {
            return false;
        }
        // Only the end of a track repeats it; a MANUAL next under ONE_TRACK still moves on. The
        // index must also be valid, or there is no track to play again.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // A single track can't be shuffled away from, so a list of size 1 falls through to the
        // sequential steps below.
        if (playMode == PlayMode.SHUFFLE && size > 1) {
            // Draws from size-1 values and shifts up every draw at or above the current index.
            // With four items and currentIndex 2, the draws 0, 1 and 2 give 0, 1 and 3, so the
            // current track is never picked again.
            int index = random.nextInt(size - 1);
            currentIndex = index >= currentIndex ? index + 1 : index;
            return true;
        }
        // From -1 this steps to 0, the first track.
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        // Past the last track, currentIndex stays where it is unless ALL_TRACKS wraps it to the
        // start.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Builds a playlist from the four parallel resource arrays, the way the screen builds it by
     * hand. The manager cancels it from the main thread while build() runs on its worker.
     */
    public static class PlaylistExpander {

        /**
         * The state stays PENDING until build() starts and ends as DONE, or as CANCELLED once
         * cancel() has been called.
         */
        public enum ExpandState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public String source;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        /**
         * Set directly when no arrays are given; build() overwrites it whenever any array is set.
         */
        public List<AudioItem> items;
        /**
         * Set only when build() finishes with arrays given; it stays 0 when there are none.
         */
        public long timestamp;
        /**
         * volatile because cancel() writes it on the main thread while build() reads it between
         * items on a worker.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String sourceRef;
        public String sourceId;
        public String sourceType;
        public int flags;
        private final String playlistId;
        private final String ownerId;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        /**
         * The screen's own playlist: one per screen class of this app.
         */
        public PlaylistExpander(Context context) {
            // Uses the screen's class name as playlistId and its package name as ownerId, so each
            // build from the same screen gives a playlist that isSame() matches to the earlier
            // ones.
            this(context.getClass().getName(), context.getPackageName());
        }

        public PlaylistExpander(String playlistId, String ownerId) {
            this.playlistId = playlistId;
            this.ownerId = ownerId;
        }

        /**
         * Row i of each array makes item i. The arrays are kept by reference, not copied.
         */
        public PlaylistExpander setResources(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns null when cancelled, or when resources were given that don't make items (arrays
         * missing or of unequal length).
         */
        public Playlist build() {
            // When no array is given at all, build() skips straight to making the playlist from
            // items as they were set directly.
            if (files != null || titles != null || descriptions != null || trackTypes != null) {
                state = ExpandState.RUNNING;
                // Cleared first, so that unusable arrays end with items null and a null result
                // rather than an earlier list.
                items = null;
                // For example, three files with only two titles fail this length check, so no item
                // is built.
                if (files != null && titles != null && descriptions != null && trackTypes != null
                        && files.length == titles.length && files.length == descriptions.length
                        && files.length == trackTypes.length) {
                    List<AudioItem> built = new ArrayList<>(files.length);
                    for (int i = 0; i < files.length; i++) {
                        // Checked before each item, so a cancel stops the loop within one item.
                        if (state == ExpandState.CANCELLED) {
                            return null;
                        }
                        AudioItem.Builder itemBuilder = new AudioItem.Builder();
                        itemBuilder.uri = files[i];
                        itemBuilder.title = titles[i];
                        itemBuilder.description = descriptions[i];
                        // Enum valueOf throws IllegalArgumentException for a name that isn't a
                        // Type constant, and build() doesn't catch it.
                        itemBuilder.type = AudioItem.Type.valueOf(trackTypes[i]);
                        built.add(itemBuilder.build());
                    }
                    // items is set only once every row is built, so a cancel in the loop leaves it
                    // null.
                    items = built;
                }
                timestamp = System.currentTimeMillis();
                if (items == null) {
                    // Unusable arrays end as DONE, not as an error; the caller sees only the null
                    // result.
                    state = ExpandState.DONE;
                    return null;
                }
            }
            // A cancel that came before build() started, or after the last item, still gives null
            // here.
            if (state == ExpandState.CANCELLED) {
                return null;
            }
            state = ExpandState.DONE;
            Playlist playlist = new Playlist();
            playlist.source = source;
            playlist.expandMode = expandMode;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.id = id;
            // An expander with neither items nor arrays builds an empty playlist, never one whose
            // items are null.
            playlist.items = items != null ? items : new ArrayList<AudioItem>();
            playlist.playlistId = playlistId;
            playlist.ownerId = ownerId;
            playlist.sourceRef = sourceRef;
            playlist.sourceId = sourceId;
            playlist.sourceType = sourceType;
            playlist.flags = flags;
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. The manager may set state to
     * CANCELLED from the main thread while a load runs.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            ERROR,
            CANCELLED
        }

        /**
         * volatile for the same reason as the expander's state: the manager writes it from the
         * main thread while load() runs elsewhere.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the file that was read had been written.
         */
        public long loadedAtMillis;
        /**
         * Replaced only by a load that parsed completely, so a failed load keeps the earlier
         * playlist.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read or is no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput looks in the app's private files directory, and a missing file throws
            // FileNotFoundException here.
            InputStream in = context.openFileInput(filename);
            // The whole file is read into memory before parsing, and the stream is closed even
            // when reading fails.
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                // The bytes are decoded as UTF-8, the same encoding write() uses.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist read = new Playlist();
                // optString with a null fallback gives null for a missing key, matching write(),
                // whose put leaves out null fields. optInt gives 0 for a missing version or flags.
                read.title = json.optString("title", null);
                read.id = json.optString("id", null);
                read.description = json.optString("description", null);
                read.folder = json.optString("folder", null);
                read.version = json.optInt("version");
                read.source = json.optString("source", null);
                read.playlistId = json.optString("playlistId", null);
                read.ownerId = json.optString("ownerId", null);
                read.sourceRef = json.optString("sourceRef", null);
                read.sourceId = json.optString("sourceId", null);
                read.sourceType = json.optString("sourceType", null);
                read.flags = json.optInt("flags");
                // The three modes and the items are required. getString throws JSONException when
                // a key is missing, and valueOf throws IllegalArgumentException for an unknown
                // name; the catch below handles both.
                read.playMode = PlayMode.valueOf(json.getString("playMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                // A file without currentIndex opens with no current track.
                read.currentIndex = json.optInt("currentIndex", -1);
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    read.items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null), AudioItem.Type.valueOf(item.getString("type")),
                            item.optString("album", null), item.optString("year", null),
                            item.optString("genre", null)));
                }
                // savedAt is required as well; it holds the time write() ran, not the time of this
                // load.
                loadedAtMillis = json.getLong("savedAt");
                playlist = read;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.ERROR;
                throw new IOException("Not a playlist: " + filename, e);
            }
            // A cancel that arrived during the load stays as CANCELLED instead of being
            // overwritten with DONE, but the parsed playlist has still been stored.
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }

        /**
         * Needs a playlist, given to the constructor or read by load(); otherwise the first field
         * access throws NullPointerException.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("title", playlist.title);
                json.put("id", playlist.id);
                json.put("description", playlist.description);
                json.put("folder", playlist.folder);
                json.put("version", playlist.version);
                json.put("source", playlist.source);
                json.put("playlistId", playlist.playlistId);
                json.put("ownerId", playlist.ownerId);
                json.put("sourceRef", playlist.sourceRef);
                json.put("sourceId", playlist.sourceId);
                json.put("sourceType", playlist.sourceType);
                json.put("flags", playlist.flags);
                json.put("playMode", playlist.playMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("expandMode", playlist.expandMode.name());
                // Written as it is, -1 included, so a reloaded playlist resumes at the same track.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    // Enums are stored by name(), so load's valueOf turns them back into the same
                    // constants.
                    item.put("type", audioItem.type.name());
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    item.put("genre", audioItem.genre);
                    array.put(item);
                }
                json.put("items", array);
                // The write time, which load() reads back into loadedAtMillis.
                json.put("savedAt", System.currentTimeMillis());
                // Only the UTF-8 JSON bytes are written, with no length or header, so load() reads
                // the file from start to end as one object.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
