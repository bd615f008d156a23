/*
 * Holds an audio file's title, artist, album, year and genre tags, read from a
 * MediaMetadataRetriever that already has its data source set.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file. A tag the file lacks is an empty string.
 */
public class TrackMetadata {

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";

    /**
     * Reads the tags of the retriever's data source.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        // Any tag the retriever lacks stays "", so callers can test the fields with length()
        // without null checks.
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        metadata.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Failures are only printed, so a failing release never stops the caller's cleanup.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
