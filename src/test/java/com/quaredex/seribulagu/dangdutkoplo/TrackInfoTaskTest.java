/*
 * Runs the background fetchers behind a screen's track info. AssetTrackInfoTask and
 * NetworkTrackInfoTask report TrackMetadata to a MetadataListener, and MetadataFetchTask reports
 * StreamMetadata or an error code to a Callback. Both listeners append to the one reports list, so
 * each test checks what was reported and in what order. Every task is started with execute,
 * awaited with get, and then the main looper is idled, because that is where results are
 * delivered. A StandInServer is started for every test, and two tests start a second one on port
 * 18767.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private static final String STREAM = "http://127.0.0.1:18766/stream";

    private StandInServer server;
    /**
     * A new list for each test, since JUnit builds a new instance of this class per test method.
     */
    private final List<Object> reports = new ArrayList<Object>();

    private final MetadataListener tagListener = new MetadataListener() {
        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            reports.add(metadata);
        }
    };

    private final MetadataFetchTask.Callback streamCallback = new MetadataFetchTask.Callback() {
        @Override
        public void onResult(StreamMetadata metadata) {
            reports.add(metadata);
        }

        @Override
        public void onError(String streamUri, int errorCode) {
            // An error is stored as "code uri", so one assertEquals checks both parts.
            reports.add(errorCode + " " + streamUri);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StandInServer.startDefault();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the task's background work, then delivers its report on the main looper. */
    private void finish(TrackInfoTask<?, ?> task) throws Exception {
        // get waits up to 20 seconds for the background work, and a timeout throws. Idling then
        // runs the result callback that was posted to the main looper, which does not run it on
        // its own.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackGivesItsTags() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio266399/koplo_1.wav");
        // The host's retriever knows the asset by the descriptor and offset the task hands it.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Koplo Satu");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Orkes Melayu");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pantura");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        // The four tags registered above must come back in the matching TrackMetadata fields.
        AssetTrackInfoTask task = new AssetTrackInfoTask(tagListener);
        task.execute(new AssetFileDescriptor[]{fd});
        finish(task);

        assertEquals(1, reports.size());
        TrackMetadata metadata = (TrackMetadata) reports.get(0);
        assertEquals("Koplo Satu", metadata.title);
        assertEquals("Orkes Melayu", metadata.artist);
        assertEquals("Pantura", metadata.album);
        assertEquals("2019", metadata.year);
    }

    @Test
    public void remoteFileGivesItsTagsAndAFileWithoutTagsGivesEmptyOnes() throws Exception {
        String remote = "http://127.0.0.1:18766/remote_track.wav";
        // Metadata is keyed by the URL string, so the task must give the retriever the URL itself
        // as its data source.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Biduan");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dangdut");
        NetworkTrackInfoTask task = new NetworkTrackInfoTask(tagListener);
        task.execute(new String[]{remote});
        finish(task);

        NetworkTrackInfoTask untagged = new NetworkTrackInfoTask(tagListener);
        // No metadata is registered for this file.
        untagged.execute(new String[]{"http://127.0.0.1:18766/expanded_1.wav"});
        finish(untagged);

        assertEquals(2, reports.size());
        TrackMetadata tagged = (TrackMetadata) reports.get(0);
        assertEquals("Biduan", tagged.artist);
        assertEquals("Dangdut", tagged.genre);
        // An unregistered tag comes back as "" rather than null, even on a file that has other
        // tags.
        assertEquals("", tagged.title);
        TrackMetadata empty = (TrackMetadata) reports.get(1);
        assertEquals("", empty.title);
        assertEquals("", empty.artist);
        assertEquals("", empty.album);
        assertEquals("", empty.year);
    }

    @Test
    public void streamStatisticsCountAListenerWhoConnects() throws Exception {
        // The first fetch records the statistics before anyone listens.
        MetadataFetchTask before = new MetadataFetchTask(streamCallback);
        before.execute(new String[]{STREAM});
        finish(before);

        // Reading 64 bytes keeps one listener connected to the stream while the second fetch runs.
        // The disconnect in finally closes that connection even when the fetch fails.
        HttpURLConnection listener = (HttpURLConnection) new URL(STREAM).openConnection();
        try (InputStream audio = listener.getInputStream()) {
            audio.read(new byte[64]);
            MetadataFetchTask during = new MetadataFetchTask(streamCallback);
            during.execute(new String[]{STREAM});
            finish(during);
        } finally {
            listener.disconnect();
        }

        assertEquals(2, reports.size());
        StreamMetadata first = (StreamMetadata) reports.get(0);
        StreamMetadata second = (StreamMetadata) reports.get(1);
        assertEquals("Dangdut Koplo Live", first.getTitle());
        assertEquals(1, first.serverStatus);
        assertEquals(128, first.bitrate);
        assertEquals(100, first.maxListeners);
        // The connection adds exactly one current and one unique listener, and it raises the peak
        // to the new current count.
        assertEquals(first.currentListeners + 1, second.currentListeners);
        assertEquals(first.uniqueListeners + 1, second.uniqueListeners);
        assertEquals(second.currentListeners, second.peakListeners);
    }

    @Test
    public void aTitleWithCommasStaysWhole() throws Exception {
        // A second server on 18767 whose stream title contains commas and whose bitrate is 64.
        StandInServer titled = new StandInServer(18767, new java.io.File("stubs/server/files"), "Koplo, Live, 24/7", 64, 10);
        titled.start();
        try {
            MetadataFetchTask task = new MetadataFetchTask(streamCallback);
            task.execute(new String[]{"http://127.0.0.1:18767/stream"});
            finish(task);
        } finally {
            titled.stop();
        }
        StreamMetadata metadata = (StreamMetadata) reports.get(0);
        // The title must come back whole, so the parser must not split it at its commas.
        assertEquals("Koplo, Live, 24/7", metadata.getTitle());
        assertEquals(64, metadata.bitrate);
    }

    @Test
    public void anUnreadablePageOrNoAnswerGivesTheAddressThenEmptyStatistics() throws Exception {
        // A plain web server: the statistics request gets its 404 page.
        StandInServer plain = StandInServer.startPlain(18767);
        int closedPort;
        // The socket binds a free port and is closed at once, leaving nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String page = "http://127.0.0.1:18767/page.html";
        String silent = "http://127.0.0.1:" + closedPort + "/stream";
        try {
            MetadataFetchTask unreadable = new MetadataFetchTask(streamCallback);
            unreadable.execute(new String[]{page});
            finish(unreadable);
            MetadataFetchTask unanswered = new MetadataFetchTask(streamCallback);
            unanswered.execute(new String[]{silent});
            finish(unanswered);
        } finally {
            plain.stop();
        }

        // Each failure is reported twice: first onError with the code and the URL, then onResult
        // with StreamMetadata.empty(). assertSame shows that this is always the same shared
        // instance.
        assertEquals(4, reports.size());
        assertEquals(MetadataFetchTask.ERROR_UNREADABLE_PAGE + " " + page, reports.get(0));
        assertSame(StreamMetadata.empty(), reports.get(1));
        assertEquals(MetadataFetchTask.ERROR_NO_ANSWER + " " + silent, reports.get(2));
        assertSame(StreamMetadata.empty(), reports.get(3));
    }

    @Test
    public void aCancelledTaskReportsNothing() throws Exception {
        MetadataFetchTask streamTask = new MetadataFetchTask(streamCallback);
        streamTask.execute(new String[]{STREAM});
        NetworkTrackInfoTask fileTask = new NetworkTrackInfoTask(tagListener);
        fileTask.execute(new String[]{"http://127.0.0.1:18766/remote_track.wav"});
        // Both have done their background work when the screen cancels them.
        streamTask.get(20, TimeUnit.SECONDS);
        fileTask.get(20, TimeUnit.SECONDS);
        // The cancels come after get has returned but before the looper runs the posted results,
        // so the tasks must check for cancellation when they deliver.
        streamTask.cancel(true);
        fileTask.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, reports.size());
    }
}
