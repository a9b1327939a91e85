/*
 * Drives a single podcast episode screen: it shows one track of a shared playlist, plays or pauses
 * it through a bound AudioService, and downloads, cancels or deletes its cached copy through a
 * bound AudioCacheService. onStart resolves the playlist and track, binds both services and
 * registers three local broadcast receivers; onStop saves cache data, unbinds and unregisters, so
 * service references are only usable between those two calls. Service connections and broadcasts
 * flow into loadTrack, applyPlaybackState, showStatus and updateMenuItems, which keep the seek
 * bar, time labels, status line, play/pause buttons and menu item visibility in step with service
 * and cache state. User actions from buttons, the context menu and the options menu go back to the
 * services either as direct method calls or as started intents.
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
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.LanmeRo.Best.AudioService.PlaybackState;
import com.LanmeRo.Best.CacheItem.CacheState;

import java.util.Date;

public class Podcast_1620301669_43dded26cb_Episode extends AndromoActivity {
    /**
     * Static, so one value is shared by every instance of this screen; it gates the download items
     * in both onCreateContextMenu and onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;

	// mutable data:
	private boolean audioBound; // true when service is bound
	/**
	 * Set before bindService is called so that a second onStart or startAndBindAudio does not bind
	 * again while the connection is still pending; onStop clears it together with audioBound.
	 */
	private boolean audioBindRequested; // true when service is bound or about to be bound
	private boolean cacheBound; // true when service is bound
	/**
	 * Same role as audioBindRequested but for the cache service; onStart checks both flags so only
	 * one cacheConnection bind is in flight at a time.
	 */
	private boolean cacheBindRequested; // true when service is bound or about to be bound
	/**
	 * The blink runnable applies this value to the current-time label and then flips it, so
	 * successive ticks alternate VISIBLE and INVISIBLE.
	 */
	private boolean blinkVisible; // current visibility state of time label when blinking

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ActivityHelper reachabilityChecker = new AndromoActivity.ActivityHelper();

		/**
		 * Only assigned when onToolbarSwatchReady receives a real colour (not -1); it is then
		 * painted onto the controls and header backgrounds.
		 */
		private int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	// resolved in onCreate
	int sourceId = -1;
	
	/**
	 * Index into playlist of the episode shown here; -1 means none is loaded yet. Only loadTrack
	 * assigns it, and only after getItem returned a track, and it survives recreation under the
	 * "Track" key.
	 */
	private int trackIndex = -1;

	/**
	 * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
	 * them, so updates arrive only while the screen is started.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareEnabled = true;
	
	/**
	 * May start as the playlist manager's instance and be swapped for the service's own instance
	 * when onServiceConnected finds them isSameAs, so both sides then read the same current index
	 * and playback state.
	 */
	private Playlist playlist;
	
	/**
	 * This and the three menu item fields below are captured in onCreateOptionsMenu and stay null
	 * until the menu exists, which is why every use checks them first.
	 */
	private MenuItem gotoCurrentTrackItem;
	
	private MenuItem downloadItem;
	
	private MenuItem cancelDownloadItem;
	
	private MenuItem deleteItem;
	
	/**
	 * Defaults to streaming and is reloaded from PodcastPreferences on every onStart; the play
	 * button and context "play" pass it to playTrack, while context "stream" forces STREAM.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	// heavy use:
	private SeekBar seekBar;
	
	/**
	 * These views are looked up lazily by their setters; statusText and seekBar are cleared in
	 * onStop so the next start finds them again.
	 */
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ProgressBar downloadProgress;

	/**
	 * Play and pause share one slot: updatePlayPauseButtons shows exactly one of them and points
	 * the surrounding buttons view at the matching listener.
	 */
	private ImageButton playButton;
	
	private ImageButton pauseButton;
	
	private View buttonsView;

	
	/*
	 * Class definitions
	 */
	
    public class AudioServiceReceiver extends BroadcastReceiver {
     
    	@Override
        public void onReceive(Context context, Intent intent) {
        	// Handles playback broadcasts from AudioService; each branch filters by file or track
        	// so that events for other episodes do not disturb this screen.
        	String action = intent.getAction();

        	// Controls follow the reported state only when the player type is 2 (the same type
        	// this screen sends), the playlist's current index is this track and the broadcast
        	// item matches it; anything else, such as another episode playing, resets the seek bar
        	// to 0, shows the play button and stops blinking.
        	if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
        		String stateString = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
        		int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");
                // if a track is playing, only update the UI if it's the URL we're interested in:
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // Enum valueOf throws on a null or unknown state name, so the sender must pass
                    // a PlaybackState constant name in the STATE extra.
                    applyPlaybackState(PlaybackState.valueOf(stateString));
                    // update menu items if playing as they can be invalid:
                    if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
                        // While playing, the service may have moved to another track, so the "go
                        // to current track" item is re-evaluated here.
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
        	}
            else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only when FILE equals this screen's track URI;
                // isCurrentFile returns false for a missing or empty value.
                String audioUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");

                if (isCurrentFile(audioUrl)) {
                    int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);

                    // getSeekBar fills the seekBar field on first use, which is why the next line
                    // can use the field directly.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    // Mirroring the live position into the cache means the episode resumes from
                    // here if it is reopened after playback stops.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioUrl, position);
                    }
                }
            }
            else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            }
            else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
            	// Follows the service to a new track only when it plays this same playlist and the
            	// index differs, so a broadcast for the track already shown does not reload the
            	// views.
            	int index = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
            	// load new track data only if needed:
            	if (index != trackIndex && isPlaylistActive()) {
            		loadTrack(index);
            	}
            }
            else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
            	// update status display to reflect playback error
            	if (audioService != null) {
                    // Shown only while the audio service is bound; once onStop has cleared
                    // audioService the error is dropped.
                    showStatus(CacheState.ERROR);
            	}
            }
        }    	
    }
    
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
    	@Override
        public void onReceive(Context context, Intent intent) {
        	// Reports a direct file download for this episode; every branch ignores broadcasts
        	// whose FROM_URI is missing, empty or names another file.
        	String action = intent.getAction();
           	
        	if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	String fileUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
            	
            	if (fileUrl == null || fileUrl.length() <= 0) {
            		// no data
            		return;
            	}

                if (fileUrl.equals(getCurrentFileUri())) {
            		long bytesRead = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
	            	long bytesTotal = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);
	            	
	            	// With a known size the status shows "x of y" and the progress bar is driven
	            	// with both counts converted by the same toProgressValue call; with an unknown
	            	// size (0 or less) only the byte count is shown and the bar is left alone.
	            	if (bytesTotal > 0) {
	            		setStatusMessage(TimeFormatter.formatProgress(context, bytesRead, bytesTotal,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
	            		setDownloadProgress(TimeFormatter.toProgressValue(bytesRead), TimeFormatter.toProgressValue(bytesTotal));
	            	} else {
	            		setStatusMessage(TimeFormatter.formatByteCount(context, bytesRead,
                                context.getString(R.string.downloading_x_bytesize)));
	            	}
	            	
	            	// Download progress can change which of download, cancel and delete apply, so
	            	// menu visibility is recomputed on each update.
	            	updateMenuItems();
            	}
        	}
        	else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String fileUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
            	
            	if (fileUrl == null || fileUrl.length() <= 0) {
            		// no data
            		return;
            	}

                if (fileUrl.equals(getCurrentFileUri())) {
                    // Cancellation hides the progress bar and shows the cancelled label so the
                    // screen no longer looks like it is downloading.
                    showStatus(CacheState.CANCELLED);
	            	hideDownloadProgress();
	            	updateMenuItems();
            	}
        	}
        	else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
            	String fileUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
            	
            	if (fileUrl == null || fileUrl.length() <= 0) {
            		// no data
            		return;
            	}

                if (fileUrl.equals(getCurrentFileUri())) {
            		// A non-empty ERROR_MESSAGE is formatted into the error string resource;
            		// otherwise the generic ERROR label from CacheState is used.
            		String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
            		if (errorMessage != null && errorMessage.length() > 0)
            		{
            			// show errorMessage passed in extras
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
            		} else {
	        			// no error message passed, set state to error instead:
                        showStatus(CacheState.ERROR);
            		}
            		
	            	hideDownloadProgress();
	            	updateMenuItems();
	        	}
        	}
        }    	
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
     
    	@Override
        public void onReceive(Context context, Intent intent) {
        	// Handles AudioCacheService broadcasts; apart from the cache file check below, each
        	// branch reacts only when the URI equals getCurrentFileUri.
        	String action = intent.getAction();
        	 
        	if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {

                // refresh menu items once one of our cache files is loaded:
                String trackUri = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");

                // Only the two cache files named in cacheConnection (the current file and the
                // preloaded one) affect this screen's menu.
                if (trackUri != null &&
                        (trackUri.equals("audio_cache.dat") ||
                        trackUri.equals("Podcast_1620301669_43dded26cb_cache.dat")))
                {
                    updateMenuItems();
                }
        	}
        	else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        		// enable/disable menu items based on current URL:
        		String fileUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                // A download starting for this episode changes which menu items apply, so they are
                // recomputed.
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (fileUrl.equals(getCurrentFileUri())) {
                        updateMenuItems();
                    }
                }
        	}
        	else if ("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ||
        			 "com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action)) {
        		// reload menu items:
        		String fileUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                // Both "already in cache" and "downloaded" mean a local copy now exists, so
                // progress is hidden, the menu now offers delete, and the status shows downloaded.
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (fileUrl.equals(getCurrentFileUri())) {
                        hideDownloadProgress();

                        // update menu items after download
                        updateMenuItems();

                        showStatus(CacheState.DOWNLOADED);
                        // Persists DOWNLOADED in the cache; if this track is the one the player is
                        // on, its live position is stored with it.
                        updateCacheStatus(fileUrl, CacheState.DOWNLOADED);
                    }
                }
        	}
        	else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
	        	// reload menu items:
        		String fileUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                // A deleted copy shows a deleted message now, a toast, and after a delay the
                // regular status again.
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (fileUrl.equals(getCurrentFileUri())) {
                        // notify user via status message:
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            // delay resetting status message:
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showStatus(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showStatus(CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast_1620301669_43dded26cb_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
	        	// update status message to reflect download cancellation status:
	        	String fileUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                // Cache-level cancellation updates only the label and menu; the FileDownloader
                // receiver above handles hiding the progress bar.
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (fileUrl.equals(getCurrentFileUri())) {
                        showStatus(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
        	}
        	else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
	        	String fileUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0) {
                    if (fileUrl.equals(getCurrentFileUri())) {
	        			// error type
	            		String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
	            		// Same message rule as the downloader error: a non-empty message text wins
	            		// over the generic ERROR label.
	            		if (errorMessage != null && errorMessage.length() > 0)
	            		{
	            			// show errorMessage passed in extras
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
	            		} else {
	            			// no error message passed, set state to error instead:
                            showStatus(CacheState.ERROR);
	            		}

                        updateMenuItems();
                    }
                }
        	}
        	else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        		
        		// update the local status display:
                String fileUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
                if (fileUrl != null && fileUrl.length() > 0)
                {
                    if (fileUrl.equals(getCurrentFileUri()))
                    {
                        String statusTypeString = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
                        if (statusTypeString != null) {
                            // valueOf throws for a name that is not a CacheState constant; a null
                            // STATUS is skipped by the check above.
                            CacheState type = CacheState.valueOf(statusTypeString);
                            showStatus(type);
                            updateMenuItems();
                        }
                    }
                }
        	}
        }    	
    }
    
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs on every (re)bind; it stores the service, reconciles this screen's playlist with
        // the service's, and restores live seek state.
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder holds a reference that can yield null; in that case the method returns
            // early and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            // did we bind to a null reference?
            if (audioService == null) {
                // yes; bailout
                return;
            }

            audioBound = true;

            // Called before playlist reconciliation, so the seek bar may be refreshed again later
            // through loadTrack or a broadcast.
            setupSeekBar();

            // find the currently playing track (if any) in the incoming playlist:
            if (playlist != null) {
                // if the service is stopped, or the current playlist matches,
                // use the new one instead to ensure any changes are reflected:
                Playlist serviceList = audioService.getPlaylist();

                // Three cases: the service has no playlist, so ours is loaded; it holds the same
                // list, so its instance is adopted; it holds a different list, so ours is loaded
                // only if that list is not preparing, playing or paused.
                if (serviceList == null || serviceList.size() == 0) {
                    // no list is loaded in the service, load it now:
                    audioService.setPlaylist(playlist);
                    // Sets player type 2, the value this screen also puts in its PLAY intents and
                    // checks in STATE_CHANGED.
                    audioService.playerType = 2;
                }
                else {
                    if (playlist.isSameAs(serviceList)) {
                        // service playlist matches, select the service instance in place of the UI instance:
                        playlist = serviceList;
                    } else {
                        if (serviceList.playbackState == PlaybackState.Preparing ||
                                serviceList.playbackState == PlaybackState.Playing ||
                                serviceList.playbackState == PlaybackState.Paused)
                        {
                            // leave it alone, service is busy with a different list
                        } else {
                            // service is idle; load our playlist:
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Forces onPrepareOptionsMenu to recompute the goto-track item now that a service
                // is available.
                supportInvalidateOptionsMenu();

                // update player state if our track is active
                if (audioService != null) {
                    // If the service is paused on this very track, the time label starts blinking
                    // to signal the pause.
                    if (playlist.getCurrentIndex() == trackIndex &&
                            audioService.state == PlaybackState.Paused)
                    {
                        AudioItem trackToPlay = playlist.getCurrentItem();

                        if (trackToPlay != null) {
                            if (trackToPlay.isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // if service has a currently running playlist, and no current
                // activity or file, switch to the current playlist:
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null &&
                    currentPlaylist.size() > 0 &&
                    audioService.getPlayerType() == 2)
                {
                    // check the classname of the current track host:
                    String myClassname = Podcast_1620301669_43dded26cb_Episode.this.getClass().getName();

                    if (myClassname.equals(currentPlaylist.className) || myClassname.contains(currentPlaylist.classNameFragment)) {
                        playlist = currentPlaylist;

                        // update playlist data for the current track:
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the reference makes every later null-check treat the service as gone.
            audioBound = false;
            audioService = null;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {

    	public void onServiceConnected(ComponentName className, IBinder binder) {

        	// Stores the cache service and, if present, restores this track's cache status and
        	// saved position.
        	audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Marked bound even when the reference is null, so onStart will not bind again until
            // onStop resets the flags.
            cacheBound = true;

            if (audioCacheService != null) {
                // Points the cache at its main data file and preloads this podcast's own cache
                // file; onStart repeats this when the service is already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preload("Podcast_1620301669_43dded26cb_cache.dat");

            	if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null) {
                        updateCacheState(track.uri);

                        if (audioService != null) {
                            // restore seek position if this is not the playing file:
                            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                    audioService.trackIndex == trackIndex;

                            if (!isCurrentTrack) {
                                restoreCacheProgress(track.uri);
                            }
                        } else {
                            restoreCacheProgress(track.uri);
                        }
                    }

                    // The cache service is what decides download, cancel and delete visibility, so
                    // the menu is refreshed once it connects.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Maps a cache state to the status line: STOPPED and READY clear it, and any other state shows
     * its own label.
     */
    private void showStatus(final CacheState type){
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (type == CacheState.STOPPED || type == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(type.getLabel(Podcast_1620301669_43dded26cb_Episode.this));
            }
        }
    }

	/**
	 * The runnable only toggles visibility; start and stop are driven by startBlink and stopBlink,
	 * and it does nothing until the time label has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			
			if (timeCurrentText != null) {
                int visibility;
                if (blinkVisible) {
                	visibility = View.VISIBLE;
                } else {
                	visibility = View.INVISIBLE; 
                }
                timeCurrentText.setVisibility(visibility);
            
                blinkVisible = !blinkVisible;
			}
		}});

	//////////////////////////////
	// Color customization
  @Override
  public String[] getParentClassNamesArray() {
      // Names the classes that may act as this screen's parent, read from a string-array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected boolean isDetailActivity() {
      return true;
  }
  @Override
  protected boolean isParentReachable() {
      // Reachability of the parent is delegated to the shared helper.
      return reachabilityChecker.isReachable(this, "material");
  }
  @Override
  protected boolean isToolbarEnabled() {
      return true;
  }
	/**
	 * Default tint for icons and labels, kept unless applyTintColor gets a real colour or resolves
	 * one from the toolbar theme.
	 */
	private int tintColor = 0xDFFFFFFF;

	/**
	 * -1 asks for the toolbar theme's text colour; if the theme attribute does not resolve (0),
	 * the previous tintColor stays. The chosen colour then tints the play and pause icons with
	 * SRC_IN and colours five text labels.
	 */
	private void applyTintColor(int themeColor) {
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getTextColor(this, toolbarTheme);
        tintColor = themeColor;
			}
		}
		else {
			tintColor = themeColor;
		}
        // Tint/Invert images
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(tintColor);
	}

  @Override
  protected void onToolbarSwatchReady(int bgcolor, int headercolor) {
  	if (bgcolor != -1) {
  		toolbarColor = bgcolor;
  		// Colorize background and header
  		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
  		if (linearLayout != null) {
  			linearLayout.setBackgroundColor(toolbarColor);
  		}
  		linearLayout = (LinearLayout) findViewById(R.id.episode_header);
  		if (linearLayout != null) {
  			linearLayout.setBackgroundColor(toolbarColor);
  		}
  	}
  	applyTintColor(headercolor);
  }

	/**
	 * Lazy lookup; callers then use the seekBar field directly after a non-null result.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
        	seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
	}

	/**
	 * Created with the constructing thread's looper, the main thread for an activity, so delayed
	 * runnables can touch views.
	 */
	private final Handler handler = new Handler();

    /**
     * Self-rescheduling refresher: each run copies the service position onto this track's seek bar
     * and reposts itself after 1000 ms only while playing, so pausing ends the loop until
     * setupSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // display seek time text:
            if (seekBar != null && audioService != null) {
                if ( audioService.isPlaying() || audioService.isPaused() ) {
                	// update position from service:
                    boolean isCurrentTrack = playlist != null &&
                                             playlist.isSameAs(audioService.getPlaylist()) &&
                            		         audioService.trackIndex == trackIndex;

                    if (isCurrentTrack) {
			            int position = audioService.getPosition();
                        // A zero or negative position shows as the start, "0:00".
                        if (position > 0) {
                            seekBar.setProgress(position);

                            setCurrentTime(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // continue updating if still playing
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

	/*
	 * Non-UI methods
	 */
	
    private boolean isCurrentFile(String fileUrl) {
        // Null or empty input gives false; otherwise it is an exact match against the shown
        // track's URI.
        String currentTrackUrl = getCurrentFileUri();

        if (fileUrl != null && fileUrl.length() > 0) {
            return fileUrl.equals(currentTrackUrl);
        } else {
            return false;
        }
    }

    private String getCurrentFileUri() {
        // Returns "" when there is no playlist or no track at trackIndex; receivers compare
        // incoming URIs against this value.
        String currentTrackUrl = "";
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);

            if (track != null) {
                currentTrackUrl = track.uri;
            }
        }

        return currentTrackUrl;
    }

    private CacheState getCacheState(String fileUrl) {
    	if (audioCacheService != null) {
            return audioCacheService.getStatus(fileUrl);
    	} else {
            // Without a bound cache service every file reads as NONE.
            return CacheState.NONE;
    	}
    }

    // returns the cached state of the file, or the fallback if the cache knows nothing about it:
    private CacheState getCacheStateOrDefault(String fileUrl, CacheState fallback) {
        CacheState cacheState;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(fileUrl);
        } else {
            cacheState = CacheState.NONE;
        }

        // Example: a playing track already in the cache reports DOWNLOADED, which is shown instead
        // of the PLAYING fallback; an unknown file reports NONE and gets the fallback.
        if (cacheState != CacheState.NONE) {
            return cacheState;
        }

        return fallback;
    }

    private boolean isDownloading(String fileUrl) {
    	if (audioCacheService == null) {
    		return false;
    	}

        // updateMenuItems uses this stricter test for the cancel item, while onPrepareOptionsMenu
        // and the context menu use isQueuedOrDownloading.
        return (getCacheState(fileUrl) == CacheState.DOWNLOADING);
    }

    private boolean isQueuedOrDownloading(String fileUrl) {
        if (audioCacheService == null) {
            return false;
        }

        CacheState cacheState = getCacheState(fileUrl);

        return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
    }

    /**
     * Download is offered unless the file is queued, downloading, downloaded or playing; NONE,
     * ERROR, CANCELLED and other states allow it, and an unbound cache service forbids it.
     */
    private boolean canDownload(String fileUrl)
    {
    	if (audioCacheService == null) {
    		return false;
    	}
    	
        CacheState cacheState = getCacheState(fileUrl);

        return cacheState != CacheState.QUEUED &&
               cacheState != CacheState.DOWNLOADING &&
        	   cacheState != CacheState.DOWNLOADED &&
        	   cacheState != CacheState.PLAYING;
    }

    private boolean isPlaylistActive()
    {
    	// True when the service holds this same playlist, whichever track it is on.
    	return audioService != null &&
    		   playlist != null &&   
	    	   playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCurrentTrackActive() {
        if (audioService != null && playlist != null) {
            // Stricter than isPlaylistActive: the service's own trackIndex must also equal this
            // screen's track.
            return  playlist.isSameAs(audioService.getPlaylist()) &&
            		audioService.trackIndex == trackIndex;
        } else {
        	return false;
        }
    }

    private boolean isOnCurrentTrack()
    {
    	// Uses the playlist's current index rather than the service's trackIndex; they agree when
    	// the service instance was adopted in onServiceConnected.
    	return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private void updateGotoTrackItem() {
    	if (gotoCurrentTrackItem != null) {
    		// Visibility is changed and the menu invalidated only when the required value differs,
    		// avoiding needless menu rebuilds on every playing broadcast.
    		boolean currentVisible = gotoCurrentTrackItem.isVisible();
    		boolean requiredVisible = audioService != null &&
    								  trackIndex != -1 &&
    							      isPlaylistActive() &&
    							      !isOnCurrentTrack();
    		if (currentVisible != requiredVisible) {
    			gotoCurrentTrackItem.setVisible(requiredVisible);

    			supportInvalidateOptionsMenu();
    		}
    	}
    }

    /**
     * Pulls the state from the service directly (used after loadTrack), while applyPlaybackState
     * applies a state delivered by broadcast; the branches are otherwise the same.
     */
    private void syncWithService() {

        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            PlaybackState state = audioService.getState();

            if (state == PlaybackState.Playing) {
                setupSeekBar();

                stopBlink();

                // A cache state known for the file takes priority, so a downloaded file shows its
                // downloaded label while playing.
                showStatus(getCacheStateOrDefault(getCurrentFileUri(), CacheState.PLAYING));
            } else if (state == PlaybackState.Paused) {
            	startBlink();
                showStatus(CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped) {
            	resetProgress();
                stopBlink();

                showStatus(getCacheStateOrDefault(getCurrentFileUri(), CacheState.STOPPED));
            } else if (state == PlaybackState.Preparing) {
                // show buffering status if this file is not cached:
                stopBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            // "Buffering" is shown only for a remote track with no cached copy, or
                            // when the cache service is unbound; cached or local items leave the
                            // status line as it was.
                            if (audioCacheService == null || !audioCacheService.isAvailable(item.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    private void applyPlaybackState(PlaybackState state) {
        // Only the Playing state shows the pause button; Preparing, Paused and Stopped all show
        // play.
        updatePlayPauseButtons(state == PlaybackState.Playing);

        if (state == PlaybackState.Playing) {
            setupSeekBar();

            stopBlink();

            showStatus(getCacheStateOrDefault(getCurrentFileUri(), CacheState.PLAYING));
        } else if (state == PlaybackState.Paused) {
            startBlink();
            showStatus(CacheState.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetProgress();
            stopBlink();

            showStatus(getCacheStateOrDefault(getCurrentFileUri(), CacheState.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            // show buffering status if this file is not cached:
            stopBlink();

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() &&
                        (audioCacheService == null || !audioCacheService.isAvailable(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Shows the cached state for the URI; with no cache service the status line is left unchanged.
     */
    private void updateCacheState(String fileUri) {
        if (audioCacheService != null) {
            CacheState status = audioCacheService.getStatus(fileUri);

            showStatus(status);
        }
    }

    /**
     * A saved position above 0 is placed on the seek bar and time label; 0 or less calls
     * resetProgress. Nothing happens without a cache service.
     */
    private void restoreCacheProgress(String fileUri) {
        if (audioCacheService != null) {
            int progressPos = audioCacheService.getProgress(fileUri);

            // A saved position of 0 resets the seek bar to the start.
            if (progressPos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progressPos);

                    setCurrentTime(TimeFormatter.formatTime(progressPos));
                }
            } else {
                resetProgress();
            }
        }
    }

    /**
     * -1 marks "player not on this track". In that case only the state is stored and the saved
     * position is left untouched.
     */
    private void updateCacheStatus(String fileUri, CacheState cacheState) {
        if (fileUri != null && audioCacheService != null && playlist != null) {
            // save cache state, using playback position if available:
            int progressPos = -1;
        	// The live position is used only when the service is on this very track, otherwise
        	// progressPos stays -1.
        	if (isCurrentTrackActive()) {
            	progressPos = audioService.getPosition();
        	}

            if (progressPos != -1) {
                audioCacheService.setProgressAndStatus(fileUri, progressPos, cacheState);
            } else {
                audioCacheService.setStatus(fileUri, cacheState);
            }
        }
	}

    /**
     * Starts playback of the shown track: local or asset files, and remote files already cached,
     * are played through a PLAY intent; uncached remote files are streamed in STREAM mode or
     * downloaded with autoplay otherwise. Live streams and invalid indexes do nothing.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // make sure the correct playlist is loaded into the player:
            if (audioService != null) {
                // Loading this playlist first makes the TRACK_INDEX extra below refer to this list
                // in the service.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                if (item.isLocal() || item.isAsset()) {
                    // there's a local copy, use it:
                    Intent startSvcIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);

                    startSvcIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                    startSvcIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

                    // save off current position:
                    int position = getSeekPosition();
                    startSvcIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, position);
                    }

                    // update status message immediately for responsiveness:
                    showStatus(CacheState.PLAYING);

                    // Starting the service keeps playback alive after unbinding; binding happens
                    // here only if it is not bound yet.
                    startAndBindAudio(startSvcIntent);
                } else if (!item.isLiveStream()) {
                    // if this is a remote track, decide whether to stream or download:
                    if (item.isRemote()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.isAvailable(item.uri)) {
                                // there's a local cached copy, use it:
                                Intent startSvcIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);

                                startSvcIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                                startSvcIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

                                // save off current position:
                                int position = getSeekPosition();
                                startSvcIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);

                                audioCacheService.setProgress(item.uri, position);

                                // update status message immediately for responsiveness:
                                showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);

                                startAndBindAudio(startSvcIntent);
                            } else {
                                // if setting is set to stream, stream if possible
                                if (playerType == PlayerType.STREAM) {
                                    Intent startSvcIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null,
                                            getApplicationContext(), AudioService.class);

                                    startSvcIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
                                    startSvcIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

                                    // save off current position:
                                    int position = getSeekPosition();
                                    startSvcIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", position);

                                    audioCacheService.setProgress(item.uri, position);

                                    // update status message immediately for responsiveness:
                                    showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming() ? CacheState.PLAYING : CacheState.STREAMING);

                                    startAndBindAudio(startSvcIntent);
                                } else {
                                    // if it is not cached and is not streaming, download it instead:

                                    // if file can't be downloaded, do nothing:
                                    if (!canDownload(item.uri)) {
                                        return;
                                    }

                                    // make sure we have a valid file reference
                                    if (item.uri == null || item.uri.length() <= 0) {
                                        return;
                                    }

                                    // The download needs external storage; without it a toast
                                    // explains why nothing starts.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // save off current position to start playback after download:
                                        audioCacheService.setProgress(item.uri, getSeekPosition());

                                        // start downloading immediately and set to autoplay:
                                        boolean downloadCommandSent = audioCacheService.startDownload(item.uri, true);

                                        if (!downloadCommandSent) {
                                            Toast.makeText(Podcast_1620301669_43dded26cb_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(Podcast_1620301669_43dded26cb_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }

                                    // we're done
                                    return;
                                }
                            }
                        } else {
                            // A remote uncached track cannot be played or downloaded without the
                            // cache service, so the user is told.
                            Toast.makeText(Podcast_1620301669_43dded26cb_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    private void pausePlayback() {
    	// Pauses only when the service is on this exact track; the cache is marked PAUSED first so
    	// the status is recorded before the PAUSE intent is handled.
    	if (audioService != null && playlist != null) {
    		// flag whether this is the track that is currently playing:
        	boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
        			audioService.trackIndex == trackIndex;
        	
			if (isCurrentTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
                }

				Intent intent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null,
						 getApplicationContext(), AudioService.class);
	            startService(intent);
			}
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
    	if (getSeekBar() != null) {
	        return seekBar.getProgress();
    	} else {
    		return 0;
    	}
	}

    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        // The time label is reset even when no seek bar exists.
        setCurrentTime("0:00");
    }

    private void startBlink()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink()
    {
        // Restoring VISIBLE stops the label from staying hidden if the blink stopped on an
        // invisible tick.
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();

            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Refreshes the seek bar for this track: if the service is prepared on it, max, position and
	 * total time come from the service and the 1000 ms updater is started; otherwise the saved
	 * cache position is shown. It then installs a listener for user drags.
	 */
	private void setupSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isCurrentTrack = playlist != null &&
                                     playlist.isSameAs(audioService.getPlaylist()) &&
                                     audioService.trackIndex == trackIndex;

            if ( audioService.isPrepared() && isCurrentTrack ) {
                // loadTrack sets max to track.duration * 1000 (for example 1800 becomes
                // 1,800,000); here the service duration replaces it once the track is prepared.
                seekBar.setMax(audioService.getDuration());
                // restore position:
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // set up progress label
                int itemLength;
                itemLength = audioService.getDuration();
                String formattedItemLen;
                if (itemLength > 0) {
                    formattedItemLen = TimeFormatter.formatTime(itemLength);
                } else {
                    formattedItemLen = "0:00";
                }

                setTotalTime(formattedItemLen);

                // update for subsequent calls
                if ( audioService.isPlaying() ) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }

                // If track is not currently active, use cache position if available:
                if (audioCacheService != null && currentItem != null) {
                    int position = audioCacheService.getProgress(currentItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // With no cache service or track, only the bar is zeroed; the time label keeps
                    // its value.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // nothing
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    // nothing
                }

                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only user drags act: they seek the service if it is on this track, update
                    // the time label, and always save the position to the cache so a later play
                    // starts there.
                    if (fromUser && audioService != null) {
                        boolean isCurrentTrack = playlist != null &&
                                                 playlist.isSameAs(audioService.getPlaylist()) &&
                                                 audioService.trackIndex == trackIndex;

                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }
            });

            // The pause button is shown only when the service is playing this very track.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1620301669_43dded26cb_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and restores the saved track index; the playlist itself is resolved
        // and the track loaded in onStart.
        super.onCreate(savedInstanceState);

		// get broadcast manager reference:
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
        // set the toolbar title and inflate the player controls
        setToolbarTitle(R.string.Podcast_1620301669_43dded26cb_activity_title);
        ViewStub infoLayout = (ViewStub) findViewById(R.id.music_controls);
        if (infoLayout != null) {
	        infoLayout.setLayoutResource(R.layout.episode_controls);
	        // NO_ID leaves the inflated controls layout with its own root id instead of replacing
	        // it.
	        infoLayout.setInflatedId(View.NO_ID);
	        if (infoLayout.inflate() == null) {
	        	infoLayout.setVisibility(LinearLayout.GONE);
	        }
        }

		if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
    		playButton.setOnClickListener(playClickListener);
    		
    		// Registering the buttons for the context menu makes a long press open the download
    		// and playback actions built in onCreateContextMenu.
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
		
        if (sourceId == -1) {
            // Resolved once and reused; loadTrack uses it to build a page name for analytics.
            sourceId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301669_43dded26cb");
        }

        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
        	// before restoring state, see if a track index was passed in:
        	
        	Intent intent = getIntent();
        	
        	if (intent != null) {
        		int index = intent.getIntExtra("TRACK_INDEX",  -1);
        		
        		playlist = Podcast_1620301669_43dded26cb_PlaylistManager.getCurrentPlaylist();
        		
        		loadTrack(index);	
        	}
        }

        // allow the content controls to set the volume level:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // attach the ad view:
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
				
		// apply the default tint color:
		applyTintColor(-1);
	}
    
    @Override
	public void onStart() {
		super.onStart();

        if (playlist == null) {
        	playlist = Podcast_1620301669_43dded26cb_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                // A restored index wins over the launching intent's TRACK_INDEX; an intent index
                // of -1 loads nothing.
                loadTrack(trackIndex);
            } else {
                // before restoring state, see if a track index was passed in:
                Intent intent = getIntent();

                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX",  -1);

                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getPlayerType(Podcast_1620301669_43dded26cb_Episode.this);

        // Binding is asynchronous; audioConnection finishes the setup, and the flag stops a
        // duplicate bind before it runs.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent startSvcIntent = new Intent("com.LanmeRo.Best.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            startSvcIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

            // bind to the Audio service, creating it if needed
            bindService(startSvcIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            // start the Audio Cache service if needed
            Intent startSvcIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds, so
            // downloads can continue in the background.
            startService(startSvcIntent);

            // bind to the service
            bindService(startSvcIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Podcast_1620301669_43dded26cb_cache.dat");
        }

        // onStop unregisters each receiver and nulls the field, so every start registers a fresh
        // receiver exactly once.
        if (audioReceiver == null) {
            // create and register the audio service broadcast receiver:
            IntentFilter audioFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter fileFilter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
            fileFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
            fileFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
            fileFilter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the file downloaded broadcast receiver:
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, fileFilter);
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

            // create the broadcast receiver:
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        setupSeekBar();
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	public void onNewIntent(Intent intent)
    {
        if (intent != null) {
            // Replacing the stored intent means later getIntent calls, such as in onStart, read
            // the new TRACK_INDEX.
            setIntent(intent);

            // Adopts the manager's current playlist when one exists, otherwise keeps the existing
            // one.
            Playlist currentPlaylist = Podcast_1620301669_43dded26cb_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            // update track data:
            int index = intent.getIntExtra("TRACK_INDEX",  -1);

            if (index != -1) {
                loadTrack(index);
            }
        }
    }

	/**
	 * Makes the given index the shown track and fills the title, position, date and description
	 * views, then restores cache state, duration, saved position, menus and live playback state.
	 * An index with no item in the playlist changes nothing.
	 */
	private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(index);

            if (track != null) {
                trackIndex = index;

                // start with default data
                String trackTitle = track.title;
                String trackDescription = track.description;
                String trackRelativePublishDate = "";

                if (track.date != null && track.date.length() > 0) {
                    // If the date cannot be parsed the raw date string is shown instead of a
                    // relative one.
                    Date publishDate = DateParser.parse(track.date);
                    Date currentDate = new Date();

                    // use relative date description if available
					if (publishDate != null) {
						// Relative to now with minute resolution and abbreviated units and month
						// names.
						trackRelativePublishDate = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        trackRelativePublishDate = track.date;
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackTitle);
                }

                // display current track position in song list (e.g. track 22 of 57)
                TextView trackIndexView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shows a 1-based position: index 21 in a 57-item list is formatted with 22
                    // and 57.
                    String numPositionText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackIndexView != null) {
                        trackIndexView.setText(numPositionText);
                        trackIndexView.setVisibility(View.VISIBLE);
                    }
                } else if (trackIndexView != null) {
                    trackIndexView.setVisibility(View.GONE);
                }

                // display relative publish date
                TextView publishDateView = (TextView) findViewById(R.id.date_text);
                if (trackRelativePublishDate != null && trackRelativePublishDate.length() > 0) {
                    if (publishDateView != null) {
                        publishDateView.setText(trackRelativePublishDate);
                        publishDateView.setVisibility(View.VISIBLE);
                    }
                } else if (publishDateView != null) {
                    publishDateView.setVisibility(View.GONE);
                }

                // display full track description
                TextView descrView = (TextView) findViewById(R.id.description_text);
                if (descrView != null) {
                    if (trackDescription == null) {
                        // A missing description is replaced with the "no description" text; an
                        // empty one is shown as-is.
                        trackDescription = getString(R.string.no_description);
                    }
                    descrView.setText(trackDescription);
                }

                String artistName = "";

                // hide artist label if no artist name present
                TextView artistHeader = (TextView) findViewById(R.id.artist_heading);
                View artistDivider = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                if (artistName.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artistName);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // restore current state:
                updateCacheState(track.uri);

                // hide progress bar for just loaded item (in case switching away while downloading...)
                CacheState cacheState = getCacheState(track.uri);
                // The progress bar stays only when this track itself is downloading, so switching
                // away from a downloading track hides it.
                if (cacheState != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Only a positive duration updates the total label and seek bar max; otherwise the
                // previous values remain until setupSeekBar sets them from the service.
                if (track.duration > 0) {
                    String formattedItemLen = TimeFormatter.formatDuration(track.duration);
                    setTotalTime(formattedItemLen);

                    // and update the seekbar
                    if (getSeekBar() != null) {
                        seekBar.setMax(track.duration * 1000);
                    }
                }

                // The saved position is applied first, and syncWithService may then override the
                // buttons and status with the live service state.
                restoreCacheProgress(track.uri);

                updateGotoTrackItem();
                updateMenuItems();
                syncWithService();

                getActivityTitleForAnalytics();

                String pageType = "Podcast (" + ResourceHelper.getResourceName(this, sourceId) + ")";
            }
        }
	}

    /**
     * The label is looked up on first use and cached for the blink runnable and stopBlink.
     */
    private void setCurrentTime(String timeString) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(timeString);
        }
    }

	/**
	 * Unlike showStatus, this sets free text such as download progress or error messages.
	 */
	private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void setDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            // The bar stays visible while progress is below max; for example 100 of 100 hides it.
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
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

        // display play or pause according to what is happening
        if (buttonsView != null) {
            // The container forwards taps to whichever action matches the visible button.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Restored in onCreate and loaded again in onStart.
		savedInstanceState.putInt("Track", trackIndex);
	}

    @Override
	public void onResume() {
        super.onResume();
    }

    @Override
	public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // save any unsaved cache settings:
        AudioCacheService.requestSave(this, audioCacheService);
        
        // Bound or still binding services are unbound. Clearing the request flags lets the next
        // onStart bind again.
        if (audioBound || audioBindRequested) {
	        // unbind from audio service:
	        unbindService(audioConnection);
	        audioBound = false;
	        audioBindRequested = false;
	        audioService = null;
        }
        
        if (cacheBound || cacheBindRequested) {
	        // unbind from cache service:
	        unbindService(cacheConnection);
	        cacheBound = false;
	        cacheBindRequested = false;
	        audioCacheService = null;
        }
        
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);

        	audioReceiver = null;
        }
        
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);

            fileDownloaderReceiver = null;
        }
        
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);

            cacheReceiver = null;
        }

    	// Cleared so the lazy getters and setters look the views up again after the next start.
    	statusText = null;
    	seekBar = null;
    }

    // handle context menu items (ids as added in onCreateContextMenu)
    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	// Item ids 11 to 19 match those added in onCreateContextMenu; most cases return true
    	// directly, while play and stream fall through to the end.
    	switch (item.getItemId()) {
            case 11: // download and play
                // make sure we have a valid file reference
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null) {
                        // generate a request code:
                        int requestCode = RequestCodes.next();

                        // create an intent to process incoming download broadcast:
                        PendingIntent autoplayIntent = Podcast_1620301669_43dded26cb.createPlayPendingIntent(
                                Podcast_1620301669_43dded26cb_Episode.this,
                                playlist,
                                trackIndex,
                                track.title,
                                requestCode);

                        // if audio cache service is running, just enqueue download, otherwise
                        // send download command to service:
                        if (audioCacheService != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true starts the service.
                            audioCacheService.enqueueDownload(getCurrentFileUri(), false, true, autoplayIntent);
                        } else {
                            // start cache service:
                            Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                            intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", autoplayIntent);

                            // start the service
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12: // download
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    // start cache service:
                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);

                    // start the service
                    startService(intent);
                }
                return true;
            case 13: // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 14: // stream
                playTrack(PlayerType.STREAM);
                break;
            case 15: // play
                playTrack(playbackMode);
                break;
            case 16: // pause
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                if (isPlaylistActive())
                {
                    Intent intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // rewind
                if (isPlaylistActive()) {
                    // Seeks the service to the start and zeroes the saved position of the
                    // playlist's current item; the seek bar resets only when that item is this
                    // track.
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);

                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19: // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileUri());
                } else {
                    // start cache service:
                    Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUri());

                    // start the service
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

		getActivityTitleForAnalytics();

		return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
	public void onDestroy() {
		super.onDestroy();		
	}

	/**
	 * Plays using the mode from preferences, the same path as the context menu's play item.
	 */
	final class PlayClickListener implements  OnClickListener {
	    public void onClick(View view) {
	        playTrack(playbackMode);

	        getActivityTitleForAnalytics();
	    }
	};

	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * pausePlayback itself ignores the tap unless the service is on this track.
	 */
	final class PauseClickListener implements  OnClickListener {
	    public void onClick(View view) {
	        pausePlayback();
	    }
	};

	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		int messageId;

		switch (item.getItemId())
		{
		case R.id.share:
		    String subject = getTitle().toString();
		    String body = "";
			
			if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);

                if (track != null) {
                    String title = track.title;
                    String author = track.author;
                    String album = track.album;
                    String pubDate = track.date;

                    boolean hasAuthor = author != null && author.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasDate = pubDate != null && pubDate.length() > 0;

                    if (hasAuthor || hasAlbum || hasDate) {
                        title += " (";

                        if (hasAuthor) {
                            title += author;

                            if (hasAlbum) {
                                title += ", " + album;
                            }

                            if (hasDate) {
                                Date publishDate = DateParser.parse(pubDate);

                                if (publishDate != null) {
                                    title += ", " + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasAlbum) {
                            title += album;

                            if (hasDate) {
                                Date publishDate = DateParser.parse(pubDate);

                                if (publishDate != null) {
                                    title += ", " + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasDate) {
                            Date publishDate = DateParser.parse(pubDate);

                            if (publishDate != null) {
                                title += DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }

                        title += ")";
                    }
                    title += " ";
                    title += track.uri;
                    body = title;
                }

                // The composed text replaces the activity title as the share subject; if the track
                // is missing it becomes "".
                subject = body;
            }
			
			intent = new Intent(Intent.ACTION_SEND);
		    intent.setType("text/plain");
		    // The subject is wrapped in the listening-to string resource and sent as plain text to
		    // any app that accepts ACTION_SEND.
		    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
		    startActivity(intent);
            break;

        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
            
        case R.id.goto_current_track:
        	if (playlist != null) {
        		// Jumps to the track the playlist reports as current, or tells the user there is
        		// none.
        		int currentTrack = playlist.getCurrentIndex();

        		if (currentTrack != -1) {
        			loadTrack(currentTrack);
        		} else {
        			messageId = R.string.no_current_track;
        			
        			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        		}
        	} else {
    			messageId = R.string.error_no_playlist;

    			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        	}
            break;
        // Same download path as the context menu's plain download, without autoplay.
        case R.id.download:
            if (audioCacheService != null) {
                audioCacheService.startDownload(getCurrentFileUri(), false);
            } else {
                // start cache service:
                intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);

                // start the service
                startService(intent);
            }
            break;
        case R.id.delete:
            if (audioCacheService != null) {
                audioCacheService.deleteCache(getCurrentFileUri());
            } else {
                // start cache service:
                intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);

                intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileUri());

                // start the service
                startService(intent);
            }
            break;
        // Cancelling needs the bound cache service; otherwise nothing happens.
        case R.id.cancel_download:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFileUri());
            }
            break;
        case R.id.rewind:
            if (isPlaylistActive()) {
                audioService.seekTo(0);

                if (audioCacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCacheService.setProgress(currentItem.uri, 0);
                    }
                }

                if (getSeekBar() != null) {
                    if (isCurrentTrackActive()) {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }
            }
            break;
        case R.id.stop:
            if (isPlaylistActive())
            {
                intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
            break;
        default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onBackPressed() {
        // The screen is finished first so it closes rather than returning through any other back
        // handling.
        finish();

        super.onBackPressed();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references let updateMenuItems change visibility outside onPrepareOptionsMenu.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// The share item is pinned to the toolbar and given the share icon whenever
				// sharing is enabled.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);		
			}
			if (item!=null) { 
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon( R.drawable.ic_share_black_24dp );
			}
		} else {
			menu.removeItem(R.id.share);
		}

        return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);

            // Remote episodes without a cached copy offer download, cancel and stream actions; the
            // remaining branches cover cached or local files.
            if (currentItem != null && currentItem.isRemote() && !audioCacheService.isAvailable(getCurrentFileUri())) {
                if (downloadEnabled && canDownload(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String fileUrl = getCurrentFileUri();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheState cacheState = audioCacheService.getStatus(fileUrl);
                    // Streaming is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    canStream = cacheState != CacheState.STREAMING &&
                                cacheState != CacheState.DOWNLOADING &&
                                cacheState != CacheState.DOWNLOADED &&
                                cacheState != CacheState.PLAYING &&
                                cacheState != CacheState.PAUSED;
                }
                if (canStream) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With no audio service isCurrentTrackActive is false, so play is always added
                // here.
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }

                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears only once the seek bar has moved past the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isAvailable(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    // make sure that an existing item is not added:
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int itemTitle) {
        // Skips ids already present, since the superclass may have added items too.
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, itemTitle);
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isActive = playlist.isSameAs(audioService.getPlaylist());

                int currentIndex = playlist.getCurrentIndex();

                // show goto current track only if another track is active:
                gotoCurrentTrackItem.setVisible(isActive && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileUrl = getCurrentFileUri();

            AudioItem currentItem = playlist.getItem(trackIndex);

            // True for a remote item with no cached copy, the only case where download or cancel
            // apply.
            boolean hasCache = currentItem != null && currentItem.isRemote() && !audioCacheService.isAvailable(fileUrl);

            if (downloadItem != null) {
                downloadItem.setVisible(hasCache && canDownload(fileUrl));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(hasCache && isQueuedOrDownloading(fileUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isAvailable(getCurrentFileUri()));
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
	
	private void startAndBindAudio(Intent serviceIntent) {
        // The service is started first so playback survives unbinding; binding follows only if not
        // already bound.
        startService(serviceIntent);

        if (!audioBound) {
            audioBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already bound means onServiceConnected will not run again, so the seek bar is
            // refreshed here.
            setupSeekBar();
        }
    }

    private void updateMenuItems() {
    	// Without the cache service or a playlist, all three download items are hidden and the
    	// menu is invalidated only if one was visible.
    	if (audioCacheService == null || playlist == null) {
            boolean needsInvalidate = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);

                needsInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);

                needsInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);

                needsInvalidate = true;
            }
            if (needsInvalidate) {
                supportInvalidateOptionsMenu();
            }

    		return;
    	}
    	
        String fileUrl = getCurrentFileUri();
        
        AudioItem currentItem = playlist.getItem(trackIndex);
        
        // Same rule as onPrepareOptionsMenu: download and cancel apply only to remote items not
        // yet cached.
        boolean hasCache = currentItem != null && currentItem.isRemote() && !audioCacheService.isAvailable(fileUrl);

        // request update now that the set of items has changed:
        boolean needsInvalidateOptionsMenu = false;

        if (downloadItem != null) {
        	boolean isVisible = downloadItem.isVisible();
        	boolean requiredVisible = hasCache && canDownload(fileUrl);
        	if (isVisible != requiredVisible) {
                downloadItem.setVisible(requiredVisible);

                needsInvalidateOptionsMenu = true;
        	}
        }
        
        if (cancelDownloadItem != null) {
        	boolean isVisible = cancelDownloadItem.isVisible();
        	// Here cancel requires an active download, while onPrepareOptionsMenu also shows it
        	// for queued files.
        	boolean requiredVisible = hasCache && isDownloading(fileUrl);
        	if (isVisible != requiredVisible) {
                cancelDownloadItem.setVisible(requiredVisible);

                needsInvalidateOptionsMenu = true;
        	}
        }
        
        if (deleteItem != null) {
        	boolean isVisible = deleteItem.isVisible();
        	boolean requiredVisible = currentItem != null && currentItem.isRemote() && audioCacheService.isAvailable(getCurrentFileUri());
        	if (isVisible != requiredVisible) {
                deleteItem.setVisible(requiredVisible);

                needsInvalidateOptionsMenu = true;
        	}
        }

        // One invalidation covers any number of visibility changes; none happens if nothing
        // changed.
        if (needsInvalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

	/**
	 * Set by audioConnection, cleared on disconnect and in onStop; every use checks it for null.
	 */
	private AudioService audioService;

	/**
	 * Set by cacheConnection, cleared on disconnect and in onStop; passed to requestSave before it
	 * is cleared.
	 */
	private AudioCacheService audioCacheService;

    /**
     * This and the two receivers below are created in onStart and nulled in onStop, so their
     * non-null state marks them as registered.
     */
    private AudioServiceReceiver audioReceiver;

    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioCacheServiceReceiver cacheReceiver;
}
