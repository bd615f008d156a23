/*
 * Background service that loads a serialized AudioCacheMap from app-private storage and reports
 * the result by broadcast. Intents are handled one at a time on the IntentService worker thread.
 * onDestroy sets a volatile flag, and the worker checks it after the read, so a stop during the
 * read gives CANCELLED instead of LOADED. Every broadcast carries the default category and the
 * requested filename.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the whole audio cache from the file FILENAME in the app's files folder and broadcasts
 * LOADED with it as AUDIO_CACHE, or CANCELLED when the service is stopped before it is read, or
 * ERROR; each with FILENAME. A file not saved yet loads as an empty cache, so the first run
 * gets a map that the service later saves under that name.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_AUDIO_CACHE = "com.quaredex.seribulagu.dangdutkoplo.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.quaredex.seribulagu.dangdutkoplo.extra.FILENAME";

    private static final String BROADCAST_LOADED = "com.quaredex.seribulagu.dangdutkoplo.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED = "com.quaredex.seribulagu.dangdutkoplo.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.quaredex.seribulagu.dangdutkoplo.AudioCacheLoader.broadcast.ERROR";

    /**
     * This is written on the main thread in onDestroy and read on the worker thread, which is why
     * it is volatile. It is never reset, so it stays true for this instance.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing or empty name is an error, and the broadcast carries that same filename extra,
        // which may be null.
        if (filename == null || filename.length() == 0) {
            broadcast(new Intent(BROADCAST_ERROR), filename);
            return;
        }
        File file = new File(getFilesDir(), filename);
        AudioCacheMap cache = new AudioCacheMap();
        try {
            if (file.exists()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                try {
                    cache = AudioCacheMap.read(in);
                } finally {
                    // The finally block closes the stream even if read throws. An IOException from
                    // read or from close reaches the catch below.
                    in.close();
                }
            }
        } catch (IOException e) {
            broadcast(new Intent(BROADCAST_ERROR), filename);
            return;
        }
        // The flag is checked only once, after the read, so cancelling does not interrupt a read
        // already in progress.
        if (cancelled) {
            broadcast(new Intent(BROADCAST_CANCELLED), filename);
            return;
        }
        Intent loaded = new Intent(BROADCAST_LOADED);
        loaded.putExtra(EXTRA_AUDIO_CACHE, cache);
        broadcast(loaded, filename);
    }

    private void broadcast(Intent i, String filename) {
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }
}
