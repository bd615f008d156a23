package com.quaredex.seribulagu.dangdutkoplo;

/**
 * Receives a file's tags from AssetTrackInfoTask or NetworkTrackInfoTask, on the main thread.
 */
public interface MetadataListener {

    /**
     * @param metadata The file's tags. The tasks never pass null: a file without tags, or one that
     *                 cannot be read, gives a TrackMetadata whose fields are empty strings.
     */
    void onMetadataLoaded(TrackMetadata metadata);
}
