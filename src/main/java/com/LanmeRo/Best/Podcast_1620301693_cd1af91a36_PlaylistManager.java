/*
 * A background IntentService works one queued intent at a time to load a playlist file, expand the
 * current playlist from string-array resources, or save it to a file. It reports each outcome
 * through a local broadcast. The last loaded or expanded playlist lives in a static field that
 * expand and save read as their input, so an expand or save only works after a successful load or
 * another expand. Each status change goes both to a field and to SharedPreferences, so the static
 * isX helpers can query it from other components. A cancel intent is acted on in onStartCommand,
 * before it is queued. It sets a flag and cancels the live loader or builder, and the worker
 * checks for this once the load or expand returns.
 */
package com.LanmeRo.Best;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1620301693_cd1af91a36_PlaylistManager extends IntentService {
  /**
   * Static, so it is shared by every instance and by callers of getCurrentPlaylist; it is replaced
   * only after a successful load or expand.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
   * cancel them.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Once set by a cancel intent it is never cleared in this instance, so every later expand
   * handled by the same instance ends as CANCELLED_EXPANDING at once.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * sendErrorBroadcast reads this field for EXTRA_STATUS, so the status must be set before that
   * call.
   */
  private volatile PlaylistStatus status;

  public Podcast_1620301693_cd1af91a36_PlaylistManager() {
    super("Podcast_1620301693_cd1af91a36_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While a save is running, its loader is left alone so the file write can finish; only load
    // work is cut short.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Resources resources;
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent the limit is 24 hours; a value of 0 or below turns the
        // staleness check in loadPlaylist off.
        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
        } else {
          final Playlist loadedPlaylist =  loadPlaylist(filename, maxAgeMilliseconds);
          
          // A cancel takes precedence over the result, so even a playlist that loaded is thrown
          // away and not made current.
          if (cancelled ||
                (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
          } else if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The playlist is made current before the broadcast goes out, so receivers that call
              // getCurrentPlaylist see the new one.
              setCurrentPlaylist(loadedPlaylist);
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Takes a snapshot of the static field so a concurrent setCurrentPlaylist cannot swap the
        // base in the middle of an expand.
        final Playlist basePlaylist = currentPlaylist;
        if (basePlaylist != null) {
          final String baseId = basePlaylist.id;
          // All four resource ids are required: a missing extra defaults to 0, and getStringArray
          // rejects that with Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off. A null filename with the flag set still reaches
          // savePlaylist, which then reports ERROR_SAVING.
          final boolean saveFile = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;
          
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, basePlaylist.id);
            return;
          } else {
            if (basePlaylist != null && ((resources = getResources()) != null)) {
              expander =
                  new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                  
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] types = resources.getStringArray(typesResId);
                // The expanded playlist keeps the base's id, title and metadata, and its tracks
                // come from the four resource arrays.
                expander.description = basePlaylist.description;
                expander.imageUrl = basePlaylist.imageUrl;
                expander.author = basePlaylist.author;
                expander.copyright = basePlaylist.copyright;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
              }
            }
          }
          
          // The check comes after build because onStartCommand may cancel the builder on the main
          // thread while addTracks is running.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, baseId);
          } else if (expandedPlaylist != null) { 
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(expandedPlaylist);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs on the same worker thread after the expanded broadcast, so the status
            // moves on to SAVING and then SAVED or ERROR_SAVING.
            if (saveFile) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, baseId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever is current; with no current playlist, savePlaylist records ERROR_SAVING.
        final Playlist playlist = currentPlaylist; 
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null && status != PlaylistStatus.SAVING) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }

    // The cancel intent is still handed to super, which queues it, and it reaches onHandleIntent
    // as a no-op.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The new loader replaces the field, and it is exempt from cancellation in onStartCommand and
   * onDestroy because the status is SAVING by then.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
      }
    }
  }

  /**
   * Returns a playlist only when it loaded fresh; every other outcome returns null and leaves its
   * reason in the status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      try {
        // Age is now minus the file's timestamp. Example: with maxAge 86,400,000 ms and a file
        // written 25 hours ago, the age is 90,000,000, which is over the limit, so the file is
        // STALE. A timestamp in the future gives a negative age, which also counts as stale.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          final long fileReadAge = now - loader.timestamp;
          if (maxAgeMilliseconds > 0 && (fileReadAge < 0 || fileReadAge > maxAgeMilliseconds)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            if (playlist != null) {
              setStatus(PlaylistStatus.FRESH);
              AudioService.onPlaylistLoaded(playlist);
            } else {
              setStatus(PlaylistStatus.ERROR_LOADING);
            }
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void sendSavedBroadcast(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  /**
   * The status name is always sent; the filename and id are added only when they are non-null, and
   * an empty filename is still added.
   */
  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Actions and broadcasts share this prefix, while extras use their own EXTRA_PREFIX, so senders
   * and receivers must use these constants as they are.
   */
  private static String PACKAGE_PREFIX =     "com.LanmeRo.Best.Podcast_1620301693_cd1af91a36.PlaylistManager.";
  public static String getPackagePrefix() { return PACKAGE_PREFIX; }
  private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
  private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  private static final String EXTRA_PREFIX = "com.LanmeRo.Best.PlaylistManager.extra.";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  /**
   * 1000 × 60 × 60 × 24 = 86,400,000 ms, which is 24 hours.
   */
  static final long DEFAULT_MAX_AGE_MILLISECONDS = 1000L * 60L * 60L * 24L;
  private static final String PREFS_PLAYLIST_MANAGER = "com.LanmeRo.Best.Podcast_1620301693_cd1af91a36.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  
  /**
   * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
   * stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains(PREF_STATUS)) {
        status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  private static void writeStatus(ContextWrapper contextWrapper, String prefKey, PlaylistStatus value) {
    final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor preferencesEditor = preferences.edit();
      if (preferencesEditor != null) {
        preferencesEditor.putString(prefKey, value.name());
        // commit writes synchronously, so a readStatus from another component right afterwards
        // sees the new value.
        preferencesEditor.commit();
      }
    }
  }

  /**
   * Keeps the in-memory field and the persisted copy in step; every status change in the service
   * goes through here.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    writeStatus(this, PREF_STATUS, newStatus);
  }

  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1620301693_cd1af91a36_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check, so a load from this intent accepts a file of
    // any age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * These helpers read the persisted value, not a live service, so a status left behind by a
   * stopped service still counts until the next setStatus.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
}
