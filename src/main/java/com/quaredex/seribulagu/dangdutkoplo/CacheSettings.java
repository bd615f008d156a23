/*
 * Answers the cache questions with fixed values: isEnabled and isAutoDownloadEnabled always return
 * false, so every caller takes the path with no caching and no download ahead.
 */
package com.quaredex.seribulagu.dangdutkoplo;

/**
 * The user's cache settings. The app has no settings screen for them and the screens do not bind
 * the cache service: tracks are never kept in the cache or downloaded ahead.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Whether downloaded tracks are kept in the cache. */
    public static boolean isEnabled() {
        return false;
    }

    /** Whether queued tracks are downloaded without being asked. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
