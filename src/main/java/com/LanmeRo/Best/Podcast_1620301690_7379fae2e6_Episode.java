/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download, delete,
 * rewind and share it. The activity binds to AudioService for playback and to AudioCacheService
 * for downloaded copies, stored resume positions and per-URL cache states. It listens on a
 * LocalBroadcastManager for audio, downloader and cache broadcasts that keep the seek bar, status
 * line, play/pause buttons and menus in step. onStart resolves the playlist and track, binds both
 * services and registers the receivers; onStop saves the cache, unbinds and unregisters.
 * trackIndex picks the shown item, and URL checks compare against getCurrentUrl().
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
 * Most handlers check audioService and audioCacheService for null first, because both are set only
 * in the service connection callbacks and are cleared again in onStop or on disconnect.
 */
public class Podcast_1620301690_7379fae2e6_Episode extends AndromoActivity {
    /**
     * Static, so every instance of this screen shares the one helper; only isParentReachable uses
     * it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * -1 means the theme resource has not been looked up yet; onCreate resolves it once and
     * loadTrack later reads its resource name.
     */
    int themeId = -1;
    
    /**
     * Static switch read by onCreateContextMenu and onPrepareOptionsMenu; when false, no download
     * entries appear in the context menu and the options menu hides download, cancel and delete
     * together.
     */
    private static boolean downloadEnabled = true;
    
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean showShareAction = true;
    
    /**
     * Stays -1 until loadTrack accepts an index or a saved "Track" value is read back. It is
     * compared with audioService.trackIndex and playlist.getCurrentIndex() to decide whether this
     * page shows the track the service is on.
     */
    private int trackIndex = -1; // index of current track
    private Playlist playlist;
    /**
     * Starts as STREAM and is replaced in each onStart from PodcastPreferences; the play button
     * and the PLAY context entry pass it to playWithMode.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * The whole controls container; updatePlayPauseButtons swaps its click listener so a tap
     * anywhere on it plays or pauses.
     */
    private View buttonsView;
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView currentTimeText; 
    private TextView statusText;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    
    /**
     * Created with the activity on the main thread; posts the delayed status refresh after a
     * cached file is deleted.
     */
    private final Handler handler = new Handler();
    
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * The bound flags become true in onServiceConnected, while the requested flags become true as
     * soon as bindService is called. onStop unbinds when either is set, so a bind still pending is
     * released too, and the pair stops onStart from binding twice.
     */
    private boolean audioServiceBound;
    private boolean cacheBound;
    private boolean playerBindRequested;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Flipped by the blink runnable after each tick; because it starts false, the first tick hides
     * the current time and the next shows it.
     */
    private boolean blinkVisible;

    /**
     * Default tint for the play/pause icons and the time and status texts until applyFilterColor
     * takes a color from the toolbar theme or from onToolbarSwatchReady.
     */
    private int filterColor = 0xDFFFFFFF;
    /**
     * Background color applied to the controls and header once a toolbar swatch arrives; stays 0
     * until then.
     */
    private int toolbarColor;

    /**
     * Names come from the activity_000_classes string array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1620301690_7379fae2e6_activity_title);
    }
    
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    
    /**
     * Reachability of the parent screen is decided by the shared helper for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Looks the seek bar up only when the cached field is null; onStop nulls the field so the bar
     * is found again after a restart. Callers test this method and then use the seekBar field
     * directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }
    
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    
    /**
     * The service is always started as well as bound, so playback goes on after this screen
     * unbinds in onStop. If a binding already exists, onServiceConnected will not fire again, so
     * the seek bar is refreshed here instead.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            playerBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();        
        }
    }
    
    /**
     * Picks one of four paths in order: local or asset items play at once; remote items already
     * cached play from the cache; in STREAM mode remote items stream; otherwise the item is queued
     * for download. Local items are handled before the cache-service check, so they play even
     * while the cache service is not bound.
     */
    private void playWithMode(PlayerType mode) {
        // Nothing happens with no playlist or with a trackIndex the playlist rejects, e.g. -1
        // before any track is loaded.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The bound service gets this page's playlist and player type 2 before the PLAY intent
        // arrives, so the TRACK_INDEX extra refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        
        AudioItem item = playlist.getItem(trackIndex); 
        if (item == null)
            return;
        
        // The seek bar position goes both into the SEEK_TO extra and into the cache, so playback
        // resumes where the bar shows; e.g. a bar at 90000 asks the service to seek to 90000 and
        // stores 90000 for this URI.
        if (item.isLocal() || item.isAsset()) {
            // Start playing the current playlist.
            Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

            int seek = getSeekPosition();
            intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seek);
            // Force the current bookmarked position of the current show.
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seek);
            }

            showCacheStatus(CacheState.PLAYING);
            startAudioService(intent);
            return;
        }

        // Live streams and items that are not remote take none of the remaining paths and return
        // here.
        if (item.isLiveStream() || !item.isRemote())
            return;

        // Every remaining path reads or writes cache state, so without the bound cache service the
        // user gets a toast and nothing starts.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        // A cached copy plays as PLAYING; the label stays STREAMING only when the service is
        // already on this URI and still reports that it is streaming it.
        if (audioCacheService.isAvailable(item.uri)) {
            // Start playing the current playlist.
            Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

            int seek = getSeekPosition();
            intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seek);
            // Force the current bookmarked position of the current show.
            audioCacheService.setProgress(item.uri, seek);

            // Update display of current show status.
            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                    ? CacheState.STREAMING
                    : CacheState.PLAYING);
            startAudioService(intent);
            return;
        }

        // STREAM mode sends the same PLAY intent as the cached path; the label is PLAYING only
        // when the service is on this URI and not streaming, else STREAMING.
        if (mode == PlayerType.STREAM) {
            // Start streaming the current playlist.
            Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

            int seek = getSeekPosition();
            intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seek);
            // Force the current bookmarked position of the current show.
            audioCacheService.setProgress(item.uri, seek);

            // Update display of current show status.
            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming() 
                    ? CacheState.PLAYING
                    : CacheState.STREAMING);
            startAudioService(intent);
            return;
        }

        // canDownload refuses QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so a repeat tap while a
        // download is queued or running starts nothing.
        if (!canDownload(item.uri))
            return;

        // A null or empty URI falls through with no message.
        String url = item.uri;
        if (url != null && url.length() > 0) {
            if (StorageUtils.isExternalStorageAvailable()) {
                // The seek position is stored before the download starts, so a later play of the
                // downloaded file resumes at the same point. This path passes true as the second
                // startDownload argument, where the menu download passes false.
                audioCacheService.setProgress(item.uri, getSeekPosition());
                // Download the current show.
                if (!audioCacheService.startDownload(url, true)) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Bound to the pause button and, while playing, to the whole controls container.
     */
    final class PauseClickListener implements android.view.View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    }
    
    /**
     * Bound to the play button and, while not playing, to the whole controls container; it plays
     * in the mode chosen in preferences.
     */
    final class PlayClickListener implements android.view.View.OnClickListener {
        public void onClick(View v) {
            playWithMode(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * One instance of each listener is kept so updatePlayPauseButtons can swap them on buttonsView
     * without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Shows exactly one of play and pause when both views exist and points the container's click
     * at the opposite action; e.g. playing=true hides play, shows pause, and a container tap
     * pauses.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Receives AudioService broadcasts for state, position, track and error changes; a state
     * broadcast about another player, playlist or track resets this page to idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");
                // Any mismatch counts as "not this page": e.g. the service is on track 3 while
                // this page shows track 5, so playlist.getCurrentIndex() is 3, not 5, and the bar
                // goes back to 0:00 with the play button shown.
                if (playerType != 2 || playlist == null || item == null || playlist.getCurrentIndex() != trackIndex ||
                        !item.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    return;
                }
                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for a name that is not a PlaybackState constant.
                PlaybackState playbackState = PlaybackState.valueOf(state);
                updatePlayPauseButtons(playbackState == PlaybackState.Playing);
                CacheState status;
                if (playbackState == PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlinking();
                    status = CacheState.PLAYING;
                    // A known cache state for this URL, e.g. DOWNLOADED, replaces the PLAYING
                    // label; PLAYING shows only when the cache reports NONE.
                    status = resolveCacheStatus(getCurrentUrl(), status);
                    showCacheStatus(status);
                } else if (playbackState == PlaybackState.Paused) {
                    // While paused the current-time text blinks, and stopBlinking in every other
                    // state makes it visible again.
                    startBlinking();
                    status = CacheState.PAUSED;
                    showCacheStatus(status);
                } else if (playbackState == PlaybackState.Preparing) {
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        // The buffering text is shown only for remote items with no cached copy,
                        // since cached files need no network buffering.
                        if (currentItem != null && currentItem.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(currentItem.uri))) {
                            showStatusMessage(getString(R.string.buffering));
                        }
                    }
                } else if (playbackState == PlaybackState.Stopped) {
                    resetProgress();
                    stopBlinking();
                    status = CacheState.STOPPED;
                    status = resolveCacheStatus(getCurrentUrl(), status);
                    showCacheStatus(status);
                }
                        
                // The goto-current-track menu item is refreshed only on a Playing broadcast.
                if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                    updateGotoTrackItem();
                }
            } else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
                // Positions for any other URL are ignored, so a second player cannot move this
                // bar.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        // Store the progress regardless of whether the current file is in the cache.
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen.
            } else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
                // This local trackIndex shadows the field; the page follows the service to a new
                // track only when its playlist is the one the service plays, and an index equal to
                // the shown one causes no reload.
                int trackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast_1620301690_7379fae2e6_Episode.this.trackIndex && isPlaylistActive()) {
                    loadTrack(trackIndex);
                }
            } else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                // An audio error changes the label only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives AudioCacheService broadcasts; each handled action first requires the broadcast URI
     * to equal this page's URL, so events for other episodes change nothing here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1620301690_7379fae2e6_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE both end with the file cached, so they share one
                // handler that hides the byte progress bar and shows the DOWNLOADED label.
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheState.DOWNLOADED);
                    
                    if (audioCacheService != null && playlist != null) {
                        // -1 means the service is not on this track. In that case only the DOWNLOADED
                        // status is written and the stored resume progress is kept.
                        int seekPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                        if (seekPosition != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, seekPosition, CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                // After a delete the status line shows the deleted message, then after
                // CLEAR_STATUS_DELAY ms it returns to a state label.
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {                  
                        // In the delayed refresh a playing or paused service wins over the stored
                        // cache state; otherwise the cache state for the current URL is shown. The
                        // menu is refreshed in every case.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {                                      
                                        showCacheStatus(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUrl()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, CLEAR_STATUS_DELAY);
                    }
                    Toast.makeText(Podcast_1620301690_7379fae2e6_Episode.this, 
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    showCacheStatus(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty error message from the cache is shown formatted; without one the
                // generic ERROR label is used.
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries its URI in the FILE extra rather than FROM_URI; a STATUS
                // value that is not a CacheState name makes valueOf throw.
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String statusString = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
                    if (statusString != null) {
                        CacheState status = CacheState.valueOf(statusString);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }  

    /**
     * Falls back to defaultStatus when the cache service is not bound or the URI has NONE; e.g.
     * DOWNLOADED with default PLAYING returns DOWNLOADED, and NONE with default PLAYING returns
     * PLAYING.
     */
    private CacheState resolveCacheStatus(String fromUri, CacheState defaultStatus) {
        CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(fromUri) : CacheState.NONE;
        return cacheState != CacheState.NONE ? cacheState : defaultStatus;
    }
    
    /**
     * Receives byte-level download progress, cancel and error broadcasts for this page's URL and
     * drives the status text and the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    long progress = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0L);
                    // With a known total the status shows "x of y" and the bar moves; when
                    // TOTAL_BYTES is 0 or absent only the received byte count is shown and the bar
                    // is left as it was.
                    if (totalBytes > 0)
                    {
                        showStatusMessage(TimeFormatter.formatProgress(context, 
                                progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // ProgressBar takes int values, so both byte counts pass through the same
                        // TimeFormatter.toProgressValue call before setMax and setProgress.
                        int prog = TimeFormatter.toProgressValue(progress);
                        int total = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(prog);
                            // The bar hides itself once progress reaches the total, e.g. 5,000,000
                            // of 5,000,000 bytes.
                            downloadProgress.setVisibility(prog < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        showStatusMessage(TimeFormatter.formatByteCount(context,
                                progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    showCacheStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Delay in milliseconds before the post-delete message is replaced by a state label.
     */
    private static final int CLEAR_STATUS_DELAY = 4500;

    /**
     * True when the service's playlist is this page's playlist, whatever track the service is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reads the playlist's own current index, not the service's track index.
     */
    private boolean isOnCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Null and empty names never match, so broadcasts without a file extra are ignored.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentUrl());
    }

    /**
     * Only compares playlist and track index; it is also true while the service is paused or
     * stopped on this track, which is why callers test isPlaying or isPaused as well.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

    /**
     * Acts only when the service is on this page's track, so pause never stops an episode shown
     * elsewhere; the PAUSED cache state is written before the PAUSE intent goes out.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex) {
            // Remember that the current show is paused.
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUrl(), CacheState.PAUSED);
            }
            Intent intent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Reports NONE while the cache service is not bound.
     */
    private CacheState getCacheStatus(String fromUri) {
        if (audioCacheService != null) {        
            return audioCacheService.getStatus(fromUri);
        }
        return CacheState.NONE;
    }
    
    /**
     * Only the DOWNLOADING state counts here; a QUEUED download returns false.
     */
    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null)
            return false;
        CacheState cacheStatus = audioCacheService.getStatus(fromUri);
        return cacheStatus == CacheState.DOWNLOADING;
    }

    /**
     * Like isDownloading but also true for QUEUED, so a cancel entry appears before bytes start to
     * arrive.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null)
            return false;
        CacheState cacheStatus = audioCacheService.getStatus(fromUri);
        return cacheStatus == CacheState.QUEUED || cacheStatus == CacheState.DOWNLOADING;
    }

    /**
     * False while unbound, so no download can start without the cache service.
     */
    private boolean canDownload(String fromUri) {
        if (audioCacheService == null)
            return false;
        CacheState cacheStatus = audioCacheService.getStatus(fromUri);
        return cacheStatus != CacheState.QUEUED && cacheStatus != CacheState.DOWNLOADING && cacheStatus != CacheState.DOWNLOADED && cacheStatus != CacheState.PLAYING;
    }

    /**
     * Recomputes download, cancel and delete visibility and invalidates the menu only when some
     * item actually changed. The items stay null until onCreateOptionsMenu has run, and then
     * nothing changes here.
     */
    private void updateMenuItems() {
        boolean menuInvalid = false;
        if (audioCacheService != null && playlist != null) {    
            String fromUri = getCurrentUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // An item is downloadable only when it is remote and no cached copy exists for its
            // URL.
            boolean isDownloadable = currentItem != null && currentItem.isRemote() && !audioCacheService.isAvailable(fromUri);
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && canDownload(fromUri);
                if (wasVisible != shouldBeVisible) {
                    menuInvalid = true;
                    downloadItem.setVisible(shouldBeVisible);
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                // Cancel follows isDownloading here, so a QUEUED download shows no cancel item
                // until onPrepareOptionsMenu runs, which also counts QUEUED.
                boolean shouldBeVisible = isDownloadable && isDownloading(fromUri);
                if (wasVisible != shouldBeVisible) {
                    menuInvalid = true;
                    cancelDownloadItem.setVisible(shouldBeVisible);
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                // Delete is offered only for remote items that have a cached copy.
                boolean shouldBeVisible = currentItem != null && currentItem.isRemote() && audioCacheService.isAvailable(getCurrentUrl());
                if (wasVisible != shouldBeVisible) {
                    menuInvalid = true;
                    deleteItem.setVisible(shouldBeVisible);
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                menuInvalid = true;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                menuInvalid = true;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                menuInvalid = true;
                deleteItem.setVisible(false);
            }
        }
        if (menuInvalid) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Mirrors the state branch of the audio receiver but reads the state straight from the bound
     * service; loadTrack calls it after a track change since no broadcast arrives for that.
     */
    private void syncPlaybackState() {
        if (audioService == null)
            return;
        
        updatePlayPauseButtons(audioService.isPlaying());
        
        PlaybackState playbackState = audioService.getState();
        if (playbackState == PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            CacheState status = resolveCacheStatus(getCurrentUrl(), CacheState.PLAYING);
            showCacheStatus(status);
        } else if (playbackState == PlaybackState.Paused) {
            startBlinking();
            showCacheStatus(CacheState.PAUSED);
        } else if (playbackState == PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(currentItem.uri))) {
                    showStatusMessage(getString(R.string.buffering));
                }
            }
        } else if (playbackState == PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            CacheState status = CacheState.STOPPED;
            status = resolveCacheStatus(getCurrentUrl(), status);
            showCacheStatus(status);
        }        
    }

    /**
     * Moves the bar to 0 and the time to 0:00 but leaves the bar's max and the total time as they
     * were.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label from
     * CacheState.getLabel.
     */
    private void showCacheStatus(CacheState status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (status == CacheState.STOPPED ||
                    status == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Used for free text such as buffering, download sizes and error messages, which replaces any
     * state label.
     */
    private void showStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }
    
    private void startBlinking() {
        if (blinkHandler != null) { 
            blinkHandler.start();
        }
    }

    /**
     * Returns before stopping the timer when the current-time view has not been looked up yet;
     * otherwise it forces the text visible so a stopped blink never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinkHandler == null || currentTimeText == null)
            return;
        blinkHandler.stop();
        currentTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * The view is looked up lazily and kept, which the blink runnable relies on: it does nothing
     * until this field is set.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(time);
    }

    /**
     * Always looks the bar up again, then takes one of two sources: the stored resume position
     * when the service is unprepared or on another track, or the live duration and position when
     * it is on this track. It reinstalls the change listener on every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        final boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
            audioService.trackIndex == trackIndex;
        
        AudioItem currentItem;
        // E.g. the service plays track 2 while the page shows track 4 with a stored position of
        // 120000: the bar moves to 120000 and the time text shows the formatted value, with the
        // max left as loadTrack set it.
        if (!audioService.isPrepared() || !isCurrentTrack) {
            currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && currentItem != null) {
                int seekPosition = audioCacheService.getProgress(currentItem.uri);
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        } else {
            // On the current track the max comes from the service, replacing the value loadTrack
            // derived from the item's duration.
            seekBar.setMax(audioService.getDuration());
            int seekPosition = audioService.getPosition();
            if (seekPosition > 0) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatTime(seekPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
            if (audioService.isPlaying()) {
                // Starts the once-a-second progressUpdater chain, but only while the service is
                // actually playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // Only changes made by the user count, so the code's own setProgress calls do not
                // seek or write the cache.
                if (fromUser && audioService != null) {
                    boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        audioService.trackIndex == trackIndex;
        
                    // Away from the current track the drag only records a resume point;
                    // getSeekPosition hands it to the next playWithMode, which sends it as
                    // SEEK_TO.
                    if (isCurrentTrack) {
                        // Seek in the current track.
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentUrl(), progress);
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seek) {            
            }

            public void onStopTrackingTouch(SeekBar seek) {
            }});        

        // Initialize play/pause button based on current state of playback.
        updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    }
        
    /**
     * Repeats every 1000 ms while the service plays; after a pause it refreshes once and stops
     * rescheduling. Positions from another track leave the bar as it is.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                        audioService.trackIndex == trackIndex;
        
                if (isCurrentTrack) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));                    
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");                    
                    }
                }
    
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000); 
                }
            }
        }
    };
    
    /**
     * The runnable shows or hides the current time on each tick; how often it runs is decided by
     * BlinkTimer.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeText == null)
                return;
            currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }}
    );    
    
    /**
     * Inflates the episode controls, wires play, pause and the container to their listeners and
     * context menus, and resolves the theme id; the track itself is loaded later in onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1620301690_7379fae2e6_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated layout keep its own id instead
            // of the stub's.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                // When inflation returns no view the stub is hidden so it takes no space.
                stub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the container opens onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);
        
        if (themeId == -1)
            themeId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301690_7379fae2e6");

        if (savedInstanceState != null) {
            // The saved "Track" index is kept in trackIndex so onStart can reload the same episode
            // after the activity is recreated.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        } 

        if (playlist != null && trackIndex == -1) {
            Intent launchIntent = getIntent();
            if (launchIntent != null) {
                int index = launchIntent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                playlist = Podcast_1620301690_7379fae2e6_PlaylistManager.getCurrentPlaylist();
                // Load the track requested by the launch intent.
                loadTrack(index);
            }
        }

        // Load the banner ad below the header.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // Volume keys adjust the music stream on this screen even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyFilterColor to take the tint from the toolbar theme.
        applyFilterColor(-1);
    }

    /**
     * References to the goto, download, cancel and delete items are kept so updateMenuItems,
     * updateGotoTrackItem and onPrepareOptionsMenu can show and hide them later.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);        
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        MenuItem share = menu.findItem(R.id.share);
        if (showShareAction) {
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The base-class overload receives the inflater and a third true argument in addition to
        // the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return true;
        // Jumps to the playlist's current index; a missing playlist or an index of -1 shows a
        // toast instead, and the item is still reported as handled.
        case R.id.goto_current_track:
            int message;
            if (playlist != null) {
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    loadTrack(index);
                    return true;
                } 
                message = R.string.no_current_track;
            } else {
                message = R.string.error_no_playlist;
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            break;
        // STOP is sent only when the service is playing this page's playlist.
        case R.id.stop:
            if (isPlaylistActive()) {
                intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            break;
        // Rewinds the service and clears the stored progress of the playlist's current item, which
        // may not be the shown one; the bar is reset only when the page shows the service's track.
        case R.id.rewind:
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCacheService.setProgress(currentItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            break;
        // Without a bound cache service the download is requested through a DOWNLOAD intent with
        // AUTOPLAY false, which also starts the service.
        case R.id.download:
            if (audioCacheService != null) {
                audioCacheService.startDownload(getCurrentUrl(), false);
            } else {
                intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
                intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                startService(intent);
            }
            break;
        case R.id.delete:
            if (audioCacheService != null) {
                audioCacheService.deleteCache(getCurrentUrl());
            } else {
                intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
                startService(intent);
            }
            break;
        case R.id.cancel_download:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentUrl());
            }
            break;
        // Builds "title (artist, album, date) uri", omitting missing parts; e.g. title "Ep 5",
        // artist "A", no album and a parsable date give "Ep 5 (A, <abbreviated date>) <uri>". With
        // no metadata it is "Ep 5 <uri>", and with no playlist the activity title is used.
        case R.id.share:
            String customText = "";
            String activityTitle = getTitle().toString();
            if (playlist != null) {
                AudioItem episodeItem = playlist.getItem(trackIndex);
                if (episodeItem != null) {
                    String title = episodeItem.title; 
                    String artist = episodeItem.artist;
                    String album = episodeItem.album;
                    String dateText = episodeItem.date;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasDate = dateText != null && dateText.length() > 0;
                    if (hasArtist || hasAlbum || hasDate) {
                        title += " (";
                        if (hasArtist) {
                            title += artist;
                            if (hasAlbum) {
                                title += ", " + album;
                            }
                            if (hasDate) {
                                // A date string DateParser cannot parse is left out silently
                                // rather than shown raw.
                                Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasAlbum) {
                            title += album;
                            if (hasDate) {
                                Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasDate) {
                            Date date = DateParser.parse(dateText);
                            if (date != null) {
                                title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        title += ")";
                    }
                    title += " ";
                    title += episodeItem.uri;
                    customText = title;
                }
            } else {
                customText = activityTitle;
            }
            
            // Let the user share the URL of the show.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The built text is wrapped in the listening_to string and offered to any app that
            // accepts ACTION_SEND with plain text.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, customText));
            startActivity(intent);
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    /**
     * The header is set even when the services are not bound; entries need both the cache service
     * and a playlist. Remote items without a cached copy get download, cancel, stream, pause and
     * stop entries by state; other items get play, pause and stop; rewind and delete are added
     * after either branch.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null)
            return;

        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem != null && currentItem.isRemote() && !audioCacheService.isAvailable(getCurrentUrl())) {
    
            // If the current show is not downloaded then display a download button.
            if (downloadEnabled && canDownload(getCurrentUrl()))
            {
                addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUrl())) {
                addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
    
            String fromUri = getCurrentUrl();
            CacheState cacheStatus;
            // getStatus runs once and is assigned inside the condition; the && chain stops at the
            // first state that hides streaming: STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or
            // PAUSED.
            boolean showStreamButton = audioCacheService != null
                    && (cacheStatus = audioCacheService.getStatus(fromUri)) != CacheState.STREAMING
                    && cacheStatus != CacheState.DOWNLOADING
                    && cacheStatus != CacheState.DOWNLOADED
                    && cacheStatus != CacheState.PLAYING
                    && cacheStatus != CacheState.PAUSED;
            // If the current show can be streamed, then display a streaming button.
            if (showStreamButton) {
                addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
            }
    
            // If the current show is playing, then display a pause button.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
            }
    
            // If the current show is playing or paused, then display a stop button.
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
            }
        } else {
            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
            }
    
            // If the current show is playing, then display a pause button.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
            }
    
            // If the current show is playing or paused, then display a stop button.
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
            }
        }
        // If the seek position is beyond the start of the show, then display a rewind button.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
        }
        // If the current show is downloaded, then display a delete button.
        if (audioCacheService.isAvailable(getCurrentUrl())) {
            addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
        }
    }
    
    /**
     * Handles the IDs added by onCreateContextMenu; most cases return true directly, while stream,
     * play and a download-and-play with an item reach the common tail after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        case MENU_ITEM_STREAM:
            playWithMode(PlayerType.STREAM);
            break;
        case MENU_ITEM_PLAY:
            playWithMode(playerMode);
            break;
        case MENU_ITEM_PAUSE:
            // Pause is repeated here only when the service is on this page's track.
            if (isPlayingCurrentTrack()) {
                pausePlayback();
            }
            return true;
        case MENU_ITEM_STOP:
            if (isPlaylistActive()) {
                intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
        case MENU_ITEM_REWIND:
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCacheService.setProgress(currentItem.uri, 0);
                    }
                }
                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
        case MENU_ITEM_DOWNLOAD:
            if (audioCacheService != null) {
                audioCacheService.startDownload(getCurrentUrl(), false);
            } else {
                intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
                intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                startService(intent);
            }            
            return true;
        // Builds a PendingIntent for this playlist and track with a request code from
        // RequestCodes.next() and passes it along as the autoplay intent, either to
        // enqueueDownload or as the AUTOPLAY_INTENT extra with AUTOPLAY true.
        case MENU_ITEM_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem episodeItem = playlist.getItem(trackIndex);
                if (episodeItem != null) {                
                    int requestCode = RequestCodes.next();
                    PendingIntent pending = Podcast_1620301690_7379fae2e6.buildServicePendingIntent(
                        this, playlist, trackIndex, episodeItem.title, requestCode);
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(getCurrentUrl(), false, true, pending);
                    } else {
                        intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
                        intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                        intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", pending);
                        startService(intent);
                    }
                    break;
                }
            }
            return true;
        case MENU_ITEM_DELETE:
            if (audioCacheService != null) {
                audioCacheService.deleteCache(getCurrentUrl());
            } else {
                intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
                startService(intent);
            }
            return true;
        case MENU_ITEM_CANCEL_DOWNLOAD:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentUrl());
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }
    
    /**
     * Adds an entry only when its ID is not present yet, so one ID never shows twice even when
     * both branches of onCreateContextMenu would add it.
     */
    private static void addMenuItem(ContextMenu menu, int id, int caption) {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, caption);        
    }
    
    /**
     * Context menu IDs 11 to 19; each must stay distinct, as onContextItemSelected switches on
     * them.
     */
    private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_DELETE = 19;
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new launch intent reuses this instance: the playlist is replaced only when the manager has
     * one, and the track changes only when TRACK_INDEX is present. setIntent keeps getIntent in
     * step for later onStart calls.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast_1620301690_7379fae2e6_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Extra key for the requested track index in launch intents.
     */
    private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
    
    /**
     * Returns "" when there is no playlist or the index gives no item, and every URL comparison
     * and cache call uses this value.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            return item != null ? item.uri : "";
        } else {
            return "";
        }
    }

    /**
     * An index the playlist rejects leaves trackIndex and the screen unchanged. trackIndex is set
     * before any getCurrentUrl-based call, so the later status, progress and menu updates all act
     * on the new track.
     */
    private void loadTrack(int index) {
        if (playlist == null)
            return;
        
        final AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        
        trackIndex = index;

        String title = item.title;
        String description = item.description;

        String dateFormatted = "";
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                // A parsable date is shown relative to now with minute resolution and abbreviated
                // units; an unparsable one is shown as the raw string.
                dateFormatted = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateFormatted = item.date;
            }
        }
        
        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The position is shown 1-based: index 0 in a 12-item playlist reads as 1 of 12.
            String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackString);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateFormatted != null && dateFormatted.length() > 0) {
            if (dateText != null) {
                dateText.setText(dateFormatted);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows the no_description string instead of an empty view.
            descriptionText.setText(description != null ? description : getString(R.string.no_description));
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if ("".length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText("");
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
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
        
        refreshStatus(item.uri);
        // The byte progress bar stays visible only while this URL is downloading.
        if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        
        // The item duration is scaled by 1000 for the bar, e.g. 1800 gives a max of 1800000; a
        // duration of 0 leaves the previous total text and max in place.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        
        // Runs after the max is set, because setProgress clamps to the current max and a stored
        // position past an old, smaller max would be cut short.
        restoreProgress(item.uri);

        updateGotoTrackItem();
        
        updateMenuItems();
        
        // Playback state is synced last, so labels from the service override the cache status
        // shown by refreshStatus.
        syncPlaybackState();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ResourceHelper.getResourceName(this, themeId)).append(")");
    }

    /**
     * Shows the goto item only while the service plays this page's playlist and the playlist's
     * current track differs from the shown one; the menu is invalidated only on a change.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem == null)
            return;

        boolean wasVisible = gotoCurrentTrackItem.isVisible();
        boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack(); 
        if (wasVisible != shouldBeVisible) {
            gotoCurrentTrackItem.setVisible(shouldBeVisible);
            supportInvalidateOptionsMenu();
        }
    }

    private void refreshStatus(String fromUri) {
        if (audioCacheService == null)
            return;
        
        showCacheStatus(audioCacheService.getStatus(fromUri));
    }
    
    /**
     * Returns 0 when the bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }
    
    /**
     * Does nothing while the cache service is unbound, leaving the bar as it was.
     */
    private void restoreProgress(String fromUri) {
        if (audioCacheService == null)
            return;
        
        int seekPosition = audioCacheService.getProgress(fromUri);
        // Only positive stored positions are applied. A position of 0 puts the bar back to 0:00.
        if (seekPosition > 0) {
            if (getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatTime(seekPosition));
            }
        } else {
            resetProgress();
        }
    }
    
    /**
     * The binder is expected to be a ServiceBinder holding a reference to the service; an empty
     * reference leaves the screen unbound.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override 
        public void onServiceConnected(ComponentName component, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService == null)
                return;
            
            audioServiceBound = true;
            // The seek bar is refreshed before the playlists are reconciled, so it reads the
            // service's state as it was at connection time.
            updateSeekBar();
            
            // Reconciles playlists: an empty service takes this page's playlist; an equal one
            // replaces the page's copy so both see the same changes; a different one is replaced
            // only while it is not preparing, playing or paused.
            if (playlist != null) {
                // Synchronize with the current playlist in the audio service.
                Playlist current = audioService.getPlaylist();
                if (current == null || current.size() == 0) {
                    // Restore the active playlist from the last playlist that was played on this screen.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSameAs(current)) {
                        // Use the same playlist as that of the audio service instead so they track the same changes.
                        playlist = current;                    
                    } else if (current.playbackState != PlaybackState.Preparing && current.playbackState != PlaybackState.Playing && current.playbackState != PlaybackState.Paused) {
                        // Restore the active playlist from the last playlist that was played on this screen.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                
                supportInvalidateOptionsMenu();
                
                // Check if the audio service is paused on the current track loaded in this show page.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // With no playlist on the page, the service's playlist is adopted only when it was
                // started with player type 2 and its class name equals this activity's or is
                // contained in it.
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityName = getClass().getName();
                    if (activityName.equals(current.className) || activityName.contains(current.classNameFragment)) {
                        // Copy the current playlist from the audio service to this show page. 
                        playlist = current;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override 
        public void onServiceDisconnected(ComponentName component) {
            audioServiceBound = false;
            audioService = null;        
        }
    };
    
    /**
     * cacheBound is set even when the reference is empty. The cache data file is selected and
     * preloaded before status and progress are read, so those reads use this podcast's data.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override 
        public void onServiceConnected(ComponentName component, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat"); 
                audioCacheService.preload("Podcast_1620301690_7379fae2e6_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);

                        boolean isCurrentTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            audioService.trackIndex == trackIndex;
                        // Stored progress is restored only when the service is not on this track,
                        // so a live position is not overwritten with an older saved one.
                        if (!isCurrentTrack) {
                            restoreProgress(item.uri);
                        }
                    }
                    
                    updateMenuItems();
                }
            }
        }
    
        @Override 
        public void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            audioCacheService = null;        
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Saved under "Track" and read back in onCreate.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    /**
     * Recomputes visibility on every menu preparation. Unlike updateMenuItems it honours
     * downloadEnabled and shows cancel for QUEUED downloads as well as DOWNLOADING.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // Show only if the active playlist is this page's playlist and is on another track.
                gotoCurrentTrackItem.setVisible(isCurrentPlaylist && index != -1 && index != trackIndex);
             } else {
                 gotoCurrentTrackItem.setVisible(false);
             }
        }
        
        if (downloadEnabled && audioCacheService != null && playlist != null) {    
            String fromUri = getCurrentUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isDownloadable = currentItem != null && currentItem.isRemote() && !audioCacheService.isAvailable(fromUri);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(fromUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fromUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isAvailable(getCurrentUrl()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Loads the playlist from the manager if none is held, reloads the current track or the one in
     * the launch intent, reads the player mode, then binds both services and registers all three
     * receivers. The binds complete later in the connection callbacks, which refresh the screen
     * again.
     */
    @Override
    public void onStart() {
        super.onStart();        
        if (playlist == null) {
            playlist = Podcast_1620301690_7379fae2e6_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }
        
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !playerBindRequested) {
            playerBindRequested = true;
            // The audio service is only bound here, with the START action and player type 2; it is
            // started only by the PLAY intents in startAudioService.
            Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache service is started as well as bound, and BIND_IMPORTANT raises its
            // priority while this screen holds the binding.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat"); 
            audioCacheService.preload("Podcast_1620301690_7379fae2e6_cache.dat");
        }
        
        // Each receiver is registered only when its field is null, and onStop nulls them, so a
        // start never registers the same receiver twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (fileDownloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                broadcastManager.registerReceiver(fileDownloadReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Refreshes the bar at once; with no service bound yet it returns early and the connection
        // callback repeats it.
        updateSeekBar();
    }

    /**
     * The cache save is requested before the reference is cleared, so the current cache service
     * can be passed in. Unbinding also covers binds that are still pending, and the cached views
     * are dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioServiceBound || playerBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            playerBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloadReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }    

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means: use the text color of the toolbar theme; when that theme attribute resolves to 0,
     * the previous filterColor stays. Only the parameter is reassigned, so the toolbarColor field
     * keeps its value. Icons are tinted with SRC_IN, which keeps their shape and replaces their
     * color.
     */
    private void applyFilterColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (id != 0) {
                // Get appropriate theme color.
                int color = ThemeUtils.getTextColor(this, id);
                toolbarColor = color;
                filterColor = color;
            }
        } else {
            filterColor = toolbarColor;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) 
            playImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) 
            pauseImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(filterColor);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(filterColor);
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(filterColor);
        TextView tracktText = (TextView) findViewById(R.id.track_text);
        if (tracktText != null)
            tracktText.setTextColor(filterColor);
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(filterColor);
    }
    
    /**
     * -1 means no swatch color: the backgrounds keep their colors, but the text tint is still
     * applied from titleTextColor, and a titleTextColor of -1 makes applyFilterColor fall back to
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor)
    {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout bottomControls = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomControls != null) {
                bottomControls.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        applyFilterColor(titleTextColor);
    }
}
