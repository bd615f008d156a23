/*
 * Tests AudioCacheService by sending its action intents straight into onStartCommand. The tests
 * then pass each start intent the cache queued for FileDownloader, AudioCacheSaver or
 * AudioCacheLoader to a service built by hand, because Robolectric records these starts but does
 * not run them. A receiver registered in setUp collects every cache broadcast into received. await
 * keeps idling the main looper until enough broadcasts of an action have arrived, since downloads
 * and saves finish on other threads. setUp points java.io.tmpdir at the app cache folder before
 * any service is built, and tearDown restores it and stops the local server.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import com.quaredex.seribulagu.dangdutkoplo.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Ends with a dot, so action and extra names are built by plain concatenation, as in PACKAGE +
     * "extra.FROM_URI".
     */
    private static final String PACKAGE = "com.quaredex.seribulagu.dangdutkoplo.";
    private static final String TRACK = "http://127.0.0.1:18766/remote_track.wav";
    /**
     * The cancel test relies on this address never finishing, so it keeps the downloader busy
     * while other downloads wait.
     */
    private static final String STREAM = "http://127.0.0.1:18766/stream";
    /**
     * An HTML page rather than audio; downloading it must end in an ERROR broadcast.
     */
    private static final String PAGE = "http://127.0.0.1:18766/page.html";

    private StandInServer server;
    private Application app;
    private String tmpDir;
    /**
     * The receiver appends here only when the main looper is idled, which await does on the test
     * thread.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        // A new server for each test; tearDown stops it, so no test sees another's requests.
        server = StandInServer.startDefault();
        app = RuntimeEnvironment.getApplication();
        // On a device java.io.tmpdir is the app's cache folder, which the cache's files go into.
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        IntentFilter filter = new IntentFilter();
        // Only these actions reach received; await for any other action would fail after its full
        // wait.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PACKAGE + "AudioCache.broadcast." + action);
        }
        filter.addAction(PACKAGE + "FileDownloader.broadcast.CANCELLED");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpDir);
        server.stop();
    }

    /**
     * Returns null when the broadcast lacks the extra, so a failed assertEquals shows which value
     * was missing.
     */
    private static String extra(Intent intent, String name) {
        return intent.getStringExtra(PACKAGE + "extra." + name);
    }

    /**
     * Calls onStartCommand directly, so the action runs at once on this very instance, with
     * startId 1 each time.
     */
    private static void send(AudioCacheService service, String action, String extra, String value) {
        Intent intent = new Intent(PACKAGE + "AudioCache.action." + action);
        intent.putExtra(PACKAGE + "extra." + extra, value);
        service.onStartCommand(intent, 0, 1);
    }

    /** The next service start the cache service asked for. */
    private Intent next(Class<?> serviceClass) {
        // Takes the intent off the shadow's queue, so each call sees the next recorded start and a
        // test can check that none is left.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The first count broadcasts of the action, once the services' threads have sent them. */
    private List<Intent> await(String action, int count) throws InterruptedException {
        // Polls up to 1000 times at 10 ms each, about 10 s. Each round scans every broadcast since
        // setUp, so count includes ones earlier tests steps already saw.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> found = new ArrayList<Intent>();
            for (Intent intent : received) {
                if ((PACKAGE + action).equals(intent.getAction())) {
                    found.add(intent);
                }
            }
            if (found.size() >= count) {
                return found;
            }
            Thread.sleep(10);
        }
        fail("no " + action);
        return null;
    }

    private Intent await(String action) throws InterruptedException {
        // Gives the earliest matching broadcast, not the latest.
        return await(action, 1).get(0);
    }

    @Test
    public void downloadsAnswersFromCacheAndDeletes() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        send(cache, "DOWNLOAD", "FROM_URI", TRACK);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Without this hand-off, nothing would download and the DOWNLOADING wait below would time
        // out.
        downloader.onStartCommand(next(FileDownloader.class), 0, 1);

        // The same path must appear as TO_PATH in DOWNLOADING, hold the server's bytes, and later
        // go in DELETED.
        String path = cache.getPath(TRACK);
        assertEquals(path, extra(await("AudioCache.broadcast.DOWNLOADING"), "TO_PATH"));
        assertEquals(TRACK, extra(await("AudioCache.broadcast.DOWNLOADED"), "FROM_URI"));
        assertTrue(cache.getItem(TRACK).available);
        assertEquals(CacheState.DOWNLOADED, cache.getItem(TRACK).state);
        // Reads the file the local server serves, relative to the working directory, and compares
        // it byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/remote_track.wav").toPath()),
                Files.readAllBytes(new File(path).toPath()));

        // A second request for a cached address is answered at once, and no downloader start is
        // queued.
        send(cache, "DOWNLOAD", "FROM_URI", TRACK);
        assertEquals(path, extra(await("AudioCache.broadcast.ALREADY_IN_CACHE"), "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());

        send(cache, "DELETE", "FROM_URI", TRACK);
        assertEquals(path, extra(await("AudioCache.broadcast.DELETED"), "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(TRACK));
    }

    @Test
    public void deletionThatEndsAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        // The controller is kept so that destroy can run while the delete is still in progress.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        File file = new File(app.getCacheDir(), "kept.wav");
        Files.write(file.toPath(), new byte[] {1});
        // Seeds the index directly, with no download, so that DELETE has a cached file to remove.
        controller.get().setPath(TRACK, file.getPath());
        controller.get().setAvailable(TRACK, true);
        send(controller.get(), "DELETE", "FROM_URI", TRACK);
        // The DELETED broadcast and the file's removal must still happen after destroy, so
        // deletion does not end with the service.
        controller.destroy();
        assertEquals(file.getPath(), extra(await("AudioCache.broadcast.DELETED"), "TO_PATH"));
        assertFalse(file.exists());
    }

    @Test
    public void savedIndexLoadsIntoNewService() throws Exception {
        // TRACK is seeded as available and READY. PAGE only gets a QUEUED state, with no path or
        // availability.
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        first.setPath(TRACK, "/cache/track.wav");
        first.setAvailable(TRACK, true);
        first.setStatus(TRACK, CacheState.READY);
        first.setStatus(PAGE, CacheState.QUEUED);
        send(first, "SAVE_CACHE", "FILENAME", "test_cache.dat");
        // Between processes the map travels parcelled.
        Parcel parcel = Parcel.obtain();
        // Passing the intent through a Parcel means AudioCacheMap must survive parcelling, as it
        // would between processes.
        next(AudioCacheSaver.class).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent save = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without this loader, the unparcelled extras could not rebuild the AudioCacheMap class.
        save.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
        Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1);
        assertEquals("test_cache.dat", extra(await("AudioCache.broadcast.SAVED"), "FILENAME"));

        // A fresh instance knows nothing until LOAD_CACHE has been handled by AudioCacheLoader.
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        send(second, "LOAD_CACHE", "FILENAME", "test_cache.dat");
        Robolectric.buildService(AudioCacheLoader.class, next(AudioCacheLoader.class)).create().startCommand(0, 1);
        await("AudioCache.broadcast.LOADED");
        assertTrue(second.isCached(TRACK));
        assertEquals("/cache/track.wav", second.getPath(TRACK));
        assertEquals(CacheState.READY, second.getStatus(TRACK));
        // PAGE comes back with its QUEUED state but still not cached, because it was never marked
        // available.
        assertFalse(second.isCached(PAGE));
        assertEquals(CacheState.QUEUED, second.getStatus(PAGE));
    }

    @Test
    public void cancelsQueuedDownload() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.download(STREAM, false, false);
        cache.download(TRACK, false, false);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // One start per queued download, given startIds 1 and 2.
        downloader.onStartCommand(next(FileDownloader.class), 0, 1);
        downloader.onStartCommand(next(FileDownloader.class), 0, 2);
        // The endless stream holds the downloader, so the track waits behind it.
        await("AudioCache.broadcast.DOWNLOADING");
        assertEquals(CacheState.QUEUED, cache.getStatus(TRACK));

        // Each cancel queues another downloader start, which must be delivered before its
        // CANCELLED broadcast can come.
        cache.cancelDownload(TRACK);
        downloader.onStartCommand(next(FileDownloader.class), 0, 3);
        cache.cancelDownload(STREAM);
        downloader.onStartCommand(next(FileDownloader.class), 0, 4);
        // Two CANCELLED broadcasts, one per address; neither partial file may remain.
        await("FileDownloader.broadcast.CANCELLED", 2);
        assertEquals(CacheState.CANCELLED, cache.getStatus(TRACK));
        assertEquals(CacheState.CANCELLED, cache.getStatus(STREAM));
        assertFalse(new File(cache.getPath(TRACK)).exists());
        assertFalse(new File(cache.getPath(STREAM)).exists());
    }

    @Test
    public void pageOrSilentAddressGivesErrorWithMessage() throws Exception {
        // Binds a free loopback port and closes it at once, so the address below points at a port
        // with no listener.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/remote_track.wav";
        socket.close();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        String[] uris = {PAGE, closed};
        // Round i expects i+1 ERROR broadcasts in all and checks the newest at index i. startIds
        // run 1 and 2.
        for (int i = 0; i < uris.length; i++) {
            cache.download(uris[i], false, false);
            downloader.onStartCommand(next(FileDownloader.class), 0, i + 1);
            Intent error = await("AudioCache.broadcast.ERROR", i + 1).get(i);
            assertEquals(uris[i], extra(error, "FILE"));
            assertTrue(extra(error, "ERROR_MESSAGE").length() > 0);
            assertEquals(CacheState.ERROR, cache.getStatus(uris[i]));
            assertFalse(new File(cache.getPath(uris[i])).exists());
        }
    }
}
