/*
 * Checks Playlist navigation and expansion without screens or services. playlist builds an
 * in-memory list of ASSET tracks named "0.wav", "1.wav" and so on in a chosen order. The tests
 * step through it with moveToNext and moveToPrevious under each repeat mode, check that shuffle
 * starts at the current track and visits every track once, and run PlaylistExpander on a list
 * whose playlist entry yields nothing.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(int size, Playlist.PlaylistOrder order) {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.order = order;
        for (int i = 0; i < size; i++) {
            // Titles "T0", "T1" and so on follow the position, with an empty description.
            builder.addTrack(new AudioItem(i + ".wav", "T" + i, "", AudioItem.TrackType.ASSET));
        }
        return builder.build();
    }

    @Test
    public void repeatAllWrapsAndRepeatOneStays() {
        Playlist playlist = playlist(2, Playlist.PlaylistOrder.SEQUENTIAL);
        // Index 1 is the last of two tracks. Under the default repeat mode, a TRACK_ENDED advance
        // there returns false.
        playlist.setCurrentIndex(1);
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps 1 to 0, and moveToPrevious then wraps 0 back to 1.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 1 when a track ends, but a MANUAL advance from the last track
        // still returns false.
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndVisitsEachOnceBothWays() {
        Playlist playlist = playlist(5, Playlist.PlaylistOrder.SHUFFLE);
        playlist.setCurrentIndex(3);
        // shuffle runs after setCurrentIndex(3), so the shuffled order must begin at track 3.
        playlist.shuffle();
        List<Integer> visited = new ArrayList<Integer>();
        visited.add(playlist.getCurrentIndex());
        while (playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(3, (int) visited.get(0));
        assertEquals(5, new HashSet<Integer>(visited).size());
        // Five distinct indices in a five-entry walk means each track appears exactly once.
        assertEquals(5, visited.size());
        // Stepping back four times retraces the forward walk to visited[0], and the next step back
        // returns false.
        for (int i = 3; i >= 0; i--) {
            assertTrue(playlist.moveToPrevious());
            assertEquals(visited.get(i), Integer.valueOf(playlist.getCurrentIndex()));
        }
        assertFalse(playlist.moveToPrevious());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveToPrevious());
        // With ALL_TRACKS, stepping back from the first shuffled track wraps to the last one
        // visited, visited[4].
        assertEquals(visited.get(4), Integer.valueOf(playlist.getCurrentIndex()));
    }

    @Test
    public void expanderFailsOnAnUnreachableListAndStopsWhenCancelled() {
        String[] files = {"koplo_1.wav", "http://127.0.0.1:1/list.m3u"};
        String[] titles = {"A", "List"};
        String[] descriptions = {"", ""};
        String[] types = {"asset", "playlist"};
        // The second entry is typed "playlist", and build returns null when its list can't be
        // read, even though the first entry is a plain asset.
        assertNull(new Playlist.PlaylistExpander("Audio/x", "X").addTracks(files, titles, descriptions, types).build());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio/x", "X");
        // Cancelling before addTracks also makes build return null, and the expander still reports
        // itself cancelled afterwards.
        expander.cancel();
        assertNull(expander.addTracks(files, titles, descriptions, types).build());
        assertTrue(expander.isCancelled());
    }
}
