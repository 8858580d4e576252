/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * mostly by starting it with intents that name its play, pause, stop, previous and next actions.
 * The playlist is either built in onCreate from four parallel string-array resources or loaded and
 * expanded in the background by Radio38335_PlaylistManager, whose results come back as local
 * broadcasts that replace the shared playlist field. onStart binds the audio and cache services
 * and registers three local receivers, and onStop undoes each of these, so the service fields are
 * only live between the two. Shuffle and repeat choices persist in a named preferences file.
 */
package com.dorvarel.radioscatolicas;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is the click listener for the player buttons and both the item-click and
 * context-menu listener of its PlaylistAdapter, so every row tap and every row menu comes back to
 * onItemClick, onCreateItemContextMenu and onContextItemSelected here.
 */
public class Radio38335 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean logEnabled = true;
    /**
     * One helper is shared by every instance of the class, and isParentReachable is its only user
     * here.
     */
    private static AndromoActivity.MainActivityHelper mainActivityHelper = new AndromoActivity.MainActivityHelper();

    /**
     * Set in onCreate and never cleared; playTrack, onServiceConnected and the receivers call
     * getAdapter on it without a null check, so they depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Linear layout manager whose first fully visible row is stored on pause and scrolled back to
     * when the list is refreshed.
     */
    protected LinearLayoutManager layoutManager;

    // Toolbar
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the view is missing. It is saved in the
     * instance state so the title survives recreation, and the Stopped handling compares it with
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Looked up lazily by resetProgress and cleared in onStop; while it is null, progress updates
     * only change the time text.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText; the blink runnable toggles its visibility while playback
     * is paused.
     */
    private TextView currentTimeText;

    // Playlist
    private Playlist playlist;
    private MetadataLoader metadataLoader;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only while its receiver is registered: onStart creates and
     * registers it only if the field is null, and onStop unregisters and clears it, so repeated
     * onStart calls never register twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained first thing in onCreate because onStart and onStop register and unregister all
     * three receivers through it; these broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means the theme index has not been read yet; onCreate fills it once, and the share paths
     * pass it when asking for the app name.
     */
    int themeColorIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * A single Toast is reused by showToast so that quick successive messages replace the text of
     * the one shown instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * White with an alpha of 0xDF; applyThemeColor overwrites it with the toolbar text colour or a
     * contrast colour derived from the toolbar theme.
     */
    private int controlColor = 0xDFFFFFFF;
    /**
     * Derived from controlColor in applyThemeColor, blended with the toolbar primary colour when a
     * toolbar theme resource exists.
     */
    private int displayColor = 0xDFFFFFFF;

    /**
     * These four flags gate both the entries added in onCreateItemContextMenu and the matching
     * cases in onContextItemSelected; all start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept as an always-visible action or
     * removed.
     */
    private boolean shareMenuVisible = false;
    /**
     * Blink phase: each blink tick shows the time text when this is true, hides it when false,
     * then flips it.
     */
    private boolean subtitleVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none. Whichever of
     * refreshPlaylistView or onServiceConnected first has both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to auto-play the first track. It is handled and cleared at the same two places as
     * autoPlayTrack, but autoPlayTrack wins when both are set.
     */
    private boolean autoPlayPending;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio38335_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * A swatch colour of -1 means no colour was extracted, so the control strip keeps its
     * background. The controls are recoloured either way, and a text colour of -1 makes
     * applyThemeColor derive a contrast colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(swatchTitleTextColor);
    }

    /**
     * True for any non-null uri other than the last stream whose info lookup came back empty.
     * Preparing dialog 3 uses it to skip a second network lookup for that stream and show the item
     * with empty stream info instead.
     */
    private boolean isNewUrl(String uri) {
        return uri != null && !uri.equals(lastFailedUri);
    }

    /**
     * Applies the mode to the UI playlist and to the service's playlist, which after
     * onServiceConnected may be the same object, then persists it as PLAYLIST_MODE and toasts msg
     * when non-empty. The options menu passes null to change the mode silently.
     */
    private void setPlaylistMode(Playlist.PlayMode playlistMode, String msg) {
        // Change the state of the current playlist
        if (playlist != null) {
            playlist.playMode = playlistMode;
        }

        // Change the state of the current player, if any
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.playMode = playlistMode;
        }

        // Save the new state to preferences
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so a getPlaylistMode call right after this already
                // reads the new value.
                editor.commit();
            }
        }

        // Tell the user that we changed it
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Builds a fresh playlist description with an expander and publishes it through the manager's
     * static current-playlist slot, then starts the manager service with the EXPAND action and the
     * four track resource arrays. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast,
     * and PlaylistManagerReceiver stops the refresh indicator started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvarel.radioscatolicas.Radio38335.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio38335_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.source = "Radio38335/radio_playlist_281066_137436_38335";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        // The playlist is placed in the static slot before startService is called, so it is
        // already there when the intent is delivered.
        Radio38335_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dorvarel.radioscatolicas.PlaylistManager.extra.FILES_RES_ID", R.array.Radio38335_track_files);
        intent.putExtra("com.dorvarel.radioscatolicas.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio38335_track_titles);
        intent.putExtra("com.dorvarel.radioscatolicas.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio38335_track_descriptions);
        intent.putExtra("com.dorvarel.radioscatolicas.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio38335_track_types);
        intent.putExtra("com.dorvarel.radioscatolicas.PlaylistManager.extra.FILENAME", "Radio38335_playlist.json");
        // Asks the manager to write the expanded playlist to Radio38335_playlist.json once
        // expansion finishes.
        intent.putExtra("com.dorvarel.radioscatolicas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the refresh menu item does not exist yet, this only records startProgressWhenReady,
        // and onCreateOptionsMenu starts the indicator once the menu is built.
        updateRefreshIndicator();
    }

    /**
     * Asks the manager to load Radio38335_playlist.json, passing maxAgeMillis as the accepted age.
     * onCreate passes one day, or 0 when the track info dialog was open or pending, and onRestart
     * passes one day. The outcome returns as PLAYLIST_LOADED, whose handler adopts the playlist,
     * or PLAYLIST_NOT_LOADED, whose handler falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.dorvarel.radioscatolicas.Radio38335.PlaylistManager.action.LOAD", null, this,
                Radio38335_PlaylistManager.class);
        intent.putExtra("com.dorvarel.radioscatolicas.PlaylistManager.extra.FILENAME", "Radio38335_playlist.json");
        intent.putExtra("com.dorvarel.radioscatolicas.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Binds the current playlist to the list, scrolls back to the saved row, then serves a pending
     * auto-play request if both a playlist and a bound service exist. Called after the manual
     * build in onCreate and after each loaded or expanded playlist.
     */
    private void refreshPlaylistView() {
        // Don't do anything at all if the layout is not ready.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context and as both listeners;
        // later calls only swap its playlist, so the adapter and its listeners are kept across
        // loads.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            // If we already have an adapter on the list, just update the data
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get shared preferences for the current activity
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        // Restore the position of track list
        if (preferences != null) {
            // listIndex is written by savePlaylistState on pause and on refresh; it defaults to
            // row 0.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start auto-play, if requested
        if (playlist != null && audioService != null) {
            // Because && binds tighter than ||, a track is started only when the service is
            // stopped, or paused on a different playlist. Example: the service is paused on this
            // same playlist, so isStopped is false and isPaused && !isSamePlaylist is false,
            // nothing plays, yet autoPlayTrack is still reset to -1 so the request is dropped.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing to clear, so the reset below is
                // skipped.
                return;
            }
            // Reached after either auto-play branch; when the playlist or service is still
            // missing, neither request is touched, which leaves it for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * A named file rather than the activity's own getPreferences file; it holds only PLAYLIST_MODE
     * and REPEAT_MODE here, while the list position lives in the activity's own preferences.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.dorvarel.radioscatolicas.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: the stored PLAYLIST_MODE, then the UI playlist's mode, then the
     * service's mode, then SEQUENTIAL. A stored name that is not a PlayMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.PlayMode getPlaylistMode() {
        String storedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlayMode playlistMode = storedMode != null ? Playlist.PlayMode.valueOf(storedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row, and when a playlist exists also its player state name
     * and current index. Called from onPause and before a manual refresh, and requires
     * playlist.playerState to be set whenever a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
            // list, and is stored as row 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True while the track info dialog (id 2) should be up; its OK button and cancel clear it, and
     * it is saved and restored across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The view inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved while it is shown and reapplied after its
     * description is laid out; showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last stream whose info lookup returned nothing; volatile so a write from the
     * lookup callback is seen by the next isNewUrl check. Saved in the instance state.
     */
    volatile String lastFailedUri;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable,
     * and its presence on restore counts as the info dialog being shown.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup; cancelled when progress dialog 3 is cancelled and in onDestroy, and
     * cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The six trackInfo strings are filled by setTrackInfo, saved and restored with the instance
     * state, and read by onPrepareDialog for dialog 2. setTrackInfo sets artist, album and year to
     * empty strings, which hides those rows.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Whether the playlist comes from the background manager rather than the resource arrays; it
     * decides the load path in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Clears the lookup state at once, then on the main thread removes progress dialog 3, stores
     * the info, resets the scroll position and shows dialog 2. Posting lets the lookup callbacks
     * and the asset failure path call it the same way.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                setTrackInfo(item, streamInfo);
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(2);
            }
        });
    }

    /**
     * With real stream info, the title becomes the item title, two line separators and the song
     * title, and the shoutcast text lists on separate lines: online or offline status, current and
     * unique listeners, peak listeners, maximum listeners and bitrate. Without stream info only
     * the title is set and the shoutcast text is empty, which hides that row. The description
     * always comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastInfo;
        // Comparison with StreamInfo.empty() is by reference, so only that shared instance counts
        // as no info.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            int id;
            // Any non-zero status is reported as online; only 0 reads as offline.
            if (streamInfo.status != 0) {
                id = R.string.metadata_status_online;
            } else {
                id = R.string.metadata_status_offline;
            }
            shoutcastInfo = getString(id);
            shoutcastInfo += newline;
            shoutcastInfo += getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                    streamInfo.uniqueListeners);
            shoutcastInfo += newline;
            shoutcastInfo += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
            shoutcastInfo += newline;
            shoutcastInfo += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
            shoutcastInfo += newline;
            shoutcastInfo += getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent is reachable is decided entirely by the shared helper, with the
        // "material" argument.
        return mainActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from the activity_000_classes array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first; it is expected to call setContentView, so the views looked
        // up below exist by the time this method continues.
        super.onCreate(savedInstanceState);

        // Taken before anything else because onStart registers all receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio38335_activity_title);

        // The controls layout replaces the stub. An inflated id of NO_ID lets the inflated root
        // keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is only present on first inflation; once inflated, the controls root replaces
        // it under the same id and findViewById returns that root instead.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            // If no view comes back, the stub is hidden so no empty space is reserved for
            // controls.
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // 'Play Now'
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // 'Pause'
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        //  'Stop'
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // Any later code that reads layoutManager relies on this assignment; savePlaylistState
        // skips its work when it is null.
        recyclerView.setLayoutManager(layoutManager);

        // The theme index is read at most once per instance, since the field starts at -1 and is
        // never reset.
        if (themeColorIndex == -1) {
            themeColorIndex = ColorHelper.getThemeColorIndex(this);
        }

        boolean wasShowingTrackInfo;

        // If we're recreating the activity (after a rotation change, for example)
        // then we'll restore the saved state.
        if (savedInstanceState != null) {
            // Every key read here must match the one written in onSaveInstanceState exactly, or
            // the value comes back as null, false or 0.
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastFailedUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was under way, so it is treated as showing info;
            // this makes the playlist load below pass an age of 0.
            if (pendingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // startProgressWhenReady and needRefreshAction are restored so onCreateOptionsMenu
            // keeps the refresh item and restarts its indicator if needed.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 is used when the extra is missing, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // Construct a playlist manually if needed
        if (!Radio38335_PlaylistManager.hasPlaylist(this)) {
            // Check if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this);
            // An expandable playlist is loaded in the background, if no older than a day; 0 is
            // passed when the track info dialog was open or pending before recreation.
            if (playlistExpandable) {
                // An expandable playlist keeps the refresh item in the options menu.
                needRefreshAction = true;
                // Example: a fresh start passes DateUtils.DAY_IN_MILLIS; a recreation with the
                // info dialog open or pending passes 0L.
                startPlaylistLoad(!showingTrackInfo && !wasShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // If it isn't, construct it manually.
                Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(this);
                // Same source name as expandPlaylist, so the two paths describe the same playlist.
                base.source = "Radio38335/radio_playlist_281066_137436_38335";
                base.state = Playlist.PlaylistExpander.ExpandState.RUNNING;
                Resources resources = getResources();

                String[] trackFilesArray = resources.getStringArray(R.array.Radio38335_track_files);
                String[] trackTitlesArray = resources.getStringArray(R.array.Radio38335_track_titles);
                String[] trackDescriptionsArray = resources.getStringArray(R.array.Radio38335_track_descriptions);
                String[] trackTypesArray = resources.getStringArray(R.array.Radio38335_track_types);

                // Construct an array of AudioItems from arrays of strings.
                base.items = null;
                base.state = Playlist.PlaylistExpander.ExpandState.RUNNING;

                // The labelled block lets a cancelled build jump past the timestamp and DONE
                // state. If any array is null or the lengths differ, items stays null but the
                // playlist is still stamped and marked DONE, giving a playlist with no items.
                buildItems:
                {
                    if (trackFilesArray != null && trackTitlesArray != null && trackDescriptionsArray != null &&
                            trackTypesArray != null && trackFilesArray.length == trackTitlesArray.length &&
                            trackFilesArray.length == trackDescriptionsArray.length
                            && trackFilesArray.length == trackTypesArray.length) {
                        base.items = new ArrayList<>(trackFilesArray.length);
                        // Example: three entries in each array give three AudioItems, index i
                        // taking file, title, description and type from position i of the four
                        // arrays.
                        for (int i = 0, len = trackFilesArray.length; i < len; i++) {
                            // A cancelled build leaves the state as it is
                            if (base.state == Playlist.PlaylistExpander.ExpandState.CANCELLED) {
                                break buildItems;
                            }
                            String href = trackFilesArray[i];
                            // The type string must name an AudioItem.Type constant; valueOf throws
                            // IllegalArgumentException otherwise.
                            AudioItem.Type type = AudioItem.Type.valueOf(trackTypesArray[i]);

                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = href;
                            itemBuilder.title = trackTitlesArray[i];
                            itemBuilder.description = trackDescriptionsArray[i];
                            itemBuilder.type = type;
                            AudioItem item = itemBuilder.build();
                            base.items.add(item);
                        }
                    }
                    // Stamped with the wall-clock time the build finished.
                    base.timestamp = System.currentTimeMillis();
                    base.state = Playlist.PlaylistExpander.ExpandState.DONE;
                }

                base.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The stored PLAYLIST_MODE wins here; with no stored mode and no playlist or
                // service yet, it falls back to SEQUENTIAL.
                base.playMode = getPlaylistMode();
                base.repeatMode = Playlist.RepeatMode.OFF;
                base.id = getClass().getName();

                playlist = base.build();

                // Refresh the view with the new tracks
                refreshPlaylistView();
            }
        } else {
            // The manager already holds a playlist, so the playlist field is not set in this
            // branch.
            if (savedInstanceState == null) {
                // Check if the playlist is expandable if we have no savedInstance.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            // An expansion already running in the manager shows the refresh indicator, or defers
            // it until the menu exists.
            if (Radio38335_PlaylistManager.isExpanding(this)) {
                updateRefreshIndicator();
            }
        }

        // Allow user to change volume using hardware buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads load into contentAdLayout once here and again from onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        // The current display rotation is recorded once, when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor derive the control colour from the toolbar theme until a swatch
        // arrives.
        applyThemeColor(-1);
    }

    /**
     * Set when the service connects and cleared only in onDestroy; onServiceDisconnected leaves it
     * in place.
     */
    AudioService audioService;
    /**
     * serviceBound turns true once connected; serviceBindRequested turns true when bindService is
     * called. Together they stop onStart and playTrack from binding twice, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * On connect, the UI playlist and the service's playlist are reconciled and any pending
     * auto-play request is served.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // get() may return null, so every later step checks audioService before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the title, time and buttons at once if the service is already on this
            // playlist.
            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // If the service holds a non-empty playlist that matches, the activity adopts the
            // service's copy so both share one object and track changes show in the list. If the
            // service holds none or an empty one, it is given the UI playlist. A different
            // non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // If the audio service has a playlist, and it has tracks...
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // ...and it matches the UI playlist, use the service's copy.
                    if (playlist.isSame(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // Player type 3 is set on the service wherever this activity hands it a
                        // playlist, and sent as PLAYER_TYPE in the start intents.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        // Clear and update all items in the list.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // Use UI playlist with the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // Unlike refreshPlaylistView, this plays the requested track without checking
                // whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    // Play the selected track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to ringtone, notification sound and alarm.
        // pendingRingtoneType holds the list position passed from the context menu, which
        // setRingtone reads as the track index.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
        // Both pending fields are cleared after any result, including codes passed on to the base
        // class.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * The request code and track position go into fields because the explanation dialog and the
     * permission result arrive later in separate callbacks. With storage permission missing,
     * either an explanation dialog or the system request follows; with it granted, the sound is
     * set immediately.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int ringtoneType) {

        permissionRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String msg = getString(R.string.file_save_permission_request);
                // One listener serves both dialog buttons; which tells them apart, and any button
                // other than OK drops the pending request.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // After the user sees the explanation, request the permission.
                                ActivityCompat.requestPermissions(Radio38335.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(msg, onClickListener, onCancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            // When the permission is already held, the request code alone picks the sound type.
            // Other codes do nothing but still clear the pending fields.
            switch (requestCode) {
                case 1:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION from a row being removed are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Each run flips currentTimeText between visible and invisible, starting from hidden because
     * subtitleVisible begins false. startBlinking posts the first run after the controller's
     * delay, and stopBlinking removes it and leaves the text visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (subtitleVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                subtitleVisible = !subtitleVisible;
            }
        }
    });

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shows a confirmation and, on OK, opens the system write-settings screen for this package
     * with request code 50; onActivityResult then resumes the stored request if the permission was
     * granted. Cancel or dismissal clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dorvarel.radioscatolicas"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(msg, onClickListener, onCancelListener);
    }

    /**
     * Shows the service's position every second and posts itself again only while the service is
     * playing, so the loop stops on pause or stop. A position of -1 means none is known; the time
     * then shows 0:00, and ProgressBar clamps the negative progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeText.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and for the ringtone type that the device has voice
     * telephony; each failure shows its own toast. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    // Live streams can't be saved as a sound, so the message names the requested
                    // sound type instead.
                    if (item.type.isStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {

                        if (!hasVoiceTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dorvarel.radioscatolicas.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dorvarel.radioscatolicas.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.dorvarel.radioscatolicas.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty or null messages are ignored. The single toast is created with empty text on first use
     * and then has its text replaced each time.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The menu group id encodes the action and the item id carries the list position, which
     * onContextItemSelected reads back. The info entry is added only when the row has an item; the
     * ringtone entry also needs voice telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasVoiceTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position placed there by onCreateItemContextMenu; -1 means the
        // item did not come from a row menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        // Groups match onCreateItemContextMenu: 1 to 4 for ringtone, notification, alarm and
        // share, 6 for info, and 11 to 19 for download, playback and cache actions. Every case
        // that ends in break still returns true below.
        switch (item.getGroupId()) {
            case 1:
                // Without write-settings access the settings screen is requested first, and the
                // sound is set from onActivityResult once access is granted.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, position);
                        return true;
                    }
                    requestWriteSettingsPermission(1, position);
                    return true;
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, position);
                        return true;
                    }
                    requestWriteSettingsPermission(2, position);
                    return true;
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, position);
                        return true;
                    }
                    requestWriteSettingsPermission(3, position);
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            String text = buildNowPlayingText(currentItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorHelper.getAppName(this, themeColorIndex));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                        return true;
                    }
                }
                break;
            // Progress dialog 3 is shown here; its onPrepareDialog starts the lookup for the
            // stored item.
            case 6: // Show track info
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and then play: a PLAY intent for AudioService, carrying the track, player
            // type, playlist id and manager prefix, is wrapped in a PendingIntent that the cache
            // fires once the file is ready. A fresh IdGenerator request code keeps this
            // PendingIntent from replacing an earlier one, since PendingIntent matching ignores
            // extras.
            case 11: { // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        int alarmRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dorvarel.radioscatolicas.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.dorvarel.radioscatolicas.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dorvarel.radioscatolicas.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dorvarel.radioscatolicas.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dorvarel.radioscatolicas.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio38335_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dorvarel.radioscatolicas.extra.TITLE", title);
                        }

                        // A second PendingIntent lets the service ask the manager to reload the
                        // saved playlist file.
                        Intent loadIntent = Radio38335_PlaylistManager.createLoadIntent(this, "Radio38335_playlist.json");
                        playIntent.putExtra("com.dorvarel.radioscatolicas.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, alarmRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with the same uri and autoplay PendingIntent starts
                            // it.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.dorvarel.radioscatolicas.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvarel.radioscatolicas.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dorvarel.radioscatolicas.extra.AUTOPLAY", true);
                                intent.putExtra("com.dorvarel.radioscatolicas.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
            break;
            // Plain download with no autoplay, again either through the bound cache service or a
            // DOWNLOAD start intent.
            case 12: // File download
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.dorvarel.radioscatolicas.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dorvarel.radioscatolicas.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.dorvarel.radioscatolicas.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling is sent to FileDownloader only for a uri that the cache reports as QUEUED
            // or DOWNLOADING, and it names the cache file in use.
            case 13: // Cancel download
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        AudioCacheService cacheService = this.audioCacheService;
                        String uri = audioItem.uri;

                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = cacheService.cache.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent intent = new Intent("com.dorvarel.radioscatolicas.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.dorvarel.radioscatolicas.extra.FROM_URI", uri);
                                intent.putExtra("com.dorvarel.radioscatolicas.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.dorvarel.radioscatolicas.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(intent);
                                return true;
                            }
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: // Play the selected track
                playTrack(position);
                return true;
            // Pause and stop (16 and 17) act only when the row is the current track of the
            // playlist the service is playing; otherwise they fall through to the shared return
            // true.
            case 16: {
                // Only pause the current track if it is from the current playlist
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
            case 17: {
                // Only stop the current track if it is from the current playlist
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
            // Clears the cached copy of a row: for the current track the service first releases
            // it; for any other row purging needs the bound cache service. The list is redrawn
            // only when something was done.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean success = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.releaseCurrentTrack();
                        if (audioCacheService != null) {
                            audioCacheService.purge(playlist.getItemKey(position), 0);
                        }
                        success = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.purge(playlist.getItemKey(position), 0);
                        success = true;
                    }

                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;
            // Deletes the downloaded file of a row through the bound cache service or, when it is
            // not bound, a DELETE start intent.
            case 19: // Delete file
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.dorvarel.radioscatolicas.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dorvarel.radioscatolicas.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Cases that broke out of the switch land here and consume the click even when they did
        // nothing.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dorvarel.radioscatolicas.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dorvarel.radioscatolicas.extra.PLAYER_TYPE", 3);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else {
            // Previous and next go to the service only when it is on this playlist; otherwise only
            // the selection in the UI playlist moves and the list is redrawn, without starting
            // playback.
            if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    // isPlayingThisPlaylist is true only with a non-null audioService, so the
                    // service is usable here.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on and switches to SEQUENTIAL.
                Playlist.PlayMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.PlayMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, toasting the
                // new mode each time.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds share text from an item: the title, then album, year and genre in parentheses joined
     * by commas, skipping empty ones, then the uri if the item allows it. Example: title Morning,
     * album Live, no year, genre Talk gives "Morning (Live, Talk)". With no title the uri alone is
     * used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String nowPlayingTitle = audioItem.title;
            if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
                String trackInfo = "";

                String album = audioItem.album;
                String year = audioItem.year;
                String genre = audioItem.genre;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                if (hasAlbum || hasYear || hasGenre) {
                    trackInfo += " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                            if (hasGenre) {
                                trackInfo += ", " + genre;
                            }
                        } else {
                            if (hasGenre) {
                                trackInfo += ", " + genre;
                            }
                        }
                    } else {
                        if (hasYear) {
                            trackInfo += year;
                            if (hasGenre) {
                                trackInfo += ", " + genre;
                            }
                        } else {
                            if (hasGenre) {
                                trackInfo += genre;
                            }
                        }
                    }
                    trackInfo += ")";
                }

                nowPlayingText = nowPlayingTitle + trackInfo;

                if (audioItem.shareIncludesUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String href = audioItem.uri;
                if (href != null && href.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // The result is always passed through the listening_to string, so a null item gives that
        // string formatted with an empty text.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * The repeat mode goes to the service, the UI playlist and the REPEAT_MODE preference, which
     * getRepeatMode and the playlist receivers read back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        // Save the new repeat mode to preferences
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        // Tell the user that we changed it
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing this activity's playlist; in every other case Play is
        // shown, and exactly one of the two is visible when both buttons exist.
        boolean showPlay = !playing || !isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * With -1, the control colour becomes the contrast colour of the toolbar theme's primary
     * colour; if no toolbar theme resource is found, controlColor keeps its previous value. The
     * colour tints play, pause and stop and colours the title and time text.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int themeRes = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeAttributes.getContrastColor(ThemeAttributes.getPrimaryColor(this, themeRes));
                controlColor = textColor;
            }
        } else {
            controlColor = textColor;
        }

        displayColor = controlColor;

        int themeRes = ThemeAttributes.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            // The blended colour is computed here; the views tinted below use controlColor.
            displayColor = ThemeAttributes.blendColors(ThemeAttributes.getPrimaryColor(this, themeRes), controlColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(controlColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(controlColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The time view is looked up lazily, and the text is dropped silently when the layout has no
     * such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * The title view is looked up again whenever the field is null; onStop and playTrack clear it,
     * which also makes updateNowPlayingUi reload the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    private TextView trackTitleText;

    /**
     * Counts as playing this playlist whenever the service holds a matching playlist, whether it
     * is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * OFF when nothing is stored; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(
                getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Moves the UI selection, then starts the service only if the adapter's playlist has an item
     * at that position and a service is bound. The title field is cleared so the next UI update
     * reloads the title; if the service is not connected yet, the play intent is also used to
     * bind.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter's playlist, so nothing plays until
        // refreshPlaylistView has set an adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null)
                : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvarel.radioscatolicas.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleText = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Makes the service use the given playlist, keeping the current track selected in it
     * when the service was playing from a different copy of the playlist.
     */
    private void syncPlaylistState(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service holds no playlist,
        // the new one is simply handed to it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                Playlist uiPlaylist = this.playlist;
                boolean same = true;
                // The UI playlist counts as the same as the service's when it is the same object
                // or every listed field is equal; a null UI playlist fails the instanceof test and
                // counts as different.
                if (uiPlaylist != servicePlaylist) {
                    if (uiPlaylist instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.title, uiPlaylist.title)
                                || !ObjectUtils.equal(servicePlaylist.id, uiPlaylist.id)
                                || !ObjectUtils.equal(servicePlaylist.description, uiPlaylist.description)
                                || !ObjectUtils.equal(servicePlaylist.folder, uiPlaylist.folder)
                                || !ObjectUtils.equal(servicePlaylist.playMode, uiPlaylist.playMode)
                                || !ObjectUtils.equal(servicePlaylist.expandMode, uiPlaylist.expandMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, uiPlaylist.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.version, uiPlaylist.version)
                                || !ObjectUtils.equal(servicePlaylist.items, uiPlaylist.items)
                                || !ObjectUtils.equal(servicePlaylist.source, uiPlaylist.source)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // When they differ, the new playlist is adopted only if the service's playlist
                // matches it by isSame; otherwise the method returns without touching the service.
                if (!same) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item equals the service's current item.
                    // Otherwise the new playlist is searched for an equal item, then for a uri
                    // matching case-insensitively. Example: no equal item, but row 5 has the same
                    // uri, so index becomes 5; with no match at all index is -1 and the selection
                    // is left alone.
                    int index = servicePlaylist.getCurrentIndex();
                    findIndex:
                    {
                        if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                findItem:
                                {
                                    if (newPlaylist.items != null && currentItem != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (currentItem.equals(newPlaylist.items.get(index))) {
                                                break findItem;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    // Fall back to matching the track by its uri
                                    String uri = currentItem.uri;
                                    if (newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();
                                        for (int i = 0; i < size; i++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                                index = i;
                                                break findIndex;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's current player state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a bound cache service or with an empty name; otherwise checks on disk for the
     * path the cache service gives for the file name.
     */
    private boolean fileExistsInCache(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    @Override
    protected void onStart() {
        // Binds the audio service once, unless already bound or requested, then the cache service,
        // registers the three receivers, and updates the now-playing controls.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dorvarel.radioscatolicas.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dorvarel.radioscatolicas.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns whether binding was started, so a failed bind leaves the flag
            // false and the next onStart tries again.
            cacheServiceBound = bindService(new Intent("com.dorvarel.radioscatolicas.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvarel.radioscatolicas.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvarel.radioscatolicas.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvarel.radioscatolicas.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvarel.radioscatolicas.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvarel.radioscatolicas.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvarel.radioscatolicas.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvarel.radioscatolicas.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dorvarel.radioscatolicas.Radio38335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvarel.radioscatolicas.Radio38335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvarel.radioscatolicas.Radio38335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvarel.radioscatolicas.Radio38335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvarel.radioscatolicas.Radio38335.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Acts only while the service is on this playlist. An active service gets its title if the
     * title view is not cached, its position as the time, and the progress loop if playing; an
     * inactive one shows 0:00. The buttons are updated in either case.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int duration = audioService.getCurrentPosition();
                if (duration != -1) {
                    setCurrentTimeText(TimeFormatter.format(duration));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeText != null) {
                    currentTimeText.postDelayed(progressUpdater, 1000L);
                }

            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it comes from the manager and the manager isn't busy.
        if (playlistExpandable && !Radio38335_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        // The cache sync reads the activity's services, so it is cancelled before they are
        // unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected, since bindService
        // was called in that case too.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached view references are dropped; they are looked up again lazily after restart.
        trackTitleText = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled so its callback no longer shows a dialog for this
        // instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Publishes the playlist through the manager's static slot before starting the SAVE intent, so
     * the manager writes the current in-memory list; success comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvarel.radioscatolicas.Radio38335.PlaylistManager.action.SAVE", null, this,
                Radio38335_PlaylistManager.class);
        intent.putExtra("com.dorvarel.radioscatolicas.PlaylistManager.extra.FILENAME", "Radio38335_playlist.json");
        Radio38335_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a lookup is under way, so its presence on restore
        // is meaningful.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog is shown;
        // otherwise the stored field is written as it stands.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and player state so refreshPlaylistView can scroll back after
        // recreation.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Both buttons share the click listener; the cancel listener handles back or an outside tap,
     * which reach neither button.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener);

        // Negative 'cancel' button
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resource;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resource = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resource = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resource = R.string.alarm_sound;
        }
        return getString(resource);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels a running lookup and removes the
                        // dialog so it is created fresh next time; with no task, nothing else is
                        // done.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For id 2 each of artist, album, year, shoutcast and description shows its heading, line
        // and text when the value is non-empty and hides all three otherwise. A missing title
        // shows the track_has_no_title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the track info
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // For id 3 the lookup is chosen by item kind: streams not marked as failed get a
            // StreamInfoTask, streams marked as failed show empty info at once, assets get an
            // AssetMetadataTask and any other item a RemoteMetadataTask. Each path finishes
            // through showTrackInfo, which swaps the progress dialog for the info dialog.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onComplete(StreamInfo result) {
                                // Remember a stream whose status page gave no info, so it isn't asked again
                                if (result == null || result == StreamInfo.empty()) {
                                    lastFailedUri = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    @Override
                    public void onComplete(StreamInfo result) {
                        showTrackInfo(item, result);
                    }
                };
                // Assets are opened as file descriptors on the main thread before the task runs;
                // an open failure shows the item with empty info.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or empty
                        // folder leaves a.mp3 as is. This reads playlist.folder, so a playlist
                        // must exist.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask task = new RemoteMetadataTask(callback);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            // With no pending item the progress dialog is removed in a posted runnable, after this
            // prepare call has returned, rather than during it.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu, keeping share only when shareMenuVisible is set and refresh
        // only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();

        // Inflate the options menu from XML
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Make the 'share' action appear as an icon in the action bar, if we can.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Can't restore refreshMenuItem from Bundle
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads load again into the same layout when a delayed load is signalled.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Handle all menu item selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled tells whether this method consumed the item; unhandled items go to the base
        // class.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh stores the list position first, then rebuilds the playlist through
                // expandPlaylist.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // With an active service, the text is the now-playing title wrapped in listening_to,
            // unless it is the no_track string, followed by the item's uri if sharing allows it.
            // Example: title T and a shareable uri U give the formatted T, a space and U. Without
            // an active service the current playlist item is used, and an empty result falls back
            // to the app name.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shareIncludesUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ColorHelper.getAppName(this, themeColorIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;
            // The shuffle items change the mode silently and leave handled false, so the base
            // class also sees them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Both are -1 when no sound request is pending. pendingRingtoneType carries the track position
     * chosen in the context menu, and permissionRequestCode the menu group 1, 2 or 3.
     */
    private int pendingRingtoneType = -1;
    private int permissionRequestCode = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. With access granted the stored
        // request continues to the storage permission step; without it the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    checkPermissionAndSetRingtone(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * needRefreshAction decides whether the refresh item stays in the menu; startProgressWhenReady
     * records a refresh requested before that item existed. Both are saved in the instance state.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * The refresh item from the latest menu build; it can't be restored from a Bundle, so
     * onCreateOptionsMenu finds it again.
     */
    private MenuItem refreshMenuItem;

    /**
     * Expanding the item's action view starts the refresh indicator; with no item yet, the request
     * is remembered for onCreateOptionsMenu.
     */
    private void updateRefreshIndicator() {
        boolean set = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            set = true;
        }

        startProgressWhenReady = !set;
    }

    /**
     * Collapses the indicator if the item exists and drops any deferred request, so a later menu
     * build does not restart it.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    protected void onRestart() {
        // On restart, an expandable playlist is refreshed from the manager's stored status:
        // EXPANDED expands again, and SAVED reloads the file if it is less than a day old.
        super.onRestart();

        // Reload playlist, if expandable
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistManagerStatus status = Radio38335_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Background pass that reconciles cache records for every playlist row with the files on disk
     * and with the player state. It reads the activity's playlist and services from the worker
     * thread, returns whether any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio38335 activity;

        @Override
        protected final Object doInBackground(Object... args) {
            boolean cacheChanged = false;

            // With no playlist or no bound cache service nothing is checked and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only mount counts as available, since only the existence of files is
                // checked.
                boolean sdCardAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean networkAvailable = NetworkUtils.isConnected();

                if (activity.audioService != null) {
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item, and currentItemMatchesPlaylist being false makes the PLAYING
                    // and STREAMING rows reset below and skips the status write for the current
                    // row.
                    boolean currentItemMatchesPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (currentItemMatchesPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }

                        String playlistItemKey = playlistItem.uri;
                        boolean playlistItemIsCurrentItem;
                        if (currentItem != null && playlistItem.uri != null && currentItem.uri != null) {
                            // Uris are normalized and compared case-insensitively to decide which
                            // row is the current track.
                            playlistItemIsCurrentItem = AudioItem.normalizeUri(playlistItem.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        } else {
                            playlistItemIsCurrentItem = false;
                        }

                        if (activity.audioCacheService.contains(playlistItemKey)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(playlistItemKey);
                            // A downloaded record whose file is gone, or whose storage is
                            // unavailable, is marked unavailable. A record with DOWNLOADED status
                            // but no downloaded flag is marked available when the file exists, and
                            // otherwise reset to NONE.
                            if (cacheItem.downloaded) {
                                if (!(sdCardAvailable && activity.fileExistsInCache(cacheItem.fileName))) {
                                    activity.audioCacheService.setAvailable(playlistItemKey, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (sdCardAvailable && activity.fileExistsInCache(cacheItem.fileName)) {
                                    activity.audioCacheService.setAvailable(playlistItemKey, true);
                                } else {
                                    activity.audioCacheService.setStatus(playlistItemKey, CacheItem.Status.NONE);
                                }
                                cacheChanged = true;
                            }

                            CacheItem.Status status = cacheItem.status;
                            // Queued downloads are started when the network is up and the row is a
                            // downloadable non-stream. A PLAYING or STREAMING record on any row
                            // that isn't the current track becomes STOPPED.
                            if (networkAvailable && status == CacheItem.Status.QUEUED) {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isStream()) {
                                    activity.audioCacheService.startDownload(playlistItem.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!currentItemMatchesPlaylist || !playlistItemIsCurrentItem)) {
                                activity.audioCacheService.setStatus(playlistItemKey, CacheItem.Status.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // The current row gets STREAMING, PLAYING or PAUSED from the service; in
                        // any other service state the row is skipped with no write.
                        if (currentItemMatchesPlaylist && playlistItemIsCurrentItem) {
                            CacheItem.Status status;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItem.Status.STREAMING;
                                } else {
                                    status = CacheItem.Status.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                status = CacheItem.Status.PAUSED;
                            }
                            activity.audioCacheService.setStatus(playlistItemKey, status);
                            cacheChanged = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playback statuses
                    // are left as stored.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }

                        String playlistItemKey = playlistItem.uri;
                        if (activity.audioCacheService.contains(playlistItemKey)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(playlistItemKey);
                            if (cacheItem.downloaded) {
                                if (sdCardAvailable && activity.fileExistsInCache(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setAvailable(playlistItemKey, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (sdCardAvailable && activity.fileExistsInCache(cacheItem.fileName)) {
                                    activity.audioCacheService.setAvailable(playlistItemKey, true);
                                } else {
                                    activity.audioCacheService.setStatus(playlistItemKey, CacheItem.Status.NONE);
                                }
                            }
                            cacheChanged = true;
                        }
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task or an unchanged
            // cache leaves the list as it is.
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                // Make list show updated state
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvarel.radioscatolicas.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dorvarel.radioscatolicas.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having voice telephony; only PHONE_TYPE_NONE, as on
     * devices without a phone radio, returns false.
     */
    private boolean hasVoiceTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23 writing system settings needs a separate user grant; earlier versions always
     * report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Name of the shared cache file selected in the cache service on every connection.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Created and started on each cache service connection, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * On connect, the cache service is switched to CACHE_FILENAME, the per-activity cache file is
     * merged into it when needed, and a cache sync pass starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            AudioCacheService cacheService = Radio38335.this.audioCacheService;
            boolean notFound = false;

            // If the service already holds cache data under another file name, that data is
            // registered under its current name, deleteCacheFile runs for that name, and the data is then
            // loaded again from CACHE_FILENAME. With no file name set, it is loaded with the
            // second flag true. With nothing in memory, it is simply loaded from CACHE_FILENAME.
            if (CACHE_FILENAME.length() > 0) {
                // The data is already loaded - just set the filename
                if (cacheService.cache != null) {
                    if (!CACHE_FILENAME.equals(cacheService.currentFilename)) {
                        // If filename wasn't set previously, set it now.
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.selectCache(CACHE_FILENAME, true);
                        } else {
                            // The data kept under the old name is registered again under that name
                            // before its file is deleted and CACHE_FILENAME is selected.
                            AudioCacheService.putCache(cacheService.currentFilename, cacheService.cache);
                            cacheService.deleteCacheFile(cacheService.currentFilename);
                            cacheService.selectCache(CACHE_FILENAME, false);
                        }
                    }
                } else {
                    cacheService.selectCache(CACHE_FILENAME, false);
                }
            }

            // Merge the cache file of this activity into the shared one
            // AudioCacheLoader merges the per-activity cache file into the shared one, with
            // MERGE_AND_DELETE set. This is skipped when the "notfound_" preference for that name
            // is true, or when the service already uses that file as its cache.
            String oldCacheFilename = "Radio38335_cache.dat";
            if (oldCacheFilename.length() > 0) {
                SharedPreferences preferences = cacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + oldCacheFilename, false);
                }
                // The merge is skipped when the preference marks the old file as not found, or
                // when the service already uses that file as its cache.
                if (!notFound && !oldCacheFilename.equals(cacheService.currentFilename)) {
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.dorvarel.radioscatolicas.extra.FILENAME", oldCacheFilename);
                    intent.putExtra("com.dorvarel.radioscatolicas.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }

            // Each connection starts a sync after the cache has been selected, so its checks run
            // against the file named CACHE_FILENAME.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio38335.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and metadataLoader are cleared; audioCacheService keeps its last
            // value.
            cacheServiceBound = false;
            metadataLoader = null;
        }
    };

    /**
     * The running flag keeps repeated pause events from posting the blink runnable more than once.
     */
    private void startBlinking() {
        if (blinkController != null) {
            BlinkController controller = blinkController;
            if (!controller.running) {
                controller.handler.postDelayed(controller.blinkRunnable, controller.delayMillis);
                controller.running = true;
            }
        }
    }

    /**
     * Removes any pending blink and leaves the time visible; does nothing while currentTimeText is
     * unset.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeText != null) {
            BlinkController controller = blinkController;
            controller.handler.removeCallbacks(controller.blinkRunnable);
            controller.running = false;
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up lazily; the time text is reset to 0:00 even when the layout has no
     * seek bar.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Every broadcast is ignored unless the service is on this activity's playlist, so another
     * playlist's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dorvarel.radioscatolicas.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.STATE");

                // The STATE extra must name an AudioService.State constant; valueOf throws for
                // null or unknown names.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it holds real text, so a no_track title
                        // stays as it is.
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // The list is redrawn after each state change so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvarel.radioscatolicas.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dorvarel.radioscatolicas.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.dorvarel.radioscatolicas.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dorvarel.radioscatolicas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A real text arriving while the service
                // is stopped is blanked when the title already holds real text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.dorvarel.radioscatolicas.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dorvarel.radioscatolicas.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dorvarel.radioscatolicas.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both replace the playlist field, apply
     * the stored repeat and play modes, sync the service and redraw the list; NOT_LOADED falls
     * back to expansion, and only the ERROR_EXPANDING status stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvarel.radioscatolicas.Radio38335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSamePlaylist = false;
                // Computed before the playlist field is replaced, so it compares the service with
                // the previous playlist; a service without a playlist also counts as the same, and
                // a missing service gives false.
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(playlist))) {
                    isSamePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio38335_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playlistMode;
                    syncPlaylistState(playlist);

                    // Refresh the view with the new tracks
                    refreshPlaylistView();
                    // A loaded playlist is saved again right after adoption, through the manager's
                    // static slot and a SAVE intent.
                    savePlaylist();

                    // Switch music service to the loaded playlist, if it was playing
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update Play button etc.
                    updateNowPlayingUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dorvarel.radioscatolicas.Radio38335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.dorvarel.radioscatolicas.Radio38335.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isSamePlaylist = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(playlist))) {
                    isSamePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio38335_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playlistMode;
                    syncPlaylistState(playlist);

                    // Refresh the view with the new tracks
                    refreshPlaylistView();

                    // Switch music service to expanded playlist, if it was playing
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The indicator stops on every EXPANDED broadcast, even when the manager had no
                // playlist to hand over.
                stopRefreshIndicator();
            } else if ("com.dorvarel.radioscatolicas.Radio38335.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.dorvarel.radioscatolicas.Radio38335.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dorvarel.radioscatolicas.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistManagerStatus constant; valueOf throws
                    // otherwise.
                    PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.valueOf(status);
                    switch (playlistManagerStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
