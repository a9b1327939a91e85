/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, stream,
 * download or delete it. In onStart the activity binds to AudioService, which handles playback,
 * and to AudioCacheService, which holds downloaded copies, cache states and saved seek positions;
 * onStop unbinds both, so audioService and audioCacheService can be null at any time and most
 * methods check for that. loadTrack fills the header, status text, seek bar and menus for
 * trackIndex, and playTrack chooses between playing a local or cached copy, streaming, or starting
 * a download. Local broadcasts from the player, the file downloader and the cache keep the status
 * text, seek bar and menu items current; most download and cache broadcasts are handled only when
 * their URI matches the shown episode. Seek positions are copied into the cache service, so an
 * episode resumes where its bar was left.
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

public class Podcast_1620301699_780f8f9104_Episode extends AndromoActivity {

    /**
     * Static switch checked by onCreateContextMenu and onPrepareOptionsMenu. While it is false,
     * neither menu offers a download entry.
     */
    private static boolean downloadEnabled = true;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set just before bindService, so onStart does not bind a second time while a connection is
     * still pending. onStop unbinds when either this flag or audioServiceBound is set, so a
     * binding that was requested but never connected is still released.
     */
    private boolean audioBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private boolean cacheServiceBound;
    /**
     * Plays the same role for the cache service as audioBindRequested plays for the audio service,
     * paired with cacheServiceBound.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * The timeBlinker runnable flips this flag on each tick to alternate the current-time label
     * between visible and invisible.
     */
    private boolean labelVisible;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusTextView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private boolean audioServiceBound;
    int analyticsId = -1;
    /**
     * Position of the shown episode in playlist, or -1 while none is shown. Only loadTrack assigns
     * it, and only after playlist.getItem returns an item. onSaveInstanceState stores it under
     * "Track".
     */
    private int trackIndex = -1;
    private boolean showShareOption = true;
    /**
     * onStart replaces this with the saved preference. The play button and the Play context item
     * pass it to playTrack, while the Stream context item always passes STREAM.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Used only to post the delayed status restore that follows a cache deletion.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the play and pause icons and the time, status, track and date labels. applyColors
     * replaces it once a theme or toolbar color is known.
     */
    private int statusColor = -0x20000001;
    /**
     * Kept as single instances so updatePlayPauseButtons can swap the container's click listener
     * back and forth without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Looks the view up only when the field is empty. onStop clears the field, so the first call
     * after a restart finds the view again. Callers check the return value and then use the
     * seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's own state and falls back to defaultStatus when that state is
     * NONE or the service is unbound. For example, while playing a downloaded file the cache may
     * report DOWNLOADED, which is what gets shown; for a file the cache does not know, it reports
     * NONE and the caller's PLAYING is shown instead.
     */
    private CacheItem.CacheState resolveCacheStatus(String url, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState status = (audioCacheService != null) ? audioCacheService.getStatus(url) : CacheItem.CacheState.NONE;
        return (status != CacheItem.CacheState.NONE) ? status : defaultStatus;
    }

    /**
     * A color of -1 means "use the theme": the toolbar theme's text color is used, and if the
     * theme attribute resolves to 0, the previous statusColor is kept. SRC_IN paints the color
     * only where the icon has pixels, so the play and pause shapes keep their outline. Each view
     * is looked up on every call and skipped if it is absent.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                statusColor = ThemeUtils.getTextColor(this, toolbarThemeId);
            }
        } else {
            statusColor = color;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(statusColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(statusColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(statusColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(statusColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(statusColor);
        }
    }

    /**
     * startService keeps the player running after this screen unbinds. When the service is already
     * bound, onServiceConnected will not run again, so refreshProgress is called directly to
     * redraw the bar and buttons for the new playback.
     */
    private void startAndBindService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshProgress();
        }
    }

    /**
     * The item is added only if its id is not already in the menu, so an id can never appear
     * twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringResId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, stringResId);
        }
    }

    /**
     * STOPPED and READY clear the status line, and every other state shows its own label. The view
     * is looked up on demand because onStop clears the cached reference.
     */
    private void setStatusFromCache(CacheItem.CacheState cacheState) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if ((cacheState == CacheItem.CacheState.STOPPED) || (cacheState == CacheItem.CacheState.READY)) {
                statusTextView.setText("");
            } else {
                String status = cacheState.getLabel(this);
                statusTextView.setText(status);
            }
        }
    }

    /**
     * The maximum is reset on every update, and the bar hides once the position reaches the total.
     * For example, 500 of 1000 shows a half-filled bar, while 1000 of 1000 hides it. The
     * downloader reports long byte counts, which callers convert with
     * TimeFormatter.toProgressValue before passing them in.
     */
    private void updateDownloadProgress(int positionBytes, int totalBytes) {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setMax(totalBytes);
            downloadProgressBar.setProgress(positionBytes);
            downloadProgressBar.setVisibility(positionBytes < totalBytes ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Translates a player state from a broadcast into the UI; syncWithService applies the same
     * mapping when it reads the state from the bound service instead. In Paused the blinker stops,
     * so the time label stays still, while Playing, Stopped and Preparing keep it blinking.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState status) {
        updatePlayPauseButtons((status == AudioService.PlaybackState.Playing));

        if (status == AudioService.PlaybackState.Playing) {
            // refreshProgress also schedules progressUpdater, which keeps the bar moving while
            // playback lasts.
            refreshProgress();
            startTimeBlinker();
            CacheItem.CacheState cacheStatus = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
            setStatusFromCache(cacheStatus);
        } else if (status == AudioService.PlaybackState.Paused) {
            stopTimeBlinker();
            setStatusFromCache(CacheItem.CacheState.PAUSED);
        } else if(status == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startTimeBlinker();
            CacheItem.CacheState cacheStatus = resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
            setStatusFromCache(cacheStatus);
        } else  if (status == AudioService.PlaybackState.Preparing) {
            // A buffering message appears only for a remote item the cache does not already hold.
            // Local and cached items keep their current status text.
            startTimeBlinker();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if ((item != null) && item.isRemote()) {
                    if ((audioCacheService == null) || !audioCacheService.isAvailable(item.uri)) {
                        String message = getString (R.string.buffering);
                        setStatusMessage(message);
                    }
                }
            }
        }
    }
    
    /**
     * Records the status together with the service's current position when the service is on this
     * track, and the status alone when the position is -1. Needs a file, the cache service and a
     * playlist.
     */
    private void applyCacheState(String currentFile, CacheItem.CacheState cacheStatus) {
        if ((currentFile != null) && (audioCacheService != null) && (playlist != null)) {
            // getPosition is called only when isCurrentTrackPlaying has confirmed that
            // audioService is non-null and on this track.
            int seekPos = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
            if (seekPos != -1) {
                audioCacheService.setProgressAndStatus(currentFile, seekPos, cacheStatus);
            } else {
                audioCacheService.setStatus(currentFile, cacheStatus);
            }
        }
    }

    /**
     * Nothing happens without a playlist and a valid trackIndex. The playlist is given to the
     * service before any PLAY intent is sent, so the intent's TRACK_INDEX refers to this list.
     * Local and asset items always play directly. Remote items that are not live streams play from
     * the cache when a copy exists, stream when playerType is STREAM, and otherwise start a
     * download if canDownload allows it.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(trackIndex))
            return;
        if (audioService != null) {
            // Same player type value that onStart and the broadcast check in AudioServiceReceiver
            // use.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;
        // Only remote items that are not live streams enter the cache, stream and download paths
        // below.
        if (!item.isLocal() && !item.isAsset()) {
            if (!item.isLiveStream() && item.isRemote()) {
                if (audioCacheService == null) {
                    String message = getString(R.string.error_unable_to_access_cache);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (audioCacheService.isAvailable(item.uri)) {
                    Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null,  getApplicationContext(), AudioService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);
                    audioCacheService.setProgress(item.uri, position);
                    CacheItem.CacheState cacheStatus = CacheItem.CacheState.PLAYING;
                    if (audioService == null) {
                        cacheStatus = CacheItem.CacheState.PLAYING;
                    } else  if (isCurrentFile(audioService.getCurrentItem().uri)) {
                        if (audioService.isStreaming()) {
                            cacheStatus = CacheItem.CacheState.STREAMING;
                        }
                    }
                    setStatusFromCache(cacheStatus);
                    startAndBindService(intent);
                } else if (playerType == PlayerType.STREAM) {
                    Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);
                    audioCacheService.setProgress(item.uri, position);
                    CacheItem.CacheState cacheStatus = CacheItem.CacheState.STREAMING;
                    if (audioService == null) {
                        cacheStatus = CacheItem.CacheState.STREAMING;
                    } else if (isCurrentFile(audioService.getCurrentItem().uri)) {
                        if (!audioService.isStreaming()) {
                            cacheStatus = CacheItem.CacheState.PLAYING;
                        }
                    }
                    setStatusFromCache(cacheStatus);
                    startAndBindService(intent);
                } else if (canDownload(item.uri)) {
                    String fromUri = item.uri;
                    if ((fromUri != null) && (fromUri.length() > 0)) {
                        if (StorageUtils.isExternalStorageAvailable()) {
                            int position = getSeekPosition();
                            audioCacheService.setProgress(item.uri, position);
                            boolean succeeded = audioCacheService.startDownload(fromUri, true);
                            if (!succeeded) {
                                String message = getString(R.string.error_unable_to_start_download);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getString(R.string.error_external_storage_not_available);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        } else {
            // Local files and bundled assets need no cache. The position is still recorded when
            // the cache service is bound, so the bar restores on return.
            Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", this.trackIndex);
            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, position);
            }
            setStatusFromCache(CacheItem.CacheState.PLAYING);
            startAndBindService(intent);
        }
    }
    
    /**
     * Shows exactly one of play and pause. The container's click runs the opposite action: pause
     * while playing, play otherwise. Views are looked up on demand and skipped if missing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener((playing) ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            this.playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false while the cache service is unbound. Otherwise it allows any state except the
     * four listed, so NONE, ERROR or CANCELLED all permit a new download attempt.
     */
    private boolean canDownload(String fromUri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return (status != CacheItem.CacheState.QUEUED)
                && (status != CacheItem.CacheState.DOWNLOADING)
                && (status != CacheItem.CacheState.DOWNLOADED)
                && (status != CacheItem.CacheState.PLAYING);
    }

    /**
     * If there is no playlist or getItem returns null, nothing changes, including trackIndex.
     * trackIndex is assigned before everything below, because getCurrentFileUrl and the menu and
     * status helpers read it.
     */
    private void loadTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        trackIndex = index;
        String title = item.title;
        String description = item.description;
        String dateStr = "";
        // A date that parses is shown relative to now with minute resolution (60 * 1000 ms) and
        // abbreviated month and relative units. A date string that does not parse is shown as-is,
        // and an absent date hides the date line.
        if ((item.date != null) && (item.date.length() > 0)) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), (long) (60 * 1000), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
                dateStr = relativeDate.toString();
            } else {
                dateStr = item.date;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        String trackStr = null;
        if ((trackIndex != -1) && (playlist != null)) {
            // The position is shown 1-based. For example, trackIndex 0 in a 12-item playlist
            // passes 1 and 12 to the x_of_y string.
            trackStr = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
        }
        if (trackText != null) {
            if (trackStr != null) {
                trackText.setText(trackStr);
                trackText.setVisibility(View.VISIBLE);
            } else {
                trackText.setVisibility(View.GONE);
            }
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if ((dateStr != null) && (dateStr.length() > 0)) {
            if (dateText != null) {
                dateText.setText(dateStr);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // Only a null description gets the fallback text; any other value is shown as given.
            if (description == null) {
                descriptionText.setText(getString(R.string.no_description));
            } else {
                descriptionText.setText(description);
            }
        }

        TextView artistHeader = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
            if (artistHeader != null)
                artistHeader.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeader != null)
                artistHeader.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // The progress bar stays visible only while the cache reports DOWNLOADING;
        // FileDownloaderReceiver updates it in that case.
        updateStatusFor(item.uri);
        CacheItem.CacheState cacheState = getCacheStatus(item.uri);
        if (cacheState != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        int duration = item.duration;
        // item.duration is multiplied by 1000 to match the scale used for positions and
        // audioService.getDuration. For example, 1800 gives a maximum of 1,800,000. A duration of
        // 0 or less leaves the total label and maximum unchanged.
        if (duration > 0) {
            String totalTimeStr = TimeFormatter.formatDuration(duration);
            setTotalTime(totalTimeStr);
            if (getSeekBar() != null) {
                seekBar.setMax(duration * 1000);
            }
        }

        // Runs after the maximum is set, because a SeekBar clamps its progress to the current
        // maximum and a saved position could otherwise be cut short.
        restoreSeekPosition(item.uri);

        updateGotoCurrentItem();
        updateMenuItems();
        // Applies the bound player's current state to the newly loaded episode.
        syncWithService();
        String activityTitle = getActivityTitleForAnalytics();
        String name = "Podcast (" + ResourceHelper.getResourceName(this, analyticsId) + ")";
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whatever its state and
     * whichever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares only the playlist's own current index with the shown track; the service is not
     * consulted.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState state = audioCacheService.getStatus(fromUri);
        return (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * True whenever the service holds this playlist and its trackIndex equals the shown one,
     * whether it is playing, paused or stopped. Several callers add an isPlaying or isPaused check
     * of their own.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())
                && (audioService.trackIndex == trackIndex));
    }

    /**
     * A null or empty name never matches, so an empty broadcast value cannot match the empty
     * string returned when nothing is shown.
     */
    private boolean isCurrentFile(String filename) {
        return (filename != null) && (filename.length() > 0) && filename.equals(getCurrentFileUrl());
    }

    /**
     * Returns NONE when the cache service is unbound.
     */
    private CacheItem.CacheState getCacheStatus(String fromUri) {

        if (audioCacheService != null) {
            return audioCacheService.getStatus(fromUri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Acts only when the service is on this playlist and track. Otherwise a pause from this screen
     * could stop a different episode. The cache is marked PAUSED before the PAUSE intent goes to
     * the service.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns 0 when the bar is not in the layout, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    private void setStatusMessage(String message) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    /**
     * Returns an empty string when no playlist or item is available. isCurrentFile and the
     * broadcast receivers reject empty names, so that value never matches a broadcast.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void updateStatusFor(String fromUri) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
            setStatusFromCache(status);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only a stored position above 0 is applied; 0 puts the bar back to 0:00.
     */
    private void restoreSeekPosition(String currentFile) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(currentFile);
            if ((position > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                resetSeekBar();
            }
        }
    }

    /**
     * Visible only while the service holds this playlist and the playlist's current index differs
     * from the shown track. The menu is invalidated only when visibility actually changes, which
     * avoids rebuilding it on every track load.
     */
    private void updateGotoCurrentItem() {
        if (goToCurrentTrackItem != null) {
            boolean currentVisible = goToCurrentTrackItem.isVisible();
            boolean visible = (audioService != null) &&
                (trackIndex != -1) &&
                (isPlaylistPlaying()) &&
                (!isCurrentTrack());
            if (currentVisible != visible) {
                goToCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * "Cacheable" means remote and not yet cached. Download needs that plus canDownload, cancel
     * needs that plus a DOWNLOADING state, and delete needs a remote item with a cached copy.
     * Without the cache service or a playlist, all three are hidden. A menu rebuild runs
     * onPrepareOptionsMenu, which recomputes these with its own rules: cancel also shows while
     * QUEUED, and downloadEnabled is checked there.
     */
    private void updateMenuItems() {
        boolean refresh = false;
        if ((audioCacheService != null) && (playlist != null)) {
            String currentFile = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean cacheable = (item != null) && item.isRemote() && !audioCacheService.isAvailable(currentFile);
            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean visible = cacheable && canDownload(currentFile);
                if (currentVisible != visible) {
                    downloadItem.setVisible(visible);
                    refresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                boolean visible = cacheable && isDownloading(currentFile);
                if (currentVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    refresh = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                boolean visible = (item != null) && item.isRemote() && audioCacheService.isAvailable(getCurrentFileUrl());
                if (currentVisible != visible) {
                    deleteItem.setVisible(visible);
                    refresh = true;
                }
            }
        } else {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refresh = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refresh = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refresh = true;
            }
        }
        if (refresh) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * Does nothing while unbound. It reads the state directly from the service so the screen
     * matches after a track load, applying the same mapping as onPlaybackStateChanged.
     */
    private void syncWithService() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState status = audioService.getState();
            if (status == AudioService.PlaybackState.Playing) {
                refreshProgress();
                startTimeBlinker();
                String currentFile = getCurrentFileUrl();
                CacheItem.CacheState cacheStatus = resolveCacheStatus(currentFile, CacheItem.CacheState.PLAYING);
                setStatusFromCache(cacheStatus);
            } else if (status == AudioService.PlaybackState.Paused) {
                stopTimeBlinker();
                setStatusFromCache(CacheItem.CacheState.PAUSED);
            } else if (status == AudioService.PlaybackState.Stopped){
                resetSeekBar();
                startTimeBlinker();
                String currentFile = getCurrentFileUrl();
                CacheItem.CacheState cacheStatus = resolveCacheStatus(currentFile, CacheItem.CacheState.STOPPED);
                setStatusFromCache(cacheStatus);
            } else if (status == AudioService.PlaybackState.Preparing) {
                startTimeBlinker();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(item.uri))) {
                        String message = getString (R.string.buffering);
                        setStatusMessage(message);
                    }
                }
            }
        }
    }

    /**
     * Looks the bar up if needed and resets both the bar and the time label to zero, even when the
     * bar is not in the layout.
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
     * Looks the bar up again on every call. If the service is prepared and on this track, the
     * maximum, position and total come from the player, and the next tick is scheduled while it
     * plays. Otherwise the bar shows the position saved in the cache, and the maximum loadTrack
     * set is kept. The change listener is reinstalled on each call, and the buttons are updated
     * last.
     */
    private void refreshProgress() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null)) {
            boolean inPlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
            if (audioService.isPrepared() && inPlaylist) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                // A position of 0 or less shows 0:00 rather than a formatted zero.
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = audioService.getDuration();
                if (total > 0) {
                    setTotalTime(TimeFormatter.formatTime(total));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                int progress = 0;
                if ((audioCacheService != null) && (item != null)) {
                    progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without the cache service or an item, the bar resets to 0 but the time label
                    // is left as it was.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser filters out the setProgress calls made by the updater and the
                    // broadcasts, so only a drag causes a seek. The service seeks only when it is
                    // on this track, but the position is always saved to the cache, and playTrack
                    // later sends it as SEEK_TO.
                    if (fromUser && (audioService != null)) {
                        boolean inPlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
                        if (inPlaylist) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons((audioService.isPlaying() && inPlaylist));
        }
    }

    /**
     * Stops the blinking; the label keeps whichever visibility the last tick gave it.
     */
    private void stopTimeBlinker() {
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
    }

    /**
     * Does nothing until setCurrentTime has looked up timeCurrentView at least once. After
     * starting, the label is forced visible so blinking begins from a shown state.
     */
    private void startTimeBlinker() {
        if ((timeBlinker != null) && (timeCurrentView != null)) {
            timeBlinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // The activity finishes before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * The ids handled here are those that onCreateContextMenu adds. Cases that break instead of
     * returning reach the final return true below the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return super.onContextItemSelected(item);
            case 14:  { // Stream
                playTrack(PlayerType.STREAM);
                break;
            }
            case 15: { // Play
                playTrack(playerMode);
                break;
            }
            case 16: { // Pause
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            }
            case 17: { // Stop
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            // Runs whenever the service holds this playlist, even if it is on another track. The
            // saved position is cleared for the playlist's current item, while the bar resets only
            // if the service is on the shown track.
            case 18: { // Rewind
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            case 11: // Download and Play
                if (playlist == null) {
                    return true;
                }
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem == null) {
                    return true;
                }
                // A fresh request code keeps this autoplay PendingIntent distinct from earlier
                // ones, which would otherwise be matched and reused by the system.
                int requestCode = RequestCodes.next();
                PendingIntent autoplayIntent = Podcast_1620301699_780f8f9104.createAutoplayIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                // With the cache service bound, the download is queued directly. Otherwise a
                // DOWNLOAD intent carries the URI, the autoplay flag and the PendingIntent, so the
                // service starts and queues it on its own.
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(getCurrentFileUrl(), false, true, autoplayIntent);
                } else {
                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(intent);
                }
                break;
            // Same fallback as above, without autoplay and without a PendingIntent.
            case 12: { // Download only
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUrl(), false);
                } else {
                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13: { // Cancel Download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            }
            // With the cache service unbound, a DELETE intent starts the service to remove the
            // cached copy. Either way, the result comes back as a DELETED broadcast.
            case 19: { // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            }
        }
        String title = getActivityTitleForAnalytics();

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1620301699_780f8f9104_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Fills the controls stub, wires play and pause, and registers them and their container for
     * the context menu, so a long press opens the menu built in onCreateContextMenu. Colors are
     * applied last, after the stub's views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1620301699_780f8f9104_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID (-1) lets the inflated layout keep the id from its own XML, so lookups by
            // R.id.music_controls still find it.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        if (buttonsView== null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (analyticsId == -1) {
            analyticsId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301699_780f8f9104");
        }
        // Bundle.getInt returns 0 when the key is missing. The restored index stays in trackIndex,
        // and onStart loads it once the playlist is obtained.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1620301699_780f8f9104_PlaylistManager.getCurrentPlaylist();

                loadTrack(trackIndex);
            }
        }
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // Hardware volume keys then adjust the media stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyColors(-1);
    }

    /**
     * The header is always set, but items need both the cache service and a playlist. A local item
     * or a cached copy gets play, pause and stop by player state. An uncached remote item gets
     * download, cancel, stream, pause and stop instead. Rewind appears when the bar is past 0, and
     * delete appears when a cached copy exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService == null) || (playlist == null)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        boolean cacheable = (item != null) && item.isRemote();
        if (!cacheable || audioCacheService.isAvailable(getCurrentFileUrl())) {
            boolean playing = audioService != null;
            // Play is offered unless the service is actively playing this very track.
            if (!playing || !isCurrentTrackPlaying() || !audioService.isPlaying()) {
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            if (downloadEnabled && canDownload(getCurrentFileUrl())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileUrl())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Stream is hidden while the file is already streaming, downloading, downloaded,
            // playing or paused.
            boolean streamable = true;
            if (audioCacheService != null) {
                CacheItem.CacheState status = audioCacheService.getStatus(getCurrentFileUrl());
                streamable = (status != CacheItem.CacheState.STREAMING) &&
                        (status != CacheItem.CacheState.DOWNLOADING) &&
                        (status != CacheItem.CacheState.DOWNLOADED) &&
                        (status != CacheItem.CacheState.PLAYING) &&
                        (status != CacheItem.CacheState.PAUSED);
            }
            if (streamable) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        if (audioCacheService.isAvailable(getCurrentFileUrl())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * References to the toggled items are kept so updateMenuItems and onPrepareOptionsMenu can
     * change them later without searching the menu. When sharing is disabled, the share item is
     * removed from the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, optionsMenu);
        goToCurrentTrackItem = optionsMenu.findItem(R.id.goto_current_track);
        downloadItem = optionsMenu.findItem(R.id.download);
        cancelDownloadItem = optionsMenu.findItem(R.id.cancel_download);
        deleteItem = optionsMenu.findItem(R.id.delete);

        if (showShareOption) {
            MenuItem item = optionsMenu.findItem((R.id.share));

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, optionsMenu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The playlist is replaced only when the manager has one, and a track is loaded only when the
     * new intent names one. Otherwise the shown episode stays.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null)
            return;

        setIntent(intent);
        Playlist playlist = Podcast_1620301699_780f8f9104_PlaylistManager.getCurrentPlaylist();
        int trackIndex = -1;
        if (playlist != null) {
            this.playlist = playlist;
        }
        trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1) {
            loadTrack(trackIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Jumps to the playlist's current track. A toast explains when there is no playlist or
            // no current track.
            case R.id.goto_current_track: {
                String errorMessage = null;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    } else {
                        errorMessage = getString(R.string.no_current_track);
                    }
                } else {
                    errorMessage = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUrl(), false);
                } else {
                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }                return true;
            }
            case R.id.rewind: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setProgress(currentItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            // Builds text of the form title (subtitle, artist, date) followed by a space and the
            // episode URI, and sends it through ACTION_SEND inside the listening_to string. For
            // example, a title "Ep 5" with only an artist "Host" and a parseable date becomes "Ep
            // 5 (Host, <short date>) <uri>". Without a playlist, the activity title is shared
            // instead.
            case R.id.share: {
                String message = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem episodeItem = playlist.getItem(trackIndex);
                    if (episodeItem != null) {
                        String itemTitle = episodeItem.title;
                        String itemSubTitle = episodeItem.subtitle;
                        String itemArtist = episodeItem.artist;
                        String itemSubmitted = episodeItem.date;

                        boolean hasSubTitle = (itemSubTitle != null) && (itemSubTitle.length() > 0);
                        boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
                        boolean hasDate = (itemSubmitted != null) && (itemSubmitted.length() > 0);
                        if (hasSubTitle || hasArtist || hasDate) {
                            itemTitle += " (";
                            if (hasSubTitle) {
                                itemTitle += itemSubTitle;
                                if (hasArtist) {
                                    itemTitle += ", " + itemArtist;
                                }
                                if (hasDate) {
                                    // A date that does not parse is left out, and the comma that
                                    // would precede it goes with it.
                                    Date date = DateParser.parse(itemSubmitted);
                                    if (date != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasArtist) {
                                itemTitle += itemArtist;
                                if (hasDate) {
                                    Date date = DateParser.parse(itemSubmitted);
                                    if (date != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(itemSubmitted);
                                if (date != null) {
                                    itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle += ")";
                        }
                        message = itemTitle + " ";
                        message += episodeItem.uri;
                    }
                    title = message;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String sharedText = getString(R.string.listening_to, title);
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                return true;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Go-to-current is visible when the service holds this playlist and that playlist's current
     * index is set and differs from the shown track. The download entries need downloadEnabled,
     * the cache service and a playlist; without them, all three are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        if (goToCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean visible = false;
                boolean inPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                visible = inPlaylist && (currentIndex != -1) && (currentIndex != trackIndex);

                goToCurrentTrackItem.setVisible(visible);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            String currentFile = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean cacheable = (item != null) && item.isRemote() && !audioCacheService.isAvailable(currentFile);
            if (downloadItem != null) {
                    downloadItem.setVisible(cacheable && canDownload(currentFile));
            }
            if (cancelDownloadItem != null) {
                // Cancel stays visible while the download is queued as well as while it is
                // downloading.
                cancelDownloadItem.setVisible(cacheable && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.isAvailable(getCurrentFileUrl()));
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

        return super.onPrepareOptionsMenu(optionsMenu);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate reads this back on recreation, and onStart then reloads that track.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Obtains the playlist if none is held and loads either the retained track or the intent's
     * TRACK_INDEX. It then reads the player preference, binds both services and registers the
     * three receivers, finishing with a refresh of the bar. onStop undoes the bindings and
     * registrations, so each start sets them up once.
     */
    @Override
    public void onStart() {
        super.onStart();
        int trackIndex = -1;

        if (playlist == null) {
            playlist = Podcast_1620301699_780f8f9104_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                loadTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        playerMode = PodcastPreferences.getPlayerType(this);

        // The audio service is only bound here, not started. It keeps running after unbinding only
        // if a PLAY intent has started it.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it outlives this screen. If the cache
        // service is already bound, the cache files are set and preloaded again, just as in
        // onServiceConnected.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload("Podcast_1620301699_780f8f9104_cache.dat");
            }
        }

        // Receivers are created only when absent. onStop unregisters each one and clears its
        // field, so a later onStart registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        // Draws the bar from the cache or the player as they stand now; the connection callbacks
        // refresh it again once binding completes.
        refreshProgress();
    }

    /**
     * The cache is asked to save before its reference is cleared below. Both bindings are released
     * even if they were only requested, and their flags reset so the next onStart binds again. The
     * view fields are cleared so they are looked up again afterwards.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioServiceBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        statusTextView = null;
        seekBar = null;
    }

    /**
     * A primary color of -1 leaves the backgrounds unchanged. The dark color always goes to
     * applyColors, where -1 falls back to the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(primaryDarkColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Follows the player's broadcasts. State changes count only when the player type matches the
     * value this screen sends, the playlist's current index is the shown track and the broadcast
     * item is that playlist's current item; any other state change resets the bar and shows play.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");

                boolean synced = (playerType == 2) &&
                                    (playlist != null) &&
                                    (currentItem != null) &&
                                    (playlist.getCurrentIndex() == trackIndex) &&
                                    currentItem.isSameAs(playlist.getCurrentItem());
                if (synced) {
                    // Enum.valueOf throws if STATE is null or is not the name of a PlaybackState.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoCurrentItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startTimeBlinker();
                }
            } else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {

                // Applied only for the shown file. The bar and label follow the reported position,
                // which is also saved to the cache so a later visit restores it.
                String file = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the player to a new track only while the service holds this
                // playlist.
                int newTrackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                // ERROR is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusFromCache(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playerMode);
            String title = getActivityTitleForAnalytics();
        }
    }

    /**
     * Posted on the bar, so it runs on the UI thread. It reschedules itself every 1000 ms while
     * playing and ends once playback pauses or stops, or once the bar or service is gone. The bar
     * is updated only when the service is on the shown track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                boolean inPlaylist = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex));
                if (inPlaylist) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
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
     * Handles the shown file's download progress, cancellation and errors. PROGRESS, CANCELLED and
     * ERROR each also refresh the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    long position = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);
                    String status;
                    // A known total gives "x of y" text and a filled bar. A total of 0 means the
                    // size is unknown, so only the byte count is shown and the bar is not touched.
                    if (totalSize > 0) {
                        status = TimeFormatter.formatProgress(context, position, totalSize, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(status);
                        updateDownloadProgress(TimeFormatter.toProgressValue(position), TimeFormatter.toProgressValue(totalSize));
                    } else {
                        status = TimeFormatter.formatByteCount(context, position, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(status);
                    }

                    updateMenuItems();
                }
            } else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {

                    setStatusFromCache(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is shown inside error_message.
                    // Otherwise the generic ERROR label is used.
                    if ((message != null) && (message.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusFromCache(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles cache events for the shown file. After loading, download completion, deletion,
     * cancellation, errors or status changes, the status text and menu items are refreshed.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                // Only the two cache files that onStart and the cache connection preload cause a
                // menu refresh.
                if ((filename != null) &&
                        (filename.equals("audio_cache.dat") ||
                         filename.equals("Podcast_1620301699_780f8f9104_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }
            } else if (("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {

                // Completion and "already cached" get the same handling: the bar hides, the menu
                // switches to delete, and DOWNLOADED is recorded with the current position if the
                // player is on this track.
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusFromCache(CacheItem.CacheState.DOWNLOADED);
                    applyCacheState(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    // The deleted message shows first. After 4500 ms, the status falls back to the
                    // player's state if it is playing or paused, and otherwise to the cache's
                    // state for the file.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CacheItem.CacheState cacheStatus;
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        cacheStatus = CacheItem.CacheState.PLAYING;
                                        setStatusFromCache(cacheStatus);
                                    } else if (audioService.isPaused()) {
                                        cacheStatus = CacheItem.CacheState.PAUSED;
                                        setStatusFromCache(cacheStatus);
                                    }  else  if (audioCacheService != null) {
                                        cacheStatus = audioCacheService.getStatus(getCurrentFileUrl());
                                        setStatusFromCache(cacheStatus);
                                    }
                                } else  if (audioCacheService != null) {
                                    cacheStatus = audioCacheService.getStatus(getCurrentFileUrl());
                                    setStatusFromCache(cacheStatus);
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    String message = context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast_1620301699_780f8f9104_Episode.this, message, Toast.LENGTH_LONG).show();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {

                    setStatusFromCache(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusFromCache(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS carries a CacheState name; valueOf throws on a name that is not a
                // constant, and a null STATUS is skipped.
                String currentFile = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
                if ((currentFile != null) && (currentFile.length() > 0) && currentFile.equals(getCurrentFileUrl())) {
                    String statusString = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
                    if (statusString != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                        setStatusFromCache(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * The binder holds a reference that can yield null, in which case the screen is not marked
     * bound. An empty service playlist is replaced with ours. A matching one is adopted, so
     * indexes and state refer to the same object. A different one is replaced only while the
     * player is not preparing, playing or paused, so a running episode from elsewhere keeps going.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder service = (ServiceBinder) binder;
            audioService = (AudioService) service.serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            refreshProgress();

            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                    } else if ((serviceList.playbackState != AudioService.PlaybackState.Preparing) && (serviceList.playbackState != AudioService.PlaybackState.Playing) && (serviceList.playbackState != AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                supportInvalidateOptionsMenu();

                // If the service is paused on the shown track's item, blinking stops so the paused
                // time stays steady, as onPlaybackStateChanged does for Paused.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem current = playlist.getCurrentItem();
                        if ((current != null) && current.isSameAs(audioService.getCurrentItem())) {
                            stopTimeBlinker();
                        }
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist only if
                // the player type matches and the service's stored class name equals this class or
                // contains the stored fragment, and then it shows the track the service is on.
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() > 0) && (audioService.getPlayerType() == 2)) {
                    String activityClassName = getClass().getName();
                    boolean match = activityClassName.equals(serviceList.className) || activityClassName.contains(serviceList.classNameFragment);
                    if (match) {
                        playlist = serviceList;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioBindRequested stays set, so onStop still calls unbindService for this
            // connection.
            audioServiceBound = false;
            audioService = null;
        }
    };
    /**
     * Once connected, the cache loads its data files, then the shown episode's status and menu
     * items are refreshed. The saved seek position is restored only when the player is not on this
     * track, since the player's live position takes precedence.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder service = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) service.serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload("Podcast_1620301699_780f8f9104_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        boolean playerVisible = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
                        if (!playerVisible) {
                            restoreSeekPosition(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Each tick flips the current-time label's visibility and has no effect until that view has
     * been looked up. startTimeBlinker and stopTimeBlinker control when ticks run.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((labelVisible) ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });
}
