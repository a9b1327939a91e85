/*
 * Runs as a foreground service with the saving notification of AudioCacheSaver. Each start gets
 * its own worker thread, which takes the map, applies the three updates and writes the file with
 * AudioCacheSaver.writeMap before broadcasting the result.
 */
package com.LanmeRo.Best;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in another cache file (AUDIO_CACHE_FILENAME) that KEY was downloaded
 * to PATH: the map is taken from AudioCacheService if registered, else loaded from the file (or
 * started empty), updated and saved. Answers SAVED (with KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT),
 * CANCELLED or ERROR (with KEY).
 */
public class AudioCacheUpdater extends Service {
  private static final int NOTIFICATION_ID = 3;
  /**
   * Read by the worker only after the write, so the file is already written even when the answer
   * is CANCELLED.
   */
  private volatile boolean destroyed;

  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId) {
    startForeground(NOTIFICATION_ID, AudioCacheSaver.savingNotification(this));
    final String filename = intent.getStringExtra("com.LanmeRo.Best.extra.AUDIO_CACHE_FILENAME");
    final String key = intent.getStringExtra("com.LanmeRo.Best.extra.KEY");
    final String path = intent.getStringExtra("com.LanmeRo.Best.extra.PATH");
    // Looked up on the main thread; a registered map is changed in place, so it holds the update
    // as well as the file does.
    final AudioCacheMap registered = AudioCacheService.findCacheMap(filename);
    new Thread(new Runnable() {
      @Override public void run() {
        String result;
        try {
          // Locking the class serializes the read, update and write of all updater workers in the
          // process. Without it, two downloads finishing together could both load the old file,
          // and one write would lose the other's entry.
          synchronized (AudioCacheUpdater.class) {
          AudioCacheMap map = registered;
          if (null == map) {
            try {
              map = AudioCacheLoader.readMap(AudioCacheUpdater.this, filename);
            } catch (FileNotFoundException e) {
              // A missing file is not an error: the first download starts a new map with the
              // default capacity.
              map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
          }
          map.setPath(key, path);
          map.setCached(key, true);
          // setStatus runs any status listener of a registered map on this worker thread, not the
          // main thread.
          map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
          AudioCacheSaver.writeMap(AudioCacheUpdater.this, filename, map.toJson().toString());
          }
          result = destroyed ? "CANCELLED" : "SAVED";
        } catch (IOException | JSONException | RuntimeException e) {
          result = "ERROR";
        }
        Intent reply = new Intent("com.LanmeRo.Best.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.LanmeRo.Best.extra.KEY", key);
        // The autoplay extras are copied from the start intent only on SAVED; CANCELLED and ERROR
        // carry just KEY.
        if ("SAVED".equals(result)) {
          reply.putExtra("com.LanmeRo.Best.extra.PATH", path);
          reply.putExtra("com.LanmeRo.Best.extra.AUTOPLAY",
            intent.getBooleanExtra("com.LanmeRo.Best.extra.AUTOPLAY", false));
          reply.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT",
            (android.app.PendingIntent) intent.getParcelableExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(reply);
        if (stopSelfResult(startId))
          stopForeground(true);
      }
    }).start();
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    destroyed = true;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
