/*
 * Shows a podcast's episodes from a Playlist in a RecyclerView and drives playback and downloads
 * through two bound services: AudioService plays tracks and AudioCacheService tracks downloaded
 * files and per-track progress. The playlist is either built straight from resource arrays or
 * loaded and expanded by the playlist manager service, whose local broadcasts replace the playlist
 * and push it to the audio service. onStart binds both services and registers four local
 * receivers, and onStop saves state, unbinds and unregisters them, so the two calls must stay
 * paired. A background CacheSyncTask reconciles cache records with files on disk and playback
 * state. Per-episode context menus, track-info dialogs and ringtone permission flows hang off the
 * list rows.
 */
package com.LanmeRo.Best;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the click, track-click and context-menu listener that EpisodeListAdapter calls back
 * into; refreshList passes this activity three times to the adapter's constructor.
 */
public class Podcast_1620301669_43dded26cb extends AndromoActivity
    implements View.OnClickListener, EpisodeListAdapter.TrackClickListener, EpisodeListAdapter.ContextMenuListener {
  /**
   * Set to true when a configuration-change instance is retained and cleared again in each
   * onPause.
   */
  private boolean configChangeRetained;

  /**
   * Static, so one helper is shared by every instance; isParentReachable asks it about the
   * "material" parent.
   */
  private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The list on screen, or null until built or loaded. It can be swapped for the audio service's
   * own instance when the two match, or for the manager's playlist after a load or an expand.
   */
  private Playlist playlist;
  private AudioService audioService;
  /**
   * Runs when AudioService binds. An empty service gets this playlist; a service holding an
   * equivalent playlist (isSameAs) has its instance adopted so that both sides share current index
   * and playback state. A different playlist in the service is left untouched. A cache sync and
   * any pending autoplay request follow.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioService = (AudioService) serviceBinder.serviceReference.get();
      serviceBound = true;

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A null or empty service playlist means nothing is queued, so this playlist becomes the
        // service's, with player type 2, and is marked active.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        } else {
          // This activity adopts the service's instance rather than pushing its own, so the
          // current index and playbackState the service keeps are the ones the rows display.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setActive(true);
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        }
        // A new sync task replaces the field each time; onStop cancels only the one held last.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) cacheSyncTask.execute();
        // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra. Playback starts
        // only if the service is stopped, or paused on another playlist. For example, with a value
        // of 3 and the service paused on this same playlist, nothing restarts, and the request is
        // still cleared to -1.
        if (autoPlayTrack >= 0) {
          boolean isActive = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      // Recomputes the menu so onPrepareOptionsMenu can show or hide goto_current_track now that
      // the service is known.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  private boolean serviceBound = false;
  /**
   * Set before bindService and cleared on unbind, so a second onStart before the connection
   * arrives does not bind twice. onStop unbinds when either this flag or serviceBound is set.
   */
  private boolean serviceBinding = false;
  private boolean autoPlayPending;
  private boolean alarmEnabled = false;
  private boolean cacheServiceBound;
  private boolean cacheServiceBinding;
  private AudioCacheService audioCacheService;
  /**
   * Runs when AudioCacheService binds. It selects "audio_cache.dat" as the current cache file and
   * preloads this podcast's own cache file, marks the audio service active if it plays this
   * playlist, gives the adapter the cache so rows can show download state, and then reconciles in
   * the background.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preload(TEMP_AUDIO_CACHE_FILENAME);
      if (audioService != null && playlist != null) {
        if (playlist.isSameAs(audioService.getPlaylist())) audioService.setActive(true);
      }
      EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
      if (adapter != null) adapter.setCache(audioCacheService);
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null) cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      // Dropping the adapter's cache stops rows from reading a service that is no longer bound.
      nowPlayingState = null;
      EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
      if (adapter != null) adapter.setCache((CacheSnapshot)null);
    }
  };
  private CacheSnapshot nowPlayingState;
  private boolean playlistExpandable;

  /**
   * Receives AudioService broadcasts but ignores all of them while the service is playing some
   * other playlist (isPlaylistActive false).
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistActive()) return;
      if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
        int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Rows draw their play state themselves, so a full redraw is enough to show any state
        // change.
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates apply only while a seek bar reference is held. The time view is looked
        // up once and cached in currentTimeView.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
          }
        }
      } else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
        // Goes through setStatusText, so the message also lands in statusText and survives
        // recreation via the saved bundle.
        if (errorMessage != null) setStatusText(errorMessage);
      }
    }
  }
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Receives AudioCacheService broadcasts whatever playlist the audio service is playing.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (playlist != null) playlist.indexOfUri(fromUri);
        }
      } else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // The toast appears only when the deleted uri belongs to this playlist; deletions for
          // other podcasts pass silently.
          if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
            Toast.makeText(Podcast_1620301669_43dded26cb.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
        if (filename != null) {
          // Only a load of one of the two cache files selected in cacheConnection (the shared file
          // or this podcast's own) triggers a resync and a redraw.
          if (filename.equals("audio_cache.dat") || filename.equals(TEMP_AUDIO_CACHE_FILENAME)) {
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) cacheSyncTask.execute();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
      } else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
      } else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0) {
          // Empty messages are dropped so that no blank toast is shown.
          Toast.makeText(Podcast_1620301669_43dded26cb.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }
  private CacheSyncTask cacheSyncTask;
  private AudioCacheServiceReceiver cacheReceiver;

  /**
   * Registered in onStart and unregistered in onStop alongside the other three receivers.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
   * playlist, NOT_LOADED falls back to expanding from resources, and ERROR with status
   * ERROR_EXPANDING stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.LanmeRo.Best.Podcast_1620301669_43dded26cb.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Checked before playlist is replaced, because isSameAs compares against the old list. A
        // service with no playlist yet counts as active, so it receives the new one.
        boolean playlistIsActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist newPlaylist = Podcast_1620301669_43dded26cb_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          // A reloaded list always starts with repeat OFF and the shuffle mode from
          // getShuffleMode, whatever the saved file held.
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          // syncServicePlaylist carries the service's current track over into the new list. The
          // explicit setPlaylist below runs only when the service was playing the old list or had
          // none.
          syncServicePlaylist(playlist);
          refreshList();
          // Saves right after loading. The EXPANDED branch below skips this because expandPlaylist
          // asked the manager to save after expanding.
          savePlaylistState();
          if (playlistIsActive) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      } else if ("com.LanmeRo.Best.Podcast_1620301669_43dded26cb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file (missing or too old), so the list is rebuilt from the track
        // resource arrays.
        expandPlaylist();
      } else if ("com.LanmeRo.Best.Podcast_1620301669_43dded26cb.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistIsActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist newPlaylist = Podcast_1620301669_43dded26cb_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          if (playlistIsActive) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        // The spinner started by expandPlaylist stops here, and on ERROR_EXPANDING, whether or not
        // a playlist arrived.
        stopRefreshSpinner();
      } else if ("com.LanmeRo.Best.Podcast_1620301669_43dded26cb.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.LanmeRo.Best.Podcast_1620301669_43dded26cb.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // Enum valueOf throws IllegalArgumentException for a name that PlaylistStatus does not
          // define.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
          case ERROR_EXPANDING:
            stopRefreshSpinner();
            break;

          default:
            break;
          }
        }
      }
    }
  }
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;

  // Hands a freshly loaded playlist to the audio service, keeping the track it is currently on.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // With the same instance only the playback state is copied over. With an equivalent list
    // (isSameAs), the current track is found again: the service list's current index is kept when
    // it still points at the item being played, otherwise the item is looked up in the new list by
    // identity, then by uri. For example, if the service plays item X at index 4 and X sits at
    // index 5 in the new list, index 5 becomes current. A non-equivalent list returns early and is
    // not handed over.
    if (audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.prepare();
        boolean isEquivalent = (currentPlaylist == newPlaylist);
        if (!isEquivalent) {
          boolean sameOrEquivalent = currentPlaylist.isSameAs(newPlaylist);
          if (!sameOrEquivalent) return;
          int newTrackIndex = currentPlaylist.getCurrentIndex();
          if (!currentPlaylist.isValidIndex(newTrackIndex) || !AudioItem.areSame(currentPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              newTrackIndex = newPlaylist.indexOf(currentItem);
              if (newTrackIndex == -1) newTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
            } else {
              newTrackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(newTrackIndex)) newPlaylist.setCurrentIndex(newTrackIndex);
        }
        // populateContextMenu reads playbackState from the playlist, so the service's state is
        // copied here.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static helper with the "material" key.
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The candidate parent activity class names come from a resource array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast_1620301669_43dded26cb_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  /**
   * Evaluates to "podcast_event".
   */
  private static String getAnalyticsEvent() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Supplies the shuffle mode for every playlist built or reloaded here. With the starting value
   * set as it is, the result is SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Asks the manager service to load PLAYLIST_FILENAME, passing maxAgeMillis as the age limit. The
   * answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, so it only reaches
   * this activity while the receiver from onStart is registered.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent;
    loadIntent = new Intent("com.LanmeRo.Best.Podcast_1620301669_43dded26cb.PlaylistManager.action.LOAD", null, this, Podcast_1620301669_43dded26cb_PlaylistManager.class);
    loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Registers an empty playlist, carrying only key, modes and item class, as the manager's current
   * playlist, then starts the EXPAND action with the four track resource arrays so the manager
   * fills it. The result comes back as PLAYLIST_EXPANDED or ERROR, and the spinner runs until
   * then.
   */
  private void expandPlaylist() {
    Intent loadIntent;
    loadIntent = new Intent("com.LanmeRo.Best.Podcast_1620301669_43dded26cb.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1620301669_43dded26cb_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    // Same key as the playlist built directly in onCreate, so both paths describe the same list.
    builder.key = "Podcast_1620301669_43dded26cb/podcast_playlist_10";
    builder.expandMode = Playlist.ExpandMode.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301669_43dded26cb_Episode";
    Podcast_1620301669_43dded26cb_PlaylistManager.setCurrentPlaylist(builder.build());
    loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620301669_43dded26cb_track_files);
    loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620301669_43dded26cb_track_titles);
    loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620301669_43dded26cb_track_descriptions);
    loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620301669_43dded26cb_track_types);
    loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // Makes the manager save the expanded list itself, which is why the EXPANDED handler does not
    // call savePlaylistState.
    loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(loadIntent);
    startRefreshSpinner();
  }

  /**
   * Non-null only while the options menu contains the refresh item; onCreateOptionsMenu sets or
   * clears it.
   */
  private MenuItem refreshMenuItem;
  private boolean needRefreshAction;
  /**
   * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it, and it
   * survives recreation through the saved bundle.
   */
  private boolean progressWhenReady;
  /**
   * Expands the refresh item's action view as the spinner. If there is no menu item yet, it only
   * records the request for later.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    progressWhenReady = false;
  }

  /**
   * This podcast's own cache file, preloaded next to the shared "audio_cache.dat".
   */
  private static final String TEMP_AUDIO_CACHE_FILENAME = "Podcast_1620301669_43dded26cb_cache.dat";
  private static final String PLAYLIST_FILENAME = "Podcast_1620301669_43dded26cb_playlist.json";

  /**
   * Wraps the play intent for later delivery, as the download-and-play path hands it to the cache
   * service. Distinct request codes keep separate PendingIntents from being merged by the system.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int itemToPlay, String title, int requestCode) {
    Intent playIntent = createPlayIntent(context, playlist, itemToPlay, title);
    return PendingIntent.getService(context, requestCode, playIntent, 0);
  }

  /**
   * The intent carries the track index, player type 2, the playlist id when there is one, the
   * manager's action prefix, a title only when it is non-empty, and a nested PendingIntent that
   * starts the manager's load of PLAYLIST_FILENAME.
   */
  private static Intent createPlayIntent(Context context, Playlist playlist, int itemToPlay, String title) {
    Intent playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);
    playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", itemToPlay);
    playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
    if (playlist != null) playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
    playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1620301669_43dded26cb_PlaylistManager.getActionPrefix());
    if (title != null && !title.isEmpty()) {
      playIntent.putExtra("com.LanmeRo.Best.extra.TITLE", title);
    }
    Intent loadPlaylistIntent = Podcast_1620301669_43dded26cb_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
    playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT",
      PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0));
    return playIntent;
  }

  /**
   * -1 means no autoplay request; any index of 0 or more is honoured once, in the service
   * connection or in refreshList, and then reset.
   */
  private int autoPlayTrack = -1;

  /**
   * Walks the playlist off the main thread and brings each cache record in line with the files on
   * disk and with what the audio service is doing. It returns whether any record changed, so the
   * list is redrawn only when needed.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    public CacheSyncTask() {
      super();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean updateNeeded = false;
      // Copied into a local so that the loop keeps one reference even if onStop clears the field
      // meanwhile.
      final AudioCacheService audioCacheService = Podcast_1620301669_43dded26cb.this.audioCacheService;
      if (playlist != null && audioCacheService != null) {
        // Whether downloaded files are kept and whether queued downloads are resumed, both from
        // StorageUtils.
        boolean retain_files = StorageUtils.shouldRetainFiles();
        boolean resume_downloads = StorageUtils.shouldResumeDownloads();
        if (audioService != null) {
          // When the service plays another list, an empty item stands in for the current one, so
          // no row here is treated as playing.
          boolean isActive = playlist.isSameAs(audioService.getPlaylist());
          AudioItem currentItem = null;
          currentItem = isActive ? audioService.getCurrentItem() : AudioItem.empty();
          int n = playlist.size();
          for (int i = 0; i < n; ++i) {
            if (isCancelled()) break;
            AudioItem item = playlist.getItem(i);
            boolean isCurrentItem = false;
            if (item != null) {
              String uri = item.uri;
              isCurrentItem = item.isSameAs(currentItem);
              boolean checkedFilePath = false;
              if (audioCacheService.isCached(uri)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                // A retained record stays retained only if retention is on and its file name is
                // non-empty and exists on disk; otherwise it loses the retained mark.
                if (cacheItem.retained) {
                  checkedFilePath = retain_files &&
                    (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists());
                  if (!checkedFilePath) {
                    updateNeeded = true;
                    audioCacheService.setRetained(uri, false);
                  }
                } else {
                  // A downloaded but unretained record becomes retained if its file is still there
                  // and retention is on; otherwise it drops back to NONE. Either way the change
                  // counts as an update.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    checkedFilePath = retain_files &&
                      (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists());
                    if (checkedFilePath) audioCacheService.setRetained(uri, true);
                    else audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                    updateNeeded = true;
                  }
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued remote, non-live items are restarted only when resuming is enabled; live
                // streams are never downloaded here.
                if (resume_downloads && state == CacheItem.CacheState.QUEUED) {
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    audioCacheService.startDownload(item.uri, false);
                  }
                } else {
                  // A PLAYING or STREAMING mark on a row that is not the service's current track
                  // is stale and is reset to STOPPED.
                  if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                    if (!isActive || !isCurrentItem) {
                      audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                      updateNeeded = true;
                    }
                  }
                }
              }
              // The current row's record mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED while paused. For example, a paused service turns the current row's record
              // into PAUSED.
              if (isActive && isCurrentItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  else audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  updateNeeded = true;
                } else if (audioService.isPaused()) {
                  audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  updateNeeded = true;
                }
              }
            }
          }
        } else {
          // With no audio service, only files are reconciled. A retained record whose file still
          // exists, and an unretained record that is not DOWNLOADED, hit continue and do not count
          // as changes.
          int n = playlist.size();
          for (int i = 0; i < n; ++i) {
            if (isCancelled()) break;
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (audioCacheService.isCached(uri)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                boolean checkedFilePath = false;
                if (cacheItem.retained) {
                  checkedFilePath = retain_files &&
                    (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists());
                  if (!checkedFilePath) {
                    audioCacheService.setRetained(uri, false);
                  } else {
                    continue;
                  }
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                  checkedFilePath = retain_files &&
                    (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists());
                  if (checkedFilePath) audioCacheService.setRetained(uri, true);
                  else audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                updateNeeded = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(updateNeeded);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(final Boolean result) {
      // Skips the redraw if the task was cancelled (for example in onStop) or nothing changed.
      if (!isCancelled() && result) {
        if (recyclerView != null) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Builds the list view, restores dialog and refresh state from the bundle, reads the autoplay
   * request, and then gets a playlist in one of three ways: a load through the manager when the
   * tracks can be expanded, direct construction from resources when they cannot, or waiting for
   * broadcasts when the manager is already busy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast_1620301669_43dded26cb_activity_title);
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (this.themeColor == -1) this.themeColor = ResourceHelper.getThemeColor(this);
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
      // These values were written in onSaveInstanceState so the track-info dialogs can be rebuilt
      // after recreation.
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
      this.pendingAudioItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      // A saved item means a lookup was under way, which affects the age limit passed to
      // loadPlaylist below.
      if (this.pendingAudioItem != null) gettingTrackInfo = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // Restores the last error text into the title view.
      if (statusText != null) setStatusText(statusText);
      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is absent, meaning no autoplay request.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // If the manager is already loading or expanding, a new request is not started; its broadcast
    // reaches the receiver that onStart registers.
    if (!Podcast_1620301669_43dded26cb_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301669_43dded26cb_track_types, R.array.Podcast_1620301669_43dded26cb_track_files);
      boolean reloadExpandable = this.playlistExpandable;
      if (reloadExpandable) {
        needRefreshAction = true;
        // The age limit is 0 when a track-info dialog was open or pending, otherwise one day
        // (24*60*60*1000 = 86,400,000 ms).
        loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
      } else {
        // Without expandable tracks, the playlist is built synchronously from the four resource
        // arrays and shown at once.
        Playlist.PlaylistBuilder builder;
        builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Podcast_1620301669_43dded26cb/podcast_playlist_10";
        builder = builder.withResources(this, R.array.Podcast_1620301669_43dded26cb_track_files, R.array.Podcast_1620301669_43dded26cb_track_titles, R.array.Podcast_1620301669_43dded26cb_track_descriptions, R.array.Podcast_1620301669_43dded26cb_track_types);
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301669_43dded26cb_Episode";
        playlist = builder.build();
        refreshList();
      }
    } else {
      // After recreation the refresh flags come from the bundle; on a fresh start they are derived
      // from whether the tracks can be expanded.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301669_43dded26cb_track_types, R.array.Podcast_1620301669_43dded26cb_track_files);
        needRefreshAction = this.playlistExpandable;
      }
      if (Podcast_1620301669_43dded26cb_PlaylistManager.isExpanding(this)) startRefreshSpinner();
    }
    // Lets the hardware volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) this.displayRotation = display.getRotation();
  }

  private static final int DIALOG_TRACK_INFO_ID = 2;
  private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

  /**
   * The track-info dialog keeps its inflated view in trackInfoView, so onPrepareDialog can fill it
   * and onSaveInstanceState can read its scroll. Both of its exits clear showingTrackInfo. The
   * progress dialog's cancel stops the lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case DIALOG_TRACK_INFO_ID:
      trackInfoView = LayoutInflater.from(Podcast_1620301669_43dded26cb.this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog){
              showingTrackInfo = false;
            }
          })
          .create();
      break;

    case DIALOG_GETTING_TRACK_INFO_ID:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // removeDialog discards the cached progress dialog, so the next lookup builds a fresh
            // one through onCreateDialog.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingAudioItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
            }
          }
        });
      break;

    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * Set when the info dialog is shown and cleared by its OK or cancel. It is saved so the dialog
   * can be restored after rotation.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. TrackInfoListener captures it when the listener is
   * built, so it must be set first.
   */
  AudioItem pendingAudioItem;
  TrackInfoTask pendingTask;
  /**
   * Holds the html from the last failed stream lookup, compared by isNewSource. Volatile because
   * it is written inside a posted runnable and read on later lookups.
   */
  volatile String lastBad7Html;

  /**
   * For the info dialog, this fills each section from the trackInfo fields. For the progress
   * dialog it starts the lookup: StreamInfoTask for live streams, AssetInfoTask for bundled assets
   * and RemoteInfoTask otherwise. Each path ends in showTrackInfo or a toast.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case DIALOG_TRACK_INFO_ID:
      // For each section, the heading, line and text are hidden together when the value is empty.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        // An empty or null title is replaced by a placeholder string rather than hidden.
        if (textView != null) textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the saved scroll offset is applied after the dialog content has been
              // laid out.
              scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
            }
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
      }
      break;

    case DIALOG_GETTING_TRACK_INFO_ID:
      if (pendingAudioItem != null) {
        final AudioItem audioItem = pendingAudioItem;
        if (audioItem.type.isLiveStream()) {
          // A stream whose uri equals lastBad7Html is not queried again; its own data is shown
          // instead.
          if (isNewSource(audioItem.uri)) {
            pendingAudioItem = audioItem;
            TrackInfoListener callback =  new TrackInfoListener() {
              @Override
              public void onTrackInfoReady(final AudioItem audioItem, final StationInfo stationInfo) {
                showTrackInfo(audioItem, stationInfo);
              }

              @Override
              public void onTrackInfoFailed(final String html, final AudioItem audioItem) {
                pendingTask = null;
                pendingAudioItem = null;
                // Posted to the handler created with the activity, so the dialog and toast work
                // happens there.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                      String message = "";
                      if (html == null) {
                        message = getString(R.string.no_html, audioItem.title);
                      } else if (html.length() == 0) {
                        message = getString(R.string.no_icy_info, audioItem.title);
                      } else {
                        message = getString(R.string.html_error, audioItem.title);
                      }
                      if (message != null && message.length() > 0) {
                        Toast.makeText(Podcast_1620301669_43dded26cb.this, message, Toast.LENGTH_LONG).show();
                      }
                      lastBad7Html = html;
                    }
                  });
              }
            };
            StreamInfoTask task = new StreamInfoTask(callback);
            pendingTask = task;
            String streamUrl = audioItem.uri;
            task.execute(new String[]{streamUrl});
          } else {
            showTrackInfo(audioItem, StationInfo.empty());
          }
        } else {
          pendingAudioItem = audioItem;
          final TrackInfoListener callback = new TrackInfoListener() {
              @Override
              public void onTrackInfoReady(final AudioItem audioItem, final StationInfo stationInfo) {
                showTrackInfo(audioItem, stationInfo);
              }

              @Override
              public void onTrackInfoFailed(final String html, final AudioItem audioItem) {
                pendingTask = null;
                pendingAudioItem = null;
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                      String message = getString(R.string.no_info_available, audioItem.title);
                      if (message != null && message.length() > 0) {
                        Toast.makeText(Podcast_1620301669_43dded26cb.this, message, Toast.LENGTH_LONG).show();
                      }
                    }
                  });
              }
          };
          // Assets are read through a file descriptor. With playlist folder "audio" and uri
          // "ep1.mp3", the asset opened is "audio/ep1.mp3"; an empty folder leaves the uri as it
          // is.
          if (audioItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            pendingTask = assetTask;
            try {
              AssetFileDescriptor fileDescriptor = null;
              String assetName = audioItem.uri;
              String resourceFolder = playlist != null ? playlist.folder : null;
              if (resourceFolder != null && !"".equals(resourceFolder)) {
                assetName = resourceFolder + "/" + assetName;
              }
              fileDescriptor = getAssets().openFd(assetName);
              assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
            } catch (IOException e) {
              e.printStackTrace();
              pendingTask = null;
              pendingAudioItem = null;
              if (handler != null) handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    String message = "";
                    message = getString(R.string.no_info_available, audioItem.title);
                    if (message != null && message.length() > 0) {
                      Toast.makeText(Podcast_1620301669_43dded26cb.this, message, Toast.LENGTH_LONG).show();
                    }
                  }
                });
            }
          } else {
            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
            pendingTask = remoteTask;
            remoteTask.execute(new String[]{audioItem.uri});
          }
        }
      } else {
        // No pending item (for example after the lookup was cancelled) closes the dialog with the
        // cannot-play message.
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
              String message = getString(R.string.cannot_play_stream);
              if (message != null && message.length() > 0) {
                Toast.makeText(Podcast_1620301669_43dded26cb.this, message, Toast.LENGTH_LONG).show();
              }
            }
          });
      }
      break;
    }
  }

  /**
   * Binds AudioService with the START action and player type 2 unless a bind is already done or
   * under way. The cache service is started as well as bound, so unbinding in onStop does not by
   * itself stop it. Each receiver is registered only while its field is null, which onStop
   * restores.
   */
  @Override
  public void onStart() {
    super.onStart();
    // The preferred player type is read each time the screen becomes visible, so changes from the
    // preferences screen apply.
    this.playMode = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent =
        new Intent("com.LanmeRo.Best.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound && !cacheServiceBinding) {
      cacheServiceBinding = true;
      Intent intent =
        new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      // BIND_NOT_FOREGROUND keeps the cache service from being raised to foreground priority
      // because of this binding.
      bindService(intent, cacheConnection, Context.BIND_NOT_FOREGROUND | Context.BIND_AUTO_CREATE);
    } else {
      // Already bound, so the cache files are selected and preloaded again without rebinding.
      if (cacheServiceBound && audioCacheService != null) {
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.preload(TEMP_AUDIO_CACHE_FILENAME);
      }
    }
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
      filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
      filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
      // Local broadcasts must carry the default category to match these filters.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        localBroadcastManager.registerReceiver(cacheReceiver, filter);
      }
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
      filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
      filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
      filter.addAction("com.LanmeRo.Best.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301669_43dded26cb.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.LanmeRo.Best.Podcast_1620301669_43dded26cb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.LanmeRo.Best.Podcast_1620301669_43dded26cb.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.LanmeRo.Best.Podcast_1620301669_43dded26cb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.LanmeRo.Best.Podcast_1620301669_43dded26cb.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stores the first fully visible row plus the playlist's playback state and current index in
    // this activity's preferences.
    saveScrollPosition();
    configChangeRetained = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChangeRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * The order matters: the playlist is saved while still held, the sync task is cancelled before
   * the cache service is released, and the adapter drops the cache before the service is unbound.
   * Receivers are unregistered and their fields cleared so the next onStart registers them again.
   */
  @Override
  public void onStop() {
    super.onStop();
    // Only expandable playlists are saved, and only when the manager is not already saving or
    // expanding.
    if (playlistExpandable && !Podcast_1620301669_43dded26cb_PlaylistManager.isSavingOrExpanding(this)) savePlaylistState();
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
    if (adapter != null) adapter.setCache((CacheSnapshot)null);
    // The save request goes out while audioCacheService still holds its reference; it is cleared
    // just below.
    AudioCacheService.requestSave(this, audioCacheService);
    if (cacheServiceBound || cacheServiceBinding) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheServiceBinding = false;
      audioCacheService = null;
    }
    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cleared so later status text and position updates look the views up again.
    titleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  @Override
  public void onDestroy() {
    // Cancelling the lookup and clearing the item keeps a late result from showing a dialog on a
    // destroyed activity.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingAudioItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Menu group ids that carry the chosen action. Each menu item's id carries the row index, and
   * onContextItemSelected decodes both.
   */
  private static final class ContextMenuGroups {
    static final int RINGTONE = 1;
    static final int NOTIFICATION = 2;
    static final int ALARM = 3;
    static final int SHARE = 4;
    static final int GET_TRACK_INFO = 6;
    static final int DOWNLOAD_AND_PLAY = 11;
    static final int DOWNLOAD = 12;
    static final int CANCEL_DOWNLOAD = 13;
    static final int STREAM = 14;
    static final int PLAY = 15;
    static final int PAUSE = 16;
    static final int STOP = 17;
    static final int REWIND = 18;
    static final int DELETE_FILE = 19;
  }

  /**
   * Builds the long-press menu for one row. Remote items that are neither local nor available in
   * the cache get download, stream and cancel options; other items get play, pause, stop and
   * delete. Those options depend on the cache service being bound, while share and track info do
   * not.
   */
  @Override
  public void populateContextMenu(ContextMenu menu, int itemIndex) {
    if (playlist == null || !playlist.isValidIndex(itemIndex)) return;
    AudioItem item = playlist.getItem(itemIndex);
    String cacheUri = null;
    if (item != null) menu.setHeaderTitle(item.title);
    else menu.setHeaderTitle(R.string.audio_context_menu_title);
    boolean cacheItemIsUnsupported = false;
    if (audioCacheService != null) {
      boolean isPlaylistActiveAndItemPlaying;
      cacheItemIsUnsupported = (item != null && item.isRemote() && !(item.isLocal() || audioCacheService.isAvailable(item.uri)));
      if (cacheItemIsUnsupported) {
        if (allowDownloadAndPlay) {
          cacheUri = item.uri;
          boolean can_download = false;
          if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getStatus(cacheUri);
            // Download is offered unless the item is queued, downloading, downloaded or playing.
            // For example, a STREAMING item gets Download but not Download-and-play.
            can_download = (cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING);
          }
          if (can_download) {
            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
              menu.add(ContextMenuGroups.DOWNLOAD_AND_PLAY, itemIndex, 0, R.string.audio_context_menu_download_and_play);
            menu.add(ContextMenuGroups.DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_download);
          }
        }
        cacheUri = item.uri;
        boolean isDownloading = (audioCacheService != null && audioCacheService.getStatus(cacheUri) == CacheItem.CacheState.DOWNLOADING);
        if (isDownloading) menu.add(ContextMenuGroups.CANCEL_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_cancel_download);
        cacheUri = item.uri;
        boolean canStream = false;
        if (audioCacheService != null) {
          CacheItem.CacheState cacheState = audioCacheService.getStatus(cacheUri);
          canStream = (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING);
        }
        if (canStream) menu.add(ContextMenuGroups.STREAM, itemIndex, 0, R.string.audio_context_menu_stream);
        // True only when the service plays this playlist and this row is its current index.
        isPlaylistActiveAndItemPlaying = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
        if (isPlaylistActiveAndItemPlaying && audioService.isPlaying()) menu.add(ContextMenuGroups.PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
        if (isPlaylistActiveAndItemPlaying && (audioService.isPlaying() || audioService.isPaused())) {
          menu.add(ContextMenuGroups.STOP, itemIndex, 0, R.string.audio_context_menu_stop);
          if (audioService != null) {
            int currentPosition = audioService.getPosition();
            if (currentPosition > 0) menu.add(ContextMenuGroups.REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          // A row that is not playing still offers Rewind when the cache holds saved progress
          // above 0.
          int lastSeekPosition = audioCacheService.getProgress(item.uri);
          if (lastSeekPosition > 0) {
            menu.add(ContextMenuGroups.REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
          }
        }
      } else {
        isPlaylistActiveAndItemPlaying = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
        AudioService.PlaybackState playlistState = playlist.playbackState;
        // Play appears unless this row is current in the active playlist and its state is Playing.
        if (!isPlaylistActiveAndItemPlaying || playlistState != AudioService.PlaybackState.Playing)
          menu.add(ContextMenuGroups.PLAY, itemIndex, 0, R.string.audio_context_menu_play);
        if (isPlaylistActiveAndItemPlaying) {
          if (playlistState == AudioService.PlaybackState.Playing || playlistState == AudioService.PlaybackState.Preparing)
            menu.add(ContextMenuGroups.PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
          if (playlistState != AudioService.PlaybackState.Stopped)
            menu.add(ContextMenuGroups.STOP, itemIndex, 0, R.string.audio_context_menu_stop);
          if (audioService != null) {
            int currentPosition = audioService.getPosition();
            if (currentPosition > 0) menu.add(ContextMenuGroups.REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          int lastSeekPosition = audioCacheService.getProgress(item.uri);
          if (lastSeekPosition > 0) {
            menu.add(ContextMenuGroups.REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
          }
        }

        // Delete appears only when a cached copy of the item is available.
        if (item != null && audioCacheService.isAvailable(item.uri)) {
          menu.add(ContextMenuGroups.DELETE_FILE, itemIndex, 0, R.string.audio_context_menu_delete);
        }
      }
    }

    if (shareEnabled) {
      menu.add(ContextMenuGroups.SHARE, itemIndex, 0, R.string.audio_context_menu_share);
    }
    menu.add(ContextMenuGroups.GET_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
  }

  /**
   * Opens the episode screen for the tapped row. The playlist is registered with the manager first
   * so the episode screen can get this same instance, and the launch goes through the interstitial
   * ad helper.
   */
  @Override
  public void onTrackClick(int itemIndex) {
    if (itemIndex < 0) return;
    Intent intent = new Intent(Podcast_1620301669_43dded26cb.this, Podcast_1620301669_43dded26cb_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", itemIndex);
    Podcast_1620301669_43dded26cb_PlaylistManager.setCurrentPlaylist(playlist);
    AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
  }

  /**
   * Transport buttons. Play hands this playlist to the service and plays its current index, or 0
   * without a playlist. Prev and next go to the service when it plays this list; otherwise they
   * only move the local current index and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
   * back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view == null) return;
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
        startService(intent);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    } else if (id == R.id.stop) {
      if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    } else if (id == R.id.prev) {
      if (isPlaylistActive()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(Podcast_1620301669_43dded26cb.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlaylistActive()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(Podcast_1620301669_43dded26cb.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
        getString(R.string.audio_shuffle_is_on);
      } else {
        Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        getString(R.string.audio_shuffle_is_off);
      }
    } else if (id == R.id.indicator_repeat) {
      // A missing playlist or repeat mode is treated as OFF, so the first tap turns on ONE_TRACK.
      Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int color, int darkColor) {
    if (color != -1) this.toolbarColor = color;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The scroll offset is read from the live dialog view, and only while the info dialog is
   * showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingAudioItem != null) outState.putParcelable("GettingTrackInfo", pendingAudioItem);
    outState.putString("LastBad7Html", lastBad7Html);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Codes 1 to 3 serve as both the pending action id and the permission request code; 50
   * identifies the return from the system write-settings screen.
   */
  private static final int REQ_CODE_SET_WRITE_SETTINGS = 50;
  private static final int REQUEST_CODE_RINGTONE = 1;
  private static final int REQUEST_CODE_NOTIFICATION = 2;
  private static final int REQUEST_CODE_ALARM = 3;

  /**
   * Removes share when it is disallowed. The refresh item is kept only when a refresh is possible,
   * and any spinner request recorded before the menu existed is replayed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (!allowShareMenu) {
      menu.removeItem(R.id.share);
    } else {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    if (!needRefreshAction) {
      // With no refresh item, startRefreshSpinner only records the request and stopRefreshSpinner
      // only clears it.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    } else {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) startRefreshSpinner();
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * goto_current_track shows only when the service plays this playlist and it has a current index
   * other than -1.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      boolean isPlaylistActive;
      boolean hasCurrentTrack;
      isPlaylistActive = (playlist != null && audioService != null && playlist.isSameAs(audioService.getPlaylist()));
      hasCurrentTrack = (isPlaylistActive && playlist.getCurrentIndex() != -1);
      item.setVisible(hasCurrentTrack);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Below API 23 (M) no grant is needed, so this returns true there.
   */
  private boolean canWriteSettings() {
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true :
      (Settings.System.canWrite(this));
  }

  /**
   * Keeps the action and row as pending, then asks the user to open the system write-settings
   * screen. On return, onActivityResult continues to the storage permission step; declining or
   * cancelling clears the pending pair to -1.
   */
  private void requestWriteSettings(int actionId, int itemIndex) {
    pendingRequestCode = actionId;
    pendingItemIndex = itemIndex;
    showPermissionDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch(which){
            case DialogInterface.BUTTON_POSITIVE:
              Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              settingsIntent.setData(Uri.parse("package:com.LanmeRo.Best"));
              startActivityForResult(settingsIntent, REQ_CODE_SET_WRITE_SETTINGS);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestCode = -1;
              pendingItemIndex = -1;
              break;

            default:
              pendingRequestCode = -1;
              pendingItemIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel (DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingItemIndex = -1;
        }
      }
    );
  }

  /**
   * Only expandable playlists refresh on restart: status EXPANDED triggers a fresh expand, SAVED a
   * load with the one-day age limit, and any other status nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (!playlistExpandable) return;
    AdManager.refresh();
    PlaylistStatus status = Podcast_1620301669_43dded26cb_PlaylistManager.readStatus(this);
    if (status == PlaylistStatus.EXPANDED) expandPlaylist();
    else if (status == PlaylistStatus.SAVED) loadPlaylist(24 * 60 * 60 * 1000);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case REQ_CODE_SET_WRITE_SETTINGS:
      // Continues only if the grant was given and both pending values are still set; otherwise the
      // pending pair is reset.
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingItemIndex != -1)
          requestStoragePermission(pendingRequestCode, pendingItemIndex);
      } else {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;

  /**
   * With storage permission already granted, the sound is set at once and the pending pair
   * cleared. Otherwise the system request uses the action id as its request code, after an
   * explanation dialog when the platform asks for a rationale, and the answer arrives in
   * onRequestPermissionsResult.
   */
  private void requestStoragePermission(int actionId, int itemIndex) {
    pendingRequestCode = actionId;
    pendingItemIndex = itemIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      switch (actionId) {
      case REQUEST_CODE_RINGTONE:
        setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case REQUEST_CODE_NOTIFICATION:
        setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case REQUEST_CODE_ALARM:
        setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
      return;
    }
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Podcast_1620301669_43dded26cb.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;

              default:
                pendingRequestCode = -1;
                pendingItemIndex = -1;
                break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingItemIndex = -1;
            }
          });
    } else {
      ActivityCompat.requestPermissions(this,
        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        actionId);
    }
  }

  int themeColor = -1;
  private int toolbarColor;
  private String statusText;
  private TextView titleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  /**
   * Share text prefers the service's now-playing text wrapped in listening_to, followed by a space
   * and the current item's uri. Without a service track, it uses the label of the playlist's
   * current item. If that is still empty, it names the app instead.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.share:
      handled = true;
      String trackTitle = "";
      if (audioService != null && audioService.hasTrack()) {
        String serviceTitle = audioService.getNowPlayingText();
        // The no_track placeholder text counts as no title.
        if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
          trackTitle = getString(R.string.listening_to, serviceTitle);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null) {
          if (trackTitle.length() > 0) trackTitle += " ";
          trackTitle += currentItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        trackTitle = buildTrackLabel(playlist.getCurrentItem());
      }
      if (trackTitle.length() == 0) trackTitle = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
      startActivity(shareIntent);
      break;

    // Opens the episode screen only when the service plays this playlist and there is a current
    // index; otherwise a toast explains that there is none.
    case R.id.goto_current_track:
      handled = true;
      boolean playlistIsActive = false;
      int currentTrackIndex = -1;
      if (playlist != null && audioService != null) {
        playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
        currentTrackIndex = playlist.getCurrentIndex();
      }
      if (playlistIsActive && currentTrackIndex != -1) {
        final Intent intent = new Intent(this, Podcast_1620301669_43dded26cb_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", currentTrackIndex);
        Podcast_1620301669_43dded26cb_PlaylistManager.setCurrentPlaylist(playlist);
        startActivity(intent);
      } else {
        Toast.makeText(Podcast_1620301669_43dded26cb.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      break;

    case R.id.preferences:
      handled = true;
      startActivity(new Intent(this, PodcastPreferences.class));
      break;

    // The current scroll is saved first so refreshList can restore it after the expanded list
    // arrives.
    case R.id.refresh:
      handled = true;
      saveScrollPosition();
      expandPlaylist();
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      break;

    // Menu repeat choices take effect only with a playlist and show no toast, unlike the repeat
    // button.
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;

    case R.id.stop:
      handled = true;
      if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      break;

    case R.id.shuffle_mode_on: {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      break;
    }

    case R.id.shuffle_mode_off: {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      break;
    }
    }

    // Items not handled here, including both shuffle choices, fall through to the base class.
    return handled || super.onOptionsItemSelected(item);
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The menu item's id holds the row index and its group id holds the action, as set by
    // populateContextMenu.
    int itemIndex, actionId;
    itemIndex = item.getItemId();
    actionId = item.getGroupId();
    if (itemIndex == -1) return super.onContextItemSelected(item);
    switch (actionId) {
    case ContextMenuGroups.RINGTONE:
      // Setting a sound needs write-settings access first and storage permission second; each step
      // continues into the next once it is granted.
      if (allowRingtoneSet) {
        if (!canWriteSettings()) requestWriteSettings(REQUEST_CODE_RINGTONE, itemIndex);
        else requestStoragePermission(REQUEST_CODE_RINGTONE, itemIndex);
      }
      break;

    case ContextMenuGroups.NOTIFICATION:
      if (allowNotificationSet) {
        if (!canWriteSettings()) requestWriteSettings(REQUEST_CODE_NOTIFICATION, itemIndex);
        else requestStoragePermission(REQUEST_CODE_NOTIFICATION, itemIndex);
      }
      break;

    case ContextMenuGroups.ALARM:
      if (alarmEnabled) {
        if (!canWriteSettings()) requestWriteSettings(REQUEST_CODE_ALARM, itemIndex);
        else requestStoragePermission(REQUEST_CODE_ALARM, itemIndex);
      }
      break;

    case ContextMenuGroups.SHARE:
      if (shareEnabled) {
        String trackTitle = null;
        Intent shareIntent = null;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            trackTitle = buildTrackLabel(audioItem);
            if (trackTitle.length() == 0) trackTitle = getString(R.string.listening_to, ResourceHelper.getAppName(this, themeColor));
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
          } else {
            Toast.makeText(Podcast_1620301669_43dded26cb.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(Podcast_1620301669_43dded26cb.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) startActivity(shareIntent);
      }
      break;

    case ContextMenuGroups.GET_TRACK_INFO:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemIndex);
        if (audioItem != null) {
          // showDialog leads to onPrepareDialog, which reads pendingAudioItem to start the lookup,
          // so it must be set first.
          this.pendingAudioItem = audioItem;
          showDialog(DIALOG_GETTING_TRACK_INFO_ID);
        }
      }
      break;

    case ContextMenuGroups.PLAY:
    case ContextMenuGroups.STREAM:
      playTrackAt(itemIndex);
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      break;

    case ContextMenuGroups.PAUSE:
      // Pause, and stop below, act only on the current row of the playlist the service is playing;
      // other rows are ignored.
      if (audioService != null && playlist != null) {
        boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
        boolean isCurrentTrack = false;
        if (playlistIsActive) isCurrentTrack = playlist.isCurrentIndex(itemIndex);
        if (playlistIsActive && isCurrentTrack) {
          audioService.playerType = 2;
          audioService.setActive(true);
          final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      break;
    case ContextMenuGroups.STOP:
      if (audioService != null && playlist != null) {
        boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
        boolean isCurrentTrack = false;
        if (playlistIsActive) isCurrentTrack = playlist.isCurrentIndex(itemIndex);
        if (playlistIsActive && isCurrentTrack) {
          audioService.playerType = 2;
          audioService.setActive(true);
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      break;

    // The current row is sought to 0 and its saved progress reset. Other rows only have their
    // saved progress reset, so playTrackAt starts them from 0.
    case ContextMenuGroups.REWIND:
      if (audioService != null && playlist != null) {
        boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
        boolean isCurrentTrack = false;
        if (playlistIsActive) isCurrentTrack = playlist.isCurrentIndex(itemIndex);
        boolean doUpdate = false;
        if (playlistIsActive && isCurrentTrack) {
          audioService.playerType = 2;
          audioService.setActive(true);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
          }
          doUpdate = true;
        } else {
          if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
            doUpdate = true;
          }
        }
        if (doUpdate) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
      break;

    // The play PendingIntent goes to the cache service, which fires it once the download finishes.
    // A direct call is used while bound, otherwise a DOWNLOAD intent with AUTOPLAY true.
    case ContextMenuGroups.DOWNLOAD_AND_PLAY:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemIndex);
        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
          int playCode = RequestCodes.next();
          PendingIntent autoPlayIntent =
            Podcast_1620301669_43dded26cb.createPlayPendingIntent(this, playlist, itemIndex, audioItem.title, playCode);
          if (autoPlayIntent != null) {
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
            } else {
              Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
              intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(intent);
            }
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
          } else {
            Toast.makeText(Podcast_1620301669_43dded26cb.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;

    case ContextMenuGroups.DOWNLOAD:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemIndex);
        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
          if (audioCacheService != null) {
            audioCacheService.startDownload(audioItem.uri, false);
          } else {
            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
      }
      break;

    case ContextMenuGroups.CANCEL_DOWNLOAD:
      if (playlist != null && audioCacheService != null) {
        AudioItem audioItem = playlist.getItem(itemIndex);
        if (audioItem != null) {
          audioCacheService.cancelDownload(audioItem.uri);
        }
      }
      break;

    // Deletion is confirmed by the DELETED broadcast, which shows a toast for items in this
    // playlist.
    case ContextMenuGroups.DELETE_FILE:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemIndex);
        if (audioItem != null) {
          if (audioCacheService != null) {
            audioCacheService.deleteCache(audioItem.uri);
          } else {
            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioItem.uri);
            startService(intent);
          }
        }
      }
      break;

    default:
      return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * A device with no TelephonyManager is treated as having telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm == null) return true;
    int phoneType = tm.getPhoneType();
    return phoneType != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks in turn that external storage is mounted, that the row holds an item, that the item is
   * not a live stream, and that a ringtone is only set on a device with telephony. It then passes
   * the item, the playlist folder and the sound type to SetRingtoneService.
   */
  private void setAsSound(int itemIndex, int ringtoneType) {
    boolean isExternalStorageAvailable = isExternalStorageMounted();
    if (!isExternalStorageAvailable) {
      Toast.makeText(Podcast_1620301669_43dded26cb.this,
        getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem audioItem = null;
    if (playlist != null) {
      if (playlist.isValidIndex(itemIndex)) {
        audioItem = playlist.getItem(itemIndex);
      }
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          Toast.makeText(Podcast_1620301669_43dded26cb.this,
            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
          return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(Podcast_1620301669_43dded26cb.this,
            R.string.unable_to_set_ringtone_on_wifi,
            Toast.LENGTH_LONG).show();
          return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
      } else {
        Toast.makeText(Podcast_1620301669_43dded26cb.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Podcast_1620301669_43dded26cb.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Names the sound type for messages; any type other than ringtone, notification or alarm throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType) {
    int id = 0;
    switch (ringtoneType) {
    case RingtoneManager.TYPE_RINGTONE:
      id = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      id = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      id = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(id);
  }

  /**
   * Uses the row saved in pendingItemIndex before the request and clears the pending pair
   * afterwards, whether or not the grant was given.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean granted = false;
    switch (requestCode) {
    case REQUEST_CODE_RINGTONE:
      granted = (grantResults.length > 0 &&
        grantResults[0] == PackageManager.PERMISSION_GRANTED);
      if (granted) {
        setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;

    case REQUEST_CODE_NOTIFICATION:
      granted = (grantResults.length > 0 &&
        grantResults[0] == PackageManager.PERMISSION_GRANTED);
      if (granted) {
        setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

    case REQUEST_CODE_ALARM:
      granted = (grantResults.length > 0 &&
        grantResults[0] == PackageManager.PERMISSION_GRANTED);
      if (granted) {
        setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Registers the playlist with the manager before starting SAVE, because the save intent carries
   * only the file name.
   */
  private void savePlaylistState() {
    final Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301669_43dded26cb.PlaylistManager.action.SAVE", null, this, Podcast_1620301669_43dded26cb_PlaylistManager.class);
    intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Podcast_1620301669_43dded26cb_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Sets the current index even when nothing can play. The item comes from the adapter, so with no
   * adapter or no service nothing starts. Saved progress of 0 or more becomes SEEK_TO; for
   * example, progress 0 starts from the beginning.
   */
  private void playTrackAt(int trackIndex) {
    if (playlist != null) playlist.setCurrentIndex(trackIndex);
    EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null) audioItem = adapter.getItem(trackIndex);
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
      if (audioCacheService != null) {
        int startPosition = audioCacheService.getProgress(audioItem.uri);
        if (startPosition >= 0) {
          intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", startPosition);
        }
      }
      startService(intent);
      titleView = null;
      // Binds again with the same intent when not bound, so control through audioService resumes
      // once the connection arrives.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE. One
   * Toast is reused, so rapid taps replace its text rather than queueing new toasts.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) audioService.setRepeatMode(repeatMode);
    if (playlist != null) playlist.repeatMode = repeatMode;
    SharedPreferences prefs = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      if (message != null && message.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(Podcast_1620301669_43dded26cb.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  private Toast toast = null;
  private int defaultSentinel = 0xDFFFFFFF;
  private static boolean allowDownloadAndPlay = true;
  /**
   * Bound to the thread that creates the activity; the track-info results are posted through it.
   */
  private final Handler handler = new Handler();

  /**
   * Keeps the text in statusText for the saved bundle and looks up the title view lazily.
   */
  private void setStatusText(String newText) {
    statusText = newText;
    if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) titleView.setText(newText);
  }

  /**
   * Without a title, the label is just the uri. With a title, up to three non-empty extras are
   * added in brackets, such as title "Talk", artist "Show" and a year, giving "Talk (Show,
   * formatted date) " and then the uri. The result is wrapped in the listening_to string.
   */
  private String buildTrackLabel(final AudioItem audioItem) {
    String trackLabel = "";
    if (audioItem != null) {
      String trackText = audioItem.title;
      if (trackText == null || trackText.length() <= 0) {
        trackText = audioItem.uri;
        if (trackText != null && trackText.length() > 0) {
          trackLabel = audioItem.uri;
        }
      } else {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          trackText += " (";
          if (hasArtist) {
            trackText += artist;
            if (hasAlbum) trackText += ", " + album;
            if (hasYear) {
              // The year string is parsed and shown as an abbreviated date through DateUtils.
              Date yearDate = DateParser.parse(year);
              trackText += ", " +
                DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
                  DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasAlbum) {
            trackText += album;
            if (hasYear) {
              Date yearDate = DateParser.parse(year);
              trackText += ", " +
                DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
                  DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasYear) {
            Date yearDate = DateParser.parse(year);
            trackText += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
              DateUtils.FORMAT_ABBREV_ALL);
          }

          trackText += ")";
        }
        trackLabel = (trackText.length() > 0 ? trackText + " " : trackText) + audioItem.uri;
      }
    }
    return getString(R.string.listening_to, trackLabel);
  }

  private int defaultSentinelAlt = 0xDFFFFFFF;
  private int displayRotation = -1;
  private PlayerType playMode = PlayerType.STREAM;
  private boolean timeVisible = false;
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Each run flips the current-time view between visible and invisible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(
    new Runnable() {
      @Override
      public void run() {
        if (currentTimeView != null) {
          if (timeVisible) currentTimeView.setVisibility(View.VISIBLE);
          else currentTimeView.setVisibility(View.INVISIBLE);
          timeVisible = !timeVisible;
        }
      }
    });

  /**
   * Shows the service's position on the seek bar and time view, and reschedules itself every 1000
   * ms only while the service is playing. A position of -1 shows "0:00".
   */
  private Runnable progressUpdater =
    new Runnable() {
      @Override
      public void run() {
        if (audioService != null) {
          if (seekBar != null) {
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
              seekBar.setProgress(currentPosition);
              if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
              if (currentTimeView != null) {
                currentTimeView.setText(TimeFormatter.formatTime(currentPosition));
              }
            } else {
              seekBar.setProgress(currentPosition);
              if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
              if (currentTimeView != null) {
                currentTimeView.setText("0:00");
              }
            }
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    };

  /**
   * Hears either track info task for the item being looked up (pendingAudioItem when it is made):
   * a result goes to onTrackInfoReady, a failed lookup to onTrackInfoFailed with the failing uri
   * (null for a file whose tags could not be read).
   */
  abstract class TrackInfoListener implements StreamInfoTask.DownloadListener, TrackInfoCallback {
    /**
     * Captured when the listener is built, so callbacks report the item that was being looked up
     * even if pendingAudioItem changes later.
     */
    private final AudioItem audioItem = pendingAudioItem;
    private boolean failed;

    public abstract void onTrackInfoReady(AudioItem audioItem, StationInfo stationInfo);

    public abstract void onTrackInfoFailed(String html, AudioItem audioItem);

    @Override
    public void onError(String url, int code) {
      // Marks failure so that station info arriving afterwards is not shown.
      failed = true;
      onTrackInfoFailed(url, audioItem);
    }

    @Override
    public void onStationInfo(StationInfo info) {
      if (!failed) onTrackInfoReady(audioItem, info);
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
      // A null TrackInfo counts as a failure with null html; otherwise the info dialog opens with
      // empty station info.
      if (info == null) onTrackInfoFailed(null, audioItem);
      else onTrackInfoReady(audioItem, StationInfo.empty());
    }
  }

  /**
   * Clears the pending task and item at once, then on the handler closes the progress dialog,
   * fills the trackInfo fields and opens the info dialog. Artist, album and year are left empty,
   * and the description comes from the item.
   */
  private void showTrackInfo(final AudioItem audioItem, final StationInfo stationInfo) {
    pendingTask = null;
    pendingAudioItem = null;
    if (handler != null)
      handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
            String title = "";
            String album = "";
            String artist = "";
            String year = "";
            String shoutcast = "";
            String description = audioItem.description;
            if (stationInfo != null && stationInfo != StationInfo.empty()) {
              String eol = System.getProperty("line.separator");
              // With a song title, the title becomes the item title, two line separators, then the
              // song; for example "Live" sits two lines below the station title.
              if (stationInfo.getSongTitle().length() > 0) title = audioItem.title + eol + eol + stationInfo.getSongTitle();
              else title = audioItem.title;
              // A non-zero status reads as online; listener counts and bitrate follow, one per
              // line.
              shoutcast =
                getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                  getString(R.string.metadata_current_listeners,
                    stationInfo.currentListeners,
                    stationInfo.uniqueListeners) + eol +
                  getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) + eol +
                  getString(R.string.metadata_max_listeners, stationInfo.maxListeners) + eol +
                  getString(R.string.metadata_bitrate, stationInfo.bitrate);
            } else {
              title = audioItem.title;
            }
            trackInfoTitle = title;
            trackInfoShoutcast = shoutcast;
            trackInfoArtist = artist;
            trackInfoAlbum = album;
            trackInfoYear = year;
            trackInfoDescription = description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO_ID);
            isNewSource(audioItem.uri);
          }
        });
  }

  /**
   * False for a null url, and for a url equal to the html kept from the last failed lookup.
   */
  private boolean isNewSource(String url) {
    return (url != null && !url.equals(lastBad7Html));
  }

  /**
   * True only when both sides are present and the service plays this playlist.
   */
  private boolean isPlaylistActive() {
    boolean isActive = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    return isActive;
  }

  private boolean allowRingtoneSet = false;
  private boolean allowNotificationSet = false;
  private boolean allowShareMenu = true;
  private boolean shareEnabled = true;

  /**
   * A position of -1 (no fully visible row) is saved as 0. The playback state name and current
   * index are stored with it when a playlist exists.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) position = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int position = prefs.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(position);
    }
  }

  /**
   * Creates the adapter on first use, otherwise hands it the new playlist and the cache, and
   * restores the saved scroll. An autoplay request then plays its track, or track 0 when one is
   * pending, if the service is stopped or paused on another list.
   */
  private void refreshList() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new EpisodeListAdapter(this, this, this,
          playlist, audioCacheService, R.layout.podcast_list_row_podcast_1620301669_43dded26cb));
    } else {
      EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) adapter.setCache(audioCacheService);
      }
    }
    restoreScrollPosition();
    if (playlist != null && audioService != null) {
      boolean isActive;
      if (autoPlayTrack >= 0) {
        isActive = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        isActive = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
          playTrackAt(0);
        }
      } else return;
      autoPlayPending = false;
    }
  }
}
