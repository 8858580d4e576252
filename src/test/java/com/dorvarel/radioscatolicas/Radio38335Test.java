/*
 * Drives the Radio38335 screen through AppHost on Robolectric. Before each test, a RadioServer
 * listens on the port of each of the first two track URLs. AppHost's player gives a stream an hour
 * of audio only when its address answers with an audio type, so station 3 fails. The helpers tap
 * rows or click views and then call host.deliver(), which hands started intents to their services
 * and runs the main thread, so assertions see settled state. The tests cover the list, the play
 * controls, modes stored in SharedPreferences, unbinding, player errors, recreation and the
 * advance at a track's end.
 */
package com.dorvarel.radioscatolicas;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.dorvarel.radioscatolicas.stubs.RadioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radio screen as its host starts it. Stations 1 and 2 are on the air; station 3's server is
 * down.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio38335Test {
    /**
     * Each server is stopped in stopServers, which frees its port before the next test binds it
     * again.
     */
    private final List<RadioServer> servers = new ArrayList<>();
    private AppHost host;
    private Radio38335 activity;
    private String[] titles;

    @Before
    public void startApp() throws Exception {
        host = new AppHost();
        // The URL array is read through the service's resources, and each server listens on the
        // port its URL names.
        String[] files = host.service(AudioService.class).getResources().getStringArray(R.array.Radio38335_track_files);
        for (int i = 0; i < 2; i++) {
            RadioServer server = new RadioServer(new byte[4000], "audio/mpeg", "Hymn", 8, 64);
            server.start(new URL(files[i]).getPort());
            servers.add(server);
        }
        // The servers are already listening when the screen starts, so any stream it opens finds
        // them.
        activity = host.start();
        titles = activity.getResources().getStringArray(R.array.Radio38335_track_titles);
    }

    @After
    public void stopServers() {
        for (RadioServer server : servers) {
            server.stop();
        }
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // laid-out rows can be read.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Without deliver(), any intent the click sent with startService would not have reached
        // its service when the test asserts.
        host.deliver();
    }

    private void tap(int position) {
        row(position).performClick();
        host.deliver();
    }

    private void idleFor(long millis) {
        // Moves the main looper's clock forward, which runs the delayed posts that update the
        // elapsed time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launchShowsTheStationsOfTheArrays() {
        assertEquals(activity.getString(R.string.Radio38335_activity_title), activity.getTitle());
        assertTrue(titles.length > 1);
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[1], text(row(1), R.id.row_title));
    }

    @Test
    public void tapPlaysTheStation() {
        tap(0);
        assertTrue(host.service(AudioService.class).isPlaying());
        assertEquals(titles[0], text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(activity.getString(R.string.state_playing), text(row(0), R.id.row_state));
        idleFor(2000);
        // Two seconds of clock show as minutes and two-digit seconds, "0:02".
        assertEquals("0:02", text(activity.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void controlsPauseResumeSkipAndStop() {
        AudioService service = host.service(AudioService.class);
        tap(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the elapsed time is hidden once 500 ms of clock have passed, and play
        // makes it visible again.
        idleFor(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        // next moves from station 0 to station 1, and prev goes back to station 0, in both the
        // service's text and the screen's title.
        click(R.id.next);
        assertEquals(titles[1], service.getNowPlayingText());
        assertEquals(titles[1], text(activity.getWindow().getDecorView(), R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[0], service.getNowPlayingText());

        click(R.id.stop);
        assertTrue(service.isStopped());
        // Stopping clears the title to an empty string.
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void optionsMenuStoresModesAndHidesShare() {
        // The menu is built by hand and passed to onCreateOptionsMenu, so its items can be
        // selected without an action bar.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.share));

        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        // The modes are stored by their enum names under REPEAT_MODE and PLAYLIST_MODE in this
        // preferences file.
        SharedPreferences preferences = activity.getSharedPreferences("com.dorvarel.radioscatolicas.AudioActivity", 0);
        assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
        assertEquals("OFF", preferences.getString("REPEAT_MODE", null));

        // The indicators step on from the stored modes.
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", preferences.getString("PLAYLIST_MODE", null));
        // Starting from OFF, each click on the repeat indicator steps ONE_TRACK, ALL_TRACKS, then
        // back to OFF.
        for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
            click(R.id.indicator_repeat);
            assertEquals(mode, preferences.getString("REPEAT_MODE", null));
        }

        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        // Nothing has played yet, so asking for the current track only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        tap(0);
        activity.onOptionsItemSelected(menu.findItem(R.id.stop));
        // The stop item's effect on the service is visible only after deliver().
        host.deliver();
        assertTrue(host.service(AudioService.class).isStopped());
    }

    @Test
    public void stopBeforeTheServicesConnectUnbindsThem() {
        // A second screen is started and then stopped before any connection is delivered; an
        // unchanged count of bound connections shows that it unbound.
        int bound = shadowOf(activity.getApplication()).getBoundServiceConnections().size();
        Robolectric.buildActivity(Radio38335.class).create().start().stop();
        assertEquals(bound, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void playerErrorShowsItsMessageAsTitle() {
        // Station 3 has no server, so AppHost's player fails it: the service stops and the title
        // shows the error text with the station's title.
        tap(2);
        assertTrue(host.service(AudioService.class).isStopped());
        assertEquals(activity.getString(R.string.error_playing_track, titles[2]),
                text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void rotationKeepsTitleAndList() {
        tap(1);
        // recreate() replaces the activity, so the field must be read again from the controller
        // before checking the restored title and row state.
        host.controller.recreate();
        host.deliver();
        activity = host.controller.get();
        assertEquals(titles[1], text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(activity.getString(R.string.state_playing), text(row(1), R.id.row_state));
    }

    @Test
    public void finishedTrackAdvancesByTheModes() {
        AudioService service = host.service(AudioService.class);
        tap(0);
        // AppHost gives each playable stream 3600000 ms, so an hour of clock ends the track: first
        // station 0 advances to station 1, then ONE_TRACK replays station 1 with the service still
        // active, then OFF moves on to station 2.
        idleFor(3600000);
        assertEquals(titles[1], service.getNowPlayingText());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        idleFor(3600000);
        assertEquals(titles[1], service.getNowPlayingText());
        assertTrue(service.isActive());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        idleFor(3600000);
        assertEquals(titles[2], service.getNowPlayingText());
    }
}
