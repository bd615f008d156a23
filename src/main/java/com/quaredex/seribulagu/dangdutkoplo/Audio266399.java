/*
 * Shows one audio playlist in a list, with a bottom toolbar of playback controls that drive a
 * separately bound AudioService. The playlist is either built here from four array resources or,
 * when expandable, loaded, expanded and saved by Audio266399_PlaylistManager, which answers by
 * broadcast; PlaylistManagerReceiver then installs the result in `playlist` and hands it to the
 * service. User actions become intents or direct calls on the service, and playback state comes
 * back through AudioServiceReceiver broadcasts and a once-a-second progressUpdater loop. Shuffle
 * and repeat modes live in shared preferences and are copied onto both the local and the service
 * playlist. onStart binds the service and registers the receivers, and onStop undoes both and
 * saves an expandable playlist. Track info dialog state and pending ringtone requests are kept in
 * fields that outlive rotation through the instance state bundle.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * The activity is its own click listener for the toolbar buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter, which refreshList builds by passing this three
 * times.
 */
public class Audio266399 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    private static boolean firstLaunch = true;

    // Parent activity
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    // Context menu groups
    private static final int CONTEXT_MENU_ITEM_SHARE = 4;
    /**
     * Group ids must stay distinct from each other and from PERMISSION_RINGTONE,
     * PERMISSION_NOTIFICATION and PERMISSION_ALARM, because onContextItemSelected picks the action
     * from getGroupId alone while getItemId carries the playlist position.
     */
    private static final int CONTEXT_MENU_ITEM_GET_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_ITEM_SAVE = 12;
    private static final int CONTEXT_MENU_ITEM_REMOVE_FROM_CACHE = 13;
    private static final int CONTEXT_MENU_ITEM_PLAY = 14;
    private static final int CONTEXT_MENU_ITEM_PLAY_NEXT = 15;
    private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
    private static final int CONTEXT_MENU_ITEM_STOP = 17;
    private static final int CONTEXT_MENU_ITEM_RESET = 18;
    private static final int CONTEXT_MENU_ITEM_DELETE = 19;

    // Activity Request codes
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Permission requests (also used as context menu groups)
    private static final int PERMISSION_RINGTONE = 1;
    /**
     * The same number travels as the context menu group, as pendingRequestCode and as the
     * requestCode handed to requestPermissions, so onRequestPermissionsResult and
     * setSoundWithPermission can switch on it: 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and
     * 3 to TYPE_ALARM.
     */
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    // Dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids are used only with showDialog, removeDialog, onCreateDialog and onPrepareDialog,
     * so sharing the value 2 with PERMISSION_NOTIFICATION has no effect; DIALOG_GETTING_TRACK_INFO
     * is the progress dialog whose preparation starts the fetch, and DIALOG_TRACK_INFO shows the
     * result.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Preferences
    private static final String APP_PREFS_NAME = "com.quaredex.seribulagu.dangdutkoplo.AudioActivity";
    /**
     * Stored as the enum constant's name() in the APP_PREFS_NAME file by setShuffleMode and
     * setRepeatMode, and parsed back with valueOf in getShuffleMode and getRepeatMode; renaming a
     * PlaylistOrder or RepeatMode constant makes an already stored value throw
     * IllegalArgumentException on the next read.
     */
    private static final String PREF_PLAYLIST_ORDER = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys go to the activity's own getPreferences file, not to APP_PREFS_NAME;
     * savePosition writes all of them, and refreshList reads PREF_LIST_INDEX back to restore the
     * scroll position.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";

    // Set these to false to hide individual context menu items
    private boolean allowRingtone = true;
    /**
     * Each flag is tested twice: onCreateContextMenu adds the item only when it is true, and
     * onContextItemSelected ignores the group when it is false.
     */
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;

    // Set to true to show the share action
    private boolean showShareAction = true;

    // Initial color for the playback indicators in the bottom toolbar
    private static final int DEFAULT_INITIAL_COLOR = 0xDFFFFFFF;

    // Action and extra strings for starting the service and receiving its broadcasts
    private static final String ACTION_AUDIO_START = "com.quaredex.seribulagu.dangdutkoplo.audio.action.START";
    /**
     * onStart builds the receiver IntentFilters from these BROADCAST_ values, so a broadcast
     * reaches AudioServiceReceiver only when its action equals one of them exactly; its extras are
     * then read under the EXTRA_ key names.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.quaredex.seribulagu.dangdutkoplo.extra.PLAYER_TYPE";
    private static final String BROADCAST_STATE_CHANGED = "com.quaredex.seribulagu.dangdutkoplo.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.quaredex.seribulagu.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.quaredex.seribulagu.dangdutkoplo.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.quaredex.seribulagu.dangdutkoplo.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.quaredex.seribulagu.dangdutkoplo.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.quaredex.seribulagu.dangdutkoplo.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.quaredex.seribulagu.dangdutkoplo.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.quaredex.seribulagu.dangdutkoplo.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.quaredex.seribulagu.dangdutkoplo.extra.ERROR_MESSAGE";

    // Extra for sending track index in addition to player type
    private static final String EXTRA_TRACK_INDEX = "com.quaredex.seribulagu.dangdutkoplo.extra.TRACK_INDEX";

    // Used in the event name for analytics along with 'getActivityTitleForAnalytics'
    protected static final String ANALYTICS_EVENT_TYPE = "Audio";

    // Broadcast actions for receiving updates and errors from the services
    private static final String BROADCAST_RINGTONE_SET = "com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.RINGTONE_SET";
    /**
     * Registered in onStart for SetRingtoneReceiver and PlaylistManagerReceiver. The playlist
     * manager reports its outcome with one of the five PLAYLIST_ actions, and its ERROR broadcast
     * carries a PlaylistStatus name in EXTRA_PLAYLIST_MANAGER_STATUS.
     */
    private static final String BROADCAST_RINGTONE_ERROR = "com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.quaredex.seribulagu.dangdutkoplo.Audio266399.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quaredex.seribulagu.dangdutkoplo.Audio266399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.quaredex.seribulagu.dangdutkoplo.Audio266399.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quaredex.seribulagu.dangdutkoplo.Audio266399.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.quaredex.seribulagu.dangdutkoplo.Audio266399.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.STATUS";

    // Playlist manager actions and extras
    private static final String ACTION_PLAYLIST_LOAD = "com.quaredex.seribulagu.dangdutkoplo.Audio266399.PlaylistManager.action.LOAD";
    /**
     * loadPlaylist sends LOAD with a maximum age, savePlaylist sends SAVE, and expandPlaylist
     * sends EXPAND; only EXPAND carries the four resource ids and EXTRA_SAVE_AFTER_EXPANDING, and
     * all three carry EXTRA_PLAYLIST_FILENAME.
     */
    private static final String ACTION_PLAYLIST_SAVE = "com.quaredex.seribulagu.dangdutkoplo.Audio266399.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_EXPAND = "com.quaredex.seribulagu.dangdutkoplo.Audio266399.PlaylistManager.action.EXPAND";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Ringtone service extras
    private static final String EXTRA_RINGTONE_AUDIO_ITEM = "com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.AUDIO_ITEM";
    /**
     * setAsSound puts the AudioItem itself, the playlist folder and the RingtoneManager type into
     * the intent for SetRingtoneService.
     */
    private static final String EXTRA_RINGTONE_AUDIO_FOLDER = "com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.RINGTONE_TYPE";

    // Audio cache actions and extras
    private static final String ACTION_CACHE_DOWNLOAD = "com.quaredex.seribulagu.dangdutkoplo.AudioCache.action.DOWNLOAD";
    /**
     * The cache actions are sent as intents only when cacheService is not yet connected; with a
     * connection the same work is done by direct calls. CACHE_FILENAME is what the cache
     * connection hands to loadCache.
     */
    private static final String ACTION_CACHE_DELETE = "com.quaredex.seribulagu.dangdutkoplo.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.quaredex.seribulagu.dangdutkoplo.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.quaredex.seribulagu.dangdutkoplo.extra.AUTOPLAY";
    private static final String CACHE_FILENAME = "Audio266399_cache.dat";

    // Request to set as ringtone, alarm, or notification sound,
    // kept while runtime permissions are being requested
    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means no request is pending. They are set together in requestWriteSettings
     * and setSoundWithPermission and cleared together on refusal, cancel, completion or a settings
     * screen left without permission, and onActivityResult resumes only when both are set.
     */
    private int pendingItemIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Reference to a toast we can reuse
    private Toast toast = null;

    /**
     * Stays -1 until onCreate asks LocaleHelper for it; it is passed to LocaleHelper.getAppName
     * when share text falls back to the app name.
     */
    int localeIndex = -1;

    // Colors for the bottom toolbar
    private int activeColor = DEFAULT_INITIAL_COLOR;
    /**
     * Both start at DEFAULT_INITIAL_COLOR and are replaced in applyColors, first from onCreate
     * with the theme colors and again when onToolbarSwatchReady delivers a swatch.
     */
    private int inactiveColor = DEFAULT_INITIAL_COLOR;

    // Toolbar background color
    private int toolbarColor;

    /**
     * Created in onCreate; playTrack, onClick, onContextItemSelected, onServiceConnected and the
     * receivers call recyclerView.getAdapter() directly, so they rely on onCreate having run
     * first.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so savePosition can read the first fully visible row and refreshList can scroll back to
     * the saved one.
     */
    protected LinearLayoutManager layoutManager;

    // Handle service connection and bind unbind based on onStart and onStop
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time while a connection is pending and onStop still unbinds one that never
     * completed.
     */
    private boolean bindingRequested = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it is null
     * before the first connection but stays set across onStop; code here either checks it or runs
     * only after isPlayingCurrentPlaylist has returned true, which implies it is set.
     */
    private AudioService audioService;
    /**
     * One connection object serves both the bind in onStart and the bind in playTrack, and onStop
     * unbinds it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference, whose get() result is cast
            // back to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            bindSeekBar();
            // A service that is already paused when the activity connects gets the blinking time
            // display at once, without waiting for a state broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Get the active playlist in the service
            if (playlist != null && audioService != null) {
                // Reconciles the two playlists: if the service holds a non-empty playlist with the
                // same id, the activity adopts the service's instance so both see one current
                // index and shuffle order; if the service holds none or an empty one, it receives
                // this playlist; a service playlist with another id is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setHoldPlayback(false);
                        // Update the list adapter if there is one
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setHoldPlayback(false);
                }

                // Actually start playback if playFirstTrack is true
                if (playFirstTrack) {
                    // playFirstTrack is cleared after its one use, so a later reconnection does
                    // not restart track 0.
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            // Update the control buttons showing repeat and shuffle states
            updateShuffleIcon(getShuffleMode());
            // Both indicator icons are redrawn from the stored modes every time the connection is
            // made.
            updateRepeatIcon(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is reached through the same binder pattern, and on connection it
            // is told to load the cache data stored under CACHE_FILENAME.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };
    /**
     * Cancelled and dropped in onStop; its onPostExecute skips the list refresh once it has been
     * cancelled.
     */
    private CacheStatusTask cacheStatusTask;
    private boolean blinkOn = false;
    /**
     * Each tick flips blinkOn and shows or hides the current time, so the time flashes while
     * paused; every place that stops the timer also forces the view back to VISIBLE, so it is
     * never left hidden by a tick that hid it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Rotation of the device screen
    private int rotation = -1;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // UI elements the Activity needs to update on user actions
    // or changes in the state of the service.
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Saved reference to the text showing what is playing
    private String statusText;

    // Handler for posting updates back to the UI thread
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and current time once a second while playing
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop reposts itself after 1000 ms only while the service reports playing; once
            // playback stops it ends, and bindSeekBar starts it again. A position of -1 means none
            // is available, and the time then reads 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String currentTime = TimeFormat.format(currentPosition);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True from the moment the info dialog is shown until OK or cancel, and saved with the
     * instance state so the dialog comes back after rotation.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog to fill the fields and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View infoView;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * applied after the description is filled in.
     */
    int infoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while the progress dialog waits for a fetch; saved as a Parcelable so a rotation
     * mid-fetch restarts the fetch for the same item when the dialog is prepared again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile; restored from and saved to the instance state, and compared in
     * isNewBadStreamUri to skip the metadata fetch for that one stream address.
     */
    volatile String lastBadStreamUri;

    /**
     * Show the track info dialog for a stream, filled from the given metadata.
     *
     * @param audioItem The item whose information is shown
     * @param metadata  The stream metadata, or the empty metadata
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // Clearing the task and pending item first means a rotation after this call saves no
        // GettingTrackInfo entry and does not restart the fetch. The dialog work is posted to the
        // handler so it runs on the UI thread whichever thread delivers the result.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Get the metadata
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // The empty metadata is recognised by identity with
                        // StreamMetadata.empty(), so only that shared instance counts as empty.
                        String lineBreak = System.getProperty("line.separator");
                        // With stream data the title is the item's title, a blank line, then the
                        // stream's title: item "Radio A" and stream title "Song B" give "Radio A",
                        // a blank line, then "Song B"; an empty stream title leaves just "Radio
                        // A".
                        if (metadata.getTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineBreak + lineBreak + metadata.getTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The status block has one line each for online or offline (a non-zero
                        // serverStatus means online), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, joined with the platform line
                        // separator.
                        trackInfoShoutcast = (metadata.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineBreak +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year here, so these fields are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies these fields into the
                    // dialog views, so every field must be set before this call.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadStreamUri(audioItem.uri);
                }
            });
        }
    }

    /**
     * The track info fields were just set: the info dialog, which onPrepareDialog fills from them,
     * shows them from the top.
     */
    static void updateTrackInfoFields(Audio266399 activity) {
        // Zero makes onPrepareDialog scroll the description back to the top instead of to a
        // position saved for earlier content.
        activity.infoScrollY = 0;
    }

    /**
     * The fetch is over and the info dialog takes the progress dialog's place, so a rotation from
     * here on restores the info dialog instead of fetching again.
     */
    static void prepareTrackInfoDialog(Audio266399 activity) {
        // With pendingItem null, onSaveInstanceState stores no GettingTrackInfo entry, and
        // onPrepareDialog for the progress dialog only removes it.
        activity.trackInfoTask = null;
        activity.pendingItem = null;
    }

    /**
     * Set up the color of the shuffle icon
     *
     * @param order Playlist order, SHUFFLE or SEQUENTIAL
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder order) {
        // SEQUENTIAL and any unlisted order restore the plain shuffle drawable in inactiveColor;
        // SHUFFLE keeps the current drawable and only tints it with activeColor.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (order) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist playlist;
    private boolean playlistExpandable;

    /**
     * Set the shuffle mode for this Activity
     *
     * @param order      PlaylistOrder: SHUFFLE or SEQUENTIAL
     * @param alertTitle Text to display as a toast after setting it
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String alertTitle) {
        // The local playlist is reshuffled every time SHUFFLE is chosen, so turning shuffle on
        // again gives a new order.
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service playlist gets the same order. It is shuffled on its own only when there is
        // no local playlist or when sharesShuffleOrder says it does not share the local one, so a
        // service playlist that shares it keeps the shuffle just made instead of being shuffled a
        // second time.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.sharesShuffleOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(order);
        // Written with commit, which blocks until the value is stored, so getShuffleMode reads the
        // new value at once.
        SharedPreferences appPrefs = getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_ORDER, order.name());
                editor.commit();
            }
        }
        // Menu paths pass null to change the mode silently; the toolbar button passes a message
        // for the toast.
        if (alertTitle != null && alertTitle.length() > 0) {
            showToast(alertTitle);
        }
    }

    /**
     * Update the icon for the repeat button
     *
     * @param repeat  The repeat mode for the current playlist or player
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        // OFF and any unlisted mode use the plain repeat drawable in inactiveColor, ONE_TRACK uses
        // the repeat-one drawable, and ALL_TRACKS uses the plain drawable; both of the latter are
        // tinted activeColor, so OFF and ALL_TRACKS differ only by tint.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeat) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the repeat mode for this Activity and the service
     *
     * @param repeat    <code>Playlist.RepeatMode</code> to set
     * @param alertTitle Text to display as a toast after setting it
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String alertTitle) {
        // The service and the local playlist are set separately because they can be different
        // Playlist instances, for example when the service plays a playlist with another id.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        // Stored as the enum name, so getRepeatMode, which reads preferences, returns this mode
        // from now on.
        SharedPreferences appPrefs = getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }
        if (alertTitle != null && alertTitle.length() > 0) {
            showToast(alertTitle);
        }
    }

    /**
     * Show a dialog explaining why a permission is needed
     *
     * @param message   Rationale message for how we intend to use the permission
     * @param listener  Listener for the button click
     * @param onCancel  Listener for whether the dialog has been cancelled
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener onCancel) {
        // One listener serves both buttons and tells them apart by its which argument; back or a
        // touch outside the dialog goes to onCancel instead, so callers clear their pending
        // request in both places.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Update the state of the play and pause buttons in the bottom toolbar
     *
     * @param playing If true, will show the pause button, else the play button
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when playback is on and the service's playlist has this
        // playlist's id; when some other playlist is playing, this screen still shows play.
        boolean playingThisPlaylist = false;
        if (playing && isPlayingCurrentPlaylist()) {
            playingThisPlaylist = true;
        }

        // Buttons are looked up on first use and then kept in the fields.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                // Hide the play button and show the pause button
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check whether a stream address differs from the last one that returned bad HTML
     *
     * @param streamUri The address to check
     * @return true if it is non-null and differs from the last bad one
     */
    private boolean isNewBadStreamUri(String streamUri) {
        boolean rval = false;
        // A null address never counts as new. Any other address counts as new unless it equals
        // lastBadStreamUri.
        if (streamUri != null && !streamUri.equals(lastBadStreamUri)) {
            rval = true;
        }
        // Example: with lastBadStreamUri null, as after a fresh start, every non-null address
        // returns true; with it set to a stream's address, that stream returns false and
        // onPrepareDialog skips the network fetch for it.
        return rval;
    }

    /**
     * Check whether the cached file for the given address exists
     *
     * @param uri Address of the track
     * @return true if the cache service is there and the file exists
     */
    private boolean isCachedFileAvailable(String uri) {
        // The checks short-circuit, so getPath is never called with a null or empty
        // address or without a connected cache service.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Request the WRITE_SETTINGS permission to set the sound for the
     * item that was selected in the context menu
     *
     * @param requestCode Id for the request
     * @param itemIndex   Index of the selected item
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        // From API level 23 the right to write system settings is granted on a system screen
        // rather than through a runtime dialog, so the request and item are stored for
        // onActivityResult, which receives REQUEST_WRITE_SETTINGS when that screen closes.
        pendingRequestCode = requestCode;    // Save this; we'll get it back when we've finished with the permission
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this one package.
                        intent.setData(Uri.parse("package:" + "com.quaredex.seribulagu.dangdutkoplo"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel or any other button drops the pending request, so
                        // onActivityResult finds nothing to resume.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, onCancel);
    }

    /**
     * Convenience method to show a toast without having to worry about errors
     *
     * @param message The message to show
     */
    private void showToast(String message) {
        // One Toast is created on first use and reused, so a new message replaces the text on
        // screen rather than queueing another toast; null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Set the colors of the UI elements in the bottom toolbar.
     *
     * @param initialColor The color to use, or -1 to take it from the toolbar theme
     */
    private void applyColors(int initialColor) {
        // -1 selects the toolbar theme's primary color; if the theme attribute is missing,
        // activeColor keeps its previous value, which is DEFAULT_INITIAL_COLOR the first time.
        // Because -1 is 0xFFFFFFFF, opaque white cannot be passed as an explicit color.
        if (initialColor == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            activeColor = initialColor;
        }
        // inactiveColor equals activeColor unless the toolbar theme supplies a secondary color
        // derived from it.
        inactiveColor = activeColor;

        // If the toolbar theme defines it, adjust the inactive icon colors
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), activeColor);
        }

        // Set the colors of the images in the media controls to the active and inactive colors
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // Play, pause, previous, next, the title and both time labels take activeColor; the
        // shuffle and repeat indicators are reset to inactiveColor, and updateShuffleIcon or
        // updateRepeatIcon tints them active when their mode is on.
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTitle = (TextView) findViewById(R.id.track_title);
        if (currentTitle != null) {
            currentTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Set an item in the playlist as the phone's ringtone, notification or alarm sound.
     *
     * @param index       The index into the playlist
     * @param soundType   RingtoneManager type of the sound
     */
    private void setAsSound(int index, int soundType) {
        // The checks run in order: storage mounted, playlist present, index valid and item found,
        // then item type; each failure shows its own long toast and starts nothing.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    // A live stream cannot become a sound, and a ringtone is refused on a device
                    // without telephony; notification and alarm sounds are still allowed there.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {

                        // Start a service to save the file and set the sound
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The work itself is done by SetRingtoneService, which reports back with
                        // BROADCAST_RINGTONE_SET or BROADCAST_RINGTONE_ERROR to
                        // SetRingtoneReceiver.
                        intent.putExtra(EXTRA_RINGTONE_AUDIO_ITEM, audioItem);
                        intent.putExtra(EXTRA_RINGTONE_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names; any other type throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String getSoundTypeName(int type) {
        String rval = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                rval = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                rval = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                rval = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return rval;
    }

    /**
     * Set the total duration of the track in the display
     *
     * @param totalTime Total duration as a formatted String, e.g. "2:45"
     */
    private void setTotalTime(String totalTime) {
        // The view is looked up on first use and kept; before the controls exist the call does
        // nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Set the index for and start playing the track
     *
     * @param index Position in the playlist to play; can be zero.
     */
    private void playTrack(int index) {
        // The local index moves first so that setPlaylist hands the service a playlist already
        // pointing at the chosen track, and the same index goes into EXTRA_TRACK_INDEX.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter item serves only as an existence check: when the adapter is missing or
        // returns null, or no service is connected, nothing is started, though the local index has
        // already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                audioService.setHoldPlayback(false);
                // Start the player service if necessary
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);
                // Clearing titleView makes bindSeekBar call setTrackTitle again with the service's
                // now-playing text.
                titleView = null;   // Reset so it's requeried by bindSeekBar()
                // If the connection is gone, the same intent is used to bind again, and
                // onServiceConnected finishes the seek bar setup.
                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Try to set the seekbar and listeners
                    bindSeekBar();
                }
            }
        }
    }

    /**
     * Set the time shown in the current time view
     *
     * @param currentTime Time in the current track to set as a string,
     *                    formatted as '0:33'.
     */
    private void setCurrentTime(String currentTime) {
        // Looked up on first use and kept; onStop does not clear this one, so the blink timer and
        // the receivers keep using the same view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * True when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only
     * then, and the value is saved with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Save the list scroll position and the playlist's state and current track.
     */
    private void savePosition() {
        // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully shown,
        // for example in an empty list, so 0 is saved instead.
        if (layoutManager != null) {
            int positionToSave = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (positionToSave == RecyclerView.NO_POSITION) {
                positionToSave = 0;
            }
            // Written with commit to the activity's own preferences; the player state is stored as
            // its enum name and the current index as the playlist returns it, which can be -1.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, positionToSave);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.state.name());
                        editor.putInt(PREF_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Load the playlist data.
     *
     * @param millis Maximum age of the saved playlist data in milliseconds
     */
    private void loadPlaylist(long millis) {
        // The manager answers with BROADCAST_PLAYLIST_LOADED or BROADCAST_PLAYLIST_NOT_LOADED.
        // onCreate passes one day normally and 0 when a track info dialog is being restored, and
        // onRestart passes one day.
        Intent intent = new Intent(
                ACTION_PLAYLIST_LOAD,
                null, this, Audio266399_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, Audio266399.PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, millis);
        startService(intent);
    }

    /**
     * Indicate whether the service is playing from this Activity's playlist
     *
     * @return true if it is, else false
     */
    private boolean isPlayingCurrentPlaylist() {
        // Compares playlist ids, not instances or playback state, so it is also true while the
        // service is paused or stopped on a playlist with this id; it is false when no service is
        // connected or there is no local playlist.
        boolean rval = false;
        if (audioService != null && playlist != null) {
            rval = playlist.hasSameId(audioService.getPlaylist());
        }
        return rval;
    }

    /**
     * Find out whether the app can write settings on devices running Marshmallow or later
     *
     * @return true if the app can write settings, else false
     */
    private boolean canWriteSettings() {
        // Below API level 23 the permission comes with installation, so the answer there is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Indicate if the device has telephony (for ringtones)
     * @return  true if it does or can't be determined, else false
     */
    private boolean hasTelephony() {
        // A TelephonyManager that reports PHONE_TYPE_NONE, as on a device without a phone radio,
        // means no telephony; a missing manager is treated as telephony, so ringtones stay on
        // offer.
        boolean rval = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int telephonyType = tm.getPhoneType();
            if (telephonyType != TelephonyManager.PHONE_TYPE_NONE) {
                rval = true;
            }
        } else {    // No telephony manager; assume telephony
            rval = true;
        }
        return rval;
    }

    /**
     * Remembers a spinner request made before the options menu existed; it is saved with the
     * instance state and honoured in onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;

    /**
     * Replaces the refresh item's view with an indeterminate ProgressBar; when the item does not
     * exist yet, only the flag is set.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {    // Not created yet
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a request still waiting for the menu is
     * dropped too.
     */
    void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears the field. It is enabled only
     * when the service plays a playlist with this id; otherwise it is disabled and nothing else
     * here runs.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position exist only once the track is prepared; until then the bar
                // sits at 0. The title is refreshed only when titleView was cleared, as playTrack
                // and onStop do.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 means none is known, shown as 0 and 0:00; a duration of -1
                    // is handled the same way.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String currentTime = TimeFormat.format(currentPosition);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Format and set the total duration in the view in the bottom toolbar
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTime = TimeFormat.format(duration);
                        setTotalTime(totalTime);
                    } else {
                        setTotalTime("0:00");
                    }
                    // If the service is playing the track, start updating the progress bar
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater loop, which ends by itself when
                        // playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Only moves made by the user seek, so progress set by this class does not
                        // feed back into seekTo; the time label follows the thumb even when the
                        // service is on another playlist and no seek is made.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // Update the current time so it moves in step with the seek bar
                                String currentTime = TimeFormat.format(progress);
                                setCurrentTime(currentTime);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is known to be set here because of the check that guards this
                // block.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager takes the playlist from the static setCurrentPlaylist slot rather than from the
     * intent, so the slot must be filled before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                ACTION_PLAYLIST_SAVE,
                null, this, Audio266399_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, Audio266399.PLAYLIST_FILENAME);
        Audio266399_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Plays the selected track in the playlist.
     *
     * @param position Actual position in the playlist
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266399_activity_title);
    }

    /**
     * ANALYTICS_EVENT_TYPE "Audio" gives "audio_event".
     */
    private static String getEventName() {
        return ANALYTICS_EVENT_TYPE.toLowerCase() + "_event";
    }

    /**
     * Create the context menu, taking the selection into account
     *
     * @param menu     The system-created menu into which we add our own items
     * @param position Position in the playlist of the selected item
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int position) {
        // Each item's itemId is the playlist position and its group id is the action, which is how
        // onContextItemSelected decodes the choice; nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only for an item that exists; the ringtone item needs
                // telephony as well as allowRingtone.
                menu.add(CONTEXT_MENU_ITEM_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony()) {
                menu.add(PERMISSION_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(PERMISSION_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(PERMISSION_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(CONTEXT_MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handle the return from the system settings screen for allowing
     * the app to write settings
     *
     * @param requestCode Request code that was used to launch the settings
     * @param resultCode  Result code from the settings screen
     * @param data        Any returned data in an Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is checked again with canWriteSettings rather than taken from resultCode; if
        // it is granted and a request is pending, the request moves on to the storage permission
        // step, otherwise it is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            switch (v.getId()) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or 0 without a playlist; without a connected service the button does
                // nothing.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int position = 0;
                        if (playlist != null) {
                            position = playlist.getCurrentIndex();
                        }
                        intent.putExtra(EXTRA_TRACK_INDEX, position);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);

                    }
                    break;
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local index moves and the list redraws so its highlight
                // follows, without starting playback.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The button toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                    Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
                    // step with its own toast.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position set in onCreateContextMenu; -1 means the item
        // is not one of these and goes to the superclass.
        int position = item.getItemId();
        boolean rval;
        if (position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                case PERMISSION_RINGTONE:
                    // Sound items pass two gates: the right to write system settings, requested
                    // through requestWriteSettings when missing, and then storage access inside
                    // setSoundWithPermission.
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_RINGTONE, position);
                        } else {    // Can't write settings
                            requestWriteSettings(PERMISSION_RINGTONE, position);
                        }
                    }
                    break;
                case PERMISSION_NOTIFICATION:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(PERMISSION_NOTIFICATION, position);
                        }
                    }
                    break;
                case PERMISSION_ALARM:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_ALARM, position);
                        } else {
                            requestWriteSettings(PERMISSION_ALARM, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_SHARE:
                    if (allowShare) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // The share text is built by getNowPlayingText; when that comes
                                // out empty, a listening-to text with the app name is used
                                // instead.
                                String title = getNowPlayingText(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            LocaleHelper.getAppName(this, localeIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);

                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The fetch is not started here: onPrepareDialog for the progress
                            // dialog starts it for pendingItem, which also happens when the dialog
                            // is rebuilt after rotation.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only cacheable items that are not live streams are downloaded. With the
                        // cache service connected the download call is direct; otherwise an
                        // ACTION_CACHE_DOWNLOAD intent carries the address with EXTRA_AUTOPLAY
                        // true, where the SAVE case sends false.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Download the file and play it when done
                            if (cacheService != null) {    // Service connected
                                cacheService.download(audioItem.uri,
                                        false, true);
                            } else {    // Service is not there yet
                                // Send an intent to cause the service to download the file
                                intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI,
                                        audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_SAVE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Download the file without playing it
                            if (cacheService != null) {    // Service connected
                                cacheService.download(audioItem.uri,
                                        false, false);
                            } else {    // Service is not there yet
                                // Send an intent to cause the service to download the file
                                intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI,
                                        audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_REMOVE_FROM_CACHE:
                    // Removal from the cache needs a connected cache service; without one the
                    // choice is ignored.
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }

                    }
                    break;
                case CONTEXT_MENU_ITEM_PLAY:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_ITEM_PLAY_NEXT:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_ITEM_PAUSE:
                    // Pause and stop act only when the service plays a playlist with this id and
                    // this position is its current track; any other row is ignored without a
                    // message.
                    if (audioService != null && playlist != null) {
                        boolean resetPlaylist = false;
                        // Only act if the service is at this position in this playlist
                        if (playlist.hasSameId(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                resetPlaylist = true;
                            }
                        }
                        if (resetPlaylist) {
                            audioService.playerType = 0;
                            audioService.setHoldPlayback(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_STOP:
                    if (audioService != null && playlist != null) {
                        boolean resetPlaylist = false;
                        // Only act if the service is at this position in this playlist
                        if (playlist.hasSameId(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                resetPlaylist = true;
                            }
                        }
                        if (resetPlaylist) {
                            audioService.playerType = 0;
                            audioService.setHoldPlayback(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_RESET:
                    // When the service is at this track it seeks back to 0 and the saved progress
                    // is reset; for any other track only the saved progress, keyed by getItemKey,
                    // is reset, which needs the cache service. The list redraws only when
                    // something changed.
                    if (audioService != null && playlist != null) {
                        boolean needUiUpdate;
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // The service is at this track: seek back to the start
                            audioService.playerType = 0;
                            audioService.setHoldPlayback(false);

                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(position), 0);
                            }
                            needUiUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(position), 0);
                            needUiUpdate = true;
                        } else {
                            needUiUpdate = false;
                        }
                        if (needUiUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion goes directly to a connected cache service, or by an
                // ACTION_CACHE_DELETE intent otherwise.
                case CONTEXT_MENU_ITEM_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Send an intent to cause the service to delete the file
                                intent = new Intent(ACTION_CACHE_DELETE,
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass's answer at once, skipping rval = true
                    // below.
                    return super.onContextItemSelected(item);
            }
            rval = true;
        } else {
            rval = super.onContextItemSelected(item);
        }
        return rval;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio266399_activity_title);

        // The bottom controls come from a ViewStub; NO_ID lets the inflated root keep its own
        // layout id instead of taking the stub's id, and a failed inflate hides the stub.
        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.music_controls);
            audioControlsStub.setInflatedId(ViewStub.NO_ID);
            if (audioControlsStub.inflate() == null) {    // Inflating did not work
                audioControlsStub.setVisibility(View.GONE);
            }
        }

        // All toolbar buttons route through onClick, which switches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip relayout of itself on updates.
        recyclerView.setHasFixedSize(true);

        // Set up a LinearLayoutManager for the RecyclerView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (localeIndex == -1) {
            localeIndex = LocaleHelper.getLocaleIndex(this);
        }
        boolean isPlayerShowing = false;
        if (savedInstanceState != null) {
            // Track info
            boolean isShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A pending fetch or an open info dialog sets isPlayerShowing, which later makes the
            // playlist load with a maximum age of 0.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if ((pendingItem != null) || isShowingTrackInfo) {
                isPlayerShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The toolbar title is restored at once from the saved status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If the manager is not already loading, an expandable playlist is loaded through it,
        // while a fixed one is built here from the four array resources with the stored order and
        // repeat mode and shown at once. If the manager is already loading, as after a rotation
        // during a load, the activity waits for its broadcast.
        playFirstTrack = false;
        if (!Audio266399_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio266399_track_types,
                    R.array.Audio266399_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long millis;
                if (!showingTrackInfo && !isPlayerShowing) {
                    millis = Audio266399.PLAYLIST_LOAD_INTERVAL_MSECS;
                } else {
                    millis = 0L;
                }
                loadPlaylist(millis);
            } else {    // Not expandable
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = Audio266399.PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio266399_track_files,
                        R.array.Audio266399_track_titles,
                        R.array.Audio266399_track_descriptions,
                        R.array.Audio266399_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.order = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {    // Playlist is loading
            // Only a fresh start computes expandability here; after a rotation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio266399_track_types, R.array.Audio266399_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio266399_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // Theme colors apply until onToolbarSwatchReady supplies swatch colors.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused; onPrepareDialog runs before
        // every show and fills them.
        Dialog d;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // infoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                infoView = factory.inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel clear showingTrackInfo, so a later rotation does
                                // not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                d = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the task and removes the
                        // dialog, so the next showDialog builds a new one instead of reusing the
                        // cancelled one.
                        if (trackInfoTask != null) {   // Stop it
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * PLAYLIST_ID is the id hasSameId compares, which lets the activity and the service tell this
     * playlist from others. PLAYLIST_LOAD_INTERVAL_MSECS is one day, 86,400,000 ms, the maximum
     * age of saved playlist data on a normal load.
     */
    private static final String PLAYLIST_ID = "Audio266399/playlist_748925_706481_266399";
    private static final String PLAYLIST_FILENAME = "Audio266399_playlist.json";
    private static final long PLAYLIST_LOAD_INTERVAL_MSECS = DateUtils.DAY_IN_MILLIS;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show share action
        if (showShareAction) {
            // The share item is shown as an action with its icon when showShareAction is true, and
            // removed otherwise.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {   // The spinner was requested before the menu existed
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancel any running track info task and drop references to the service.
     */
    @Override
    protected void onDestroy() {
        // Any running fetch is cancelled and its item dropped, and audioService is cleared so this
        // activity holds no service reference after destruction.
        super.onDestroy();

        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // Prevent leaks
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rval = false;
        Intent intent;
        switch (item.getItemId()) {

            // Going to the current track only shows a message here.
            case R.id.goto_current_track:
                rval = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                rval = true;
                // The scroll position is saved before expanding, so refreshList can return to it
                // when the expanded playlist arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave rval false, so the superclass also sees them after the
                // mode has changed.
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // Repeat items need a playlist; without one nothing changes and the item falls
                    // through to the superclass.
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rval = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rval = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rval = true;
                }
                break;
            case R.id.share:
                String track = "";
                // Share text prefers the service: its now-playing text unless that is empty or the
                // no_track placeholder, plus the item's address when it is remote. Example: text
                // "Song" for a remote item gives the listening-to text for "Song", a space and the
                // address. Without a prepared service the local current item is used, and an empty
                // result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (track.length() > 0) {
                                track += " ";
                            }
                            track += currentItem.uri;
                        }
                    }

                } else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    track = getNowPlayingText(playlist.getCurrentItem());
                }
                String sharingText = track;
                if (sharingText.length() == 0) {
                    sharingText = getString(R.string.listening_to, LocaleHelper.getAppName(this, localeIndex));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
                startActivity(sharingIntent);
                rval = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                }
                rval = true;
                break;
        }
        // Anything not handled above goes to the superclass, and its answer decides the result.
        if (rval || super.onOptionsItemSelected(item)) {
            rval = true;
        } else {
            rval = false;
        }
        return rval;
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                ACTION_PLAYLIST_EXPAND,
                null, getApplicationContext(), Audio266399_PlaylistManager.class);
        // The playlist handed over is built without fromResources but carries the id, source,
        // order, repeat mode and owner; the manager fills it from the four array resources named
        // in the extras and, because of EXTRA_SAVE_AFTER_EXPANDING, saves it afterwards.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = Audio266399.PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio266399_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(EXTRA_FILES_RES_ID,
                R.array.Audio266399_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID,
                R.array.Audio266399_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio266399_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID,
                R.array.Audio266399_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, Audio266399.PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // The spinner runs until BROADCAST_PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // it.
        startRefreshSpinner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so they are stored before
        // the activity can be stopped or killed.
        savePosition();
        retainedForConfig = false;
    }

    private boolean retainedForConfig;

    private CacheRequest cacheRequest;

    /**
     * Update the track info dialog from the collected information, or start
     * fetching the information for the "getting track info" dialog.
     *
     * @param id     Dialog id
     * @param dialog The dialog being prepared
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section is shown with its heading and divider only when its text is
                // non-empty, and hidden as a whole otherwise; the title falls back to the no-title
                // string.
                if (showingTrackInfo) {
                    if (infoView != null) {
                        TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Artist
                        View heading = infoView.findViewById(R.id.artist_heading);
                        View line = infoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) infoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        // Album
                        heading = infoView.findViewById(R.id.album_heading);
                        line = infoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) infoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        // Year
                        heading = infoView.findViewById(R.id.year_heading);
                        line = infoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) infoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        // SHOUTcast metadata
                        heading = infoView.findViewById(R.id.shoutcast_heading);
                        line = infoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        // Description
                        heading = infoView.findViewById(R.id.description_heading);
                        line = infoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll is applied in a posted runnable so it runs after the
                                // new text is laid out; only a filled description restores
                                // infoScrollY.
                                final ScrollView scrollview = (ScrollView) infoView.findViewById(R.id.scrollview);
                                if (scrollview != null) {
                                    scrollview.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollview.scrollTo(0, infoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }

                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Preparing the progress dialog starts the fetch for pendingItem; no other code
                // starts one, so a dialog restored after rotation starts its fetch again.
                if (pendingItem != null) {

                    final AudioItem audioItem = pendingItem;

                    // Live streams fetch server metadata with MetadataFetchTask unless the address
                    // equals lastBadStreamUri, in which case the dialog shows the item's own
                    // details at once.
                    if (audioItem.type.isLiveStream()) {  // is stream

                        // A stream whose address matches lastBadStreamUri skips the network fetch
                        // and shows only the item's own details.
                        if (isNewBadStreamUri(audioItem.uri)) {
                            pendingItem = audioItem;
                            MetadataFetchTask.Callback callback = new Audio266399TrackInfoCallback(this, audioItem);
                            MetadataFetchTask backgroundInfoTask = new MetadataFetchTask(callback);
                            trackInfoTask = backgroundInfoTask;
                            backgroundInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }

                    } else {    // not stream

                        pendingItem = audioItem;
                        // For files, the listener ends the fetch, removes the progress dialog and
                        // fills the fields: the title from the metadata when it is non-empty,
                        // otherwise the item's title, with artist, album and year taken as they
                        // come.
                        MetadataListener callback = new MetadataListener() {
                            @Override
                            public final void onMetadataLoaded(TrackMetadata metadata) {
                                String title = metadata.title, artist = metadata.artist, album = metadata.album, year = metadata.year;
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                if (title != null && title.length() > 0) {
                                    trackInfoTitle = title;
                                } else {
                                    trackInfoTitle = audioItem.title;
                                }
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                infoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Assets are opened through the asset manager's file descriptor; remote
                        // files go to NetworkTrackInfoTask with their address.
                        if (audioItem.isAsset()) {    // is asset
                            AssetTrackInfoTask backgroundInfoTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = backgroundInfoTask;

                            try {
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "audio" and file "a.mp3" open "audio/a.mp3".
                                // A dialog restored before the playlist has loaded has no folder.
                                String fileName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                backgroundInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});

                            } catch (IOException e) {
                                // A missing asset ends the fetch, and the info dialog shows the
                                // item's own title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(audioItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {    // is remote file
                            NetworkTrackInfoTask backgroundInfoTask = new NetworkTrackInfoTask(callback);
                            trackInfoTask = backgroundInfoTask;
                            backgroundInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {    // pendingItem == null
                    // With no item to fetch, the dialog is removed in a posted runnable, so the
                    // removal happens after the current show completes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        // The submenus mark the stored shuffle and repeat modes as checked each time the menu is
        // prepared.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                int shuffleId;
                if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                } else {
                    shuffleId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int repeatId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingItemIndex still holds the item chosen before the request, because it
                    // is cleared only after this switch.
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        // The pending request is cleared whatever the outcome, including denial and unrelated
        // request codes.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: status EXPANDED expands again from
        // the resources, SAVED reloads with a one-day age limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio266399_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload only if the saved data are older than the interval
                loadPlaylist(PLAYLIST_LOAD_INTERVAL_MSECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save state about whether we're showing track info, so we can show it
     * again when the device is rotated, along with the scroll position of the
     * track info and the state of the bottom toolbar.
     *
     * @param outState Bundle that will get this info
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // pendingItem is stored only during a fetch, so its absence after restore means no fetch
        // was running.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // These key strings must match the ones onCreate reads back.
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the info dialog is showing; otherwise
        // no scroll is stored and onCreate reads 0.
        if (this.showingTrackInfo && infoView != null) {
            View contentView = infoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                infoScrollY = contentView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Save the current bottom toolbar text field state
        outState.putString("StatusText", statusText);
    }

    /**
     * Bind to the music service and register the broadcast receivers
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service, which starts it running if it wasn't already
        if (!this.serviceBound && !this.bindingRequested) {
            // BIND_AUTO_CREATE also creates the service if it is not running, and bindingRequested
            // stops a second bind while this one is pending.
            bindingRequested = true;
            Intent serviceIntent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio broadcast receiver
        if (audioServiceReceiver == null) {
            // Each receiver is registered once per start and set to null in onStop, so these null
            // checks prevent a double registration.
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register set ringtone broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            intentFilter.addAction(BROADCAST_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register playlist manager broadcast receiver
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // On a restart audioService still holds the reference from before onStop, so the seek bar
        // can be set up before the new connection arrives; on a first start it stays disabled
        // until onServiceConnected calls bindSeekBar.
        bindSeekBar();
    }

    /**
     * Save the playlist if needed, unbind the service (leaving it running)
     * and unregister the broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Audio266399_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbind from the service, also when the connection is still pending
        if (serviceBound || bindingRequested) {
            // A pending connection is unbound as well, and both flags are reset so the next
            // onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        // Unregister the broadcast receivers
        if (audioServiceReceiver != null) {
            // Receivers are unregistered and nulled so onStart registers fresh ones.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink timer holds this Activity; onServiceConnected starts it again while paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
            // The time view is forced visible in case the last tick hid it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Prevent leaks
        titleView = null;
        // bindSeekBar and setTrackTitle find these views again after the next start.
        seekBar = null;

        // Stopping the spinner here also drops a request still waiting for the menu.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // Set the color of the background on the bottom toolbar (the music controls)
        if (swatchColor != -1) {
            // A swatch color of -1 leaves the controls' background unchanged; a text color of -1
            // makes applyColors use the theme colors.
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Set the colors of the UI elements in the bottom toolbar
        applyColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Build the share text from the given AudioItem: its title with artist,
     * album and year, or its address if it has no title
     *
     * @param item AudioItem from the playlist
     * @return The "listening to" text for the item
     */
    private String getNowPlayingText(AudioItem item) {
        // The detail text is the title followed by the non-empty parts of artist, album and year
        // in parentheses, then the address for remote items. Example: title "Song", artist "A", no
        // album and year "1999" give "Song (A, 1999)"; with only an album "B" it gives "Song (B)".
        String detailText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A remote item appends its address after a space; a local one does not.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                detailText = title;
            } else {    // Just the link
                // Without a title the address alone is used, and with neither the detail is empty;
                // the result is always wrapped in the listening_to string.
                if (item.uri != null && item.uri.length() > 0) {
                    detailText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, detailText);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action)) {
            } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    private void setSoundWithPermission(int requestCode, int itemIndex) {
        // The request is recorded first because the permission answer arrives later in
        // onRequestPermissionsResult, which reads pendingItemIndex. Example: a ringtone for row 3
        // sets code 1 and index 3, requests with code 1, and the grant calls setAsSound(3,
        // TYPE_RINGTONE).
        pendingRequestCode = requestCode;    // Save this; we'll get it back when we've finished with the permission
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first; the pending request is finished in onRequestPermissionsResult
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio266399.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                // This rationale dialog is shown when shouldShowRequestPermissionRationale asks
                // for one; OK then requests with pendingRequestCode, and cancel drops the pending
                // request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, onCancel);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {    // Permission has already been granted

            // With storage already granted, the sound is set at once and the pending request
            // cleared; a code other than the three sound codes sets nothing.
            switch (pendingRequestCode) {
                case PERMISSION_RINGTONE:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Hand a newly loaded playlist to the service, keeping the service's
     * current track where the service plays a playlist with the same id.
     *
     * @param newPlaylist The newly loaded playlist
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens when the service or the new playlist is missing; when the service has no
        // playlist, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.debugCheck();
                // When isSameAs finds no match between the service's playlist and the local one,
                // the service playlist is replaced only if its id matches the new playlist's, so a
                // different playlist playing in the service is kept; the new playlist then takes
                // over the service's current track.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int servicePlaylistPosition = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistPosition == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistPosition), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            servicePlaylistPosition = newPlaylist.indexOfItem(currentAudioItem);
                            if (servicePlaylistPosition == -1) {
                                servicePlaylistPosition = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            servicePlaylistPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistPosition)) {
                        newPlaylist.setCurrentIndex(servicePlaylistPosition);
                    }
                }
                // The playback state is copied from the service so the new playlist reports the
                // state the service is actually in.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // replaceServicePlaylist turns false when no service is connected or the service plays
            // a playlist with a different id, so that playlist is not replaced again here; when it
            // stays true, audioService is known to be set.
            boolean replaceServicePlaylist = true;

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(playlist))) {
                    replaceServicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder mode = getShuffleMode();
                // The loaded playlist comes from the manager's static slot, and its order and
                // repeat mode are overwritten with the stored preferences, so those win over
                // whatever the loaded data held.
                Playlist newPlaylist = Audio266399_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = mode;
                    updateServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the new playlist
                    savePlaylist();

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // The seek bar is set up again, and a paused service on this playlist gets the
                    // blinking time display.
                    bindSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Build the playlist from the resources instead
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Expansion is handled like a load except that no save is sent, since the manager
                // was asked to save after expanding, and the refresh spinner stops.
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(playlist))) {
                    replaceServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder mode = getShuffleMode();
                Playlist newPlaylist = Audio266399_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = mode;
                    updateServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshSpinner();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // The status arrives as a PlaylistStatus name; only ERROR_EXPANDING needs action,
                // which is stopping the spinner.
                String status = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_STATUS);
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only do this if we're playing from the current playlist
            if (isPlayingCurrentPlaylist()) {
                // The state extra is a PlaybackState constant name, parsed with valueOf.
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    String statusValue = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusValue);

                    switch (status) {
                        // Preparing shows the new now-playing text and the pause button, stops
                        // blinking and resets the position to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the position, shows play, stops blinking and blanks the
                        // title unless it shows the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing lets bindSeekBar read the new duration and start the progress
                        // loop.
                        case Playing:
                            bindSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows play and starts the time blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Notify the adapter in case the current track has changed
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    // Position updates move the bar only while the seek bar is bound.
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(seekPos);
                        String currentTime = TimeFormat.format(seekPos);
                        setCurrentTime(currentTime);
                    }
                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    // An empty text becomes the no_track placeholder; a non-empty text while the
                    // service is stopped is blanked unless the title already shows the
                    // placeholder.
                    if (nowPlayingText == null || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // When stopped, show an empty string instead of the previous text
                        if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                    // Nothing to do
                } else if (BROADCAST_ERROR.equals(action)) {
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Set the current track title in the bottom toolbar
     *
     * @param title Status text to set
     */
    private void setTrackTitle(String title) {
        // statusText mirrors the requested title even when the view is not found, so
        // onSaveInstanceState can store it and onCreate can restore it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Whether to start playing the first track once the playlist and service are ready
     */
    private boolean playFirstTrack;

    /**
     * Show the playlist in the list, restore the saved scroll position and,
     * if requested, start playing the first track.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once and afterwards given each new playlist, so the
            // RecyclerView keeps one adapter across reloads.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266399));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // If we have a saved position, attempt to restore it
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // The row saved by savePosition, or 0 if none is stored, is scrolled to.
                int savedListPosition = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedListPosition);
                }
            }

            if (playFirstTrack) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean serviceIsOnCurrentPlaylist = playlist.hasSameId(audioService.getPlaylist());
                        // The first track plays only when the service is stopped, or paused on
                        // another playlist; playFirstTrack is cleared once a service was there to
                        // ask, and otherwise kept for onServiceConnected.
                        if (audioService.isStopped() || (audioService.isPaused() && !serviceIsOnCurrentPlaylist)) {
                            playTrack(0);
                        }
                        playFirstTrack = false;
                    }
                }
            }
        }
    }

    /**
     * Return the repeat mode saved in the preferences, falling back on the
     * local playlist, the service, or OFF
     *
     * @return RepeatMode enum constant
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
        // The stored name is parsed with valueOf; with nothing stored, the default name gives OFF.
        SharedPreferences appPrefs = getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE);
        if (appPrefs != null) {
            repeat = Playlist.RepeatMode.valueOf(appPrefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Return the shuffle mode saved in the preferences, falling back on the
     * local playlist, the service, or SEQUENTIAL
     *
     * @return PlaylistOrder enum constant
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder order = null;
        // The stored name is parsed with valueOf; with nothing stored, the default name gives
        // SEQUENTIAL.
        SharedPreferences appPrefs = getSharedPreferences(APP_PREFS_NAME, MODE_PRIVATE);
        if (appPrefs != null) {
            order = Playlist.PlaylistOrder.valueOf(appPrefs.getString(PREF_PLAYLIST_ORDER, Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }

        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Brings the cache state of the playlist's items in line with the
     * cached files and the service's playback.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * The instance whose playlist and services the task reads from its background thread.
         */
        Audio266399 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks the playlist while not cancelled and returns whether any cache entry changed,
            // which decides whether onPostExecute redraws the list.
            boolean cacheChanged;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the audio service connected, the current item is the service's only when it
                // plays a playlist with this id, and the empty item otherwise.
                if (activity.audioService != null) {
                    boolean onCurrentPlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    AudioItem currentItem = onCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameItem(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry marked available loses that mark when caching is
                                // disabled or its file no longer exists.
                                if (cacheItem.available && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setAvailable(uri, false);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto download on, a QUEUED cacheable item that is not a
                                // live stream starts downloading; a PLAYING or STREAMING entry
                                // that is not the service's current track on this playlist becomes
                                // STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!onCurrentPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused; a stopped service changes
                            // nothing here.
                            if (onCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the availability pass runs.
                    int count = activity.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).available
                                    && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setAvailable(uri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                cacheChanged = false;
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // The list redraws only when the task was not cancelled, something changed and the
            // list still exists.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
