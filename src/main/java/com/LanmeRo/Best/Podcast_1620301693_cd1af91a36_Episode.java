/*
 * Shows one podcast episode from a shared playlist, with play/pause buttons, a seek bar, a
 * blinking time readout, a status line and download/cache menu actions. onStart loads the
 * playlist, shows the saved or requested track, binds to AudioService and AudioCacheService and
 * registers three local broadcast receivers; onStop saves the cache index, unbinds and unregisters
 * them. Most actions work through the shared fields playlist, trackIndex, audioService and
 * audioCacheService. showTrack repaints every view for one index. Playback, download and status
 * changes come back as broadcasts whose handlers update the UI only when the broadcast's uri or
 * track matches the displayed one.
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

public class Podcast_1620301693_cd1af91a36_Episode extends AndromoActivity {
	/**
	 * -1 means the theme resource id has not been looked up yet; onCreate fills it once through
	 * ResourceHelper, and showTrack passes it to getResourceName.
	 */
	int defaultThemeId = -1;

	/**
	 * Shared across instances and gates every download, cancel and delete entry in
	 * onPrepareOptionsMenu and onCreateContextMenu; nothing in this class changes it.
	 */
	private static boolean downloadEnabled = true;
	private static ActivityHelper activityHelper = new ActivityHelper();

	/**
	 * Playlist index of the displayed episode, or -1 until showTrack accepts an item.
	 * getCurrentUri, playTrack, pausePlayback and every "is this track playing" check read it, and
	 * onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	private boolean allowShareMenu = true;
	/**
	 * These four menu items are cached by onCreateOptionsMenu and stay null until the options menu
	 * is inflated, which is why every use checks them for null first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * May be swapped for the service's own instance when isSameAs matches, so the current index
	 * and playback state read here follow the service.
	 */
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private ProgressBar downloadProgress;
	private TextView statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Flipped by the blink runnable on each tick, so the current-time view alternates between
	 * visible and invisible.
	 */
	private boolean timeVisible;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Playback mode from the podcast preferences, refreshed in every onStart. playTrack only
	 * consults it for remote items that are not yet cached, to choose between streaming and
	 * downloading first.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created with no Looper argument, so it posts to the thread that built the activity; the
	 * delete handler uses it to restore the status text after a delay.
	 */
	private final Handler handler = new Handler();
	/**
	 * ARGB default for icon and text tint; applyColors replaces it with the toolbar theme colour
	 * or the swatch colour.
	 */
	private int textColor = 0xdfffffff;
	/**
	 * Kept by onToolbarSwatchReady and painted onto the media controls and episode header
	 * backgrounds.
	 */
	private int toolbarColor;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Also attached to buttonsView by setPlayPauseVisibility whenever playback is not running, so
	 * tapping the button area starts playback.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Uses the preference mode, unlike context item 14, which always streams.
			playTrack(playerType);
			
			// report play action
			String activityTitle = getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Attached to the pause button and, during playback, to buttonsView; it acts only when the
	 * service is on this exact track.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	
	/**
	 * True only after onServiceConnected obtained a non-null service object; onServiceDisconnected
	 * and onStop set it back to false.
	 */
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is called and cleared only in onStop, so onStart does not bind a
	 * second time while a connection is still pending.
	 */
	private boolean audioBindRequested;
	private AudioService audioService;

	/**
	 * Runs on connect and reconciles this screen's playlist with the one the service already
	 * holds, then repaints the seek bar, the menu and the blink state.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			ServiceBinder binder = ((ServiceBinder) service);
			// The binder hands over the service through a reference whose get() can return null;
			// in that case the method returns early and serviceBound stays false.
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) {
				return;
			}

			serviceBound = true;

			// set up seek bar
			setupSeekBar();

			// Three cases: the service has no playlist, so it takes ours; it holds the same one,
			// so we adopt its instance; or it holds a different one, which we replace only when it
			// is not preparing, playing or paused.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					// The same player-type value 2 is sent in every PLAY intent and checked in
					// incoming STATE_CHANGED broadcasts, so it marks playlists owned by this kind
					// of screen.
					audioService.playerType = 2;
				} else if (playlist.isSameAs(servicePlaylist)) {
					// use playlist from service
					playlist = servicePlaylist;
				} else {
					// don't override playlist parts that are playing, buffering, or paused
					if ((servicePlaylist.playbackState != PlaybackState.Preparing) && (servicePlaylist.playbackState != PlaybackState.Playing) && (servicePlaylist.playbackState != PlaybackState.Paused)) {
						// Reached when the other playlist is Stopped or in any state other than
						// the three checked above.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				supportInvalidateOptionsMenu(); // re-create the menu so gotoCurrentItem is available

				// sync blinking if paused on this track
				if (audioService != null) {
					// Stops the blink only when the playlist's current index is the displayed
					// track, the service is paused, and the service's item is the same item; a
					// paused readout then stays steady.
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.state == PlaybackState.Paused) {
							AudioItem item = playlist.getCurrentItem();
							if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
								// currently paused on this item
								stopBlink();
							}
						}
					}
				}
			} else {
				// no playlist yet: check to see if current/previous playlist is available
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
					// check player type
					int servicePlayerType = audioService.getPlayerType();
					if (servicePlayerType == 2) {
						// check activity class name
						String activityClassName = Podcast_1620301693_cd1af91a36_Episode.this.getClass().getName();
						if (activityClassName.equals(servicePlaylist.className) || (activityClassName.contains(servicePlaylist.classNameFragment))) {
							// current playlist can be shown
							playlist = servicePlaylist;
							// showTrack sets trackIndex from the service's current index and
							// repaints every view.
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}

		}
		// Clears the service fields so every null check treats the service as gone.
		// audioBindRequested stays true because the binding itself remains in place, so onStart
		// does not issue a second bind.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
			audioService = null;
		}
	};


	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			ServiceBinder binder = ((ServiceBinder) service);
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			// Marked bound even if the reference yields null; everything after this point checks
			// audioCacheService itself.
			cacheServiceBound = true;

			if (audioCacheService != null) {
				// load the audio cache index
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preload("Podcast_1620301693_cd1af91a36_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// update status
						updateStatusFor(item.uri);

						// update playback progress from cache, if not already playing
						boolean isNowPlaying = ((audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex));
						if (!isNowPlaying) {
							restoreCacheProgress(item.uri);
						}
					}

					// show/hide cache-related menu options
					refreshCacheMenu();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set up local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set activity title
        setToolbarTitle(R.string.Podcast_1620301693_cd1af91a36_activity_title);

        // inflate view stub
    	ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    	if (stub != null) {
        	stub.setLayoutResource(R.layout.episode_controls);
        	stub.setInflatedId(View.NO_ID);
	    	View inflated = stub.inflate();
	    	if (inflated == null) {
	    		stub.setVisibility(View.GONE);
	    	}
    	}
	
    	// locate/cache button views and device theme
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
    	if (defaultThemeId == -1) {
    		defaultThemeId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301693_cd1af91a36");
    	}

    	// initialize to saved track
    	if (savedInstanceState != null) {
    		// Restores the index that onSaveInstanceState stored; onStart then shows it, because
    		// saved state takes precedence over the intent's TRACK_INDEX there.
    		trackIndex = savedInstanceState.getInt("Track");
    		if ((playlist != null) && (trackIndex != -1)) {
    			// show the provided track
    			showTrack(trackIndex);
    		}
    	}

    	// initialize to track provided in intent extra
    	if ((playlist != null) && (trackIndex == -1)) {
    		// no track specified in saved state
    		Intent intent = this.getIntent();
    		if (intent != null) {
	    		int index = intent.getIntExtra("TRACK_INDEX", -1);
	    		playlist = Podcast_1620301693_cd1af91a36_PlaylistManager.getCurrentPlaylist();
	    		showTrack(index);
    		}
    	}

        // request content ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // setup colors
        applyColors(-1);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// request content ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Because -1 is the sentinel, an explicit colour equal to 0xFFFFFFFF, which is -1 as an int,
     * also takes the theme path. The chosen colour tints the play/pause icons and five text views.
     */
    private void applyColors(int color) {
    	if (color == -1) {
    		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    		// A zero theme id leaves textColor at its previous value, which starts as the
    		// 0xdfffffff default.
    		if (themeId != 0) {
    			textColor = ThemeUtils.getTextColor(this, themeId);
    		}
    	} else {
    		textColor = color;
    	}

    	// play/pause icons
    	ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			// SRC_IN replaces the icon's colour with textColor while keeping the icon's alpha, so
			// the shape stays and only its colour changes.
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		// time views
		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(textColor);
		}
		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(textColor);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(textColor);
		}

		// episode details view
		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(textColor);
		}
		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(textColor);
		}
    }

    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds through addMenuItem. Items 14 and 15
     * break out to the shared tail, and item 11 does so when it finds an item; every other case
     * returns on its own.
     */
    @Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item;

		switch (menuItem.getItemId()) {
			// If either the playlist or the item is missing, nothing is queued and true is still
			// returned.
			case 11: // download and play item
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if (item != null) {
						// A fresh request code per call keeps this PendingIntent from matching an
						// earlier one, since Android matches PendingIntents by request code as
						// well as by intent.
						int requestCode = RequestCodes.next();
						PendingIntent playbackPendingIntent = Podcast_1620301693_cd1af91a36.createPlaybackPendingIntent(
								Podcast_1620301693_cd1af91a36_Episode.this, playlist, trackIndex, item.title, requestCode);

						// The bound service is called directly; otherwise the same download is
						// requested by starting the service with DOWNLOAD plus the URI, autoplay
						// flag and pending intent as extras.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(getCurrentUri(), false, true, playbackPendingIntent);
						} else {
							Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
							intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", playbackPendingIntent);

							startService(intent);
						}
						break;
					}
				}
				return true;
			case 12: // download item
				// Same as item 11 but with autoplay false and no pending intent.
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUri(), false);
				} else {
					Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13: // cancel current download
				// Cancelling needs the bound service; there is no intent fallback, so the request
				// does nothing while the service is unbound.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case 14: // stream current track
				playTrack(PlayerType.STREAM);
				break;
			case 15: // play current track
				playTrack(playerType);
				break;
			case 16: // pause playback
				// Pausing happens only when the service is on this exact track.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			case 17: // stop playback
				// Stop is sent as an intent to the service rather than through the bound object,
				// and only when the service holds this playlist.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18: // rewind
				// isPlaylistPlaying guarantees a non-null audioService for seekTo. The saved
				// position is cleared for the playlist's current item, which is the one the
				// service plays and may differ from the displayed track.
				if (isPlaylistPlaying()) {
					Playlist currentPlaylist = playlist;

					// update saved position to zero
					audioService.seekTo(0);
					if (audioCacheService != null) {
						// update progress in saved position
						if (currentPlaylist != null) {
							AudioItem currentItem = currentPlaylist.getCurrentItem();
							if (currentItem != null) {
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
					}

					// update seekbar
					if (getSeekBar() != null) {
						// The seek bar is reset only when the displayed track is the one playing,
						// so rewinding the service from another episode's screen leaves that
						// screen's position alone.
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			case 19: // delete current download
				if (audioCacheService != null) {
					// Like download, delete falls back to a DELETE intent when the cache service
					// is not bound.
					audioCacheService.deleteCache(getCurrentUri());
				} else {
					Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}

		// report context menu action
		String activityTitle = getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// add custom menu items
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// cache various menu items for later use
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// configure share item
		if (allowShareMenu) {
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

		// show standard/default items
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shows "go to current track" only when this screen's playlist is the service's, a current
		// index exists, and that index is not the one displayed. For example, with the service on
		// index 4 it is shown while viewing 2 and hidden while viewing 4 or when the current index
		// is -1.
		if (gotoCurrentItem != null) {
			// set goto current item enabled if the current playlist is playing and a different item is active
			boolean enableMenuItem = false;
			if ((playlist != null) && (audioService != null)) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				enableMenuItem = ((isSame) && (currentIndex != -1) && (currentIndex != trackIndex));
			}

			gotoCurrentItem.setVisible(enableMenuItem);
		}

		// The three cache items need the static flag, a bound cache service and a playlist;
		// without any of them, all three are hidden.
		if ((downloadEnabled) && (audioCacheService != null) && (playlist != null)) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);

			// determine if uri is cacheable
			boolean isCacheable = (item != null) && (item.isRemote());

			// determine if file exists in local cache
			boolean isAvailable = audioCacheService.isAvailable(uri);

			// cacheable but not yet in the local cache
			boolean isDownloadableItem = ((isCacheable) && (!isAvailable));

			// set menu item visibility
			if (downloadItem != null) {
				// show download only if enabled and track is downloadable
				boolean enableDownload = ((isDownloadableItem) && (isDownloadable(uri)));
				downloadItem.setVisible(enableDownload);
			}
			if (cancelDownloadItem != null) {
				// show cancel download only if track is queued or downloading
				cancelDownloadItem.setVisible(((isDownloadableItem) && (isQueuedOrDownloading(uri))));
			}
			if (deleteItem != null) {
				// Delete is shown for a remote item that is present in the cache, whatever its
				// download state.
				deleteItem.setVisible(((isCacheable) && (audioCacheService.isAvailable(getCurrentUri()))));
			}
		} else {
			// hide download/cancel/delete menu options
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
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		// set header title
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if ((audioCacheService == null) || (playlist == null)) {
			return;
		}

		// check cacheable status
		AudioItem item = playlist.getItem(trackIndex);
		boolean isCacheable = (item != null) && (item.isRemote());
		boolean isAvailable = audioCacheService.isAvailable(getCurrentUri());

		// A remote item not yet cached gets the download, cancel and stream options; every other
		// item gets play, pause and stop according to the service state.
		if ((isCacheable) && (!isAvailable)) {
			// cacheable and not yet available - show downloading menu items if enabled
			if ((downloadEnabled) && (isDownloadable(getCurrentUri()))) {
				// show download and play option
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				// show download option
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentUri())) {
				// show cancel download option
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			// show streaming option if streaming is not already in progress
			String uri = getCurrentUri();
			// Stream is offered only when the status is none of STREAMING, DOWNLOADING,
			// DOWNLOADED, PLAYING or PAUSED; for example NONE, QUEUED or ERROR qualify.
			CacheState status = (audioCacheService != null ? audioCacheService.getStatus(uri) : CacheState.NONE);
			boolean isStreaming = ((status != CacheState.STREAMING) && (status != CacheState.DOWNLOADING) && (status != CacheState.DOWNLOADED) &&
					(status != CacheState.PLAYING) && (status != CacheState.PAUSED));
			if (isStreaming) {
				// show stream option
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}

			// show pause option if item is currently playing
			if ((isCurrentTrackPlaying()) && (audioService.isPlaying())) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			
			// show stop option if item is currently playing or paused
			if ((isCurrentTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			// not cacheable or already available
			if (audioService == null) {
				// show play option
				if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying())) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				// show play option unless this track is playing
				if ((!isCurrentTrackPlaying()) || (!audioService.isPlaying())) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				// show pause option if item is currently playing
				if ((isCurrentTrackPlaying()) && (audioService.isPlaying())) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
	
				// show stop option if item is currently playing or paused
				if ((isCurrentTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// show rewind option only if position is not at zero
		if ((seekBar != null) && (seekBar.getProgress() > 0)) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		// show delete option if local file exists
		if (audioCacheService.isAvailable(getCurrentUri())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Adds an item only if no item with that id exists yet, so an id is never added twice to the
	 * same menu.
	 */
	private static void addMenuItem(ContextMenu menu, int itemID, int stringID) {
		if (menu.findItem(itemID) == null) {
			menu.add(Menu.NONE, itemID, Menu.NONE, stringID);
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	Intent intent;
        switch (item.getItemId()) {
	        // Builds "title (author, album, date) uri" from whichever parts are present. For
	        // example, author "A" and album "Show" with no date give "Ep (A, Show) uri", and only
	        // an album gives "Ep (Show) uri".
	        case R.id.share:
	        	// build default "listening to" message
	        	String shareMsg = getTitle().toString();

	        	// check for authors, album or date values
	        	if (playlist != null) {
	        		// Once a playlist exists, the window-title fallback is dropped; if the item is
	        		// missing, the shared text is empty.
	        		shareMsg = "";
	        		AudioItem episodeItem = playlist.getItem(trackIndex);
	        		if (episodeItem != null) {
	        			String title = episodeItem.title, author = episodeItem.author, album = episodeItem.album, dateText = episodeItem.date;
	        			boolean hasAuthor = ((author != null) && (author.length() > 0));
	        			boolean hasAlbum = ((album != null) && (album.length() > 0));
	        			boolean hasDate = ((dateText != null) && (dateText.length() > 0));
	        			shareMsg = title;
	            		if ((hasAuthor) || (hasAlbum) || (hasDate)) {
	            			shareMsg += " (";
	        				if (hasAuthor) {
	            				shareMsg += author;
	            				if (hasAlbum) {
	            					shareMsg += ", " + album;
	            				}
	            				if (hasDate) {
	            					// A date DateParser cannot read is left out of the message; a
	            					// readable one is formatted as an abbreviated date.
	            					Date date = DateParser.parse(dateText);
		            				if (date != null) {
		            					shareMsg += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		            				}
	            				}
	            			} else if (hasAlbum) {
	            				shareMsg += album;
	            				if (hasDate) {
	            					Date date = DateParser.parse(dateText);
		            				if (date != null) {
		            					shareMsg += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		            				}
	            				}
	            			} else if (hasDate) {
	        					Date date = DateParser.parse(dateText);
	            				if (date != null) {
	            					shareMsg += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	            				}
	        				}
	        				shareMsg += ")";
	            		}

	            		// add URI to track
	            		shareMsg += " ";
	            		shareMsg += episodeItem.uri;
	        		}
	        	}

	            // clicked on share item in menu: issue share intent
	            intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            // The message is inserted into the listening_to string resource and sent as plain
	            // text through the system share chooser.
	            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareMsg));
	            startActivity(intent);

				return true;
        	case R.id.download:
        		// Same behaviour as context item 12: a direct call when bound, otherwise a
        		// DOWNLOAD intent with autoplay off.
        		if (audioCacheService != null) {
        			audioCacheService.startDownload(getCurrentUri(), false);
        		} else {
        			// send intent to start download
        			intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        			intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
        			startService(intent);
        		}

        		return true;
        	case R.id.cancel_download:
        		if (audioCacheService != null) {
        			audioCacheService.cancelDownload(getCurrentUri());
        		}

        		return true;
        	case R.id.delete:
        		if (audioCacheService != null) {
        			audioCacheService.deleteCache(getCurrentUri());
        		} else {
        			// send intent to delete file
        			intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        			intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
					startService(intent);
        		}

        		return true;
        	case R.id.rewind:
				// Same steps as context item 18: seek the service to zero, clear the saved
				// position of the playlist's current item, and reset the seek bar only when the
				// displayed track is the one playing.
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);

					if (audioCacheService != null) {
						// update saved position to zero
						if (playlist != null) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								audioCacheService.setProgress(currentItem.uri, 0);
							}
						}
					}

					// update seekbar
					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
        		return true;
        	case R.id.goto_current_track:
        		// go to current track in playlist, if playing
        		if (playlist != null) {
        			int currentIndex = playlist.getCurrentIndex();
        			if (currentIndex != -1) {
    					showTrack(currentIndex);
        			} else {
        				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        			}
        		} else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
        		return true;
        	case R.id.stop:
				// Only stops when the service holds this playlist, so the menu cannot stop another
				// podcast's playback.
				if (isPlaylistPlaying()) {
					Intent stopIntent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
        		return true;
        	case R.id.preferences:
	            intent = new Intent(this, PodcastPreferences.class);
	            startActivity(intent);
        		return true;
        	default:
                return super.onOptionsItemSelected(item);
        }
    }


	/**
	 * Picks up a newer playlist from the manager, keeping the old one if none is returned.
	 * setIntent stores the new intent so later reads of TRACK_INDEX see it, and a track is shown
	 * only when the extra is present.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			this.setIntent(intent);

			// refresh playlist to pick up any external changes to the playlist
			Playlist newPlaylist = Podcast_1620301693_cd1af91a36_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				this.playlist = newPlaylist;
			}

			// show new track if available
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

    @Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putInt("Track", trackIndex);
    }

	@Override
	public void onStart() {
		super.onStart();

        // The playlist is loaded only once per instance and kept across stop and start.
        if (playlist == null) {
        	// load current playlist
    		playlist = Podcast_1620301693_cd1af91a36_PlaylistManager.getCurrentPlaylist();
        }

    	if (playlist != null) {
			// show current/provided track
			if (this.trackIndex != -1) {
	        	// restore from instance state
				int index = this.trackIndex;
				showTrack(index);
	        } else {
	        	// check for track index in intent
	    		Intent intent = this.getIntent();
	    		if (intent != null) {
		    		int index = intent.getIntExtra("TRACK_INDEX", -1);
	    			if (index != -1) {
						showTrack(index);
	    			}
	    		}
	        }
    	}

    	// refresh player preference type
    	playerType = PodcastPreferences.getPlayerType(this);

        // bind to audio service if needed
        if ((!serviceBound) && (!audioBindRequested)) {
        	audioBindRequested = true;

    		Intent serviceIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
    		serviceIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
    		bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to audio cache service if needed
        if ((!cacheServiceBound) && (!cacheBindRequested)) {
        	cacheBindRequested = true;
    		// The cache service is both started and bound, so it keeps running after onStop
    		// unbinds. BIND_IMPORTANT raises the bound service's priority to that of this
    		// foreground screen.
    		Intent serviceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    		startService(serviceIntent);
    		bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
        	// Already bound: the service keeps running between screens, so the index files are
        	// selected again for this podcast.
        	if ((cacheServiceBound) && (audioCacheService != null)) {
        		// set current file
        		audioCacheService.setCurrentFile("audio_cache.dat");

        		// load playlist-specific index
        		audioCacheService.preload("Podcast_1620301693_cd1af91a36_cache.dat");
        	}
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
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

        if (downloaderReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null) {
	        	localBroadcastManager.registerReceiver(downloaderReceiver, filter);
	        }
        }

        if (cacheReceiver == null) {
        	// Cache broadcasts are matched by action, and the handler then compares the uri extra
        	// with the displayed item.
        	IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
        	filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
        	filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
        	filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
        	filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
        	filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	cacheReceiver = new AudioCacheServiceReceiver();
	        if (cacheReceiver != null) {
	        	localBroadcastManager.registerReceiver(cacheReceiver, filter);
	        }
	    }

        // setup seekbar
        setupSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// save audio index cache if changed
		AudioCacheService.requestSave(this, audioCacheService);

		// unbind from audio service
		if ((serviceBound) || (audioBindRequested)) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		// unbind from audio cache service
		if ((cacheServiceBound) || (cacheBindRequested)) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		// destroy receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// clear activity fields
		statusText = null;
		seekBar = null;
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

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
    	return true;
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1620301693_cd1af91a36_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

    /**
     * Chooses how to play the displayed track. Local or asset items play directly. A remote,
     * unrestricted item plays from the cache if cached, streams when the mode is STREAM, or else
     * is downloaded with autoplay. Restricted items, and items that are neither local, asset nor
     * remote, do nothing after the playlist is handed to the service.
     */
    private void playTrack(PlayerType playerType) {
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			// hand the playlist to the audio service
			if (audioService != null) {
				// The service receives this playlist and is marked active before any PLAY intent,
				// so the TRACK_INDEX in that intent refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if ((!item.isLocal()) && (!item.isAsset())) {
					if ((!item.isRestricted()) && (item.isRemote())) {
						if (audioCacheService != null) {
							// Cached copy found: the PLAY intent carries the seek bar position as
							// SEEK_TO, and the same position is stored as saved progress.
							if (audioCacheService.isAvailable(item.uri)) {
								// play from the local cache
								Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
								int position = getSeekProgress();
								intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);
								audioCacheService.setProgress(item.uri, position);
								// Shows STREAMING only if the service is already on this uri and
								// streaming; otherwise PLAYING.
								setStatusText(((audioService != null) && (isNowPlaying(audioService.getCurrentItem().uri)) && (audioService.isStreaming())) ? CacheState.STREAMING : CacheState.PLAYING);
								startAndBind(intent);
								return;
							}

							if (playerType == PlayerType.STREAM) {
								// stream from the source
								Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
								int position = getSeekProgress();
								intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);
								audioCacheService.setProgress(item.uri, position);
								// The reverse default: PLAYING only if the service is already on
								// this uri and not streaming; otherwise STREAMING.
								setStatusText(((audioService != null) && (isNowPlaying(audioService.getCurrentItem().uri)) && (!audioService.isStreaming())) ? CacheState.PLAYING : CacheState.STREAMING);
								startAndBind(intent);
								return;
							}

							// Download-first mode: the current position is saved and a download
							// with autoplay is started. If the item is already queued,
							// downloading, downloaded or playing, nothing happens.
							if (isDownloadable(item.uri)) {
								// download first, playback starts when done
								String uri = item.uri;
								if ((uri != null) && (uri.length() > 0)) {
									// Downloads need external storage; without it a toast is shown
									// and nothing is queued.
									if (StorageUtils.isExternalStorageAvailable()) {
										audioCacheService.setProgress(item.uri, getSeekProgress());
										if (!audioCacheService.startDownload(uri, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						} else {
							// The cache service is not bound, so a remote item cannot be checked
							// or played.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// play directly, without the cache
					Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
					int position = getSeekProgress();
					intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, position);
					}
					setStatusText(CacheState.PLAYING);
					startAndBind(intent);
				}
			}
		}
	}
    
    private void pausePlayback() {
		// Acts only when the service holds this playlist and is on this track, so the pause button
		// cannot pause another episode.
		if ((audioService != null) && (playlist != null) &&
				((playlist.isSameAs(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex))) {
			// update state to paused while service gracefully transitions
			if (audioCacheService != null) {
				// The cache status is set to PAUSED at once, before the service reports the change
				// through its STATE_CHANGED broadcast.
				audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
			}

			// pause playback via service
			Intent intent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
    }
    
    /**
     * If the index has no item, nothing changes, not even trackIndex; a valid item becomes the
     * displayed track and every view, the seek bar and the menus are refreshed from it.
     */
    private void showTrack(int trackIndex) {
    	if (playlist != null) {
    		AudioItem item = playlist.getItem(trackIndex);
    		if (item != null) {
    			// save current track...
    			this.trackIndex = trackIndex;

				// set displayed metadata
				String title = item.title;
				String description = item.description;
				String dateString = "";

				if ((item.date != null) && (item.date.length() > 0)) {
	    			Date date = DateParser.parse(item.date);
	    			Date now = new Date();
	    			if (date != null) {
	    				// A readable date is shown relative to now at minute resolution with
	    				// abbreviated units; an unreadable one is shown as its raw text.
	    				dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
	    						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	    			} else {
	    				dateString = item.date;
	    			}
				}

				TextView tv = (TextView) findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(title);
				}
				tv = (TextView) findViewById(R.id.track_text);
				if ((this.trackIndex != -1) && (playlist != null)) {
					// One-based position and count; for example, trackIndex 2 in a 10-item
					// playlist gives the resource arguments 3 and 10.
					String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (tv != null) {
						tv.setText(trackText);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				tv = (TextView) findViewById(R.id.date_text);
				if ((dateString != null) && (dateString.length() > 0)) {
					if (tv != null) {
						tv.setText(dateString);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				tv = (TextView) findViewById(R.id.description_text);
				if (tv != null) {
					tv.setText(description != null ? description : getString(R.string.no_description));
				}
				tv = (TextView) findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				TextView valueTextView = (TextView) findViewById(R.id.artist_text);
				String curatorText = "";
				if (curatorText.length() > 0) {
					if (tv != null) {
						tv.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (valueTextView != null) {
						valueTextView.setText("");
						valueTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (valueTextView != null) {
						valueTextView.setVisibility(View.GONE);
					}
				}

				// update download status
				updateStatusFor(item.uri);

				// reset progress bar, if not downloading
				if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// set up seekbar
				if (item.duration > 0) {
					// item.duration is multiplied by 1000 for the seek bar's range; for example,
					// 1800 gives a max of 1800000. Zero or a negative duration leaves the range
					// and total text as they were.
					setTotalTimeText(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// update playback progress from cache
				restoreCacheProgress(item.uri);

				// update menu visibility
    			updateMenuVisibility();

				// update cache menu item visibility
				refreshCacheMenu();

				// set play/pause visibility
				syncPlaybackState();

				// report track view action
				String activityTitle = getActivityTitleForAnalytics();

				String trackViewUrl = "Podcast (" + ResourceHelper.getResourceName(this, defaultThemeId) + ")";
			}
    	}
    }

    /**
     * Handles the audio service's broadcasts. State changes apply only when they concern the
     * displayed track; position updates only for the displayed uri; track changes move the screen
     * along with the service's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
            	// update status
            	String state = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
            	int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
            	AudioItem item = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");
            	// Acts only for player type 2, with the playlist's current index equal to the
            	// displayed track and the broadcast item matching that entry. Any other state
            	// broadcast resets the seek bar, shows play and starts the blink.
            	if ((playerType == 2) && (playlist != null) && (item != null)
            			&& (playlist.getCurrentIndex() == trackIndex) && (item.isSameAs(playlist.getCurrentItem()))) {
	            	// Enum valueOf throws if the state extra is null or not a PlaybackState name.
	            	PlaybackState playbackState = PlaybackState.valueOf(state);
	            	setPlayPauseVisibility(playbackState == PlaybackState.Playing);

	            	CacheState status;
		    		if (playbackState == PlaybackState.Playing) {
						setupSeekBar();

						// set status
						startBlink();
						// resolveCacheState keeps a real cache status such as DOWNLOADED and shows
						// PLAYING only when the cache reports NONE.
						status = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
						setStatusText(status);
		    		} else if (playbackState == PlaybackState.Paused) {
		    			stopBlink();
						status = CacheState.PAUSED;
						setStatusText(status);
		    		} else if (playbackState == PlaybackState.Stopped) {
		    			// On stop, the readout returns to 0:00 and blinks; the cache status falls
		    			// back to STOPPED, which setStatusText shows as blank.
		    			resetSeekBar();
						startBlink();
						status = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
						setStatusText(status);
		    		} else if (playbackState == PlaybackState.Preparing) {
		    			startBlink();
		    			
						// display buffering status for streamed items
						if (playlist != null) {
							AudioItem episodeItem = playlist.getItem(trackIndex);
							if (episodeItem != null) {
								// Buffering is shown only for remote items with no cached copy, or
								// when the cache service is not bound to tell.
								boolean isBuffering = ((episodeItem.isRemote()) && ((audioCacheService == null) || (!audioCacheService.isAvailable(episodeItem.uri))));
								if (isBuffering) {
						    		setStatusMessage(getString(R.string.buffering));
								}
							}
						}
		    		}

					// update menu items
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateMenuVisibility();
					}
            	} else {
    				resetSeekBar();
					setPlayPauseVisibility(false);
					startBlink();
            	}
            } else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
            	String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");

            	// Position broadcasts for any other file are ignored; for the displayed one, the
            	// position is shown and also stored as saved progress.
            	if (isNowPlaying(fileUri)) {
	            	int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);

	            	// show position of the currently selected item
            		if (getSeekBar() != null) {
            			seekBar.setProgress(position);
                    	setCurrentTimeText(TimeFormatter.formatTime(position));
            		}

            		// report position to cache service
            		if (audioCacheService != null) {
            			audioCacheService.setProgress(fileUri, position);
            		}
            	}
            } else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	    		// nothing to update
            } else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
	    		// update currently viewed item if needed
	    		int newTrackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
	    		// Follows the service to its new track only when this screen shows the service's
	    		// playlist and a different track.
	    		if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
	    			showTrack(newTrackIndex);
	    		}
            } else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
            	// show error status
            	if (audioService != null) {
            		setStatusText(CacheState.ERROR);
            	}
            }
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows its label. A null status would
     * fail at getLabel.
     */
    private void setStatusText(CacheState status) {
    	// locate text field if needed
    	if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

    	// set status text
    	if (statusText != null) {
    		if (status == CacheState.STOPPED || status == CacheState.READY) {
    			statusText.setText("");
    		} else {
    			statusText.setText(status.getLabel(this));
    		}
    	}
    }

    private void setStatusMessage(String message) {
    	// locate text field if needed
    	if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

    	// set download status
    	if (statusText != null) {
    		statusText.setText(message);
    	}
    }
    
	/**
	 * A positive saved position is shown on the seek bar and in the time text; zero or none resets
	 * both. Nothing changes while the cache service is unbound.
	 */
	private void restoreCacheProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0) {
				// show progress
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatTime(progress));
				}
			} else {
				resetSeekBar();
			}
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
     * Returns the empty string when there is no playlist or item. The receivers require a
     * non-empty uri before comparing, so they then match nothing.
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
	 * Exactly one of play and pause is visible, and the button area's tap does the same as that
	 * visible button.
	 */
	private void setPlayPauseVisibility(boolean isPlaying) {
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
	
    private void setCurrentTimeText(String timeText) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}

    	if (currentTimeView != null) {
    		currentTimeView.setText(timeText);
    	}
    }

    private void setTotalTimeText(String timeText) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView) findViewById(R.id.time_total);
    	}

    	if (totalTimeView != null) {
    		totalTimeView.setText(timeText);
    	}
    }
    
    /**
     * Lazy lookup that keeps any existing reference, unlike setupSeekBar, which always looks the
     * view up again.
     */
    private SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}

    	return seekBar;
    }
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
	        if (audioService != null) {
	        	// check if playing same file
	        	boolean isSameTrack = ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) &&
	        			(audioService.trackIndex == trackIndex));

        		// When the service is prepared and on this track, the range and position come from
        		// the service; otherwise the seek bar shows the position saved in the cache.
        		if ((audioService.isPrepared()) && (isSameTrack)) {
        			// use duration to set range
        			seekBar.setMax(audioService.getDuration());

        			// show current position
        			int position = audioService.getPosition();
	    			String positionString;
		        	if (position > 0) {
		        		seekBar.setProgress(position);
		        		positionString = TimeFormatter.formatTime(position);
		        	} else {
		        		seekBar.setProgress(0);
		        		positionString = "0:00";
		        	}
		        	setCurrentTimeText(positionString);

		        	position = audioService.getDuration();
	    			// Reuses position to hold the duration; a non-positive duration is shown as
	    			// 0:00.
	    			String durationString = (position > 0 ? TimeFormatter.formatTime(position) : "0:00");
		        	setTotalTimeText(durationString);

		        	// start updating progress bar every second
		        	if (audioService.isPlaying()) {
		        		// Starts the once-per-second refresh on the seek bar's own message queue;
		        		// progressUpdater keeps rescheduling itself while playback continues.
		        		seekBar.postDelayed(progressUpdater, 1000);
		        	}
        		} else {
                	// restore from saved value
        			AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
        			if ((audioCacheService != null) && (item != null)) {
                    	int savedPosition = audioCacheService.getProgress(item.uri);

	        			String positionString;
	                	if (savedPosition > 0) {
	                		seekBar.setProgress(savedPosition);
	                		positionString = TimeFormatter.formatTime(savedPosition);
	                	} else {
	                		seekBar.setProgress(0);
	                		positionString = "0:00";
	                	}
	                	setCurrentTimeText(positionString);
        			} else {
        				// With no cache service or item, the seek bar shows zero and the time text
        				// is left as it was.
        				seekBar.setProgress(0);
        			}
        		}

	        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        		@Override
	    			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    				// Only user drags count, and only with the service bound. The service is
	    				// told to seek only when it is on this track, but the saved progress for
	    				// the displayed uri is always updated, so the next playTrack starts from
	    				// the dragged spot.
	    				if ((fromUser) && (audioService != null)) {
	    					// seek if currently playing this track
	    					if (((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) &&
	    	    				(audioService.trackIndex == trackIndex)) {
	    						audioService.seekTo(progress);
	    					}

	    					// update displayed time
	    					setCurrentTimeText(TimeFormatter.formatTime(progress));

	    					// update cache
	    					if (audioCacheService != null) {
	    						audioCacheService.setProgress(getCurrentUri(), progress);
	    					}
	    				}
	    			}
	        		@Override
	        		public void onStartTrackingTouch(SeekBar seekBar) {
	        			// ignore
	        		}
	        		@Override
	        		public void onStopTrackingTouch(SeekBar seekBar) {
	        			// ignore
	        		}
	        	});

	        	// Pause is shown only when the service is playing this exact track.
	        	setPlayPauseVisibility(((audioService.isPlaying()) && (isSameTrack)));
	        }
        }
	}

	/**
	 * Runs once a second while playing, copying the service position to the seek bar when it is on
	 * this track. It stops rescheduling once playback is no longer playing, the service is gone or
	 * seekBar was cleared in onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((seekBar != null) && (audioService != null) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
	        	// update position and displayed time, if still playing/paused
	        	boolean isSameTrack = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) &&
	        			(audioService.trackIndex == trackIndex);
	        	if (isSameTrack) {
	        		int position = audioService.getPosition();
	    			String positionString;
	    			if (position > 0) {
	    				seekBar.setProgress(position);
	    				positionString = TimeFormatter.formatTime(position);
	    			} else {
						seekBar.setProgress(0);
	    				positionString = "0:00";
	    			}
	    			setCurrentTimeText(positionString);
	        	}

	        	// keep updating while playing
	        	if (audioService.isPlaying()) {
	        		seekBar.postDelayed(this, 1000);
	        	}
			}
		}
	};

    /**
     * Handles cache service broadcasts; every branch except LOADED acts only when the uri extra
     * equals the displayed item's uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
    		// LOADED matters only for the two index files selected in onStart and
    		// onServiceConnected.
    		if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast_1620301693_cd1af91a36_cache.dat")))) {
	            	// show/hide menu items
	    			refreshCacheMenu();
				}
    		} else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action)) {
    			String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
    			if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
    				// show/hide menu items
    				refreshCacheMenu();
    			}
			} else if (("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden,
                // the menus are refreshed and the status shows DOWNLOADED.
                String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
                	// no longer downloading: remove progress bar
                	hideDownloadProgress();

                	// show/hide menu items
	    			refreshCacheMenu();

                	// update status
                	setStatusText(CacheState.DOWNLOADED);

                	// set progress again
            		if (audioCacheService != null) {
            			if (playlist != null) {
                			// -1 marks "service not on this track". Then only the status is updated and
                			// the saved position is left as is.
                			int position = (isCurrentTrackPlaying() ? audioService.getPosition() : -1);
                			if (position != -1) {
                				audioCacheService.setProgressAndStatus(uri, position, CacheState.DOWNLOADED);
                			} else {
                				audioCacheService.setStatus(uri, CacheState.DOWNLOADED);
                			}
            			}
            		}
                }
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
    			String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
    			if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
					// display deleted status
					setStatusMessage(context.getString(R.string.status_deleted));

					// "Deleted" stays for 4500 ms, then the status is rebuilt: a playing or paused
					// service takes priority over the cache's status for the uri.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// restore current status after delay
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheState.PAUSED);
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentUri()));
									}
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService.getStatus(getCurrentUri()));
								}

								// refresh cache menu items
								refreshCacheMenu();
							}
						}, 4500);
					}

					// display item deleted message
					Toast.makeText(Podcast_1620301693_cd1af91a36_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
    			String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
    			if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
					// update status text
					setStatusText(CacheState.CANCELLED);

	            	// show/hide menu items
	    			refreshCacheMenu();
				}
    		} else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
        		// show error message or error status
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
					String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
					// A non-empty message from the service is shown inside the error_message text;
					// otherwise the generic ERROR label is shown.
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						// report error message as status
			    		setStatusMessage(context.getString(R.string.error_message, errorMessage));
		    		} else {
						setStatusText(CacheState.ERROR);
					}

			    	// show/hide menu items
					refreshCacheMenu();
		    	}
        	} else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        		// update status text if change matches current item
				String fileUri = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				if ((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(getCurrentUri()))) {
					String statusString = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
					if (statusString != null) {
						// display new status
						CacheState status = CacheState.valueOf(statusString);
						setStatusText(status);

						// re-build cache menu items
		    			refreshCacheMenu();
					}
				}
        	}
        }
    }

    /**
     * Handles the downloader's progress, cancel and error broadcasts for the displayed uri,
     * updating the status text, the progress bar and the cache menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
        		// update download progress display
                String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
                	long bytesRead = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
                	long total = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);

                	// update status text
                	if (total > 0) {
                		setStatusMessage(TimeFormatter.formatProgress(context, bytesRead, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                		// Both byte counts go through the same conversion before being used as the
                		// bar's progress and max.
                		int progress = TimeFormatter.toProgressValue(bytesRead);
                		int max = TimeFormatter.toProgressValue(total);
						if (downloadProgress == null) {
				            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
				        }

	        			if (downloadProgress != null) {
	        				downloadProgress.setMax(max);
	        				downloadProgress.setProgress(progress);
	        				// The bar stays visible while progress is below max and hides itself
	        				// once the two are equal.
	        				downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
	        			}
                	} else {
                		setStatusMessage(TimeFormatter.formatByteCount(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
                	}

                	// update cache menu visibility
        			refreshCacheMenu();
                }
        	} else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
        		// hide download progress display
                String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
                	// update status
                	setStatusText(CacheState.CANCELLED);

                	// update download status
                	hideDownloadProgress();

                	// update cache menu visibility
        			refreshCacheMenu();
                }

        	} else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
        		// show error message or error status
                String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri()))) {
                	String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                	if ((errorMessage != null) && (errorMessage.length() > 0)) {
		        		setStatusMessage(context.getString(R.string.error_message, errorMessage));
            		} else {
						// update error status text
						setStatusText(CacheState.ERROR);
					}

                	// update download status
                	hideDownloadProgress();

                	// update cache menu visibility
        			refreshCacheMenu();
                }
        	}
        }
    }

	/**
	 * Starting the service keeps it running on its own. It is bound if it is not yet connected; if
	 * it is, onServiceConnected will not run again, so the seek bar is refreshed here instead.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
        if (!serviceBound) {
        	audioBindRequested = true;
    		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
			// update seekbar
			setupSeekBar();
        }
	}

    private void updateStatusFor(String uri) {
    	if (audioCacheService != null) {
    		setStatusText(audioCacheService.getStatus(uri));
    	}
    }

    /**
     * Falls back to nullState when the cache reports NONE or is unbound. For example, NONE with
     * PLAYING gives PLAYING, while DOWNLOADED stays DOWNLOADED.
     */
    private CacheState resolveCacheState(String uri, CacheState nullState) {
    	CacheState status = (audioCacheService != null ? audioCacheService.getStatus(uri) : CacheState.NONE);
    	if (status == CacheState.NONE) {
    		status = nullState;
    	}
    	return status;
    }

    private CacheState getCacheState(String uri) {
    	return (audioCacheService != null ? audioCacheService.getStatus(uri) : CacheState.NONE);
    }

    /**
     * The menu is invalidated only when the visibility actually changes, so repeated Playing
     * broadcasts do not rebuild it each time.
     */
    private void updateMenuVisibility() {
    	if (gotoCurrentItem != null) {
	    	// update visibility for "goto current item" menu item
	    	boolean currentVisible = gotoCurrentItem.isVisible();
			// Visible when the service holds this playlist, a track is displayed, and the
			// playlist's current index is a different track.
			boolean stateVisible = ((audioService != null) && (trackIndex != -1) && (isPlaylistPlaying()) && (!isCurrentTrack()));
			if (currentVisible != stateVisible) {
				gotoCurrentItem.setVisible(stateVisible);
				supportInvalidateOptionsMenu();
			}
    	}
    }

	// returns true if the given uri is the displayed item's uri
	private boolean isNowPlaying(String fileUri) {
		return (((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(getCurrentUri()))));
	}
    
	// returns true if the displayed item is the selected item in the playlist
	private boolean isCurrentTrack() {
		return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
	}

	// returns true if the displayed playlist is the service's playlist
    private boolean isPlaylistPlaying() {
    	return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

	// returns true if the displayed track is the service's current track
    private boolean isCurrentTrackPlaying() {
    	return ((isPlaylistPlaying()) && (audioService.trackIndex == trackIndex));
    }
    
    /**
     * Applies the same visibility rules as onPrepareOptionsMenu, but as changes to the cached
     * items, and invalidates the menu only if at least one of them changed.
     */
    private void refreshCacheMenu() {
    	boolean refresh = false;

    	if ((audioCacheService != null) && (playlist != null)) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);

			// determine if uri is cacheable
			boolean isCacheable = (item != null) && (item.isRemote());

			// determine if file exists in local cache
			boolean isAvailable = audioCacheService.isAvailable(uri);

			// cacheable but not yet in the local cache
			boolean isDownloadableItem = ((isCacheable) && (!isAvailable));

			// set menu item visibility
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();

				// show download only if enabled and track is downloadable
				boolean enableDownload = ((isDownloadableItem) && (isDownloadable(uri)));
				if (isVisible != enableDownload) {
					downloadItem.setVisible(enableDownload);
					refresh = true;
				}
			}
			if (cancelDownloadItem != null) {
				// show cancel download only if downloading
				boolean isVisible = cancelDownloadItem.isVisible();
				// Here cancel follows DOWNLOADING alone, whereas onPrepareOptionsMenu also shows
				// it for QUEUED.
				boolean enableCancel = ((isDownloadableItem) && (isDownloading(uri)));
				if (isVisible != enableCancel) {
					cancelDownloadItem.setVisible(enableCancel);
					refresh = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean enableDelete = ((isCacheable) && (audioCacheService.isAvailable(getCurrentUri())));
				if (isVisible != enableDelete) {
					deleteItem.setVisible(enableDelete);
					refresh = true;
				}
			}
    	} else {
			// hide download/cancel/delete menu options
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					refresh = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					refresh = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					refresh = true;
				}
			}
    	}

    	if (refresh) {
    		supportInvalidateOptionsMenu();
    	}
    }

    /**
     * False while the cache service is unbound.
     */
    private boolean isDownloading(String uri) {
    	if (audioCacheService == null) {
    		return false;
    	}

		CacheState status = audioCacheService.getStatus(uri);
    	return (status == CacheState.DOWNLOADING);
    }
    
    /**
     * True for QUEUED and DOWNLOADING; false while the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String uri) {
    	if (audioCacheService == null) {
    		return false;
    	}

		CacheState status = audioCacheService.getStatus(uri);
    	return ((status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING));
    }
    
    /**
     * False while unbound; otherwise true unless the status is QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING. For example, NONE, CANCELLED and ERROR allow a new download.
     */
    private boolean isDownloadable(String uri) {
    	if (audioCacheService == null) {
    		return false;
    	}

    	CacheState status = audioCacheService.getStatus(uri);
    	return ((status != CacheState.QUEUED) && (status != CacheState.DOWNLOADING) && (status != CacheState.DOWNLOADED) &&
    			(status != CacheState.PLAYING));
    }

    private void resetSeekBar() {
    	// locate seekbar
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}

    	// clear current progress
    	if (seekBar != null) {
        	seekBar.setProgress(0);
    	}
    	// The time text is reset even when no seek bar is found.
    	setCurrentTimeText("0:00");
    }

    /**
     * Gives the position that playTrack sends as SEEK_TO and saves as progress; 0 when there is no
     * seek bar.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
        	return seekBar.getProgress();
        }

        return 0;
    }
    /**
     * Uses the same state-to-display mapping as the STATE_CHANGED handler, but reads the service's
     * state directly, for use after showTrack.
     */
    private void syncPlaybackState() {
		if (audioService != null) {
			// sync button display with playback service state
			setPlayPauseVisibility(audioService.isPlaying());

			// sync blinking and status text
        	CacheState status;
        	PlaybackState playbackState = audioService.getState();
			if (playbackState == PlaybackState.Playing) {
        		setupSeekBar();
				startBlink();
				status = resolveCacheState(getCurrentUri(), CacheState.PLAYING);
				setStatusText(status);
			} else if (playbackState == PlaybackState.Paused) {
				stopBlink();
				status = CacheState.PAUSED;
				setStatusText(status);
			} else if (playbackState == PlaybackState.Stopped) {
        		resetSeekBar();
	    		startBlink();
				status = resolveCacheState(getCurrentUri(), CacheState.STOPPED);
				setStatusText(status);
			} else if (playbackState == PlaybackState.Preparing) {
				startBlink();

				if (playlist != null) {
        			// display buffering for streaming only
        			AudioItem item = playlist.getItem(trackIndex);
        			if (item != null) {
        				boolean isBuffering = ((item.isRemote()) && ((audioCacheService == null) || (!audioCacheService.isAvailable(item.uri))));
        				if (isBuffering) {
        					setStatusMessage(getString(R.string.buffering));
        				}
        			}
        		}
            }
		}
    }

    /**
     * Does nothing until currentTimeView has been found by setCurrentTimeText; when it runs, the
     * time is made visible before the timer starts toggling it.
     */
    private void startBlink() {
    	if ((blinkTimer != null) && (currentTimeView != null)) {
    		blinkTimer.start();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

    private void stopBlink() {
    	if (blinkTimer != null) {
    		blinkTimer.stop();
    	}
    }
    
	/**
	 * Each tick sets visibility from timeVisible and then flips the flag, so successive ticks
	 * alternate between visible and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource.
		String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
		return classNamesArray;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// -1 means no toolbar colour is available: the backgrounds are left as they are, but the
		// text colour is still applied, and a textColor of -1 falls back to the theme.
		if (toolbarColor != -1) {
			// save toolbar color
			this.toolbarColor = toolbarColor;

			// set background color for media controls
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}

			// set background color for header, if present
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyColors(textColor);
	}

	@Override
	protected void setContentView() {
		// Supplies this screen's layout to the base activity's setContentView hook.
		setContentView(R.layout.audio_episode_main);
	}
}
