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

/**
 * An {@link IntentService} that loads, expands and saves playlists in the
 * background.
 */
public class Podcast_1620301746_6dc4475f6c_PlaylistManager extends IntentService
{
  /**
   * Every action and broadcast name starts with this prefix. getActionPrefix exposes it so
   * receivers can build matching filters.
   */
  private static final String ACTION_PREFIX = "com.LanmeRo.Best.Podcast_1620301746_6dc4475f6c.PlaylistManager.";

  // Load a playlist from file in storage.
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String EXTRA_FILENAME = "com.LanmeRo.Best.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS";

  // Broadcasts sent after a load attempt.
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String EXTRA_STATUS = "com.LanmeRo.Best.PlaylistManager.extra.STATUS";

  // Fill the track metadata arrays in the last loaded playlist with data.
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String EXTRA_FILES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Broadcast the fully expanded playlist.
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  // Save the last expanded playlist.
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  // Cancel whatever load or expansion is in progress.
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // Broadcast an error message.
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String EXTRA_PLAYLIST_ID = "com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID";

  // The most recently loaded or expanded playlist. Could be null.
  private static Playlist lastPlaylist;

  /**
   * These fields are volatile because onHandleIntent writes them on the worker thread, while
   * onStartCommand and onDestroy read or cancel them on the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcaster;

  public Podcast_1620301746_6dc4475f6c_PlaylistManager()
  {
    super("Podcast_1620301746_6dc4475f6c_PlaylistManager");
  }

  /**
   * Creates an {@link Intent} which will ask this {@link IntentService}
   * to load the specified playlist.
   */
  static Intent newLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1620301746_6dc4475f6c_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means the saved playlist never counts as stale.
    
    return intent;
  }

  /**
   * Load the specified playlist. If it exists and isn't stale then return it.
   *
   * @param  filename  Name of the playlist file to load.
   * @return  The playlist from storage or null if not available, not fresh or an error of some sort occurred.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
  {
    // Stays null when the loader was cancelled or aborted, when the file is stale, or when reading
    // threw.
    Playlist result = null;

    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
    {
      try
      {
        // The clock is read before the file is read, so time spent reading does not add to the
        // playlist's age.
        final long millisecs = System.currentTimeMillis();

        playlistLoader.load(this, filename);

        // On cancel, no status is set here, so the status the caller set (LOADING) stays in
        // place. A failed read records ERROR_LOADING.
        if (playlistLoader.isCancelled())
        {
          // The thread was cancelled so do nothing.
        }
        else if (playlistLoader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else
        {
          final long diff = millisecs - playlistLoader.timestamp;

          // A max age of 0 or less turns the check off. A timestamp in the future (diff < 0) also
          // counts as stale. Example: with maxAge 86400000 and a file saved 25 h ago, diff is
          // 90000000, so the result is STALE and null.
          if ((maxAgeMillis > 0) && ((diff < 0) || (diff > maxAgeMillis)))
          {
            // The playlist is stale.
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            result = playlistLoader.getPlaylist(this);
            if (result != null)
            {
              setStatus(PlaylistStatus.FRESH);

              AudioService.onPlaylistLoaded(result);
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_LOADING);
            }
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  /**
   * The last internal status flag we set.
   *
   * @param  wrapper  Used to access the SharedPreferences file we store the status flag in.
   * @return  The status flag.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // Must name the same preferences file as writeStatus. The stored string must be a
    // PlaylistStatus constant name, otherwise valueOf throws IllegalArgumentException.
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.LanmeRo.Best.Podcast_1620301746_6dc4475f6c.PlaylistManager", MODE_PRIVATE);
    if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
    {
      result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return result;
  }

  /**
   * Return the prefix we use for all of our actions and broadcasts.
   *
   * @return  See method description.
   */
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  /**
   * The passed {@link Playlist} is the playlist last loaded or expanded using the {@link Playlist}
   * methods directly.
   *
   * @param  playlist  The most recently loaded or expanded {@link Playlist}.
   */
  static void setLastPlaylist(Playlist playlist)
  {
    lastPlaylist = playlist;
  }

  /**
   * Save the specified playlist to storage.
   *
   * @param  playlist  The playlist to write.
   * @param  filename  Name of the file to write to.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && !"".equals(filename))
    {
      // SAVING tells onDestroy to leave this loader running.
      setStatus(PlaylistStatus.SAVING);

      // Replaces the loader field, so a later cancel or onDestroy acts on this writer rather than
      // the last reader.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null)
      {
        return;
      }

      try
      {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        broadcastPlaylistSaved(filename);

        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    // Reached when the playlist is null, the filename is null or empty, or the write threw.
    setStatus(PlaylistStatus.ERROR_SAVING);

    // Send back the default category intent so that any of its broadcast receivers receive the error.
    broadcastError(filename, null);
  }

  /**
   * Store an internal status flag indicating what we're doing right now.
   *
   * @param  newStatus  The status flag.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    // The in-memory copy feeds EXTRA_STATUS in broadcasts and the SAVING check in onDestroy. The
    // preferences copy is read by other components.
    this.status = newStatus;

    writeStatus("STATUS", newStatus);
  }

  /**
   * Let any components of this app know that the playlist was saved.
   *
   * @param  filename  The name of the file the playlist was saved to.
   */
  private void broadcastPlaylistSaved(String filename)
  {
    // Send a local broadcast so that any registered receivers with a matching intent filter
    // receive the message.
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_FILENAME, filename);

    broadcaster.sendBroadcast(intent);
  }

  /**
   * Write the specified status to the SharedPreferences file so other components can
   * find out the current state so far as this class knows.
   *
   * @param  key  The key to look up.
   * @param  status  The new value to use.
   */
  private void writeStatus(String key, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences("com.LanmeRo.Best.Podcast_1620301746_6dc4475f6c.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit() writes synchronously, so readStatus sees the new value as soon as setStatus
        // returns. This blocks only the worker thread.
        editor.commit();
      }
    }
  }

  /**
   * Let any components of this app know that an error occurred.
   *
   * @param  filename  The name of the file we were trying to access.
   * @param  playlistId  The id of the playlist involved, if any.
   */
  private void broadcastError(final String filename, String playlistId)
  {
    // Send a local broadcast so that any registered receivers with a matching intent filter
    // receive the message.
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // This is the status set just before the call, so receivers learn which operation failed.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    broadcaster.sendBroadcast(intent);
  }

  static Playlist getLastPlaylist()
  {
    return lastPlaylist;
  }

  /**
   * Tell the caller as to whether or not we're in the middle of expanding a playlist.
   *
   * @return  True if we are.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Tell the caller as to whether or not we're in the middle of loading or expanding a playlist.
   *
   * @return  True if we are.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = readStatus(wrapper);

    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Tell the caller as to whether or not we're in the middle of saving or expanding a playlist.
   *
   * @return  True if we are.
   */
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = readStatus(wrapper);

    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Must run before any intent is handled; every broadcast goes through this manager.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    if (status != PlaylistStatus.SAVING)
    {
      // A save in progress is not interrupted.
      if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
      {
        // The loader is cancelled by setting its state directly; the expander is cancelled through
        // cancel().
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    // Cancel any expansion in progress.
    if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 86400000 ms is 24 hours. It applies only when the extra is absent; newLoadIntent always
        // sends 0.
        final long maxSinceMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename != null) && !"".equals(filename))
        {
          final Playlist playlist = loadPlaylist(filename, maxSinceMillis);

          // Tell our listeners that the load operation is complete.
          if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);

            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              // New playlist has been loaded. Send a local broadcast so that any registered
              // receivers with a matching intent filter receive the message.
              final Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Static, so the EXPAND and SAVE actions of later intents can reach it.
              lastPlaylist = playlist;

              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              broadcaster.sendBroadcast(loadedIntent);
            }
          }
          else
          {
            // The playlist is either stale or invalid or doesn't exist.
            // Send a local broadcast so that any registered receivers with a matching intent filter
            // receive the message.
            final Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, so receivers can
            // tell why.
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast(notLoadedIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);

          // Send back the default category intent so that any of its broadcast receivers receive the error.
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Copied once so the whole expansion works on one playlist even if setLastPlaylist
        // replaces the field meanwhile.
        final Playlist _playlist = lastPlaylist;
        if(_playlist != null)
        {
          // Kept for the error broadcasts below, which can run without a built playlist.
          String playlistID = _playlist.id;

          // All four array ids must be sent. An id of 0 is no resource, so getStringArray throws
          // Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test. savePlaylist then rejects it and reports
          // ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          Playlist playlist = null;

          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, _playlist.id);
            return;
          }
          else if (_playlist != null)
          {
            final Resources resources = getResources();
            if (resources != null)
            {
              playlistExpander = new Playlist.PlaylistBuilder(_playlist.id, _playlist.title);
              if (playlistExpander != null)
              {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                playlistExpander.title = _playlist.title;
                playlistExpander.author = _playlist.author;
                playlistExpander.description = _playlist.description;
                playlistExpander.category = _playlist.category;

                // addTracks receives the four arrays as read from resources.
                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Tell our listeners that the expand operation is complete.
          if ((playlistExpander != null) && playlistExpander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlistID);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null)
            {
              // Broadcast the newly expanded playlist. Send a local broadcast so that any
              // registered receivers with a matching intent filter receive the message.
              final Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // The expanded playlist replaces the loaded one, so a later SAVE writes the expanded
              // form.
              lastPlaylist = playlist;

              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              broadcaster.sendBroadcast(expandedIntent);
            }

            if (saveAfterExpanding)
            {
              // Runs after the EXPANDED broadcast, so the status then moves on to SAVED or
              // ERROR_SAVING.
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);

            // Send back the default category intent so that any of its broadcast receivers receive the error.
            broadcastError(null, playlistID);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          // Send back the default category intent so that any of its broadcast receivers receive the error.
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // Set before the null checks in savePlaylist, so a missing playlist or filename ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        final Playlist _playlist = lastPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(_playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Handled by onStartCommand().
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();

      // onStartCommand runs on the main thread before the intent is queued. That lets a cancel
      // reach work already running on the worker thread.
      if ((action != null) && ACTION_CANCEL.equals(action))
      {
        cancelled = true;

        // Cancel whatever is in progress, except a save.
        if ((playlistLoader != null) && (status != PlaylistStatus.SAVING))
        {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null) playlistExpander.cancel();

        // We might already be idle so don't count on us executing onHandleIntent().
        stopSelf();
      }
    }

    // The cancel intent is still queued, and onHandleIntent treats it as a no-op.
    return super.onStartCommand(intent, flags, startId);
  }
}
