/*
 * Shows a fixed set of audio tracks in a RecyclerView with a music control bar, and drives
 * playback through a bound AudioService. The playlist is either built straight from the track
 * resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio266434_PlaylistManager. That manager takes startService intents and answers with broadcasts
 * to PlaylistManagerReceiver. onStart binds the service and registers three receivers, and onStop
 * undoes both. Repeat and shuffle modes live in a preferences file and are pushed to both the
 * activity's playlist and the service's. Context-menu actions pass permission checks before
 * SetRingtoneService or AudioCacheService does the work.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so every user action arrives in onClick, onItemClick, onCreateContextMenu
 * or onContextItemSelected. Most playback actions are sent to AudioService as startService
 * intents, built from the action strings that the bound instance returns. Because of that they
 * need audioService to be non-null, which is only the case after playbackConnection has connected
 * and before onDestroy clears it.
 */
public class Audio266434 extends AndromoActivity implements View.OnClickListener,
                                        PlaylistAdapter.OnItemClickListener,
                                        PlaylistAdapter.OnContextMenuListener
{
        private static boolean firstRun = true;
        /**
         * Static, so every instance of this activity shares one navigator; isParentReachable asks
         * it whether the parent can be reached, passing the fixed string "material".
         */
        private static AndromoActivity.ParentNavigator
                                                          parentChecker = new AndromoActivity.ParentNavigator();

        // Internal constants.

    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * This value and its neighbours are storage-permission request codes. They travel through
     * ActivityCompat.requestPermissions and come back in onRequestPermissionsResult, where each
     * maps to one SOUND_TYPE_* value, so every code needs its own case there.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult. It
     * differs from the three storage codes so that onActivityResult can tell this result apart and
     * then resume the pending ringtone, notification or alarm request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    // Sound types passed to the set ringtone service
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * Sent to SetRingtoneService as the RINGTONE_TYPE extra, next to SOUND_TYPE_RINGTONE and
     * SOUND_TYPE_ALARM; getSoundTypeName throws IllegalArgumentException for any value other than
     * these three.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;
    /**
     * Passed as the FILENAME extra on the load, expand and save intents, so the playlist manager
     * reads and writes one file for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio266434_playlist.json";
    /**
     * Name of the shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate
     * from getPreferences(MODE_PRIVATE), where savePreferences keeps the list position and player
     * state.
     */
    private static final String MODE_PREFERENCES_NAME = "com.quaredex.seribulagu.dangdutkoplo.AudioActivity";
    // Dialog IDs
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * IDs for the managed dialogs: showDialog builds them through onCreateDialog and fills them in
     * onPrepareDialog, and removeDialog(PROGRESS_DIALOG) throws the cached instance away so the
     * next showDialog builds it again.
     */
    static final int PROGRESS_DIALOG = 3;
    /**
     * savePreferences writes this key and the two after it to the activity's private preferences;
     * of the three, only listIndex is read back, by setupAdapter, to restore the scroll position.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    /**
     * Stores playlist.getCurrentIndex() as an int next to the player state's enum name.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    // Keys for state saved in the bundle
    private static final String KEY_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    /**
     * These bundle keys carry the track info dialog's text across recreation, so the dialog shows
     * the same fields once onPrepareDialog runs again.
     */
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";

        // Internal fields.

        /** The recycler view. */
        protected RecyclerView recyclerView;

        /**
         * Created in onCreate; savePreferences reads the first fully visible row from it, and
         * setupAdapter scrolls it back to the stored row.
         */
        protected LinearLayoutManager layoutManager;

        /** The background color of the music controls. */
        private int toolbarColor;
        /** The text last shown as the track title. */
        private String statusText;
        /**
         * Assigned only in onServiceConnected and set to null in onDestroy. Until the binding
         * completes it is null, which is why nearly every action checks it first and silently does
         * nothing without it.
         */
        private AudioService audioService;
        /**
         * Each receiver field doubles as a registered flag: onStart registers a new receiver only
         * while the field is null, and onStop unregisters it and sets the field back to null, so a
         * receiver is never registered twice.
         */
        private AudioServiceReceiver serviceReceiver;
        /**
         * Set true and false by cacheConnection's callbacks; the cache service reference next to
         * it is what the context menu actions test, falling back to a startService intent when it
         * is null.
         */
        private boolean cacheServiceBound;
        private AudioCacheService cacheService;
        private SetRingtoneReceiver ringtoneReceiver;
        private PlaylistManagerReceiver playlistReceiver;
        /**
         * Cancelled with interruption and cleared in onStop so a running scan stops touching the
         * cache service and views after the screen leaves the foreground.
         */
        private CacheScanTask cacheScanTask;
        /**
         * The inflated audio_track_info layout of the current track info dialog; onPrepareDialog
         * fills it and onSaveInstanceState reads its scroll position, and both skip the work while
         * it is null.
         */
        private View trackInfoView;
        /** Whether the list must be refreshed */
        private boolean needsListRefresh;
        /**
         * Whether the activity is being destroyed because of a configuration
         * change.
         */
        private boolean retainedForConfig;
        /** The refresh menu item. */
        private MenuItem refreshMenuItem;
        /** Whether the refresh menu item should be visible. */
        private boolean needRefreshAction;
        /** The playlist for this activity. */
        private Playlist playlist;
        /** Whether the playlist is built from track resources that can be expanded. */
    private boolean playlistExpandable;
        /**
         * Cleared when the cache service disconnects, so no observer outlives the connection it
         * came with.
         */
        private CacheRequest cacheObserver;
        /** The metadata task (retrieves remote data). */
        TrackInfoTask metadataTask;
        /** The metadata item to use when showing the track info dialog. */
        AudioItem pendingTrackItem;
        /**
         * The last bad HTML retrieved as metadata, so it can be compared to
         * later values and lookups can be avoided if there is no change.
         */
        volatile String lastBadStreamUri;
        // Dialog state
        /** Whether the track info dialog is showing. */
        boolean showingTrackInfo;
        /** The scroll position of the track info dialog. */
        int trackInfoScrollY;
        /**
         * Filled either by the local or network metadata listener or by fillTrackInfo, read by
         * onPrepareDialog, and written to the bundle so a rotation redisplays the same text; an
         * empty or null value hides that field's section.
         */
        String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
        /** Whether the progress action must start once the options menu exists. */
        private boolean progressActive;
        /** The app variant, or -1 if not yet known. */
        int appVariant = -1;
        /** The display rotation when the activity was created. */
        private int displayRotation = -1;

        /**
         * -1 means no request is pending. checkStorageAndSave and requestWriteSettingsPermission
         * set both values, and every outcome (grant, denial, cancel, negative button) puts both
         * back to -1.
         */
        private int pendingRequestCode = -1;
        /**
         * Track index that the permission callbacks pass to setItemAsSound, since the platform
         * returns only the request code.
         */
        private int pendingTrackIndex = -1;
        /**
         * Overwritten in onStart from PodcastPreferences, so the STREAM default only holds before
         * the first onStart.
         */
        private PlayerType playerType = PlayerType.STREAM;

        /**
         * Reused by showToast so a fresh message replaces the text of the shown toast instead of
         * queueing another one behind it.
         */
        private Toast toast = null;

        /**
         * The seek bar and the views below are looked up lazily. onStop sets seekBar and
         * trackTitleView to null, so both are found again on the next use after the activity
         * returns.
         */
        private SeekBar seekBar;
        private TextView currentTimeView;
        private TextView totalTimeView;
        private TextView trackTitleView;
        private ImageButton playButton;
        private ImageButton pauseButton;

        /**
         * Both colours keep this initial value until applyThemeColors, called at the end of
         * onCreate and from onToolbarSwatchReady, replaces them; the indicator updaters tint with
         * whatever value they hold.
         */
        private int primaryColor = 0xdfffffff;
        private int accentColor = 0xdfffffff;
        /**
         * serviceBound turns true only in onServiceConnected, while bindRequested turns true as
         * soon as bindService is called. onStart checks both so it never binds twice, and onStop
         * unbinds when either is set, because a requested but not yet connected binding must also
         * be released.
         */
        private boolean serviceBound = false;
        private boolean bindRequested = false;
        /**
         * These flags gate the ringtone, notification, alarm and share entries in the context menu
         * and their handlers; the share-menu flag decides whether the options menu keeps the share
         * item. This class never assigns them after initialization.
         */
        private boolean ringtoneEnabled = true;
        private boolean notificationEnabled = true;
        private boolean alarmEnabled = true;
        private boolean shareEnabled = true;
        private boolean shareMenuEnabled = true;
        /**
         * Toggled by the blinker on each tick; its value decides whether the next tick shows or
         * hides the current time.
         */
        private boolean blinkVisible = false;
        /**
         * Created with the activity, so runnables posted to it run on the main thread;
         * showTrackInfo and the asset-error path rely on it to reach the dialogs from callbacks.
         */
        private final Handler handler = new Handler();

        /**
         * Receives the AudioService binding started in onStart or playTrack and reconciles this
         * activity's playlist with the one the service already holds.
         */
        private ServiceConnection playbackConnection = new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder binder) {
                        // The binder carries a reference to the service; this cast assumes
                        // AudioService's binder is a ServiceBinder whose reference still holds the
                        // live service.
                        audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                        serviceBound = true;
                        // Refreshes the seek bar, times and play/pause buttons at once, since
                        // playback may already be running when the activity binds.
                        updateSeekBar();

                        // A service left paused makes the current time start blinking at once,
                        // just as the Paused broadcast would.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                        }

                        // There are three cases. If the service already holds a playlist that
                        // has the same id as this one, the activity adopts the service's object, so both
                        // share one current index and state. If the service holds none, or an
                        // empty one, it is given this activity's playlist. If it holds a different
                        // non-empty playlist, nothing changes and the service keeps it.
                        if (playlist != null && audioService != null) {
                                Playlist servicePlaylist = audioService.getPlaylist();

                                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                                        if (playlist.hasSameId(servicePlaylist)) {
                                                playlist = servicePlaylist;
                                                // Adopting the service's object means later reads of
                                                // playlist.getCurrentIndex() and playlist.state come
                                                // from the same object the service advances.
                                                // playerType 0 and a released hold are applied
                                                // wherever this class hands a playlist to the
                                                // service.
                                                audioService.playerType = 0;
                                                audioService.setHoldPlayback(false);
                                                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                                                if (adapter != null) {
                                                        adapter.setPlaylist(servicePlaylist);
                                                }
                                        }
                                }
                                else {
                                        // An empty service playlist is replaced too, so the
                                        // service never keeps a zero-track list while this screen
                                        // has tracks.
                                        audioService.setPlaylist(playlist);
                                        audioService.playerType = 0;
                                        audioService.setHoldPlayback(false);
                                }

                                // The flag makes the first track start only once the service is
                                // ready; it is cleared at once so a later reconnection does not
                                // restart playback.
                                if (needsListRefresh) {
                                        playTrack(0);
                                        needsListRefresh = false;
                                }
                        }

                        // The indicators depend on loadShuffleMode and loadRepeatMode, whose
                        // fallbacks read the playlist and the service, so they are refreshed after
                        // the playlist choice above.
                        updateModeIndicators();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                        // Only the flag is cleared; audioService keeps its old reference until
                        // onDestroy, so code that checks audioService alone still reaches it.
                        serviceBound = false;
                }
        };

        private ServiceConnection cacheConnection = new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder binder) {
                        // Same binder pattern as playbackConnection; once connected the cache
                        // service loads this screen's own cache file before any cache action uses
                        // it.
                        cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                        cacheServiceBound = true;
                        cacheService.loadCache("Audio266434_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                        cacheServiceBound = false;
                        // The observer belongs to the lost connection, so it is dropped together
                        // with it.
                        cacheObserver = null;
                }
        };

        // Toggles the visibility of the current time while paused.
        private BlinkTimer blinker = new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                        // The toggle happens after the visibility is applied. With blinkVisible
                        // starting false, the first tick hides the time and sets the flag true,
                        // and the second tick shows it again, giving one on/off cycle per two
                        // ticks.
                        if (currentTimeView != null) {
                                if (blinkVisible) {
                                        currentTimeView.setVisibility(View.VISIBLE);
                                }
                                else {
                                        currentTimeView.setVisibility(View.INVISIBLE);
                                }

                                blinkVisible = !blinkVisible;
                        }
                }
        });

        /**
         * Reposts itself every 1000 ms only while the service is playing, so the chain ends by
         * itself on pause or stop; it also ends once onStop sets seekBar to null.
         */
        private Runnable seekUpdater = new Runnable() {
                @Override
                public final void run() {
                        if (audioService != null) {
                                if (seekBar != null) {
                                        // -1 means the service has no position; the bar is still
                                        // handed -1, which the SeekBar clamps to its minimum,
                                        // while the text shows 0:00.
                                        int position = audioService.getCurrentPosition();

                                        if (position != -1) {
                                                seekBar.setProgress(position);
                                                setCurrentTimeText(TimeFormat.format(position));
                                        }
                                        else {
                                                seekBar.setProgress(position);
                                                setCurrentTimeText("0:00");
                                        }

                                        if (audioService.isPlaying()) {
                                                seekBar.postDelayed(seekUpdater, 1000L);
                                        }
                                }
                        }
                }
        };

        /**
         * Builds the share text for an item as title plus a bracket of whichever of artist, album
         * and year are non-empty, separated by commas. For example title "Song", no artist, album
         * "B" and year "1999" gives "Song (B, 1999)", and a title alone gives "Song". A remote
         * item gets a space and its URI appended, an item without a title falls back to the URI
         * alone, and the result is always wrapped in the listening_to string.
         */
        private String formatNowPlaying(AudioItem item)
        {
                String nowPlaying = "";

                if (item != null) {
                        String name = item.title;

                        if (name != null && name.length() > 0) {
                                String artist = item.artist, album = item.album, year = item.year;
                                boolean hasArtist = artist != null && artist.length() > 0,
                                        hasAlbum = album != null && album.length() > 0,
                                        hasYear = year != null && year.length() > 0;

                                // With title only and no artist, album or year, the bracket is
                                // skipped entirely rather than producing "Song ()".
                                if (hasArtist || hasAlbum || hasYear) {
                                        nowPlaying = name + " (";

                                        if (hasArtist) {
                                                nowPlaying += artist;

                                                if (hasAlbum) {
                                                        nowPlaying += ", " + album;
                                                }

                                                if (hasYear) {
                                                        nowPlaying += ", " + year;
                                                }
                                        }
                                        else if (hasAlbum) {
                                                nowPlaying += album;

                                                if (hasYear) {
                                                        nowPlaying += ", " + year;
                                                }
                                        }
                                        else if (hasYear) {
                                                nowPlaying += year;
                                        }

                                        nowPlaying += ")";
                                }
                                else {
                                        nowPlaying = name;
                                }

                                // The URI is appended only when a title was present, because the
                                // no-title branch below already uses the URI as the whole text.
                                if (item.isRemote()) {
                                        if (nowPlaying.length() > 0) {
                                                nowPlaying += " ";
                                        }

                                        nowPlaying += item.uri;
                                }
                        }
                        else {
                                String streamUrl = item.uri;

                                if (streamUrl != null && streamUrl.length() > 0) {
                                        nowPlaying = item.uri;
                                }
                        }
                }

                // Even with a null item or no title and no URI, the empty text is still wrapped,
                // so the caller always gets the listening_to wording around whatever was built.
                return this.getString(R.string.listening_to, nowPlaying);
        }

        /**
         * requestCode is one of the three *_PERMISSION_REQUEST values, and position is a track
         * index. Both are kept in the pending fields because the permission callback returns only
         * the request code; onRequestPermissionsResult reads the track index back from
         * pendingTrackIndex.
         */
        private void checkStorageAndSave(int requestCode, final int position)
        {
                pendingRequestCode = requestCode;
                pendingTrackIndex = position;

                // With the storage permission already granted the sound is set at once; otherwise
                // the request is made, and the result arrives later in onRequestPermissionsResult
                // under the same request code.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // The platform reports true here after an earlier denial without "don't
                        // ask again", so the user first sees a confirm dialog explaining the
                        // request.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                                                  new DialogInterface.OnClickListener() {
                                                          @Override
                                                          public final void onClick(DialogInterface dialog, int which) {
                                                                  switch (which) {
                                                                          // showConfirmDialog gives OK and Cancel the same
                                                                          // listener, so only the positive button requests the
                                                                          // permission, using the request code stored before
                                                                          // the dialog opened.
                                                                          case DialogInterface.BUTTON_POSITIVE:
                                                                                  ActivityCompat.requestPermissions(Audio266434.this,
                                                                                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                                                    pendingRequestCode);
                                                                                  break;
                                                                          // Cancel clears the pending pair so a later
                                                                          // unrelated callback cannot act on this track.
                                                                          default:
                                                                                  pendingRequestCode = -1;
                                                                                  pendingTrackIndex = -1;
                                                                                  break;
                                                                  }
                                                          }
                                                  },
                                                  new DialogInterface.OnCancelListener() {
                                                          @Override
                                                          public final void onCancel(DialogInterface dialog) {
                                                                  pendingRequestCode = -1;
                                                                  pendingTrackIndex = -1;
                                                          }
                                                  }
                                );
                        }
                        else {
                                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                        }
                }
                else {
                        // Only the three known codes set a sound; any other code falls through,
                        // yet the pending pair is still cleared.
                        switch (requestCode) {
                                case RINGTONE_PERMISSION_REQUEST:
                                        this.setItemAsSound(position, SOUND_TYPE_RINGTONE);
                                        break;

                                case NOTIFICATION_PERMISSION_REQUEST:
                                        this.setItemAsSound(position, SOUND_TYPE_NOTIFICATION);
                                        break;

                                case ALARM_PERMISSION_REQUEST:
                                        this.setItemAsSound(position, SOUND_TYPE_ALARM);
                                        break;
                        }

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
        }

        /**
         * Asks the playlist manager to rebuild the playlist from the track resource arrays. The
         * manager fills the empty playlist built here, saves it because SAVE_AFTER_EXPANDING is
         * true, and broadcasts PLAYLIST_EXPANDED or ERROR. PlaylistManagerReceiver then installs
         * the playlist and stops the progress spinner that this method starts.
         */
        private void expandPlaylist()
        {
                Intent expandIntent = new Intent("com.quaredex.seribulagu.dangdutkoplo.Audio266434.PlaylistManager.action.EXPAND",
                                                 null, getApplicationContext(), Audio266434_PlaylistManager.class);

                // Build a separate playlist for the playlist manager to fill
                // in from the track resources.

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Must match the id used in onCreate: hasSameId compares these ids to decide
                // whether the service is already playing this screen's playlist, so differing
                // strings would make the service and the screen never recognise each other.
                builder.id = "Audio266434/playlist_748925_706481_266434";
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The saved modes are applied up front, and PlaylistManagerReceiver applies them
                // again to whatever playlist comes back.
                builder.order = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                Playlist augmentedPlaylist = builder.build();

                // Hand the playlist to the playlist manager directly instead
                // of passing it in the intent.

                Audio266434_PlaylistManager.setCurrentPlaylist(augmentedPlaylist);
                expandIntent.putExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266434_track_files);
                expandIntent.putExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266434_track_titles);
                expandIntent.putExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266434_track_descriptions);
                expandIntent.putExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266434_track_types);
                expandIntent.putExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                expandIntent.putExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                // The service starts before the spinner; if the options menu does not exist yet,
                // startProgressAction records the request and onCreateOptionsMenu shows the
                // spinner later.
                this.startService(expandIntent);
                this.startProgressAction();
        }

        /**
         * maxAgeMillis reaches the manager as MAX_AGE_MILLISECS; callers pass 0 or
         * DateUtils.DAY_IN_MILLIS (one day). The answer arrives as PLAYLIST_LOADED,
         * PLAYLIST_NOT_LOADED or ERROR, and PLAYLIST_NOT_LOADED triggers expandPlaylist.
         */
        private void loadPlaylist(long maxAgeMillis)
        {
                Intent loadIntent = new Intent("com.quaredex.seribulagu.dangdutkoplo.Audio266434.PlaylistManager.action.LOAD",
                                               null, this, Audio266434_PlaylistManager.class);
                loadIntent.putExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                // The manager receives the age limit here; passing 0 (from onCreate when track
                // info is being restored) asks for a reload whatever the file's age.
                loadIntent.putExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                this.startService(loadIntent);
        }

        /**
         * Sends the current playlist to the manager for saving under PLAYLIST_FILENAME. It is
         * called from onStop for expandable playlists and right after a playlist is loaded, and
         * the manager answers with PLAYLIST_SAVED.
         */
        private void savePlaylistFile()
        {
                Intent saveIntent = new Intent("com.quaredex.seribulagu.dangdutkoplo.Audio266434.PlaylistManager.action.SAVE",
                                               null, this, Audio266434_PlaylistManager.class);
                saveIntent.putExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                // Uses the same static hand-over as expandPlaylist, so the saved content is
                // whatever this field holds at the moment of the call.
                Audio266434_PlaylistManager.setCurrentPlaylist(playlist);
                this.startService(saveIntent);
        }

        /**
         * Records the list position and the playlist's state and current index. It runs on every
         * onPause and before a manual refresh, and does nothing before onCreate has created the
         * layout manager.
         */
        private void savePreferences()
        {
                if (layoutManager != null) {
                        // This returns NO_POSITION when no row is fully visible, for example on
                        // an empty list, and 0 is stored instead. setupAdapter scrolls back to
                        // this index.
                        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

                        if (listIndex == RecyclerView.NO_POSITION) {
                                listIndex = 0;
                        }

                        // getPreferences(MODE_PRIVATE) is this activity's own private file,
                        // separate from the mode preferences file.
                        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

                        if (prefs != null) {
                                SharedPreferences.Editor prefsEditor = prefs.edit();

                                if (prefsEditor != null) {
                                        prefsEditor.putInt(KEY_LIST_INDEX, listIndex);

                                        if (playlist != null) {
                                                // The state is stored as its enum name, so renaming
                                                // a state constant would make older stored values
                                                // unreadable by valueOf.
                                                prefsEditor.putString(KEY_PLAYER_STATE, playlist.state.name());
                                                prefsEditor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                                        }

                                        // commit writes synchronously, so the values are on disk
                                        // before onPause returns.
                                        prefsEditor.commit();
                                }
                        }
                }
        }

        /**
         * Reads the repeat mode from the mode preferences and defaults to OFF when nothing is
         * stored. valueOf throws IllegalArgumentException if the stored string names no RepeatMode
         * constant. The playlist, service and OFF fallbacks are used only when no preferences
         * object is returned.
         */
        private Playlist.RepeatMode loadRepeatMode()
        {
                Playlist.RepeatMode repeatMode = null;
                SharedPreferences modePrefs = getSharedPreferences(MODE_PREFERENCES_NAME, MODE_PRIVATE);

                if (modePrefs != null) {
                        repeatMode = Playlist.RepeatMode.valueOf(modePrefs.getString("REPEAT_MODE",
                                                                                     Playlist.RepeatMode.OFF.name()));
                }

                if (repeatMode == null) {
                        if (playlist != null) {
                                repeatMode = playlist.repeatMode;
                        }
                        else if (audioService != null) {
                                repeatMode = audioService.getRepeatMode();
                        }
                        else {
                                repeatMode = Playlist.RepeatMode.OFF;
                        }
                }

                return repeatMode;
        }

        /**
         * Pushes a repeat mode to the service, to this activity's playlist, to the indicator and
         * to the preferences file, in that order, then shows the message. The options menu passes
         * a null message, so its choices update silently while the indicator button shows a toast.
         */
        private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
        {
                if (audioService != null) {
                        audioService.setRepeatMode(mode);
                }

                if (playlist != null) {
                        playlist.repeatMode = mode;
                }

                this.updateRepeatIndicator(mode);
                SharedPreferences modePrefs = getSharedPreferences(MODE_PREFERENCES_NAME, MODE_PRIVATE);

                if (modePrefs != null) {
                        SharedPreferences.Editor modePrefsEditor = modePrefs.edit();

                        if (modePrefsEditor != null) {
                                modePrefsEditor.putString("REPEAT_MODE", mode.name());
                                modePrefsEditor.commit();
                        }
                }

                if (toastMessage != null && toastMessage.length() > 0) {
                        this.showToast(toastMessage);
                }
        }

        /**
         * Same pattern as loadRepeatMode for the playlist order, defaulting to SEQUENTIAL; an
         * unknown stored name makes valueOf throw.
         */
        private Playlist.PlaylistOrder loadShuffleMode()
        {
                Playlist.PlaylistOrder playlistMode = null;
                SharedPreferences modePrefs = getSharedPreferences(MODE_PREFERENCES_NAME, MODE_PRIVATE);

                if (modePrefs != null) {
                        playlistMode = Playlist.PlaylistOrder.valueOf(modePrefs.getString("PLAYLIST_MODE",
                                                                                          Playlist.PlaylistOrder.SEQUENTIAL.name()));
                }

                if (playlistMode == null) {
                        if (playlist != null) {
                                playlistMode = playlist.order;
                        }
                        else if (audioService != null) {
                                playlistMode = audioService.getPlaylistOrder();
                        }
                        else {
                                playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
                        }
                }

                return playlistMode;
        }

        /**
         * Applies the order to both playlists and persists it. Choosing SHUFFLE shuffles this
         * activity's playlist each time, even when it was already shuffled, so every toggle to
         * shuffle produces a fresh order.
         */
        private void setShuffleMode(Playlist.PlaylistOrder mode, String toastMessage)
        {
                if (playlist != null) {
                        playlist.order = mode;

                        if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                                playlist.shuffle();
                        }
                }

                // Keep the service's playlist in sync. If it has the same
                // items as this activity's playlist, it is not shuffled again.

                Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;

                if (servicePlaylist != null) {
                        // The service's playlist always takes the new order, even when it belongs
                        // to a different screen.
                        servicePlaylist.order = mode;

                        if (mode == Playlist.PlaylistOrder.SHUFFLE &&
                            !(playlist != null && servicePlaylist.sharesShuffleOrder(playlist))) {
                                servicePlaylist.shuffle();
                        }
                }

                this.updateShuffleIndicator(mode);
                SharedPreferences modePrefs = getSharedPreferences(MODE_PREFERENCES_NAME, MODE_PRIVATE);

                if (modePrefs != null) {
                        SharedPreferences.Editor modePrefsEditor = modePrefs.edit();

                        if (modePrefsEditor != null) {
                                modePrefsEditor.putString("PLAYLIST_MODE", mode.name());
                                modePrefsEditor.commit();
                        }
                }

                if (toastMessage != null && toastMessage.length() > 0) {
                        this.showToast(toastMessage);
                }
        }

        /**
         * True when the service's playlist has the same id as this activity's, whatever the playback state,
         * so paused and stopped count too. False while unbound or before a playlist exists.
         */
        private boolean isCurrentPlaylistPlaying()
        {
                return audioService != null && playlist != null?
                       playlist.hasSameId(audioService.getPlaylist()) :
                       false;
        }

        /**
         * Before Android 6.0 (API 23) the write-settings permission is granted at install time, so
         * the check only consults Settings.System.canWrite on newer devices.
         */
        private boolean canWriteSettings()
        {
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
        }

        /**
         * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on
         * devices without a cellular radio; a null manager counts as having phone service, so the
         * ringtone stays offered.
         */
        private boolean hasPhoneService()
        {
                TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
                return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        /**
         * Explains the need for the write-settings permission and, on OK, opens the system
         * settings screen for this app. The chosen action and track stay in the pending fields
         * until onActivityResult checks canWriteSettings again and then runs the storage check.
         */
        private void requestWriteSettingsPermission(int requestCode, final int position)
        {
                pendingRequestCode = requestCode;
                pendingTrackIndex = position;
                this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                                       new DialogInterface.OnClickListener() {
                                         @Override
                                         public final void onClick(DialogInterface dialog, int which) {
                                                 switch (which) {
                                                         case DialogInterface.BUTTON_POSITIVE:
                                                                 Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                                 // The package URI points the system screen at this
                                                                 // app's own toggle; it has to match the
                                                                 // application's package name.
                                                                 writeSettingsIntent.setData(Uri.parse("package:com.quaredex.seribulagu.dangdutkoplo"));
                                                                 startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                                                 break;

                                                         default:
                                                                 pendingRequestCode = -1;
                                                                 pendingTrackIndex = -1;
                                                                 break;
                                                 }
                                         }
                                       },
                                       new DialogInterface.OnCancelListener() {
                                         @Override
                                         public final void onCancel(DialogInterface dialog) {
                                                 pendingRequestCode = -1;
                                                 pendingTrackIndex = -1;
                                         }
                                       }
                );
        }

        @Override
        protected String getActivityTitleForAnalytics()
        {
                return getString(R.string.Audio266434_activity_title);
        }

        @Override
        protected String getActivityTypeForAnalytics()
        {
                return "Audio";
        }

        @Override
        protected boolean getHandleCustomWindowColor()
        {
                return false;
        }

        @Override
        public String[] getParentClassNamesArray()
        {
                // Reads the parent activity class names from a string array resource for the base
                // activity's navigation.
                return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
                // The settings screen returns no meaningful result code, so the permission is
                // checked directly after the user comes back.
                if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
                        // Now check whether the permission has been granted.

                        if (this.canWriteSettings()) {
                                // Both pending values must still be set; if either was cleared,
                                // the result arrives with nothing to continue.
                                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                                        this.checkStorageAndSave(pendingRequestCode, pendingTrackIndex);
                                }
                        }
                        else {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                }

                // super runs for every request code, including this one, so the base activity also
                // sees every result.
                super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        protected boolean isDetailActivity()
        {
                return false;
        }

        @Override
        protected boolean isToolbarEnabled()
        {
                return true;
        }

        @Override
        protected boolean isParentReachable()
        {
                return parentChecker.isReachable(this, "material");
        }

        /* (non-Javadoc)
         * @see android.app.Activity#onBackPressed()
         */
        @Override
        public void onBackPressed()
        {
                super.onBackPressed();
        }

        /* (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View view)
        {
                // A null view is ignored, and a view whose id matches none of the branches also
                // does nothing.
                if (view != null) {
                        int viewId = view.getId();

                        if (viewId == R.id.play) {
                                // Service takes this activity's playlist and
                                // plays its current track.

                                if (audioService != null) {
                                        // Play always hands this activity's playlist to the
                                        // service, replacing whatever the service held, and then
                                        // asks it to play the playlist's current index, or 0 when
                                        // there is no playlist.
                                        audioService.setPlaylist(playlist);
                                        audioService.playerType = 0;
                                        Intent intent = new Intent(audioService.getPlayAction(),
                                                                   null,
                                                                   this,
                                                                   audioService.getClass());
                                        intent.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                                        intent.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.PLAYER_TYPE", 0);
                                        this.startService(intent);

                                        getAnalyticsEventName();
                                        this.getActivityTitleForAnalytics();
                                }
                        }
                        else if (viewId == R.id.pause) {
                                // Pause and stop go to the service whatever playlist it is
                                // playing, unlike prev and next, which first check that it holds
                                // this one.
                                if (audioService != null) {
                                        Intent intent = new Intent(audioService.getPauseAction(),
                                                                   null,
                                                                   this,
                                                                   audioService.getClass());
                                        this.startService(intent);
                                }
                        }
                        else if (viewId == R.id.stop) {
                                if (audioService != null) {
                                        Intent intent = new Intent(audioService.getStopAction(),
                                                                   null,
                                                                   this,
                                                                   audioService.getClass());
                                        this.startService(intent);
                                }
                        }
                        else if (viewId == R.id.prev) {
                                // The service handles the control if it is
                                // playing this activity's playlist. Otherwise
                                // only the activity's playlist moves.

                                if (this.isCurrentPlaylistPlaying()) {
                                        Intent intent = new Intent(audioService.getPreviousAction(),
                                                                   null,
                                                                   this,
                                                                   audioService.getClass());
                                        this.startService(intent);
                                }
                                else if (playlist != null) {
                                        // Only the local current index moves; redrawing the
                                        // adapter shows the new current row without starting
                                        // playback.
                                        playlist.moveToPrevious();
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                        if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                        }
                                }
                                else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                        }
                        else if (viewId == R.id.next) {
                                if (this.isCurrentPlaylistPlaying()) {
                                        Intent intent = new Intent(audioService.getNextAction(),
                                                                   null,
                                                                   this,
                                                                   audioService.getClass());
                                        this.startService(intent);
                                }
                                else if (playlist != null) {
                                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                        if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                        }
                                }
                                else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                        }
                        else if (viewId == R.id.indicator_shuffle) {
                                // Shuffle is a two-state toggle read from the saved mode, so the
                                // button flips between SEQUENTIAL and SHUFFLE.
                                Playlist.PlaylistOrder mode = loadShuffleMode();

                                if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                                        this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                                }
                                else {
                                        this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                                }
                        }
                        else if (viewId == R.id.indicator_repeat) {
                                // Each press advances the repeat mode in a fixed cycle: OFF, then
                                // ONE_TRACK, then ALL_TRACKS, then back to OFF.
                                Playlist.RepeatMode mode = loadRepeatMode();

                                switch (mode) {
                                        case OFF:
                                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                                break;

                                        case ONE_TRACK:
                                                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                                break;

                                        case ALL_TRACKS:
                                                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                                                break;
                                }
                        }
                }
        }


        /* (non-Javadoc)
         * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
         */
        @Override
        public boolean onContextItemSelected(MenuItem item)
        {
                boolean consumed = true;
                // Items are added with the track index as item id and the action as group id (see
                // onCreateContextMenu): 1 is ringtone, 2 notification, 3 alarm, 4 share and 6
                // track info.
                int trackIndex = item.getItemId();

                if (trackIndex != -1) { // context menu has no specific item
                        switch (item.getGroupId()) {
                                case 1:
                                        // Set ringtone for specified track.

                                        if (ringtoneEnabled) {
                                                if (this.canWriteSettings()) {
                                                        this.checkStorageAndSave(RINGTONE_PERMISSION_REQUEST, trackIndex);
                                                }
                                                else {
                                                        this.requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, trackIndex);
                                                }
                                        }

                                        break;

                                case 2:
                                        // Set notification sound for specified
                                        // track.

                                        if (notificationEnabled) {
                                                if (this.canWriteSettings()) {
                                                        this.checkStorageAndSave(NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                                                }
                                                else {
                                                        this.requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                                                }
                                        }

                                        break;

                                case 3:
                                        // Set alarm sound for specified track.

                                        if (alarmEnabled) {
                                                if (this.canWriteSettings()) {
                                                        this.checkStorageAndSave(ALARM_PERMISSION_REQUEST, trackIndex);
                                                }
                                                else {
                                                        this.requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, trackIndex);
                                                }
                                        }

                                        break;

                                case 4:
                                        // Share the selected track.

                                        if (shareEnabled) {
                                                // The intent stays null when the playlist or the
                                                // item is missing, so no share sheet opens after an
                                                // error toast.
                                                Intent intent = null;

                                                if (playlist != null) {
                                                        AudioItem sharedItem = playlist.getItem(trackIndex);

                                                        if (sharedItem != null) {
                                                                String nowPlaying = this.formatNowPlaying(sharedItem);

                                                                if (nowPlaying.length() == 0) {
                                                                        nowPlaying = this.getString(R.string.listening_to, LocaleHelper.getAppName(this, appVariant));
                                                                }

                                                                intent = new Intent(Intent.ACTION_SEND);
                                                                intent.setType("text/plain");
                                                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                                        }
                                                        else {
                                                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                                               Toast.LENGTH_LONG).show();
                                                        }
                                                }
                                                else {
                                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                                }

                                                if (intent != null) {
                                                        this.startActivity(intent);
                                                }
                                        }

                                        break;

                                case 6:
                                        // Show track info.
                                        if (playlist != null) {
                                                AudioItem audioItem = playlist.getItem(trackIndex);

                                                if (audioItem != null) {
                                                        audioItem.type.isLiveStream();
                                                        // The fetch itself starts in onPrepareDialog for
                                                        // PROGRESS_DIALOG, which reads the item stored here,
                                                        // so the item must be stored before showDialog.
                                                        pendingTrackItem = audioItem;
                                                        this.showDialog(PROGRESS_DIALOG);
                                                }
                                        }

                                        break;

                                case 11:
                                        // Download and play.
                                        if (playlist != null) {
                                                AudioItem audioItem = playlist.getItem(trackIndex);

                                                // Only cacheable items that are not live streams are
                                                // downloaded; a stream has no finite file to store.
                                                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                                        if (cacheService != null) {
                                                                // With the cache service bound it is called
                                                                // directly; otherwise a DOWNLOAD intent starts the
                                                                // service with the same URI, and the true AUTOPLAY
                                                                // extra matches the last argument passed here.
                                                                cacheService.download(audioItem.uri, false, true);
                                                        }
                                                        else {
                                                                Intent intent = new Intent("com.quaredex.seribulagu.dangdutkoplo.AudioCache.action.DOWNLOAD", null,
                                                                                           this.getApplicationContext(),
                                                                                           AudioCacheService.class);
                                                                intent.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FROM_URI", audioItem.uri);
                                                                intent.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.AUTOPLAY", true);
                                                                this.startService(intent);
                                                        }

                                                        getAnalyticsEventName();
                                                        this.getActivityTitleForAnalytics();
                                                }
                                        }
                                        break;

                                case 12:
                                        // Download without playing.
                                        if (playlist != null) {
                                                AudioItem audioItem = playlist.getItem(trackIndex);

                                                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                                        if (cacheService != null) {
                                                                cacheService.download(audioItem.uri, false, false);
                                                        }
                                                        else {
                                                                Intent intent = new Intent("com.quaredex.seribulagu.dangdutkoplo.AudioCache.action.DOWNLOAD", null,
                                                                                           this.getApplicationContext(),
                                                                                           AudioCacheService.class);
                                                                intent.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FROM_URI", audioItem.uri);
                                                                intent.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.AUTOPLAY", false);
                                                                this.startService(intent);
                                                        }
                                                }
                                        }
                                        break;

                                case 13:
                                        // Cancel download.
                                        if (playlist != null && cacheService != null) {
                                                // Cancelling needs the bound cache service; unlike
                                                // download and delete there is no intent fallback,
                                                // so nothing happens while it is unbound.
                                                AudioItem audioItem = playlist.getItem(trackIndex);

                                                if (audioItem != null) {
                                                        cacheService.cancelDownload(audioItem.uri);
                                                }
                                        }
                                        break;

                                case 14:
                                        // Groups 14 and 15 take the same path: the chosen row
                                        // becomes current and the service plays it.
                                        this.playTrack(trackIndex);

                                        getAnalyticsEventName();
                                        this.getActivityTitleForAnalytics();
                                        break;

                                case 15:
                                        this.playTrack(trackIndex);

                                        getAnalyticsEventName();
                                        this.getActivityTitleForAnalytics();
                                        break;

                                case 16:
                                        // Pause the selected track
                                        if (audioService != null && playlist != null) {
                                                // The pause is sent only when the service holds this
                                                // activity's playlist and isCurrentIndex returns true for
                                                // the index; otherwise nothing is sent. Group 17
                                                // follows the same rule.
                                                if (playlist.hasSameId(audioService.getPlaylist()) &&
                                                    playlist.isCurrentIndex(trackIndex)) {
                                                        // playerType is reset and the hold released before
                                                        // pausing, as at every other point where this class
                                                        // commands the service for its own playlist.
                                                        audioService.playerType = 0;
                                                        audioService.setHoldPlayback(false);
                                                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                                                                        this, audioService.getClass());
                                                        this.startService(pauseIntent);
                                                }
                                        }
                                        break;

                                case 17:
                                        // Stop the selected track
                                        if (audioService != null && playlist != null) {
                                                if (playlist.hasSameId(audioService.getPlaylist()) &&
                                                    playlist.isCurrentIndex(trackIndex)) {
                                                        audioService.playerType = 0;
                                                        audioService.setHoldPlayback(false);
                                                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                                                                       this, audioService.getClass());
                                                        this.startService(stopIntent);
                                                }
                                        }
                                        break;

                                case 18:
                                        // Reset the saved position to the start.
                                        if (audioService != null && playlist != null) {
                                                // Reset only counts when something changed. If the
                                                // service is on this track, playback seeks to 0 and
                                                // the cached progress is zeroed; otherwise only the
                                                // cached progress is zeroed. With no cache service
                                                // and another track playing, nothing changes and the
                                                // list is not redrawn.
                                                boolean reset = false;

                                                if (playlist.hasSameId(audioService.getPlaylist()) &&
                                                    playlist.isCurrentIndex(trackIndex)) {
                                                        audioService.playerType = 0;
                                                        audioService.setHoldPlayback(false);
                                                        audioService.seekTo(0);

                                                        if (cacheService != null) {
                                                                // The cache progress is keyed by getItemKey rather
                                                                // than by URI, unlike the download and delete calls.
                                                                cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                                                        }

                                                        reset = true;
                                                }
                                                else if (cacheService != null) {
                                                        cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                                                        reset = true;
                                                }

                                                if (reset) {
                                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                                        if (adapter != null) {
                                                                adapter.notifyDataSetChanged();
                                                        }
                                                }
                                        }
                                        break;

                                case 19:
                                        // Delete the cached file.
                                        if (playlist != null) {
                                                AudioItem audioItem = playlist.getItem(trackIndex);

                                                if (audioItem != null) {
                                                        if (cacheService != null) {
                                                                // Delete uses the same direct-call or DELETE-intent
                                                                // fallback as download, keyed by the item's URI.
                                                                cacheService.deleteCachedFile(audioItem.uri);
                                                        }
                                                        else {
                                                                Intent intent = new Intent("com.quaredex.seribulagu.dangdutkoplo.AudioCache.action.DELETE", null,
                                                                                           this.getApplicationContext(),
                                                                                           AudioCacheService.class);
                                                                intent.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.FROM_URI", audioItem.uri);
                                                                this.startService(intent);
                                                        }
                                                }
                                        }
                                        break;

                                default:
                                        // Groups this switch does not handle go to the base
                                        // activity, which handles the base class's own context
                                        // items.
                                        consumed = super.onContextItemSelected(item);
                                        break;
                        }
                }
                else {
                        // Menu click handled by parent menu.

                        consumed = super.onContextItemSelected(item);
                }

                return consumed;
        }

        /* (non-Javadoc)
         * @see android.app.Activity#onCreate(android.os.Bundle)
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
                // super.onCreate comes first so the base activity can set the content view
                // (through the setContentView override) before any findViewById below.
                super.onCreate(savedInstanceState);

                this.setToolbarTitle(R.string.Audio266434_activity_title);
                // The music controls are a ViewStub inflated with the music_controls layout.
                // Setting NO_ID as the inflated id keeps whatever id the inflated layout declares,
                // and a stub that fails to inflate is hidden.
                ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

                if (musicControlsStub != null) {
                        musicControlsStub.setLayoutResource(R.layout.music_controls);
                        musicControlsStub.setInflatedId(View.NO_ID);

                        if (musicControlsStub.inflate() == null) {
                                musicControlsStub.setVisibility(View.GONE);
                        }
                }

                // Both buttons may already be cached, so each is looked up only while null; every
                // control then routes its clicks to onClick.
                if (playButton == null) {
                        playButton = (ImageButton)findViewById(R.id.play);
                }

                if (playButton != null) {
                        playButton.setOnClickListener(this);
                }

                if (pauseButton == null) {
                        pauseButton = (ImageButton)findViewById(R.id.pause);
                }

                if (pauseButton != null) {
                        pauseButton.setOnClickListener(this);
                }

                ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
                if (imageButton != null) {
                        imageButton.setOnClickListener(this);
                }

                imageButton = (ImageButton)findViewById(R.id.next);
                if (imageButton != null) {
                        imageButton.setOnClickListener(this);
                }

                imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
                if (imageButton != null) {
                        imageButton.setOnClickListener(this);
                }

                imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
                if (imageButton != null) {
                        imageButton.setOnClickListener(this);
                }

                // The RecyclerView has a fixed size.
                recyclerView = (RecyclerView)findViewById(R.id.recycler);
                // A fixed size lets the RecyclerView skip re-measuring itself when the adapter's
                // contents change, which happens often through notifyDataSetChanged.
                recyclerView.setHasFixedSize(true);
                layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);

                // appVariant is computed once; -1 means not yet known. The share fallbacks pass it
                // to LocaleHelper.getAppName.
                if (appVariant == -1) {
                        // The locale index is stored as appVariant, which later picks the app name
                        // for share text when nothing better is available.
                        appVariant = LocaleHelper.getLocaleIndex(this);
                }

                boolean trackInfoFetchPending = false;

                // A bundle means recreation, for example after rotation: dialog text, the track
                // under fetch, the last status text and the refresh-action flags come back so the
                // same dialog and spinner can reappear.
                if (savedInstanceState != null) {
                        // Activity is being restored after being closed.
                        showingTrackInfo = savedInstanceState.getBoolean(KEY_TRACK_INFO_SHOWING);
                        lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
                        pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
                        // A restored pending item means the progress dialog was fetching metadata
                        // when the activity went away, which forces an immediate playlist reload
                        // below.
                        trackInfoFetchPending = pendingTrackItem != null;
                        trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
                        trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
                        trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
                        trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
                        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                        statusText = savedInstanceState.getString("StatusText");

                        if (statusText != null) {
                                // The status text is shown again at once instead of waiting for
                                // the next broadcast from the service.
                                setTrackTitleText(statusText);
                        }

                        progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
                        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
                }

                // Cleared on every creation, so only code that later sets it can make the first
                // track start automatically.
                needsListRefresh = false;

                if (Audio266434_PlaylistManager.isLoading(this)) {
                        // The playlist manager is still working on this
                        // playlist; its broadcast will finish the setup.
                        if (savedInstanceState == null) {
                                // Without a bundle the expandable flag is computed fresh; the
                                // refresh item is offered only for an expandable playlist.
                                playlistExpandable = Playlist.isExpandable(this, R.array.Audio266434_track_types,
                                                                  R.array.Audio266434_track_files);
                                needRefreshAction = playlistExpandable;
                        }

                        // The spinner runs only while the manager expands; a plain load in
                        // progress shows nothing.
                        if (Audio266434_PlaylistManager.isExpanding(this)) {
                                this.startProgressAction();
                        }
                }
                else {
                        // With the manager idle, an expandable playlist is requested from the
                        // manager and arrives through a broadcast, while a fixed playlist is built
                        // here synchronously.
                        playlistExpandable = Playlist.isExpandable(this, R.array.Audio266434_track_types,
                                                          R.array.Audio266434_track_files);

                        if (playlistExpandable) {
                                needRefreshAction = true;

                                // Reload the saved playlist right away when
                                // restoring track info; otherwise only if it is
                                // older than a day.

                                this.loadPlaylist((showingTrackInfo || trackInfoFetchPending)? 0 : DateUtils.DAY_IN_MILLIS);
                        }
                        else {
                                // The non-expandable case builds the playlist directly from the
                                // four resource arrays with the same id as in expandPlaylist, then
                                // installs the adapter at once; no broadcast is involved.
                                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                                builder.id = "Audio266434/playlist_748925_706481_266434";

                                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                                                                 R.array.Audio266434_track_files,
                                                                 R.array.Audio266434_track_titles,
                                                                 R.array.Audio266434_track_descriptions,
                                                                 R.array.Audio266434_track_types);
                                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                                resourceBuilder.order = this.loadShuffleMode();
                                resourceBuilder.repeatMode = this.loadRepeatMode();
                                resourceBuilder.ownerClassName = this.getClass().getName();
                                playlist = resourceBuilder.build();
                                setupAdapter();
                        }
                }

                // Lets the hardware volume keys control the music stream while this screen is in
                // front, even before anything plays.
                this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                // Load the ad banner.

                AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

                // Grab the current rotation from the window manager.
                Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                if (display != null) {
                        // The rotation at creation time is recorded in displayRotation; it is left
                        // at -1 when no display is returned.
                        displayRotation = display.getRotation();
                }

                // -1 means no swatch colour yet, so the controls take the toolbar theme's colours
                // until onToolbarSwatchReady supplies one.
                this.applyThemeColors(-1);
        }

        /**
         * Shows exactly one of play and pause. Pause appears only when the caller says playback is
         * running and the service holds this activity's playlist, so another screen's playback
         * leaves play visible here.
         */
        private void updatePlayPauseButtons(boolean playing)
        {
                boolean showPause = playing && isCurrentPlaylistPlaying();

                if (playButton == null) {
                        playButton = (ImageButton)findViewById(R.id.play);
                }

                if (playButton != null) {
                        if (showPause) {
                                playButton.setVisibility(View.GONE);
                        }
                        else {
                                playButton.setVisibility(View.VISIBLE);
                        }
                }

                if (pauseButton == null) {
                        pauseButton = (ImageButton)findViewById(R.id.pause);
                }

                if (pauseButton != null) {
                        if (showPause) {
                                pauseButton.setVisibility(View.VISIBLE);
                        }
                        else {
                                pauseButton.setVisibility(View.GONE);
                        }
                }
        }

        /**
         * Managed dialogs are built once per id and cached by the activity until removeDialog.
         * This method builds the objects, while onPrepareDialog, which runs on every showDialog,
         * fills them and starts the fetch.
         */
        @Override
        protected Dialog onCreateDialog(int id)
        {
                Dialog dialog = null;

                switch (id) {
                        case TRACK_INFO_DIALOG:
                                LayoutInflater inflater = LayoutInflater.from(this);
                                // trackInfoView is replaced every time the dialog is built, so
                                // onPrepareDialog and onSaveInstanceState always work on the views
                                // of the current dialog.
                                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                                @Override
                                                public final void onClick(DialogInterface dialog, int which) {
                                                        // Closing by OK or cancel clears the flag, so
                                                        // onSaveInstanceState no longer records a showing
                                                        // dialog and a rotation does not bring it back.
                                                        showingTrackInfo = false;
                                                }
                                        };
                                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                                                @Override
                                                public final void onCancel(DialogInterface dialog) {
                                                        showingTrackInfo = false;
                                                }
                                        };
                                dialog = new AlertDialog.Builder(this)
                                         .setCancelable(true)
                                         .setView(trackInfoView)
                                         .setPositiveButton(android.R.string.ok, listener)
                                         .setOnCancelListener(cancelListener)
                                         .create();
                                break;

                        case PROGRESS_DIALOG:
                                ProgressDialog progressDialog = new ProgressDialog(this);
                                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                                progressDialog.setIndeterminate(true);
                                progressDialog.setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                                @Override
                                                public final void onCancel(DialogInterface dialog) {
                                                        // Stop the task and ignore its values.
                                                        if (metadataTask != null) {
                                                                // Cancelling the AsyncTask keeps its result from
                                                                // being delivered. Clearing the item and removing
                                                                // the dialog make the next track info request build
                                                                // a fresh progress dialog and fetch again.
                                                                metadataTask.cancel(true);
                                                                metadataTask = null;
                                                                pendingTrackItem = null;
                                                                removeDialog(PROGRESS_DIALOG);
                                                        }
                                                }
                                        }
                                );

                                dialog = progressDialog;
                                break;

                        default:
                                dialog = super.onCreateDialog(id);
                                break;
                }

                return dialog;
        }

        private void startProgressAction()
        {
                // The progress animation needs the refresh menu item. If the
                // options menu has not been created yet, start it later.

                if (refreshMenuItem != null) {
                        // A ProgressBar set as the refresh item's action view replaces its icon
                        // with a spinner until stopProgressAction clears it.
                        MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
                        progressActive = false;
                }
                else {
                        // The request is recorded and saved in the bundle, and onCreateOptionsMenu
                        // calls this method again once the item exists.
                        progressActive = true;
                }
        }

        /**
         * Clears the spinner if the item exists and always drops a pending request, so a spinner
         * requested before the menu existed never appears after a stop.
         */
        void stopProgressAction()
        {
                if (refreshMenuItem != null) {
                        MenuItemCompat.setActionView(refreshMenuItem, null);
                }

                progressActive = false;
        }

    private static String getAnalyticsEventName()
    {
        // "Audio" lower-cased plus "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A swatchColor of -1 means no swatch color, and the controls background is then left
     * unchanged. swatchTextColor is passed to applyThemeColors as its primary color, so -1 there
     * also falls back to the theme.
     */
    @Override
        protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
        {
                // A swatch colour of -1 leaves the controls background as it was.
                if (swatchColor != -1) {
                        toolbarColor = swatchColor;
                        // The controls pane is found by the same id as the ViewStub, which assumes
                        // the inflated layout's root uses that id and is a LinearLayout.
                        LinearLayout controlsPane = (LinearLayout)findViewById(R.id.music_controls);

                        if (controlsPane != null) {
                                controlsPane.setBackgroundColor(toolbarColor);
                        }
                }

                this.applyThemeColors(swatchTextColor);
        }

        private void updateShuffleIndicator(Playlist.PlaylistOrder playlistMode)
        {
                // SHUFFLE keeps the current image and switches only the tint to the primary
                // colour; SEQUENTIAL and any other value reset the shuffle image with the accent
                // tint, so the active state stands out by colour.
                ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

                if (button != null) {
                        switch (playlistMode) {
                                case SEQUENTIAL:
                                        Drawable buttonImage = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                                        button.setImageDrawable(buttonImage);
                                        button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                                        break;

                                case SHUFFLE:
                                        button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                                        break;

                                default:
                                        buttonImage = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                                        button.setImageDrawable(buttonImage);
                                        button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                                        break;
                        }
                }
        }

        private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
        {
                // OFF uses the plain repeat icon in the accent colour, ONE_TRACK the repeat-one
                // icon and ALL_TRACKS the plain icon, both in the primary colour, so the on states
                // stand out from off.
                ImageView button = (ImageView)findViewById(R.id.indicator_repeat);

                if (button != null) {
                        switch (repeatMode) {
                                case OFF:
                                        Drawable buttonImage = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                                        button.setImageDrawable(buttonImage);
                                        button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                                        break;

                                case ONE_TRACK:
                                        buttonImage = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                                        button.setImageDrawable(buttonImage);
                                        button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                                        break;

                                case ALL_TRACKS:
                                        buttonImage = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                                        button.setImageDrawable(buttonImage);
                                        button.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                                        button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                                        break;

                                default:
                                        buttonImage = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                                        button.setImageDrawable(buttonImage);
                                        button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                                        break;
                        }
                }
        }

        private void updateModeIndicators()
        {
                // Both indicators are drawn from the saved modes rather than from a playlist, so
                // they stay right even when no playlist exists yet.
                this.updateShuffleIndicator(this.loadShuffleMode());
                this.updateRepeatIndicator(this.loadRepeatMode());
        }

        /**
         * OK and Cancel share one listener, so callers tell them apart by the which argument;
         * dismissing with back or a touch outside goes to the separate cancel listener.
         */
        private void showConfirmDialog(String message,
                                       DialogInterface.OnClickListener listener,
                                       DialogInterface.OnCancelListener cancelListener)
        {
                new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
        }

        /**
         * Makes the given index current and asks the service to play it. The index moves even when
         * nothing can play, and nothing is sent when the adapter has no item at that index or the
         * service is not bound.
         */
        private void playTrack(int trackIndex)
        {
                if (playlist != null) {
                        playlist.setCurrentIndex(trackIndex);
                }

                // Service takes this activity's playlist and starts playing
                // the clicked track.

                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                // The item is looked up through the adapter, so it comes from the playlist last
                // given to the adapter.
                AudioItem audioItem = adapter != null? (AudioItem)adapter.getItem(trackIndex) : null;

                if (audioItem != null && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setHoldPlayback(false);

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.TRACK_INDEX", trackIndex);
                        this.startService(intent);

                        // Dropping the title view reference makes the next updateSeekBar call read
                        // the now-playing text from the service again.
                        trackTitleView = null;

                        // When not yet bound, the same play intent is also used to bind, and
                        // updateSeekBar runs once onServiceConnected fires.
                        if (!serviceBound) {
                                bindRequested = true;
                                this.bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                        }
                        else {
                                this.updateSeekBar();
                        }
                }
        }

        /**
         * trackIndex is a track index and soundType one of the SOUND_TYPE_* values. External
         * storage must be mounted, live streams cannot become a sound, and a ringtone needs phone
         * service. The work itself runs in SetRingtoneService, which receives the item, the
         * playlist folder and the type.
         */
        private void setItemAsSound(int trackIndex, int soundType)
        {
                String state = Environment.getExternalStorageState();

                if (Environment.MEDIA_MOUNTED.equals(state)) {
                        if (playlist != null) {
                                // An index outside the playlist yields null and the
                                // could-not-get-item toast instead of an exception.
                                AudioItem selectedItem = playlist.isValidIndex(trackIndex)?
                                                         playlist.getItem(trackIndex) :
                                                         null;

                                if (selectedItem != null) {
                                        if (selectedItem.type.isLiveStream()) {
                                                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                                                                    this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                                        } else if (!hasPhoneService() && soundType == SOUND_TYPE_RINGTONE) {
                                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                        } else {
                                                // Let the service set the ringtone,
                                                // notification sound, or alarm.

                                                Intent intent = new Intent(this, SetRingtoneService.class);
                                                intent.putExtra("com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.AUDIO_ITEM", selectedItem);
                                                // The playlist folder travels with the item, so the
                                                // service can locate the track's file as the
                                                // playlist stores it.
                                                intent.putExtra("com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                                intent.putExtra("com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.RINGTONE_TYPE", soundType);
                                                this.startService(intent);
                                        }
                                } else {
                                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                        } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                                                            this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                }
        }

        /**
         * Maps a SOUND_TYPE_* value to its display string for the error toasts; any other value
         * throws, so callers must pass one of the three constants.
         */
        private String getSoundTypeName(int soundType)
        {
                String soundTypeName = null;

                switch (soundType) {
                        case SOUND_TYPE_RINGTONE:
                                soundTypeName = this.getString(R.string.ringtone);
                                break;

                        case SOUND_TYPE_NOTIFICATION:
                                soundTypeName = this.getString(R.string.notification_sound);
                                break;

                        case SOUND_TYPE_ALARM:
                                soundTypeName = this.getString(R.string.alarm_sound);
                                break;

                        default:
                                throw new IllegalArgumentException("Invalid type: " + soundType);
                }

                return soundTypeName;
        }

        /**
         * An empty or null message shows nothing. The single toast is created lazily with empty
         * text and then reused, with setText before each show.
         */
        private void showToast(String toastMessage)
        {
                if (toastMessage != null && toastMessage.length() > 0) {
                        if (this.toast == null) {
                                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                        }

                        if (this.toast != null) {
                                this.toast.setText(toastMessage);
                                this.toast.show();
                        }
                }
        }

        /**
         * Sets primaryColor from the argument or, for -1, from the toolbar theme; with -1 and no
         * toolbar theme the previous value stays. The accent starts equal to the primary and takes
         * the theme's secondary colour when a theme exists. The play, pause, prev and next buttons
         * and the three text views get the primary colour, while the shuffle and repeat buttons
         * get the accent.
         */
        private void applyThemeColors(int primaryColor)
        {
                // Without a given color, the primary color comes from the
                // toolbar theme.

                if (primaryColor == -1) {
                        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

                        if (themeId != 0) {
                                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                        }
                }
                else {
                        this.primaryColor = primaryColor;
                }

                // The accent starts as the primary color and stays that way when there is no
                // toolbar theme. getSecondaryColor also gets the primary color as its fallback.
                this.accentColor = this.primaryColor;

                // The accent color falls back to the primary color if the
                // toolbar theme has none.

                int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

                if (themeId != 0) {
                        this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
                }

                ImageView button = (ImageView)findViewById(R.id.play);
                if (button != null) {
                        button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                }

                button = (ImageView)findViewById(R.id.pause);
                if (button != null) {
                        button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                }

                TextView textView = (TextView)findViewById(R.id.track_title);
                if (textView != null) {
                        textView.setTextColor(this.primaryColor);
                }

                textView = (TextView)findViewById(R.id.time_current);
                if (textView != null) {
                        textView.setTextColor(this.primaryColor);
                }

                button = (ImageView)findViewById(R.id.prev);
                if (button != null) {
                        button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                }

                button = (ImageView)findViewById(R.id.next);
                if (button != null) {
                        button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                }

                button = (ImageView)findViewById(R.id.indicator_shuffle);
                if (button != null) {
                        button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                }

                button = (ImageView)findViewById(R.id.indicator_repeat);
                if (button != null) {
                        button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                }

                textView = (TextView)findViewById(R.id.time_total);
                if (textView != null) {
                        textView.setTextColor(this.primaryColor);
                }
        }

        /* (non-Javadoc)
         * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu)
        {
                MenuInflater inflater = this.getMenuInflater();
                inflater.inflate(R.menu.audio_list_options_menu, menu);

                // When sharing is on, the share item is forced into the toolbar with its own icon;
                // when off it is removed from the inflated menu.
                if (shareMenuEnabled) {
                        MenuItem shareItem = menu.findItem(R.id.share);

                        if (shareItem != null) {
                                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                                if (shareItem != null) {
                                        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                        shareItem.setIcon(R.drawable.ic_share_black_24dp);
                                }
                        }
                }
                else {
                        menu.removeItem(R.id.share);
                }

                // Keep a reference to the refresh item and start its
                // progress action if that was requested earlier.

                if (needRefreshAction) {
                        // The refresh item is kept only for expandable playlists, and a spinner
                        // requested before the menu existed starts now.
                        refreshMenuItem = menu.findItem(R.id.refresh);

                        if (progressActive) {
                                this.startProgressAction();
                        }
                }
                else {
                        refreshMenuItem = null;
                        menu.removeItem(R.id.refresh);
                }

                return super.onCreateOptionsMenu(inflater, menu, false);
        }

        /* (non-Javadoc)
         * @see android.app.Activity#onDestroy()
         */
        @Override
        protected void onDestroy()
        {
                // The metadata task is cancelled so its callback cannot touch this destroyed
                // activity; the binding itself was already released in onStop.
                super.onDestroy();

                if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                }

                pendingTrackItem = null;
                audioService = null;
        }

        /* (non-Javadoc)
         * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem menuItem)
        {
                boolean consumed = false;

                switch (menuItem.getItemId()) {
                        case R.id.goto_current_track:
                                // This item always reports that there is no current track and
                                // never scrolls the list.
                                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                                consumed = true;
                                break;

                        case R.id.repeat_mode_off:
                                // Repeat choices need a playlist and are consumed only then;
                                // shuffle choices run without one and leave consumed false, so
                                // super.onOptionsItemSelected also sees them.
                                if (playlist != null) {
                                        this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                                        consumed = true;
                                }

                                break;

                        case R.id.repeat_mode_single:
                                if (playlist != null) {
                                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                                        consumed = true;
                                }

                                break;

                        case R.id.repeat_mode_all:
                                if (playlist != null) {
                                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                                        consumed = true;
                                }

                                break;

                        case R.id.shuffle_mode_off:
                                this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                                break;

                        case R.id.shuffle_mode_on:
                                this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                                break;

                        case R.id.refresh:
                                // The list position is saved first so that setupAdapter, run when
                                // the expanded playlist arrives, scrolls back to the same row.
                                this.savePreferences();
                                this.expandPlaylist();

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                                consumed = true;
                                break;

                        case R.id.stop:
                                if (audioService != null) {
                                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        this.startService(intent);
                                }

                                consumed = true;
                                break;

                        case R.id.share:
                                String nowPlaying = "";

                                // While the service has prepared a track, its now-playing text is
                                // preferred, skipping the no-track placeholder, and a remote
                                // item's URI is appended. Otherwise the current item of this
                                // activity's playlist is formatted locally. Empty text falls back
                                // to the app name.
                                if (audioService != null && audioService.isPrepared()) {
                                        String name = audioService.getNowPlayingText();

                                        if (name != null && name.length() > 0) {
                                                if (!name.equals(this.getString(R.string.no_track))) {
                                                        nowPlaying = this.getString(R.string.listening_to, name);
                                                }
                                        }

                                        AudioItem item = audioService.getCurrentItem();

                                        if (item != null) {
                                                if (item.isRemote()) {
                                                        if (!nowPlaying.isEmpty()) {
                                                                nowPlaying += " ";
                                                        }

                                                        nowPlaying += item.uri;
                                                }
                                        }
                                }
                                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                                        nowPlaying = this.formatNowPlaying(playlist.getCurrentItem());
                                }

                                if (nowPlaying.isEmpty()) {
                                        nowPlaying = this.getString(R.string.listening_to, LocaleHelper.getAppName(this, appVariant));
                                }

                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                this.startActivity(sendIntent);
                                consumed = true;
                                break;
                }

                return consumed || super.onOptionsItemSelected(menuItem);
        }

        /* (non-Javadoc)
         * @see android.app.Activity#onPause()
         */
        @Override
        protected void onPause()
        {
                super.onPause();

                // Save the list position and the playlist state.

                this.savePreferences();
                // Set back to false on every pause; onRetainCustomNonConfigurationInstance sets it
                // true when the activity is being recreated for a configuration change.
                retainedForConfig = false;
        }

        /* (non-Javadoc)
         * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
         */
        @Override
        protected void onPrepareDialog(int id, Dialog dialog)
        {
                super.onPrepareDialog(id, dialog);

                if (id == TRACK_INFO_DIALOG) {
                        // Fill in the track info. Fields without a value are
                        // hidden together with their heading and divider line.

                        if (showingTrackInfo && trackInfoView != null) {
                                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                                if (textView != null) {
                                        // A missing title shows the track_has_no_title string
                                        // instead of leaving the field blank.
                                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                                textView.setText(trackInfoTitle);
                                        } else {
                                                textView.setText(this.getString(R.string.track_has_no_title));
                                        }
                                }

                                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                                // Each optional field follows the same rule: with text the
                                // heading, divider and value are shown, and without text all three
                                // are hidden so no empty section remains.
                                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                                        if (artistHeading != null) {
                                                artistHeading.setVisibility(View.VISIBLE);
                                        }

                                        if (artistLine != null) {
                                                artistLine.setVisibility(View.VISIBLE);
                                        }

                                        if (artistText != null) {
                                                artistText.setText(trackInfoArtist);
                                                artistText.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (artistHeading != null) {
                                                artistHeading.setVisibility(View.GONE);
                                        }

                                        if (artistLine != null) {
                                                artistLine.setVisibility(View.GONE);
                                        }

                                        if (artistText != null) {
                                                artistText.setVisibility(View.GONE);
                                        }
                                }

                                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                                View albumLine = trackInfoView.findViewById(R.id.album_line);
                                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                                        if (albumHeading != null) {
                                                albumHeading.setVisibility(View.VISIBLE);
                                        }

                                        if (albumLine != null) {
                                                albumLine.setVisibility(View.VISIBLE);
                                        }

                                        if (albumText != null) {
                                                albumText.setText(trackInfoAlbum);
                                                albumText.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (albumHeading != null) {
                                                albumHeading.setVisibility(View.GONE);
                                        }

                                        if (albumLine != null) {
                                                albumLine.setVisibility(View.GONE);
                                        }

                                        if (albumText != null) {
                                                albumText.setVisibility(View.GONE);
                                        }
                                }

                                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                                View yearLine = trackInfoView.findViewById(R.id.year_line);
                                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                                        if (yearHeading != null) {
                                                yearHeading.setVisibility(View.VISIBLE);
                                        }

                                        if (yearLine != null) {
                                                yearLine.setVisibility(View.VISIBLE);
                                        }

                                        if (yearText != null) {
                                                yearText.setText(trackInfoYear);
                                                yearText.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (yearHeading != null) {
                                                yearHeading.setVisibility(View.GONE);
                                        }

                                        if (yearLine != null) {
                                                yearLine.setVisibility(View.GONE);
                                        }

                                        if (yearText != null) {
                                                yearText.setVisibility(View.GONE);
                                        }
                                }

                                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                                        if (shoutcastHeading != null) {
                                                shoutcastHeading.setVisibility(View.VISIBLE);
                                        }

                                        if (shoutcastLine != null) {
                                                shoutcastLine.setVisibility(View.VISIBLE);
                                        }

                                        if (shoutcastText != null) {
                                                shoutcastText.setText(trackInfoShoutcast);
                                                shoutcastText.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (shoutcastHeading != null) {
                                                shoutcastHeading.setVisibility(View.GONE);
                                        }

                                        if (shoutcastLine != null) {
                                                shoutcastLine.setVisibility(View.GONE);
                                        }

                                        if (shoutcastText != null) {
                                                shoutcastText.setVisibility(View.GONE);
                                        }
                                }

                                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                                        if (descriptionHeading != null) {
                                                descriptionHeading.setVisibility(View.VISIBLE);
                                        }

                                        if (descriptionLine != null) {
                                                descriptionLine.setVisibility(View.VISIBLE);
                                        }

                                        if (descriptionText != null) {
                                                descriptionText.setText(trackInfoDescription);
                                                descriptionText.setVisibility(View.VISIBLE);

                                            // The scroll position is restored in a posted runnable
                                            // because the description has not been laid out yet
                                            // when the dialog is being prepared.
                                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                                // Restore the scroll position once the text is laid out.
                                                if (scrollView != null) {
                                                        scrollView.post(
                                                                new Runnable() {
                                                                        @Override
                                                                        public final void run() {
                                                                                scrollView.scrollTo(0, trackInfoScrollY);
                                                                        }
                                                                }
                                                        );
                                                }
                                        }
                                } else {
                                        if (descriptionHeading != null) {
                                                descriptionHeading.setVisibility(View.GONE);
                                        }

                                        if (descriptionLine != null) {
                                                descriptionLine.setVisibility(View.GONE);
                                        }

                                        if (descriptionText != null) {
                                                descriptionText.setVisibility(View.GONE);
                                        }
                                }
                        }
                }
                else if (id == PROGRESS_DIALOG) {
                        // The progress dialog starts the fetch here, using the item stored by
                        // onContextItemSelected or restored from the bundle after rotation.
                        final AudioItem item = pendingTrackItem;

                        if (item != null) {
                                if (item.type.isLiveStream()) {
                                        // A live stream is queried for stream metadata only when
                                        // item.uri differs from lastBadStreamUri. Otherwise the info
                                        // is shown at once with an empty result.
                                        if (this.isNewErrorStreamUri(item.uri)) {
                                                pendingTrackItem = item;

                                                // The callback holds this activity and the item;
                                                // metadataTask keeps the task so that cancelling the
                                                // progress dialog or onDestroy can stop it.
                                                MetadataFetchTask.Callback listener = new Audio266434TrackInfoCallback(this, item);
                                                MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
                                                metadataTask = shoutcastTask;
                                                shoutcastTask.execute(new String[] { item.uri });
                                        }
                                        else {
                                                showTrackInfo(item, StreamMetadata.empty());
                                        }
                                }
                                else {
                                        pendingTrackItem = item;

                                        // Runs when local or network metadata arrives. It removes
                                        // the progress dialog, takes the metadata title or falls
                                        // back to the item's own title, clears the stream details,
                                        // and shows the track info dialog from the top.
                                        final MetadataListener listener = new MetadataListener() {
                                                        @Override
                                                        public void onMetadataLoaded(TrackMetadata metadata) {
                                                                String title = metadata.title, album = metadata.album, artist = metadata.artist, year = metadata.year;
                                                                metadataTask = null;
                                                                pendingTrackItem = null;
                                                                removeDialog(PROGRESS_DIALOG);
                                                                trackInfoTitle = title != null && title.length() > 0? title : item.title;
                                                                trackInfoAlbum = album;
                                                                trackInfoArtist = artist;
                                                                trackInfoYear = year;
                                                                trackInfoShoutcast = "";
                                                                trackInfoDescription = item.description;
                                                                trackInfoScrollY = 0;
                                                                showingTrackInfo = true;
                                                                showDialog(TRACK_INFO_DIALOG);
                                                        }
                                        };

                                        // Assets are opened through AssetManager.openFd; the path
                                        // gets the playlist folder prefixed when one is set, so
                                        // "a.mp3" in folder "music" becomes "music/a.mp3".
                                        if (item.isAsset()) {
                                            AssetTrackInfoTask localTask = new AssetTrackInfoTask(listener);
                                            metadataTask = localTask;

                                                try {
                                                    // Use asset folder.
                                                    String path = item.uri;
                                                    // A dialog restored before the playlist has
                                                    // loaded has no folder.
                                                    String folder = playlist != null ? playlist.folder : null;

                                                    if (folder != null && !"".equals(folder)) {
                                                            path = folder + "/" + path;
                                                    }

                                                    // openFd throws IOException for a missing asset or
                                                    // one stored compressed, and the catch then shows
                                                    // the info dialog with empty metadata instead of
                                                    // leaving the progress dialog up.
                                                    localTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                                                }
                                                catch (IOException ex) {
                                                    ex.printStackTrace();
                                                    metadataTask = null;
                                                    pendingTrackItem = null;

                                                    if (handler != null) {
                                                        // The fallback is posted instead of run inline
                                                        // because this code is still inside onPrepareDialog
                                                        // for the progress dialog that showTrackInfo
                                                        // removes.
                                                        handler.post(new Runnable() {
                                                                          @Override
                                                                          public final void run() {
                                                                              Audio266434.this.showTrackInfo(item, StreamMetadata.empty());
                                                                          }
                                                        });
                                                    }
                                                }
                                        }
                                        else {
                                                // Any item that is neither a live stream nor an
                                                // asset has its metadata read from its URI over the
                                                // network.
                                                NetworkTrackInfoTask remoteTask = new NetworkTrackInfoTask(listener);
                                                metadataTask = remoteTask;
                                                remoteTask.execute(new String[] { item.uri });
                                        }
                                }
                        }
                        else if (handler != null) {
                                // With no pending item, for example when a progress dialog is
                                // restored after its fetch ended, the dialog is removed on the
                                // next main-loop turn rather than left spinning.
                                handler.post(new Runnable() {
                                                  @Override
                                                  public final void run() {
                                                          Audio266434.this.removeDialog(PROGRESS_DIALOG);
                                                  }
                                             }
                                );
                        }
                }
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu)
        {
                // Checks the radio entries that match the saved modes each time the menu is about
                // to show, so toggles made with the indicator buttons appear in the menu too.
                MenuItem menuItem = menu.findItem(R.id.repeat_mode);

                if (menuItem != null) {
                        SubMenu submenu = menuItem.getSubMenu();

                        if (submenu != null) {
                                Playlist.RepeatMode mode = this.loadRepeatMode();
                                int itemId = R.id.repeat_mode_off;

                                switch (mode) {
                                        case OFF:
                                                itemId = R.id.repeat_mode_off;
                                                break;

                                        case ONE_TRACK:
                                                itemId = R.id.repeat_mode_single;
                                                break;

                                        case ALL_TRACKS:
                                                itemId = R.id.repeat_mode_all;
                                                break;

                                        default:
                                                itemId = R.id.repeat_mode_off;
                                                break;
                                }

                                MenuItem repeatItem = submenu.findItem(itemId);

                                if (repeatItem != null) {
                                        repeatItem.setChecked(true);
                                }
                        }
                }

                menuItem = menu.findItem(R.id.shuffle_mode);

                if (menuItem != null) {
                        SubMenu submenu = menuItem.getSubMenu();

                        if (submenu != null) {
                                Playlist.PlaylistOrder mode = this.loadShuffleMode();
                                int itemId = R.id.shuffle_mode_off;

                                if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                                        itemId = R.id.shuffle_mode_off;
                                }
                                else {
                                        itemId = R.id.shuffle_mode_on;
                                }

                                MenuItem shuffleItem = submenu.findItem(itemId);

                                if (shuffleItem != null) {
                                        shuffleItem.setChecked(true);
                                }
                        }
                }

                return super.onPrepareOptionsMenu(menu);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               String permissions[],
                                               int[] grantResults)
        {
                switch (requestCode) {
                        case RINGTONE_PERMISSION_REQUEST:
                                // An empty grantResults, as when the request is interrupted,
                                // counts as denied. pendingTrackIndex holds the track index that
                                // checkStorageAndSave stored.
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                        this.setItemAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                                }

                                break;

                        case NOTIFICATION_PERMISSION_REQUEST:
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                        this.setItemAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                                }

                                break;

                        case ALARM_PERMISSION_REQUEST:
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                        this.setItemAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
                                }

                                break;

                        default:
                                // Codes other than the three storage requests go to the base
                                // activity.
                                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                                break;
                }

                // The pending pair is cleared for every code, granted or not, so a later
                // write-settings result cannot repeat this request.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
        }

        /* (non-Javadoc)
         * @see android.app.Activity#onRestart()
         */
        @Override
        protected void onRestart()
        {
                super.onRestart();

                // Only expandable playlists react here. An EXPANDED status expands again, and a
                // SAVED status reloads the file if it is older than one day.
                if (playlistExpandable) {
                        // The restart notice to AdManager is sent only for expandable playlists,
                        // inside the same check that reloads the playlist.
                        AdManager.onActivityRestart();
                        PlaylistStatus status = Audio266434_PlaylistManager.readStatus(this);

                        if (status == PlaylistStatus.EXPANDED) {
                            expandPlaylist();
                        }
                        else if (status == PlaylistStatus.SAVED) {
                            // Reload the saved playlist if it is older than
                            // a day.

                            this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
                        }
                }
        }

        /* (non-Javadoc)
         * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
         */
        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
                super.onRestoreInstanceState(savedInstanceState);
        }

        /* (non-Javadoc)
         * @see android.app.Activity#onResume()
         */
        @Override
        protected void onResume()
        {
                super.onResume();
        }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The platform calls this between onStop and onDestroy when the activity is recreated for
        // a configuration change, which is how retainedForConfig tells that case apart from a real
        // finish.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

        /* (non-Javadoc)
         * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
         */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

            // The item being fetched is saved so that onCreate can see a fetch was under way and
            // reload the playlist at once, and a restored progress dialog can start the fetch
            // again.
            if (pendingTrackItem != null) {
                outState.putParcelable("GettingTrackInfo", pendingTrackItem); // used by the progress dialog
            }

            outState.putString("LastBad7Html", lastBadStreamUri);

            outState.putBoolean(KEY_TRACK_INFO_SHOWING, showingTrackInfo); // used by the track info dialog
            // The scroll position is read from the live view only while the dialog is showing;
            // otherwise no value is written and onCreate reads the default 0.
            if (showingTrackInfo && trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
            outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
            outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
            outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
            outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
            outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
            outState.putString("TrackInfoDescription", trackInfoDescription);

            outState.putBoolean("StartProgressWhenActionReady", progressActive);
            outState.putBoolean("NeedRefreshAction", needRefreshAction);
            outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

            // The last title text survives recreation, so onCreate can show it before the service
            // sends anything.
            outState.putString("StatusText", statusText);
        }

        private void setCurrentTimeText(String text)
        {
                // Each setter looks its view up only while the cached reference is null and skips
                // the text if the view does not exist in the layout.
                if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                }

                if (currentTimeView != null) {
                        currentTimeView.setText(text);
                }
        }

        private void setTotalTimeText(String text)
        {
                if (totalTimeView == null) {
                        totalTimeView = (TextView) findViewById(R.id.time_total);
                }

                if (totalTimeView != null) {
                        totalTimeView.setText(text);
                }
        }

        private void setTrackTitleText(String text)
        {
                // statusText is recorded even when no title view exists, so onSaveInstanceState
                // and the Stopped handling still see the latest text.
                statusText = text;

                if (trackTitleView == null) {
                        trackTitleView = (TextView)findViewById(R.id.track_title);
                }

                if (trackTitleView != null) {
                        trackTitleView.setText(text);
                }
        }

        /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a preference changed elsewhere takes
        // effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates AudioService if it is not running, so the connection callback
        // arrives either way; bindRequested prevents a second bind before that callback.
        if (!serviceBound && !bindRequested) {
                bindRequested = true;

                // Binding connects to the service whether or not it is
                // already running.
                Intent intent = new Intent("com.quaredex.seribulagu.dangdutkoplo.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.quaredex.seribulagu.dangdutkoplo.extra.PLAYER_TYPE", 0);
                this.bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // The receivers exist only between onStart and onStop, so broadcasts sent while the screen
        // is stopped are never seen and onServiceConnected brings the views up to date instead.
        if (serviceReceiver == null) {
                // Set up an intent filter to tell us when the service is
                // playing or stopped; when the elapsed time changes; when the
                // track changes; or when an error occurs.

                IntentFilter filter = new IntentFilter("com.quaredex.seribulagu.dangdutkoplo.broadcast.STATE_CHANGED");
                filter.addAction("com.quaredex.seribulagu.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED");
                filter.addAction("com.quaredex.seribulagu.dangdutkoplo.broadcast.POSITION_CHANGED");
                filter.addAction("com.quaredex.seribulagu.dangdutkoplo.broadcast.TRACK_CHANGED");
                filter.addAction("com.quaredex.seribulagu.dangdutkoplo.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                serviceReceiver = new AudioServiceReceiver();

                if (serviceReceiver != null) {
                        this.registerReceiver(serviceReceiver, filter);
                }
        }

        if (ringtoneReceiver == null) {
                // Set up an intent filter for the results of setting a
                // ringtone.

                IntentFilter filter = new IntentFilter("com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.RINGTONE_SET");
                filter.addAction("com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                ringtoneReceiver = new SetRingtoneReceiver();

                if (ringtoneReceiver != null) {
                        this.registerReceiver(ringtoneReceiver, filter);
                }
        }

        if (playlistReceiver == null) {
                // Set up an intent filter for the playlist manager's
                // results.

                IntentFilter filter = new IntentFilter("com.quaredex.seribulagu.dangdutkoplo.Audio266434.PlaylistManager.broadcast.PLAYLIST_LOADED");
                filter.addAction("com.quaredex.seribulagu.dangdutkoplo.Audio266434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction("com.quaredex.seribulagu.dangdutkoplo.Audio266434.PlaylistManager.broadcast.PLAYLIST_SAVED");
                filter.addAction("com.quaredex.seribulagu.dangdutkoplo.Audio266434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                filter.addAction("com.quaredex.seribulagu.dangdutkoplo.Audio266434.PlaylistManager.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                playlistReceiver = new PlaylistManagerReceiver();

                if (playlistReceiver != null) {
                        this.registerReceiver(playlistReceiver, filter);
                }
        }

        // Runs before the binding has connected on a fresh start, in which case it only disables
        // the seek bar; onServiceConnected calls it again once the service is known.
        this.updateSeekBar();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
            super.onStop();

            // An expandable playlist is saved whenever the screen stops, unless the manager is
            // already saving.
            if (playlistExpandable && !Audio266434_PlaylistManager.isSaving(this)) {
                    this.savePlaylistFile();
            }

            if (cacheScanTask != null) {
                    cacheScanTask.cancel(true);
                    cacheScanTask = null;
            }

            // A completed or a pending connection is unbound.
            if (serviceBound || bindRequested) {
                    // Unbinding covers a binding that was requested but never connected, and both
                    // flags are reset so the next onStart binds again.
                    this.unbindService(playbackConnection);
                    serviceBound = false;
                    bindRequested = false;
            }

            if (serviceReceiver != null) {
                    this.unregisterReceiver(serviceReceiver);
                    serviceReceiver = null;
            }

            if (ringtoneReceiver != null) {
                    this.unregisterReceiver(ringtoneReceiver);
                    ringtoneReceiver = null;
            }

            if (playlistReceiver != null) {
                    this.unregisterReceiver(playlistReceiver);
                    playlistReceiver = null;
            }

            // The blinker holds this Activity; onServiceConnected starts it again while paused.
            stopBlinking();

            // The cached views are dropped so that the next start looks them up again, and the
            // spinner stops because its item may belong to a menu that is rebuilt.
            trackTitleView = null;
            seekBar = null;
            this.stopProgressAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
            // The base activity calls this hook to set its content view, which here is the
            // audio_main layout.
            setContentView(R.layout.audio_main);
    }

    private boolean isNewErrorStreamUri(String streamUri)
        {
                // Returns false for null; otherwise true unless the string equals lastBadStreamUri.
                // Callers pass item.uri.
                return streamUri != null && !streamUri.equals(lastBadStreamUri);
        }

        /**
         * A cached file counts as available only when the cache service is bound, the URI is
         * non-empty and a file exists at the path the service maps the URI to.
         */
        private boolean isCachedFileAvailable(String uri)
        {
                return cacheService != null && uri != null && uri.length() > 0
                       && new File(cacheService.getPath(uri)).exists();
        }

        /**
         * Fills the dialog fields for a live stream. A real result sets the title to the item
         * title, a blank line and the stream title, plus five lines of server details: online or
         * offline from serverStatus, current and unique listeners, peak, maximum and bitrate.
         * StreamMetadata.empty() or null leaves only the item title, and artist, album and year
         * are always emptied so their sections hide.
         */
        private void fillTrackInfo(AudioItem item, StreamMetadata result)
        {
                // The comparison is by identity, so only the very object returned by
                // StreamMetadata.empty() counts as the empty result.
                if (result != null && result != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (result.getTitle().length() > 0) {
                                trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                                 result.getTitle();
                        }
                        else {
                                trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = (result.serverStatus != 0?
                                             getString(R.string.metadata_status_online) :
                                             getString(R.string.metadata_status_offline)) +
                                             lineSeparator +
                                             getString(R.string.metadata_current_listeners,
                                                       result.currentListeners,
                                                       result.uniqueListeners) +
                                             lineSeparator +
                                             getString(R.string.metadata_peak_listeners,
                                                       result.peakListeners) +
                                             lineSeparator +
                                             getString(R.string.metadata_max_listeners,
                                                       result.maxListeners) +
                                             lineSeparator +
                                             getString(R.string.metadata_bitrate, result.bitrate);
                }
                else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                }

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
        }

        /**
         * Clears the fetch state at once, then on the main thread swaps the progress dialog for
         * the track info dialog, filled from the item and the stream result and scrolled to the
         * top.
         */
        void showTrackInfo(final AudioItem item, final StreamMetadata result)
        {
                this.metadataTask = null;
                this.pendingTrackItem = null;

                // Show the dialog on this activity's thread.

                if (handler != null) {
                        handler.post(new Runnable() {
                                         @Override
                                         public final void run() {
                                                 removeDialog(PROGRESS_DIALOG);
                                                 fillTrackInfo(item, result);
                                                 trackInfoScrollY = 0;
                                                 showingTrackInfo = true;
                                                 showDialog(TRACK_INFO_DIALOG);
                                                 isNewErrorStreamUri(item.uri);
                                         }
                                     }
                        );
                }
        }

        /**
         * The track info fields were just set: the info dialog, which onPrepareDialog fills from
         * them, shows them from the top.
         */
        static void updateTrackInfoFields(Audio266434 activity)
        {
                activity.trackInfoScrollY = 0;
        }

        /**
         * The fetch is over and the info dialog takes the progress dialog's place, so a rotation
         * from here on restores the info dialog instead of fetching again.
         */
        static void prepareTrackInfoDialog(Audio266434 activity)
        {
                activity.metadataTask = null;
                activity.pendingTrackItem = null;
        }

        /**
         * Makes the service use the given playlist, keeping the current track
         * if the service was playing the same items.
         */
        private void syncServicePlaylist(Playlist newPlaylist)
        {
                // Hands newPlaylist to the service when the service has no playlist, when its
                // playlist equals this activity's playlist, or when it has the same id as newPlaylist. A
                // service that holds some other playlist keeps it, because this method returns
                // early below.
                if (audioService != null && newPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        if (servicePlaylist != null) {
                                // Nothing is handed over while the service has no playlist and the
                                // early return has not been reached; the index search runs only
                                // when the service holds a different object whose id matches
                                // newPlaylist.
                                Playlist.debugCheck();

                                if (!servicePlaylist.isSameAs(playlist)) {
                                        if (!servicePlaylist.hasSameId(newPlaylist)) {
                                                return;
                                        }

                                        int index = servicePlaylist.getCurrentIndex();

                                        // If the service's current index does not point at the
                                        // item it is actually playing, the playing item is looked
                                        // up in the new playlist. For example, a track at index 3
                                        // in the old list and index 5 in the new one makes index 5
                                        // current; -1 from both searches leaves the new playlist's
                                        // index unchanged.
                                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                                                AudioItem currentItem = audioService.getCurrentItem();

                                                if (currentItem != null) {
                                                        // The search is first by item and then by URI, so
                                                        // the playing track is still found when indexOfItem does
                                                        // not match it. If both searches return -1, the new
                                                        // playlist's index is left as it was.
                                                        index = newPlaylist.indexOfItem(currentItem);

                                                        if (index == -1) {
                                                                index = newPlaylist.indexOfUri(currentItem.uri);
                                                        }
                                                }
                                                else {
                                                        index = -1;
                                                }
                                        }

                                        if (newPlaylist.isValidIndex(index)) {
                                                newPlaylist.setCurrentIndex(index);
                                        }
                                }

                                // The service's state is copied onto the new object, so
                                // savePreferences, which writes state.name(), stores the
                                // real state.
                                newPlaylist.state = audioService.getState();
                        }

                        // playerType is reset to 0 whenever a playlist is handed to the
                        // service, as at every other setPlaylist call in this class.
                        audioService.setPlaylist(newPlaylist);
                        audioService.playerType = 0;
                }
        }

        private void startBlinking()
        {
                // The blinker keeps toggling until stopBlinking; starting it on each Paused
                // broadcast relies on BlinkTimer handling repeated starts.
                if (blinker != null) {
                        blinker.start();
                }
        }

        private void stopBlinking()
        {
                // Stopping needs the time view, and the time is made visible again so a blink that
                // ended on its hidden half does not leave it blank.
                if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                }
        }

        private void resetSeekBar()
        {
                // Sets the bar and the current time to zero after a stop, leaving the total time
                // as it was.
                if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                }

                if (seekBar != null) {
                        seekBar.setProgress(0);
                }

                setCurrentTimeText("0:00");
        }

        /**
         * Update the seek bar with the current position and schedule updates
         * while playing.
         */
        private void updateSeekBar()
        {
                // Unlike the other view lookups, the seek bar is looked up on every call, which
                // also restores the reference that onStop cleared.
                seekBar = (SeekBar)findViewById(R.id.seekbar);

                if (seekBar != null) {
                        // The bar is enabled only while the service holds this activity's
                        // playlist, so dragging cannot seek another screen's track.
                        if (audioService != null && this.isCurrentPlaylistPlaying()) {
                                seekBar.setEnabled(true);

                                if (audioService.isPrepared()) {
                                        // Max is the track duration, so progress values are
                                        // positions in the same unit the service reports and
                                        // TimeFormat.format turns into text.
                                        seekBar.setMax(audioService.getDuration());

                                        // The title is refreshed from the service only when the
                                        // title view reference was dropped, by playTrack or
                                        // onStop, so an error text set by the receiver is not
                                        // overwritten on every update.
                                        if (trackTitleView == null) {
                                                this.setTrackTitleText(audioService.getNowPlayingText());
                                        }

                                        int pos = audioService.getCurrentPosition();

                                        if (pos != -1) {
                                                seekBar.setProgress(pos);
                                                this.setCurrentTimeText(TimeFormat.format(pos));
                                        } else {
                                                seekBar.setProgress(0);
                                                this.setCurrentTimeText("0:00");
                                        }

                                        pos = audioService.getDuration();

                                        if (pos != -1) {
                                                this.setTotalTimeText(TimeFormat.format(pos));
                                        } else {
                                                this.setTotalTimeText("0:00");
                                        }

                                        if (audioService.isPlaying()) {
                                                // Starts the once-per-second seekUpdater chain only
                                                // while playing; paused or stopped playback leaves
                                                // the bar static.
                                                seekBar.postDelayed(seekUpdater, 1000);
                                        }
                                } else {
                                        seekBar.setProgress(0);
                                }

                                // A user drag seeks only while this playlist is in the service,
                                // but the current time text follows the thumb in either case.
                                seekBar.setOnSeekBarChangeListener(
                                        new SeekBar.OnSeekBarChangeListener() {
                                                @Override
                                                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                        if (fromUser && audioService != null) {
                                                                if (isCurrentPlaylistPlaying()) {
                                                                        audioService.seekTo(progress);
                                                                }

                                                                setCurrentTimeText(TimeFormat.format(progress));
                                                        }
                                                }

                                                @Override
                                                public final void onStartTrackingTouch(SeekBar seekBar) {
                                                }

                                                @Override
                                                public final void onStopTrackingTouch(SeekBar seekBar) {
                                                }
                                        }
                                );

                                this.updatePlayPauseButtons(audioService.isPlaying());
                        }
                        else {
                                seekBar.setEnabled(false);
                        }
                }
        }

        /**
         * Builds the adapter on first use and afterwards only swaps its playlist, so the
         * RecyclerView keeps one adapter and its row layout. The saved row is scrolled back into
         * view each time a playlist is installed.
         */
        private void setupAdapter()
        {
                if (recyclerView != null) {
                        if (recyclerView.getAdapter() == null) {
                                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266434));
                        }
                        else {
                                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                                if (adapter != null) {
                                        adapter.setPlaylist(playlist);
                                }
                        }

                        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

                        if (prefs != null) {
                                int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);

                                if (layoutManager != null) {
                                        layoutManager.scrollToPosition(listIndex);
                                }
                        }

                        if (needsListRefresh && playlist != null && audioService != null) {
                                boolean serviceHasThisPlaylist = playlist.hasSameId(audioService.getPlaylist());

                                // The first track starts only when the service is stopped, or
                                // paused on another screen's playlist; a pause on this same
                                // playlist is left alone so the listener can resume.
                                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisPlaylist)) {
                                        this.playTrack(0);
                                }

                                needsListRefresh = false;
                        }
                }
        }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row being removed, are
        // ignored.
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

        @Override
        public final void onCreateContextMenu(ContextMenu menu, int itemIndex)
        {
                // The track index becomes each entry's item id and the action becomes its group
                // id, which is how onContextItemSelected knows both; an invalid index adds no
                // entries at all.
                if (playlist != null && playlist.isValidIndex(itemIndex)) {
                        AudioItem item = playlist.getItem(itemIndex);

                        if (item != null) {
                                menu.setHeaderTitle(item.title);
                                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                        }
                        else {
                                menu.setHeaderTitle(R.string.audio_context_menu_title);
                        }

                        // A ringtone is only offered if the device has phone
                        // service.

                        if (ringtoneEnabled && this.hasPhoneService()) {
                                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                        }

                        if (notificationEnabled) {
                                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                        }

                        if (alarmEnabled) {
                                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                        }

                        if (shareEnabled) {
                                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                        }
                }
        }

        /**
         * A {@link BroadcastReceiver} to receive the playlist manager service's
         * broadcasts.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver
        {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                        String action = intent.getAction();

                        if ("com.quaredex.seribulagu.dangdutkoplo.Audio266434.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                                // Computed before the playlist field is replaced, so it compares
                                // the service's playlist with the old playlist's id: the service
                                // takes the new list when it had none or was playing this screen's
                                // tracks.
                                boolean refreshPlaylist = audioService != null &&
                                        (audioService.getPlaylist() == null ||
                                                audioService.getPlaylist().hasSameId(playlist));

                                Playlist.RepeatMode repeatMode = loadRepeatMode();
                                Playlist.PlaylistOrder mode = loadShuffleMode();
                                Playlist loadedPlaylist = Audio266434_PlaylistManager.getCurrentPlaylist();

                                if (loadedPlaylist != null) {
                                        playlist = loadedPlaylist;
                                        // The saved modes override whatever modes the loaded file
                                        // carried, so the preferences stay the single source of
                                        // repeat and shuffle.
                                        playlist.repeatMode = repeatMode;
                                        playlist.order = mode;

                                        syncServicePlaylist(playlist);
                                        setupAdapter();

                                        updateModeIndicators();
                                        // The freshly loaded playlist goes straight back to the
                                        // manager for saving through the same static hand-over.
                                        savePlaylistFile();

                                        if (refreshPlaylist) {
                                                audioService.setPlaylist(playlist);
                                                audioService.playerType = 0;
                                        }

                                        updateSeekBar();

                                        // Blink the current time while this
                                        // playlist is paused.

                                        if (audioService != null && isCurrentPlaylistPlaying()
                                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                                                // A service paused on this playlist makes the
                                                // current time blink, matching the state
                                                // onServiceConnected would produce.
                                                startBlinking();
                                        }
                                }
                        }
                        else if ("com.quaredex.seribulagu.dangdutkoplo.Audio266434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                                // No saved playlist; build it from the track
                                // resources.

                                expandPlaylist();
                        }
                        else if ("com.quaredex.seribulagu.dangdutkoplo.Audio266434.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                                boolean refreshPlaylist = audioService != null &&
                                        (audioService.getPlaylist() == null ||
                                                audioService.getPlaylist().hasSameId(playlist));

                                Playlist.RepeatMode repeatMode = loadRepeatMode();
                                Playlist.PlaylistOrder mode = loadShuffleMode();
                                Playlist expandedPlaylist = Audio266434_PlaylistManager.getCurrentPlaylist();

                                if (expandedPlaylist != null) {
                                        playlist = expandedPlaylist;
                                        playlist.repeatMode = repeatMode;
                                        playlist.order = mode;

                                        syncServicePlaylist(playlist);
                                        setupAdapter();
                                        updateModeIndicators();

                                        if (refreshPlaylist) {
                                                audioService.setPlaylist(playlist);
                                                audioService.playerType = 0;
                                        }
                                }

                                // The spinner stops on every PLAYLIST_EXPANDED broadcast, even
                                // when the manager returned no playlist.
                                stopProgressAction();
                        }
                        else if ("com.quaredex.seribulagu.dangdutkoplo.Audio266434.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                                // Nothing to do once the playlist is saved.
                        }
                        else if ("com.quaredex.seribulagu.dangdutkoplo.Audio266434.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String errorStatus = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.STATUS");

                                if (errorStatus != null) {
                                        // valueOf throws IllegalArgumentException for a status
                                        // name that is not a PlaylistStatus constant.
                                        PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

                                        switch (status) {
                                                // Only an expansion error needs handling here,
                                                // because only expansion started the spinner; other
                                                // error statuses change nothing.
                                                case ERROR_EXPANDING:
                                                        stopProgressAction();
                                                        break;
                                        }
                                }
                        }
                }
        }

        /**
         * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
         * unregistered in onStop.
         */
        public class SetRingtoneReceiver extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                    final String action = intent.getAction();

                    if (!"com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                            "com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.ERROR".equals(action);
                    }
            }
        }

    /**
     * Reconciles the cache service's records with the files on disk and with actual playback, on a
     * background thread. The activity field must be assigned before execute, and onPostExecute
     * redraws the list only when a record changed.
     */
    final class CacheScanTask extends AsyncTask {
        Audio266434 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean cacheUpdated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // This activity may be showing a different playlist.

                    boolean playlistPlaying = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // Outside this playlist the current item is AudioItem.empty(), and every later
                    // use of isCurrentTrack is also guarded by playlistPlaying.
                    AudioItem currentItem = playlistPlaying? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on each pass, so cancelling in onStop stops the
                    // scan between items rather than mid-item.
                    for (int index = 0, size = activity.playlist.size(); index < size && !this.isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameItem(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);

                                if (item.available) {
                                        // Mark the item unavailable if its
                                        // cached file is gone.

                                        boolean fileExists = cacheEnabled && activity.isCachedFileAvailable(uri);

                                        if (!fileExists) {
                                                activity.cacheService.setAvailable(uri, false);
                                                cacheUpdated = true;
                                        }
                                }

                                CacheItem.CacheState status = item.state;

                                // Queued records start downloading only when auto-download is on,
                                // and only for cacheable items that are not live streams.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                                activity.cacheService.download(audioItem.uri, false, false);
                                        }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                                  status == CacheItem.CacheState.STREAMING)) {
                                            // Stop items marked as playing that
                                            // are not the current track.

                                            if (!playlistPlaying || !isCurrentTrack) {
                                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                                    cacheUpdated = true;
                                            }
                                    }
                            }

                            // The current track's record is then set to streaming, playing or
                            // paused from the service's state, which overwrites the stop above
                            // when they concern the same item.
                            if (playlistPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        cacheUpdated = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Audio service is not ready. Only check whether the
                    // cached files still exist.

                    for (int index = 0, size = activity.playlist.size(); index < size && !this.isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.contains(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);

                                if (item.available) {
                                    boolean fileExists = cacheEnabled && activity.isCachedFileAvailable(uri);

                                    if (!fileExists) {
                                        activity.cacheService.setAvailable(uri, false);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task is declared without generic types, and
            // onPostExecute unboxes it.
            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean)result;

            // The adapter is redrawn only when the scan changed a record and was not cancelled.
            if (!this.isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

        /**
         * Updates the controls from the service's broadcasts, but only while the service holds
         * this activity's playlist; broadcasts about another screen's playlist change nothing
         * here.
         */
        public class AudioServiceReceiver extends BroadcastReceiver
        {
                /*
                 * Updates the UI when the audio service reports a change, as
                 * long as the service plays this activity's playlist.
                 *
                 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
                 */
                @Override
                public void onReceive(Context context, Intent intent)
                {
                        final String action = intent.getAction();

                        if (isCurrentPlaylistPlaying()) {
                                if ("com.quaredex.seribulagu.dangdutkoplo.broadcast.STATE_CHANGED".equals(action)) {
                                        String stateName = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.extra.STATE");
                                        intent.getIntExtra("com.quaredex.seribulagu.dangdutkoplo.extra.PLAYER_TYPE", 0);

                                        // valueOf throws when the STATE extra is missing or names
                                        // no PlaybackState constant.
                                        switch (AudioService.PlaybackState.valueOf(stateName)) {
                                                case Preparing:
                                                        if (audioService != null) {
                                                                setTrackTitleText(audioService.getNowPlayingText());
                                                        }

                                                        // Show the pause button while
                                                        // it is preparing.

                                                        updatePlayPauseButtons(true);
                                                        stopBlinking();

                                                        // It is preparing, so reset
                                                        // the seek bar location.

                                                        if (seekBar != null) {
                                                                seekBar.setProgress(0);
                                                        }

                                                        setCurrentTimeText("0:00");
                                                        break;

                                                case Playing:
                                                        updateSeekBar();
                                                        updatePlayPauseButtons(true);
                                                        stopBlinking();
                                                        break;

                                                case Stopped:
                                                        resetSeekBar();
                                                        updatePlayPauseButtons(false);
                                                        stopBlinking();

                                                        // Clear the track title unless
                                                        // it shows the no track text.

                                                        if (statusText != null && !statusText.equals(Audio266434.this.getString(
                                                                    R.string.no_track))) {
                                                                setTrackTitleText("");
                                                        }

                                                        break;

                                                case Paused:
                                                        updatePlayPauseButtons(false);

                                                        // Blink the current time while
                                                        // paused.

                                                        startBlinking();
                                                        break;
                                        }

                                        // Refresh the adapter to show the new indicator.

                                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                        if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                        }
                                }
                                else if ("com.quaredex.seribulagu.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                                        // Show what the audio service is playing.

                                        String nowPlayingText = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.extra.NOW_PLAYING_TEXT");

                                        // An empty now-playing text shows the no_track string;
                                        // while the service is stopped a real text becomes empty
                                        // unless the title already shows that placeholder.
                                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                                                nowPlayingText = Audio266434.this.getString(R.string.no_track);
                                        }
                                        else {
                                                if (audioService != null) {
                                                        // While stopped, clear the text
                                                        // unless it shows the no track
                                                        // text.

                                                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                                                if (statusText != null && !statusText.equals(Audio266434.this.getString(
                                                                        R.string.no_track))) {
                                                                        nowPlayingText = "";
                                                                }
                                                        }
                                                }
                                        }

                                        setTrackTitleText(nowPlayingText);
                                }
                                else if ("com.quaredex.seribulagu.dangdutkoplo.broadcast.POSITION_CHANGED".equals(action)) {
                                        if (seekBar != null) {
                                                // A missing SEEK_POSITION extra reads as 0, moving
                                                // the bar and time back to the start.
                                                int seekPosition = intent.getIntExtra("com.quaredex.seribulagu.dangdutkoplo.extra.SEEK_POSITION", 0);

                                                seekBar.setProgress(seekPosition);
                                                setCurrentTimeText(TimeFormat.format(seekPosition));
                                        }
                                }
                                else if ("com.quaredex.seribulagu.dangdutkoplo.broadcast.TRACK_CHANGED".equals(action)) {
                                }
                                else if ("com.quaredex.seribulagu.dangdutkoplo.broadcast.ERROR".equals(action)) {
                                        String errorMessage = intent.getStringExtra("com.quaredex.seribulagu.dangdutkoplo.extra.ERROR_MESSAGE");

                                        if (errorMessage != null) {
                                                // Show the error in the track title text view.

                                                setTrackTitleText(errorMessage);
                                        }
                                }
                        }
                }
        }

        public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                }
        }

}
