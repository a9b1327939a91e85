/*
 * Shows one podcast episode from a shared playlist and controls its playback, download and cache
 * state through two bound services: an audio player service and an audio cache service. onStart
 * looks up the playlist and shows the track index taken from the saved state or the launching
 * intent. It also binds both services and registers three local broadcast receivers, and onStop
 * saves the cache, unbinds the services and unregisters the receivers. The service connections and
 * receivers update the shared fields (playlist, trackIndex and the two service references), then
 * refresh the seek bar, play and pause buttons, status text and menu item visibility. User actions
 * from the buttons, options menu and context menu become direct service calls or intents started
 * on the services, and their results return as broadcasts.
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

/**
 * Detail screen for a single podcast episode.
 */
public class Podcast_1620301732_aa32000d44_Episode extends AndromoActivity
{
    /**
     * Resource name that onCreate resolves through ResourceHelper.getResourceId into themeResId
     * when themeResId is still -1.
     */
    private static final String UIID = "com.LanmeRo.Best.Podcast_1620301732_aa32000d44";
    /**
     * Passed to setCurrentFile on every cache bind and every restart while the cache service is
     * still bound. A LOADED broadcast naming this file or the per-entry file triggers a menu
     * refresh.
     */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";
    /**
     * Preloaded by the cache service right after SHARED_CACHE_FILE is made current, both in the
     * connection callback and in onStart.
     */
    private static final String PER_ENTRY_CACHE_FILE = "Podcast_1620301732_aa32000d44_cache.dat";

    // Context menu item ids
    private static final int MUSIC_CONTROL_DOWNLOAD_AND_PLAY = 11;
    /**
     * Context menu ids 11 to 19 are added only by onCreateContextMenu and handled only by
     * onContextItemSelected. Any other id falls through to the base class.
     */
    private static final int MUSIC_CONTROL_DOWNLOAD = 12;
    private static final int MUSIC_CONTROL_CANCEL_DOWNLOAD = 13;
    private static final int MUSIC_CONTROL_STREAM = 14;
    private static final int MUSIC_CONTROL_PLAY = 15;
    private static final int MUSIC_CONTROL_PAUSE = 16;
    private static final int MUSIC_CONTROL_STOP = 17;
    private static final int MUSIC_CONTROL_REWIND = 18;
    private static final int MUSIC_CONTROL_DELETE = 19;

    /**
     * Static, so it is shared by every instance of this activity. When false, onPrepareOptionsMenu
     * hides the download, cancel and delete items, and the context menu offers no download
     * entries.
     */
    private static boolean downloadEnabled = true;

    /**
     * Shared across instances. isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not resolved yet. onCreate fills it from UIID, and showTrack builds a theme label
     * from it.
     */
    int themeResId = -1;
    /**
     * Playlist index of the episode on screen, or -1 before any is shown. Only showTrack and the
     * saved "Track" value set it. It is compared with the service's trackIndex to decide whether
     * the service's live playback belongs to this screen.
     */
    private int trackIndex = -1;
    /**
     * true pins the share item to the toolbar with an icon. false removes the share item from the
     * menu.
     */
    private boolean shareEnabled = true;
    private int toolbarColor;
    /**
     * May be replaced by the service's own instance when isSameAs matches, so that both sides then
     * share one object and its current index.
     */
    private Playlist playlist;
    /**
     * Starts as STREAM and is reloaded from PodcastPreferences in every onStart. The play button
     * and the Play context item pass it to playEpisode.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Set only inside onServiceConnected and cleared on disconnect and in onStop. Every use checks
     * it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * true only after onServiceConnected obtained a live service.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so that a second onStart before the callback does not
     * bind again. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBindPending = false;
    /**
     * Set in the callback even when the binder's reference comes back empty. Combined with
     * cacheBindPending in the same way as the audio flags.
     */
    private boolean cacheServiceBound = false;
    private boolean cacheBindPending = false;
    /**
     * Created with the activity, so the delayed status restore after a deletion runs on the thread
     * that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on each blink tick to alternate the current-time text between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Obtained in onCreate. onStart registers receivers with it, so onCreate must have run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Starting tint for icons and time texts. applyColorTheme replaces it with the toolbar text
     * colour or the colour it is given.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * The view fields below are looked up lazily by their helpers. onStop nulls statusTextView and
     * seekBar, so those two are looked up again after a restart.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusTextView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, which is why every refresh
     * method checks them for null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Container whose click listener updatePlayPauseButtons switches between the play and pause
     * listeners.
     */
    private View buttonsView;

    /**
     * Single listener instances, reused by onCreate and updatePlayPauseButtons.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service. If its get() returns null, the method
            // returns early and serviceBound stays false.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            if (audioService == null)
            {
                return;
            }
            serviceBound = true;

            // Now that the service is known, show its live position and duration if it is prepared
            // on this track, or the cached position otherwise.
            setupSeekBar();

            if (playlist != null)
            {
                // A playlist is already set; compare it with the one the service has loaded,
                // which may come from a different activity.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Same playlist: share the service's instance.
                        playlist = servicePlaylist;
                    }
                    else
                    {
                        // A playlist that is Preparing, Playing or Paused counts as active and is
                        // not replaced. This screen then keeps its own playlist, so isSameAs fails
                        // and no live progress is shown here.
                        if ((servicePlaylist.playbackState == AudioService.PlaybackState.Preparing) ||
                            (servicePlaylist.playbackState == AudioService.PlaybackState.Playing) ||
                            (servicePlaylist.playbackState == AudioService.PlaybackState.Paused))
                        {
                            // Another playlist is active; leave it alone.
                        }
                        else    // Otherwise hand our playlist to the service.
                        {
                            audioService.setPlaylist(playlist);
                            // The value 2 is the same one this activity puts in every PLAY intent
                            // and compares against in STATE_CHANGED, TRACK_CHANGED and the
                            // adoption branch below.
                            audioService.playerType = 2;
                        }
                    }
                }
                else    // The service has no playlist, so use ours.
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }


                // Rebuild the options menu so the go-to-current-track item reflects the playlist
                // decision made above.
                supportInvalidateOptionsMenu();

                if (audioService != null)
                {
                    // When the service is paused on the shown track and its current item matches,
                    // stop the blink so the time text stays steady.
                    if ((playlist.getCurrentIndex() == trackIndex) && (audioService.state ==
                                                                       AudioService.PlaybackState.Paused))
                    {
                        // Same file is paused, so sync the paused display.
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            if (currentItem.isSameAs(audioService.getCurrentItem()))
                            {
                                stopBlink();
                            }
                        }
                    }
                }
            }
            else // No playlist yet: adopt the service's playlist if it belongs to this activity.
            {
                // Adopt the service's playlist only when it is non-empty, the service's player
                // type is 2, and the playlist's className equals this class name or this class
                // name contains its classNameFragment. The screen then jumps to the service's
                // current index.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0))
                {
                    if (audioService.getPlayerType() == 2)
                    {
                        String clsName = getClass().getName();
                        if ((clsName.equals(servicePlaylist.className)) ||
                            (clsName.contains(servicePlaylist.classNameFragment)))
                        {
                            playlist = servicePlaylist;

                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // serviceBindPending is left as it was, so onStop still unbinds the connection.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            // Marked bound before the null check, unlike the audio connection, so onStop unbinds
            // even when the reference came back empty.
            cacheServiceBound = true;

            if (audioCacheService != null)
            {
                // Select the shared cache file and preload the per-entry one before reading any
                // status or position from the cache.
                audioCacheService.setCurrentFile(SHARED_CACHE_FILE);
                audioCacheService.preload(PER_ENTRY_CACHE_FILE);
                if (playlist != null)
                {
                    // Once the cache is readable, show the stored status for the displayed item
                    // and refresh the menu.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateStatusFor(item.uri);

                        // When the audio service already plays this same track, setupSeekBar shows
                        // the live position. Restoring the saved position here would overwrite it
                        // with an older value.
                        boolean skipRestore = (audioService != null) &&
                                              (playlist.isSameAs(audioService.getPlaylist())) &&
                                              (audioService.trackIndex == trackIndex);
                        if (!skipRestore)
                        {
                            restoreSeekProgress(item.uri);
                        }
                    }
                    refreshMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // cacheBindPending is left as it was, so onStop still unbinds the connection.
            audioCacheService = null;
        }
    };

    /**
     * Starts the service so it keeps running on its own after onStop unbinds. It binds only when
     * not yet bound. When already bound, no connection callback will follow, so the seek bar is
     * refreshed directly instead.
     */
    private void startAndBindAudio(Intent intent)
    {
        startService(intent);

        if (!serviceBound)
        {
            serviceBindPending = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }

    /**
     * Plays the shown track in one of four ways. Asset or local items are played directly. Remote
     * items that are not restricted and already cached play the cached copy. Remote items in
     * STREAM mode are streamed. Any other remote item is queued for download when isDownloadable
     * allows it. Restricted items and invalid indexes do nothing, and remote items without a bound
     * cache service only show a toast.
     */
    private void playEpisode(PlayerType playerType)
    {
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            if (audioService != null)
            {
                // Hand the playlist to the service and activate it before the PLAY intent, so the
                // TRACK_INDEX sent below refers to this same playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                if (item.isAsset() || item.isLocal())
                {
                    Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null,
                                               getApplicationContext(), AudioService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                    // Playback starts at the seek bar position. Saving that same value in the
                    // cache lets the same spot be restored after a restart.
                    int seekTo = getSeekProgress();
                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    updateStatusText(CacheItem.CacheState.PLAYING);
                    startAndBindAudio(intent);
                }
                else if (!item.isRestricted() && item.isRemote())
                {
                    if (audioCacheService != null)
                    {
                        if (audioCacheService.isAvailable(item.uri))
                        {
                            // Already cached: play the local copy.
                            Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null,
                                                       getApplicationContext(), AudioService.class);
                            intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);
                            // While the service is still streaming this same file, keep showing
                            // STREAMING. Otherwise show PLAYING.
                            updateStatusText((audioService != null) &&
                                             isCurrentFile(audioService.getCurrentItem().uri) &&
                                             audioService.isStreaming() ?
                                             CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAndBindAudio(intent);
                            return;
                        }

                        // STREAM mode plays straight from the remote uri without caching first.
                        // The status shows PLAYING only when the service already plays this file
                        // from a non-streamed source.
                        if (playerType == PlayerType.STREAM)
                        {
                            Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null,
                                                       getApplicationContext(), AudioService.class);
                            intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);
                            updateStatusText((audioService != null) &&
                                             isCurrentFile(audioService.getCurrentItem().uri) &&
                                             !audioService.isStreaming() ?
                                             CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAndBindAudio(intent);
                            return;
                        }

                        // Otherwise download the file first.
                        if (isDownloadable(item.uri))
                        {
                            // Downloads need a non-empty uri and available external storage. The
                            // current seek position is stored against the uri before the download
                            // starts. startDownload returning false shows an error toast.
                            String uri = item.uri;
                            if ((uri != null) && (uri.length() > 0))
                            {
                                if (StorageUtils.isExternalStorageAvailable())
                                {
                                    audioCacheService.setProgress(item.uri, getSeekProgress());
                                    if (!audioCacheService.startDownload(uri, true))
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                       Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                                   Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else
                    {
                        // Remote playback of any kind needs the bound cache service, so until it
                        // connects this is the only outcome.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Adds the item in group 0 with order 0. An id already in the menu is left alone, so calling
     * this twice never creates a duplicate entry.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleRes)
    {
        if (menu.findItem(id) == null)
        {
            menu.add(0, id, 0, titleRes);
        }
    }

    /**
     * Returns the uri of the shown item, or an empty string when there is no playlist or no item
     * at trackIndex. Broadcast handlers compare incoming file names against this value.
     */
    private String getCurrentFile()
    {
        String fileName = "";
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                fileName = item.uri;
            }
        }
        return fileName;
    }

    private boolean isCurrentFile(String file)
    {
        // A null or empty name never matches, so an empty result from getCurrentFile can never
        // count as the current file.
        return (file != null) && (file.length() > 0) && file.equals(getCurrentFile());
    }

    private boolean isCurrentTrack()
    {
        // Compares the playlist's own current index, not the service's trackIndex, with the shown
        // track.
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isPlaylistPlaying()
    {
        // True whenever the bound service holds a playlist that isSameAs ours, whatever its
        // playback state.
        return (audioService != null) && (playlist != null) &&
               (playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean isPlayingCurrentTrack()
    {
        // Like isPlaylistPlaying, and additionally requires the service's trackIndex to equal the
        // shown track.
        return (audioService != null) && (playlist != null) &&
               playlist.isSameAs(audioService.getPlaylist()) &&
               (audioService.trackIndex == trackIndex);
    }

    /**
     * Acts only when the service is on this playlist and this track. The cache entry is marked
     * PAUSED first, then a PAUSE intent is sent. The button change arrives later through the
     * STATE_CHANGED broadcast.
     */
    private void pausePlayback()
    {
        if ((audioService != null) && (playlist != null) &&
            (playlist.isSameAs(audioService.getPlaylist())))
        {
            if (audioService.trackIndex == trackIndex)
            {
                if (audioCacheService != null)
                {
                    audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }

                Intent intent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null,
                                           getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Writes free text such as download progress or error messages, bypassing the CacheState
     * labels.
     */
    private void setStatusText(String text)
    {
        if (statusTextView == null)
        {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }

        if (statusTextView != null)
        {
            statusTextView.setText(text);
        }
    }

    /**
     * STOPPED and READY clear the text. Every other state shows its own label, for example PAUSED
     * shows its paused label.
     */
    private void updateStatusText(CacheItem.CacheState state)
    {
        if (statusTextView == null)
        {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }

        if (statusTextView != null)
        {
            if ((state != CacheItem.CacheState.STOPPED) &&
                (state != CacheItem.CacheState.READY))
            {
                statusTextView.setText(state.getLabel(this));
            }
            else
            {
                statusTextView.setText("");
            }
        }
    }

    /**
     * Does nothing until the cache service is bound, so the old text stays.
     */
    private void updateStatusFor(String fileName)
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheState state = audioCacheService.getStatus(fileName);
            updateStatusText(state);
        }
    }

    /**
     * Returns NONE while the cache service is unbound, so callers such as showTrack treat the file
     * as not downloading.
     */
    private CacheItem.CacheState getDownloadStatus(String fileName)
    {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null)
        {
            state = audioCacheService.getStatus(fileName);
        }
        return state;
    }

    /**
     * Returns the cache status unless it is NONE or the cache is unbound. For example, NONE with
     * fallback PLAYING gives PLAYING, while a stored DOWNLOADED stays DOWNLOADED.
     */
    private CacheItem.CacheState statusOrDefault(String fileName, CacheItem.CacheState fallback)
    {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null)
        {
            state = audioCacheService.getStatus(fileName);
        }
        if (state == CacheItem.CacheState.NONE)
        {
            state = fallback;
        }
        return state;
    }

    /**
     * false when unbound and for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. Any other status,
     * such as NONE, CANCELLED or ERROR, allows a new download.
     */
    private boolean isDownloadable(String fileName)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheState state = audioCacheService.getStatus(fileName);
        if ((state == CacheItem.CacheState.QUEUED) ||
            (state == CacheItem.CacheState.DOWNLOADING) ||
            (state == CacheItem.CacheState.DOWNLOADED) ||
            (state == CacheItem.CacheState.PLAYING))
        {
            return false;
        }
        return true;
    }

    /**
     * true only for QUEUED or DOWNLOADING. Used for the cancel entries in the options and context
     * menus.
     */
    private boolean isQueuedOrDownloading(String fileName)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheState state = audioCacheService.getStatus(fileName);
        return (state == CacheItem.CacheState.QUEUED) ||
               (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * true only for DOWNLOADING, so a file that is merely QUEUED gives false.
     */
    private boolean isDownloading(String fileName)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheState state = audioCacheService.getStatus(fileName);
        return (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * The go-to item is shown while the service plays this playlist but its current index is not
     * the shown track. The menu is invalidated only when visibility actually changes, which avoids
     * needless menu rebuilds on each STATE_CHANGED.
     */
    private void refreshGotoItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null) && (trackIndex != -1) &&
                                      isPlaylistPlaying() && !isCurrentTrack();
            if (wasVisible != shouldBeVisible)
            {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache status of the shown file
     * and invalidates the menu only when one of them changed.
     */
    private void refreshMenuItems()
    {
        boolean refreshVisibility = false;
        if ((audioCacheService != null) && (playlist != null))
        {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel apply only to remote items that are not yet cached. Delete
            // applies only to remote items that are cached.
            boolean canCache = (item != null) && item.isRemote() &&
                               !audioCacheService.isAvailable(currentFile);

            if (downloadItem != null)
            {
                boolean wasVisible = downloadItem.isVisible();
                boolean shouldBeVisible = canCache && isDownloadable(currentFile);
                if (wasVisible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    refreshVisibility = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean wasVisible = cancelDownloadItem.isVisible();
                // In this method, cancel is visible only while the status is DOWNLOADING.
                boolean shouldBeVisible = canCache && isDownloading(currentFile);
                if (wasVisible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    refreshVisibility = true;
                }
            }

            if (deleteItem != null)
            {
                boolean wasVisible = deleteItem.isVisible();
                boolean shouldBeVisible = (item != null) && item.isRemote() &&
                                          audioCacheService.isAvailable(getCurrentFile());
                if (wasVisible != shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);
                    refreshVisibility = true;
                }
            }
        }
        else
        {
            // Without the cache service or a playlist, nothing can be downloaded or deleted, so
            // all three items are hidden.
            if ((downloadItem != null) && (downloadItem.isVisible()))
            {
                downloadItem.setVisible(false);
                refreshVisibility = true;
            }
            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible()))
            {
                cancelDownloadItem.setVisible(false);
                refreshVisibility = true;
            }
            if ((deleteItem != null) && (deleteItem.isVisible()))
            {
                deleteItem.setVisible(false);
                refreshVisibility = true;
            }
        }

        if (refreshVisibility)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Re-finds the view after onStop has nulled the field. Returns null when the layout has no
     * seek bar.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Looks up the current-time view on first use, which is also what lets startBlink find it.
     */
    private void setCurrentTime(String timeWords)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeWords);
        }
    }

    private void setTotalTime(String timeWords)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(timeWords);
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. A click on the surrounding container
     * triggers whichever action the visible button stands for.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Puts the bar at 0 and the current time text at "0:00". The maximum and the total time stay
     * unchanged.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress()
    {
        int progress = 0;
        if (getSeekBar() != null)
        {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    /**
     * Seek bar listener to push user scrubbing positions back to the service.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        // Only user drags count. A drag on the track the service plays seeks the service. Every
        // drag updates the time text and saves the position for the shown file, so dragging at
        // 90000 on a stopped track makes a later play send SEEK_TO 90000.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if ((fromUser) && (audioService != null))
            {
                boolean isSamePlaylist = (playlist != null) &&
                                         (playlist.isSameAs(audioService.getPlaylist()));
                boolean isSameTrack = isSamePlaylist && (audioService.trackIndex == trackIndex);
                if (isSameTrack)
                {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.formatTime(progress));

                if (audioCacheService != null)
                {
                    audioCacheService.setProgress(getCurrentFile(), progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    };

    /**
     * Always looks up the bar again, because onStop clears the field. It needs the audio service:
     * without one, nothing changes, not even the listener or the buttons.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null))
        {
            boolean isSamePlaylist = (playlist != null) &&
                                     playlist.isSameAs(audioService.getPlaylist());
            boolean isSameTrack = isSamePlaylist && (audioService.trackIndex == trackIndex);

            // Live values apply only when the service is prepared on this track. The maximum
            // becomes the service's duration, in the same units as getPosition.
            if (audioService.isPrepared() && isSameTrack)
            {
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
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

                int total = audioService.getDuration();
                // A duration of 0 or less shows "0:00" instead of formatting it.
                setTotalTime(total > 0 ? TimeFormatter.formatTime(total) : "0:00");

                if (audioService.isPlaying())
                {
                    // Starts the once-a-second refresh, which reposts itself only while the
                    // service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // Otherwise show the position last saved in the cache for this item, or 0 when
                // nothing is saved or the cache is unbound.
                AudioItem item = null;
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                }
                if ((audioCacheService != null) && (item != null))
                {
                    int progress = audioCacheService.getProgress(item.uri);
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
                    // Without a cached value only the bar is reset, and the time text keeps its
                    // previous value.
                    seekBar.setProgress(0);
                }

            }

            // Attaching the listener again replaces the previous one, so repeated calls still
            // leave a single listener.
            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

            // The pause button shows only when the service is playing this very track.
            updatePlayPauseButtons(audioService.isPlaying() && isSameTrack);
        }
    }

    /**
     * Does nothing until timeCurrentView has been looked up by setCurrentTime. Forcing the view
     * visible means the blink always starts from a shown state.
     */
    private void startBlink()
    {
        if ((blinkTimer != null) && (timeCurrentView != null))
        {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    private void applyColorTheme(int color)
    {
        // The value onCreate passes means the colour is taken from the theme: the text colour of
        // the toolbar_theme attribute, when that attribute resolves to non-zero. If it resolves to
        // 0, iconColor keeps its previous value.
        if (color == 0xFF_FF_FF_FF)
        {
            int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0)
            {
                int themeId = toolbarThemeAttr;
                color = ThemeUtils.getTextColor(this, themeId);
                iconColor = color;
            }
        }
        else
        {
            iconColor = color;
        }

        // Every tinted view is looked up fresh, and views missing from the layout are skipped.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(iconColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            statusText.setTextColor(iconColor);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(iconColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null)
        {
            trackText.setTextColor(iconColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
        {
            dateText.setTextColor(iconColor);
        }
    }

    /**
     * Click handler for the play button and the container: plays in the preferred mode.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            playEpisode(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Click handler for the pause button and the container: pauses only when this track is the one
     * playing.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Runs on the seek bar about once a second. It updates the bar only for this track, but keeps
     * its schedule for any playing track. When playback pauses it does one last update and stops
     * reposting.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ((seekBar != null) && (audioService != null) &&
                (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean isSamePlaylist = (playlist != null) &&
                                         playlist.isSameAs(audioService.getPlaylist());
                boolean isSameTrack = isSamePlaylist && (audioService.trackIndex == trackIndex);

                if (isSameTrack)
                {
                    int progress = audioService.getPosition();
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

                // Reposting only while playing ends the loop on pause or stop. setupSeekBar starts
                // it again on the next Playing state.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Each tick applies the current blinkVisible value and then flips it, so the time text
     * alternates between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Follows the cache service's broadcasts, and acts only when the broadcast names the file
     * shown here, except for LOADED, which names a cache file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                if (filename != null)
                {
                    // A freshly loaded shared or per-entry cache file can change the availability
                    // of the shown file, so the menu is recomputed.
                    if ((filename.equals(SHARED_CACHE_FILE)) || (filename.equals(PER_ENTRY_CACHE_FILE)))
                    {
                        refreshMenuItems();
                    }
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile()))
                {
                    refreshMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // The same handling applies to a finished download and to a file that was already
                // cached.
                String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile()))
                {
                    hideDownloadProgress();
                    refreshMenuItems();

                    // Set the current status
                    updateStatusText(CacheItem.CacheState.DOWNLOADED);

                    // Store the downloaded status, with the playback position when known.
                    if (fileName != null)
                    {
                        if (audioCacheService != null)
                        {
                            if (playlist != null)
                            {
                                // -1 stays when the audio service is not playing or paused on this
                                // track. In that case only the status is stored, so any saved
                                // position is left untouched.
                                int pos = -1;
                                // pos stays -1 unless the service is playing or paused on this
                                // track. In that case only the status is written and the stored
                                // position is untouched.
                                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                                {
                                    pos = audioService.getPosition();
                                }
                                if (pos != -1)
                                {
                                    audioCacheService.setProgressAndStatus(fileName, pos,
                                                                           CacheItem.CacheState.DOWNLOADED);
                                }
                                else
                                {
                                    audioCacheService.setStatus(fileName, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action))
            {
                String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile()))
                {
                    // Shows a temporary deleted message. The delayed task below replaces it with
                    // the real status.
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null)
                    {
                        // After 4500 ms, show PLAYING or PAUSED when the service is in that state,
                        // or the cache status otherwise. The menu is then refreshed for the
                        // now-uncached file.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        updateStatusText(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        updateStatusText(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                else if (audioCacheService != null)
                                {
                                    updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }

                                refreshMenuItems();
                            }
                        }, /*delayMillis=*/4500);
                    }

                    Toast.makeText(Podcast_1620301732_aa32000d44_Episode.this,
                                   context.getString(R.string.downloaded_file_deleted),
                                   Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // A cancelled cache download shows the CANCELLED label and updates the menu so
                // download is offered again.
                String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile()))
                {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    refreshMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile()))
                {
                    // A non-empty ERROR_MESSAGE is shown inside the error_message text. Without
                    // one, the generic ERROR label is used.
                    String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0))
                    {
                        setStatusText(context.getString(R.string.error_message, message));
                    }
                    else
                    {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }

                    refreshMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // STATUS_CHANGE names the file under the FILE extra, not FROM_URI as the other
                // actions do.
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
                if ((filename != null) && (filename.length() > 0)
                    && filename.equals(getCurrentFile()))
                {
                    String statusText = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
                    if (statusText != null)
                    {
                        // The STATUS extra must be the exact name of a CacheState constant, since
                        // valueOf accepts nothing else.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusText);
                        updateStatusText(state);
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows download progress and failures for the shown file and drives the download progress
     * bar and status text.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile()))
                {
                    long bytesDownloaded = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);

                    // With a known total the text shows downloaded and total sizes and the bar is
                    // updated. With an unknown total of 0 only the downloaded size is shown and
                    // the bar is left as it was.
                    if (totalBytes > 0)
                    {
                        String progressText = TimeFormatter.formatProgress(context, bytesDownloaded,
                                                                           totalBytes,
                                                                           context.getString(R.string
                                                                                                     .downloading_x_of_y_bytesize));
                        setStatusText(progressText);
                        // Both byte counts go through the same conversion, so the bar's ratio
                        // follows the download. The bar hides once the converted downloaded value
                        // reaches the converted total.
                        int progress = TimeFormatter.toProgressValue(bytesDownloaded);
                        int max = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            boolean complete = progress >= max;
                            downloadProgress.setVisibility(complete ? View.GONE : View.VISIBLE);
                        }
                    }
                    else
                    {
                        String progressText = TimeFormatter.formatByteCount(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(progressText);
                    }
                    refreshMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile()))
                {
                    // Unlike the cache broadcast for the same event, this one also hides the
                    // progress bar.
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFile()))
                {
                    String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0))
                    {
                        setStatusText(context.getString(R.string.error_message, message));
                    }
                    else
                    {
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
        }
    }

    /**
     * Follows the audio service's broadcasts: state changes, position updates, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");

                // State changes apply only when they come from player type 2, the playlist's
                // current index is the shown track, and the broadcast item isSameAs the playlist's
                // current item. Any other state change resets the display to stopped.
                if ((playerType == 2) && (playlist != null) && (currentItem != null) &&
                    (playlist.getCurrentIndex() == trackIndex) &&
                    (currentItem.isSameAs(playlist.getCurrentItem())))
                {
                    // STATE must be the exact name of a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing)
                    {
                        setupSeekBar();
                        startBlink();
                        // Playing shows the cache status, falling back to PLAYING when the cache
                        // has none, so a DOWNLOADED file keeps showing DOWNLOADED while it plays.
                        updateStatusText(statusOrDefault(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        stopBlink();
                        updateStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        startBlink();
                        updateStatusText(statusOrDefault(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        // Preparing a remote item that is not yet cached, or when the cache is
                        // unbound, shows the buffering text. Other items keep their previous text.
                        startBlink();

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null)
                            {
                                if (item.isRemote())
                                {
                                    // A downloadable item that isn't cached yet is being buffered.
                                    if ((audioCacheService == null) ||
                                        (!audioCacheService.isAvailable(item.uri)))
                                    {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    // Only a Playing state re-evaluates the go-to-current-track item.
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        refreshGotoItem();
                    }
                }
                else // Another playlist or track: reset the progress display.
                {
                    // Another track or playlist now owns the player, so this screen shows a reset,
                    // paused-looking display with a blinking time.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            }
            else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action))
            {
                String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
                // Accepts only the shown file's position. The bar, the time text and the saved
                // cache position all take the same value.
                if (isCurrentFile(fileName))
                {
                    int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(fileName, position);
                    }
                }
            }
            else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update in this view.
            }
            else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action))
            {
                // -1 is used when the extra is missing. showTrack ignores an index with no item,
                // so a bad index changes nothing.
                int index = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
                // The screen follows the service to a new track of this playlist. A broadcast for
                // the track already shown is ignored.
                if ((index != trackIndex) && isPlaylistPlaying() && (audioService.getPlayerType() == 2))
                {
                    showTrack(index);
                }
            }
            else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action))
            {
                // Handle audio error
                if (audioService != null)
                {
                    // Shows the ERROR label only while the service is bound.
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Fills the detail views for track index. Nothing changes, trackIndex included, when the
     * playlist has no item at index.
     */
    private void showTrack(int index)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                // trackIndex changes only here, after an item for the index was found.
                trackIndex = index;

                String title = item.title;
                String desc = item.description;
                String dateStr = "";

                String album = "";

                // Parse the date and, if possible, show it as relative time.
                if ((item.date != null) && (item.date.length() > 0))
                {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null)
                    {
                        // A parsable date is shown relative to now, with the month and relative
                        // wording abbreviated and minutes as the smallest unit.
                        dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                                                      DateUtils.MINUTE_IN_MILLIS,
                                                                      DateUtils.FORMAT_ABBREV_MONTH |
                                                                      DateUtils.FORMAT_ABBREV_RELATIVE)
                                           .toString();
                    }
                    else
                    {
                        // A date that DateParser cannot parse is shown exactly as stored.
                        dateStr = item.date;
                    }
                }

                TextView titleView = (TextView)findViewById(R.id.title_text);
                if (titleView != null)
                {
                    titleView.setText(title);
                }

                TextView trackText = (TextView)findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null))
                {
                    // The label is one-based: index 0 in a playlist of 12 shows as 1 of 12.
                    String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null)
                    {
                        trackText.setText(trackLabel);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackText != null)
                {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView)findViewById(R.id.date_text);
                if ((dateStr != null) && (dateStr.length() > 0))
                {
                    if (dateText != null)
                    {
                        dateText.setText(dateStr);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateText != null)
                {
                    dateText.setVisibility(View.GONE);
                }

                TextView descText = (TextView)findViewById(R.id.description_text);
                if (descText != null)
                {
                    // A missing description shows the no_description string instead.
                    descText.setText(desc != null ? desc : getString(R.string.no_description));
                }

                TextView albumHead = (TextView)findViewById(R.id.artist_heading);
                View albumLine = findViewById(R.id.artist_line);
                TextView albumText = (TextView)findViewById(R.id.artist_text);
                boolean showAlbum = album.length() > 0;
                if (showAlbum)
                {
                    if (albumHead != null)
                    {
                        albumHead.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(album);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHead != null)
                    {
                        albumHead.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                updateStatusFor(item.uri);
                // The download progress bar stays visible only while the cache reports
                // DOWNLOADING. Unbound reads as NONE, so the bar is hidden.
                if (getDownloadStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
                {
                    hideDownloadProgress();
                }

                // A positive duration sets the total time text and a seek bar maximum scaled by
                // 1000, so a duration of 90 gives a maximum of 90000. Otherwise both keep their
                // previous values.
                if (item.duration > 0)
                {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // The saved position is restored after the maximum is set, so it is shown against
                // the new range.
                restoreSeekProgress(item.uri);

                // Menu items and player state are refreshed last, once trackIndex points to the
                // new item.
                refreshGotoItem();
                refreshMenuItems();
                syncPlayerState();
                String activityTitle = getActivityTitleForAnalytics();
                String theme = "Podcast (" + ResourceHelper.getResourceName(this,
                                                                             themeResId) +
                               ")";
            }
        }
    }

    /**
     * Applies a saved position only when it is above 0. A saved 0 puts the seek bar and time text
     * back to 0:00.
     */
    private void restoreSeekProgress(String itemKey)
    {
        // Does nothing while the cache service is unbound, which is why the cache connection calls
        // it again on connect.
        if (audioCacheService != null)
        {
            int progress = audioCacheService.getProgress(itemKey);
            if (progress > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
            else
            {
                resetProgress();
            }
        }
    }

    /**
     * Reads the service's current state directly instead of waiting for a broadcast, and applies
     * the same per-state display as the STATE_CHANGED handler. It does not check whether the
     * service is on this track.
     */
    private void syncPlayerState()
    {
        if (audioService != null)
        {
            boolean playing = audioService.isPlaying();
            // The buttons follow isPlaying for whatever item the service plays.
            updatePlayPauseButtons(playing);

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing)
            {
                setupSeekBar();
                startBlink();
                updateStatusText(statusOrDefault(getCurrentFile(), CacheItem.CacheState.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                stopBlink();
                updateStatusText(CacheItem.CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                startBlink();
                updateStatusText(statusOrDefault(getCurrentFile(), CacheItem.CacheState.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                startBlink();

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        if (item.isRemote())
                        {
                            // A downloadable item that isn't cached yet is being buffered.
                            if ((audioCacheService == null) ||
                                (!audioCacheService.isAvailable(item.uri)))
                            {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();

        super.onBackPressed();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The playlist comes from the playlist manager on first start and is kept after that. When
        // the manager returns none, nothing is shown.
        if (playlist == null)
        {
            playlist = Podcast_1620301732_aa32000d44_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            int index = -1;
            // A restored trackIndex wins over the intent. Otherwise the launching intent's
            // TRACK_INDEX is shown, and -1 means nothing is shown.
            if (trackIndex != -1)
            {
                index = trackIndex;
                showTrack(index);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                    {
                        showTrack(index);
                    }
                }
            }
        }

        // Reloaded on every start, so preference changes made in PodcastPreferences apply on
        // return.
        playbackMode = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBindPending))
        {
            serviceBindPending = true;

            // Bind only, with START and player type 2. The service is started explicitly only when
            // playback begins, in startAndBindAudio.
            Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null,
                                       getApplicationContext(), AudioService.class);
            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if ((!cacheServiceBound) && (!cacheBindPending))
        {
            cacheBindPending = true;

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null,
                                       getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the bound cache service's importance to that of this activity
            // while the activity is in the foreground.
            bindService(intent, cacheServiceConnection,
                        BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && (audioCacheService != null))
        {
            audioCacheService.setCurrentFile(SHARED_CACHE_FILE);
            audioCacheService.preload(PER_ENTRY_CACHE_FILE);
        }

        if (audioServiceReceiver == null)
        {
            // Each filter also requires CATEGORY_DEFAULT, so broadcasts must carry that category
            // to match.
            IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // Shows the best available position right away. It does nothing until the audio service is
        // connected.
        setupSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Asks the cache service to save its data before the reference is dropped below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinds whenever a bind was requested, even if the callback never came, then clears both
        // flags and the reference so onStart binds afresh.
        if (serviceBound || serviceBindPending)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindPending)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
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

        if (audioCacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Forget these views so they are looked up again after the activity restarts.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Keep the items so that refreshMenuItems and refreshGotoItem can toggle them without a
        // new menu pass.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The base class receives the inflater and menu as well. Its result is returned as is.
        boolean ret = super.onCreateOptionsMenu(inflater, menu, true);

        return ret;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The go-to item is shown only when the service holds this same playlist, the playlist has
        // a current index, and that index differs from the shown track.
        if (gotoCurrentTrackItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible((samePlaylist) && (currentIndex != -1) &&
                                                currentIndex != trackIndex);
            }
            else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Same visibility rules as refreshMenuItems, except that cancel is also shown for a QUEUED
        // file and all three also depend on downloadEnabled.
        if (downloadEnabled && (audioCacheService != null) && (playlist != null))
        {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canCache = (item != null) && item.isRemote() &&
                               !audioCacheService.isAvailable(currentFile);

            if (downloadItem != null)
            {
                downloadItem.setVisible(canCache && isDownloadable(currentFile));
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(canCache && isQueuedOrDownloading(currentFile));
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.isAvailable(getCurrentFile()));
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

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
        {
            return;
        }

        // Every call sets the header. Items are added only through addMenuItemIfMissing.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Menu options are only offered once the cache service and a playlist are available.
        if ((audioCacheService != null) && (playlist != null))
        {
            AudioItem item = playlist.getItem(trackIndex);
            // A remote item that is not cached gets download, cancel, stream, pause and stop
            // entries as its status allows. Other items get play, pause and stop.
            if ((item != null) && item.isRemote() &&
                !audioCacheService.isAvailable(getCurrentFile()))
            {
                if (downloadEnabled && isDownloadable(getCurrentFile()))
                {
                    addMenuItemIfMissing(menu, MUSIC_CONTROL_DOWNLOAD_AND_PLAY,
                                         R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, MUSIC_CONTROL_DOWNLOAD,
                                         R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile()))
                {
                    addMenuItemIfMissing(menu, MUSIC_CONTROL_CANCEL_DOWNLOAD,
                                         R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused according to the cache.
                boolean canStream = false;
                String file = getCurrentFile();
                if (audioCacheService != null)
                {
                    canStream = true;
                    CacheItem.CacheState status = audioCacheService.getStatus(file);
                    if ((status == CacheItem.CacheState.STREAMING) ||
                        (status == CacheItem.CacheState.DOWNLOADING) ||
                        (status == CacheItem.CacheState.DOWNLOADED) ||
                        (status == CacheItem.CacheState.PLAYING) ||
                        (status == CacheItem.CacheState.PAUSED))
                    {
                        canStream = false;
                    }
                }
                if (canStream)
                {
                    addMenuItemIfMissing(menu, MUSIC_CONTROL_STREAM,
                                         R.string.audio_context_menu_stream);
                }

                // Pause needs the service playing this track. Stop also accepts the paused state.
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                {
                    addMenuItemIfMissing(menu, MUSIC_CONTROL_PAUSE,
                                         R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() &&
                    (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItemIfMissing(menu, MUSIC_CONTROL_STOP,
                                         R.string.audio_context_menu_stop);
                }
            }
            else    // This is not a cacheable file (downloadable).
            {
                if (audioService == null)
                {
                    if ((!isPlayingCurrentTrack()) || (!audioService.isPlaying()))
                    {
                        addMenuItemIfMissing(menu, MUSIC_CONTROL_PLAY, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    if ((!isPlayingCurrentTrack()) || (!audioService.isPlaying()))
                    {
                        addMenuItemIfMissing(menu, MUSIC_CONTROL_PLAY, R.string.audio_context_menu_play);
                    }

                    // Pause, Stop
                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                    {
                        addMenuItemIfMissing(menu, MUSIC_CONTROL_PAUSE,
                                             R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack() &&
                        (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItemIfMissing(menu, MUSIC_CONTROL_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered whenever the bar is past 0, whatever track the service plays.
            if (seekBar != null)
            {
                if (seekBar.getProgress() > 0)
                {
                    addMenuItemIfMissing(menu, MUSIC_CONTROL_REWIND,
                                         R.string.audio_context_menu_rewind);
                }
            }

            // Delete option is displayed if the file is already cached.
            if (audioCacheService.isAvailable(getCurrentFile()))
            {
                addMenuItemIfMissing(menu, MUSIC_CONTROL_DELETE,
                                     R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Stream always bypasses the stored preference. Play uses it.
            case MUSIC_CONTROL_STREAM:
                {
                    playEpisode(PlayerType.STREAM);
                    String activityTitle = getActivityTitleForAnalytics();

                    return true;
                }

            case MUSIC_CONTROL_PLAY:
                {
                    playEpisode(playbackMode);
                    String activityTitle = getActivityTitleForAnalytics();

                    return true;
                }

            // Download without autoplay. When the cache service is not bound, the request goes to
            // the service as a DOWNLOAD intent instead.
            case MUSIC_CONTROL_DOWNLOAD:
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(getCurrentFile(), /*cleansePath=*/false);
                    }
                    else
                    {
                        Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
                                                   getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
                        intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    return true;
                }
            case MUSIC_CONTROL_DOWNLOAD_AND_PLAY:
                {
                    if (playlist == null)
                    {
                        return true;
                    }

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Each download-and-play request gets a fresh request code, so its play
                        // PendingIntent is not merged with an earlier one. The cache service is
                        // handed that PendingIntent to run when the download finishes.
                        int pendingIntentId = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast_1620301732_aa32000d44.createPlayPendingIntent(this, playlist,
                                                                                                                              trackIndex,
                                                                                                                              audioItem.title,
                                                                                                                              pendingIntentId);
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(getCurrentFile(), /*cleansePath=*/false,
                                                            /*autoPlay=*/true, pendingIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                            intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                    return true;
                }

            case MUSIC_CONTROL_CANCEL_DOWNLOAD:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // Pause is repeated only when this track is the one playing, and pausePlayback checks
            // the same condition again.
            case MUSIC_CONTROL_PAUSE:
                if (isPlayingCurrentTrack())
                {
                    pausePlayback();
                }
                return true;

            case MUSIC_CONTROL_STOP:
                {
                    // Stop acts on any track of this playlist, not only the shown one.
                    if (isPlaylistPlaying())
                    {
                        Intent intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null,
                                                   getApplicationContext(), AudioService.class);
                        startService(intent);
                        return true;
                    }
                    return true;
                }

            case MUSIC_CONTROL_REWIND:
                {
                    // Rewinds the service's current track to 0 and clears the saved position of
                    // the playlist's current item. The visible bar is reset only when that track
                    // is the one shown here.
                    if (isPlaylistPlaying())
                    {
                        audioService.seekTo(0 /*position*/);

                        if (audioCacheService != null && playlist != null)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null)
                            {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }

                        if (getSeekBar() != null)
                        {
                            if (isPlayingCurrentTrack())
                            {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }
                    }

                    return true;
                }

            // Deletes the cached copy directly or, while unbound, through a DELETE intent. The
            // DELETED broadcast then updates the screen.
            case MUSIC_CONTROL_DELETE:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCache(getCurrentFile());
                }
                else
                {
                    // Without a bound cache service, ask the service to delete the file.
                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null,
                                               getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

        }

        boolean ret = super.onContextItemSelected(item);

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Handle item selection
        switch (id)
        {
            // Handles the toolbar items. The cases below mirror the context menu actions with the
            // same conditions.
            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCache(getCurrentFile());
                }
                else
                {
                    // Without a bound cache service, ask the service to delete the file.
                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null,
                                               getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case R.id.download:
                if (audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFile(), /*cleansePath=*/false);
                }
                else
                {
                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
                                               getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Jumps to the playlist's current index, or shows a toast when there is no current
            // track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1)
                    {
                        showTrack(currentTrack);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // Same behaviour as the rewind context item.
            case R.id.rewind:
                {
                    if (isPlaylistPlaying())
                    {
                        audioService.seekTo(0 /*position*/);

                        if (audioCacheService != null && playlist != null)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null)
                            {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }

                        if (getSeekBar() != null)
                        {
                            if (isPlayingCurrentTrack())
                            {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }
                    }

                    return true;
                }

            case R.id.stop:
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null,
                                               getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.preferences:
                {
                    Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                    startActivity(preferencesIntent);
                    return true;
                }

            // Builds title plus optional details, then the uri, and wraps it in listening_to. For
            // example, title T, author A, subtitle S and a parsable date give "T (A, S, <date>)
            // <uri>". With no details it is just "T <uri>". An unparsable date adds nothing, and
            // without a playlist the activity title is shared.
            case R.id.share:
                {
                    String shareText = "";
                    String title = getTitle().toString();
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String text = audioItem.title;
                            String artist = audioItem.author;
                            String album = audioItem.subtitle;
                            String dateAdded = audioItem.date;
                            boolean showArtist = (artist != null) && (artist.length() > 0);
                            boolean showAlbum = (album != null) && (album.length() > 0);
                            boolean showDateAdded = (dateAdded != null) && (dateAdded.length() > 0);

                            if (showArtist || showAlbum || showDateAdded)
                            {
                                text += " (";

                                if (showArtist)
                                {
                                    text += artist;

                                    if (showAlbum)
                                    {
                                        text += ", " + album;
                                    }

                                    if (showDateAdded)
                                    {
                                        Date date = DateParser.parse(dateAdded);
                                        if (date != null)
                                        {
                                            text += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                                                    DateUtils
                                                                                            .FORMAT_ABBREV_ALL |
                                                                                    DateUtils
                                                                                            .FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                else if (showAlbum)
                                {
                                    text += album;

                                    if (showDateAdded)
                                    {
                                        Date date = DateParser.parse(dateAdded);
                                        if (date != null)
                                        {
                                            text += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                                                    DateUtils
                                                                                            .FORMAT_ABBREV_ALL |
                                                                                    DateUtils
                                                                                            .FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                else if (showDateAdded)
                                {
                                    Date date = DateParser.parse(dateAdded);
                                    if (date != null)
                                    {
                                        text += DateUtils.formatDateTime(this, date.getTime(),
                                                                         DateUtils.FORMAT_ABBREV_ALL |
                                                                         DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }

                                text += ")";
                            }
                            text += " ";
                            text += audioItem.uri;
                            shareText = text;
                        }
                        // When no item exists at trackIndex, shareText is still empty and so
                        // becomes the shared title.
                        title = shareText;
                    }

                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                               getString(R.string.listening_to, title));
                    startActivity(shareIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1620301732_aa32000d44_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper whether the parent screen can be reached for the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A swatch other than the sentinel value colours the controls and header backgrounds. The
     * icons and texts are always tinted with the title text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
    {
        if (swatchColor != 0xFFFFFFFF)
        {
            toolbarColor = swatchColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (headerLayout != null)
            {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(titleTextColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1620301732_aa32000d44_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            // The ViewStub is replaced by the episode controls layout. An inflated id of -1
            // (View.NO_ID) lets the inflated root keep the id given in its own layout.
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after inflation, since they are part of the inflated controls.
        // Each one gets a click listener and also opens the context menu on long press.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        if (themeResId == -1)
        {
            themeResId = ResourceHelper.getResourceId(this, UIID);
        }

        if (savedInstanceState != null)
        {
            // Restores the index saved under "Track". onStart then shows it once the playlist is
            // loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1))
            {
                showTrack(trackIndex);
            }
        }

        if ((playlist != null) && (trackIndex == -1))
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1620301732_aa32000d44_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing the sentinel makes applyColorTheme take the tint from the toolbar theme until a
        // swatch arrives.
        applyColorTheme(0xFF_FF_FF_FF);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // The new intent replaces the stored one, so getIntent later returns it. The manager's
            // playlist replaces ours only when it is non-null.
            setIntent(intent);

            Playlist loadedPlaylist = Podcast_1620301732_aa32000d44_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
                playlist = loadedPlaylist;
            }

            // Update tracking value.
            int track = intent.getIntExtra("TRACK_INDEX", -1);

            // Without a TRACK_INDEX extra, the shown track stays as it was.
            if (track != -1)
            {
                showTrack(track);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the shown index under "Track", the key that onCreate reads back. -1 is saved when
     * nothing was shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Save additional state for the current activity.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the banner into the same container that onCreate used.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
}
