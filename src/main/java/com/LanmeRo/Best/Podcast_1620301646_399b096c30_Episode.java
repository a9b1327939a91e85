/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching.
 * onStart binds to AudioService and AudioCacheService and registers three local broadcast
 * receivers. onStop saves the cache, unbinds both services and unregisters the receivers, so the
 * service fields are null from then until the next bind callback. The episode on screen is the
 * item at trackIndex in playlist; loadTrack fills the text views, status, seek bar and menu
 * visibility from that item and from the cache service. Play, pause and menu actions call the
 * services directly when bound or send them action intents; the receivers then update status, seek
 * bar, buttons and download progress for the episode whose uri matches getCurrentFile.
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
 * Episode detail activity. Most fields are per instance, but downloadsEnabled and activityHelper
 * are static and shared by every instance of this class.
 */
public class Podcast_1620301646_399b096c30_Episode extends AndromoActivity {
	/**
	 * Resource id resolved once in onCreate from the podcast class name through ResourceHelper; -1
	 * means it has not been resolved yet.
	 */
	int activityId = -1;

	// Context menu item IDs
	private static final int DOWNLOAD_AND_PLAY_ID = 11;
	/**
	 * IDs 11 to 19 are used only for the long-press menu built in onCreateContextMenu and handled
	 * in onContextItemSelected. They must stay distinct, because addMenuItemIfMissing looks
	 * entries up by ID.
	 */
	private static final int DOWNLOAD_PRIVATE_ID = 12;
	private static final int DOWNLOAD_CANCEL_ID = 13;
	private static final int STREAM_ID = 14;
	private static final int PLAY_ID = 15;
	private static final int PAUSE_ID = 16;
	private static final int STOP_ID = 17;
	private static final int REWIND_ID = 18;
	private static final int DELETE_FROM_CACHE_ID = 19;

	// Toggle whether downloadable episodes can be downloaded
	private static boolean downloadsEnabled = true;

	// Activity helper, playlist and state
	private static ActivityHelper activityHelper = new ActivityHelper();
	/**
	 * Playlist being viewed. onServiceConnected may replace it with the service's own instance so
	 * both sides share one object. Null until onStart, onNewIntent or the service connection
	 * supplies it.
	 */
	private Playlist playlist;
	/**
	 * Index of the episode on screen, which need not be the one the service is playing; -1 means
	 * nothing is loaded. Saved under "Track" in onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * Never reassigned here, so onCreateOptionsMenu always keeps the share item and shows it as an
	 * action.
	 */
	private boolean shareEnabled = true;
	/**
	 * Player type used by the play button and by PLAY_ID. Reloaded from preferences on each
	 * onStart, so a preference change takes effect when the screen returns.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	// Audio service
	private AudioService audioService;
	/**
	 * True only between a connection callback that yields a non-null service and a disconnect or
	 * onStop.
	 */
	private boolean serviceConnected;
	/**
	 * Set as soon as a bind is issued, before the callback arrives. This stops onStart from
	 * binding twice and tells onStop it has a binding to release.
	 */
	private boolean audioBindRequested;
	/**
	 * Non-null only while registered with the local broadcast manager, between onStart and onStop.
	 */
	private AudioServiceReceiver audioReceiver;

	// Audio cache service
	private AudioCacheService cacheService;
	/**
	 * Same pair of flags as the audio service. cacheServiceBound is set in the callback even when
	 * the binder's reference yields null.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Receives download progress, cancel and error broadcasts; registered and cleared on the same
	 * schedule as the other receivers.
	 */
	private FileDownloaderReceiver fileDownloadReceiver;

	// UI
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cached lookup of the seek bar. onStop clears it, and getSeekBar or refreshPlaybackUi look it
	 * up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;
	/**
	 * Flipped on every blink tick so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean statusBlinkVisible;
	/**
	 * Main-thread handler used to restore the status text some time after a cache delete.
	 */
	private final Handler handler = new Handler();
	/**
	 * Starting tint for the controls. applyTint replaces it with the toolbar theme's text color or
	 * with a color passed in.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * Swatch color from onToolbarSwatchReady, painted behind the controls and the episode header.
	 */
	private int toolbarColor;
	/**
	 * Options menu items captured in onCreateOptionsMenu. They stay null until the menu exists, so
	 * every user checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// UI helpers
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * Each listener is created once and reused. updatePlayPauseButtons can then switch the buttons
	 * container's click between pause and play without allocating new objects.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Service connection handlers
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Gets the service from the binder's reference, then reconciles playlists. If the service
		// already holds an equal playlist, its instance is adopted. If it is empty or idle, it is
		// given ours. If this screen has no playlist yet, it adopts the service's list, but only
		// when that list was started by this activity class.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = ((ServiceBinder)service);
			audioService = (AudioService)binder.serviceReference.get();

			// The binder's reference can be empty; the connection then stays marked as not
			// connected.
			if (audioService == null) {
				return;
			}

			serviceConnected = true;
			// Refreshing before the reconciliation lets the seek bar and buttons show the
			// service's current track at once.
			refreshPlaybackUi();

			if (playlist != null) {
				Playlist servicePlaylist;
				servicePlaylist = audioService.getPlaylist();

				// A null or empty service playlist counts as free, so it is replaced by this
				// screen's playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Already playing the current playlist. Get a reference to the shared instance.
						playlist = servicePlaylist;
					} else if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused) {
						// Playing another playlist; change to the requested playlist
						audioService.setPlaylist(playlist);
						// The service is switched to our playlist only when its own list is not
						// Preparing, Playing or Paused, so opening this screen does not cut off
						// active playback of another list. Player type 2 is the same value this
						// activity puts in its service intents.
						audioService.playerType = 2;
					}
				} else {
					// No playlist; use the requested one
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Menu visibility depends on whether audioService is known, so the options menu is
				// rebuilt now that it is.
				supportInvalidateOptionsMenu();

				if (audioService != null) {
					// When the service's current track is the one on screen and playback is
					// paused, a blink started earlier is stopped so the paused time stays steady.
					if (playlist.getCurrentIndex() == trackIndex) {
						// Already on the current track. Stop blink if paused.
						if (audioService.state == PlaybackState.Paused) {
							AudioItem currentItem;
							currentItem = playlist.getCurrentItem();

							if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
								stopStatusBlink();
							}
						}
					}
				}
			} else {
				// No playlist; query the service for the currently playing playlist.
				Playlist servicePlaylist;
				servicePlaylist = audioService.getPlaylist();

				// Only a non-empty playlist that the service reports with player type 2 is
				// considered for adoption.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String activityClassName = getClass().getName();

					// Matches either the exact class name or a fragment contained in it, both
					// stored on the playlist. This keeps other podcast screens from taking over a
					// list they did not start.
					if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.classNameFragment)) {
						// This activity matches the activity that started the playlist;
						// use the same playlist in the activity.
						playlist = servicePlaylist;
						// Shows the service's current track, so reopening the screen lands on what
						// is playing.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Both fields are reset so later calls see no service until the next bind.
			serviceConnected = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Once the cache service is bound, it selects the shared cache file and preloads this
		// podcast's own cache file. It then refreshes the status of the episode on screen and,
		// unless the service is already on this track, the saved seek position.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = ((ServiceBinder)service);
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;

			if (cacheService != null) {
				// The same selection and preload also run in onStart when the service is still
				// bound, so both entry points leave the cache service in the same state.
				cacheService.setCurrentFile("audio_cache.dat");

				String defaultFileName = "Podcast_1620301646_399b096c30_cache.dat";
				cacheService.preload(defaultFileName);

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null) {
						updateStatusFor(item.uri);

						boolean playing = false;

						if (audioService != null) {
							// Compares only the playlist and the track index, so a paused service
							// on this track also counts and keeps its live position on the seek
							// bar.
							playing = playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
						}

						if (!playing) {
							// Restores the position stored for this uri, so an episode that is not
							// loaded in the service shows where it was left.
							restoreSeekPosition(item.uri);
						}
					}

					// Download, cancel and delete visibility depends on the cache, which is only
					// known from this point.
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	/**
	 * BlinkTimer runs this on each tick. Every run flips the current-time view between visible and
	 * invisible; nothing happens until that view has been looked up.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});

	/**
	 * Periodically updates the seek bar while playing
	 */
	private Runnable progressUpdater = new Runnable() {
		// Runs every second while the service plays. It writes the position only when the service
		// is on this playlist and track. It reposts itself only while the service is still
		// playing, so a pause or stop ends the loop without removing the callback.
		@Override
		public final void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean playlistMatch = playlist != null && playlist.isSameAs(audioService.getPlaylist());
					boolean trackMatch = playlistMatch && (audioService.trackIndex == trackIndex);
					
					if (trackMatch) {
						int seekPosition = audioService.getPosition();

						// A zero or negative position is shown as 0:00 instead of being formatted.
						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");	// Default to time zero
						}
					}

					if (audioService.isPlaying()) {
						// Posted on the seek bar itself, so the loop stops once onStop has cleared
						// seekBar and the next run finds it null.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Label and title reported to analytics for this screen. The title comes from the same string
	 * resource as the toolbar title.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast_1620301646_399b096c30_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent activity class names come from a shared string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Reachability of the parent is delegated to the shared static helper, with the "material"
	 * argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the long-press menu. Actions that go through playTrack break out of the switch to
	 * the analytics call at the end; the other actions return at once. When the cache service is
	 * not bound, download and delete fall back to starting AudioCacheService with an action intent
	 * that carries the episode uri.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent serviceIntent;

		switch (item.getItemId()) {
			case DOWNLOAD_AND_PLAY_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						// A new request code is taken for each pending intent. PendingIntents with
						// the same request code and equal intents would otherwise be treated as
						// the same one.
						int requestCode = RequestCodes.next();
						// The pending intent is built by the podcast list class for this playlist
						// and track. It goes with the download request as the autoplay intent.
						PendingIntent startIntent = Podcast_1620301646_399b096c30.createPlaylistPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

						if (cacheService != null) {
							// Used only with a bound service; the fallback below passes the same
							// uri and pending intent as intent extras instead.
							cacheService.enqueueDownload(getCurrentFile(), false, true, startIntent);
						} else {
							// Long press menu selection: ensure service running
							serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
							serviceIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", startIntent);
							startService(serviceIntent);
						}
						// Reaching this break sends control to the analytics call after the
						// switch. A missing playlist or item returns true directly.
						break;
					}
				}
				return true;

			case DOWNLOAD_PRIVATE_ID:
				if (cacheService != null) {
					cacheService.startDownload(getCurrentFile(), false);
				} else {
					// Long press menu selection: ensure service running
					serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
					serviceIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;

			case DOWNLOAD_CANCEL_ID:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;

			case STREAM_ID:
				// Stream the track
				playTrack(PlayerType.STREAM);
				break;

			case PLAY_ID:
				// Play track according to the player type preference
				playTrack(playMode);
				break;

			case PAUSE_ID:
				// Pausing is sent only when the service holds this playlist at this track.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;

			case STOP_ID:
				// Stop is sent as a service intent, and only while the service holds this
				// playlist.
				if (isPlaylistActive()) {
					serviceIntent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;

			case REWIND_ID:
				// isPlaylistActive guarantees audioService is non-null here. The saved cache
				// position is reset for the playlist's current item, so a later restore does not
				// jump back to the old spot.
				if (isPlaylistActive()) {
					// Rewind
					audioService.seekTo(0);

					if (cacheService != null && playlist != null) {
						AudioItem selectedItem = playlist.getCurrentItem();

						if (selectedItem != null) {
							cacheService.setProgress(selectedItem.uri, 0);
						}
					}

					// The seek bar is reset only when this screen shows the service's track;
					// another track's bar keeps its own position.
					if (this.getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case DELETE_FROM_CACHE_ID:
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentFile());
				} else {
					// Long press menu selection: ensure service running
					serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
					startService(serviceIntent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Inflates the controls stub and wires the play and pause buttons, which are also registered
	 * for the long-press menu. It restores trackIndex from the saved state, loads the banner,
	 * routes volume keys to the music stream and applies the theme tint.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// Save local broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1620301646_399b096c30_activity_title);
		// The controls come from a ViewStub, whose layout is set to episode_controls before
		// inflation.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the inflated layout's own root id rather than giving the root the stub's
			// id.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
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

		// Resolved only once; a value already set is kept.
		if (activityId == -1) {
			activityId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301646_399b096c30");
		}

		// Track index
		if (savedState != null) {
			// Bundle.getInt returns 0 when the key is absent, so a state saved without "Track"
			// would select the first episode.
			this.trackIndex = savedState.getInt("Track");

			// Loading needs a playlist. Without one, onStart loads trackIndex after fetching the
			// playlist from the manager.
			if (playlist != null && this.trackIndex != -1) {
				loadTrack(this.trackIndex);
			}
		}

		// Get data from the activity's intent
		if (playlist != null && this.trackIndex == -1) {
			Intent intent = getIntent();

			if (intent != null) {
				// A missing TRACK_INDEX extra gives -1, and loadTrack then finds no item and
				// leaves the screen unchanged.
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1620301646_399b096c30_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		// Ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The banner goes into contentAdLayout; onDelayedAdLoad loads it into the same layout
		// again later.
		AdManager.loadBanner(this, adLayout);

		// Set control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Restore tint
		applyTint(-1);
	}

	/**
	 * Builds the long-press menu, but only when both the cache service and the playlist are known.
	 * Remote episodes not in the cache get download, cancel, stream, pause and stop entries as
	 * their state allows; local or cached episodes get play, pause and stop. Rewind and delete can
	 * be added in either case.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			// Stays true when no item exists at trackIndex, so a missing item gets the local-file
			// entries.
			boolean isLocalFile = true;
			AudioItem nowPlayingItem = playlist.getItem(trackIndex);

			if (nowPlayingItem != null) {
				// A remote episode that is already in the cache counts as local, so it is played
				// rather than downloaded.
				isLocalFile = !nowPlayingItem.isRemote() || cacheService.isAvailable(getCurrentFile());
			}

			if (!isLocalFile) {
				// Allow download/download and play
				if (downloadsEnabled && isDownloadable(getCurrentFile())) {
					// Download entries need downloads enabled and a status other than QUEUED,
					// DOWNLOADING, DOWNLOADED or PLAYING.
					addMenuItemIfMissing(menu, DOWNLOAD_AND_PLAY_ID, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, DOWNLOAD_PRIVATE_ID, R.string.audio_context_menu_download);
				}

				// Allow download cancel when queued or downloading
				if (isQueuedOrDownloading(getCurrentFile())) {
					// Cancel is offered for both QUEUED and DOWNLOADING.
					addMenuItemIfMissing(menu, DOWNLOAD_CANCEL_ID, R.string.audio_context_menu_cancel_download);
				}

				// Allow streaming
				boolean allowPlayback = true;

				if (cacheService != null) {
					String currentFile = getCurrentFile();
					CacheState fileStatus = cacheService.getStatus(currentFile);
					// Streaming is offered only when the file is not streaming, downloading,
					// downloaded, playing or paused. For example, NONE, QUEUED or ERROR still
					// allow it.
					allowPlayback = (fileStatus != CacheState.STREAMING &&
													 fileStatus != CacheState.DOWNLOADING &&
													 fileStatus != CacheState.DOWNLOADED &&
													 fileStatus != CacheState.PLAYING &&
													 fileStatus != CacheState.PAUSED);
				}

				if (allowPlayback) {
					addMenuItemIfMissing(menu, STREAM_ID, R.string.audio_context_menu_stream);
				}

				// isCurrentTrackPlaying returns false without a service, so audioService is
				// non-null whenever isPlaying is reached.
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, PAUSE_ID, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, STOP_ID, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, PLAY_ID, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, PLAY_ID, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, PAUSE_ID, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, STOP_ID, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind appears only when the bar is past zero, since rewinding at 0:00 would change
			// nothing.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, REWIND_ID, R.string.audio_context_menu_rewind);
			}

			// Delete is offered whenever the cache reports the file as available, for remote and
			// local entries alike.
			if (cacheService.isAvailable(getCurrentFile())) {
				addMenuItemIfMissing(menu, DELETE_FROM_CACHE_ID, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Inflates the options menu and keeps the items whose visibility changes later.
	 * updateDownloadMenuItems and updateGotoTrackItem toggle these references between menu
	 * rebuilds.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Loads the banner again into the same content layout used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Adopts the manager's current playlist if there is one and loads the requested track. An
	 * intent without TRACK_INDEX keeps the track already shown.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Stored so later getIntent calls, such as the one in onStart, read the new extras.
			setIntent(intent);
			Playlist currentPlaylist = Podcast_1620301646_399b096c30_PlaylistManager.getCurrentPlaylist();

			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);

			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent serviceIntent;

		switch (item.getItemId()) {
			case R.id.preferences:
				// Show the preferences activity
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
				return true;

			// Shares "title (artist, album, date) uri" built from whichever fields are non-empty.
			// For example, title T with artist A and a parsable date gives "T (A, date) uri",
			// album B only gives "T (B) uri", and none of them gives "T uri". Without a playlist,
			// the activity title is shared as it is.
			case R.id.share:
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasDate = false;
				String text = "";
				String title = getTitle().toString();
				
				if (playlist != null) {
					AudioItem nowPlayingItem;
					nowPlayingItem = playlist.getItem(trackIndex);

					if (nowPlayingItem != null) {
						title = nowPlayingItem.title;

						String artist = nowPlayingItem.artist;
						String album = nowPlayingItem.album;
						String date = nowPlayingItem.date;

						if (artist != null && artist.length() > 0) {
							hasArtist = true;
						}

						if (album != null && album.length() > 0) {
							hasAlbum = true;
						}

						if (date != null && date.length() > 0) {
							hasDate = true;
						}

						if (hasArtist || hasAlbum || hasDate) {
							title += " (";
							Date itemDate;

							if (hasArtist) {
								title += artist;

								if (hasAlbum) {
									title += ", " + album;
								}

								if (hasDate) {
									itemDate = DateParser.parse(date);

									if (itemDate != null) {
										// Dates are parsed first and shown in DateUtils'
										// abbreviated date form; a date that cannot be parsed is
										// left out.
										title += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								title += album;

								if (hasDate) {
									itemDate = DateParser.parse(date);

									if (itemDate != null) {
										title += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								itemDate = DateParser.parse(date);
								if (itemDate != null) {
									title += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							title += ")";
						}

						text = title + " " + nowPlayingItem.uri;
					}

					// With a playlist, the shared title becomes the composed text, which already
					// contains the uri.
					title = text;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The text is wrapped by the listening_to string before it is sent as plain text.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(shareIntent);
				return true;

			case R.id.stop:
				// Stop playback
				if (isPlaylistActive()) {
					startService(new Intent("com.LanmeRo.Best.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
				}
				return true;

			case R.id.rewind:
				if (isPlaylistActive()) {
					// Rewind
					audioService.seekTo(0);

					if (cacheService != null) {
						if (playlist != null) {
							AudioItem selectedItem = playlist.getCurrentItem();

							if (selectedItem != null) {
								cacheService.setProgress(selectedItem.uri, 0);
							}
						}
					}

					if (this.getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case R.id.goto_current_track:
				if (playlist != null) {
					int nowPlayingIndex = playlist.getCurrentIndex();

					// -1 means the playlist has no current track, which is reported with a toast
					// instead of a jump.
					if (nowPlayingIndex != -1) {
						loadTrack(nowPlayingIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.download:
				if (cacheService != null) {
					// Passes false as the second argument, while the download started from
					// playTrack passes true.
					cacheService.startDownload(getCurrentFile(), false);
				} else {
					// Ensure service running
					serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
					serviceIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;

			case R.id.cancel_download:
				// Cancelling needs a bound service; with no service nothing is sent.
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;

			case R.id.delete:
				// Same bound-or-intent fallback as the long-press delete.
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentFile());
				} else {
					// Ensure service running
					serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
					startService(serviceIntent);
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputed each time the menu is prepared. Go-to is shown only when the service holds
		// this playlist, the playlist has a current track, and that track differs from the one
		// shown; for example, playing index 3 while showing 5 shows it.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
				int nowPlayingIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isPlaylistActive && nowPlayingIndex != -1 && nowPlayingIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();

			boolean isLocalFile = true;
			AudioItem nowPlayingItem = playlist.getItem(trackIndex);

			if (nowPlayingItem != null) {
				// A remote episode already in the cache counts as local here, so it gets no
				// download or cancel items.
				isLocalFile = !nowPlayingItem.isRemote() || cacheService.isAvailable(currentFile);
			}

			if (!isLocalFile) {
				// Enable download when not queued, downloading or downloaded
				if (downloadItem != null) {
					// Shown only for statuses that isDownloadable accepts, such as NONE or
					// CANCELLED.
					downloadItem.setVisible(isDownloadable(currentFile));
				}

				// Enable download cancel when queued or downloading
				if (cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(isQueuedOrDownloading(currentFile));
				}
			} else {
				if (downloadItem != null) {
					downloadItem.setVisible(false);
				}

				if (cancelDownloadItem != null) {
					cancelDownloadItem.setVisible(false);
				}
			}

			// Delete requires a remote item that is present in the cache; local files never show
			// it.
			if (deleteItem != null) {
				// Enable Delete from cache when downloaded
				deleteItem.setVisible(nowPlayingItem != null && nowPlayingItem.isRemote() && cacheService.isAvailable(getCurrentFile()));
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
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save the current track
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Runs on every return to the foreground. It fetches the playlist if needed and reloads the
	 * track, then binds the services onStop released and registers the receivers. Last, it
	 * refreshes the playback controls.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Get the current playlist if there isn't already one
		if (playlist == null) {
			playlist = Podcast_1620301646_399b096c30_PlaylistManager.getCurrentPlaylist();
		}

		// Starts at -1, so the first check always takes trackIndex when a playlist exists. The
		// intent extra is used only while trackIndex is still -1.
		int initialTrackIndex = -1;

		// Check for a bundled track index
		if (playlist != null && initialTrackIndex == -1) {
			initialTrackIndex = trackIndex;
		}

		// If there isn't one yet, get track index from the current intent
		if (playlist != null && initialTrackIndex == -1) {
			Intent intent = getIntent();

			if (intent != null) {
				initialTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			}
		}

		// Load track
		if (initialTrackIndex != -1 && playlist != null) {
			loadTrack(initialTrackIndex);
		}

		// Read before any play action, so the play button uses the current preference.
		playMode = PodcastPreferences.getPlayerType(this);

		// Binding is requested only once; the callback later sets serviceConnected.
		// BIND_AUTO_CREATE creates the service for the binding if it is not running.
		if (!serviceConnected && !audioBindRequested) {
			audioBindRequested = true;
			Intent serviceIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so the service's lifetime is not tied only to this
			// binding, which onStop releases.
			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound) {
			if (cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");

				String defaultFileName = "Podcast_1620301646_399b096c30_cache.dat";
				cacheService.preload(defaultFileName);
			}
		}

		// Register local broadcast receivers
		if (audioReceiver == null) {
			// Each receiver is created and registered only after onStop has cleared it, so
			// repeated onStart calls never register it twice.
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

		// Runs after binding is requested, so it usually finds audioService still null and
		// returns; the connection callback refreshes again.
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. It asks the cache service to save, unbinds both services, unregisters every
	 * receiver and drops the cached seek bar and status views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Runs before the fields are cleared, so the bound instance, if any, is passed.
		AudioCacheService.requestSave(this, cacheService);

		// Unbinding also when only a request was made keeps binds and unbinds paired. The fields
		// are reset so the next onStart binds again.
		if (serviceConnected || audioBindRequested) {
			unbindService(audioConnection);
			serviceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		// Unregister broadcast receivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloadReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloadReceiver);
			fileDownloadReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared views are looked up again by refreshPlaybackUi, getSeekBar and showStatus.
		seekBar = null;
		statusView = null;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int theme) {
		// -1 means no swatch, and then only the tint is updated. The theme argument goes to
		// applyTint, where -1 resolves the toolbar theme and any other value is used as the color.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}

			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);

			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}

		// Override color
		applyTint(theme);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Several branches of the menu builder can add the same ID, such as PLAY_ID; the lookup keeps
	 * each ID in the menu once.
	 */
	private static void addMenuItemIfMissing(ContextMenu contextMenu, int id, int resourceId) {
		MenuItem item = contextMenu.findItem(id);

		if (item == null) {
			contextMenu.add(Menu.NONE, id, Menu.NONE, resourceId);
		}
	}

	/**
	 * A null or empty path never matches, even though getCurrentFile returns an empty string when
	 * no item is loaded.
	 */
	private boolean isCurrentFile(String filePath) {
		return (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile()));
	}

	/**
	 * True only with a bound service that holds a playlist equal to this screen's playlist.
	 */
	private boolean isPlaylistActive() {
		if (audioService != null) {
			return (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
		}

		return false;
	}

	/**
	 * Compares with the playlist's own current index, not with the service's track index.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the service holds this playlist positioned at this track, whatever its playback
	 * state. Callers check isPlaying or isPaused separately.
	 */
	private boolean isCurrentTrackPlaying() {
		boolean isPlaying = false;

		if (audioService != null && playlist != null) {
			boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
			isPlaying = isSameList && audioService.trackIndex == trackIndex;
		}

		return isPlaying;
	}

	/**
	 * Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a new download; for
	 * example NONE, CANCELLED or ERROR. False without a cache service.
	 */
	private boolean isDownloadable(String filePath) {
		if (cacheService == null) {
			return false;
		}

		CacheState fileStatus = cacheService.getStatus(filePath);
		return (fileStatus != CacheState.QUEUED &&
						fileStatus != CacheState.DOWNLOADING &&
						fileStatus != CacheState.DOWNLOADED &&
						fileStatus != CacheState.PLAYING);
	}

	/**
	 * Only DOWNLOADING counts here; a QUEUED file returns false.
	 */
	private boolean isDownloading(String filePath) {
		if (cacheService == null) {
			return false;
		}

		CacheState fileStatus = cacheService.getStatus(filePath);
		return (fileStatus == CacheState.DOWNLOADING);
	}

	/**
	 * False without a cache service, which also hides the cancel entries.
	 */
	private boolean isQueuedOrDownloading(String filePath) {
		if (cacheService == null) {
			return false;
		}

		CacheState fileStatus = cacheService.getStatus(filePath);
		return (fileStatus == CacheState.QUEUED ||
						fileStatus == CacheState.DOWNLOADING);
	}

	/**
	 * With -1, the toolbar theme attribute is resolved and its text color becomes the tint; if no
	 * theme resolves, the previous tint is kept. Any other value is used directly as the color.
	 * The tint then goes to the play and pause icons and to the time, status, track and date
	 * texts.
	 */
	private void applyTint(int theme) {
		int color;

		if (theme == -1) {
			theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if (theme != 0) {
				color = ThemeUtils.getTextColor(this, theme);
				tintColor = color;
			}

		} else {
			color = theme;
			tintColor = color;
		}
		
		ImageView play = (ImageView)findViewById(R.id.play);
		
		if (play != null) {
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);	// Match by alpha
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);	// Match by alpha
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);

		if (timeCurrent != null) {
			timeCurrent.setTextColor(tintColor);
		}

		TextView statusTextView = (TextView)findViewById(R.id.status_text);

		if (statusTextView != null) {
			statusTextView.setTextColor(tintColor);
		}

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null) {
			totalTimeView.setTextColor(tintColor);
		}

		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		
		if (trackTextView != null) {
			trackTextView.setTextColor(tintColor);
		}
		
		TextView dateView = (TextView)findViewById(R.id.date_text);

		if (dateView != null) {
			dateView.setTextColor(tintColor);
		}
	}

	/**
	 * Sets the seek bar and the current time back to zero. The time text is reset even if the seek
	 * bar cannot be found.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Uri of the item at trackIndex, or an empty string when there is no playlist or item. Every
	 * status, progress and broadcast check is keyed by this value.
	 */
	private String getCurrentFile() {
		String filePath = "";
		AudioItem currentItem = null;

		if (playlist != null) {
			currentItem = playlist.getItem(this.trackIndex);
		}

		if (currentItem != null) {
			filePath = currentItem.uri;
		}

		return filePath;
	}

	/**
	 * NONE without a cache service, so callers treat an unbound cache as "no status".
	 */
	private CacheState getStatus(String filePath) {
		CacheState fileStatus = CacheState.NONE;

		if (cacheService != null) {
			fileStatus = cacheService.getStatus(filePath);
		}

		return fileStatus;
	}

	/**
	 * 0 when the seek bar cannot be found, so play requests then start from the beginning.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;

		if (this.getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}

		return seekPosition;
	}

	/**
	 * Looks the view up once and reuses it; later blink calls depend on this field.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Same lazy lookup as the current-time text, for the total-time view.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Returns the seek bar, getting it from the findViewById method if reference is null
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Chooses how to play the item at trackIndex. Local and bundled files go straight to the audio
	 * service. Remote files play from the cache when available, stream when the requested type is
	 * STREAM, and otherwise start a download. Each play path sends the seek bar position as
	 * SEEK_TO and stores it in the cache, so playback resumes where the bar shows.
	 */
	private void playTrack(PlayerType track) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service is given this playlist first, so the TRACK_INDEX extra refers to it.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			
			Intent playIntent;
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null) {
				if (item.isLocal() || item.isAsset()) {
					// Audio service plays local and bundled files directly
					playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
					
					// Read from the bar; for example, a bar at 0 starts the track from the
					// beginning.
					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);

					if (cacheService != null) {
						cacheService.setProgress(item.uri, seekPosition);
					}

					showStatus(CacheState.PLAYING);

					startAndBind(playIntent);
				} else {
					// Only remote items continue here; anything neither local, bundled nor remote
					// is ignored.
					if (!item.isLocal() && item.isRemote()) {
						if (cacheService != null) {
							if (cacheService.isAvailable(item.uri)) {
								// Play from the cache
								playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

								int seekPosition = getSeekPosition();
								playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(item.uri, seekPosition);

								boolean isStreaming = false;
								
								// STREAMING is shown only if the service is already on this file
								// and reports streaming; otherwise PLAYING is shown.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
									isStreaming = audioService.isStreaming();
								}

								if (isStreaming) {
									showStatus(CacheState.STREAMING);
								} else {
									showStatus(CacheState.PLAYING);
								}

								startAndBind(playIntent);
								return;
							}

							// cacheService is non-null in this branch because of the enclosing
							// check.
							if (track == PlayerType.STREAM) {
								playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

								int seekPosition = getSeekPosition();
								playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(item.uri, seekPosition);

								boolean isCached = false;
								
								// The status shows PLAYING instead of STREAMING only when the
								// service is already on this file and not streaming.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
									isCached = !audioService.isStreaming();
								}

								if (isCached) {
									showStatus(CacheState.PLAYING);
								} else {
									showStatus(CacheState.STREAMING);
								}

								startAndBind(playIntent);
								return;
							}

							// Any other player type leads to a download. The cache's own
							// broadcasts then report the download's status.
							if (isDownloadable(item.uri)) {
								String fromUri = item.uri;

								if (fromUri == null || fromUri.length() <= 0) {
									return;
								}

								// Check for available external storage
								if (StorageUtils.isExternalStorageAvailable()) {
									// When starting the download, save the seek position
									cacheService.setProgress(item.uri, getSeekPosition());

									// The seek position saved just before this lets playback
									// resume from that spot later.
									boolean started = cacheService.startDownload(fromUri, true);

									// A false result is reported with a toast; nothing else is
									// changed.
									if (!started) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							// A remote item with no bound cache service cannot be played or
							// downloaded from here.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * STOPPED and READY clear the status text; every other state shows its label.
	 */
	private void showStatus(CacheState status) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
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
	 * Free-form text such as buffering, progress or error messages goes into the same status view.
	 */
	private void showStatusText(String text) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}

		if (statusView != null) {
			statusView.setText(text);
		}
	}

	/**
	 * Reloads the seek bar and picks its source. When the service is prepared on this track, it
	 * uses the live position and duration; otherwise it uses the position saved in the cache for
	 * the episode. It also installs the drag listener and sets the play and pause buttons. Without
	 * a bound audio service nothing is done.
	 */
	private void refreshPlaybackUi() {
		// Looked up fresh each time, because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean isCurrentTrack = ((playlist != null && playlist.isSameAs(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));

			if (audioService.isPrepared() && isCurrentTrack) {
				// Here the max comes from the service's duration, not from the item's duration
				// used in loadTrack.
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getPosition();

				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

				if (audioService.isPlaying()) {
					// Starts the once-a-second updater, which keeps reposting only while the
					// service plays.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Set progress based on cache (if service is bound)
				AudioItem selectedItem = null;

				if (playlist != null) {
					selectedItem = playlist.getItem(trackIndex);
				}

				if (cacheService != null && selectedItem != null) {
					int position = cacheService.getProgress(selectedItem.uri);

					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					// Without a cache service or item, the bar goes to zero but the time text is
					// left as it was.
					seekBar.setProgress(0);
				}
			}

			// A new listener replaces any earlier one on each refresh.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int position, boolean fromTouch) {
					// Only user drags act. The service is seeked only when it is on this track,
					// but the time text and the cache position update in every case, so a later
					// play starts from the dragged spot.
					if (fromTouch && audioService != null) {
						// Seek to the selected position, but only if the service is playing the current track
						boolean isCurrentTrack = ((playlist != null && playlist.isSameAs(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));

						if (isCurrentTrack) {
							audioService.seekTo(position);
						}

						setCurrentTimeText(TimeFormatter.formatTime(position));

						if (cacheService != null) {
							cacheService.setProgress(getCurrentFile(), position);
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The buttons show pause only when the service is playing this very track.
			boolean isPlaying = audioService.isPlaying();

			if (isPlaying) {
				isPlaying = ((playlist != null && playlist.isSameAs(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));
			}

			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Exactly one of play and pause is visible, and the container's click goes to the matching
	 * action; for example, while playing, a tap anywhere on the buttons pauses.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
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
	 * Changes only items whose visibility actually differs, and invalidates the menu only then, so
	 * frequent progress broadcasts do not rebuild it each time. Download and cancel require a
	 * remote item not yet in the cache; delete requires a remote item that is cached.
	 */
	private void updateDownloadMenuItems() {
		boolean updateOptionsMenu = false;

		if (cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();

			boolean canDownload = false;
			AudioItem nowPlayingItem = playlist.getItem(trackIndex);

			if (nowPlayingItem != null) {
				// Do not allow download if local file or already in cache
				canDownload = (nowPlayingItem.isRemote() && !cacheService.isAvailable(currentFile));
			}

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				// Also requires isDownloadable, so an item already QUEUED or DOWNLOADING hides the
				// download item.
				boolean newVisible = canDownload && isDownloadable(currentFile);

				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					updateOptionsMenu = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = canDownload && isDownloading(currentFile);

				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					updateOptionsMenu = true;
				}
			}

			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = nowPlayingItem != null && nowPlayingItem.isRemote() && cacheService.isAvailable(getCurrentFile());

				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					updateOptionsMenu = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updateOptionsMenu = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updateOptionsMenu = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updateOptionsMenu = true;
			}
		}

		if (updateOptionsMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Makes index the shown track if the playlist has an item there; otherwise it does nothing and
	 * trackIndex keeps its old value. It fills title, position, date and description, then
	 * refreshes status, download progress, duration, saved seek position, menu items and
	 * service-driven controls, in that order.
	 */
	private void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				this.trackIndex = index;
				String titleText = item.title;
				String descriptionText = item.description;
				String dateText = "";

				if (item.date != null && item.date.length() > 0) {
					Date itemDate = DateParser.parse(item.date);
					Date now = new Date();

					if (itemDate != null) {
						// Relative span to now at minute resolution, with abbreviated month and
						// relative units; if parsing fails, the raw date string is shown instead.
						CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
						dateText = relativeDate.toString();
					} else {
						dateText = item.date;
					}
				}

				// Show the episode info
				TextView titleTextView = (TextView)findViewById(R.id.title_text);

				if (titleTextView != null) {
					titleTextView.setText(titleText);
				}

				TextView trackTextView = (TextView)findViewById(R.id.track_text);
				
				if (trackIndex != -1 && playlist != null) {
					// Formatted with trackIndex + 1 and the playlist size; for example, index 0 of
					// a 12-item list passes 1 and 12.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

					if (trackTextView != null) {
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null) {
						trackTextView.setVisibility(View.GONE);
					}
				}

				TextView dateView = (TextView)findViewById(R.id.date_text);

				if (dateText != null && dateText.length() > 0) {
					if (dateView != null) {
						dateView.setText(dateText);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}

				TextView descriptionTextView = (TextView)findViewById(R.id.description_text);

				if (descriptionTextView != null) {
					if (descriptionText == null) {
						// A null description falls back to the no_description string; an empty one
						// is shown as it is.
						descriptionText = getString(R.string.no_description);
					}

					descriptionTextView.setText(descriptionText);
				}
				
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);

				// The artist is not shown on this screen
				String artistText = "";
				
				// artistText is always empty here, so this always takes the branch that hides the
				// artist heading, line and text.
				if (artistText.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (artistTextView != null) {
						artistTextView.setText(artistText);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// Update the status
				updateStatusFor(item.uri);

				// Clear progress bar unless downloading
				if (getStatus(item.uri) != CacheState.DOWNLOADING) {
					// The progress bar stays visible only while this file is downloading, so the
					// next progress broadcast can keep updating it.
					hideDownloadProgress();
				}
				
				// Update the file duration
				if (item.duration > 0) {
					// Items without a positive duration keep the previous total time and seek bar
					// max.
					setTotalTimeText(TimeFormatter.formatDuration(item.duration));

					if (getSeekBar() != null) {
						// The max is the duration times 1000; for example, a duration of 90 gives
						// a max of 90000.
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Restore the seek position
				restoreSeekPosition(item.uri);
				
				// The seek position is restored before syncWithService, so a playing service can
				// overwrite it with the live position through refreshPlaybackUi.
				updateGotoTrackItem();
				updateDownloadMenuItems();
				syncWithService();

				getActivityTitleForAnalytics();
				String activityTitle = "Podcast (" + ResourceHelper.getResourceName(this, activityId) + ")";
			}
		}
	}

	/**
	 * Does nothing without a cache service, leaving the previous status text.
	 */
	private void updateStatusFor(String filePath) {
		if (cacheService != null) {
			CacheState fileStatus = cacheService.getStatus(filePath);
			showStatus(fileStatus);
		}
	}

	/**
	 * Visible only while the service holds this playlist and the playlist's current track is not
	 * the one shown. The menu is invalidated only when visibility changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();

			boolean newVisible = false;
			
			if (audioService != null) {
				if (trackIndex != -1 && isPlaylistActive()) {
					newVisible = !isCurrentTrack();
				}
			}
			
			if (visible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Maps the service state onto the controls. Playing refreshes and blinks, paused stops the
	 * blink, stopped resets the bar and blinks, and preparing a remote uncached item shows
	 * buffering. This is the same mapping as the STATE_CHANGED branch in AudioServiceReceiver.
	 */
	private void syncWithService() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			// Start status blink if needed
			PlaybackState serviceState = audioService.getState();

			if (serviceState == PlaybackState.Playing) {
				refreshPlaybackUi();
				startStatusBlink();
				String currentFile = getCurrentFile();
				// The cache status wins over PLAYING unless it is NONE; see resolveStatus.
				CacheState resolvedState = resolveStatus(currentFile, CacheState.PLAYING);
				showStatus(resolvedState);
			} else if (serviceState == PlaybackState.Paused) {
				stopStatusBlink();
				showStatus(CacheState.PAUSED);
			} else if (serviceState == PlaybackState.Stopped) {
				resetSeekBar();
				startStatusBlink();
				String currentFile = getCurrentFile();
				CacheState resolvedState = resolveStatus(currentFile, CacheState.STOPPED);
				showStatus(resolvedState);
			} else if (serviceState == PlaybackState.Preparing) {
				startStatusBlink();

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null && item.isRemote() && (cacheService == null || !cacheService.isAvailable(item.uri))) {
						showStatusText(this.getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Starts the blinker and makes the time visible. Nothing happens until setCurrentTimeText has
	 * found the time view.
	 */
	private void startStatusBlink() {
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Leaves the time view in whatever visibility the last tick set.
	 */
	private void stopStatusBlink() {
		if (statusBlinker != null) {
			statusBlinker.stop();
		}
	}

	/**
	 * The cache status wins unless it is NONE. For example, a DOWNLOADED file shows DOWNLOADED
	 * while it plays, while a file the cache does not know shows the given PLAYING or STOPPED.
	 */
	private CacheState resolveStatus(String filePath, CacheState status) {
		CacheState cacheStatus = CacheState.NONE;

		if (cacheService != null) {
			cacheStatus = cacheService.getStatus(filePath);
		}

		if (cacheStatus == CacheState.NONE) {
			cacheStatus = status;
		}

		return cacheStatus;
	}

	/**
	 * Starts the service so it handles the play command. If not yet connected, it also binds with
	 * the same intent, so the controls get the service when the callback arrives; otherwise they
	 * refresh at once.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);

		if (!serviceConnected) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * Pauses only when the service holds this playlist at this track. The cache status for the
	 * file is set to PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

			if (isPlaying) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
				}

				startService(new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
			}
		}
	}
	
	/**
	 * Clears the download progress view
	 */
	private void hideDownloadProgress() {
		// Lazy lookup, as with the other views, because the progress bar is also shown by
		// FileDownloaderReceiver.
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only positive saved positions are applied; a saved 0 puts the seek bar back to 0:00.
	 */
	private void restoreSeekPosition(String filePath) {
		// Without a cache service the seek bar keeps whatever it already showed.
		if (cacheService != null) {
			int position = cacheService.getProgress(filePath);
	
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			} else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Plays with the mode chosen in preferences, then makes the same analytics title call as the
	 * context-menu play actions.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Handles playback broadcasts from the audio service. A state change updates the full controls
	 * only when it is for player type 2, this screen shows the playlist's current track, and the
	 * broadcast item matches it. Otherwise the controls fall back to a stopped look.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
				// Playback state changed (paused, stopped, playing, etc.)
				String newState = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
				int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");

				if (playerType == 2 && playlist != null && currentItem != null && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem())) {
					// PlaybackState.valueOf needs the STATE extra to be the exact name of a
					// constant.
					boolean isPlaying = (PlaybackState.valueOf(newState) == PlaybackState.Playing);
					updatePlayPauseButtons(isPlaying);

					// Show current state, update seek bar
					if (PlaybackState.valueOf(newState) == PlaybackState.Playing) {
						refreshPlaybackUi();
						startStatusBlink();
						String currentFile = getCurrentFile();
						CacheState resolvedState = resolveStatus(currentFile, CacheState.PLAYING);
						showStatus(resolvedState);
					} else if (PlaybackState.valueOf(newState) == PlaybackState.Paused) {
						stopStatusBlink();
						showStatus(CacheState.PAUSED);
					} else if (PlaybackState.valueOf(newState) == PlaybackState.Stopped) {
						resetSeekBar();
						startStatusBlink();
						String currentFile = getCurrentFile();
						CacheState resolvedState = resolveStatus(currentFile, CacheState.STOPPED);
						showStatus(resolvedState);
					} else if (PlaybackState.valueOf(newState) == PlaybackState.Preparing) {
						startStatusBlink();

						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);

							if (item != null && item.isRemote() && (cacheService == null || !cacheService.isAvailable(item.uri))) {
								showStatusText(getString(R.string.buffering));
							}
						}
					}

					// After playback starts, the go-to item may have to appear or disappear.
					if (PlaybackState.valueOf(newState) == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// A state change for another track or player resets this screen's bar and
					// shows the play button, and the time keeps blinking.
					resetSeekBar();
					updatePlayPauseButtons(false);
					startStatusBlink();
				}
			} else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
				// Playback position changed
				String file = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");

				// Only positions for the shown file are applied. They are also written to the
				// cache so restoreSeekPosition can show them later.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}

					if (cacheService != null) {
						cacheService.setProgress(file, position);
					}
				}
			} else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changed
				int track = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);

				// Follows the service to its new track only when the service holds this playlist
				// and the track differs from the one shown.
				if (track != Podcast_1620301646_399b096c30_Episode.this.trackIndex && isPlaylistActive()) {
					loadTrack(track);
				}
			} else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
				// Errors are shown only while a service is bound.
				if (audioService != null) {
					showStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows download progress, cancellation and errors, but only for broadcasts whose FROM_URI
	 * equals the episode on screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// Show download progress
					long progressBytes = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);

					if (totalBytes > 0) {
						showStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Byte counts are converted by toProgressValue to fit the int range of
						// ProgressBar. The bar hides once progress reaches the total.
						int kbProgress = TimeFormatter.toProgressValue(progressBytes);
						int kbTotal = TimeFormatter.toProgressValue(totalBytes);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax(kbTotal);
							downloadProgress.setProgress(kbProgress);
							downloadProgress.setVisibility(kbProgress < kbTotal ? View.VISIBLE : View.GONE);
						}
					} else {
						// With no known total, only the byte count is shown and the progress bar
						// is left unchanged.
						showStatusText(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					
					updateDownloadMenuItems();
				}
			} else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showStatus(CacheState.ERROR);
					}
					
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Reacts to cache broadcasts about the shown episode, matched by FROM_URI or FILE: downloads
	 * finished or already cached, deletions, cancellations, errors and status changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
				// Update menu items when the default cache or the cache for this activity has been loaded
				String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");

				if (filename != null) {
					// Both the shared cache file and this podcast's own file are accepted, the
					// same two names selected when the cache service connects.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1620301646_399b096c30_cache.dat")) {
						updateDownloadMenuItems();
					}
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// Update menu items
					updateDownloadMenuItems();
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) ||
								 "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();

					// Update status and menu items
					updateDownloadMenuItems();

					// Shown for both a finished download and a file already in the cache.
					showStatus(CacheState.DOWNLOADED);

					if (fromUri != null) {
						if (cacheService != null) {
							if (playlist != null) {
								// -1 stands for "service not on this track", in which case only the
								// status is written and the stored position is left unchanged.
								int currentPosition = -1;

								// isCurrentTrackPlaying ensures audioService is non-null before
								// its position is read.
								if (isCurrentTrackPlaying()) {
									currentPosition = audioService.getPosition();
								}

								// With a live position, the position and DOWNLOADED are stored
								// together. Otherwise only the status changes, keeping the stored
								// position.
								if (currentPosition != -1) {
									cacheService.setProgressAndStatus(fromUri, currentPosition, CacheState.DOWNLOADED);
								} else {
									cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// Update status and menu items
					showStatusText(context.getString(R.string.status_deleted));

					if (handler != null) {
						// Restore status text message after timer has elapsed
						final int timerDelay = 4500;
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showStatus(CacheState.PAUSED);
									} else if (cacheService != null) {
										showStatus(cacheService.getStatus(getCurrentFile()));
									}
								} else if (cacheService != null) {
									showStatus(cacheService.getStatus(getCurrentFile()));
								}

								updateDownloadMenuItems();
							}
						}, timerDelay);
					}

					// The toast uses the activity as its context, so it still shows while the
					// status message is on its timer.
					Toast.makeText(Podcast_1620301646_399b096c30_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showStatus(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showStatus(CacheState.ERROR);
					}

					updateDownloadMenuItems();
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Status changes name the file in the FILE extra, not in FROM_URI.
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String status = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");

					if (status != null) {
						// CacheState.valueOf needs the STATUS extra to be the exact name of a
						// constant.
						CacheState itemStatus = CacheState.valueOf(status);
						showStatus(itemStatus);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
}
