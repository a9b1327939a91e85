/*
 * Drives the detail screen for one podcast episode: it shows the episode's title, date,
 * description and position, offers play, pause, seek, download, delete and share, and keeps that
 * view in step with a playback service and a cache service. onStart loads the current playlist,
 * shows the track, binds both services and registers three local broadcast receivers; onStop
 * reverses all of it. Both services arrive asynchronously through the two connection classes, so
 * most methods null-check audioService and cacheService and do less until they are bound. Most
 * decisions compare this screen's playlist and trackIndex with the service's playlist and
 * trackIndex, because the service may be playing a different episode or a different playlist.
 */
package com.LanmeRo.Best;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
 * The shared state is playlist, trackIndex, audioService and cacheService. The receivers and
 * connections read and write these fields on the main thread. Cached view fields such as seekBar
 * and statusText are looked up lazily and cleared in onStop, so helpers look them up again when
 * they are next needed.
 */
public class Podcast_1620301684_a9d051f485_Episode extends AndromoActivity {

    /**
     * Handles broadcasts from the playback service. An instance is registered in onStart and
     * unregistered in onStop, so it only sees events while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A state change is applied to the controls only when the service uses player type 2,
            // this screen has a playlist, and the playlist's current index and item both match the
            // track shown here. For example, if the playlist's current index is 3 and trackIndex
            // is 5, the else branch runs: the seek bar goes back to 0:00, the play button is
            // shown, and blinking stops, because another track owns playback.
            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");
                if (playerType == 2 &&
                        playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // PlaybackState.valueOf requires the extra to spell a PlaybackState constant
                    // exactly; the same string is converted twice.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    // When playback starts, the go-to-current-track menu item is re-evaluated so
                    // it can appear or disappear.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                }
                else {
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
                // Position broadcasts for other files are ignored, so a different episode's
                // playback does not move this seek bar.
                if (isCurrentFile(fileName)) {
                    int seekPosition = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    // getSeekBar finds the view again if onStop cleared the field. The positions
                    // are milliseconds, matching the seek bar's max set elsewhere.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    // The position is also stored in the cache service, so restoreSeekProgress can
                    // put the seek bar back there on a later visit.
                    if (cacheService != null) {
                        cacheService.setProgress(fileName, seekPosition);
                    }
                }
            }
            else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
                // The default of -1 is used when the extra is missing. The screen follows the
                // service to the new track only when the service holds this playlist. showTrack
                // changes nothing when the playlist has no item at that index.
                int newIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex && isPlaylistPlaying())
                    showTrack(newIndex);
            }
            else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the playback service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles broadcasts from the cache service. Most branches act only when the URI in the
     * broadcast equals the shown track's URI. The non-empty check means the empty string returned
     * by getCurrentFile, when no item is shown, can never match.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // LOADED carries a file name rather than a URI. The two names accepted here are the
            // ones this screen passes to setCurrentFile and preload, so the menu is refreshed once
            // those cache files are loaded.
            if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast_1620301684_a9d051f485_cache.dat")) {
                        // Cache file loaded, update UI
                        updateMenuItems();
                    }
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    saveCacheStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // The "deleted" text is shown at once. After 4500 ms the runnable below
                    // replaces it with the real state, so the message stays visible for 4.5
                    // seconds.
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The runnable runs later, and by then onStop may have cleared
                                // either service, so both are checked again. A playing or paused
                                // service takes priority over the cache status.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) setStatusText(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused()) setStatusText(CacheItem.CacheState.PAUSED);
                                    else if (cacheService != null) setStatusText(cacheService.getStatus(getCurrentFile()));
                                }
                                else if (cacheService != null) {
                                    setStatusText(cacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast is shown in addition to the status text that the delayed runnable
                    // later replaces.
                    Toast.makeText(Podcast_1620301684_a9d051f485_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A non-empty error message from the broadcast is preferred. Without one, the
                    // generic ERROR label is shown.
                    String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the file with the FILE extra instead of FROM_URI. The STATUS
                // string must spell a CacheState constant for valueOf.
                String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
                    if (statusName != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
    /**
     * Handles progress broadcasts from the file downloader for the shown track. Actions that are
     * in its filter but have no branch here are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);
                    // When the total size is unknown (0 or less), only the downloaded byte count
                    // is shown and the progress bar is left as it is. For 2,000,000 of 8,000,000
                    // bytes, the formatted progress text is shown and the bar is updated with both
                    // values.
                    if (totalBytes > 0) {
                        showStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through toProgressValue because the ProgressBar
                        // takes int values.
                        updateDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(totalBytes));
                    }
                    else {
                        showStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // The menu is refreshed on each progress broadcast. updateMenuItems rebuilds
                    // the menu only when an item's visibility actually changes.
                    updateMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    // After a cancel the progress bar is hidden so no partial progress remains on
                    // screen.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    // On a download error both the progress bar and the download menu state are
                    // reset, whichever message was shown.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast_1620301684_a9d051f485_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Whether the parent screen can be reached is decided by the shared static helper, using the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Starts playback of the shown track with the player type read from preferences in onStart.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on the shown track; see pausePlayback.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * This class takes the same simple name as android.content.ServiceConnection, so the interface
     * has to be written fully qualified. It binds the playback service and reconciles playlists.
     */
    private class ServiceConnection implements android.content.ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder rawBinder) {
            // The binder carries a reference to the service. When that reference yields null the
            // connection is ignored and serviceBound stays false.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // The seek bar is refreshed before the playlists are reconciled, so it reflects
            // whatever the service is doing at this moment.
            updateSeekBar();
            // There are three cases. If the service has no playlist, it is given this one with
            // player type 2. If it holds the same playlist, the service's instance is adopted, so
            // current index and playback state are read from the object the service updates. If it
            // holds a different playlist, that playlist is replaced only when it is not preparing,
            // playing or paused.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0)  {
                    // Service has no playlist. Just give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                }
                else {
                    if (currentPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                        currentPlaylist.playbackState == AudioService.PlaybackState.Playing ||
                        currentPlaylist.playbackState == AudioService.PlaybackState.Paused) {
                        // Another playlist is active; leave it in place.
                    }
                    else {
                        // The other playlist is not active, so hand ours to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The options menu is rebuilt so onPrepareOptionsMenu can show or hide the
                // go-to-current-track item for the new state.
                supportInvalidateOptionsMenu();

                // If the service is paused on the shown track after rebinding, the current time
                // starts blinking, the same way the Paused state does elsewhere.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    if (playlistItem != null) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (playlistItem.isSameAs(serviceItem)) {
                            startBlinking();
                        }
                    }
                }
            }
            else {
                // With no playlist of its own, the screen takes the service's playlist when it is
                // non-empty, uses player type 2, and its className equals this class's name or its
                // classNameFragment occurs in it. The screen then jumps to the service's current
                // index.
                Playlist currentPlaylist = audioService.getPlaylist();
                // No playlist yet: take the service's playlist only if it belongs to this activity.
                if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = Podcast_1620301684_a9d051f485_Episode.this.getClass().getName();
                    if (className.equals(currentPlaylist.className) || className.contains(currentPlaylist.classNameFragment)) {
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping the reference makes every later null check treat the service as unavailable
            // until it binds again.
            serviceBound = false;
            audioService = null;
        }
    }

    /**
     * Binds the cache service, points it at this screen's cache files, and fills in the status and
     * saved position that could not be read before binding.
     */
    private class CacheServiceConnection implements android.content.ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            // cacheServiceBound is set even when the reference yields null, so onStart does not
            // bind again while this binding exists.
            cacheServiceBound = true;
            if (cacheService != null) {
                // These two file names are the ones the LOADED branch of AudioCacheServiceReceiver
                // checks for.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preload("Podcast_1620301684_a9d051f485_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // The cache status is shown as soon as the service can answer. When the
                        // service is already on this track, the live position arrives through
                        // POSITION_CHANGED, so the stored progress would be stale.
                        updateStatus(currentItem.uri);
                        // don't restoreSeekProgress if already playing
                        boolean playing = (audioService != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex);
                        if (!playing) {
                            restoreSeekProgress(currentItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True between onServiceConnected and onStop or a disconnect. Together with
     * serviceStartRequested it prevents a second bind.
     */
    private boolean serviceBound;
    /**
     * True from the bindService call until onStop. onStop unbinds when either flag is set, which
     * covers a bind whose connection has not yet arrived.
     */
    private boolean serviceStartRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private View buttonsView;

    /**
     * Set by CacheServiceConnection and cleared in onStop or on disconnect. Every use is
     * null-checked because it can be missing at any time.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Plays the same role for the cache service that serviceStartRequested plays for the playback
     * service.
     */
    private boolean cacheStartRequested;
    private AudioCacheServiceReceiver cacheReceiver;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private ServiceConnection audioConnection = new ServiceConnection();
    private CacheServiceConnection cacheConnection = new CacheServiceConnection();

    /**
     * The playlist shown by this screen. It comes from the playlist manager in onStart or
     * onNewIntent, or is taken over from the service in onServiceConnected.
     */
    private Playlist playlist;

    /**
     * These menu items are captured in onCreateOptionsMenu and are null until the menu exists, so
     * every visibility update checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private int toolbarColor;
    /**
     * ARGB colour used to tint the controls. It keeps this default only when applyToolbarColor
     * gets -1 and the theme attribute cannot be resolved.
     */
    private int toolbarTint = 0xdfffffff;

    /**
     * Toggled by the blink runnable to alternate the current-time text between visible and
     * invisible.
     */
    private boolean titleVisible;
    /**
     * Resource id resolved from the screen's name in onCreate; -1 means it has not been resolved
     * yet.
     */
    int screenId = -1;
    /**
     * Index of the shown item in playlist; -1 means nothing is shown. showTrack sets it only when
     * the playlist has an item at the index, and it is saved under "Track" across recreation.
     */
    private int trackIndex = -1;
    /**
     * Static, so it is shared by every instance. It gates the download entries in both the context
     * menu and onPrepareOptionsMenu.
     */
    private static boolean downloadAllowed = true;
    private boolean shareEnabled = true;
    /**
     * Overwritten from PodcastPreferences in every onStart; STREAM applies only before the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static helper shared by every instance and used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Created with the activity on the main thread, so the delayed status reset after a delete
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Lazily finds the seek bar. After onStop clears the field, the next call finds it again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's state over the caller's default. While playing, a file the cache
     * reports as DOWNLOADED shows DOWNLOADED; a file with state NONE, or no cache service, shows
     * the default, here PLAYING or STOPPED.
     */
    private CacheItem.CacheState resolveCacheStatus(String fileName, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState status = (cacheService != null) ? cacheService.getStatus(fileName) : CacheItem.CacheState.NONE;
        if (status != CacheItem.CacheState.NONE) {
            return status;
        }
        return defaultStatus;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * -1 means "use the theme": the toolbar_theme attribute is resolved and its text colour
     * becomes the tint, provided the attribute id is non-zero. Any other value is used as the tint
     * directly. SRC_IN keeps each icon's shape and replaces its colour with the tint. If -1 comes
     * in and the attribute cannot be resolved, the previous toolbarTint stays in use.
     */
    private void applyToolbarColor(int bgColor) {
        if (bgColor == -1) {
            int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                int themeValue = ThemeUtils.getTextColor(this, themeAttr);
                bgColor = themeValue;
                toolbarTint = bgColor;
            }
        }
        else {
            toolbarTint = bgColor;
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(toolbarTint);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setTextColor(toolbarTint);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(toolbarTint);
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(toolbarTint);
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) dateText.setTextColor(toolbarTint);
    }

    /**
     * startService keeps the service running beyond the binding, so playback survives leaving this
     * screen. If the service is not bound yet, a bind is requested and onServiceConnected
     * refreshes the seek bar; otherwise the refresh happens here.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceStartRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1620301684_a9d051f485_activity_title);

        // The controls layout is inflated into the ViewStub. An inflated id of -1 (View.NO_ID)
        // lets the inflated root keep the id defined in its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control gets a click listener and is registered for the context menu, so a long
        // press opens the play and download menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // screenId is looked up from the screen's resource name, and is used when showTrack builds
        // its content type string.
        if (screenId == -1) {
            screenId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301684_a9d051f485");
        }
        if (savedInstanceState != null) {
            // getInt returns 0 when "Track" is absent. onStart later calls showTrack with this
            // index once the playlist has been loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // A track index given by the starting intent is shown here when a playlist is already set
        // and no index was restored.
        if (playlist != null && trackIndex == -1) {
            Intent startingIntent = getIntent();
            if (startingIntent != null) {
                int index = startingIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1620301684_a9d051f485_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        // While this screen is in front, the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The theme colours are used until onToolbarSwatchReady supplies colours taken from the
        // toolbar.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References are kept to the four items whose visibility updateMenuItems and
        // onPrepareOptionsMenu toggle later.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled the share item is shown as an action with its icon; otherwise it
        // is removed from the menu.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds the long-press menu. The numeric ids 11 to 19 are matched in onContextItemSelected. A
     * track that is local, or remote and already cached, gets play, pause and stop; a remote track
     * that is not cached gets download, cancel, stream, pause and stop. Rewind and delete are then
     * added for either kind.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Until both the cache service and a playlist exist, the menu shows only its header.
        if (cacheService == null || playlist == null) {
            return;
        }
        AudioItem currentFileItem = playlist.getItem(trackIndex);
        // This branch covers a missing item, a track that is not remote, and a remote track the
        // cache already holds; these can be played straight away.
        if (currentFileItem == null || !currentFileItem.isRemote() || cacheService.isAvailable(getCurrentFile())) {
            if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else {
            // Download entries appear only when downloads are allowed and the file is not queued,
            // downloading, downloaded or playing.
            if (downloadAllowed && canDownload(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            // Add "stream" option if file is not in cache and not playing from stream
            boolean streamingEnabled = false;
            if (cacheService != null) {
                CacheItem.CacheState status = cacheService.getStatus(getCurrentFile());
                // Streaming is offered only when the cache state is none of the five listed; for
                // example NONE, QUEUED or ERROR leave it enabled.
                streamingEnabled = (status != CacheItem.CacheState.STREAMING &&
                                    status != CacheItem.CacheState.DOWNLOADING &&
                                    status != CacheItem.CacheState.DOWNLOADED &&
                                    status != CacheItem.CacheState.PLAYING &&
                                    status != CacheItem.CacheState.PAUSED);
            }
            if (streamingEnabled) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            // Pause and stop for an uncached remote track are added only while the service is on
            // the shown track.
            if (isCurrentTrackPlaying()) {
                if (audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (audioService.isPlaying() || audioService.isPaused()) addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Rewind is offered once the seek bar has moved past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is offered whenever the cache holds the file, whichever branch ran above.
        if (cacheService.isAvailable(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * An id already present in the menu is not added again, so a single entry per id appears.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        MenuItem foundItem = menu.findItem(id);
        if (foundItem == null)
            menu.add(Menu.NONE, id, Menu.NONE, title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent reuses this instance. setIntent lets later getIntent calls see the new extras.
     * The manager's playlist replaces the old one when it is non-null, and an index of -1 leaves
     * the shown track unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast_1620301684_a9d051f485_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * STOPPED and READY show blank text, and every other state shows its label. The same view also
     * carries free text from showStatusMessage.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * setMax runs before setProgress because ProgressBar clamps progress to the current max. For
     * example, 3 of 10 keeps the bar visible, while 10 of 10 hides it.
     */
    private void updateDownloadProgress(int progress, int total) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility((progress < total) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a playback state broadcast onto buttons, seek bar, blinking and status text. Playing
     * refreshes the seek bar and shows the cache state, or PLAYING when that is NONE. Paused
     * blinks. Stopped resets to 0:00. Preparing shows "buffering" only for a remote track that is
     * not cached. updatePlaybackState applies the same mapping to a state read from the service.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState playbackState) {
        updatePlayButtons(playbackState == AudioService.PlaybackState.Playing);
        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            CacheItem.CacheState status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
            setStatusText(status);
        }
        else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlinking();
            CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
            setStatusText(status);
        }
        else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            CacheItem.CacheState status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
            setStatusText(status);
        }
        else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.isAvailable(audioItem.uri))) {
                    showStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * A position of -1 means the audio service is not on this track. In that case only the status
     * is written, and the saved progress stays as it was.
     */
    private void saveCacheStatus(String fileName, CacheItem.CacheState status) {
        // The position is written only when the service is on this track; isCurrentTrackPlaying
        // also guarantees audioService is non-null. For example, a track playing at 42000 ms that
        // finishes downloading stores 42000 together with DOWNLOADED.
        if (fileName != null && cacheService != null && playlist != null) {
            int progress = -1;
            if (isCurrentTrackPlaying()) {
                progress = audioService.getPosition();
            }
            if (progress != -1) {
                cacheService.setProgressAndStatus(fileName, progress, status);
            }
            else {
                cacheService.setStatus(fileName, status);
            }
        }
    }

    /**
     * Requires a playlist with a valid trackIndex; otherwise nothing happens. When the service is
     * bound, it receives this playlist and is marked active before the PLAY intent is sent, so the
     * intent's TRACK_INDEX refers to this playlist.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                // Local or bundled files play straight away. A remote file plays from the
                // cache, streams, or is downloaded first, in that order of preference.
                if (currentItem.isLocal() || currentItem.isAsset()) {
                    Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                    // SEEK_TO comes from the seek bar in milliseconds, so playback resumes where
                    // the bar was left or dragged. The same value is stored as cached progress
                    // before starting.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(currentItem.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                }
                else if (currentItem.isRestricted()) {
                    // do nothing
                }
                else if (currentItem.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isAvailable(currentItem.uri)) {
                            // play from cache
                            Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(currentItem.uri, seekPosition);
                            {
                                // If the service is already on this file and streaming it, the
                                // status shows STREAMING; otherwise PLAYING.
                                boolean isCurrentItem = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri));
                                CacheItem.CacheState streamingStatus = isCurrentItem && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                setStatusText(streamingStatus);
                            }
                            startAudioService(intent);
                        }
                        else if (playerType == PlayerType.STREAM) {
                            // start streaming
                            Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(currentItem.uri, seekPosition);
                            {
                                // The default here is the reverse: STREAMING, unless the service
                                // is already on this file and not streaming.
                                boolean isCurrentItem = (audioService != null &&
                                        isCurrentFile(audioService.getCurrentItem().uri));
                                CacheItem.CacheState streamingStatus = isCurrentItem &&
                                        !audioService.isStreaming() ?
                                        CacheItem.CacheState.PLAYING :
                                        CacheItem.CacheState.STREAMING;
                                setStatusText(streamingStatus);
                            }
                            startAudioService(intent);
                        }
                        else if (canDownload(currentItem.uri)) {
                            // download and play
                            String fileName = currentItem.uri;
                            if (fileName != null && fileName.length() > 0) {
                                boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
                                if (externalStorageAvailable) {
                                    // Initialize from playlist progress
                                    cacheService.setProgress(currentItem.uri, getSeekPosition());
                                    boolean started = cacheService.startDownload(fileName, true);
                                    // A download that could not be started is reported with a
                                    // toast.
                                    if (!started) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else {
                        // Remote tracks cannot be played at all until the cache service is bound.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Swaps the play and pause buttons and points the whole buttons area at the matching listener,
     * so a tap on the area pauses while playing and plays otherwise.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service. Otherwise true for every state except the four listed, for
     * example NONE, CANCELLED or ERROR.
     */
    private boolean canDownload(String file) {
        if (cacheService == null) return false;
        CacheItem.CacheState status = cacheService.getStatus(file);
        return (status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING);
    }

    /**
     * Displays the item at index. If the playlist has no item there, nothing changes, trackIndex
     * included. Otherwise trackIndex is set first, because the helpers called below read it
     * through getCurrentFile.
     */
    private void showTrack(int index) {
        String title = null;
        String description = null;

        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(index);
            if (currentItem != null) {
                trackIndex = index;
                title = currentItem.title;
                description = currentItem.description;
                String dateStr = "";
                // A parsed date is shown as a relative span with minute resolution and
                // abbreviations. A date that DateParser cannot parse is shown as the raw string.
                if (currentItem.date != null && currentItem.date.length() > 0) {
                    Date pubDate = DateParser.parse(currentItem.date);
                    Date today = new Date();
                    if (pubDate != null) {
                        CharSequence relStr = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateStr = relStr.toString();
                    }
                    else {
                        dateStr = currentItem.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) titleText.setText(title);

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is 1-based: trackIndex 0 in a 12-item playlist gives the values
                    // 1 and 12.
                    String trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackStr);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackText != null) trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (dateStr != null && dateStr.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(dateStr);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A missing description is replaced by the no_description string.
                    if (description == null) description = getString(R.string.no_description);
                    descriptionText.setText(description);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // artistStr is the empty string here, so the else branch runs and hides the artist
                // heading, line and text.
                String artistStr = "";
                if (artistStr.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artistStr);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // The progress bar stays visible only while the cache reports DOWNLOADING for this
                // file.
                updateStatus(currentItem.uri);
                CacheItem.CacheState cacheStatus = getCacheStatus(currentItem.uri);
                if (cacheStatus != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // For example, 1800 seconds gives a max of 1,800,000 ms. A duration of 0 leaves
                // both the total time and the max as they were.
                if (currentItem.duration > 0) {
                    String durationDisplayString = TimeFormatter.formatDuration(currentItem.duration);
                    setTotalTime(durationDisplayString);
                    if (getSeekBar() != null) {
                        // duration is in seconds, the seek bar in milliseconds
                        seekBar.setMax(currentItem.duration * 1000);
                    }
                }
                // The stored position is restored first. updatePlaybackState runs last, so a
                // service that is playing this track overrides it through updateSeekBar.
                restoreSeekProgress(currentItem.uri);
                updateGotoTrackItem();
                updateMenuItems();
                updatePlaybackState();
                this.getActivityTitleForAnalytics();
                String contentType = "Podcast (" + ResourceHelper.getResourceName(Podcast_1620301684_a9d051f485_Episode.this, screenId) + ")";
            }
        }
    }

    /**
     * True when the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }
    private boolean isDownloading(String file) {
        if (cacheService == null) return false;
        CacheItem.CacheState status = cacheService.getStatus(file);
        return (status == CacheItem.CacheState.DOWNLOADING);
    }
    /**
     * Compares with the playlist's own current index; the service is not consulted.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }
    private boolean isQueuedOrDownloading(String file) {
        if (cacheService == null) return false;
        CacheItem.CacheState status = cacheService.getStatus(file);
        return (status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING);
    }
    /**
     * True when the service holds this playlist and is on the shown track. Its actual playing
     * state is not checked.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }
    /**
     * A null or empty name never matches, so broadcasts without a file are ignored.
     */
    private boolean isCurrentFile(String fileName) {
        return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()));
    }
    /**
     * Returns NONE when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheStatus(String fileName) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (cacheService != null) status = cacheService.getStatus(fileName);
        return status;
    }
    /**
     * Acts only when the service is on the shown track. The cache status is set to PAUSED before
     * the PAUSE intent is sent.
     */
    private void pausePlayback() {
        boolean currentTrackPlaying = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
        if (currentTrackPlaying) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }
    /**
     * Returns 0 when the seek bar view cannot be found.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }
    /**
     * Writes free text into the status view. The next setStatusText call replaces it.
     */
    private void showStatusMessage(String statusMessage) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }
    /**
     * Returns the empty string when there is no playlist or no item at trackIndex. Callers compare
     * it with non-empty URIs, so it matches nothing.
     */
    private String getCurrentFile() {
        String currentFile = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                currentFile = audioItem.uri;
            }
        }
        return currentFile;
    }
    /**
     * Without a cache service the status text is left unchanged.
     */
    private void updateStatus(String fileName) {
        if (cacheService != null) {
            setStatusText(cacheService.getStatus(fileName));
        }
    }
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    /**
     * A saved position of 0 or less puts the seek bar back to 0:00.
     */
    private void restoreSeekProgress(String fileName) {
        // When no cache service is bound, the seek bar is left unchanged.
        if (cacheService != null) {
            int position = cacheService.getProgress(fileName);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
            else resetSeekBar();
        }
    }
    /**
     * The menu is rebuilt only when the visibility actually flips, so frequent playback broadcasts
     * do not rebuild it each time.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            // show if playing a list, index exists, and showing a different track
            boolean canVisible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
            if (isVisible != canVisible) {
                gotoCurrentTrackItem.setVisible(canVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }
    /**
     * Download and cancel are shown only for a remote file not yet in the cache, delete only for a
     * remote file in the cache, and all are hidden until the cache service and playlist exist.
     */
    private void updateMenuItems() {
        // The menu is invalidated only when at least one item's visibility changed.
        // onPrepareOptionsMenu then recomputes these items when the menu is rebuilt.
        boolean menuChanged = false;
        if (cacheService != null && playlist != null) {
            String currentFileName = getCurrentFile();

            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isExternal = (audioItem != null && audioItem.isRemote());
            boolean cacheFileAvailable = cacheService.isAvailable(getCurrentFile());
            boolean isRemoteAndNotAvailable = (isExternal && !cacheFileAvailable);

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean canShow = (isRemoteAndNotAvailable && canDownload(currentFileName));
                if (isVisible != canShow) {
                    downloadItem.setVisible(canShow);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean canShow = (isRemoteAndNotAvailable && isDownloading(currentFileName));
                if (isVisible != canShow) {
                    cancelDownloadItem.setVisible(canShow);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean canShow = (isExternal && cacheFileAvailable);
                if (isVisible != canShow) {
                    deleteItem.setVisible(canShow);
                    menuChanged = true;
                }
            }
        }
        else {
            // no cache service or playlist yet
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Handles the numeric ids added in onCreateContextMenu. 15 plays with the preferred player
     * type and 14 forces STREAM. 12 downloads without autoplay and 11 downloads and then plays. 13
     * cancels, 16 pauses, 17 stops, 18 rewinds and 19 deletes. When the cache service is not
     * bound, download and delete are sent as intents that start it.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        String activityTitle;
        switch (item.getItemId()) {
            case 15:
                startPlayback(playerType);
                activityTitle = getActivityTitleForAnalytics();
                return true;
            case 14:
                startPlayback(PlayerType.STREAM);
                activityTitle = getActivityTitleForAnalytics();
                return true;

            case 12:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                }
                else {
                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 11:
                if (playlist == null) {
                    return true;
                }
                AudioItem currentFileItem = playlist.getItem(trackIndex);
                if (currentFileItem == null) return true;
                // A new request code keeps this PendingIntent from replacing an earlier one;
                // PendingIntents with different request codes are kept apart by the system. It
                // starts playback of the shown track once the download completes.
                int requestCode = RequestCodes.next();
                PendingIntent autoplayIntent = Podcast_1620301684_a9d051f485.getPlayPendingIntent(Podcast_1620301684_a9d051f485_Episode.this, playlist, trackIndex, currentFileItem.title, requestCode);
                if (cacheService != null) {
                    // Arguments false and true mirror the AUTOPLAY extra used in the fallback
                    // intent below.
                    cacheService.enqueueDownload(getCurrentFile(), false, true, autoplayIntent);
                }
                else {
                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(intent);
                }
                activityTitle = getActivityTitleForAnalytics();
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // The stored progress is cleared for the playlist's current item, which is the
                // track the service is on and may differ from the shown track. The seek bar is
                // reset only when the shown track is the one the service is on.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            cacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFile());
                }
                else {
                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {

        // The options items repeat the context menu actions under resource ids. Their availability
        // comes from onPrepareOptionsMenu rather than from the checks in onCreateContextMenu.
        switch (item.getItemId()) {
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            cacheService.setProgress(playlistItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                }
                else {
                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFile());
                }
                else {
                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // Shows the playlist's current track. If the current index is -1 or there is no
            // playlist, a toast explains why nothing happened.
            case R.id.goto_current_track:
                int toastResId = 0;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    toastResId = R.string.no_current_track;
                }
                else {
                    toastResId = R.string.error_no_playlist;
                }
                Toast.makeText(this, toastResId, Toast.LENGTH_LONG).show();
                return true;
            // Builds "title (artist, album, date) uri", leaving out missing parts. For example,
            // only a parsed date gives "T (date) uri", and no artist, album or date gives "T uri".
            // The date is dropped when DateParser cannot parse it.
            case R.id.share: {
                String description = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String pubDate = currentItem.date;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasPubDate = (pubDate != null && pubDate.length() > 0);

                        if (hasArtist || hasAlbum || hasPubDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) title += ", " + album;
                                if (hasPubDate) {
                                    Date parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else {
                                if (hasAlbum) {
                                    title += album;
                                    if (hasPubDate) {
                                        Date parsedDate = DateParser.parse(pubDate);
                                        if (parsedDate != null) {
                                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                            }
                            // date alone, when there is no artist or album to follow
                            if (hasPubDate && !hasArtist && !hasAlbum) {
                                Date parsedDate = DateParser.parse(pubDate);
                                if (parsedDate != null) {
                                    title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }

                        description = title + " ";
                        description += currentItem.uri;
                    }
                    // With a playlist but no item at trackIndex, description is still empty, so
                    // the shared text carries an empty title.
                    title = description;
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is placed in the listening_to string and sent as plain text to whatever
                // app the user picks.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs when the menu is shown or invalidated. Go-to-current-track is visible when the service
     * holds this playlist and its current index is set and differs from the shown track. The
     * download items follow updateMenuItems, except that they also require downloadAllowed and
     * that cancel is shown for a queued file as well as a downloading one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(matches && currentIndex != -1 && currentIndex != trackIndex);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadAllowed && cacheService != null && playlist != null) {
            String currentFileName = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isRemoteAndNotAvailable = (audioItem != null && audioItem.isRemote() && !cacheService.isAvailable(currentFileName));
            if (downloadItem != null) {
                downloadItem.setVisible(isRemoteAndNotAvailable && canDownload(currentFileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isRemoteAndNotAvailable && isQueuedOrDownloading(currentFileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isAvailable(currentFileName));
            }
        }
        else {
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

    private void setCurrentTime(String displayString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(displayString);
        }
    }

    /**
     * Reads the state directly from the service rather than from a broadcast, so the screen is
     * right after showTrack. The mapping matches onPlaybackStateChanged, except that the buttons
     * follow isPlaying.
     */
    private void updatePlaybackState() {
        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing);
            AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                CacheItem.CacheState status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);
                setStatusText(status);
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlinking();
                CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                setStatusText(status);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                CacheItem.CacheState status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);
                setStatusText(status);
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && (cacheService == null || !cacheService.isAvailable(audioItem.uri))) {
                        showStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * The time text is reset to 0:00 even when the seek bar view is missing.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the view up again on every call. The position comes from the service when it is
     * prepared and on the shown track, and from the cache's stored progress otherwise. When the
     * service is playing, the one-second progressUpdater loop is started. Nothing happens until
     * the playback service is bound.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {

            // Checks for audioService match our current playlist and current index
            boolean playing = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
            boolean currentTrackPlaying = (playing && audioService.trackIndex == trackIndex);

            // For example, a duration of 240000 ms becomes the max, and a position of 0 shows
            // 0:00.
            if (audioService.isPrepared() && currentTrackPlaying) {
                // Initialize from audioService
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                duration = audioService.getDuration();
                // A duration of 0 or less shows 0:00 as the total.
                setTotalTime((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Initialize from cache file
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }
                if (cacheService != null && currentItem != null) {
                    int seekPosition = cacheService.getProgress(currentItem.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    // With no cache service or no item, the bar goes to 0 but the time text is
                    // left as it was.
                    seekBar.setProgress(0);
                }
            }
            // Only changes made by the user act. The service seeks only when it is on the shown
            // track. The new position is stored in the cache either way, so a later start reads it
            // from the seek bar through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Handle seek bar events due to user input
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean playing = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                        boolean currentTrackPlaying = (playing && audioService.trackIndex == trackIndex);
                        if (currentTrackPlaying) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // Shows the pause button only when the service is playing the shown track; another
            // track playing leaves the play button visible.
            updatePlayButtons(audioService.isPlaying() && currentTrackPlaying);
        }
    }

    // Makes the current time blink, as while paused
    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    // Stops the blinking and leaves the current time visible
    private void stopBlinking() {
        // Stopping also forces the current time visible, because the last blink toggle may have
        // hidden it.
        if (blinkHelper != null && currentTimeText != null) {
            blinkHelper.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back as "Track" in onCreate, so the same episode is shown after the activity is
        // recreated.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Sets up the screen in this order: load the playlist, show the saved or requested track, read
     * the player type, bind the playback service, start and bind the cache service, register the
     * three receivers, and refresh the seek bar. Most results arrive later through the connections
     * and receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1620301684_a9d051f485_PlaylistManager.getCurrentPlaylist();
        }
        int index;
        if (playlist != null) {
            // An index kept from saved state or an earlier start takes priority over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            }
            else {
                Intent startingIntent = getIntent();
                if (startingIntent != null) {
                    index = startingIntent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        // The player type is read on every start, so a change made on the preferences screen
        // applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Synchronize with AudioService
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, with BIND_IMPORTANT, so it keeps
            // running after onStop unbinds it.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Podcast_1620301684_a9d051f485_cache.dat");
        }

        // Observer for AUDIO_SERVICE messages
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Observer for FILE_DOWNLOADER messages
        if (downloaderReceiver == null) {
            IntentFilter fileFilter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
            fileFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
            fileFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
            fileFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, fileFilter);
            }
        }

        // Observer for CACHE_SERVICE messages
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        // If the playback service is not bound yet, this has no effect, and onServiceConnected
        // repeats it.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache service is asked to save before its reference is dropped below.
        AudioCacheService.requestSave(this, cacheService);
        // Unbinding also runs when only a bind was requested, so a connection still pending at
        // stop time is released.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheStartRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cleared so the lookup helpers find these views again after the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A tint of -1 means no swatch colour, so the control and header backgrounds keep their
     * colours. The text colour goes to applyToolbarColor, where -1 falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int tint, int textColor) {
        if (tint != -1) {
            toolbarColor = tint;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) header.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
    }

    /**
     * Each tick toggles the current time between visible and invisible, producing the blinking
     * used while paused. startBlinking and stopBlinking control it.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Reposts itself every 1000 ms while the service is playing, and stops once playback pauses or
     * stops. It also stops when onStop has cleared seekBar or audioService. The bar moves only
     * when the service is on the shown track; a position of 0 or less shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean playing = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                    boolean currentTrackPlaying = (playing && audioService.trackIndex == trackIndex);
                    if (currentTrackPlaying) {
                        int seekPosition = audioService.getPosition();
                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.formatTime(seekPosition));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
