/*
 * Tests the track info lookup started from a station's context menu. askTrackInfo selects the menu
 * item and returns the TrackInfoTask the screen started, or null; infoDialog waits up to 10
 * seconds for it and runs the main looper so the screen can show its dialog. A RadioServer started
 * on a station's port gives the song and status lines. With no server, only title and description
 * show, and that address is not looked up again. Cancelling the progress dialog drops an answer
 * that has already arrived.
 */
package com.dorvarel.radioscatolicas;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.dorvarel.radioscatolicas.stubs.RadioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Issue 6: "Track info" from a station's context menu, against the stand-in radio server on the
 * port the station list names.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private Radio38335 activity;
    private String[] uris;
    private String[] titles;
    private String[] descriptions;
    private RadioServer server;
    /**
     * An open client connection during the lookup, on which the expected listener counts of 1
     * depend; it is closed before the server stops.
     */
    private HttpURLConnection listener;

    @Before
    public void startScreen() {
        // Each test gets a fresh AppHost and screen, and no station answers until a test calls
        // startServer.
        activity = new AppHost().start();
        uris = activity.getResources().getStringArray(R.array.Radio38335_track_files);
        titles = activity.getResources().getStringArray(R.array.Radio38335_track_titles);
        descriptions = activity.getResources().getStringArray(R.array.Radio38335_track_descriptions);
    }

    @After
    public void stopServer() {
        if (listener != null) {
            listener.disconnect();
        }
        if (server != null) {
            server.stop();
        }
    }

    private void startServer(int position) throws IOException {
        // The dialog is expected to show the song text given here, with 32 as max listeners and
        // 128 as bitrate.
        server = new RadioServer(new byte[]{0}, "audio/mpeg", "Ave Maria, Schubert", 32, 128);
        server.start(Uri.parse(uris[position]).getPort());
    }

    /** Long press on the row, then "Track info"; gives the lookup it started, if any. */
    private TrackInfoTask askTrackInfo(int position) {
        // The item id carries the row position, and the group id picks the Track info entry.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        return activity.trackInfoTask;
    }

    /** Waits, bounded, for the lookup and lets the screen show its dialog. */
    private Dialog infoDialog(TrackInfoTask task) throws Exception {
        // get throws if the lookup is not done within 10 seconds; its result reaches the screen
        // only when the main looper then runs.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a hidden line, so assertNull means the dialog hid it.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void answeringServerGivesSongAndStatusLines() throws Exception {
        startServer(0);
        listener = (HttpURLConnection) new URL(uris[0]).openConnection();
        // Reading one byte makes sure the server has taken this connection before the lookup asks
        // for the counts.
        assertTrue(listener.getInputStream().read() >= 0);

        Dialog dialog = infoDialog(askTrackInfo(0));

        // The expected text is joined with the platform's line separator, as the dialog's text is.
        String newline = System.getProperty("line.separator");
        // The title line, a blank line, then the song the server reports.
        assertEquals(titles[0] + newline + newline + "Ave Maria, Schubert", shown(dialog, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + newline
                + activity.getString(R.string.metadata_current_listeners, 1, 1) + newline
                + activity.getString(R.string.metadata_peak_listeners, 1) + newline
                + activity.getString(R.string.metadata_max_listeners, 32) + newline
                + activity.getString(R.string.metadata_bitrate, 128), shown(dialog, R.id.shoutcast_text));
        assertEquals(descriptions[0], shown(dialog, R.id.description_text));
    }

    @Test
    public void silentServerGivesTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        // No server listens on station 1's port, so the status text is hidden and only title and
        // description show.
        Dialog dialog = infoDialog(askTrackInfo(1));
        assertEquals(titles[1], shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals(descriptions[1], shown(dialog, R.id.description_text));

        // Even once a server answers there, the uri that failed starts no lookup.
        dialog.dismiss();
        startServer(1);
        // No task starts for the address that failed, yet a dialog still shows once the looper
        // runs, again without a status line.
        assertNull(askTrackInfo(1));
        shadowOf(getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws Exception {
        startServer(0);
        TrackInfoTask task = askTrackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The answer is already waiting for the main thread when the user cancels.
        task.get(10, TimeUnit.SECONDS);
        // The lookup has finished before the cancel, so the cancel must drop an answer that is
        // already waiting.
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        shadowOf(getMainLooper()).idle();

        // Robolectric's removeDialog only forgets the progress dialog; no info dialog follows it.
        assertTrue(task.isCancelled());
        // The progress dialog is still the latest one, so no info dialog was shown after it.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
    }
}
