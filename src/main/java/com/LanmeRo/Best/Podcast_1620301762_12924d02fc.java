/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads, ringtone assignment
 * and track-info lookups through an audio service, an audio cache service and a playlist manager
 * service. onCreate either builds the playlist directly from resource arrays or asks the playlist
 * manager to load a saved JSON copy. The manager's local broadcasts, handled by
 * PlaylistManagerReceiver, install each new list, hand it to the audio service and rebind the
 * adapter. onStart binds both services and registers four local receivers, and onStop saves state,
 * unbinds the services and unregisters the receivers. CacheSyncTask runs off the main thread and
 * checks cache entries against files on disk and the live player state. Context-menu items carry
 * the track index as their item ID and the action as their group ID, and a track-info request
 * shows managed dialog 3 (progress) and then dialog 2 (result).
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click, track-click and context-menu listener, which is why
 * refreshAdapter passes this activity three times when it builds the EpisodeListAdapter.
 */
public class Podcast_1620301762_12924d02fc extends AndromoActivity
            implements View.OnClickListener,
                       EpisodeListAdapter.TrackClickListener,
                       EpisodeListAdapter.ContextMenuListener {
   /**
    * Static, so one helper is shared by every instance of this screen; it is consulted only by
    * isParentReachable, with the key "material".
    */
   static private AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
   @Override
   public String[] getParentClassNamesArray() {
      // The parent class names come from a string-array resource rather than code, so changing the
      // up-navigation chain means editing that array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   @Override
   protected boolean isParentReachable() {
      return activityHelper.isReachable(this, "material");
   }
   /**
    * -1 means no swatch has been resolved yet; onCreate fills it from the theme color once, and
    * the share actions later pass it to ResourceHelper.getAppName when they fall back to the app
    * name.
    */
   int toolbarSwatch = -1;
   /**
    * Holds the last real swatch color reported to onToolbarSwatchReady; a report of -1 leaves the
    * previous value in place.
    */
   private int toolbarColor;
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast";
   }
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast_1620301762_12924d02fc_activity_title);
   }

   /**
    * Static, so the setting is shared by all instances; populateContextMenu reads it to decide
    * whether the download entries may be offered for remote, uncached tracks.
    */
   private static boolean downloadEnabled = true;
   /**
    * Together with pendingItemId, remembers which ringtone action (group 1, 2 or 3) and which
    * track index were chosen while the app waits for the write-settings screen or the storage
    * permission dialog; -1 in either field means nothing is pending, and every exit path resets
    * both.
    */
   private int pendingRequestGroup = -1;
   private int pendingItemId = -1;
   /**
    * True while the track-info dialog (id 2) is on screen; it is saved across recreation and, when
    * true at creation, makes onCreate request the playlist with a max age of 0 instead of one day.
    */
   boolean showingTrackInfo;

   /**
    * Last text passed to setTrackTitle; it is saved in the bundle and re-applied to the title view
    * when the activity is recreated.
    */
   private String statusText;
   private Playlist playlist;
   private AudioCacheService audioCacheService;
   /**
    * Cleared when the cache service disconnects.
    */
   private CacheSnapshot dataSource;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * A single Toast is kept and its text replaced, so tapping the repeat control several times
    * updates one message instead of queuing several.
    */
   private Toast toast = null;
   /**
    * These three flags gate the ringtone, notification and alarm actions in onContextItemSelected;
    * all start false, and when a flag is false its action does nothing.
    */
   private boolean allowRingtone = false;
   private boolean allowNotification = false;
   private boolean allowAlarm = false;
   /**
    * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
    * from the menu.
    */
   private boolean showShareAction = true;

   /**
    * Builds the event name from the activity type: "Podcast" lower-cased gives "podcast", and
    * appending "_event" yields "podcast_event".
    */
   private static String getAnalyticsEventName() {
      return "Podcast".toLowerCase() + "_event";
   }
   
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
      // -1 signals that no swatch was extracted, so the previously stored color is kept.
      if (swatchColor != -1) {
         toolbarColor = swatchColor;
      }
   }
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The manager is fetched before anything else because onStart, which runs after onCreate,
      // registers every receiver through it, and onStop unregisters them through the same
      // instance.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Podcast_1620301762_12924d02fc_activity_title);

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Fixed size lets the RecyclerView skip re-measuring itself when only row contents change,
      // which is what the frequent notifyDataSetChanged calls do.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      // Becomes true only when the saved state shows that a track-info lookup was still running;
      // it then forces a fresh playlist load below.
      boolean needsAutoLoad = false;

      // Only resolved once per instance, since the field starts at -1 and is never reset to it.
      if (toolbarSwatch == -1) {
         toolbarSwatch = ResourceHelper.getThemeColor(this);
      }

      // Every key read here must match the key written in onSaveInstanceState, including the
      // unusual "LastBad7Html"; a mismatched key silently restores null, false or 0.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
         // A non-null item means a lookup was interrupted by the recreation; the restored item is
         // later picked up when dialog 3 is prepared again.
         if (gettingTrackInfo != null) {
            needsAutoLoad = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         // Defaults to 0, so a bundle saved while the info dialog was closed opens the dialog
         // scrolled to the top next time.
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                  
         statusText = savedInstanceState.getString("StatusText");
         // The title is only touched when a status text was saved, so a fresh layout keeps its
         // default title.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         
         // Carries over a refresh spinner that was requested before the options menu existed, so
         // onCreateOptionsMenu can start it once the refresh item is available.
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent startIntent = getIntent();
      if (startIntent != null) {
         // -1 means no auto-play; a value of 0 or more is consumed once, either when the audio
         // service connects or when refreshAdapter runs with both the playlist and the service
         // present, and then reset to -1.
         autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
         startIntent.getBooleanExtra("fromNotification", false);
      }

      refreshPending = false;
      // When the manager is already loading or expanding, the activity starts no new work and
      // waits for the manager's broadcast to deliver the playlist.
      boolean isLoadingOrExpanding = Podcast_1620301762_12924d02fc_PlaylistManager.isLoadingOrExpanding(Podcast_1620301762_12924d02fc.this);
      
      // If there is no currently loading or expanding playlist in the PlaylistManager...
      if (!isLoadingOrExpanding) {
         // Whether the list must be expanded by the manager service is decided from the track-type
         // and track-file arrays together.
         playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301762_12924d02fc_track_types,
                                                        R.array.Podcast_1620301762_12924d02fc_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // Worked value: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The max age drops to 0
            // when the info dialog was showing or a lookup was interrupted, so the manager is
            // asked for the playlist without the one-day allowance.
            long maxAge = ((!showingTrackInfo) && (!needsAutoLoad)) ? (24 * 60 * 60 * 1000) : 0;
            loadPlaylist(maxAge);
         }
         else {
            // Non-expandable lists are built synchronously from the four parallel resource arrays,
            // using the same key, item class and modes that requestPlaylistExpand uses, and the
            // adapter is bound right away because no manager broadcast will follow.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.key = "Podcast_1620301762_12924d02fc/podcast_playlist_17";
            builder = builder.withResources(this, R.array.Podcast_1620301762_12924d02fc_track_files,
                                          R.array.Podcast_1620301762_12924d02fc_track_titles,
                                          R.array.Podcast_1620301762_12924d02fc_track_descriptions,
                                          R.array.Podcast_1620301762_12924d02fc_track_types);
            builder.expandMode = Playlist.ExpandMode.MANUAL;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301762_12924d02fc_Episode";
            this.playlist = builder.build();
            refreshAdapter();
         }
      }
      else {
         // On a fresh start while the manager is busy, the expandable flags are recomputed; after
         // recreation the values restored from the bundle are kept instead.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301762_12924d02fc_track_types,
                                                           R.array.Podcast_1620301762_12924d02fc_track_files);
            needRefreshAction = playlistExpandable;
         }

         // An expansion already in flight gets the spinner back; the PLAYLIST_EXPANDED broadcast
         // or an ERROR_EXPANDING status stops it again.
         if (Podcast_1620301762_12924d02fc_PlaylistManager.isExpanding(Podcast_1620301762_12924d02fc.this)) {
            startRefreshAnimation();
         }
      }
      // Makes the hardware volume keys adjust the music stream on this screen even when nothing is
      // playing.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(Podcast_1620301762_12924d02fc.this, layout);
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         // getRotation returns one of the Surface rotation constants; -1 stays in place when no
         // default display is available.
         displayRotation = display.getRotation();
      }
   }

   /**
    * Builds the PLAY intent for AudioService that a finished download uses to start playback. It
    * carries the track index, player type 2, the playlist ID when a list is given, the manager's
    * action prefix and an optional title, plus a PendingIntent that asks the playlist manager to
    * load the saved JSON playlist.
    */
   private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
      Intent playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);
      playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
      playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
      if (playlist != null) {
         playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
      }
      playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX",
                          Podcast_1620301762_12924d02fc_PlaylistManager.getActionPrefix());
      // The title extra is added only when non-empty, so a missing or blank title leaves the extra
      // absent rather than empty.
      if ((title != null) && (title.isEmpty() == false)) {
         playIntent.putExtra("com.LanmeRo.Best.extra.TITLE", title);
      }

      Intent loadIntent = Podcast_1620301762_12924d02fc_PlaylistManager.createLoadIntent(context,
                                                                 "Podcast_1620301762_12924d02fc_playlist.json");
      
      // A fresh request code from RequestCodes.next() keeps this PendingIntent distinct;
      // PendingIntents with equal intents and the same request code are treated as the same one,
      // so reusing a code would reuse an earlier entry.
      PendingIntent loadPendingIntent = PendingIntent.getService(context,
                                           RequestCodes.next(), loadIntent, 0);
      playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
      return playIntent;
   }

   /**
    * The caller supplies the request code; onContextItemSelected takes a new one from
    * RequestCodes.next() for each download-and-play so separate downloads do not share one
    * PendingIntent.
    */
   static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
      Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);
      PendingIntent playPendingIntent = PendingIntent.getService(context, requestCode, playIntent, 0);
      return playPendingIntent;
   }

   /**
    * Listens to the audio service's local broadcasts; everything is ignored unless this screen's
    * playlist is the one the service currently holds, so broadcasts about other lists never touch
    * these rows.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
           if (!isPlaylistPlaying()) {
              return;
           }

         // A state change redraws all rows so the per-row play and pause indicators follow the new
         // state.
         if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
            int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
            RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
            if (dataAdapter != null) {
               dataAdapter.notifyDataSetChanged();
            }
         }
         else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates only apply while the seek bar reference is set; onStop clears it,
            // which silences these updates until it is set again. The seek position extra defaults
            // to 0.
            if (progressBar != null) {
               int seekPosition = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
               progressBar.setProgress(seekPosition);
               // The time view is looked up once and cached in the field, which setCurrentTime
               // also uses.
               if (currentTimeView == null) {
                  currentTimeView = (TextView)findViewById(R.id.time_current);
               }
               if (currentTimeView != null) {
                  currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
               }
            }
         }
         else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
         }
         else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
            // The error text goes through setTrackTitle, so it is also stored in statusText and
            // survives a recreation.
            String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }
   
   /**
    * Listens to the cache service's local broadcasts and keeps the rows and the cache bookkeeping
    * up to date with downloads, deletions and cache loads.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Status changes cover any download or playback state change of a cached item, so the
         // whole list is redrawn.
         if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
            if (dataAdapter != null) {
               dataAdapter.notifyDataSetChanged();
            }
         }
         else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action)
                     || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0)) {
               if (playlist != null) {
                  playlist.indexOfUri(fromUri);
               }
            }
         }
         else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0)) {
               if (playlist != null) {
                  int trackIndex = playlist.indexOfUri(fromUri);
                  if (trackIndex != -1) {
                     Toast.makeText(Podcast_1620301762_12924d02fc.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                  }
               }
            }
         }
         else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
            // Only the shared audio_cache.dat file or this podcast's own cache file trigger work;
            // once either has loaded, a new CacheSyncTask reconciles the rows against the loaded
            // data and the list is redrawn.
            String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
            if (fileName != null) {
               if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1620301762_12924d02fc_cache.dat")) {
                  startCacheSync();
                  RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
                  if (dataAdapter != null) {
                     dataAdapter.notifyDataSetChanged();
                  }
               }
            }
         }
         else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
         }
         else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
            // Error text is shown only when present and non-empty; a blank error message produces
            // no toast.
            String error = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
            if ((error != null) && (error.length() > 0)) {
               Toast.makeText(Podcast_1620301762_12924d02fc.this, error, Toast.LENGTH_LONG).show();
            }
         }
      }
   }
   
   /**
    * Reconciles each playlist item's cache entry with the files on disk and with what the audio
    * service is doing, on a background thread. doInBackground returns whether any entry changed,
    * and onPostExecute redraws the list only in that case. Cancellation is checked before each
    * item, so startCacheSync and onStop can stop a run between items.
    */
   final class CacheSyncTask extends AsyncTask {
      public CacheSyncTask() {
      }
      
      @Override
      protected Object doInBackground(Object[] params) {
         // The service is read into a local once, so a later onStop that sets the field to null
         // does not change which service this run uses.
         AudioCacheService audioCacheService = Podcast_1620301762_12924d02fc.this.audioCacheService;
         boolean changed = false;
         if ((playlist != null) && (audioCacheService != null)) {
            // Storage and download availability are checked once per run rather than once per
            // item.
            boolean storageReady = StorageUtils.isExternalStorageAvailable();
            boolean canDownload = StorageUtils.canDownload();
            // With the audio service bound, the first loop also corrects playing, streaming and
            // paused states; without it, the second loop only checks files.
            if (audioService != null) {
               // When this playlist is not the one being played, AudioItem.empty() is what each
               // item is compared against as the current item.
               boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
               AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
               
               int itemsLength = playlist.size();
               for (int i=0; (i<itemsLength) && (!isCancelled()); i++) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String fromUri = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);
                     // Rules for cached items: retained with its file gone becomes unretained;
                     // DOWNLOADED but not retained becomes retained if the file exists, or goes
                     // back to NONE if it does not.
                     if (audioCacheService.isCached(fromUri)) {
                        CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                        if (cacheItem.retained) {
                           // The file counts as present only when storage is available, the cache
                           // entry has a non-empty file name and a file exists at the path the
                           // service builds from that name.
                           boolean fileExists = storageReady && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                                 && ((new File(audioCacheService.getFilePath(cacheItem.fileName))).exists() == true);
                           // If the file no longer exists, clear its downloaded flag.
                           if (!fileExists) {
                              changed = true;
                              audioCacheService.setRetained(fromUri, false);
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean fileExists = storageReady && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                                 && ((new File(audioCacheService.getFilePath(cacheItem.fileName))).exists() == true);
                           // If the file exists, mark it as downloaded.
                           if (fileExists) {
                              changed = true;
                              audioCacheService.setRetained(fromUri, true);
                           }
                           // Otherwise, reset download state.
                           else {
                              changed = true;
                              audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                           }
                        }
                        
                        // A queued download is resumed only when downloading is allowed and the
                        // item is remote and not a live stream; live streams cannot be downloaded.
                        CacheItem.CacheState itemCacheState = cacheItem.state;
                        // If queued downloads may resume and this item is queued, start it.
                        if (canDownload && (itemCacheState == CacheItem.CacheState.QUEUED)) {
                           if (item.isRemote() && !item.type.isLiveStream()) {
                              audioCacheService.startDownload(item.uri, false);
                           }
                        }
                        // If the state of this cache item needs to be reset.
                        else if ((itemCacheState == CacheItem.CacheState.PLAYING) || (itemCacheState == CacheItem.CacheState.STREAMING)) {
                           if (!isPlaylistPlaying || !isCurrentItem) {
                              changed = true;
                              audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                           }
                        }
                     }
                     // This runs for the current item of the playing list whether or not it is
                     // cached, so its row always reflects the live player: STREAMING or PLAYING
                     // while playing, PAUSED while paused.
                     if (isPlaylistPlaying && isCurrentItem) {
                        if (audioService.isPlaying()) {
                           changed = true;
                           if (audioService.isStreaming()) {
                              audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                           }
                           else {
                              audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                           }
                        }
                        else if (audioService.isPaused()) {
                           changed = true;
                           audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                        }
                     }
                  }
               }
            }
            else {
               int itemsLength = playlist.size();
               for (int i=0; (i<itemsLength) && (!isCancelled()); i++) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String fromUri = item.uri;
                     if (audioCacheService.isCached(fromUri)) {
                        CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                        if (cacheItem.retained) {
                           boolean fileExists = storageReady && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                                 && ((new File(audioCacheService.getFilePath(cacheItem.fileName))).exists() == true);
                           // If the file no longer exists, clear its downloaded flag.
                           if (!fileExists) {
                              changed = true;
                              audioCacheService.setRetained(fromUri, false);
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // Here any DOWNLOADED item counts as a change, whether it ends up
                           // retained or reset.
                           changed = true;
                           boolean fileExists = storageReady && (audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                                 && ((new File(audioCacheService.getFilePath(cacheItem.fileName))).exists() == true);
                           // If the file exists, mark it as downloaded.
                           if (fileExists) {
                              audioCacheService.setRetained(fromUri, true);
                           }
                           // Otherwise, reset download state.
                           else {
                              audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                           }
                        }
                     }
                  }
               }
            }
         }
         else if (playlist != null) {
            if (audioCacheService != null) {
            }
            else {
            }
         }
         // The boolean is autoboxed to Boolean because the task is a raw AsyncTask; onPostExecute
         // casts it back.
         return changed;
      }

      @Override
      protected void onPostExecute(Object changed) {
         // A cancelled run never redraws, and an uncancelled run redraws only when at least one
         // entry changed.
         if (!isCancelled()) {
            if (((Boolean)changed).booleanValue() == true) {
               if (recyclerView != null) {
                  RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
                  if (dataAdapter != null) {
                     dataAdapter.notifyDataSetChanged();
                  }
               }
            }
         }
      }
      
      @Override
      protected void onCancelled() {
      }
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The in-progress item is stored only while a lookup is running, which is exactly what
      // onCreate tests to decide whether a lookup was interrupted.
      if (gettingTrackInfo != null) {
         outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is taken from the live view only while the dialog is showing; otherwise
      // no offset is written, so the next restore defaults it to 0.
      if ((showingTrackInfo == true) && (trackInfoView != null)) {
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }
   
   /**
    * Created during construction on the main thread, so posted runnables run on the main thread;
    * the track-info callbacks rely on it to touch dialogs and views.
    */
   final Handler uiHandler = new Handler();
   /**
    * These six strings feed the sections of the track-info dialog; setTrackInfo fills them,
    * onPrepareDialog shows a section only when its string is non-empty, and all six are saved
    * across recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical scroll offset of the info dialog's scroll view; 0 for a fresh result, otherwise the
    * value saved before a recreation.
    */
   int trackInfoScrollY;
   /**
    * The item whose info is being fetched: set before dialog 3 is shown and cleared when the
    * lookup finishes, fails or is cancelled.
    */
   AudioItem gettingTrackInfo;
   /**
    * Kept so the progress dialog's cancel action and onDestroy can cancel the running lookup.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Volatile, so a value written on another thread is seen by the main thread, where isNewHtml
    * compares a stream URI against it.
    */
   volatile String lastBadHtml;
   
   /**
    * Fills the dialog fields from an item and optional station data. With station data, a
    * non-empty song title is added under the item title after two line separators, so "Episode 5"
    * with song "Live Song" becomes "Episode 5", a blank line, then "Live Song". The station block
    * has five lines: online or offline status, current and unique listeners, peak listeners, max
    * listeners and bitrate. Artist, album and year are always set to empty, which hides those
    * sections.
    */
   private void setTrackInfo(AudioItem item, StationInfo info) {
      String shoutcast;
      // The empty-station check compares references with StationInfo.empty(), so only that exact
      // object counts as no data.
      if ((info != null) && (info != StationInfo.empty())) {
         String lineSeparator = System.getProperty("line.separator");
         trackInfoTitle = (info.getSongTitle().length() > 0)
                             ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
         shoutcast = new StringBuilder()
                        .append(getString((info.status != 0) ? R.string.metadata_status_online
                                                             : R.string.metadata_status_offline))
                        .append(lineSeparator)
                        .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                        .append(lineSeparator)
                        .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                        .append(lineSeparator)
                        .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                        .append(lineSeparator)
                        .append(getString(R.string.metadata_bitrate, info.bitrate))
                        .toString();
      }
      else {
         trackInfoTitle = item.title;
         shoutcast = "";
      }
      trackInfoShoutcast = shoutcast;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      // The description comes from the playlist item itself, not from the station data.
      trackInfoDescription = item.description;
   }

   /**
    * Called when a lookup finishes. The lookup state is cleared at once, while the dialog work is
    * posted to the main thread: the progress dialog is removed, the fields are filled, the scroll
    * offset reset, the showing flag set and dialog 2 shown, in that order.
    */
   void onTrackInfoReady(final AudioItem item, final StationInfo info) {
      trackInfoTask = null;
      gettingTrackInfo = null;
      if (uiHandler != null) {
         uiHandler.post(new Runnable() {
            @Override
            public void run() {
               // removeDialog dismisses the progress dialog and discards the managed instance, so
               // the next request creates a new one.
               removeDialog(3);
               setTrackInfo(item, info);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewHtml(item.uri);
            }
         });
      }
   }

   /** Used by the track-info callbacks ($16, $17) once a lookup is over: its task and item go. */
   static void resetTrackInfoState(Podcast_1620301762_12924d02fc owner) {
      // Clearing gettingTrackInfo means a later onSaveInstanceState stores no lookup, so a
      // recreated activity will not think one was interrupted.
      owner.trackInfoTask = null;
      owner.gettingTrackInfo = null;
   }

   /** Used by the track-info callbacks ($16, $17): a fresh result opens scrolled to the top. */
   static void refreshTrackInfoViews(Podcast_1620301762_12924d02fc owner) {
      owner.trackInfoScrollY = 0;
   }

   /** Used by the track-info callbacks ($16, $17): nothing more is due before the dialog shows. */
   static void notifyTrackInfoChanged(Podcast_1620301762_12924d02fc owner) {
   }
   
   /**
    * -1 until onCreate reads the default display's rotation.
    */
   int displayRotation = -1;
   /**
    * Inflated in onCreateDialog for id 2 and kept so onPrepareDialog can fill it and
    * onSaveInstanceState can read its scroll position; null until the dialog is first created.
    */
   View trackInfoView;

   private int pendingSeekPosition = -536870913;
   /**
    * -1 means no auto-play is pending; see the AutoPlayTrack extra read in onCreate.
    */
   private int autoPlayTrack = -1;

   /**
    * Starts from SEQUENTIAL; the fallbacks to the playlist's mode, then the service's mode, apply
    * only when that starting value is null.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         }
         else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * Checks the request in order, stopping at the first failure with a toast that names the sound
    * type: external storage must be mounted, a playlist must exist, the index must be valid, the
    * item must not be a live stream, and a ringtone additionally needs a device with telephony.
    * When every check passes, SetRingtoneService is started with the item, the playlist folder and
    * the RingtoneManager type.
    */
   private void applyRingtone(int trackIndex, int ringtoneType) {
      boolean success = true;
      if (!isExternalStorageMounted()) {
         String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
         Toast.makeText(Podcast_1620301762_12924d02fc.this, message, Toast.LENGTH_LONG).show();
         success = false;
      }
      else {
         if (playlist != null) {
            // An invalid index produces a null item, which leads to the
            // could-not-get-selected-item toast rather than an exception.
            AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                 String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                 Toast.makeText(Podcast_1620301762_12924d02fc.this, message, Toast.LENGTH_LONG).show();
                 success = false;
               }
               else if (!isPhoneDevice()) {
                  if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(Podcast_1620301762_12924d02fc.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                     success = false;
                  }
               }
               
               if (success) {
                  Intent ringtoneIntent = new Intent(Podcast_1620301762_12924d02fc.this, SetRingtoneService.class);
                  ringtoneIntent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", audioItem);
                  ringtoneIntent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  ringtoneIntent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(ringtoneIntent);
               }
            }
            else {
               String message = getString(R.string.error_could_not_get_selected_item);
               
               Toast.makeText(Podcast_1620301762_12924d02fc.this, message, Toast.LENGTH_LONG).show();
               success = false;
            }
         }
         else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(Podcast_1620301762_12924d02fc.this, message, Toast.LENGTH_LONG).show();
            success = false;
         }
      }
   }
   
   /**
    * Maps RingtoneManager.TYPE_NOTIFICATION (2), TYPE_RINGTONE (1) and TYPE_ALARM (4) to display
    * names; any other value throws IllegalArgumentException, so callers must pass only these
    * three. Every caller in this class passes 1, 2 or 4.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int resId;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_NOTIFICATION : {
            resId = R.string.notification_sound;
            break;
         }
         case RingtoneManager.TYPE_RINGTONE : {
            resId = R.string.ringtone;
            break;
         }
         case RingtoneManager.TYPE_ALARM : {
            resId = R.string.alarm_sound;
            break;
         }
         default : {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      }
      return getString(resId);
   }

   /**
    * Registered in onStart and unregistered in onStop together with the other three receivers.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   // Hands the newly loaded playlist to the audio service, keeping the current track where possible.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if ((audioService != null) && (newPlaylist != null)) {
         Playlist audioServicePlaylist = audioService.getPlaylist();
         // When the service holds no playlist, the new list is handed over directly without
         // copying an index or playback state.
         if (audioServicePlaylist != null) {
            Playlist.prepare();
            // When the service already holds this very list object, only the playback state is copied
            // below. A list that is not even the same list is left in the service untouched. For
            // the same list, the current track is carried into the new copy.
            if (audioServicePlaylist != newPlaylist) {
               // If the audio service's playlist does not match the one
               // we just loaded, just return.
               if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               // The service's current index is kept if it still points at the service's current
               // item. Otherwise the new list is searched for that item, first by item and then by
               // URI alone, and -1 results when the service has no current item.
               int currentIndex = audioServicePlaylist.getCurrentIndex();
               if (!audioServicePlaylist.isValidIndex(currentIndex)
                     || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     currentIndex = newPlaylist.indexOf(currentItem);
                     if (currentIndex == -1) {
                        // Try again using only the URI.
                        currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else {
                     currentIndex = -1;
                  }
               }
               // Only a valid index is applied, so a track that disappeared from the new list
               // leaves the new list's own current index untouched.
               if (newPlaylist.isValidIndex(currentIndex)) {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }
            // The playback state is copied whenever the service already held a list that was not
            // rejected above, which keeps the play, pause and stop entries in the context menu in
            // line with the player.
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         // Player type 2 is what every intent and service call in this class uses for this screen.
         audioService.playerType = 2;
      }
   }
   
   /**
    * Handles the playlist manager's broadcasts: loaded and expanded lists are installed, a failed
    * load falls back to expansion, and expansion errors stop the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.LanmeRo.Best.Podcast_1620301762_12924d02fc.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced, so it compares against the old list;
            // it is also true when the service has no playlist at all.
            boolean isPlaylistPlaying = false;
            if (audioService != null) {
               isPlaylistPlaying = (audioService.getPlaylist() == null)
                                        || audioService.getPlaylist().isSameAs(playlist);
            }

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The new list is read from the manager's static current playlist; if none is there,
            // the screen keeps its old list unchanged.
            Playlist newPlaylist = Podcast_1620301762_12924d02fc_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshAdapter();
               // A loaded list is written back to file here; an expanded list needs no save call
               // because requestPlaylistExpand asks the manager to save after expanding.
               savePlaylistToFile();
               if (isPlaylistPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               // Rebuilding the menu re-runs onPrepareOptionsMenu, so the go-to-current-track item
               // follows the new list.
               supportInvalidateOptionsMenu();
            }
         }
         else if ("com.LanmeRo.Best.Podcast_1620301762_12924d02fc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When no saved list can be loaded, the playlist is rebuilt from the resource arrays
            // through an expansion, which also starts the spinner.
            requestPlaylistExpand();
         }
         else if ("com.LanmeRo.Best.Podcast_1620301762_12924d02fc.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean isPlaylistPlaying = false;
            if (audioService != null) {
               isPlaylistPlaying = (audioService.getPlaylist() == null)
                                        || audioService.getPlaylist().isSameAs(playlist);
            }

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Podcast_1620301762_12924d02fc_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshAdapter();
               if (isPlaylistPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               supportInvalidateOptionsMenu();
            }
            // No need for busy animation anymore.
            stopRefreshAnimation();
         }
         else if ("com.LanmeRo.Best.Podcast_1620301762_12924d02fc.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("com.LanmeRo.Best.Podcast_1620301762_12924d02fc.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status extra must be the exact name of a PlaylistStatus constant, because
            // valueOf throws IllegalArgumentException for anything else; only ERROR_EXPANDING
            // stops the spinner.
            String statusText = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
            if (statusText != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);
               switch (status) {
                  case ERROR_EXPANDING : {
                     stopRefreshAnimation();
                     break;
                  }
                  default : {
                     break;
                  }
               }
            }
         }
      }
   }
   
   /**
    * A receiver field is non-null exactly while that receiver is registered; onStart registers
    * only when the field is null, and onStop unregisters and nulls it.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private AudioCacheServiceReceiver audioCacheReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Held so that a newer sync can cancel an older one and onStop can cancel the last one.
    */
   private CacheSyncTask cacheSyncTask;
   
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder binder) {
         // The binder must be a ServiceBinder; the service comes from its reference, and the null
         // check below covers the case where that reference no longer yields a service.
         audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
         audioServiceBound = true;

         if ((playlist != null) && (audioService != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
               // When the service already holds a non-empty list that matches this one, the
               // activity adopts the service's object so both share one current index and playback
               // state, and the adapter is pointed at it.
               if (playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.playerType = 2;
                  audioService.setActive(true);
                  EpisodeListAdapter dataAdapter = (EpisodeListAdapter)(recyclerView.getAdapter());
                  if (dataAdapter != null) {
                     dataAdapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               audioService.setActive(true);
            }

            // A sync is started now because playback states can only be reconciled once the audio
            // service is known.
            startCacheSync();

            // A requested auto-play track starts only when the player is stopped, or paused on a
            // different list, so a track already playing or paused in this list is not restarted;
            // the request is then cleared so a later reconnect does not replay it.
            if (autoPlayTrack >= 0) {
               boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
               if ((audioService.isStopped() == true)
                         || ((audioService.isPaused() == true) && (!samePlaylist))) {
                  playTrack(autoPlayTrack);
               }
               refreshPending = false;
               autoPlayTrack = -1;
            }
            else if (refreshPending) {
               playTrack(0);
               refreshPending = false;
            }
         }
         supportInvalidateOptionsMenu();
      }
 
      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         // Only the bound flag is cleared; the service reference is kept until onDestroy.
         audioServiceBound = false;
      }
   };
   /**
    * audioServiceBound is set by the connection callback and audioServiceBinding when a bind is
    * requested; onStop unbinds when either is true, so a bind that has not yet connected is still
    * released.
    */
   private boolean audioServiceBound;
   private boolean audioServiceBinding;
   private ServiceConnection audioCacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder binder) {
         // The shared audio_cache.dat is preloaded and then this podcast's own cache file loaded;
         // AudioCacheServiceReceiver accepts a LOADED broadcast for either name.
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
         audioCacheBound = true;
         audioCacheService.preload("audio_cache.dat");
         audioCacheService.loadCache("Podcast_1620301762_12924d02fc_cache.dat");
         if ((audioService != null) && (playlist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            // The audio service is marked active only when it is playing this screen's list.
            if (playlist.isSameAs(audioPlaylist)) {
               audioService.setActive(true);
            }
         }
         // Fetch the adapter now to send currently cached paths to it.
         EpisodeListAdapter dataAdapter = (EpisodeListAdapter)(recyclerView.getAdapter());
         if (dataAdapter != null) {
            // Giving the adapter the cache lets rows show download and progress state.
            dataAdapter.setCache(audioCacheService);
         }
         
         // Starting a sync here covers the case where the cache service connects after the audio
         // service.
         startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         // The adapter is detached from the cache so rows stop reading from a service that is
         // gone.
         audioCacheBound = false;
         dataSource = null;
         EpisodeListAdapter dataAdapter = (EpisodeListAdapter)(recyclerView.getAdapter());
         if (dataAdapter != null) {
            dataAdapter.setCache(null);
         }
      }
   };
   /**
    * audioCacheStarted is set as soon as start and bind are requested, so a second onStart before
    * the connection arrives does not bind again; onStop unbinds when either flag is true.
    */
   private boolean audioCacheBound;
   private boolean audioCacheStarted;
   private AudioService audioService;

   private boolean timeBlinkVisible = false;
   // Alternately shows and hides the current time view.
   private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         // Each tick flips the time view between visible and invisible; nothing happens until the
         // time view has been looked up.
         if (currentTimeView != null) {
            currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            timeBlinkVisible = !timeBlinkVisible;
         }
      }
   });

   // Updates the seek bar and time once a second while playing.
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Reads the live position and reposts itself every 1000 ms only while the service reports
         // playing, so the updates stop on their own when playback pauses or stops.
         if (audioService != null) {
            if (progressBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  progressBar.setProgress(position);
                  setCurrentTime(TimeFormatter.formatTime(position));
               }
               else {
                  // A position of -1 is passed to the seek bar unchanged, while the time text
                  // shows "0:00".
                  progressBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying()) {
                  progressBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Any running sync is cancelled, interrupting its thread if necessary, before a new one starts,
    * so only the latest run can redraw the list; a cancelled run skips onPostExecute's redraw.
    */
   private void startCacheSync() {
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null) {
         cacheSyncTask.execute(new Void[0]);
      }
   }

   /**
    * True only when the audio service is bound, a playlist exists and the service's playlist
    * matches it; the audio receiver and the previous and next buttons use this test.
    */
   private boolean isPlaylistPlaying() {
      return (audioService != null)
                && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist()));
   }

   private boolean isPhoneDevice() {
      boolean phoneDevice = true;
      TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      if (manager == null) {
        // If telephony is not available, assume a phone device.
      }
      else {
         int phoneType = manager.getPhoneType();
         // PHONE_TYPE_NONE marks a device without telephony; every other phone type counts as a
         // phone device.
         phoneDevice = phoneType != TelephonyManager.PHONE_TYPE_NONE;
      }
      return phoneDevice;
   }

   private static boolean isExternalStorageMounted() {
      // MEDIA_MOUNTED means the external storage is mounted with read and write access; read-only
      // or absent storage returns false.
      return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
   }

   @Override
   protected void setContentView() {
      // The views looked up elsewhere (recycler, contentAdLayout, track_title, time_current) are
      // expected in this layout.
      setContentView(R.layout.audio_main);
   }
   
   /**
    * Creates the two managed dialogs. Id 2 is the track-info alert whose inflated view is kept in
    * trackInfoView, and both its OK button and cancel clear showingTrackInfo. Id 3 is an
    * indeterminate progress dialog whose cancel stops the running lookup. Other ids go to the base
    * class.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      
      switch (id) {
         case 2 : {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                                          .setCancelable(true)
                                          .setView(trackInfoView)
                                          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                             @Override
                                             public void onClick(DialogInterface dialog, int whichButton) {
                                                showingTrackInfo = false;
                                             }
                                          });
            builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }
            });

            dialog = builder.create();
            return dialog;
         }
         case 3 : {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling does something only while a lookup task exists; it then clears the
                  // lookup state and discards the dialog so the next request starts over.
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     gettingTrackInfo = null;
                     removeDialog(3);
                  }
               }
            });
            break;
         }
         default : {
            dialog = super.onCreateDialog(id);
            break;
         }
      }
      
      return dialog;
   }

   /**
    * True for any non-null string that differs from lastBadHtml; with lastBadHtml null, every
    * non-null URI counts as new, and a null argument is never new.
    */
   private boolean isNewHtml(String newHtml) {
      boolean isNew = (newHtml != null) && (newHtml.equals(lastBadHtml) == false);
      return isNew;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      
      // For the info dialog, each section (artist, album, year, station, description) is shown
      // with its heading, divider line and text when its string is non-empty, and all three views
      // are set to GONE otherwise so an empty section takes no space.
      if (id == 2) {
         // The local copy shadows the field for the checks below.
         boolean showingTrackInfo = this.showingTrackInfo;
         if ((showingTrackInfo == true) && (trackInfoView != null)) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               // A null or empty title shows the no-title string instead of a blank line.
               titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                         ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  
                  // The scroll is posted to the scroll view's queue so it runs after layout, when
                  // the content height is known; it restores trackInfoScrollY, which is 0 for a
                  // fresh result and the saved offset after a recreation. It only runs when a
                  // description is shown.
                  ScrollView trackInfoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (trackInfoScrollView != null) {
                     final ScrollView scrollView = trackInfoScrollView;
                     trackInfoScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == 3) {
         // Preparing the progress dialog starts the lookup, chosen by item kind: live streams use
         // StreamInfoTask on the stream URI, assets use AssetInfoTask on an opened file
         // descriptor, and anything else uses RemoteInfoTask on the item URI. Without an item, a
         // posted callback takes over instead.
         AudioItem trackInfoItem = gettingTrackInfo;
         if (trackInfoItem != null) {
            if (trackInfoItem.type.isLiveStream()) {
               String html = trackInfoItem.uri;
               // A stream URI equal to lastBadHtml is not queried again; the dialog opens at once
               // with empty station data, which shows only the title and description.
               if (isNewHtml(html) == true) {
                  gettingTrackInfo = trackInfoItem;
                  Podcast_1620301762_12924d02fc$15 infoListener = new Podcast_1620301762_12924d02fc$15(Podcast_1620301762_12924d02fc.this, trackInfoItem);
                  StreamInfoTask task = new StreamInfoTask(infoListener);
                  this.trackInfoTask = task;
                  task.execute(new String[]{html});
               }
               else {
                  onTrackInfoReady(trackInfoItem, StationInfo.empty());
               }
            }
            else {
               gettingTrackInfo = trackInfoItem;
               Podcast_1620301762_12924d02fc$16 infoListener = new Podcast_1620301762_12924d02fc$16(Podcast_1620301762_12924d02fc.this, trackInfoItem);
               boolean isLocalFile = trackInfoItem.isAsset();
               if (isLocalFile == true) {
                  AssetInfoTask task = new AssetInfoTask(infoListener);
                  trackInfoTask = task;
                  try {
                     String filename = trackInfoItem.uri;
                     // Asset paths are prefixed with the playlist folder when it is set: folder
                     // "audio" with URI "ep1.mp3" opens "audio/ep1.mp3", while a null or empty
                     // folder opens the URI as given.
                     String folder = (playlist != null) ? playlist.folder : null;
                     if ((folder == null) || ("".equals(folder) == true)) {
                     }
                     else {
                        filename = folder + "/" + filename;
                     }
                   
                        // openFd throws an IOException when the asset cannot be opened as a file
                        // descriptor, which leads to the catch block below.
                        AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
                        task.execute(new AssetFileDescriptor[]{fileDescriptor});
                  } catch (IOException e) {
                     e.printStackTrace();
                     // On failure the lookup state is cleared before the follow-up is posted to
                     // the main thread, so nothing treats the lookup as still running.
                     trackInfoTask = null;
                     gettingTrackInfo = null;

                     if (uiHandler != null) {
                        uiHandler.post(new Podcast_1620301762_12924d02fc$17(Podcast_1620301762_12924d02fc.this, trackInfoItem));
                     }
                  }
               }
               else {
                  RemoteInfoTask task = new RemoteInfoTask(infoListener);
                  trackInfoTask = task;
                  String url = trackInfoItem.uri;
                  task.execute(new String[]{url});
               }
            }
         }
         else if (uiHandler != null) {
            // Reached when dialog 3 is prepared with no item to look up.
            uiHandler.post(new Podcast_1620301762_12924d02fc$18(Podcast_1620301762_12924d02fc.this));
         }
      }
   }
   
   /**
    * Inflates the list menu, then configures the share and refresh items. The refresh item is kept
    * in refreshMenuItem so the spinner can expand its action view, and a spinner requested before
    * the menu existed (progressPending) is started here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);

      if (showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // The share item is pinned to the toolbar with the black share icon.
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         // With sharing turned off, the item is removed rather than hidden.
         menu.removeItem(R.id.share);
      }
      
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
              if (progressPending == true) {
                 startRefreshAnimation();
              }
      }
      else {
         // Lists that cannot be expanded get no refresh item; with the field null, later start and
         // stop calls only update progressPending.
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Handles the options menu: actions that open a screen set startIntent, which is launched after
    * the switch, and any item left unhandled is passed to the base class.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Intent startIntent = null;
      boolean handled = true;

      int id = item.getItemId();
      switch (id) {
         case R.id.preferences: {
            startIntent = new Intent(Podcast_1620301762_12924d02fc.this, PodcastPreferences.class);
            break;
         }
         // Only offered when this list is the service's list and has a current track; the list is
         // published as the manager's current playlist before the episode screen is opened with
         // TRACK_INDEX, and CLEAR_TOP brings an existing instance of that screen forward instead
         // of stacking a new one.
         case R.id.goto_current_track: {
            Playlist currentPlaylist = playlist;
            AudioService currentAudioService = audioService;
            if ((currentPlaylist != null) && (currentAudioService != null)) {
               boolean isPlaylistPlaying = currentPlaylist.isSameAs(currentAudioService.getPlaylist());
               int currentTrack = currentPlaylist.getCurrentIndex();
               if ((isPlaylistPlaying == true) && (currentTrack != -1)) {
                  startIntent = new Intent(Podcast_1620301762_12924d02fc.this, Podcast_1620301762_12924d02fc_Episode.class);
                  startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  startIntent.putExtra("TRACK_INDEX", currentTrack);
                  Podcast_1620301762_12924d02fc_PlaylistManager.setCurrentPlaylist(playlist);
               }
               else {
                  Toast.makeText(Podcast_1620301762_12924d02fc.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
               }
            }
            else {
               Toast.makeText(Podcast_1620301762_12924d02fc.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
         }
         case R.id.stop: {
            if (audioService != null) {
               // The stop intent uses the service's own action string and class, so it reaches
               // whatever service instance is bound.
               Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                                            Podcast_1620301762_12924d02fc.this, audioService.getClass());
               startService(stopIntent);
            }
            break;
         }
         case R.id.refresh: {
            // The scroll position is saved first so restoreListPosition can return to it when the
            // expanded list rebinds the adapter.
            saveListPosition();
            requestPlaylistExpand();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
         }
         case R.id.share: {
            // Share text is built in order of preference: with an active service, "listening to"
            // plus the now-playing text (skipped when it equals the no-track string), then a space
            // and the current item's URI; otherwise the playlist's current item via
            // getTrackDescription; if still empty, "listening to" plus the app name.
            String shareTitle = "";
            if ((audioService != null) && (audioService.isActive() == true)) {
               String title = audioService.getNowPlayingText();
               if ((title != null) && (title.length() > 0)) {
                  if (title.equals(getString(R.string.no_track)) == false) {
                     shareTitle = getString(R.string.listening_to, title);
                  }
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null) {
                  if (shareTitle.length() > 0) {
                     shareTitle += " ";
                  }
                  shareTitle += currentItem.uri;
               }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
               shareTitle = getTrackDescription(playlist.getCurrentItem());
            }
            
            if (shareTitle.length() == 0) {
               shareTitle = getString(R.string.listening_to, ResourceHelper.getAppName(this, toolbarSwatch));
            }
            
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
            startActivity(shareIntent);
            break;
         }
         case R.id.repeat_mode_off: {
            // Repeat choices need a playlist; without one the item is reported unhandled and
            // passed to the base class. A null message means applyRepeatMode shows no toast.
            if (playlist != null) {
               applyRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
               handled = false;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist != null) {
               applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
               handled = false;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
               handled = false;
            }
            break;
         }
         // Both shuffle items report unhandled here, so they are passed to the base class.
         case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
            break;
         }
         case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
            break;
         }
         default: {
            handled = false;
            break;
         }
      }

      if (startIntent != null) {
         startActivity(startIntent);
      }
      // The base class is consulted only for items this switch did not handle.
      boolean superHandled = false;
      if ((!handled) && (!superHandled)) {
         superHandled = super.onOptionsItemSelected(item);
      }
      return handled || superHandled;
   }
   /**
    * Context-menu group IDs select the action while item IDs carry the track position; groups 1 to
    * 3 double as the permission request codes and pendingRequestGroup values used by the ringtone
    * flow.
    */
   private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
   private static final int CONTEXT_GROUP_SET_NOTIFICATION_SOUND = 2;
   private static final int CONTEXT_GROUP_SET_ALARM_SOUND = 3;
   private static final int CONTEXT_GROUP_SHARE = 4;
   private static final int CONTEXT_GROUP_TRACK_INFO = 6;
   private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
   private static final int CONTEXT_GROUP_DOWNLOAD = 12;
   private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
   private static final int CONTEXT_GROUP_STREAM = 14;
   private static final int CONTEXT_GROUP_PLAY = 15;
   private static final int CONTEXT_GROUP_PAUSE = 16;
   private static final int CONTEXT_GROUP_STOP = 17;
   private static final int CONTEXT_GROUP_REWIND = 18;
   private static final int CONTEXT_GROUP_DELETE = 19;
   /**
    * Adds a share entry to every track's context menu and is checked again when that entry is
    * chosen.
    */
   private boolean showContextShare = true;

   /**
    * Builds a track's context menu; nothing is added for a null playlist or an invalid position.
    * With the cache service bound, remote uncached items get download, cancel, stream, pause, stop
    * and rewind entries, and other items get play, pause, stop, rewind and delete entries. Share
    * and track info are added for every valid position.
    */
   @Override
   public void populateContextMenu(ContextMenu menu, int position) {
      Playlist currentPlaylist = playlist;
      if ((currentPlaylist != null) && (currentPlaylist.isValidIndex(position))) {
         AudioItem item = currentPlaylist.getItem(position);
         
         if (item != null) {
            menu.setHeaderTitle(item.title);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Without the cache service, playback and download entries are omitted and only share and
         // track info remain.
         if (audioCacheService != null) {
            int itemId = position;
            int flags = 0;
            if   ((item != null) &&
                  (item.isRemote() == true) &&
                  (item.isLocal() == false) &&
                  (audioCacheService.isCached(item.uri) == false)) {
                  int groupId = CONTEXT_GROUP_DOWNLOAD_AND_PLAY;

                  if (downloadEnabled) {
                     String fromUri = item.uri;
                     boolean canDownload = false;
                     if (audioCacheService != null) {
                        CacheItem.CacheState itemCacheState = audioCacheService.getStatus(fromUri);
                        // A download is offered unless the item is already queued, downloading,
                        // downloaded or playing; download-and-play is also withheld while it is
                        // streaming.
                        canDownload = (itemCacheState != CacheItem.CacheState.QUEUED)
                                         && (itemCacheState != CacheItem.CacheState.DOWNLOADING)
                                         && (itemCacheState != CacheItem.CacheState.DOWNLOADED)
                                         && (itemCacheState != CacheItem.CacheState.PLAYING);
                     }
                     if (canDownload == true) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                           menu.add(groupId, itemId, flags, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_GROUP_DOWNLOAD, itemId, flags, R.string.audio_context_menu_download);
                     }
                  }

                  String fromUri = item.uri;
                  boolean isDownloading = false;
                  if (audioCacheService != null) {
                     CacheItem.CacheState itemCacheState = audioCacheService.getStatus(fromUri);
                     if (itemCacheState == CacheItem.CacheState.DOWNLOADING) {
                        isDownloading = true;
                     }
                  }
                  if (isDownloading == true) {
                     menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, itemId, flags, R.string.audio_context_menu_cancel_download);
                  }
                  
                  String streamUri = item.uri;
                  boolean canStream = false;
                  if (audioCacheService != null) {
                     CacheItem.CacheState itemCacheState = audioCacheService.getStatus(streamUri);
                     // Streaming is offered unless the item is already streaming, downloading,
                     // downloaded or playing.
                     canStream = (itemCacheState != CacheItem.CacheState.STREAMING)
                                    && (itemCacheState != CacheItem.CacheState.DOWNLOADING)
                                    && (itemCacheState != CacheItem.CacheState.DOWNLOADED)
                                    && (itemCacheState != CacheItem.CacheState.PLAYING);
                  }
                  if (canStream == true) {
                     menu.add(CONTEXT_GROUP_STREAM, itemId, flags, R.string.audio_context_menu_stream);
                  }
                  
                  // Pause, stop and rewind act on the live player only when this list is playing
                  // and position is its current track.
                  boolean isPlaylistPlaying = (audioService != null)
                                           && currentPlaylist.isSameAs(audioService.getPlaylist())
                                           && currentPlaylist.isCurrentIndex(position);
                  if ((isPlaylistPlaying) && audioService.isPlaying()) {
                     menu.add(CONTEXT_GROUP_PAUSE, itemId, flags, R.string.audio_context_menu_pause);
                  }
                  // Stop appears while the current track is playing or paused, and rewind only
                  // when the live position is past 0; for any other track, rewind depends on the
                  // progress saved in the cache service.
                  if ((isPlaylistPlaying) && (audioService.isPlaying() || audioService.isPaused())) {
                     menu.add(CONTEXT_GROUP_STOP, itemId, flags, R.string.audio_context_menu_stop);
                     if ((audioService != null) && (audioService.getPosition() > 0)) {
                       menu.add(CONTEXT_GROUP_REWIND, itemId, flags, R.string.audio_context_menu_rewind);
                     }
                  }
                  else {
                     int savedSeekPosition = audioCacheService.getProgress(item.uri);
                     if (savedSeekPosition > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, itemId, flags, R.string.audio_context_menu_rewind);
                     }
                  }
            }
            else {
                  boolean isPlaylistPlaying = (audioService != null)
                                                 && (playlist.isSameAs(audioService.getPlaylist()))
                                                 && (playlist.isCurrentIndex(position));
                  // This branch reads the playback state stored on the playlist, which
                  // syncServicePlaylist copies from the service. Play is offered unless this is
                  // the current track and that state is Playing.
                  AudioService.PlaybackState playerState = currentPlaylist.playbackState;
                  if ((isPlaylistPlaying == false) || (playerState != AudioService.PlaybackState.Playing)) {
                     menu.add(CONTEXT_GROUP_PLAY, itemId, flags, R.string.audio_context_menu_play);
                  }
                  if (isPlaylistPlaying) {
                     // Pause is offered while Playing or Preparing, and stop for any state other
                     // than Stopped.
                     if ((playerState == AudioService.PlaybackState.Playing) || (playerState == AudioService.PlaybackState.Preparing)) {
                        menu.add(CONTEXT_GROUP_PAUSE, itemId, flags, R.string.audio_context_menu_pause);
                     }
                     if (playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXT_GROUP_STOP, itemId, flags, R.string.audio_context_menu_stop);
                     }
                     if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(CONTEXT_GROUP_REWIND, itemId, flags, R.string.audio_context_menu_rewind);
                     }
                  }
                  else {
                     int savedSeekPosition = audioCacheService.getProgress(item.uri);
                     if (savedSeekPosition > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, itemId, flags, R.string.audio_context_menu_rewind);
                     }
                  }
                  // Delete only appears for items that have a cache entry.
                  if ((item != null) && (audioCacheService.isCached(item.uri) == true)) {
                     menu.add(CONTEXT_GROUP_DELETE, itemId, flags, R.string.audio_context_menu_delete);
                  }
            }
         }
         
         if (showContextShare) {
            int groupId = CONTEXT_GROUP_SHARE;
            int itemId = position;
            int flags = 0;
            menu.add(groupId, itemId, flags, R.string.audio_context_menu_share);
         }
         menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
   }
   
   /**
    * Builds share text of the form title, then album, artist and formatted date in parentheses
    * where present, then the URI. For example, title "Ep 1", album "Show" and artist "Host" with
    * no year give "Ep 1 (Show, Host) " followed by the URI, all wrapped by the listening_to
    * string. Without a title only the URI is used, and a null item gives an empty inner text.
    */
   private String getTrackDescription(AudioItem item) {
      String shareTitle = "";
      if (item != null) {
         String title = item.title;
         if ((title != null) && (title.length() > 0)) {

            // Add the title first.
            shareTitle = title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            if (hasAlbum || hasArtist || hasYear) {
               shareTitle += " (";
               if (hasAlbum) {
                  shareTitle += album;
                       if (hasArtist) {
                    shareTitle += ", " + artist;
                 }
                       if (hasYear) {
                    // The year string is parsed by DateParser and formatted by DateUtils with an
                    // abbreviated date, so the share text shows a localized date rather than the
                    // raw value.
                    Date yearDate = DateParser.parse(year);
                    shareTitle += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                                                  DateUtils.FORMAT_SHOW_DATE
                                                                  | DateUtils.FORMAT_ABBREV_ALL);
                 }
               }
               else {
                  if (hasArtist) {
                     shareTitle += artist;
                          if (hasYear) {
                       Date yearDate = DateParser.parse(year);
                       shareTitle += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                                                     DateUtils.FORMAT_SHOW_DATE
                                                                     | DateUtils.FORMAT_ABBREV_ALL);
                    }
                  }
                  else {
                     if (hasYear) {
                        Date yearDate = DateParser.parse(year);
                        shareTitle += DateUtils.formatDateTime(this, yearDate.getTime(),
                                                                     DateUtils.FORMAT_SHOW_DATE
                                                                     | DateUtils.FORMAT_ABBREV_ALL);
                     }
                  }
               }
               shareTitle += ")";
            }

            // Append the URI.
            if (shareTitle.length() > 0) {
               shareTitle += " ";
            }
            shareTitle += item.uri;
         }
         else {
            String fromUri = item.uri;
            if ((fromUri != null) && (fromUri.length() > 0)) {
               shareTitle = item.uri;
            }
         }
      }
      String result = getString(R.string.listening_to, shareTitle);
      return result;
   }

   /**
    * Item IDs are track indexes, so -1 goes straight to the base class. Each action either calls
    * the bound services directly or builds serviceIntent, which is started once after the switch.
    * Every group handled here returns true.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int trackIndex = item.getItemId();
      if (trackIndex == -1) {
         return super.onContextItemSelected(item);
      }

      Playlist currentPlaylist = playlist;
      Intent serviceIntent = null;
      switch (item.getGroupId()) {
         case CONTEXT_GROUP_SHARE: {
            if (showContextShare) {
               Intent shareIntent = null;
               if (currentPlaylist != null) {
                  AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                  if (audioItem != null) {
                     String message = getTrackDescription(audioItem);
                     if (message.length() == 0) {
                        message = getString(R.string.listening_to, ResourceHelper.getAppName(this, toolbarSwatch));
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                  }
                  else {
                     Toast.makeText(Podcast_1620301762_12924d02fc.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(Podcast_1620301762_12924d02fc.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
   
               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            break;
         }
         // Only remote, non-live items qualify. A PendingIntent that will start playback is
         // created with a fresh request code, and the download is either queued on the bound cache
         // service with auto-play or sent as a DOWNLOAD intent carrying the AUTOPLAY extras when
         // the service is not bound.
         case CONTEXT_GROUP_DOWNLOAD_AND_PLAY: {
            boolean success = false;
            if (currentPlaylist != null) {
               AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
               if ((selectedItem != null) && (selectedItem.isRemote()) && (selectedItem.type.isLiveStream() == false)) {
                  int requestCode = RequestCodes.next();
                  PendingIntent autoPlayIntent = getPlayPendingIntent(Podcast_1620301762_12924d02fc.this, currentPlaylist, trackIndex,
                                                                      selectedItem.title, requestCode);
                  if (autoPlayIntent != null) {
                     if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(selectedItem.uri, false, true, autoPlayIntent);
                        success = true;
                     }
                     else {
                        Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(downloadIntent);
                        success = true;
                     }
                  }
                  else {
                     String message = getString(R.string.error_unable_to_start_audio_service);
                     Toast.makeText(Podcast_1620301762_12924d02fc.this, message, Toast.LENGTH_LONG).show();
                  }
               }
            }
            if (success) {
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
            break;
         }
         case CONTEXT_GROUP_DOWNLOAD: {
            boolean success = false;
            if (currentPlaylist != null) {
               AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
               success = (selectedItem != null) && (selectedItem.isRemote()) && (selectedItem.type.isLiveStream() == false);
               if (success) {
                  // This is a streaming track, so download it.
                  if (audioCacheService != null) {
                     // With the cache service bound the download starts directly; otherwise a
                     // DOWNLOAD intent without auto-play is started after the switch.
                     audioCacheService.startDownload(selectedItem.uri, false);
                  }
                  else {
                     Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
                                                      getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", selectedItem.uri);
                     downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                     serviceIntent = downloadIntent;
                  }
               }
            }
            break;
         }
         case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
            if (currentPlaylist != null) {
               // Cancelling needs the bound cache service; without it the choice does nothing.
               if (audioCacheService != null) {
                  AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
                  if (selectedItem != null) {
                     audioCacheService.cancelDownload(selectedItem.uri);
                  }
               }
            }
            break;
         }
         case CONTEXT_GROUP_DELETE: {
            if (currentPlaylist != null) {
               AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
               if (selectedItem != null) {
                  // With the service bound the entry is deleted directly; otherwise a DELETE
                  // intent is started after the switch.
                  if (audioCacheService != null) {
                     audioCacheService.deleteCache(selectedItem.uri);
                  }
                  else {
                     Intent deleteIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null,
                                                               getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", selectedItem.uri);
                     serviceIntent = deleteIntent;
                  }
               }
            }
            break;
         }
         case CONTEXT_GROUP_STREAM:
         case CONTEXT_GROUP_PLAY: {
            // Stream and play both go through playTrack, which resumes from any progress saved in
            // the cache service.
            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
         }
         case CONTEXT_GROUP_PAUSE: {
            // Pause and stop act only when the chosen index is the current track of the list the
            // service is playing; the service is marked active with player type 2 before the
            // action intent is built.
            boolean isPlaylistPlaying = (audioService != null)
                                              && (currentPlaylist != null)
                                              && (currentPlaylist.isSameAs(audioService.getPlaylist()))
                                              && (currentPlaylist.isCurrentIndex(trackIndex));
            if (isPlaylistPlaying) {
               audioService.playerType = 2;
               audioService.setActive(true);
               serviceIntent = new Intent(audioService.getPauseAction(), null,
                                                            Podcast_1620301762_12924d02fc.this, audioService.getClass());
            }
            break;
         }
         case CONTEXT_GROUP_STOP: {
            boolean isPlaylistPlaying = (audioService != null)
                                              && (currentPlaylist != null)
                                              && (currentPlaylist.isSameAs(audioService.getPlaylist()))
                                              && (currentPlaylist.isCurrentIndex(trackIndex));
            if (isPlaylistPlaying) {
               audioService.playerType = 2;
               audioService.setActive(true);
               serviceIntent = new Intent(audioService.getStopAction(), null,
                                                            Podcast_1620301762_12924d02fc.this, audioService.getClass());
            }
            break;
         }
         case CONTEXT_GROUP_REWIND: {
            // Rewinding the live track seeks the service to 0 and resets its saved progress; for
            // any other track only the saved progress is reset, which needs the cache service. The
            // rows are redrawn when either happened.
            if ((audioService != null) && (currentPlaylist != null)) {
               boolean isPlaylistPlaying = (currentPlaylist.isSameAs(audioService.getPlaylist()))
                                                 && (currentPlaylist.isCurrentIndex(trackIndex));
               boolean setPosition = false;
               if (isPlaylistPlaying) {
                  audioService.playerType = 2;
                  audioService.setActive(true);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setProgress(currentPlaylist.getUri(trackIndex), 0);
                  }
                  setPosition = true;
               }
               else {
                  if (audioCacheService != null) {
                     audioCacheService.setProgress(currentPlaylist.getUri(trackIndex), 0);
                     setPosition = true;
                  }
               }
               if (setPosition) {
                  RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
                  if (dataAdapter != null) {
                     dataAdapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         case CONTEXT_GROUP_SET_RINGTONE: {
            // Groups 1, 2 and 3 become request groups 1, 2 and 3. From API 23 the app must be
            // allowed to write system settings first; otherwise the user is sent to that settings
            // screen and the choice resumes in onActivityResult.
            if (allowRingtone) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(1, trackIndex);
               }
               else {
                  requestWriteSettingsThenRingtone(1, trackIndex);
               }
            }
            break;
         }
         case CONTEXT_GROUP_SET_NOTIFICATION_SOUND: {
            if (allowNotification) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(2, trackIndex);
               }
               else {
                  requestWriteSettingsThenRingtone(2, trackIndex);
               }
            }
            break;
         }
         case CONTEXT_GROUP_SET_ALARM_SOUND: {
            if (allowAlarm) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(3, trackIndex);
               }
               else {
                  requestWriteSettingsThenRingtone(3, trackIndex);
               }
            }
            break;
         }
         case CONTEXT_GROUP_TRACK_INFO : {
            if (currentPlaylist != null) {
               AudioItem itemInfo = currentPlaylist.getItem(trackIndex);
               if (itemInfo != null) {
                  // The item must be stored before showDialog(3), because preparing that dialog
                  // reads gettingTrackInfo to start the lookup; with it unset the preparation
                  // takes the no-item path.
                  gettingTrackInfo = itemInfo;
                  showDialog(3);
               }
            }
            break;
         }
         default: {
            return super.onContextItemSelected(item);
         }
      }

      if (serviceIntent != null) {
         startService(serviceIntent);
      }
      return true;
   }
   
   private boolean canWriteSettings() {
      boolean result = true;
      // Below API 23 write access to settings is treated as granted; from 23 on it comes from
      // Settings.System.canWrite.
      if (Build.VERSION.SDK_INT >= 23) {
         result = Settings.System.canWrite(Podcast_1620301762_12924d02fc.this);
      }
      return result;
   }
   
   /**
    * Stores the pending choice and asks the user. OK opens the system write-settings screen for
    * this package with request code 50, which onActivityResult matches; any other button or a
    * cancel clears the pending choice.
    */
   private void requestWriteSettingsThenRingtone(final int requestGroup, final int itemId) {
      pendingRequestGroup = requestGroup;
      pendingItemId = itemId;
      String message = getString(R.string.write_settings_permission_request);
      showPermissionDialog(message, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            int buttonId = which;
            switch (buttonId) {
               case DialogInterface.BUTTON_POSITIVE : {
                  Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI must name this app's package, or the settings screen opens for
                  // a different app.
                  writeSettingsIntent.setData(Uri.parse("package:com.LanmeRo.Best"));
                  startActivityForResult(writeSettingsIntent, 50);
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE : 
               default : {
                  pendingRequestGroup = -1;
                  pendingItemId = -1;
                  break;
               }
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequestGroup = -1;
            pendingItemId = -1;
         }
      });
   }
   
   /**
    * Also requires the storage permission. When it is missing, either an explanation dialog comes
    * first (when the platform asks for a rationale) or the permission is requested directly, with
    * the request group as the request code that onRequestPermissionsResult matches. When granted,
    * the group becomes a RingtoneManager type: 1 gives TYPE_RINGTONE (1), 2 gives
    * TYPE_NOTIFICATION (2) and 3 gives TYPE_ALARM (4).
    */
   private void setRingtoneWithPermission(final int requestGroup, final int itemId) {
      pendingRequestGroup = requestGroup;
      pendingItemId = itemId;
      if (ContextCompat.checkSelfPermission(Podcast_1620301762_12924d02fc.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast_1620301762_12924d02fc.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          String message = getString(R.string.file_save_permission_request);
          showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int buttonId = which;
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE : {
                      ActivityCompat.requestPermissions(Podcast_1620301762_12924d02fc.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestGroup);
                      break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE : 
                    default : {
                      pendingRequestGroup = -1;
                      pendingItemId = -1;
                      break;
                    }
                }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestGroup = -1;
              pendingItemId = -1;
            }
          });
        }
        else {
          ActivityCompat.requestPermissions(Podcast_1620301762_12924d02fc.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestGroup);
        }
      }
      else {
        // A request group outside 1 to 3 applies nothing, but the pending values are still cleared
        // below.
        switch (requestGroup) {
         case 1 : {
             applyRingtone(itemId, 1);
             break;
         }
         case 2 : {
             applyRingtone(itemId, 2);
             break;
         }
         case 3 : {
             applyRingtone(itemId, 4);
             break;
         }
      }
        pendingRequestGroup = -1;
        pendingItemId = -1;
      }
    }
    
    /**
     * One click listener serves both buttons and tells them apart by the button value; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, clickListener)
                                    .setNegativeButton(android.R.string.cancel, clickListener)
                                    .setOnCancelListener(cancelListener);
      builder.create().show();
    }
    
    /**
     * The request code is the ringtone group, and the pending track index supplies the item. An
     * empty result array, as for an interrupted request, counts as denied. The pending values are
     * cleared for every code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              applyRingtone(pendingItemId, 1);
            }
            break;
  
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              applyRingtone(pendingItemId, 2);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              applyRingtone(pendingItemId, 4);
            }
            break;
  
         }
         default : {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      pendingRequestGroup = -1;
      pendingItemId = -1;
   }

   /**
    * Applies the mode to the service and the playlist, then stores its enum name under REPEAT_MODE
    * in the "com.LanmeRo.Best.SoundBoardActivity" preferences with a synchronous commit. A
    * non-empty message is shown in the reused toast.
    */
   private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      SharedPreferences settings = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", 0);
      SharedPreferences.Editor editor = (settings != null) ? settings.edit() : null;
      if (editor != null) {
         editor.putString("REPEAT_MODE", repeatMode.name());
         editor.commit();
      }

      if ((message != null) && (message.length() > 0)) {
         if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
               toast = Toast.makeText(Podcast_1620301762_12924d02fc.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
               toast.setText(message);
               toast.show();
            }
         }
      }
   }

   /**
    * Handles the player controls. Play hands this list to the service and starts the current
    * index; pause and stop send the service's own actions. Previous and next go to the service
    * when this list is playing, and otherwise only move the list's cursor and redraw. The repeat
    * control cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
    */
   @Override
   public void onClick(View v) {
       if (v != null) {
          int id = v.getId();
          if (id == R.id.play) {
              if (audioService != null) {
                 audioService.setPlaylist(playlist);
                 audioService.playerType = 2;
               Intent prepareAudio = new Intent(audioService.getPlayAction(), null,
                                               Podcast_1620301762_12924d02fc.this, audioService.getClass());
               // Without a playlist, the play request asks for track 0.
               prepareAudio.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
               prepareAudio.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
               startService(prepareAudio);
                 getAnalyticsEventName();
                 getActivityTitleForAnalytics();
              }
          } else if (id == R.id.pause) {
              if (audioService != null) {
                    Intent pausePlayer = new Intent(audioService.getPauseAction(), null,
                                                 Podcast_1620301762_12924d02fc.this, audioService.getClass());
                    startService(pausePlayer);
              }
          } else if (id == R.id.stop) {
              if (audioService != null) {
                    Intent stopPlayer = new Intent(audioService.getStopAction(), null,
                                                 Podcast_1620301762_12924d02fc.this, audioService.getClass());
                    startService(stopPlayer);
              }
          } else if (id == R.id.prev) {
              if (isPlaylistPlaying()) {
                    Intent prevPlayer = new Intent(audioService.getPreviousAction(), null,
                                                 Podcast_1620301762_12924d02fc.this, audioService.getClass());
                    startService(prevPlayer);
              }
              else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
                    if (dataAdapter != null) {
                       dataAdapter.notifyDataSetChanged();
                    }
              }
              else {
                  Toast.makeText(Podcast_1620301762_12924d02fc.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
          } else if (id == R.id.next) {
              if (isPlaylistPlaying()) {
                    Intent nextPlayer = new Intent(audioService.getNextAction(), null,
                                                 Podcast_1620301762_12924d02fc.this, audioService.getClass());
                    startService(nextPlayer);
              }
              else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
                    if (dataAdapter != null) {
                       dataAdapter.notifyDataSetChanged();
                    }
              }
              else {
                  Toast.makeText(Podcast_1620301762_12924d02fc.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
          } else if (id == R.id.indicator_shuffle) {
              Playlist.ShuffleMode shuffleMode = getShuffleMode();
              if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                  shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                  String statusText = getString(R.string.audio_shuffle_is_on);
              }
              else {
                  shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                  String statusText = getString(R.string.audio_shuffle_is_off);
              }
          } else if (id == R.id.indicator_repeat) {
              // A missing playlist or mode counts as OFF, so the first tap turns on repeat of the
              // current track.
              Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
              switch (repeatMode) {
                  case OFF : {
                     applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     break;
                  }
                  case ONE_TRACK : {
                     applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     break;
                  }
                  case ALL_TRACKS : {
                     applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;
                  }
              }
          }
      }
   }
   
   private int pendingLoadPosition = -536870913;
   /**
    * When true, a connected service with a list plays track 0 if it is stopped, or paused on
    * another list; onCreate sets it false.
    */
   private boolean refreshPending;
   /**
    * Looked up lazily by setTrackTitle; playTrack and onStop set it to null so the next title
    * update looks the view up again.
    */
   private TextView titleView;
   /**
    * The seek bar used by the position broadcasts and progressUpdater; onStop sets it to null,
    * which stops both from updating it.
    */
   private SeekBar progressBar;
   private TextView currentTimeView;
   /**
    * The refresh item from the current menu, or null when the menu is not built or has no refresh
    * item.
    */
   private MenuItem refreshMenuItem;
   
   /**
    * True when the playlist is built by the manager service rather than directly from resources;
    * it drives the refresh item, the save in onStop and the reload in onRestart.
    */
   private boolean playlistExpandable;
   
   /**
    * Whether the options menu keeps its refresh item.
    */
   private boolean needRefreshAction;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   
   /**
    * True when the spinner was requested while no refresh item existed; onCreateOptionsMenu starts
    * it and stopRefreshAnimation clears it.
    */
   private boolean progressPending;

   /**
    * Set while the activity hands over a retained instance for a configuration change, and cleared
    * again in onPause.
    */
   private boolean retainingInstance;
   
   /**
    * Collapsing the action view stops the spinner, and clearing progressPending keeps a later menu
    * rebuild from starting it again.
    */
   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressPending = false;
   }
   
   /**
    * With a refresh item present the spinner starts now; otherwise the request is remembered for
    * onCreateOptionsMenu.
    */
   private void startRefreshAnimation() {
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         progressPending = false;
      }
      else {
         progressPending = true;
      }
   }
   
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   /**
    * Publishes a newly built list, with the same key and modes as onCreate's static list but
    * without the resource arrays, as the manager's current playlist. It then sends EXPAND with the
    * four resource array IDs, the JSON file name and a save-after-expanding flag. The spinner runs
    * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    */
   private void requestPlaylistExpand() {
      Intent expandIntent = new Intent("com.LanmeRo.Best.Podcast_1620301762_12924d02fc.PlaylistManager.action.EXPAND", null,
                                         getApplicationContext(), Podcast_1620301762_12924d02fc_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.key = "Podcast_1620301762_12924d02fc/podcast_playlist_17";
      builder.expandMode = Playlist.ExpandMode.MANUAL;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301762_12924d02fc_Episode";
      Playlist builtPlaylist = builder.build();
      Podcast_1620301762_12924d02fc_PlaylistManager.setCurrentPlaylist(builtPlaylist);

      expandIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620301762_12924d02fc_track_files);
      expandIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620301762_12924d02fc_track_titles);
      expandIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620301762_12924d02fc_track_descriptions);
      expandIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620301762_12924d02fc_track_types);
      expandIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301762_12924d02fc_playlist.json");
      expandIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);
      
      startRefreshAnimation();
   }

   /**
    * Reads the player type, binds the audio service, starts and binds the cache service, and
    * registers the four local receivers, each step guarded by flags so repeated starts do not bind
    * or register twice.
    */
   @Override
   public void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

         if ((audioServiceBound == false) && (audioServiceBinding == false)) {
            audioServiceBinding = true;
            Intent startIntent = new Intent("com.LanmeRo.Best.audio.action.START", null,
                                                   Podcast_1620301762_12924d02fc.this, AudioService.class);
            startIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the audio service if needed; binding stays pending until
            // audioServiceConnection reports the connection.
            bindService(startIntent, audioServiceConnection,
                  Context.BIND_AUTO_CREATE);
         }
         
         if ((audioCacheBound == false) && (audioCacheStarted == false)) {
            audioCacheStarted = true;
            Intent startIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START",
                                                   null, getApplicationContext(),
                                                   AudioCacheService.class);
            // The cache service is started as well as bound, so it can keep running after onStop
            // unbinds; BIND_IMPORTANT raises the bound service's priority toward that of the
            // activity.
            startService(startIntent);
            int bindFlags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(startIntent, audioCacheConnection, bindFlags);
         }
         else if ((audioCacheBound == true) && (audioCacheService != null)) {
            audioCacheService.preload("audio_cache.dat");
            audioCacheService.loadCache("Podcast_1620301762_12924d02fc_cache.dat");
         }
         if (audioCacheReceiver == null) {
            IntentFilter audioCacheServiceIntentFilter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            audioCacheServiceIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
            audioCacheServiceIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            audioCacheServiceIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            audioCacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
               localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheServiceIntentFilter);
            }
         }
         if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
               localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
         }
         if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
               localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
         }
         if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301762_12924d02fc.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.LanmeRo.Best.Podcast_1620301762_12924d02fc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.LanmeRo.Best.Podcast_1620301762_12924d02fc.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.LanmeRo.Best.Podcast_1620301762_12924d02fc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.LanmeRo.Best.Podcast_1620301762_12924d02fc.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
               localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
         }
   }
   
   private void setTrackTitle(String trackTitle) {
      // The text is kept in statusText even when the view is missing, so it is saved and
      // re-applied after recreation.
      statusText = trackTitle;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(trackTitle);
      }
   }

   private void setCurrentTime(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   /**
    * Makes the index current in the playlist, reads the item through the adapter, and starts it
    * only when both the item and the audio service exist. The service receives this list, player
    * type 2 and the active flag, and the play intent carries the index and a SEEK_TO offset from
    * the cache service's saved progress.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }
      AudioItem audioItem = null;
      EpisodeListAdapter dataAdapter = (EpisodeListAdapter)(recyclerView.getAdapter());
      if (dataAdapter != null) {
         audioItem = dataAdapter.getItem(trackIndex);
      }
      if (audioItem != null) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
          Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                         Podcast_1620301762_12924d02fc.this, audioService.getClass());
          playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
          if (audioCacheService != null) {
             int seekPosition = audioCacheService.getProgress(audioItem.uri);
             // Saved progress of 0 or more is sent as SEEK_TO, so 0 explicitly starts from the
             // beginning; a negative value sends no seek extra.
             if (seekPosition >= 0) {
                playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
             }
          }
          startService(playIntent);
          // Cleared so the next title update looks the view up again.
          titleView = null;
          
          // If the service is not bound yet, the play intent is also used to bind it, and
          // audioServiceBinding is set so onStop will unbind it.
          if (!audioServiceBound) {
             audioServiceBinding = true;
             bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
          }
        }
      }
   }
   
   /**
    * Creates the adapter on first use, passing the activity as all three listeners and the cache
    * service, which may still be null; later calls only swap in the new list and the cache. It
    * then restores the scroll position and applies a pending auto-play or refresh request under
    * the same stopped-or-paused-elsewhere rule as onServiceConnected, so whichever of the two runs
    * with both a list and a service applies it.
    */
   private void refreshAdapter() {
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new EpisodeListAdapter(Podcast_1620301762_12924d02fc.this, Podcast_1620301762_12924d02fc.this,
                                                        Podcast_1620301762_12924d02fc.this, playlist,
                                                        audioCacheService, R.layout.podcast_list_row_podcast_1620301762_12924d02fc));
      }
      else {
         EpisodeListAdapter dataAdapter = (EpisodeListAdapter)(recyclerView.getAdapter());
         if (dataAdapter != null) {
            dataAdapter.setPlaylist(playlist);
            if (audioCacheService != null) {
               dataAdapter.setCache(audioCacheService);
            }
         }
      }
      restoreListPosition();
      
      if ((playlist != null) && (audioService != null)) {
         if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if ((audioService.isStopped() == true)
                      || ((audioService.isPaused() == true) && (!samePlaylist))) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            refreshPending = false;
         }
         else if (refreshPending == true) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if ((audioService.isStopped() == true)
                      || ((audioService.isPaused() == true) && (!samePlaylist))) {
               playTrack(0);
            }
            refreshPending = false;
         }
      }
   }

   private void saveListPosition() {
      if (layoutManager != null) {
         // The first fully visible row is saved, or 0 when no row is fully visible.
         int firstChildPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
         int position = (firstChildPosition != RecyclerView.NO_POSITION) ? firstChildPosition : 0;
            
         // getPreferences uses a preferences file private to this activity, so restoreListPosition
         // reads back exactly these values.
         SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = (settings != null) ? settings.edit() : null;
         if (editor != null) {
            editor.putInt("listIndex", position);
            if (playlist != null) {
               // The playback state name and current index are saved alongside the scroll position
               // whenever a playlist exists.
               editor.putString("playerState", playlist.playbackState.name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
         }
      }
   }
   
   private void restoreListPosition() {
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      int position = 0;
      if (settings != null) {
         // Scrolls to the saved row, or to the top when nothing was saved.
         position = settings.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(position);
         }
      }
   }

   /**
    * The list is published as the manager's current playlist before the SAVE intent is sent, so
    * the manager finds it when it handles the save.
    */
   private void savePlaylistToFile() {
      Intent saveIntent = new Intent("com.LanmeRo.Best.Podcast_1620301762_12924d02fc.PlaylistManager.action.SAVE", null,
                                         Podcast_1620301762_12924d02fc.this, Podcast_1620301762_12924d02fc_PlaylistManager.class);
      saveIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301762_12924d02fc_playlist.json");
      Podcast_1620301762_12924d02fc_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }
   
   /**
    * Asks the manager to load the saved JSON playlist with the given max age; the answer arrives
    * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAge) {
      Intent loadIntent = new Intent("com.LanmeRo.Best.Podcast_1620301762_12924d02fc.PlaylistManager.action.LOAD", null,
                                         Podcast_1620301762_12924d02fc.this, Podcast_1620301762_12924d02fc_PlaylistManager.class);
      loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", "Podcast_1620301762_12924d02fc_playlist.json");
      loadIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(loadIntent);
   }

   @Override
   public void onPause() {
      super.onPause();
      // The scroll position is saved on every pause.
      saveListPosition();
      retainingInstance = false;
   }

   @Override
   public void onTrackClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
      // ignored.
      if (position < 0) {
         return;
      }

      Intent episodeIntent = new Intent(Podcast_1620301762_12924d02fc.this, Podcast_1620301762_12924d02fc_Episode.class);
      episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      episodeIntent.putExtra("TRACK_INDEX", position);
      // The list is published as the manager's current playlist before the episode screen is
      // opened; an interstitial ad is shown first, with an ActivityLauncher wrapping the episode
      // intent.
      Podcast_1620301762_12924d02fc_PlaylistManager.setCurrentPlaylist(playlist);
      AdManager.showInterstitial(Podcast_1620301762_12924d02fc.this, new ActivityLauncher(Podcast_1620301762_12924d02fc.this, episodeIntent));
   }

   @Override
   protected void onUserLeaveHint() {
   }
   
   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
   }
   
   @Override
   public void onResume() {
      super.onResume();
   }
   
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Reloads the banner into the same container that onCreate used.
      LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(Podcast_1620301762_12924d02fc.this, layout);
   }
   
   /**
    * Tears down in order: saves an expandable list unless the manager is busy, cancels the sync,
    * unbinds the audio service, detaches the cache from the adapter, requests a cache save,
    * unbinds the cache service, unregisters all four receivers, drops the cached views and stops
    * the spinner.
    */
   @Override
   public void onStop() {
      super.onStop();
      if (playlistExpandable) {
         // No save is requested while the manager is already saving or expanding.
         if (Podcast_1620301762_12924d02fc_PlaylistManager.isSavingOrExpanding(Podcast_1620301762_12924d02fc.this) == false) {
            savePlaylistToFile();
         }
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
         if ((audioServiceBound == true) || (audioServiceBinding == true)) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
         }
         EpisodeListAdapter dataAdapter = (EpisodeListAdapter)(recyclerView.getAdapter());
         if (dataAdapter != null) {
            dataAdapter.setCache(null);
         }
         
         // The cache save is requested before the cache service field is set to null below, so it
         // still receives the bound instance.
         AudioCacheService.requestSave(Podcast_1620301762_12924d02fc.this, audioCacheService);
         if ((audioCacheBound == true) || (audioCacheStarted == true)) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
         }
         if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
         }
         if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
         }
         if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
         }
         if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
         }
         
         titleView = null;
         // With the seek bar gone, position broadcasts and progressUpdater stop updating it until
         // a new one is set.
         progressBar = null;
         
         stopRefreshAnimation();
   }
   
   @Override
   public void onDestroy() {
      // A running lookup is cancelled and its state cleared before destruction, and the audio
      // service reference is dropped.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      gettingTrackInfo = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * The go-to-current-track item is visible only when this list is the one the service plays and
    * it has a current track; the supportInvalidateOptionsMenu calls after a connection or a list
    * change re-run this check.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
      if (currentTrackItem != null) {
         boolean enableItem = (playlist != null) && (audioService != null)
                                  && (playlist.isSameAs(audioService.getPlaylist()) == true)
                                  && (playlist.getCurrentIndex() != -1);
         currentTrackItem.setVisible(enableItem);
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable lists react: ads are refreshed, an EXPANDED status triggers a new
      // expansion, and a SAVED status loads the file with a one-day (86,400,000 ms) max age; other
      // statuses do nothing.
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus playlistStatus = Podcast_1620301762_12924d02fc_PlaylistManager.readStatus(Podcast_1620301762_12924d02fc.this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            requestPlaylistExpand();
         }
         else if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(24 * 60 * 60 * 1000);
         }
      }
   }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request code 50 is the write-settings screen. If access was granted and a choice is
      // pending, the flow continues into setRingtoneWithPermission, which checks the storage
      // permission next; otherwise the pending choice is dropped. Every result also goes to the
      // base class.
      switch (requestCode) {
         case 50: {
            if (canWriteSettings()) {
               if ((pendingRequestGroup != -1) && (pendingItemId != -1)) {
                  setRingtoneWithPermission(pendingRequestGroup, pendingItemId);
               }
            }
            else {
               pendingRequestGroup = -1;
               pendingItemId = -1;
            }
            break;
         }
      }
        super.onActivityResult(requestCode, resultCode, data);
    }
   
   @Override
   protected boolean isDetailActivity() {
      return false;
   }

}
