/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel or delete it. In onStart the activity binds an audio playback service and an
 * audio cache service and registers three local broadcast receivers; onStop releases all of them.
 * The receivers and the two service connections drive the screen, feeding playback state, seek
 * position, download progress and cache status into showStatus, setStatusText, the seek bar and
 * updateMenuItems. Nearly every check compares a broadcast or cache entry against getCurrentFile,
 * the uri of the playlist item at currentTrackIndex, so switching tracks goes through showTrack.
 */
package com.LanmeRo.Best;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.LanmeRo.Best.AudioService.PlaybackState;
import com.LanmeRo.Best.CacheItem.CacheState;

import java.util.Date;

/**
 * Player type 2 is sent with each play and start intent and is written into the service.
 * AudioServiceReceiver ignores state changes that carry any other player type, so this value marks
 * which playback session belongs to this kind of screen.
 */
public class Podcast_1620301728_f65853d770_Episode extends AndromoActivity
{

  // Context menu item ids
  private static final int MEDIA_DOWNLOAD_AND_PLAY = 11;
  /**
   * These ids are matched only in onContextItemSelected. addMenuItem skips an id that is already
   * in the menu, so each entry appears at most once per menu.
   */
  private static final int MEDIA_DOWNLOAD = 12;
  private static final int MEDIA_CANCEL_DOWNLOAD = 13;
  private static final int MEDIA_STREAM = 14;
  private static final int MEDIA_PLAY = 15;
  private static final int MEDIA_PAUSE = 16;
  private static final int MEDIA_STOP = 17;
  private static final int REWIND = 18;
  private static final int MEDIA_DELETE = 19;

  /**
   * Stays -1 until onCreate resolves a resource id by name through ResourceHelper; showTrack
   * passes it back to ResourceHelper to get the resource name.
   */
  int titleId = -1;

  /**
   * Index into playlist of the episode on screen, with -1 meaning none. getCurrentFile reads the
   * item at this index, so an index with no item yields an empty name, and the receivers never
   * match an empty name because each one checks the length first.
   */
  private int currentTrackIndex = -1;

  /**
   * Gates the download entries in onPrepareOptionsMenu and onCreateContextMenu; nothing in this
   * class assigns it.
   */
  private static boolean downloadsEnabled = true;

  /**
   * Shared by every instance; isParentReachable asks it about the "material" parent.
   */
  private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();

  private ProgressBar downloadProgress;
  private TextView statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  private TextView timeCurrentText;
  private TextView timeTotalText;
  private SeekBar seekBar;

  private MenuItem gotoCurrentTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

  /**
   * True keeps the share action pinned in the toolbar; false removes it when the options menu is
   * created.
   */
  private boolean shareVisible=true;

  private LocalBroadcastManager broadcastManager;
  /**
   * Mode used by the play button and by the MEDIA_PLAY context item. It is reloaded from
   * PodcastPreferences on every onStart.
   */
  private PlayerType playbackMode = PlayerType.STREAM;

  private Playlist playlist;

  private AudioService audioService;
  private AudioCacheService audioCacheService;

  /**
   * The Binding flags mark a bindService call that has been issued, so onStart doesn't bind twice
   * before the callback arrives. The Connected and Bound flags are set by the connection
   * callbacks. onStop unbinds when either flag of a pair is set and then clears both.
   */
  private boolean cacheServiceBound;
  private boolean audioServiceConnected;
  private boolean audioServiceBinding;
  private boolean cacheServiceBinding;

  private AudioServiceReceiver audioServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  /**
   * Toggled by timeBlinker on each run to flash the elapsed time while paused.
   */
  private boolean timeBlinkVisible;

  /**
   * Handler for the thread that creates the activity; it runs the delayed status restore after a
   * cached file is deleted.
   */
  private final Handler handler = new Handler();

  /**
   * Receives playback broadcasts from the audio service through the LocalBroadcastManager
   * registration made in onStart.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
        int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
        AudioItem item = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");

        // A state change counts only when it comes from player type 2, the playlist's current
        // index equals the shown track, and the broadcast item isSameAs that playlist item. Any
        // other change resets the controls to idle.
        if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == currentTrackIndex && item.isSameAs(playlist.getCurrentItem()))
        {
          // The pause button shows only for Playing. valueOf throws when the STATE extra is null
          // or doesn't name a PlaybackState constant.
          updatePlayButtons(AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing);

          if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
          {
            // Playing re-reads duration and position from the service and schedules the one-second
            // progressUpdater through setupSeekBar.
            setupSeekBar();
            stopTimeBlink();
            // A cache status other than NONE wins over the plain PLAYING label, so a file that is
            // downloading or downloaded keeps showing that state while it plays.
            showStatus(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
            updateGotoVisibility();
          }
          else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Paused)
          {
            // Paused makes the elapsed time blink and shows the PAUSED label.
            startTimeBlink();
            showStatus(CacheState.PAUSED);
          }
          else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Stopped)
          {
            // Stopped puts the bar back to 0:00. The cache status is shown if there is one, and
            // otherwise STOPPED, which showStatus renders as empty text.
            resetProgress();
            stopTimeBlink();
            showStatus(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
          }
          else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Preparing)
          {
            stopTimeBlink();

            if (playlist != null)
            {
              AudioItem playlistItem = playlist.getItem(currentTrackIndex);

              if (playlistItem != null)
              {
                // Buffering text appears only for a remote item that the cache can't supply. A
                // cached or local item keeps whatever status was shown before.
                if (playlistItem.isRemote())
                {
                  if (audioCacheService == null || !audioCacheService.isAvailable(playlistItem.uri))
                  {
                    setStatusText(getString(R.string.buffering));
                  }
                }
              }
            }
          }
        }
        else
        {
          // A change that belongs to another player type, track or item clears this screen's
          // progress, shows the play button and stops the blink.
          resetProgress();
          updatePlayButtons(false);
          stopTimeBlink();
        }
      }
      else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action))
      {
        // Positions are matched by filename rather than by index. Each match is also written into
        // the cache entry, which is where restoreProgress reads it back later.
        String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");

        if (isCurrentFile(filename))
        {
          int pos = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);

          // getSeekBar finds the view lazily. When the layout has no seek bar, the time text isn't
          // updated either, but the position is still saved.
          if (getSeekBar() != null)
          {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.formatTime(pos));
          }

          if (audioCacheService != null)
          {
            audioCacheService.setProgress(filename, pos);
          }
        }
      }
      else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // now playing text changes need no update here
      }
      else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action))
      {
        int index = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);

        // Redraws only when the service moved to a track of this playlist other than the one
        // displayed.
        if (index != currentTrackIndex && isPlaylistActive())
        {
          // showTrack reloads every view for the new index, including saved progress, menu items
          // and the current playback state.
          showTrack(index);
        }
      }
      else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action))
      {
        // The error label is shown only while the audio service is bound, whatever track the error
        // came from.
        if (audioService != null)
        {
          showStatus(CacheState.ERROR);
        }
      }
    }
  }

  /**
   * Handles progress, cancel and error broadcasts from the file downloader, each for the shown
   * file only. onStart also subscribes it to the downloader's DOWNLOADED action, which no branch
   * here handles.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        // FROM_URI carries the item's uri, which is compared with getCurrentFile. Null or empty
        // names are skipped.
        String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

        if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
        {
          long progress = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0L);
          long total = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0L);

          // With an unknown total of 0 or less, only the downloaded byte count is shown and the
          // progress bar is left as it was.
          if (total > 0L)
          {
            setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

            // Both byte counts pass through toProgressValue to the ints that updateProgressBar
            // takes. The bar hides once progress reaches the total: 500 of 1000 stays visible,
            // 1000 of 1000 hides it.
            updateProgressBar(TimeFormatter.toProgressValue(progress), TimeFormatter.toProgressValue(total));
          }
          else
          {
            setStatusText(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
          }

          // Refreshing the menu on every progress step is cheap, because updateMenuItems
          // invalidates the menu only when a visibility actually changes.
          updateMenuItems();
        }
      }
      else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

        if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
        {
          showStatus(CacheState.CANCELLED);
          hideDownloadProgress();
          updateMenuItems();
        }
      }
      else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

        if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
        {
          String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
          // A non-empty message is shown through the error_message format string; otherwise the
          // generic ERROR label from CacheState is shown.
          if (errorMessage != null && errorMessage.length() > 0)
          {
            setStatusText(context.getString(R.string.error_message, errorMessage));
          }
          else
          {
            showStatus(CacheState.ERROR);
          }

          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }

  /**
   * Reacts to the cache service's broadcasts about the shown file: downloads finishing, deletion,
   * cancellation, errors and status changes.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");

        if (fileName != null)
        {
          // LOADED names a cache file that has finished loading. Only the two cache files that
          // this screen sets and preloads cause a menu refresh.
          if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1620301728_f65853d770_cache.dat"))
          {
            updateMenuItems();
          }
        }
      }
      else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
        if (filename != null && filename.length() > 0)
        {
          if (filename.equals((getCurrentFile())))
          {
            updateMenuItems();
          }
        }
      }
      else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        // DOWNLOADED and ALREADY_IN_CACHE are handled alike. The file is now local, so the
        // progress bar goes, and updateMenuItems swaps the download and cancel items for delete.
        String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
        if (filename != null && filename.length() > 0)
        {
          if (filename.equals((getCurrentFile())))
          {
            hideDownloadProgress();
            updateMenuItems();
            showStatus(CacheState.DOWNLOADED);

            // The current playback position, when the service is playing or paused on this track,
            // is saved together with the DOWNLOADED status. A position of -1 means none is known,
            // and then only the status is updated.
            if (audioCacheService != null && playlist != null)
            {
              int progress = -1;
              // isCurrentTrackPlaying returns true only when audioService is non-null, so the
              // calls on audioService that follow are guarded.
              if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
              {
                progress = audioService.getPosition();
              }

              if (progress != -1)
              {
                audioCacheService.setProgressAndStatus(filename, progress, CacheState.DOWNLOADED);
              }
              else
              {
                audioCacheService.setStatus(filename, CacheState.DOWNLOADED);
              }
            }
          }
        }
      }
      else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action))
      {
        String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
        if (filename != null && filename.length() > 0)
        {
          if (filename.equals((getCurrentFile())))
          {
            // A deleted file first shows a short deleted status. After 4.5 seconds the posted
            // runnable replaces it with the live playback or cache state and refreshes the menu.
            setStatusText(context.getString(R.string.status_deleted));

            if (handler != null)
            {
              handler.postDelayed
                (
                  new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      if (audioService != null)
                      {
                        // Playing and paused take priority over the cache entry. After a delete,
                        // the cache state alone would not show that the service is still playing
                        // from memory or a stream.
                        if (audioService.isPlaying())
                        {
                          showStatus(CacheState.PLAYING);
                        }
                        else if (audioService.isPaused())
                        {
                          showStatus(CacheState.PAUSED);
                        }
                        else if (audioCacheService != null)
                        {
                          // When the service is idle, or not bound at all, the cache's own status
                          // for the file decides the label.
                          showStatus(audioCacheService.getStatus(getCurrentFile()));
                        }
                      }
                      else if (audioCacheService != null)
                      {
                        showStatus(audioCacheService.getStatus(getCurrentFile()));
                      }

                      updateMenuItems();
                    }
                  },
                  4500L
                );
            }

            // The toast confirms the delete right away, independent of the delayed status restore.
            Toast.makeText(Podcast_1620301728_f65853d770_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
        if (filename != null && filename.length() > 0)
        {
          if (filename.equals((getCurrentFile())))
          {
            // A cancelled cache download shows CANCELLED. The progress bar is left for the next
            // showTrack or FileDownloaderReceiver event to hide.
            showStatus(CacheState.CANCELLED);
            updateMenuItems();
          }
        }
      }
      else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
        if (filename != null && filename.length() > 0)
        {
          if (filename.equals((getCurrentFile())))
          {
            // Same message rule as the downloader's errors: specific text when given, else the
            // generic ERROR label.
            String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0)
            {
              setStatusText(context.getString(R.string.error_message, errorMessage));
            }
            else
            {
              showStatus(CacheState.ERROR);
            }

            updateMenuItems();
          }
        }
      }
      else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        // STATUS_CHANGE carries the file under the FILE extra, not FROM_URI as the other cache
        // broadcasts do.
        String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");

        if (filename != null && filename.length() > 0)
        {
          if (filename.equals((getCurrentFile())))
          {
            String status = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");

            if (status != null)
            {
              // valueOf throws for a status string that isn't a CacheState constant. A null status
              // is skipped before this line.
              CacheState cacheState = CacheState.valueOf(status);
              showStatus(cacheState);
              updateMenuItems();
            }
          }
        }
      }
    }
  }

  /**
   * Each run flips the elapsed-time view between visible and invisible. startTimeBlink and
   * stopTimeBlink start and stop the BlinkTimer, and stopping also forces the view visible so it
   * isn't left hidden.
   */
  private BlinkTimer timeBlinker = new BlinkTimer(
    new Runnable()
    {
      @Override
      public void run()
      {
        if (timeCurrentText != null)
        {
          timeCurrentText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
          timeBlinkVisible = !timeBlinkVisible;
        }
      }
    });

  /**
   * Polls the service while it plays or is paused, copying the position into the seek bar and the
   * elapsed time. It reschedules itself one second later only while the service is playing, so a
   * pause or stop ends the loop and setupSeekBar starts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
      {
        // The bar is written only when the service is on this playlist at this index. For another
        // track the loop keeps running but leaves the bar alone.
        boolean isCurrent = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;

        if (isCurrent)
        {
          int pos = audioService.getPosition();

          // A position of 0 or less shows as 0:00 rather than passing through the formatter.
          if (pos > 0)
          {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.formatTime(pos));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }

        if (audioService.isPlaying())
        {
          // The next tick is posted on the seek bar view, so it runs on the UI thread.
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Puts the bar, when present, and the elapsed time back to zero.
   */
  private void resetProgress()
  {
    if (getSeekBar() != null)
    {
      getSeekBar().setProgress(0);
    }

    setCurrentTime("0:00");
  }

  /**
   * Finds the status view lazily and caches it. onStop clears the cache, so the view is looked up
   * again after a restart.
   */
  private void setStatusText(String text)
  {
    if (statusText == null)
    {
      statusText = (TextView) findViewById(R.id.status_text);
    }

    if (statusText != null)
    {
      statusText.setText(text);
    }
  }

  /**
   * Adds an item only when no item with that id is in the menu yet, always in group 0 and order 0.
   */
  private static void addMenuItem(ContextMenu menu, int itemId, int title)
  {
    if (menu.findItem(itemId) == null)
    {
      menu.add(0, itemId, 0, title);
    }
  }

  /**
   * Shows one of play and pause, the opposite of the playing flag for play. It also points the
   * shared buttons container's click at the matching action, so tapping the container while
   * playing pauses.
   */
  private void updatePlayButtons(boolean playing)
  {
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (buttonsView == null)
    {
      buttonsView = findViewById(R.id.buttons);
    }

    if (buttonsView != null)
    {
      buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
    }

    if (playButton != null)
    {
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }

    if (pauseButton != null)
    {
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Plays the shown track in the mode from the preferences.
   */
  final class PlayClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      startPlayback(playbackMode);
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Pauses only when the service is on the shown track; pausePlayback checks that itself.
   */
  final class PauseClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      pausePlayback();
    }
  }

  /**
   * One instance of each listener, shared by the buttons and by updatePlayButtons, which swaps
   * them on the container.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Refuses when the cache service isn't bound or the file is queued, downloading, downloaded or
   * playing. Any other state falls to default and allows a download; for example PAUSED, ERROR or
   * CANCELLED all return true.
   */
  private boolean canDownload(String fileName)
  {
    boolean canDownload = false;

    if (audioCacheService == null)
    {
      return false;
    }

    CacheState cacheState = audioCacheService.getStatus(fileName);

    switch (cacheState)
    {
      default:
        canDownload = true;
        break;

      case QUEUED:
      case DOWNLOADING:
      case DOWNLOADED:
      case PLAYING:
        canDownload = false;
        break;
    }

    return canDownload;
  }

  /**
   * Picks how to play the shown item. Local and asset items play at once. Remote items play at
   * once when cached, stream when playerType is STREAM, and are otherwise downloaded. Each play
   * path sends the seek bar's position as SEEK_TO and records it in the cache, so playback starts
   * where the bar shows.
   */
  private void startPlayback(PlayerType playerType)
  {
    // Nothing happens without a playlist or when currentTrackIndex isn't valid for it.
    if (playlist != null && playlist.isValidIndex(currentTrackIndex))
    {
      if (audioService != null)
      {
        // The service gets this playlist, player type 2 and the active flag before any PLAY intent
        // is sent.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
      }

      AudioItem item = playlist.getItem(currentTrackIndex);

      if (item != null)
      {
        if (item.isLocal() || item.isAsset())
        {
          Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", currentTrackIndex);
          intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

          int seekPosition = getSeekPosition();
          intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);

          if (audioCacheService != null)
          {
            audioCacheService.setProgress(item.uri, seekPosition);
          }

          // PLAYING is shown right away, before the service confirms it; later STATE_CHANGED
          // broadcasts replace the label.
          showStatus(CacheState.PLAYING);

          startAudioService(intent);
        }
        else if (!item.isLocal() && (item.isRemote()))
        {
          if (audioCacheService != null)
          {
            if (audioCacheService.isAvailable(item.uri))
            {
              Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", currentTrackIndex);
              intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

              int seekPosition = getSeekPosition();
              intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
              audioCacheService.setProgress(item.uri, seekPosition);

              // A cached file shows STREAMING only when the service is already streaming this same
              // file. In every other case it shows PLAYING.
              if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
              {
                showStatus(CacheState.STREAMING);
              }
              else
              {
                showStatus(CacheState.PLAYING);
              }

              startAudioService(intent);
            }
            else if (playerType == PlayerType.STREAM)
            {
              // An uncached remote item in stream mode plays from the network, using the same
              // intent extras as the cached case.
              Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", currentTrackIndex);
              intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

              int seekPosition = getSeekPosition();
              intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
              audioCacheService.setProgress(item.uri, seekPosition);

              // The label is PLAYING only when the service is already on this file and not
              // streaming it; otherwise STREAMING.
              if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming())
              {
                showStatus(CacheState.PLAYING);
              }
              else
              {
                showStatus(CacheState.STREAMING);
              }

              startAudioService(intent);
            }
            else
            {
              // In any other mode an uncached remote item is downloaded rather than played, with
              // true as the second argument. When canDownload refuses, for example while the file
              // is already queued or downloading, nothing happens.
              if (canDownload(item.uri))
              {
                String filename = item.uri;

                if (filename != null && filename.length() > 0)
                {
                  // The download needs external storage. Without it a toast explains the problem
                  // and nothing is queued, though the seek position isn't saved either.
                  if (StorageUtils.isExternalStorageAvailable())
                  {
                    int seekPosition = getSeekPosition();
                    audioCacheService.setProgress(item.uri, seekPosition);
                    // A false return from startDownload means the download couldn't be started,
                    // and the user sees a toast.
                    if (!audioCacheService.startDownload(filename, true))
                    {
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                  }
                  else
                  {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
          }
          else
          {
            // All remote paths need the cache service to check availability. Without it only a
            // toast is shown.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /**
   * Pauses only when the service holds this playlist at the shown index. The cache entry is marked
   * PAUSED before the PAUSE intent goes out, so a status lookup in between already reads PAUSED.
   */
  private void pausePlayback()
  {
    if (audioService != null)
    {
      if (playlist != null)
      {
        boolean isCurrentTrackPlaying = playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;

        if (isCurrentTrackPlaying)
        {
          if (audioCacheService != null)
          {
            audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
          }

          Intent intent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
      }
    }
  }

  /**
   * startService keeps the service running after onStop unbinds. If no connection exists yet, it
   * binds and onServiceConnected sets up the seek bar; when already connected, the seek bar is
   * refreshed here instead.
   */
  private void startAudioService(Intent intent)
  {
    startService(intent);

    if (!audioServiceConnected)
    {
      audioServiceBinding = true;
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      setupSeekBar();
    }
  }

  /**
   * Null or empty names never match, so an empty getCurrentFile result can't be matched by an
   * empty broadcast name.
   */
  private boolean isCurrentFile(String filename)
  {
    boolean current = false;

    if (filename != null && filename.length() > 0)
    {
      String currentFile = getCurrentFile();
      current = (filename.equals(currentFile));
    }

    return current;
  }

  /**
   * Used for the cancel entries. It is false when the cache service isn't bound.
   */
  private boolean isQueuedOrDownloading(String filename)
  {
    boolean isQueuedOrDownloading = false;

    if (audioCacheService == null)
    {
      return false;
    }

    CacheState cacheState = audioCacheService.getStatus(filename);
    isQueuedOrDownloading = (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING);

    return isQueuedOrDownloading;
  }

  /**
   * True when the service holds a playlist that isSameAs this one, whatever track it is on. It
   * also implies audioService is non-null.
   */
  private boolean isPlaylistActive()
  {
    boolean active = false;

    if (audioService != null && playlist != null)
    {
      active = playlist.isSameAs(audioService.getPlaylist());
    }

    return active;
  }

  /**
   * Compares the playlist's own current index, not the service's track index, with the shown one.
   */
  private boolean isCurrentTrack()
  {
    boolean isCurrentTrack = (playlist != null && playlist.getCurrentIndex() == currentTrackIndex);

    return isCurrentTrack;
  }

  /**
   * True whenever the service holds this playlist at the shown index, in any playback state.
   * Callers that need playing or paused test isPlaying or isPaused separately.
   */
  private boolean isCurrentTrackPlaying()
  {
    boolean isPlaying = false;

    if (audioService != null && playlist != null)
    {
      isPlaying = playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;
    }

    return isPlaying;
  }

  /**
   * Only DOWNLOADING counts here, unlike isQueuedOrDownloading.
   */
  private boolean isDownloading(String filename)
  {
    boolean isDownloading = false;

    if (audioCacheService == null)
    {
      return false;
    }

    CacheState cacheState = audioCacheService.getStatus(filename);
    isDownloading = cacheState == CacheState.DOWNLOADING;

    return isDownloading;
  }

  /**
   * Returns the shown item's uri, the key for cache lookups and broadcast matching, or an empty
   * string when there is no playlist or no item at the index.
   */
  private String getCurrentFile()
  {
    String filename = "";

    if (playlist != null)
    {
      AudioItem item = playlist.getItem(currentTrackIndex);

      if (item != null)
      {
        filename = item.uri;
      }
    }

    return filename;
  }

  /**
   * 0 when the seek bar isn't in the layout. Starting playback then begins at 0.
   */
  private int getSeekPosition()
  {
    int pos = 0;

    if (getSeekBar() != null)
    {
      pos = seekBar.getProgress();
    }

    return pos;
  }

  /**
   * Go-to-current is offered when the service plays this playlist but the playlist's current index
   * differs from the shown one. The options menu is invalidated only when the visibility actually
   * flips.
   */
  private void updateGotoVisibility()
  {
    if (gotoCurrentTrackItem != null)
    {
      boolean visible = gotoCurrentTrackItem.isVisible();
      boolean isVisible = (audioService != null && currentTrackIndex != -1 && isPlaylistActive() && !isCurrentTrack());

      if (visible != isVisible)
      {
        gotoCurrentTrackItem.setVisible(isVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Accent applied to the control icons and text views; applyToolbarColor replaces it.
   */
  private int accentColor = -536870913;

  /**
   * An accent of -1 asks for the text color of the toolbar theme. When that theme attribute can't
   * be resolved, accentColor keeps its earlier value and is applied again.
   */
  private void applyToolbarColor(int accent)
  {
    // -1 means the color is taken from the toolbar theme
    if (accent == -1)
    {
      int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (attr != 0)
      {
        accentColor = ThemeUtils.getTextColor(this, attr);
        accent = accentColor;
      }
    }
    else
    {
      accentColor = accent;
    }

    // The SRC_IN tint keeps each icon's shape and alpha and fills it with the accent color.
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null)
    {
      playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null)
    {
      pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null)
    {
      timeCurrent.setTextColor(accentColor);
    }

    TextView status = (TextView) findViewById(R.id.status_text);
    if (status != null)
    {
      status.setTextColor(accentColor);
    }

    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null)
    {
      timeTotal.setTextColor(accentColor);
    }

    TextView trackText = (TextView) findViewById(R.id.track_text);
    if (trackText != null)
    {
      trackText.setTextColor(accentColor);
    }

    TextView dateText = (TextView) findViewById(R.id.date_text);
    if (dateText != null)
    {
      dateText.setTextColor(accentColor);
    }
  }

  /**
   * Returns the cache's state for the file, except that NONE or an unbound cache service gives the
   * fallback. For example, DOWNLOADED stays DOWNLOADED, while NONE with fallback STOPPED gives
   * STOPPED.
   */
  private CacheState resolveCacheStatus(String fileName, CacheState fallback)
  {
    CacheState status = audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheState.NONE;
    return (status != CacheState.NONE) ? status : fallback;
  }

  /**
   * Applies the service's current state the way STATE_CHANGED is handled, so a freshly shown track
   * reflects playback without waiting for the next broadcast. It does nothing while the service
   * isn't bound.
   */
  private void syncPlaybackState()
  {
    if (audioService != null)
    {
      updatePlayButtons(audioService.isPlaying());

      PlaybackState playbackState = audioService.getState();

      if (playbackState == PlaybackState.Playing)
      {
        setupSeekBar();
        stopTimeBlink();
        showStatus(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
      }
      else if (playbackState == PlaybackState.Paused)
      {
        startTimeBlink();
        showStatus(CacheState.PAUSED);
      }
      else if (playbackState == PlaybackState.Stopped)
      {
        resetProgress();
        stopTimeBlink();
        showStatus(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
      }
      else if (playbackState == PlaybackState.Preparing)
      {
        stopTimeBlink();

        if (playlist != null)
        {
          AudioItem item = playlist.getItem(currentTrackIndex);

          if (item != null)
          {
            if (item.isRemote())
            {
              if (audioCacheService == null || !audioCacheService.isAvailable(item.uri))
              {
                setStatusText(getString(R.string.buffering));
              }
            }
          }
        }
      }
    }
  }

  /**
   * Shows the cache label for the file; skipped while the cache service isn't bound.
   */
  private void updateCacheStatus(String fileName)
  {
    if (audioCacheService != null)
    {
      showStatus(audioCacheService.getStatus(fileName));
    }
  }

  /**
   * The bar stays visible only while position is below duration. For example, 300 of 1000 is
   * visible and 1000 of 1000 hides it.
   */
  private void updateProgressBar(int position, int duration)
  {
    if (downloadProgress == null)
    {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }

    if (downloadProgress != null)
    {
      downloadProgress.setMax(duration);
      downloadProgress.setProgress(position);
      downloadProgress.setVisibility(position < duration ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Looks up and caches the download bar like updateProgressBar, then hides it.
   */
  private void hideDownloadProgress()
  {
    if (downloadProgress == null)
    {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }

    if (downloadProgress != null)
    {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * STOPPED and READY clear the status text. Every other state shows the label that
   * CacheState.getLabel returns for this context.
   */
  private void showStatus(CacheState cacheState)
  {
    if (statusText == null)
    {
      statusText = (TextView) findViewById(R.id.status_text);
    }

    if (statusText != null)
    {
      if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY)
      {
        statusText.setText("");
      }
      else
      {
        statusText.setText(cacheState.getLabel(this));
      }
    }
  }

  /**
   * Does nothing while the cache service isn't bound, so neither the bar nor the time text is
   * touched.
   */
  private void restoreProgress(String filename)
  {
    if (audioCacheService != null)
    {
      final int progress = audioCacheService.getProgress(filename);

      // A saved progress of 0 or less puts the bar back to 0:00.
      if (progress > 0 && getSeekBar() != null)
      {
        getSeekBar().setProgress(progress);
        setCurrentTime(TimeFormatter.formatTime(progress));
      }
      else
      {
        resetProgress();
      }
    }
  }

  /**
   * Finds and caches the seek bar. setupSeekBar and onStop also reassign this field, so after
   * onStop the next call looks the view up again.
   */
  private SeekBar getSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    return seekBar;
  }

  /**
   * Sets the visibility of the download, cancel and delete items from the cache state. The options
   * menu is invalidated only when one of them changed, so frequent progress broadcasts don't
   * rebuild it each time.
   */
  private void updateMenuItems()
  {
    boolean update = false;

    if (audioCacheService != null && playlist != null)
    {
      String currentFile = getCurrentFile();

      AudioItem playlistItem = playlist.getItem(currentTrackIndex);
      // The item is downloadable only when it is remote and not already available in the cache.
      boolean isDownloadable = playlistItem != null && playlistItem.isRemote() && !audioCacheService.isAvailable(currentFile);

      if (downloadItem != null)
      {
        boolean visible = downloadItem.isVisible();
        boolean isVisible = isDownloadable && canDownload(currentFile);

        if (visible != isVisible)
        {
          downloadItem.setVisible(isVisible);
          update = true;
        }
      }

      if (cancelDownloadItem != null)
      {
        boolean visible = cancelDownloadItem.isVisible();
        // Cancel appears only while the cache reports DOWNLOADING for the shown file.
        boolean isVisible = isDownloadable && isDownloading(currentFile);

        if (visible != isVisible)
        {
          cancelDownloadItem.setVisible(isVisible);
          update = true;
        }
      }

      if (deleteItem != null)
      {
        boolean visible = deleteItem.isVisible();
        // Delete appears only for a remote item the cache already holds.
        boolean isVisible = playlistItem != null && playlistItem.isRemote() && audioCacheService.isAvailable(getCurrentFile());

        if (visible != isVisible)
        {
          deleteItem.setVisible(isVisible);
          update = true;
        }
      }
    }
    else
    {
      // Without the cache service or a playlist, all three cache items are hidden.
      if (downloadItem != null)
      {
        if (downloadItem.isVisible())
        {
          downloadItem.setVisible(false);
          update = true;
        }
      }

      if (cancelDownloadItem != null)
      {
        if (cancelDownloadItem.isVisible())
        {
          cancelDownloadItem.setVisible(false);
          update = true;
        }
      }

      if (deleteItem != null)
      {
        if (deleteItem.isVisible())
        {
          deleteItem.setVisible(false);
          update = true;
        }
      }
    }

    if (update)
    {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Makes index the shown track and refreshes every view from its item. It returns before changing
   * anything when there is no playlist or no item at that index. It ends by recomputing cache
   * status, progress, menu items and playback state, which brings the whole screen in line after a
   * switch.
   */
  private void showTrack(int index)
  {
    if (playlist == null)
    {
      return;
    }

    AudioItem item = playlist.getItem(index);

    if (item == null)
    {
      return;
    }

    currentTrackIndex = index;

    String title = item.title;
    String description = item.description;
    StringBuilder publicationDate = new StringBuilder();

    // A date that parses shows relative to now, to the minute and abbreviated. One that doesn't
    // parse shows as the raw string.
    if (item.date != null && item.date.length() > 0)
    {
      Date date = DateParser.parse(item.date);
      Date now = new Date();

      if (date != null)
      {
        publicationDate.append(DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString());
      }
      else
      {
        publicationDate.append(item.date);
      }
    }

    TextView nameText = (TextView) findViewById(R.id.title_text);
    if (nameText != null)
    {
      nameText.setText(title);
    }

    TextView trackText = (TextView) findViewById(R.id.track_text);
    if (currentTrackIndex != -1 && playlist != null)
    {
      // Track numbers are shown one-based: index 0 in a playlist of 12 formats x_of_y with 1 and
      // 12.
      String trackTitle = getString(R.string.x_of_y, (currentTrackIndex + 1), playlist.size());

      if (trackText != null)
      {
        trackText.setText(trackTitle);
        trackText.setVisibility(View.VISIBLE);
      }
    }
    else if (trackText != null)
    {
      trackText.setVisibility(View.GONE);
    }

    TextView dateText = (TextView) findViewById(R.id.date_text);
    if (publicationDate != null && publicationDate.length() > 0)
    {
      if (dateText != null)
      {
        dateText.setText(publicationDate.toString());
        dateText.setVisibility(View.VISIBLE);
      }
    }
    else if (dateText != null)
    {
      dateText.setVisibility(View.GONE);
    }

    TextView descriptionText = (TextView) findViewById(R.id.description_text);
    if (descriptionText != null)
    {
      // A null description shows the no_description string instead; an empty one is shown as it
      // is.
      if (description == null)
      {
        description = getString(R.string.no_description);
      }

      descriptionText.setText(description);
    }

    TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
    View artistLine = findViewById(R.id.artist_line);
    TextView artistText = (TextView) findViewById(R.id.artist_text);

    String artist = "";

    boolean isArtist = artist.length() > 0;

    // The artist heading, line and text are shown or hidden together by whether artist is
    // non-empty.
    if (isArtist)
    {
      if (artistHeadingText != null) artistHeadingText.setVisibility(View.VISIBLE);
      if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

      if (artistText != null)
      {
        artistText.setText(artist);
        artistText.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (artistHeadingText != null) artistHeadingText.setVisibility(View.GONE);
      if (artistLine != null) artistLine.setVisibility(View.GONE);
      if (artistText != null) artistText.setVisibility(View.GONE);
    }

    updateCacheStatus(item.uri);

    // The download bar is kept only while the cache reports DOWNLOADING; FileDownloaderReceiver
    // keeps its progress current.
    CacheState status = getCacheStatus(item.uri);

    if (status != CacheState.DOWNLOADING)
    {
      hideDownloadProgress();
    }

    // Without a positive duration, neither the total time nor the bar maximum is changed.
    // Otherwise the maximum is duration times 1000; for example, 90 gives 90000.
    if (item.duration > 0)
    {
      setTotalTime(TimeFormatter.formatDuration(item.duration));

      if (getSeekBar() != null)
      {
        seekBar.setMax(item.duration * 1000);
      }
    }

    // Saved progress is applied first. syncPlaybackState can then replace it with the live
    // position when the service is playing this track.
    restoreProgress(item.uri);

    updateGotoVisibility();
    updateMenuItems();
    syncPlaybackState();

    getActivityTitleForAnalytics();
    new StringBuilder("Podcast (").append(ResourceHelper.getResourceName(this, titleId)).append(")");
  }

  private CacheState getCacheStatus(String fileName)
  {
    return audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheState.NONE;
  }

  /**
   * Looks the seek bar up again on every call. When the service is prepared on this track, it
   * takes duration and position from the service and starts progressUpdater if playing; otherwise
   * it shows the cache's saved progress. It then installs the drag listener and updates the play
   * and pause buttons.
   */
  private void setupSeekBar()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null && audioService != null)
    {
      boolean isCurrent = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;

      if (audioService.isPrepared() && isCurrent)
      {
        // The maximum comes from the service's duration, on the same scale as the positions it
        // reports.
        seekBar.setMax(audioService.getDuration());

        int pos = audioService.getPosition();

        if (pos > 0)
        {
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.formatTime(pos));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }

        int duration = audioService.getDuration();

        if (duration > 0)
        {
          setTotalTime(TimeFormatter.formatTime(duration));
        }
        else
        {
          setTotalTime("0:00");
        }

        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        AudioItem item = null;

        if (playlist != null)
        {
          item = playlist.getItem(currentTrackIndex);
        }

        // When the service isn't prepared or is on another track, the cache's saved progress for
        // the item is shown, or 0:00 when there is none.
        if (audioCacheService != null && item != null)
        {
          final int progress = audioCacheService.getProgress(item.uri);

          if (progress > 0)
          {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.formatTime(progress));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        else
        {
          // Without a cache service or item the bar resets, but the elapsed time text is left as
          // it was.
          seekBar.setProgress(0);
        }
      }

      seekBar.setOnSeekBarChangeListener
        (
          new SeekBar.OnSeekBarChangeListener()
          {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
              // Only user drags act here. The setProgress calls from progressUpdater and
              // restoreProgress don't feed back into seekTo.
              if (fromUser)
              {
                if (audioService != null)
                {
                  boolean isCurrent = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;

                  // Dragging while the service is on another track only moves the bar and saves
                  // the position, which startPlayback later sends as SEEK_TO.
                  if (isCurrent)
                  {
                    audioService.seekTo(progress);
                  }

                  // The time text and saved progress are updated only while the audio service is
                  // bound; without it a drag just moves the bar.
                  setCurrentTime(TimeFormatter.formatTime(progress));

                  if (audioCacheService != null)
                  {
                    audioCacheService.setProgress(getCurrentFile(), progress);
                  }
                }
              }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
          }
        );

      boolean isPlaying = audioService.isPlaying();

      // Pause shows only when the service is playing this exact track.
      updatePlayButtons(isPlaying && isCurrent);
    }
  }

  /**
   * Starts the BlinkTimer that runs the flipping runnable.
   */
  private void startTimeBlink()
  {
    if (timeBlinker != null)
    {
      timeBlinker.start();
    }
  }

  /**
   * The timer is stopped only once the time view has been found. The view is then forced visible,
   * in case a blink left it hidden.
   */
  private void stopTimeBlink()
  {
    if (timeBlinker != null && timeCurrentText != null)
    {
      timeBlinker.stop();
      timeCurrentText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Finds and caches the elapsed-time view on first use; skipped when the layout lacks it.
   */
  private void setCurrentTime(String formattedTime)
  {
    if (timeCurrentText == null)
    {
      timeCurrentText = (TextView) findViewById(R.id.time_current);
    }

    if (timeCurrentText != null)
    {
      timeCurrentText.setText(formattedTime);
    }
  }

  /**
   * Finds and caches the total-time view on first use.
   */
  private void setTotalTime(String formattedTime)
  {
    if (timeTotalText == null)
    {
      timeTotalText = (TextView) findViewById(R.id.time_total);
    }

    if (timeTotalText != null)
    {
      timeTotalText.setText(formattedTime);
    }
  }

  /**
   * Reconciles playlists when the audio service binds. If the service already holds this playlist,
   * its instance is adopted. Otherwise the service receives this playlist, but only when it isn't
   * preparing, playing or paused, so another active session is left alone. With no local playlist,
   * the service's playlist is adopted when it belongs to this activity class.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      // The binder holds a reference read with get(). A null result returns early and leaves the
      // connection flag unset.
      audioService = (AudioService) binder.serviceReference.get();

      if (audioService == null)
      {
        return;
      }

      audioServiceConnected = true;

      setupSeekBar();

      if (playlist != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            // From here on, both sides use the same playlist instance, so its current index and
            // state are shared.
            playlist = servicePlaylist;
          }
          else if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }

        supportInvalidateOptionsMenu();

        // When the service is paused on the shown item, the elapsed time starts blinking right
        // away instead of waiting for a broadcast.
        if (audioService != null &&
            playlist.getCurrentIndex() == currentTrackIndex &&
            audioService.state == PlaybackState.Paused)
        {
          AudioItem item = playlist.getCurrentItem();
          if (item != null)
          {
            AudioItem serviceItem = audioService.getCurrentItem();

            if (item.isSameAs(serviceItem))
            {
              startTimeBlink();
            }
          }
        }
      }
      else
      {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null && servicePlaylist.size() > 0)
        {
          // Only a session of player type 2 is adopted, and only when its className equals this
          // activity's name or contains its classNameFragment.
          if (audioService.getPlayerType() == 2)
          {
            String activityClassName = getClass().getName();
            if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.classNameFragment))
            {
              playlist = servicePlaylist;
              showTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    // Clears the service reference, so later calls fall back to their null-service paths.
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      audioServiceConnected = false;
      audioService = null;
    }
  };

  /**
   * On bind, points the cache at audio_cache.dat, preloads this podcast's cache file, then
   * refreshes the status and menu items. Saved progress is restored only when the service isn't on
   * this track, so a live position shown by setupSeekBar isn't overwritten.
   */
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      // Set even when the reference is gone, so onStop still unbinds this connection.
      cacheServiceBound = true;

      if (audioCacheService != null)
      {
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.preload("Podcast_1620301728_f65853d770_cache.dat");

        if (playlist != null)
        {
          AudioItem item = playlist.getItem(currentTrackIndex);

          if (item != null)
          {
            updateCacheStatus(item.uri);

            boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;

            if (!isCurrent)
            {
              restoreProgress(item.uri);
            }
          }

          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheServiceBound = false;
      audioCacheService = null;
    }
  };

  /**
   * Inflates the episode controls into the stub, wires the play and pause clicks and context
   * menus, resolves titleId, and restores the shown index from saved state. Ads, the volume stream
   * and the accent color are set last.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast_1620301728_f65853d770_activity_title);

    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null)
    {
      musicControls.setLayoutResource(R.layout.episode_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id.
      musicControls.setInflatedId(-1);
      View view = musicControls.inflate();
      if (view == null)
      {
        musicControls.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    if (buttonsView == null)
    {
      buttonsView = findViewById(R.id.buttons);
    }

    if (buttonsView != null)
    {
      registerForContextMenu(buttonsView);
    }

    if (titleId == -1)
    {
      // The id is looked up by its resource name at runtime.
      titleId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301728_f65853d770");
    }

    if (savedInstanceState != null)
    {
      // Restores the index saved under Track in onSaveInstanceState; onStart shows it once the
      // playlist is loaded.
      currentTrackIndex = savedInstanceState.getInt("Track");

      if (playlist != null && currentTrackIndex != -1)
      {
        showTrack(currentTrackIndex);
      }
    }

    if (playlist != null && currentTrackIndex == -1)
    {
      Intent intent = getIntent();
      if (intent != null)
      {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast_1620301728_f65853d770_PlaylistManager.getCurrentPlaylist();
        showTrack(index);
      }
    }

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    // The banner is loaded here and again in onDelayedAdLoad.
    AdManager.loadBanner(this, contentAdLayout);

    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 takes the accent from the toolbar theme.
    applyToolbarColor(-1);
  }

  /**
   * Keeps references to the items whose visibility updateMenuItems, updateGotoVisibility and
   * onPrepareOptionsMenu change later.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    gotoCurrentTrackItem   = menu.findItem(R.id.goto_current_track);
    downloadItem           = menu.findItem(R.id.download);
    cancelDownloadItem     = menu.findItem(R.id.cancel_download);
    deleteItem             = menu.findItem(R.id.delete);

    if (shareVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }

      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The base class gets the inflater and menu with true as its third argument.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.stop:
      {
        // Stop is sent only when the service holds this playlist, whatever track it is on.
        if (isPlaylistActive())
        {
          Intent intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }

        return true;
      }

      case R.id.rewind:
      {
        // isPlaylistActive also guarantees audioService is non-null. Progress is reset for the
        // playlist's current item, which may differ from the shown track; the bar resets only when
        // the service is on the shown track.
        if (isPlaylistActive())
        {
          audioService.seekTo(0);

          if (audioCacheService != null && playlist != null)
          {
            AudioItem currentItem = playlist.getCurrentItem();

            if (currentItem != null)
            {
              audioCacheService.setProgress(currentItem.uri, 0);
            }
          }

          if (getSeekBar() != null && isCurrentTrackPlaying())
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }

        return true;
      }

      case R.id.download:
      {
        // With the cache bound it downloads directly with false; otherwise a DOWNLOAD intent with
        // AUTOPLAY false starts the cache service to do it.
        if (audioCacheService != null)
        {
          audioCacheService.startDownload(getCurrentFile(), false);
        }
        else
        {
          Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
          intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
          startService(intent);
        }

        return true;
      }

      case R.id.cancel_download:
      {
        if (audioCacheService != null)
        {
          audioCacheService.cancelDownload(getCurrentFile());
        }

        return true;
      }


      case R.id.delete:
      {
        if (audioCacheService != null)
        {
          // Deletion is reported back by the DELETED broadcast, which updates the status and menu.
          audioCacheService.deleteCache(getCurrentFile());
        }
        else
        {
          Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
          startService(intent);
        }

        return true;
      }

      case R.id.goto_current_track:
      {
        int toastMessage = -1;

        if (playlist != null)
        {
          int currentIndex = playlist.getCurrentIndex();
          // Shows the playlist's current track, or a toast when the playlist has none or there is
          // no playlist.
          if (currentIndex != -1)
          {
            showTrack(currentIndex);
            return true;
          }
          else
          {
            toastMessage = R.string.no_current_track;
          }
        }
        else
        {
          toastMessage = R.string.error_no_playlist;
        }

        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        return true;
      }

      case R.id.preferences:
      {
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        return true;
      }

      // Builds "title (artist, album, date) uri" from only the parts present and wraps it in the
      // listening_to string. For example, title T with no artist, album A and a date D that parses
      // gives "T (A, D) uri". With a playlist but no item the text is empty; with no playlist it
      // is the activity title.
      case R.id.share:
      {
        String text = "";

        text = getTitle().toString();

        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(currentTrackIndex);

          text = "";

          if (audioItem != null)
          {
            text = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String publicationDate = audioItem.date;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasDate = (publicationDate != null && publicationDate.length() > 0);

            if (hasArtist || hasAlbum || hasDate)
            {
              text += " (";

              if (hasArtist)
              {
                text += artist;

                if (hasAlbum)
                {
                  text += ", " + album;
                }

                if (hasDate)
                {
                  Date date = DateParser.parse(publicationDate);

                  // A date that doesn't parse is left out of the shared text.
                  if (date != null)
                  {
                    text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              }
              else if (hasAlbum)
              {
                text += album;

                if (hasDate)
                {
                  Date date = DateParser.parse(publicationDate);

                  if (date != null)
                  {
                    text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              }
              else if (hasDate)
              {
                Date date = DateParser.parse(publicationDate);

                if (date != null)
                {
                  text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              }

              text += ")";
            }

            text += " ";
            text += audioItem.uri;
          }
        }

        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
        startActivity(intent);
        return true;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Fixed type name reported to analytics.
   */
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }

  /**
   * Returns the activity title string for analytics.
   */
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return (getString(R.string.Podcast_1620301728_f65853d770_activity_title));
  }

  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Sets the layout that holds the music_controls stub inflated in onCreate.
   */
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * Recomputes visibility every time the menu is prepared, unlike updateMenuItems, which changes
   * only items that differ. Here cancel also shows for QUEUED files.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    if (gotoCurrentTrackItem != null)
    {
      if (playlist == null || audioService == null)
      {
        gotoCurrentTrackItem.setVisible(false);
      }
      else
      {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // This local holds the playlist's current index, and this.currentTrackIndex holds the
        // shown one. Go-to-current shows when they differ and the service is on this playlist.
        int currentTrackIndex = playlist.getCurrentIndex();
        gotoCurrentTrackItem.setVisible(samePlaylist && currentTrackIndex != -1 && currentTrackIndex != this.currentTrackIndex);
      }
    }

    if (downloadsEnabled && audioCacheService != null && playlist != null)
    {
      String currentFile = getCurrentFile();

      AudioItem item = playlist.getItem(currentTrackIndex);
      boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isAvailable(currentFile);

      if (downloadItem != null)
      {
        downloadItem.setVisible(isDownloadable && canDownload(currentFile));
      }

      if (cancelDownloadItem != null)
      {
        cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
      }

      if (deleteItem != null)
      {
        deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFile()));
      }
    }
    else
    {
      if (downloadItem != null)
      {
        downloadItem.setVisible(false);
      }

      if (cancelDownloadItem != null)
      {
        cancelDownloadItem.setVisible(false);
      }

      if (deleteItem != null)
      {
        deleteItem.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Loads the shared playlist, shows the track, binds both services, registers the three receivers
   * and sets up the seek bar. The flags and null checks let onStop undo each step and a later
   * onStart repeat it.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    if (playlist == null)
    {
      // The playlist comes from the shared manager and survives only in this field between starts.
      playlist = Podcast_1620301728_f65853d770_PlaylistManager.getCurrentPlaylist();
    }

    if (playlist != null)
    {
      if (currentTrackIndex != -1)
      {
        showTrack(currentTrackIndex);
      }
      else
      {
        Intent intent = getIntent();

        if (intent != null)
        {
          int index = intent.getIntExtra("TRACK_INDEX", -1);

          // An index of -1 in the intent leaves the screen without a shown track.
          if (index != -1)
          {
            showTrack(index);
          }
        }
      }
    }

    // Re-read on every start, so a change made in PodcastPreferences applies when the user
    // returns.
    playbackMode = PodcastPreferences.getPlayerType(this);

    // The audio service is bound but not started here; startAudioService starts it when playback
    // begins.
    if (!audioServiceConnected && !audioServiceBinding)
    {
      audioServiceBinding = true;
      Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound && !cacheServiceBinding)
    {
      cacheServiceBinding = true;

      // The cache service is both started and bound, with BIND_IMPORTANT raising its priority
      // while this screen is bound to it.
      Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (cacheServiceBound && audioCacheService != null)
    {
      // When the service is already bound, the cache files are simply re-pointed and preloaded.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preload("Podcast_1620301728_f65853d770_cache.dat");
    }

    // Each receiver is created and registered once per start and removed in onStop. The null
    // checks prevent a second registration.
    if (audioServiceReceiver == null)
    {
      IntentFilter serviceIntentFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
      serviceIntentFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
      serviceIntentFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
      serviceIntentFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
      serviceIntentFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
      serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, serviceIntentFilter);
      }
    }

    if (fileDownloaderReceiver == null)
    {
      IntentFilter serviceIntentFilter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
      serviceIntentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
      serviceIntentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
      serviceIntentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
      serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      fileDownloaderReceiver = new FileDownloaderReceiver();

      if (fileDownloaderReceiver != null)
      {
        broadcastManager.registerReceiver(fileDownloaderReceiver, serviceIntentFilter);
      }
    }

    if (audioCacheServiceReceiver == null)
    {
      IntentFilter serviceIntentFilter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
      serviceIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
      serviceIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
      serviceIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
      serviceIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
      serviceIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
      serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheServiceReceiver = new AudioCacheServiceReceiver();

      if (audioCacheServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioCacheServiceReceiver, serviceIntentFilter);
      }
    }

    // Runs even before the services connect; with no audio service it only looks up the view.
    setupSeekBar();
  }

  /**
   * A toolbarColor of -1 leaves the backgrounds unchanged. textColor is passed to
   * applyToolbarColor either way, where -1 again means the theme color.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int textColor)
  {
    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(this.toolbarColor);
      }

      LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
      if (episodeHeader != null)
      {
        episodeHeader.setBackgroundColor(this.toolbarColor);
      }
    }

    applyToolbarColor(textColor);
  }

  /**
   * Last background color applied from the toolbar swatch.
   */
  private int toolbarColor;

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves the shown index under Track, which onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putInt("Track", currentTrackIndex);
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  /**
   * Saves the cache, unbinds both services, unregisters the receivers and drops the cached views.
   * The flags are cleared so the next onStart binds and registers again.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    // The save runs before unbinding, while audioCacheService may still be set.
    AudioCacheService.requestSave(this, audioCacheService);

    if (audioServiceConnected || audioServiceBinding)
    {
      unbindService(audioServiceConnection);
      audioServiceConnected = false;
      audioServiceBinding = false;
      audioService = null;
    }

    if (cacheServiceBound || cacheServiceBinding)
    {
      unbindService(audioCacheServiceConnection);
      cacheServiceBound = false;
      cacheServiceBinding = false;
      audioCacheService = null;
    }

    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (fileDownloaderReceiver != null)
    {
      broadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }

    if (audioCacheServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // These views are looked up again after the next start.
    statusText = null;
    seekBar = null;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  protected boolean isParentReachable()
  {
    // Checks the "material" parent through the shared helper.
    return parentReachability.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent activity class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onBackPressed()
  {
    finish();

    super.onBackPressed();
  }

  /**
   * Builds the long-press menu for the controls from the cache and playback state. An uncached
   * remote item offers download, cancel, stream, pause and stop as they apply; other items offer
   * play, pause and stop. Rewind and delete are added whenever their conditions hold, and nothing
   * is added without a cache service or playlist.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu == null) { return; }

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (audioCacheService != null && playlist != null)
    {
      String currentFile = getCurrentFile();

      AudioItem item = playlist.getItem(currentTrackIndex);

      boolean isDownloadable = item != null && item.isRemote();

      if (isDownloadable && !audioCacheService.isAvailable(getCurrentFile()))
      {
        // Download and download-and-play are added together, only when downloads are enabled and
        // canDownload allows it.
        if (downloadsEnabled && canDownload(getCurrentFile()))
        {
          addMenuItem(menu, MEDIA_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, MEDIA_DOWNLOAD,          R.string.audio_context_menu_download);
        }

        if (isQueuedOrDownloading(getCurrentFile()))
        {
          addMenuItem(menu, MEDIA_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        }

        CacheState status = audioCacheService != null ? audioCacheService.getStatus(currentFile) : CacheState.NONE;

        // Stream is offered only when this file isn't already streaming, downloading, downloaded,
        // playing or paused in the cache.
        if (audioCacheService != null &&
            status != CacheState.STREAMING && status != CacheState.DOWNLOADING &&
            status != CacheState.DOWNLOADED && status != CacheState.PLAYING &&
            status != CacheState.PAUSED)
        {
          addMenuItem(menu, MEDIA_STREAM, R.string.audio_context_menu_stream);
        }

        // A true isCurrentTrackPlaying implies audioService is non-null before isPlaying is
        // called.
        if (isCurrentTrackPlaying() && audioService.isPlaying())
        {
          addMenuItem(menu, MEDIA_PAUSE, R.string.audio_context_menu_pause);
        }

        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
        {
          addMenuItem(menu, MEDIA_STOP, R.string.audio_context_menu_stop);
        }
      }
      else if (audioService == null)
      {
        if (!isCurrentTrackPlaying() || !audioService.isPlaying())
        {
          addMenuItem(menu, MEDIA_PLAY, R.string.audio_context_menu_play);
        }
      }
      else
      {
        // Play is offered unless the shown track is the one the service is playing now.
        if (!isCurrentTrackPlaying() || !audioService.isPlaying())
        {
          addMenuItem(menu, MEDIA_PLAY, R.string.audio_context_menu_play);
        }

        if (isCurrentTrackPlaying() && audioService.isPlaying())
        {
          addMenuItem(menu, MEDIA_PAUSE, R.string.audio_context_menu_pause);
        }

        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
        {
          addMenuItem(menu, MEDIA_STOP, R.string.audio_context_menu_stop);
        }
      }

      // Rewind appears only once the bar has moved past 0.
      if (seekBar != null && seekBar.getProgress() > 0)
      {
        addMenuItem(menu, REWIND, R.string.audio_context_menu_rewind);
      }

      // Delete appears for any file the cache holds, remote or not.
      if (audioCacheService.isAvailable(getCurrentFile()))
      {
        addMenuItem(menu, MEDIA_DELETE, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Stream, play and a successful download-and-play break out of the switch to reach the trailing
   * analytics call; the other cases return directly.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case MEDIA_STREAM:
      {
        // Stream forces PlayerType.STREAM whatever the preference says.
        startPlayback(PlayerType.STREAM);
        break;
      }

      case MEDIA_PLAY:
      {
        startPlayback(playbackMode);
        break;
      }

      case MEDIA_PAUSE:
      {
        if (isCurrentTrackPlaying())
        {
          pausePlayback();
        }

        return true;
      }

      case MEDIA_STOP:
      {
        if (isPlaylistActive())
        {
          Intent intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }

        return true;
      }

      case REWIND:
      {
        // isPlaylistActive also guarantees audioService is non-null for seekTo.
        if (isPlaylistActive())
        {
          audioService.seekTo(0);

          if (audioCacheService != null && playlist != null)
          {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null)
            {
              audioCacheService.setProgress(currentItem.uri, 0);
            }
          }

          if (getSeekBar() != null && isCurrentTrackPlaying())
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }

        return true;
      }

      case MEDIA_DOWNLOAD:
      {
        if (audioCacheService != null)
        {
          audioCacheService.startDownload(getCurrentFile(), false);
        }
        else
        {
          Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
          intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
          startService(intent);
        }

        return true;
      }

      case MEDIA_DOWNLOAD_AND_PLAY:
      {
        if (playlist != null)
        {
          AudioItem currentItem = playlist.getItem(currentTrackIndex);

          if (currentItem != null)
          {
            // Each download-and-play gets a fresh request code, so its PendingIntent isn't matched
            // to an earlier one.
            int requestCode = RequestCodes.next();

            PendingIntent pendingIntent = Podcast_1620301728_f65853d770.buildPlayPendingIntent
              (
                this,
                playlist,
                currentTrackIndex,
                currentItem.title,
                requestCode
              );

            if (audioCacheService != null)
            {
              // The play intent goes to the cache along with the download. The intent fallback
              // sends it as AUTOPLAY_INTENT with AUTOPLAY true.
              audioCacheService.enqueueDownload(getCurrentFile(), false, true, pendingIntent);
            }
            else
            {
              Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
              intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
              intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(intent);
            }

            break;
          }
        }

        return true;
      }

      case MEDIA_CANCEL_DOWNLOAD:
      {
        if (audioCacheService != null)
        {
          audioCacheService.cancelDownload(getCurrentFile());
        }

        return true;
      }

      case MEDIA_DELETE:
      {
        if (audioCacheService != null)
        {
          audioCacheService.deleteCache(getCurrentFile());
        }
        else
        {
          Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
          startService(intent);
        }

        return true;
      }

      default:
      {
        return super.onContextItemSelected(item);
      }
    }

    // Reached only from cases that break; the returned title is not used.
    getActivityTitleForAnalytics();
    return true;
  }

  /**
   * A relaunch replaces the stored intent and takes the manager's current playlist when there is
   * one. It shows TRACK_INDEX when present; -1 keeps the track already shown.
   */
  @Override
  public void onNewIntent(Intent intent)
  {
    if (intent != null)
    {
      setIntent(intent);

      Playlist newPlaylist = Podcast_1620301728_f65853d770_PlaylistManager.getCurrentPlaylist();

      if (newPlaylist != null)
      {
        playlist = newPlaylist;
      }

      int index = intent.getIntExtra("TRACK_INDEX", -1);

      if (index != -1)
      {
        showTrack(index);
      }
    }
  }

  /**
   * Loads the banner again once the base class reports the delayed ad load.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, contentAdLayout);
  }

}
