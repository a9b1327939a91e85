/*
 * Shows one podcast episode from the current playlist and drives its playback and offline caching.
 * onStart binds to AudioService and AudioCacheService and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them, so the service fields are
 * normally non-null only between those calls. showTrack sets trackIndex and fills the header, and
 * the menus, controls and receivers then read the episode through playlist and trackIndex. User
 * actions reach the services by direct calls on the bound instances or, when a service is not
 * bound, by start intents. The services report back through broadcasts that the receivers check
 * against the shown episode before updating the screen.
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
 * Player for a single episode.
 */
public class Podcast_1620301674_2569879ef6_Episode extends AndromoActivity {
    /**
     * Item ids for the context menu built in onCreateContextMenu and dispatched in
     * onContextItemSelected. addMenuItem looks items up by these ids to avoid adding one twice, so
     * each value must stay distinct.
     */
    private static final int MENU_ID_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ID_CONTEXT_DOWNLOAD = 12;
    private static final int MENU_ID_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ID_CONTEXT_STREAM = 14;
    private static final int MENU_ID_CONTEXT_PLAY = 15;
    private static final int MENU_ID_CONTEXT_PAUSE = 16;
    private static final int MENU_ID_CONTEXT_STOP = 17;
    private static final int MENU_ID_CONTEXT_REWIND = 18;
    private static final int MENU_ID_CONTEXT_DELETE = 19;

    /**
     * Static, so it is shared by every instance of this activity. When false, onPrepareOptionsMenu
     * hides the download, cancel and delete items and the context menu leaves out both download
     * entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Cached view lookups filled on first use. onStop clears statusView and seekBar so they are
     * looked up again after a restart; the other cached views are kept.
     */
    private TextView statusView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Set by audioConnection and cleared on disconnect and in onStop. Most uses are guarded by a
     * null check or by a helper such as isPlaylistPlaying that includes one.
     */
    private AudioService audioService;
    /**
     * audioConnected becomes true only once the binder yields a service. audioBindRequested is set
     * as soon as bindService is called, so onStart does not bind twice and onStop still unbinds
     * while the connection is pending.
     */
    private boolean audioConnected;
    private boolean audioBindRequested;
    /**
     * Same pattern as the audio fields: cacheService comes from cacheConnection,
     * cacheBindRequested marks a bind already issued, and onStop resets all three.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Index into playlist of the episode on screen; -1 until showTrack accepts an index. It is
     * saved under the key "Track" and read back in onCreate after recreation.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true it is pinned to the
     * toolbar with its icon.
     */
    private boolean showShareItem = true;
    /**
     * Captured in onCreateOptionsMenu and null before the menu exists. onPrepareOptionsMenu,
     * refreshCacheMenu and updateMenuItems toggle their visibility and skip any that are still
     * null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Created and registered in onStart only when null, and unregistered and set back to null in
     * onStop, so each start registers each receiver once.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Static helper shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * List that holds the episode. It comes from the playlist manager in onStart or onNewIntent,
     * or is replaced by the service's own list in audioConnection when the service already plays
     * this same list or a list tagged for this class.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in each onStart. In playTrack, STREAM makes an uncached remote
     * item stream at once; any other value starts a download with the auto-play flag set instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Runs the delayed status restore posted after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Colour for the player icons and labels. applyTextColor replaces it with the toolbar theme's
     * text colour when that attribute resolves; otherwise this starting value stays in use.
     */
    private int textColor = -536870913;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Flipped on each tick of titleBlinker so the current-time label alternates between visible
     * and invisible.
     */
    private boolean titleBlinkVisible;

    /**
     * Finds the seek bar lazily, which also re-finds it after onStop clears the field. Callers
     * then use the seekBar field directly once this returns non-null.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Prefers what the cache service reports for url and falls back to newStatus only when the
     * cache is unbound or reports NONE. Example: cache says DOWNLOADED, newStatus PLAYING gives
     * DOWNLOADED; cache says NONE gives PLAYING.
     */
    private CacheState resolveStatus(String url, CacheState newStatus) {
        CacheState status = CacheState.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(url);
        }
        if (status == CacheState.NONE) {
            status = newStatus;
        }
        return status;
    }

    /**
     * Single shared listener instances, so updatePlayPauseButtons can swap which one the buttons
     * container uses without allocating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Resource id looked up by name in onCreate while still -1; showTrack turns it back into a
     * name for the category string.
     */
    int themeColor = -1;
    /**
     * Last toolbar swatch colour, used as background for the controls and the episode header.
     */
    private int swatchColor;

    /**
     * An argument of -1 means take the colour from the toolbar theme; it is stored only when the
     * theme attribute resolves to non-zero, otherwise the previous this.textColor is kept. The
     * chosen colour then tints the play and pause icons and colours the time, status, track and
     * date labels. Each view is looked up and skipped when missing, so the call is harmless before
     * the controls are inflated.
     */
    private void applyTextColor(int textColor) {
        if (textColor == -1) {
            // Use the toolbar theme
            int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                textColor = ThemeUtils.getTextColor(this, themeAttr);
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            // SRC_IN keeps the icon's shape (its alpha) and replaces its colours with the tint.
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            swatchColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyTextColor(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1620301674_2569879ef6_activity_title);

        // Add the custom controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The episode controls layout replaces the stub; setting the inflated id to NO_ID means
        // the inflated root does not keep the stub's id. If nothing is returned the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are registered for context menus so that a long press opens the menu built in
        // onCreateContextMenu for the current episode.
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

        // Looked up only while still -1, so a value already set on this instance is kept.
        if (themeColor == -1) {
            themeColor = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301674_2569879ef6");
        }

        // After recreation the saved index is restored first. showTrack runs here only if playlist
        // is already set; otherwise onStart shows the track later from trackIndex.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        // Falls back to the launching intent's TRACK_INDEX only when no index was restored,
        // reloading the playlist from the manager before showing it.
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast_1620301674_2569879ef6_PlaylistManager.getCurrentPlaylist();
                    showTrack(index);
                }
            }
        }

        // Loads a banner into the content ad container; onDelayedAdLoad repeats the same call
        // later.
        LinearLayout view = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, view);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme text colour once at startup; onToolbarSwatchReady may replace it when
        // a swatch arrives.
        applyTextColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            // The share item is pinned to the toolbar with its own icon; when showShareItem is
            // false it is removed from the menu entirely.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Track navigation
        if (gotoTrackItem != null) {
            // Go-to-track shows only when the service plays this same list and that list's current
            // index is set and differs from the shown one. Example: shown 3, playing 5 makes it
            // visible; playing 3 or -1 hides it.
            if (playlist != null && audioService != null) {
                boolean sameList = (playlist.isSameAs(audioService.getPlaylist()));
                int playingTrackIndex = playlist.getCurrentIndex();

                gotoTrackItem.setVisible(sameList && playingTrackIndex != -1 && playingTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download, delete, etc.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Downloadable means the item allows download and the URL is not yet in the cache;
            // the download and cancel items below depend on it.
            boolean downloadable = (audioItem != null && audioItem.isRemote() && !cacheService.isAvailable(url));

            if (downloadItem != null) {
                // Download also needs isDownloadable, which rules out items already QUEUED,
                // DOWNLOADING, DOWNLOADED or PLAYING in the cache.
                downloadItem.setVisible(downloadable && isDownloadable(url));
            }

            if (cancelDownloadItem != null) {
                // Cancel appears only for a remote, uncached item whose cache state is QUEUED or
                // DOWNLOADING.
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(url));
            }

            if (deleteItem != null) {
                // Delete depends only on the file being available in the cache, not on the
                // downloadable check above.
                deleteItem.setVisible(cacheService.isAvailable(getCurrentUrl()));
            }
        } else {
            // No cache service
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Same downloadable rule as the options menu: a remote item whose URL is not yet
            // available in the cache.
            boolean downloadable = (audioItem != null && audioItem.isRemote() && !cacheService.isAvailable(getCurrentUrl()));

            if (downloadable) {
                // Download-and-play and plain download both need downloads enabled and a cache
                // state that isDownloadable accepts.
                if (downloadEnabled && isDownloadable(getCurrentUrl())) {
                    addMenuItem(menu, MENU_ID_CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_ID_CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, MENU_ID_CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only when the cache state is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED; a state such as NONE or QUEUED allows it.
                boolean possible = false;
                if (cacheService != null) {
                    CacheState status = cacheService.getStatus(getCurrentUrl());
                    possible = (status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED);
                }
                if (possible) {
                    addMenuItem(menu, MENU_ID_CONTEXT_STREAM, R.string.audio_context_menu_stream);
                }

                // Pause needs this exact track to be the one the service holds and the service to
                // be playing; Stop below also accepts the paused state.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_ID_CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_ID_CONTEXT_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    // With no service isCurrentTrackPlaying returns false, so the condition
                    // short-circuits before touching audioService and Play is always added.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_ID_CONTEXT_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_ID_CONTEXT_PLAY, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_ID_CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_ID_CONTEXT_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only once the bar has moved past 0; the field is read directly, so
            // a bar cleared by onStop hides it.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_ID_CONTEXT_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever the current URL is available in the cache, whichever
            // branch ran above.
            if (cacheService.isAvailable(getCurrentUrl())) {
                addMenuItem(menu, MENU_ID_CONTEXT_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an item only when its id is not already in the menu, so a given id never appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int menuTitleId) {
        if (menu.findItem(menuId) == null) {
            menu.add(Menu.NONE, menuId, Menu.NONE, menuTitleId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String activityTitle;
        int id = item.getItemId();
        switch (id) {
            // Play uses the player type from preferences, while Stream below forces STREAM
            // regardless of that setting.
            case MENU_ID_CONTEXT_PLAY:
                playTrack(playerType);
                activityTitle = getActivityTitleForAnalytics();
                return true;
            case MENU_ID_CONTEXT_STREAM:
                playTrack(PlayerType.STREAM);
                activityTitle = getActivityTitleForAnalytics();
                return true;
            case MENU_ID_CONTEXT_DOWNLOAD:
                // Uses the bound cache service when present; otherwise the same request is sent to
                // AudioCacheService as a start intent carrying the URL and AUTOPLAY false.
                if (cacheService != null) {
                    // Don't auto-play
                    cacheService.startDownload(getCurrentUrl(), false);
                } else {
                    Intent svcIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    svcIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
                    svcIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                    startService(svcIntent);
                }
                return true;
            case MENU_ID_CONTEXT_DOWNLOAD_AND_PLAY:
                // Builds a pending intent for playing this track, using the value from
                // RequestCodes.next() as its request code, and passes it with the download
                // request. Without a bound cache service it travels as the AUTOPLAY_INTENT extra
                // next to AUTOPLAY true.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int pendingIntentId = RequestCodes.next();
                        PendingIntent pendingPlayIntent = Podcast_1620301674_2569879ef6.pendingPlayIntent(this, playlist, trackIndex, audioItem.title, pendingIntentId);

                        if (cacheService != null) {
                            cacheService.enqueueDownload(getCurrentUrl(), false, true, pendingPlayIntent);
                        } else {
                            Intent svcIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
                            svcIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                            svcIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(svcIntent);
                        }
                        activityTitle = getActivityTitleForAnalytics();
                    }
                }
                return true;
            case MENU_ID_CONTEXT_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case MENU_ID_CONTEXT_PAUSE:
                // Pause is sent only when this exact track is the service's track; pausePlayback
                // repeats that check.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case MENU_ID_CONTEXT_STOP:
                // Stop is sent to the service when it holds this list, whichever track of the list
                // it is on.
                if (isPlaylistPlaying()) {
                    Intent svcIntent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(svcIntent);
                }
                return true;
            case MENU_ID_CONTEXT_REWIND:
                // Seeks the service to 0 and clears the saved position of the list's current item,
                // which may be another track of the list. The on-screen bar and label reset only
                // when the shown track is the one playing.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem playingTrack = playlist.getCurrentItem();
                        if (playingTrack != null) {
                            cacheService.setProgress(playingTrack.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case MENU_ID_CONTEXT_DELETE:
                // Removes the cached copy through the bound service, or with a DELETE start intent
                // carrying the URL when unbound; the DELETED broadcast later updates the status
                // line.
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUrl());
                } else {
                    Intent svcIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    svcIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
                    startService(svcIntent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // Jumps to the list's current track. Without a playlist, or with no current track
                // (-1), a long toast explains why and nothing else changes.
                String error = null;

                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        error = getString(R.string.no_current_track);
                    }
                } else {
                    error = getString(R.string.error_no_playlist);
                }

                if (error != null) {
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                // Same rewind steps as the context menu: service to 0, saved position of the
                // playing item to 0, and the visible bar reset only for the playing track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem playingTrack = playlist.getCurrentItem();
                        if (playingTrack != null) {
                            cacheService.setProgress(playingTrack.uri, 0);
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
                    Intent svcIntent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(svcIntent);
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUrl());
                } else {
                    Intent svcIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    svcIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
                    startService(svcIntent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    // Don't autoplay
                    cacheService.startDownload(getCurrentUrl(), false);
                } else {
                    Intent svcIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    svcIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
                    svcIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                    startService(svcIntent);
                }
                return true;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.share:
                // Share text is the episode title followed, in parentheses, by whichever of
                // author, category and abbreviated date are present, joined by commas, then a
                // space and the item URI. Example: title "Ep", author "A", category "News", no
                // date gives "Ep (A, News) " plus the URI. A date that DateParser cannot parse is
                // dropped; if it was the only extra, the result is "Ep () " plus the URI.
                String desc = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String pageTitle = audioItem.title;
                        String pageAuthor = audioItem.author;
                        String pageCategory = audioItem.category;
                        String pagePubDate = audioItem.date;

                        boolean hasAuthor = (pageAuthor != null && pageAuthor.length() > 0);
                        boolean hasCategory = (pageCategory != null && pageCategory.length() > 0);
                        boolean hasPubDate = (pagePubDate != null && pagePubDate.length() > 0);

                        if (hasAuthor || hasCategory || hasPubDate) {
                            pageTitle += " (";

                            if (hasAuthor) {
                                pageTitle += pageAuthor;
                                if (hasCategory) {
                                    pageTitle += ", " + pageCategory;
                                }

                                if (hasPubDate) {
                                    Date date = DateParser.parse(pagePubDate);
                                    if (date != null) {
                                        pageTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasCategory) {
                                pageTitle += pageCategory;

                                if (hasPubDate) {
                                    Date date = DateParser.parse(pagePubDate);
                                    if (date != null) {
                                        pageTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date date = DateParser.parse(pagePubDate);
                                if (date != null) {
                                    pageTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            pageTitle += ")";
                        }

                        pageTitle += " ";
                        pageTitle += audioItem.uri;
                        desc = pageTitle;
                    }
                    // With a playlist the shared text is desc; without one it falls back to the
                    // activity title.
                    title = desc;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The text is wrapped by the listening_to string and offered to any app that
                // accepts plain text.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                startActivity(sendIntent);
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when the cache is bound and the URL's state is not QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING; NONE, CANCELLED or ERROR all allow a new download.
     */
    private boolean isDownloadable(String url) {
        if (cacheService == null) return false;
        CacheState status = cacheService.getStatus(url);

        return (status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING);
    }

    /**
     * Broader than isDownloading: the options menu uses this for Cancel, so a merely queued item
     * can be cancelled there.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null) return false;
        CacheState status = cacheService.getStatus(url);

        return (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
    }

    /**
     * Narrower test used by refreshCacheMenu, so in that refresh a QUEUED state alone does not
     * turn Cancel on.
     */
    private boolean isDownloading(String url) {
        if (cacheService == null) return false;
        CacheState status = cacheService.getStatus(url);

        return (status == CacheState.DOWNLOADING);
    }

    /**
     * True when the service holds this same list; it says nothing about which track or whether
     * anything is playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Compares the list's own current index with the shown index, without consulting the audio
     * service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Requires a non-empty URL equal to the shown item's URI, so the empty string returned by
     * getCurrentUrl when nothing is shown never matches.
     */
    private boolean isCurrentFile(String url) {
        return (url != null && url.length() > 0 && url.equals(getCurrentUrl()));
    }

    /**
     * Same list and the service's track index equals the shown one; paused or stopped still count,
     * so callers add isPlaying or isPaused where needed.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    /**
     * Receives the audio service once the bind completes. A null service from the binder's
     * reference leaves audioConnected false.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            if (audioService == null) return;

            audioConnected = true;
            // Sets up the bar before the playlist decision below, so it reflects the service state
            // at connection time.
            setupSeekBar();

            // With a playlist: an empty service gets this list; a service on another list is taken
            // over only if that list is not Preparing, Playing or Paused; a service already on
            // this list lends its instance, so both sides share the same current index and
            // playback state.
            if (playlist != null) {
                // Detail activity
                Playlist incomingList = audioService.getPlaylist();

                if (incomingList == null || incomingList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (!playlist.isSameAs(incomingList)) {
                    // Only take over the service if it isn't busy with another playlist
                    if (incomingList.playbackState != AudioService.PlaybackState.Preparing && incomingList.playbackState != AudioService.PlaybackState.Playing && incomingList.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    playlist = incomingList;
                }

                // Menus depend on the service, so they are rebuilt now that it is available.
                supportInvalidateOptionsMenu();

                // Refresh the player control UI if appropriate
                if (audioService != null) {
                    // If the shown track is the list's current one and the service is paused on
                    // the same item, the time label stops blinking.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                if (currentItem.isSameAs(audioService.getCurrentItem())) {
                                    stopBlink();
                                }
                            }
                        }
                    }
                }

            } else {
                // No playlist yet: adopt the service's playlist if it belongs to this activity
                Playlist incomingList = audioService.getPlaylist();

                // Adopts the service's list only when it is non-empty, was set with player type 2
                // (the value this activity sends) and names this class exactly or contains its
                // class name fragment.
                if (incomingList != null && incomingList.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String thisClassName = getClass().getName();

                        if (thisClassName.equals(incomingList.className) || thisClassName.contains(incomingList.classNameFragment)) {
                            playlist = incomingList;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            // Point the cache service at its cache files
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");

                cacheService.setCurrentFile("Podcast_1620301674_2569879ef6_cache.dat");

                // Status and cache menu need a playlist; the item lookup may still fail when
                // trackIndex is -1, in which case only the menu is refreshed.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);

                    if (playlistItem != null) {
                        refreshStatus(playlistItem.uri);

                        // Restore the saved position unless this track is the one being played
                        boolean notPlaying = true;
                        if (audioService != null) {
                            notPlaying = (!playlist.isSameAs(audioService.getPlaylist()) || audioService.trackIndex != trackIndex);
                        }

                        if (notPlaying) {
                            restoreProgress(playlistItem.uri);
                        }

                    }

                    refreshCacheMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible; startBlink and
     * stopBlink start and stop the timer. Nothing happens while the label has not been looked up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * @return title of the current Activity, for analytics reporting.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1620301674_2569879ef6_activity_title);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the shown index under "Track"; onCreate reads it back with the same key.
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onBackPressed() {
        // Finishes explicitly before the default back handling.
        finish();
        super.onBackPressed();
    }

    /**
     * Plays the shown track with the player type from preferences; installed on the play button
     * and, while stopped, on the buttons container.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playTrack(playerType);
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on this exact track; installed on the pause button and,
     * while playing, on the buttons container.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen is reachable, passing the "material"
        // key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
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
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds to the audio and cache services and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reuses a playlist kept from before a stop and otherwise loads the manager's current one.
        if (playlist == null) {
            playlist = Podcast_1620301674_2569879ef6_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int index;
            // A saved index wins over the intent; an intent index of -1 leaves the screen
            // unchanged.
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound but not started here; playback later starts it through
        // startPlayback.
        if (!audioConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent svcIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
            svcIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent svcIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(svcIntent);

            bindService(svcIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Point the cache service at its cache files
            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.setCurrentFile("Podcast_1620301674_2569879ef6_cache.dat");
        }

        // Receivers are registered with LocalBroadcastManager, so they hear only broadcasts sent
        // inside this app's process.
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
            IntentFilter fileFilter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
            fileFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
            fileFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
            fileFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, fileFilter);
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

        // Brings the bar in line with whatever service is already connected; with none it returns
        // without changes.
        setupSeekBar();
    }

    /**
     * Saves the cache state, unbinds from the services and unregisters the broadcast receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, cacheService);

        if (audioConnected || audioBindRequested) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;

            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;

            cacheService = null;
        }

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

        // Cleared so the next use looks the views up again.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist list = Podcast_1620301674_2569879ef6_PlaylistManager.getCurrentPlaylist();
            if (list != null) {
                playlist = list;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout view = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, view);
    }

    /**
     * Re-finds the bar every call and works only when both the bar and the audio service exist. If
     * the service is prepared on this exact track, the bar shows its live duration and position;
     * otherwise it shows the position saved in the cache for the shown item.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean sameList = false;
            if (playlist != null) {
                sameList = (playlist.isSameAs(audioService.getPlaylist()));
            }

            boolean sameTrack = (sameList && audioService.trackIndex == trackIndex);

            // Example: duration 95000 and position 30000 set max 95000 and progress 30000, and
            // both labels are formatted by TimeFormatter.
            if ((audioService.isPrepared()) && sameTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // Total time
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                // Starts the once-per-second refresh only while the service is actually playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                // Initialize
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if (cacheService != null && item != null) {
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache or item the bar is zeroed but the time label is left as it
                    // was.
                    seekBar.setProgress(0);
                }
            }

            // User drags seek the service only when it is on this exact track; the label and the
            // saved cache position update either way, so a later play starts from the dragged
            // point.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean sameList = false;
                        if (playlist != null) {
                            sameList = (playlist.isSameAs(audioService.getPlaylist()));
                        }

                        boolean sameTrack = (sameList && audioService.trackIndex == trackIndex);

                        if (sameTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUrl(), progress);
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

            // Sync the play/pause buttons
            boolean playing = audioService.isPlaying();
            if (playing && sameTrack) {
                updatePlayPauseButtons(true);
            } else {
                updatePlayPauseButtons(false);
            }
        }
    }

    /**
     * Refreshes bar and label from the service position and posts itself again after 1000 ms while
     * playing. Once the service is paused it updates one last time and stops rescheduling.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar == null || audioService == null) return;

            if (audioService.isPlaying() || audioService.isPaused()) {
                // Track position
                boolean sameList = false;
                if (playlist != null) {
                    sameList = (playlist.isSameAs(audioService.getPlaylist()));
                }
                boolean sameTrack = (sameList && (audioService.trackIndex == trackIndex));
                if (sameTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks the total-time label up on first use; later calls reuse it.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * STOPPED and READY clear the status line; any other state shows its label from
     * CacheState.getLabel.
     */
    private void setStatusText(CacheState status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            if (status == CacheState.STOPPED || status == CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows a free-form message, used for buffering, byte counts, errors and the deleted notice.
     */
    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            statusView.setText(message);
        }
    }

    private void stopBlink() {
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
    }

    /**
     * Needs a playlist and a valid index. Local or bundled items play directly. Restricted or
     * non-remote items do nothing. Remote items play from cache, stream, or start an auto-play
     * download depending on the cache state and the player type. Each play path saves the current
     * bar position to the cache and sends it as SEEK_TO, so playback resumes where the bar stands.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(trackIndex)) return;

        if (audioService != null) {
            // The service gets this list before any PLAY intent, since the intent carries only a
            // track index into it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // Local or bundled items play at once, with no cache check.
            if (item.isLocal() || item.isAsset()) {
                Intent audioIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                audioIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                audioIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

                int progress = getSeekProgress();
                audioIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", progress);

                if (cacheService != null) {
                    cacheService.setProgress(item.uri, progress);
                }

                setStatusText(CacheState.PLAYING);
                startPlayback(audioIntent);
            } else if (item.isRestricted() || !item.isRemote()) {
                // Do nothing
            } else {
                // Remote items need the cache to decide between cached play, streaming and
                // download; with the cache unbound a long toast is shown and nothing plays.
                if (cacheService != null) {
                    if (cacheService.isAvailable(item.uri)) {
                        Intent audioIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        audioIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

                        int progress = getSeekProgress();
                        audioIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", progress);

                        cacheService.setProgress(item.uri, progress);

                        CacheState currentStatus = CacheState.PLAYING;
                        // A cached item shows PLAYING unless the service is already streaming this
                        // same file, which shows STREAMING.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                            currentStatus = CacheState.STREAMING;
                        }
                        setStatusText(currentStatus);
                        startPlayback(audioIntent);
                    } else {
                        if (playerType == PlayerType.STREAM) {
                            Intent audioIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            audioIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

                            int progress = getSeekProgress();
                            audioIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", progress);

                            cacheService.setProgress(item.uri, progress);

                            CacheState currentStatus = CacheState.PLAYING;
                            // The uncached stream path shows STREAMING unless the service already
                            // plays this file without streaming.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming()) {
                                currentStatus = CacheState.PLAYING;
                            } else {
                                currentStatus = CacheState.STREAMING;
                            }
                            setStatusText(currentStatus);
                            startPlayback(audioIntent);
                        } else {
                            // Download starts only for a non-empty URL in a state isDownloadable
                            // accepts and with external storage available; a failed start or
                            // missing storage each show a long toast.
                            if (isDownloadable(item.uri)) {
                                String url = item.uri;
                                if (url != null && url.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        int progress = getSeekProgress();
                                        cacheService.setProgress(item.uri, progress);

                                        boolean startOk = cacheService.startDownload(url, true);
                                        if (!startOk) {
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
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Marks the URL PAUSED in the cache before sending PAUSE, and does neither unless the service
     * is on this exact track.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean sameList = (playlist.isSameAs(audioService.getPlaylist()));
            boolean sameTrack = (sameList && audioService.trackIndex == trackIndex);

            if (sameTrack) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentUrl(), CacheState.PAUSED);
                }

                Intent audioIntent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(audioIntent);
            }
        }
    }

    /**
     * Current bar position, or 0 when there is no bar.
     */
    private int getSeekProgress() {
        int progress = 0;

        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }

        return progress;
    }

    /**
     * Starts the service with the intent, then binds with the same intent if not yet connected so
     * the connection callback sets up the bar. When already connected the bar is refreshed at
     * once.
     */
    private void startPlayback(Intent audioIntent) {
        startService(audioIntent);

        if (!audioConnected) {
            audioBindRequested = true;
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Needs the current-time label to exist; the label is made visible when the blinking starts.
     */
    private void startBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the buttons container performs the
     * opposite of the current state.
     */
    private void updatePlayPauseButtons(boolean playing) {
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

        if (playButton != null) playButton.setVisibility((playing ? View.GONE : View.VISIBLE));
        if (pauseButton != null) pauseButton.setVisibility((playing ? View.VISIBLE : View.GONE));
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheState getStatus(String url) {
        CacheState status = CacheState.NONE;

        if (cacheService != null) {
            status = cacheService.getStatus(url);
        }

        return status;
    }

    /**
     * Empty string when there is no playlist or no item at trackIndex, which makes URL comparisons
     * in the receivers fail.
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
     * Same visibility rules as onPrepareOptionsMenu, applied to the kept item references. The menu
     * is invalidated only if some item actually changed, which avoids rebuilding it on every
     * progress broadcast.
     */
    private void refreshCacheMenu() {
        boolean changed = false;

        if (cacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadable = (audioItem != null && audioItem.isRemote() && !cacheService.isAvailable(url));

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = (downloadable && isDownloadable(url));

                if (visible != newVisible) {
                    changed = true;

                    downloadItem.setVisible(newVisible);
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = (downloadable && isDownloading(url));

                if (visible != newVisible) {
                    changed = true;

                    cancelDownloadItem.setVisible(newVisible);
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = cacheService.isAvailable(getCurrentUrl());

                if (visible != newVisible) {
                    changed = true;

                    deleteItem.setVisible(newVisible);
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    changed = true;
                }
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Applies the service's current playback state to buttons, bar, blinking and status, mirroring
     * the STATE_CHANGED handling in AudioServiceReceiver but reading the state directly.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            // Set various pieces of information based on the playback state.
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();

            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startBlink();

                // The cache state takes priority; PLAYING shows only when the cache reports NONE
                // or is unbound.
                setStatusText(resolveStatus(getCurrentUrl(), CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();

                setStatusText(CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();

                setStatusText(resolveStatus(getCurrentUrl(), CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();

                // Buffering is shown only for a remote item that the cache cannot serve.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            if (cacheService == null || !cacheService.isAvailable(item.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Zeroes the bar and sets the label to 0:00; the label is reset even when the bar is missing.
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
     * Shows the cache state for url; with the cache unbound the status line is left as it is.
     */
    private void refreshStatus(String url) {
        if (cacheService != null) {
            CacheState status = cacheService.getStatus(url);
            setStatusText(status);
        }
    }

    /**
     * An index with no item leaves trackIndex and the screen unchanged. Otherwise fills title,
     * position, date, description and duration, then restores the saved position and refreshes the
     * menu, playback and cache views, which all read the new trackIndex.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) return;
        AudioItem playItem = playlist.getItem(trackIndex);
        if (playItem == null) return;

        this.trackIndex = trackIndex;

        String pubDate = "";
        String description;

        String title;
        title = playItem.title;

        description = playItem.description;

        if (playItem.date != null && playItem.date.length() > 0) {
            Date date = DateParser.parse(playItem.date);
            Date now = new Date();

            // Default value
            pubDate = playItem.date;

            if (date != null) {
                // Relative time to minute resolution, abbreviated; an unparseable date keeps the
                // raw string as text.
                pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
        }

        TextView label = (TextView) findViewById(R.id.title_text);
        if (label != null) {
            label.setText(title);
        }

        label = (TextView) findViewById(R.id.track_text);

        if (this.trackIndex != -1) {
            if (playlist != null) {
                // Position is one-based; example: trackIndex 2 in a list of 10 passes 3 and 10 to
                // the x_of_y string.
                String positionText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

                if (label != null) {
                    label.setText(positionText);
                    label.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (label != null) label.setVisibility(View.GONE);
        }

        label = (TextView) findViewById(R.id.date_text);

        if (pubDate != null && pubDate.length() > 0) {
            if (label != null) {
                label.setText(pubDate);
                label.setVisibility(View.VISIBLE);
            }
        } else {
            if (label != null) label.setVisibility(View.GONE);
        }

        label = (TextView) findViewById(R.id.description_text);

        // A null description shows the no_description string instead.
        String text = (description != null ? description : getString(R.string.no_description));
        if (label != null) {
            label.setText(text);
        }

        String recordingArtist = "";
        TextView heading = (TextView) findViewById(R.id.artist_heading);
        View separator = findViewById(R.id.artist_line);
        label = (TextView) findViewById(R.id.artist_text);
        // recordingArtist starts as an empty string, so the artist heading, line and text are
        // hidden.
        if (recordingArtist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (separator != null) separator.setVisibility(View.VISIBLE);
            if (label != null) label.setVisibility(View.VISIBLE);
            if (label != null) label.setText("");
        } else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (separator != null) separator.setVisibility(View.GONE);
            if (label != null) label.setVisibility(View.GONE);
        }

        refreshStatus(playItem.uri);

        // The download bar stays visible only while the item is DOWNLOADING; progress broadcasts
        // show it again.
        if (getStatus(playItem.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // A zero or negative duration leaves the total label and bar maximum as they were.
        // Example: duration 95 sets a bar maximum of 95000.
        if (playItem.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(playItem.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(playItem.duration * 1000);
            }
        }

        restoreProgress(playItem.uri);

        updateMenuItems();
        refreshPlaybackUi();
        refreshCacheMenu();

        String activityTitle = getActivityTitleForAnalytics();
        String category = "Podcast (" + ResourceHelper.getResourceName(this, themeColor) + ")";
    }

    /**
     * Go-to-track shows when the service holds this list, a track is shown, and the list's current
     * index differs from it; the menu is invalidated only on a change.
     */
    private void updateMenuItems() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());

            if (visible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Only with the cache bound: a saved position above 0 moves bar and label there, and 0 or less
     * resets them. A position above 0 with no bar changes nothing.
     */
    private void restoreProgress(String url) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(url);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            } else if (progress <= 0) {
                resetSeekBar();
            }
        }
    }

    /**
     * Finds the download bar on first use and hides it.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Tracks cache events. Most branches compare the broadcast URL with the shown episode and
     * ignore others; the LOADED branch checks the file name instead.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this activity names in onStart and cacheConnection
                // trigger a menu refresh.
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1620301674_2569879ef6_cache.dat")) refreshCacheMenu();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())) {
                    refreshCacheMenu();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Downloaded and already-cached are treated the same: progress hidden, menu
                // refreshed, status DOWNLOADED.
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    refreshCacheMenu();
                    setStatusText(CacheState.DOWNLOADED);

                    if (filename != null) {
                        if (cacheService != null && playlist != null) {
                            // -1 marks an audio service not on this track; then only the status
                            // is stored and the saved position is left alone.
                            int position = -1;

                            if (isCurrentTrackPlaying()) {
                                position = audioService.getPosition();
                            }
                            if (position != -1) {
                                cacheService.setProgressAndStatus(filename, position, CacheState.DOWNLOADED);
                            } else {
                                cacheService.setStatus(filename, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())) {
                    // The deleted notice stays for 4500 ms, then the status returns to playing,
                    // paused or the cache state, and the menu is refreshed.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // Restore the regular status after a short delay
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheState.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            setStatusText(cacheService.getStatus(getCurrentUrl()));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentUrl()));
                                    }
                                }

                                refreshCacheMenu();
                            }
                        }, 4500);
                    }

                    // A long toast confirms the deletion in addition to the status line.
                    Toast.makeText(Podcast_1620301674_2569879ef6_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())) {
                    // A cancelled download shows CANCELLED and refreshes the menu so Download can
                    // show again.
                    setStatusText(CacheState.CANCELLED);
                    refreshCacheMenu();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())) {
                    // A non-empty error message is shown wrapped in error_message; otherwise the
                    // generic ERROR label appears.
                    String errMsg = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");

                    if (errMsg != null && errMsg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errMsg));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }

                    refreshCacheMenu();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");

                if (file != null && file.length() > 0 && file.equals(getCurrentUrl())) {
                    String statusName = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");

                    if (statusName != null) {
                        // STATUS must name a CacheState constant exactly; valueOf throws for any
                        // other name.
                        CacheState status = CacheState.valueOf(statusName);
                        setStatusText(status);
                        refreshCacheMenu();
                    }
                }
            }
        }
    }

    /**
     * Tracks raw download progress for the shown episode, plus cancellation and errors, which also
     * hide the download bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {
                    long progress = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);

                    // A known size shows "x of y" text and the bar; the bar hides once the scaled
                    // progress reaches the scaled maximum. With an unknown size (0) only the byte
                    // count is shown.
                    if (size > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, size, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both values pass through TimeFormatter.toProgressValue so the long byte
                        // counts fit the int range of the ProgressBar.
                        int scaledProgress = TimeFormatter.toProgressValue(progress);
                        int scaledMax = TimeFormatter.toProgressValue(size);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(scaledMax);
                            downloadProgress.setProgress(scaledProgress);
                            downloadProgress.setVisibility(scaledProgress < scaledMax ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Refreshed on every progress broadcast; refreshCacheMenu invalidates the menu
                    // only when visibility actually changes.
                    refreshCacheMenu();
                }
            } else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {
                    setStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    refreshCacheMenu();
                }
            } else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUrl())) {
                    String errMsg = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");

                    if (errMsg != null && errMsg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errMsg));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    refreshCacheMenu();
                }
            }
        }
    }

    /**
     * Tracks playback broadcasts from the audio service and updates the controls when they concern
     * the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");

                // Player type 2 is the value this activity sends, so other values mean the
                // broadcast came from a player for another screen.
                boolean sameList = (playerType == 2);

                boolean sameTrack = false;
                if (playlist != null && audioItem != null) {
                    // Requires the list's current index to be the shown one and the broadcast item
                    // to match the list's current item.
                    sameTrack = (playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem()));
                }

                if (sameList && sameTrack) {
                    // STATE must name a PlaybackState constant exactly; valueOf throws for any
                    // other name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlink();

                        String url = getCurrentUrl();
                        // The cache state is shown in preference to PLAYING unless the cache
                        // reports NONE or is unbound.
                        CacheState status = resolveStatus(url, CacheState.PLAYING);
                        setStatusText(status);
                        updateMenuItems();
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatusText(CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();

                        String url = getCurrentUrl();
                        CacheState status = resolveStatus(url, CacheState.STOPPED);
                        setStatusText(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote()) {
                                    if (cacheService == null || !cacheService.isAvailable(item.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Events for another list or track reset this screen to a stopped look: zero
                    // bar, Play button and blinking time.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");

                // Only the shown file moves the bar; its position is also saved to the cache, so
                // it survives leaving the screen.
                if (isCurrentFile(fileUrl)) {
                    int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(fileUrl, position);
                    }
                }
            } else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while it plays this list and the index
                // differs from the shown one.
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                // Playback errors set the ERROR status only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }
}
