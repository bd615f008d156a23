/*
 * Callback for changes to the state of an audio cache entry.
 */
package com.quaredex.seribulagu.dangdutkoplo;

/**
 * Told whenever the state of an audio cache entry changes.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
