/*
 * Saves a registered cache map as a foreground service. onStartCommand enters the foreground,
 * looks up the map on the main thread and hands it to a worker thread. The worker serializes the
 * map with toJson and writes it through writeMap. AudioCacheUpdater also uses writeMap and
 * savingNotification.
 */
package com.LanmeRo.Best;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME into that file (app's files) off the main
 * thread, in the foreground as it is started with startForegroundService. Answers SAVED,
 * CANCELLED (the service went away first) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends Service {
  private static final int NOTIFICATION_ID = 2;
  /**
   * Set by onDestroy on the main thread and read by the worker; a save that finishes after that
   * has still written the file but reports CANCELLED.
   */
  private volatile boolean destroyed;

  /** Writes through a temporary file, so a failed write leaves the old file whole. */
  static void writeMap(Context context, String filename, String json) throws IOException {
    File file = context.getFileStreamPath(filename);
    File temp = new File(file.getPath() + ".tmp");
    OutputStream out = new FileOutputStream(temp);
    try {
      out.write(json.getBytes("UTF-8"));
    } finally {
      out.close();
    }
    // A failed rename is thrown as IOException, so both callers answer ERROR instead of SAVED.
    if (!temp.renameTo(file))
      throw new IOException("Unable to write " + file.getPath());
  }

  static Notification savingNotification(Context context) {
    return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
      .setContentTitle(context.getString(R.string.app_name))
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .setOngoing(true)
      .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, final int startId) {
    // Called first, even when the save later fails, because a service started with
    // startForegroundService must enter the foreground soon after starting.
    startForeground(NOTIFICATION_ID, savingNotification(this));
    final String filename = (intent == null) ? null
      : intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
    // A null map (nothing registered under the name) becomes an IOException on the worker, so the
    // reply is ERROR.
    final AudioCacheMap map = AudioCacheService.findCacheMap(filename);
    new Thread(new Runnable() {
      @Override public void run() {
        String result;
        try {
          if (null == map)
            throw new IOException("No cache under " + filename);
          writeMap(AudioCacheSaver.this, filename, map.toJson().toString());
          result = destroyed ? "CANCELLED" : "SAVED";
        } catch (IOException | JSONException e) {
          result = "ERROR";
        }
        Intent reply = new Intent("com.LanmeRo.Best.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.LanmeRo.Best.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(reply);
        // stopSelfResult is true only when this was the latest start, and then the notification is
        // taken down as well.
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
