/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, delete, rewind and share it. On start the activity loads the playlist and
 * track index, binds to AudioService for playback and AudioCacheService for download state, and
 * registers local broadcast receivers for player, downloader and cache events. Those receivers,
 * the two ServiceConnection callbacks and the user actions all feed the same helpers, which redraw
 * the seek bar, status text, play/pause buttons and menu visibility for the displayed track. On
 * stop it saves the cache, unbinds both services and unregisters every receiver, so each onStart
 * rebinds from scratch.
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

public class Podcast_1620301709_e646f9a298_Episode extends AndromoActivity {
	/**
	 * Static, so every instance shares it; when false, onPrepareOptionsMenu hides the download,
	 * cancel and delete items and the context menu offers no download entries.
	 */
	private static boolean downloadsEnabled = true;
	
	/**
	 * One helper shared by all instances; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * -1 means not yet resolved; onCreate looks it up once by resource name.
	 */
	int themeId = -1;
	/**
	 * serviceBound is true only between onServiceConnected and unbind or disconnect;
	 * audioBindPending covers the gap after bindService, so onStart does not bind a second time
	 * before the callback arrives.
	 */
	private boolean serviceBound;
	private boolean audioBindPending;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Same pair of flags for the cache service; onStop unbinds when either is set, because a bind
	 * already requested must be undone even if the callback never ran.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	/**
	 * Toggled on each BlinkTimer tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Last swatch color from onToolbarSwatchReady; it is only written when the swatch is not -1.
	 */
	private int toolbarColor;
	
	// Playlist to display
	private Playlist playlist;

	// The track from the playlist currently being displayed
	private int trackIndex = -1;
	/**
	 * When true the share action is pinned to the toolbar with its icon; when false it is removed
	 * from the menu.
	 */
	private boolean showShareItem = true;
	/**
	 * Menu item references are captured in onCreateOptionsMenu so visibility can later be toggled
	 * without searching the menu again.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Default until onStart reads the player type from PodcastPreferences; used by the play button
     * and the context menu Play entry.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Views cached lazily by their getters; onStop clears seekBar and statusView so the next start
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView statusView;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private ProgressBar downloadProgressBar;
    /**
     * Runs the delayed status restore after a deletion on the main thread.
     */
    private final Handler uiHandler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
	
	/**
	 * Tint for play/pause icons and control texts until applyControlColor replaces it from the
	 * swatch or the toolbar theme.
	 */
	private int controlColor = 0xDFFFFFFF;

	/**
	 * Each listener is created once and reused; updatePlayPauseButtons swaps which one the button
	 * container uses.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int summaryColor) {
		// -1 is the no-color sentinel, so both header layouts keep their current background in
		// that case; the control tint is still applied, with -1 sending applyControlColor to the
		// theme fallback.
		if(color != -1) {
			toolbarColor = color;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}

			LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
			if(episodeHeaderLayout != null) {
				episodeHeaderLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyControlColor(summaryColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1620301709_e646f9a298_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Track restoration is done in onCreate from the same bundle, so nothing more is read
		// here.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Finds the seek bar on first use and caches it; returns null when the layout has no seek bar,
	 * so callers must check before using the field directly.
	 */
	private SeekBar getSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void applyControlColor(int summaryColor) {
		// -1 means the swatch gave no color; the text color of the toolbar theme is used, and if
		// that attribute resolves to 0 the previous controlColor is kept.
		if(summaryColor == -1) {
			// Try to determine a color from the toolbar theme
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(Podcast_1620301709_e646f9a298_Episode.this, R.attr.toolbar_theme);
			if(toolbarThemeId != 0) {
				int toolbarThemeResId = toolbarThemeId;
				controlColor = ThemeUtils.getTextColor(Podcast_1620301709_e646f9a298_Episode.this, toolbarThemeResId);
			}
		} else {
			controlColor = summaryColor;
		}

		final ImageView playImageView = (ImageView) findViewById(R.id.play);
		if(playImageView != null) {
			// SRC_IN keeps the icon's shape and replaces its pixels with controlColor.
			playImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if(pauseImageView != null) {
			pauseImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		// The same tint goes to the current-time, status, total-time, track-number and date texts;
		// any missing view is skipped.
		TextView textView = (TextView) findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(controlColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if(textView != null) {
			textView.setTextColor(controlColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(controlColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if(textView != null) {
			textView.setTextColor(controlColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if(textView != null) {
			textView.setTextColor(controlColor);
		}
	}

    @Override
    protected boolean isParentReachable() {
        // The second argument is passed to the shared helper as given.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Polls the player once per second while it is playing; it reschedules itself only while
	 * isPlaying is true, so pausing or stopping ends the loop after at most one more tick.
	 */
	private final Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// The seek bar belongs to the displayed track, so positions are only copied when
				// the service is on this playlist and on this exact index.
				boolean isPlayingThisTrack = isPlaylistPlaying() && audioService.trackIndex == trackIndex;
				if(isPlayingThisTrack) {
					int position = audioService.getPosition();
					// A position of 0 or less is shown as 0 and "0:00" rather than formatted.
					if(position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if(audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
		}
	};

	/**
	 * True when the playlist's own current index points at the displayed track, regardless of what
	 * the service is playing.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Stricter than isCurrentTrack: the bound service must hold the same playlist and be
	 * positioned on the displayed index; false whenever the service is not bound.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null &&
				playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if(menu == null) {
			return;
		}

		// The header is set before the early return, so without a bound cache service or playlist
		// the menu shows only a title.
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if(audioCacheService == null || playlist == null) {
			return;
		}

	    AudioItem audioItem = playlist.getItem(trackIndex);

		// First branch covers items that can be played now: a missing item, a non-remote item, or
		// a remote one already in the cache. Other remote items get download and stream options
		// instead.
		if(audioItem == null || !audioItem.isRemote() || audioCacheService.isAvailable(getCurrentUrl())) {
			// With no service bound, isCurrentTrackActive is false, so the short-circuit always
			// adds Play and never reaches audioService.
			if(audioService == null) {
				// Add Play option if not playing
				if(!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				// Add Play option if not playing
				if(!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				// Add Pause option if currently playing
				if(isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				// Add Stop option if playing or paused
				if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			
			// Add Rewind option if not already at beginning
			if(seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Add Delete option if already downloaded
			if(audioCacheService.isAvailable(getCurrentUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		} else {
			// Download and Download-and-play need downloads enabled and a cache state that permits
			// a new download.
			if(downloadsEnabled && canStartDownload(getCurrentUrl())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}

			if(isQueuedOrDownloading(getCurrentUrl())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			if(canStream(getCurrentUrl())) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}

			// Add Pause option if currently playing
			if(isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}

			if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
	}
	
	/**
	 * Adds an item only if its id is not already present, so repeated checks that reach the same
	 * id do not create duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemTextResourceId) {
		final MenuItem item = menu.findItem(menuItemId);
		if(item == null) {
			menu.add(Menu.NONE, menuItemId, Menu.NONE, menuItemTextResourceId);
		}
	}

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		
		// Ids 11 to 19 match those added in onCreateContextMenu; unknown ids fall through to the
		// superclass.
		switch(item.getItemId()) {
		case 11: // Download and play
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null) {
					// Intent used to play the episode once downloaded
					int requestCode = RequestCodes.next();
					PendingIntent playIntent = Podcast_1620301709_e646f9a298.createPlayPendingIntent(Podcast_1620301709_e646f9a298_Episode.this, playlist, trackIndex, audioItem.title, requestCode);

					// Start download
					if(audioCacheService != null) {
						// When bound, the service queues the download directly; otherwise the same
						// request is sent as a DOWNLOAD intent with autoplay set and the play
						// PendingIntent attached, which also starts the service.
						audioCacheService.enqueueDownload(getCurrentUrl(), false, true, playIntent);
					} else {
						intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
						intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
						intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", playIntent);
						
						startService(intent);
					}
					break;
				}
			}
			// Reached when there is no playlist or no item at trackIndex; the break above instead
			// leaves the switch.
			return true;
		case 12: // Download
			if(audioCacheService != null) {
				audioCacheService.startDownload(getCurrentUrl(), false);
			} else {
				intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 13: // Cancel download
			if(audioCacheService != null) {
				// Cancel has no intent fallback, so nothing happens when the cache service is not
				// bound.
				audioCacheService.cancelDownload(getCurrentUrl());
			}
			return true;
		case 14: // Stream
			// Stream always forces STREAM, while Play uses the mode from preferences.
			playTrack(PlayerType.STREAM);
			break;
		case 15: // Play
			playTrack(playMode);
			break;
		case 16: // Pause
			if(isCurrentTrackActive()) {
				pausePlayback();
			}
			return true;
		case 17: // Stop
			// The stop intent is only sent when the service holds this playlist, so it never stops
			// playback started from another playlist.
			boolean isPlayingThisPlaylist = isPlaylistPlaying();
			if(isPlayingThisPlaylist) {
				intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case 18: // Rewind
			// Restore seek progress to beginning
			boolean isPlayingThisList = isPlaylistPlaying();
		    if(isPlayingThisList) {
				// audioService is non-null here because isPlaylistPlaying requires it.
				audioService.seekTo(0);

				// Update the cache service as well
				if(audioCacheService != null && playlist != null) {
					// The cache progress reset targets the playlist's current item, which is the
					// item the service is on.
					AudioItem currentItem = playlist.getCurrentItem();
					if(currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}

				// The visible seek bar is reset only if the displayed track is the one being
				// played.
				if(getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case 19: // Delete
			// Delete the downloaded file
			if(audioCacheService != null) {
			    // With the service bound the cache is deleted directly; otherwise a DELETE intent
			    // starts the service to do it.
			    audioCacheService.deleteCache(getCurrentUrl());
			} else {
				intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * True when a bound service holds the same playlist, whatever track it is on.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Streaming is offered unless the file is already streaming, downloading, downloaded, playing
	 * or paused; for example a QUEUED or NONE state returns true. Returns false when the cache
	 * service is not bound.
	 */
	private boolean canStream(String url) {
		if(audioCacheService == null) {
			return false;
		}

	    CacheState cacheState = audioCacheService.getStatus(url);
	    return (cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING &&
	    		cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING &&
	    		cacheState != CacheState.PAUSED);
	}

	/**
	 * Used for the Cancel entries; returns false without a bound cache service.
	 */
	private boolean isQueuedOrDownloading(String url) {
		if(audioCacheService == null) {
			return false;
		}

	    CacheState cacheState = audioCacheService.getStatus(url);
	    return (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING);
	}

	/**
	 * A new download is allowed unless the file is queued, downloading, downloaded or playing;
	 * PAUSED or CANCELLED return true.
	 */
	private boolean canStartDownload(String url) {
		if(audioCacheService == null) {
			return false;
		}

		CacheState cacheState = audioCacheService.getStatus(url);
		return (cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING &&
	    		cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING);
	}

	private boolean isDownloading(String url) {
		if(audioCacheService == null) {
			return false;
		}

		CacheState cacheState = audioCacheService.getStatus(url);
		return cacheState == CacheState.DOWNLOADING;
	}

	/**
	 * Keeps the download, cancel and delete items in step with the cache state, and invalidates
	 * the options menu only when a visibility actually changed, so repeated broadcasts do not
	 * rebuild the menu each time.
	 */
	private void updateMenuItems() {
		if(audioCacheService != null && playlist != null) {
			String url = getCurrentUrl();

			AudioItem audioItem = playlist.getItem(trackIndex);
			// Downloadable means a remote item not yet in the cache; local items never show
			// download or cancel.
			boolean isDownloadable = audioItem != null &&
					audioItem.isRemote() &&
					!audioCacheService.isAvailable(url);

			boolean isInvalidated = false;

			if(downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean canDownload = isDownloadable && canStartDownload(url);
				if(isVisible != canDownload) {
					downloadItem.setVisible(canDownload);
					isInvalidated = true;
				}
			}
			
			if(cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean canCancel = isDownloadable && isDownloading(url);
				if(isVisible != canCancel) {
					cancelDownloadItem.setVisible(canCancel);
					isInvalidated = true;
				}
			}
			
			if(deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean isAvailable = audioItem != null && audioItem.isRemote() && audioCacheService.isAvailable(getCurrentUrl());
				if(isVisible != isAvailable) {
					deleteItem.setVisible(isAvailable);
					isInvalidated = true;
				}
			}
			
			if(isInvalidated) {
				supportInvalidateOptionsMenu();
			}
		} else {
			boolean isInvalidated = false;
			
			if(downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				isInvalidated = true;
			}
			
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				isInvalidated = true;
			}
			
			if(deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				isInvalidated = true;
			}
			
			if(isInvalidated) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Empty or null URLs never match, so broadcasts without a file never affect the displayed
	 * track.
	 */
	private boolean isCurrentFile(String url) {
		return url != null && url.length() > 0 && url.equals(getCurrentUrl());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before any receiver is registered; onStart and onStop use it for all three
		// receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1620301709_e646f9a298_activity_title);

		// The stub is inflated into the episode controls layout; setInflatedId(-1) is passed as
		// given for the inflated view's id.
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			musicControlsStub.setInflatedId(-1);
			final View musicControlsView = musicControlsStub.inflate();
			if(musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
	        // Each of the play button, pause button and button container gets its click listener
	        // and a long-press context menu.
	        registerForContextMenu(playButton);
        }
		
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if(themeId == -1) {
			themeId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301709_e646f9a298");
		}
		
		// Check if we're being recreated after an orientation change (or other setting)
		if(savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if(playlist != null && trackIndex == -1) {
        	Intent intent = getIntent();
            if(intent != null) {
            	int index = intent.getIntExtra("TRACK_INDEX", -1);
            	playlist = Podcast_1620301709_e646f9a298_PlaylistManager.getCurrentPlaylist();
            	showTrack(index);
            }
		}
		
		// Also reloaded in onDelayedAdLoad.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Starts with the theme fallback color; onToolbarSwatchReady may override it later.
		applyControlColor(-1);
	}

	/**
	 * Does nothing until the cache service is bound; cacheConnection calls it again once it is.
	 */
	private void updateCacheStatus(String url) {
		if(audioCacheService != null) {
			CacheState cacheState = audioCacheService.getStatus(url);
			showCacheStatus(cacheState);
		}
	}

	/**
	 * Shows the position stored in the cache for this URL; 0, a negative value or a missing seek
	 * bar resets to 0 and "0:00" instead.
	 */
	private void restoreSeekProgress(String url) {
		if(audioCacheService != null) {
			int position = audioCacheService.getProgress(url);
			if(position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			} else {
				resetSeekBar();
			}
		}
	}

	/**
	 * The go-to-current item is shown only when the service is on this playlist and the playlist's
	 * current index is not the displayed track; the menu is invalidated only on change.
	 */
	private void updateGotoCurrentItem() {
		if(gotoCurrentItem != null) {
			boolean isVisible = gotoCurrentItem.isVisible();
			boolean isVisibleNew = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
			if(isVisible != isVisibleNew) {
				gotoCurrentItem.setVisible(isVisibleNew);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * The view is looked up once and cached; startBlink and the blink runnable rely on this cached
	 * field being set.
	 */
	private void setCurrentTime(String timeText) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if(currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if(totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Restored in onCreate under the same key; -1 is saved when no track has been shown.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Any of these lookups returns null if the menu resource lacks the id, and every later use
		// checks for null.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if(showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
			        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			        shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The superclass overload receives the inflater and menu along with the boolean passed
		// here.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visible only when the service holds the same playlist, that playlist has a current
		// index, and that index differs from the displayed track.
		final MenuItem gotoCurrent = gotoCurrentItem;
		if(gotoCurrent != null) {
			if(playlist != null && audioService != null) {
				final boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(isSame && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		// Computes the same visibility as updateMenuItems, but also checks downloadsEnabled and
		// uses isQueuedOrDownloading for the cancel item.
		if(downloadsEnabled && audioCacheService != null && playlist != null) {
			String url = getCurrentUrl();

			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isDownloadable = audioItem != null &&
					audioItem.isRemote() &&
					!audioCacheService.isAvailable(url);

			if(downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canStartDownload(url));
			}
			
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));
			}
			
			if(deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isAvailable(getCurrentUrl()));
			}
		} else {
			if(downloadItem != null) {
				downloadItem.setVisible(false);
			}
			
			if(cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			
			if(deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch(item.getItemId()) {
		case R.id.download:
			if(audioCacheService != null) {
				audioCacheService.startDownload(getCurrentUrl(), false);
			} else {
				intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
				intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case R.id.cancel_download:
			if(audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUrl());
			}
			break;
		case R.id.delete:
			// Delete the downloaded file
			if(audioCacheService != null) {
			    audioCacheService.deleteCache(getCurrentUrl());
			} else {
				intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUrl());
				startService(intent);
			}
			break;
		case R.id.share:
			// Falls back to the activity title when there is no playlist.
			String episodeText = "";
			String programText = getTitle().toString();

		    if(playlist != null) {
			    AudioItem audioItem = playlist.getItem(trackIndex);
			    if(audioItem != null) {
			    	String title = audioItem.title;

			    	String artist = audioItem.author;
			    	String album = audioItem.album;
			    	String pubDate = audioItem.date;
			    	boolean hasArtist = artist != null && artist.length() > 0;
			    	boolean hasAlbum = album != null && album.length() > 0;
			    	boolean hasPubDate = pubDate != null && pubDate.length() > 0;
			    	// Builds a parenthesised suffix from whichever of author, album and parsed
			    	// date exist; for example author and album only give "Title (Author, Album)",
			    	// and only a date gives "Title (date)". A date that DateParser cannot parse is
			    	// left out.
			    	if(hasArtist || hasAlbum || hasPubDate) {
			    		title += " (";

			    		if(hasArtist) {
			    			title += artist;
			    			if(hasAlbum) {
			    				title += ", " + album;
			    			}

			    			if(hasPubDate) {
			    				Date pubDateAsDate = DateParser.parse(pubDate);
			    				if(pubDateAsDate != null) {
									// Abbreviated date form, without the relative wording used on
									// screen by showTrack.
									String publishedDateString = DateUtils.formatDateTime(this,
											pubDateAsDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

			    					title += ", " + publishedDateString;
			    				}
			    			}
			    		} else if(hasAlbum) {
			    			title += album;

			    			if(hasPubDate) {
			    				Date pubDateAsDate = DateParser.parse(pubDate);
			    				if(pubDateAsDate != null) {
									String publishedDateString = DateUtils.formatDateTime(this,
											pubDateAsDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

			    					title += ", " + publishedDateString;
			    				}
			    			}
			    		} else if(hasPubDate) {
			    			Date pubDateAsDate = DateParser.parse(pubDate);
			    			if(pubDateAsDate != null) {
								String publishedDateString = DateUtils.formatDateTime(this,
										pubDateAsDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

			    				title += publishedDateString;
			    			}
			    		}

			    		title += ")";
			    	}

			        // The shared text is the title with its suffix, a space, then the episode URI.
			        episodeText = title + " ";

			        String url = audioItem.uri;
			        episodeText += url;
			    }
			    
			    programText = episodeText;
			}
		    
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The text is placed into the listening_to string resource and sent through
			// ACTION_SEND as plain text.
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, programText));
			
			startActivity(intent);
			break;
		case R.id.goto_current_track:
			int errorTextId;
			if(playlist != null) {
				// Jumps the screen to the playlist's current track; -1 means the playlist has none
				// and a toast is shown instead.
				int currentIndex = playlist.getCurrentIndex();
				if(currentIndex != -1) {
					showTrack(currentIndex);
					return true;
				} else {
					errorTextId = R.string.no_current_track;
				}
			} else {
				errorTextId = R.string.error_no_playlist;
			}
			Toast.makeText(Podcast_1620301709_e646f9a298_Episode.this, errorTextId, Toast.LENGTH_LONG).show();
			break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
	    case R.id.stop:
	    	boolean isPlayingThisPlaylist = isPlaylistPlaying();
		    // Same guard as the context menu Stop: only the service's own playlist can be stopped
		    // from here.
		    if(isPlayingThisPlaylist) {
		        intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		        startService(intent);
		    }
		    break;
		case R.id.rewind:
			// Restore seek progress to beginning
			boolean isPlayingThisList = isPlaylistPlaying();
		    // Mirrors context menu Rewind: seek the service to 0, clear the cached progress for
		    // the current item, and reset the bar only if it shows that track.
		    if(isPlayingThisList) {
				audioService.seekTo(0);

				// Update the cache service as well
				if(audioCacheService != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if(audioItem != null) {
						audioCacheService.setProgress(audioItem.uri, 0);
					}
				}

				if(getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
	        break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Returns "" rather than null when there is no playlist or item, so string comparisons in the
	 * receivers never fail on null.
	 */
	private String getCurrentUrl() {
		if(playlist == null) {
			return "";
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		return audioItem != null ? audioItem.uri : "";
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if(intent != null) {
			// setIntent makes later getIntent calls in onStart see the new TRACK_INDEX.
			setIntent(intent);

			// A null playlist from the manager leaves the old one in place.
			Playlist newPlaylist = Podcast_1620301709_e646f9a298_PlaylistManager.getCurrentPlaylist();
			if(newPlaylist != null) {
				playlist = newPlaylist;
			}

			// This local shadows the field; showTrack only updates the field after it finds an
			// item at the index.
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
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
	public void onStart() {
		super.onStart();

		// The playlist is loaded here, not in onCreate, so it is refreshed on each start if still
		// missing.
		if(playlist == null) {
			playlist = Podcast_1620301709_e646f9a298_PlaylistManager.getCurrentPlaylist();
		}

		if(playlist != null) {
			// The saved or current index wins; the intent's TRACK_INDEX is read only when no track
			// is shown yet.
			int trackIndex = this.trackIndex;
			if(trackIndex == -1) {
		        Intent intent = getIntent();
		        if(intent != null) {
		        	trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		        }
			}
			
			if(trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		playMode = PodcastPreferences.getPlayerType(this);
		
		// Binds with a START action and player type 2; the flag is set before bindService so a
		// second onStart before onServiceConnected does not bind twice.
		if(!serviceBound && !audioBindPending) {
			// Start and bind to background playback service (which might already be running)
			audioBindPending = true;
	        Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
	        intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
	        bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// startService is called in addition to bindService so the cache service is not tied to
		// this binding alone.
		if(!cacheBound && !cacheBindPending) {
	        cacheBindPending = true;

			// Do startService in addition to bindService to ensure service stays alive
	        Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        startService(intent);

			bindService(intent, cacheConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if(cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Podcast_1620301709_e646f9a298_cache.dat");
		}

		IntentFilter filter;
		// Each receiver is registered only when its field is null; onStop unregisters and clears
		// it, so at most one of each is registered at a time.
		if(audioServiceReceiver == null) {
			filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if(fileDownloaderReceiver == null) {
			filter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if(audioCacheReceiver == null) {
			filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Draws the seek bar from whatever is known now; if the service is not yet bound it
		// returns early and onServiceConnected draws it later.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
        
        // Called before unbinding while audioCacheService still holds the bound reference.
        AudioCacheService.requestSave(this, audioCacheService);
		// Unbinding also covers a pending bind, so a connection requested but not yet delivered is
		// released too.
		if(serviceBound || audioBindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			audioBindPending = false;
			audioService = null;
		}
		
		if(cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}
		
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if(audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// Cleared so they are looked up again after the next start.
		statusView = null;
		seekBar = null;
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playMode);

			getActivityTitleForAnalytics();
		}
	}

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

	/**
	 * Acts only when the service is on this playlist and at the displayed index; the cache state
	 * is set to PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		boolean isPlayingThisTrack = audioService != null &&
				playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;

		if(audioService != null && playlist != null && isPlayingThisTrack) {
			if(audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUrl(), CacheState.PAUSED);
			}

			// Pause the service
			startService(new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * Chooses how to play the displayed item: local or asset files play at once, cached remote
	 * files play from the cache, uncached remote files stream in STREAM mode, and otherwise a
	 * download is started. An invalid index or a missing playlist returns with no effect.
	 */
	private void playTrack(PlayerType audioPlayerType) {
		if(playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// Set the play list and start playing
		if(audioService != null) {
			// Hands this playlist to the service first so the PLAY intent's track index refers to
			// it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if(audioItem == null) {
			return;
		}

		if(audioItem.isLocal() || audioItem.isAsset()) {
			Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			// The current seek bar position is sent as SEEK_TO and also stored in the cache, so
			// each play path starts from where the bar stands.
			int position = getSeekProgress();
			intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);
			if(audioCacheService != null) {
				audioCacheService.setProgress(audioItem.uri, position);
			}

			showCacheStatus(CacheState.PLAYING);

			// Start the play service
			startAudioService(intent);
			return;
		}

		// Only downloadable items that are not cached are handled below
		if(audioItem.isLocal() || !audioItem.isRemote()) {
			return;
		}
		
		if(audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Already downloaded: play it from the cache
		if(audioCacheService.isAvailable(audioItem.uri)) {
			Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			int position = getSeekProgress();
			intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);
			audioCacheService.setProgress(audioItem.uri, position);
			
			// If the target episode is the one loaded into the service, use its cached playback property
			boolean isCurrentTrack = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
			boolean isStreaming = isCurrentTrack && audioService.isStreaming();
			showCacheStatus(isStreaming ? CacheState.STREAMING : CacheState.PLAYING);
			
			startAudioService(intent);
			return;
		}
		
		if(audioPlayerType == PlayerType.STREAM) {
			Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			int position = getSeekProgress();
			intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);
			audioCacheService.setProgress(audioItem.uri, position);
			
			// If the target episode is the same loaded into the service, use its streaming mode property
			boolean isCurrentTrack = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
			boolean isStreaming = isCurrentTrack && !audioService.isStreaming();
			showCacheStatus(isStreaming ? CacheState.PLAYING : CacheState.STREAMING);
			
			startAudioService(intent);
		} else if(canStartDownload(audioItem.uri)) {
			String url = audioItem.uri;
			if(url == null || url.length() <= 0) {
				return;
			}
			
			if(StorageUtils.isExternalStorageAvailable()) {
				// The seek position is stored before the download starts; a false return from
				// startDownload produces a toast.
				audioCacheService.setProgress(audioItem.uri, getSeekProgress());
				boolean start = audioCacheService.startDownload(url, true);
				if(!start) {
					Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Redraws every episode field for the given index; an index with no item leaves the screen and
	 * trackIndex unchanged.
	 */
	private void showTrack(int newTrackIndex) {
		if(playlist == null) {
			return;
		}

		AudioItem audioItem = playlist.getItem(newTrackIndex);
		if(audioItem == null) {
			return;
		}

		trackIndex = newTrackIndex;

		String title = audioItem.title;
		String description = audioItem.description;
		String pubDate = audioItem.date;
		
		String formattedPubDate = "";
    	if(pubDate != null && pubDate.length() > 0) {
	    	Date pubDateAsDate = DateParser.parse(pubDate);
			Date now = new Date();
			if(pubDateAsDate != null) {
				// Shown as relative time with minute granularity against now; an unparseable date
				// is shown as the raw string.
				formattedPubDate = DateUtils.getRelativeTimeSpanString(pubDateAsDate.getTime(),
						now.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				formattedPubDate = pubDate;
			}
	    }
    	
		TextView titleTextView = (TextView) findViewById(R.id.title_text);
		if(titleTextView != null) {
			titleTextView.setText(title);
		}

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if(this.trackIndex != -1 && playlist != null) {
            // Displayed as one-based; index 0 in a playlist of 12 gives number 1 and total 12 for
            // the x_of_y string.
            int number = this.trackIndex + 1;
            int total = playlist.size();
            String trackLabel = getString(R.string.x_of_y, number, total);
	        if(trackView != null) {
		        trackView.setText(trackLabel);
		        trackView.setVisibility(View.VISIBLE);
	        }
        } else if(trackView != null) {
	        trackView.setVisibility(View.GONE);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
		if(formattedPubDate != null && formattedPubDate.length() > 0) {
			if(dateView != null) {
				dateView.setText(formattedPubDate);
				dateView.setVisibility(View.VISIBLE);
			}
		} else if(dateView != null) {
			dateView.setVisibility(View.GONE);
		}
		
		TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
		if(descriptionTextView != null) {
			if(description != null) {
				descriptionTextView.setText(description);
			} else {
				descriptionTextView.setText(getString(R.string.no_description));
			}
		}

		String artist = "";
		// With artist set to an empty string, the else branch runs and hides the artist heading,
		// line and text.
		if(artist.length() > 0) {
			TextView heading = (TextView) findViewById(R.id.artist_heading);
			if(heading != null) {
				heading.setVisibility(View.VISIBLE);
			}

			View line = findViewById(R.id.artist_line);
			if(line != null) {
				line.setVisibility(View.VISIBLE);
			}

			TextView artistTextView = (TextView) findViewById(R.id.artist_text);
			if(artistTextView != null) {
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			TextView heading = (TextView) findViewById(R.id.artist_heading);
			if(heading != null) {
				heading.setVisibility(View.GONE);
			}

			View line = findViewById(R.id.artist_line);
			if(line != null) {
				line.setVisibility(View.GONE);
			}

			TextView artistTextView = (TextView) findViewById(R.id.artist_text);
			if(artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}

		// Show cache status for current episode
		String url = audioItem.uri;
		updateCacheStatus(url);

		// The download bar is hidden unless this episode is currently downloading; an unbound
		// cache service gives NONE and hides it.
		CacheState cacheState = getCacheStatus(url);
		if(cacheState != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// Total time and seek bar max are only set for a positive duration; a duration of 90 gives
		// a max of 90000.
		if(audioItem.duration > 0) {
			String totalTimeString = TimeFormatter.formatDuration(audioItem.duration);

			setTotalTime(totalTimeString);

			if(getSeekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);
			}
		}
		// Restore seek progress
		restoreSeekProgress(url);
		
		updateGotoCurrentItem();

		updateMenuItems();

		// Applies the service's playback state last, so it overrides the cache status shown above
		// when the service is bound.
		updateFromService();

        getActivityTitleForAnalytics();

		String contentDescription = "Podcast (" + ResourceHelper.getResourceName(this, themeId) + ")";
	}

	/**
	 * NONE when the cache service is not bound.
	 */
	private CacheState getCacheStatus(String url) {
		if(audioCacheService != null) {
			return audioCacheService.getStatus(url);
		}
		return CacheState.NONE;
	}
	
	/**
	 * 0 when the layout has no seek bar.
	 */
	private int getSeekProgress() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	private void showCacheStatus(CacheState state) {
		if(statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}

		if(statusView != null) {
			// STOPPED and READY clear the status text; every other state shows its label.
			if(state == CacheState.STOPPED || state == CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(state.getLabel(this));
			}
		}
	}

	private void hideDownloadProgress() {
		if(downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}
		if(downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	private void setStatusText(String statusText) {
		if(statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		
		if(statusView != null) {
			statusView.setText(statusText);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	
	    	// LOADED only matters for the two cache files this screen selects and preloads.
	    	if("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				if(fileName != null &&
					(fileName.equals("audio_cache.dat") ||
					 fileName.equals("Podcast_1620301709_e646f9a298_cache.dat"))) {
					updateMenuItems();
				}
				
				return;
			}

			if("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if(fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
					updateMenuItems();
				}
				
				return;
			}
	    	
			// Both a finished download and an already-cached file are treated as downloaded for
			// the displayed episode.
			if("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if(fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {

					hideDownloadProgress();
					
					updateMenuItems();
					
					showCacheStatus(CacheState.DOWNLOADED);
					
					// Store the playback position and status for the downloaded file
					if(fromUrl != null && audioCacheService != null && playlist != null) {
						// -1 means the playback service is not bound or is on another episode; in
						// that case only the DOWNLOADED status is stored, not a position.
						int position = isCurrentTrackActive() ? audioService.getPosition() : -1;
						if(position != -1) {
							audioCacheService.setProgressAndStatus(fromUrl, position, CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUrl, CacheState.DOWNLOADED);
						}
					}
				}
				
				return;
	    	}

	        if("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if(fromUrl != null && fromUrl.length() > 0 &&
                		fromUrl.equals(getCurrentUrl())) {
                	setStatusText(context.getString(R.string.status_deleted));
                	if(uiHandler != null) {
                		uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
	        	        		// Playing and paused take priority; otherwise the cache's stored
	        	        		// state for the file is shown.
	        	        		if(audioService != null) {
	        	        			if(audioService.isPlaying()) {
	        	                		showCacheStatus(CacheState.PLAYING);
	        	        			} else if(audioService.isPaused()) {
	        	                		showCacheStatus(CacheState.PAUSED);
	        	        			} else if(audioCacheService != null) {
	        	                		CacheState cacheState = audioCacheService.getStatus(getCurrentUrl());
	        	                		showCacheStatus(cacheState);
	        	        			}
	        	        		} else if(audioCacheService != null) {
	        	                	CacheState cacheState = audioCacheService.getStatus(getCurrentUrl());
	        	                	showCacheStatus(cacheState);
	        	        		}
	        	        		updateMenuItems();
							}
                		}, 4500);
                	}
                	Toast.makeText(Podcast_1620301709_e646f9a298_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                
                return;
	        }
	        
	        if("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
	            String fromUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
	            if(fromUrl != null && fromUrl.length() > 0 &&
	            		fromUrl.equals(getCurrentUrl())) {
	                showCacheStatus(CacheState.CANCELLED);
	                
	                updateMenuItems();
	            }
	            return;
	        }
	        
	        if("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
	            String fromUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
	            if(fromUrl != null && fromUrl.length() > 0 &&
	            		fromUrl.equals(getCurrentUrl())) {
					final String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheState.ERROR);
					}
	                
	                updateMenuItems();
	            }
	            return;
	        }
	        
	        if("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	            // Only handle the status of the current episode
	            String fromUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
	            if(fromUrl != null && fromUrl.length() > 0 &&
	            		fromUrl.equals(getCurrentUrl())) {

					String statusName = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
					if(statusName != null) {
						// valueOf throws IllegalArgumentException when the name matches no
						// CacheState constant.
						CacheState fileStatus = CacheState.valueOf(statusName);
						showCacheStatus(fileStatus);
						
						updateMenuItems();
					}
	            }
	        }
	    }
	}
    
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
            if("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	// Only handle the current episode if being downloaded
                String fromUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                // Progress for other files is ignored.
                if(fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
                	long totalProgressBytes = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
                	long totalBytes = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);
                	// With a known total, the status reads "x of y" and the bar is sized in
                	// toProgressValue units; it hides itself once progress reaches the total. With
                	// total 0 only the bytes received so far are shown.
                	if(totalBytes > 0) {
                		setStatusText(TimeFormatter.formatProgress(context,
								totalProgressBytes,
								totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
                		
		                int progressUnits = TimeFormatter.toProgressValue(totalProgressBytes);
		                int totalUnits = TimeFormatter.toProgressValue(totalBytes);
		                
						if(downloadProgressBar == null) {
							downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
						}
						if(downloadProgressBar != null) {
							downloadProgressBar.setMax(totalUnits);
							downloadProgressBar.setProgress(progressUnits);
							downloadProgressBar.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
						}
                	} else {
                		String statusString = TimeFormatter.formatByteCount(context,
								totalProgressBytes,
								context.getString(R.string.downloading_x_bytesize));
                		setStatusText(statusString);
                	}
                	
                	updateMenuItems();
                }
                return;
            }
                
            if("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if(fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
                	showCacheStatus(CacheState.CANCELLED);
                	hideDownloadProgress();
                	updateMenuItems();
                }
                return;
            }
            
            if("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if(fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentUrl())) {
                    final String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                    	setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                    	showCacheStatus(CacheState.ERROR);
                    }
                    
                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
        }
    }
    
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// The player type must be 2, the playlist's current index must be the displayed track,
			// and the broadcast item must match the playlist's current item; otherwise the screen
			// is put back into its idle look.
			if("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
				final int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");

				boolean isPlayingThisTrack = playerType == 2 &&
						playlist != null &&
						currentItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem());

				if(isPlayingThisTrack) {
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					// Update play/pause button visibility
					final boolean isPlaying = state == AudioService.PlaybackState.Playing;
					updatePlayPauseButtons(isPlaying);

					// Playing resumes the seek updater and blinking; a cache status other than
					// NONE is preferred over PLAYING.
					if(state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlink();
						showCacheStatus(getCacheStatusOr(getCurrentUrl(), CacheState.PLAYING));
					} else if(state == AudioService.PlaybackState.Paused) {
						// Don't reset seek and show pause text
						stopBlink();
						showCacheStatus(CacheState.PAUSED);
					} else if(state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();

						// Check if current file is downloaded and update status text
						showCacheStatus(getCacheStatusOr(getCurrentUrl(), CacheState.STOPPED));
					} else if(state == AudioService.PlaybackState.Preparing) {
						// Preparing returns early, skipping the go-to-current update; buffering is
						// shown only for remote items not already cached.
						startBlink();

						// Show buffering while an undownloaded item is prepared
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if(audioItem != null && audioItem.isRemote()) {
								boolean canStream = audioCacheService == null ||
										!audioCacheService.isAvailable(audioItem.uri);

								if (canStream) {
									String text = getString(R.string.buffering);
									setStatusText(text);
								}
							}
						}
						return;
					} else {
						// Ignore other state
						return;
					}

					// Reached only for Playing, Paused and Stopped; the menu item is refreshed
					// only when playing starts.
					if(AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGotoCurrentItem();
					}
				} else {
					// Another track or playlist is active, so this screen shows a reset bar and
					// the play button.
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlink();
				}
			} else if("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
				final String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				
				// Only positions for the displayed file are copied to the bar and saved in the
				// cache.
				boolean isCurrentFile = isCurrentFile(fileName);
				
				if(isCurrentFile) {
					int seekTo = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					if(getSeekBar() != null) {
						seekBar.setProgress(seekTo);
						setCurrentTime(TimeFormatter.formatTime(seekTo));
					}
					
					if(audioCacheService != null) {
						audioCacheService.setProgress(fileName, seekTo);
					}
				}
			} else if("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
				final int newTrackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
				// Follows the service to its new track, but only when it is playing this playlist.
				if(newTrackIndex != trackIndex && isPlaylistPlaying()) {
					showTrack(newTrackIndex);
				}
			} else if("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
				if(audioService != null) {
					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * A missing seek bar is skipped, but the time text is still set to "0:00".
	 */
	private void resetSeekBar() {
		if(getSeekBar() != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Sends the intent first, then binds with it if not yet bound; when already bound the seek bar
	 * is redrawn at once, otherwise onServiceConnected does it.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);

		if(!serviceBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Same state handling as the STATE_CHANGED receiver, but read from the bound service; does
	 * nothing when unbound.
	 */
	private void updateFromService() {
		if(audioService == null) {
			return;
		}

		// Update play/pause button visibility
		updatePlayPauseButtons(audioService.isPlaying());
		
		AudioService.PlaybackState state = audioService.getState();
		if(state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startBlink();
			showCacheStatus(getCacheStatusOr(getCurrentUrl(), CacheState.PLAYING));
		} else if(state == AudioService.PlaybackState.Paused) {
			// Don't reset seek and show pause text
			stopBlink();
			showCacheStatus(CacheState.PAUSED);
		} else if(state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startBlink();

			// Check if current file is downloaded and update status text
			showCacheStatus(getCacheStatusOr(getCurrentUrl(), CacheState.STOPPED));
		} else if(state == AudioService.PlaybackState.Preparing) {
			startBlink();

			// Show buffering while an undownloaded item is prepared
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null && audioItem.isRemote()) {
					boolean canStream = audioCacheService == null ||
							!audioCacheService.isAvailable(audioItem.uri);

					if (canStream) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play or pause is visible, and the button container's click does the opposite
	 * of the current state.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if(buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		// Set button container click listener
		if(buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		
		if(playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		
		if(pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * NONE is treated as no information, so the default is returned; an unbound cache service also
	 * yields the default.
	 */
	private CacheState getCacheStatusOr(String fileName, CacheState defaultState) {
		CacheState state = audioCacheService != null ?
				audioCacheService.getStatus(fileName) : 
				CacheState.NONE;
		
		if(state != CacheState.NONE) {
			return state;
		}
		
		return defaultState;
	}

	/**
	 * Looks the seek bar up again each time instead of using getSeekBar's cache, then returns
	 * early if it or the service is missing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar == null || audioService == null) {
			return;
		}

		boolean samePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
		boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;
		// If the service is not prepared or is on another track, the bar shows the cached position
		// for this item; max is left as showTrack set it.
		if(!audioService.isPrepared() || !sameTrack) {
			AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
			if(audioCacheService != null && audioItem != null) {
				int position = audioCacheService.getProgress(audioItem.uri);
				String timeString;
				if (position > 0) {
					seekBar.setProgress(position);
					timeString = TimeFormatter.formatTime(position);
				} else {
					seekBar.setProgress(0);
					timeString = "0:00";
				}
				setCurrentTime(timeString);
			} else {
				seekBar.setProgress(0);
			}
		} else {
			// Otherwise the bar uses the service's duration and position and starts the
			// once-per-second updater while playing.
			seekBar.setMax(audioService.getDuration());

			int position = audioService.getPosition();
			String timeString;
			if(position > 0) {
				seekBar.setProgress(position);
				timeString = TimeFormatter.formatTime(position);
			} else {
				seekBar.setProgress(0);
				timeString = "0:00";
			}
			setCurrentTime(timeString);

			int duration = audioService.getDuration();
			setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

			if(audioService.isPlaying()) {
				seekBar.postDelayed(seekBarUpdater, 1000);
			}
		}

		// The listener is replaced on every call; only user drags seek the service, and only when
		// it is on this playlist and track.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					if(audioService != null) {
						boolean samePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
						boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;
						if(samePlaylist && sameTrack) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatTime(progress));

						// Update the cache service as well
						if(audioCacheService != null) {
							// The drag position is stored in the cache even when the service is on
							// another track.
							audioCacheService.setProgress(getCurrentUrl(), progress);
						}
					}
				}
			}
		});

		// Shows pause only if the service is playing this very track.
		updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// A null reference leaves serviceBound false, so the next onStart binds again.
			audioService = (AudioService) binder.serviceReference.get();
			
			if(audioService == null) {
				return;
			}

			serviceBound = true;

			updateSeekBar();

			if(playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service receives this playlist; a service with the same playlist
				// replaces ours so its item details are used.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if(playlist.isSameAs(servicePlaylist)) {
						// Keep the current playlist loaded into the service (which preserves its audioItem details)
						playlist = servicePlaylist;
					} else {
						// Check if service is playing something; if so, let it continue
						AudioService.PlaybackState state = servicePlaylist.playbackState;
						// A different playlist in the service is replaced only when the service is
						// idle, so a stream in progress is not stopped.
						if(state == AudioService.PlaybackState.Preparing ||
								state == AudioService.PlaybackState.Playing ||
								state == AudioService.PlaybackState.Paused) {
							// Busy, so don't switch playlists as it would stop the current stream
						} else {
							// Ensure UI and audioService both have same playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// Rebuilds the menu so onPrepareOptionsMenu can use the newly bound service.
				supportInvalidateOptionsMenu();

				// Stop blinking if the service is paused on the displayed item
				if(audioService != null && playlist.getCurrentIndex() == trackIndex &&
						audioService.state == AudioService.PlaybackState.Paused) {
					// Check if the service and UI have the same audioItem
					AudioItem currentItem = playlist.getCurrentItem();
					if(currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
						stopBlink();
					}
				}
			} else {
				// No playlist yet: use the service's playlist if it belongs to this activity
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist yet, the service's playlist is adopted only if it was set by
				// player type 2 and its class name matches this activity.
				if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String activityClassName = Podcast_1620301709_e646f9a298_Episode.this.getClass().getName();
					if(activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.classNameFragment)) {
						playlist = servicePlaylist;

						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();

			cacheBound = true;

			// The service reference may be null; cacheBound is still set so onStop unbinds.
			if(audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preload("Podcast_1620301709_e646f9a298_cache.dat");

				// Update UI per episode cache status
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null) {
						updateCacheStatus(audioItem.uri);
						boolean isPlayingThisTrack = audioService != null &&
								playlist.isSameAs(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex;
						// If the service is on this track, positions come from it instead of the
						// cache.
						if(!isPlayingThisTrack) {
							restoreSeekProgress(audioItem.uri);
						}
					}

					// Update display per current selected track
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Starts only when the current-time view has been cached by setCurrentTime; the view is made
	 * visible first so blinking starts from a shown state.
	 */
	private void startBlink() {
		if(blinkHandler != null && currentTimeView != null) {
			blinkHandler.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink() {
		if(blinkHandler != null) {
			blinkHandler.stop();
		}
	}

	// Toggles the visibility of the current time
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null)
			{
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
}
