package com.quaredex.seribulagu.dangdutkoplo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private StandInServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = StandInServer.startDefault();
        host = new Host(app, AudioService.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio266399/tracks";
        // The four Audio266399 arrays give the same tracks the screen lists, so every row the test
        // taps has media info.
        MediaHost.addMediaInfo(builder.fromResources(app, R.array.Audio266399_track_files, R.array.Audio266399_track_titles,
                R.array.Audio266399_track_descriptions, R.array.Audio266399_track_types).build());
    }

    @After
    public void tearDown() {
        host.stop();
        server.stop();
    }

    /** Each row stands for its own position: a tap plays that track and marks only its row, a long press opens its menu. */
    @Test
    public void rowsActOnTheirOwnTrackAndOnlyTheCurrentOneIsMarked() throws Exception {
        Audio266399 screen = Robolectric.buildActivity(Audio266399.class).setup().get();
        host.settle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Before any tap no row is marked. Five entries are expected, which needs at least five
        // rows on screen.
        assertEquals(asList(false, false, false, false, false), marks(list));

        // Tapping row 1 must mark row 1 and no other row.
        list.getChildAt(1).performClick();
        host.settle();
        assertEquals(asList(false, true, false, false, false), marks(list));

        list.getChildAt(2).performLongClick();
        // The idle lets the posted dialog show before getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // "Remote Koplo" is the title at position 2 in the screen's list, so the menu belongs to
        // the pressed row.
        assertEquals("Remote Koplo", shadowOf(menu).getTitle().toString());
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Every menu entry must carry item id 2, the pressed row's position.
            assertEquals(2, ((MenuItem) items.getAdapter().getItem(i)).getItemId());
        }
    }

    private static List<Boolean> marks(RecyclerView list) {
        List<Boolean> marks = new ArrayList<>();
        // The list is capped at five rows, so it compares directly with the five-element lists in
        // the test.
        for (int i = 0; i < list.getChildCount() && i < 5; i++) {
            marks.add(list.getChildAt(i).findViewById(R.id.current_indicator).getVisibility() == View.VISIBLE);
        }
        return marks;
    }
}
