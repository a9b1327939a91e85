/*
 * Shows one episode from a podcast playlist and lets the user play, pause, seek, rewind, download,
 * cancel or delete it. onStart picks the playlist and track index, binds the audio playback
 * service and the audio cache service, and registers three local broadcast receivers; onStop saves
 * the cache, unbinds both services and unregisters the receivers, so each start and stop pair
 * leaves nothing behind. Playback commands go to the audio service as intents, while download and
 * delete call the cache service directly when it is bound and send it a started-service intent
 * otherwise. Broadcasts from the player, the cache and the downloader update the seek bar, status
 * text, play and pause buttons and menu items, and file broadcasts only act when their key matches
 * the shown track's URI.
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
 * Downloadable audio episode file viewer and player
 */
public class Podcast_1620301660_3009ac8e84_Episode extends AndromoActivity {

	/**
	 * Static switch read by onCreateContextMenu and onPrepareOptionsMenu; while it is true the
	 * download entries can be offered, and when false onPrepareOptionsMenu hides download, cancel
	 * and delete together.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared helper kept for every instance; in this class it is only used by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper =
			new AndromoActivity.ActivityHelper();

	// Context menu item ids
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Ids 11 to 19 are local to the context menu and are matched in onContextItemSelected;
	 * addMenuItem skips an id already present, so each id must stay distinct.
	 */
	private static final int MENU_ITEM_DOWNLOAD = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_PLAY_STREAM = 14;
	private static final int MENU_ITEM_PLAY_PLAYER_TYPE = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_REWIND = 18;
	private static final int MENU_ITEM_DELETE = 19;

	/**
	 * Cache file name passed to setCurrentFile whenever the cache service connects or onStart
	 * finds it already bound; it is also one of the two names the LOADED broadcast accepts.
	 */
	private static final String DEFAULT_CACHE_FILE = "audio_cache.dat";

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Flipped on each blink tick; the value at the tick decides whether the current time is shown
	 * or hidden on that tick.
	 */
	private boolean timeVisible;
	/**
	 * Last swatch color that was not -1; painted on the controls bar and the episode header.
	 */
	private int toolbarColor;

	/**
	 * -1 means not yet looked up; onCreate resolves it from the activity's qualified name through
	 * ResourceHelper.
	 */
	int activityId = -1;
	private Playlist playlist;
	/**
	 * -1 means no track is loaded; it is saved under "Track" and compared with the service's
	 * trackIndex to tell whether this screen shows the track the service is on.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
	 * bar.
	 */
	private boolean shareEnabled = true;
	/**
	 * Reloaded from PodcastPreferences in each onStart; STREAM makes playTrack stream an uncached
	 * remote item instead of downloading it first.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// View data
	private SeekBar seekBar;
	/**
	 * Created with the activity, so its delayed runnables run on the main thread where views may
	 * be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set only while connected; audioBindRequested is set as soon as bindService is called, so
	 * onStart does not bind twice while a connection is pending, and onStop unbinds when either
	 * flag is set.
	 */
	private boolean serviceBound;
	private boolean audioBindRequested;
	/**
	 * Same pair of flags for the cache service connection, with the same rules as the audio flags
	 * above.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;

	private TextView statusText;

	private View buttonsView;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * ARGB default with alpha 0xdf over white, used until applyTintColor resolves a color from the
	 * toolbar swatch or theme.
	 */
	private int tintColor = 0xdfffffff;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Menu references are filled in onCreateOptionsMenu and stay null until the options menu
	 * exists, which is why every update method checks them for null.
	 */
	private MenuItem gotoCurrentTrackItem;

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Looked up lazily by hideDownloadProgress or the downloader receiver, whichever runs first.
	 */
	private ProgressBar downloadProgress;

	/**
	 * Kept as fields so setPlayPauseVisible can swap the same two instances onto the button area
	 * without allocating new listeners.
	 */
	private final PlayClickListener playClickListener = new PlayClickListener();
	private final PauseClickListener pauseClickListener = new PauseClickListener();

	// Toggles the current time text while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Does nothing until currentTimeView has been found by setCurrentTimeText; otherwise
			// applies the current flag and then flips it, so successive ticks alternate shown and
			// hidden.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ?
						View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service position once per second while it plays; the seek bar and time text change
	 * only when the service is on this playlist and on this track.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}

			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean isActivePlaylist =
						playlist != null && playlist.isSameAs(audioService.getPlaylist());
				boolean isCurrentTrack =
						isActivePlaylist && audioService.trackIndex == trackIndex;
				if (isCurrentTrack) {
					int position = audioService.getPosition();
					// A zero or negative position shows "0:00" rather than a formatted value.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.
								formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// The loop reschedules only while playing, so the first tick after a pause or stop
				// ends it; setupSeekBar posts it again when playback resumes.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};


	/**
	 * Lazy lookup; onStop clears the field, so the first call after a restart finds the view
	 * again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" key.
		return activityHelper.isReachable(this,
				"material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
		// rgb of -1 means no swatch color, so the layout backgrounds keep their own colors; the
		// tint is still applied, and a titleTextColor of -1 makes applyTintColor fall back to the
		// toolbar theme.
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout buttonLayout = findViewById(R.id.music_controls);
			if (buttonLayout != null) {
				buttonLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyTintColor(titleTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * With -1 the text color of the toolbar theme is used, and if that theme attribute resolves to
	 * 0 the previous tintColor is kept; otherwise the given color is stored and applied to both
	 * buttons and five text views.
	 */
	private void applyTintColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(this, themeId);
				tintColor = color;
			}
		} else {
			tintColor = color;
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN keeps the icon's shape and alpha and replaces its color with the tint.
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}

		textView = findViewById(
				R.id.status_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}

		textView = findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}

		textView = findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}

	/**
	 * Caches the view lookup; if the layout has no current-time view the text is silently dropped.
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The current item's uri is the key for all cache calls and broadcast matching; it is "" when
	 * there is no playlist or no item at trackIndex, and isCurrentFile never matches "", so
	 * broadcasts are then ignored.
	 */
	private String getCurrentFileKey() {
		String filename = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				filename = item.uri;
			}
		}
		return filename;
	}

	/**
	 * Does nothing when the playlist is null or has no item at index; otherwise stores the index
	 * first, because getCurrentFileKey and the later helpers read trackIndex, then refreshes the
	 * header, cache status, seek range and menus.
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
		String dateText = "";
		// A parsable date is shown relative to now at minute resolution with abbreviated month, an
		// unparsable one is shown as stored, and a null or empty date hides the date view.
		if (item.date != null && item.date.length() > 0) {
			Date date = DateParser.parse(item.date);
			Date now = new Date();
			if (date != null) {
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(),
						now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE |
								DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateText = item.date;
			}
		}

		TextView titleView = findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		}

		TextView trackView = findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The count is 1-based: index 2 in a playlist of 5 passes 3 and 5 to x_of_y.
			String trackText = getString(R.string.x_of_y,
					trackIndex + 1, playlist.size());
			if (trackView != null) {
				trackView.setText(trackText);
				trackView.setVisibility(View.VISIBLE);
			}
		} else if (trackView != null) {
			trackView.setVisibility(View.GONE);
		}

		TextView dateView = findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0) {
			if (dateView != null) {
				dateView.setText(dateText);
				dateView.setVisibility(View.VISIBLE);
			}
		} else if (dateView != null) {
			dateView.setVisibility(View.GONE);
		}

		TextView descriptionView = findViewById(R.id.description_text);
		if (descriptionView != null) {
			// A null description shows the no_description string; an empty one is shown as it is.
			descriptionView.setText(description == null ?
					getString(R.string.no_description) : description);
		}

		TextView artistHeading = findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistView = findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistView != null) {
				artistView.setText(artist);
				artistView.setVisibility(View.VISIBLE);
			}
		} else {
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

		// Status text comes from the cache state, and the download bar is hidden unless this uri
		// is downloading, so a bar left over from another track does not linger.
		updateCacheStatus(item.uri);
		if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// The seek bar counts in thousandths of the item duration, so a duration of 125 sets a max
		// of 125000; zero or negative durations leave the previous max and total text untouched.
		if (item.duration > 0) {
			setTotalTimeText(TimeFormatter.formatDuration(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// Saved progress is restored before updatePlaybackState, so when the service is playing
		// this track setupSeekBar then overrides it with the live position and duration.
		restoreSeekProgress(item.uri);
		updateGotoTrackVisibility();
		updateCacheMenuItems();
		updatePlaybackState();
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(
				ResourceHelper.getResourceName(this, activityId)).append(")");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1620301660_3009ac8e84_activity_title);

		// Bind click listeners to buttons
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(
					R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id declared in the inflated layout instead of
			// taking the stub's id.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering play, pause and the button area lets a long press open the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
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

		// Look up this activity's id for analytics
		if (activityId == -1) {
			activityId = ResourceHelper.getResourceId(this,
					"com.LanmeRo.Best.Podcast_1620301660_3009ac8e84");
		}

		// Load Track value
		if (savedInstanceState != null) {
			// The saved index survives recreation; onStart loads it once the playlist is set, and
			// it then takes precedence over the intent's TRACK_INDEX.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null &&
					trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// Get track from Intent extra value if not yet initialized
		if (playlist != null &&
				trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra(
						"TRACK_INDEX", -1);
				playlist = Podcast_1620301660_3009ac8e84_PlaylistManager.
						getCurrentPlaylist();
				loadTrack(newTrackIndex);
			}
		}

		// The same banner slot is refilled by onDelayedAdLoad.
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Allow media volume buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Applies the theme-based tint before any toolbar swatch arrives; onToolbarSwatchReady may
		// replace it later.
		applyTintColor(-1);
	}

	/**
	 * Forces the time visible after stopping, so a blink stopped in its hidden phase does not
	 * leave the time invisible; skipped while the time view has not been looked up.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null &&
				currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Needs the audio service: when it is prepared and on this track, range, position and time
	 * come from the service and polling starts; otherwise the cache's saved progress for the item
	 * is shown.
	 */
	private void setupSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null &&
				audioService != null) {
			boolean isActivePlaylist = this.playlist != null &&
					this.playlist.isSameAs(audioService.getPlaylist());
			boolean isCurrentTrack = isActivePlaylist &&
					audioService.trackIndex == trackIndex;

			if (audioService.isPrepared() && isCurrentTrack) {
				// The service duration replaces the item-based max that loadTrack set.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.
							formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				setTotalTimeText(duration > 0 ?
						TimeFormatter.formatTime(duration) : "0:00");

				if (audioService.isPlaying()) {
					// Starts the once-per-second poll; progressUpdater stops itself when playback
					// ends.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = this.playlist != null ?
						this.playlist.getItem(this.trackIndex) : null;
				if (audioCacheService != null && item != null) {
					int position = audioCacheService.
							getProgress(item.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.
								formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					// Without the cache service or an item the bar goes to 0 but the time text
					// keeps whatever it showed.
					seekBar.setProgress(0);
				}
			}

			// Setting the listener replaces any earlier one, so repeated setupSeekBar calls leave
			// a single listener.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar,
													  int progress,
													  boolean fromUser) {
							// Only user drags act; setProgress calls from the poller, restores and
							// broadcasts arrive with fromUser false and never seek or write
							// progress back.
							if (fromUser && audioService != null) {
								boolean isActivePlaylist =
										playlist != null &&
												playlist.isSameAs(audioService.
														getPlaylist());
								boolean isCurrentTrack = isActivePlaylist &&
										audioService.trackIndex == trackIndex;
								// The service is moved only when it plays this track; otherwise
								// the drag just stores the position in the cache, and the next
								// playTrack starts from the seek bar via getSeekProgress.
								if (isCurrentTrack) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.
										formatTime(progress));
								if (audioCacheService != null) {
									audioCacheService.setProgress(
											getCurrentFileKey(),
											progress);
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

			// The pause button shows only when the service is playing this very track.
			setPlayPauseVisible(
					audioService.isPlaying() && isCurrentTrack);
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The go-to item is meant for a loaded track that is not the playlist's current one while this
	 * playlist is active; the menu is rebuilt only when the visibility actually changes.
	 */
	private void updateGotoTrackVisibility() {
		if (gotoCurrentTrackItem != null) {
			boolean oldValue = gotoCurrentTrackItem.isVisible();
			boolean newValue = audioService != null &&
					trackIndex != -1 &&
					isPlaylistActive() &&
					!isCurrentTrack();

			if (oldValue != newValue) {
				gotoCurrentTrackItem.setVisible(newValue);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Collects visibility changes for download, cancel and delete and invalidates the menu once at
	 * the end; download needs a remote, uncached item whose status is not QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING.
	 */
	private void updateCacheMenuItems() {
		boolean invalidate = false;
		boolean hasService = audioCacheService != null &&
				playlist != null;
		boolean oldValue;
		boolean newValue;
		if (hasService) {
			String filename = getCurrentFileKey();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadableItem = item != null &&
					item.isRemote() && !audioCacheService.
					isAvailable(filename);

			if (downloadItem != null) {
				oldValue = downloadItem.isVisible();
				newValue = isDownloadableItem && isDownloadable(filename);

				if (oldValue != newValue) {
					downloadItem.setVisible(newValue);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				oldValue = cancelDownloadItem.isVisible();
				// Here only DOWNLOADING shows cancel, while onPrepareOptionsMenu also counts
				// QUEUED.
				newValue = isDownloadableItem && isDownloading(filename);

				if (oldValue != newValue) {
					cancelDownloadItem.setVisible(newValue);
					invalidate = true;
				}
			}

			if (deleteItem != null) {
				oldValue = deleteItem.isVisible();
				// Delete needs a remote item whose file the cache reports as available.
				newValue = item != null && item.isRemote() &&
						audioCacheService.isAvailable(getCurrentFileKey());

				if (oldValue != newValue) {
					deleteItem.setVisible(newValue);
					invalidate = true;
				}
			}
		} else {
			// Without the cache service or a playlist all three items are hidden.
			if (downloadItem != null) {
				oldValue = downloadItem.isVisible();
				if (oldValue) {
					downloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				oldValue = cancelDownloadItem.isVisible();
				if (oldValue) {
					cancelDownloadItem.setVisible(false);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				oldValue = deleteItem.isVisible();
				if (oldValue) {
					deleteItem.setVisible(false);
					invalidate = true;
				}
			}
		}

		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Mirrors the service state onto buttons, seek bar, blink and status, using the same mapping
	 * as the STATE_CHANGED branch of AudioServiceReceiver; Preparing only sets "buffering" for
	 * remote uncached items and returns without touching the status otherwise.
	 */
	private void updatePlaybackState() {
		if (audioService == null) {
			return;
		}
		setPlayPauseVisible(audioService.isPlaying());
		PlaybackState playbackState = audioService.getState();
		CacheState cacheState;
		if (playbackState == PlaybackState.Playing) {
			setupSeekBar();
			stopTimeBlink();
			// The cache's own status for this file wins, and PLAYING is used only when the cache
			// reports NONE or is unbound.
			cacheState = resolveCacheStatus(
					getCurrentFileKey(), CacheState.PLAYING);
		} else if (playbackState == PlaybackState.Paused) {
			startTimeBlink();
			// Paused always shows PAUSED, whatever the cache reports.
			cacheState = CacheState.PAUSED;
		} else if (playbackState == PlaybackState.Stopped) {
			resetSeekBar();
			stopTimeBlink();
			cacheState = resolveCacheStatus(
					getCurrentFileKey(), CacheState.STOPPED);
		} else {
			if (playbackState == PlaybackState.Preparing) {
				stopTimeBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() &&
							(audioCacheService == null
									|| !audioCacheService.isAvailable(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			return;
		}
		showCacheStatus(cacheState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService == null || playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		// A remote item that is not cached gets download, cancel and stream choices; other items
		// get play, pause and stop.
		if (item != null &&
				item.isRemote() &&
				!audioCacheService.
						isAvailable(getCurrentFileKey())) {
			// Download choices appear unless the file is QUEUED, DOWNLOADING, DOWNLOADED or
			// PLAYING.
			if (downloadEnabled && isDownloadable(getCurrentFileKey())) {
				addMenuItem(menu,
						MENU_ITEM_DOWNLOAD_AND_PLAY,
						R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, MENU_ITEM_DOWNLOAD,
						R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFileKey())) {
				addMenuItem(menu,
						MENU_ITEM_CANCEL_DOWNLOAD,
						R.string.audio_context_menu_cancel_download);
			}
			// Streaming is offered unless the file is STREAMING, DOWNLOADING, DOWNLOADED, PLAYING
			// or PAUSED.
			if (streamAvailable(getCurrentFileKey())) {
				addMenuItem(menu, MENU_ITEM_PLAY_STREAM,
						R.string.audio_context_menu_stream);
			}
			if (isPlayingThisTrack() && audioService.isPlaying()) {
				addMenuItem(menu, MENU_ITEM_PAUSE,
						R.string.audio_context_menu_pause);
			}
			if (isPlayingThisTrack() &&
					(audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, MENU_ITEM_STOP,
						R.string.audio_context_menu_stop);
			}
		} else if (audioService == null) {
			if (!isPlayingThisTrack() || !audioService.isPlaying()) {
				addMenuItem(menu, MENU_ITEM_PLAY_PLAYER_TYPE,
						R.string.audio_context_menu_play);
			}
		} else {
			if (!isPlayingThisTrack() || !audioService.isPlaying()) {
				addMenuItem(menu, MENU_ITEM_PLAY_PLAYER_TYPE,
						R.string.audio_context_menu_play);
			}
			if (isPlayingThisTrack() && audioService.isPlaying()) {
				addMenuItem(menu, MENU_ITEM_PAUSE,
						R.string.audio_context_menu_pause);
			}
			if (isPlayingThisTrack() &&
					(audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, MENU_ITEM_STOP,
						R.string.audio_context_menu_stop);
			}
		}

		// Rewind depends only on the seek bar being past 0; the handler moves the service only if
		// this playlist is active.
		if (this.seekBar != null &&
				this.seekBar.getProgress() > 0) {
			addMenuItem(menu, MENU_ITEM_REWIND,
					R.string.audio_context_menu_rewind);
		}

		if (audioCacheService.isAvailable(getCurrentFileKey())) {
			addMenuItem(menu, MENU_ITEM_DELETE,
					R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(
				R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(
				R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When enabled, share is pinned to the action bar with its icon; otherwise it is removed.
		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(
					R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(
							R.
									drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			// Switch to the new playlist
			Playlist currentPlaylist =
					Podcast_1620301660_3009ac8e84_PlaylistManager.
							getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			int newTrackIndex = intent.getIntExtra(
					"TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		// Jumps to the playlist's current index when there is one, otherwise explains why with a
		// toast.
		if (itemId == R.id.goto_current_track) {
			int messageId;
			if (this.playlist != null) {
				int index = this.playlist.getCurrentIndex();
				if (index != -1) {
					loadTrack(index);
					return true;
				} else {
					messageId = R.string.no_current_track;
				}
			} else {
				messageId = R.string.error_no_playlist;
			}
			Toast.makeText(this, messageId,
					Toast.LENGTH_LONG).show();
			return true;
		} else if (itemId == R.id.download) {
			// AUTOPLAY false asks for a download only; with the cache service unbound the same
			// request goes out as an intent carrying the uri.
			if (audioCacheService != null) {
				audioCacheService.startDownload(
						getCurrentFileKey(), false);
			} else {
				Intent intent = new Intent(
						"com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.LanmeRo.Best.extra.FROM_URI",
						getCurrentFileKey());
				intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY",
						false);
				startService(intent);
			}
			return true;
		} else if (itemId == R.id.cancel_download) {
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(
						getCurrentFileKey());
			}
			return true;
		} else if (itemId == R.id.delete) {
			if (audioCacheService != null) {
				audioCacheService.deleteCache(
						getCurrentFileKey());
			} else {
				Intent intent = new Intent(
						"com.LanmeRo.Best.AudioCache.action.DELETE",
						null, getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.LanmeRo.Best.extra.FROM_URI",
						getCurrentFileKey());
				startService(intent);
			}
			return true;
		} else if (itemId == R.id.rewind) {
			// The cache progress reset goes to the playlist's current item, while the seek bar is
			// reset only when the service is on the shown track.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null) {
						audioCacheService.setProgress(
								playlistItem.uri, 0);
					}
				}
				if (getSeekBar() != null &&
						isPlayingThisTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		} else if (itemId == R.id.stop) {
			// Stop is always sent as an intent to the audio service, even while bound.
			if (isPlaylistActive()) {
				Intent intent = new Intent(
						"com.LanmeRo.Best.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		} else if (itemId == R.id.preferences) {
			startActivity(
				new Intent(this, PodcastPreferences.class));
			return true;
		} else if (itemId == R.id.share) {
			// Falls back to the activity title; with a playlist the text is the item title,
			// optional details in parentheses and the uri, for example "Ep 5 (Artist, Album, date)
			// uri", and dates that fail to parse are left out.
			String title = getTitle().toString();
			if (playlist != null) {
				String text = "";
				AudioItem audioItem = playlist.getItem(
						trackIndex);
				if (audioItem != null) {
					String itemTitle = audioItem.title;
					String artist = audioItem.artist;
					boolean hasArtist = artist != null &&
							artist.length() > 0;
					String album = audioItem.album;
					boolean hasAlbum = album != null &&
							album.length() > 0;
					String date = audioItem.date;
					boolean hasDate = date != null &&
							date.length() > 0;

					if (hasArtist || hasAlbum || hasDate) {
						String details = itemTitle + " (";
						Date parsedDate;
						if (hasArtist) {
							details += artist;
							if (hasAlbum) {
								details += ", " + album;
							}
							if (hasDate) {
								parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									details += ", " +
											DateUtils.
											formatDateTime(this,
													parsedDate.getTime(),
													DateUtils.FORMAT_SHOW_DATE |
															DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							details += album;
							if (hasDate) {
								parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									details += ", " +
											DateUtils.
											formatDateTime(this,
													parsedDate.getTime(),
													DateUtils.FORMAT_SHOW_DATE |
															DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							parsedDate = DateParser.parse(date);
							if (parsedDate != null) {
								details += DateUtils.
										formatDateTime(this,
												parsedDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
														DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						itemTitle = details + ")";
					}
					text = itemTitle + " " + audioItem.uri;
				}
				title = text;
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The built text is wrapped by the listening_to string before sharing as plain text.
			intent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, title));
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null &&
					audioService != null) {
				boolean playingPlaylist = playlist.isSameAs(
						audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean isCurrentTrack =
						playingPlaylist && currentIndex == trackIndex;
				gotoCurrentTrackItem.setVisible(
						playingPlaylist && currentIndex != -1 &&
								!isCurrentTrack);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Download, cancel and delete appear only when downloads are enabled, the cache service is
		// bound and a playlist is set; cancel here counts QUEUED as well as DOWNLOADING.
		if (downloadEnabled &&
				audioCacheService != null &&
				playlist != null) {
			String filename = getCurrentFileKey();
			AudioItem item = playlist.getItem(
					trackIndex);
			boolean isDownloadableItem = item != null && item.isRemote()
					&& !audioCacheService.isAvailable(filename);

			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadableItem &&
						isDownloadable(filename));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadableItem &&
						isQueuedOrDownloading(filename));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() &&
						audioCacheService.
								isAvailable(getCurrentFileKey()));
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(
				R.string.Podcast_1620301660_3009ac8e84_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case MENU_ITEM_PLAY_PLAYER_TYPE: {
				// Uses the preferred player type, while the stream choice below forces STREAM.
				playTrack(playerType);
				break;
			}
			case MENU_ITEM_PLAY_STREAM: {
				playTrack(PlayerType.STREAM);
				break;
			}
			case MENU_ITEM_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.startDownload(
							getCurrentFileKey(), false);
				} else {
					intent = new Intent(
							"com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI",
							getCurrentFileKey());
					intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY",
							false);
					startService(intent);
				}
				return true;
			}
			// Download and play: builds a play pending intent for this track with a fresh request
			// code and hands it to the cache service along with the download request, or in the
			// AUTOPLAY_INTENT extra when the service is unbound.
			case MENU_ITEM_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(
							trackIndex);
					if (audioItem != null) {
						// A distinct request code keeps pending intents made for different
						// requests from replacing one another.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast_1620301660_3009ac8e84.
								createPlayPendingIntent(this, playlist,
										trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(
									getCurrentFileKey(), false, true,
									playIntent);
						} else {
							intent = new Intent(
									"com.LanmeRo.Best.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.LanmeRo.Best.extra.FROM_URI",
									getCurrentFileKey());
							intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY",
									true);
							intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT",
									playIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			}
			case MENU_ITEM_CANCEL_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(
							getCurrentFileKey());
				}
				return true;
			}
			case MENU_ITEM_PAUSE: {
				// Pause is sent only when the service is on this track.
				if (isPlayingThisTrack()) {
					pausePlayback();
				}
				return true;
			}
			case MENU_ITEM_STOP: {
				if (isPlaylistActive()) {
					intent = new Intent(
							"com.LanmeRo.Best.audio.action.STOP", null,
							getApplicationContext(),
							AudioService.class);
					startService(intent);
				}
				return true;
			}
			case MENU_ITEM_DELETE: {
				if (audioCacheService != null) {
					audioCacheService.deleteCache(
							getCurrentFileKey());
				} else {
					intent = new Intent(
							"com.LanmeRo.Best.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI",
							getCurrentFileKey());
					startService(intent);
				}
				return true;
			}
			case MENU_ITEM_REWIND: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null) {
							audioCacheService.setProgress(
									playlistItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same "Track" key in onCreate.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast_1620301660_3009ac8e84_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A restored or earlier index takes precedence; the intent's TRACK_INDEX is used only
			// when trackIndex is -1.
			int index = this.trackIndex != -1 ?
					this.trackIndex : -1;
			if (index != -1) {
				loadTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}
		// Reread every start so preference changes apply on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the audio service
		if (!serviceBound && !audioBindRequested) {
			audioBindRequested = true;
			final Intent intent = new Intent(
					"com.LanmeRo.Best.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE",
					2);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent(
					"com.LanmeRo.Best.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT raises its priority while bound.
			startService(intent);
			bindService(intent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound) {
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile(
						DEFAULT_CACHE_FILE);
				audioCacheService.preload(
						"Podcast_1620301660_3009ac8e84_cache.dat");
			}
		}

		// Each receiver is created and registered only when null, and onStop unregisters and
		// clears it, so one instance of each is active per start.
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter(
					"com.LanmeRo.Best.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction(
					"com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction(
					"com.LanmeRo.Best.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction(
					"com.LanmeRo.Best.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction(
					"com.LanmeRo.Best.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// LocalBroadcastManager delivers only broadcasts sent inside this process.
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, audioIntentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter fileIntentFilter = new IntentFilter(
					"com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
			fileIntentFilter.addAction(
					"com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
			fileIntentFilter.addAction(
					"com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
			fileIntentFilter.addAction(
					"com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
			fileIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(
						fileDownloaderReceiver, fileIntentFilter);
			}
		}

		if (audioCacheReceiver == null) {
			IntentFilter cacheIntentFilter = new IntentFilter(
					"com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction(
					"com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction(
					"com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction(
					"com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction(
					"com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction(
					"com.LanmeRo.Best.AudioCache.broadcast.ERROR");
			cacheIntentFilter.
					addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioCacheReceiver, cacheIntentFilter);
			}
		}

		setupSeekBar();
	}

	boolean isCurrentFile(String filename) {
		// Null or empty keys never match, so nothing matches while no track is loaded.
		return filename != null &&
				filename.length() > 0 &&
				filename.equals(getCurrentFileKey());
	}

	/**
	 * A positive saved position is shown; zero or negative resets the bar; with no cache service
	 * nothing changes.
	 */
	void restoreSeekProgress(String filename) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(filename);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
			} else if (position <= 0) {
				resetSeekBar();
			}
		}
	}

	/**
	 * Marks the cache entry PAUSED before sending PAUSE, and only when the service is on this
	 * track.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isActivePlaylist = playlist.isSameAs(
					audioService.getPlaylist());
			boolean isCurrentTrack = isActivePlaylist &&
					audioService.trackIndex == trackIndex;
			if (isCurrentTrack) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFileKey(),
							CacheState.PAUSED);
				}
				Intent intent = new Intent(
						"com.LanmeRo.Best.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinds whenever a bind was requested, even if it has not connected yet, so every
		// bindService call is paired.
		if (serviceBound || audioBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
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
			localBroadcastManager.unregisterReceiver(
					audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					audioCacheReceiver);
			audioCacheReceiver = null;
		}

		statusText = null;
		// progressUpdater and getSeekBar both handle the null this leaves.
		seekBar = null;
	}

	/**
	 * Hands this playlist to the service with player type 2, then chooses by item kind: local or
	 * asset plays directly; a remote non-live item plays from cache, streams, or is downloaded
	 * first; other items get nothing beyond the service activation.
	 */
	void playTrack(PlayerType playerType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			// Player type 2 is the value STATE_CHANGED broadcasts and the connection callback
			// check for.
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		if (item.isLocal() || item.isAsset()) {
			Intent intent = new Intent(
					"com.LanmeRo.Best.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX",
					trackIndex);
			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			// The seek bar position is stored in the cache and sent as SEEK_TO, so playback
			// resumes where the bar is.
			int seekPosition = getSeekProgress();
			intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO",
					seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekPosition);
			}
			showCacheStatus(CacheState.PLAYING);
			startAudioService(intent);
			return;
		}

		if (!item.isLiveStream() &&
				item.isRemote()) {
			if (audioCacheService != null) {
				String cacheFile = item.uri;
				if (audioCacheService.isAvailable(cacheFile)) {
					// Playing from cache
					Intent intent = new Intent(
							"com.LanmeRo.Best.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekProgress();
					intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO",
							seekPosition);
					audioCacheService.setProgress(item.uri, seekPosition);
					// STREAMING is shown only when the service's current item is this file and it
					// is streaming; otherwise PLAYING.
					showCacheStatus(
							audioService != null &&
							isCurrentFile(audioService.getCurrentItem().uri) &&
									audioService.isStreaming()
									? CacheState.STREAMING
									: CacheState.PLAYING);
					startAudioService(intent);
					return;
				}

				// Playing via download or streaming depending on preference
				if (playerType == PlayerType.STREAM) {
					Intent intent = new Intent(
							"com.LanmeRo.Best.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekProgress();
					intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO",
							seekPosition);
					audioCacheService.setProgress(item.uri, seekPosition);
					showCacheStatus(
							audioService != null &&
									isCurrentFile(audioService.getCurrentItem().uri) &&
									!audioService.isStreaming()
									? CacheState.PLAYING
									: CacheState.STREAMING);
					startAudioService(intent);
					return;
				}

				// Nothing happens when the file is already queued, downloading, downloaded or
				// playing.
				if (!isDownloadable(cacheFile)) {
					return;
				}

				if (cacheFile == null ||
						cacheFile.length() <= 0) {
					return;
				}

				if (!StorageUtils.isExternalStorageAvailable()) {
					Toast.makeText(this,
							R.string.error_external_storage_not_available,
							Toast.LENGTH_LONG).show();
					return;
				}

				// The start position is saved before the download begins, so it is in the cache
				// when playback starts after the download.
				audioCacheService.setProgress(item.uri,
						getSeekProgress());
				// The true argument asks for playback after the download; a false result means it
				// could not start and the user gets a toast.
				if (!audioCacheService.startDownload(
						cacheFile, true)) {
					Toast.makeText(this,
							R.string.error_unable_to_start_download,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_unable_to_access_cache,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns 0 when the seek bar cannot be found.
	 */
	private int getSeekProgress() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	private boolean streamAvailable(String filename) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheState cacheState = audioCacheService.getStatus(filename);
			result = cacheState != CacheState.STREAMING &&
					cacheState != CacheState.DOWNLOADING &&
					cacheState != CacheState.DOWNLOADED &&
					cacheState != CacheState.PLAYING &&
					cacheState != CacheState.PAUSED;
		}
		return result;
	}

	/**
	 * Without the cache service nothing counts as downloadable.
	 */
	boolean isDownloadable(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState cacheState = audioCacheService.getStatus(
				filename);
		return cacheState != CacheState.QUEUED &&
				cacheState != CacheState.DOWNLOADING &&
				cacheState != CacheState.DOWNLOADED &&
				cacheState != CacheState.PLAYING;
	}

	boolean isDownloading(String filename) {
		if (audioCacheService == null) {
			return false;
		} else {
			return audioCacheService.getStatus(filename) ==
					CacheState.DOWNLOADING;
		}
	}

	boolean isQueuedOrDownloading(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState cacheState = audioCacheService.getStatus(
				filename);
		return cacheState == CacheState.QUEUED ||
				cacheState == CacheState.DOWNLOADING;
	}

	/**
	 * Reports NONE while the cache service is unbound.
	 */
	private CacheState getCacheStatus(String filename) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(filename);
		}
		return CacheState.NONE;
	}

	/**
	 * Compares with the playlist's own current index; isPlayingThisTrack instead checks that the
	 * service holds this playlist and the service's trackIndex.
	 */
	boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	boolean isPlayingThisTrack() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
	}

	/**
	 * Starting before binding keeps the service alive after unbinding; when already bound no
	 * connection callback will arrive, so the seek bar is refreshed here.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			audioBindRequested = true;
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Skips an id already in the menu, so branches that add the same choice leave one entry.
	 */
	static void addMenuItem(ContextMenu menu,
							int itemId, int stringId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, stringId);
		}
	}

	protected void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	void updateCacheStatus(String filename) {
		if (audioCacheService != null) {
			CacheState cacheState = audioCacheService.getStatus(filename);
			showCacheStatus(cacheState);
		}
	}

	/**
	 * STOPPED and READY clear the text; every other state shows its label.
	 */
	protected void showCacheStatus(CacheState cacheState) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cacheState != CacheState.STOPPED &&
					cacheState != CacheState.READY) {
				statusText.setText(cacheState.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playerType);
			// Plays with the preferred player type and then runs the analytics title lookup.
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
	 * Exactly one of play and pause is visible, and tapping the button area does the opposite of
	 * the current state.
	 */
	private void setPlayPauseVisible(boolean isPlaying) {
		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}

		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}

		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}

		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener(
					isPlaying ? pauseClickListener : playClickListener);
		}

		if (this.playButton != null) {
			this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// The binder holds a reference to the service; if it is empty the connection is not
			// marked bound.
			audioService = (AudioService)
					((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}

			serviceBound = true;
			setupSeekBar();
			if (playlist != null) {
				Playlist activePlaylist = audioService.getPlaylist();
				// Chooses the playlist: an empty service takes ours; the same playlist is adopted
				// from the service so both share its state; a different idle one is replaced; a
				// different one that is preparing, playing or paused is left alone.
				if (activePlaylist == null ||
						activePlaylist.size() == 0) {
					// First time: set playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSameAs(activePlaylist)) {
					playlist = activePlaylist;
				} else if (activePlaylist.playbackState !=
						PlaybackState.Preparing &&
						activePlaylist.playbackState !=
								PlaybackState.Playing &&
						activePlaylist.playbackState !=
								PlaybackState.Paused) {
					// Another playlist is idle: switch to this one
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				// Reconnecting to a service paused on this track resumes the time blink.
				if (audioService != null &&
						playlist.getCurrentIndex() == trackIndex) {
					PlaybackState playbackState = audioService.state;
					if (playbackState == PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							if (currentItem.isSameAs(
									audioService.getCurrentItem())) {
								startTimeBlink();
							}
						}
					}
				}
			} else {
				// With no playlist, the service's playlist is adopted only for player type 2 when
				// its class name equals this class or contains its fragment, and its current track
				// is loaded.
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist != null &&
						activePlaylist.size() > 0 &&
						audioService.getPlayerType() == 2) {
					String classname = getClass().getName();
					if (classname.equals(activePlaylist.className) ||
							classname.contains(activePlaylist.classNameFragment)) {
						playlist = activePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The binding stays registered, and the platform calls onServiceConnected again if the
			// service comes back.
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder service) {
			audioCacheService = (AudioCacheService)
					((ServiceBinder) service).serviceReference.get();
			// Marked bound even when the reference is empty, so onStart will not bind again.
			cacheServiceBound = true;
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile(
						DEFAULT_CACHE_FILE);
				audioCacheService.preload(
						"Podcast_1620301660_3009ac8e84_cache.dat");
				// Saved progress is restored only when the service is not on this track, because a
				// live position is then set by setupSeekBar.
				if (playlist != null) {
					AudioItem item = playlist.getItem(
							trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						boolean isActivePlaylist =
								audioService != null &&
										playlist.isSameAs(
												audioService.getPlaylist());
						boolean isCurrentTrack = isActivePlaylist &&
								audioService.trackIndex == trackIndex;
						if (audioService == null ||
								!isCurrentTrack) {
							restoreSeekProgress(item.uri);
						}
					}
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Handles player broadcasts; STATE_CHANGED applies the same state mapping as
	 * updatePlaybackState, but only for player type 2 on this playlist's current item shown on
	 * this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra(
						"com.LanmeRo.Best.extra.STATE");
				int playerTypeNumber = intent.getIntExtra(
						"com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
				AudioItem currentItem =
						intent.getParcelableExtra(
								"com.LanmeRo.Best.extra.CURRENT_ITEM");
				// Toggle play/pause visibility
				if (playerTypeNumber == 2 &&
						playlist != null &&
						currentItem != null &&
						playlist.getCurrentIndex() ==
								trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem())) {
					// The STATE extra must name a PlaybackState constant.
					PlaybackState playbackState = PlaybackState.valueOf(state);
					setPlayPauseVisible(playbackState == PlaybackState.Playing);

					CacheState cacheState = null;
					if (playbackState == PlaybackState.Playing) {
						setupSeekBar();
						stopTimeBlink();
						cacheState = resolveCacheStatus(
								getCurrentFileKey(), CacheState.PLAYING);
					} else if (playbackState == PlaybackState.Paused) {
						startTimeBlink();
						cacheState = CacheState.PAUSED;
					} else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						stopTimeBlink();
						cacheState = resolveCacheStatus(
								getCurrentFileKey(), CacheState.STOPPED);
					} else if (playbackState == PlaybackState.Preparing) {
						stopTimeBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(
									trackIndex);
							if (item != null && item.isRemote() &&
									(audioCacheService == null
											|| !audioCacheService.
											isAvailable(item.uri))) {
								setStatusMessage(getString(
										R.string.buffering));
							}
						}
					}
					if (cacheState != null) {
						showCacheStatus(cacheState);
					}

					if (PlaybackState.valueOf(state) ==
							PlaybackState.Playing) {
						updateGotoTrackVisibility();
					}
				} else {
					// Another player type, track or item: the screen shows a stopped track.
					resetSeekBar();
					setPlayPauseVisible(false);
					stopTimeBlink();
				}
			} else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra(
						"com.LanmeRo.Best.extra.FILE");
				// The FILE extra is matched against the shown uri, and the position is also stored
				// in the cache so it survives restarts.
				if (isCurrentFile(filename)) {
					int seekProgress = intent.getIntExtra(
							"com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekProgress);
						setCurrentTimeText(TimeFormatter.
								formatTime(seekProgress));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(
								filename, seekProgress);
					}
				}
			} else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now playing text is not shown on this screen
			} else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
				// The local name shadows the field, hence the qualified this in the comparison; a
				// new index is loaded only while this playlist is active.
				int trackIndex = intent.getIntExtra(
						"com.LanmeRo.Best.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast_1620301660_3009ac8e84_Episode.this.
						trackIndex && isPlaylistActive()) {
					loadTrack(trackIndex);
				}
			} else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles cache broadcasts; apart from LOADED, each branch acts only when the uri extra
	 * matches the shown track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED names a cache file, and either of the two files this screen selects triggers
			// a menu refresh.
			if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(
						"com.LanmeRo.Best.extra.FILENAME");
				if (filename != null &&
						(filename.equals(
								DEFAULT_CACHE_FILE) ||
								filename.equals(
										"Podcast_1620301660_3009ac8e84_cache.dat"))) {
					updateCacheMenuItems();
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String filename = intent.getStringExtra(
						"com.LanmeRo.Best.extra.FROM_URI");
				if (filename != null && filename.length() > 0 &&
						filename.equals(getCurrentFileKey())) {
					updateCacheMenuItems();
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String filename = intent.getStringExtra(
						"com.LanmeRo.Best.extra.FROM_URI");
				if (filename != null && filename.length() > 0 &&
						filename.equals(getCurrentFileKey())) {
					hideDownloadProgress();
					updateCacheMenuItems();
					showCacheStatus(CacheState.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// When the service plays this track, its position is saved together with
						// DOWNLOADED. Otherwise only the status changes.
						int seekProgress = isPlayingThisTrack() ?
								audioService.getPosition() : -1;
						if (seekProgress != -1) {
							audioCacheService.setProgressAndStatus(
									filename, seekProgress,
									CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(
									filename, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
				String filename = intent.getStringExtra(
						"com.LanmeRo.Best.extra.FROM_URI");
				if (filename != null && filename.length() > 0 &&
						filename.equals(getCurrentFileKey())) {
					setStatusMessage(context.
							getString(R.string.status_deleted));
					// Shows "deleted" for 4500 ms, then restores the status from the player state
					// or the cache and refreshes the menu.
					if (handler != null) {
						handler.postDelayed(
								new Runnable() {
									@Override
									public void run() {
										if (audioService != null) {
											if (audioService.isPlaying()) {
												showCacheStatus(CacheState.PLAYING);
											} else if (audioService.isPaused()) {
												showCacheStatus(CacheState.PAUSED);
											} else if (audioCacheService != null) {
												showCacheStatus(
														audioCacheService.
																getStatus(getCurrentFileKey()));
											}
										} else if (audioCacheService != null) {
											showCacheStatus(
													audioCacheService.getStatus(
															getCurrentFileKey()));
										}
										updateCacheMenuItems();
									}
								}, 4500L);
					}
					Toast.makeText(Podcast_1620301660_3009ac8e84_Episode.this,
							context.getString(
									R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(
						"com.LanmeRo.Best.extra.FROM_URI");
				if (filename != null &&
						filename.length() > 0 &&
						filename.equals(getCurrentFileKey())) {
					CacheState cacheState = CacheState.CANCELLED;
					showCacheStatus(cacheState);
					updateCacheMenuItems();
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(
						"com.LanmeRo.Best.extra.FROM_URI");
				if (filename != null && filename.length() > 0 &&
						filename.equals(getCurrentFileKey())) {
					String errorMessage = intent.getStringExtra(
							"com.LanmeRo.Best.extra.ERROR_MESSAGE");
					if (errorMessage != null &&
							errorMessage.length() > 0) {
						setStatusMessage(context.getString(
								R.string.error_message, errorMessage));
					} else {
						CacheState cacheState = CacheState.ERROR;
						showCacheStatus(cacheState);
					}
					updateCacheMenuItems();
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra(
						"com.LanmeRo.Best.extra.FILE");
				if (filename != null &&
						filename.length() > 0 &&
						filename.equals(getCurrentFileKey())) {
					String statusString = intent.getStringExtra(
							"com.LanmeRo.Best.extra.STATUS");
					if (statusString != null) {
						// The STATUS extra must name a CacheState constant.
						CacheState status = CacheState.valueOf(statusString);
						showCacheStatus(status);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Looks the view up again when needed and always resets the time text, even without a seek
	 * bar.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Prefers the cache's status; an unbound service counts as NONE, so resolveCacheStatus(key,
	 * STOPPED) then returns STOPPED.
	 */
	CacheState resolveCacheStatus(String filename,
								  CacheState failStatus) {
		CacheState result = audioCacheService != null ?
				audioCacheService.getStatus(filename) : CacheState.NONE;
		return result != CacheState.NONE ? result : failStatus;
	}

	/**
	 * Handles download broadcasts for the shown track: progress, cancel and error.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String urlToFile = intent.getStringExtra(
						"com.LanmeRo.Best.extra.FROM_URI");
				if (urlToFile != null && urlToFile.length() > 0 &&
						urlToFile.equals(getCurrentFileKey())) {
					long downloadedSize = intent.getLongExtra(
							"com.LanmeRo.Best.extra.PROGRESS_BYTES", 0L);
					long totalSize = intent.getLongExtra(
							"com.LanmeRo.Best.extra.TOTAL_BYTES", 0L);
					// With a known total the text reads "x of y" and the bar is shown; for
					// 5,000,000 of 10,000,000 bytes the bar stays visible, and it hides once
					// progress reaches the max; with no total only the byte count is shown.
					if (totalSize > 0L) {
						// Update the status text
						setStatusMessage(TimeFormatter.formatProgress(context,
								downloadedSize, totalSize,
								context.getString(
										R.string.downloading_x_of_y_bytesize)));

						// Update the progress bar
						int downloadedProgress =
								TimeFormatter.
										toProgressValue(downloadedSize);
						// ProgressBar takes int, so both byte counts pass through
						// TimeFormatter.toProgressValue.
						int maxProgress = TimeFormatter.
								toProgressValue(totalSize);
						if (downloadProgress == null) {
							downloadProgress =
									findViewById(
											R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxProgress);
							downloadProgress.setProgress(
									downloadedProgress);
							downloadProgress.setVisibility(
									downloadedProgress < maxProgress ?
											View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatByteCount(context,
								downloadedSize,
								context.getString(
										R.string.downloading_x_bytesize)));
					}
					updateCacheMenuItems();
				}
			} else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String urlToFile = intent.getStringExtra(
						"com.LanmeRo.Best.extra.FROM_URI");
				if (urlToFile != null && urlToFile.length() > 0
						&& urlToFile.equals(getCurrentFileKey())) {
					showCacheStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			} else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
				String urlToFile = intent.getStringExtra(
						"com.LanmeRo.Best.extra.FROM_URI");
				if (urlToFile != null && urlToFile.length() > 0
						&& urlToFile.equals(getCurrentFileKey())) {
					String errorMessage = intent.getStringExtra(
							"com.LanmeRo.Best.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.
								getString(R.string.error_message,
										errorMessage));
					} else {
						CacheState cacheState = CacheState.ERROR;
						showCacheStatus(cacheState);
					}
					// The bar is hidden on error whether or not a message came with it.
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

}
