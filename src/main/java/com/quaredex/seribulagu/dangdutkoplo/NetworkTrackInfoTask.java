/*
 * The background step points a MediaMetadataRetriever at the address and turns its tags into a
 * TrackMetadata; the listener receives the result on the main thread.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file, given by its address.
 */
public class NetworkTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {

    private final MetadataListener listener;

    public NetworkTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload that takes a header map is the one for remote addresses; the map is
            // empty, so no extra headers are sent.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // A file that cannot be had shows like one without tags.
            e.printStackTrace();
            return new TrackMetadata();
        } finally {
            // The retriever is released on every path, failures included.
            TrackMetadata.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
