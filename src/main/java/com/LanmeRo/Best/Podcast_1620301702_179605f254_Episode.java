/*
 * Shows one podcast episode from a shared Playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete and share it. The activity binds to AudioService for playback and to
 * AudioCacheService for download state and saved positions. Three local broadcast receivers feed
 * their events back into the status text, seek bar, play and pause buttons and menu items.
 * currentTrack selects the shown item, LoadTrack fills the views for it, and most handlers act
 * only when a broadcast's file or track matches it. onStart binds and registers everything, and
 * onStop unbinds, unregisters and drops cached views, so each start rebuilds these links.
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

import java.util.Date;

public class Podcast_1620301702_179605f254_Episode extends AndromoActivity {
    /**
     * Mirrors download progress, cancellation and errors for the shown episode into the status
     * line, the download progress bar and the menu. A broadcast about any other file is dropped by
     * comparing its FROM_URI extra with getCurrentFile().
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                // An empty or missing FROM_URI is skipped before the comparison, so it can never
                // match the empty string that getCurrentFile() returns when no track is loaded.
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFile()))
                    {
                        long progressBytes = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);

                        // A total of 0 means the size is not known, so only the byte count so far
                        // is shown and the bar is left as it is. Otherwise both numbers drive the
                        // bar: 500 of 1000 bytes keeps it visible, while 1000 of 1000 hides it
                        // because progress is no longer below max.
                        if(totalBytes > 0)
                        {
                            String status = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(status);
                            // Both values go through the same toProgressValue conversion, so the
                            // bar's progress and max stay on one scale.
                            int downloadProgress = TimeFormatter.toProgressValue(progressBytes);
                            int downloadMax = TimeFormatter.toProgressValue(totalBytes);
                            // The bar is looked up on first use and kept in the field;
                            // hideDownloadProgress reads and fills the same field.
                            if(downloadProgressBar == null)
                                downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                            if(downloadProgressBar != null)
                            {
                                downloadProgressBar.setMax(downloadMax);
                                downloadProgressBar.setProgress(downloadProgress);
                                downloadProgressBar.setVisibility(downloadProgress < downloadMax ? View.VISIBLE : View.GONE);
                            }
                        } else
                        {
                            String status = TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            setStatusText(status);
                        }
                        // The menu is recomputed on every progress step because the download and
                        // cancel entries depend on the file's cache state.
                        Podcast_1620301702_179605f254_Episode.this.updateMenuItems();
                    }
                }
            } else if("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    // A cancellation for the shown file sets the CANCELLED label, hides the bar
                    // and recomputes the menu; isDownloadable is true for CANCELLED, so download
                    // can be offered again.
                    if(fromUri.equals(getCurrentFile()))
                    {
                        setStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        Podcast_1620301702_179605f254_Episode.this.updateMenuItems();
                    }
                }
            } else if("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(fromUri.equals(getCurrentFile()))
                    {
                        String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                        // A non-empty message is shown inside the error_message format string;
                        // with no message the generic label of the ERROR cache state is used.
                        if(message != null && message.length() > 0)
                        {
                            String status = context.getString(R.string.error_message, message);
                            setStatusText(status);
                        } else
                        {
                            setStatus(CacheItem.CacheState.ERROR);
                        }

                        hideDownloadProgress();
                        Podcast_1620301702_179605f254_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Keeps the player controls in step with AudioService broadcasts: playback state, position
     * ticks, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");
                // A state change counts only when it is for player type 2, this activity's
                // playlist points at the shown track, and the broadcast item is that playlist's
                // current item. Any other state change, such as one for a different track or
                // playlist, resets the bar to 0:00, shows the play button and calls startBlink.
                if((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == currentTrack) && (currentItem.isSameAs(playlist.getCurrentItem())))
                {
                    // stateName must be the exact name of a PlaybackState constant, because
                    // Enum.valueOf accepts nothing else.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    setPlayPauseVisible(state == AudioService.PlaybackState.Playing);
                    if(state == AudioService.PlaybackState.Playing)
                    {
                        refreshSeekBar();
                        startBlink();
                        String currentFile = getCurrentFile();
                        // While playing, any cache state other than NONE is shown, such as
                        // DOWNLOADED or STREAMING; the plain PLAYING label is used only when the
                        // cache reports NONE or is not bound.
                        CacheItem.CacheState playState = resolveCacheState(currentFile, CacheItem.CacheState.PLAYING);
                        setStatus(playState);
                        updateGotoItem();
                    } else if(state == AudioService.PlaybackState.Paused)
                    {
                        stopBlink();
                        setStatus(CacheItem.CacheState.PAUSED);
                    } else if(state == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        startBlink();
                        String currentFile = getCurrentFile();
                        CacheItem.CacheState stopState = resolveCacheState(currentFile, CacheItem.CacheState.STOPPED);
                        setStatus(stopState);
                    } else if(state == AudioService.PlaybackState.Preparing)
                    {
                        startBlink();
                        if(playlist != null)
                        {
                            AudioItem item = playlist.getItem(currentTrack);
                            if(item != null)
                            {
                                // The buffering text is shown only for a remote item the cache
                                // does not hold, or when the cache service is not bound; a cached
                                // or local item keeps its current label while preparing.
                                if(item.isRemote())
                                {
                                    if((audioCacheService == null) || (!audioCacheService.isCached(item.uri)))
                                    {
                                        String status = getString(R.string.buffering);
                                        setStatusText(status);
                                    }
                                }
                            }
                        }
                    }
                } else
                {
                    resetProgress();
                    setPlayPauseVisible(false);
                    startBlink();
                }
            } else if("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action))
            {
                String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
                // isCurrentFile ignores an empty or missing FILE extra. Each accepted tick is also
                // written to the cache service, so restoreProgress and refreshSeekBar can show the
                // same position after the activity restarts.
                if(isCurrentFile(fileName))
                {
                    int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    // getSeekBar() fills the seekBar field when it is still null, which the next
                    // line depends on.
                    if(getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if(audioCacheService != null)
                    {
                        audioCacheService.setProgress(fileName, position);
                    }
                }
            } else if("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            } else if("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action))
            {
                int trackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
                // The view follows the service to a new track only when the service is playing
                // this activity's playlist, so track changes in another playlist never replace the
                // shown episode; a repeat of the shown index is ignored.
                if(trackIndex != currentTrack && isPlayingPlaylist())
                    LoadTrack(trackIndex);
            } else if("com.LanmeRo.Best.broadcast.ERROR".equals(action))
            {
                // An error broadcast changes the label only while the audio service is bound.
                if(audioService != null)
                {
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reflects cache events for the shown file (loaded, downloading, downloaded, deleted,
     * cancelled, error and status change) into the status text and the menu.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                if(filename != null)
                {
                    // Only the two file names this activity passes to setCurrentFile and preload
                    // when the cache service connects trigger a menu refresh; loads of other cache
                    // files are ignored.
                    if(filename.equals("audio_cache.dat") || filename.equals("Podcast_1620301702_179605f254_cache.dat"))
                        updateMenuItems();
                }
            } else if("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    updateMenuItems();
                }
            } else if("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the download bar hides, the
                // menu is recomputed for the new cached state, and the status becomes DOWNLOADED.
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatus(CacheItem.CacheState.DOWNLOADED);
                    if(audioCacheService != null && playlist != null)
                    {
                        // -1 stands for "no audio service on this track". In that case only the
                        // state is stored and any saved position is left as it is.
                        int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                        if(position != -1)
                            audioCacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                        else
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // The deleted notice stays for 4500 ms. Then the runnable restores the label
                    // that is true at that moment: PLAYING or PAUSED from the audio service,
                    // otherwise the cache status of the file shown then.
                    String statusText = context.getString(R.string.status_deleted);
                    setStatusText(statusText);
                    if(handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override public void run()
                            {
                                if(audioService != null)
                                {
                                    if(audioService.isPlaying())
                                    {
                                        setStatus(CacheItem.CacheState.PLAYING);
                                    } else if(audioService.isPaused())
                                    {
                                        setStatus(CacheItem.CacheState.PAUSED);
                                    } else
                                    {
                                        if(audioCacheService != null)
                                        {
                                            // getCurrentFile() is read when the runnable runs, not
                                            // when it was posted, so if the user moved to another
                                            // track during the delay, that track's status is
                                            // shown.
                                            CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentFile());
                                            setStatus(cacheState);
                                        }
                                    }
                                } else
                                {
                                    if(audioCacheService != null)
                                    {
                                        CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentFile());
                                        setStatus(cacheState);
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    String message = context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast_1620301702_179605f254_Episode.this, message, Toast.LENGTH_LONG).show();
                }
            } else if("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // Same message rule as the downloader's error: a non-empty ERROR_MESSAGE goes
                    // into the error_message format, otherwise the ERROR label is used.
                    String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                    if(message != null && message.length() > 0)
                    {
                        String status = context.getString(R.string.error_message, message);
                        setStatusText(status);
                    } else
                    {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String file = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
                if(file != null && file.length() > 0 && file.equals(getCurrentFile()))
                {
                    String statusName = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
                    if(statusName != null)
                    {
                        // statusName must be the exact name of a CacheState constant, because
                        // Enum.valueOf accepts nothing else.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                        setStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Plays the shown track with playerType, which onStart reads from PodcastPreferences; both the
     * play button and the controls container use it.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override public void onClick(View v)
        {
            playTrack(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses through pauseIfPlaying, which does nothing unless the service is on this playlist and
     * the shown track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override public void onClick(View v)
        {
            pauseIfPlaying();
        }
    }

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A resource id that stays -1 until onCreate looks it up; LoadTrack passes it to
     * ResourceHelper.getResourceName.
     */
    int themeColor = -1;
    /**
     * Background color for the controls and the episode header, set by onToolbarSwatchReady when
     * it receives a color other than -1.
     */
    private int toolbarColor;

    //settings
    private boolean shareEnabled = true;
    /**
     * Static, so one value is shared by every instance; it gates the download entries in the
     * context menu and in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Replaced by the saved preference on each onStart. The play button and context item 15 use
     * it, while context item 14 always streams.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Index of the shown item in playlist, where -1 means nothing has been loaded; it survives
     * recreation under the key Track.
     */
    private int currentTrack = -1;
    /**
     * Flipped by the blinkTimer runnable on each run so the current time text alternates between
     * visible and invisible.
     */
    private boolean blinkVisible;

    //views
    private ProgressBar downloadProgressBar;
    /**
     * Views are found lazily and kept in these fields; onStop clears statusText and seekBar so
     * they are found again after a restart.
     */
    private View controlsContainer;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * Set in onCreateOptionsMenu and null until the options menu exists, so the menu helpers check
     * each one before use.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem goToTrackItem;

    /**
     * Non-null only between onServiceConnected and a disconnect or onStop; nearly every method
     * checks it first and falls back to service intents or hidden entries.
     */
    private AudioCacheService audioCacheService;
    /**
     * A BindStarted flag marks a bindService call whose callback has not yet arrived, so onStart
     * never binds twice; the Bound flag is set in the callback. onStop unbinds when either is set.
     */
    private boolean cacheBindStarted;
    private boolean cacheServiceBound;
    private AudioService audioService;
    private boolean audioBindStarted;
    private boolean audioServiceBound;
    /**
     * Shared with AudioService when both refer to the same playlist: the connection callback swaps
     * in the service's instance, so getCurrentIndex then reports the service's position in the
     * list.
     */
    private Playlist playlist;

    /**
     * Created on the thread that builds the activity, which is the main thread, so the delayed
     * status restore after a delete runs on the UI thread.
     */
    private final Handler handler = new Handler();

    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Tint for the play and pause icons and the time, status, track and date texts;
     * applyThemeColor replaces it.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Adds an entry only when the menu has no item with that id yet, so each id appears at most
     * once even if two branches ask for it.
     */
    private static void addMenuItem(ContextMenu contextMenu, int id, int titleRes)
    {
        MenuItem item = contextMenu.findItem(id);
        if(item == null)
        {
            contextMenu.add(0, id, 0, titleRes);
        }
    }

    /**
     * False without a cache service. Otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED
     * and PLAYING allows a download; for example NONE, CANCELLED, ERROR, PAUSED and STREAMING all
     * give true.
     */
    private boolean isDownloadable(String file)
    {
        if(audioCacheService == null)
            return false;
        CacheItem.CacheState cacheState = audioCacheService.getStatus(file);
        return cacheState != CacheItem.CacheState.QUEUED
            && cacheState != CacheItem.CacheState.DOWNLOADING
            && cacheState != CacheItem.CacheState.DOWNLOADED
            && cacheState != CacheItem.CacheState.PLAYING;
    }

    /**
     * Used for the context menu's cancel entry and by onPrepareOptionsMenu, while updateMenuItems
     * uses the narrower isDownloading.
     */
    private boolean isQueuedOrDownloading(String file)
    {
        if(audioCacheService == null)
            return false;
        CacheItem.CacheState cacheState = audioCacheService.getStatus(file);
        return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isDownloading(String file)
    {
        if(audioCacheService == null)
            return false;
        CacheItem.CacheState cacheState = audioCacheService.getStatus(file);
        return cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True when the service holds this playlist and its own trackIndex is the shown track.
     * isPlayingPlaylist drops the track test, and isCurrentTrack compares the playlist's current
     * index instead of asking the service.
     */
    private boolean isPlayingCurrentTrack()
    {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == currentTrack);
    }

    private boolean isCurrentTrack()
    {
        return playlist != null && (playlist.getCurrentIndex() == currentTrack);
    }

    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A null or empty name is never current, which stops the empty string from getCurrentFile()
     * from matching.
     */
    private boolean isCurrentFile(String file)
    {
        String currentFile = getCurrentFile();
        return (file != null && file.length() > 0 && file.equals(currentFile));
    }

    /**
     * Returns NONE when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheState(String file)
    {
        return audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheState.NONE;
    }

    /**
     * Starts the shown track according to where the item lives. Local and asset items play
     * directly. Remote items that are not live need the cache service: cached ones play, uncached
     * ones stream when playType is STREAM and otherwise start a download. A live remote item
     * matches neither branch, so nothing starts. Every play request seeks to the seek bar's
     * position and also stores it as the saved progress.
     */
    private void playTrack(PlayerType playType)
    {
        if(playlist != null && playlist.isValidIndex(currentTrack))
        {
            // A bound service is given this playlist and player type 2 before the PLAY intent is
            // sent; the receivers and isPlayingPlaylist later compare against these values.
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(currentTrack);
            if(item != null)
            {
                if(item.isLocal() || item.isAsset())
                {
                    Intent playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                    // The resume point comes from the seek bar, which restoreProgress or a user
                    // drag has set, rather than straight from the cache.
                    int savedProgress = getSavedProgress();
                    playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", savedProgress);
                    if(audioCacheService != null)
                        audioCacheService.setProgress(item.uri, savedProgress);
                    setStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(playIntent);
                } else if(!item.isLiveStream() && item.isRemote())
                {
                    if(audioCacheService != null)
                    {
                        if(!audioCacheService.isCached(item.uri))
                        {
                            if(playType == PlayerType.STREAM)
                            {
                                Intent playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", currentTrack);
                                playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                                int savedProgress = getSavedProgress();
                                playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", savedProgress);
                                audioCacheService.setProgress(item.uri, savedProgress);
                                // A file the service already plays without streaming keeps the
                                // PLAYING label; any other uncached start is labeled STREAMING.
                                CacheItem.CacheState status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                                setStatus(status);
                                startAudioService(playIntent);
                            } else
                            {
                                // In download mode an uncached item is fetched instead of
                                // streamed, and only when its cache state allows a download; in
                                // any other state this branch does nothing.
                                if(isDownloadable(item.uri))
                                {
                                    String file = item.uri;
                                    if(file != null && file.length() > 0)
                                    {
                                        // Without external storage, or when startDownload returns
                                        // false, a toast explains the problem and no download
                                        // runs; the saved progress has already been written by
                                        // then.
                                        if(StorageUtils.isExternalStorageAvailable())
                                        {
                                            int savedPosition = getSavedProgress();
                                            audioCacheService.setProgress(item.uri, savedPosition);

                                            boolean result = audioCacheService.startDownload(file, true);
                                            if(!result)
                                            {
                                                String message = getString(R.string.error_unable_to_start_download);
                                                Toast.makeText(Podcast_1620301702_179605f254_Episode.this, message, Toast.LENGTH_LONG).show();
                                            }
                                        } else
                                        {
                                            String message = getString(R.string.error_external_storage_not_available);
                                            Toast.makeText(Podcast_1620301702_179605f254_Episode.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else
                        {
                            Intent playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", currentTrack);
                            playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                            int savedProgress = getSavedProgress();
                            playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", savedProgress);
                            audioCacheService.setProgress(item.uri, savedProgress);
                            // For a cached file the label is STREAMING only when the service is
                            // still streaming this same file, otherwise PLAYING.
                            CacheItem.CacheState status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            setStatus(status);
                            startAudioService(playIntent);
                        }
                    } else
                    {
                        // Remote items can neither play nor download without the cache service, so
                        // a toast is shown instead.
                        String message = getString(R.string.error_unable_to_access_cache);
                        Toast.makeText(Podcast_1620301702_179605f254_Episode.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Makes track the shown episode and refreshes every view from its AudioItem; an index with no
     * item changes nothing, not even currentTrack. After the text views it sets the status, hides
     * the download bar unless downloading, sets the duration, restores the saved position, updates
     * the menus and then syncs with the live service state.
     */
    private void LoadTrack(int track)
    {
        if(playlist != null)
        {
            AudioItem item = playlist.getItem(track);
            if(item != null)
            {
                currentTrack = track;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                // A parsed date is shown relative to now at minute granularity, with abbreviated
                // units and month; an unparseable date is shown as the raw string, and a missing
                // one hides the date view.
                if(item.date != null && item.date.length() > 0)
                {
                    Date pubDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if(pubDate != null)
                    {
                        long time = pubDate.getTime();
                        long nowTime = now.getTime();
                        dateText = DateUtils.getRelativeTimeSpanString(time, nowTime, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else
                    {
                        dateText = item.date;
                    }
                }

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if(titleText != null)
                {
                    titleText.setText(title);
                }

                TextView trackText = (TextView)findViewById(R.id.track_text);
                if(currentTrack != -1 && playlist != null)
                {
                    // Shown one-based: currentTrack 0 in a 12-item playlist gives 1 and 12 for the
                    // x_of_y string.
                    String trackInfo = getString(R.string.x_of_y, (currentTrack + 1), playlist.size());
                    if(trackText != null)
                    {
                        trackText.setText(trackInfo);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(trackText != null)
                    {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                if(dateText != null && dateText.length() > 0)
                {
                    if(dateTextView != null)
                    {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(dateTextView != null)
                    {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descText = (TextView)findViewById(R.id.description_text);
                if(descText != null)
                {
                    // A null description shows the no_description text instead.
                    if(description != null)
                        descText.setText(description);
                    else
                        descText.setText(getString(R.string.no_description));
                }

                TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);
                String artistString = "";
                if(artistString.length() > 0)
                {
                    if(artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if(artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if(artistTextView != null)
                    {
                        artistTextView.setText(artistString);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if(artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if(artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                updateStatus(item.uri);
                // The download bar is kept only while this file is DOWNLOADING, since
                // FileDownloaderReceiver updates it during that time.
                if(getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
                {
                    hideDownloadProgress();
                }
                // A duration of 0 or less leaves the total time and the bar's max as they were.
                // Otherwise the max is the duration times 1000, so 1800 gives 1800000.
                if(item.duration > 0)
                {
                    String formattedDuration = TimeFormatter.formatDuration(item.duration);
                    setTotalTime(formattedDuration);
                    SeekBar seekBar = getSeekBar();
                    if(seekBar != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // restoreProgress first puts the cache's saved position on the bar;
                // syncPlaybackState afterwards lets a playing service overwrite it through
                // refreshSeekBar.
                restoreProgress(item.uri);
                updateGotoItem();
                updateMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceHelper.getResourceName(this, themeColor)).append(")");
            }
        }
    }

    /**
     * Returns the cache's state for the file, or noneStatus when that state is NONE or the cache
     * is not bound. For example, while playing, a file the cache reports as NONE gives PLAYING,
     * and a DOWNLOADED file stays DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheState(String currentFile, CacheItem.CacheState noneStatus)
    {
        CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(currentFile) : CacheItem.CacheState.NONE;
        return status != CacheItem.CacheState.NONE ? status : noneStatus;
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSavedProgress()
    {
        int position = 0;
        SeekBar sb = getSeekBar();
        if(sb != null)
        {
            position = sb.getProgress();
        }
        return position;
    }

    /**
     * Returns the shown item's uri, or an empty string when there is no playlist or no item at
     * currentTrack; every file match in the receivers compares against this value.
     */
    private String getCurrentFile()
    {
        if(playlist != null)
        {
            AudioItem item = playlist.getItem(currentTrack);
            if(item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * Writes free text, while setStatus writes a cache state's label; both use the same lazily
     * found statusText view.
     */
    private void setStatusText(String statusText)
    {
        if(this.statusText == null)
            this.statusText = (TextView)findViewById(R.id.status_text);
        if(this.statusText != null)
            this.statusText.setText(statusText);
    }

    /**
     * Applies the bound service's current state to the controls with the same steps as the
     * STATE_CHANGED broadcast, but without checking that the service is on this track; with no
     * service it does nothing.
     */
    private void syncPlaybackState()
    {
        if(audioService != null)
        {
            boolean playing = audioService.isPlaying();
            setPlayPauseVisible(playing);
            AudioService.PlaybackState audioState = audioService.getState();
            if(audioState == AudioService.PlaybackState.Playing)
            {
                refreshSeekBar();
                startBlink();
                CacheItem.CacheState status = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                setStatus(status);
            } else if(audioState == AudioService.PlaybackState.Paused)
            {
                stopBlink();
                setStatus(CacheItem.CacheState.PAUSED);
            } else if(audioState == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                startBlink();
                CacheItem.CacheState status = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                setStatus(status);
            } else if(audioState == AudioService.PlaybackState.Preparing)
            {
                startBlink();
                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(currentTrack);
                    if(item != null)
                    {
                        if(item.isRemote())
                        {
                            if((audioCacheService == null) || (!audioCacheService.isCached(item.uri)))
                            {
                                String status = getString(R.string.buffering);
                                setStatusText(status);
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateStatus(String file)
    {
        if(audioCacheService != null)
        {
            CacheItem.CacheState status = audioCacheService.getStatus(file);
            setStatus(status);
        }
    }

    /**
     * STOPPED and READY clear the text, and every other state shows its own label from getLabel.
     */
    private void setStatus(CacheItem.CacheState status)
    {
        if(statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if(statusText != null)
        {
            if(status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    private void setCurrentTime(String text)
    {
        if(currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeText != null)
            currentTimeText.setText(text);
    }

    private void setTotalTime(String text)
    {
        if(totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * visible means playback is running: the pause button shows, the play button hides, and a tap
     * on the controls container pauses. With false it is the reverse, and a tap on the container
     * plays.
     */
    private void setPlayPauseVisible(boolean visible)
    {
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if(controlsContainer == null)
        {
            controlsContainer = findViewById(R.id.buttons);
        }
        if(controlsContainer != null)
        {
            controlsContainer.setOnClickListener(visible ? pauseClickListener : playClickListener);
        }

        if(playButton != null)
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        if(pauseButton != null)
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Finds the bar on first use and keeps it in the field; callers then read seekBar directly.
     */
    private SeekBar getSeekBar()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    // -1 takes the text color of the toolbar theme
    private void applyThemeColor(int color)
    {
        if(color == -1)
        {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // When the theme attribute resolves to 0, accentColor keeps its previous value and
            // that value is applied below.
            if(themeResId != 0)
            {
                color = ThemeUtils.getTextColor(this, themeResId);
                accentColor = color;
            }
        } else
        {
            accentColor = color;
        }

        // SRC_IN draws the accent only where the icon has pixels, so the play and pause shapes
        // keep their outline while taking the accent color.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null)
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null)
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null)
            timeCurrent.setTextColor(accentColor);
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if(statusTextView != null)
            statusTextView.setTextColor(accentColor);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null)
            timeTotal.setTextColor(accentColor);
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if(trackText != null)
            trackText.setTextColor(accentColor);
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if(dateText != null)
            dateText.setTextColor(accentColor);
    }

    /**
     * startService delivers the intent's action to the service. The bind happens only once; when
     * already bound the connection callback will not run again, so the seek bar is refreshed here
     * instead.
     */
    private void startAudioService(Intent startIntent)
    {
        startService(startIntent);
        if(!audioServiceBound)
        {
            audioBindStarted = true;
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else
        {
            refreshSeekBar();
        }
    }

    /**
     * Takes the service from the binder's reference and reconciles playlists. If the reference
     * yields null, the service is not marked bound and nothing else happens.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            if(audioService == null)
                return;

            audioServiceBound = true;

            refreshSeekBar();

            if(playlist != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                // If the service already holds this playlist, its instance replaces ours so both
                // share one current index. A different non-empty playlist is replaced only when it
                // is not preparing, playing or paused, so playback of another playlist keeps
                // running. An empty or missing playlist is always replaced.
                if(currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    if(playlist.isSameAs(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                    } else
                    {
                        if(currentPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            currentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            currentPlaylist.playbackState != AudioService.PlaybackState.Paused)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();

                // When the service is paused on the shown item, stopBlink is called.
                if((audioService != null) && (playlist.getCurrentIndex() == currentTrack))
                {
                    if(audioService.state == AudioService.PlaybackState.Paused)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if((item != null) && (item.isSameAs(audioService.getCurrentItem())))
                        {
                            stopBlink();
                        }
                    }
                }
            } else
            {
                // With no playlist of its own, the activity adopts the service's playlist when the
                // player type is 2 and this class's name equals or contains the playlist's
                // className, and then loads that playlist's current track.
                Playlist currentPlaylist = audioService.getPlaylist();
                if(currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String className = getClass().getName();
                    if(className.equals(currentPlaylist.className) || className.contains(currentPlaylist.className))
                    {
                        playlist = currentPlaylist;
                        LoadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Called when the connection to the service is lost; clearing the fields makes every check
        // treat the service as absent until a new bind.
        @Override public void onServiceDisconnected(ComponentName name)
        {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service is available it receives the two cache file names, the shown file's
     * status is displayed, and the saved position is restored unless the audio service is on the
     * shown track, where refreshSeekBar shows the live position instead.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            if(audioCacheService != null)
            {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload("Podcast_1620301702_179605f254_cache.dat");

                if(playlist != null)
                {
                    AudioItem item = playlist.getItem(currentTrack);
                    if(item != null)
                    {
                        updateStatus(item.uri);
                        boolean isPlayingCurrent = (audioService != null && (playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == currentTrack)));
                        if(!isPlayingCurrent)
                        {
                            restoreProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    private void restoreProgress(String file)
    {
        // Without a cache service nothing changes, and the bar keeps whatever it showed.
        if(audioCacheService != null)
        {
            int position = audioCacheService.getProgress(file);
            // A saved position of 0 puts the bar back to 0:00.
            if(position > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else
                resetProgress();
        }
    }

    private void hideDownloadProgress()
    {
        if(downloadProgressBar == null)
        {
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        }
        if(downloadProgressBar != null)
            downloadProgressBar.setVisibility(View.GONE);
    }

    /**
     * Single instances that setPlayPauseVisible swaps on the controls container, so its click
     * action follows the current playback state.
     */
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    private final PlayClickListener playClickListener = new PlayClickListener();

    /**
     * The file is marked PAUSED in the cache before the PAUSE intent is sent, so the stored status
     * changes without waiting for a STATE_CHANGED broadcast. Nothing happens unless the service is
     * on this playlist and the shown track.
     */
    private void pauseIfPlaying()
    {
        if((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.trackIndex == currentTrack))
        {
            if(audioCacheService != null)
            {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Puts the bar at 0 and the time text at 0:00; the bar is looked up first if it has not been
     * found yet.
     */
    private void resetProgress()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Recomputes the download, cancel and delete entries and invalidates the options menu only
     * when one of them changed, so the steady stream of progress broadcasts does not rebuild the
     * menu each time. Without a cache service or a playlist all three are hidden. Unlike
     * onPrepareOptionsMenu, this method does not look at downloadEnabled.
     */
    private void updateMenuItems()
    {
        boolean hasMenuChanged = false;

        AudioCacheService audioCacheService = this.audioCacheService;
        if(audioCacheService != null && playlist != null)
        {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrack);
            // canDownload means remote and not cached. Download also needs a downloadable state,
            // cancel needs DOWNLOADING, and delete needs remote and cached; for example a remote
            // file in the middle of a download shows only cancel.
            boolean canDownload = item != null && item.isRemote() && !audioCacheService.isCached(currentFile);
            if(downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = (canDownload && isDownloadable(currentFile));
                if(visible != newVisible)
                {
                    downloadItem.setVisible(newVisible);
                    hasMenuChanged = true;
                }
            }
            if(cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = (canDownload && isDownloading(currentFile));
                if(visible != newVisible)
                {
                    cancelDownloadItem.setVisible(newVisible);
                    hasMenuChanged = true;
                }
            }
            if(deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = (item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile()));
                if(visible != newVisible)
                {
                    deleteItem.setVisible(newVisible);
                    hasMenuChanged = true;
                }
            }
        } else
        {
            if(downloadItem != null)
            {
                if(downloadItem.isVisible())
                {
                    downloadItem.setVisible(false);
                    hasMenuChanged = true;
                }
            }
            if(cancelDownloadItem != null)
            {
                if(cancelDownloadItem.isVisible())
                {
                    cancelDownloadItem.setVisible(false);
                    hasMenuChanged = true;
                }
            }
            if(deleteItem != null)
            {
                if(deleteItem.isVisible())
                {
                    deleteItem.setVisible(false);
                    hasMenuChanged = true;
                }
            }
        }
        if(hasMenuChanged)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Go-to-track is shown when the service plays this playlist, a track is loaded, and the
     * playlist's current index is not the shown track; the menu is invalidated only on a change.
     */
    private void updateGotoItem()
    {
        if(goToTrackItem != null)
        {
            boolean visible = goToTrackItem.isVisible();
            boolean newVisible = audioService != null && currentTrack != -1 && isPlayingPlaylist() && !isCurrentTrack();
            if(visible != newVisible)
            {
                goToTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Always finds the bar again. Only with a bound service does it then show either this track's
     * live position and duration or the cache's saved position, install the drag listener and set
     * the play or pause button.
     */
    private void refreshSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null)
            {
                boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                boolean isThisTrack = isCurrentPlaylist && (audioService.trackIndex == currentTrack);
                // Live values are used only once the service is prepared and is on this playlist
                // and the shown track; otherwise the cache's saved position is shown.
                if(audioService.isPrepared() && isThisTrack)
                {
                    seekBar.setMax(audioService.getDuration());
                    int progress = audioService.getPosition();
                    if(progress > 0)
                    {
                        seekBar.setProgress(progress);
                        String time = TimeFormatter.formatTime(progress);
                        setCurrentTime(time);
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if(totalTime > 0)
                    {
                        String time = TimeFormatter.formatTime(totalTime);
                        setTotalTime(time);
                    } else
                    {
                        setTotalTime("0:00");
                    }
                    // The seekUpdater loop starts only while playing, and it reschedules itself
                    // every second from then on.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else
                {
                    AudioItem item;
                    if(playlist != null)
                    {
                        item = playlist.getItem(currentTrack);
                    } else
                    {
                        item = null;
                    }
                    if(audioCacheService != null && item != null)
                    {
                        int savedPos = audioCacheService.getProgress(item.uri);
                        if(savedPos > 0)
                        {
                            seekBar.setProgress(savedPos);
                            String time = TimeFormatter.formatTime(savedPos);
                            setCurrentTime(time);
                        } else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else
                    {
                        seekBar.setProgress(0);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean touchChange)
                    {
                        // Only user drags act. A drag seeks the service when it is on this track,
                        // and in every case updates the time text and saves the position, so
                        // dragging a track that is not playing sets where playTrack will resume.
                        if(touchChange && (audioService != null))
                        {
                            boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                            if(isCurrentPlaylist && (audioService.trackIndex == currentTrack))
                            {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormatter.formatTime(progress);
                            setCurrentTime(time);

                            if(audioCacheService != null)
                            {
                                audioCacheService.setProgress(getCurrentFile(), progress);
                            }
                        }
                    }
                });
                // The pause button shows only when the service is playing this exact track;
                // otherwise the play button shows.
                boolean doPlaying = audioService.isPlaying() && isThisTrack;
                setPlayPauseVisible(doPlaying);
            }
        }
    }

    /**
     * Calls start on the timer, so its runnable begins toggling the current time text.
     */
    private void stopBlink()
    {
        if(blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Calls stop on the timer and forces the current time text visible, but only once
     * currentTimeText has been looked up.
     */
    private void startBlink()
    {
        if(blinkTimer != null)
        {
            if(currentTimeText != null)
            {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each run flips blinkVisible and applies it to the current time text; before the text view
     * has been found, runs change nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override public void run()
        {
            if(currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override protected boolean isParentReachable()
    {
        // Asks the shared static ActivityHelper, with the string material, whether the parent
        // activity can be reached.
        return activityHelper.isReachable(this, "material");
    }

    @Override protected boolean isDetailActivity()
    {
        return true;
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Replaces the playlist with the manager's current one when it has one, then loads
     * TRACK_INDEX; an intent without that extra keeps the shown track.
     */
    @Override public void onNewIntent(Intent intent)
    {
        if(intent != null)
        {
            setIntent(intent);
            Playlist incomingPlaylist = Podcast_1620301702_179605f254_PlaylistManager.getCurrentPlaylist();
            if(incomingPlaylist != null)
            {
                playlist = incomingPlaylist;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if(track != -1)
            {
                LoadTrack(track);
            }
        }
    }

    /**
     * Only the track index is saved; onCreate reads it back into currentTrack, and onStart loads
     * it once the playlist is known.
     */
    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", currentTrack);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected String getActivityTitleForAnalytics()
    {
        String customTitle = getString(R.string.Podcast_1620301702_179605f254_activity_title);
        return customTitle;
    }

    @Override protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * A color of -1 leaves both backgrounds unchanged; the accent is always passed on, and
     * applyThemeColor treats -1 as a request for the toolbar theme's text color.
     */
    @Override protected void onToolbarSwatchReady(int color, int accent)
    {
        if(color != -1)
        {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if(episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(accent);
    }

    @Override protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1620301702_179605f254_activity_title);

        // The controls layout is inflated into the music_controls stub here, before the play,
        // pause and buttons views are looked up below.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(-1);
            View controlsContainer = controlsStub.inflate();
            if(controlsContainer == null)
                controlsStub.setVisibility(View.GONE);
        }

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // A click plays, and registering for a context menu gives a long press the full action
        // list built in onCreateContextMenu; the pause button and the container get the same
        // treatment.
        if(playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(controlsContainer == null)
            controlsContainer = findViewById(R.id.buttons);
        if(controlsContainer != null)
        {
            registerForContextMenu(controlsContainer);
        }

        // Looked up only while still -1, so a value already set is kept.
        if(themeColor == -1)
            themeColor = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301702_179605f254");

        if(savedInstanceState != null)
        {
            // The restored index stays in currentTrack, and onStart then loads it in preference to
            // the intent's TRACK_INDEX.
            currentTrack = savedInstanceState.getInt("Track");
            if(playlist != null && currentTrack != -1)
            {
                LoadTrack(currentTrack);
            }
        }
        if(playlist != null && currentTrack == -1)
        {
            Intent intent = getIntent();
            if(intent != null)
            {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                Playlist incomingPlaylist = Podcast_1620301702_179605f254_PlaylistManager.getCurrentPlaylist();
                playlist = incomingPlaylist;
                LoadTrack(track);
            }
        }

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyThemeColor(-1);
    }

    /**
     * Gets the playlist, loads the saved or requested track, reads the player type, binds both
     * services, registers the three receivers and refreshes the seek bar. The receivers are
     * registered only when their fields are null, which onStop ensures.
     */
    @Override public void onStart()
    {
        super.onStart();
        if(playlist == null)
            playlist = Podcast_1620301702_179605f254_PlaylistManager.getCurrentPlaylist();
        if(playlist != null)
        {
            int track = -1;
            // A track kept from earlier wins over the intent's TRACK_INDEX, so returning to the
            // activity does not jump back to the episode it was first opened for.
            if(currentTrack != -1)
                track = currentTrack;
            else
            {
                Intent intent = getIntent();
                if(intent != null)
                    track = intent.getIntExtra("TRACK_INDEX", -1);
            }
            if(track != -1)
            {
                LoadTrack(track);
            }
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is only bound here, not started; it is started later by
        // startAudioService when the user plays.
        if(!audioServiceBound && !audioBindStarted)
        {
            audioBindStarted = true;
            Intent startIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound. When it is already bound, it receives the
        // cache file names again, since its connection callback will not run a second time.
        if(!cacheServiceBound && !cacheBindStarted)
        {
            cacheBindStarted = true;
            Intent startIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else
        {
            if(cacheServiceBound && audioCacheService != null)
            {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload("Podcast_1620301702_179605f254_cache.dat");
            }
        }

        // All three receivers use LocalBroadcastManager, so they see only broadcasts sent inside
        // this app process.
        if(audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if(fileDownloaderReceiver == null)
        {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        if(audioCacheReceiver == null)
        {
            IntentFilter audioCacheFilter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if(audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }

        // Called last so the bar reflects whatever the service reported at the time of starting;
        // with no service yet connected, it only finds the bar.
        refreshSeekBar();
    }

    @Override public void onStop()
    {
        super.onStop();

        // The save request is made while audioCacheService is still set, before it is cleared
        // below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding when only a bind was started also covers the case where the callback never
        // arrived; clearing both flags lets the next onStart bind again.
        if(audioServiceBound || audioBindStarted)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindStarted = false;
            audioService = null;
        }
        if(cacheServiceBound || cacheBindStarted)
        {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
            cacheBindStarted = false;
            audioCacheService = null;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // These two views are dropped so the next lookups find them again.
        statusText = null;
        seekBar = null;
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    @Override public void onPause()
    {
        super.onPause();
    }

    /**
     * Builds the long-press action list for the shown track, only when the cache service and the
     * playlist are both present. The ids 11 to 19 match the cases in onContextItemSelected.
     */
    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if(audioCacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(currentTrack);
            // For a remote file that is not cached: download entries when enabled and allowed by
            // the state, cancel while queued or downloading, stream when no streaming, download or
            // playback is under way, and pause or stop when the service is on this track.
            if(item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFile()))
            {
                if(downloadEnabled && isDownloadable(getCurrentFile()))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if(isQueuedOrDownloading(getCurrentFile()))
                {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState cacheState = getCacheState(getCurrentFile());
                if((cacheState != CacheItem.CacheState.STREAMING) &&
                    (cacheState != CacheItem.CacheState.DOWNLOADING) &&
                    (cacheState != CacheItem.CacheState.DOWNLOADED) &&
                    (cacheState != CacheItem.CacheState.PLAYING) &&
                    (cacheState != CacheItem.CacheState.PAUSED))
                {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if(isPlayingCurrentTrack())
                {
                    if(audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if(audioService.isPlaying() || audioService.isPaused())
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else
            {
                if(audioService == null)
                {
                    if(!isPlayingCurrentTrack() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else
                {
                    if(!isPlayingCurrentTrack() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if(isPlayingCurrentTrack())
                    {
                        if(audioService.isPlaying())
                        {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if(audioService.isPlaying() || audioService.isPaused())
                        {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }
            }
            // Rewind is offered only when the bar is past 0, and delete only when the cache holds
            // the file.
            if(seekBar != null)
            {
                if(seekBar.getProgress() > 0)
                {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }
            if(audioCacheService.isCached(getCurrentFile()))
            {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Runs the chosen context action. When the cache service is not bound, download and delete
     * requests are sent as service intents instead, while cancel then does nothing.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        Intent serviceIntent;
        switch(item.getItemId())
        {
            case 11: //download and play
                if(playlist != null)
                {
                    AudioItem playItem = playlist.getItem(currentTrack);
                    if(playItem != null)
                    {
                        // A fresh request code from RequestCodes.next keeps this PendingIntent
                        // from matching an earlier one built for another track; the cache service
                        // uses it to start playback after the download finishes.
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = Podcast_1620301702_179605f254.buildPlayPendingIntent(
                            this, playlist, currentTrack, playItem.title, requestCode);
                        if(audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(getCurrentFile(), false, true, playPendingIntent);
                        } else
                        {
                            serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
                            serviceIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(serviceIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12: //download
                if(audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else
                {
                    serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case 13: //cancel download
                if(audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14: //stream
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15: //play
                playTrack(playerType);
                getActivityTitleForAnalytics();
                return true;
            case 16: //pause
                if(isPlayingCurrentTrack())
                    pauseIfPlaying();
                return true;
            case 17: //stop
                if(isPlayingPlaylist())
                {
                    Intent stopIntent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Seeks the service to 0 for whichever track of this playlist it holds, clears the
            // saved progress of the playlist's current item, and moves the bar to 0:00 only when
            // the service is on the shown track.
            case 18: //rewind
                if(isPlayingPlaylist())
                {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null)
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if(getSeekBar() != null)
                    {
                        if(isPlayingCurrentTrack())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19: //delete
                if(audioCacheService != null)
                {
                    audioCacheService.deleteFile(getCurrentFile());
                } else
                {
                    serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Keeps references to the four menu items that the update helpers show and hide. When sharing
     * is enabled, share is always shown as an action with its own icon; otherwise it is removed.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if(shareEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if(share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the options menu; download, cancel, delete, rewind and stop follow the same rules as
     * the matching context menu actions.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent startingIntent;
        switch(item.getItemId())
        {
            // Jumps to the playlist's current track; -1 means the playlist has no current track,
            // and a toast says so.
            case R.id.goto_current_track:
                if(playlist != null)
                {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if(currentTrackIndex != -1)
                    {
                        LoadTrack(currentTrackIndex);
                    } else
                    {
                        String message = getString(R.string.no_current_track);
                        Toast.makeText(Podcast_1620301702_179605f254_Episode.this, message, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(Podcast_1620301702_179605f254_Episode.this, message, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                if(audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else
                {
                    startingIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    startingIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
                    startingIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                    startService(startingIntent);
                }
                return true;
            case R.id.cancel_download:
                if(audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if(audioCacheService != null)
                {
                    audioCacheService.deleteFile(getCurrentFile());
                } else
                {
                    startingIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    startingIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
                    startService(startingIntent);
                }
                return true;
            case R.id.rewind:
                if(isPlayingPlaylist())
                {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if(audioItem != null)
                        {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if(getSeekBar() != null)
                    {
                        if(isPlayingCurrentTrack())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                if(isPlayingPlaylist())
                {
                    Intent stopIntent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Builds a text such as "Episode 5 (Artist, Album, date) uri" from the shown item and
            // wraps it in the listening_to string. With no playlist the activity title is shared
            // instead, and with a playlist but no item the shared text is empty.
            case R.id.share:
                String shareText = "";
                String title = getTitle().toString();
                if(playlist != null)
                {
                    AudioItem shareItem = playlist.getItem(currentTrack);
                    if(shareItem != null)
                    {
                        String trackDescription = shareItem.title;

                        boolean hasArtist = false;
                        boolean hasAlbum = false;
                        boolean hasDate = false;
                        String artistInfo = shareItem.artist;
                        if(artistInfo != null && artistInfo.length() > 0)
                            hasArtist = true;
                        String albumInfo = shareItem.album;
                        if(albumInfo != null && albumInfo.length() > 0)
                            hasAlbum = true;
                        String dateInfo = shareItem.date;
                        if(dateInfo != null && dateInfo.length() > 0)
                            hasDate = true;

                        // Parentheses appear only when there is an artist, album or date. With
                        // only a date the result is "title (date) uri"; a date that fails to parse
                        // is left out, so an item with only such a date gives "title () uri".
                        if(hasArtist || hasAlbum || hasDate)
                        {
                            trackDescription += " (";
                            if(hasArtist)
                            {
                                trackDescription += artistInfo;
                                if(hasAlbum)
                                    trackDescription += ", " + albumInfo;
                                if(hasDate)
                                {
                                    Date dateTime = DateParser.parse(dateInfo);
                                    if(dateTime != null)
                                        trackDescription += ", " + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if(hasAlbum)
                            {
                                trackDescription += albumInfo;
                                if(hasDate)
                                {
                                    Date dateTime = DateParser.parse(dateInfo);
                                    if(dateTime != null)
                                        trackDescription += ", " + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if(hasDate)
                            {
                                Date dateTime = DateParser.parse(dateInfo);
                                if(dateTime != null)
                                    trackDescription += DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            trackDescription += ")";
                        }
                        trackDescription += " ";
                        shareText = trackDescription + shareItem.uri;
                    }
                    title = shareText;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String content = getString(R.string.listening_to, title);
                intent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(intent);
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets go-to-track and the download entries each time the menu is shown. Go-to-track needs the
     * service on this playlist with a current index other than -1 and other than the shown track.
     * All download entries stay hidden while downloadEnabled is false.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        if(goToTrackItem != null)
        {
            if(playlist != null && audioService != null)
            {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                goToTrackItem.setVisible(isCurrentPlaylist && currentTrackIndex != -1 && currentTrackIndex != currentTrack);
            } else
            {
                goToTrackItem.setVisible(false);
            }
        }
        if(downloadEnabled)
        {
            AudioCacheService audioCacheService = this.audioCacheService;
            if(audioCacheService != null && playlist != null)
            {
                String currentFile = getCurrentFile();
                AudioItem item = playlist.getItem(currentTrack);
                boolean canDownload = item != null && item.isRemote() && !audioCacheService.isCached(currentFile);
                if(downloadItem != null)
                    downloadItem.setVisible(downloadItem != null && canDownload && isDownloadable(currentFile));
                if(cancelDownloadItem != null)
                    cancelDownloadItem.setVisible(cancelDownloadItem != null && canDownload && isQueuedOrDownloading(currentFile));
                if(deleteItem != null)
                    deleteItem.setVisible(deleteItem != null && item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile()));
            } else
            {
                if(downloadItem != null)
                    downloadItem.setVisible(false);
                if(cancelDownloadItem != null)
                    cancelDownloadItem.setVisible(false);
                if(deleteItem != null)
                    deleteItem.setVisible(false);
            }
        } else
        {
            if(downloadItem != null)
                downloadItem.setVisible(false);
            if(cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if(deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Loads the banner into the same content layout that onCreate used.
     */
    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Advances the bar once a second. While paused it still shows this track's position but stops
     * rescheduling, and it changes nothing when the service is on another track.
     */
    private final Runnable seekUpdater = new Runnable() {
        @Override public void run()
        {
            SeekBar sb = seekBar;
            if(sb != null && audioService != null)
            {
                if(audioService.isPlaying() || audioService.isPaused())
                {
                    boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean isThisTrack = isCurrentPlaylist && (audioService.trackIndex == currentTrack);
                    if(isThisTrack)
                    {
                        int progress = audioService.getPosition();
                        if(progress > 0)
                        {
                            seekBar.setProgress(progress);
                            String time = TimeFormatter.formatTime(progress);
                            setCurrentTime(time);
                        } else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };
}
