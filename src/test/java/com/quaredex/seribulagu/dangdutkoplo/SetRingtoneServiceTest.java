/*
 * Runs SetRingtoneService under Robolectric on the intent the screen would send, then checks its
 * results: the last broadcast, the default sound that RingtoneManager reports, and the rows
 * MediaStoreStandIn recorded. setUp registers the provider under MediaStore.AUTHORITY, so every
 * insert the service makes into MediaStore lands in rows, and it starts a StandInServer for the
 * remote track. Files the service copies are compared byte for byte with their source.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The device's MediaStore, which is the host's part: it keeps the inserted rows and answers
     * the MIME type that RingtoneManager checks before it takes a default.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Row n of the list answers id n, because insert appends a row and then returns the list
         * size as its id.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy, so later changes to the caller's values do not alter the recorded
            // row.
            rows.add(new ContentValues(values));
            // The first insert returns id 1, the second id 2, and so on; getType and the tests
            // subtract 1 to index the list.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Answers the MIME type stored in the row that the URI's id points to, so the type is
            // always the one the service inserted.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaStoreStandIn mediaStore;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // setupContentProvider creates the provider and registers it under MediaStore.AUTHORITY,
        // so resolver calls to that authority reach this instance.
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        server = StandInServer.startDefault();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the service with the intent Audio266399.setAsSound sends. */
    private void setAsSound(AudioItem item, int soundType) {
        // The extra keys are spelled out instead of taken from SetRingtoneService's constants, so
        // they pin the names both sides must agree on.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.AUDIO_FOLDER", "Audio266399");
        intent.putExtra("com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.RINGTONE_TYPE", soundType);
        // create() runs onCreate, and calling onHandleIntent directly does the work on the test
        // thread, so every result is in place when it returns.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the latest status; with no broadcast at all, get(-1) throws and
        // the test fails.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void eachTypeMakesTheAssetTrackItsDefault() throws Exception {
        // types, kinds and folders are read in parallel: type i expects flag kinds[i] and a copy
        // in folders[i].
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // The relative path resolves against the working directory the tests run in.
        byte[] track = Files.readAllBytes(new File("src/main/assets/Audio266399/koplo_1.wav").toPath());
        for (int i = 0; i < types.length; i++) {
            // Each pass inserts a new row, and the default sound for that type has to point at it.
            setAsSound(new AudioItem("koplo_1.wav", "Koplo 1", "", AudioItem.TrackType.ASSET), types[i]);
            assertEquals("com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.RINGTONE_SET", lastBroadcast().getAction());

            Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertNotNull(set);
            ContentValues row = mediaStore.rows.get((int) ContentUris.parseId(set) - 1);
            for (String kind : kinds) {
                // Only the flag for this type may be true. The other two must be present and
                // false, because a missing flag gives null and fails the check.
                assertEquals(kind, kind.equals(kinds[i]), row.getAsBoolean(kind));
            }
            assertEquals("Koplo 1", row.getAsString(MediaStore.MediaColumns.TITLE));
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), copy.getParentFile());
            // The copy must hold exactly the asset's bytes.
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void remoteTrackIsFetchedAndSet() throws Exception {
        // A FILE track is given by URL, so the service has to download it before it can insert
        // anything.
        setAsSound(new AudioItem("http://127.0.0.1:18766/remote_track.wav", "Remote", "", AudioItem.TrackType.FILE),
                RingtoneManager.TYPE_RINGTONE);
        assertEquals("com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.RINGTONE_SET", lastBroadcast().getAction());

        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        ContentValues row = mediaStore.rows.get((int) ContentUris.parseId(set) - 1);
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy keeps the last segment of the URL as its file name.
        assertEquals("remote_track.wav", copy.getName());
        // Compared with the file the server is expected to serve from stubs/server/files.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/remote_track.wav").toPath()),
                Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void missingAssetBroadcastsErrorAndSetsNothing() {
        // Asks for an asset that does not exist.
        setAsSound(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        Intent error = lastBroadcast();
        assertEquals("com.quaredex.seribulagu.dangdutkoplo.SetRingtoneService.ERROR", error.getAction());
        // The error broadcast names the file, no default is set, and no row is inserted, so the
        // failure comes before any MediaStore work.
        assertTrue(error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("missing.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(mediaStore.rows.isEmpty());
    }
}
