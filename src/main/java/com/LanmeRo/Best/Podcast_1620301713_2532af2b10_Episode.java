/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services: an audio player service and an audio cache service. onStart loads
 * the playlist, shows the track, binds both services and registers three local broadcast
 * receivers. onStop asks the cache to save, unbinds both services and unregisters the receivers,
 * so between a stop and the next start every service reference is null. The connection callbacks
 * reconcile this activity's playlist with the one the player already holds, then refresh the seek
 * bar, status text and menus. Button, context-menu and options-menu actions reach the services by
 * direct calls or intents, and the receivers feed state, position, download and cache events back
 * into the same view helpers, most of them filtered to the track at trackIndex.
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

import java.util.Date;

public class Podcast_1620301713_2532af2b10_Episode extends AndromoActivity
    {
	/**
	 * Stays -1 until onCreate resolves it by name through ResourceHelper; showTrack reads it when
	 * it builds a name string.
	 */
	int podcastId = -1;

	/**
	 * Static, so every instance shares it; isParentReachable asks it, with the "material"
	 * argument, whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Obtained in onCreate, so it exists before onStart registers the receivers and before onStop
	 * unregisters them with the same manager.
	 */
	private LocalBroadcastManager broadcastManager;

	// The bound audio playback service
	private AudioService audioService;

	/**
	 * Playlist whose item at trackIndex is shown. When the player service holds an equal list,
	 * this field is replaced by the service's own instance, so later getCurrentIndex calls follow
	 * the service.
	 */
	private Playlist playlist;
	/**
	 * Index into playlist of the shown episode; -1 means no episode is shown yet. showTrack sets
	 * it only after it finds an item at the new index, and onSaveInstanceState saves it under
	 * "Track".
	 */
	private int trackIndex = -1;

	/**
	 * When false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = true;
	/**
	 * Static switch read by onCreateContextMenu and onPrepareOptionsMenu; when false, neither menu
	 * offers download items.
	 */
	private static boolean downloadAllowed = true;
	
	/**
	 * Decides how a tap on play handles a remote episode that is not cached. onStart replaces it
	 * with the stored preference on every start.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	
	// Controls and controls' related views
	private ImageButton playButton;
	/**
	 * The play and pause buttons swap visibility in updateControlVisibility. Each control below is
	 * looked up lazily with findViewById when it is first needed, and it stays null if the layout
	 * lacks it, so every use checks for null.
	 */
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Its progress uses the same units as the service's getPosition and the cache's stored
	 * progress. onStop clears it, so it is looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * Visible only while a download reports a known total and has not reached it.
	 */
	private ProgressBar downloadProgress;
	
	// Menu items
	private MenuItem gotoCurrentTrackItem;
	/**
	 * Captured in onCreateOptionsMenu and null until then, so every visibility update checks them
	 * first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Context menu item ids
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Item ids that addMenuItemIfAbsent adds to the context menu and onContextItemSelected
	 * dispatches on. They must stay distinct from one another, or one action would shadow another.
	 */
	private static final int MENU_ITEM_DOWNLOAD = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_STREAM = 14;
	private static final int MENU_ITEM_PLAY = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_REWIND = 18;
	private static final int MENU_ITEM_DELETE = 19;
		
	private final Handler handler = new Handler();
	
	/**
	 * Flipped on each blink tick, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean timeVisible;

	/**
	 * Background color from the toolbar swatch, applied to the controls bar and the episode
	 * header.
	 */
	private int toolbarColor;
	/**
	 * Tint for control icons and control text. It keeps this default until applyIconColor takes
	 * the toolbar theme's text color or the swatch text color.
	 */
	private int iconColor = 0xdfffffff;
	
	/**
	 * One listener of each kind, so updateControlVisibility can switch the buttons container's
	 * click handler between play and pause without creating new objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener(); 
	private PauseClickListener pauseClickListener = new PauseClickListener(); 

	// Service connection for AudioService
	private ServiceConnection audioConnection = new ServiceConnection()
	{
        public void onServiceConnected(ComponentName name, IBinder service) 
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
    		// The binder holds the service through a reference that may already be empty.
    		// Returning here leaves serviceBound false and skips all setup.
    		if (audioService == null)
    		{
    			return;
    		}
    		
    		// Set only once a live service exists, so the other methods can test audioService
    		// alone.
    		serviceBound = true;
            
    		// Set up the seek bar with the correct track information
    		setupSeekBar();
    		
            if (playlist != null)
            {
            	// The playlist for this activity is set (the 'local' playlist).
            	// It is loaded into the audio service if the service has no
            	// playlist, or if it has a different one and is not
            	// preparing, playing or paused.
            	Playlist servicePlaylist = audioService.getPlaylist();
            	// An empty service playlist counts as no playlist; for example, a size of 0 loads
            	// the local list.
            	if (servicePlaylist == null || servicePlaylist.size() == 0)
            	{
            		// The service does not have a playlist yet; load the local
            		// playlist
            		audioService.setPlaylist(playlist);
            		// Player type 2 is the value this activity sends with its bind intent and
            		// every PLAY intent and checks in STATE_CHANGED broadcasts; it is set right
            		// after each setPlaylist call here and in playWithMode.
            		audioService.playerType = 2;
            	}
            	else if (playlist.isSameAs(servicePlaylist))
            	{
            		// The service has the same playlist as the local playlist; 
            		// use the service's playlist from now on
        			playlist = servicePlaylist;
            	}
            	else 
            	{ 
            		// A different list already in the service is left in place while it is
            		// preparing, playing or paused, so opening this episode does not replace
            		// playback that is in progress.
            		AudioService.PlaybackState serviceState = servicePlaylist.playbackState;
        			if (serviceState != AudioService.PlaybackState.Preparing &&
        					serviceState != AudioService.PlaybackState.Playing &&
        					serviceState != AudioService.PlaybackState.Paused)
            		{
        				// The service has a different playlist than the local
            			// one and is not preparing, playing or paused, so we
            			// load the local playlist.
            			audioService.setPlaylist(playlist);
                		audioService.playerType = 2;
            		}
            	}
            	
            	// Menu item visibility depends on the service, so the options menu is rebuilt now
            	// that the service is known.
            	supportInvalidateOptionsMenu();
            	
            	if (audioService != null)
        		{
        			// Blinking stops only when the service is paused on the very item this
        			// activity shows, which matches what a Paused broadcast does.
        			if (playlist.getCurrentIndex() == trackIndex)
        			{
        				if (audioService.state == AudioService.PlaybackState.Paused)
        				{
        					AudioItem item = playlist.getCurrentItem();
        					if (item != null && item.isSameAs(audioService.getCurrentItem()))
        					{
        						stopStatusBlinking();
        					}
        				}
        			}
        		}
            }
            else
            {
            	// Local playlist is not loaded; if there is a current playlist  
            	// loaded, check to see if it is for the same player type and 
            	// belongs to this activity; if so load the track info.
            	Playlist servicePlaylist = audioService.getPlaylist();
            	// With no local playlist, the service's list is adopted only if it holds items,
            	// the service reports player type 2, and the list names this activity class either
            	// in full or through its stored name fragment. The service's current track is then
            	// shown.
            	if (servicePlaylist != null && servicePlaylist.size() > 0)
            	{
            		if (audioService.getPlayerType() == 2)
            		{
            			String className = Podcast_1620301713_2532af2b10_Episode.this.getClass().getName();
            			if (className.equals(servicePlaylist.className)
            					|| className.contains(servicePlaylist.classNameFragment))
            			{
                			playlist = servicePlaylist;
            				showTrack(playlist.getCurrentIndex());
            			}
            		}
            	}
            }
        }
     
        // Runs when the service's process goes away without an unbind. Clearing both fields lets
        // startAndBindService bind again; onStop then clears bindingPending so the next onStart
        // can bind too.
        public void onServiceDisconnected(ComponentName name)
        {
        	serviceBound = false;
    		audioService = null;
        }
    };
    
    /**
     * serviceBound turns true after a successful connection. bindingPending turns true at each
     * bind call and is cleared only in onStop, so onStart does not bind a second time while a
     * connection is in flight.
     */
    private boolean serviceBound;
	private boolean bindingPending;
    
	// Service connection for AudioCacheService
	private AudioCacheService audioCacheService;
	/**
	 * Same pair of flags for the cache service: bound is set in the connection callback, and
	 * pending lasts from the bind call in onStart until onStop.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindingPending;
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
        // Passes the shared cache file name and this podcast's cache file name to the service. It
        // then shows the status of the displayed track and, unless the player is on that track,
        // restores its saved progress.
        public void onServiceConnected(ComponentName name, IBinder service) 
        {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// Set even when the reference turned out empty, so the next onStart takes the
			// already-bound branch and does not bind again before onStop.
			cacheServiceBound = true;
			
			if (audioCacheService != null)
			{
	    		audioCacheService.setCurrentFile("audio_cache.dat");
	    		audioCacheService.preload("Podcast_1620301713_2532af2b10_cache.dat");
	    
	    		if (playlist != null)
	    		{
			        AudioItem item = playlist.getItem(trackIndex);
	    			if (item != null)
	    			{
	    				refreshCacheStatus(item.uri);

	    				// If the audio service has this playlist and is on
	    				// this track we leave the progress bar alone; otherwise
	    				// we set it to the track's progress point obtained
	    				// from the cache service.
	    				boolean ignoreCurrentPosition = false;
	    				if (audioService != null)
	    				{
	    					if (playlist.isSameAs(audioService.getPlaylist()))
	    					{
	    						if (audioService.trackIndex == trackIndex)
	    						{
	    							ignoreCurrentPosition = true;
	    						}
	    					}
	    				}
	    			
	    				if (!ignoreCurrentPosition)
	    				{
	    					restoreProgress(item.uri);
	    				}
	    			}
	    			// The download, cancel and delete items depend on the cache state that has
	    			// just become available.
	    			updateMenuItems();
	    		}
			}
        }
     
        public void onServiceDisconnected(ComponentName name)
        {
        	cacheServiceBound = false;
        	audioCacheService = null;
        }
    };

    // Status blinking
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() 
		{
			// Runs on each BlinkTimer tick. It does nothing until setCurrentTimeText or another
			// helper has found the label.
			public void run()
			{
				if (currentTimeText != null)
				{
					currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
					timeVisible = !timeVisible;
				}
			}
		});
	
	// Time updater
	private Runnable progressUpdater = new Runnable() 
		{
			// Runs only while the service is playing or paused. It copies the live position into
			// the seek bar and time label only when the service holds this playlist on the shown
			// track. It reposts itself every 1000 ms only while playing, so a pause ends the chain
			// after one last update.
			public void run()
			{
				if (seekBar != null && audioService != null 
						&& (audioService.isPlaying() || audioService.isPaused()))
				{
					boolean updateText = false;
					if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
					{
						if (audioService.trackIndex == trackIndex)
						{
							updateText = true;
						}
					}
					
					if (updateText)
					{
						int position = audioService.getPosition();
						// A zero or negative position shows as 0:00 with the thumb at the start.
						if (position > 0)
						{
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatTime(position));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
						
					if (audioService.isPlaying())
					{
						// Trigger next update in 1 sec
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};

	// Receive broadcast messages related to audio service state changes; e.g.,
	// stopped state, playing state, current track; state messages are handled
	// only if they are for this activity's current track.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Dispatches on the action string. Each branch updates the views through the same helpers
		 * that syncWithService uses.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
				int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");
				// State applies only to player type 2 and only when the broadcast's item is this
				// playlist's current item and that index is the shown track. For example, showing
				// track 3 while track 5 plays falls through to the failsafe branch below.
				if (playerType == 2 
						&& playlist != null
						&& audioItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioItem.isSameAs(playlist.getCurrentItem()))
				{
					// The state name must match a PlaybackState constant; valueOf throws for any
					// other text.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					// The pause button shows only for Playing; every other state shows play.
					updateControlVisibility(state == AudioService.PlaybackState.Playing);
					
					if (state == AudioService.PlaybackState.Playing)
					{
						setupSeekBar();
						startStatusBlinking();
						
						// The cache's own status wins when it has one, for example DOWNLOADED;
						// when the cache reports NONE, PLAYING is shown.
						CacheItem.CacheState cacheStatus = pickCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
						setStatusText(cacheStatus);
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						// Paused stops the blink and shows PAUSED directly, without asking the
						// cache.
						stopStatusBlinking();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						// On stopped we're at the start of the file
						resetProgress();
						startStatusBlinking();
						
						// For example, a downloaded episode shows DOWNLOADED, while a cache status
						// of NONE falls back to STOPPED, which setStatusText shows as an empty
						// line.
						CacheItem.CacheState cacheStatus = pickCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED); 
						setStatusText(cacheStatus);
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						startStatusBlinking();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
			    			if (item != null)
			    			{
			    	    		// Buffering is shown only for remote items that the cache does not
			    	    		// hold or cannot be asked about because it is unbound.
			    	    		if (item.isRemote())
			    	    		{
				    	    		if (audioCacheService == null || !audioCacheService.isAvailable(item.uri)) 
				    	    		{
				    	    			setStatusMessage(getString(R.string.buffering));
				    	    		}
			    	    		}
			    			}
						}
					}
					
					// The go-to-current-track item is refreshed only when the service is playing.
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
					{
						updateGotoTrackMenu();
					}
				}
				else
				{
					// Failsafe: if the player is not the podcast player or
					// if the audio file isn't the one this activity is handling,
					// then reset the controls and set the current position
					// to zero
					resetProgress();
					updateControlVisibility(false);
					startStatusBlinking();
				}
			}
			else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				// Positions for other files are ignored. With no shown track getCurrentUri is
				// empty, and isCurrentFile rejects empty names.
				if (isCurrentFile(file))
				{
					int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					
					// Update cache position; this lets us resume later with
					// the proper progress count regardless of player state.
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(file, position);
					}
				}
			}
			else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update
			}
			else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrack = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
				// A track change is followed only when the service holds this activity's playlist
				// and the new index differs from the shown one, so changes in another list leave
				// the shown episode as it is.
				if (newTrack != trackIndex && isPlaylistLoaded())
				{
					showTrack(newTrack);
				}
			}
			else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action))
			{
				// Player errors are not filtered by track; the ERROR label is set whenever the
				// player service is bound.
				if (audioService != null)
				{
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;
	
	// Receive broadcast messages from the file downloader related to the
	// download of audio files
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Handles progress, cancel and error reports from the file downloader. Each branch acts
		 * only when FROM_URI is non-empty and equals the shown episode's URI.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						long progress = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);
						// With a known total, the label shows "x of y" and the bar follows the
						// bytes. The bar hides once progress reaches the total, because equal byte
						// counts convert to equal values, which gives GONE. With a total of 0,
						// only the byte count so far is shown.
						if (total > 0)
						{
							String statusMessage = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(statusMessage);
							
							int progressInt = TimeFormatter.toProgressValue(progress);
							int totalInt = TimeFormatter.toProgressValue(total);
							
							// Looked up lazily, because onCreate does not fetch it.
							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
		
							if (downloadProgress != null)
							{
								downloadProgress.setMax(totalInt);
								downloadProgress.setProgress(progressInt);
								downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							String statusMessage = TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(statusMessage);
						}
						// The download item and the cancel item may change with the download's
						// state, so the menu is rechecked on every progress report.
						updateMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						// A cancelled download shows CANCELLED, hides the bar and returns the menu
						// items to their idle state.
						setStatusText(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						// A non-empty message from the downloader is inserted into the
						// error_message string; without one, the generic ERROR label is shown.
						String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setStatusText(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	};
	private FileDownloaderReceiver fileDownloaderReceiver;

	// Receive broadcast messages from audio cache service related to the 
	// download of audio files
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to cache service events about the shown episode's URI, keeping the status text,
		 * the download bar and the menu items in step with the cache.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				if (filename != null)
				{
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1620301713_2532af2b10_cache.dat"))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						// Hides the bar and updates the menus before the status is set, so the
						// screen already reflects a finished download when the cache entry is
						// updated.
						hideDownloadProgress();
						updateMenuItems();
						
						setStatusText(CacheItem.CacheState.DOWNLOADED);

						// Needs both the cache service and a playlist. isCurrentTrackPlaying is
						// true only with a bound player, so the getPosition call below always has
						// a service.
						if (audioCacheService != null && playlist != null)
						{
							// -1 means no bound audio service on this track. The entry is then
							// marked DOWNLOADED with its stored progress left unchanged.
							int currentProgress = -1;
							if (isCurrentTrackPlaying())
							{
								currentProgress = audioService.getPosition();
							}
							if (currentProgress != -1)
							{
								audioCacheService.setProgressAndStatus(fromUri, 
										currentProgress, CacheItem.CacheState.DOWNLOADED);
							}
							else
							{
								audioCacheService.setStatus(fromUri, 
										CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						// The deletion notice stays for 4500 ms. After that, the status returns to
						// Playing or Paused from the player, or otherwise to the cache's status
						// for the shown URI, and the menus are rechecked.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							handler.postDelayed(new Runnable()
								{
									public void run()
									{
										if (audioService != null)
										{
											if (audioService.isPlaying())
											{
												setStatusText(CacheItem.CacheState.PLAYING);
											}
											else if (audioService.isPaused())
											{
												setStatusText(CacheItem.CacheState.PAUSED);
											}
											else
											{
												if (audioCacheService != null)
												{
													CacheItem.CacheState cacheStatus = audioCacheService.getStatus(getCurrentUri()); 
													setStatusText(cacheStatus);
												}
											}
										}
										else
										{
											if (audioCacheService != null)
											{
												CacheItem.CacheState cacheStatus = audioCacheService.getStatus(getCurrentUri()); 
												setStatusText(cacheStatus);
											}
										}
										updateMenuItems();
									}
								}, 4500);
						}
						// A long toast confirms the deletion in addition to the status line.
						Toast.makeText(Podcast_1620301713_2532af2b10_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						setStatusText(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setStatusText(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				if (file != null && file.length() > 0)
				{
					// This action carries the file in the FILE extra rather than FROM_URI. A null
					// status is skipped, and a name that is not a CacheState constant makes
					// valueOf throw.
					if (file.equals(getCurrentUri()))
					{
						String statusStr = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
						if (statusStr != null)
						{
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStr);
							setStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	};
	private AudioCacheServiceReceiver audioCacheReceiver;
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the controls from a stub, wires the play and pause buttons and their context
        // menu, resolves the podcast id, restores the saved track index, loads the banner and
        // routes the volume keys to the music stream.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		// The title is set from a string resource, separate from the track title that showTrack
		// writes.
		setToolbarTitle(R.string.Podcast_1620301713_2532af2b10_activity_title);

		// The stub is filled with the episode controls layout. An inflated id of -1 (View.NO_ID)
		// lets the inflated root keep the id from its own layout. If inflation yields nothing, the
		// stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

        // Find and intialize controls and views
        if (playButton == null)
        {
			playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the buttons container opens the menu built by
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		if (podcastId == -1)
		{
			// Resolved only once per instance; -1 marks it as not yet looked up.
			podcastId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301713_2532af2b10");
		}
		
		if (savedInstanceState != null)
		{
			// The saved index is kept in trackIndex even when it cannot be shown yet; onStart
			// shows it once a playlist is loaded.
			trackIndex = savedInstanceState.getInt("Track");
			
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackToShow = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast_1620301713_2532af2b10_PlaylistManager.getCurrentPlaylist();
				showTrack(trackToShow);
			}
		}

		// The banner goes into contentAdLayout; onDelayedAdLoad repeats this call.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Tell Android that this is a media activity so the correct
		// volume controls are displayed at runtime.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells applyIconColor to take the color from the toolbar theme until a swatch arrives.
		applyIconColor(-1);
}
    
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A background of -1 means no swatch color, so the existing backgrounds stay. The icon
		// color is still applied, and a textColor of -1 again falls back to the theme.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
	
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null)
			{
				header.setBackgroundColor(toolbarColor);
			}
		}
		applyIconColor(textColor);
	}
	
	private void applyIconColor(int toolbarTextColor)
	{
		// -1 means no color was given. The toolbar theme's text color is used when the theme
		// attribute resolves; otherwise the previous iconColor stays.
		if (toolbarTextColor == -1)
		{
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				int themeId = themeResId;
				iconColor = ThemeUtils.getTextColor(this, themeId);
			}
		}
		else
		{
			iconColor = toolbarTextColor;
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
		{
			// SRC_IN keeps each icon's shape from its alpha and fills it with iconColor.
			playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(iconColor);
		}
		TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
		{
			statusView.setTextColor(iconColor);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(iconColor);
		}
		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackTextView != null)
		{
			trackTextView.setTextColor(iconColor);
		}
		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateTextView != null)
		{
			dateTextView.setTextColor(iconColor);
		}
	}
    
    @Override
    public void onPause()
    {
    	super.onPause();
    }

    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() 
	{
        setContentView(R.layout.audio_episode_main);
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate; the saved value is -1 when no track was shown.
        outState.putInt("Track", trackIndex);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    }
    
    @Override
    public void onStart()
    {
    	// Everything acquired here is released in onStop, so each start is paired with exactly one
    	// stop.
    	super.onStart();
    	
    	// Load the current playlist if none is set yet
    	if (playlist == null)
    	{
    		// The shared playlist manager supplies the list. When none is current, the field stays
    		// null and no track is shown.
    		playlist = Podcast_1620301713_2532af2b10_PlaylistManager.getCurrentPlaylist();
    	}
    	
    	if (playlist != null)
    	{
    		// A restored or earlier index takes precedence over the TRACK_INDEX extra of the
    		// intent that launched the activity.
    		if (trackIndex != -1)
    		{
    			showTrack(trackIndex);
    		}
    		else
    		{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackToShow = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackToShow != -1)
					{
						showTrack(trackToShow);
					}
				}
    		}
    	}

    	// Read on every start, so a change made in the preferences screen applies when the user
    	// returns.
    	playMode = PodcastPreferences.getPlayerType(this);

    	// Connect to the service
    	if (!serviceBound && !bindingPending)
    	{
    		// Set before binding, so another onStart does not bind again while the connection is
    		// still pending.
    		bindingPending = true;
            Intent audioServiceIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 travels with the bind intent, as it does with every PLAY intent this
            // activity sends.
            audioServiceIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
    	
    	// Connect to the cache service
    	if (!cacheServiceBound && !cacheBindingPending)
    	{
    		cacheBindingPending = true;
    		Intent cacheServiceIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds, until it is stopped.
            startService(cacheServiceIntent);

    		// BIND_IMPORTANT asks the system to treat the service as important to this client.
    		bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
    	}
    	else if (cacheServiceBound)
    	{
    		// Already bound from an earlier start, so only the cache file names are passed again.
    		if (audioCacheService != null)
    		{
    			audioCacheService.setCurrentFile("audio_cache.dat");
    			audioCacheService.preload("Podcast_1620301713_2532af2b10_cache.dat");
    		}
    	}

    	// A null receiver field means the receiver is not registered. onStop sets it back to null
    	// after unregistering, which keeps registration and unregistration paired.
    	if (audioServiceReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
    		filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
    		filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
    		filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
    		// Intents with no category or with the default category match this filter.
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null)
    		{
    			broadcastManager.registerReceiver(audioServiceReceiver, filter);
    		}
    	}
    	
    	if (fileDownloaderReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
    		filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
    		filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
    		filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		fileDownloaderReceiver = new FileDownloaderReceiver();
    		if (fileDownloaderReceiver != null)
    		{
    			broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
    		}
    	}
    	
    	if (audioCacheReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
    		filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
    		filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
    		filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
    		filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
    		filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioCacheReceiver = new AudioCacheServiceReceiver();
    		if (audioCacheReceiver != null)
    		{
    			broadcastManager.registerReceiver(audioCacheReceiver, filter);
    		}
    	}

    	// Runs with whichever services are already bound. Before a connection it only caches the
    	// seek bar view, and onServiceConnected runs it again.
    	setupSeekBar();
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();

    	// The cache is asked to save before its reference is dropped; the reference may already be
    	// null if the connection never completed.
    	AudioCacheService.requestSave(this, audioCacheService);
    	
    	// Unbinding also happens while a bind is still pending, because bindService registers the
    	// connection before it connects.
    	if (serviceBound || bindingPending)
    	{
    		unbindService(audioConnection);
    		serviceBound = false;
    		bindingPending = false;
    		audioService = null;
    	}
    	
    	if (cacheServiceBound || cacheBindingPending)
    	{
    		unbindService(cacheConnection);
    		cacheServiceBound = false;
    		cacheBindingPending = false;
    		audioCacheService = null;
    	}
    	
    	if (audioServiceReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
    	if (fileDownloaderReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(fileDownloaderReceiver);
    		fileDownloaderReceiver = null;
    	}
    	if (audioCacheReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(audioCacheReceiver);
    		audioCacheReceiver = null;
    	}
    	
        // The cached views are dropped, so the helpers look them up again after the next start.
        statusText = null;
		seekBar = null;
    }

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	if (menu == null)
    	{
    		return;
    	}
    	
    	// The header is set first, so even a menu without items has a title.
    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	
    	// Without the cache service or a playlist, only the header title appears.
    	if (audioCacheService == null || playlist == null)
    	{
    		return;
    	}
    	
        AudioItem item = playlist.getItem(trackIndex);
    	// Local, asset, missing or already cached episodes get play, pause and stop items. Remote
    	// episodes that are not cached get download, cancel and stream items instead.
    	if (item == null || !item.isRemote() || audioCacheService.isAvailable(getCurrentUri()))  
    	{
    		if (audioService == null) 
    		{
    			if (!isCurrentTrackPlaying() || !audioService.isPlaying())
    			{
	        		addMenuItemIfAbsent(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
    			}
    		}
    		else
    		{
    			// Play is offered unless the service is playing this very track, pause only while
    			// it plays it, and stop while it plays or pauses it.
    			if (!isCurrentTrackPlaying() || !audioService.isPlaying())
        		{
        			addMenuItemIfAbsent(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
        		}
    			if (isCurrentTrackPlaying() && audioService.isPlaying())
    			{
    				addMenuItemIfAbsent(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
    			}
    			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
    			{
    				addMenuItemIfAbsent(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
    			}
    		}
    	}
    	else
    	{
    		// Download items need downloads to be allowed and a cache state that permits a new
    		// download.
    		if (downloadAllowed)
    		{
	    		if (canDownload(getCurrentUri()))
	    		{
	    			addMenuItemIfAbsent(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
	    			addMenuItemIfAbsent(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
	    		}
    		}

    		// Cancel appears for queued downloads as well as running ones.
    		if (isQueuedOrDownloading(getCurrentUri()))
    		{
    			addMenuItemIfAbsent(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
    		}

	    	CacheItem.CacheState status = getCacheStatus(getCurrentUri());
	    	// Streaming is offered unless the episode is already streaming, downloading,
	    	// downloaded, playing or paused; for example, QUEUED or CANCELLED still allow it.
	    	boolean canStream = status != CacheItem.CacheState.STREAMING
	    			&& status != CacheItem.CacheState.DOWNLOADING 
	    			&& status != CacheItem.CacheState.DOWNLOADED
	    			&& status != CacheItem.CacheState.PLAYING
	    			&& status != CacheItem.CacheState.PAUSED;
    		if (canStream)
    		{
    			addMenuItemIfAbsent(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
    		}
    		// isCurrentTrackPlaying checks only which track the service is on, so isPlaying and
    		// isPaused decide pause and stop.
    		if (isCurrentTrackPlaying() && audioService.isPlaying())
    		{
    			addMenuItemIfAbsent(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
    		}
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItemIfAbsent(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
			}
    	}

		// Rewind appears once the seek bar is past 0, whatever the track's play state.
		if (seekBar != null && seekBar.getProgress() > 0)
        {
            addMenuItemIfAbsent(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
		}

    	// Delete appears whenever the cache holds the shown episode.
    	if (audioCacheService.isAvailable(getCurrentUri())) 
    	{
			addMenuItemIfAbsent(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
    	}
    }
    
    /**
     * An id already in the menu is not added a second time.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleId)
    {
    	if (menu.findItem(id) == null)
    	{
    		menu.add(0, id, 0, titleId);
    	}
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem item) 
    {
		Intent intent;
		
    	switch (item.getItemId()) 
    	{
    	case MENU_ITEM_PLAY:
    		// Plays with the mode from the stored preference, as a tap on the play button does.
    		playWithMode(playMode);
    		getActivityTitleForAnalytics();
    		return true;
    	
    	case MENU_ITEM_PAUSE:
    		// Pause is sent only when the service is on the shown track.
    		if (isCurrentTrackPlaying())
    		{
    			pausePlayback();
    		}
    		return true;
    		
    	case MENU_ITEM_STOP:
    		// Stop acts whenever the service holds this playlist, whichever track it is on.
    		if (isPlaylistLoaded())
    		{
        		intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        		startService(intent);
    		}
    		return true;
    		
    	case MENU_ITEM_REWIND:
    		if (isPlaylistLoaded())
    		{
	    		// Rewinds the service's current track, which may differ from the shown one. The
	    		// stored progress is cleared for the playlist's current item, and the seek bar is
	    		// reset only when the service is on the shown track.
	    		audioService.seekTo(0);
	  		  	if (audioCacheService != null && playlist != null)
	  		  	{
	  		  		AudioItem track = playlist.getCurrentItem();
	  		  		if (track != null)
	  		  		{
	  		  			audioCacheService.setProgress(track.uri, 0);
	  		  		}
	  		  	}
	    		if (getSeekBar() != null)
	    		{
		    		if (isCurrentTrackPlaying())
		    		{
		    			seekBar.setProgress(0);
		    			setCurrentTimeText("0:00");
		    		}
	    		}
    		}
    		return true;
    	
    	case MENU_ITEM_DOWNLOAD_AND_PLAY:
    		if (playlist != null)
    		{
	            AudioItem track = playlist.getItem(trackIndex);
    			if (track != null)
    			{
    				// RequestCodes supplies the code for the pending intent that is handed to the
    				// cache service with the download request.
    				int requestCode = RequestCodes.next();
	    	        PendingIntent autoPlayIntent = Podcast_1620301713_2532af2b10.getPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
    				// When bound, the cache service queues the download directly; otherwise the
    				// same request goes out as a DOWNLOAD intent with AUTOPLAY set and the pending
    				// intent attached.
    				if (audioCacheService != null)
	    			{
	    				audioCacheService.enqueueDownload(getCurrentUri(), false, true, autoPlayIntent);
	    			}
	    			else
	    			{
			    		intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    		intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
			    		intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
			    		intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", autoPlayIntent);
			            startService(intent);
	    			}
    				getActivityTitleForAnalytics();
    			}
    		}
    		return true;
    		
    	case MENU_ITEM_DOWNLOAD:
    		// A plain download without autoplay, by direct call when bound and by intent
    		// otherwise.
    		if (audioCacheService != null)
    		{
    			audioCacheService.startDownload(getCurrentUri(), false);
    		}
    		else
    		{
	    		intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    		intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
	    		intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
	            startService(intent);
    		}
    		return true;
    		
    	case MENU_ITEM_CANCEL_DOWNLOAD:
    		// Cancelling needs a bound cache service; without one, nothing happens.
    		if (audioCacheService != null)
    		{
    			audioCacheService.cancelDownload(getCurrentUri());
    		}
       		return true;

    	case MENU_ITEM_STREAM:
    		// Streams whatever the play-mode preference says.
    		playWithMode(PlayerType.STREAM);
    		getActivityTitleForAnalytics();
       		return true;

    	case MENU_ITEM_DELETE:
    		// Deletes the cached copy by direct call when bound, or by a DELETE intent otherwise.
    		if (audioCacheService != null)
    		{
    			audioCacheService.deleteCache(getCurrentUri());
    		}
    		else
    		{
	    		intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    		intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
	            startService(intent);
    		}
       		return true;

    	default: 
    		break;
    	}
    	// Ids this activity does not handle go to the base class.
    	return super.onContextItemSelected(item);
    }
    
    private void playWithMode(PlayerType playMode)
    {
        // Nothing happens for an index outside the playlist.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
        	if (audioService != null)
        	{
        		// When bound, the shown playlist becomes the service's playlist and the service is
        		// marked active before any PLAY intent is sent, so the TRACK_INDEX sent below
        		// refers to this list.
        		audioService.setPlaylist(playlist);
        		audioService.playerType = 2;
        		audioService.setActive(true);
        	}

        	AudioItem item = playlist.getItem(trackIndex);
        	if (item == null)
        	{
        		return;
        	}

        	// Asset and local items play directly and need no cache service.
        	if (item.isAsset() || item.isLocal())
        	{
        		// Local item; play it directly
        		Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        		intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
        		intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
        		// Playback starts where the seek bar sits, and that position is also stored in the
        		// cache so a later resume starts from it.
        		int position = getSeekBarProgress();
        		intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);
        		if (audioCacheService != null)
        		{
        			audioCacheService.setProgress(item.uri, position);
        		}
        		setStatusText(CacheItem.CacheState.PLAYING);
        		startAndBindService(intent);
        	}
        	else if (!item.isRestricted() && item.isRemote())
        	{
        		// Remote items need the cache service to choose between cached, streamed and
        		// downloaded playback. Restricted remote items, and items that are neither local,
        		// asset nor remote, are left alone.
        		if (audioCacheService == null)
        		{
        			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        			return;
        		}

        		// A cached copy is played whatever the play mode is.
        		if (audioCacheService.isAvailable(item.uri))
        		{
        			// Already in the cache; play the cached file
        			Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        			intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
        			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
        			int position = getSeekBarProgress();
        			intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);
        			audioCacheService.setProgress(item.uri, position);
        			// STREAMING is shown only if the service is already streaming this same file;
        			// otherwise PLAYING.
        			setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
        					? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        			startAndBindService(intent);
        			return;
        		}

        		// Stream mode plays the remote URI through the service without downloading it
        		// first.
        		if (playMode == PlayerType.STREAM)
        		{
        			Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
        			intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
        			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
        			int position = getSeekBarProgress();
        			intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);
        			audioCacheService.setProgress(item.uri, position);
        			// The reverse test: PLAYING only if the service is already on this file and
        			// not streaming; otherwise STREAMING.
        			setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming()
        					? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
        			startAndBindService(intent);
        			return;
        		}

        		// Download mode needs a cache state that permits a download and a non-empty URL.
        		// The seek position is stored before the download starts, and a failed start or
        		// missing external storage is reported by a toast.
        		if (canDownload(item.uri))
        		{
        			// Download the file and play it when it is ready
        			String url = item.uri;
        			if (url != null && url.length() > 0)
        			{
        				if (StorageUtils.isExternalStorageAvailable())
        				{
        					audioCacheService.setProgress(item.uri, getSeekBarProgress());
        					if (!audioCacheService.startDownload(url, true))
        					{
        						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
        					}
        					return;
        				}
        				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
        			}
        		}
        	}
        }
	}

	private void pausePlayback()
    {
		if (audioService != null)
		{
			// Pauses only when the service holds this playlist on the shown track. The cache entry
			// is marked PAUSED before the PAUSE intent is sent.
			if (isPlaylistLoaded() && isCurrentTrackPlaying())
			{
				if (audioCacheService != null)
				{
					audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}
				
				Intent intent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}
	
	private void startAndBindService(Intent audioServiceIntent)
	{
		// startService keeps playback going beyond this activity's binding. When already bound,
		// onServiceConnected will not run again, so the seek bar is refreshed here.
		startService(audioServiceIntent);
		if (!serviceBound)
		{
			bindingPending = true;
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
    		// Set up the seek bar with the correct track information
    		setupSeekBar();
		}
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent makes later getIntent calls, such as the one in onStart, see this new
			// intent.
			setIntent(intent);
			
			// The manager's current playlist replaces the local one only when it exists, and
			// TRACK_INDEX -1 keeps the shown track.
			Playlist newPlaylist = Podcast_1620301713_2532af2b10_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}

			int trackToShow = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackToShow != -1)
			{
				showTrack(trackToShow);
			}
		}
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// The go-to-current-track item shows when the service holds this playlist and the
    	// playlist's current index is not -1 and differs from the shown track; for example,
    	// showing track 2 while track 4 plays makes it visible.
    	if (gotoCurrentTrackItem != null)
    	{
    		// Enable the Go To Current Track menu item when the current track
    		// is not the same as the activity's track
    		if (playlist != null && audioService != null)
    		{
    			boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist()); 
    			int playlistTrackIndex = playlist.getCurrentIndex(); 
    			gotoCurrentTrackItem.setVisible(playingThisPlaylist 
    					&& playlistTrackIndex != -1
    					&& playlistTrackIndex != trackIndex);
    		}
    		else
    		{
    			gotoCurrentTrackItem.setVisible(false);
    		}
    	}
    	
		// Download, cancel and delete need downloads to be allowed, a bound cache service and a
		// playlist; otherwise all three are hidden.
		if (downloadAllowed && audioCacheService != null && playlist != null)
		{
	        String uri = getCurrentUri();
	        AudioItem track = playlist.getItem(trackIndex);
        	// True for a remote episode that the cache does not hold yet; only such an episode can
        	// be downloaded or cancelled.
        	boolean loadedFromUrl = track != null
        			&& track.isRemote() 
        			&& !audioCacheService.isAvailable(uri);
			if (downloadItem != null)
			{
	        	downloadItem.setVisible(loadedFromUrl && canDownload(uri));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(loadedFromUrl && isQueuedOrDownloading(uri));
			}
	    	if (deleteItem != null)
	    	{
				// Delete shows only for a remote episode whose copy is in the cache.
				deleteItem.setVisible(track != null && track.isRemote() && audioCacheService.isAvailable(getCurrentUri()));
	    	}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
	    	if (cancelDownloadItem != null)
	    	{
	    		cancelDownloadItem.setVisible(false);
	    	}
	    	if (deleteItem != null)
	    	{
	    		deleteItem.setVisible(false);
	    	}
		}		
    	
    	return super.onPrepareOptionsMenu(menu);
    }
	
	private void updateControlVisibility(boolean playing)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			// The container's click does what the visible button would: pause while playing, play
			// otherwise.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);  
		}
		
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			// Free-form text, used for buffering, byte progress, errors and the deletion notice.
			statusText.setText(message);
		}
	}
	
	private void setStatusText(CacheItem.CacheState cacheStatus)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			// STOPPED and READY clear the status line; every other state shows its own label.
			if (cacheStatus == CacheItem.CacheState.STOPPED 
					|| cacheStatus == CacheItem.CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(cacheStatus.getLabel(Podcast_1620301713_2532af2b10_Episode.this));
			}
		}
	}
	
	private void resetProgress()
	{
		// Move the seek bar thumb back to the beginning
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			// Only the thumb moves here; the label is reset to 0:00 below even when the layout has
			// no seek bar.
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}
	
	private void startStatusBlinking()
	{
		if (statusBlinker != null && currentTimeText != null)
		{
			// The label is made visible as blinking starts. Without the label, nothing starts.
			statusBlinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private void stopStatusBlinking()
	{
		if (statusBlinker != null)
		{
			statusBlinker.stop();
		}
	}
	
	private void setupSeekBar()
	{
		// Always looks the seek bar up again, unlike getSeekBar, because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isSameTrack = false;
			if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
			{
				if (audioService.trackIndex == trackIndex)
				{
					isSameTrack = true;
				}
			}

			// Live service data is used only when the service is prepared on this playlist and
			// track. Otherwise the bar shows the cache's stored progress for the shown item, or 0.
			if (audioService.isPrepared() && isSameTrack)
			{
				// The bar's maximum and the total-time text both come from the service's duration,
				// so thumb and text use one scale.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				int duration = audioService.getDuration();
				setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
					
				// Starts the once-a-second progressUpdater chain.
				if (audioService.isPlaying())
				{
					// Trigger time update in 1 sec
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem audioItem = null;
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
				}
				
				if (audioCacheService != null && audioItem != null)
				{
					int progress = audioCacheService.getProgress(audioItem.uri);
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatTime(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
				{
					// Without a cache service or an item, the bar goes to 0 while the time label
					// keeps its current text.
					seekBar.setProgress(0);
				}
			}
			
			// Each call installs a new listener, which replaces the earlier one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags act. The service seeks only when it is on this track,
						// while the label and the cached progress always follow the thumb, so a
						// later tap on play starts from there.
						if (fromUser && audioService != null)
						{
							// Seek on tracking
							boolean isSameTrack = false;
							if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
							{
								if (audioService.trackIndex == trackIndex)
								{
									isSameTrack = true;
								}
							}
		
							if (isSameTrack)
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(getCurrentUri(), progress);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
			
			// Pause shows only while the service plays this track.
			updateControlVisibility(audioService.isPlaying() && isSameTrack);
		}
	}
	
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(timeText);
		}
	}
    
	private void updateMenuItems()
	{
		// Unlike onPrepareOptionsMenu, this method changes only items whose visibility differs and
		// requests a rebuild only then, so repeated broadcasts do not redraw the menu.
		boolean requestActionBarUpdate = false;
		
		if (audioCacheService != null && playlist != null)
		{
	        String uri = getCurrentUri();
	        AudioItem track = playlist.getItem(trackIndex);
        	boolean loadedFromUrl = track != null
        			&& track.isRemote() 
        			&& !audioCacheService.isAvailable(uri);
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
	        	boolean shouldBeVisible = loadedFromUrl && canDownload(uri);
	        	if (visible != shouldBeVisible)
	        	{
	        		downloadItem.setVisible(shouldBeVisible);
	        		requestActionBarUpdate = true;
	        	}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
	        	// Here the cancel item shows while the cache reports DOWNLOADING for a remote
	        	// episode that is not cached yet.
	        	boolean shouldBeVisible = loadedFromUrl && isDownloading(uri);
	        	if (visible != shouldBeVisible)
	        	{
	        		cancelDownloadItem.setVisible(shouldBeVisible);
	        		requestActionBarUpdate = true;
	        	}
			}
	    	if (deleteItem != null)
	    	{
				boolean visible = deleteItem.isVisible();
	        	boolean shouldBeVisible = track != null && track.isRemote() && audioCacheService.isAvailable(getCurrentUri());
	        	if (visible != shouldBeVisible)
	        	{
	        		deleteItem.setVisible(shouldBeVisible);
	        		requestActionBarUpdate = true;
	        	}
	    	}
		}
		else
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					requestActionBarUpdate = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					requestActionBarUpdate = true;
				}
			}
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					requestActionBarUpdate = true;
				}
			}
		}
		
		if (requestActionBarUpdate)
		{
			supportInvalidateOptionsMenu();
		}
	}
	
    private void showTrack(int newTrackIndex)
	{
    	if (playlist != null)
    	{
	        AudioItem track = playlist.getItem(newTrackIndex);
	        // An index with no item leaves everything unchanged, including trackIndex.
	        if (track == null)
	        {
	        	return;
	        }
	        
			// Set only after the item exists, so the receivers keep comparing against a real
			// track.
			trackIndex = newTrackIndex;
	        
	        String title = track.title;
	        String description = track.description;
	        
	    	// A parsable date is shown relative to now with minute resolution and abbreviations,
	    	// an unparsable one is shown as stored, and with no date the date view is hidden.
	    	String abbrevDateString = "";
	    	if (track.date != null && track.date.length() > 0)
	    	{
	    		Date date = DateParser.parse(track.date);
	    		Date now = new Date();
	    		if (date != null)
	    		{
		            abbrevDateString = DateUtils.getRelativeTimeSpanString(date.getTime(), 
		                    			now.getTime(), DateUtils.MINUTE_IN_MILLIS, 
		                    			DateUtils.FORMAT_ABBREV_RELATIVE
		                    			|DateUtils.FORMAT_ABBREV_MONTH).toString();
	    		}
	    		else
	    		{
		            abbrevDateString = track.date;
	    		}
	    	}

	        TextView titleTextView = (TextView)findViewById(R.id.title_text);
	        if (titleTextView != null)
	        {
	        	titleTextView.setText(title);
	        }
	        
	        TextView trackTextView = (TextView)findViewById(R.id.track_text);
	        if (trackIndex != -1 && playlist != null)
	        {
	        	// Shown 1-based: index 0 of a 12-item playlist passes 1 and 12 to the x_of_y
	        	// string.
	        	String trackIndexText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
	        	if (trackTextView != null)
	        	{
	        		trackTextView.setText(trackIndexText);
	        		trackTextView.setVisibility(View.VISIBLE);
	        	}
	        }
	        else
	        {
	        	if (trackTextView != null)
	        	{
	        		trackTextView.setVisibility(View.GONE);
	        	}
	        }

	        TextView dateTextView = (TextView)findViewById(R.id.date_text);
	        if (abbrevDateString != null && abbrevDateString.length() > 0)
	        {
	        	if (dateTextView != null)
	        	{
	        		dateTextView.setText(abbrevDateString);
	        		dateTextView.setVisibility(View.VISIBLE);
	        	}
	        }
	        else
	        {
	        	if (dateTextView != null)
	        	{
	        		dateTextView.setVisibility(View.GONE);
	        	}
	        }
	        
	        TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
	        if (descriptionTextView != null)
	        {
	        	// A missing description shows the no_description string.
	        	descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
	        }

			String artistInfo = "";

	        TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
	        View artistViewLine = findViewById(R.id.artist_line);
	        TextView artistInfoTextView = (TextView)findViewById(R.id.artist_text);
	        if (artistInfo.length() > 0)
	        {
				if (artistHeadingTextView != null)
				{		        	
					artistHeadingTextView.setVisibility(View.VISIBLE);
				}
				if (artistViewLine != null)
				{
					artistViewLine.setVisibility(View.VISIBLE);
				}
		        if (artistInfoTextView != null)
		        {
		        	artistInfoTextView.setText(artistInfo);
		        	artistInfoTextView.setVisibility(View.VISIBLE);
		        }
	        }
	        else
	        {
		        if (artistHeadingTextView != null)
		        {
		        	artistHeadingTextView.setVisibility(View.GONE);
		        }
				if (artistViewLine != null)
				{
					artistViewLine.setVisibility(View.GONE);
				}
		        if (artistInfoTextView != null)
		        {
		        	artistInfoTextView.setVisibility(View.GONE);
		        }
	        }
	        
	        // The status comes from the cache, and the download bar stays only while this episode
	        // is DOWNLOADING.
	        refreshCacheStatus(track.uri);
	        if (getCacheStatus(track.uri) != CacheItem.CacheState.DOWNLOADING)
	        {
	        	hideDownloadProgress();
	        }
	        // The track's duration is multiplied by 1000 for the seek bar maximum, so 90 becomes
	        // 90000, while formatDuration receives the value as stored. A zero duration leaves the
	        // previous maximum and total text.
	        if (track.duration > 0)
	        {
		        setTotalTimeText(TimeFormatter.formatDuration(track.duration));
				if (getSeekBar() != null)
				{
					seekBar.setMax(track.duration * 1000);
				}
	        }
	        // Stored progress greater than 0 moves the bar; otherwise it goes back to 0.
	        restoreProgress(track.uri);
	        
	        // The menus and controls are then brought in line with this track and with the live
	        // service state.
	        updateGotoTrackMenu();

	        updateMenuItems();
	        
	        syncWithService();
	        
    		getActivityTitleForAnalytics();

    		new StringBuilder("Podcast (").append(ResourceHelper.getResourceName(Podcast_1620301713_2532af2b10_Episode.this, podcastId)).append(")");
    	}
	}
    
    private void setTotalTimeText(String timeText)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(timeText);
		}
	}
	
	private String getCurrentUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}
		return "";
	}
	
	private SeekBar getSeekBar()
	{
		// Looked up once and reused until onStop clears the field.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private int getSeekBarProgress()
	{
		// Returns 0 when the layout has no seek bar.
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}
	
	/**
	 * True when the bound service holds this activity's playlist, whichever track it is on.
	 */
	private boolean isPlaylistLoaded()
	{
		boolean playingThisPlaylist = false;
		if (audioService != null && playlist != null)
		{
			playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
		}
		return playingThisPlaylist;
	}
	
	/**
	 * Compares the playlist's own current index, not the service's trackIndex, with the shown
	 * track.
	 */
	private boolean isCurrentTrack()
	{
		boolean isCurrentTrack = false;
		if (playlist != null)
		{
			int playlistTrackIndex = playlist.getCurrentIndex();
			isCurrentTrack = (playlistTrackIndex == trackIndex);
		}
		return isCurrentTrack;
	}

	/**
	 * True when the service holds this playlist and its trackIndex is the shown one, in any
	 * playback state; callers test isPlaying or isPaused themselves.
	 */
	private boolean isCurrentTrackPlaying()
	{
		boolean isCurrentTrackPlaying = false;
		if (audioService != null && playlist != null)
		{
			if (playlist.isSameAs(audioService.getPlaylist()))
			{
				if (audioService.trackIndex == trackIndex)
				{
					isCurrentTrackPlaying = true;
				}
			}
		}
		return isCurrentTrackPlaying;
	}
	
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * A stored progress of zero or less resets the bar and label. Without a cache service, nothing
	 * changes.
	 */
	private void restoreProgress(String uri)
	{
		// Get track's progress point from audio cache and restore the seek
		// bar's position
        if (audioCacheService != null)
        {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0)
            {
            	if (getSeekBar() != null)
            	{
    				seekBar.setProgress(progress);
    				setCurrentTimeText(TimeFormatter.formatTime(progress));
            	}
            }
            else
            {
            	resetProgress();
            }
        }
	}
    
    private void refreshCacheStatus(String fileName)
	{
    	// Without a bound cache service, the status line keeps its text.
    	if (audioCacheService != null)
    	{
	        CacheItem.CacheState status = audioCacheService.getStatus(fileName);
	        setStatusText(status);
    	}
	}
    
    private void syncWithService()
	{
    	// Applies the service's current state to the controls. It mirrors the STATE_CHANGED
    	// handling but has no track filter, so the play and pause buttons follow isPlaying for any
    	// track.
    	if (audioService != null)
    	{
    		updateControlVisibility(audioService.isPlaying());
			CacheItem.CacheState cacheStatus;
			
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing)
			{
				setupSeekBar();
				startStatusBlinking();
				cacheStatus = pickCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING); 
				setStatusText(cacheStatus);
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				stopStatusBlinking();
				CacheItem.CacheState status = CacheItem.CacheState.PAUSED; 
				setStatusText(status);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				// On stopped we're at the start of the file
				resetProgress();
				startStatusBlinking();
				cacheStatus = pickCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED); 
				setStatusText(cacheStatus);
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				startStatusBlinking();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
	    			if (item != null)
	    			{
	    	    		if (item.isRemote())
	    	    		{
		    	    		if (audioCacheService == null || !audioCacheService.isAvailable(item.uri)) 
		    	    		{
		    	    			setStatusMessage(getString(R.string.buffering));
		    	    		}
	    	    		}
	    			}
				}
			}
    	}
	}

	private CacheItem.CacheState getCacheStatus(String fileName)
    {
    	// Returns NONE when no cache service is bound.
    	CacheItem.CacheState status = CacheItem.CacheState.NONE;
    	if (audioCacheService != null)
    	{
	        status = audioCacheService.getStatus(fileName);
    	}
    	return status;
    }

	private boolean isQueuedOrDownloading(String uri)
	{
		// True for QUEUED or DOWNLOADING; false with no cache service.
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getStatus(uri);
			return status == CacheItem.CacheState.QUEUED
				|| status == CacheItem.CacheState.DOWNLOADING; 
		}
		return false;
	}

	/**
	 * Answers whether the specified audio file is the one the activity is 
	 * currently handling
	 * 
	 * @param file
	 *            The audio filename
	 * @return true if the audio file is the one being handled; false otherwise.
	 */
	private boolean isCurrentFile(String file)
	{
		return file != null && file.length() > 0 && file.equals(getCurrentUri());
	}
	
	private boolean isDownloading(String uri)
	{
		// Unlike isQueuedOrDownloading, a QUEUED episode gives false here.
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getStatus(uri);
			return status == CacheItem.CacheState.DOWNLOADING; 
		}
		return false;
	}

	private boolean canDownload(String uri)
	{
		// A download is possible unless the episode is queued, downloading, downloaded or playing;
		// for example, CANCELLED, ERROR and NONE allow it. With no cache service the answer is
		// false.
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getStatus(uri);
			return 
				status != CacheItem.CacheState.QUEUED
				&& status != CacheItem.CacheState.DOWNLOADING
				&& status != CacheItem.CacheState.DOWNLOADED
				&& status != CacheItem.CacheState.PLAYING;
		}
		return false;
	}
	
	private CacheItem.CacheState pickCacheStatus(String uri, CacheItem.CacheState defaultStatus)
	{
		// For example, a cache status of PAUSED is returned as it is, while NONE becomes
		// defaultStatus.
		CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE; 
		if (audioCacheService != null)
		{
			cacheStatus = audioCacheService.getStatus(uri);
		}
		
		// Fall back to the given status when the cache has none
		if (cacheStatus == CacheItem.CacheState.NONE)
		{
			cacheStatus = defaultStatus;
		}

		return cacheStatus;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		
        // Download, cancel and delete repeat the context-menu actions. Go-to-track shows the
        // playlist's current index, or explains in a toast why it cannot.
        switch (item.getItemId()) 
        {
        case R.id.download:
    		if (audioCacheService != null)
    		{
    			audioCacheService.startDownload(getCurrentUri(), false);
    		}
    		else
    		{
	    		intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    		intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
	    		intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
	            startService(intent);
    		}
    		return true;
    		
    	case R.id.cancel_download:
    		if (audioCacheService != null)
    		{
    			audioCacheService.cancelDownload(getCurrentUri());
    		}
       		return true;
    		
    	case R.id.delete:
    		if (audioCacheService != null)
    		{
    			audioCacheService.deleteCache(getCurrentUri());
    		}
    		else
    		{
	    		intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    		intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
	            startService(intent);
    		}
       		return true;

       		
        case R.id.goto_current_track:
        	// No playlist gives error_no_playlist, and a current index of -1 gives
        	// no_current_track.
        	int errorStringId = 0;
        	if (playlist != null)
        	{
	        	int playlistTrackIndex = playlist.getCurrentIndex();
	        	if (playlistTrackIndex != -1)
	        	{
	        		showTrack(playlistTrackIndex);
					
    	    		return true;
	        	}
	        	else
	        	{
	        		errorStringId = R.string.no_current_track;
	        	}
        	}
        	else
        	{
        		errorStringId = R.string.error_no_playlist;
        	}
        	
			Toast toast = Toast.makeText(this, errorStringId, Toast.LENGTH_LONG);
			toast.show();
			
    		return true;

		case R.id.rewind:
    		// Acts only when the service holds this playlist. The seek goes to the service's
    		// current track, and the seek bar resets only when that is the shown track.
    		if (isPlaylistLoaded())
    		{
	    		audioService.seekTo(0);
	  		  	if (audioCacheService != null && playlist != null)
	  		  	{
	  		  		AudioItem track = playlist.getCurrentItem();
	  		  		if (track != null)
	  		  		{
	  		  			audioCacheService.setProgress(track.uri, 0);
	  		  		}
	  		  	}
	    		if (getSeekBar() != null)
	    		{
		    		if (isCurrentTrackPlaying())
		    		{
		    			seekBar.setProgress(0);
		    			setCurrentTimeText("0:00");
		    		}
	    		}
    		}
            return true;

    	case R.id.stop:
    		// Stop acts whenever the service holds this playlist, even on another track.
    		if (isPlaylistLoaded())
    		{
        		intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
        		startService(intent);
    		}
    		return true;
    		
        case R.id.share:
            // Builds "title (artist, album, date) uri" from the fields that are present; for
            // example, artist and album only give "Title (Artist, Album) uri". A date that fails
            // to parse is left out. The result fills the listening_to string and is sent as plain
            // text with ACTION_SEND.
            String plainText = "";
			String title = getTitle().toString();
            if (playlist != null)
            {
            	AudioItem track = playlist.getItem(trackIndex);
            	if (track != null)
            	{
					String trackTitle = track.title;
					String artist = track.artist;
					String album = track.album;
					String dateString = track.date;
					
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = dateString != null && dateString.length() > 0;
					if (hasArtist || hasAlbum || hasDate)
					{
						trackTitle += " (";
						if (hasArtist) 
						{
							trackTitle += artist;
							if (hasAlbum)
							{
								trackTitle += ", " + album;
							}
							if (hasDate)
							{
								Date date = DateParser.parse(dateString);
								if (date != null)
								{
									trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), 
											DateUtils.FORMAT_SHOW_DATE
											|DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasAlbum)
						{
							trackTitle += album;
							if (hasDate)
							{
								Date date = DateParser.parse(dateString);
								if (date != null)
								{
									trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), 
											DateUtils.FORMAT_SHOW_DATE
											|DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasDate)
						{
							Date date = DateParser.parse(dateString);
							if (date != null)
							{
								trackTitle += DateUtils.formatDateTime(this, date.getTime(), 
										DateUtils.FORMAT_SHOW_DATE
										|DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						trackTitle += ")";
					}
					
					trackTitle += " ";
					trackTitle += track.uri;

					plainText = trackTitle;
            	}
				// When a playlist exists, the built line replaces the activity title. It stays
				// empty if there is no item at trackIndex.
				title = plainText;
            }		
            
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String message = getString(R.string.listening_to, title);
            
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            
    		return true;
			
    	case R.id.preferences:
            // Opens the podcast preferences; onStart reads the play mode again on return.
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
    		return true;

    	default:
    		return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Keeps references to the items that later methods show and hide; each stays null if the
        // menu resource lacks it.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        // The share item is always shown as an action with the share icon; when sharing is
        // disabled, it is removed instead.
        if (shareEnabled)
        {
        	MenuItem item = menu.findItem(R.id.share);
        	if (item != null)
        	{
        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		if (item != null)
        		{
        			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            		item.setIcon(R.drawable.ic_share_black_24dp);
        		}
        	}
        }
        else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	private void updateGotoTrackMenu()
	{
        if (gotoCurrentTrackItem != null)
        {
	    	boolean shouldBeVisible = false;
			// Visible only with a bound service, a shown track, the service holding this playlist,
			// and the playlist's current index different from the shown one.
			if (audioService != null && trackIndex != -1)
			{
				if (isPlaylistLoaded() && !isCurrentTrack())
				{
					shouldBeVisible = true;
				}
			}

        	boolean visible = gotoCurrentTrackItem.isVisible();
        	// The menu is rebuilt only when the visibility actually changes.
        	if (visible != shouldBeVisible)
        	{
	    		gotoCurrentTrackItem.setVisible(shouldBeVisible);
	    		supportInvalidateOptionsMenu();
        	}
        }
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The analytics title is the same string resource that onCreate uses for the toolbar
		// title.
		return getString(R.string.Podcast_1620301713_2532af2b10_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * A tap on the play button, or on the container while nothing is playing, starts playback in
	 * the preferred mode.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
	        playWithMode(playMode);
    		Podcast_1620301713_2532af2b10_Episode.this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * A tap on the pause button, or on the container while playing, pauses the shown track if the
	 * service is on it.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
	        pausePlayback();
		}
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from the activity_000_classes array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// The banner is loaded again after the base class has done its own delayed ad handling.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
}
