/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist from a file, expands
 * the in-memory playlist from string-array resources, or saves it to a file. Each step writes a
 * PlaylistStatus both to the status field and to SharedPreferences, so other components can poll
 * it through readStatus and the isLoading, isExpanding and isSaving helpers. Each outcome is
 * announced by a broadcast carrying the filename, the playlist id or the status name. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so one of
 * those must have set it first. CANCEL is acted on in onStartCommand on the main thread, where it
 * flags the running loader or expander for the worker to notice.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that manages loading, saving, and expanding playlists.
 */
public class Audio266434_PlaylistManager extends IntentService {

    /**
     * Extras are prefixed with BASE_PACKAGE_NAME, while actions and the preferences file name use
     * the longer PACKAGE_NAME, so the two prefixes must not be swapped.
     */
    private static final String BASE_PACKAGE_NAME   = "com.quaredex.seribulagu.dangdutkoplo";
    private static final String PACKAGE_NAME        = "com.quaredex.seribulagu.dangdutkoplo.Audio266434";
    private static final String PREFS_NAME          = PACKAGE_NAME + ".PlaylistManager";
    /**
     * Holds the enum name of the last status; setStatus writes it and readStatus parses it back
     * with valueOf.
     */
    private static final String PREF_KEY_STATUS     = "STATUS";

    /**
     * Used by LOAD when no max-age extra is sent, so by default a file saved more than one day ago
     * is reported STALE instead of loaded.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    // Result broadcast actions
    public static final String PLAYLIST_LOADED_BROADCAST_ACTION     = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED",
                             PLAYLIST_NOT_LOADED_BROADCAST_ACTION = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                             PLAYLIST_SAVED_BROADCAST_ACTION     = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED",
                             PLAYLIST_EXPANDED_BROADCAST_ACTION  = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                             ERROR_BROADCAST_ACTION              = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";

    // Extras in intents sent to this service
    public static final String EXTRA_FILENAME               = BASE_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME",
                               EXTRA_MAX_AGE_MILLISECS      = BASE_PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
                               EXTRA_FILES_RES_ID           = BASE_PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID",
                               EXTRA_TITLES_RES_ID          = BASE_PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID",
                               EXTRA_DESCRIPTIONS_RES_ID    = BASE_PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               EXTRA_TRACK_TYPES_RES_ID     = BASE_PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
                               EXTRA_PLAYLIST_ID            = BASE_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID",
                               EXTRA_STATUS                 = BASE_PACKAGE_NAME + ".PlaylistManager.extra.STATUS",
                               EXTRA_SAVE_AFTER_EXPANDING   = BASE_PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Intent actions
    private static final String ACTION_LOAD     = PACKAGE_NAME + ".PlaylistManager.action.LOAD",
                              ACTION_EXPAND   = PACKAGE_NAME + ".PlaylistManager.action.EXPAND",
                              ACTION_SAVE     = PACKAGE_NAME + ".PlaylistManager.action.SAVE",
                              ACTION_CANCEL   = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";

    // Working playlist
    private static Playlist currentPlaylist;

    // Working objects
    private volatile Playlist.PlaylistFile loader;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only CANCEL sets this flag, and nothing resets it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send its
     * name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio266434_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio266434_PlaylistManager");
    }

    /**
     * The playlist is static, so it outlives a single service instance; it is null until a load,
     * an expand or setCurrentPlaylist supplies one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component and after
     * the service has stopped. A missing key gives UNKNOWN, and a stored string that names no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Lets other code choose the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stop a running file operation, unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        // Stop a running playlist expansion
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers one intent at a time here, so LOAD, EXPAND and SAVE never overlap
        // within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist loadedPlaylist = null;
                // A null or empty filename skips the read entirely and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMilliSeconds);   // Blocks until load finished

                    // Ensure we haven't been cancelled. If so, broadcast ERROR
                    if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            broadcastPlaylistLoaded(loadedPlaylist, filename);
                        } else {
                            // The status extra lets receivers tell STALE, NOT_FOUND and
                            // ERROR_LOADING apart.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy so that a setCurrentPlaylist call during the expansion cannot
                // swap the source playlist mid-way.
                final Playlist playlist             = currentPlaylist;
                if (playlist != null) {
                    final String playlistId             = playlist.id;
                    // Absent extras default to 0, which is not a valid resource id for
                    // getStringArray, so callers need to send all four ids.
                    final int filesResId                = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesResId              = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descriptionsResId        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            trackTypesResId          = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename               = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so the flag with no filename
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding    = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // Skip the expansion if the service has been cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so that a CANCEL in onStartCommand or onDestroy
                            // can reach the expander while addTracks runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files          = res.getStringArray(filesResId),
                                        titles         = res.getStringArray(titlesResId),
                                        descriptions   = res.getStringArray(descriptionsResId),
                                        trackTypes     = res.getStringArray(trackTypesResId);
                                expander.info = playlist.info;
                                expander.location = playlist.location;
                                expander.creator = playlist.creator;
                                expander.image = playlist.image;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before success, so a playlist built after a cancel
                    // is discarded rather than published.
                    if (expander != null && expander.isCancelled()) {
                        // If PlaylistExpander was cancelled, broadcast ERROR
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        // If everything worked as expected, save the expanded
                        // Playlist in memory and broadcast a result
                        setStatus(PlaylistStatus.EXPANDED);
                        // The broadcast also makes the expanded playlist current; the save
                        // afterwards moves the status on from EXPANDED to SAVED or ERROR_SAVING.
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        // PlaylistExpander didn't quite work; a cancel above is already reported
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }

                } else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist     = currentPlaylist;
                final String filename       = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or an empty filename ends in ERROR_SAVING with an ERROR
                // broadcast.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
     * at once rather than waiting behind the job in progress. stopSelf leads to onDestroy, and
     * super still queues the CANCEL intent, which onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file was read and is fresh; every other path returns null
     * and leaves the reason in status. For example, with maxAge 86,400,000 and a file saved
     * 90,000,000 ms before the request, the age exceeds maxAge and the result is STALE. A save
     * time in the future gives a negative age, which is also STALE, and a maxAge of 0 or less
     * turns the check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        Playlist loadedPlaylist             = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The clock is read before the blocking read, so the age is measured from when the
                // request started.
                final long currentTimeMilliSecs = System.currentTimeMillis();
                // The loader field is set before this blocking read so that a CANCEL can mark it
                // during the read.
                loader.read(this, filename);
                // If the load is cancelled, the result is null and status stays LOADING for the
                // caller to change; a load that fails without throwing is ERROR_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMilliSeconds = currentTimeMilliSecs - loader.savedAtMillis;
                    if (maxAgeMilliSeconds > 0 && (ageMilliSeconds < 0 || ageMilliSeconds > maxAgeMilliSeconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Only a successful write returns early; a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so onDestroy can see the write, which it leaves alone
            // because the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, and callers set the status before broadcasting, so a
     * receiver that checks readStatus sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, playlistStatus.name());
                editor.commit();    // Write the status synchronously
            }
        }
    }

    /**
     * Reads the status field for EXTRA_STATUS, so callers must call setStatus first; the filename
     * and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The playlist itself is not put in the intent; it is made current before sending, so
     * receivers fetch it with getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        // Broadcast a successful save
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            // Broadcast a successful expansion and set currentPlaylist to the parameter playlist
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * All three helpers read the persisted status, which stays until the next setStatus; after a
     * finished load it is FRESH, STALE, NOT_FOUND or an error, so they return false.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand may be followed by a save.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
