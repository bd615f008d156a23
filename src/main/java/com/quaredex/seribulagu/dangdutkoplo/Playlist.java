/*
 * Holds a fixed list of AudioItems with a current index, a play order, and order and repeat
 * settings. moveToNext and moveToPrevious step through item indexes directly in SEQUENTIAL order,
 * and through the playOrder permutation in SHUFFLE. PlaylistBuilder turns a screen's parallel
 * resource arrays into items, and PlaylistExpander does the same while fetching M3U lists over the
 * network for expandable entries. PlaylistFile saves a playlist as JSON in the app's private files
 * and reads it back. The item list never changes after construction, so playOrder always has one
 * entry per item; PlaylistFile and PlaylistExpander poll volatile flags, so another thread can
 * stop them.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a play order and a repeat mode.
 */
public class Playlist {

    /**
     * Used by debugCheck and by the expander's warning log.
     */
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
    /**
     * -1 means there is no current track; setCurrentIndex keeps the value either valid or -1.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        // A null id becomes "", so hasSameId and the folder split never meet null.
        this.id = id != null ? id : "";
        int slash = this.id.lastIndexOf('/');
        // Example: "music/pop/list" gives "music/pop"; "list" and "/list" both give "".
        this.folder = slash > 0 ? this.id.substring(0, slash) : "";
        // Copied, so later changes to the caller's list do not reach the playlist, and playOrder's
        // length stays equal to size().
        this.items = new ArrayList<AudioItem>(items);
        // Starts as the identity order 0..n-1, which is what SEQUENTIAL walks.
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
        // A read-only view: any attempt to change it throws UnsupportedOperationException.
        return Collections.unmodifiableList(items);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index out of range clears the current track rather than being clamped: 7 on five
        // items gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when there is no current track.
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
            // The first match wins when an address appears twice; -1 when it is absent.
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
        // Example: four items with current 2 gives positions [0,1,3], which are shuffled to, say,
        // [3,0,1] and then become [2,3,0,1].
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                positions.add(i);
            }
        }
        Collections.shuffle(positions);
        // With no valid current track every item is shuffled and none is pinned first.
        if (isValidIndex(currentIndex)) {
            positions.add(0, currentIndex);
        }
        // positions always holds exactly size() entries: the others plus the current one, or all
        // of them.
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = positions.get(i);
        }
    }

    public boolean sharesShuffleOrder(Playlist other) {
        // Compares the arrays' contents, so two unshuffled playlists of the same size match, since
        // both hold the identity order.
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
        // The index is left as it is, so the same track plays again; a MANUAL step moves on even
        // in ONE_TRACK.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track positionInOrder gives -1, so the next position is 0, the first
        // track in the order.
        int position = positionInOrder(currentIndex) + 1;
        if (position >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // Example in SHUFFLE with playOrder [2,3,0,1]: current 0 sits at position 2, so next is
        // playOrder[3] = 1. From 1, position 4 is past the end, which gives false or, with
        // ALL_TRACKS, playOrder[0] = 2.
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
        // With no current track SEQUENTIAL gives -2, which returns false unless ALL_TRACKS moves
        // to the last track; ONE_TRACK has no effect going back.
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
        // In SEQUENTIAL a track's position in the order is its item index.
        if (order != PlaylistOrder.SHUFFLE || !isValidIndex(index)) {
            return index;
        }
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        // Reached only when the index is missing from playOrder.
        return -1;
    }

    /**
     * @return true if debug logging is on for this tag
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
        // Stops at the shorter of the two arrays, so entries beyond it are not examined.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // An expandable type with an empty file name does not count.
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

        /**
         * Appends, so fromResources can be called again to add a second set of arrays after the
         * first.
         */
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
            // The files array sets the number of tracks; a missing title or description becomes
            // "", and a missing type is looked up from "".
            for (int i = 0; i < files.length; i++) {
                addTrack(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.TrackType.fromName(i < types.length ? types[i] : "")));
            }
            return this;
        }

        public Playlist build() {
            // The constructor copies the items, so the builder can keep adding without changing
            // this playlist.
            Playlist playlist = new Playlist(id, items);
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            // The new playlist has no current track yet, so shuffle permutes all items.
            if (order == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files. Setting state to
     * CANCELLED from another thread stops a running read or write.
     */
    public static class PlaylistFile {

        public enum FileState {
            IDLE,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a CANCELLED set by another thread is seen by the polling loops.
         */
        public volatile FileState state = FileState.IDLE;
        /** When the file was written, in milliseconds since the epoch. */
        public long savedAtMillis;
        private Playlist playlist;

        /** For reading a file. */
        public PlaylistFile() {
        }

        /** For writing the playlist to a file. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        /**
         * Reads the file; when cancelled it returns with nothing read. A malformed file is an
         * IOException.
         */
        public void read(Context context, String fileName) throws FileNotFoundException, IOException {
            // A file already cancelled reads nothing and throws nothing; its state stays
            // CANCELLED.
            if (!begin(FileState.READING)) {
                return;
            }
            try {
                StringBuilder text = new StringBuilder();
                // A missing file throws FileNotFoundException, which the IOException catch below
                // turns into FAILED before throwing it on.
                Reader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
                try {
                    char[] buffer = new char[8192];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        // Checked once per chunk of up to 8192 chars; returning leaves playlist
                        // untouched, and the finally still closes the reader.
                        if (isCancelled()) {
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                JSONObject json = new JSONObject(text.toString());
                // A file without "items" fails here and is reported as malformed.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject entry = array.getJSONObject(i);
                    // optString gives "" for a missing key, so entries without artist, album or
                    // year still load.
                    AudioItem item = new AudioItem(entry.optString("uri"), entry.optString("title"),
                            entry.optString("description"), AudioItem.TrackType.fromName(entry.optString("type")));
                    item.artist = entry.optString("artist");
                    item.album = entry.optString("album");
                    item.year = entry.optString("year");
                    items.add(item);
                }
                // "id" is required; without it the file is malformed.
                Playlist read = new Playlist(json.getString("id"), items);
                read.name = json.optString("name");
                read.creator = json.optString("creator");
                read.location = json.optString("location");
                read.info = json.optString("info");
                read.image = json.optString("image");
                read.ownerClassName = json.optString("ownerClassName");
                // Always SAVED, since the source is not written to the file.
                read.source = PlaylistSource.SAVED;
                // An unknown name makes valueOf throw IllegalArgumentException, which is reported
                // as a malformed file.
                read.order = PlaylistOrder.valueOf(json.optString("order", PlaylistOrder.SEQUENTIAL.name()));
                read.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                JSONArray playOrder = json.optJSONArray("playOrder");
                // The saved order is used only when it has one entry per item; otherwise the
                // identity order from the constructor stays.
                if (playOrder != null && playOrder.length() == read.playOrder.length) {
                    for (int i = 0; i < playOrder.length(); i++) {
                        read.playOrder[i] = playOrder.getInt(i);
                    }
                }
                // A saved index that no longer fits the items becomes -1.
                read.setCurrentIndex(json.optInt("currentIndex", -1));
                // "savedAtMillis" is required: a file missing it is malformed even though
                // everything else was read.
                savedAtMillis = json.getLong("savedAtMillis");
                // playlist is replaced only after the whole file has been read and parsed.
                playlist = read;
                end();
            } catch (JSONException | IllegalArgumentException e) {
                fail();
                throw new IOException("Malformed playlist file " + fileName, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /**
         * Writes the playlist with the current time as savedAtMillis. A cancelled write leaves the
         * file as it was and throws, so it is never taken for a save.
         */
        public void write(Context context, String fileName) throws IOException {
            // InterruptedIOException is an IOException, so callers see a cancelled write as a
            // failed one.
            if (!begin(FileState.WRITING)) {
                throw new InterruptedIOException("Writing " + fileName + " was cancelled");
            }
            try {
                JSONObject json = new JSONObject();
                // Updated before anything is written, so after a failed write it holds the time of
                // the attempt.
                savedAtMillis = System.currentTimeMillis();
                json.put("savedAtMillis", savedAtMillis);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("creator", playlist.creator);
                json.put("location", playlist.location);
                json.put("info", playlist.info);
                json.put("image", playlist.image);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("order", playlist.order.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray playOrder = new JSONArray();
                JSONArray items = new JSONArray();
                for (int i = 0; i < playlist.items.size(); i++) {
                    if (isCancelled()) {
                        throw new InterruptedIOException("Writing " + fileName + " was cancelled");
                    }
                    AudioItem item = playlist.items.get(i);
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("type", item.type.name());
                    items.put(entry);
                    // Saved by item position, so the array read back has one entry per item.
                    playOrder.put(playlist.playOrder[i]);
                }
                json.put("items", items);
                json.put("playOrder", playOrder);
                // The whole JSON becomes bytes before the file is opened, because opening in
                // MODE_PRIVATE replaces the old content; a cancel or JSON error up to here leaves
                // the old file whole.
                byte[] bytes = json.toString().getBytes("UTF-8");
                // The last cancel check: once the file is opened the write runs to the end.
                if (isCancelled()) {
                    throw new InterruptedIOException("Writing " + fileName + " was cancelled");
                }
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                end();
            } catch (JSONException e) {
                fail();
                throw new IOException("Could not write playlist file " + fileName, e);
            } catch (IOException e) {
                fail();
                // A cancel thrown above also lands here; fail() keeps the state CANCELLED.
                throw e;
            }
        }

        /**
         * The playlist read, marked SAVED; null before a successful read.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * A cancel is final: once CANCELLED, no read or write starts again.
         */
        private boolean begin(FileState running) {
            if (isCancelled()) {
                return false;
            }
            state = running;
            return true;
        }

        /**
         * Neither end nor fail overwrites CANCELLED, so a cancel that arrives during an operation
         * stays visible.
         */
        private void end() {
            if (!isCancelled()) {
                state = FileState.DONE;
            }
        }

        private void fail() {
            if (!isCancelled()) {
                state = FileState.FAILED;
            }
        }
    }

    /**
     * Builds a playlist from a screen's four parallel track arrays, replacing each entry of type
     * playlist by the tracks of the M3U list it names. build() runs on the caller's thread;
     * cancel() stops it between entries and lines.
     */
    public static class PlaylistExpander {
        /**
         * Both the connect and the read timeout for each M3U list, 15 s each.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String creator = "";
        public String location = "";
        public String info = "";
        public String image = "";
        private final String id;
        private final String name;
        /**
         * The empty defaults make build without addTracks return an empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];
        /**
         * Volatile because other threads read these flags and set cancelled while build runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** True once build() has begun. */
        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            // Never reset, so every later build of this expander returns null.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * @return the expanded playlist, or null when cancelled or when a list could not be fetched
         */
        public Playlist build() {
            // started stays true after build ends; running is cleared in the finally.
            started = true;
            running = true;
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < files.length; i++) {
                    if (cancelled) {
                        return null;
                    }
                    // An expandable entry's own title and description are not used; its tracks
                    // take their titles from the list.
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(i < trackTypes.length ? trackTypes[i] : "");
                    if (type.isExpandable()) {
                        fetchTracks(files[i], items);
                    } else {
                        items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                                i < descriptions.length ? descriptions[i] : "", type));
                    }
                }
                // A cancel during the last fetch only ends that fetch's line loop, so it is
                // checked again here.
                if (cancelled) {
                    return null;
                }
                // The playlist keeps the defaults: SEQUENTIAL, OFF, AUTOMATIC and no current
                // track.
                Playlist playlist = new Playlist(id, items);
                playlist.name = name != null ? name : "";
                playlist.creator = creator;
                playlist.location = location;
                playlist.info = info;
                playlist.image = image;
                return playlist;
            } catch (IOException e) {
                Log.w(TAG, "Could not expand playlist " + id, e);
                return null;
            } finally {
                running = false;
            }
        }

        /**
         * Adds the tracks of the M3U list at address: each address line is a remote file, titled
         * by the #EXTINF line before it.
         */
        private void fetchTracks(String address, List<AudioItem> items) throws IOException {
            // An address that cannot be parsed throws MalformedURLException, an IOException, so
            // build returns null.
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                // Any code but 200 fails the whole build.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = "";
                String line;
                // A cancel is seen between lines; the tracks added so far are discarded by build's
                // check.
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:215,Artist - Song" gives the title "Artist - Song"; a
                        // line without a comma gives "".
                        title = comma >= 0 ? line.substring(comma + 1).trim() : "";
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(url, line).toString(), title, "", AudioItem.TrackType.FILE));
                        // Cleared so that a track without its own #EXTINF line gets "".
                        title = "";
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
