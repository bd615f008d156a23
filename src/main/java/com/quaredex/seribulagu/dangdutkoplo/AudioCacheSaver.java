/*
 * An IntentService that takes a parcelled AudioCacheMap and a file name from each request and
 * writes the map with AudioCacheMap.write into a ".new" file beside the target. It renames that
 * file over the target only after the write completes, so a failed or stopped save leaves the old
 * file in place. Requests run one at a time on the worker thread, and every outcome is reported by
 * a broadcast carrying the file name.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the whole audio cache given as AUDIO_CACHE to the file FILENAME in the app's files
 * folder and broadcasts SAVED, or CANCELLED when the service is stopped before the file is in
 * place, or ERROR; each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_AUDIO_CACHE = "com.quaredex.seribulagu.dangdutkoplo.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.quaredex.seribulagu.dangdutkoplo.extra.FILENAME";

    private static final String BROADCAST_SAVED = "com.quaredex.seribulagu.dangdutkoplo.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.quaredex.seribulagu.dangdutkoplo.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.quaredex.seribulagu.dangdutkoplo.AudioCacheSaver.broadcast.ERROR";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile; it is
     * checked once, after the write and before the rename.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        // A write already in progress still finishes; its file is then deleted instead of being
        // renamed over the target.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // A missing or empty name, or a missing map, produces an error broadcast whose file name
        // extra may be null.
        if (filename == null || filename.length() == 0 || cache == null) {
            broadcast(BROADCAST_ERROR, filename);
            return;
        }
        // The old file is replaced only by a complete new one.
        File file = new File(getFilesDir(), filename);
        File newFile = new File(getFilesDir(), filename + ".new");
        try {
            // The stream is closed in finally even when write throws, so the handle is released
            // before the catch deletes the partial file.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(newFile)));
            try {
                cache.write(out);
            } finally {
                out.close();
            }
            if (cancelled) {
                newFile.delete();
                broadcast(BROADCAST_CANCELLED, filename);
                return;
            }
            // renameTo reports failure by returning false, so the failure is turned into an
            // IOException to share the cleanup and ERROR path.
            if (!newFile.renameTo(file)) {
                throw new IOException("Cannot replace " + file);
            }
            broadcast(BROADCAST_SAVED, filename);
        } catch (IOException e) {
            newFile.delete();
            broadcast(BROADCAST_ERROR, filename);
        }
    }

    private void broadcast(String action, String filename) {
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }
}
