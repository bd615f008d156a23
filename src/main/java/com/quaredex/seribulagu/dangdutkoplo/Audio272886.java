/*
 * Runs one audio playlist screen. Audio272886_PlaylistManager loads the saved playlist or rebuilds
 * it from resources, the list shows it, and a bound AudioService plays it through start intents.
 * The ServiceConnection reconciles the local and service playlists. Two receivers, registered in
 * onStart and removed in onStop, update the controls bar and the list. A row's context menu opens
 * a progress dialog whose preparation starts a track-info fetch; the results sit in fields saved
 * across rotation. Views are looked up lazily and cleared in onStop, so every update checks them
 * for null.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * The third audio screen: its playlist, the controls bar and track info from a row's context
 * menu. The track-info callbacks are the classes Audio272886TrackInfoCallback, MetadataListener,
 * TrackInfoRunnable and ErrorToast.
 */
public class Audio272886 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    // Parent activity
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    // Context menu group
    private static final int CONTEXT_MENU_ITEM_GET_TRACK_INFO = 6;

    // Dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * These ids go to showDialog and removeDialog and are switched on in onCreateDialog and
     * onPrepareDialog, so they only need to differ from each other.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Action and extra strings for starting the service and receiving its broadcasts
    private static final String ACTION_AUDIO_START = "com.quaredex.seribulagu.dangdutkoplo.audio.action.START";
    /**
     * These strings must match what AudioService sends and reads: a broadcast whose action differs
     * from them does not pass the filter that onStart builds.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.quaredex.seribulagu.dangdutkoplo.extra.PLAYER_TYPE";
    private static final String BROADCAST_STATE_CHANGED = "com.quaredex.seribulagu.dangdutkoplo.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.quaredex.seribulagu.dangdutkoplo.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.quaredex.seribulagu.dangdutkoplo.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_ERROR = "com.quaredex.seribulagu.dangdutkoplo.broadcast.ERROR";
    /**
     * EXTRA_STATE carries a PlaybackState constant name, which AudioServiceReceiver parses with
     * valueOf.
     */
    private static final String EXTRA_STATE = "com.quaredex.seribulagu.dangdutkoplo.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.quaredex.seribulagu.dangdutkoplo.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.quaredex.seribulagu.dangdutkoplo.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.quaredex.seribulagu.dangdutkoplo.extra.ERROR_MESSAGE";
    /**
     * EXTRA_TRACK_INDEX tells the play action which playlist position to start from.
     */
    private static final String EXTRA_TRACK_INDEX = "com.quaredex.seribulagu.dangdutkoplo.extra.TRACK_INDEX";

    // Used in the event name for analytics along with 'getActivityTitleForAnalytics'
    protected static final String ANALYTICS_EVENT_TYPE = "Audio";

    // Playlist manager broadcasts, actions and extras
    private static final String BROADCAST_PLAYLIST_LOADED = "com.quaredex.seribulagu.dangdutkoplo.Audio272886.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * The three broadcasts are the manager's answers, handled by PlaylistManagerReceiver. The
     * three actions are the requests sent by loadPlaylist, savePlaylist and expandPlaylist.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quaredex.seribulagu.dangdutkoplo.Audio272886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quaredex.seribulagu.dangdutkoplo.Audio272886.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOAD = "com.quaredex.seribulagu.dangdutkoplo.Audio272886.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_SAVE = "com.quaredex.seribulagu.dangdutkoplo.Audio272886.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_EXPAND = "com.quaredex.seribulagu.dangdutkoplo.Audio272886.PlaylistManager.action.EXPAND";
    /**
     * The extras are keys the manager reads from the request intents, so each string must equal
     * the manager's own key.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set as the id of the playlist that expandPlaylist builds. The hasSameId checks throughout
     * this class compare playlists by id against the service's playlist.
     */
    private static final String PLAYLIST_ID = "Audio272886/playlist_748925_706481_272886";
    /**
     * The same file name goes with every load, save and expand request, so all three work on one
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio272886_playlist.json";
    /**
     * One day in milliseconds: saved playlist data older than this are expanded again.
     */
    private static final long PLAYLIST_LOAD_INTERVAL_MSECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Found in onCreate and later used without a null check through getAdapter, so the layout must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the manager broadcasts a loaded or expanded playlist. After onServiceConnected
     * adopts the service's playlist, this is the same object the service holds, so index moves
     * here also change the service's list.
     */
    private Playlist playlist;

    // Handle service connection and bind unbind based on onStart and onStop
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives. onStop unbinds when
     * either flag is set, so a bind still pending is undone too, and it then resets both flags.
     */
    private boolean bindingRequested = false;
    /**
     * Taken from the binder in onServiceConnected. It is null before the first connection and
     * after onDestroy, which is why each use checks it.
     */
    private AudioService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the binder that AudioService returns, which is bound from onStart
            // or playTrack.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The seek bar is refreshed here because the service exists only from this point; the
            // call from onStart may have run before the connection.
            bindSeekBar();
            // Paused playback is shown by a blinking current time.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Get the active playlist in the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with the same id replaces the local one, so the list shows
                // the service's current track. One with another id keeps playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over resets playerType and the hold flag the same way
                        // playTrack and onClick do.
                        audioService.playerType = 0;
                        audioService.setHoldPlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has nothing to play, so it takes this screen's playlist. Only
                    // the playlist is handed over; no play intent is sent here.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setHoldPlayback(false);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The visibility the next tick applies. It flips on every tick: false hides the time, the next
     * tick (now true) shows it, and so on.
     */
    private boolean blinkOn = false;
    /**
     * Each tick flips the current time between shown and hidden while playback is paused.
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

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is null while unregistered. onStart registers it only when null and onStop
     * clears it, so it is never registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // UI elements of the controls bar
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * The controls-bar views are found lazily by their setters. onStop clears titleView and
     * seekBar so the next use looks them up again.
     */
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
            if (audioService != null && seekBar != null) {
                // -1 from getCurrentPosition means no position yet; it shows as 0 and "0:00"
                // instead of a negative value.
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // The updater posts itself again only while the service plays, so a pause or stop
                // ends the loop. bindSeekBar starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Track info: the fields the dialog shows, set by showTrackInfo, Audio272886MetadataListener and
    // Audio272886TrackInfoRunnable
    boolean trackInfoReady;
    /**
     * Inflated in onCreateDialog. Until then updateTrackInfoFields does nothing and setSection is
     * not reached.
     */
    private View infoView;
    /**
     * The description scroll offset to restore. It is read from the dialog in onSaveInstanceState
     * and reset to 0 by prepareTrackInfoDialog.
     */
    int infoScrollY;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * Non-null while a track-info request waits for its result. It is saved as a Parcelable, so a
     * rotation restarts the fetch for the same item.
     */
    AudioItem pendingItem;
    /**
     * The running fetch. Cancelled from the progress dialog's cancel listener and in onDestroy,
     * and cleared by stopProgressAction when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream address whose statistics could not be had (no answer or a page that is not
     * the statistics); written by Audio272886TrackInfoCallback.onError.
     */
    volatile String lastBadStreamUri;

    /**
     * Show the track info dialog for a stream, filled from the given metadata.
     *
     * @param audioItem The item whose information is shown
     * @param metadata  The stream metadata, or the empty metadata
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // The task fields are cleared before the post, so cancelling the progress dialog in
        // between finds no task to cancel.
        stopProgressAction();
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // The comparison is by reference with StreamMetadata.empty(), the value that
                // onPrepareDialog passes for a repeated bad address.
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    String lineBreak = System.getProperty("line.separator");
                    if (metadata.getTitle().length() > 0) {
                        // For example, item title "Radio" with stream title "Song" gives "Radio",
                        // a blank line, then "Song".
                        trackTitle = audioItem.title + lineBreak + lineBreak + metadata.getTitle();
                    } else {
                        trackTitle = audioItem.title;
                    }
                    // The server's figures go in the comment section, one per line.
                    trackComment = (metadata.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineBreak +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    trackTitle = audioItem.title;
                    trackComment = "";
                }
                // Streams have no artist, album or genre.
                trackArtist = "";
                trackAlbum = "";
                trackGenre = "";
                trackDescription = audioItem.description;
                // The same steps as the file-tag callback Audio272886MetadataListener
                updateTrackInfoFields();
                // Set before showDialog, because onPrepareDialog fills the view only when this is
                // true. A first showing has no infoView yet, so that later fill is the one that
                // counts.
                trackInfoReady = true;
                // The scroll posted by updateTrackInfoFields reads infoScrollY only when it runs,
                // so this reset makes a new showing start at the top.
                prepareTrackInfoDialog();
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Finish the track-info fetch: a rotation after this point shows the result instead of
     * fetching again.
     */
    void stopProgressAction() {
        // With pendingItem null, a rebuilt progress dialog only removes itself, and onCreate
        // chooses the normal playlist age.
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * Copy the track fields into the track info view, hiding the sections without a value.
     */
    void updateTrackInfoFields() {
        if (infoView != null) {
            TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title shows the track_has_no_title text instead of a blank line.
                if (trackTitle != null && trackTitle.length() > 0) {
                    titleText.setText(trackTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            setSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
            setSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
            // The genre is shown in the layout's year section, the comment in its SHOUTcast one.
            setSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackGenre);
            setSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackComment);
            // The saved scroll is applied only when the description section is shown, since that
            // is the long text that needs scrolling.
            if (setSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription)) {
                final ScrollView scrollview = (ScrollView) infoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    // Posted so the scroll happens after the new text is laid out.
                    scrollview.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollview.scrollTo(0, infoScrollY);
                        }
                    });
                }
            }
        }
    }

    /**
     * Prepare the track info dialog for a new showing: it starts scrolled to the top. Only a
     * rotation restores a saved offset.
     */
    void prepareTrackInfoDialog() {
        infoScrollY = 0;
    }

    /**
     * Show one section of the track info view (heading, line and text) with its value, or hide
     * it when the value is empty.
     *
     * @return true if the section is shown
     */
    private boolean setSection(int headingId, int lineId, int textId, String value) {
        // Null and the empty string both count as no value, so either hides all three views of the
        // section.
        boolean shown = value != null && value.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        View heading = infoView.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = infoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView text = (TextView) infoView.findViewById(textId);
        if (text != null) {
            // A hidden section keeps its old text, but it is GONE, so the text does not show.
            if (shown) {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
        return shown;
    }

    /**
     * Check whether a stream address differs from the last one whose server answered badly
     *
     * @param streamUri The address to check
     * @return true if it is non-null and differs from the last bad one
     */
    private boolean isNewBadStreamUri(String streamUri) {
        // For example, if lastBadStreamUri is "a", the address "a" returns false and the fetch is
        // skipped. A null address also returns false and gets the empty-metadata branch.
        return streamUri != null && !streamUri.equals(lastBadStreamUri);
    }

    /**
     * Update the state of the play and pause buttons in the bottom toolbar
     *
     * @param playing If true, will show the pause button, else the play button
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service plays this Activity's playlist.
        boolean playingThisPlaylist = playing && isPlayingCurrentPlaylist();
        // The buttons are looked up again when a field is still null, for example when a broadcast
        // arrives before onCreate found them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playingThisPlaylist ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playingThisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Set the index for and start playing the track
     *
     * @param index Position in the playlist to play; can be zero.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index changes on the local playlist, which is then handed to the service with
            // that position current.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        // Until the service is bound, nothing is sent; only the local index moves.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setHoldPlayback(false);
            // Start the player service if necessary
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            titleView = null;   // Reset so it's requeried by bindSeekBar()
            // When not yet bound, onServiceConnected refreshes the seek bar once the bind
            // completes; when bound, it is refreshed now.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * Looked up on first use and kept. The blink timer and stopBlinking reuse the same view.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Set the current track title in the bottom toolbar
     *
     * @param title Status text to set
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Indicate whether the service is playing from this Activity's playlist
     *
     * @return true if it is, else false
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            // False before the service connects or before any playlist has loaded.
            playing = playlist.hasSameId(audioService.getPlaylist());
        }
        return playing;
    }

    private void bindSeekBar() {
        // Looked up fresh on every call, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is live only while the service plays this Activity's playlist.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // The duration and position mean something only after the track is prepared;
                // before that the bar just rests at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after playTrack or onStop has reset it, which is the cue
                    // to take the title from the service again.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as "0:00", as an unknown position does above.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater, which keeps posting itself while
                        // playback goes on.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on each bind, replacing the previous one, so it
                // always calls the current audioService.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The time label follows the thumb at once rather than waiting for the
                            // next position broadcast.
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Load the saved playlist data.
     *
     * @param maxAgeMillis Maximum age of the saved playlist data in milliseconds
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager decides whether saved data within maxAgeMillis exist and answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio272886_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio272886_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // The playlist goes to the manager through this static setter.
        Audio272886_PlaylistManager.setCurrentPlaylist(playlist);
        // The intent is sent after the static setter, so the manager finds this playlist when it
        // handles the save.
        startService(intent);
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources and save it.
     */
    private void expandPlaylist() {
        // Answered with PLAYLIST_EXPANDED, which PlaylistManagerReceiver handles like a loaded
        // playlist.
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Audio272886_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClassName = getClass().getName();
        // The built playlist carries only the id, source and owner set here. The track data come
        // from the four array resources whose ids go in the extras.
        Audio272886_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio272886_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio272886_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio272886_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio272886_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why the receiver re-saves only loaded
        // playlists.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * Hand a newly loaded playlist to the service, keeping the service's current track where the
     * service plays a playlist with the same id.
     *
     * @param newPlaylist The newly loaded playlist
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist, the new one is handed over as it is, without copying a
            // state.
            if (servicePlaylist != null) {
                // If the service holds exactly this screen's current playlist object, the position
                // search is skipped and only the state is carried over.
                if (!servicePlaylist.isSameAs(playlist)) {
                    // A service playing a playlist with another id is left untouched: no state
                    // copy and no hand-over.
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int servicePlaylistPosition = -1;
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        // The item is matched first and then its address. For example, an item
                        // missing from the new list but at address "x" in position 3 makes
                        // position 3 current. If neither matches, -1 stays and isValidIndex
                        // rejects it.
                        servicePlaylistPosition = newPlaylist.indexOfItem(currentAudioItem);
                        if (servicePlaylistPosition == -1) {
                            servicePlaylistPosition = newPlaylist.indexOfUri(currentAudioItem.uri);
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistPosition)) {
                        newPlaylist.setCurrentIndex(servicePlaylistPosition);
                    }
                }
                // The new playlist takes the service's playback state, so the list can show the
                // track as playing or paused.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Show the playlist in the list.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The adapter is created once, with this Activity as its click and context-menu
                // listener. Later playlists only replace the adapter's data.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272886));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
        }
    }

    /**
     * Plays the selected track in the playlist.
     *
     * @param position Actual position in the playlist
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so only real rows start playback.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Create the context menu of a row: its track info.
     *
     * @param menu     The system-created menu into which we add our own items
     * @param position Position in the playlist of the selected item
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int position) {
        // For an invalid position the menu stays empty, with no header and no item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The item id carries the playlist position and the group marks it as the
                // track-info entry; onContextItemSelected reads both.
                menu.add(CONTEXT_MENU_ITEM_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateContextMenu.
        int position = item.getItemId();
        // The group check keeps this handler away from context items added elsewhere. Those go to
        // the framework.
        if (position != -1 && item.getGroupId() == CONTEXT_MENU_ITEM_GET_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // The fetch starts in onPrepareDialog, so a rotation restarts it.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            // The selection is consumed even when the position no longer holds an item.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272886_activity_title);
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
        // The parent screens are listed in an array resource. ParentNavigator loads each name, and
        // Up opens the first.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The check depends only on getParentClassNamesArray resolving to loadable classes.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this playlist to the service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The current index is sent so Play resumes at the selected track. It
                        // falls back to 0 when no playlist has loaded yet.
                        int position = 0;
                        if (playlist != null) {
                            position = playlist.getCurrentIndex();
                        }
                        intent.putExtra(EXTRA_TRACK_INDEX, position);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays this playlist it moves tracks itself. Otherwise only
                    // the local index moves.
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Only the local playlist moves. notifyDataSetChanged lets the rows show
                        // the new current track.
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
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
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate has already set the layout and the action bar, so the title can be set
        // now.
        setToolbarTitle(R.string.Audio272886_activity_title);

        // The bottom controls are inflated from a ViewStub.
        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout, which the later
            // lookups of R.id.music_controls and the buttons rely on.
            audioControlsStub.setInflatedId(ViewStub.NO_ID);
            if (audioControlsStub.inflate() == null) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }
        // All four transport buttons route to onClick, which switches on the view id.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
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
        // This screen has no shuffle or repeat, so the shared controls bar hides their buttons.
        View shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setVisibility(View.GONE);
        }
        View repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setVisibility(View.GONE);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Changes to items do not change the list's own size, so RecyclerView can skip relayout on
        // updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This restores what onSaveInstanceState stored, so the keys must match it exactly.
        if (savedInstanceState != null) {
            trackInfoReady = savedInstanceState.getBoolean("TrackInfoReady");
            // The key StatusMessage holds lastBadStreamUri, not statusText, which has its own key
            // StatusText.
            lastBadStreamUri = savedInstanceState.getString("StatusMessage");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackTitle = savedInstanceState.getString("TrackTitle");
            trackArtist = savedInstanceState.getString("TrackArtist");
            trackAlbum = savedInstanceState.getString("TrackAlbum");
            trackGenre = savedInstanceState.getString("TrackGenre");
            trackComment = savedInstanceState.getString("TrackComment");
            trackDescription = savedInstanceState.getString("TrackDescription");
            // A missing offset restores as 0, the top of the description.
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is restored right away so the controls bar shows text before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        // While the manager is already loading, no second load starts; PlaylistManagerReceiver
        // handles the result of the running one.
        if (!Audio272886_PlaylistManager.isLoading(this)) {
            // While track info is up, any saved data will do, so the list under it keeps its
            // tracks.
            long maxAgeMillis;
            // For example, a fresh start passes DateUtils.DAY_IN_MILLIS (86,400,000 ms), while a
            // rotation with track info pending or shown passes 0L.
            if (!trackInfoReady && pendingItem == null) {
                maxAgeMillis = PLAYLIST_LOAD_INTERVAL_MSECS;
            } else {
                maxAgeMillis = 0L;
            }
            loadPlaylist(maxAgeMillis);
        }
        // The hardware volume keys adjust the music volume while this Activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // infoView is kept so updateTrackInfoFields can fill it each time the dialog is
                // shown.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so a later rotation neither
                                // re-shows the info nor treats the dialog as open when choosing
                                // the playlist age.
                                trackInfoReady = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoReady = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Back cancels this dialog, which triggers the listener below.
                ProgressDialog dialog = new ProgressDialog(this);
                d = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // cancel(true) asks the task to stop. Clearing pendingItem keeps a
                        // rotation from starting the fetch again. With no task left, the dialog
                        // just closes.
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
                // Ids not handled here go to the framework.
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * Fill the track info dialog, or start fetching the information for the "getting track
     * info" dialog.
     *
     * @param id     Dialog id
     * @param dialog The dialog being prepared
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only when a result exists. Otherwise the view keeps whatever it last
                // showed.
                if (trackInfoReady) {
                    updateTrackInfoFields();
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // This runs on every showDialog, including the re-show after a rotation.
                if (pendingItem != null) {
                    final AudioItem audioItem = pendingItem;
                    // The item's kind picks one fetch: live stream statistics, asset tags, remote
                    // file tags, or no fetch.
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose address last gave a bad answer skips the fetch and
                        // shows only the item's own details.
                        if (isNewBadStreamUri(audioItem.uri)) {
                            // The callback keeps this Activity and the item. It reports through
                            // showTrackInfo, or records the address in lastBadStreamUri on error.
                            MetadataFetchTask backgroundInfoTask = new MetadataFetchTask(new Audio272886TrackInfoCallback(this, audioItem));
                            trackInfoTask = backgroundInfoTask;
                            backgroundInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else if (audioItem.isAsset()) {
                        // Asset tags are read from a descriptor. The task closes it after reading,
                        // so it is opened here and not kept.
                        AssetTrackInfoTask backgroundInfoTask = new AssetTrackInfoTask(new Audio272886MetadataListener(this, audioItem));
                        trackInfoTask = backgroundInfoTask;
                        try {
                            // Asset paths are relative to the playlist folder.
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws IOException when the path cannot be opened as a
                            // descriptor, for example a missing or compressed asset.
                            backgroundInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            // The removal and the toast are posted because this dialog is still
                            // being prepared.
                            trackInfoTask = null;
                            pendingItem = null;
                            // The toast runs from the handler after this preparation returns.
                            handler.post(new Audio272886ErrorToast(this));
                        }
                    } else if (audioItem.isRemote()) {
                        // Remote files are read by address and reported through the same listener
                        // as asset tags.
                        NetworkTrackInfoTask backgroundInfoTask = new NetworkTrackInfoTask(new Audio272886MetadataListener(this, audioItem));
                        trackInfoTask = backgroundInfoTask;
                        backgroundInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        // No way to read the file's tags: show the item's own details.
                        handler.post(new Audio272886TrackInfoRunnable(this, audioItem));
                    }
                } else {
                    // Nothing to fetch, for example when the dialog was restored without a
                    // pending item.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Cancel any running track info task and drop references to the service.
     */
    @Override
    protected void onDestroy() {
        // cancel(true) asks a running fetch to stop, so its result does not reach this destroyed
        // Activity.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // Prevent leaks
        audioService = null;
    }

    /**
     * Save the track info state, so it shows again when the device is rotated, and the text of
     * the bottom toolbar.
     *
     * @param outState Bundle that will get this info
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a fetch is pending; onCreate then reads null for this key.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The last bad stream address survives rotation, so a restored dialog does not ask that
        // server again.
        outState.putString("StatusMessage", lastBadStreamUri);
        outState.putBoolean("TrackInfoReady", trackInfoReady);
        // The scroll position is read from the live dialog only while its data are ready.
        // Otherwise no offset is stored and the restore uses 0.
        if (trackInfoReady && infoView != null) {
            View contentView = infoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                infoScrollY = contentView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        // The track fields are saved even when no dialog is up. Null values restore as null, and
        // updateTrackInfoFields treats null as empty.
        outState.putString("TrackTitle", trackTitle);
        outState.putString("TrackArtist", trackArtist);
        outState.putString("TrackAlbum", trackAlbum);
        outState.putString("TrackGenre", trackGenre);
        outState.putString("TrackComment", trackComment);
        outState.putString("TrackDescription", trackDescription);
        outState.putString("StatusText", statusText);
    }

    /**
     * Bind to the music service and register the broadcast receivers
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Bind to the audio service, which starts it running if it wasn't already
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            // This intent is used only to bind. BIND_AUTO_CREATE creates the service for as long
            // as the binding exists.
            Intent serviceIntent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            // The default category in the filter lets broadcasts that carry that category still
            // match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, intentFilter);
        }
        // Before the service connects, this only disables the bar; onServiceConnected runs it
        // again with the service.
        bindSeekBar();
    }

    /**
     * Save the playlist, unbind the service (leaving it running) and unregister the broadcast
     * receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // No save is started while the manager is already saving, so two saves do not overlap.
        if (playlist != null && !Audio272886_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (serviceBound || bindingRequested) {
            // Unbinding while a bind is only requested still cancels it, and both flags are then
            // reset so onStart binds afresh.
            unbindService(serviceConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blink timer holds this Activity; onServiceConnected starts it again while paused.
        stopBlinking();
        // Prevent leaks
        titleView = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // Set the color of the background on the bottom toolbar (the music controls)
        if (swatchColor != -1) {
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(swatchColor);
            }
        }
        // Its buttons and texts take the toolbar's text color
        if (swatchTextColor != -1) {
            // SRC_IN keeps each icon's shape and replaces its colour with the title colour.
            for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
                ImageView button = (ImageView) findViewById(id);
                if (button != null) {
                    button.setColorFilter(swatchTextColor, PorterDuff.Mode.SRC_IN);
                }
            }
            for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
                TextView text = (TextView) findViewById(id);
                if (text != null) {
                    text.setTextColor(swatchTextColor);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // Called by AndromoActivity.onCreate before anything else, so audio_main must hold the
        // list, the controls stub and the views looked up later.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the manager's load, expand and failure answers and turns them into the local
     * playlist, the list contents and the service's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action) || BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Without a service, or with a service on another playlist, the service keeps
                // its playlist.
                boolean replaceServicePlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(playlist)));
                Playlist newPlaylist = Audio272886_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // updateServicePlaylist may already have handed the playlist over; the check
                    // below can hand it over again with playerType reset.
                    updateServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved again; an expanded one is saved by the manager.
                    if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                        savePlaylist();
                    }
                    if (replaceServicePlaylist) {
                        // audioService is not null here, since replaceServicePlaylist is false
                        // whenever it was null.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // The seek bar is refreshed because the service may now be playing this
                    // screen's playlist.
                    bindSeekBar();
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Build the playlist from the resources instead
                expandPlaylist();
            }
        }
    }

    /**
     * Updates the controls bar and list from the service's broadcasts. Everything is skipped while
     * the service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only do this if we're playing from the current playlist
            if (isPlayingCurrentPlaylist()) {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    // valueOf needs an exact PlaybackState constant name; a missing or unknown
                    // STATE extra throws.
                    AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(intent.getStringExtra(EXTRA_STATE));
                    switch (status) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // The pause button already shows while preparing, so a second tap
                            // pauses instead of starting again.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop the title is cleared, except when it already shows the
                            // no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // A fresh bind reads the new duration and restarts the progress
                            // updater.
                            bindSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                // Paused playback starts the blink; the Preparing, Stopped and
                                // Playing cases stop it.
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
                    if (seekBar != null) {
                        // A broadcast without a position moves the bar to 0.
                        int seekPos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    }
                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    // For example, an empty text becomes the no_track string. A non-empty text
                    // while stopped becomes "", unless the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // When stopped, show an empty string instead of the previous text
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (BROADCAST_ERROR.equals(action)) {
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A broadcast without a message leaves the title as it was.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Stop the paused-time blinking and leave the current time shown.
     */
    private void stopBlinking() {
        // Acts only once the time view has been found. The time is made visible after stopping,
        // because a tick may have left it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
