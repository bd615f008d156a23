/*
 * A mutable record whose public fields AudioCacheMap sets under its lock and serializes one by
 * one; a new entry starts with an empty path, zero progress, no available copy and state NONE.
 */
package com.quaredex.seribulagu.dangdutkoplo;

/**
 * One entry of the audio cache: where the downloaded copy of a remote track lives, whether that
 * copy is there to play, and what the cache and the player are doing with the track.
 */
public class CacheItem {

    /**
     * Covers both download steps and playback steps of a track; states are saved by name, so
     * renaming one breaks reading saved caches.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public String title;
    public String path = "";
    public int progress;
    /** True while the downloaded file can be played from path. */
    public boolean available;
    public CacheState state = CacheState.NONE;

    public CacheItem(String title) {
        // A null title becomes "", so write never meets a null title.
        this.title = title != null ? title : "";
    }

    /**
     * The entry of a track the cache does not know.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
