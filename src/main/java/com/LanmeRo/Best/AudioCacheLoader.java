/*
 * Loads a saved cache file as a service. onStartCommand takes the file name and the merge flag
 * from the intent and starts a worker thread. The worker parses the file with readMap and
 * registers the map with AudioCacheService unless onDestroy has already set destroyed. It then
 * sends the result as a local broadcast whose action ends in the result word. The merge flag is
 * only echoed back in the reply, for the receiver to act on.
 */
package com.LanmeRo.Best;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file (FILENAME, in the app's files) into an AudioCacheMap off the main thread,
 * registers it with AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND,
 * CANCELLED (the service went away first) or ERROR, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends Service {
  /**
   * Set on the main thread by onDestroy and read by the worker thread, so it is volatile; a map
   * that finishes reading after that is dropped without being registered.
   */
  private volatile boolean destroyed;

  static AudioCacheMap readMap(Context context, String filename)
    throws IOException, JSONException
  {
    File file = context.getFileStreamPath(filename);
    if (!file.exists())
      throw new FileNotFoundException(file.getPath());
    // The whole file is collected as bytes and decoded once at the end, so a UTF-8 character split
    // across two 8192-byte reads is not broken.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    InputStream in = new FileInputStream(file);
    try {
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) > 0)
        bytes.write(buffer, 0, n);
    } finally {
      in.close();
    }
    return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId) {
    final String filename = (intent == null) ? null
      : intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
    final boolean merge = (intent != null)
      && intent.getBooleanExtra("com.LanmeRo.Best.extra.MERGE_AND_DELETE", false);
    new Thread(new Runnable() {
      @Override public void run() {
        String result;
        try {
          AudioCacheMap map = readMap(AudioCacheLoader.this, filename);
          if (destroyed)
            result = "CANCELLED";
          else {
            AudioCacheService.registerCache(filename, map);
            result = "LOADED";
          }
        } catch (FileNotFoundException e) {
          result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
          result = "ERROR";
        }
        Intent reply = new Intent("com.LanmeRo.Best.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.LanmeRo.Best.extra.FILENAME", filename);
        reply.putExtra("com.LanmeRo.Best.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(reply);
        // stopSelf with this startId stops the service only when this was the most recent start
        // request.
        stopSelf(startId);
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
