/*
 * Gives Robolectric's media player and metadata retriever the keys and durations for a playlist's
 * tracks. dataSourceOf turns an item into the same DataSource the shadow player will look up, and
 * addMediaInfo registers a duration under that key for every non-expandable track that has one.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.content.res.AssetFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * Test host: gives Robolectric's media player the media info of a playlist's tracks, as a
 * device's decoders would. AudioService hands the player an asset as a file descriptor, whose
 * key Robolectric builds from the descriptor object; here that key is the asset's offset in the
 * app package, the same on every opening.
 */
public class MediaHost {

    /**
     * TRACK_MILLIS is also the duration Launcher hands to the metadata retriever, so the player
     * and the retriever agree on length.
     */
    public static final int TRACK_MILLIS = 4000;
    /** A live stream plays on for as long as any test runs. */
    public static final int STREAM_MILLIS = 3600000;

    /**
     * Registers every track of the playlist; entries that expand into tracks are left out.
     */
    public static void addMediaInfo(Playlist playlist) {
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            DataSource source = dataSourceOf(playlist, item);
            // An asset that isn't there has a null source and is skipped; expandable entries get
            // no info at all.
            if (source != null && !item.type.isExpandable()) {
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(
                        item.type.isLiveStream() ? STREAM_MILLIS : TRACK_MILLIS, 0));
            }
        }
    }

    /**
     * The data source AudioService gives the player for the item: its address, or its asset.
     *
     * @return null for an asset that is not there
     */
    public static DataSource dataSourceOf(Playlist playlist, AudioItem item) {
        if (!item.isAsset()) {
            return DataSource.toDataSource(item.uri);
        }
        // The transform is global: every file descriptor Robolectric keys from now on becomes
        // "asset@<offset>", which matches the key built below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try {
            AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets()
                    .openFd(playlist.folder + "/" + item.uri);
            // Only the start offset is needed, so the descriptor is closed right away; the offset
            // stays readable on the object.
            descriptor.close();
            return DataSource.toDataSource("asset@" + descriptor.getStartOffset());
        } catch (IOException e) {
            return null;
        }
    }
}
