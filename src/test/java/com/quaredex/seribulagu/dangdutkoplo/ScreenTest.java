/*
 * Drives the activity classes Audio266399 and Audio266434 through Robolectric as a user would, and
 * checks the results in the views, in the AudioService that host holds, and in dialogs, toasts and
 * started intents. The parameterized runner runs every test once for each entry of screens(), so
 * the fields name, screenClass, title and titles belong to that run's screen. Before each test a
 * StandInServer and a Host are started, and both are stopped afterwards. open() sets controller,
 * and every other helper reads it, so each test must call open() first. The action helpers call
 * host.settle() after each step, so service work has finished before anything is asserted.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * The two screens' jobs, tried as a user would, on each screen (they are two copies of one
 * screen).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ScreenTest {

    /**
     * Each array holds the constructor arguments in order: the name that "{0}" shows in the test
     * name, the activity class, its title string resource and its track-titles array resource.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return asList(new Object[]{"Audio266399", Audio266399.class, R.string.Audio266399_activity_title, R.array.Audio266399_track_titles},
                new Object[]{"Audio266434", Audio266434.class, R.string.Audio266434_activity_title, R.array.Audio266434_track_titles});
    }

    /**
     * A loopback URL for a downloadable track; the tests expect the server started in setUp to
     * answer it.
     */
    private static final String REMOTE = "http://127.0.0.1:18766/remote_track.wav";
    /**
     * A loopback URL for a live stream; the tests expect its statistics to report the title
     * "Dangdut Koplo Live" and bitrate 128.
     */
    private static final String STREAM = "http://127.0.0.1:18766/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    private final String name;
    private final Class<? extends AndromoActivity> screenClass;
    private final String title;
    /** The titles of the screen's tracks: two assets, a remote file, a live stream, an M3U list. */
    private final String[] titles;
    /**
     * server and host are built fresh before each test, so no service or socket state carries over
     * from one test to the next.
     */
    private StandInServer server;
    private Host host;
    /**
     * Set by open(). A test that reopens the screen replaces it, and recreate() keeps it but swaps
     * the activity it returns.
     */
    private ActivityController<? extends AndromoActivity> controller;

    /**
     * Resolving the resources here means every assertion compares against the strings the app
     * itself ships for that screen.
     */
    public ScreenTest(String name, Class<? extends AndromoActivity> screenClass, int titleRes, int titlesRes) {
        this.name = name;
        this.screenClass = screenClass;
        this.title = app.getString(titleRes);
        this.titles = app.getResources().getStringArray(titlesRes);
    }

    @Before
    public void setUp() throws Exception {
        // Started before any screen opens, so remote tracks and stream statistics can be reached
        // from the first fetch onwards.
        server = StandInServer.startDefault();
        // The test's handle on AudioService: tests read the running service from it, and settle()
        // lets that service finish its pending work.
        host = new Host(app, AudioService.class);
    }

    @After
    public void tearDown() {
        // Both are stopped after every test, whether it passed or failed, so the next test can
        // start its own.
        host.stop();
        server.stop();
    }

    /** Opens the screen from the launcher and lets its services do their work. */
    private AndromoActivity open() throws Exception {
        // The launcher action and category match a start from the home screen, and setClass picks
        // this run's activity class.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screenClass);
        // setup() takes the activity through create, start and resume until it is visible. The
        // controller is kept so a test can later pause, stop, restart, recreate or destroy that
        // same activity.
        controller = Robolectric.buildActivity(screenClass, launch).setup();
        host.settle();
        return controller.get();
    }

    /**
     * Always asks the controller, so after recreate() the helpers reach the new activity instance
     * and never a stale one.
     */
    private AndromoActivity screen() {
        return controller.get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen().findViewById(R.id.recycler);
    }

    /**
     * Reads only the RecyclerView's laid-out children, not the adapter, so the result is what is
     * on screen. The w360dp-h800dp qualifier gives enough height for every row the tests expect.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list().getChildCount(); i++) {
            rows.add(((TextView) list().getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    /** Gives the media player the tracks of the list the screen shows. */
    private void addMediaInfo() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The id name + "/playlist" is the same one the track info test uses to build a Playlist
        // for MediaHost.dataSourceOf.
        builder.id = name + "/playlist";
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        // Tracks are added in adapter order, so the player's track indices match the row
        // positions. Tests that play a track call this before tapping a row.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            builder.addTrack((AudioItem) adapter.getItem(i));
        }
        MediaHost.addMediaInfo(builder.build());
    }

    private void click(int id) throws Exception {
        // performClick runs the view's click listener just as a tap would, and the settle that
        // follows lets the service and the controls catch up before anything is asserted.
        screen().findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) throws Exception {
        // clickMenuItem sends onOptionsItemSelected for the id without opening the menu, so it
        // also works for entries shown only in the overflow.
        shadowOf(screen()).clickMenuItem(id);
        host.settle();
    }

    /** The options menu as the action bar holds it. */
    private Menu optionsMenu() {
        // Advancing the main looper by 100 ms lets posted work, such as the toolbar filling its
        // menu, run before the Menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) screen().findViewById(R.id.action_bar)).getMenu();
    }

    /** Long-presses the row and picks the entry of its context menu. */
    private void contextMenu(int row, String entry) {
        // The long click opens the row's context menu, which appears as an AlertDialog whose list
        // view holds the entries.
        list().getChildAt(row).performLongClick();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < entries.getCount(); i++) {
            shown.add(entries.getAdapter().getItem(i).toString());
        }
        // On failure the message lists the entries that were actually shown, which makes a renamed
        // or missing entry easy to spot.
        assertTrue(entry + " not in " + shown, shown.contains(entry));
        shadowOf(entries).performItemClick(shown.indexOf(entry));
    }

    /** The track info fetch the screen runs, if any. */
    private TrackInfoTask<?, ?> fetch() throws Exception {
        // Matches on the exact declared type rather than a field name, so it works for either
        // screen class. A field declared as a subclass of TrackInfoTask would not match.
        for (Field field : screenClass.getDeclaredFields()) {
            if (field.getType() == TrackInfoTask.class) {
                // Returns null when the field holds no task; callers read that as no fetch
                // running.
                return (TrackInfoTask<?, ?>) field.get(screen());
            }
        }
        // Thrown only when the class declares no TrackInfoTask field at all, which is not the same
        // as a field that is null.
        throw new AssertionError("no fetch field");
    }

    /**
     * Asks for the row's track info: the progress dialog shows until the info has come.
     *
     * @return the dialog shown then
     */
    private Dialog trackInfo(int row) throws Exception {
        contextMenu(row, "Track info");
        // The progress dialog has to be the latest dialog and showing straight after the menu
        // pick, before the fetch has finished.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TrackInfoTask<?, ?> fetch = fetch();
        // A null field means the fetch has already ended or none was started, so only the looper
        // needs idling.
        if (fetch != null) {
            // Waits up to 20 seconds for the background work; on timeout get throws and the test
            // fails. The idle below then delivers the result on the main looper, and that result
            // brings up the info dialog.
            fetch.get(20, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the button of the dialog. */
    private static void press(Dialog dialog, int which) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        // Idling runs the button's click handler and whatever it posts, such as dismissing the
        // dialog, before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the info dialog's sections (title, artist, album, year, stream, description), null when hidden. */
    private static List<String> sections(Dialog info) {
        // The order of the ids sets the order of the list. A hidden section becomes null, so one
        // list checks both the text and the visibility of each section.
        List<String> texts = new ArrayList<String>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) info.findViewById(id);
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
        }
        return texts;
    }

    /** Saves the screen's playlist with these tracks, as a previous run would have left it. */
    private void savePlaylist(AudioItem... items) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // name.substring(5) drops the first five characters of the screen name, so "Audio266399"
        // gives the id "Audio266399/playlist_748925_706481_266399".
        builder.id = name + "/playlist_748925_706481_" + name.substring(5);
        for (AudioItem item : items) {
            builder.addTrack(item);
        }
        // The screen reads this file name, name + "_playlist.json" in the app's files directory,
        // when it opens, and the refresh test shows that it writes the same file again when it
        // stops.
        new Playlist.PlaylistFile(builder.build()).write(app, name + "_playlist.json");
    }

    private boolean shown(int id) {
        return screen().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTitleItsTracksAndTheControls() throws Exception {
        open();
        assertEquals(title, screen().getSupportActionBar().getTitle().toString());
        // With no saved file the screen shows six rows: the first four titles, then two "Expanded
        // track" rows in place of the fifth entry, the M3U list.
        assertEquals(asList(titles[0], titles[1], titles[2], titles[3], "Expanded track one", "Expanded track two"), rows());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertTrue(shown(R.id.prev) && shown(R.id.next) && shown(R.id.indicator_shuffle) && shown(R.id.indicator_repeat));
        assertEquals("0:00", text(R.id.time_current));
        // The seek bar stays disabled while nothing is playing.
        assertFalse(screen().findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowTheService() throws Exception {
        open();
        addMediaInfo();
        AudioService service = host.service(AudioService.class);

        // Row 1 is the second asset track.
        list().getChildAt(1).performClick();
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        SeekBar seekBar = (SeekBar) screen().findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(MediaHost.TRACK_MILLIS, seekBar.getMax());
        assertEquals("0:04", text(R.id.time_total));
        // The current indicator is checked on the row that is playing.
        assertEquals(View.VISIBLE, list().getChildAt(1).findViewById(R.id.current_indicator).getVisibility());

        // Advancing the main looper clock by 2100 ms runs the screen's posted progress updates.
        // The seek bar must have moved at least 2000 ms, but never past the service's own
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2000 && seekBar.getProgress() <= service.getCurrentPosition());
    }

    @Test
    public void pausePlayStopFromTheMenuStepAndSeek() throws Exception {
        open();
        addMediaInfo();
        AudioService service = host.service(AudioService.class);
        list().getChildAt(0).performClick();
        host.settle();

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        // From row 0, next moves to titles[1] and prev goes back to titles[0]; both the service
        // and the title text must follow.
        click(R.id.next);
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[0], service.getCurrentItem().title);
        assertEquals(titles[0], text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen().findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true, as a drag would. The screen must
        // seek the service to 3000 ms, which then shows as "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.settle();
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));

        // Stop is reached only from the options menu. Afterwards the progress, the time and the
        // title all go back to their empty state.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAfterARestart() throws Exception {
        open();
        ImageView shuffle = (ImageView) screen().findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen().findViewById(R.id.indicator_repeat);
        // The play button's colour filter stands for the "on" tint, so the indicators are compared
        // with it instead of with a fixed colour.
        Object on = ((ImageView) screen().findViewById(R.id.play)).getColorFilter();
        assertNotEquals(on, shuffle.getColorFilter());
        assertNotEquals(on, repeat.getColorFilter());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(on, shuffle.getColorFilter());
        // The first tap on repeat picks repeat-one, shown by its icon and a toast; the menu then
        // switches to repeat-all.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(on, repeat.getColorFilter());
        menu(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(on, repeat.getColorFilter());
        AudioService service = host.service(AudioService.class);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());

        // Destroys the activity fully before opening a new one, so the modes shown next have to
        // come from outside the old views.
        controller.pause().stop().destroy();
        host.settle();
        open();
        shuffle = (ImageView) screen().findViewById(R.id.indicator_shuffle);
        repeat = (ImageView) screen().findViewById(R.id.indicator_repeat);
        assertEquals(on, shuffle.getColorFilter());
        assertEquals(on, repeat.getColorFilter());
        Menu menu = optionsMenu();
        // Called here because the menu is read directly; this is the call that sets the check
        // marks on it.
        screen().onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // service was fetched before the restart, so this also checks that the same AudioService
        // instance still follows the new screen's menu.
        menu(R.id.shuffle_mode_off);
        assertNotEquals(on, shuffle.getColorFilter());
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service.getPlaylistOrder());
    }

    @Test
    public void showsTheTrackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        // A server that takes the connection and never answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Five saved tracks replace the default list, so the rows are exactly these, in this
            // order: a real asset, an asset that is absent from the assets, the remote file, the
            // stream, and the stream whose server never answers.
            savePlaylist(new AudioItem("koplo_1.wav", titles[0], "A song in the app", AudioItem.TrackType.ASSET),
                    new AudioItem("removed.wav", "Lagu Hilang", "Gone from the app", AudioItem.TrackType.ASSET),
                    new AudioItem(REMOTE, "Remote Koplo", "A song on the web", AudioItem.TrackType.FILE),
                    new AudioItem(STREAM, "Koplo Radio", "Live dangdut radio", AudioItem.TrackType.STREAM),
                    new AudioItem("http://127.0.0.1:" + silent.getLocalPort() + "/stream", "Radio Sunyi", "",
                            AudioItem.TrackType.STREAM));
            open();
            // A one-track Playlist with the id that addMediaInfo uses, so that
            // MediaHost.dataSourceOf gives the same key the retriever shadow looks up for row 0's
            // asset.
            Playlist tracks = new Playlist(name + "/playlist", asList((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(0)));
            // Only artist and year are set for the asset, so the album section must stay hidden,
            // while the title and description come from the track itself.
            ShadowMediaMetadataRetriever.addMetadata(MediaHost.dataSourceOf(tracks, tracks.getItem(0)),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Biduan");
            ShadowMediaMetadataRetriever.addMetadata(MediaHost.dataSourceOf(tracks, tracks.getItem(0)),
                    MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
            // Remote metadata is keyed by the URL string, and only the album is given.
            ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pantura");

            Dialog info = trackInfo(0);
            assertEquals(asList(titles[0], "Biduan", null, "2019", null, "A song in the app"), sections(info));
            info.cancel();
            // An asset that cannot be opened shows the track's own details.
            info = trackInfo(1);
            assertEquals(asList("Lagu Hilang", null, null, null, null, "Gone from the app"), sections(info));
            // This dialog is closed with its positive button while the others are cancelled, so
            // both ways of closing are exercised.
            press(info, DialogInterface.BUTTON_POSITIVE);
            info = trackInfo(2);
            assertEquals(asList("Remote Koplo", null, "Pantura", null, null, "A song on the web"), sections(info));
            info.cancel();
            info = trackInfo(3);
            // The stream's title section joins the track title and the stream's own title,
            // separated by two line separators.
            String separator = System.getProperty("line.separator");
            assertEquals("Koplo Radio" + separator + separator + "Dangdut Koplo Live", sections(info).get(0));
            assertTrue(sections(info).get(4).startsWith("Server status: online"));
            assertTrue(sections(info).get(4).endsWith(app.getString(R.string.metadata_bitrate, 128)));
            info.cancel();

            // Cancelling the progress dialog drops the fetch: no info follows.
            contextMenu(4, "Track info");
            Dialog progress = ShadowDialog.getLatestDialog();
            TrackInfoTask<?, ?> fetch = fetch();
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            // After the cancel the task is cancelled, the screen's field is cleared, and no new
            // dialog takes the progress dialog's place.
            assertTrue(fetch.isCancelled());
            assertNull(fetch());
            assertFalse(progress.isShowing());
            assertEquals(progress, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void anOpenInfoDialogComesBackAfterARotationUntilItIsClosed() throws Exception {
        open();
        // Metadata is registered before the fetch, so the first dialog already shows the album.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pantura");
        List<String> shown = sections(trackInfo(2));

        // recreate() destroys the activity and builds a new one; the new screen must show an info
        // dialog with the same sections.
        controller.recreate();
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(shown, sections(info));

        press(info, DialogInterface.BUTTON_POSITIVE);
        // Once the dialog has been closed, a further rotation must not bring it back.
        controller.recreate();
        host.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRotationWhileAnAssetsInfoIsFetchedBeforeThePlaylistLoadsShowsTheInfo() throws Exception {
        open();
        contextMenu(0, "Track info");
        // The new screen restores the progress dialog before its manager has loaded the playlist.
        controller.recreate();
        // Reads the field of the new screen, which is the one responsible for showing the result.
        TrackInfoTask<?, ?> fetch = fetch();
        if (fetch != null) {
            fetch.get(20, TimeUnit.SECONDS);
        }
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The info dialog must show the first asset's title even though the fetch began before the
        // rotation.
        assertEquals(titles[0], sections(info).get(0));
    }

    /** Checks the request to SetRingtoneService that the screen made. */
    private void assertSoundSet(String title, int type) {
        // getNextStartedService removes the oldest unread start, so each call uses up one request.
        // The -1 default makes the type check fail when the extra is absent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, ((AudioItem) intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        assertEquals(name, intent.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        assertEquals(type, intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
    }

    @Test
    public void setsATrackAsRingtoneNotificationOrAlarmSoundAfterThePermissionSteps() throws Exception {
        // External storage is marked as mounted so the storage step can proceed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED on WRITE_SETTINGS makes the screen treat changing system settings as not
        // allowed, which starts the explanation dialog first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();

        // The app says why it needs to change system settings, then opens that settings screen.
        contextMenu(0, "Set as ringtone");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The positive button launches the system screen for this permission and waits for a
        // result.
        press(ask, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

        // Allowed there, the storage permission is asked next, and then the sound is set.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Delivering the result makes the screen check the permission again and then ask for
        // storage.
        shadowOf(screen()).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen()).getLastRequestedPermission();
        assertEquals(asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), asList(storage.requestedPermissions));
        // Nothing is set while the storage request is still unanswered.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // grantPermissions alone does not call the screen back, so the result is passed in with
        // the request code the screen used.
        screen().onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertSoundSet(titles[0], RingtoneManager.TYPE_RINGTONE);

        // With both permissions the sound is set at once; a live stream cannot be one.
        contextMenu(1, "Set as notification sound");
        assertSoundSet(titles[1], RingtoneManager.TYPE_NOTIFICATION);
        contextMenu(2, "Set as alarm sound");
        assertSoundSet(titles[2], RingtoneManager.TYPE_ALARM);
        // Row 3 is the live stream, which gets a toast and starts no service.
        contextMenu(3, "Set as alarm sound");
        assertEquals("Unable to set a live stream as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each share is read exactly
        // once.
        Intent intent = shadowOf(screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesATrackFromTheContextMenuAndWhatPlaysFromTheShareAction() throws Exception {
        open();
        addMediaInfo();
        contextMenu(2, "Share");
        // A shared row gives its title followed by its URL.
        assertEquals("Listening to Remote Koplo " + REMOTE, sharedText());

        // With nothing playing, the share action sends fixed text; after row 1 is tapped it names
        // that track and adds no URL.
        menu(R.id.share);
        assertEquals("Listening to Dangdut Koplo", sharedText());
        list().getChildAt(1).performClick();
        host.settle();
        menu(R.id.share);
        assertEquals("Listening to " + titles[1], sharedText());
    }

    @Test
    public void refreshExpandsThePlaylistWithASpinnerSavesItOnStopAndReloadsItOnRestart() throws Exception {
        // One saved track, so the screen shows that single row instead of the default six.
        savePlaylist(new AudioItem("koplo_1.wav", titles[0], "", AudioItem.TrackType.ASSET));
        open();
        assertEquals(asList(titles[0]), rows());
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        assertNull(refresh.getActionView());

        // While the refresh runs, the item shows a ProgressBar as its action view; the settle that
        // follows lets it finish and removes the bar.
        optionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.settle();
        assertNull(refresh.getActionView());
        // Refreshing replaces the saved single track with the full default list.
        assertEquals(asList(titles[0], titles[1], titles[2], titles[3], "Expanded track one", "Expanded track two"), rows());

        File saved = app.getFileStreamPath(name + "_playlist.json");
        // The delete must succeed, or finding the file after the stop would prove nothing about
        // the stop writing it.
        assertTrue(saved.delete());
        controller.pause().stop();
        host.settle();
        assertTrue(saved.exists());

        // The file changed while the screen was away: it shows the saved list again.
        savePlaylist(new AudioItem("koplo_2.wav", titles[1], "", AudioItem.TrackType.ASSET));
        // The same activity restarts rather than being recreated, so it must reload the file it
        // finds on disk, which now holds one track with titles[1].
        controller.restart().resume();
        host.settle();
        assertEquals(asList(titles[1]), rows());
    }
}
