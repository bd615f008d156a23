/*
 * Robolectric tests of the Audio272886 playlist screen against a local HTTP server on port 18766.
 * They check expanding and saving the playlist, playback controls, the track-info dialog for
 * assets, files and live streams, and its error paths. A playlist file written before the screen
 * opens replaces the expanded one. Each screen action is followed by host.settle() before any
 * assertion, and trackInfo waits for the background fetch and then runs the main looper so the
 * dialog or toast it posts has appeared.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class Audio272886Test {
    private static final String FILE = "Audio272886_playlist.json";
    /**
     * Both URLs point at the server started in setUp; the tests expect it to serve
     * remote_track.wav and stream statistics.
     */
    private static final String REMOTE = "http://127.0.0.1:18766/remote_track.wav";
    private static final String STREAM = "http://127.0.0.1:18766/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private Host host;
    private ActivityController<Audio272886> controller;
    /** The fetch that the last track info request started, if any. */
    private TrackInfoTask<?, ?> fetch;

    @Before
    public void setUp() throws Exception {
        // A fresh server and host per test; tearDown stops the host before the server, and skips
        // the server when a test has stopped it already.
        server = StandInServer.startDefault();
        host = new Host(app, AudioService.class);
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Opens the screen and lets its services do their work. */
    private Audio272886 open() throws Exception {
        // setup() drives the activity through create, start and resume before the services settle.
        controller = Robolectric.buildActivity(Audio272886.class).setup();
        host.settle();
        return controller.get();
    }

    private static RecyclerView list(Audio272886 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Titles come from the adapter's data, so rows that are not laid out still count.
     */
    private static List<String> rows(Audio272886 screen) {
        List<String> titles = new ArrayList<String>();
        PlaylistAdapter adapter = (PlaylistAdapter) list(screen).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    private void click(Audio272886 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private static boolean shown(Audio272886 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Audio272886 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensItsPlaylistExpandedWhenNotSavedSavesItOnStopAndLoadsItWhenSaved() throws Exception {
        Audio272886 screen = open();
        List<String> expanded = asList("Kopi Dangdut", "Pamer Bojo", "Remote Koplo", "Koplo Radio",
                "Expanded track one", "Expanded track two");
        assertEquals(expanded, rows(screen));
        assertEquals("Dangdut Koplo 3", screen.getSupportActionBar().getTitle().toString());

        File saved = app.getFileStreamPath(FILE);
        // The delete must succeed, which proves the first open already wrote the file; the stop
        // below must write it again.
        assertTrue(saved.delete());
        controller.pause().stop();
        host.settle();
        assertTrue(saved.exists());
        controller.destroy();

        // Without the server the playlist entry could not be expanded again: the rows come from
        // the saved file.
        server.stop();
        // Set to null so tearDown does not stop the server twice.
        server = null;
        assertEquals(expanded, rows(open()));
    }

    @Test
    public void playsATappedTrackPausesResumesAndStepsBackAndForth() throws Exception {
        Audio272886 screen = open();
        MediaHost.addMediaInfo(Audio272886_PlaylistManager.getCurrentPlaylist());
        AudioService service = host.service(AudioService.class);

        // Child 0 is position 0, because the freshly opened list is scrolled to the top.
        list(screen).getChildAt(0).performClick();
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals("Kopi Dangdut", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));

        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));

        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(screen, R.id.pause));

        click(screen, R.id.next);
        assertEquals("Pamer Bojo", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Kopi Dangdut", text(screen, R.id.track_title));
        assertEquals("Kopi Dangdut", service.getCurrentItem().title);
    }

    /** Saves the screen's playlist with these tracks, as a previous run would have left it. */
    private void savePlaylist(AudioItem... items) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The file gets this playlist id and is written under FILE, so the screen loads it on open
        // instead of the expanded tracks.
        builder.id = "Audio272886/playlist_748925_706481_272886";
        for (AudioItem item : items) {
            builder.addTrack(item);
        }
        new Playlist.PlaylistFile(builder.build()).write(app, FILE);
    }

    /**
     * Long-presses the row, picks the context menu's only entry, track info, and waits for the
     * progress dialog to give way.
     */
    private Dialog trackInfo(Audio272886 screen, int position) throws Exception {
        list(screen).getChildAt(position).performLongClick();
        // Robolectric shows the long-press context menu as an AlertDialog, so the list's one entry
        // is clicked through its ListView.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        assertEquals(1, entries.getAdapter().getCount());
        assertEquals("Track info", entries.getAdapter().getItem(0).toString());
        shadowOf(entries).performItemClick(0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Read right after the menu click, while the progress dialog is up; a task found here is
        // waited on for up to 20 seconds.
        fetch = screen.trackInfoTask;
        if (fetch != null) {
            fetch.get(20, TimeUnit.SECONDS);
        }
        // Runs onPostExecute and anything else posted to the main thread, so the latest dialog is
        // the result, or still the progress dialog when only a toast followed.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a section of the info dialog, or null when the section is hidden. */
    private static String section(Dialog info, int id) {
        TextView view = (TextView) info.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void showsTheTagsOfAFileAndOnlyItsOwnDetailsWithoutTags() throws Exception {
        savePlaylist(new AudioItem(REMOTE, "Remote Koplo", "A song on the web", AudioItem.TrackType.FILE),
                new AudioItem("koplo_1.wav", "Kopi Dangdut", "A song in the app", AudioItem.TrackType.ASSET),
                new AudioItem("/sdcard/Music/koplo.wav", "Koplo Lokal", "", AudioItem.TrackType.FILE));
        // Only the remote URL gets shadow tags; the local file path has none, which stands for a
        // file whose tags cannot be read.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Biduan");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pantura");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dangdut");
        Audio272886 screen = open();

        Dialog info = trackInfo(screen, 0);
        assertEquals(asList("Remote Koplo", "Biduan", "Pantura", "Dangdut", null, "A song on the web"),
                asList(section(info, R.id.title_text), section(info, R.id.artist_text), section(info, R.id.album_text),
                        section(info, R.id.year_text), section(info, R.id.shoutcast_text), section(info, R.id.description_text)));

        // After a rotation the same information shows again.
        controller.recreate();
        host.settle();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Biduan", section(info, R.id.artist_text));
        info.dismiss();

        // An asset without tags, and a file whose tags cannot be had, show their own details only.
        screen = controller.get();
        info = trackInfo(screen, 1);
        assertEquals(asList("Kopi Dangdut", null, null, null, null, "A song in the app"),
                asList(section(info, R.id.title_text), section(info, R.id.artist_text), section(info, R.id.album_text),
                        section(info, R.id.year_text), section(info, R.id.shoutcast_text), section(info, R.id.description_text)));
        info.dismiss();
        info = trackInfo(screen, 2);
        assertEquals(asList("Koplo Lokal", null, null),
                asList(section(info, R.id.title_text), section(info, R.id.artist_text), section(info, R.id.description_text)));
    }

    @Test
    public void anAssetThatCannotBeOpenedGivesAToast() throws Exception {
        savePlaylist(new AudioItem("removed.wav", "Lagu Hilang", "", AudioItem.TrackType.ASSET));
        Audio272886 screen = open();

        // No info dialog follows the progress dialog, only the toast.
        assertTrue(trackInfo(screen, 0) instanceof ProgressDialog);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheLiveStreamsStatisticsAndSkipsAnAddressThatAnsweredBadly() throws Exception {
        int closedPort;
        // The socket is closed as soon as its port is taken, so connections to that port are
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String badStream = "http://127.0.0.1:" + closedPort + "/stream";
        savePlaylist(new AudioItem(STREAM, "Koplo Radio", "Live dangdut radio", AudioItem.TrackType.STREAM),
                new AudioItem(badStream, "Radio Mati", "", AudioItem.TrackType.STREAM));
        Audio272886 screen = open();

        Dialog info = trackInfo(screen, 0);
        String separator = System.getProperty("line.separator");
        // The title section joins the item's title and the server's current title with a blank
        // line between them.
        assertEquals("Koplo Radio" + separator + separator + "Dangdut Koplo Live", section(info, R.id.title_text));
        assertTrue(section(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertEquals("Live dangdut radio", section(info, R.id.description_text));
        info.dismiss();

        // The server cannot be reached: the stream's own details show, and the next time the
        // address is not asked again.
        info = trackInfo(screen, 1);
        // A failed statistics fetch still opens the dialog, without the statistics section.
        assertEquals(asList("Radio Mati", null), asList(section(info, R.id.title_text), section(info, R.id.shoutcast_text)));
        assertEquals(badStream, screen.lastBadStreamUri);
        info.dismiss();
        info = trackInfo(screen, 1);
        // No task was started on the second request for the remembered bad address.
        assertNull(fetch);
        assertTrue(info.isShowing());
        assertEquals("Radio Mati", section(info, R.id.title_text));
    }
}
