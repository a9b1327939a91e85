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
 * Detail screen for one episode of this podcast's playlist. It binds AudioService for playback and
 * AudioCacheService for downloads and saved positions, and follows their broadcasts while visible.
 */
public class Podcast_1620301664_e2ebf4cc7f_Episode extends AndromoActivity {

	private boolean audioBindPending;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private boolean audioCacheBound;
	private boolean audioCacheBindPending;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	/**
	 * Shared by all instances. It gates the download items in the options and context menus.
	 */
	private static boolean downloadEnabled = true;
	private boolean blinkVisible;

	int contentId = -1; // Content id resolved from this podcast's class name
	/**
	 * -1 means no track is loaded. Only loadTrack sets it, and only to an index that has an item.
	 * It is saved under the key "Track".
	 */
	private int trackIndex = -1;
	private int toolbarColor;
	private boolean showShareItem = true;
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Created on the thread that builds the activity, so delayed runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int tintColor = 0xdfffffff;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PausePlaybackClickListener pauseClickListener = new PausePlaybackClickListener();
	private boolean audioServiceConnected;

	// Toggles the visibility of the current time text to make it blink
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// The flag holds the visibility for the next tick, so consecutive ticks alternate between
		// shown and hidden.
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once per 1000 ms while it is playing and reposts itself only in that case,
	 * so the chain ends on pause or stop. onStop nulls seekBar and audioService, which also ends
	 * it. Positions are in milliseconds, matching the seek bar max set in loadTrack.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
				// The bar is moved only when the service's playlist and index both match the
				// displayed track. Otherwise polling continues but the bar keeps showing this
				// track's own saved position.
				boolean playlistIsCurrent = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
				boolean trackIsCurrent = playlistIsCurrent && (audioService.trackIndex == trackIndex);

				if (trackIsCurrent) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1620301664_e2ebf4cc7f_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * The view is found lazily because onStop clears the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Any cache state other than NONE wins over the fallback playback state. For example, a file
	 * still DOWNLOADING shows that label instead of PLAYING. With the service unbound, the
	 * fallback is used.
	 */
	private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState fallbackState) {
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getStatus(file);
		}
		return state != CacheItem.CacheState.NONE ? state : fallbackState;
	}

	/**
	 * -1 means the color is taken from the toolbar_theme attribute. As an int, -1 is also opaque
	 * white, so opaque white cannot be passed as an explicit color. If the theme id is 0, the
	 * previous tintColor is kept, starting at 0xdfffffff.
	 */
	private void applyToolbarColor(int tintColor) {
		if (tintColor == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				tintColor = ThemeUtils.getTextColor(this, themeId);
				this.tintColor = tintColor;
			}
		}
		else {
			this.tintColor = tintColor;
		}

		ImageView playImg = (ImageView) findViewById(R.id.play);
		if (playImg != null) {
			playImg.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImg = (ImageView) findViewById(R.id.pause);
		if (pauseImg != null) {
			pauseImg.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int invertedColor) {
		// -1 means no swatch, so the backgrounds are left unchanged. The inverted color is still
		// applied, and -1 there falls back to the theme.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}

			view = (LinearLayout) findViewById(R.id.episode_header);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(invertedColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1620301664_e2ebf4cc7f_activity_title);

		// Inflate the view stub if the controls are not yet displayed
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // stub won't be referenced anymore, so we don't need to set an ID
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

		// Find the play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Set the play button's click listener
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		// Find the pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		// Set the pause button's click listener
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// Find the embedded view with the play and pause button
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Resolved only while still -1, so a value set earlier is kept.
		if (contentId == -1) {
			contentId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301664_e2ebf4cc7f");
		}

		// Were we launched with a current activity state?
		if (savedInstanceState != null) {
			// Restore the current track index
			trackIndex = savedInstanceState.getInt("Track");

			// Is there a playlist and a current track?
			if ((playlist != null) && (trackIndex != -1)) {
				// Load the current track
				loadTrack(trackIndex);
			}
		}

		// Do we have a playlist, but no current track?
		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1620301664_e2ebf4cc7f_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply the initial toolbar colors
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();

		// Find the current playlist
		if (playlist  == null) {
			playlist = Podcast_1620301664_e2ebf4cc7f_PlaylistManager.getCurrentPlaylist();
		}
		// Do we have a playlist?
		if (playlist != null) {
			int trackIndex = -1;
			// A previously loaded or restored index takes precedence over the intent's
			// TRACK_INDEX. An intent value of -1 loads nothing.
			if (this.trackIndex != -1) {
				// Load the current track
				trackIndex = this.trackIndex;
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					// Load the track from the intent
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		// Load the preferred play mode
		playMode = PodcastPreferences.getPlayerType(this);

		// Do we need to bind to the audio service?
		if ((!audioServiceConnected) && (!audioBindPending)) {
			// The pending flag stops a second bindService while the first connection is still
			// outstanding. onStop clears it together with the connected flag.
			audioBindPending = true;
			Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
			// PLAYER_TYPE 2 is the same value written to audioService.playerType and matched in
			// state broadcasts.
			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Do we need to bind to the audio cache service?
		if ((!audioCacheBound) && (!audioCacheBindPending)) {
			// The cache service is both started and bound. A started service keeps running after
			// onStop unbinds it, so downloads continue while this screen is hidden.
			audioCacheBindPending = true;
			Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && (audioCacheService != null)) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Podcast_1620301664_e2ebf4cc7f_cache.dat");
		}

		// Register the audio service state change receiver
		if (audioServiceReceiver == null) {
			// Receivers live only between onStart and onStop, so broadcasts reach the UI only
			// while it is visible. The null checks keep registration to one per start.
			// LocalBroadcastManager delivers in-process on the main thread.
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register the file downloader state change receiver
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		// Register the audio cache service receiver
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// This runs before the unbind below, while audioCacheService still refers to the bound
		// service. It is null if the bind never completed.
		AudioCacheService.requestSave(this, audioCacheService);

		// Are we bound or binding to the service?
		if (audioServiceConnected || audioBindPending) {
			// Unbind from the service
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioBindPending = false;
			audioService = null;
		}

		// Are we bound or binding to the service?
		if (audioCacheBound || audioCacheBindPending) {
			// Unbind from the service
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBindPending = false;
			audioCacheService = null;
		}

		// Unregister the state change receiver
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Unregister the file downloader state change receiver
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		// Unregister the audio cache state change receiver
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Nulling these makes the lazy lookups find the views again after a restart, and stops the
		// progressUpdater chain, which checks seekBar first.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Remember the current track index
		outState.putInt("Track", trackIndex);
	}

	// Resume the activity
	@Override
	public void onResume() {
		super.onResume();
	}

	// Pause the activity
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	// Are we being re-launched with new intent data?
	@Override
	public void onNewIntent(Intent intent) {
		// A null playlist from the manager keeps the current one. A TRACK_INDEX of -1 keeps the
		// displayed track.
		if (intent != null) {
			setIntent(intent);

			// Find the current playlist
			Playlist playlist = Podcast_1620301664_e2ebf4cc7f_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}

			// Load the specified track
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * A null or empty URI never matches, so broadcasts without a file name are ignored.
	 */
	private boolean isCurrentItem(String uri) {
		return ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFileUrl()));
	}

	/**
	 * Compares the playlist's own current index, the one being played, with the displayed track.
	 */
	private boolean isCurrentTrackLoaded() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlayingPlaylist() {
		return  (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Unlike isCurrentTrackLoaded, this uses the service's currentIndex.
	 */
	private boolean isCurrentItemActive() {
		boolean playlistIsCurrent = (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
		return (playlistIsCurrent && (audioService.trackIndex == trackIndex));
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getStatus(uri);
		return (status == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * True for every state except queued, downloading, downloaded and playing, so paused,
	 * streaming, cancelled and error files can be downloaded. False while the cache service is
	 * unbound.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getStatus(uri);
		return ((status != CacheItem.CacheState.QUEUED) &&
				(status != CacheItem.CacheState.DOWNLOADING) &&
				(status != CacheItem.CacheState.DOWNLOADED) &&
				(status != CacheItem.CacheState.PLAYING));
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getStatus(uri);
		return ((status == CacheItem.CacheState.QUEUED) ||
				(status == CacheItem.CacheState.DOWNLOADING));
	}

	private CacheItem.CacheState getCacheStatus(String uri) {
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getStatus(uri);
		}
		return state;
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. isCurrentItem
	 * never treats an empty URL as current.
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

	/**
	 * Three routes. Local and stream items always play. Downloadable items that can be streamed
	 * play from the cache when it holds them. Otherwise they stream in STREAM mode, or start a
	 * download in any other mode. An invalid index, or an item on neither route, does nothing.
	 */
	private void startPlayback(PlayerType playMode) {
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {

			// The service's playlist is replaced before the PLAY intent is sent, so its
			// TRACK_INDEX extra is read against this screen's playlist.
			if (audioService != null) {
				// Switch the playlist to this one
				audioService.setPlaylist(playlist);

				// Earmark the playlist as a playlist for this player
				audioService.playerType = 2;

 				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocal() || item.isAsset()) {
					// Start the audio player service with the current item
					Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
					// The seek bar position is sent as SEEK_TO and also stored with the cache, so
					// playback resumes where the bar shows and the position survives leaving the
					// screen.
					int progress = getSeekProgress();
					intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", progress);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, progress);
					}
					showCacheStatus(CacheItem.CacheState.PLAYING);
					startAudioService(intent);
				}
				else if (!item.isRestricted() && item.isRemote()) {
					if (audioCacheService != null) {
						// Do we have a cached file?
						if (audioCacheService.isAvailable(item.uri)) {
							// Start the audio player service with the current item
							Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
							int progress = getSeekProgress();
							intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", progress);
							audioCacheService.setProgress(item.uri, progress);
							// Shows STREAMING only when the service is already streaming this same
							// item, and PLAYING otherwise, even though the file is cached.
							CacheItem.CacheState progressResult = ((audioService != null) && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							showCacheStatus(progressResult);
							startAudioService(intent);
						}
						else {
							// Depending on the play mode...
							if (playMode == PlayerType.STREAM) {
								// Start the audio player service with the current item
								Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
								int progress = getSeekProgress();
								intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", progress);
								audioCacheService.setProgress(item.uri, progress);
								// Shows PLAYING only when the service already plays this item from
								// a local file, and STREAMING otherwise.
								CacheItem.CacheState progressResult = ((audioService != null) && isCurrentItem(audioService.getCurrentItem().uri) && !audioService.isStreaming()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
								showCacheStatus(progressResult);
								startAudioService(intent);
							} else {
								// Do we already have this item queued for download?
								if (canDownload(item.uri)) {
									String uri = item.uri;
									if ((uri != null) && (uri.length() > 0)) {
										// Is the external storage available?
										if (StorageUtils.isExternalStorageAvailable()) {
											// Start the file download
											audioCacheService.setProgress(item.uri, getSeekProgress());
											// In download mode nothing is played here. A download
											// already queued, running or finished is skipped
											// silently because canDownload returns false for it. A
											// failed start is reported with a toast.
											if (!audioCacheService.startDownload(uri, true)) {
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
	}

	/**
	 * Does nothing unless the service is on this playlist and this track. The cache status is set
	 * to PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if ((audioService != null) && (playlist != null)) {
			boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
			boolean trackIsCurrent = playlistIsCurrent && (audioService.trackIndex == trackIndex);

			if (trackIsCurrent) {
				if (audioCacheService != null) {
					String uri = getCurrentFileUrl();
					audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
				}
				// Ask the audio player service to pause
				Intent intent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null,	getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Starts only once the time text view has been found. The view is made visible so blinking
	 * starts from a shown state.
	 */
	private void startBlinking() {
		if (blinker != null) {
			if (timeCurrentText != null) {
				blinker.start();
				timeCurrentText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * STOPPED and READY show blank text. Every other state shows its label.
	 */
	private void showCacheStatus(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			String	text;
			if ((status != CacheItem.CacheState.STOPPED) && (status != CacheItem.CacheState.READY)) {
				text = status.getLabel(this);
			}
			else {
				text = "";
			}
			statusText.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(text);
		}
	}

	/**
	 * The menu is invalidated only when visibility actually changes, so repeated calls do not
	 * rebuild it.
	 */
	private void updateGotoCurrentItem() {
		if (gotoCurrentTrackItem != null) {
			// Make the "goto current track" action visible if we're playing the same playlist and the current track is not loaded, or invisible otherwise
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean valid = (audioService != null) &&
					(trackIndex != -1) &&
					isPlayingPlaylist() &&
					!isCurrentTrackLoaded();
			if (visible != valid) {
				gotoCurrentTrackItem.setVisible(valid);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * The container's click goes to pause while playing and to play otherwise, matching the button
	 * that is visible.
	 */
	private void setPlayPauseVisible(boolean isPlaying) {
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

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * startService comes before binding so the service stays alive after onStop unbinds. When
	 * already connected, the seek bar is refreshed directly. Otherwise the connection callback
	 * refreshes it.
	 */
	private void startAudioService(Intent intent) {
		// Start the audio player service with the current item
		startService(intent);
		// Do we need to bind to the service?
		if (!audioServiceConnected) {
			audioBindPending = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Collects every visibility change and invalidates the menu once at the end, and only if
	 * something changed. Items hide while the cache service is unbound or there is no playlist.
	 */
	private void updateMenuItems() {
		boolean menuChanged = false;

		if ((audioCacheService != null) && (playlist != null)) {
			String file = getCurrentFileUrl();

			// Are we able to stream this file?
			AudioItem item = playlist.getItem(trackIndex);

			boolean downloadable = ((item != null) && item.isRemote() && !audioCacheService.isAvailable(file));

			// Show the download option for streaming capable and not-downloaded items
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean valid = downloadable && canDownload(file);
				if (visible != valid) {
					downloadItem.setVisible(valid);
					menuChanged = true;
				}
			}
			// Show the cancel download option for streaming capable and downloading items
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean valid = downloadable && isDownloading(file);
				if (visible != valid) {
					cancelDownloadItem.setVisible(valid);
					menuChanged = true;
				}
			}
			// Show the delete option for streaming capable and downloaded items
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean valid = (item != null) && item.isRemote() && audioCacheService.isAvailable(getCurrentFileUrl());
				if (visible != valid) {
					deleteItem.setVisible(valid);
					menuChanged = true;
				}
			}
		} else {
			// Hide the download option
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				if (visible) {
					downloadItem.setVisible(false);
					menuChanged = true;
				}
			}
			// Hide the cancel download option
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				if (visible) {
					cancelDownloadItem.setVisible(false);
					menuChanged = true;
				}
			}
			// Hide the delete option
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				if (visible) {
					deleteItem.setVisible(false);
					menuChanged = true;
				}
			}
		}

		if (menuChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	// Load the specified track
	private void loadTrack(int trackIndex) {
		// Does nothing without a playlist or an item at the index. trackIndex is set before any
		// view is updated, so the later calls read the new track.
		if (playlist != null) {
			// Does this playlist have the requested track?
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Save the selected track
				this.trackIndex = trackIndex;

				String title = item.title;
				String description = item.description;
				String pubDate = "";
				// A parsed date is shown relative to now with minute granularity, abbreviated. An
				// unparsable date is shown as the raw text. An empty one hides the date view.
				if ((item.date != null) && (item.date.length() > 0)) {
					Date publicationDate = DateParser.parse(item.date);
					Date now = new Date();
					if (publicationDate != null) {
						long publicationDateMs = publicationDate.getTime();
						long nowMs = now.getTime();
						pubDate = DateUtils.getRelativeTimeSpanString(publicationDateMs, nowMs, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						pubDate = item.date;
					}
				}

				// Set the title text
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				TextView trackText = (TextView) findViewById(R.id.track_text);
				if ((this.trackIndex == -1) || (playlist == null)) {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				else {
					// The display is 1-based. Index 0 in a 12-item playlist passes 1 and 12.
					String positionText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(positionText);
						trackText.setVisibility(View.VISIBLE);
					}
				}

				// Is the publication date non-empty?
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if ((pubDate != null) && (pubDate.length() > 0)) {
					if (dateText != null) {
						dateText.setText(pubDate);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				// Set the description text
				TextView bodyText = (TextView) findViewById(R.id.description_text);
				if (bodyText != null) {
					// Is there a description?
					if (description == null) {
						// Show a message indicating that there is no description
						bodyText.setText(getString(R.string.no_description));
					} else {
						// Set the description text
						bodyText.setText(description);
					}
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artistName = "";
				if (artistName.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artistName);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(item.uri);
				CacheItem.CacheState status = getCacheStatus(item.uri);
				if (status != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// The seek bar max is in milliseconds, so 95 seconds becomes 95000. A duration of
				// 0 or less leaves the previous total text and max in place until updateSeekBar
				// reads the service duration.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				restoreSeekProgress(item.uri);

				// Make the "goto current track" action visible if we're playing the same playlist and the current track is not loaded, or invisible otherwise
				updateGotoCurrentItem();
				updateMenuItems();

				// Update the state of the audio controls
				syncPlaybackState();

				String header_title = getActivityTitleForAnalytics();
				String header_label = "Podcast (" + ResourceHelper.getResourceName(this, contentId) + ")";
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu and add it to the Action Bar as Action Items
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// References are kept for later visibility updates. They stay null until the menu is
		// created, which is why the update methods check them.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		AudioItem audioItem;
		Intent intent;

		// These ids, 11 to 19, must match the ids added in onCreateContextMenu.
		switch (item.getItemId()) {
			// Download and play
			case 11: {
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Every autoplay PendingIntent gets a fresh request code. Equal intents
						// with equal request codes would otherwise resolve to the same
						// PendingIntent, and an earlier episode's autoplay could be reused.
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast_1620301664_e2ebf4cc7f.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null) {
							// Without a bound cache service, the same request is sent as a
							// DOWNLOAD intent, which starts the service.
							audioCacheService.enqueueDownload(getCurrentFileUrl(), false, true, autoplayIntent);
						} else {
							// Start the audio cache service with a file download request
							intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
							intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
							intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}

				handled = true;
				break;
			}
			// Download
			case 12: {
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileUrl(), false);
				} else {
					// Start the audio cache service with a file download request
					intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
					startService(intent);
				}

				handled = true;
				break;
			}
			// Cancel download
			case 13: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}

				handled = true;
				break;
			}
			// Stream
			case 14: {
				startPlayback(PlayerType.STREAM);

				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			// Play
			case 15: {
				startPlayback(playMode);

				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			// Pause
			case 16: {
				if (isCurrentItemActive()) {
					pausePlayback();
				}
				handled = true;
				break;
			}
			// Stop
			case 17: {
				if (isPlayingPlaylist()) {
					// Stop the audio player service
					intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null,	getApplicationContext(), AudioService.class);
					startService(intent);
				}
				handled = true;
				break;
			}
			// Rewind
			case 18: {
				// Are we playing the same playlist?
				if (isPlayingPlaylist()) {
					// The saved progress reset to 0 belongs to the playlist's current item, which
					// is the playing one and may differ from the displayed track. The bar itself
					// resets only when the displayed track is the active one.
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null)) {
						audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if ((getSeekBar() != null) && isCurrentItemActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				handled = true;
				break;
			}
			// Delete
			case 19: {
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFileUrl());
				} else {
					// Start the audio cache service with a file delete request
					intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}

				handled = true;
				break;
			}
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		return handled;
	}

	// Handle option item selections
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		AudioItem audioItem;
		Intent intent;

		switch (item.getItemId()) {
			// Preferences selected
			case (R.id.preferences): {
				// Create an intent to start the preferences activity
				intent = new Intent(this, PodcastPreferences.class);
				// Start the preferences activity
				startActivity(intent);
				handled = true;
				break;
			}
			case (R.id.stop): {
				// Are we playing the same playlist?
				if (isPlayingPlaylist()) {
					// Stop the audio player service
					intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				handled = true;
				break;
			}
			case (R.id.rewind): {
				// Are we playing the same playlist?
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null)) {
						audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if ((getSeekBar() != null) && isCurrentItemActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				handled = true;
				break;
			}
			// Share selected
			case (R.id.share): {
				String title = "";

				// Builds "title (author, source, date) url" and drops missing parts. For example,
				// author A with a parsable date gives "Ep 3 (A, date) url". Without a playlist,
				// only the activity title is shared, with no URL.
				String activityTitle = getTitle().toString();
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String titleText = audioItem.title;
						String artist = audioItem.author;
						String album = audioItem.album;
						String inDate = audioItem.date;
						boolean hasArtist = ((artist != null) && (artist.length() > 0));
						boolean hasAlbum = ((album != null) && (album.length() > 0));
						boolean hasInDate = ((inDate != null) && (inDate.length() > 0));
						if (hasArtist || hasAlbum || hasInDate) {
							title = titleText + " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasInDate) {
									Date date = DateParser.parse(inDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum) {
								title += album;
								if (hasInDate) {
									Date date = DateParser.parse(inDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasInDate) {
								// Only the date is available
								Date date = DateParser.parse(inDate);
								if (date != null) {
									title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						else {
							title = titleText;
						}

						// Append the track URL
						title += " ";

						title += audioItem.uri;
					}
				}
				else {
					title = activityTitle;
				}

				String listeningTo = getString(R.string.listening_to, title);
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);

				handled = true;
				break;
			}
			// Goto current track
			case (R.id.goto_current_track): {
				// Loads the track the playlist reports as current. -1 shows a toast instead.
				String message = null;
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						// Load the current track
						loadTrack(currentTrackIndex);
					}
					else {
						message = getString(R.string.no_current_track);
					}
				}
				else {
					message = getString(R.string.error_no_playlist);
				}

				if (message != null) {
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case (R.id.download): {
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentFileUrl(), false);
				} else {
					// Start the audio cache service with a file download request
					intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
					startService(intent);
				}

				handled = true;
				break;
			}
			case (R.id.cancel_download): {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}

				handled = true;
				break;
			}
			case (R.id.delete): {
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFileUrl());
				} else {
					// Start the audio cache service with a file delete request
					intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
				}

				handled = true;
				break;
			}
			// Not handled yet
			default:
				// Do not handle the event here
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	/**
	 * Runs on every invalidate. Goto-current-track shows when the service holds this playlist and
	 * its current index is a different track.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Do we have the "goto current track" action?
		if (gotoCurrentTrackItem != null) {
			// Are we playing the same playlist?
			if ((playlist != null) && (audioService != null)) {
				boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();

				// Make the "goto current track" action visible if we're playing the same playlist and another track is the current one
				gotoCurrentTrackItem.setVisible(playlistIsCurrent && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
			}
			else {
				// Make the "goto current track" action invisible as there is no playlist or no audio service
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Unlike updateMenuItems, this shows cancel for queued downloads too, because it uses
		// isQueuedOrDownloading.
		if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
			String file = getCurrentFileUrl();

			// Are we able to stream this file?
			AudioItem item = playlist.getItem(trackIndex);

			boolean downloadable = ((item != null) && item.isRemote() && !audioCacheService.isAvailable(file));

			// Show the download option for streaming capable and not-downloaded items
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(file));
			}
			// Show the cancel download option for streaming capable and downloading items
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(file));
			}
			// Show the delete option for streaming capable and downloaded items
			if (deleteItem != null) {
				deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.isAvailable(getCurrentFileUrl()));
			}
		} else {
			// Hide the download option
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			// Hide the cancel download option
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			// Hide the delete option
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The context menu is rebuilt on every long press. Several branches can add the same id,
		// and addMenuItem skips ids already present.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((audioCacheService != null) && (playlist != null)) {
			// Is it necessary to download this file?
			AudioItem item = playlist.getItem(trackIndex);
			// Downloadable items not yet cached get the download, cancel, stream, pause and stop
			// options. Cached or non-downloadable items get play, pause and stop instead.
			if ((item != null) && item.isRemote() && !audioCacheService.isAvailable(getCurrentFileUrl())) {
				if (downloadEnabled && canDownload(getCurrentFileUrl())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String fileName = getCurrentFileUrl();
				// Has this track not yet been streamed or is it still streaming?
				boolean allowPlayStream = false;
				CacheItem.CacheState cacheStatus;
				if (audioCacheService != null) {
					cacheStatus = audioCacheService.getStatus(fileName);
					// Stream is offered only when no streaming, downloading, downloaded, playing
					// or paused state is recorded for the file.
					if ((cacheStatus != CacheItem.CacheState.STREAMING) &&
							(cacheStatus != CacheItem.CacheState.DOWNLOADING) &&
							(cacheStatus != CacheItem.CacheState.DOWNLOADED) &&
							(cacheStatus != CacheItem.CacheState.PLAYING) &&
							(cacheStatus != CacheItem.CacheState.PAUSED)) {
						allowPlayStream = true;
					}
				}
				if (allowPlayStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				// Are we playing this track?
				if (isCurrentItemActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				// Are we playing this playlist?
				if (isCurrentItemActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				// With no service, isCurrentItemActive is false, so play is always added and the
				// short-circuit keeps audioService from being dereferenced.
				if (audioService == null) {
					// Show the play option if we're not playing this file
					if (!isCurrentItemActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					// Show the play option if we're not playing this file
					if (!isCurrentItemActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					// Are we playing this track?
					if (isCurrentItemActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					// Are we playing this playlist?
					if (isCurrentItemActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Is the current progress non-zero?
			if ((seekBar != null) && (seekBar.getProgress() > 0)) {
				// Rewind needs the seekBar field already set and a position above zero. Until
				// updateSeekBar runs, the field can be null.
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Do we have a cached file?
			if (audioCacheService.isAvailable(getCurrentFileUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Returns 0 when the seek bar cannot be found.
	 */
	private int getSeekProgress() {
		int progress = 0;
		if (getSeekBar() != null) {
			progress = seekBar.getProgress();
		}
		return progress;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks the bar up again. When the service has this track loaded, its duration and
	 * position are used. Otherwise the position saved in the cache service is used. The change
	 * listener is replaced on every call.
	 */
	private void updateSeekBar() {
		// Find the seek bar view group
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean playlistIsCurrent = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
			boolean trackIsCurrent = playlistIsCurrent && (audioService.trackIndex == trackIndex);

			if (audioService.isPrepared() && trackIsCurrent) {
				// Max and position both come from the service, so they share the same millisecond
				// units.
				seekBar.setMax(audioService.getDuration());
				int timePosition = audioService.getPosition();
				String timePositionString;
				if (timePosition > 0) {
					seekBar.setProgress(timePosition);
					timePositionString = TimeFormatter.formatTime(timePosition);
				}
				else {
					seekBar.setProgress(0);
					timePositionString = "0:00";
				}

				setCurrentTimeText(timePositionString);
				int duration = audioService.getDuration();
				String timeDurationString = ((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");
				setTotalTimeText(timeDurationString);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if ((audioCacheService != null) && (item != null)) {
					int timePosition = audioCacheService.getProgress(item.uri);
					String timePositionString;
					if (timePosition > 0) {
						seekBar.setProgress(timePosition);
						timePositionString = TimeFormatter.formatTime(timePosition);
					}
					else {
						seekBar.setProgress(0);
						timePositionString = "0:00";
					}
					setCurrentTimeText(timePositionString);
				}
				else {
					seekBar.setProgress(0);
				}
			}

			// Set the seek bar's change listener
			seekBar.setOnSeekBarChangeListener((new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void	onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act here. The progressUpdater and updateSeekBar also call
					// setProgress, but those calls arrive with fromUser false, so the bar never
					// seeks the service in response to its own polling.
					if (fromUser) {
						if (audioService != null) {
							boolean playlistIsCurrent = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
							boolean trackIsCurrent = playlistIsCurrent && (audioService.trackIndex == trackIndex);
							if (trackIsCurrent) {
								// Seek to the specified position
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));

							if (audioCacheService != null) {
								// The dragged position is saved even when this track is not the
								// one in the service. The next startPlayback then sends it as
								// SEEK_TO, so a drag before pressing play sets where playback
								// starts.
								audioCacheService.setProgress(getCurrentFileUrl(), progress);
							}
						}
					}
				}
				@Override
				public void	onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void	onStopTrackingTouch(SeekBar seekBar) {
				}
			}));

			// Pause shows only when the service is playing this exact track.
			setPlayPauseVisible(audioService.isPlaying() && trackIsCurrent);
		}
	}

	// Sync the playback state
	private void syncPlaybackState() {
		// Do we have an audio service?
		if (audioService != null) {
			setPlayPauseVisible(audioService.isPlaying());

			AudioService.PlaybackState playbackState = audioService.getState();
			if (playbackState == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				startBlinking();
				// A recorded cache state, such as DOWNLOADING, overrides the plain PLAYING label.
				CacheItem.CacheState status = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
				showCacheStatus(status);
			}
			else if (playbackState == AudioService.PlaybackState.Paused) {
				stopBlinking();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			}
			else if (playbackState == AudioService.PlaybackState.Stopped) {
				// Stopped resets the position to 0:00, unlike Paused, which keeps it.
				resetSeekBar();
				startBlinking();
				CacheItem.CacheState status = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
				showCacheStatus(status);
			}
			else if (playbackState == AudioService.PlaybackState.Preparing) {
				startBlinking();
				// If this file is not cached yet it is still buffering, so show the buffering message
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					// Buffering is shown only for downloadable items not in the cache. An unbound
					// cache service counts as not cached.
					if ((item != null) && item.isRemote() && ((audioCacheService == null) || !audioCacheService.isAvailable(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	// Update the cache status
	private void updateCacheStatus(String file) {
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getStatus(file);
			showCacheStatus(state);
		}
	}

	/**
	 * Only a positive saved position is applied. 0 resets the bar to the start.
	 */
	private void restoreSeekProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				}
			}
			else {
				resetSeekBar();
			}
		}
	}

	// Starts playback in the preferred play mode
	final class PlayClickListener implements View.OnClickListener {
		PlayClickListener() {
		}

		@Override
		public void onClick(View v) {
			startPlayback(playMode);

			getActivityTitleForAnalytics();
		}
	}

	// Pauses playback of the loaded track
	final class PausePlaybackClickListener implements View.OnClickListener {
		PausePlaybackClickListener() {
		}

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Handles playback broadcasts from AudioService, delivered on the main thread.
	 */
	public class	AudioServiceReceiver	extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Is this notification for the state changed action?
			if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
				// Get the playback state
				String stateText = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
				// A missing PLAYER_TYPE extra defaults to 0, so that broadcast never matches the
				// value 2 checked below.
				int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);

				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");

				// A state broadcast counts for this screen only when four things hold: PLAYER_TYPE
				// is 2 (the value this activity stamps on the service), the playlist's current
				// index is the displayed track, and the broadcast item is the same item as that
				// current one. Any other broadcast resets the controls to the stopped look.
				boolean playlistIsCurrent = (playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem());
				if (playlistIsCurrent) {
					// PlaybackState.valueOf throws if the STATE extra is absent or is not one of
					// the enum's names.
					setPlayPauseVisible(AudioService.PlaybackState.valueOf(stateText) == AudioService.PlaybackState.Playing);

					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						startBlinking();
						CacheItem.CacheState status = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING);
						showCacheStatus(status);
					}
					else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlinking();
						showCacheStatus(CacheItem.CacheState.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						CacheItem.CacheState status = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED);
						showCacheStatus(status);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing) {
						startBlinking();
						// If this file is not cached yet it is still buffering, so show the buffering message
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if ((item != null) && item.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
						// Preparing returns early, so the goto-current-track refresh below runs
						// only for Playing.
						return;
					}

					// Is the state "playing"?
					if (AudioService.PlaybackState.valueOf(stateText) == AudioService.PlaybackState.Playing) {
						updateGotoCurrentItem();
					}
				}
				else {
					resetSeekBar();

					setPlayPauseVisible(false);
					startBlinking();
				}
			}
			else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				// Is this for the currently loaded file?
				if (isCurrentItem(fileName)) {
					// A missing position is read as 0. It is also saved to the cache so reopening
					// the track restores it.
					int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileName, position);
					}
				}
			}
			else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
				// Get the current track index
				int currentIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
				// An index of -1 or one with no item is passed to loadTrack, which leaves the
				// screen unchanged.
				if ((currentIndex != trackIndex) && isPlayingPlaylist()) {
					// Load the current track
					loadTrack(currentIndex);
				}
			}
			else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
				// Is the audio service still the current one?
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Every branch acts only when the broadcast's FROM_URI or FILE equals the displayed track's
	 * URL, so updates for other episodes are ignored.
	 */
	public class	AudioCacheServiceReceiver	extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Is this notification for the loaded action?
			if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				if ((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1620301664_e2ebf4cc7f_cache.dat"))) {
					updateMenuItems();
				}
			}
			// Is this notification for the downloading action?
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Is this status for the current file download request?
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
					updateMenuItems();
				}
			}
			// Is this notification for the downloaded action?
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Is this status for the current file download request?
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
					// Hide the downloading progress
					hideDownloadProgress();

					updateMenuItems();

					showCacheStatus(CacheItem.CacheState.DOWNLOADED);

					if (fromUri != null) {
						if ((audioCacheService != null) && (playlist != null)) {
							// -1 stands for an audio service not on this track. Then only the
							// DOWNLOADED status is stored, without a position.
							int position = -1;
							if (isCurrentItemActive()) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								audioCacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
							}
							else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
				// Is this status for the current file download request?
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
					// Display the deleted status message
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The deleted message stays for 4500 ms before the real state replaces it.
						// The runnable can run after onStop, when both services may be null, hence
						// the checks.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Do we have an audio service?
								if (audioService != null) {
									// Is this file currently playing?
									if (audioService.isPlaying()) {
										showCacheStatus(CacheItem.CacheState.PLAYING);
									}
									else {
										if (audioService.isPaused()) {
											showCacheStatus(CacheItem.CacheState.PAUSED);
										}
										else if (audioCacheService != null) {
											showCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
										}
									}

								} else if (audioCacheService != null) {
									showCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
								}

								updateMenuItems();
							}
						}, 4500L);
					}

					Toast.makeText(Podcast_1620301664_e2ebf4cc7f_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Is this status for the current file download request?
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
					// Display the cancelled download message
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
				// Is this status for the current file download request?
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
					// Display the error message
					String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Is this status for the current file?
				String file = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				if ((file != null) && (file.length() > 0) && file.equals(getCurrentFileUrl())) {
					// Display the new status
					String statusText = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
					if (statusText != null) {
						// CacheState.valueOf throws for any STATUS text that is not a CacheState
						// name. A null STATUS is already skipped above.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusText);
						showCacheStatus(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Shows download progress, cancellation and errors for the displayed track's file.
	 */
	public class	FileDownloaderReceiver	extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Is this notification for the download progress action?
			if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Is this status for the current file download request?
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
					long progressBytes = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0L);
					// A total of 0 or a missing one means the size is unknown. A single-value
					// message is shown and the progress bar is left as it was.
					if (totalBytes > 0) {
						String message = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(message);

						// ProgressBar takes int values, so the long byte counts go through
						// formatBytes before use.
						int intProgress = TimeFormatter.toProgressValue(progressBytes);
						int intTotal = TimeFormatter.toProgressValue(totalBytes);

						// Display the downloading progress
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(intTotal);
							downloadProgress.setProgress(intProgress);
							// The bar hides once progress reaches the total, for example 5,000,000
							// of 5,000,000 bytes.
							boolean inProgress = (intProgress < intTotal);
							downloadProgress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
						}
					} else {
						String message = TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(message);
					}
					updateMenuItems();
				}
			}
			// Is this notification for the cancelled action?
			else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Is this status for the current file download request?
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
					// Display the cancelled download message
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
				// Is this status for the current file download request?
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
					// Display the error message
					String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					// Hide the downloading progress
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Adds the item only if its id is not already in the menu, with no group or order.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int resourceId) {
		// Does this menu item already exist?
		if (menu.findItem(menuId) == null) {
			menu.add(Menu.NONE, menuId, Menu.NONE, resourceId);
		}
	}

	// Define the callback for when the service connects and disconnects
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Handle connecting to the audio player service
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder serviceBinder)
		{
			// If the binder's reference yields null, the callback returns without marking the
			// service connected. In that case audioService stays null and none of the playlist
			// setup runs.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();

			// Do we have an audio service?
			if (audioService == null) {
				return;
			}

			audioServiceConnected = true;

			// Update the seek bar
			updateSeekBar();

			// Do we have a playlist?
			if (playlist != null) {

				// Is this playlist the one that's currently playing?
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, gets ours installed. A service busy
				// on another playlist (preparing, playing or paused) is left alone so its playback
				// is not replaced. An idle one is switched to ours.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						// The service's instance is adopted, so this screen's current index
						// follows the service's playlist state and not a separate copy.
						playlist = servicePlaylist;
					} else {
						if (!((servicePlaylist.playbackState == AudioService.PlaybackState.Preparing) || (servicePlaylist.playbackState == AudioService.PlaybackState.Playing) || (servicePlaylist.playbackState == AudioService.PlaybackState.Paused))) {
							// Switch the playlist to this one
							audioService.setPlaylist(playlist);

							// Earmark the playlist as a playlist for this player
							audioService.playerType = 2;
						}
					}
				} else {
					// Switch the playlist to this one
					audioService.setPlaylist(playlist);

					// Earmark the playlist as a playlist for this player
					audioService.playerType = 2;
				}

				// Refresh the options menu
				supportInvalidateOptionsMenu();

				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
					AudioItem currentItem = playlist.getCurrentItem();
					if ((currentItem != null) && (currentItem.isSameAs(audioService.getCurrentItem()))) {
						stopBlinking();
					}
				}
				return;
			}

			// Is there a current playlist?
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no playlist of our own, the service's playlist is adopted only if it was
			// stamped with player type 2 and its activityClass equals this class name, or its
			// activityName is contained in it.
			if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
				String className = getClass().getName();

				// Is this playlist for this activity?
				if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameFragment)) {
					playlist = servicePlaylist;
					// Load the current track
					loadTrack(playlist.getCurrentIndex());
				}
			}
		}
		// Handle disconnecting from the audio player service
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioServiceConnected = false;
			audioService = null;
		}
	};

	// Define the callback for when the service connects and disconnects
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		// Handle connecting to the audio cache service
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The bound flag is set even if the reference is null, so onStop still unbinds.
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();

			audioCacheBound = true;

			if (audioCacheService != null) {
				// Set the audio cache file names
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preload("Podcast_1620301664_e2ebf4cc7f_cache.dat");

				// Do we have a playlist?
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Update the status in the status bar
						updateCacheStatus(item.uri);

						// A saved position is restored only when the service is not already on
						// this track. When it is, updateSeekBar has already shown the live
						// position.
						boolean isSamePlaylist = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
						if (!isSamePlaylist) {
							restoreSeekProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
		// Handle disconnecting from the audio cache service
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

}
