/*
 * Tests how Playlist moves between stations. Each case builds a three-station playlist through
 * PlaylistExpander, sets the repeat mode and current index, then calls next or previous and checks
 * both the returned flag and the index it leaves. The cases cover stopping or wrapping at the
 * ends, ONE_TRACK repeating only for an ended track, shuffle never keeping the current station,
 * and build refusing arrays of unequal length.
 */
package com.dorvarel.radioscatolicas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * How prev, next and a finished track choose the next station.
 */
public class PlaylistTest {

    /**
     * The repeat mode is set on the expander before build(), and all four arrays have length 3, so
     * the playlist holds indexes 0 to 2.
     */
    private Playlist threeStations(Playlist.RepeatMode repeatMode, int current) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio38335", "app");
        expander.repeatMode = repeatMode;
        Playlist playlist = expander.setResources(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"STREAM", "STREAM", "STREAM"}).build();
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void endOfListStopsUnlessAllTracksRepeat() {
        Playlist off = threeStations(Playlist.RepeatMode.OFF, 2);
        // With OFF at the last index 2, an ended track reports false and the index stays at 2.
        assertFalse(off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());
        Playlist all = threeStations(Playlist.RepeatMode.ALL_TRACKS, 2);
        // ALL_TRACKS wraps both ways: next goes from 2 to 0, and previous then goes from 0 back to
        // 2.
        assertTrue(all.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        Playlist first = threeStations(Playlist.RepeatMode.OFF, 0);
        // With OFF at index 0, previous reports false and the index stays at 0.
        assertFalse(first.previous());
        assertEquals(0, first.getCurrentIndex());
    }

    @Test
    public void oneTrackRepeatsOnlyWhenItEnds() {
        Playlist playlist = threeStations(Playlist.RepeatMode.ONE_TRACK, 1);
        // ONE_TRACK keeps index 1 when the track ends, but a manual next still goes on from 1 to
        // 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleNeverPicksTheCurrentStation() {
        Playlist playlist = threeStations(Playlist.RepeatMode.OFF, 0);
        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        // Twenty rounds give the random pick many chances to land on the current index, and each
        // one must also stay within 0 to 2.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }
    }

    @Test
    public void unequalArraysBuildNoPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio38335", "app");
        // The second array has one entry against two in the others, so build() returns null.
        assertEquals(null, expander.setResources(new String[]{"a", "b"}, new String[]{"A"},
                new String[]{"", ""}, new String[]{"STREAM", "STREAM"}).build());
    }
}
