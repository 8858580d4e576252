// The README's start example, run by the stand-in host AppHost.
package com.dorvarel.radioscatolicas;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorvarel.radioscatolicas.stubs.RadioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.time.Duration;

import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start example: the stand-in radio servers play the stations of
 * R.array.Radio38335_track_files on this machine, the host starts the app, taps the first
 * station and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        String[] stations = host.service(AudioService.class).getResources().getStringArray(R.array.Radio38335_track_files);
        for (String station : stations) {
            new RadioServer(new byte[16000], "audio/mpeg", "Hymn of the hour", 32, 128)
                    .start(new URL(station).getPort());
        }
        Radio38335 activity = host.start();

        System.out.println("Screen: " + activity.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        Playlist playlist = ((PlaylistAdapter) list.getAdapter()).playlist;
        for (int i = 0; i < playlist.size(); i++) {
            System.out.println("  " + playlist.getItem(i).title + " - " + playlist.getItem(i).description);
        }

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("Tapped " + playlist.getItem(0).title + ". Now playing: "
                + ((TextView) activity.findViewById(R.id.track_title)).getText() + "  "
                + ((TextView) activity.findViewById(R.id.time_current)).getText());
    }
}
