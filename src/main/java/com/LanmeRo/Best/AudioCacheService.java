/*
 * Keeps the audio cache map for the current playlist file, starts downloads through
 * FileDownloader, and loads and saves maps through the AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services. Four inner receivers, registered in onCreate, react to those
 * services' local broadcasts and update shared state: currentFile, loadingFile, savingFile,
 * pendingFile, the downloading key set, the activeDownloads counter and the static cacheMaps
 * registry. Every status change passes through statusForwarder, which stamps lastChangeTime. A
 * save runs when that stamp is later than the last confirmed save, usually once activeDownloads
 * drops to zero and on destroy. The foreground notification is held while activeDownloads is above
 * zero.
 */
package com.LanmeRo.Best;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the CacheSnapshot queries by delegating to the current map. After onDestroy sets cache
 * to null, they fall back to fixed defaults.
 */
public class AudioCacheService extends Service
    implements CacheSnapshot
{
  /**
   * Returns 1024, the same number this service passes literally as the first argument to every
   * AudioCacheMap it constructs.
   */
  static int getDefaultCacheSize() {
    return 1024;
  }

  /**
   * Every call raises activeDownloads. The terminal DOWNLOADED, CANCELLED and ERROR handlers lower
   * it (enqueueDownload itself when it starts no download), and the foreground notification is
   * removed once the count reaches zero.
   */
  private void showForegroundNotification(Notification notification) {
    // The counter is raised before startForeground, so a release on a path that starts nothing
    // returns it to its earlier value.
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
  }

  private void releaseForegroundNotification() {
    // The count is clamped at zero, so a surplus release cannot leave it negative. With two
    // downloads running, the first release leaves 1 and keeps the notification, and the second
    // reaches 0 and removes it. Unlike the inline terminal handlers, this release does not call
    // saveIfChanged.
    if (--activeDownloads <= 0) {
      activeDownloads = 0;
      stopForeground(true /* remove notification */);
    }
  }

  /**
   * With a live instance the save happens directly. Otherwise a SAVE_CACHE intent is sent with
   * ONLY_IF_CHANGED true and no FILENAME extra, so onStartCommand falls back to currentFile and
   * saves only when hasPendingChanges holds.
   */
  static void requestSave(Context context, AudioCacheService service) {
    if (null != service)
      service.saveIfChanged();
    else {
      Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.SAVE_CACHE",
        null, context.getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.LanmeRo.Best.extra.ONLY_IF_CHANGED", true);
      context.startService(intent);
    }
  }

  /**
   * Maps a playlist filename to its cache map in a static registry shared by every instance of the
   * service. A null or empty key is ignored. A null cache removes the entry instead of storing it,
   * because ConcurrentHashMap rejects null values.
   */
  public static void registerCache(final String key, final AudioCacheMap cache) {
    if ((key == null) || (key.length() == 0))
      return;
    if (null == cacheMaps)
      cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
    if (null == cacheMaps)
      return;
    if (null != cache)
      cacheMaps.put(key, cache);
    else
      cacheMaps.remove(key);
  }

  private static void markNotFound(final Context context, final String
    filename)
  {
    if ((filename == null) || (filename.length() == 0))
      return;
    // Preferences file named TAG, opened with mode 0 (private). preload reads the same key and
    // skips files flagged here.
    SharedPreferences prefs = context.getSharedPreferences(TAG, 0);
    if (null != prefs) {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor) {
        final String key = notFoundPrefPrefix + filename;
        editor.putBoolean(key, true);
        // apply() writes asynchronously, so a preload issued at once may still see the in-memory
        // value, because SharedPreferences updates its memory copy immediately.
        editor.apply();
      }
    }
  }

  private void startSaver(final String filename, final AudioCacheMap cache) {
    // Nothing is saved without a name and a map.
    if ((filename == null) || (filename.length() == 0)
      || (null == cache))
    {
      return;
    }
    // A second request for the file already being saved is dropped until the saver reports a
    // result and savingFile is cleared.
    if (filename.equals(savingFile))
      return;
    Intent intent = new Intent(this, AudioCacheSaver.class);
    // The saver intent carries only the filename, so the map is published in the static registry
    // under that name before the saver is started.
    registerCache(filename, cache);
    intent.putExtra("com.LanmeRo.Best.extra.FILENAME", filename);
    savingFile = filename;
    // The start time is recorded, not the completion time. On SAVED it becomes lastSaveTime, so
    // changes made while the saver runs still count as pending. For example, a save starts at 100,
    // a status change comes at 150 and SAVED arrives at 200. lastSaveTime becomes 100, which is
    // below 150, so the next saveIfChanged saves again.
    saveStartTime = System.currentTimeMillis();
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Acts only on results for savingFile. Results for any other name, such as a save started before
   * savingFile was reset, are ignored. Each of SAVED, CANCELLED and ERROR clears savingFile and
   * then starts loading pendingFile if one is queued.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.LanmeRo.Best.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String filename = intent.getStringExtra(
          "com.LanmeRo.Best.extra.FILENAME");
        if ((filename != null) && filename.equals(savingFile)) {
          // Only a confirmed save advances lastSaveTime. CANCELLED and ERROR leave it alone, so
          // the changes stay pending.
          lastSaveTime = saveStartTime;
          sendLocalBroadcast(ACTION_SAVED, "com.LanmeRo.Best.extra.FILENAME",
            filename);
          // Clearing savingFile lets startSaver accept this file again.
          savingFile = "";
          if ((pendingFile != null) && (pendingFile.length() > 0)) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      } else if ("com.LanmeRo.Best.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String file = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
        if ((file != null) && file.equals(savingFile)) {
          broadcastCancelled(file);
          savingFile = "";
          if ((pendingFile != null) && (pendingFile.length() > 0)) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      } else if ("com.LanmeRo.Best.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String file = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
        if ((file != null) && file.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          if ((pendingFile != null) && (pendingFile.length() > 0)) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      }
    }
  }

  private void saveIfChanged() {
    // Saves currentFile with the current map. startSaver drops the request when currentFile is
    // empty or cache is null.
    if (hasPendingChanges()) {
      System.currentTimeMillis();
      startSaver(currentFile, cache);
    }
  }

  private void broadcastAlreadyInCache(String fromURI, String toPath) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ALREADY_IN_CACHE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", fromURI);
    intent.putExtra("com.LanmeRo.Best.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Static registry of cache maps keyed by playlist filename, created lazily by registerCache. A
   * null value means nothing has been registered yet.
   */
  private static Map<String, AudioCacheMap> cacheMaps = null;

  private void selectCache(final String filename, boolean andReplace) {
    // If no map is registered for the name, a fresh map is created, registered and loaded from
    // storage. Its LOADED broadcast later calls this method again with andReplace true.
    AudioCacheMap map = findCacheMap(filename);
    if (null == map) {
      // The constructor sets the delete listener; the status listener is attached here, so this
      // map's changes stamp lastChangeTime.
      cache = new AudioCacheMap(1024, mapCallback);
      cache.statusListener = statusForwarder;
      registerCache(filename, cache);
      loadCache(filename);
    } else {
      // A registered map is rewired to this service's listeners before it becomes current, so its
      // events reach this instance.
      map.deleteResultListener = mapCallback;
      map.statusListener = statusForwarder;
      // With andReplace, the entries of the outgoing map are merged into the selected one first.
      // setCurrentFile passes true only for the first selection, so later switches leave the old
      // file's entries in its own map.
      if ((andReplace) && (null != cache) && (map != cache)) {
        map.merge(cache);
      }
      cache = map;
    }
    // Set last because the loader receiver compares incoming filenames against it.
    currentFile = filename;
  }

  public static AudioCacheMap findCacheMap(String filename) {
    AudioCacheMap result = null;
    // Returns null for an empty name or before any registration.
    if ((filename == null) || (filename.length() == 0))
      ;
    else if (null != cacheMaps)
      result = cacheMaps.get(filename);
    return result;
  }

  // Broadcasts sent by this service.
  static final String ACTION_LOADED = "com.LanmeRo.Best.AudioCache.broadcast.LOADED";
  static final String ACTION_DOWNLOADED = "com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED";
  static final String ACTION_DOWNLOADING = "com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING";
  static final String ACTION_SAVED = "com.LanmeRo.Best.AudioCache.broadcast.SAVED";
  static final String ACTION_CANCELLED = "com.LanmeRo.Best.AudioCache.broadcast.CANCELLED";
  static final String ACTION_ERROR = "com.LanmeRo.Best.AudioCache.broadcast.ERROR";
  static final String ACTION_DELETED = "com.LanmeRo.Best.AudioCache.broadcast.DELETED";
  static final String ACTION_ALREADY_IN_CACHE =
    "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE";
  /**
   * Carries the new state's enum name under STATUS and the item key under FILE.
   */
  static final String ACTION_STATUS_CHANGE = "com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE";

  /**
   * Wall-clock milliseconds. lastChangeTime is stamped by statusForwarder and by loads.
   * lastSaveTime takes saveStartTime when the saver confirms. Both start at 0, so a fresh service
   * reports no pending changes.
   */
  private long
    lastChangeTime = 0,
    lastSaveTime = 0,
    saveStartTime = 0;
  /**
   * If set, receives each status change after the STATUS_CHANGE broadcast has been sent.
   */
  private CacheSnapshot.StatusListener externalListener;

  /**
   * True only when some status change happened after the start of the last save the saver
   * confirmed with SAVED.
   */
  private boolean hasPendingChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Prefix of the preference key that flags a missing playlist file, so "list1" is stored as
   * "notfound_list1".
   */
  static private final String notFoundPrefPrefix = "notfound_";

  /**
   * Handles FileDownloader broadcasts. An event is acted on only if it was tagged with currentFile
   * or its key is available in the current map. Anything else belongs to another cache file, except
   * that CANCELLED and ERROR still release keys tracked in downloading.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
      String action = intent.getAction();
      String saveIntoFilename = intent.getStringExtra(
        "com.LanmeRo.Best.extra.AUDIO_CACHE_FILENAME");
      /* Two filenames:
        currentFile is the playlist filename being used
        saveIntoFilename is the playlist filename the file should
          or was saved to, which may not be the same. So we
          compare them before overwriting.
      */
      final boolean saveIntoCurrent = (saveIntoFilename != null)
        && saveIntoFilename.equals(currentFile);
      // A key accepted here is recorded in downloading. Its later terminal event then lowers
      // activeDownloads even if the current file has changed in between.
      if ("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromURI = intent.getStringExtra(
          "com.LanmeRo.Best.extra.FROM_URI");
        // Events tagged with another filename are still taken when the key exists in the current
        // map.
        if ((fromURI != null) && (fromURI.length() > 0)
          && (saveIntoCurrent || cache.isAvailable(fromURI)))
        {
          String toPath = intent.getStringExtra(
            "com.LanmeRo.Best.extra.TO_PATH");
          cache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
          markDownloading(fromURI);
          sendLocalBroadcast(ACTION_DOWNLOADING,
            "com.LanmeRo.Best.extra.FROM_URI", fromURI,
            "com.LanmeRo.Best.extra.TO_PATH", toPath);
        }
      }
      if ("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromURI = intent.getStringExtra(
          "com.LanmeRo.Best.extra.FROM_URI");
        if ((fromURI == null) || (fromURI.length() == 0))
          ;
        else {
          if (saveIntoCurrent || cache.isAvailable(fromURI)) {
            String toPath = intent.getStringExtra(
              "com.LanmeRo.Best.extra.TO_PATH");
            // Both calls go through statusForwarder when the map reports them. That stamps
            // lastChangeTime, so the save made when the counter reaches zero includes this item.
            cache.setCached(fromURI, true);
            cache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);
            // Sends the PendingIntent that the requester attached to the download. A PendingIntent
            // that has already been cancelled is skipped silently.
            if (intent.getBooleanExtra(
              "com.LanmeRo.Best.extra.AUTOPLAY", false))
            {
              PendingIntent pendingIntent = intent.
                getParcelableExtra(
                  "com.LanmeRo.Best.extra.AUTOPLAY_INTENT");
              if (null != pendingIntent) {
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException ignored) {
                }
              }
            }
            // This is computed before the key is removed below, because isDownloading would return
            // false after the removal.
            boolean broadcast = saveIntoCurrent || isDownloading(fromURI);
            if (null != downloading) {
              downloading.remove(fromURI);
              // An empty set is dropped to null. isDownloading treats null as empty, and
              // markDownloading recreates the set.
              if (downloading.isEmpty())
                downloading = null;
            }
            sendLocalBroadcast(ACTION_DOWNLOADED,
              "com.LanmeRo.Best.extra.FROM_URI", fromURI,
              "com.LanmeRo.Best.extra.TO_PATH", toPath);
            // Only downloads tagged with the current file, or still tracked, lower the counter. At
            // zero, pending changes are saved before the notification is removed.
            if (broadcast) {
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true /* remove notification */);
              }
            }
          }
          // Downloaded for another cache file; let the updater
          // record it there.
          if ((!saveIntoCurrent) && ((fromURI != null)
              && (fromURI.length() > 0)))
          {
            final String filename = saveIntoFilename;
            final String toPath = intent.getStringExtra(
              "com.LanmeRo.Best.extra.TO_PATH");
            if ((filename != null) && (filename.length() > 0)
              && (fromURI != null) && (fromURI.length() > 0)
              && (toPath != null) && (toPath.length() > 0))
            {
              // The downloader's extras are copied first, including AUTOPLAY and AUTOPLAY_INTENT
              // when present. The target file, KEY and PATH are then set over them.
              Intent updaterIntent = new Intent(
                "com.LanmeRo.Best.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
              if (null != intent) {
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra(
                "com.LanmeRo.Best.extra.AUDIO_CACHE_FILENAME",
                filename);
              updaterIntent.putExtra("com.LanmeRo.Best.extra.KEY",
                fromURI);
              updaterIntent.putExtra("com.LanmeRo.Best.extra.PATH",
                toPath);
              ContextCompat.startForegroundService(AudioCacheService.this,
                updaterIntent);
            }
          }
        }
      } else if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String fromURI = intent.getStringExtra(
          "com.LanmeRo.Best.extra.FROM_URI");
        if ((fromURI != null) && (fromURI.length() > 0) && (saveIntoCurrent
          || cache.isAvailable(fromURI)))
        {
          long received = intent.getLongExtra(
            "com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra(
            "com.LanmeRo.Best.extra.TOTAL_BYTES", 0);
          String toPath = intent.getStringExtra(
            "com.LanmeRo.Best.extra.TO_PATH");
          // The title is the part of toPath after the last '/', or after the last '\\' when there
          // is no '/'. "/sdcard/a/b.mp3" gives "b.mp3", and a path with neither separator is used
          // whole.
          String title = "";
          if (null != toPath) {
            title = toPath;
            int pos = title.lastIndexOf('/');
            if (pos < 0)
              pos = title.lastIndexOf('\\');
            if (pos >= 0) {
              title = title.substring(pos + 1);
            }
          }
          // The shared builder is changed in place. enqueueDownload later resets only the content
          // text, so the last progress values stay on the next notification built from it.
          Notification notification = getNotificationBuilder()
            .setContentText(title)
            .setProgress((int)total, (int)received, false).build();
          // Using the foreground notification's id replaces that notification in place instead of
          // adding a new one.
          notificationManager.notify(R.id.audio_download_notification,
            notification);
        }
      } else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromURI = intent.getStringExtra(
          "com.LanmeRo.Best.extra.FROM_URI");
        // Also accepted when the key is only in downloading, so a download that no longer belongs
        // to the current map still lowers the counter. Its status is set only when it belongs.
        if ((fromURI != null) && (fromURI.length() > 0) && (saveIntoCurrent
          || cache.isAvailable(fromURI) || isDownloading(fromURI)))
        {
          if (saveIntoCurrent || cache.isAvailable(fromURI))
            cache.setStatus(fromURI, CacheItem.CacheState.CANCELLED);
          sendLocalBroadcast(ACTION_CANCELLED, "com.LanmeRo.Best.extra.FROM_URI", fromURI);
          boolean broadcast = saveIntoCurrent || isDownloading(fromURI);
          if (null != downloading) {
            downloading.remove(fromURI);
            if (downloading.isEmpty())
              downloading = null;
          }
          if (broadcast) {
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true /* remove notification */);
            }
          }
        }
      } else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromURI = intent.getStringExtra(
          "com.LanmeRo.Best.extra.FROM_URI");
        // Handled like CANCELLED, except that the downloader's message is forwarded with the key
        // in an ERROR broadcast.
        if ((fromURI != null) && (fromURI.length() > 0) && (saveIntoCurrent
          || cache.isAvailable(fromURI) || isDownloading(fromURI)))
        {
          if (saveIntoCurrent || cache.isAvailable(fromURI))
            cache.setStatus(fromURI, CacheItem.CacheState.ERROR);
          String errorMessage = intent.getStringExtra(
            "com.LanmeRo.Best.extra.ERROR_MESSAGE");
          broadcastErrorMessage(fromURI, errorMessage);
          boolean broadcast = saveIntoCurrent || isDownloading(fromURI);
          if (null != downloading) {
            downloading.remove(fromURI);
            if (downloading.isEmpty())
              downloading = null;
          }
          if (broadcast) {
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true /* remove notification */);
            }
          }
        }
      }
    }
  }

  void loadCache(final String filename) {
    // An empty name is ignored. A request for the file already loading is dropped while
    // loadingFile still holds that name.
    if ((filename == null) || (filename.length() == 0))
      return;
    if (filename.equals(loadingFile))
      return;
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.LanmeRo.Best.extra.FILENAME", filename);
    loadingFile = filename;
    // Started as an ordinary service, unlike the saver, which is started as a foreground service.
    startService(intent);
    // A direct load satisfies any queued request for the same file.
    if (filename.equals(pendingFile))
      pendingFile = "";
  }

  /**
   * Separates preload results, flagged MERGE_AND_DELETE by preload, from normal loads. Only normal
   * loads for currentFile or loadingFile change the current selection or clear loadingFile.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.LanmeRo.Best.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String filename = intent.getStringExtra(
          "com.LanmeRo.Best.extra.FILENAME");
        if ((filename != null) && (filename.length() > 0)) {
          boolean isPreloadingOnly = intent.
            getBooleanExtra(
            "com.LanmeRo.Best.extra.MERGE_AND_DELETE", false);
          // Preload path. Say currentFile is "B" and "A" is preloaded. The registered map for A
          // absorbs B's entries, becomes cache and is registered as "B". A's stored file is then
          // deleted, A is flagged not found and its registry entry is removed. Later preload("A")
          // calls return early because of the flag.
          if (isPreloadingOnly) {
            boolean preloaded = false;
            if ((filename != null) && (filename.length() > 0)
              && (!filename.equals(currentFile)))
            {
              AudioCacheMap newCache = findCacheMap(filename);
              if (null != newCache) {
                if (null != newCache) {
                  newCache.deleteResultListener = mapCallback;
                  newCache.statusListener = statusForwarder;
                  if ((newCache != cache) && (null != cache)) {
                    newCache.merge(cache);
                  }
                  cache = newCache;
                  registerCache(currentFile, cache);
                }
                // The preloaded cache has been merged into the
                // current one, so its stored file is removed.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                  // The delete runs asynchronously, and its result is not reported.
                  new DeleteFileTask(new DeleteFileTask.
                    FileDeleteCallback() {
                      @Override public void onComplete(
                        final boolean doneOK)
                      {
                      }
                    }).execute(path);
                }
                markNotFound(AudioCacheService.this, filename);
                registerCache(filename, null);
                preloaded = true;
              }
            }
            if (preloaded) {
              // The merged map counts as changed, so the next saveIfChanged writes it under
              // currentFile.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFile)) {
            // The in-memory entries collected while the load ran are merged into the loaded map.
            selectCache(filename, true);
            if (filename.equals(pendingFile))
              pendingFile = "";
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFile = "";
          }
        }
      } else if ("com.LanmeRo.Best.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra(
          "com.LanmeRo.Best.extra.FILENAME");
        // Only the cancellation of the load in progress is reported.
        if ((filename != null) && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      } else if ("com.LanmeRo.Best.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
        .equals(action))
      {
        final String filename = intent.getStringExtra(
          "com.LanmeRo.Best.extra.FILENAME");
        boolean isPreloadingOnly = intent.
          getBooleanExtra(
          "com.LanmeRo.Best.extra.MERGE_AND_DELETE", false);
        // In preload mode a missing file is flagged, so preload does not ask for it again. In
        // normal mode, only a result for the file being loaded produces an error broadcast.
        if (isPreloadingOnly) {
          markNotFound(AudioCacheService.this, filename);
        } else if ((filename != null) && filename.equals(loadingFile))
        {
          broadcastError();
          loadingFile = "";
        }
      } else if ("com.LanmeRo.Best.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra(
          "com.LanmeRo.Best.extra.FILENAME");
        boolean isPreloadingOnly = intent.
          getBooleanExtra(
          "com.LanmeRo.Best.extra.MERGE_AND_DELETE", false);
        // Preload errors are ignored, so a later preload tries again.
        if (!isPreloadingOnly) {
          if ((filename != null) && filename.equals(loadingFile))
          {
            broadcastError();
            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles results of the updater, which records downloads for a playlist file other than the
   * current one. On SAVED it runs autoplay and broadcasts DOWNLOADED. If the key is tracked, it
   * also drops the key and lowers the counter, saving at zero.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.LanmeRo.Best.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String fromURI = intent.getStringExtra(
          "com.LanmeRo.Best.extra.KEY");
        if ((fromURI != null) && (fromURI.length() > 0)) {
          final String toPath = intent.getStringExtra(
            "com.LanmeRo.Best.extra.PATH");
          if (intent.getBooleanExtra(
            "com.LanmeRo.Best.extra.AUTOPLAY", false))
          {
            PendingIntent pendingIntent = intent.
              getParcelableExtra(
                "com.LanmeRo.Best.extra.AUTOPLAY_INTENT");
            if (null != pendingIntent) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException ignored) {
              }
            }
          }
          if (isDownloading(fromURI)) {
            if (null != downloading) {
              downloading.remove(fromURI);
              if (downloading.isEmpty())
                downloading = null;
            }
            sendLocalBroadcast(ACTION_DOWNLOADED,
              "com.LanmeRo.Best.extra.FROM_URI", fromURI,
              "com.LanmeRo.Best.extra.TO_PATH", toPath);
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true /* remove notification */);
            }
          } else {
            // DOWNLOADED is broadcast even for keys this instance is not tracking.
            sendLocalBroadcast(ACTION_DOWNLOADED,
              "com.LanmeRo.Best.extra.FROM_URI", fromURI,
              "com.LanmeRo.Best.extra.TO_PATH", toPath);
          }
        }
      } else if ("com.LanmeRo.Best.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        final String fromURI = intent.getStringExtra(
          "com.LanmeRo.Best.extra.KEY");
        if ((fromURI != null) && (fromURI.length() > 0)) {
          if (isDownloading(fromURI)) {
            if (null != downloading) {
              downloading.remove(fromURI);
              if (downloading.isEmpty())
                downloading = null;
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true /* remove notification */);
            }
          }
        }
      } else if ("com.LanmeRo.Best.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String fromURI = intent.getStringExtra(
          "com.LanmeRo.Best.extra.KEY");
          if ((fromURI != null) && (fromURI.length() > 0)) {
            if (isDownloading(fromURI)) {
              if (null != downloading) {
                downloading.remove(fromURI);
                if (downloading.isEmpty())
                  downloading = null;
              }
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true /* remove notification */);
              }
            }
          }
      }
    }
  }

  // Sends this service's local broadcasts.
  android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  /**
   * Built once by getNotificationBuilder and reused for every download notification.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * Number of outstanding foreground requests. It is raised in showForegroundNotification and
   * lowered by the terminal handlers and releaseForegroundNotification, and it is clamped at zero.
   */
  private int activeDownloads;

  /**
   * Used for both load and save cancellations, with the affected playlist filename.
   */
  void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.LanmeRo.Best.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends ERROR with FILE set to an empty string. Unlike broadcastErrorMessage, it carries no key
   * or message.
   */
  void broadcastError() {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.LanmeRo.Best.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(String file,
    String message)
  {
    // Same action as broadcastError. Receivers tell the two apart by the FROM_URI and
    // ERROR_MESSAGE extras.
    sendLocalBroadcast(
      ACTION_ERROR,
      "com.LanmeRo.Best.extra.ERROR_MESSAGE",
      message,
      "com.LanmeRo.Best.extra.FROM_URI",
        file
    );
  }

  void broadcastDeleted(String fromURI, final String toPath) {
    sendLocalBroadcast(ACTION_DELETED,
      "com.LanmeRo.Best.extra.FROM_URI", fromURI,
      "com.LanmeRo.Best.extra.TO_PATH", toPath);
  }

  void broadcastLoaded(String filename)
  {
    sendLocalBroadcast(ACTION_LOADED, "com.LanmeRo.Best.extra.FILENAME",
      filename);
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    // Created once on NOTIFICATION_CHANNEL_ID, as an ongoing notification that alerts only once
    // and shows no timestamp.
    if (null == notificationBuilder) {
      notificationBuilder = new NotificationCompat.Builder(
        getApplicationContext(), NOTIFICATION_CHANNEL_ID)
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Writes the current map under the given name, which need not be currentFile.
   */
  private void saveFile(String filename) {
    startSaver(filename, cache);
  }

  /**
   * The set is created lazily, and adding a key that is already there has no effect.
   */
  private void markDownloading(String key) {
    if (null == downloading)
      downloading = new android.support.v4.util.ArraySet<String>();
    downloading.add(key);
  }

  /**
   * Safe with a null set or key: both return false.
   */
  boolean isDownloading(String key) {
    return ((null != downloading) && (key != null)
      && downloading.contains(key));
  }

  /**
   * Delivered through LocalBroadcastManager, so only receivers in this process get it.
   * CATEGORY_DEFAULT is added, so only filters listing that category match, as the ones in
   * onCreate do.
   */
  private void sendLocalBroadcast(String action, String key,
    final String message)
  {
    Intent intent = new Intent();
    intent.setAction(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(key, message);
    localBroadcastManager.sendBroadcast(intent);
  }
  void sendLocalBroadcast(String action, String key1, String data1,
    final String key2, final String data2)
  {
    Intent intent = new Intent();
    intent.setAction(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(key1, data1);
    intent.putExtra(key2, data2);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * TAG also names the SharedPreferences file used for the not-found flags. The channel id is used
   * both when creating the channel and when building notifications.
   */
  public final static String
    TAG = "AudioCacheService",
    NOTIFICATION_CHANNEL_ID = "audio_cache";
  /**
   * onStartCommand accepts this action and does nothing else with it.
   */
  static private final String ACTION_START_FOREGROUND = "com.LanmeRo.Best.AudioCache.action.START";

  /**
   * Stays empty until setCurrentFile selects a file. It tags each download request and is compared
   * with the AUDIO_CACHE_FILENAME of every downloader event.
   */
  private String currentFile = "";
  /**
   * loadingFile and savingFile start as null and are set to "" in onCreate. Each holds the name
   * whose load or save is running, and equals against null or "" matches no filename. pendingFile
   * holds a name waiting to load after the current save.
   */
  private String
    loadingFile,
    savingFile,
    pendingFile = "";
  // Keys of the downloads started by this service that are still running.
  private Set<String> downloading;

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any receiver is registered or broadcast sent, since all of them go
    // through this instance.
    localBroadcastManager = android.support.v4.
      content.LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(
      Context.NOTIFICATION_SERVICE);
    // The channel has low importance, is hidden on the lock screen and shows no badge, lights or
    // vibration. Channels exist only from API 26, so older versions skip this.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Android version is Oreo (26) or later
      NotificationChannel channel = new NotificationChannel(
        NOTIFICATION_CHANNEL_ID,
        getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.
        VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Replaces the shared AudioCacheMap.DEFAULT with a private map, so this service's status
    // listener is not attached to the shared default.
    if ((null == cache)
      || (cache == AudioCacheMap.DEFAULT))
    {
      cache = new AudioCacheMap(1024, mapCallback);
    }
    cache.statusListener = statusForwarder;
    // Each receiver is registered at most once per instance. The in-progress name it tracks is
    // reset alongside it.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver,
          filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.LanmeRo.Best.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.LanmeRo.Best.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.LanmeRo.Best.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver,
          filter);
        savingFile = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.LanmeRo.Best.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.LanmeRo.Best.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.LanmeRo.Best.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.LanmeRo.Best.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver,
          filter);
        loadingFile = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.LanmeRo.Best.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.LanmeRo.Best.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.LanmeRo.Best.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver,
          filter);
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Bound clients get this instance wrapped in ServiceBinder and can call its public methods
    // directly.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the intent action. START_NOT_STICKY means the system does not recreate the
    // service after killing it.
    String action = intent.getAction();
    if (action.equals(ACTION_START_FOREGROUND)) {
      // Nothing to do.
    } else if (action.equals("com.LanmeRo.Best.AudioCache.action.SAVE_CACHE")) {

      String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
      // Without a FILENAME extra, the save or load falls back to currentFile when one is set.
      if (((filename == null) || (filename.length() == 0))
        && (currentFile != null) && (currentFile.length() > 0))
        filename = currentFile;
      boolean onlyIfChanged = intent.getBooleanExtra(
        "com.LanmeRo.Best.extra.ONLY_IF_CHANGED", false);
      // ONLY_IF_CHANGED, sent by requestSave, skips the save when nothing changed since the last
      // confirmed save.
      if ((!onlyIfChanged) || hasPendingChanges())
        saveFile(filename);
    } else if (action.equals("com.LanmeRo.Best.AudioCache.action.LOAD_CACHE")) {

      String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
      if (((filename == null) || (filename.length() == 0))
        && (currentFile != null) && (currentFile.length() > 0))
        filename = currentFile;
      loadCache(filename);
    } else if (action.equals("com.LanmeRo.Best.AudioCache.action.SET_ITEM")) {
      // Nothing to do.
    } else if (action.equals("com.LanmeRo.Best.AudioCache.action.DOWNLOAD")) {
      String fromURI = intent.getStringExtra(
        "com.LanmeRo.Best.extra.FROM_URI");
      // The AUTOPLAY extra is passed as enqueueDownload's forceRestart, which sends it to the
      // downloader as AUTOPLAY.
      boolean overwrite = intent.getBooleanExtra(
        "com.LanmeRo.Best.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra(
        "com.LanmeRo.Best.extra.AUTOPLAY", false);
      PendingIntent autoplayBroadcast = intent.getParcelableExtra(
        "com.LanmeRo.Best.extra.AUTOPLAY_INTENT");
      enqueueDownload(fromURI, overwrite, autoplay, autoplayBroadcast);
    } else if (action.equals("com.LanmeRo.Best.AudioCache.action.DELETE")) {
      String fromURI = intent.getStringExtra(
        "com.LanmeRo.Best.extra.FROM_URI");
      deleteCache(fromURI);
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind when a client binds again.
    return true;
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first, so late broadcasts cannot touch state while the service is
    // torn down. The SAVED result of the save started below is not received here.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Runs while cache is still set, so the pending changes of the current map are saved.
    saveIfChanged();
    if (null != cache) {
      // The map can stay in the static registry after this instance is gone, so its listeners are
      // detached from this service.
      cache.statusListener = null;
      cache.deleteResultListener = null;
    }
    // With cache null, the public accessors return their fixed defaults.
    cache = null;
    super.onDestroy();
  }

  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Reports deletions done inside AudioCacheMap as DELETED on success, or as ERROR with a message
   * naming the path on failure.
   */
  private AudioCacheMap.DeleteResultListener mapCallback =
    new AudioCacheMap.DeleteResultListener() {
      @Override
      public void onDeleteResult(String fromURI, String toPath,
        boolean success)
      {
        if (success) {
          broadcastDeleted(fromURI, toPath);
        } else {
          broadcastErrorMessage(fromURI,
            getString(R.string.unable_to_delete_file, toPath));
        }
      }
    };

  /**
   * Initial in-memory map. onCreate reuses it and attaches the status listener.
   */
  private AudioCacheMap cache = new AudioCacheMap(1024, mapCallback);

  private CacheSnapshot.StatusListener statusForwarder =
    new CacheSnapshot.StatusListener()
  {
    @Override public void onStatusChanged(final String key,
      final CacheItem.CacheState newState)
    {
      // Every status change counts as a change that needs saving, and it is broadcast before the
      // external listener is called.
      lastChangeTime = System.currentTimeMillis();
      sendLocalBroadcast(ACTION_STATUS_CHANGE,
        "com.LanmeRo.Best.extra.STATUS", newState.name(),
        "com.LanmeRo.Best.extra.FILE", key);
      if (null != externalListener)
        externalListener.onStatusChanged(key, newState);
    }
  };

  void broadcastDownloaded(final String fromURI,
    final String toPath)
  {
    sendLocalBroadcast(ACTION_DOWNLOADED,
      "com.LanmeRo.Best.extra.FROM_URI", fromURI,
      "com.LanmeRo.Best.extra.TO_PATH", toPath);
  }

  public void setRetained(String fromURI, boolean retained) {
    // Retaining an item is the map's cached flag.
    if (null != cache)
      cache.setCached(fromURI, retained);
  }

  public boolean startDownload(final String fromURI,
    boolean forceRestart)
  {
    // forceRestart is passed through as enqueueDownload's third argument and reaches the
    // downloader as AUTOPLAY. overwrite is false and no PendingIntent is attached.
    return enqueueDownload(fromURI, false, forceRestart, null);
  }

  public boolean enqueueDownload(final String fromURI,
    boolean overwrite, boolean forceRestart,
    PendingIntent pendingIntent)
  {
    // A key that is already downloading returns true without raising the counter.
    if (isDownloading(fromURI))
      return true;
    Notification notification = getNotificationBuilder()
      .setContentText("")
      .build();
    // The counter is raised up front, and every path that starts no download releases it before
    // returning.
    showForegroundNotification(notification);
    if ((null == cache) || (fromURI == null)
      || (fromURI.length() == 0))
    {
      releaseForegroundNotification();
      return false;
    }
    // Unless overwrite is set, a cached key whose file still exists is marked READY and reported
    // as already in the cache. If the map says cached but the file is gone, the key is downloaded
    // again.
    if (!overwrite) {
      if (cache.isCached(fromURI)) {
          String toPath = cache.getPath(fromURI);
          if ((new File(toPath)).exists()) {
            cache.setStatus(fromURI, CacheItem.CacheState.READY);
            broadcastAlreadyInCache(fromURI, toPath);
            releaseForegroundNotification();
            return true;
          }
      }
    }
    // Downloads need writable external storage; otherwise the request fails with false.
    if (StorageUtils.isExternalStorageWritable()) {
      cache.setStatus(fromURI, CacheItem.CacheState.QUEUED);
      (new File (cache.getRootDir())).mkdirs();
      String toPath = cache.getNew(fromURI);
      cache.setPath(fromURI, toPath);
      Intent downloadIntent = new Intent(this, FileDownloader.class);
      downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI",
        fromURI);
      downloadIntent.putExtra("com.LanmeRo.Best.extra.TO_PATH",
        cache.getPath(fromURI));
      downloadIntent.putExtra("com.LanmeRo.Best.extra.ACCEPT_HEADER",
        "audio/*");
      downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", forceRestart);
      // Tagging the request with currentFile lets the downloader receiver tell whether the result
      // belongs to the current map.
      downloadIntent.putExtra(
        "com.LanmeRo.Best.extra.AUDIO_CACHE_FILENAME", currentFile);
      downloadIntent.putExtra("com.LanmeRo.Best.extra.TIMESTAMP",
        System.currentTimeMillis());
      if (null != pendingIntent)
        downloadIntent.putExtra(
          "com.LanmeRo.Best.extra.AUTOPLAY_INTENT", pendingIntent);
      // The downloader always receives OVERWRITE false. This method's overwrite argument only
      // controls the already-cached shortcut above.
      downloadIntent.putExtra("com.LanmeRo.Best.extra.OVERWRITE", false);
      ArrayList<String> mimeTypes = new ArrayList<String>();
      mimeTypes.add("text/html");
      downloadIntent.putStringArrayListExtra(
        "com.LanmeRo.Best.extra.UNACCEPTABLE_MIME_TYPES",
        mimeTypes);
      startService(downloadIntent);
      // Tracking the key makes the terminal handlers lower activeDownloads for it, even after the
      // current file changes.
      markDownloading(fromURI);
      return true;
    }
    releaseForegroundNotification();
    return false;
  }

  public void preload(final String filename) {
    // filename must not be null. An empty name returns at once.
    if (filename.length() == 0)
      return;
    boolean notFound = false;
    final String key;
    if (filename.length() > 0) {
      key = notFoundPrefPrefix + filename;
      SharedPreferences prefs = getSharedPreferences(TAG, 0);
      if (null != prefs) {
        notFound = prefs.getBoolean(key, false);
      }
    }
    // Files flagged not found, and the current file, are never preloaded.
    if (notFound)
      return;
    else if (filename.equals(currentFile))
      return;
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.LanmeRo.Best.extra.FILENAME", filename);
    // MERGE_AND_DELETE routes the result to the preload path of the loader receiver.
    intent.putExtra("com.LanmeRo.Best.extra.MERGE_AND_DELETE", true);
    startService(intent);
  }

  public void setCurrentFile(final String filename) {
    // filename must not be null. Say currentFile is "A" and setCurrentFile("B") is called. The map
    // is registered as "A" and saved. selectCache("B", false) then reuses a registered map for B,
    // or creates one and loads it.
    if (filename.length() == 0)
      return;
    if (null != cache) {
      if (filename.equals(currentFile))
        return;
      // The first selection merges the in-memory map into the chosen one, so entries added before
      // any file was chosen carry over.
      if ((currentFile == null) || (currentFile.length() <= 0)) {
        selectCache(filename, true);
        return;
      }
      // Save the current cache before switching to the new one.
      registerCache(currentFile, cache);
      saveFile(currentFile);
    }
    selectCache(filename, false);
  }

  public void setStatus(String key, CacheItem.CacheState newState) {
    if (null != cache)
      cache.setStatus(key, newState);
  }

  public void setProgressAndStatus(String key, int newValue,
    CacheItem.CacheState newState)
  {
    if (null != cache)
      cache.setProgressAndStatus(key, newValue, newState);
  }

  public void cancelDownload(final String fromURI) {
    if (null == cache)
      return;
    if ((fromURI == null) || (fromURI.length() == 0))
      return;
    CacheItem.CacheState status = cache.getStatus(fromURI);
    // Only queued or running downloads are cancelled. Status and counter change when the
    // downloader reports CANCELLED.
    if ((status == CacheItem.CacheState.QUEUED)
      || (status == CacheItem.CacheState.DOWNLOADING))
    {
      Intent intent = new Intent("com.LanmeRo.Best.FileDownloader.action.CANCEL",
        null, getApplicationContext(), FileDownloader.class);
      intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", fromURI);
      final long timestamp = System.currentTimeMillis();
      intent.putExtra("com.LanmeRo.Best.extra.TIMESTAMP", timestamp);
      intent.putExtra(
        "com.LanmeRo.Best.extra.AUDIO_CACHE_FILENAME", currentFile);
      startService(intent);
    }
  }

  public boolean deleteCache(final String key) {
    // Returns false without acting when there is no map, no key, no writable storage or no cached
    // entry. Otherwise it returns true before any asynchronous delete has finished.
    if ((null == cache) || (key == null) || (key.length() == 0)
      || !StorageUtils.isExternalStorageWritable()
      || !cache.isCached(key))
      return false;
    final String path = cache.getPath(key);
    if (null != path && (path.length() > 0)) {
      if ((new File(path)).exists()) {

        // Notify only after the deletion has been confirmed.
        new DeleteFileTask(new DeleteFileTask.FileDeleteCallback() {
          @Override public void onComplete(final boolean doneOK) {
            if (doneOK) {
              cache.setCached(key, false);
              cache.setStatus(key, CacheItem.CacheState.READY);
              broadcastDeleted(key, path);
            } else
              broadcastErrorMessage(key, getString(
                R.string.unable_to_delete_file, path));
          }
        }).execute(path);
      } else {
        // The file is already gone, so the entry is reset without a DELETED broadcast.
        cache.setCached(key, false);
        cache.setStatus(key, CacheItem.CacheState.READY);
      }
    }
    return true;
  }

  public boolean isAvailable(String key) {
    return (null != cache) && cache.isAvailable(key);
  }

  /**
   * The path accessors return an empty string when no map is set.
   */
  public String getRootDir() {
    if (null != cache)
      return cache.getRootDir();
    return "";
  }

  public String getFilePath(String key) {
    if (null != cache)
      return cache.getPath(key);
    return "";
  }
  public boolean isCached(String key) {
    return (null != cache) && cache.isCached(key);
  }

  public String getFileKey(String key) {
    if (null != cache)
      return cache.getFileKey(key);
    return "";
  }

  public CacheItem getCacheItem(String key) {
    if (null != cache)
      return cache.getCacheItem(key);
    // Without a map, an empty item is returned instead of null.
    return CacheItem.empty();
  }

  @Override public CacheItem.CacheState getStatus(String key) {
    if (null != cache)
      return cache.getStatus(key);
    // NONE is the status reported when no map is set.
    return CacheItem.CacheState.NONE;
  }

  @Override public int getProgress(String key) {
    if (null != cache)
      return cache.getProgress(key);
    // -1 is returned when no map is set.
    return -1;
  }

  public void setProgress(String key, int newProgress) {
    if (null != cache)
      cache.setProgress(key, newProgress);
  }

}
