/*
 * onStartCommand reads the three extras and starts a worker thread. That thread calls setSound,
 * sends one local broadcast (RINGTONE_SET on true, ERROR on false or on an IOException or
 * RuntimeException) and stops the service for its startId. setSound checks the type and the item,
 * inserts the MediaStore row, then copies open's stream into it.
 */
package com.LanmeRo.Best;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets an episode as the ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4): copies
 * the item's file (an asset under AUDIO_FOLDER, the cached download, or, if there is none, the
 * file fetched from its uri) into the external Ringtones, Notifications or Alarms folder through
 * the MediaStore (before Android 10: as a file, then added to the MediaStore) and makes it the
 * default sound of that type. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends Service {
  static final String EXTRA_AUDIO_ITEM = "com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM";
  static final String EXTRA_AUDIO_FOLDER = "com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER";
  static final String EXTRA_RINGTONE_TYPE = "com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE";
  static final String ACTION_RINGTONE_SET = "com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET";
  static final String ACTION_ERROR = "com.LanmeRo.Best.SetRingtoneService.ERROR";

  @Override
  public int onStartCommand(Intent intent, int flags, final int startId) {
    // A null intent leaves item null and type 0, so setSound returns false and ERROR is sent.
    final AudioItem item = (intent == null) ? null
      : (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    final String folder = (intent == null) ? null : intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    final int type = (intent == null) ? 0 : intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
    // The copy may download the file, and network or disk work must stay off the main thread.
    new Thread(new Runnable() {
      @Override public void run() {
        boolean done;
        try {
          done = setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
          done = false;
        }
        Intent reply = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(SetRingtoneService.this).sendBroadcast(reply);
        // stopSelf(startId) stops the service only if no later start came in, so a newer request
        // keeps running.
        stopSelf(startId);
      }
    }).start();
    return START_NOT_STICKY;
  }

  private boolean setSound(AudioItem item, String folder, int type) throws IOException {
    // RingtoneManager types 1, 2 and 4 pick the shared folder; any other type returns false before
    // anything is written.
    String directory;
    if (type == RingtoneManager.TYPE_RINGTONE)
      directory = Environment.DIRECTORY_RINGTONES;
    else if (type == RingtoneManager.TYPE_NOTIFICATION)
      directory = Environment.DIRECTORY_NOTIFICATIONS;
    else if (type == RingtoneManager.TYPE_ALARM)
      directory = Environment.DIRECTORY_ALARMS;
    else
      return false;
    if ((null == item) || item.isLiveStream() || item.isRestricted() || item.isPlaceholder())
      return false;
    String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
    int query = name.indexOf('?');
    if (query >= 0)
      name = name.substring(0, query);
    String extension = MimeTypeMap.getFileExtensionFromUrl(name);
    // "show.mp3" gives extension mp3 and type audio/mpeg; an unknown extension gives null, which
    // falls back to audio/mpeg below.
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE,
      ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
    values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
    Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    Uri sound;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // The MediaStore makes the file in the shared folder; it stays hidden until written.
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      sound = getContentResolver().insert(table, values);
      if (null == sound)
        return false;
      // copy closes both streams, so the output is flushed before the row is marked done.
      copy(open(item, folder), getContentResolver().openOutputStream(sound));
      ContentValues written = new ContentValues();
      written.put(MediaStore.MediaColumns.IS_PENDING, 0);
      // Clearing IS_PENDING makes the written file visible to other apps, including the ringtone
      // player.
      getContentResolver().update(sound, written, null, null);
    } else {
      File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
      // The result of mkdirs is not checked; a missing folder makes FileOutputStream throw, which
      // ends as ERROR.
      target.getParentFile().mkdirs();
      copy(open(item, folder), new FileOutputStream(target));
      String path = target.getAbsolutePath();
      values.put(MediaStore.MediaColumns.DATA, path);
      // An earlier row for the same file is replaced.
      getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
      sound = getContentResolver().insert(table, values);
      if (null == sound)
        return false;
    }
    // The new content uri becomes the system default for this type; a SecurityException here ends
    // as ERROR too.
    RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    return true;
  }

  /** The item's bytes: the asset, the local file, the cached download or the remote file. */
  private InputStream open(AudioItem item, String folder) throws IOException {
    if (item.isAsset()) {
      // Folder "audio" and uri "a.mp3" open asset "audio/a.mp3"; a null or empty folder opens the
      // uri as the asset path.
      String path = ((folder == null) || (folder.length() == 0)) ? item.uri : folder + "/" + item.uri;
      return getAssets().open(path);
    }
    if (item.isLocal()) {
      Uri uri = Uri.parse(item.uri);
      // A uri with no scheme or with file: is read from its path; any other scheme, such as
      // content:, goes through the ContentResolver.
      if (uri.getScheme() == null || "file".equals(uri.getScheme()))
        return new FileInputStream(uri.getPath());
      return getContentResolver().openInputStream(uri);
    }
    File cached = new File(AudioCacheMap.DEFAULT.getNew(item.uri));
    if (cached.exists())
      return new FileInputStream(cached);
    HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      connection.disconnect();
      // Any status but 200 throws, carrying the status code, after the connection is closed.
      throw new IOException("HTTP " + connection.getResponseCode());
    }
    return connection.getInputStream();
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      try {
        // Copies in 16 KB chunks until read reports the end; the nested finally blocks close out
        // first, then in, even when a read or write throws.
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0)
          out.write(buffer, 0, n);
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
