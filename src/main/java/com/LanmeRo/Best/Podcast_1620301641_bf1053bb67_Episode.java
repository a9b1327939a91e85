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
 * Detail screen for one episode of the current podcast playlist. It binds the audio service and
 * the audio cache service between onStart and onStop, and listens to their local broadcasts to
 * keep the play state, seek bar, status text and menus in step with the displayed track.
 */
public class Podcast_1620301641_bf1053bb67_Episode extends AndromoActivity {


    /**
     * Preloaded into the cache service on connect and on every start. LOADED broadcasts are
     * accepted for this name or for "audio_cache.dat".
     */
    private final static String AUDIO_CACHE_FILE = "Podcast_1620301641_bf1053bb67_cache.dat";

    // Player type this activity uses with the audio service
    private static final int PODCAST_PLAYER_TYPE = 2;

    // Context menu IDs
	private static final int CTX_MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int CTX_MENU_ITEM_DOWNLOAD = 12;
	private static final int CTX_MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int CTX_MENU_ITEM_STREAM = 14;
	private static final int CTX_MENU_ITEM_PLAY = 15;
	private static final int CTX_MENU_ITEM_PAUSE = 16;
	private static final int CTX_MENU_ITEM_STOP = 17;
	private static final int CTX_MENU_ITEM_REWIND = 18;
	private static final int CTX_MENU_ITEM_DELETE = 19;

	/** Whether downloading is available */
    private static boolean canDownload = true;

	// Themes
    int themeId = -1;       // -1 => not initialized

	// References to views
	private View buttonsContainer;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ProgressBar downloadProgress;
	private TextView statusView;

	private SeekBar seekBar;

	// Menu items
    private MenuItem currentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private boolean shareEnabled = true;


	// The current track
    private int trackIndex = -1;

    private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Set when bindService has been called but the connection has not arrived yet.
	 */
	private boolean bindingRequested;


	private AudioCacheService audioCacheService;
	private boolean cacheServiceConnected;
	private boolean cacheBindingRequested;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;


    // Used to post delayed status updates
	private final Handler handler = new Handler();

	// Tint
	private int tintColor = 0xDFFFFFFF;     // pale white
	private int swatchColor;

	
	// Activity classification method
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Activity title for analytics
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1620301641_bf1053bb67_activity_title);
	}
	
	// Activity type for analytics
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	// Helper deciding whether the parent activity can be reached
	private static ActivityHelper parentReachability = new ActivityHelper();
	
	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1620301641_bf1053bb67_activity_title);

        // Inflate the music controls layout
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);

            // Set inflated id
            viewStub.setInflatedId(-1);     // Disable the id being reassigned

            // Inflate the layout
            View inflatedView = viewStub.inflate();

            // Hide the view stub if the view has not been inflated
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

		// Store references to views
		if(playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if(pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsContainer == null) {
			buttonsContainer = findViewById(R.id.buttons);
		}
		if (buttonsContainer != null) {
			registerForContextMenu(buttonsContainer);
		}

		// Get the theme ID
		if (themeId == -1) {
			themeId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301641_bf1053bb67");
		}

		// Check saved instance data
		if (savedInstanceState != null) {

			// Bundle.getInt returns 0 if "Track" is missing. The restored index is shown here only
			// if a playlist is already set; otherwise onStart shows it once the playlist is
			// loaded.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
			    showTrack(trackIndex);
			}
		}

        if (playlist != null && trackIndex == -1) {
            // Use the current track item
            Intent intent = getIntent();
            if (intent != null) {
                // This local variable shadows the field. showTrack stores the index in the field
                // only if the playlist has an item there.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // Load the last playlist used and update the playlist button text
                playlist = Podcast_1620301641_bf1053bb67_PlaylistManager.getCurrentPlaylist();

                showTrack(trackIndex);
            }
        }

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Make sure the hardware volume affects the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply tints
		applyTint(-1);
	}

    // Toggles the visibility of the current time display
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick applies the flag and then flips it, so the time alternates between
                // visible and invisible. It is stopped on pause.
                currentTimeView.setVisibility(showStatusText ? View.VISIBLE : View.INVISIBLE);
                showStatusText = !showStatusText;
            }
        }
    });

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
		    // Make sure seek bar and audio service are both initialized
			if (seekBar != null && audioService != null) {
                // Make sure the player is currently playing or paused
			    if (audioService.isPlaying() || audioService.isPaused()) {
                    // Make sure the current playlist is being played
                    boolean samePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());

                    // Update progress only if this episode is currently playing
                    boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;
                    if (sameTrack) {
                        // Get the current progress
                        int progressPosition = audioService.getPosition();

                        // Update the seek bar
                        if (progressPosition > 0) {
                            seekBar.setProgress(progressPosition);

                            // Update the time display
                            String pos = TimeFormatter.formatTime(progressPosition);
                            setCurrentTime(pos);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // Schedule the next update
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
			}
		}
	};

    private SeekBar getSeekBar()
    {
        // The field is cleared in onStop, so the view is looked up again after a restart.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

	// Playback mode for displaying the correct status
	private PlayerType playMode = PlayerType.STREAM;        // After preferences are loaded

	// Service connection
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder baseBinder) {
            ServiceBinder binder = (ServiceBinder) baseBinder;
			// The binder only holds a reference to the service, and get() can return null. In that
			// case this returns before serviceBound is set, so nothing treats the service as
			// connected.
			audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) return;

			serviceBound = true;

			// Setup the seek bar
			setupSeekBar();

            // Update the display
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service has no tracks, it takes this screen's playlist and the podcast
                // player type. This keeps later track indices pointing into the same list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Play the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                } else if (playlist.isSameAs(servicePlaylist)) {
				    // Use the same playlist object as the service
				    playlist = servicePlaylist;
			    } else {
			        // Play the selected playlist if the service is not playing it
                    // (but also if it isn't still preparing something)
                    if (servicePlaylist.playbackState != PlaybackState.Playing &&
                            servicePlaylist.playbackState != PlaybackState.Preparing &&
                            servicePlaylist.playbackState != PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }
                }

                // Recreate the menus to update the list of playlists
                supportInvalidateOptionsMenu();

                // See if the service is paused on the current track
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == PlaybackState.Paused) {
                    AudioItem servicePlaylistItem = playlist.getCurrentItem();
                    if (servicePlaylistItem == null) {
                        return;
                    }

                    // The same track is current, so show it as paused
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (servicePlaylistItem.isSameAs(currentTrack)) {
                        stopStatusBlink();
                    }
                }
            } else {
			    // No current playlist - update the display
			    Playlist servicePlaylist = audioService.getPlaylist();
			    // With no playlist of its own, the screen adopts the service's playlist only if it
			    // is non-empty, was started with the podcast player type and names this class as
			    // its owner, either by exact class name or by the owner name contained in it.
			    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == PODCAST_PLAYER_TYPE) {
    				String classname = Podcast_1620301641_bf1053bb67_Episode.this.getClass().getName();
			        if (classname.equals(servicePlaylist.className) || classname.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
			audioService = null;
		}
	};

	// Audio cache service connection
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder baseBinder) {
            ServiceBinder binder = (ServiceBinder) baseBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheServiceConnected = true;

            if (audioCacheService != null) {
                // The current file is set before preload so the preloaded data goes with that file
                // name.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload(AUDIO_CACHE_FILE);

                // Update all displays
			    if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
    		        if (item != null) {
    		            updateCacheState(item.uri);
                		// While the service is playing this very track, the live position comes
                		// from the service. The stored progress is restored only when it is not.
                		boolean isService = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                		if (!isService) restoreCachedProgress(item.uri);
                    }
                    updateMenuItems();
                }
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};


	// Start the audio player service
	private void launchAudioService(Intent intent) {
	    startService(intent);

        // startService keeps the service running after this activity unbinds. Binding is requested
        // only once. When already bound, onServiceConnected will not run again, so the seek bar is
        // refreshed here instead.
        if (!serviceBound) {
            bindingRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running yet.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else setupSeekBar();
	}


	// Click listener for play button
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
		    // Play according to the preferences
			playWithMode(playMode);

            getActivityTitleForAnalytics();
		}
	}
	private PlayClickListener playClickListener = new PlayClickListener();

    // Click listener for pause button
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Play the current track based on the provided mode
	 * @param mode The playback mode determining whether streaming/downloading is used
	 */
	private void playWithMode(PlayerType mode) {
        if (playlist == null) return;

	    // Select the track before playing it
        if (playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Hand the playlist to the service
                audioService.setPlaylist(playlist);
                audioService.playerType = PODCAST_PLAYER_TYPE;
                audioService.setActive(true);
            }

            // Start the playlist
            AudioItem itemInfo = playlist.getItem(trackIndex);
            if (itemInfo == null) return;
            // Local files and assets skip the cache service entirely. The current seek bar
            // position goes into the intent, and is also stored as cached progress when the cache
            // service is bound.
            if (itemInfo.isLocal() || itemInfo.isAsset()) {
                // Local file - just play it
                Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);

                // Remember the starting position in the cache
                int seekPosition = getSeekPosition();
                intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(itemInfo.uri, seekPosition);
                }

                showStatus(CacheState.PLAYING);

                launchAudioService(intent);
            } else if (itemInfo.isAsset()) {
                // Audio resources are not played here
            } else if (itemInfo.isRemote()) {
                // Remote items need the cache service to decide between cached, streamed and
                // downloaded playback, so without it only a toast is shown.
                if (audioCacheService == null) {
                    Toast.makeText(this,
                            R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Check the cache first and play the local file if it is
                // available otherwise depending on the mode either stream
                // the file or download it first
                boolean cached = audioCacheService.isCached(itemInfo.uri);

                if (cached) {
                    // Start the audio service
                    Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);

                    // Remember the starting position in the cache
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(itemInfo.uri, seekPosition);

                    // The status reads STREAMING only if the service is already streaming this
                    // same file. Any other cached start shows PLAYING.
                    CacheState status = audioService != null &&
                            isCurrentFile(audioService.getCurrentItem().uri) &&
                            audioService.isStreaming()
                            ? CacheState.STREAMING : CacheState.PLAYING;
                    showStatus(status);

                    launchAudioService(intent);
                } else if (mode == PlayerType.STREAM) {
                    // Start the audio service
                    Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);

                    // Remember the starting position in the cache
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress(itemInfo.uri, seekPosition);

                    // This is the mirror of the cached branch: PLAYING only if the service is
                    // already playing a cached copy of this file, otherwise STREAMING.
                    CacheState status = audioService != null &&
                            isCurrentFile(audioService.getCurrentItem().uri) &&
                            !audioService.isStreaming()
                            ? CacheState.PLAYING : CacheState.STREAMING;
                    showStatus(status);

                    launchAudioService(intent);

                } else {
                    // See if the file is currently downloadable
                    if (isDownloadable(itemInfo.uri)) {
                        String url = itemInfo.uri;
                        if (url != null && url.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                // Start the download
                                audioCacheService.setProgress(itemInfo.uri, getSeekPosition());
                                boolean downloadSuccessful = audioCacheService.startDownload(url, true);
                                if (!downloadSuccessful) {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    // Show the play or pause button depending on whether this item is playing
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Views are looked up lazily because this can run before onCreate's lookups or after
        // onStop.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (buttonsContainer == null) buttonsContainer = findViewById(R.id.buttons);
	    if (buttonsContainer != null) {
			// Exactly one of play and pause is visible. Tapping the container does whatever the
			// visible button would do.
			buttonsContainer.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }


	/**
	 * Check if the provided audio item is currently downloadable
	 * @param fromUri The audio item to download
	 * @return True if the item is downloadable
	 */
	private boolean isDownloadable(String fromUri) {
	    // Without the cache service nothing counts as downloadable. Any other status, such as
	    // NONE, CANCELLED or ERROR, allows a new download.
	    if (audioCacheService == null) return false;

        CacheState status = audioCacheService.getStatus(fromUri);
        return  (status != CacheState.QUEUED &&
                status != CacheState.DOWNLOADING &&
                status != CacheState.DOWNLOADED &&
                status != CacheState.PLAYING);
    }

	// Go to a particular track
	private void showTrack(final int index) {
	    // An index with no item changes nothing, and trackIndex keeps its old value.
	    if (playlist == null) return;
	    final AudioItem item = playlist.getItem(index);
	    if (item == null) return;

	    trackIndex = index;

		String name = item.title;
		String description = item.description;
		String pubDateTime = "";
		String pubDt = item.date;
		if (pubDt != null && pubDt.length() > 0) {
			// A date that DateParser cannot read is shown as the raw feed text. A readable one is
			// shown relative to now at minute resolution.
			Date pubDate = DateParser.parse(pubDt);
			Date now = new Date();
			if (pubDate != null) {
				pubDateTime = DateUtils.getRelativeTimeSpanString(
						pubDate.getTime(),
						now.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				pubDateTime = pubDt;
			}
		}

		TextView view = findViewById(R.id.title_text);
		if (view != null) view.setText(name);

		// Set the track text
        view = findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The position is 1-based: index 2 in a 7-item playlist passes 3 and 7.
			String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (view != null) {
				view.setText(text);
				view.setVisibility(View.VISIBLE);
			}
		} else {
			if (view != null) view.setVisibility(View.GONE);
		}

		view = findViewById(R.id.date_text);
		if (pubDateTime != null && pubDateTime.length() > 0) {
			if (view != null) {
				view.setText(pubDateTime);
				view.setVisibility(View.VISIBLE);
			}
		} else {
			if (view != null) view.setVisibility(View.GONE);
		}

        view = findViewById(R.id.description_text);
		if (view != null) view.setText(description != null ? description : getString(R.string.no_description));

		TextView artistTitle = findViewById(R.id.artist_heading);
		View artistSeparator = findViewById(R.id.artist_line);
		TextView artistTextView = findViewById(R.id.artist_text);
		String artists = "";
		// artists is always empty here, so the artist heading, line and text are always hidden.
		if (artists.length() > 0) {
			if (artistTitle != null) artistTitle.setVisibility(View.VISIBLE);
			if (artistSeparator != null) artistSeparator.setVisibility(View.VISIBLE);
			if (artistTextView != null) {
				artistTextView.setText(artists);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistTitle != null) artistTitle.setVisibility(View.GONE);
			if (artistSeparator != null) artistSeparator.setVisibility(View.GONE);
			if (artistTextView != null) artistTextView.setVisibility(View.GONE);
		}

        // Show the cache state and hide the download progress bar
        // unless the file is downloading
        updateCacheState(item.uri);
        // The progress bar stays visible only while this file is downloading.
        CacheState state = getCacheState(item.uri);
        if (state != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Set the total time
        if (item.duration > 0) {
            String durationText = TimeFormatter.formatDuration(item.duration);
            setTotalTime(durationText);
            if (getSeekBar() != null) {
                // Feed durations are in seconds and the seek bar works in milliseconds, so 95 s
                // gives a max of 95000. setupSeekBar later replaces this with the service's own
                // duration once the track is prepared.
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Restore the file's progress from the cache
        restoreCachedProgress(item.uri);

        // Update the menu item visibility
        updateGotoTrackItem();
        updateMenuItems();

        // Synchronize with the current service values
        syncWithService();

        getActivityTitleForAnalytics();
		String analyticsText = "Podcast (" + ResourceHelper.getResourceName(this, themeId) + ")";
	}

	// Return true if the service is playing this playlist
	private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

	// Check if a file is currently downloading
	private boolean isDownloading(String url) {
	    if (audioCacheService == null) return false;

	    return audioCacheService.getStatus(url) == CacheState.DOWNLOADING;
	}

	// Check if we are currently on the playing track
	private boolean isCurrentTrack() {
	    return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    // Check if a file is currently queued or downloading
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null) return false;

        CacheState status= audioCacheService.getStatus(url);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

	// Check if we are currently playing this playlist and track
	private boolean isPlayingCurrentTrack() {
	    return audioService != null && playlist != null &&
	            playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

	/**
	 * Check if the specified file is the same as the current file being displayed
	 * @param url The URL of the file to check
	 * @return True if it is the current file
	 */
	private boolean isCurrentFile(String url) {
		// Null or empty URLs never match. getCurrentFileUrl returns "" when nothing is displayed,
		// so nothing matches then.
		return url != null && url.length() > 0 &&
                url.equals(getCurrentFileUrl());
	}

	// Return the cache state of the provided file
	private CacheState getCacheState(String url) {
        return audioCacheService != null ? audioCacheService.getStatus(url) : CacheState.NONE;
    }

	// Return the cache state of the provided file, or the fallback state if it has none
	private CacheState resolveCacheState(String url, CacheState fallback) {
        CacheState state = audioCacheService != null ? audioCacheService.getStatus(url) : CacheState.NONE;
        // NONE, also returned when the cache service is unbound, falls back to the state the
        // caller supplies.
        if (state != CacheState.NONE) {
            return state;
        }
        return fallback;
    }

    // Pause playback
    private void pausePlayback() {
        // Pause the playback
        if (isServicePlayingPlaylist() && audioService.trackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUrl(), CacheState.PAUSED);
            }

            Intent intent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    // Return the current position of the seek bar or 0 if not available
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            // The value is in milliseconds and is sent as SEEK_TO when playback starts.
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Return the URL of the currently displayed audio file.
     * @return The URL of the currently displayed audio file, or an empty string
     */
    private String getCurrentFileUrl() {
        // Returns "" rather than null, so callers can compare and pass it on without null checks.
        if (playlist == null) return "";

        AudioItem item = playlist.getItem(trackIndex);
        return item != null ? item.uri : "";
    }

    // Hide the download progress bar
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

	// Show the cache state of the current file
	private void updateCacheState(String fileName) {
        if (audioCacheService != null) {
            CacheState status = audioCacheService.getStatus(fileName);
            showStatus(status);
        }
    }

	// Restore the progress of the current file from the cache
	private void restoreCachedProgress(String fileName) {
        if (audioCacheService == null) return;

        int pos = audioCacheService.getProgress(fileName);
        // Stored progress of 0 or less puts the seek bar and time display back to 0:00.
        if (pos > 0 && getSeekBar() != null) {
            seekBar.setProgress(pos);
            String curPos = TimeFormatter.formatTime(pos);
            setCurrentTime(curPos);
        } else if (getSeekBar() != null) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
        }
    }

	// Update the visibility of the current track item
    private void updateGotoTrackItem() {
        if (currentTrackItem != null) {
            // Hide the current track option when this is the current track
            boolean curVis = currentTrackItem.isVisible();
            boolean newVis = false;
            // The item is shown only while the service plays this playlist and its current index
            // differs from the displayed track.
            if (audioService != null && trackIndex != -1) {
                newVis = isServicePlayingPlaylist();

                // Hide the current track option if it is the current track
                if (newVis && isCurrentTrack()) {
                    newVis = false;
                }
            }

            // Recreate the menus if the visibility has changed
            if (curVis != newVis) {
                currentTrackItem.setVisible(newVis);
                supportInvalidateOptionsMenu();
            }
        }

    }

	// Set the total time text view
	private void setTotalTime(String totalTime) {
		// Update the time display
		if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
	}

	// Update menu items
    private void updateMenuItems() {
        // Return if the service or views are not loaded
        if (audioCacheService == null || playlist == null) {
            // Hide the menu items
            boolean changed = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }

            if (changed) {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        String fileUrl = getCurrentFileUrl();
        AudioItem info = playlist.getItem(trackIndex);

        boolean change = false;

        // Downloadable audio
        boolean downloadable = info != null && info.isRemote() && !audioCacheService.isCached(fileUrl);
        if (downloadItem != null) {
            boolean curVis = downloadItem.isVisible();
            boolean newVis = downloadable && isDownloadable(fileUrl);
            if (curVis != newVis) {
                downloadItem.setVisible(newVis);
                change = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean curVis = cancelDownloadItem.isVisible();
            boolean newVis = downloadable && isDownloading(fileUrl);
            if (curVis != newVis) {
                cancelDownloadItem.setVisible(newVis);
                change = true;
            }
        }
        if (deleteItem != null) {
            boolean curVis = deleteItem.isVisible();
            boolean newVis = info != null && info.isRemote() && audioCacheService.isCached(getCurrentFileUrl());
            if (curVis != newVis) {
                deleteItem.setVisible(newVis);
                change = true;
            }
        }

        // Update the activity if anything changed
        if (change) {
            supportInvalidateOptionsMenu();
        }
    }

	// Set the current time text view
	private void setCurrentTime(String currentTime) {
		// Update the time display
		if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
	}

	// Synchronize with the service's current state
	private void syncWithService() {
	    if (audioService == null) return;

	    // The pause button shows whenever the service is playing, whichever track that is.
	    updatePlayPauseButtons(audioService.isPlaying());

		CacheState state;
		PlaybackState serviceState = audioService.getState();
		if (serviceState == PlaybackState.Playing) {
			setupSeekBar();

			startStatusBlink();

			state = resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING);
			showStatus(state);
		} else if (serviceState == PlaybackState.Paused) {
			stopStatusBlink();

			state = CacheState.PAUSED;
			showStatus(state);
		} else if (serviceState == PlaybackState.Stopped) {
			// A stopped service resets the displayed position to 0:00 and blinks the time.
			resetProgress();

			startStatusBlink();

			state = resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED);
			showStatus(state);
		} else if (serviceState == PlaybackState.Preparing) {
            startStatusBlink();

            // Set the buffering text
            if (playlist != null) {
                AudioItem itemInfo = playlist.getItem(trackIndex);
                if (itemInfo != null) {
                    // The buffering text is shown only for remote items that are not cached,
                    // because cached items start without network buffering.
                    boolean cached = itemInfo.isRemote() && audioCacheService != null && audioCacheService.isCached(itemInfo.uri);
                    if (itemInfo.isRemote() && !cached) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
	}

	// Reset the progress to the start
	private void resetProgress() {
	    if (seekBar == null) seekBar = findViewById(R.id.seekbar);
	    if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	// Setup the seek bar
	private void setupSeekBar() {

        // The view is always looked up again, because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
		// Without a bound audio service nothing here runs, not even the drag listener below.
		if (seekBar == null || audioService == null) return;

		// Make sure the current playlist is being played
		boolean samePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());

		// Make sure showing the same track as the one being played
		// by the service
		boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;

		// Live values are used only when the service has prepared this same playlist and track.
		// Otherwise the stored progress for the displayed file is shown.
		if (audioService.isPrepared() && sameTrack) {
			// Update progress
			// The service is playing this file
			int progressMax = audioService.getDuration();
			seekBar.setMax(progressMax);

			int progressPosition = audioService.getPosition();
			String curPos = "";
			if (progressPosition > 0) {
				seekBar.setProgress(progressPosition);
				curPos = TimeFormatter.formatTime(progressPosition);
			} else {
				seekBar.setProgress(0);
				curPos = "0:00";
			}
			setCurrentTime(curPos);

			// Set the total time
			int totalMilli = audioService.getDuration();
			String totalTime = "0:00";
			if (totalMilli > 0) totalTime = TimeFormatter.formatTime(totalMilli);
			setTotalTime(totalTime);

			// If we are currently playing this song, start a task to update the progress
			if (audioService.isPlaying()) {
				// This starts the once-a-second progressUpdater loop.
				seekBar.postDelayed(progressUpdater, 1000);
            }
		} else {
			// The player is stopped or previewing, show progress if the
			// current progress can be restored from the cache

            AudioItem itemInfo = null;
            if (playlist != null) {
                itemInfo = playlist.getItem(trackIndex);
            }

            // Try getting the progress from the cached audio
			if (audioCacheService != null && itemInfo != null) {
				int cachedProgress = audioCacheService.getProgress(itemInfo.uri);

				// Update the seek bar
				if (cachedProgress > 0) {
					seekBar.setProgress(cachedProgress);
						
					// Update the time display
					String curPos = TimeFormatter.formatTime(cachedProgress);
					setCurrentTime(curPos);
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}

		// Add a listener to handle the seek bar being dragged
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress set from code does not seek or store anything. Only user drags do.
				if (!fromUser) return;

				// Update the service progress
				if (audioService != null) {
					// Only update if this audio item is currently playing
					boolean samePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
					// A drag seeks the service only when it is on this same track. The position is
					// stored in the cache in every case, so the next play starts from the dragged
					// point.
					if (samePlaylist && audioService.trackIndex == trackIndex) {
						audioService.seekTo(progress);
					}

					// Update the time display
					String curPos = TimeFormatter.formatTime(progress);
					setCurrentTime(curPos);

                    // Update the progress in the cache regardless
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileUrl(), progress);
                    }
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Do nothing
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Do nothing
			}
		});

		updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
	}

	private boolean showStatusText;

	private void showStatus(CacheState state) {
	    if (statusView == null) {
			statusView = findViewById(R.id.status_text);
		}

		if  (statusView != null) {
	    	// STOPPED and READY show an empty status line, not their text.
	    	if (state == CacheState.STOPPED || state == CacheState.READY) {
	    		statusView.setText("");
			} else {
				statusView.setText(state.getLabel(this));
			}
		}
	}

	private void setStatusText(String status) {
		if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }

		if (statusView != null) {
            statusView.setText(status);
        }
	}

	private void stopStatusBlink() {
		if (statusBlinker != null) statusBlinker.stop();
	}

	private void startStatusBlink() {
		// Nothing blinks until the time view has been looked up, for example by setCurrentTime.
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		} 		
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references let updateMenuItems and onPrepareOptionsMenu toggle visibility without
        // looking the items up again.
        currentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem= menu.findItem(R.id.delete);

        // When enabled, share is always shown in the action bar with its own icon. When disabled,
        // it is removed from the menu.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide the Goto Current Track item unless the service is currently playing the current playlist
        if (currentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean visible = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // -1 means the playlist has no current track.
                visible = visible && currentTrack != -1 && currentTrack != trackIndex;
                currentTrackItem.setVisible(visible);
            } else {
                currentTrackItem.setVisible(false);
            }
        }

        // Handle enabling/disabling the menu items for downloading based on
        // whether the file is already downloading or not
        if (canDownload && audioCacheService != null && playlist != null) {
            // Get the current URL
            String fileUrl = getCurrentFileUrl();
            AudioItem info = playlist.getItem(trackIndex);

            // Enable/disable downloadable audio menu items based on whether the item can be downloaded and played
            boolean downloadable = info != null && info.isRemote() && !audioCacheService.isCached(fileUrl);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(fileUrl));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(info != null && info.isRemote() && audioCacheService.isCached(getCurrentFileUrl()));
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
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		String title;
		switch (item.getItemId())
		{
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
			case R.id.stop:
				if (isServicePlayingPlaylist()) {
                    // Stop the current player
                    intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
				return true;
			case R.id.rewind:
				// Set the user progress to zero
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);

					// Remember the reset position in the cache
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
					
					// Update the display
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
					    seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
            case R.id.download:
                // Without a bound cache service, the download is requested by intent instead, with
                // AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
			// The shared text is "title (author, publisher, date) url", with missing parts left
			// out. For example "Ep 5", "A" and "P" with no date give "Ep 5 (A, P) url". A date
			// DateParser cannot read is left out.
			case R.id.share:
				// Share the current file
                // Get the URL for the file
                String url = "";

                // The activity title is shared only when no playlist is loaded.
                title = getTitle().toString();
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        String trackItemTitle = "";

                        trackItemTitle = trackItem.title;
                        url = trackItem.uri;

                        String author = trackItem.author;
                        String publisher = trackItem.author;
                        String pubDateString = trackItem.date;

                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasPublisher = publisher != null && publisher.length() > 0;
                        boolean hasDate = pubDateString != null && pubDateString.length() > 0;

                        if (hasAuthor || hasPublisher || hasDate) {
                            trackItemTitle = trackItemTitle + " (";
                            if (hasAuthor) {
                                trackItemTitle = trackItemTitle + author;
                                if (hasPublisher) {
                                    trackItemTitle = trackItemTitle + ", " + publisher;
                                }
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(pubDateString);
                                    if (pubDate != null) {
                                        trackItemTitle = trackItemTitle + ", " +
                                                DateUtils.formatDateTime(this, pubDate.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPublisher) {
                                trackItemTitle = trackItemTitle + publisher;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(pubDateString);
                                    if (pubDate != null) {
                                        trackItemTitle = trackItemTitle + ", " +
                                                DateUtils.formatDateTime(this, pubDate.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDate = DateParser.parse(pubDateString);
                                if (pubDate != null) {
                                    trackItemTitle = trackItemTitle +
                                            DateUtils.formatDateTime(this, pubDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE |
                                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackItemTitle = trackItemTitle + ")";
                        }

                        trackItemTitle = trackItemTitle + " ";
                        url = trackItemTitle + url;
                    }
                    title = url;
                }

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, title));
				startActivity(intent);
				return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, so a toast is shown.
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId())
		{
			case CTX_MENU_ITEM_PLAY:
			    // Play in preferred mode
				playWithMode(playMode);
				break;
			case CTX_MENU_ITEM_STREAM:
			    // Stream the copy from the web
				playWithMode(PlayerType.STREAM);
				break;
			case CTX_MENU_ITEM_DOWNLOAD:
                if (audioCacheService != null) {
                    String url = getCurrentFileUrl();
                    audioCacheService.startDownload(url, false);
                } else {
                    intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                    startService(intent);
                }
				return true;
            case CTX_MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist == null) {
                    return true;
                }
                AudioItem itemInfo = playlist.getItem(trackIndex);
                if (itemInfo == null) {
                    return true;
                }
                // Each request uses a new code so its PendingIntent is not merged with an earlier
                // one that has the same target.
                int requestCode = RequestCodes.next();
                PendingIntent onFinished = Podcast_1620301641_bf1053bb67.createPendingIntent(this, playlist, trackIndex, itemInfo.title, requestCode);
                if (audioCacheService != null) {
                    // The PendingIntent opens this track once the download has finished.
                    audioCacheService.enqueueDownload(getCurrentFileUrl(), false, true, onFinished);
                } else {
                    intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", onFinished);
                    startService(intent);
                }
                break;
            case CTX_MENU_ITEM_CANCEL_DOWNLOAD:
                {
                    // Cancel only if it is queued or downloading
                    if (audioCacheService != null) {
                        String url = getCurrentFileUrl();
                        audioCacheService.cancelDownload(url);
                    }
                }
                return true;
            case CTX_MENU_ITEM_PAUSE:
			    if (isPlayingCurrentTrack()) {
                    // Pause the current player
                    pausePlayback();
                }
				return true;
			case CTX_MENU_ITEM_STOP:
                if (isServicePlayingPlaylist()) {
                    // Stop the current player
                    intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
				return true;
			case CTX_MENU_ITEM_REWIND:
				// Set the user progress to zero
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
					
					// Update the display
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case CTX_MENU_ITEM_DELETE:
			    if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }

				return true;
			default:
				return super.onContextItemSelected(item);
				
		}

        // Report activity for analytics
        getActivityTitleForAnalytics();

        return true;
	}

	/**
	 * The item is added only if its ID is not in the menu yet, so each entry appears at most once.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int title) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(0, id, 0, title);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Handle showing/hiding the download/cancel/delete menu items based on
        // the current downloading state
        if (audioCacheService != null && playlist != null) {
            // Get the current playlist item
            AudioItem itemInfo = playlist.getItem(trackIndex);
            // Remote items not in the cache get the download, cancel and stream entries. All other
            // items get play, pause and stop.
            if (itemInfo != null && itemInfo.isRemote() &&
                    !audioCacheService.isCached(getCurrentFileUrl())) {
                // Download and play
                if (canDownload && isDownloadable(getCurrentFileUrl())) {
                    addMenuItemIfMissing(menu,
                            CTX_MENU_ITEM_DOWNLOAD_AND_PLAY,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, CTX_MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);

                }

                // Cancel download
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItemIfMissing(menu, CTX_MENU_ITEM_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);
                }

                // Stream
                String url = getCurrentFileUrl();
                CacheState status =
                        audioCacheService != null ? audioCacheService.getStatus(url) : CacheState.NONE;
                // QUEUED still allows streaming. A file that is streaming, downloading,
                // downloaded, playing or paused does not.
                boolean isStreamable = status != CacheState.STREAMING && status != CacheState.DOWNLOADING &&
                        status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status !=
                        CacheState.PAUSED;
                if (isStreamable) {
                    addMenuItemIfMissing(menu, CTX_MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
                }

                // isPlayingCurrentTrack is true only while audioService is non-null, so the calls
                // after it are guarded.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, CTX_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, CTX_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    // With audioService null, isPlayingCurrentTrack is false, so the condition is
                    // decided before audioService is used and play is always added.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CTX_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CTX_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CTX_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, CTX_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, CTX_MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete
            if (audioCacheService.isCached(getCurrentFileUrl())) {
                addMenuItemIfMissing(menu, CTX_MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
            }
        }
	}

	// Change the tint to match the header and theme
	private void applyTint(int tint) {
		// -1 takes the contrast color of the toolbar theme's primary color. If that theme
		// attribute does not resolve, the previous tintColor is kept.
		if (tint == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		    if (toolbarTheme != 0) {
                toolbarTheme = ThemeUtils.getTextColor(this, toolbarTheme);
                tint = toolbarTheme;
                tintColor = tint;
            }
        } else {
            tintColor = tint;
        }

        // Set the playlist text colors
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN replaces the icon colors with the tint and keeps the icon's shape.
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
		ImageView pauseIcon= findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
        TextView mainText = findViewById(R.id.time_current);
        if (mainText != null) {
            mainText.setTextColor(tintColor);
        }
        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView dateText = findViewById(R.id.time_total);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView descText = findViewById(R.id.date_text);
        if (descText != null) {
            descText.setTextColor(tintColor);
        }
	}

	// Handle the receiving of broadcast messages from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
                // State has changed
                String stateText = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");

                // Only update if this audio item is currently being
                // changed by the service
                boolean isService = playerType == PODCAST_PLAYER_TYPE &&
                        playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem());
                if (isService) {
                    // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState.
                    PlaybackState state = PlaybackState.valueOf(stateText);
                    CacheState status;
                    updatePlayPauseButtons(state == PlaybackState.Playing);
    		        if (state == PlaybackState.Playing) {
    			        setupSeekBar();

    					// Start the blinker
    					startStatusBlink();

    		        	status = resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING);
    		        } else if (state == PlaybackState.Paused) {
    		        	status = CacheState.PAUSED;

    		        	// Stop the blinker
    		        	stopStatusBlink();
                    } else if (state == PlaybackState.Stopped) {
                        // Stop getting the updates
                        resetProgress();

                        // Start the blinker
                        startStatusBlink();

                        status = resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED);
                    } else if (state == PlaybackState.Preparing) {
                        // Start the blinker
                        startStatusBlink();

                        // Set the buffering text
			    		if (playlist != null) {
		    	    		AudioItem itemInfo = playlist.getItem(trackIndex);
			    			if (itemInfo != null) {
			    				boolean cached = itemInfo.isRemote() && audioCacheService != null && audioCacheService.isCached(itemInfo.uri);
			    				if (itemInfo.isRemote() && !cached) {
									setStatusText(getString(R.string.buffering));
			    				}	
			    			}
                        }

                        // Preparing and any other state return here, so the cache status line is
                        // not overwritten. Only uncached remote items show the buffering text.
                        return;
                    } else {
                        return;
                    }

                    // Show the status
                    showStatus(status);

                    // Only a switch to Playing refreshes the go-to-current-track menu item.
                    state = PlaybackState.valueOf(stateText);
                    if (state == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Not the service
                    resetProgress();
                    updatePlayPauseButtons(false);

                    // Start the blinker
                    startStatusBlink();
                }
            } else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
                // Check if this is the file this activity is currently displaying
                String fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
                // isCurrentFile rejects null and empty names, so position broadcasts without a
                // FILE extra, or arriving while nothing is displayed, change nothing.
                if (isCurrentFile(fileName)) {
                    // Update the progress and time
                    int pos = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);

                        // Update the time display
                        String curPos = TimeFormatter.formatTime(pos);
                        setCurrentTime(curPos);
                    }

                    // Save the seek position to the cache so the
                    // activity can restart playback in the correct
                    // position
                    if (audioCacheService != null) {
                        // Storing each position lets a later play start from where the service
                        // last reported. playWithMode reads it back through the seek bar.
                        audioCacheService.setProgress(fileName, pos);
                    }
                }
            } else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
			} else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
                // This local variable shadows the field. The display changes only when the service
                // moves to a different index of this playlist.
                int trackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast_1620301641_bf1053bb67_Episode.this.trackIndex && isServicePlayingPlaylist()) {
					showTrack(trackIndex);
				}
			} else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action) && audioService != null) {
                showStatus(CacheState.ERROR);
			}
		}
	}

	// Handle receiving broadcast messages from the cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String fileName, fromUri;
			CacheState status;

			String action = intent.getAction();
			if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
				// The cache file has been loaded
				fileName = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				// Either cache file name counts, because both are set on the cache service on
				// connect and on start.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals(AUDIO_CACHE_FILE))) {
                    // Enable/disable downloadable audio menu items based on whether the item can be downloaded and played
					updateMenuItems();

				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Make sure this is the current file
				fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				// Cache broadcasts for any file other than the displayed one are ignored.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    // Enable/disable downloadable audio menu items based on whether the item can be downloaded and played
					updateMenuItems();
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Make sure this is the current file
				fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {

					// Hide the progress bar
					hideDownloadProgress();

                    // Enable/disable downloadable audio menu items based on whether the item can be downloaded and played
					updateMenuItems();

					// Show complete
					showStatus(CacheState.DOWNLOADED);

					// Store this file in the progress cache
                    if (audioCacheService != null && playlist != null) {
                        // -1 marks that the audio service is not on this track, and in that case
                        // only the DOWNLOADED status is stored. Otherwise the service's current
                        // position is stored with the status.
                        int progress = -1;
                        if (isPlayingCurrentTrack()) {
                            progress = audioService.getPosition();
                        }

                        if (progress != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, progress, CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
				// Make sure this is the current file
				fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					// Show the file has been deleted
					setStatusText(context.getString(R.string.status_deleted));

					// The deleted text stays for 4500 ms. After that the real state is shown:
					// playing or paused from the audio service if bound, otherwise whatever the
					// cache service reports for the displayed file. The menu items are then
					// refreshed.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Set the appropriate status
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showStatus(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showStatus(CacheState.PAUSED);
									} else if (audioCacheService != null) {
										showStatus(audioCacheService.getStatus(getCurrentFileUrl()));
									}
								} else if (audioCacheService != null) {
									showStatus(audioCacheService.getStatus(getCurrentFileUrl()));
								}

								updateMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast_1620301641_bf1053bb67_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}

			} else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Make sure this is the current file
				fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUrl())) {
                    // Show the file has been cancelled
					showStatus(CacheState.CANCELLED);

					// Enable/disable downloadable audio menu items based on whether the item can be downloaded and played
					updateMenuItems();
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
				// Make sure this is the current file
				fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					} else {
						showStatus(CacheState.ERROR);
					}

					// Enable/disable downloadable audio menu items based on whether the item can be downloaded and played
					updateMenuItems();
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Status changes name the file in the FILE extra, not in FROM_URI as the other
				// cache broadcasts do.
				fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
					// Find the new status
					String statusText = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
					if (statusText != null) {
						// Enum.valueOf throws if STATUS names no CacheState.
						status = CacheState.valueOf(statusText);

						// Update the display
						showStatus(status);

						// Update the menu items
						updateMenuItems();
					}
				}
			}			
		}
	}

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Download in progress
                String fromUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {

                    long pos = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);

                    // A total of zero or less means the size is unknown. Then only the downloaded
                    // byte count is shown and the progress bar is left as it is.
                    if (max > 0) {
                        // Get download progress
                        String infoStr = TimeFormatter.formatProgress(
                                context,
                                pos,
                                max,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(infoStr);

                        // Both byte counts are converted with the same helper so the long values
                        // fit the ProgressBar's int range. The bar hides itself once progress
                        // reaches the total.
                        int percent = TimeFormatter.toProgressValue(pos);
                        int total = TimeFormatter.toProgressValue(max);

                        // Update the progress bar
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(percent);
                            // Once progress reaches the total, the bar hides itself.
                            downloadProgress.setVisibility(percent < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // If the maximum size is unknown, just show the downloaded size
                        String infoStr = TimeFormatter.formatByteCount(
                                context,
                                pos,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusText(infoStr);
                    }

                    // Enable/disable downloadable audio menu items based on whether the item can be downloaded and played
                    updateMenuItems();

                }
            } else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Show cancelled status for this audio item
                String fromUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0 && fromUrl.equals(getCurrentFileUrl())) {

                    // Show the file has been cancelled
                    showStatus(CacheState.CANCELLED);

                    // Hide the progress bar
                    hideDownloadProgress();

                    // Enable/disable downloadable audio menu items based on whether the item can be downloaded and played
                    updateMenuItems();
                }
            } else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
                // Make sure this is the current file
                String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        showStatus(CacheState.ERROR);
                    }

                    // Hide the progress bar
                    hideDownloadProgress();

                    // Enable/disable downloadable audio menu items based on whether the item can be downloaded and played
                    updateMenuItems();
                }
            }
        }
    }

	/**
	 * Called by the activity when started. Loads the playlist, connects to the
	 * services and registers the broadcast receivers.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// The playlist comes from the playlist manager only when none was set by onNewIntent or
		// taken from the service.
		if (playlist == null) {
		    // Load the last playlist selected
		    playlist = Podcast_1620301641_bf1053bb67_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
		    int trackIndex;
			// An index kept from the saved state or an earlier start wins over the intent's
			// TRACK_INDEX. An extra of -1 leaves the display unchanged.
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;

				// Update the display
				showTrack(trackIndex);
			} else {
				// Use the current track item
        		Intent intent = getIntent();
            	if (intent != null) {
            		trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					// Update the display
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
            	}
			}
		}

        // Load the playback mode
        playMode = PodcastPreferences.getPlayerType(this);

		// Connect to the audio service
		if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent serviceIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
            // The audio service is only bound here, not started. It is started later by
            // launchAudioService when playback begins.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

		// Connect to the audio cache service
		if (!cacheServiceConnected && !cacheBindingRequested) {
            cacheBindingRequested = true;
            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it. BIND_WAIVE_PRIORITY keeps this binding from raising the service's
			// process priority.
			startService(intent);

			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
		} else if(cacheServiceConnected) {
			// Read the cache so we know what items have already been downloaded
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload(AUDIO_CACHE_FILE);
            }
        }
		
		// Register the audio service broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register the audio file downloader receiver
        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderIntentFilter);
            }
        }

		// Register the audio cache service broadcast receiver
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
            }
        }

        // Setup the seek bar
        setupSeekBar();
	}
	
	@Override
	public void onResume() {
        super.onResume();
    }

	/**
	 * Called by the activity when stopped. Disconnects from the services and
	 * unregisters the broadcast receivers.
	 */
    @Override
	public void onStop() {
		super.onStop();

		// Write the audio cache file
        AudioCacheService.requestSave(this, audioCacheService);

		// Disconnect from the audio service
		if (serviceBound || bindingRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
            audioService = null;
        }

		// Disconnect from the audio cache service
		if (cacheServiceConnected || cacheBindingRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceConnected = false;
            cacheBindingRequested = false;
            audioCacheService = null;
        }

		// Unregister the audio service broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the audio file downloader broadcast receiver
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // Unregister the audio cache service broadcast receiver
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dereference other objects
        statusView = null;
        seekBar = null;
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // This is the key onCreate reads back. -1 means no track was shown.
        outState.putInt("Track", trackIndex);
    }

    @Override
	public void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			setIntent(newIntent);
			
	        // Use the current playlist from the playlist manager if it is available
			Playlist playlist = Podcast_1620301641_bf1053bb67_PlaylistManager.getCurrentPlaylist();
			
			// Load the new playlist if provided
			if (playlist != null) {
				this.playlist = playlist;		
			}

	        // Get the track index from the intent
	    	int trackIndex =  newIntent.getIntExtra("TRACK_INDEX", -1);

			// Update the display
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
	}

	@Override
	protected void onToolbarSwatchReady(int background, int color) {
	    // -1 means no swatch background is available, so the backgrounds are left unchanged. The
	    // color is always handed to applyTint, where -1 means "derive from the toolbar theme".
	    if (background != -1) {
			swatchColor = background;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}

			LinearLayout episodeHeader = findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(swatchColor);
			}
		}

	    // Apply tint to toolbar items
	    applyTint(color);
	}

	@Override
	protected void setContentView() {
		// Supplies the layout the base activity inflates. onCreate needs the music_controls stub
		// from it.
		setContentView(R.layout.audio_episode_main);
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The ad is loaded again into the same container onCreate used.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
}
