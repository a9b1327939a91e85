/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download
 * or delete it. While started, the screen binds to two services, the audio playback service and
 * the audio cache service, and registers three local broadcast receivers; onStop undoes all of it.
 * The shared fields playlist and trackIndex pick the episode, and showTrack fills the views and
 * then brings status, seek bar and menu items in line with whichever services are connected.
 * Playback commands go to the audio service as PLAY, PAUSE and STOP intents. Download commands are
 * called on the cache service directly when it is bound, or sent as start intents when it is not.
 * The seek position is copied into the cache service so it can be restored when the episode is
 * shown again.
 */
package com.LanmeRo.Best;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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
 * A toolbar detail screen; the small overrides below give the base activity its parent classes,
 * layout, analytics label and reachability check.
 */
public class Podcast_1620301620_2fe1207c77_Episode
            extends AndromoActivity
			{
	/**
	 * The parent activity class names come from a string-array resource, not from code.
	 */
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	/**
	 * -1 means not yet resolved. onCreate looks it up once by name, and showTrack reads it
	 * afterwards.
	 */
	int themeResId = -1;

	private LocalBroadcastManager broadcastManager;
    /**
     * audioService is non-null only between onServiceConnected and onServiceDisconnected or
     * onStop. serviceBindRequested covers the gap between bindService and the callback, so onStart
     * does not bind a second time.
     */
    private AudioService audioService;
	private boolean serviceConnected;
	private boolean serviceBindRequested;
	/**
	 * Each receiver is null while unregistered. onStart creates and registers it, and onStop
	 * unregisters and clears it, so none is registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	/**
	 * Same pattern as the audio service fields: the reference is valid only while
	 * cacheServiceConnected is set, and cacheBindRequested covers a bind that has not completed
	 * yet.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceConnected;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * When the audio service holds an equal playlist, onServiceConnected swaps this reference for
	 * the service's own instance, so the current index read here follows the service.
	 */
	private Playlist playlist;
	/**
	 * -1 means no episode is shown. Only showTrack assigns it, and only to an index for which
	 * playlist.getItem returns an item. It is saved under "Track" when the activity is recreated.
	 */
	private int trackIndex = -1;
	/**
	 * Views are found lazily with findViewById and kept. onStop clears statusText and seekBar so
	 * they are looked up again after a restart.
	 */
	private TextView statusText;
	private SeekBar seekBar;
	private TextView currentTimeText, totalTimeText;
	private ProgressBar downloadProgress;
	/**
	 * Static, so it is shared by every instance. It gates the download entries in both the options
	 * menu and the context menu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * These are captured in onCreateOptionsMenu and stay null until the menu exists, which is why
	 * every use checks them first.
	 */
	private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;
	private boolean showShareItem = true;
	/**
	 * The mode the Play actions use. onStart replaces it with the stored preference each time the
	 * screen starts.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * controlsView is the whole button row. updatePlayPauseButtons switches its click listener
	 * between play and pause.
	 */
	private View controlsView;
	private ImageButton playButton, pauseButton;
	/**
	 * Set from the toolbar swatch and used as the background of the controls and the header.
	 */
	private int toolbarColor;
	/**
	 * White with its alpha lowered from 0xFF to 0xDF, that is 223 of 255, about 87% opacity.
	 * applyColors overwrites it with the theme or toolbar text colour.
	 */
	private int currentColor = Color.WHITE & 0xDFFFFFFF;
	
	/**
	 * Static and shared by all instances of this screen.
	 */
	private static ActivityHelper reachabilityChecker = new ActivityHelper();
	/**
	 * Delegates to the shared helper and passes the fixed "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this,
										"material"
									);
	}
	/**
	 * Tells the base activity that this is a detail screen.
	 */
	@Override
	protected boolean isDetailActivity() { return true; }
    	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * The fixed label under which this screen is reported to analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

	@Override
	protected void setContentView() { setContentView(R.layout.audio_episode_main); }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	/**
	 * Inflates the controls, wires play and pause, restores the saved track index, loads the
	 * banner ad and applies theme colours. Binding to the services is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept as a field because onStart registers the receivers with this manager and onStop
		// unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast_1620301620_2fe1207c77_activity_title);
	  
		// Inflate content
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub is replaced by the episode_controls layout.
			stub.setLayoutResource(R.layout.episode_controls);
			// With -1 as the inflated id, the inflated root keeps the id it has in its own layout
			// instead of taking the stub's id.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if it is not cached yet. Registering it for a context menu
		// makes a long press open the menu built in onCreateContextMenu.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (controlsView == null) controlsView = findViewById(R.id.buttons);
		// A long press on the controls row opens the same context menu as the buttons.
		if (controlsView != null) registerForContextMenu(controlsView);

		
		// The theme resource id is looked up by name only once, while it is still -1.
		if (themeResId == -1) {
			themeResId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301620_2fe1207c77");
		}


		// Reads back the index stored by onSaveInstanceState. onStart then shows that track once
		// the playlist has been fetched.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1) {
            // Get playlist from intent
			Intent launchIntent = getIntent();
			if (launchIntent != null) {
				int trackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1620301620_2fe1207c77_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		
		// Loads a banner into contentAdLayout. onDelayedAdLoad repeats this call later.
		AdManager.loadBanner(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		// While this screen has focus, the hardware volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyColors to take the colour from the toolbar theme.
		applyColors(-1);
	}
	
	/**
	 * Tapping play starts the shown track in the mode stored in playbackMode.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
		}
	}
	private PlayClickListener playListener = new PlayClickListener();
	/**
	 * Tapping pause asks the service to pause, but only if it is on the shown track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			pausePlayback();
		}
	}
	private PauseClickListener pauseListener = new PauseClickListener();
	/**
	 * A null or empty name never matches, so broadcasts that lack the file extra are ignored. The
	 * comparison is with the shown episode's URI, not with the playing one.
	 */
	private boolean isCurrentFile(String filename) {
		return filename != null && filename.length() > 0 && filename.equals(getCurrentItemUrl());
	}
	/**
	 * Returns the shown episode's URI, or an empty string when there is no playlist or trackIndex
	 * has no item.
	 */
	private String getCurrentItemUrl() {
		String url = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) url = item.uri;
		}
		return url;
	}
	
    /**
     * Sends the command intent to the audio service. If there is no connection yet, it also binds
     * with the same intent so that onServiceConnected can finish the setup. If already connected,
     * it only refreshes the seek bar.
     */
    private void startAndBind(Intent intent)
    {
        startService(intent);
        if (!serviceConnected) {
            // Start if not already started, and establish a connection for a 2-way communication
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // Update UI
            updateSeekBar();
        }
    }
    /**
     * Runs on each connect and reconciles this screen's playlist with the one the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
		{
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds the service through a reference that can come back null. In that
            // case the connection is left unmarked.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
				// Service not available
				return;
			}
			// Marked only after the reference resolves, so code that checks serviceConnected can
			// rely on audioService being set.
			serviceConnected = true;
            
            // Update UI
            updateSeekBar();
            // If this screen already has a playlist, the code decides which one wins. An empty
            // service takes ours. An equal one replaces ours, so both share one object. A
            // different one is replaced only if it is not preparing, playing or paused.
            if (playlist != null) {
                // Perform deferred action
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service doesn't have a playlist. Share our playlist with it!
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the same value that every intent and broadcast check in
                    // this screen uses.
                    audioService.playerType = 2;
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Service has the same playlist as us. Keep in sync with it.
                        playlist = servicePlaylist;
                    }
                    else {
                        // Start the playlist!
                        if (servicePlaylist.playbackState == PlaybackState.Preparing ||
                            servicePlaylist.playbackState == PlaybackState.Playing ||
                            servicePlaylist.playbackState == PlaybackState.Paused) {
                            // Skip, just in case somebody else is already playing it
                        }
                        else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // The visibility of menu items depends on the service's playlist and state, so the
                // options menu is rebuilt.
                supportInvalidateOptionsMenu();
				
				// If paused, blink this track's time
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
            }
            else {
                // There is no playlist yet, so the service's playlist is adopted, and its current
                // track shown, only if it is non-empty, has player type 2, and either its
                // className equals this class name or this class name contains its id.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    // Try to anticipate if the service is playing the playlist we belong to
                    String activityClassName = getClass().getName();
                    if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.id)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
		}

        @Override
        public void onServiceDisconnected(ComponentName arg0) { serviceConnected = false; audioService = null; }
    };
    /**
     * Handles the audio service's local broadcasts. Each action touches the UI only when it
     * concerns the episode shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The new state is applied only when it comes from player type 2, the playlist's
            // current index is the shown track, and the broadcast item matches that playlist item.
            // In every other case the controls are reset to idle.
            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");
                if (playerType == 2 &&
                    playlist != null && item != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    item.isSameAs(playlist.getCurrentItem())) {
                    // Our state modified due to a new state received from the central service
                    PlaybackState state = PlaybackState.valueOf(newState);
					
					updatePlayPauseButtons(state == PlaybackState.Playing);
                    // Update other UI elements
					CacheState cacheStatus;
                    // For Playing and Stopped, the cache service's own status for the URI is
                    // shown, with PLAYING or STOPPED as the fallback when it reports NONE. Paused
                    // always shows PAUSED.
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
						cacheStatus = resolveCacheStatus(getCurrentItemUrl(), CacheState.PLAYING);
                    }
                    else if (state == PlaybackState.Paused) {
                        startBlinking();
						cacheStatus = CacheState.PAUSED;
                    }
                    else if (state == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
						cacheStatus = resolveCacheStatus(getCurrentItemUrl(), CacheState.STOPPED);
                    }
					else {
						// Preparing, and any other state, returns early so the status line keeps
						// its text. The one exception is a remote item that is not cached, which
						// shows "buffering" while it loads.
						if (state == PlaybackState.Preparing) {
							stopBlinking();
							if (playlist != null) {
								AudioItem currentItem = playlist.getItem(trackIndex);
								if (currentItem != null &&
									currentItem.isRemote() &&
									(audioCacheService == null || !audioCacheService.isCached(currentItem.uri))) {
									showStatusText(getString(R.string.buffering));
								}
							}
						}
						return;
					}
					showCacheStatus(cacheStatus);
                    
                    PlaybackState currentPlaybackState = PlaybackState.valueOf(newState);
                    // Once playback really starts, the "go to current track" item is rechecked.
                    if (currentPlaybackState == PlaybackState.Playing) updateGotoCurrentTrackItem();
                }
                else {
                    // Reset state
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            }
			else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				if (isCurrentFile(fromUri)) {
					int seekPosition = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						showCurrentTime(TimeFormatter.formatTime(seekPosition));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(fromUri, seekPosition);
					}
				}
			}
            else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only while the service plays this same
                // playlist, so a screen showing another playlist is left alone.
                int newTrackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlayingPlaylist()) {
					showTrack(newTrackIndex);
				}
            }
            else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound.
                if (audioService != null) showCacheStatus(CacheState.ERROR);
            }
        }
    }

	/**
	 * On connect, loads the cache files and then refreshes the status, the saved position and the
	 * download menu items for the shown episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			// Marked as connected even if the reference is null, so onStart does not bind again.
			// The null check below then skips the refresh.
			cacheServiceConnected = true;
			if (audioCacheService != null) {
				// Loads two files: the shared audio_cache.dat and this podcast's own cache file.
				audioCacheService.preload("audio_cache.dat");
				audioCacheService.loadCache("Podcast_1620301620_2fe1207c77_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.uri);
						// The saved position is restored only when the audio service is not on
						// this exact track of this playlist. Otherwise the live position from
						// updateSeekBar takes priority.
						if (audioService == null ||
							!playlist.isSameAs(audioService.getPlaylist()) ||
							audioService.trackIndex != trackIndex) {
							restoreSeekProgress(item.uri);
						}
					}

					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};
	/**
	 * Reacts to the cache service's broadcasts. Apart from the file-loaded case, every branch
	 * first checks that the URI is the shown episode's.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				// Only the two file names this screen loads trigger a menu refresh.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1620301620_2fe1207c77_cache.dat"))) updateDownloadMenuItems();
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentItemUrl())) {
					updateDownloadMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) ||
						"com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentItemUrl())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					showCacheStatus(CacheState.DOWNLOADED);

					if (uri != null && audioCacheService != null && playlist != null) {
						// Unless the audio service is on this track the position is -1, and only the
						// status is stored.
						int seekPosition = isPlayingThisTrack() ? audioService.getPosition() : -1;
						if (seekPosition != -1) {
							audioCacheService.setProgressAndStatus(uri, seekPosition, CacheState.DOWNLOADED);
						}
						else {
							audioCacheService.setStatus(uri, CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentItemUrl())) {
					showStatusText(context.getString(R.string.status_deleted));
					// uiHandler is declared final with an initializer, so it is set before any
					// receiver runs.
					if (uiHandler != null) {
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) showCacheStatus(CacheState.PLAYING);
									else if (audioService.isPaused()) showCacheStatus(CacheState.PAUSED);
									else {
										if (audioCacheService != null) showCacheStatus(audioCacheService.getStatus(getCurrentItemUrl()));
									}
								}
								else {
									if (audioCacheService != null) showCacheStatus(audioCacheService.getStatus(getCurrentItemUrl()));
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast_1620301620_2fe1207c77_Episode.this,
									context.getString(R.string.downloaded_file_deleted),
									Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentItemUrl())) {
					showCacheStatus(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentItemUrl())) {
					String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						showStatusText(context.getString(R.string.error_message, message));
					}
					else {
						showCacheStatus(CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentItemUrl())) {
					String newStatus = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
					if (newStatus != null) {
						CacheState state = CacheState.valueOf(newStatus);
						showCacheStatus(state);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Shows download progress and the end of a download for the shown episode only. Broadcasts for
	 * other URIs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentItemUrl())) {
					long transferredBytes = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);
					// When the total size is known, the status shows "x of y" and the progress bar
					// is updated. With a total of 0 (unknown size), only the transferred count is
					// shown.
					if (totalBytes > 0) {
						showStatusText(TimeFormatter.formatProgress(context,
														transferredBytes,
														totalBytes,
														context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// Both counts pass through the same TimeFormatter.toProgressValue, so
						// progress and max share one scale.
						int progress = TimeFormatter.toProgressValue(transferredBytes);
						int max = TimeFormatter.toProgressValue(totalBytes);
						if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// The bar hides once progress reaches max. When both byte counts
							// convert to the same value, the download is complete and the bar goes
							// to GONE.
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else {
						showStatusText(TimeFormatter.formatByteCount(context,
														transferredBytes,
														context.getString(R.string.downloading_x_bytesize)));
					}

					updateDownloadMenuItems();
				}
			}
			else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentItemUrl())) {
				showCacheStatus(CacheState.CANCELLED);
				hideDownloadProgress();
				updateDownloadMenuItems();
			}
			}
			else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentItemUrl())) {
					String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					showStatusText(context.getString(R.string.error_message, message));
				}
				else {
					showCacheStatus(CacheState.ERROR);
				}
				hideDownloadProgress();
				updateDownloadMenuItems();
			}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState); }
	/**
	 * Stores trackIndex under "Track", which onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) { super.onSaveInstanceState(savedInstanceState); savedInstanceState.putInt("Track", trackIndex); }
	
	/**
	 * Points the screen at a new launch intent. setIntent makes later getIntent calls in onStart
	 * see the new extras. The manager's current playlist replaces ours if there is one, and
	 * TRACK_INDEX is shown if present.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent == null)
			return;
			
		setIntent(intent);

		// Switch playlist if necessary
		Playlist newPlaylist = Podcast_1620301620_2fe1207c77_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist != null) playlist = newPlaylist;

		// Show specified track index in intent
		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (trackIndex != -1) showTrack(trackIndex);
	}
	/**
	 * The playlist and the track are resolved first, so they are in place when the bind callbacks
	 * arrive on the main thread. Then the preferred mode is read, both services are bound, the
	 * receivers are registered, and finally the seek bar is refreshed.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Fetched only when missing, so a playlist adopted from the service stays in place across
		// stop and start.
		if (playlist == null) playlist = Podcast_1620301620_2fe1207c77_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
			int trackIndex;
			// An index already held, whether saved or chosen earlier, wins over the one in the
			// launch intent.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			}
			else {
				Intent launchIntent = getIntent();
				if (launchIntent != null) {
					trackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) showTrack(trackIndex);
				}
			}
        }
		
		// Get playback mode preference
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		// The audio service is bound here but not started. startAndBind starts it when playback
		// begins, and BIND_AUTO_CREATE creates it for the binding if needed.
		if (!serviceConnected && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent startIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, and it is bound with BIND_IMPORTANT.
		if (!cacheServiceConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (cacheServiceConnected) {
			if (audioCacheService != null) {
				audioCacheService.preload("audio_cache.dat");
				audioCacheService.loadCache("Podcast_1620301620_2fe1207c77_cache.dat");
			}
		}
        
        // Register to receive state change broadcasts
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }
		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) broadcastManager.registerReceiver(downloadReceiver, filter);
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
			if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
		}
        
        // Update UI
		updateSeekBar();
	}
	@Override public void onResume() { super.onResume(); }
	@Override public void onPause() { super.onPause(); }
	/**
	 * Asks the cache service to save first, while audioCacheService is still set. It then unbinds
	 * both services and unregisters the three receivers so no callback reaches a stopped screen.
	 * The flags are cleared so onStart binds again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.requestSave(this, audioCacheService);
		if (serviceConnected || serviceBindRequested) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheServiceConnected || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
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
		
		// Clearing seekBar also ends the progressUpdater loop, which checks it on every run.
		statusText = null;
		seekBar = null;
	}
	@Override
	public void onDestroy() { super.onDestroy(); }
	/**
	 * Recomputes the visibility of the go-to-current, download, cancel and delete items each time
	 * the menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				// Visible only when the service plays this playlist and its current index is valid
				// and differs from the shown one. For example, showing index 2 while index 5 plays
				// shows the item.
				gotoCurrentTrackItem.setVisible(samePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
			else gotoCurrentTrackItem.setVisible(false);
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentItemUrl();
			AudioItem item = playlist.getItem(trackIndex);

			// Only remote items can be downloaded, and only while they are not cached yet.
			boolean streaming = item != null && item.isRemote();
			boolean canDownload = streaming && !audioCacheService.isCached(uri);
		
			if (downloadItem != null) downloadItem.setVisible(canDownload && canDownload(uri));
			// Cancel is shown while the download is queued or running.
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
			// Delete is shown only for a remote item that is already cached.
			if (deleteItem != null) deleteItem.setVisible(streaming && audioCacheService.isCached(getCurrentItemUrl()));
		}
		else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * The four items are kept so they can be toggled later without inflating the menu again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// Pins share to the action bar with the share icon. Otherwise the share item is removed
		// from the menu.
		if (showShareItem) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else menu.removeItem(R.id.share);
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		int newTrackIndex;
		
		switch (item.getItemId())
		{
		// Acts only when the service plays this playlist. It seeks the service to 0 and stores 0
		// for the service's current item. The local seek bar moves only if the service is on the
		// shown track.
		case R.id.rewind:
            // Replay from start
            if (isPlayingPlaylist()) {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) audioCacheService.setProgress(currentItem.uri, 0);
				}
				if (getSeekBar() != null) {
					if (isPlayingThisTrack()) {
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
            }
			return true;
		// Jumps to the playlist's current index. -1 means nothing is current, which is reported
		// with a toast.
		case R.id.goto_current_track:
			if (playlist != null) {
				newTrackIndex = playlist.getCurrentIndex();
				if (newTrackIndex == -1) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else {
					showTrack(newTrackIndex);
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
        // Stop is always sent as a service intent, and only when the service holds this playlist.
        case R.id.stop:
            // Stop
            if (isPlayingPlaylist()) {
                intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
		// Calls the cache service directly when it is bound. Otherwise it sends a DOWNLOAD intent
		// with AUTOPLAY set to false.
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentItemUrl(), false);
			}
			else {
				intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentItemUrl());
				intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		// Cancel works only through a bound cache service.
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentItemUrl());
			}
			return true;
		// Deletes through the bound service, or through a DELETE intent that starts the service.
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCache(getCurrentItemUrl());
			}
			else {
				intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentItemUrl());
				startService(intent);
			}
			return true;
		// Builds "Title (Artist, Album, Date) uri". Null or empty parts are skipped, and a date
		// DateParser cannot parse is left out. For example, artist A and album B with no date give
		// "T (A, B) u".
		case R.id.share:
			{
				String shareText = getTitle().toString();
				if (playlist != null) {
					String itemText = "";
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
                        String title = currentItem.title;
                        String artist = currentItem.artist, album = currentItem.album, date = currentItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // Parentheses are added only if at least one of artist, album or date is
                        // non-empty.
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) title += ", " + album;
								if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
											title += ", " + DateUtils.formatDateTime(this,
																					 d.getTime(),
																					 DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
                            }
							else if (hasAlbum) {
								title += album;
								if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
											title += ", " + DateUtils.formatDateTime(this,
																					 d.getTime(),
																					 DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									title += DateUtils.formatDateTime(this,
																     d.getTime(),
																     DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
                            }
                            title += ")";
                        }
                        title += " ";
                        itemText = title + currentItem.uri;
					}
					shareText = itemText;
				}
				
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is put into the listening_to string and offered to any app that accepts
				// plain-text ACTION_SEND.
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(intent);
				return true;
			}
		case R.id.preferences:
			// Opens the preferences screen. onStart reads the player type again when the user
			// comes back.
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Built on a long press on the play button, the pause button or the controls row. A remote
	 * item that is not cached gets download and stream choices; a local or cached item gets play.
	 * The ids 11 to 19 match the cases in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Without the cache service or a playlist, the menu has only its header.
		if (audioCacheService == null || playlist == null) return;
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentItemUrl())) {
			if (downloadsEnabled && canDownload(getCurrentItemUrl())) {
				addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentItemUrl())) {
				addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			CacheState status = getCacheStatus(getCurrentItemUrl());
			// Stream is offered unless the item is already streaming, downloading, downloaded,
			// playing or paused.
			if (audioCacheService != null &&
				status != CacheState.STREAMING &&
				status != CacheState.DOWNLOADING &&
				status != CacheState.DOWNLOADED &&
				status != CacheState.PLAYING &&
				status != CacheState.PAUSED)
				addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);

			// isPlayingThisTrack checks audioService for null first, so the isPlaying call after
			// && is reached only with a bound service.
			if (isPlayingThisTrack() && audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else {
			// Play is offered unless the service is already playing the shown track.
			if (audioService == null ||
				!isPlayingThisTrack() ||
				!audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
			}
			if (isPlayingThisTrack() && audioService.isPlaying()) {
				addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}
		}

		// Rewind is offered only once the seek bar is past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
		}
		// Delete is offered whenever the shown item is cached.
		if (audioCacheService.isCached(getCurrentItemUrl())) {
			addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	/**
	 * Cases that start playback, and the download-and-play case when it finds its item, break out
	 * of the switch to reach the analytics call at the end. All the others return at once.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		PlayerType playbackMode;
		switch (item.getItemId()) {
		case 11:
			// Download and play
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					// Each download-and-play gets its own request code from RequestCodes.next. The
					// system does not merge PendingIntents that differ in request code.
					int requestCode = RequestCodes.next();

					// This PendingIntent is given to the cache service together with the download,
					// either as an argument or as the AUTOPLAY_INTENT extra.
					PendingIntent playIntent = Podcast_1620301620_2fe1207c77.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);

					if (audioCacheService != null) {
						audioCacheService.enqueueDownload(getCurrentItemUrl(), false, true, playIntent);
					}
					else {
						intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentItemUrl());
						intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
						intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", playIntent);
						startService(intent);
					}
					break;
				}
			}
			return true;
		case 12:
			// Download
			if (audioCacheService != null) {
				audioCacheService.startDownload(getCurrentItemUrl(), false);
			}
			else {
				intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentItemUrl());
				intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 13:
			// Cancel download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentItemUrl());
			}
			return true;
		case 14:
			// Stream
			playbackMode = PlayerType.STREAM; // Force stream mode
			startPlayback(playbackMode);
			break;
		case 15:
			// Play
			playbackMode = this.playbackMode;
			startPlayback(playbackMode);
			break;
		case 16:
			// Pause
			if (isPlayingThisTrack()) pausePlayback();
			return true;
		case 17:
			// Stop
			if (isPlayingPlaylist()) {
				intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		// Same steps as the rewind item in the options menu.
		case 18:
			// Rewind
            if (isPlayingPlaylist()) {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) audioCacheService.setProgress(currentItem.uri, 0);
				}
				if (getSeekBar() != null) {
					if (isPlayingThisTrack()) {
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
            }
			return true;
		// Same two paths as the delete item in the options menu.
		case 19:
			// Delete
			if (audioCacheService != null) {
				audioCacheService.deleteCache(getCurrentItemUrl());
			}
			else {
				intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentItemUrl());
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
	 * Runs again every 1000 ms while the service is playing. It stops posting itself once playback
	 * pauses or stops, or once onStop clears seekBar, and updateSeekBar starts it again. It
	 * changes the bar only when the service is on this playlist and track.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null) {
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
					boolean isPlayingPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
					boolean playingThisTrack = isPlayingPlaylist && audioService.trackIndex == trackIndex;
					if (playingThisTrack) {
						int seekPosition = audioService.getPosition();
						// A position of 0 or less shows 0:00.
						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							showCurrentTime(TimeFormatter.formatTime(seekPosition));
						}
						else {
							seekBar.setProgress(0);
							showCurrentTime("0:00");
						}
					}
					
					if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
				}
			}
		}
	};
	
	/**
	 * Finds the seek bar again on every call. With a prepared service on this track, it shows the
	 * live position and duration and starts the updater. Otherwise it shows the position the cache
	 * service stored for the shown item, or 0.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null
			&& audioService != null)
		{
			boolean isPlayingPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			boolean playingThisTrack = isPlayingPlaylist && audioService.trackIndex == trackIndex;
			if (audioService.isPrepared() && playingThisTrack)
			{
				// The bar's max is the service's duration, which is the same unit used by
				// getPosition and seekTo.
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					showCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
				else {
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}
				int totalTime = audioService.getDuration();
				if (totalTime > 0) showTotalTime(TimeFormatter.formatTime(totalTime));
				else showTotalTime("0:00");
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				AudioItem currentItem = null;
				if (playlist != null) currentItem = playlist.getItem(trackIndex);
				if (audioCacheService != null && currentItem != null) {
					int seekPosition = audioCacheService.getProgress(currentItem.uri);
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						showCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			// A new listener is set on each call and replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar arg0) { }
				
				@Override
				public void onStartTrackingTouch(SeekBar arg0) { }
				
				@Override
				public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
					// fromUser is true only for drags by the user, so only those seek or save a
					// position. The setProgress calls made by the updaters also fire this
					// listener, but they pass false and are ignored here.
					if (fromUser && audioService != null) {
						boolean isPlayingPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
						boolean playingThisTrack = isPlayingPlaylist && audioService.trackIndex == trackIndex;
						// Dragging seeks the service only when it is on this track. On another
						// track the drag only stores a start position in the cache, and
						// startPlayback later sends the bar's position as SEEK_TO.
						if (playingThisTrack) audioService.seekTo(progress);
						showCurrentTime(TimeFormatter.formatTime(progress));

						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentItemUrl(), progress);
						}
					}
				}
			});
            
            // The pause button shows only when the service is playing this exact track.
            updatePlayPauseButtons(audioService.isPlaying() && playingThisTrack);
		}
	}

	/**
	 * Shows exactly one of play and pause, and points the whole controls row at the matching
	 * listener, so a tap on the row toggles playback.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (controlsView == null) controlsView = findViewById(R.id.buttons);
		if (controlsView != null) controlsView.setOnClickListener(playing ? pauseListener : playListener);
		if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
    
	/**
	 * True when the service holds this playlist, whether or not it is playing.
	 */
	private boolean isPlayingPlaylist() { return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()); }
	/**
	 * Compares indices only and does not look at the service at all.
	 */
	private boolean isPlaylistCurrentTrack() { return playlist != null && playlist.getCurrentIndex() == trackIndex; }
	/**
	 * Like isPlayingPlaylist, but also requires the service's track index to be the shown one.
	 */
	private boolean isPlayingThisTrack() { return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex; }
	/**
	 * Does nothing, and leaves trackIndex unchanged, when the index has no item. Otherwise it
	 * fills the title, the "x of y" position, a relative date and the description, then the
	 * status, total time and stored position, and finally updates the menus and play state from
	 * the service.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				this.trackIndex = trackIndex;
				String title = item.title;
				String description = item.description;
				String date = "";
				// The date is shown relative to now at minute resolution. A date DateParser cannot
				// parse is shown as raw text.
				if (item.date != null && item.date.length() > 0) {
					Date d = DateParser.parse(item.date);
					Date now = new Date();
					if (d != null) {
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						date = item.date;
					}
				}
				
    			TextView titleText = (TextView) findViewById(R.id.title_text);
    			if (titleText != null) titleText.setText(title);

                TextView trackText = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// The position is 1-based: index 0 in a 12-item playlist passes 1 and 12 to
					// the x_of_y string.
					String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackString);
						trackText.setVisibility(View.VISIBLE);
					}
				}
                else {
					if (trackText != null) trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
                }
                else {
					if (dateText != null) dateText.setVisibility(View.GONE);
                }

				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				// A null description is replaced by the no_description string.
				if (descriptionText != null) descriptionText.setText(description != null ? description : getString(R.string.no_description));

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String moreInfoHtml = "";
				if (moreInfoHtml.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(moreInfoHtml);
						artistText.setVisibility(View.VISIBLE);
					}
				}
                else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
                }
				
				refreshCacheStatus(item.uri);

				CacheState cacheStatus = getCacheStatus(item.uri);
				// Hides the download bar unless this item is downloading, so a bar left from
				// another episode does not stay visible.
				if (cacheStatus != CacheState.DOWNLOADING) hideDownloadProgress();

				// TimeText
				if (item.duration > 0) {
					showTotalTime(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
				}

				// Must run after the max is set, or a stored position beyond the old max would be
				// clamped.
				restoreSeekProgress(item.uri);

				updateGotoCurrentTrackItem();
				updateDownloadMenuItems();
				// Runs last, so the service's live state overrides the stored status shown above.
				syncWithService();

				// Activity title for analytics
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ResourceHelper.getResourceName(this, themeResId)).append(")");
			}
		}
	}
    /**
     * Uses the same state-to-status mapping as the STATE_CHANGED branch, but reads the state from
     * the bound service instead of a broadcast.
     */
    private void syncWithService() {
        // Sync with central service
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            PlaybackState state = audioService.getState();
			CacheState cacheStatus;
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
				cacheStatus = resolveCacheStatus(getCurrentItemUrl(), CacheState.PLAYING);
            }
            else if (state == PlaybackState.Paused) {
                startBlinking();
				cacheStatus = CacheState.PAUSED;
            }
            else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
				cacheStatus = resolveCacheStatus(getCurrentItemUrl(), CacheState.STOPPED);
            }
			else {
				if (state == PlaybackState.Preparing) {
					stopBlinking();
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
						if (currentItem != null &&
							currentItem.isRemote() &&
							(audioCacheService == null || !audioCacheService.isCached(currentItem.uri))) {
							showStatusText(getString(R.string.buffering));
						}
					}
				}
				// Preparing, and any other state, leaves the status text as it is, apart from the
				// buffering message.
				return;
			}
			showCacheStatus(cacheStatus);
        }
    }
	/**
	 * Unlike onPrepareOptionsMenu, this changes only the items whose visibility differs and
	 * rebuilds the menu only if one did, so frequent progress broadcasts do not redraw it each
	 * time. Here cancel shows only while the status is DOWNLOADING.
	 */
	private void updateDownloadMenuItems() {
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentItemUrl();
			AudioItem item = playlist.getItem(trackIndex);

			boolean streaming = item != null && item.isRemote();
			boolean canDownload = streaming && !audioCacheService.isCached(uri);

			boolean redraw = false;
		
			if (downloadItem != null) {
				boolean newVisible = canDownload && canDownload(uri);
				if (downloadItem.isVisible() != newVisible) {
					downloadItem.setVisible(newVisible);
					redraw = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean newVisible = canDownload && isDownloading(uri);
				if (cancelDownloadItem.isVisible() != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					redraw = true;
				}
			}

			if (deleteItem != null) {
				boolean newVisible = streaming && audioCacheService.isCached(getCurrentItemUrl());
				if (deleteItem.isVisible() != newVisible) {
					deleteItem.setVisible(newVisible);
					redraw = true;
				}
			}

			if (redraw) supportInvalidateOptionsMenu();
		}
		else {
			boolean redraw = false;
		
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				redraw = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				redraw = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				redraw = true;
			}
			
			if (redraw) supportInvalidateOptionsMenu();
		}
	}
	/**
	 * False without a cache service, otherwise true only for the DOWNLOADING status.
	 */
	private boolean isDownloading(String fullUrl) {
		if (audioCacheService == null) return false;
		return audioCacheService.getStatus(fullUrl) == CacheState.DOWNLOADING;
	}
	/**
	 * Like isDownloading, but a download that is queued and not yet running also counts.
	 */
	private boolean isQueuedOrDownloading(String fullUrl) {
		if (audioCacheService == null) return false;
		CacheState status = audioCacheService.getStatus(fullUrl);
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}

	/**
	 * Allows a new download for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so
	 * for example NONE, CANCELLED and ERROR allow one. Returns false without a cache service.
	 */
	private boolean canDownload(String fullPath) {
		if (audioCacheService == null) return false;
		CacheState status = audioCacheService.getStatus(fullPath);
		return status != CacheState.QUEUED &&
				status != CacheState.DOWNLOADING &&
				status != CacheState.DOWNLOADED &&
				status != CacheState.PLAYING;
	}
	/**
	 * NONE stands in for every item while the cache service is not bound.
	 */
	private CacheState getCacheStatus(String fullPath) {
		if (audioCacheService != null) return audioCacheService.getStatus(fullPath);
		return CacheState.NONE;
	}
	/**
	 * Prefers the cache service's status and uses the fallback only for NONE. A stored DOWNLOADED
	 * stays DOWNLOADED, while NONE with fallback PLAYING becomes PLAYING.
	 */
	private CacheState resolveCacheStatus(String fullPath, CacheState fallbackStatus) {
		CacheState state = CacheState.NONE;
		if (audioCacheService != null) state = audioCacheService.getStatus(fullPath);
		if (state != CacheState.NONE) return state;
		return fallbackStatus;
	}
	/**
	 * Does nothing without a cache service, so the status line keeps its current text.
	 */
	private void refreshCacheStatus(String fullPath) {
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(fullPath);
			showCacheStatus(status);
		}
	}
	/**
	 * A stored position of 0 or less, or a missing seek bar, resets to 0:00. Nothing happens while
	 * the cache service is unbound.
	 */
	private void restoreSeekProgress(String fullPath) {
		if (audioCacheService != null) {
			int seekPosition = audioCacheService.getProgress(fullPath);
			if (seekPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekPosition);
				showCurrentTime(TimeFormatter.formatTime(seekPosition));
			}
			else resetSeekBar();
		}
	}
	/**
	 * Picks how to play the shown track. Local and asset items, and remote items already cached,
	 * play through the service. Uncached remote items stream in STREAM mode and otherwise go to
	 * the cache service as a download.
	 */
	private void startPlayback(PlayerType intentPlaybackMode) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				// Hand our playlist to the service
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					Intent intent;
					if (currentItem.isLocal() || currentItem.isAsset()) {
						// Use service intent
						intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
						// Starts from the seek bar's position and also stores it in the cache, so
						// the same point is restored later.
						int seekPosition = getSeekPosition();
						intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
						if (audioCacheService != null) audioCacheService.setProgress(currentItem.uri, seekPosition);
						
						showCacheStatus(CacheState.PLAYING);
						
						startAndBind(intent);
					}
					else if (currentItem.isLiveStream() || !currentItem.isRemote()) { }
					else if (audioCacheService != null) {
						if (audioCacheService.isCached(currentItem.uri)) {
							intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(currentItem.uri, seekPosition);
							
							// Shows STREAMING if the service is already streaming this very file,
							// otherwise PLAYING.
							showCacheStatus((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
											? CacheState.STREAMING
											: CacheState.PLAYING);
							
							startAndBind(intent);
						}
						else if (intentPlaybackMode == PlayerType.STREAM) {
							// Use service intent
							intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(currentItem.uri, seekPosition);
							
							// The reverse choice: shows PLAYING only if the service already plays
							// this file from a non-streaming source.
							showCacheStatus((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming())
											? CacheState.PLAYING
											: CacheState.STREAMING);
							
							startAndBind(intent);
						}
						else {
							// An item that is queued, downloading, downloaded or playing is not
							// downloaded again.
							if (!canDownload(currentItem.uri)) return;
							
							// Download and play through the cache service
							String fromUri = currentItem.uri;
							if (fromUri == null || fromUri.length() <= 0) return;
							// A download needs external storage. The position is stored first, and
							// a false result from startDownload is reported with a toast.
							if (StorageUtils.isExternalStorageAvailable()) {
								audioCacheService.setProgress(currentItem.uri, getSeekPosition());
								
								boolean result = audioCacheService.startDownload(fromUri, true);
								if (!result) Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
							else Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
					else Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	/**
	 * Returns the seek bar's progress, or 0 if the layout has no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	/**
	 * Pauses only when the service is on the shown track. PAUSED is stored in the cache before the
	 * PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
			boolean playingThisTrack = isPlayingPlaylist && audioService.trackIndex == trackIndex;
			if (playingThisTrack) {
				if (audioCacheService != null) audioCacheService.setStatus(getCurrentItemUrl(), CacheState.PAUSED);
				Intent intent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}
	/**
	 * STOPPED and READY clear the status line. Every other state shows its own label.
	 */
	private void showCacheStatus(CacheState status) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusText.setText("");
			}
			else statusText.setText(status.getLabel(this));
		}
	}
	/**
	 * These helpers cache the view on first lookup and do nothing if the layout lacks it.
	 */
	private void showTotalTime(String time) {
		if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) totalTimeText.setText(time);
	}
	private void showCurrentTime(String time) {
		if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) currentTimeText.setText(time);
	}
	private void showStatusText(String text) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) statusText.setText(text);
	}
	private void hideDownloadProgress() {
		if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
	}
	/**
	 * Also resets the time text to 0:00, even when no seek bar is found.
	 */
	private void resetSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		showCurrentTime("0:00");
	}
	/**
	 * Looks the bar up again after onStop has cleared it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}
	/**
	 * Rebuilds the menu only when the visibility actually changes. For example, with the service
	 * on this playlist at index 4 while index 1 is shown, the item becomes visible.
	 */
	private void updateGotoCurrentTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			boolean newVisible = audioService != null &&
								trackIndex != -1 &&
								isPlayingPlaylist() &&
								!isPlaylistCurrentTrack();
			if (isVisible != newVisible) {
				gotoCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Created on the thread that builds the activity and used to post the delayed status restore
	 * after a delete.
	 */
	private final Handler uiHandler = new Handler();
	

	// Toggles the current time's visibility while playback is paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		// Each tick flips statusVisible and shows or hides the time to match. Nothing happens
		// until currentTimeText has been looked up.
		@Override public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});
	/**
	 * Flipped on every blink tick. It holds whether the next tick makes the time visible.
	 */
	private boolean statusVisible;
	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}
	/**
	 * Forces the time visible after stopping, so a stop between ticks cannot leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeText != null) {
			blinkTask.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Context menus are built fresh on every long press, but this still keeps any id from being
	 * added twice.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int stringId) {
		if (menu.findItem(itemId) == null) menu.add(0, itemId, 0, stringId);
	}

	/**
	 * -1 means "use the toolbar theme's text colour". If that theme attribute resolves to 0,
	 * currentColor keeps its previous value. Because opaque white is also -1, an explicit white is
	 * treated the same as -1. The colour tints both buttons with SRC_IN and colours five text
	 * views.
	 */
	private void applyColors(int foregroundColor) {
		if (foregroundColor == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				foregroundColor = ThemeUtils.getTextColor(this, themeId);
				currentColor = foregroundColor;
			}
		}
		else {
			currentColor = foregroundColor;
		}
		
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(currentColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(currentColor);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(currentColor);
		}
		
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(currentColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(currentColor);
		}
	}
	/**
	 * A swatch colour of -1 leaves the backgrounds unchanged, but the text colour is always passed
	 * on to applyColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) episodeHeader.setBackgroundColor(toolbarColor);
		}
		applyColors(textColor);
	}
	/**
	 * The screen's title string is used as its analytics title.
	 */
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast_1620301620_2fe1207c77_activity_title); }
	/**
	 * Loads the banner again once the base activity signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadBanner(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
