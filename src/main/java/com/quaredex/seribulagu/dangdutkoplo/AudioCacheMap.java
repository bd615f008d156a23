/*
 * Keeps one CacheItem per track address in an insertion-ordered map, makes an entry the first time
 * any setter names an address, and serializes the whole map into a versioned byte form that serves
 * as both its Parcel payload and the saved file. Every read or change of the map happens under the
 * instance's lock. setStatus alone steps outside that lock to tell the single StatusListener about
 * a changed state. Lookups of an unknown address return the shared CacheItem.empty() and never
 * create an entry. generatePath picks a fresh file name in the cache folder without touching the
 * map.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache held in memory, keyed by track address. It travels whole between
 * AudioCacheService and AudioCacheSaver / AudioCacheLoader as a Parcelable, and the same bytes
 * are what the saver writes to its file. Its methods may be called from any thread.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /** The store of a service that has no map yet. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * The first int of the serialized form; read rejects any other value, so a change to the
     * record layout in write must come with a new number and a matching read.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Insertion order is kept, so write lists entries in the order they were first made and read
     * rebuilds that same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Holds one listener at a time and is never serialized, so a map rebuilt from a parcel or file
     * starts with no listener.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /** The entry of the track, made when it has none. */
    private CacheItem obtain(String fromUri) {
        // Callers hold the lock; read is the exception, because it works on a map that no other
        // thread can reach yet.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            // The default title is the last path segment, so an address ending in
            // "/music/song.mp3" gets "song.mp3"; an address with no path segment uses the whole
            // address as its title.
            String name = Uri.parse(fromUri).getLastPathSegment();
            item = new CacheItem(name != null ? name : fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown address gets the shared empty entry rather than a new one, so the getters
        // never grow the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * A folder in java.io.tmpdir, which Android points at the app's cache folder: the system may
     * clear it, and the service then downloads a missing copy again.
     */
    @Override
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    @Override
    public void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
        // These are two separately locked steps, so another thread may act between them, and only
        // the state change reaches the listener.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /** The listener hears of a changed state, outside the lock. */
    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        StatusListener changeListener;
        // Setting the same state again returns before the listener is read, so the listener hears
        // only real changes; it is copied inside the lock and called after the lock is released.
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            if (item.state == status) {
                return;
            }
            item.state = status;
            changeListener = listener;
        }
        if (changeListener != null) {
            changeListener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public synchronized void setPath(String fromUri, String path) {
        // A null path is stored as "", which keeps the field non-null for write, because writeUTF
        // cannot take null.
        obtain(fromUri).path = path != null ? path : "";
    }

    @Override
    public synchronized void setAvailable(String fromUri, boolean available) {
        obtain(fromUri).available = available;
    }

    @Override
    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.available;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        // getItem takes the same lock again, which is allowed because the lock is reentrant; an
        // unknown address reads the empty entry's state.
        return getItem(fromUri).state;
    }

    @Override
    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public synchronized String getTitle(String fromUri) {
        return getItem(fromUri).title;
    }

    /**
     * The file name at the end of the address, behind a tag of the whole address; a number is
     * added while such a file exists already.
     */
    @Override
    public String generatePath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so an address ending in "/My Song!.mp3" gives "My_Song_.mp3"; a missing or
        // empty segment becomes "audio".
        name = name == null || name.length() == 0 ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash tag separates files of same-named tracks at different addresses; a hash of 255
        // gives "ff", and a negative hash is written as eight hex digits of its two's-complement
        // form.
        String tag = Integer.toHexString(fromUri.hashCode());
        File file = new File(getCacheDirectory(), tag + "_" + name);
        // With "ff_x.mp3" taken, the loop tries "ff-1_x.mp3", then "ff-2_x.mp3", until it finds a
        // name with no file; no file is created here.
        for (int n = 1; file.exists(); n++) {
            file = new File(getCacheDirectory(), tag + "-" + n + "_" + name);
        }
        return file.getPath();
    }

    /** Writes every entry; the listener is not part of the map's data. */
    synchronized void write(DataOutputStream out) throws IOException {
        // The layout is the version, the entry count, then for each entry its key, title, path,
        // progress, availability flag and state name; read must take the fields in exactly this
        // order.
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.title);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            out.writeBoolean(item.available);
            // States are stored by enum name, so reordering CacheState constants keeps saved data
            // readable, but renaming or removing one makes read fail.
            out.writeUTF(item.state.name());
        }
        out.flush();
    }

    /** Reads what write wrote; data of another form is an IOException. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown audio cache format");
        }
        AudioCacheMap map = new AudioCacheMap();
        // A zero or negative count yields an empty map; a repeated key reuses its entry, so the
        // later record wins.
        for (int count = in.readInt(); count > 0; count--) {
            // obtain first sets a title derived from the address, which the stored title then
            // replaces.
            CacheItem item = map.obtain(in.readUTF());
            item.title = in.readUTF();
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.available = in.readBoolean();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state", e);
            }
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole map goes into the parcel as one byte array in the same form as the saved file,
        // so the parcel reader and the file reader both go through read.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // memory streams do not fail
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // A malformed byte array surfaces as IllegalStateException, because
                // createFromParcel cannot throw IOException.
                return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
