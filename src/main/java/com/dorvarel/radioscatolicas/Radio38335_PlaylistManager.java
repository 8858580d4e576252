/*
 * Runs playlist work as queued requests on one worker thread: loading a playlist from a private
 * file, expanding the current playlist with string-array resources, and saving it back to a file.
 * Each request passes through onHandleIntent, which records progress through setStatus and ends by
 * sending a local broadcast with the file name, playlist id or failure status. The playlist in use
 * is kept in a static field, so other components read it with getCurrentPlaylist after a broadcast
 * arrives. Status is also written to shared preferences, so the static isLoading, isSaving and
 * isBusy checks can read it from other components. A CANCEL request arrives through onStartCommand
 * on the main thread and marks the running loader or expander as cancelled.
 */
package com.dorvarel.radioscatolicas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio38335_PlaylistManager extends IntentService {

    private static final String ACTION_BASE = "com.dorvarel.radioscatolicas.Radio38335.PlaylistManager.action.";
    private static final String ACTION_BROADCAST_BASE = "com.dorvarel.radioscatolicas.Radio38335.PlaylistManager.broadcast.";

    static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = ACTION_BROADCAST_BASE + "ERROR";

    static final String ACTION_PREFIX = "com.dorvarel.radioscatolicas.Radio38335.PlaylistManager.";
    static final String EXTRA_PREFIX = "com.dorvarel.radioscatolicas.PlaylistManager.";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    static final String PLAYLIST_PREF = "com.dorvarel.radioscatolicas.Radio38335.PlaylistManager";
    static final String STATUS_PREF = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with every caller of
     * getCurrentPlaylist and setCurrentPlaylist; it lives only in process memory.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and each side must see the other's writes.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL request; the load and expand branches check it after their work and
     * report a CANCELLED status instead of a result.
     */
    private volatile boolean cancelled = false;

    /**
     * Obtained in onCreate, so every broadcast sent from onHandleIntent finds it already set.
     */
    private LocalBroadcastManager broadcastManager = null;

    public Radio38335_PlaylistManager() {
        super("Radio38335_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a load started through this
     * intent accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio38335_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, is stale or the file
     * is missing. Only the stale, fresh, not-found and I/O-error outcomes change the status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            long age = 0L;
            long now = 0L;

            try {
                // The clock is read before loading, so the age is measured from when this request
                // started rather than from when reading finished.
                now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed load returns at once and leaves the status as the caller
                // set it.
                if (loader.isCancelled()
                    || loader.state == Playlist.PlaylistLoader.LoadState.ERROR) {
                    return null;
                }

                // Example: with maxAgeMillis of one day (86,400,000), a file stamped 3,600,000 ms
                // before now has age 3,600,000 and is accepted. A stamp later than now gives a
                // negative age, which also counts as stale.
                age = now - loader.loadedAtMillis;
                if (maxAgeMillis > 0L
                    && (age < 0L
                        || age > maxAgeMillis)) {

                    setStatus(PlaylistManagerStatus.STALE);

                    return null;
                }

                playlist = new Playlist(loader, this);

                setStatus(PlaylistManagerStatus.FRESH);

                // AudioService is told before the caller stores the playlist in currentPlaylist
                // and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfEx) {
                // A missing file is a separate outcome from other I/O errors, so listeners can
                // tell it apart through the status in the not-loaded broadcast.
                setStatus(PlaylistManagerStatus.NOT_FOUND);

            } catch (IOException ioEx) {

                ioEx.printStackTrace();

                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last written by setStatus, so it works from any component that shares this
     * app's preferences. It returns UNKNOWN when nothing has been stored.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper wrapper) {

        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences sharedPref = wrapper.getSharedPreferences(
            Radio38335_PlaylistManager.PLAYLIST_PREF, Context.MODE_PRIVATE);

        if (sharedPref != null) {
            if (sharedPref.contains(Radio38335_PlaylistManager.STATUS_PREF)) {
                // A stored string that names no PlaylistManagerStatus constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistManagerStatus.valueOf(
                    sharedPref.getString(Radio38335_PlaylistManager.STATUS_PREF,
                        PlaylistManagerStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that a later SAVE or EXPAND request will work from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to a private file. On success it broadcasts PLAYLIST_SAVED with the file
     * name. On a null playlist, a null or empty name, or any IOException, it sets ERROR_SAVING and
     * sends an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null
            && filename != null
            && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);

            // Replacing the loader field means onDestroy and onStartCommand see this save's
            // loader; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.state = Playlist.PlaylistLoader.LoadState.RUNNING;

                DataOutputStream dataOut = null;
                try {
                    // MODE_PRIVATE replaces any existing file of that name in the app's private
                    // file storage rather than appending to it.
                    dataOut = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));

                    loader.write(dataOut);

                    loader.state = Playlist.PlaylistLoader.LoadState.DONE;
                } catch (IOException e) {
                    loader.state = Playlist.PlaylistLoader.LoadState.ERROR;

                    throw e;
                } finally {
                    // Flushing and closing happen even after a failed write, and closing even
                    // after a failed flush. An IOException from either reaches the outer catch,
                    // so the result is ERROR_SAVING even if write succeeded.
                    if (dataOut != null) {
                        try {
                            dataOut.flush();
                        } catch (IOException e) {
                            throw e;
                        } finally {
                            dataOut.close();
                        }
                    }
                }

                // This point is reached only when write, flush and close all finished without an
                // IOException.
                setStatus(PlaylistManagerStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Radio38335_PlaylistManager.EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);

                // Returning here is what keeps a successful save from falling through to the error
                // status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both for rejected input, where no file is touched, and for an IOException caught
        // above.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so by the time the next broadcast is sent, readStatus in
     * another component already sees the new value.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;

        SharedPreferences sharedPref = getSharedPreferences(PLAYLIST_PREF, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();

            if (editor != null) {
                editor.putString(Radio38335_PlaylistManager.STATUS_PREF, status.name());
                editor.commit();
            }
        }

    }

    /**
     * The broadcast carries the status field as it stands, so every caller runs setStatus with the
     * failure status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Radio38335_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(Radio38335_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(Radio38335_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, so a load or expand in progress both make this true.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistManagerStatus status = readStatus(wrapper);
        return (status == PlaylistManagerStatus.LOADING
                || status == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expand request can end by saving the result.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistManagerStatus status = readStatus(wrapper);
        return (status == PlaylistManagerStatus.SAVING
                || status == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * True while a load or expand is under way: its playlist will arrive by broadcast.
     */
    static boolean hasPlaylist(ContextWrapper wrapper) {
        return isLoading(wrapper);
    }

    /**
     * True for LOADING, SAVING or EXPANDING; any other status, UNKNOWN included, reads as idle.
     */
    static boolean isBusy(ContextWrapper wrapper) {
        return isLoading(wrapper) || isSaving(wrapper);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, so the file being written is not abandoned
        // partway; a pending or running load is.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null
                &&
                ((loader.state == Playlist.PlaylistLoader.LoadState.PENDING)
                    || (loader.state == Playlist.PlaylistLoader.LoadState.RUNNING))) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // A pending or running expander is cancelled whatever the status is.
        if (expander != null
            &&
            ((expander.state == Playlist.PlaylistExpander.ExpandState.PENDING)
                || (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link
     *               Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // Requests run one at a time in arrival order. Each branch sets an in-progress status
            // before starting, then a final status before it broadcasts.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);

                String filename = intent.getStringExtra(Radio38335_PlaylistManager.EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(Radio38335_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel that lands during the load wins over any result, so receivers get
                    // an error broadcast with CANCELLED_LOADING rather than a loaded playlist.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                        return;
                    }

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared field is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        Radio38335_PlaylistManager.currentPlaylist = playlist;

                        broadcastIntent.putExtra(Radio38335_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Radio38335_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {

                        Intent intentNotLoaded = new Intent();

                        intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status name tells receivers why nothing loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentNotLoaded.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(intentNotLoaded);
                    }
                }
                else {
                    // A null or empty file name is rejected without any file access.
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                String playlistId = null;

                // Expanding always starts from the shared current playlist; with none set, the
                // request fails with ERROR_EXPANDING and no playlist id.
                Playlist expandFrom = Radio38335_PlaylistManager.currentPlaylist;

                if (expandFrom != null) {
                    playlistId = expandFrom.playlistId;

                    // A missing id comes back as 0. Each of the four ids is passed to
                    // getStringArray, which throws Resources.NotFoundException for an id that
                    // names no string-array, and nothing here catches it.
                    int filesResId = intent.getIntExtra(Radio38335_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                        intent.getIntExtra(Radio38335_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Radio38335_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Radio38335_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(Radio38335_PlaylistManager.EXTRA_FILENAME);

                    // Saving needs both the flag and a non-empty file name; the flag defaults to
                    // false.
                    boolean savePlaylist = (!"".equals(filename))
                        && (intent.getBooleanExtra(Radio38335_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandTo = null;

                    // A cancel that arrived before this request started stops it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);

                        broadcastError(null, expandFrom.playlistId);

                        return;
                    } else if (expandFrom != null) {
                        Resources res = getResources();
                        if (res != null) {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypeNames = null;

                            expander =
                                new Playlist.PlaylistExpander(expandFrom.playlistId, expandFrom.ownerId);

                            if (expander != null) {
                                files =
                                    res.getStringArray(filesResId);

                                titles =
                                    res.getStringArray(titlesResId);

                                descriptions =
                                    res.getStringArray(descriptionsResId);

                                trackTypeNames =
                                    res.getStringArray(trackTypesResId);

                                // The source fields and flags are copied so the built playlist
                                // keeps them from the playlist it expands.
                                expander.sourceRef = expandFrom.sourceRef;
                                expander.sourceId = expandFrom.sourceId;
                                expander.sourceType = expandFrom.sourceType;
                                expander.flags = expandFrom.flags;
                                expandTo = expander
                                    .setResources(files, titles, descriptions, trackTypeNames).build();
                            }
                        }
                    }

                    // A cancel during build discards any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);

                        return;
                    }

                    if (expandTo != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);

                        // AudioService receives the playlist that was expanded, before
                        // currentPlaylist is replaced with the new one.
                        AudioService.onPlaylistExpanded(expandFrom);

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared field changes before the broadcast, so receivers read the
                        // expanded playlist.
                        Radio38335_PlaylistManager.currentPlaylist = expandTo;

                        broadcastIntent.putExtra(Radio38335_PlaylistManager.EXTRA_PLAYLIST_ID,
                            expandTo.playlistId);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Saving runs after the expanded broadcast, so the status then moves from
                        // EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandTo, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);

                // Saves whatever the shared current playlist holds; when it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(Radio38335_PlaylistManager.currentPlaylist,
                    intent.getStringExtra(Radio38335_PlaylistManager.EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread as each request arrives, so a cancel reaches a
        // load or expand already running on the worker thread instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf leads to onDestroy, which cancels a pending or running expander once more.
            stopSelf();
        }

        // The CANCEL intent is still queued by super; when it reaches onHandleIntent it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
