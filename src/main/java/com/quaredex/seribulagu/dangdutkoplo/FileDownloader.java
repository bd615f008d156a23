/*
 * Requests arrive in onStartCommand on the main thread, which records each address in pending or
 * marks it cancelled before the intent is queued; onHandleIntent then takes the intents one at a
 * time on the worker and calls download. pending and cancelled are the only state both threads
 * touch, and always under the pending lock. A download checks for a cancel before it connects,
 * before each buffer is written and once more before the part file is moved into place. Every
 * handled request with an address ends in a CANCELLED, DOWNLOADED or ERROR broadcast. The finally
 * in onHandleIntent removes the finished request, so a later request for the same address starts
 * fresh.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one file per request, in the order asked: FROM_URI is fetched with ACCEPT_HEADER as
 * its Accept header and written to TO_PATH. A reply of one of UNACCEPTABLE_MIME_TYPES is refused,
 * and an existing TO_PATH is replaced only with OVERWRITE. The CANCEL action with FROM_URI stops
 * that download, running or still waiting. Results go out as DOWNLOADING, DOWNLOADED, CANCELLED
 * and ERROR broadcasts with FROM_URI, TO_PATH and (DOWNLOADED) AUTOPLAY or (ERROR) ERROR_MESSAGE.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.quaredex.seribulagu.dangdutkoplo.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI = "com.quaredex.seribulagu.dangdutkoplo.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.quaredex.seribulagu.dangdutkoplo.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.quaredex.seribulagu.dangdutkoplo.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.quaredex.seribulagu.dangdutkoplo.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = "com.quaredex.seribulagu.dangdutkoplo.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.quaredex.seribulagu.dangdutkoplo.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.quaredex.seribulagu.dangdutkoplo.extra.ERROR_MESSAGE";

    private static final String BROADCAST_DOWNLOADING = "com.quaredex.seribulagu.dangdutkoplo.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.quaredex.seribulagu.dangdutkoplo.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.quaredex.seribulagu.dangdutkoplo.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.quaredex.seribulagu.dangdutkoplo.FileDownloader.broadcast.ERROR";

    /**
     * The addresses asked for and not finished (one element per request), and those of them to
     * cancel. A cancel for an address not in pending is ignored. Guarded by pending.
     */
    private final List<String> pending = new ArrayList<String>();
    private final Set<String> cancelled = new HashSet<String>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** Runs on the main thread, so a cancel is seen while a download runs on the worker. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            synchronized (pending) {
                if (ACTION_CANCEL.equals(intent.getAction())) {
                    // Only an address that is already waiting is marked, so a cancel that arrives
                    // after its download has finished leaves no mark behind to stop a later
                    // request.
                    if (pending.contains(fromUri)) {
                        cancelled.add(fromUri);
                    }
                } else if (fromUri != null) {
                    // A request without an address is not recorded; onHandleIntent skips it as
                    // well.
                    pending.add(fromUri);
                }
            }
        }
        // A cancel is queued as well, so the service stops itself only after the last request.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri) {
        synchronized (pending) {
            return cancelled.contains(fromUri);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel intent does its work in onStartCommand and reaches the worker only as an item
        // in the queue.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri == null) {
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        try {
            download(intent, fromUri, toPath);
        } finally {
            synchronized (pending) {
                pending.remove(fromUri);
                // The cancel mark is dropped only when no other request for this address is
                // waiting; with two queued requests for X and one cancel, both end CANCELLED, and
                // a request for X made after both finish downloads normally.
                if (!pending.contains(fromUri)) {
                    cancelled.remove(fromUri);
                }
            }
        }
    }

    private void download(Intent intent, String fromUri, String toPath) {
        // A request cancelled while it still waited in the queue is reported without opening a
        // connection.
        if (isCancelled(fromUri)) {
            broadcast(BROADCAST_CANCELLED, fromUri, toPath);
            return;
        }
        if (toPath == null || toPath.length() == 0) {
            broadcastError(fromUri, toPath, "No file to download " + fromUri + " to");
            return;
        }
        File file = new File(toPath);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        // Without OVERWRITE an existing file is an error, even one from an earlier download of the
        // same address.
        if (file.exists() && !overwrite) {
            broadcastError(fromUri, toPath, "The file " + toPath + " exists already");
            return;
        }
        // The data goes to a part file first, so an old file stays whole until the download ends.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Connecting may take up to 15 s, and each read may wait up to 30 s.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 is accepted; any other code, such as 206 or 304, ends as ERROR with the
            // code in the message.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, toPath, "HTTP " + code + " for " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            // The parameters are cut off and the case is folded: "Text/HTML; charset=UTF-8"
            // becomes "text/html". Without a Content-Type the type is "", which is refused only if
            // the list holds "".
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(fromUri, toPath, fromUri + " is " + mimeType + ", not a file to download");
                return;
            }
            File folder = file.getParentFile();
            if (folder != null) {
                // The result of mkdirs is not checked; a folder that cannot be made shows up when
                // the part file is opened, as an IOException that ends in ERROR.
                folder.mkdirs();
            }
            // DOWNLOADING goes out only after the reply is accepted, so listeners never get it for
            // a refused reply.
            broadcast(BROADCAST_DOWNLOADING, fromUri, toPath);
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Breaking here drops the buffer just read; the incomplete part file is
                        // deleted below.
                        if (isCancelled(fromUri)) {
                            break;
                        }
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Checked again after both streams are closed, because both a break in the loop and a
            // cancel after the last write leave a part file that must not be kept.
            if (isCancelled(fromUri)) {
                partFile.delete();
                broadcast(BROADCAST_CANCELLED, fromUri, toPath);
                return;
            }
            // The old file is deleted before the rename, so toPath is missing only between these
            // two steps.
            if (overwrite) {
                file.delete();
            }
            // renameTo reports failure by returning false; throwing turns it into the catch below,
            // which deletes the part file and sends ERROR.
            if (!partFile.renameTo(file)) {
                throw new IOException("Cannot move the download to " + toPath);
            }
            Intent done = newBroadcast(BROADCAST_DOWNLOADED, fromUri, toPath);
            // AUTOPLAY is copied from the request and is false when the request did not set it.
            done.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            partFile.delete();
            broadcastError(fromUri, toPath, "Unable to download " + fromUri + ": " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent newBroadcast(String action, String fromUri, String toPath) {
        Intent i = new Intent(action);
        // An intent with a category matches only filters that list it, so receivers must declare
        // CATEGORY_DEFAULT in their filters to get these broadcasts.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        return i;
    }

    private void broadcast(String action, String fromUri, String toPath) {
        sendBroadcast(newBroadcast(action, fromUri, toPath));
    }

    private void broadcastError(String fromUri, String toPath, String errorMessage) {
        Intent i = newBroadcast(BROADCAST_ERROR, fromUri, toPath);
        i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(i);
    }
}
