package com.LanmeRo.Best;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The player service. Only its playback state is written here; the services part fills it. */
public class AudioService extends Service {

    public enum PlaybackState {
        Playing, Paused, Preparing, Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
