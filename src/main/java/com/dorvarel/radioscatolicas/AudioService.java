/*
 * Plays one MediaPlayer at a time over the current Playlist. It is driven by the actions in
 * onStartCommand, by the player's prepared, completion and error callbacks, and by audio focus
 * changes. Each change of state, track or now-playing text goes out as a local broadcast, and
 * setState also copies the state into the playlist's playerState. A play request for a playlist
 * the service doesn't hold waits in waitingTrackIndex and waitingPlaylistId while a PendingIntent
 * loads that playlist; onPlaylistLoaded then finishes the request on the main thread. The service
 * runs in the foreground only while playing.
 */
package com.dorvarel.radioscatolicas;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the current item of its playlist with a MediaPlayer and reports what it does by local
 * broadcasts. Screens bind it with the START action and send it the other actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared gets audio focus; if focus is refused,
     * the state stays Preparing and nothing plays.
     */
    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_BASE = "com.dorvarel.radioscatolicas.audio.action.";
    /**
     * No branch of onStartCommand handles START, so a START intent only updates playerType.
     */
    static final String ACTION_START = ACTION_BASE + "START";
    static final String ACTION_PLAY = ACTION_BASE + "PLAY";
    static final String ACTION_PAUSE = ACTION_BASE + "PAUSE";
    static final String ACTION_STOP = ACTION_BASE + "STOP";
    static final String ACTION_PREVIOUS = ACTION_BASE + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_BASE + "NEXT";

    private static final String BROADCAST_BASE = "com.dorvarel.radioscatolicas.broadcast.";
    private static final String EXTRA_BASE = "com.dorvarel.radioscatolicas.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_BASE + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_BASE + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_BASE + "PLAYLIST_LOAD_INTENT";

    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, for the playlist manager's static calls.
     */
    private static AudioService instance;

    /**
     * Kept across starts, because an intent without EXTRA_PLAYER_TYPE falls back to the current
     * value; every STATE_CHANGED broadcast carries it.
     */
    int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Read only in onAudioFocusChange, to decide whether regained focus restarts a track that was
     * paused for focus.
     */
    private boolean autoResume = true;
    /**
     * True only after a passing loss of focus paused a playing track.
     */
    private boolean pausedForFocus;
    /**
     * A track to play once the playlist with waitingPlaylistId is loaded; -1 when none waits.
     */
    private int waitingTrackIndex = -1;
    private String waitingPlaylistId;
    /**
     * The playlist worker calls onPlaylistLoaded off the main thread, so its work is posted here,
     * where the service's other fields are changed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    /**
     * Called by the playlist manager's worker with a playlist it loaded; a play request that waits
     * for that playlist starts now.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The instance is read once, so the posted runnable works on the same service that was
        // checked for null.
        final AudioService service = instance;
        if (service != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The wait is matched by playlist id, so a playlist loaded for some other
                    // reason doesn't replace the one held. For example, track 3 of "p2" requested
                    // while "p1" plays waits as 3 and "p2"; when "p2" arrives it becomes the
                    // playlist and track 3 starts.
                    if (service.waitingTrackIndex >= 0 && ObjectUtils.equal(service.waitingPlaylistId, loaded.id)) {
                        int index = service.waitingTrackIndex;
                        // The wait is cleared before playing, so a later load of the same playlist
                        // doesn't start the track again.
                        service.waitingTrackIndex = -1;
                        service.setPlaylist(loaded);
                        service.play(index);
                    }
                }
            });
        }
    }

    /**
     * Called with the playlist before its expansion. The screen hands the expanded copy over
     * itself, so the service keeps playing what it plays.
     */
    static void onPlaylistExpanded(Playlist expandFrom) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // On Android 8.0 and later, startForeground needs this channel to exist; low importance
        // keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with no intent or no action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            // The index defaults to 0. This branch is taken when the intent names a playlist and
            // the service holds none or a different one; without a load intent, the request is
            // dropped.
            if (intent.hasExtra(EXTRA_PLAYLIST_ID)
                    && (playlist == null || !ObjectUtils.equal(playlist.id, intent.getStringExtra(EXTRA_PLAYLIST_ID)))) {
                // The track belongs to a playlist this service doesn't hold: load it first.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    waitingTrackIndex = index;
                    waitingPlaylistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent will never deliver the playlist, so the wait is
                        // cleared.
                        waitingTrackIndex = -1;
                    }
                }
            } else if (state == State.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When previous() answers false, the current track is left as it is.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        // Only clears the reference if no newer service has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Prepares the track at index asynchronously; onPrepared starts it.
     */
    private void play(int index) {
        // For an invalid index, the track already loaded keeps playing, because the old player is
        // released only after this check.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Only one player exists at a time; onPrepared also ignores any player but the current
        // one.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // A track without a title shows its uri.
        setNowPlayingText(currentItem.title != null ? currentItem.title : currentItem.uri);
        // Sent before preparing, so screens show the new track even if preparing fails.
        sendBroadcast("TRACK_CHANGED");

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // An asset's uri is relative to the playlist's folder when it has one: folder "music"
            // and uri "a.mp3" open "music/a.mp3".
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder)
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps its own hold on the data once setDataSource returns, so the
                // descriptor can be closed here.
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
            setState(State.Preparing);
        } catch (Exception e) {
            fail();
        }
    }

    private void resume() {
        // Resuming needs a paused player and granted focus; otherwise the call does nothing.
        if (player != null && state == State.Paused && requestFocus()) {
            start();
        }
    }

    private void start() {
        player.start();
        setState(State.Playing);
        // The service is made foreground on each start, with a notification that shows the current
        // now-playing text.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    private void pause() {
        if (player != null && state == State.Playing) {
            player.pause();
            setState(State.Paused);
            // The notification stays while paused, but the service no longer runs in the
            // foreground.
            stopForeground(false);
        }
    }

    private void stop() {
        // The playlist and its index stay, so a later PLAY can start again from them.
        releaseCurrentTrack();
        audioManager.abandonAudioFocus(this);
        stopSelf();
    }

    /**
     * Stops and frees the player; the playlist and its current index stay.
     */
    void releaseCurrentTrack() {
        releasePlayer();
        setState(State.Stopped);
        // Removes the playback notification too.
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The track can't be played: the player stops and the error names the track.
     */
    private void fail() {
        String title = currentItem != null ? currentItem.title : "";
        releaseCurrentTrack();
        Intent intent = newBroadcast("ERROR");
        // The message names the track that failed, formatted from its title.
        intent.putExtra(EXTRA_BASE + "ERROR_MESSAGE", getString(R.string.error_playing_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // If focus is refused, the prepared player stays unstarted in Preparing.
        if (mp == player && requestFocus()) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist has no next track, playback stops and the service stops itself.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer doesn't go on to call
        // onCompletion and advance the playlist.
        return true;
    }

    /**
     * A short loss of focus pauses the player, which resumes on regaining it when auto-resume is
     * on; a lasting loss pauses it for good.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // For example, a passing loss while playing pauses the track and sets pausedForFocus; the
        // next gain resumes it if auto-resume is on. AUDIOFOCUS_LOSS pauses it with the flag
        // false, so a gain doesn't resume it. Any loss while not playing changes nothing.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (pausedForFocus && autoResume) {
                resume();
            }
            pausedForFocus = false;
        } else if (state == State.Playing) {
            pause();
            pausedForFocus = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private boolean requestFocus() {
        // Asks for lasting focus on the music stream.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private android.app.Notification buildNotification() {
        Intent intent = new Intent(this, Radio38335.class);
        // Tapping the notification opens Radio38335.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the player's state, so code that holds only the playlist sees
            // it.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_BASE + "STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_BASE + "NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendBroadcast(String name) {
        broadcastManager.sendBroadcast(newBroadcast(name));
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_BASE + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A playlist taken over gets the current state at once, not only at the next change.
            playlist.playerState = state;
        }
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no playlist, the repeat mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.PlayMode getPlaylistMode() {
        // SEQUENTIAL is the mode reported while no playlist is held.
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    State getState() {
        return state;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    /**
     * A track is loaded: preparing, playing or paused.
     */
    boolean isActive() {
        return state != State.Stopped;
    }

    boolean isStreaming() {
        return currentItem != null && currentItem.type.isStream();
    }

    /**
     * Milliseconds into the track, or -1 when none is loaded.
     */
    int getCurrentPosition() {
        // A player that is still preparing has no position yet, so it also answers -1.
        if (player != null && (state == State.Playing || state == State.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * These getters give callers the action names for intents to this service.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
