package com.quaredex.seribulagu.dangdutkoplo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist. (Skeleton: the playback issue writes it.)
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
