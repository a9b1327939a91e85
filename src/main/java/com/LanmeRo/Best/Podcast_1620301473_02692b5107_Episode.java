/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download or delete it. onStart chooses the playlist and track, binds AudioService and
 * AudioCacheService, and registers three local broadcast receivers; onStop saves the cache,
 * unbinds both services and unregisters the receivers. User actions become PLAY, PAUSE, STOP,
 * DOWNLOAD or DELETE intents, or direct calls on a bound service. The receivers and the two
 * ServiceConnection callbacks push state back into the play and pause buttons, seek bar, time and
 * status texts, download progress bar and menu items. Most helpers read the shared playlist and
 * trackIndex through getCurrentFileUrl and guard against unbound services, because binding
 * completes asynchronously.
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

import com.LanmeRo.Best.CacheItem.CacheState;

import java.util.Date;

public class Podcast_1620301473_02692b5107_Episode extends AndromoActivity {

    /**
     * Read by onCreateContextMenu and onPrepareOptionsMenu. When it is false, neither of them
     * offers the download entries.
     */
    private static final boolean downloadsEnabled = true; // we can handle downloads for this activity

    /**
     * Static, so it is shared by every instance of this activity. It is used only by
     * isParentReachable.
     */
    private static final AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Resource id of the podcast feed. onCreate looks it up while it is still -1, and loadTrack
     * uses it to build a screen name.
     */
    int podcastId = -1;

    /**
     * Index into playlist of the episode on screen, or -1 when none is loaded. loadTrack changes
     * it only after the item lookup succeeds. It is saved under "Track" so it survives recreation.
     */
    private int trackIndex = -1;

    /**
     * Taken from the playlist manager. Once the audio service binds, it may be replaced by the
     * service's own instance when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Set from the toolbar swatch and painted behind the controls and the header.
     */
    private int toolbarColor;
    /**
     * Starting tint, replaced by applyTintColor from onCreate and again when the toolbar swatch
     * arrives.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * audioServiceBound turns true in onServiceConnected, and playerBindPending marks that
     * bindService was called before that callback ran. onStop unbinds when either flag is set and
     * then clears both.
     */
    private boolean audioServiceBound;
    private boolean playerBindPending;

    /**
     * Both stay null until their ServiceConnection callback runs, and become null again after
     * onStop or a disconnect, so every use checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * playMode is reread from PodcastPreferences in each onStart. The play button and context item
     * 15 use it, while context item 14 always passes STREAM.
     */
    private boolean showShareButton = true;
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * These views are looked up lazily on first use. onStop clears statusText and seekBar so they
     * are found again after the activity comes back.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private SeekBar seekBar;
    private TextView statusText;
    private ProgressBar downloadProgress;

    /**
     * Holds the visibility that the next blink tick applies; each tick flips it.
     */
    private boolean timeVisible;

    /**
     * Used only to post the delayed status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    // toggles the current time text on each tick while blinking
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // timeCurrentText is cached only once setCurrentTimeText or stopTimeBlink has run, so
            // ticks before that do nothing.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(timeVisible ? View.VISIBLE: View.INVISIBLE);

                // timeVisible starts false, so the first tick hides the text and sets the flag to
                // true. The second tick shows the text again, and so on.
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Each receiver is created and registered in onStart only while its field is null. onStop
     * unregisters it and nulls the field, so a receiver is registered at most once per start.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Captured in onCreateOptionsMenu so their visibility can change without the Menu.
     * updateGotoTrackItem, updateDownloadMenuItems and onPrepareOptionsMenu all toggle them.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Finds the seek bar only when the field is empty. Callers then use the seekBar field directly
     * once this has returned non-null.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Uses the cache service's status for url and falls back to defaultState when the service is
     * unbound or reports NONE. For example, a file that is downloaded and playing keeps
     * DOWNLOADED, while an uncached stream gets PLAYING.
     */
    private CacheState resolveCacheState(String url, CacheState defaultState) {
        CacheState state = (audioCacheService != null) ? audioCacheService.getStatus(url) : CacheState.NONE;

        if (state == CacheState.NONE)
            state = defaultState;

        return state;
    }

    private void applyTintColor(int color) {
        // -1 takes the text color from the toolbar theme
        if (color == -1) {
            // When the toolbar_theme attribute resolves to 0, tintColor keeps its previous value
            // and that value is applied below.
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
                tintColor = ThemeUtils.getTextColor(this, themeId);
        }
        else
            tintColor = color;

        // The play and pause icons get an SRC_IN color filter, which keeps their shape and fills
        // it with tintColor. The five text views below take tintColor as their text color.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(tintColor);

        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null)
            statusView.setTextColor(tintColor);

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setTextColor(tintColor);

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null)
            trackView.setTextColor(tintColor);

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null)
            dateView.setTextColor(tintColor);
    }

    /**
     * startService keeps the player running even after this activity unbinds. If the service is
     * not yet bound, the seek bar is set up in onServiceConnected. Otherwise it is set up at once.
     */
    private void startPlaybackService(Intent serviceIntent) {
        startService(serviceIntent);

        if (!audioServiceBound) {
            playerBindPending = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
            setupSeekBar();
    }

    /**
     * Skips an id that is already in the menu, so repeated calls never duplicate an entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, resourceId);
    }

    /**
     * STOPPED and READY clear the status text; every other state shows its own label.
     */
    private void setStatusState(CacheState state) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
            if (state == CacheState.STOPPED || state == CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(state.getLabel(this));
    }

    /**
     * The bar is visible only while progress is below max. For example, 40 of 100 shows it, 100 of
     * 100 hides it, and 0 of 0 hides it as well.
     */
    private void updateDownloadProgress(int progress, int max) {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a broadcast playback state onto the controls. Playing refreshes the seek bar and ends
     * blinking, Paused makes the time blink, and Stopped zeroes the bar. Preparing shows
     * "buffering" only for a remote item that is not cached, and leaves cacheState as NONE so
     * setStatusState is skipped.
     */
    private void updatePlaybackState(AudioService.PlaybackState state) {
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

        CacheState cacheState = CacheState.NONE;

        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopTimeBlink();

            cacheState = resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING);
        }
        else if (state == AudioService.PlaybackState.Paused) {
            startTimeBlink();

            cacheState = CacheState.PAUSED;
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopTimeBlink();

            cacheState = resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED);
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            stopTimeBlink();

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(item.uri)))
                    setStatusMessage(getString(R.string.buffering));
            }
        }

        if (cacheState != CacheState.NONE)
            setStatusState(cacheState);
    }

    /**
     * Records state for uri in the cache service. It also stores the player position, but only
     * when the player is on this activity's track.
     */
    private void updateCacheStatus(String uri, CacheState state) {
        if (uri == null || audioCacheService == null || playlist == null)
            return;

        int pos = -1;
        if (isPlayingCurrentTrack())
            pos = audioService.getPosition();

        // A position of -1 means the audio service is not on this track, so only the state is
        // recorded and the stored progress is left unchanged.
        if (pos != -1)
            audioCacheService.setProgressAndStatus(uri, pos, state);
        else
            audioCacheService.setStatus(uri, state);
    }

    private void startPlayback(PlayerType playerType) {
        // Order of checks: local or bundled items play at once; restricted or non-remote items
        // stop here; without the cache service nothing remote can start; a cached file plays;
        // STREAM mode streams; otherwise a download starts if allowed. When none applies, nothing
        // happens.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // the audio service plays from this activity's playlist
        if (audioService != null) {
            // The service receives this playlist before any branch below is chosen, including the
            // branches that return without starting playback.
            audioService.setPlaylist(playlist);
            // 2 is the same value put in the PLAYER_TYPE extra of every PLAY and START intent
            // here, and the value that the receiver and onServiceConnected accept as this
            // activity's player.
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        Intent startIntent;

        if ((item.isLocal() || item.isAsset())) {
            // SEEK_TO carries the seek bar's current progress, so playback starts where the bar
            // sits. The same value is stored as the item's progress just below.
            startIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY",
                                     null,
                                     getApplicationContext(),
                                     AudioService.class)
            .putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex)
            .putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2)
            .putExtra("com.LanmeRo.Best.extra.SEEK_TO", getSeekPosition());

            int pos = getSeekPosition();

            if (audioCacheService != null)
                audioCacheService.setProgress(item.uri, pos);

            // Local and bundled items never go through the cache, so the status is set to PLAYING
            // directly.
            setStatusState(CacheState.PLAYING);
            startPlaybackService(startIntent);
        }
        else if (item.isRestricted() || !item.isRemote())
            return;
        else if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        else if (audioCacheService.isAvailable(item.uri)) {
            startIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY",
                                     null,
                                     getApplicationContext(),
                                     AudioService.class)
            .putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex)
            .putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2)
            .putExtra("com.LanmeRo.Best.extra.SEEK_TO", getSeekPosition());

            int pos = getSeekPosition();

            audioCacheService.setProgress(item.uri, pos);

            // The status is STREAMING only if the service is already on this file and streaming
            // it; otherwise it is PLAYING.
            setStatusState((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING));

            startPlaybackService(startIntent);
            return;
        }
        else if (playerType == PlayerType.STREAM) {
            startIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY",
                                     null,
                                     getApplicationContext(),
                                     AudioService.class)
            .putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex)
            .putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2)
            .putExtra("com.LanmeRo.Best.extra.SEEK_TO", getSeekPosition());

            int pos = getSeekPosition();

            audioCacheService.setProgress(item.uri, pos);

            // This is the reverse of the cached case: the status is PLAYING only if the service is
            // already on this file and not streaming it; otherwise it is STREAMING.
            setStatusState((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming() ? CacheState.PLAYING : CacheState.STREAMING));

            startPlaybackService(startIntent);
            return;
        }
        else if (canDownload(item.uri)) {
            String fromUri = item.uri;

            if (fromUri == null || fromUri.length() <= 0)
                return;

            if (!StorageUtils.isExternalStorageAvailable()) {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                return;
            }

            // The current seek position is stored before the download starts, so
            // restoreSeekProgress finds it once the file exists.
            audioCacheService.setProgress(item.uri, getSeekPosition());

            if (!audioCacheService.startDownload(fromUri, true))
                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();

            return;
        }
    }

    /**
     * The click listener of the buttons container is swapped as well. Tapping anywhere on it
     * pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener: playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE: View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE: View.GONE);
    }

    /**
     * Returns false without the cache service. Otherwise it is true unless the file is QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING.
     */
    private boolean canDownload(final String fromUri) {
        if (audioCacheService == null)
            return false;

        CacheState state = audioCacheService.getStatus(fromUri);

        return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    }

    /**
     * When there is no playlist or getItem yields null, it returns before touching any view, so
     * the previous track stays on screen.
     */
    private void loadTrack(int index) {
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;

        // Set before any view is filled, because the helpers called later reach the item through
        // getCurrentFileUrl.
        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String date = "";

        // A parsable date is shown relative to now, with a resolution of one minute and
        // abbreviated months. Text that DateParser cannot parse is shown as it stands.
        if (item.date != null && item.date.length() > 0) {
            Date itemDate = DateParser.parse(item.date);
            Date currentTime = new Date();
            if (itemDate != null)
                date = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), currentTime.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            else
                date = item.date;
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null)
            titleView.setText(title);

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The position is one-based: index 0 in a five-item playlist gives x_of_y with 1 and
            // 5.
            String pos = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackView != null) {
                trackView.setText(pos);
                trackView.setVisibility(View.VISIBLE);
            }
        }
        else if (trackView != null)
            trackView.setVisibility(View.GONE);

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        }
        else if (dateView != null)
            dateView.setVisibility(View.GONE);

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        // Falls back to the no_description string when the item has no description.
        if (descriptionView != null)
            descriptionView.setText(description == null ? getString(R.string.no_description) : description);

        TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);

        String artist = "";

        if (artist.length() > 0) {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.VISIBLE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.GONE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.GONE);
            if (artistTextView != null)
                artistTextView.setVisibility(View.GONE);
        }

        // The status text follows the cache service's state for the newly loaded file.
        updateStatusForFile(item.uri);

        // keep the download progress indicator visible while the item is still downloading

        if (getCacheStatus(item.uri) != CacheState.DOWNLOADING)
            hideDownloadProgress();

        // A positive duration sets the total time text and a seek bar max of duration times 1000;
        // for example, 90 gives a max of 90000. Otherwise the previous max and total text remain.
        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatDuration(item.duration));

            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }

        // The progress is restored after the max is set, because SeekBar clamps progress to its
        // current max.
        restoreSeekProgress(item.uri);

        updateGotoTrackItem();
        updateDownloadMenuItems();

        // Runs last, so a bound service's live state wins over the cached state shown above.
        syncPlaybackState();

        String activityTitle = getActivityTitleForAnalytics();
        String screenName = "Podcast" + " (" + ResourceHelper.getResourceName(this, podcastId) + ")";
    }

    /**
     * True whenever the audio service holds this same playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean isDownloading(final String fromUri) {
        if (audioCacheService == null)
            return false;

        return audioCacheService.getStatus(fromUri) == CacheState.DOWNLOADING;
    }

    /**
     * Compares against the playlist's own current index, not the audio service's track.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isQueuedOrDownloading(final String fromUri) {
        if (audioCacheService == null)
            return false;

        CacheState state = audioCacheService.getStatus(fromUri);

        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistActive, because the service must also be on trackIndex. It does not
     * check whether audio is actually playing.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    /**
     * A null or empty uri never matches, so broadcasts without a file are ignored.
     */
    private boolean isCurrentFile(final String fromUri) {
        return (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl()));
    }

    private CacheState getCacheStatus(final String fromUri) {
        if (audioCacheService != null)
            return audioCacheService.getStatus(fromUri);
        else
            return CacheState.NONE;
    }

    /**
     * Acts only when the service is on this playlist and track. It marks the file PAUSED in the
     * cache before sending the PAUSE intent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {

            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFileUrl(), CacheState.PAUSED);

            Intent pauseIntent = new Intent("com.LanmeRo.Best.audio.action.PAUSE",
                                            null,
                                            getApplicationContext(),
                                            AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress(): 0;
    }

    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. isCurrentFile never matches
     * that value.
     */
    private String getCurrentFileUrl() {
        if (playlist == null)
            return "";

        AudioItem item = playlist.getItem(trackIndex);

        return (item != null) ? item.uri : "";
    }

    /**
     * Does nothing while the cache service is unbound.
     */
    private void updateStatusForFile(final String fromUri) {
        if (audioCacheService != null)
            setStatusState(audioCacheService.getStatus(fromUri));
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * A stored position above zero is restored; otherwise the bar goes back to the start.
     */
    private void restoreSeekProgress(final String fromUri) {
        // While the cache service is unbound, the seek bar is left exactly as it is.
        if (audioCacheService != null) {
            int pos = audioCacheService.getProgress(fromUri);
            if (pos > 0 && getSeekBar() != null) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.formatTime(pos));
            }
            else
                resetSeekBar();
        }
    }

    /**
     * The "go to current track" item shows only when the service holds this playlist and its
     * current item differs from the one on screen. The menu is invalidated only when the
     * visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean doVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());

            if (visible != doVisible) {
                gotoCurrentTrackItem.setVisible(doVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalText == null)
            timeTotalText = (TextView) findViewById(R.id.time_total);

        if (timeTotalText != null)
            timeTotalText.setText(time);
    }

    /**
     * The download item shows for a remote, uncached file that canDownload allows, and cancel
     * shows here only while the file is DOWNLOADING. Delete shows whenever the file is cached.
     * Without the cache service or a playlist, all three are hidden. A single invalidate at the
     * end covers any number of changes.
     */
    private void updateDownloadMenuItems() {
        boolean changedMenu = false;

        if (audioCacheService != null && playlist != null) {
            String fromUri = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showDownloadMenuItem = (item != null && item.isRemote() && !audioCacheService.isAvailable(fromUri));

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean doVisible = showDownloadMenuItem && canDownload(fromUri);

                if (visible != doVisible) {
                    downloadItem.setVisible(doVisible);

                    changedMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean doVisible = showDownloadMenuItem && isDownloading(fromUri);

                if (visible != doVisible) {
                    cancelDownloadItem.setVisible(doVisible);

                    changedMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean doVisible = audioCacheService.isAvailable(getCurrentFileUrl());

                if (visible != doVisible) {
                    deleteItem.setVisible(doVisible);

                    changedMenu = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);

                changedMenu = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);

                changedMenu = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);

                changedMenu = true;
            }
        }

        if (changedMenu)
            supportInvalidateOptionsMenu();
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentText == null)
            timeCurrentText = (TextView) findViewById(R.id.time_current);

        if (timeCurrentText != null)
            timeCurrentText.setText(time);
    }

    /**
     * Same mapping as updatePlaybackState, but the state comes from the bound service, and the
     * buttons follow isPlaying rather than the state value.
     */
    private void syncPlaybackState() {
        if (audioService == null)
            return;

        boolean isPlaying = audioService.isPlaying();

        updatePlayPauseButtons(isPlaying);

        AudioService.PlaybackState state = audioService.getState();
        CacheState cacheState = CacheState.NONE;

        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopTimeBlink();

            cacheState = resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING);
        }
        else if (state == AudioService.PlaybackState.Paused) {
            startTimeBlink();

            cacheState = CacheState.PAUSED;
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopTimeBlink();

            cacheState = resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED);
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            stopTimeBlink();

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(item.uri)))
                    setStatusMessage(getString(R.string.buffering));
            }
        }

        if (cacheState != CacheState.NONE)
            setStatusState(cacheState);
    }

    private void startTimeBlink() {
        if (timeBlinker != null)
            timeBlinker.start();
    }

    /**
     * Blinking can leave the time text invisible, so cancelling also forces it visible. Nothing
     * happens before timeCurrentText has been looked up.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && timeCurrentText != null) {
            timeBlinker.cancel();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    private void setupSeekBar() {
        // Looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean samePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        // True only when the service holds this playlist and is on this very track.
        boolean sameTrackCurrentSeek = (samePlaylist && audioService.trackIndex == trackIndex);

        // A prepared player on this track supplies the max, position and total time. Otherwise the
        // position comes from the cache's stored progress, and the max stays as loadTrack set it.
        if (audioService.isPrepared() && sameTrackCurrentSeek) {
            seekBar.setMax(audioService.getDuration());

            int pos = audioService.getPosition();
            String timeText;
            if (pos > 0) {
                seekBar.setProgress(pos);
                timeText = TimeFormatter.formatTime(pos);
            }
            else {
                seekBar.setProgress(0);
                timeText = "0:00";
            }

            setCurrentTimeText(timeText);

            int duration = audioService.getDuration();
            setTotalTimeText((duration > 0) ? TimeFormatter.formatTime(duration): "0:00");

            // The progress loop starts one second later, and only while the player is playing.
            if (audioService.isPlaying()) {
                final int DELAY_RESTARTING_PROGRESS_TIMER_MILLIS = 1000;

                seekBar.postDelayed(progressUpdater, DELAY_RESTARTING_PROGRESS_TIMER_MILLIS);
            }
        }
        else if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (audioCacheService != null && item != null) {
                String timeText;

                int pos = audioCacheService.getProgress(item.uri);
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    timeText = TimeFormatter.formatTime(pos);
                }
                else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }

                setCurrentTimeText(timeText);
            }
            else
                seekBar.setProgress(0);
        }
        else
            seekBar.setProgress(0);

        // The listener is replaced on every call, so at most one listener is attached.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled. A drag seeks the player only when it is on this
                // track, but the time text and stored progress always follow, so a later PLAY
                // sends that position as SEEK_TO.
                if (fromUser && audioService != null) {
                    boolean samePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                    boolean sameTrack = (samePlaylist && audioService.trackIndex == trackIndex);
                    if (sameTrack)
                        audioService.seekTo(progress);

                    setCurrentTimeText(TimeFormatter.formatTime(progress));

                    if (audioCacheService != null)
                        audioCacheService.setProgress(getCurrentFileUrl(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The pause button shows only when the service is playing this very track.
        updatePlayPauseButtons(audioService.isPlaying() && sameTrackCurrentSeek);
    }

    /**
     * Reposts itself every 1000 while the service plays. A paused service gets one refresh and no
     * repost. While another track plays, the bar stays untouched but the loop keeps running.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar == null || audioService == null)
                return;

            if (audioService.isPlaying() || audioService.isPaused()) {
                boolean samePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                boolean sameTrack = (samePlaylist && audioService.trackIndex == trackIndex);
                if (sameTrack) {
                    int pos = audioService.getPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    final int PROGRESS_UPDATE_INTERVAL_MILLIS = 1000;

                    seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_MILLIS);
                }
            }
        }
    };

    /**
     * Starts playback in the preferred playMode.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            startPlayback(playMode);

            String activityTitle = getActivityTitleForAnalytics(); // returns correct title for analytics
        }
    };

    /**
     * Pauses only if the service is on this track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    };

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service that may already be gone, in which case
            // the bind state is left unchanged.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null)
                return; // can't proceed

            audioServiceBound = true;

            // Runs before the playlist handoff, so the seek bar reflects whatever the service is
            // doing right now.
            setupSeekBar();

            if (playlist != null) {
                // don't replace the audio service's playlist while it is busy preparing,
                // playing or paused on another playlist

                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service playlist is filled with ours. An equal one becomes our
                // instance, so later isSameAs checks and current-index reads use the service's
                // object.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSameAs(servicePlaylist))
                    playlist = servicePlaylist;
                else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the menu, since the goto and download items depend on the bound
                // service.
                supportInvalidateOptionsMenu();

                // When the screen reopens on a paused track that the service still holds, the time
                // starts blinking again.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem()))
                        startTimeBlink();
                }
            }
            else {
                // Without a playlist of its own, the activity adopts the service's playlist when
                // the player type is 2 and its className equals this class or contains its
                // classNameFragment. It then shows that playlist's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String thisClassName = getClass().getName();

                    if (thisClassName.equals(servicePlaylist.className) || thisClassName.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;

                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes every guarded call skip the service once it is gone.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Same pairing as audioServiceBound and playerBindPending, for AudioCacheService. onStart sets
     * the pending flag and onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            // Marked bound even when the reference is null, so onStop still unbinds.
            cacheBound = true;

            if (audioCacheService != null) {
                // Selects the shared audio_cache.dat and preloads this feed's own cache file. A
                // LOADED broadcast for either name then refreshes the menu items.
                audioCacheService.setCurrentFile("audio_cache.dat");

                String featureCacheFileName = "Podcast_1620301473_02692b5107" + "_cache.dat";
                audioCacheService.preload(featureCacheFileName);

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusForFile(item.uri);

                        // restore the cached seek position only if the audio service is not already
                        // on this track; otherwise the player's current position would be overwritten

                        boolean audioServicePlayingCurrentTrack = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                        // Restoring the cached position while the service plays this track would
                        // overwrite the live position with a stored one.
                        if (!audioServicePlayingCurrentTrack)
                            restoreSeekProgress(item.uri);
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Handles playback broadcasts from the audio service for the filter built in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");

                // A broadcast counts as this screen's only for player type 2, with the track on
                // screen being the playlist's current one and the broadcast item equal to that
                // current item.
                boolean eventInOurPlaylist = (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()));
                if (eventInOurPlaylist) {
                    updatePlaybackState(AudioService.PlaybackState.valueOf(stateName));
                    // The goto item is refreshed only when playback reaches Playing.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                }
                else {
                    // the event is for another playlist or track, so reset this activity's controls

                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                }
            }
            else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
                // The bar, time text and stored progress are updated only for the file on screen.
                if (isCurrentFile(fileUrl)) {
                    int pos = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    }

                    if (audioCacheService != null)
                        audioCacheService.setProgress(fileUrl, pos);
                }
            }
            else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // do nothing
            }
            else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
                // This local trackIndex shadows the field. A different index loads that track
                // while the service holds this playlist, so the screen follows the player.
                int trackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast_1620301473_02692b5107_Episode.this.trackIndex && isPlaylistActive())
                    loadTrack(trackIndex);
            }
            else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                // The ERROR status is shown only while the audio service is bound.
                if (audioService != null)
                    setStatusState(CacheState.ERROR);
            }
        }
    }

    /**
     * Reflects downloader progress, cancellation and errors for the file on screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    long bytesWritten = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows the written and total sizes, and the
                    // bar uses both values after toProgressValue converts them. With a total of 0,
                    // only the written size is shown and the bar is untouched.
                    if (bytesTotal > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, bytesWritten, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));

                        updateDownloadProgress(TimeFormatter.toProgressValue(bytesWritten), TimeFormatter.toProgressValue(bytesTotal));
                    }
                    else
                        setStatusMessage(TimeFormatter.formatByteCount(context, bytesWritten, context.getString(R.string.downloading_x_bytesize)));

                    updateDownloadMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    setStatusState(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown inside error_message; otherwise the ERROR
                    // label is shown.
                    if (message != null && message.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, message));
                    else
                        setStatusState(CacheState.ERROR);

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Tracks cache service events for the file on screen, plus the loading of its cache files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");

                // Matches the two cache file names selected in cacheServiceConnection and onStart.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1620301473_02692b5107_cache.dat")))
                    updateDownloadMenuItems();
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    updateDownloadMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                // DOWNLOADED and ALREADY_IN_CACHE are handled alike. The bar is hidden, the menu
                // updated, and DOWNLOADED is stored together with the live position when the
                // player is on this track.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    setStatusState(CacheState.DOWNLOADED);

                    updateCacheStatus(fromUri, CacheState.DOWNLOADED);
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    // The "deleted" message stays for 4500 before the status is rebuilt. While
                    // bound, it shows Playing, Paused or else the cache status; when unbound, only
                    // the cache status.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        final int DELAY_DOWNLOADED_DELETED_FILE_STATUS_MESSAGE_MILLIS = 4500;

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusState(CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusState(CacheState.PAUSED);
                                    else if (audioCacheService != null)
                                        setStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
                                }
                                else if (audioCacheService != null)
                                    setStatusState(audioCacheService.getStatus(getCurrentFileUrl()));

                                updateDownloadMenuItems();
                            }
                        }, DELAY_DOWNLOADED_DELETED_FILE_STATUS_MESSAGE_MILLIS);
                    }

                    Toast.makeText(Podcast_1620301473_02692b5107_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    setStatusState(CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, message));
                    else
                        setStatusState(CacheState.ERROR);

                    updateDownloadMenuItems();
                }
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    String status = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
                    if (status != null) {
                        // valueOf turns the broadcast name into the CacheState constant of the
                        // same name.
                        CacheState state = CacheState.valueOf(status);
                        setStatusState(state);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
            return getString(R.string.Podcast_1620301473_02692b5107_activity_title);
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
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
            // Reachability is decided by the shared helper with the "material" argument.
            return activityHelper.isReachable(this, "material");
        }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();

        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 11 to 19 are the ones that onCreateContextMenu adds.
        switch (item.getItemId()) {
            case 11: {
                if (playlist == null)
                    return true;

                AudioItem playlistItem = playlist.getItem(trackIndex);
                if (playlistItem == null)
                    return true;

                int pendingRequestCode = RequestCodes.next();
                // The PendingIntent lets the cache service start playback of this track once the
                // download finishes. RequestCodes.next supplies a fresh request code for it.
                PendingIntent autoplayIntent = Podcast_1620301473_02692b5107.createPlaybackIntent(this, playlist, trackIndex, playlistItem.title, pendingRequestCode);

                if (audioCacheService != null)
                    audioCacheService.enqueueDownload(getCurrentFileUrl(), false, true, autoplayIntent);
                else {
                    Intent serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
                                                      null,
                                                      getApplicationContext(),
                                                      AudioCacheService.class)
                    .putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl())
                    .putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true)
                    .putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", autoplayIntent);

                    startService(serviceIntent);
                }

                break;
            }

            // A plain download with AUTOPLAY false, sent directly or as an intent depending on
            // whether the cache service is bound.
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUrl(), false);
                    return true;
                }

                Intent serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
                                                  null,
                                                  getApplicationContext(),
                                                  AudioCacheService.class)
                                                  .putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl())
                                                  .putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                startService(serviceIntent);

                return true;
            }
            // Cancelling needs the bound cache service; without it, nothing happens.
            case 13: {
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUrl());

                return true;
            }

            case 14: {
                // play or resume playback
                startPlayback(PlayerType.STREAM);
                break;
            }

            case 15: {
                // play or resume playback
                startPlayback(playMode);
                break;
            }

            case 16: {
                // pause playback if we're playing it
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }

                return true;
            }

            case 17: {
                if (!isPlaylistActive())
                    return true;

                Intent stopIntent = new Intent("com.LanmeRo.Best.audio.action.STOP",
                                               null,
                                               getApplicationContext(),
                                               AudioService.class);
                startService(stopIntent);

                return true;
            }

            // Rewind seeks the service to 0 and clears the stored progress of the playlist's
            // current item. The bar and time text reset only when that item is the one on screen.
            case 18: {
                if (!isPlaylistActive())
                    return true;

                audioService.seekTo(0);

                if (audioCacheService != null && playlist != null) {
                    AudioItem pItem = playlist.getCurrentItem();
                    if (pItem != null)
                        audioCacheService.setProgress(pItem.uri, 0);
                }

                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                return true;
            }

            // Deletes the cached file directly or through a DELETE intent; the DELETED broadcast
            // then updates the screen.
            case 19: {
                if (audioCacheService != null)
                    audioCacheService.deleteCache(getCurrentFileUrl());
                else {
                    Intent deleteIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE",
                                                     null,
                                                     getApplicationContext(),
                                                     AudioCacheService.class)
                                                     .putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
                    startService(deleteIntent);
                }

                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Cases that break out of the switch end here and report the item as handled.
        String activityTitle = getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1620301473_02692b5107_activity_title);

        ViewStub mediaView = (ViewStub) findViewById(R.id.music_controls);
        if (mediaView != null) {
            // Inflating the stub places episode_controls in the layout. With NO_ID, the inflated
            // root keeps the id from its own layout.
            mediaView.setLayoutResource(R.layout.episode_controls);
            mediaView.setInflatedId(ViewStub.NO_ID);

            View containerView = mediaView.inflate();
            if (containerView == null)
                mediaView.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering play, pause and their container means a long press on any of them opens
            // the episode context menu.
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

        if (podcastId == -1)
            podcastId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301473_02692b5107");

        // The saved index comes back here, but loadTrack runs only if a playlist is already set;
        // otherwise onStart loads the track.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();

            if (intent != null) {
                final int TRACK_NOT_SPECIFIED = -1;

                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", TRACK_NOT_SPECIFIED);

                // The playlist is taken from the manager before the intent's TRACK_INDEX is
                // loaded.
                playlist = Podcast_1620301473_02692b5107_PlaylistManager.getCurrentPlaylist();

                loadTrack(intentTrackIndex);
            }
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the toolbar theme's text color until onToolbarSwatchReady supplies one.
        applyTintColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, the menu keeps only its header.
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isAvailable(getCurrentFileUrl())) {
                // can download tracks that aren't locally present; allow download and play option
                // for convenience (this removes the need for the user to wait until the file is
                // downloaded and then start playback manually)

                if (downloadsEnabled && canDownload(getCurrentFileUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                // Cancel is offered while the file is QUEUED or DOWNLOADING.
                if (isQueuedOrDownloading(getCurrentFileUrl()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                String fileUrl = getCurrentFileUrl();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheState state = audioCacheService.getStatus(fileUrl);
                    // Streaming is offered unless the file is already STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING or PAUSED.
                    canStream = state != CacheState.STREAMING && state != CacheState.DOWNLOADING
                            && state != CacheState.DOWNLOADED && state != CacheState.PLAYING
                            && state != CacheState.PAUSED;
                }
                if (canStream)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);

                // Pause and stop are offered only when the service is on this track, with stop
                // also covering a paused player.
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
            else {
                if (audioService == null) {
                    // not playing audio; only way to start is to show play option

                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                else {
                    // show all options depending on state of audio service

                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears only when the bar is past 0, and delete only for a cached file.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

            if (audioCacheService.isAvailable(getCurrentFileUrl()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.podcast_episode_options_menu, menu);

            // These references are kept so that later updates can toggle the items without the
            // Menu.
            gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
            downloadItem = menu.findItem(R.id.download);
            cancelDownloadItem = menu.findItem(R.id.cancel_download);
            deleteItem = menu.findItem(R.id.delete);

            // When sharing is on, the share item always shows in the toolbar with the share icon;
            // otherwise it is removed from the menu.
            if (showShareButton) {
                MenuItem shareItem = menu.findItem(R.id.share);
                if (shareItem != null)
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
            else
                menu.removeItem(R.id.share);

            return super.onCreateOptionsMenu(inflater, menu, true);
        }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner is loaded again when the ad load was delayed.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            setIntent(newIntent);

            // The manager's current playlist replaces this one when present. The track is reloaded
            // only when the intent names one.
            Playlist currentPlaylist = Podcast_1620301473_02692b5107_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
                playlist = currentPlaylist;

            final int TRACK_NOT_SPECIFIED = -1;

            final int trackIndex = newIntent.getIntExtra("TRACK_INDEX", TRACK_NOT_SPECIFIED);
            if (trackIndex != TRACK_NOT_SPECIFIED)
                loadTrack(trackIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.stop: {
                // Stop is sent only while the service holds this playlist.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.LanmeRo.Best.audio.action.STOP",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioService.class);
                    startService(stopIntent);
                }

                return true;
            }

            case R.id.rewind: {
                // Same steps as context item 18.
                if (!isPlaylistActive())
                    return true;

                audioService.seekTo(0);

                if (audioCacheService != null && playlist != null) {
                    AudioItem pItem = playlist.getCurrentItem();
                    if (pItem != null)
                        audioCacheService.setProgress(pItem.uri, 0);
                }

                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                return true;
            }

            // Same as context item 12: a download with AUTOPLAY false.
            case R.id.download: {
                if (audioCacheService != null)
                    audioCacheService.startDownload(getCurrentFileUrl(), false);
                else {
                    Intent serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
                                                      null,
                                                      getApplicationContext(),
                                                      AudioCacheService.class)
                                                      .putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl())
                                                      .putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }

                return true;
            }

            case R.id.cancel_download: {
                // Cancelling needs the bound cache service.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUrl());

                return true;
            }

            case R.id.delete: {
                if (audioCacheService != null)
                    audioCacheService.deleteCache(getCurrentFileUrl());
                else {
                    Intent deleteIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE",
                                                     null,
                                                     getApplicationContext(),
                                                     AudioCacheService.class)
                    .putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
                    startService(deleteIntent);
                }

                return true;
            }

            // Shares a text line naming the episode and its stream uri, falling back to the
            // activity title when there is no playlist.
            case R.id.share: {
                String streamWithTitle = "";

                String title = getTitle().toString();

                if (playlist != null) {
                    String streamTitle = "";
                    String streamArtist = "";
                    String streamAlbum = "";
                    String streamDate = "";

                    AudioItem playlistItem = playlist.getItem(trackIndex);

                    if (playlistItem != null) {
                        streamTitle = playlistItem.title;
                        streamArtist = playlistItem.artist;
                        streamAlbum = playlistItem.album;
                        streamDate = playlistItem.date;

                        boolean haveArtist = (streamArtist != null && streamArtist.length() > 0);
                        boolean haveAlbum = (streamAlbum != null && streamAlbum.length() > 0);
                        boolean haveDate = (streamDate != null && streamDate.length() > 0);

                        // Builds an info block in parentheses. For example, title "Ep 5", artist
                        // "Ann", album "Live" and a parsable date give "Ep 5 (Ann, Live, date)"; a
                        // date alone gives "Ep 5 (date)". A date that fails to parse is left out.
                        if (haveArtist || haveAlbum || haveDate) {
                            streamTitle += " ("; // start info block

                            if (haveArtist) {
                                streamTitle += streamArtist;

                                if (haveAlbum)
                                    streamTitle += ", " + streamAlbum;

                                if (haveDate) {
                                    Date start = DateParser.parse(streamDate);
                                    if (start != null) {
                                        int flags = DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL;
                                        String startTime = DateUtils.formatDateTime(this, start.getTime(), flags);

                                        streamTitle += ", " + startTime;
                                    }
                                }
                            }
                            else if (haveAlbum) {
                                streamTitle += streamAlbum;

                                if (haveDate) {
                                    Date start = DateParser.parse(streamDate);
                                    if (start != null) {
                                        int flags = DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL;
                                        String startTime = DateUtils.formatDateTime(this, start.getTime(), flags);

                                        streamTitle += ", " + startTime;
                                    }
                                }
                            }
                            else if (haveDate) {
                                Date start = DateParser.parse(streamDate);
                                if (start != null) {
                                    int flags = DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL;
                                    String startTime = DateUtils.formatDateTime(this, start.getTime(), flags);

                                    streamTitle += startTime;
                                }
                            }

                            streamTitle += ")"; // end info block
                        }

                        // The item's uri follows after a single space.
                        streamWithTitle = streamTitle;
                        streamWithTitle += " ";
                        streamWithTitle += playlistItem.uri;
                    }

                    title = streamWithTitle;
                }

                intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                // The composed title is placed into the listening_to string as plain text for a
                // share chooser.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);

                return true;
            }

            case R.id.goto_current_track: {
                if (playlist != null) {
                    // Loads the playlist's current track. A -1 index or a missing playlist shows a
                    // toast instead.
                    int newTrackIndex = playlist.getCurrentIndex();

                    if (newTrackIndex != -1) {
                        loadTrack(newTrackIndex);
                        return true;
                    }

                    // error, don't attempt to do anything
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                }

                // error, don't attempt to do anything
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.preferences: {
                // Breaks to the shared startActivity at the end of the switch.
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed each time the menu is prepared. Here cancel shows when the file is QUEUED or
        // DOWNLOADING, and goto follows the same rule as updateGotoTrackItem.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean onSamePlaylistAsAudioService = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(onSamePlaylistAsAudioService && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
            else
                gotoCurrentTrackItem.setVisible(false);
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String fromUri = getCurrentFileUrl();
            AudioItem playlistItem = playlist.getItem(trackIndex);
            boolean showDownloadMenuItem = (playlistItem != null && playlistItem.isRemote() && !audioCacheService.isAvailable(fromUri));

            if (downloadItem != null)
                downloadItem.setVisible(showDownloadMenuItem && canDownload(fromUri));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(showDownloadMenuItem && isQueuedOrDownloading(fromUri));

            if (deleteItem != null)
                deleteItem.setVisible(audioCacheService.isAvailable(getCurrentFileUrl()));
        }
        else {
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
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

        // Read back in onCreate under the same "Track" key.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the manager only when none is set yet.
        if (playlist == null)
            playlist = Podcast_1620301473_02692b5107_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            // A trackIndex that is already set wins over the intent's TRACK_INDEX, so a restored
            // or chosen track stays on screen.
            if (trackIndex != -1)
                loadTrack(trackIndex);
            else {
                final Intent intent = getIntent();

                if (intent != null) {
                    final int TRACK_NOT_SPECIFIED = -1;

                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", TRACK_NOT_SPECIFIED);
                    if (intentTrackIndex != TRACK_NOT_SPECIFIED)
                        loadTrack(intentTrackIndex);
                }
            }
        }

        // Reread on every start, so a change made in PodcastPreferences applies when the user
        // returns.
        playMode = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind already requested, here or in startPlaybackService, is
        // not repeated before onServiceConnected runs; onStop clears both flags when either is set.
        if (!audioServiceBound && !playerBindPending) {
            playerBindPending = true;

            // The START intent with player type 2 is used only for binding; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.LanmeRo.Best.audio.action.START",
                                       null,
                                       getApplicationContext(),
                                       AudioService.class)
                                       .putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. When it is already
        // bound, only its cache files are selected again.
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;

            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START",
                                       null,
                                       getApplicationContext(),
                                       AudioCacheService.class);

            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");

            String featureCacheFileName = "Podcast_1620301473_02692b5107" + "_cache.dat";
            audioCacheService.preload(featureCacheFileName);
        }

        // The filter's actions are the ones AudioServiceReceiver branches on.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        // Returns at once until the audio service is bound; onServiceConnected calls it again.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs before audioCacheService is nulled below, so the still-bound reference is passed.
        AudioCacheService.requestSave(this, audioCacheService);

        // Either flag means bindService was called, so unbindService pairs with it even before the
        // connection arrives.
        if (audioServiceBound || playerBindPending) {
            unbindService(audioServiceConnection);

            audioServiceBound = false;
            playerBindPending = false;
            audioService = null;
        }

        if (cacheBound || cacheBindPending) {
            unbindService(cacheServiceConnection);

            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Clearing these lets the lazy lookups find fresh views after the activity comes back.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // A primaryColor of -1 leaves both backgrounds unchanged, but the tint is still applied; a
        // textColor of -1 falls back to the theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null)
                controlsView.setBackgroundColor(toolbarColor);

            LinearLayout headerView = (LinearLayout) findViewById(R.id.episode_header);
            if (headerView != null)
                headerView.setBackgroundColor(toolbarColor);
        }

        applyTintColor(textColor);
    }

    @Override
    protected void setContentView() {
        // This layout holds the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }
}
