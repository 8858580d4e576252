package com.dorvarel.radioscatolicas;

/**
 * What a track info lookup found: a stream server's status line, or only a file's own title.
 */
public class StreamInfo {

    /**
     * The one "nothing found" value. The screen compares against it by identity.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /** Nonzero while the server is streaming. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    public StreamInfo(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
            int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
