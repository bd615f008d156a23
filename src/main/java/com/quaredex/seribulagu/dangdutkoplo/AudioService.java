/*
 * Owns a single MediaPlayer and drives it from the Playlist handed over by a bound screen, through
 * actions sent to onStartCommand and through the player's own callbacks. Every new track goes
 * through startTrack, which replaces the player and prepares it asynchronously. onPrepared then
 * starts the track or leaves it paused if a pause or holdPlayback came first. Every state change
 * goes through setState, which copies the state into the playlist, restarts the once-a-second
 * position broadcasts while playing and sends a state broadcast. At a track's end the playlist
 * picks the next track; an error, or no next track, stops playback and lets the service end.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: asset tracks from the playlist's asset
 * folder, remote files and live streams by their address. The screens bind it, start it with its
 * actions and follow its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PACKAGE = "com.quaredex.seribulagu.dangdutkoplo";

    // The actions this service handles; the screens bind with ".audio.action.START"
    private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";

    // The broadcasts the screens' receivers read
    private static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
    private static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The player type of the last request, an ordinal of PlayerType; sent with each state. */
    public int playerType = 0;

    private Playlist playlist;
    private MediaPlayer player;
    /** The track the player holds; it stays after a stop, so play starts it again. */
    private AudioItem currentItem;
    /**
     * True from onPrepared until releasePlayer; position, duration and seek calls reach the player
     * only while it is set.
     */
    private boolean prepared;
    private boolean holdPlayback;
    /**
     * Mirrored into playlist.state; change it only through setState, so the broadcasts and
     * position updates follow.
     */
    private PlaybackState state = PlaybackState.Stopped;

    /**
     * Bound to the main looper, so position updates run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Sends the position once a second while playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // This check ends the chain once playback leaves Playing; setState also removes any
            // pending run.
            if (state == PlaybackState.Playing) {
                sendPosition(getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // An intent without the extra keeps the previous player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                // An action without an index passes -1, which play replaces with the playlist's
                // current track.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // A new track starts only when moveToPrevious returns true; otherwise the action
                // does nothing.
                if (playlist != null && playlist.moveToPrevious()) {
                    startTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                    startTrack(playlist.getCurrentIndex());
                }
            }
        }
        // After the process is killed, the system does not recreate the service until a new
        // request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist that the next actions work on. The track now playing plays on until an
     * action starts another one.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * While true, a prepared track waits paused instead of starting. The screens pass false with
     * each playlist they hand over, so their tracks start once prepared.
     */
    public void setHoldPlayback(boolean holdPlayback) {
        this.holdPlayback = holdPlayback;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a live stream is playing.
     */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.type.isLiveStream();
    }

    /**
     * @return the position in the track in milliseconds, -1 when no track is prepared
     */
    public int getCurrentPosition() {
        // The prepared check also covers a null player, because releasePlayer clears prepared
        // whenever it drops the player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the length of the track in milliseconds, -1 when no track is prepared
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            // The new position is broadcast at once instead of waiting up to a second for the next
            // update.
            sendPosition(millis);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The title of the track being played, or the no_track text when stopped.
     */
    public String getNowPlayingText() {
        // The stopped check comes first because currentItem keeps its track after a stop.
        if (state == PlaybackState.Stopped || currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /**
     * Plays the track at index, or the playlist's current track when index is none. The track the
     * player already holds resumes when paused and plays on when playing.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An index the playlist rejects falls back to its current index, or to 0 when that is
        // rejected too.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The same track, judged by AudioItem.areSame, is not restarted: a playing track plays on,
        // a paused and prepared track resumes, and a paused track still preparing goes back to
        // Preparing so onPrepared will start it.
        if (player != null && state != PlaybackState.Stopped
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        startTrack(index);
    }

    private void pause() {
        // In Paused or Stopped, a pause does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared leaves a track paused before it starts
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Makes the track at index current and prepares it; onPrepared starts it.
     */
    private void startTrack(int index) {
        // The old player is released first, so its callbacks cannot fire for the new track and
        // prepared starts out false.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Screens hear of the track change before the Preparing state and the new title.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        try {
            if (currentItem.isAsset()) {
                // Asset tracks are named relative to the playlist's folder: folder "set1" and uri
                // "a.mp3" open the asset "set1/a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            // Any failure to open or set the source takes the same path as onError: playback stops
            // and an error is broadcast.
            fail();
        } catch (RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set even when a pause came during preparing, so a later play can start the player at
        // once.
        prepared = true;
        // Only a track still in Preparing is acted on; Paused here means the user paused while the
        // track was preparing.
        if (state == PlaybackState.Preparing) {
            if (holdPlayback) {
                setState(PlaybackState.Paused);
            } else {
                player.start();
                setState(PlaybackState.Playing);
            }
        }
    }

    /**
     * At the end of a track the playlist's repeat mode and order pick the next one; with none
     * left, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Passes TRACK_ENDED, whereas the next action passes MANUAL, so the playlist can tell the
        // two apart.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stops on a track that cannot be played. The error comes after the state, so the screens
     * keep its message rather than clearing the title on the stop.
     */
    private void fail() {
        // The item's title, or its address when the title is empty, goes into the error message.
        AudioItem item = currentItem;
        stopPlayback();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play,
                item.title.length() > 0 ? item.title : item.uri));
        broadcast(intent);
    }

    /**
     * Releases the player and lets the service end once no screen is bound.
     */
    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there was no player, which keeps it false whenever player
        // is null.
        prepared = false;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.state = state;
        }
        // Removing before posting keeps at most one position chain running, even when Playing is
        // set twice.
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // Every state broadcast carries the player type of the latest request.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void sendPosition(int millis) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, millis);
        broadcast(intent);
    }

    /**
     * Sends a broadcast to this app's screens only.
     */
    private void broadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
