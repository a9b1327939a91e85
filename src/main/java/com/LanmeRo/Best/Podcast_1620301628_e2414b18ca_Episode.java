/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * state through a bound audio service and a bound cache service. onStart takes the playlist from
 * the playlist manager, loads the saved or launched track, binds both services and registers three
 * local broadcast receivers; onStop saves the cache, unbinds and unregisters them. Button presses,
 * context-menu and options-menu choices become direct service calls or intents sent with
 * startService. The receivers then update the seek bar, play/pause buttons, status text and menu
 * visibility. Most checks compare playlist and trackIndex with the audio service's playlist and
 * trackIndex to decide whether the shown episode is the one the service holds.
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
import android.support.annotation.ColorInt;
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

public class Podcast_1620301628_e2414b18ca_Episode extends AndromoActivity {
	/**
	 * Static and set to true here; it gates the download entries in the context menu and in
	 * onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

	// Application state
	int analyticsId = -1;
    /**
     * Read in onCreateOptionsMenu: when true the share item is shown as a toolbar action,
     * otherwise it is removed from the menu.
     */
    private boolean shareEnabled = true;
	/**
	 * Set when bindService is called, before the connection callback arrives, so onStart does not
	 * bind twice; onStop also checks it so a pending bind is still unbound.
	 */
	private boolean audioBindRequested;
	private boolean cacheBindRequested;
	/**
	 * Flipped on each blink tick, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	private ProgressBar downloadProgress;
    /**
     * Only set when a real swatch arrives; -1 leaves the previous value.
     */
    private @ColorInt int toolbarColor;

    // Playlist
    private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	/**
	 * -1 means no track is shown. It changes only in loadTrack, for an index whose item exists,
	 * and when restored from the "Track" key of the saved state.
	 */
	private int trackIndex = -1;

	// Playback
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * True between a successful onServiceConnected with a non-null service and
	 * onServiceDisconnected or onStop.
	 */
	private boolean audioConnected;
	private boolean cacheBound;
	/**
	 * Null until the audio connection delivers a service and again after onStop; nearly every use
	 * is guarded by a null check.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	/**
	 * Created on the UI thread with the activity; used only to restore the status text 4500 ms
	 * after a deletion broadcast.
	 */
	private final Handler handler = new Handler();

	// UI elements
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    /**
     * Default tint used until applyColorScheme resolves a theme or swatch colour.
     */
    private @ColorInt int tintColor = 0xDFFFFFFF;
    private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
    private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
    /**
     * These four items are looked up in onCreateOptionsMenu and stay null until the menu is first
     * created, which is why every updater checks them for null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Blinks the current time text
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Runs on each BlinkTimer tick while paused; stopBlinking stops the timer and forces
			// the text visible again so it never stays hidden.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * On connect, reconciles this activity's playlist with the one the service already holds, then
	 * refreshes the seek bar, menu and blink state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// If the binder's reference yields null, the method returns before marking the service
			// connected, so later checks treat the service as absent.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioConnected = true;

			updateSeekBar();

			if (playlist != null) {
				Playlist serviceControlsList = audioService.getPlaylist();
				// Three cases: the service has no list, so it takes ours; it holds an equal list,
				// so we adopt the service's instance so that index changes are shared; or it holds
				// a different list, which is only replaced when it is not preparing, playing or
				// paused.
				if (serviceControlsList == null || serviceControlsList.size() == 0) {
					// The service doesn't have a playlist; hand it the current list
					audioService.setPlaylist(playlist);
					// Each hand-over of the playlist also sets playerType to 2, the same value
					// sent as PLAYER_TYPE in the PLAY intents and required by the state receiver
					// and the adoption check below.
					audioService.playerType = 2;
				}
				else if (playlist.isSameAs(serviceControlsList)) {
					// The service has the same playlist; use the service playlist going forward
					playlist = serviceControlsList;
				}
				else {
					AudioService.PlaybackState state = serviceControlsList.playbackState;
					if (state == AudioService.PlaybackState.Preparing || state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused) {
						// The service is busy with a different playlist; leave it alone
					}
					else {
						// The service is not currently playing; just hand it the current list
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				supportInvalidateOptionsMenu();

				// Example: the service is paused on track 3 and this activity shows track 3 of the
				// same list, so the time starts blinking at once instead of waiting for the next
				// state broadcast.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem()))
						startBlinking();
				}
			}
			else {
				// With no local playlist, the activity takes over the service's non-empty list
				// only when its player type is 2 and its stored class name or name fragment
				// matches this class, then loads the service's current track.
				Playlist serviceControlsList = audioService.getPlaylist();
				if (serviceControlsList != null && serviceControlsList.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						if (getClass().getName().equals(serviceControlsList.className) ||
								getClass().getName().contains(serviceControlsList.classNameFragment)) {
							// The playlist is playing something owned by this activity.  Use it as the current playlist.
							playlist = serviceControlsList;
							loadTrack(playlist.getCurrentIndex());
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

    /**
     * On connect, selects the general cache file and preloads this podcast's own cache file, then
     * shows the cached status of the current track and fixes the menu.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
            if (cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.preload("Podcast_1620301628_e2414b18ca_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						String uri = item.uri;
						updateStatusFor(uri);

						// Restore the saved position unless this track is already loaded in the audio service.
						boolean alreadyLoaded = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
						// When the service already holds this exact track, its live position is
						// shown by updateSeekBar, so the saved position is not applied over it.
						if (!alreadyLoaded) {
							restoreProgress(uri);
						}
					}

                    updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};

    @Override
	protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

	@Override
    protected String getActivityTypeForAnalytics() {
    	return "Podcast Episode";
    }

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * -1 means no swatch was found: the controls and header backgrounds keep their layout colours,
	 * but the text and icon tint is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	    if (swatchColor != -1) {
            this.toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }

		applyColorScheme(textColor);
	}

    private void applyColorScheme(int titleTextColor) {
        // -1 asks for the tint to come from the toolbar theme; if that attribute resolves to 0,
        // tintColor keeps its current value.
        if (titleTextColor == -1) {
            // Derive the tint color from the toolbar theme.
            int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                int accentColor = ThemeUtils.getTextColor(this, attr);
                tintColor = accentColor;
            }
        }
        else {
            tintColor = titleTextColor;
        }

        // SRC_IN replaces the icon's own colours with the tint while keeping its shape.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(tintColor);
        }
        t = (TextView) findViewById(R.id.status_text);
        if (t != null) {
            t.setTextColor(tintColor);
        }
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(tintColor);
        }
        t = (TextView) findViewById(R.id.track_text);
        if (t != null) {
            t.setTextColor(tintColor);
        }
        t = (TextView) findViewById(R.id.date_text);
        if (t != null) {
            t.setTextColor(tintColor);
        }
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

    /**
     * Looks the seek bar up once and caches it; onStop clears the cache so the view is looked up
     * again after the activity restarts.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The cache service's status wins; only NONE, or having no cache service, falls back to
     * playingState. Example: a downloaded episode that starts playing shows DOWNLOADED, an
     * uncached one shows PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String key, CacheItem.CacheState playingState) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            state = cacheService.getStatus(key);
        }
        if (state == CacheItem.CacheState.NONE) {
            state = playingState;
        }
        return state;
    }

	private void startPlaybackService(Intent intent) {
		// Started before binding, so the service keeps running on its own and is not tied only to
		// this binding.
		startService(intent);
		// When already connected no connect callback will follow, so the seek bar is refreshed
		// here instead.
		if (!audioConnected) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * Both branches of onCreateContextMenu may try to add the same ids, such as Pause and Stop, so
	 * an existing id is not added twice.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleId) {
		MenuItem mi = menu.findItem(id);
		if (mi == null) {
			menu.add(Menu.NONE, id, 0, titleId);
		}
	}

	private void showCacheStatus(CacheItem.CacheState state) {
    	if (statusText == null) {
    		statusText = (TextView) findViewById(R.id.status_text);
    	}
		if (statusText != null) {
			// STOPPED and READY clear the status line; every other state shows its own label.
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(state.getLabel(this));
			}
		}
    }

	/**
	 * The playlist goes to the service before any PLAY intent is sent, so the TRACK_INDEX extra
	 * refers to this list. Routes: local or bundled items play directly, downloaded files do
	 * nothing, cached items play from the cache, uncached items stream in STREAM mode and are
	 * downloaded otherwise.
	 */
	private void playTrack(PlayerType playerType) {
		// Nothing happens without a playlist or with an index outside it, so no intent carries a
		// bad TRACK_INDEX.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		if (item.isLocal() || item.isAsset()) {
			// Play the item directly

			Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

			intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

			// The seek bar counts milliseconds, because its max is the duration in seconds times
			// 1000 or the service's duration. Example: 90 seconds in sends SEEK_TO 90000, and the
			// same value is saved as the resume point.
			int seekPosition = getSeekProgress();

			// Start from the current seek bar position
			intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);

			// Store the active seek position for later
			if (cacheService != null) {
				cacheService.setProgress(item.uri, seekPosition);
			}

			showCacheStatus(CacheItem.CacheState.PLAYING);

			startPlaybackService(intent);
		}
		else if (item.isLocal()) {
			// Nothing to do for this item type
		}
		else if (item.isRemote()) {
			if (cacheService != null) {
				// A remote item that is already cached plays from the cache whatever playerType
				// was asked for.
				if (cacheService.isCached(item.uri)) {
					// Play the file from the cache
					Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

					intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

					int seekPosition = getSeekProgress();

					intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);

					// Store the active seek position for later
					cacheService.setProgress(item.uri, seekPosition);

					// Shown as PLAYING unless the service is already streaming this very item, in
					// which case STREAMING is kept.
					CacheItem.CacheState playStatus = CacheItem.CacheState.PLAYING;
					if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
						playStatus = CacheItem.CacheState.STREAMING;
					}
					showCacheStatus(playStatus);

					startPlaybackService(intent);
				}
				else {
					// Uncached remote items stream only in STREAM mode; any other mode starts a
					// download instead.
					if (playerType == PlayerType.STREAM) {
					    // Stream the remote file
						Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

						intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

						int seekPosition = getSeekProgress();

						intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);

						// Store the active seek position for later
						cacheService.setProgress(item.uri, seekPosition);

						// The reverse of the cached case: STREAMING unless the service is already
						// playing this item from a non-streaming source.
						CacheItem.CacheState playStatus = CacheItem.CacheState.STREAMING;
						if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && !audioService.isStreaming()) {
							playStatus = CacheItem.CacheState.PLAYING;
						}
						showCacheStatus(playStatus);

						startPlaybackService(intent);
					}
					else {
						// Download the file to local storage
						if (canDownload(item.uri)) {
							String uri = item.uri;
							if (uri != null && uri.length() > 0) {
								if (StorageUtils.isExternalStorageWritable()) {
									cacheService.setProgress(item.uri, getSeekProgress());
									if (!cacheService.startDownload(uri, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			}
			else {
				// A remote item cannot be played or downloaded without the bound cache service, so
				// only a toast is shown.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible, and the surrounding buttons view gets the matching
	 * click listener so a tap anywhere on it toggles playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False whenever the cache service is unbound. Example: a PAUSED or NONE item can be
	 * downloaded, a QUEUED one cannot.
	 */
	private boolean canDownload(String key) {
		boolean enabled = false;
		if (cacheService != null) {
			// Downloading is possible unless the item is queued, downloading, downloaded or playing
			CacheItem.CacheState state = cacheService.getStatus(key);
			if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
				enabled = true;
			}
		}
		return enabled;
	}

	/**
	 * An index with no item leaves trackIndex and the views unchanged. Otherwise it sets the
	 * title, position, date, description, status, duration and saved progress, then the menu and
	 * play state.
	 */
	private void loadTrack(int index) {
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		trackIndex = index;

		String title = item.title;
		String description = item.description;
		String authorDate = "";
		// A parsed date is shown relative to now at minute resolution with abbreviated units; an
		// unparsable date is shown as its raw text.
		if (item.date != null && item.date.length() > 0) {
			Date date = DateParser.parse(item.date);
			Date currentDate = new Date();
			if (date != null) {
				authorDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				authorDate = item.date;
			}
		}

		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			// The track text is one-based: trackIndex 2 in a list of 10 gives the arguments 3 and
			// 10.
			String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (authorDate != null && authorDate.length() > 0) {
			if (textView != null) {
				textView.setText(authorDate);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			textView.setText(description == null ? getString(R.string.no_description) : description);
		}

		TextView labelHeader = (TextView) findViewById(R.id.artist_heading);
		View labelHeaderLine = findViewById(R.id.artist_line);
		TextView labelText = (TextView) findViewById(R.id.artist_text);
		// finalText starts empty and is not changed, so the artist heading, line and text are set
		// to GONE on each call.
		String finalText = "";
		if (finalText.length() > 0) {
			if (labelHeader != null) {
				labelHeader.setVisibility(View.VISIBLE);
			}
			if (labelHeaderLine != null) {
				labelHeaderLine.setVisibility(View.VISIBLE);
			}
			if (labelText != null) {
				labelText.setText(finalText);
				labelText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (labelHeader != null) {
				labelHeader.setVisibility(View.GONE);
			}
			if (labelHeaderLine != null) {
				labelHeaderLine.setVisibility(View.GONE);
			}
			if (labelText != null) {
				labelText.setVisibility(View.GONE);
			}
		}

		updateStatusFor(item.uri);

		// The download progress bar stays visible only while this item is DOWNLOADING.
		if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// Duration is stored in seconds. Example: 1800 shows the formatted total and sets the seek
		// bar max to 1,800,000 ms; 0 or less leaves both as they were.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(item.duration));

			// Duration is stored in seconds. Convert to milliseconds for seek bar.
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}

		// Saved progress is applied first, and syncPlaybackState runs last so the live service
		// state can override the buttons and status.
		restoreProgress(item.uri);

		// Update state for menu items in case the playlist was advanced.
		updateGotoTrackItem();

		// Update state for menu items based on download state.
		updateMenuItems();

		// Update state for play/pause button and blinking status based on the PlaybackState of audioService.
		syncPlaybackState();

        getActivityTitleForAnalytics();
		new StringBuilder().append("Podcast (").append(ResourceHelper.getResourceName(this, analyticsId)).append(")");
	}

    /**
     * True when the service holds an equal playlist, whichever track it is on.
     */
    private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean isDownloading(String key) {
		if (cacheService == null) {
			return false;
		}
		return (cacheService.getStatus(key) == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Compares the playlist's own current index with the shown track and ignores the service,
     * unlike isCurrentTrackPlaying.
     */
    private boolean isCurrentTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * False without a cache service; cancelling is offered for both queued and active downloads.
     */
    private boolean isQueuedOrDownloading(String key) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = cacheService.getStatus(key);
		return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True only when the service holds an equal playlist and is on the shown track.
     */
    private boolean isCurrentTrackPlaying() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    /**
     * A null or empty uri never matches, so broadcasts without a file extra are ignored.
     */
    private boolean isCurrentItem(String uri) {
		if (uri == null || uri.length() <= 0) {
			return false;
		}
		return uri.equals(getCurrentUri());
    }

    /**
     * NONE stands in for any status while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheState(String key) {
		if (cacheService != null) {
			return cacheService.getStatus(key);
		}
		else {
			return CacheItem.CacheState.NONE;
		}
    }

    private void pausePlayback() {
		if (audioService != null && playlist != null) {
			// Pausing is only sent when the service holds exactly this track, so a pause press on
			// another episode's page does nothing.
			boolean alreadyLoaded = playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
			if (alreadyLoaded) {
				// Set the status to "Paused" right away in case audioService takes a while to send
				// the state broadcast and to handle rapid re-presses of the pause button
				if (cacheService != null) {
					cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}

				Intent intent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
    }

	/**
	 * Returns 0 when the seek bar cannot be found, which makes playback start from the beginning.
	 */
	private int getSeekProgress() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	private void showStatusMessage(String message) {
    	if (statusText == null) {
    		statusText = (TextView) findViewById(R.id.status_text);
    	}
		if (statusText != null) {
			statusText.setText(message);
		}
    }

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentUri() {
		String uri = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				uri = item.uri;
			}
		}
		return uri;
	}

	/**
	 * Does nothing while the cache service is unbound, leaving the previous status text.
	 */
	private void updateStatusFor(String uri) {
		if (cacheService != null) {
			CacheItem.CacheState status = cacheService.getStatus(uri);
			showCacheStatus(status);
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
	 * No-op without a cache service. A saved position above 0 is shown, anything else resets the
	 * bar and time to zero.
	 */
	private void restoreProgress(String uri) {
		if (cacheService != null) {
			int seekPosition = cacheService.getProgress(uri);
			// Only positive saved positions are applied; 0 puts the seek bar back to the start.
			if (seekPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
			} else {
				resetProgress();
			}
		}
	}

	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			// Visible when the service plays this playlist but its current index differs from the
			// shown track; the menu is only invalidated when visibility actually changes.
			boolean shouldBeVisible = (audioService != null && trackIndex != -1) && (isPlayingPlaylist() && !isCurrentTrack());
			if (isVisible != shouldBeVisible) {
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * Sets download, cancel and delete visibility for the shown track and invalidates the menu
	 * once, only if at least one of them changed.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if (cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel only apply to remote items that are not yet cached; delete
			// applies to remote items that are cached.
			boolean supportMenuOptions = item != null && item.isRemote() && !cacheService.isCached(uri);
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = supportMenuOptions && canDownload(uri);
				if (isVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = supportMenuOptions && isDownloading(uri);
				if (isVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible = item != null && item.isRemote() && cacheService.isCached(uri);
				if (isVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
		}
		else {
			// Without the cache service or a playlist no download action can work, so all three
			// items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * Maps the service's current PlaybackState onto the buttons, seek bar, blink timer and status
	 * text; it matches the state-change branch of AudioServiceReceiver.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);

			AudioService.PlaybackState playbackState = audioService.getState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();

				stopBlinking();

				String uri = getCurrentUri();
				showCacheStatus(resolveCacheState(uri, CacheItem.CacheState.PLAYING));
			}
			else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlinking();

				showCacheStatus(CacheItem.CacheState.PAUSED);
			}
			else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();

				stopBlinking();

				String uri = getCurrentUri();
				showCacheStatus(resolveCacheState(uri, CacheItem.CacheState.STOPPED));
			}
			else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopBlinking();

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					// The buffering message is shown only for remote items that are not cached,
					// since cached and local items need no buffering.
					if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
						showStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

    /**
     * Looks up the seek bar directly instead of through getSeekBar, then sets position and time
     * text to zero.
     */
    private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

    private void updateSeekBar() {
		// Looked up on every call, which also refreshes the cached field after onStop cleared it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			// Check if this is the same playlist
			boolean alreadyLoaded = (playlist != null && playlist.isSameAs(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
			// Live values are used only when the service is prepared and holds this track;
			// otherwise the cache's saved position for the shown item is used, or 0.
			if (audioService.isPrepared() && alreadyLoaded) {
				seekBar.setMax(audioService.getDuration());

				int progress = audioService.getPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int totalTime = audioService.getDuration();
				setTotalTime(totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00");

				if (audioService.isPlaying()) {
					// Starts the one-second progress ticker while playing.
					seekBar.postDelayed(progressTicker, 1000);
				}
			}
			else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (cacheService != null && item != null) {
					int progress = cacheService.getProgress(item.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
					// Only user drags are handled. The service seeks only if it holds this track;
					// otherwise the new position is just saved, and the next PLAY sends it as
					// SEEK_TO.
					if (fromTouch && audioService != null) {
						boolean alreadyLoaded = (playlist != null && playlist.isSameAs(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
						if (alreadyLoaded) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));

						if (cacheService != null) {
							// Store the active seek position for later
							cacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Pause is shown only when the service is playing and holds this track.
			boolean isPlaying = audioService.isPlaying();
			boolean enableIndicator = isPlaying && alreadyLoaded;
			updatePlayPauseButtons(enableIndicator);
		}
	}

    private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The timer is only stopped once currentTimeText has been looked up, so the text is made
	 * visible together with the stop.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private Runnable progressTicker = new Runnable() {
		public void run() {
			// Keeps updating while playing or paused, but reposts itself only while playing, so
			// one final update happens after a pause and then the ticker ends.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// Check if this is the same playlist
				boolean alreadyLoaded = (playlist != null && playlist.isSameAs(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
				if (alreadyLoaded) {
					int progress = audioService.getPosition();
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressTicker, 1000);
				}
			}
		}
	};

	/**
	 * Ids 11 to 19 match those added in onCreateContextMenu. Paths that break fall through to the
	 * analytics call; the others return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem mi) {
		switch (mi.getItemId()) {
			case 11: // Download and play
				// Download in the background, then start playing when the download completes
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Builds a pending intent that plays this track once the download
						// completes; it goes to enqueueDownload, or into a DOWNLOAD intent with
						// AUTOPLAY extras when the cache service is unbound.
						int requestCode = RequestCodes.next();
						PendingIntent intent = Podcast_1620301628_e2414b18ca.playPendingIntent(this, playlist, trackIndex, item.title, requestCode);
						if (cacheService != null) {
							cacheService.enqueueDownload(getCurrentUri(), false, true, intent);
						}
						else {
							// Download this podcast episode to the device and play it
							Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
							downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);

							// Start the target activity when the file is downloaded.
							downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", intent);

							// Now that we have set up a start intent, start the intent service
							startService(downloadIntent);
						}
						break;
					}
				}
				// Reached only when there is no playlist or no item, so the analytics call below
				// is skipped.
				return true;

			case 12: // Download
				// Download to local storage, but don't play
				if (cacheService != null) {
					cacheService.startDownload(getCurrentUri(), false);
				}
				else {
					Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case 13: // Cancel download
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;

			// Streams even if the saved preference is a download mode.
			case 14: // Stream
				{
					// Start the audio file in streaming mode
					playTrack(PlayerType.STREAM);
				}
				break;

			case 15: // Play
				playTrack(playbackMode);
				break;

			case 16: // Pause
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;

			case 17: // Stop
				if (isPlayingPlaylist()) {
					Intent intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			// Seeks the service to 0 and saves 0 for the playlist's current item; the on-screen
			// bar is reset only when the service holds the shown track.
			case 18: // Rewind
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);

					if (cacheService != null && playlist != null) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null) {
							cacheService.setProgress(item.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case 19: // Delete
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentUri());
				}
				else {
					Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;

			default:
				return super.onContextItemSelected(mi);
		}

		// Reached only by Download and play with an item, Stream and Play.
		getActivityTitleForAnalytics();

		return true;
	}

    @Override
    public void onBackPressed() {
		finish();
		super.onBackPressed();
    }

	/**
	 * Plays with the mode read from preferences in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			playTrack(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Inflates the episode controls into the stub, wires the play and pause buttons to their
	 * listeners and to the context menu, and resolves the analytics id once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get local broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the main toolbar title
		setToolbarTitle(R.string.Podcast_1620301628_e2414b18ca_activity_title);

		// Hook up the controls and the data source
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID lets the inflated controls keep the id from their own layout.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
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

		// analyticsId starts at -1, so the lookup runs on the first onCreate.
		if (analyticsId == -1) {
			analyticsId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301628_e2414b18ca");
		}

		// Restore the saved track
		if (savedInstanceState != null) {
			// The saved index is stored here; onStart loads it once the playlist is available.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent launchIntent = getIntent();
			if (launchIntent != null) {
				int index = launchIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1620301628_e2414b18ca_PlaylistManager.getCurrentPlaylist();

				loadTrack(index);
			}
		}

		// Set up the ads for this activity
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up toolbar colors
        applyColorScheme(-1);
	}

	/**
	 * Builds the context menu shown on long-press of the play, pause or buttons views, from the
	 * current cache and playback state.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Items that are not remote or are already cached can play directly, so only Play,
			// Pause and Stop are offered for them.
			if (item == null || !item.isRemote() || cacheService.isCached(getCurrentUri())) {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				// Uncached remote items get download choices when downloads are enabled and
				// possible, plus cancel while queued or downloading.
				if (downloadEnabled && canDownload(getCurrentUri())) {
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String uri = getCurrentUri();
				// Streaming is offered unless the item is already streaming, downloading,
				// downloaded, playing or paused.
				boolean enableStream = true;
				if (cacheService != null) {
					CacheItem.CacheState status = cacheService.getStatus(uri);
					if (status == CacheItem.CacheState.STREAMING ||
							status == CacheItem.CacheState.DOWNLOADING ||
							status == CacheItem.CacheState.DOWNLOADED ||
							status == CacheItem.CacheState.PLAYING ||
							status == CacheItem.CacheState.PAUSED) {
						enableStream = false;
					}
				}
				if (enableStream) {
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
				}

				// If the track is playing, offer "Pause" to the user
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}

				// If the track is not stopped but not necessarily playing, offer "Stop" to the user
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind is only offered once the seek bar has moved past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete is offered for any cached item, in both branches.
			if (cacheService.isCached(getCurrentUri())) {
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references let updateMenuItems and updateGotoTrackItem change visibility later
		// without rebuilding the menu.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem mi) {
		Intent intent;
		// Share and preferences break to the shared startActivity at the end; the other cases
		// return.
		switch (mi.getItemId()) {
			case R.id.share:
				String title = getTitle().toString();
				AudioItem item;
				String author;
				String album;
				boolean hasAuthor;
				boolean hasAlbum;
				String itemDate;
				boolean hasDate;

				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if (item != null) {
						title = item.title;
						author = item.author;
						album = item.album;
						itemDate = item.date;
						hasAuthor = (author != null && author.length() > 0);
						hasAlbum = (album != null && album.length() > 0);
						hasDate = (itemDate != null && itemDate.length() > 0);

						// Example: title "Ep", author "A", no album and a parsable date give "Ep
						// (A, <short date>) " followed by the item's uri; a date that cannot be
						// parsed is left out but the brackets stay.
						if (hasAuthor || hasAlbum || hasDate) {
							title += " (";

							if (hasAuthor) {
								title += author;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasDate) {
									Date d = DateParser.parse(itemDate);
									if (d != null) {
										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum) {
								title += album;
								if (hasDate) {
									Date d = DateParser.parse(itemDate);
									if (d != null) {
										title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate) {
								Date d = DateParser.parse(itemDate);
								if (d != null) {
									title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							title += ")";
						}
						title += " ";
						title += item.uri;
					}
				}

				// The text goes through listening_to and is sent as a plain-text share intent.
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;

            case R.id.rewind:
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);

					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
            	return true;

			case R.id.stop:
				if (isPlayingPlaylist()) {
					Intent stopIntent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;

			case R.id.download: {
				if (cacheService != null) {
					cacheService.startDownload(getCurrentUri(), false);
				}
				else {
					Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);

					startService(downloadIntent);
				}
			}
			return true;

			case R.id.cancel_download: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
			}
			return true;

            case R.id.delete:
            	{
    				if (cacheService != null) {
    					cacheService.deleteCache(getCurrentUri());
    				}
    				else {
    					Intent deleteIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    					deleteIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
    					startService(deleteIntent);
    				}
    			}
    			return true;

			// Loads the track the playlist marks as current. A -1 index shows no_current_track; a
			// missing playlist shows error_no_playlist.
			case R.id.goto_current_track:
				int errorMessageId = R.string.no_current_track;
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						loadTrack(currentTrackIndex);
						return true;
					}
				}
				else {
					errorMessageId = R.string.error_no_playlist;
				}

				Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
			    break;
			default:
				return super.onOptionsItemSelected(mi);
		}

		startActivity(intent);
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Replaces the playlist only when the manager has one, and loads only a real index, so an
	 * intent without TRACK_INDEX keeps the current episode.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast_1620301628_e2414b18ca_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

    @Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes visibility each time the menu is shown. Cancel uses isQueuedOrDownloading here,
	 * while updateMenuItems uses isDownloading, so a queued item shows cancel only after the menu
	 * is prepared again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible((isPlayingPlaylist && currentTrack != -1) && (currentTrack != this.trackIndex));
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isEpisodePlayable = item != null && item.isRemote() && !cacheService.isCached(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(isEpisodePlayable && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isEpisodePlayable && isQueuedOrDownloading(uri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(uri));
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
		// Read back in onCreate and used by onStart to reload the same episode.
		outState.putInt("Track", trackIndex);
	}

    @Override
    public void onStart() {
		super.onStart();

		// Get the playlist and the starting index out of the launch intent
		if (playlist == null) {
			// Kept across restarts; only a missing playlist is fetched from the manager.
			playlist = Podcast_1620301628_e2414b18ca_PlaylistManager.getCurrentPlaylist();
		}

		// A saved or earlier index wins; the launch intent's TRACK_INDEX is used only while no
		// track is loaded.
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else {
				Intent launchIntent = getIntent();
				if (launchIntent != null) {
					int index = launchIntent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

		// Read on every start so a preference change takes effect on return from the preferences
		// screen.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Binding with START delivers the service through audioConnection; the bind-requested flag
		// prevents a second bind before the callback arrives.
		if (!audioConnected) {
			if (!audioBindRequested) {
				audioBindRequested = true;

				// Bind to the audio service
				Intent startIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
				startIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Started as well as bound so the cache service keeps running; when it is still bound, the
		// cache files are just selected and preloaded again.
		if (cacheBound == false && cacheBindRequested == false) {
			cacheBindRequested = true;

			Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preload("Podcast_1620301628_e2414b18ca_cache.dat");
		}

		// Each receiver is registered only if null; onStop unregisters and nulls all three, so
		// each start registers them exactly once.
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

		if (downloadReceiver == null) {
			IntentFilter newFilter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
			newFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
			newFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
			newFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
			newFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, newFilter);
			}
		}

		if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

		// Shows the saved position at once; live values follow when the audio connection
		// completes.
		updateSeekBar();
    }

    @Override
    public void onStop() {
		super.onStop();

		// Called while cacheService still holds the bound instance, which is null if the binding
		// never completed.
		AudioCacheService.requestSave(this, cacheService);

		// Unbinding and clearing both flags here lets the next onStart bind afresh.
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
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

		// Cached views are dropped so they are looked up again after restart.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Receives local broadcasts from the audio service and updates the UI only when they concern
	 * the track shown here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
				int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");
				// The broadcast must carry player type 2 and an item equal to the playlist's
				// current item, and that item must be the shown track; any other state change
				// resets this page to not playing.
				if (playerType == 2 && playlist != null &&
						item != null &&
						playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must be the exact name of a PlaybackState constant for
					// valueOf to succeed.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing ? true : false);

					if (newState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlinking();
						String uri = getCurrentUri();
						showCacheStatus(resolveCacheState(uri, CacheItem.CacheState.PLAYING));
					}
					else if (newState == AudioService.PlaybackState.Paused) {
						startBlinking();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					}
					else if (newState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						String uri = getCurrentUri();
						showCacheStatus(resolveCacheState(uri, CacheItem.CacheState.STOPPED));
					}
					else if (newState == AudioService.PlaybackState.Preparing) {
						stopBlinking();

						if (playlist != null) {
							item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
								showStatusMessage(getString(R.string.buffering));
							}
						}
						// Returns early, so the go-to-track item is only refreshed after a Playing
						// state.
						return;
					}

					AudioService.PlaybackState psState = AudioService.PlaybackState.valueOf(state);
					if (psState == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				}
				else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			}
			else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
				String intentUri = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				// Position updates for the shown item move the bar and are saved so the episode
				// resumes there.
				if (isCurrentItem(intentUri)) {
					int progress = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}

					if (cacheService != null) {
						// Store the active seek position for later
						cacheService.setProgress(intentUri, progress);
					}
				}
			}
			else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update here
			}
			else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
				// Follows the service to a new track only when this activity shows the playlist
				// the service is playing.
				if (newTrackIndex != trackIndex && isPlayingPlaylist()) {
					loadTrack(newTrackIndex);
				}
			}
			else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows byte-level download progress and end states for the shown track; broadcasts for other
	 * uris are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String intentUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals(getCurrentUri())) {
					long cbProgress = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
					long cbTotalSize = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);
					String statusText;
					// With a known total the progress bar is sized from toProgressValue of both
					// counts and hidden once current reaches max; with an unknown total of 0 only
					// the byte count is shown.
					if (cbTotalSize > 0) {
						statusText = TimeFormatter.formatProgress(context, cbProgress, cbTotalSize, context.getString(R.string.downloading_x_of_y_bytesize));

						int currentProgress = TimeFormatter.toProgressValue(cbProgress);
						int maxProgress = TimeFormatter.toProgressValue(cbTotalSize);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxProgress);
							downloadProgress.setProgress(currentProgress);
							downloadProgress.setVisibility(currentProgress < maxProgress ? View.VISIBLE : View.GONE);
						}
					}
					else {
						statusText = TimeFormatter.formatByteCount(context, cbProgress, context.getString(R.string.downloading_x_bytesize));
					}
					showStatusMessage(statusText);
					updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String intentUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals(getCurrentUri())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
				String intentUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
					boolean useErrorMessage = (errorMessage != null && errorMessage.length() > 0);
					// A non-empty error message from the downloader is shown in full; otherwise
					// the generic ERROR label is used.
					if (useErrorMessage) {
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

    /**
     * Reacts to cache service broadcasts for the shown track by refreshing status text and menu
     * items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1620301628_e2414b18ca_cache.dat")) {
						updateMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String intentUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals(getCurrentUri())) {
					updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals((action))) {
				// Both a finished download and an already-cached file mark the item DOWNLOADED and
				// hide the progress bar.
				String intentUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.CacheState.DOWNLOADED);

					if (cacheService != null && playlist != null) {
						// -1 marks that the audio service does not hold this episode, so only the
						// status is stored; otherwise the service's current position is stored with it.
						int progress = -1;
						if (isCurrentTrackPlaying()) {
							progress = audioService.getPosition();
						}
						if (progress != -1) {
							cacheService.setProgressAndStatus(intentUri, progress, CacheItem.CacheState.DOWNLOADED);
						}
						else {
							cacheService.setStatus(intentUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String intentUri = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals(getCurrentUri())) {
					String stateName = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
					if (stateName != null) {
						// The STATUS extra must name a CacheState constant exactly for valueOf to
						// succeed.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateName);
						showCacheStatus(state);
						updateMenuItems();
					}
				}
            }
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
				String intentUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals((getCurrentUri()))) {
					showStatusMessage(context.getString(R.string.status_deleted));

					// The deleted message stays for 4500 ms, then the status returns to the
					// service's playing or paused state, or to the cache's status for the shown
					// track.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										showCacheStatus(CacheItem.CacheState.PAUSED);
									}
									else if (cacheService != null) {
										showCacheStatus(cacheService.getStatus(getCurrentUri()));
									}
								}
								else if (cacheService != null) {
									showCacheStatus(cacheService.getStatus(getCurrentUri()));
								}
								updateMenuItems();
							}
						}, 4500L);
					}

					Toast.makeText(Podcast_1620301628_e2414b18ca_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Only cancellations for the shown track change the status and menu.
				String intentUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals((getCurrentUri()))) {

					showCacheStatus(CacheItem.CacheState.CANCELLED);

					updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
				// Same message rule as the downloader's error: the broadcast's own text when
				// present, else the ERROR label.
				String intentUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals((getCurrentUri()))) {
				    String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
					boolean useErrorMessage = (errorMessage != null && errorMessage.length() > 0);
					if (useErrorMessage) {
						showStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
	                	showCacheStatus(CacheItem.CacheState.ERROR);
					}

					updateMenuItems();
                }
            }
        }
    }
}
