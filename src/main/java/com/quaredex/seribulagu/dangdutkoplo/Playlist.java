package com.quaredex.seribulagu.dangdutkoplo;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a play order and a repeat mode.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    public enum PlaylistOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the playlist moves on: a user's step, or the end of the current track.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * Where a playlist came from: built from a screen's resources, or read back from its file.
     */
    public enum PlaylistSource {
        AUTOMATIC,
        SAVED
    }

    public String id = "";
    public String name = "";
    public String creator = "";
    public String location = "";
    public String info = "";
    public String image = "";
    /** The asset folder of the playlist's asset tracks: the part of the id before its last '/'. */
    public String folder = "";
    public String ownerClassName = "";
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The play order: positions into items, shuffled by shuffle(). */
    private int[] playOrder;
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id != null ? id : "";
        int slash = this.id.lastIndexOf('/');
        this.folder = slash > 0 ? this.id.substring(0, slash) : "";
        this.items = new ArrayList<AudioItem>(items);
        playOrder = new int[this.items.size()];
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    List<AudioItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * The cache key of the item at index: its address.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same playlist by id: a reloaded copy of a playlist counts as the same.
     */
    public boolean hasSameId(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * The very same object.
     */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                positions.add(i);
            }
        }
        Collections.shuffle(positions);
        if (isValidIndex(currentIndex)) {
            positions.add(0, currentIndex);
        }
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = positions.get(i);
        }
    }

    public boolean sharesShuffleOrder(Playlist other) {
        return other != null && Arrays.equals(playOrder, other.playOrder);
    }

    /**
     * Steps to the next track in the play order. At the end of a track ONE_TRACK repeats it; past
     * the last track only ALL_TRACKS starts again.
     *
     * @return false when there is no next track
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionInOrder(currentIndex) + 1;
        if (position >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order == PlaylistOrder.SHUFFLE ? playOrder[position] : position;
        return true;
    }

    /**
     * Steps back in the play order; before the first track ALL_TRACKS goes to the last one.
     *
     * @return false when there is no previous track
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionInOrder(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = playOrder.length - 1;
        }
        currentIndex = order == PlaylistOrder.SHUFFLE ? playOrder[position] : position;
        return true;
    }

    private int positionInOrder(int index) {
        if (order != PlaylistOrder.SHUFFLE || !isValidIndex(index)) {
            return index;
        }
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Logs the playlist bookkeeping when debug logging is on for this tag.
     *
     * @return true if debug logging is on
     */
    public static boolean debugCheck() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    /**
     * Whether a screen's track arrays hold an entry that expands into tracks, so the playlist is
     * loaded and expanded by its manager rather than built directly.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from a screen's four parallel track arrays.
     */
    public static class PlaylistBuilder {
        public String id = "";
        public String name = "";
        public String ownerClassName = "";
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        PlaylistBuilder addTrack(AudioItem item) {
            items.add(item);
            return this;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                addTrack(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.TrackType.fromName(i < types.length ? types[i] : "")));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, items);
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            if (order == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
