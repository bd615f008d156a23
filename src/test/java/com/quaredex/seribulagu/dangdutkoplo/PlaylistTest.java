package com.quaredex.seribulagu.dangdutkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Test
    public void repeatAllWrapsAndRepeatOneStays() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.addTrack(new AudioItem("a.wav", "A", "", AudioItem.TrackType.ASSET));
        builder.addTrack(new AudioItem("b.wav", "B", "", AudioItem.TrackType.ASSET));
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(1);
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
    }
}
