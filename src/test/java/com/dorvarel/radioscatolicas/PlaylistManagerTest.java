/*
 * Robolectric tests of how the station list comes to be. The Radio38335 screen, started through
 * AppHost, shows a list that the playlist manager expands from string arrays and saves to
 * Radio38335_playlist.json. Later starts either load that file or expand again, depending on its
 * savedAt time. The tests edit the saved JSON directly to make it fresh, stale or unreadable, and
 * drive the manager service with its intents. They read the results from the adapter's playlist,
 * from readStatus and from the ERROR broadcasts collected in errors.
 */
package com.dorvarel.radioscatolicas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The station list as the screen and the playlist manager make it, with the host running both.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts carry this Radio38335.PlaylistManager prefix, while extras use the
     * shorter PlaylistManager prefix seen below.
     */
    private static final String PREFIX = "com.dorvarel.radioscatolicas.Radio38335.PlaylistManager.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The file the manager saves to; managerIntent names the same file.
     */
    private final File file = context.getFileStreamPath("Radio38335_playlist.json");
    /**
     * The STATUS extra of each ERROR broadcast, in the order they arrived.
     */
    private final List<String> errors = new ArrayList<>();
    private AppHost host;

    @Before
    public void listenForErrors() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                errors.add(intent.getStringExtra("com.dorvarel.radioscatolicas.PlaylistManager.extra.STATUS"));
            }
        }, filter);
    }

    private Playlist shownList(Radio38335 activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list on screen is the adapter's public playlist field.
        return ((PlaylistAdapter) list.getAdapter()).playlist;
    }

    private String firstTitle(Radio38335 activity) {
        return shownList(activity).getItem(0).title;
    }

    private String[] titles() {
        // The titles the lists are expanded from, so an expanded list starts with the first of
        // them.
        return context.getResources().getStringArray(R.array.Radio38335_track_titles);
    }

    /**
     * Rewrites the saved file with the first title and the time it was saved changed.
     */
    private void editSavedFile(String title, long savedAt) throws Exception {
        // Reads the whole saved JSON, changes items[0].title and savedAt, and writes it back over
        // the file.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        json.getJSONArray("items").getJSONObject(0).put("title", title);
        // savedAt is in milliseconds, as System.currentTimeMillis gives it.
        json.put("savedAt", savedAt);
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
    }

    private Intent managerIntent(String action) {
        Intent intent = new Intent(PREFIX + "action." + action, null, context, Radio38335_PlaylistManager.class);
        intent.putExtra("com.dorvarel.radioscatolicas.PlaylistManager.extra.FILENAME", "Radio38335_playlist.json");
        return intent;
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThem() {
        // No saved file yet, so the first start has to expand.
        assertFalse(file.exists());
        Radio38335 activity = host.start();
        assertEquals(titles()[0], firstTitle(activity));
        assertTrue(file.exists());
        // SAVED is the status the first start leaves behind.
        assertEquals(PlaylistManagerStatus.SAVED, Radio38335_PlaylistManager.readStatus(activity));
    }

    @Test
    public void nextStartLoadsAFreshFileAndExpandsAStaleOne() throws Exception {
        Radio38335 first = host.start();
        // The modes are chosen on the first start, before the saved file is edited.
        first.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        first.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        // One minute old counts as fresh: the next start loads the file, so the edited title
        // shows.
        editSavedFile("Saved station", System.currentTimeMillis() - 60000);
        Radio38335 next = host.start();
        assertEquals("Saved station", firstTitle(next));
        // The loaded list takes the modes the user chose.
        Playlist loaded = shownList(next);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.PlayMode.SHUFFLE, loaded.playMode);

        // One day and a minute old counts as stale: the start expands again, and the arrays' first
        // title replaces the edit.
        editSavedFile("Saved station", System.currentTimeMillis() - 86400000L - 60000);
        assertEquals(titles()[0], firstTitle(host.start()));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerOn() throws Exception {
        host.start();
        // Saved just now, so the second start loads the edited title.
        editSavedFile("Saved station", System.currentTimeMillis());
        Radio38335 activity = host.start();
        assertEquals("Saved station", firstTitle(activity));
        Toolbar toolbar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view is expanded while the expand runs and collapses once the
        // delivered work has finished.
        assertTrue(refresh.isActionViewExpanded());
        host.deliver();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(titles()[0], firstTitle(activity));
    }

    @Test
    public void leavingSavesAndSaveWithoutPlaylistFails() {
        host.start();
        assertTrue(file.delete());
        // Pausing and stopping the screen saves again and writes back the deleted file.
        host.controller.pause().stop();
        host.deliver();
        assertTrue(file.exists());

        // With no current playlist, a SAVE has nothing to write and broadcasts ERROR_SAVING.
        Radio38335_PlaylistManager.setCurrentPlaylist(null);
        context.startService(managerIntent("SAVE"));
        host.deliver();
        assertEquals(PlaylistManagerStatus.ERROR_SAVING.name(), errors.get(0));
    }

    @Test
    public void cancelStopsALoadAndAnExpand() throws Exception {
        host.start();
        for (String action : new String[]{"LOAD", "EXPAND"}) {
            // A new manager instance for each action, so the two runs don't share a queue.
            Radio38335_PlaylistManager manager = host.service(Radio38335_PlaylistManager.class);
            final CountDownLatch release = new CountDownLatch(1);
            // A blocking task on the manager's worker looper keeps LOAD or EXPAND from starting
            // before CANCEL is given.
            new Handler(AppHost.workerLooper(manager)).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            });
            Intent work = managerIntent(action);
            // The array of track files is passed as a resource id.
            work.putExtra("com.dorvarel.radioscatolicas.PlaylistManager.extra.FILES_RES_ID", R.array.Radio38335_track_files);
            manager.onStartCommand(work, 0, 1);
            manager.onStartCommand(managerIntent("CANCEL"), 0, 2);
            release.countDown();
            host.deliver();
        }
        // The queued LOAD and EXPAND are each cancelled with one ERROR broadcast, in that order.
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING.name(), errors.get(0));
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING.name(), errors.get(1));
    }

    @Test
    public void withoutNetworkTheArraysMakeTheListAndNoManagerRuns() {
        // No active network for the whole test.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Radio38335 activity = host.start();
        assertEquals(titles()[0], firstTitle(activity));
        // UNKNOWN and no file show that no manager ran, yet the list still came from the arrays.
        assertEquals(PlaylistManagerStatus.UNKNOWN, Radio38335_PlaylistManager.readStatus(activity));
        assertFalse(file.exists());
    }

    @Test
    public void unreadableFileIsAnErrorNotAPlaylist() throws Exception {
        // A file that is not JSON.
        FileOutputStream out = new FileOutputStream(file);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        context.startService(managerIntent("LOAD"));
        host.deliver();
        // readStatus is given the AudioService instance as its context here.
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, Radio38335_PlaylistManager.readStatus(host.service(AudioService.class)));
    }
}
