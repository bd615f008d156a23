/*
 * Immutable snapshot of a live stream's server statistics, with a shared empty instance that
 * stands for "no statistics".
 */
package com.quaredex.seribulagu.dangdutkoplo;

/**
 * A live stream's statistics as its server reports them: the current title, whether the server is
 * online, the listener counts and the bitrate.
 */
public class StreamMetadata {

    /**
     * Blank title and all counters at zero.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("", 0, 0, 0, 0, 0, 0);

    private final String title;
    /** 0 when the server reports its source offline, anything else when online. */
    public final int serverStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;

    public StreamMetadata(String title, int serverStatus, int currentListeners, int uniqueListeners,
                          int peakListeners, int maxListeners, int bitrate) {
        // A null title is stored as "", so getTitle never returns null.
        this.title = title != null ? title : "";
        this.serverStatus = serverStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * The shared "no statistics" value; callers compare it by reference.
     */
    public static StreamMetadata empty() {
        // The same instance is returned every time, so callers can test for "no statistics" with
        // ==.
        return EMPTY;
    }

    /**
     * The stream's current title (the song playing), never null.
     */
    public String getTitle() {
        return title;
    }
}
