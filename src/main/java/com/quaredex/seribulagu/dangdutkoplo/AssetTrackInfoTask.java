/*
 * Reads the tags of one bundled asset in the task's background step and passes them to a
 * MetadataListener in onPostExecute. Only the first descriptor is used. Its byte range is handed
 * to a MediaMetadataRetriever and converted with TrackMetadata.read, and a runtime failure yields
 * an empty TrackMetadata instead. The retriever is released and the descriptor closed on every
 * path, so a caller hands the descriptor over at execute and must not use it again.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, opened as an AssetFileDescriptor, which the task closes.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

    private final MetadataListener listener;

    public AssetTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset is a slice of the package file: its offset and length mark it out.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // A file that cannot be read shows like one without tags.
            e.printStackTrace();
            return new TrackMetadata();
        } finally {
            TrackMetadata.release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
