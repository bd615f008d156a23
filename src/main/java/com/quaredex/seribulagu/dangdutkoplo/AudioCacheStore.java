/*
 * Declares how the cache is read and changed by track address: lookups never create entries,
 * setters do, and AudioCacheMap is the implementation here.
 */
package com.quaredex.seribulagu.dangdutkoplo;

/**
 * The audio cache: for each remote track, keyed by its address, the downloaded copy's path, its
 * availability, progress and state. A setter makes the entry when the track has none yet.
 */
public interface AudioCacheStore {

    /** The entry, or CacheItem.empty() for an unknown track. */
    CacheItem getItem(String fromUri);

    /** The folder that downloaded copies go into. */
    String getCacheDirectory();

    /** The listener for state changes; null removes it. */
    void setListener(StatusListener listener);

    void setProgress(String fromUri, int progress);

    /**
     * Sets the progress and then the state; in AudioCacheMap only the state change reaches the
     * listener.
     */
    void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status);

    /**
     * In AudioCacheMap, the listener is told only when the new state differs from the stored one.
     */
    void setStatus(String fromUri, CacheItem.CacheState status);

    void setPath(String fromUri, String path);

    void setAvailable(String fromUri, boolean available);

    /**
     * True for any entry, even one whose copy is not available; isCached also checks availability.
     */
    boolean contains(String fromUri);

    /** True when the track has an entry whose copy is available. */
    boolean isCached(String fromUri);

    /** The entry's state, NONE for an unknown track. */
    CacheItem.CacheState getStatus(String fromUri);

    /** The entry's path, "" for an unknown track. */
    String getPath(String fromUri);

    /** The entry's title, "" for an unknown track. */
    String getTitle(String fromUri);

    /** A new path in the cache folder, not used by any file yet, for a copy of the track. */
    String generatePath(String fromUri);
}
