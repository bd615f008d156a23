/*
 * Drives the per-screen playlist manager services by calling onHandleIntent directly, with intents
 * built the way the screens build them. Results are read from the broadcasts Robolectric records
 * on the application, from the managers' static current playlist and from their persisted status.
 * The tests cover a save-and-load round trip; the NOT_FOUND, STALE and ERROR_LOADING outcomes;
 * expanding a list entry and then saving; cancelling; status flags read straight from shared
 * preferences; and the same expand, save and load path for two other screens. The static current
 * playlist is set or cleared before each step because it outlives each freshly built service.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The trailing dot lets PKG + screen form names such as
     * "com.quaredex.seribulagu.dangdutkoplo.Audio266399".
     */
    private static final String PKG = "com.quaredex.seribulagu.dangdutkoplo.";
    /**
     * Extra keys carry no screen name, so every manager shares them. For example, EXTRA +
     * "FILENAME" is "com.quaredex.seribulagu.dangdutkoplo.PlaylistManager.extra.FILENAME".
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * The manager's file lives in the app's private files, which is why openFileOutput with this
     * name can overwrite it in a test.
     */
    private static final String FILE = "Audio266399_playlist.json";
    /**
     * These are the first four titles from the screen's arrays followed by the two tracks that the
     * list entry at position 4 expands into; the entry itself is gone.
     */
    private static final List<String> EXPANDED_TITLES = Arrays.asList("Goyang Koplo", "Kendang Malam",
            "Remote Koplo", "Koplo Radio", "Expanded track one", "Expanded track two");

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private static Intent intent(String screen, String action, String fileName) {
        // intent("Audio266399", "SAVE", FILE) gives the action
        // "com.quaredex.seribulagu.dangdutkoplo.Audio266399.PlaylistManager.action.SAVE".
        Intent intent = new Intent(PKG + screen + ".PlaylistManager.action." + action);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        return intent;
    }

    /** The EXPAND intent as the activities send it, with the screen's four arrays. */
    private static Intent expand(String screen, String fileName, int files, int titles, int descriptions, int types) {
        Intent intent = intent(screen, "EXPAND", fileName);
        intent.putExtra(EXTRA + "FILES_RES_ID", files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
        // With this flag set, PLAYLIST_SAVED follows PLAYLIST_EXPANDED in the expand tests.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static Audio266399_PlaylistManager m99() {
        // Each call builds and creates a new service. Calling onHandleIntent directly runs the
        // work on the test thread, so the asserts that follow see its results.
        return Robolectric.buildService(Audio266399_PlaylistManager.class).create().get();
    }

    private static Intent load(long maxAge) {
        Intent intent = intent("Audio266399", "LOAD", FILE);
        // maxAge is in milliseconds: 60000 accepts a file just written, and 10 after a 20 ms sleep
        // makes it stale.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    private Intent lastBroadcast() {
        // The list must hold at least one broadcast, or get throws IndexOutOfBoundsException.
        return broadcasts().get(broadcasts().size() - 1);
    }

    private static String broadcast(String screen, String name) {
        return PKG + screen + ".PlaylistManager.broadcast." + name;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The id, name, shuffle order and repeat mode differ from the builder defaults, so the
        // round trip shows that each one is saved.
        builder.id = "Audio266399/playlist_748925_706481_266399";
        builder.name = "Koplo";
        builder.order = Playlist.PlaylistOrder.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.fromResources(app, R.array.Audio266399_track_files, R.array.Audio266399_track_titles,
                R.array.Audio266399_track_descriptions, R.array.Audio266399_track_types).build();
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() {
        Playlist playlist = screenPlaylist();
        // Current index 2 and an artist that no resource sets check that state beyond the arrays
        // survives saving.
        playlist.setCurrentIndex(2);
        playlist.getItem(2).artist = "Artis";
        Audio266399_PlaylistManager.setCurrentPlaylist(playlist);
        m99().onHandleIntent(intent("Audio266399", "SAVE", FILE));
        assertEquals(broadcast("Audio266399", "PLAYLIST_SAVED"), lastBroadcast().getAction());
        assertEquals(PlaylistStatus.SAVED, Audio266399_PlaylistManager.getStatus(app));

        // Clearing the static playlist means the loaded one can only come from the file.
        Audio266399_PlaylistManager.setCurrentPlaylist(null);
        m99().onHandleIntent(load(60000));
        assertEquals(broadcast("Audio266399", "PLAYLIST_LOADED"), lastBroadcast().getAction());
        assertEquals(PlaylistStatus.FRESH, Audio266399_PlaylistManager.getStatus(app));
        Playlist loaded = Audio266399_PlaylistManager.getCurrentPlaylist();
        assertEquals(titles(playlist), titles(loaded));
        for (int i = 0; i < playlist.size(); i++) {
            assertTrue(playlist.getItem(i).isSameItem(loaded.getItem(i)));
        }
        assertEquals("Artis", loaded.getItem(2).artist);
        // Loading keeps the entry at position 4 as a PLAYLIST item, unexpanded.
        assertEquals(AudioItem.TrackType.PLAYLIST, loaded.getItem(4).type);
        assertTrue(loaded.hasSameId(playlist));
        assertEquals("Audio266399", loaded.folder);
        assertEquals("Koplo", loaded.name);
        assertEquals(Playlist.PlaylistSource.SAVED, loaded.source);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, loaded.order);
        // The loaded playlist must reuse the saved shuffle order, not draw a new one.
        assertTrue(loaded.sharesShuffleOrder(playlist));
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void loadReportsMissingStaleAndBrokenFiles() throws Exception {
        // No file exists yet, since each test starts with fresh app data.
        m99().onHandleIntent(load(60000));
        Intent notLoaded = lastBroadcast();
        assertEquals(broadcast("Audio266399", "PLAYLIST_NOT_LOADED"), notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        Audio266399_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        m99().onHandleIntent(intent("Audio266399", "SAVE", FILE));
        // The 20 ms sleep outlasts the 10 ms max age passed to the load below.
        Thread.sleep(20);
        m99().onHandleIntent(load(10));
        assertEquals(broadcast("Audio266399", "PLAYLIST_NOT_LOADED"), lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        // A truncated JSON object replaces the saved file, so parsing fails.
        out.write("{\"id\":".getBytes("UTF-8"));
        out.close();
        m99().onHandleIntent(load(60000));
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        // After a failed load the status no longer counts as loading.
        assertFalse(Audio266399_PlaylistManager.isLoading(app));
    }

    @Test
    public void expandReplacesTheListByItsTracksThenSaves() throws Exception {
        // Expanding fetches the list entry's address, so this test needs the server.
        server = StandInServer.startDefault();
        // As Audio266399.expandPlaylist: an empty playlist carrying the id, then the arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio266399/playlist_748925_706481_266399";
        // Like the screen, the test passes only the id in an otherwise empty playlist; the tracks
        // come from the four arrays in the intent.
        Audio266399_PlaylistManager.setCurrentPlaylist(builder.build());
        m99().onHandleIntent(expand("Audio266399", FILE, R.array.Audio266399_track_files,
                R.array.Audio266399_track_titles, R.array.Audio266399_track_descriptions, R.array.Audio266399_track_types));

        List<Intent> sent = broadcasts();
        // Exactly two broadcasts are sent: PLAYLIST_EXPANDED carrying the playlist id, then
        // PLAYLIST_SAVED.
        assertEquals(2, sent.size());
        assertEquals(broadcast("Audio266399", "PLAYLIST_EXPANDED"), sent.get(0).getAction());
        assertEquals(builder.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(broadcast("Audio266399", "PLAYLIST_SAVED"), sent.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio266399_PlaylistManager.getStatus(app));
        Playlist expanded = Audio266399_PlaylistManager.getCurrentPlaylist();
        assertEquals(EXPANDED_TITLES, titles(expanded));
        // The last track takes its address from the fetched list and is typed FILE.
        assertEquals("http://127.0.0.1:18766/expanded_2.wav", expanded.getItem(5).uri);
        assertEquals(AudioItem.TrackType.FILE, expanded.getItem(5).type);

        Audio266399_PlaylistManager.setCurrentPlaylist(null);
        m99().onHandleIntent(load(60000));
        // Reloading from the file gives the expanded list, so the save wrote the playlist after
        // expansion.
        assertEquals(EXPANDED_TITLES, titles(Audio266399_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void cancelStopsTheNextLoad() {
        Audio266399_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        m99().onHandleIntent(intent("Audio266399", "SAVE", FILE));
        Audio266399_PlaylistManager.setCurrentPlaylist(null);

        Audio266399_PlaylistManager service = m99();
        // CANCEL goes through onStartCommand, not onHandleIntent, so it takes effect before the
        // next load on the same service instance.
        service.onStartCommand(new Intent(PKG + "Audio266399.PlaylistManager.action.CANCEL"), 0, 1);
        service.onHandleIntent(load(60000));
        assertEquals(broadcast("Audio266399", "ERROR"), lastBroadcast().getAction());
        assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio266399_PlaylistManager.getStatus(app));
        // A cancelled load leaves the current playlist null even though a saved file exists.
        assertNull(Audio266399_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void persistedStatusIsReadBackWithoutTheService() {
        // Status is stored as the enum name under the key "STATUS" in preferences named PKG +
        // "Audio266399.PlaylistManager".
        SharedPreferences prefs = app.getSharedPreferences(PKG + "Audio266399.PlaylistManager", Context.MODE_PRIVATE);
        // With no stored value the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio266399_PlaylistManager.getStatus(app));
        prefs.edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts as expanding, loading and saving at once, while LOADING and SAVING each
        // count only as themselves.
        assertTrue(Audio266399_PlaylistManager.isExpanding(app));
        assertTrue(Audio266399_PlaylistManager.isLoading(app));
        assertTrue(Audio266399_PlaylistManager.isSaving(app));
        prefs.edit().putString("STATUS", "LOADING").commit();
        assertTrue(Audio266399_PlaylistManager.isLoading(app));
        assertFalse(Audio266399_PlaylistManager.isSaving(app) || Audio266399_PlaylistManager.isExpanding(app));
        prefs.edit().putString("STATUS", "SAVING").commit();
        assertTrue(Audio266399_PlaylistManager.isSaving(app));
        assertFalse(Audio266399_PlaylistManager.isLoading(app));
    }

    @Test
    public void audio266434ManagerExpandsSavesAndLoads() throws Exception {
        server = StandInServer.startDefault();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio266434/playlist_748925_706481_266434";
        Audio266434_PlaylistManager.setCurrentPlaylist(builder.build());
        Robolectric.buildService(Audio266434_PlaylistManager.class).create().get().onHandleIntent(
                expand("Audio266434", "Audio266434_playlist.json", R.array.Audio266434_track_files,
                        R.array.Audio266434_track_titles, R.array.Audio266434_track_descriptions,
                        R.array.Audio266434_track_types));
        assertEquals(PlaylistStatus.SAVED, Audio266434_PlaylistManager.readStatus(app));

        Audio266434_PlaylistManager.setCurrentPlaylist(null);
        Robolectric.buildService(Audio266434_PlaylistManager.class).create().get().onHandleIntent(
                intent("Audio266434", "LOAD", "Audio266434_playlist.json"));
        assertEquals(broadcast("Audio266434", "PLAYLIST_LOADED"), lastBroadcast().getAction());
        Playlist loaded = Audio266434_PlaylistManager.getCurrentPlaylist();
        // Six items: four from the arrays plus the two expanded tracks.
        assertEquals(6, loaded.size());
        assertEquals("Expanded track one", loaded.getItem(4).title);
    }

    @Test
    public void audio272886ManagerExpandsSavesAndLoads() throws Exception {
        server = StandInServer.startDefault();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio272886/playlist";
        Audio272886_PlaylistManager.setCurrentPlaylist(builder.build());
        Robolectric.buildService(Audio272886_PlaylistManager.class).create().get().onHandleIntent(
                expand("Audio272886", "Audio272886_playlist.json", R.array.Audio272886_track_files,
                        R.array.Audio272886_track_titles, R.array.Audio272886_track_descriptions,
                        R.array.Audio272886_track_types));
        assertEquals(PlaylistStatus.SAVED, Audio272886_PlaylistManager.readStatus(app));

        Audio272886_PlaylistManager.setCurrentPlaylist(null);
        Robolectric.buildService(Audio272886_PlaylistManager.class).create().get().onHandleIntent(
                intent("Audio272886", "LOAD", "Audio272886_playlist.json"));
        assertEquals(broadcast("Audio272886", "PLAYLIST_LOADED"), lastBroadcast().getAction());
        Playlist loaded = Audio272886_PlaylistManager.getCurrentPlaylist();
        assertEquals(6, loaded.size());
        assertEquals("Expanded track two", loaded.getItem(5).title);
    }
}
