/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * stream, delete and share it. It works through two bound services: an audio player service and an
 * audio cache service. onStart loads the playlist and track, binds both services and registers
 * three local broadcast receivers, and onStop undoes all of that. The two connection callbacks
 * reconcile this screen's playlist with the player's and restore the saved position. The receivers
 * turn player, downloader and cache broadcasts into updates of the buttons, seek bar, status text
 * and menu items, and mostly filter them by comparing a URI with the shown track's URI. The fields
 * playlist and trackIndex, the two service references and the cached views are shared by nearly
 * every method, so most methods check them for null first.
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
 * The base activity supplies the toolbar, analytics, ads and parent navigation through the
 * overridden hooks near the end. Everything specific to episode playback lives in this class and
 * its inner receivers.
 */
public class Podcast_1620301634_5e839d8947_Episode extends AndromoActivity {

    /**
     * Static and only read in the shown code. While it is false, the download entries are left out
     * of the context menu and the download, cancel and delete options items are hidden in
     * onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * One helper shared by all instances. isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ActivityHelper parentNavigator = new AndromoActivity.ActivityHelper();

    private TextView statusView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ProgressBar downloadProgress;

    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareEnabled = true;

    /**
     * Starts as STREAM and is replaced from the saved preferences on every onStart. The play
     * button and context item 15 pass it to playWithMode, while context item 14 always streams.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Set only in onServiceConnected and cleared on disconnect and in onStop. It is null whenever
     * the player is not bound, which is why nearly every use is guarded.
     */
    private AudioService audioService;
    /**
     * True only after a connection delivered a usable service reference. onStop uses it together
     * with playerBindPending to decide whether to unbind.
     */
    private boolean serviceBound;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Background color taken from the toolbar swatch and applied to the controls and header
     * layouts.
     */
    private int toolbarColor;
    /**
     * Default tint for the play and pause icons and the time, status, track and date texts.
     * applyTintColor replaces it with a theme or toolbar text color.
     */
    private int tintColor = 0xDFFFFFFF;

    // Toggled by the blinker to show or hide the current time while paused
    private boolean blinkVisible;

    /**
     * Created with the activity, so its posted runnables run on the thread that created it. It is
     * used only to replace the "deleted" status text after a delay.
     */
    private final Handler handler = new Handler();

    /**
     * Loaded from the playlist manager or taken over from the player service. Every lookup of the
     * shown item goes through playlist.getItem(trackIndex).
     */
    private Playlist playlist;
    /**
     * Index of the shown episode, with -1 meaning none. showTrack changes it only when the index
     * resolves to an item, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;

    /**
     * Resolved once in onCreate from a resource name and read in showTrack while building a label.
     */
    int episodeThemeId = -1;

    /**
     * Tapping play plays the shown track with the mode chosen in the preferences.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playWithMode(playbackMode);
            getActivityTitleForAnalytics();
        }
    }
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Tapping pause pauses the player, but only if it is on this playlist and track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * These four menu items are looked up in onCreateOptionsMenu and stay null until the menu
     * exists, so updateGotoItem, updateMenuItems and onPrepareOptionsMenu check them before use.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Set before a bindService call so that a later onStart does not bind a second time. onStop
     * clears it and unbinds even if the connection never arrived, because the bind was already
     * registered.
     */
    private boolean playerBindPending;
    /**
     * Reconciles this screen with the running player each time the binding connects.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. If that reference is empty, the
            // callback returns early, serviceBound stays false and nothing is reconciled.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            // If attached to an audio service that's working with the current
            // track, refresh the seek bar. If the playlist defined by the intent
            //  of this Activity does not match the active playlist, replace it
            // with the active playlist.
            refreshSeekBar();
            if (playlist != null) {
	            Playlist activePlaylist = audioService.getPlaylist();
	            // The player has nothing queued, so it takes this playlist. The value 2 is the
	            // player type this activity sends with every start and play intent and checks in
	            // STATE_CHANGED broadcasts.
	            if (activePlaylist == null || activePlaylist.size() == 0) {
		            audioService.setPlaylist(playlist);
		            audioService.playerType = 2;
	            }
	            else if (playlist.isSameAs(activePlaylist)) {
		            playlist = activePlaylist;
	            }
	            else {
		            // Check whether the AudioService is playing. If so, just
		            // let it continue rather than restarting it.
		            if (activePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
			            activePlaylist.playbackState == AudioService.PlaybackState.Playing ||
			            activePlaylist.playbackState == AudioService.PlaybackState.Paused) {
			            // Do nothing.
		            }
		            else {
			            // The active service is not playing, so just overwrite the
			            // playlist.
			            audioService.setPlaylist(playlist);
			            // The player holds another playlist but is idle (not preparing, playing or
			            // paused), so its queue is replaced with this one.
			            audioService.playerType = 2;
		            }
	            }

	            // The goto-current-track item depends on the playlist just reconciled, so the menu
	            // is rebuilt.
	            supportInvalidateOptionsMenu();
	            if (audioService != null) {
		            // If the player is paused on exactly the shown episode, the current time
		            // starts blinking to mark the pause.
		            if (playlist.getCurrentIndex() == trackIndex  && audioService.state == AudioService.PlaybackState.Paused) {
			            AudioItem current = playlist.getCurrentItem();
			            if (current != null && current.isSameAs(audioService.getCurrentItem())) {
				            startBlink();
			            }
		            }
	            }
            }
            // playlist not set yet. Go with what's playing in the audio service.
            else {
	            // No playlist was loaded before the bind. The service's queue is adopted only if
	            // it is non-empty and was started with player type 2.
	            Playlist activePlaylist = audioService.getPlaylist();
	            if (activePlaylist != null && activePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
		            String thisClassName = Podcast_1620301634_5e839d8947_Episode.this.getClass().getName();
		            // The queue must also belong to this screen: its recorded class name equals
		            // this class's name, or this class's name contains its recorded fragment.
		            if (thisClassName.equals(activePlaylist.className) || thisClassName.contains(activePlaylist.classNameFragment))
		            {
			            playlist = activePlaylist;
			            // Displays whichever track the player is currently on.
			            showTrack(playlist.getCurrentIndex());
		            }
	            }
            }
        }
        // Called when the service process goes away unexpectedly. The pending flag is left as is,
        // so onStop still unbinds.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    private boolean cacheBound;
    private boolean cacheBindPending;
    private AudioCacheService cacheService;
    /**
     * Selects this podcast's cache files once the cache service is bound, then restores the shown
     * track's status and saved position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // The same two calls run again in onStart when the service is already bound. The
                // LOADED broadcast is accepted only for these two file names.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preload("Podcast_1620301634_5e839d8947_cache.dat");
                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        refreshCacheStatus(current.uri);
                        // The saved position is restored only when the player is not on this
                        // track. Otherwise the live position from refreshSeekBar and seekUpdater
                        // wins.
                        boolean isPlaying = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (!isPlaying) {
                            restoreCacheProgress(current.uri);
                        }
                    }
                    // Download, cancel and delete visibility depend on the cache, which was
                    // unknown until now.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. startBlink runs it
     * while playback is paused, and stopBlink makes the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing unless the player is bound and playing or paused. The bar moves only
            // when the player is on this playlist and this track, so another track's position
            // never shows here.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // The update reschedules itself every 1000 ms only while playing. A pause or stop
                // ends the loop, and refreshSeekBar starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast_1620301634_5e839d8947_Episode.this.seekUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The item is added only when no item with this id is in the menu yet, so repeated calls for
     * one menu do not duplicate entries. All items go in group 0 at order 0.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResource) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResource);
        }
    }

    /**
     * Turns player broadcasts about state, position, track and errors into screen updates. It is
     * registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);

                // If the playing track belongs to this activity, change the buttons accordingly. If it does not,
                // then turn off play/pause buttons and reset the seek bar.
                AudioItem current = (AudioItem)intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");
                // The broadcast concerns this screen only if it comes from player type 2 and
                // carries an item, and the playlist's current index is the shown track with that
                // item at the index.
                if (playerType == 2 && playlist != null && current != null && playlist.getCurrentIndex() == trackIndex && current.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws if the state name is missing or unknown, so the player
                    // must send the exact name of a PlaybackState constant.
                    applyPlaybackState(AudioService.PlaybackState.valueOf(stateName));

                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                    return;
                }

                // Another track or player is active, so this screen shows an idle player: bar at
                // zero, play button, no blinking.
                resetSeekBar();
                updatePlayButtons(false);
                stopBlink();
            }
            else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Only moves for the shown file. The position is also stored in the cache, so
                // reopening the episode resumes from it.
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
                if (isCurrentFile(fromUri)) {
                    int seekPosition = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(fromUri, seekPosition);
                    }
                }
            }
            else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Now-playing text is not shown on this screen.
            }
            else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Shadows the field on purpose. The screen follows the player to its new track
                // only when the player runs this playlist and the index differs from the shown
                // one.
                int trackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast_1620301634_5e839d8947_Episode.this.trackIndex && isPlaylistPlaying()) {
                    Podcast_1620301634_5e839d8947_Episode.this.showTrack(trackIndex);
                }
            }
            else if ("com.LanmeRo.Best.broadcast.ERROR".equals(intentAction)) {
                // Shown only while bound. The generic error label replaces whatever status was
                // shown.
                if (audioService != null)
                {
                    showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reports progress, cancellation and failure of file downloads for the shown episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                // getCurrentUrl returns an empty string when no track is shown, and the length
                // check rejects empty URIs, so broadcasts are then ignored.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0L);
                    // With a known total, the text shows "x of y" and the bar gets values
                    // converted by toProgressValue. With a total of 0 (unknown size), only the
                    // downloaded byte count is shown and the bar is left as is.
                    if (totalBytes > 0L) {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        showDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(totalBytes));
                    }
                    else {
                        setStatusText(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty message from the downloader is shown inside the
                        // error_message format. Without one, the generic error label is shown.
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts about loading, downloading, completion, deletion,
     * cancellation, errors and status changes for the shown episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                // Only the loading of the two cache files chosen in the connection callback and
                // onStart refreshes the menu.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") || filename.equals("Podcast_1620301634_5e839d8947_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showStatus(CacheItem.CacheState.DOWNLOADED);
                    saveCacheStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    setStatusText(context.getString(R.string.status_deleted));

                    // After the deletion notice, the status falls back in this order: player
                    // playing, player paused, then the cache status. With no player bound, only
                    // the cache status is used.
                    if (handler != null) {
                        // Replace the "Deleted" text after a delay with the playing, paused or
                        // cached state of the current track.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    boolean isPlaying = audioService.isPlaying();
                                    if (isPlaying) {
                                        showStatus(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showStatus(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (cacheService != null) {
                                        CacheItem.CacheState downloadStatus = cacheService.getStatus(getCurrentUrl());
                                        showStatus(downloadStatus);
                                    }
                                }
                                else if (cacheService != null) {
                                    CacheItem.CacheState downloadStatus = cacheService.getStatus(getCurrentUrl());
                                    showStatus(downloadStatus);
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }

                    // The toast confirms the deletion even though the status line already says so
                    // for a few seconds.
                    Toast.makeText(Podcast_1620301634_5e839d8947_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        showStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Unlike the other cache broadcasts, this one names the file in the FILE extra,
                // not in FROM_URI.
                String trackFileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
                if (trackFileName != null &&
                        trackFileName.length() > 0 &&
                    trackFileName.equals(getCurrentUrl())) {
                    String downloadStatusName = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
                    if (downloadStatusName != null) {
                        // Enum.valueOf throws for a name that is not a CacheState constant. A null
                        // name is skipped by the check above.
                        CacheItem.CacheState downloadStatus = CacheItem.CacheState.valueOf(downloadStatusName);
                        showStatus(downloadStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Looks the view up lazily, because onStop clears seekBar and the next access has to find it
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Lets the cache state win over a playback label. For example, a DOWNLOADED track that starts
     * playing shows the downloaded label, while a track in state NONE, or any track while the
     * cache is unbound, shows the fallback.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState fallback) {
        CacheItem.CacheState state;
        if (cacheService != null) {
            state = cacheService.getStatus(url);
        }
        else {
            state = CacheItem.CacheState.NONE;
        }
        if (state != CacheItem.CacheState.NONE) {
            return state;
        }
        return fallback;
    }

    /**
     * STOPPED and READY clear the line instead of showing a label. Every other state shows its
     * localized label.
     */
    private void showStatus(CacheItem.CacheState state) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                statusView.setText(state.getLabel(this));
            }
            else {
                statusView.setText("");
            }
        }
    }

    private void setStatusText(String text) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /**
     * Maps a player state from a broadcast onto buttons, seek bar, blinking and status text. The
     * pause button shows only for Playing.
     */
    private void applyPlaybackState(AudioService.PlaybackState state) {
        updatePlayButtons(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            // Refreshes the bar's maximum and position and restarts the once-a-second updater.
            refreshSeekBar();
            stopBlink();
            String currentUrl = getCurrentUrl();
            showStatus(resolveCacheState(currentUrl, CacheItem.CacheState.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            showStatus(CacheItem.CacheState.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            String currentUrl = getCurrentUrl();
            showStatus(resolveCacheState(currentUrl, CacheItem.CacheState.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem current = playlist.getItem(trackIndex);
                // "Buffering" is shown only for remote items that are not yet cached, because
                // cached and local files start without network delay.
                if (current != null && current.isRemote() && (cacheService == null || !cacheService.isAvailable(current.uri))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Maps the player's current state the same way applyPlaybackState does, but reads it directly
     * from the service. Nothing happens while unbound.
     */
    private void refreshPlaybackState() {
        if (audioService != null) {
            updatePlayButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                refreshSeekBar();
                stopBlink();
                String currentUrl = getCurrentUrl();
                showStatus(resolveCacheState(currentUrl, CacheItem.CacheState.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                showStatus(CacheItem.CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                String currentUrl = getCurrentUrl();
                showStatus(resolveCacheState(currentUrl, CacheItem.CacheState.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null && current.isRemote() && (cacheService == null || !cacheService.isAvailable(current.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * A position of -1 means none is known, including when the player is unbound or on another
     * track. In that case only the status is written.
     */
    private void saveCacheStatus(String url, CacheItem.CacheState state) {
        // Only writes when a URL, the cache service and a playlist exist. Example: at 90000 while
        // playing this track, position and status are written together; if the player is on
        // another track, only the status is written.
        if (url != null && cacheService != null && playlist != null) {
            int currentPosition;
            if (isPlayingCurrentTrack()) {
                currentPosition = audioService.getPosition();
            }
            else {
                currentPosition = -1;
            }
            if (currentPosition != -1) {
                cacheService.setProgressAndStatus(url, currentPosition, state);
                return;
            }
            cacheService.setStatus(url, state);
        }
    }

    private void playWithMode(PlayerType mode) {
        // Chooses how to play the shown track. Local and asset items play directly. Remote,
        // non-live items play from the cache when cached, stream in STREAM mode, and otherwise are
        // downloaded first if canDownload allows it. Nothing happens without a playlist or with an
        // invalid index.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The player gets this playlist before the play intent, so TRACK_INDEX in the
                // intent refers to it. setActive(true) makes the player active before the intent
                // is sent.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (!item.isLocal() && !item.isAsset()) {
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (cacheService != null) {
                            if (cacheService.isAvailable(item.uri)) {
                                Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                                // Playback starts from where the bar stands, and the same position
                                // is saved in the cache for later restores.
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
                                cacheService.setProgress(item.uri, seekPosition);
                                // Even a cached file is labeled as streaming when the player is
                                // already streaming this very file.
                                showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                bindPlayerService(intent);
                                return;
                            }
                            // STREAM mode plays from the network. The label says playing only when
                            // the player already plays this file without streaming.
                            if (mode == PlayerType.STREAM) {
                                Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
                                cacheService.setProgress(item.uri, seekPosition);
                                showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming()
                                        ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                bindPlayerService(intent);
                                return;
                            }
                            // Download mode. canDownload is false while the file is queued,
                            // downloading, downloaded or playing, and then nothing happens.
                            if (canDownload(item.uri)) {
                                String url = item.uri;
                                if (url != null && url.length() > 0) {
                                    // The download is written to external storage, so it is not
                                    // started when that storage is unavailable. The position is
                                    // saved first so playback can resume at the right point after
                                    // the download.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        cacheService.setProgress(item.uri, getSeekPosition());
                                        if (!cacheService.startDownload(url, true)) {
                                            // A refused start shows a toast. Either way the method
                                            // returns without starting playback.
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        }
                        else {
                            // A remote file cannot be checked or downloaded without the cache
                            // service, so the user is only told that the cache is unreachable.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    // Local and asset items play directly with no cache lookup. The position is
                    // saved only when the cache service is bound.
                    Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekPosition);
                    }
                    showStatus(CacheItem.CacheState.PLAYING);
                    bindPlayerService(intent);
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. The container tap does the opposite of the
     * current state, so tapping it while playing pauses.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
            pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * False while the cache is unbound, and while the file is queued, downloading, already
     * downloaded or playing. Every other state, including errors and cancellations, allows a new
     * download.
     */
    private boolean canDownload(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getStatus(url);
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Only the active DOWNLOADING state counts here. QUEUED does not.
     */
    private boolean isDownloading(String url) {
        if (cacheService == null) {
            return false;
        }
        return cacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Counts both QUEUED and DOWNLOADING, so a queued download can also be cancelled from the
     * context menu.
     */
    private boolean isDownloadPending(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getStatus(url);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Unbound cache is treated as NONE, so callers need no null check.
     */
    private CacheItem.CacheState getCacheState(String url) {
        if (cacheService != null) {
            return cacheService.getStatus(url);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Loads the episode at the given index into every view, then syncs cache status, seek
     * position, menu items and playback state. An index without an item leaves the screen
     * unchanged.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // The field changes only once the item is known to exist, so trackIndex always
                // points at a real item or stays -1.
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                if (item.date != null && item.date.length() > 0) {
                    // A parsed date is shown as a time relative to now in abbreviated form, at a
                    // resolution of at least a minute. A date that does not parse is shown as
                    // written in the feed.
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        dateText = item.date;
                    }
                }
                TextView titleView = (TextView)findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackView = (TextView)findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The label is 1-based. For example, index 0 in a 12-item playlist is
                    // formatted with the numbers 1 and 12.
                    String trackText = getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1),
                            Integer.valueOf(playlist.size()));
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }
                TextView dateView = (TextView)findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }
                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows a placeholder text. An empty one is shown as empty.
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
                }
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView)findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText("");
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                refreshCacheStatus(item.uri);
                // The download bar stays visible only while the new track is actually downloading.
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // item.duration is scaled by 1000 to match the position units the player reports.
                // For example, 180 gives a bar maximum of 180000. A duration of 0 or less leaves
                // the previous total and maximum in place.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // The saved position is shown first. refreshPlaybackState then corrects the
                // buttons and status from the live player state.
                restoreCacheProgress(item.uri);
                updateGotoItem();
                updateMenuItems();
                refreshPlaybackState();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceHelper.getResourceName(this, episodeThemeId)).append(")");
            }
        }
    }

    /**
     * True when the player runs this playlist's content, whichever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Compares the playlist's own current index with the shown track. After the service's instance
     * is adopted, that index follows the player.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True only when the player runs this playlist and is on exactly the shown track. It is false
     * whenever the player is unbound.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    /**
     * An empty or null name never matches, so the empty URL returned when no track is shown
     * matches nothing.
     */
    private boolean isCurrentFile(String fileName) {
        String currentFileName = getCurrentUrl();
        return (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName));
    }

    private void pausePlayback() {
        // Only pauses the player when it plays this track, so the pause button cannot pause
        // another episode. The PAUSED status is stored in the cache before the intent is sent.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class));
        }
    }

    /**
     * Gives 0 when the bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * An empty string, not null, stands for "no current item", so callers can call equals on the
     * result safely.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Does nothing while the cache is unbound, leaving the previous text.
     */
    private void refreshCacheStatus(String url) {
        if (cacheService != null) {
            showStatus(cacheService.getStatus(url));
        }
    }

    /**
     * A stored position of 0 or less puts the bar back to 0:00.
     */
    private void restoreCacheProgress(String url) {
        // Nothing happens while the cache service is unbound, so the bar keeps whatever it showed.
        if (cacheService != null) {
            int position = cacheService.getProgress(url);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
            else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            // The item is shown only when the player runs this playlist on a track other than the
            // shown one. The menu is rebuilt only when the visibility actually changes.
            boolean shouldShow = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (visible != shouldShow) {
                gotoCurrentTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Looks the view up lazily, and skips the update if the layout lacks it.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The view found here is also the one stopBlink needs, so blinking can only be stopped after a
     * time was set once.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updateMenuItems() {
        // Changes only the items whose visibility differs and rebuilds the menu once at the end.
        // Without a cache service or playlist, all three items are hidden.
        boolean changed = false;
        if (cacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel apply only to remote items that are not cached. Delete applies
            // only to remote items that are cached.
            boolean remoteNotCached = item != null && item.isRemote() && !cacheService.isAvailable(url);
            if (downloadItem != null) {
                boolean show = remoteNotCached && canDownload(url);
                if (downloadItem.isVisible() != show) {
                    downloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean show = remoteNotCached && isDownloading(url);
                if (cancelDownloadItem.isVisible() != show) {
                    cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean show = item != null && item.isRemote() && cacheService.isAvailable(url);
                if (deleteItem.isVisible() != show) {
                    deleteItem.setVisible(show);
                    changed = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns the bar and the time label to 0:00, for example when another track starts or
     * playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void refreshSeekBar() {
        // The view is looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            final boolean currentTrackActive = playlist != null && playlist.isSameAs(audioService.getPlaylist())
                    && audioService.trackIndex == trackIndex;
            // With a prepared player on this track, the bar is taken from the player's duration
            // and position, and the once-a-second updater starts if it is playing.
            if (audioService.isPrepared() && currentTrackActive) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                String timeText;
                if (position > 0) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.formatTime(position);
                }
                else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            }
            else {
                // Otherwise the bar shows the position saved in the cache for this track, or 0
                // when none is saved or the cache is unbound.
                AudioItem item;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (cacheService != null && item != null) {
                    int position = cacheService.getProgress(item.uri);
                    String timeText;
                    if (position > 0) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.formatTime(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            // Only user drags count. They seek the player when it is on this track and always
            // store the new position in the cache, so a later play starts there.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {}
            });
            // The pause button shows only when the player is playing this very track.
            updatePlayButtons(audioService.isPlaying() && currentTrackActive);
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlink() {
        // Needs the current-time view to be known. Without it, neither the blinker nor the view is
        // touched.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void bindPlayerService(Intent intent) {
        // The intent is delivered with startService. The first bind happens here if needed, and
        // refreshSeekBar then runs in onServiceConnected. Otherwise the bar is refreshed at once.
        startService(intent);

        if (!serviceBound) {
            playerBindPending = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshSeekBar();
    }

    ///////////////////////
    // AndromoActivity
    ///////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title is set on the toolbar in onCreate.
        return getString(R.string.Podcast_1620301634_5e839d8947_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The helper decides with the key "material" whether the parent screen can be navigated
        // to.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the banner into the content ad layout once the base class triggers the delayed
		// load.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	    // Must be set before onStart, which registers the three receivers through it.
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Podcast_1620301634_5e839d8947_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // Fills the controls placeholder with the episode controls layout.
            // setInflatedId(View.NO_ID) keeps the id given in that layout. If inflation returns no
            // view, the placeholder is hidden.
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or their container opens the episode context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

	    if (episodeThemeId == -1) {
		    // Resolved only while still -1, by looking up a resource name.
		    episodeThemeId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301634_5e839d8947");
	    }

        if (savedInstanceState != null) {
            // Restores the index saved in onSaveInstanceState. It is shown here only if a playlist
            // is already present, and otherwise in onStart.
            trackIndex   = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Without a shown track, the index comes from the launching intent's TRACK_INDEX extra,
        // and the playlist from the playlist manager.
        if (playlist != null && trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1620301634_5e839d8947_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    // -1 means the tint is taken from the toolbar theme until the toolbar swatch supplies a
	    // color.
	    applyTintColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        // Item ids 11 to 19 are handled in onContextItemSelected. Entries need both the cache
        // service and a playlist, so only the header shows while the cache is unbound.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // A remote file that is not cached gets download, cancel and stream entries according
            // to its cache state, plus pause and stop when the player is on it.
            if (item != null && item.isRemote() && !cacheService.isAvailable(getCurrentUrl())) {
                if (downloadEnabled && canDownload(getCurrentUrl())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isDownloadPending(getCurrentUrl())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String url = getCurrentUrl();
                CacheItem.CacheState state;
                boolean canStream;
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                if (cacheService != null && (state = cacheService.getStatus(url)) != CacheItem.CacheState.STREAMING
                        && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
                        && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED) {
                    canStream = true;
                }
                else {
                    canStream = false;
                }
                if (canStream) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                // Cached or local items with a bound player get play, pause and stop according to
                // whether the player is playing or paused on this track.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only when the bar is past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete appears only when the file is in the cache.
            if (cacheService.isAvailable(getCurrentUrl())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PlayerType mode;
        switch (item.getItemId()) {
            // Download and play: the PendingIntent will start playback of this track when the
            // download finishes. Without a bound cache, the same request goes to the service as a
            // DOWNLOAD intent with AUTOPLAY set.
            case 11:
                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast_1620301634_5e839d8947.createPlayPendingIntent(this, playlist, trackIndex, current.title, requestCode);
                        if (cacheService != null) {
                            cacheService.enqueueDownload(getCurrentUrl(), false, true, autoplayIntent);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
                        downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                        break;
                    }
                }
                return true;
            // Download only, with AUTOPLAY false. The direct call is used when bound, and an
            // intent otherwise.
            case 12:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUrl(), false);
                    return true;
                }
                intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
                intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            // Cancelling needs a bound cache service. Otherwise the selection does nothing.
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            // Streams regardless of the preferred mode.
            case 14:
                mode = PlayerType.STREAM;
                playWithMode(mode);
                break;
            // Plays with the mode chosen in the preferences.
            case 15:
                mode = playbackMode;
                playWithMode(mode);
                break;
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            // STOP is sent only if the player runs this playlist.
            case 17:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;
            // Seeks the player to 0 and clears the saved position of the player's current item.
            // The bar is reset here only when that item is the shown track.
            case 18:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            cacheService.setProgress(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;
            // Delete runs directly when bound, or through a DELETE intent to the cache service.
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUrl());
                    return true;
                }
                intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Cases 11, 14 and 15 end here with break and report the selection as handled.
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // These references let the visibility updaters work outside onPrepareOptionsMenu.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // When sharing is enabled, the share item is pinned to the toolbar with a share icon.
        // Otherwise it is removed.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto-current-track is visible only when the player runs this playlist and its current
        // index is valid and differs from the shown track.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(playlistActive && currentIndex != -1 && currentIndex != trackIndex);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // This recomputes the same visibility rules as updateMenuItems each time the menu is
        // prepared. Cancel uses the pending test here, so a queued download can also be cancelled.
        // With downloads disabled or no cache or playlist, all three items are hidden.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean remoteNotCached = item != null && item.isRemote() && !cacheService.isAvailable(url);
            if (downloadItem != null) {
                downloadItem.setVisible(remoteNotCached && canDownload(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(remoteNotCached && isDownloadPending(url));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isAvailable(url));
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUrl());
                }
                else {
                    Intent deleteIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUrl(), false);
                }
                else {
                    Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            // Jumps to the track the playlist marks as current. It shows a toast when no track is
            // current or no playlist is loaded.
            case R.id.goto_current_track: {
                int messageId;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                }
                else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            // Falls through to startActivity below.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            cacheService.setProgress(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Builds "title (artist, album, date) uri", leaving out empty parts and their commas.
            // A date that does not parse is dropped. With no playlist the activity title is
            // shared; with a playlist but no item, an empty text is shared.
            case R.id.share: {
                String itemText = "";
                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        String title = current.title;
                        String artist = current.artist;
                        String album = current.album;
                        String pubDate = current.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = title + " (";
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title = details + ")";
                        }
                        itemText = title + " " + current.uri;
                    }
                    shareText = itemText;
                }
                // The text is wrapped in the listening_to string and offered as plain text through
                // the system share chooser.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                break;
            }
            case R.id.stop:
                // STOP is sent only if the player runs this playlist.
                if (isPlaylistPlaying()) {
                    startService(new Intent("com.LanmeRo.Best.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Reuses this screen for a new episode request. The playlist manager's current playlist
        // replaces the held one only when it exists, and TRACK_INDEX -1 leaves the shown track
        // unchanged.
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast_1620301634_5e839d8947_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("Track", trackIndex);
    }

    /**
     * The three receivers are non-null exactly while they are registered, between onStart and
     * onStop.
     */
    FileDownloaderReceiver downloaderReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onStart() {
        super.onStart();

        Intent intent;

        // The playlist is fetched only if none is held yet, so one adopted from the player service
        // survives a stop and start.
        if (playlist == null) {
            playlist = Podcast_1620301634_5e839d8947_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int trackToDisplay;
            // A track already shown or restored takes precedence over the launching intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                trackToDisplay = trackIndex;
                showTrack(trackToDisplay);
            }
            else {
                Intent startIntent = this.getIntent();
                if (startIntent != null) {
                    trackToDisplay = startIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackToDisplay != -1) {
                        showTrack(trackToDisplay);
                    }
                }
            }
        }

        // Play mode preference (stream or download)
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio player service, if it's not already there.
        if (!serviceBound && !playerBindPending) {
            // The flag is set before binding, so a second onStart before the connection arrives
            // does not bind again.
            playerBindPending = true;
            intent = new Intent("com.LanmeRo.Best.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. The two flags are distinct bits, so adding them equals combining them.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE + Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Podcast_1620301634_5e839d8947_cache.dat");
        }

        // Each receiver is created and registered only if none exists, so repeated starts do not
        // register it twice.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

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
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Syncs the bar with the player or the saved position. The services may not be connected
        // yet, in which case their callbacks refresh it again.
        refreshSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks the cache service to save while the reference is still held. It may be null here if
        // the cache never connected.
        AudioCacheService.requestSave(this, cacheService);

        // A pending bind is also unbound, because bindService already registered the connection.
        // Clearing both flags lets the next onStart bind again.
        if (serviceBound || playerBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            playerBindPending = false;
            audioService = null;
        }

        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }

        // Receivers are removed so no broadcast reaches a stopped screen. Nulling them lets
        // onStart register fresh ones.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so that the next access looks the views up again.
        statusView = null;
        seekBar = null;
    }

    private void showDownloadProgress(final int progressBytes, final int totalBytes) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(totalBytes);
            downloadProgress.setProgress(progressBytes);
            // The bar hides once the progress reaches the total. For example, 100 of 100 hides it,
            // while 40 of 100 shows it.
            if (progressBytes < totalBytes) {
                downloadProgress.setVisibility(View.VISIBLE);
            }
            else {
                downloadProgress.setVisibility(View.GONE);
            }
        }
    }

    private void hideDownloadProgress() {
        // Looks the bar up lazily and hides it if the layout has one.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

	@Override
	protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int toolbarTextColor) {
		// -1 means no swatch color was found. The backgrounds are then left alone, but the tint is
		// still applied.
		if (toolbarSwatchColor != -1) {
			this.toolbarColor = toolbarSwatchColor;

			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
			LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null) {
				episodeHeaderLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		// Passing -1 here falls back to the toolbar theme's text color inside applyTintColor.
		applyTintColor(toolbarTextColor);
	}

	// Tints the player controls and texts; -1 takes the color from the toolbar theme.
	private void applyTintColor(final int tabLabelTextColor) {
		// Looks up the toolbar theme. If the attribute resolves to 0, the tint keeps its previous
		// value.
		if (tabLabelTextColor == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if (themeId != 0) {
				int color = ThemeUtils.getTextColor(this, themeId);
				tintColor = color;
			}
		} else {
			tintColor = tabLabelTextColor;
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			// SRC_IN recolors the icon while keeping its shape and transparency.
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		// The texts are looked up fresh here instead of through the cached fields, so they are
		// tinted even before those fields are set.
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(tintColor);
		}
		TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setTextColor(tintColor);
		}
		TextView timeViewTotal = (TextView)findViewById(R.id.time_total);
		if (timeViewTotal != null) {
			timeViewTotal.setTextColor(tintColor);
		}
		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(tintColor);
		}
		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(tintColor);
		}
	}
}
