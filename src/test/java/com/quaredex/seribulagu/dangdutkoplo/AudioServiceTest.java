/*
 * Tests playback in AudioService using Robolectric's ShadowMediaPlayer and a four-item playlist:
 * two assets, a remote file and a stream, registered with MediaHost. setUp binds the service and
 * hands it the playlist the way the screens do. Each test then sends action intents straight to
 * onStartCommand and reads the broadcasts through events. events turns each broadcast into the
 * string a screen would show and clears the log, so every check sees only what happened since the
 * previous one. Time moves only when idle advances the main looper, so position reports and track
 * ends happen at exact, repeatable moments.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    // The strings the screens hold
    private static final String PACKAGE = "com.quaredex.seribulagu.dangdutkoplo";
    private static final String ACTION_AUDIO_START = PACKAGE + ".audio.action.START";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
    private static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    private Application app;
    private Playlist playlist;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio266399/Audio266399_playlist";
        builder.addTrack(new AudioItem("koplo_1.wav", "Goyang Koplo", "", AudioItem.TrackType.ASSET));
        builder.addTrack(new AudioItem("koplo_2.wav", "Kendang Malam", "", AudioItem.TrackType.ASSET));
        builder.addTrack(new AudioItem("http://127.0.0.1:18766/remote_track.wav", "Remote Koplo", "", AudioItem.TrackType.FILE));
        builder.addTrack(new AudioItem("http://127.0.0.1:18766/stream", "Koplo Radio", "", AudioItem.TrackType.STREAM));
        playlist = builder.build();
        // Runs before any play, so later tests can override single tracks through
        // ShadowMediaPlayer keyed by MediaHost.dataSourceOf.
        MediaHost.addMediaInfo(playlist);

        // Bound and handed the playlist as the screens do
        Intent start = new Intent(ACTION_AUDIO_START, null, app, AudioService.class);
        start.putExtra(EXTRA_PLAYER_TYPE, 0);
        // The service is created with the start intent, then bound, so it is set up as when a
        // screen binds it.
        IBinder binder = Robolectric.buildService(AudioService.class, start).create().get().onBind(start);
        // The test reaches the instance through the binder's serviceReference rather than the
        // controller, as a screen would.
        service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        service.setPlaylist(playlist);
        // Set on the field as well as sent in every intent's PLAYER_TYPE extra.
        service.playerType = 0;
        service.setHoldPlayback(false);
    }

    /**
     * Actions that name no track pass index -1. idle(0) runs the work already posted without
     * moving the clock.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private void idle(long millis) {
        // Moves the paused main looper's clock forward by millis, running every task due by then,
        // such as position reports and completions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The broadcasts sent since the last call, each as the value the screens read from it.
     */
    private List<String> events(boolean withPositions) {
        // Gets every broadcast since the last clear; actions not listed are skipped. Position
        // reports are optional because they keep arriving while playing.
        List<String> events = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction();
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                events.add(intent.getStringExtra(EXTRA_STATE));
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                events.add("track");
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                events.add("text " + intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT));
            } else if (BROADCAST_ERROR.equals(action)) {
                events.add("error " + intent.getStringExtra(EXTRA_ERROR_MESSAGE));
            } else if (BROADCAST_POSITION_CHANGED.equals(action) && withPositions) {
                // -1 shows a position broadcast that lacked its extra.
                events.add("at " + intent.getIntExtra(EXTRA_SEEK_POSITION, -1));
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return events;
    }

    private List<String> started(String title) {
        // The order in which a track starts: track change, Preparing, its title, then Playing.
        return asList("track", "Preparing", "text " + title, "Playing");
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        send(service.getPlayAction(), 1);
        assertEquals(started("Kendang Malam"), events(false));
        assertTrue(service.isPlaying());
        // In the first 1500 ms exactly one position report is expected, at 1000.
        idle(1500);
        assertEquals(asList("at 1000"), events(true));

        send(service.getPauseAction(), -1);
        // A further 1000 ms while paused brings no position report, and the position stays at
        // 1500.
        idle(1000);
        assertEquals(asList("Paused"), events(true));
        assertEquals(1500, service.getCurrentPosition());
        // Play on the paused track resumes it where it was
        send(service.getPlayAction(), 1);
        // Resuming gives no track change or Preparing, only Playing and an immediate report at the
        // paused position.
        assertEquals(asList("Playing", "at 1500"), events(true));

        service.seekTo(3000);
        idle(0);
        assertEquals(asList("at 3000"), events(true));
        assertEquals(3000, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        // After stop the position reads -1, and no reports follow in the next 2000 ms.
        assertEquals(asList("Stopped", "text " + app.getString(R.string.no_track)), events(false));
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(-1, service.getCurrentPosition());
        idle(2000);
        assertEquals(asList(), events(true));
        // The play button sends the playlist's current index: the stopped track starts again
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals(started("Kendang Malam"), events(false));
    }

    @Test
    public void nextAndPreviousPlayAssetsFilesAndStreams() {
        send(service.getPlayAction(), 1);
        // From index 1, next goes to the remote file at 2, which is not streaming, and then to the
        // stream at 3.
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(service.isStreaming());
        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(3), service.getCurrentItem());
        assertTrue(service.isStreaming());
        events(false);
        // Past the last track with repeat off, next leaves the stream playing
        send(service.getNextAction(), -1);
        assertEquals(asList(), events(false));
        send(service.getPreviousAction(), -1);
        assertEquals(started("Remote Koplo"), events(false));
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        // Going back from 2 to 1 sends four events; going from 1 to 0 sends the next four, at
        // indices 4 to 8.
        assertEquals(started("Goyang Koplo"), events(false).subList(4, 8));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void endOfTrackFollowsRepeatModeAndOrder() {
        // Gives the stream a finite length, so playing item 3 reaches its end after TRACK_MILLIS.
        ShadowMediaPlayer.addMediaInfo(MediaHost.dataSourceOf(playlist, playlist.getItem(3)),
                new ShadowMediaPlayer.MediaInfo(MediaHost.TRACK_MILLIS, 0));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, the end of track 0 starts track 0 again.
        send(service.getPlayAction(), 0);
        events(false);
        idle(MediaHost.TRACK_MILLIS);
        assertEquals(started("Goyang Koplo"), events(false));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track, 3, wraps to track 0.
        send(service.getPlayAction(), 3);
        events(false);
        idle(MediaHost.TRACK_MILLIS);
        assertEquals(started("Goyang Koplo"), events(false));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 3);
        events(false);
        idle(MediaHost.TRACK_MILLIS);
        assertEquals(asList("Stopped", "text " + app.getString(R.string.no_track)), events(false));

        // Shuffled, the track after the first is the one the playlist's order names
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.setCurrentIndex(0);
        int next;
        // Shuffles until the successor of 0 is not 1, so passing shows the shuffled order, not
        // list order, was followed. Index 0 is restored each round.
        do {
            playlist.shuffle();
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            next = playlist.getCurrentIndex();
            playlist.setCurrentIndex(0);
        } while (next == 1);
        send(service.getPlayAction(), 0);
        idle(MediaHost.TRACK_MILLIS);
        assertEquals(next, playlist.getCurrentIndex());
        assertSame(playlist.getItem(next), service.getCurrentItem());
    }

    @Test
    public void trackThatCannotBePlayedSendsErrorAndStops() {
        // Setting this track's data source throws. The three events sent as it starts are skipped,
        // and the stop and error follow.
        ShadowMediaPlayer.addException(MediaHost.dataSourceOf(playlist, playlist.getItem(2)),
                new IOException("not found"));
        send(service.getPlayAction(), 2);
        List<String> stopped = asList("Stopped", "text " + app.getString(R.string.no_track),
                "error " + app.getString(R.string.unable_to_play, "Remote Koplo"));
        assertEquals(stopped, events(false).subList(3, 6));
        assertTrue(service.isStopped());

        // A decoder error while playing
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(MediaHost.TRACK_MILLIS, 0);
        // The error fires 500 ms into playback, inside the 1000 ms idled below.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(MediaHost.dataSourceOf(playlist, playlist.getItem(1)), failing);
        send(service.getPlayAction(), 1);
        // Drops the start events, so only the stop and error remain to compare.
        events(false);
        idle(1000);
        assertEquals(asList("Stopped", "text " + app.getString(R.string.no_track),
                "error " + app.getString(R.string.unable_to_play, "Kendang Malam")), events(false));
    }
}
