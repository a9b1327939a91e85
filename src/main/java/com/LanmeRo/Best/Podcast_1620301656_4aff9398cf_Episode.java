/*
 * Shows one podcast episode from a shared playlist and controls its playback, seeking, streaming
 * and local caching through two bound services, the audio player service and the audio cache
 * service. onStart takes the playlist from the playlist manager, shows the chosen track, binds
 * both services and registers three local broadcast receivers; onStop saves the cache, unbinds and
 * unregisters them, so any code that uses a service field must cope with it being null. trackIndex
 * names the episode on screen, while the player service may be on another track or playlist, so
 * most paths compare playlists with isSameAs and track indices before they touch the seek bar or
 * status. Buttons, the context menu and the options menu send intents or call the services
 * directly. The receivers feed playback state, position, download progress and cache status back
 * into the status text, seek bar, download bar and menu visibility.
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

/**
 * The screen's state is held in trackIndex (the episode shown), playlist (possibly the same
 * instance the player service holds) and the two service references, which are valid only between
 * service connection and onStop.
 */
public class Podcast_1620301656_4aff9398cf_Episode extends AndromoActivity {
    /**
     * Read in onCreateOptionsMenu: when true the share item is pinned to the toolbar with a share
     * icon, otherwise it is removed from the menu.
     */
    private boolean showShareAction = true;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * audioBound becomes true only once the connection delivers a live service;
     * playerBindRequested is set before bindService is called, so onStart and startAndBind do not
     * bind twice, and onStop unbinds when either flag is set.
     */
    private boolean audioBound;
    private boolean playerBindRequested;
    private boolean cacheBindRequested;
    /**
     * May be swapped for the service's own Playlist instance on connection, so that current index
     * and playback state seen here are the ones the service updates.
     */
    private Playlist playlist;
    /**
     * Chooses between streaming and downloading in playFromSource for the play button; the STREAM
     * default is replaced from the preferences in every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Used only to restore the status text a few seconds after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Reconciles this screen's playlist with the one held by the player service once the binding
     * completes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder carries a reference that can be empty; in that case the method returns
            // without setting audioBound, so the screen keeps behaving as unbound.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            if(audioService == null)
            {
                return;
            }

            audioBound = true;

            // Runs before the playlists are reconciled, so it reads the service's state as it was
            // when the connection arrived.
            setupSeekBar();

            if(playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is treated like an idle one: ours is
                // installed with player type 2.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps later isSameAs checks and
                    // getCurrentIndex reads in step with the track the service actually moves
                    // through.
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if(servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu now that the service exists, so onPrepareOptionsMenu
                // can evaluate the go-to-track item against a live playlist.
                supportInvalidateOptionsMenu();

                // Are we paused on our own playlist item?
                if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if(currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            }
            else {
                // With no playlist of its own (for example after the activity was recreated), the
                // screen adopts the service's playlist if it is non-empty, was set with player
                // type 2 and was stored by this activity class.
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    // Is the playlist stored in the service from the Podcast activity?
                    String baseActivityClassName = getClass().getName();
                    // Matches either the full class name or a fragment of it stored in the
                    // playlist; a fragment that is an empty string would match any class name.
                    if(baseActivityClassName.equals(servicePlaylist.className) || baseActivityClassName.contains(servicePlaylist.classNameFragment))
                    {
                        playlist = servicePlaylist;
                        // Shows the service's current track, which also resets seek bar, labels
                        // and menus through showTrack.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Called when the service process goes away; clearing audioService makes every
        // service-dependent path fall back to its null branch.
        public final void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
            audioService = null;
        }
    };

    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean cacheBound;
    /**
     * Prepares the cache service for this podcast once bound and refreshes the status, progress
     * and menu items of the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // cacheBound is set before the null check on the reference, so an empty reference
            // still counts as bound and onStart will not request another binding.
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            if(audioCacheService != null) {
                // Same two calls as onStart makes when the binding already exists: select the
                // shared cache file and preload this podcast's own cache file.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload("Podcast_1620301656_4aff9398cf_cache.dat");

                if(playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null)
                    {
                        refreshCacheStatus(item.uri);

                        // Don't restore download progress if we are playing this file.
                        boolean playing = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if(!playing)
                            restoreDownloadProgress(item.uri);
                    }

                    // Runs for a non-null playlist even when the item lookup failed, which hides
                    // all cache items because getCurrentFileUrl then returns an empty string.
                    updateCacheMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Shared by all instances; used only to ask whether the parent screen can be reached.
     */
    private final static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Static switch that gates the download entries of the context menu and all cache items of the
     * options menu; it is true and nothing here changes it.
     */
    private static boolean downloadAllowed = true;
    /**
     * Each tick toggles the current-time text between visible and invisible; the first tick after
     * construction hides it because titleVisible starts false.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if(currentTimeText != null) {
                currentTimeText.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Toggled by the blink runnable only; it records which visibility the next tick applies.
     */
    private boolean titleVisible;
    private LocalBroadcastManager broadcastManager;
    private TextView statusText;
    private TextView totalTimeText;
    /**
     * Looked up lazily by setCurrentTimeText; startBlink does nothing until this has been found,
     * so blinking needs at least one time update first.
     */
    private TextView currentTimeText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Fill color from the toolbar swatch, applied to the controls and header backgrounds.
     */
    private int toolbarColor;
    /**
     * Default tint used when neither a swatch color nor a theme text color is available.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Polls the service position once per second while our track plays and copies it into the seek
     * bar and the current-time text.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run()
        {
            // Stops the chain silently when the views were released in onStop or the service is
            // gone.
            if(seekBar == null || audioService == null)
                return;

            if(audioService.isPlaying() ||
                    audioService.isPaused()) {

                // Position is only shown when the service plays our playlist at our track, so
                // another episode's position never lands on this screen.
                boolean playingOurPlaylistItem = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

                if(playingOurPlaylistItem) {
                    int seekProgress = audioService.getPosition();

                    // Zero or a negative position is shown as the start, 0:00, rather than
                    // formatted.
                    if(seekProgress > 0)
                    {
                        seekBar.setProgress(seekProgress);
                        setCurrentTimeText(TimeFormatter.formatTime(seekProgress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // Reposts itself only while playing; once paused the last update stands and the
                // chain ends until setupSeekBar posts it again.
                if(audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Caches the seek bar lookup; onStop clears the field so the next call finds the view again.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * The cache state wins unless it is NONE; e.g. a file still DOWNLOADING while it plays shows
     * DOWNLOADING, and one the cache does not know shows the fallback such as PLAYING.
     */
    private CacheState resolveCacheState(String fileUrl, CacheState fallbackState)
    {
        CacheState pendingState = CacheState.NONE;
        if(audioCacheService != null)
            pendingState = audioCacheService.getStatus(fileUrl);
        return pendingState != CacheState.NONE ? pendingState : fallbackState;
    }

    /**
     * A preferredTint of -1 means take the text color from the toolbar theme attribute; any other
     * value is used as is and remembered in tintColor.
     */
    private void applyTintColor(int preferredTint)
    {
        if(preferredTint == -1) {
            int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // If the theme attribute does not resolve (0), the previous tintColor is kept, so the
            // default applies on first use.
            if(themeAttr != 0) {
                tintColor = ThemeUtils.getTextColor(this, themeAttr);
            }
        } else {
            tintColor = preferredTint;
        }

        // Tints the play and pause images and the five labels of the controls; views missing from
        // the layout are skipped.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null)
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null)
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null)
            timeCurrent.setTextColor(tintColor);

        TextView status = (TextView)findViewById(R.id.status_text);
        if(status != null)
            status.setTextColor(tintColor);

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null)
            timeTotal.setTextColor(tintColor);

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if(trackText != null)
            trackText.setTextColor(tintColor);

        TextView date_text = (TextView)findViewById(R.id.date_text);
        if(date_text != null)
            date_text.setTextColor(tintColor);
    }

    /**
     * Starting the service before binding lets it keep running after this screen unbinds in
     * onStop; when already bound only the seek bar is refreshed.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if(!audioBound) {
            playerBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            // We are already bound to the Audio Service
            setupSeekBar();
        }
    }

    /**
     * -1 means not yet resolved; onCreate looks up the resource id for this podcast's class name.
     */
    int colorThemeId = -1;
    /**
     * Skips ids already present, so a context menu rebuilt by the base class or built twice never
     * gets duplicate entries.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int resId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, 0, resId);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label.
     */
    private void setStatusState(CacheState state) {
        if(statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);

        if(statusText != null) {
            if(state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Chooses how to play the shown track: local and asset files play directly, restricted items
     * do nothing, and remote items play from cache, stream, or start a download depending on
     * playerType and cache state.
     */
    private void playFromSource(PlayerType playerType) {
        if(playlist != null) {
            // An index outside the playlist aborts before the service is touched.
            if (!playlist.isValidIndex(trackIndex))
                return;

            // Installs our playlist in the service with player type 2 and activates it before any
            // PLAY intent, so the intent's track index refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocal() || item.isAsset()) {
                    // Local file or embedded file resource.
                    // Autoplay the file.
                    Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                    // Playback resumes from the seek bar position, which is also stored as the
                    // item's progress in the cache.
                    int resume_progress = getSeekProgress();
                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", resume_progress);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(item.uri, resume_progress);
                    setStatusState(CacheState.PLAYING);
                    startAndBind(intent);
                } else if (item.isRestricted()) {
                    // Web file.
                } else if (item.isRemote()) {
                    // Http transport file.
                    if (audioCacheService != null) {
                        // Cached copies play locally, whatever playerType says.
                        if (audioCacheService.isCached(item.uri)) {
                            // Play the cached file.
                            Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                            int resume_progress = getSeekProgress();
                            intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", resume_progress);
                            audioCacheService.setProgress(item.uri, resume_progress);
                            // Shows STREAMING if the service is already streaming this same
                            // source, otherwise PLAYING.
                            setStatusState(audioService != null && isCurrentSource(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                            startAndBind(intent);
                        } else {
                            // In STREAM mode an uncached remote item plays straight from its URL
                            // and is labelled STREAMING unless the service is already playing this
                            // source non-streamed.
                            if (playerType == PlayerType.STREAM) {
                                // Play the web stream item if possible.
                                Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                                int resume_progress = getSeekProgress();
                                intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", resume_progress);
                                audioCacheService.setProgress(item.uri, resume_progress);
                                setStatusState(audioService != null && isCurrentSource(audioService.getCurrentItem().uri) && !audioService.isStreaming() ? CacheState.PLAYING : CacheState.STREAMING);
                                startAndBind(intent);
                            } else {
                                // Download mode: nothing happens when the file is queued,
                                // downloading, downloaded or playing, or when the URL is empty.
                                if (canDownload(item.uri)) {
                                    String fileUrl = item.uri;
                                    if (fileUrl != null && fileUrl.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            // The current seek position is stored first so
                                            // playback can resume there once the download
                                            // finishes; the true argument is passed through to
                                            // startDownload, and a false return is reported with a
                                            // toast.
                                            audioCacheService.setProgress(item.uri, getSeekProgress());
                                            if (!audioCacheService.startDownload(fileUrl, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // A remote item needs the cache service to decide between cache, stream
                        // and download, so without the binding only an error toast appears.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause and points the whole buttons area at the matching
     * listener, so tapping anywhere in it toggles playback.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if(buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);

        if(playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if(pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Downloading is refused without a cache service or when the file is QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING; every other state, including NONE and PAUSED, allows it.
     */
    private boolean canDownload(String fileUrl)
    {
        if(audioCacheService == null)
            return false;

        CacheState pendingState = audioCacheService.getStatus(fileUrl);

        boolean canDownload = pendingState != CacheState.QUEUED &&
                pendingState != CacheState.DOWNLOADING &&
                pendingState != CacheState.DOWNLOADED &&
                pendingState != CacheState.PLAYING;

        return canDownload;
    }

    /**
     * -1 means no episode shown yet; it is saved under the key Track and restored in onCreate.
     */
    private int trackIndex = -1;

    /**
     * Fills every label, the seek bar range and the menus for one playlist item and makes it the
     * shown track.
     */
    private void showTrack(int trackIndex)
    {
        if (playlist == null)
            return;

        // An index with no item returns before trackIndex changes, so the previous episode stays
        // shown.
        AudioItem item = playlist.getItem(trackIndex);
        if(item == null)
            return;

        this.trackIndex = trackIndex;

        String title = item.title;
        String description = item.description;
        String dateTime = null;
        // A parsable date becomes a relative phrase measured to the minute against now,
        // abbreviated; an unparsable one is shown verbatim and an empty one hides the date row.
        if (item.date != null && item.date.length() > 0) {
            Date pubDate = DateParser.parse(item.date);
            Date now = new Date();
            if (pubDate != null) {
                dateTime = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } else
                dateTime = item.date;
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.title_text);
        if (textView != null)
            textView.setText(title);

        textView = (TextView) findViewById(R.id.track_text);
        // The position text is one-based: index 2 in a playlist of 10 passes 3 and 10 to the
        // x_of_y string.
        if (this.trackIndex != -1 && playlist != null) {
            String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackString);
                textView.setVisibility(View.VISIBLE);
            }
        } else if (textView != null)
            textView.setVisibility(View.GONE);

        textView = (TextView) findViewById(R.id.date_text);
        if (dateTime != null && dateTime.length() > 0) {
            if (textView != null) {
                textView.setText(dateTime);
                textView.setVisibility(View.VISIBLE);
            }
        } else if (textView != null)
            textView.setVisibility(View.GONE);

        textView = (TextView) findViewById(R.id.description_text);
        // A missing description falls back to the no_description string rather than an empty view.
        if (textView != null)
            textView.setText(description != null ? description : getString(R.string.no_description));

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);

        String artistText = "";

        if (artistText.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
                artistTextView.setText(artistText);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistTextView != null)
                artistTextView.setVisibility(View.GONE);
        }

        // The download bar stays up only for a file still DOWNLOADING; a finished or idle file
        // hides it.
        refreshCacheStatus(item.uri);
        if (getCacheStatus(item.uri) == CacheState.DOWNLOADING) {
            // Don't hide download progress. It has already been showed.
        } else {
            hideDownloadProgress();
        }

        // The seek bar maximum is the item duration times 1000, e.g. 125 gives 125000; items with
        // duration 0 keep the previous maximum until setupSeekBar sets one from the service.
        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }

        // Runs after the maximum is set, because SeekBar clamps progress to its current maximum.
        restoreDownloadProgress(item.uri);

        updateGotoTrackItem();
        updateCacheMenuItems();
        // Overlays live service state on the static fields just filled: play button, blinking and
        // status.
        syncWithService();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ResourceHelper.getResourceName(this, colorThemeId)).append(")");
    }

    /**
     * True when the service holds our playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isDownloading(String fileUrl)
    {
        if(audioCacheService == null)
            return false;
        CacheState pendingState = audioCacheService.getStatus(fileUrl);
        return pendingState == CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index, which the service moves only when the instances
     * are shared.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isQueuedOrDownloading(String fileUrl)
    {
        if(audioCacheService == null)
            return false;
        CacheState pendingState = audioCacheService.getStatus(fileUrl);
        return pendingState == CacheState.QUEUED || pendingState == CacheState.DOWNLOADING;
    }

    /**
     * Stronger than isPlaylistActive: the service must also be on the shown track.
     */
    private boolean isCurrentPlaying() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);
    }

    /**
     * Null or empty never matches, so an empty URL from getCurrentFileUrl cannot match an empty
     * broadcast extra.
     */
    private boolean isCurrentSource(String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUrl());
    }

    private CacheState getCacheStatus(String fileUri)
    {
        if (audioCacheService != null)
            return audioCacheService.getStatus(fileUri);
        else
            return CacheState.NONE;
    }

    /**
     * Pauses only when the service plays our track, so tapping pause here never stops another
     * episode.
     */
    private void pausePlayback() {
        if (audioService != null &&
                playlist != null) {
            boolean playingOurPlaylistItem = (playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);

            if (playingOurPlaylistItem) {
                if (audioCacheService != null) {
                    // The cache status is set to PAUSED before the PAUSE intent is sent.
                    audioCacheService.setStatus(getCurrentFileUrl(), CacheState.PAUSED);
                }
                startService(new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * Returns 0 when the seek bar is not in the layout, so playback starts from the beginning.
     */
    private int getSeekProgress() {
        if(getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    private void setStatusMessage(String message) {
        if(statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if(statusText != null)
            statusText.setText(message);
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; callers compare
     * against it and treat empty as no file.
     */
    private String getCurrentFileUrl()
    {
        if(playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null)
                return item.uri;
        }

        return "";
    }

    /**
     * Does nothing without the cache service, leaving the previous status text.
     */
    private void refreshCacheStatus(String fileUrl)
    {
        if(audioCacheService != null) {
            CacheState pendingState = audioCacheService.getStatus(fileUrl);
            setStatusState(pendingState);
        }
    }

    private void hideDownloadProgress() {
        if(downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if(downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * The stored value is a playback position in milliseconds (it is formatted with formatMillis),
     * written through setProgress2. Zero or less resets the bar to the start.
     */
    private void restoreDownloadProgress(String fileUrl)
    {
        // A positive stored value moves the seek bar and time text; zero or less resets both; a
        // positive value with no seek bar changes nothing.
        if(audioCacheService != null) {
            int downloadProgress = audioCacheService.getProgress(fileUrl);
            if(downloadProgress > 0 && getSeekBar() != null) {
                seekBar.setProgress(downloadProgress);
                setCurrentTimeText(TimeFormatter.formatTime(downloadProgress));
            } else if(downloadProgress <= 0)
                resetProgress();
        }
    }

    /**
     * Shows the go-to-track item only when the service runs our playlist on a different track than
     * the one shown.
     */
    private void updateGotoTrackItem() {
        final MenuItem gotoTrackItem = this.gotoTrackItem;

        if(gotoTrackItem != null) {
            boolean oldVisibility = gotoTrackItem.isVisible();
            boolean newVisibility = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    !isCurrentTrack();
            // The menu is invalidated only on a real change, so repeated calls from broadcasts do
            // not rebuild it each time.
            if(oldVisibility != newVisibility) {
                gotoTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String timeString) {
        if(totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null)
            totalTimeText.setText(timeString);
    }

    /**
     * Recomputes the download, cancel and delete options items and invalidates the menu only if
     * one of them changed.
     */
    private void updateCacheMenuItems() {
        boolean isCaching = false;
        if(audioCacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();

            AudioItem item = playlist.getItem(trackIndex);
            // Never download an item that is already in the cache.
            boolean isHttpStream = item != null && item.isRemote() && !audioCacheService.isCached(fileUrl);

            // Download shows for an uncached remote item that canDownload allows.
            if (downloadItem != null) {
                boolean oldVisibility = downloadItem.isVisible();
                boolean newVisibility = (isHttpStream && canDownload(fileUrl));

                if (oldVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    isCaching = true;
                }
            }
            // Cancel shows here only while DOWNLOADING; onPrepareOptionsMenu also shows it for
            // QUEUED.
            if (cancelDownloadItem != null) {
                boolean oldVisibility = cancelDownloadItem.isVisible();
                boolean newVisibility = (isHttpStream && isDownloading(fileUrl));

                if (oldVisibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    isCaching = true;
                }
            }
            // Delete shows for a remote item that is already in the cache, independent of
            // downloadAllowed here.
            if (deleteItem != null) {
                boolean oldVisibility = deleteItem.isVisible();
                boolean newVisibility = (item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileUrl()));

                if (oldVisibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    isCaching = true;
                }
            }
        } else {
            // Without the cache service or a playlist every cache item is hidden.
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                isCaching = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                isCaching = true;
            }
            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                isCaching = true;
            }
        }

        if(isCaching) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String timeString)
    {
        if(currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null)
            currentTimeText.setText(timeString);
    }

    /**
     * Applies the service's current playback state to the buttons, blinking and status; does
     * nothing while unbound.
     */
    private void syncWithService() {
        if (audioService != null) {
            // Update the state label.
            updatePlayButtons(audioService.isPlaying());

            AudioService.PlaybackState nowPlayingState = audioService.getState();
            if (nowPlayingState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startBlink();
                // The cache status overrides PLAYING when set, e.g. DOWNLOADING while the same
                // file plays.
                CacheState startingState = resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING);
                setStatusState(startingState);
            } else if (nowPlayingState == AudioService.PlaybackState.Paused) {
                stopBlink();
                setStatusState(CacheState.PAUSED);
            } else if (nowPlayingState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                CacheState startingState = resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED);
                setStatusState(startingState);
            } else if (nowPlayingState == AudioService.PlaybackState.Preparing) {
                // During preparation an uncached remote item shows the buffering message instead
                // of a state label.
                startBlink();
                if(playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null) {
                        if(item.isRemote()) {
                            if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the seek bar and time text back at the start.
     */
    private void resetProgress() {
        if(getSeekBar() == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Recomputes the seek bar from either the live service (when it plays our track) or the
     * progress stored in the cache, then installs the drag listener.
     */
    private void setupSeekBar() {
        // Make sure we have a seekbar property.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Initialize the seekbar on the playscreen.
        if (seekBar != null && audioService != null) {
            // Is the service playing a track on our Podcast_1620301656_4aff9398cf?

            boolean playingOurHomeItem = false;

            if (playlist != null) {
                playingOurHomeItem = playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
            }

            // Service values are used only when it is prepared and on our track; otherwise the
            // service's duration and position belong to something else.
            boolean isPlaying = audioService.isPrepared() && playingOurHomeItem;
            if (isPlaying) {
                // Here the maximum comes from the service's duration, replacing the value
                // showTrack derived from the item.
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if(currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int trackDuration = audioService.getDuration();
                setTotalTimeText(trackDuration > 0 ? TimeFormatter.formatTime(trackDuration) : "0:00" );
                // Starts the once-per-second updater; it is not started when paused.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                AudioItem currentItem = null;
                if(playlist != null)
                    currentItem = playlist.getItem(trackIndex);
                // Not our track: show the position saved in the cache for this item, or 0:00 when
                // none is saved.
                if(audioCacheService != null && currentItem != null) {
                    int downloadProgress = audioCacheService.getProgress(currentItem.uri);
                    if(downloadProgress > 0) {
                        seekBar.setProgress(downloadProgress);
                        setCurrentTimeText(TimeFormatter.formatTime(downloadProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A user drag with a bound service seeks the service only if it plays our track, but
            // always updates the time text and stores the position, so a later play resumes there.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    // Test to see if it's from the user.
                    if (fromUser) {
                        if (audioService != null) {
                            // Queue a seek operation.
                            boolean playingOurHomeItem = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                            if (playingOurHomeItem) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFileUrl(), progress);
                            }
                        }
                    }
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing and is on our track.
            updatePlayButtons(audioService.isPlaying() && isCurrentPlaying());
        }
    }

    /**
     * Stopping leaves the time text at whatever visibility the last tick set.
     */
    private void stopBlink() {
        if(blinker != null)
            blinker.stop();
    }

    private void startBlink() {
        // Blinking needs the time text view already found; it is forced visible at start so the
        // blink begins from a shown state.
        if(blinker != null && currentTimeText != null) {
            blinker.start();

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1620301656_4aff9398cf_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        // The parent is reachable only if the helper says so for the material style.
        return activityHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Finishes explicitly before the default handling.
     */
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the ids added by onCreateContextMenu: 11 download and play, 12 download, 13 cancel
     * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Download and play builds a pending intent with a fresh request code that plays this
            // track when the download finishes; without a bound cache service the same request
            // goes to it as a DOWNLOAD intent with AUTOPLAY true.
            case 11:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null) {
                        final int requestCode = RequestCodes.next();
                        final PendingIntent pendingIntent = Podcast_1620301656_4aff9398cf.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(getCurrentFileUrl(), false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                            intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        // Leaves the switch to the shared analytics call after it; when no item
                        // exists the case returns true directly instead.
                        break;
                    }
                }
                return true;
            // Plain download: false tells the service not to play afterwards, both on the direct
            // call and in the intent extra.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUrl(), false);
                } else {
                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case 14:
                // Stream forces STREAM mode, unlike play, which uses the preferred mode.
                playFromSource(PlayerType.STREAM);
                break;
            case 15:
                playFromSource(playMode);
                break;
            case 16:
                // Pause only acts when the service is on this track.
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop is sent only when the service holds our playlist, whichever track it plays.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Rewinds the service and clears the stored progress of the playlist's current
                // item; the seek bar is reset only if that item is the one shown.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19:
                // Delete works both bound and unbound; unbound it goes to the cache service as a
                // DELETE intent.
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only from cases that break: download and play with an item, stream, and play.
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the episode controls, wires the play and pause buttons and the context menu,
     * resolves the color theme and restores the shown track.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1620301656_4aff9398cf_activity_title);

        final ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if(controls != null) {
            controls.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the id defined inside the inflated layout on its root view instead of
            // overriding it.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Play and pause get both click listeners and long-press context menus; the buttons area
        // only gets the context menu here, its click listener is set later by updatePlayButtons.
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);
        if(colorThemeId == -1)
            colorThemeId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301656_4aff9398cf");

        // The saved trackIndex is restored even when the playlist is not yet known; onStart then
        // shows it once the playlist has been loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        // Only when a playlist exists but no track was restored is the TRACK_INDEX extra used,
        // after the playlist is refreshed from the manager.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int feedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1620301656_4aff9398cf_PlaylistManager.getCurrentPlaylist();
                showTrack(feedIndex);
            }
        }
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyTintColor for the theme's toolbar text color.
        applyTintColor(-1);
    }

    /**
     * Builds the long-press menu from the shown item's cache and playback state; with no cache
     * service or playlist only the header title is set.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // Never download an item that is already in the cache.
                boolean isHttpStream = item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFileUrl());

                // Uncached remote items get download, cancel, stream, pause and stop entries;
                // anything else (local, asset, restricted or cached) goes to the play/pause/stop
                // branch.
                if (isHttpStream) {
                    if (downloadAllowed) {
                        if (canDownload(getCurrentFileUrl())) {
                            addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered while QUEUED or DOWNLOADING.
                    if(isQueuedOrDownloading(getCurrentFileUrl())) {
                        addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream;
                    {
                        String fileUrl = getCurrentFileUrl();
                        CacheState pendingState = audioCacheService != null ? audioCacheService.getStatus(fileUrl) : CacheState.NONE;
                        // Streaming is offered only when the file is not already streaming,
                        // downloading, downloaded, playing or paused; e.g. a NONE or CANCELLED
                        // file gets the stream entry.
                        canStream = pendingState != CacheState.STREAMING &&
                                pendingState != CacheState.DOWNLOADING &&
                                pendingState != CacheState.DOWNLOADED &&
                                pendingState != CacheState.PLAYING &&
                                pendingState != CacheState.PAUSED;
                    }
                    if(canStream) {
                        addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // With no player service the play entry is added, since isCurrentPlaying is
                    // then false.
                    if(audioService == null) {
                        if (!isCurrentPlaying() || !audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        if (!isCurrentPlaying() || !audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentPlaying() && audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }
                // Rewind appears whenever the seek bar is past the start, even if the service is
                // not on this track.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete appears for any cached copy of the current URL.
                if (audioCacheService.isCached(getCurrentFileUrl())) {
                    addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Inflates the episode menu and keeps references to the items whose visibility later code
     * changes.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When the share item exists it is forced to always show as an action and given the share
        // icon; when sharing is off it is removed.
        if(showShareAction) {
            boolean hasShareItem = false;
            {
                final MenuItem item = menu.findItem(R.id.share);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    hasShareItem = true;
                }
            }

            {
                final MenuItem item = hasShareItem ? menu.findItem(R.id.share) : null;
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int resourceId = R.drawable.ic_share_black_24dp;
                    item.setIcon(resourceId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The base activity finishes the menu setup; its true argument is passed as given.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Delayed ad loads refill the same banner container as onCreate.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent for the running screen adopts the manager's current playlist if there is one
     * and shows TRACK_INDEX when that extra is present; an absent extra (-1) keeps the current
     * track.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast_1620301656_4aff9398cf_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Options menu actions mirror the context menu ones, plus preferences, go-to-track and share.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUrl());
                } else {
                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUrl(), false);
                } else {
                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's current track; with no current index or no playlist it
            // toasts a message instead.
            case R.id.goto_current_track:
                int messageRID = -1;
                int currentIndex = -1;

                if(playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    messageRID = R.string.no_current_track;
                } else {
                    messageRID = R.string.error_no_playlist;
                }

                Toast.makeText(this, messageRID, Toast.LENGTH_LONG).show();
                return true;
            case R.id.rewind:
                // Resets the stored progress of the playlist's current item, which may differ from
                // the shown track; the seek bar is reset only when the service is on the shown
                // track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.share:
                String subject = "";
                {
                    // The activity title is the subject only without a playlist; with a playlist
                    // it starts empty and stays empty if no item is shown.
                    subject = getTitle().toString();
                    if (playlist != null) {
                        subject = "";
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            subject = audioItem.title;
                            String artist = audioItem.artist;
                            String album = audioItem.album;
                            String releaseDate = audioItem.date;
                            boolean hasArtist = artist != null && artist.length() > 0;
                            boolean hasAlbum = album != null && album.length() > 0;
                            boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;

                            // Builds title (artist, album, date) url with missing parts skipped;
                            // e.g. title T, artist A, no album and a parsable date gives T (A,
                            // date) followed by a space and the URI, while an unparsable date is
                            // left out.
                            if (hasArtist || hasAlbum || hasReleaseDate) {
                                subject += " (";
                                if (hasArtist) {
                                    subject += artist;
                                    if (hasAlbum)
                                        subject += ", " + album;
                                    if (hasReleaseDate) {
                                        Date releaseDateObj = DateParser.parse(releaseDate);
                                        if (releaseDateObj != null) {
                                            subject += ", " + DateUtils.formatDateTime(this, releaseDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasAlbum) {
                                    subject += album;
                                    if (hasReleaseDate) {
                                        Date releaseDateObj = DateParser.parse(releaseDate);
                                        if (releaseDateObj != null) {
                                            subject += ", " + DateUtils.formatDateTime(this, releaseDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasReleaseDate) {
                                    Date releaseDateObj = DateParser.parse(releaseDate);
                                    if (releaseDateObj != null) {
                                        subject += DateUtils.formatDateTime(this, releaseDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                subject += ")";
                            }

                            subject += " ";

                            subject += audioItem.uri;
                        }
                    }
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The subject is wrapped in the listening_to string and sent as plain text to any
                // app that accepts ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                startActivity(shareIntent);
                return true;
            case R.id.stop:
                // Stops only when the service holds our playlist.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes menu visibility on every menu rebuild, unlike the change-only updates in
     * updateGotoTrackItem and updateCacheMenuItems.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoTrackItem = this.gotoTrackItem;
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean hasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Go-to-track is visible when the service holds our playlist and its current index
                // is set and differs from the shown track.
                boolean gotoTrackItemVisible = hasPlaylist &&
                        currentIndex != -1 &&
                        currentIndex != trackIndex;
                this.gotoTrackItem.setVisible(gotoTrackItemVisible);
            } else {
                this.gotoTrackItem.setVisible(false);
            }
        }

        // The cache items stay hidden unless downloads are allowed, the cache service is bound and
        // a playlist exists.
        if (downloadAllowed && audioCacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();

            AudioItem item = playlist.getItem(trackIndex);
            // Never download an item that is already in the cache.
            boolean isHttpStream = item != null && item.isRemote() && !audioCacheService.isCached(fileUrl);

            if(downloadItem != null)
                downloadItem.setVisible(isHttpStream && canDownload(fileUrl));
            if(cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isHttpStream && isQueuedOrDownloading(fileUrl));
            if(deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileUrl()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * The shown track index is saved under Track for onCreate to restore.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist, shows the track, reads the play mode, binds both services and registers
     * the receivers, then prepares the seek bar from whatever is already bound.
     */
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast_1620301656_4aff9398cf_PlaylistManager.getCurrentPlaylist();
        }
        if(playlist != null) {
            // A restored or previously shown track wins over the intent's TRACK_INDEX, which is
            // used only when trackIndex is still -1.
            if(trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if(intent != null) {
                    int feedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(feedIndex != -1)
                        showTrack(feedIndex);
                }
            }
        }

        playMode = PodcastPreferences.getPlayerType(this);

        // The player service is bound without being started here; the START intent carries player
        // type 2.
        if (!audioBound && !playerBindRequested) {
            playerBindRequested = true;
            Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT raising its priority
        // while bound; an existing binding only reselects and preloads the cache files.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Podcast_1620301656_4aff9398cf_cache.dat");
        }

        // Each receiver is created and registered once per start; onStop unregisters it and clears
        // the field so the next onStart registers a fresh one.
        if(audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if(downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if(cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Runs before the services connect on a first start, so it normally finds no service and
        // does nothing; the connection callback calls it again.
        setupSeekBar();
    }

    /**
     * Saves the cache, drops both bindings and all receivers, and clears the cached status and
     * seek bar views.
     */
    public void onStop() {
        super.onStop();

        // Saving happens before audioCacheService is cleared below, so the bound instance is still
        // passed in.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding also when only a request is pending matches the bindService call made in
        // onStart or startAndBind.
        if (audioBound || playerBindRequested) {
            unbindService(playerConnection);
            audioBound = false;
            playerBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Forces the next lookups to search the view tree again after restart.
        statusText = null;
        seekBar = null;
    }

    /**
     * Receives the toolbar palette: a fill color other than -1 paints the controls and header
     * backgrounds, and the secondary text color (or -1 for the theme color) tints the controls.
     */
    protected void onToolbarSwatchReady(int fillColor, int secondaryTextColor)
    {
        if(fillColor != -1) {
            toolbarColor = fillColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if(headerLayout != null)
                headerLayout.setBackgroundColor(toolbarColor);
        }

        applyTintColor(secondaryTextColor);
    }

    /**
     * Supplies the episode layout to the base activity.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Plays with the preferred mode, then makes the analytics title call.
     */
    final class PlayClickListener implements View.OnClickListener {
        public final void onClick(View v)
        {
            playFromSource(playMode);

            getActivityTitleForAnalytics();
        }
    }

    private PlayClickListener playListener = new PlayClickListener();

    /**
     * Pauses only if the service is on this track, through pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        public final void onClick(View v)
        {
            pausePlayback();
        }
    }

    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Reacts to player service broadcasts: state changes, position updates, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Get the action from the intent.
            String action = intent.getAction();

            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold an exact PlaybackState constant name; Enum.valueOf
                // throws for a null or unknown name.
                String state = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");

                // Only react to state changes of the item shown by this screen.
                boolean isForEpisode =
                        playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem());

                // Only a state change of player type 2 on the item this screen shows drives the
                // detailed update; any other change resets the bar, shows play and starts
                // blinking.
                if (isForEpisode) {
                    AudioService.PlaybackState nowPlayingState = AudioService.PlaybackState.valueOf(state);
                    updatePlayButtons(nowPlayingState == AudioService.PlaybackState.Playing);
                    if (nowPlayingState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlink();
                        CacheState startingState = resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING);
                        setStatusState(startingState);
                    } else if(nowPlayingState == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatusState(CacheState.PAUSED);
                    } else if (nowPlayingState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        CacheState startingState = resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED);
                        setStatusState(startingState);
                    } else if (nowPlayingState == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if(playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if(item != null) {
                                if(item.isRemote()) {
                                    if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    // After playback starts the go-to-track item is rechecked, as the service may
                    // have moved to this track.
                    if (nowPlayingState == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayButtons(false);
                    startBlink();
                }
            } else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other files are ignored; a match updates the seek bar and stores
                // the position in the cache so it is restored later.
                String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
                if (isCurrentSource(fileUri)) {
                    int seekPosition = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        // Sync the progress bar to the service.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, seekPosition);
                    }
                }
            } else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now playing text.
            } else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its next track only if it plays our playlist and the
                // index differs from the one shown.
                int nextTrackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
                if(nextTrackIndex != trackIndex && isPlaylistActive())
                    showTrack(nextTrackIndex);
            } else if("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                // The error label is shown only while bound.
                if(audioService != null) {
                    setStatusState(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors for the shown file's URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            // Get the action from the intent.
            String action = intent.getAction();

            if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    long totalBytesRead = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
                    long totalBytesExpected = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);
                    // With a known size the status shows read and total sizes and the bar is
                    // scaled by toProgressValue on both values; it hides once progress reaches the
                    // maximum. With size 0 only the read count is shown.
                    if (totalBytesExpected > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, totalBytesRead, totalBytesExpected, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.toProgressValue(totalBytesRead);
                        int progressMax = TimeFormatter.toProgressValue(totalBytesExpected);
                        if(downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if(downloadProgress != null)
                        {
                            downloadProgress.setMax(progressMax);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < progressMax ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatByteCount(context, totalBytesRead, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download shows CANCELLED and hides the download bar.
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    setStatusState(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    // A non-empty error message is shown through the error_message string;
                    // otherwise the ERROR label.
                    String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else {
                        setStatusState(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Keeps status and menus in step with the cache service for the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            // Get the action from the intent.
            String action = intent.getAction();
            if("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1620301656_4aff9398cf_cache.dat")))
                    updateCacheMenuItems();
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    updateCacheMenuItems();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Finished or already cached: hides the bar, updates menus and marks the file
                // DOWNLOADED in the cache service.
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    setStatusState(CacheState.DOWNLOADED);
                    if(audioCacheService != null && playlist != null) {
                        // -1 marks no position; the service position is stored with the status
                        // only when the service is on this track.
                        int downloadProgress = -1;
                        // After a download finishes, the service's current position is stored
                        // alongside the DOWNLOADED status when the service is on this track.
                        if (isCurrentPlaying())
                            downloadProgress = audioService.getPosition();
                        if (downloadProgress != -1)
                            audioCacheService.setProgressAndStatus(fromUri, downloadProgress, CacheState.DOWNLOADED);
                        else
                            audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    // The deleted message stays for 4500 ms (4.5 seconds), then the status returns
                    // to PLAYING or PAUSED from the service, or to the cache status, and the menus
                    // are refreshed.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast is shown at once, independent of the delayed status restore.
                    Toast.makeText(Podcast_1620301656_4aff9398cf_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    // Cancellation here does not hide the download bar; the downloader's own
                    // CANCELLED broadcast does that.
                    setStatusState(CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else {
                        setStatusState(CacheState.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Only changes for the shown file apply; the status extra must be an exact
                // CacheState name, since valueOf throws for an unknown one.
                String file = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
                if(file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
                    String statusStr = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
                    if (statusStr != null) {
                        CacheState status = CacheState.valueOf(statusStr);
                        setStatusState(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }
}
