/*
 * Drives the detail screen for one podcast episode. It shows the episode's title, date,
 * description and position, and lets the user play, pause, seek, stream, download, cancel or
 * delete it through buttons, a context menu and the options menu. Playback requests go to
 * AudioService and download requests to AudioCacheService, either as calls on the bound instance
 * or, when no binding is live, as started-service intents. onStart loads the track, reads the
 * player preference, binds both services and registers three local broadcast receivers, and onStop
 * saves the cache, unbinds and unregisters them. Between those calls, the receivers and the two
 * ServiceConnection callbacks keep the seek bar, status line, play/pause buttons and menu items in
 * step with the services, matching events to the file at currentTrack.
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

/**
 * currentTrack indexes playlist and is the key most methods use, through getCurrentFile, to match
 * service state, cache entries and broadcasts to the episode shown here.
 */
public class Podcast_1620301638_860b884b3f_Episode extends AndromoActivity
{
	/**
	 * Static, so every instance shares it; when false, onCreateContextMenu offers neither download
	 * entry and onPrepareOptionsMenu hides download, cancel and delete.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * Resource id looked up by name in onCreate while it is still -1; loadTrack later passes it to
	 * ResourceHelper.getResourceName.
	 */
	int analyticsId = -1;
	/**
	 * Index into playlist of the shown episode, or -1 before one is loaded; loadTrack changes it
	 * only once the playlist yields an item, and onSaveInstanceState stores it under "Track".
	 */
	private int currentTrack = -1;
	/**
	 * When true the share item is pinned to the toolbar with its icon; when false
	 * onCreateOptionsMenu removes the item.
	 */
	private boolean showShare = true;
	/**
	 * Mode used by the play button and context item 15; onStart replaces this default with
	 * PodcastPreferences.getPlayerType on every start.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Created with the activity on the main thread; the DELETED branch of
	 * AudioCacheServiceReceiver posts its delayed status restore on it.
	 */
	private final Handler handler = new Handler();
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Set by onToolbarSwatchReady only when the swatch supplies a colour other than -1, and used
	 * as the background of the controls and the episode header.
	 */
	private int toolbarColor;
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Also installed on buttonsView by updatePlayButtons, which swaps it for pauseClickListener
	 * while audio is playing.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * Starts the shown track in the preferred mode; playTrack does nothing when there is no
	 * playlist or currentTrack is not a valid index.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			playTrack(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Pauses through pausePlayback, which acts only when the service is on this playlist and on
	 * this exact track.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Menu items captured in onCreateOptionsMenu; they stay null until the options menu is first
	 * built, and each user checks for null.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem, cancelDownloadItem, deleteItem;
    /**
     * The pending flags are set when bindService is called and cleared only in onStop, which
     * unbinds when either the bound or the pending flag is set. blinkVisible is the state the
     * blink runnable flips on each tick.
     */
    private boolean audioBindPending, cacheBindPending, blinkVisible;
	/**
	 * Live only between onServiceConnected and onServiceDisconnected or onStop; most methods check
	 * it for null and then fall back to started-service intents or do nothing.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Episodes behind this screen; it comes from the playlist manager in onStart or onNewIntent,
	 * or is replaced by the service's own instance when the service already holds the same list.
	 */
	private Playlist playlist;
	/**
	 * Each receiver is registered in onStart only while its field is null and is unregistered and
	 * nulled in onStop, so one start/stop pair registers it once.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * View fields are found lazily and cached; statusText and seekBar are nulled in onStop so they
	 * are looked up again after a restart.
	 */
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;
	private TextView statusText, timeCurrentText, timeTotalText;
    private SeekBar seekBar;
	/**
	 * Set true in the connection callbacks and false on disconnect or in onStop.
	 */
	private boolean serviceBound, cacheBound;
	private LocalBroadcastManager broadcastManager;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// onStart registers the receivers on this manager, so it has to exist before the first
		// onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1620301638_860b884b3f_activity_title);

		// The controls come from a stub; when the stub is absent the lookups below simply find
		// nothing and the button fields stay null.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated view keeps whatever id the root of
			// episode_controls declares.
			controlsStub.setInflatedId(-1);
			View view = controlsStub.inflate();
			if (view == null)
				controlsStub.setVisibility(View.GONE);
		}

		// Registering the play, pause and button-area views for a context menu lets a long press
		// on any of them open the menu built in onCreateContextMenu.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// The analytics id is resolved from the resource name only on the first create of this
		// instance, while it still holds -1.
		if (analyticsId == -1)
			analyticsId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301638_860b884b3f");

		// Only the index is restored here; onStart later reloads that episode because currentTrack
		// is no longer -1.
		if (savedInstanceState != null)
		{
			currentTrack = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrack != -1)
				loadTrack(currentTrack);
		}

		if (playlist != null)
		{
			if (currentTrack == -1)
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast_1620301638_860b884b3f_PlaylistManager.getCurrentPlaylist();
					loadTrack(trackIndex);
				}
			}
		}

		// A banner is requested into contentAdLayout now and again whenever onDelayedAdLoad runs.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 tells applyTintColor to take the text colour from the toolbar theme.
		applyTintColor(-1);
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores -1 when no episode has been loaded, which onStart treats as no saved track, reading
     * TRACK_INDEX from the intent instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", currentTrack);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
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
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Start position for a PLAY request or a download, taken from the seek bar; 0 when the bar
	 * cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		int seekTo = 0;
		if (getSeekBar() != null)
			seekTo = seekBar.getProgress();
		return seekTo;
	}

	/**
	 * Looks the bar up once and caches it; callers test the result for null and then use the field
	 * directly.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	
    /**
     * Ids 11 to 19 are the ones added by onCreateContextMenu; every handled id returns true even
     * when it had nothing to act on, and any other id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean ret = false;
    	int requestCode;
    	PendingIntent pendingIntent;
    	Intent intent;
    	
    	switch (item.getItemId())
    	{
    		// 11, download and play: a PendingIntent that plays this track is built with a new
    		// request code and queued with the download, through the bound cache service or,
    		// without one, through a DOWNLOAD intent carrying AUTOPLAY true.
    		case 11:
    			if (playlist != null)
    			{
    				AudioItem audioItem = playlist.getItem(currentTrack);
    				if (audioItem != null)
    				{
    					requestCode = RequestCodes.next();

    					pendingIntent = Podcast_1620301638_860b884b3f.createPlayPendingIntent(this, playlist, currentTrack, audioItem.title, requestCode);
						if (cacheService != null)
							cacheService.enqueueDownload(getCurrentFile(), false, true, pendingIntent);
						else
						{
	    					intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
							intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
	    				}
						getActivityTitleForAnalytics();
    				}
    			}
    			ret = true;
    			break;
    			
    		// 12, download only: startDownload without autoplay, or a DOWNLOAD intent with
    		// AUTOPLAY false when the cache service is not bound.
    		case 12:
            	if (cacheService != null)
            	{
            		cacheService.startDownload(getCurrentFile(), false);
            		ret = true;
            		break;
            	}
            	else
            	{
	    			intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
				    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
				    startService(intent);
	    			ret = true;
	    			break;
            	}
	        
    		// 13, cancel: possible only through a bound cache service; without one the item is
    		// still consumed and nothing happens.
    		case 13:
            	if (cacheService != null)
            		cacheService.cancelDownload(getCurrentFile());
            	ret = true;
            	break;
            	
    		// 14, stream: forces STREAM whatever the stored preference says.
    		case 14:
           		playTrack(PlayerType.STREAM);
           		getActivityTitleForAnalytics();
           		ret = true;
    			break;
    			
    		// 15, play: uses the preferred mode, the same as the play button.
    		case 15:
    			playTrack(playbackMode);
    			getActivityTitleForAnalytics();
        		ret = true;
    			break;
    			
    		// 16 pauses only when the service is on this exact track.
    		case 16:
				if (isCurrentPlaying())
					pausePlayback();
        		ret = true;
				break;
				
    		// 17 sends STOP whenever the service holds this playlist, even when it is playing
    		// another track of it.
    		case 17:
				if (isPlaylistPlaying())
				{
					intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
        		ret = true;
				break;
    		
    		// 18, rewind: the service position and the saved progress of the playlist's current
    		// item go to 0, while the bar and time label are reset only when the shown track is
    		// the one playing, so rewinding from another episode's screen leaves that episode's
    		// own position displayed.
    		case 18:
    			if (isPlaylistPlaying())
    			{
    				audioService.seekTo(0);
    				if (cacheService != null && playlist != null)
    				{
    					AudioItem audioItem = playlist.getCurrentItem();
    					if (audioItem != null)
    						cacheService.setProgress(audioItem.uri, 0);
    				}
	                if (getSeekBar() != null)
	                {
	                	if (isCurrentPlaying())
	                	{
		                    seekBar.setProgress(0);
		                    setCurrentTime("0:00");
	                	}
	                }
    			}
    			ret = true;
    			break;
    			
    		// 19 removes the cached copy of the shown file, through the bound service or a DELETE
    		// intent.
    		case 19:
				if (cacheService != null)
				{
					cacheService.deleteCache(getCurrentFile());
	        		ret = true;
	        		break;
				}
				else
				{
					intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    		intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
		    		startService(intent); 
	    			ret = true;
	    			break;
				}
    	}
       
        if (!ret)
        	ret = super.onContextItemSelected(item);
        return ret;
    }
    
    /**
     * True only when the service is bound, its playlist isSameAs this one and its trackIndex
     * equals currentTrack; false whenever audioService is null, so callers can test it before
     * touching the service.
     */
    private boolean isCurrentPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) && 
               (audioService.trackIndex == currentTrack);
    }

    /**
     * Without both a bound cache service and a playlist, the menu keeps only its header. A remote
     * episode not yet in the cache gets download, cancel and stream choices; any other episode
     * gets play, pause and stop from the service state. Rewind and delete are then added from the
     * seek bar and the cache.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null)
		{
			AudioItem audioItem = playlist.getItem(currentTrack);
			if (audioItem != null && audioItem.isRemote() && !cacheService.isAvailable(getCurrentFile()))
			{
				// Download choices appear only when canDownload accepts the cache state, for
				// example NONE but not QUEUED or DOWNLOADED.
				if (downloadEnabled)
				{
		            boolean canDownload = canDownload(getCurrentFile());
		            if (canDownload)
		            {
		            	addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
		            	addMenuItem(menu, 12, R.string.audio_context_menu_download);
		            }
				}

				// Cancel covers a download that is queued as well as one already running.
				if (isQueuedOrDownloading(getCurrentFile()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				
				CacheItem.CacheState state = getCacheState(getCurrentFile());
				// Streaming is offered only from states other than streaming, downloading,
				// downloaded, playing and paused, so for example NONE or CANCELLED qualify.
				boolean enableStream = (cacheService != null) && (state != CacheItem.CacheState.STREAMING);
				enableStream = enableStream && (state != CacheItem.CacheState.DOWNLOADING) &&
		    	                               (state != CacheItem.CacheState.DOWNLOADED) &&
		    	                               (state != CacheItem.CacheState.PLAYING) &&
		    	                               (state != CacheItem.CacheState.PAUSED);
		    	if (enableStream)
		        	addMenuItem(menu, 14, R.string.audio_context_menu_stream);

				// Pause and stop depend on isCurrentPlaying being tested first, since it is false
				// when the service is absent.
				if (isCurrentPlaying() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else if (audioService == null)
			{
				// Here audioService is null, so isCurrentPlaying is false, the condition
				// short-circuits and Play is always added.
				if (!isCurrentPlaying() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			else
			{
				if (!isCurrentPlaying() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				
				if (isCurrentPlaying() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			
	        // Reads the cached field without a lookup, so rewind appears only once the bar has
	        // been found and its progress is above 0.
	        if (seekBar != null && seekBar.getProgress() > 0)
    			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			// cacheService is non-null inside this block, so delete appears whenever the shown
			// file is available in the cache.
			if (cacheService.isAvailable(getCurrentFile()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}    		
	}

	/**
	 * An id already in the menu is skipped, so each id from 11 to 19 appears at most once even
	 * when several branches ask for it.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId)
	{
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, stringId);	
	}

	/**
	 * Inflates the episode menu, keeps the four items whose visibility updateGotoMenu,
	 * updateMenuItems and onPrepareOptionsMenu toggle, and lets the superclass finish the menu
	 * through its three-argument overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// With showShare set the share item is pinned to the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if (showShare)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Toolbar actions mirror the context menu: download, cancel, delete, rewind and stop act like
	 * ids 12, 13, 19, 18 and 17. goto_current_track jumps to the playlist's current index,
	 * preferences opens PodcastPreferences and share sends a text; other ids go to the superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		Intent intent;
        boolean ret = false;
		        
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            	// A current index of -1 shows the no_current_track toast instead of loading
            	// anything; a missing playlist shows error_no_playlist.
            	if (playlist != null)
            	{
            		int trackIndex = playlist.getCurrentIndex();
            		if (trackIndex != -1)
            		   	loadTrack(trackIndex);
            		else
            			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	}
            	else
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	ret = true;
            	break;
            	
            case R.id.download:
            	if (cacheService != null)
            		cacheService.startDownload(getCurrentFile(), false);
            	else
            	{
            		intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
				    intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                    startService(intent);
            	}
            	ret = true;
            	break;
            	
            case R.id.cancel_download:
            	if (cacheService != null)
            		cacheService.cancelDownload(getCurrentFile());
            	ret = true;
            	break;

            case R.id.delete:
            	if (cacheService != null)
            		cacheService.deleteCache(getCurrentFile());
            	else
            	{
            		intent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    		intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFile());
		    		startService(intent);
            	}
            	ret = true;
            	break;

            case R.id.rewind:
            	if (isPlaylistPlaying())
            	{
    				audioService.seekTo(0);
    				if (cacheService != null && playlist != null)
    				{
    					AudioItem audioItem = playlist.getCurrentItem();
    					if (audioItem != null)
    						cacheService.setProgress(audioItem.uri, 0);
    				}
                    if (getSeekBar() != null)
                    {
                    	if (isCurrentPlaying())
                    	{
                    		seekBar.setProgress(0);
                        	setCurrentTime("0:00");
                    	}
                    }
            	}
            	ret = true;
            	break;

            case R.id.stop:
            	if (isPlaylistPlaying())
            	{
            		intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
            	}
            	ret = true;
            	break;

            case R.id.preferences:
            	intent = new Intent(this, PodcastPreferences.class);
        		startActivity(intent);
        		ret = true;
        		break;
        		
            // The share text is the item title, then any artist, album and date in parentheses,
            // then the URI. For title "Ep", artist "A", album "B" and no date it reads "Ep (A, B)
            // <uri>". A date DateParser cannot parse adds nothing, and without a playlist the
            // activity title is shared instead.
            case R.id.share:
                String shareText = "";
                String title = getTitle().toString();
                
            	if (playlist != null)
            	{
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null)
                    {
                    	String itemTitle = audioItem.title;
                    	String artist = audioItem.artist;
                    	String album = audioItem.album;
                    	String date = audioItem.date;
                    	
                    	boolean haveArtist = (artist != null && artist.length() > 0);
                    	boolean haveAlbum = (album != null && album.length() > 0);
                    	boolean haveDate = (date != null && date.length() > 0);
                    	if (haveArtist || haveAlbum || haveDate)
                    	{
                    		itemTitle += " (";
                        	if (haveArtist)
                        	{
                        		itemTitle += artist;
                        		if (haveAlbum)
                    				itemTitle += ", " + album;
                        		if (haveDate)
                        		{
                            		Date trackDate = DateParser.parse(date);
                            		if (trackDate != null)
                            			itemTitle += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        		}
                        	}
                        	else if (haveAlbum)
                        	{
                        		itemTitle += album;
                        		if (haveDate)
                        		{
                            		Date trackDate = DateParser.parse(date);
                            		if (trackDate != null)
                            			itemTitle += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        		}
                        	}
                        	else if (haveDate)
                        	{
                        		Date trackDate = DateParser.parse(date);
                        		if (trackDate != null)
                        			itemTitle += DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        	}
                        	itemTitle += ")";
                    	}
                    	shareText = itemTitle + " " + audioItem.uri;
                    }
                    title = shareText;
            	}
        	    // start the share activity
            	intent = new Intent(android.content.Intent.ACTION_SEND);
            	intent.setType("text/plain");
            	// The final text is the listening_to string formatted with that title.
            	intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
        		startActivity(intent); 
                ret = true;
        		break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

	/**
	 * False without a cache service; counts only DOWNLOADING, unlike isQueuedOrDownloading, which
	 * also accepts QUEUED.
	 */
	private boolean isDownloading(String fromUri)
	{
		boolean ret = false;
		if (cacheService != null)
			ret = (cacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING);
		return ret;
	}

	private boolean isQueuedOrDownloading(String fromUri)
	{
		boolean ret = false;
		if (cacheService != null)
		{
			CacheItem.CacheState state = cacheService.getStatus(fromUri);
			ret = (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
		}
		return ret;
	}

	/**
	 * False without a cache service; otherwise true for every state except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, so PAUSED, CANCELLED or ERROR allow a new download.
	 */
	private boolean canDownload(String fromUri)
	{
		boolean ret = false;
		if (cacheService != null)
		{
			CacheItem.CacheState state = cacheService.getStatus(fromUri);
			ret = (state != CacheItem.CacheState.QUEUED && 
			       state != CacheItem.CacheState.DOWNLOADING &&
			       state != CacheItem.CacheState.DOWNLOADED &&
			       state != CacheItem.CacheState.PLAYING);
		}
		return ret;
	}

	/**
	 * NONE when the cache service is not bound, so callers treat an unbound cache like a file it
	 * does not know.
	 */
	private CacheItem.CacheState getCacheState(String fromUri)
	{
		if (cacheService != null)
			return cacheService.getStatus(fromUri);
		return CacheItem.CacheState.NONE;
	}

    /**
     * Does nothing while the cache service is unbound, which leaves the previous status text in
     * place.
     */
    private void refreshCacheStatus(String fromUri)
    {
        if (cacheService != null)
        {
            CacheItem.CacheState state = cacheService.getStatus(fromUri);
            showCacheStatus(state);
        }
    }
    
    /**
     * Fills the screen for one playlist entry, then brings the status, seek bar and menus in line
     * with both services. Nothing happens when playlist.getItem returns null for the index, and
     * currentTrack changes only once an item is found.
     */
    private void loadTrack(int trackIndex)
    {
    	if (playlist != null)
    	{
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
    		{
                currentTrack = trackIndex;
                String title = audioItem.title;
                String description = audioItem.description;
                // The artist row is never filled for podcast episodes.
        		String artist = "";
        		String date = audioItem.date;
        		int duration = audioItem.duration;
        		String date_text = "";
        		// A parsable date becomes a relative span against now with minute resolution; an
        		// unparsable one is shown as written, and a null or empty date hides the date row.
        		if (date != null && date.length() > 0)
        		{
        			Date trackDate = DateParser.parse(date);
        			Date now = new Date();
        			if (trackDate != null)
        				date_text = DateUtils.getRelativeTimeSpanString(trackDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
        			else
        				date_text = date;
        		}
    	 		
    	 		TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null)
    				textView.setText(title);
                textView = (TextView)findViewById(R.id.track_text);
                if (currentTrack != -1 && playlist != null)
                {
                	// The position is 1-based: currentTrack 0 in a 5-item playlist formats x_of_y
                	// with 1 and 5.
                	String trackPosition = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                	if (textView != null)
                	{
                		textView.setText(trackPosition);
                		textView.setVisibility(View.VISIBLE);
                	}
                }
                else 
                {
    	 			if (textView != null)
    	 				textView.setVisibility(View.GONE);
                }
    	 		textView = (TextView)findViewById(R.id.date_text);
    	 		if (date_text != null && date_text.length() > 0)
    	 		{
        	 		if (textView != null)
        	 		{
        	 			textView.setText(date_text);
        	 			textView.setVisibility(View.VISIBLE);
        	 		}
    	 		}
                else 
                {
    	 			if (textView != null)
    	 				textView.setVisibility(View.GONE);
                }
                textView = (TextView)findViewById(R.id.description_text);
        		// A null description falls back to the no_description string; an empty one is
        		// shown as it is.
        		if (description == null)
        			description = getString(R.string.no_description);
        		if (textView != null)
        			textView.setText(description);
    	 		TextView headingView = (TextView)findViewById(R.id.artist_heading);
    	 		View view = findViewById(R.id.artist_line);
    	 		textView = (TextView)findViewById(R.id.artist_text);
    	 		// artist is always empty here, so the else branch runs and the artist heading,
    	 		// divider and text are hidden.
    	 		if (artist.length() > 0)
    	 		{
				    if (headingView != null)
				    	headingView.setVisibility(View.VISIBLE);
                    if (view != null)
                    	view.setVisibility(View.VISIBLE);
				    if (textView != null)
				    {
				    	textView.setText(artist);
				    	textView.setVisibility(View.VISIBLE);
				    }
    	 		}
				else
				{
    	 			if (headingView != null)
    	 				headingView.setVisibility(View.GONE);
                    if (view != null)
                    	view.setVisibility(View.GONE);
    	 			if (textView != null)
    	 				textView.setVisibility(View.GONE);
				}    
            	// The cache status is shown first and syncWithService runs later, so when the
            	// audio service is bound its playback state sets the final status text.
            	refreshCacheStatus(audioItem.uri);
            	CacheItem.CacheState state = getCacheState(audioItem.uri);
            	// The download bar stays only while this file is actively downloading; its
            	// progress arrives through FileDownloaderReceiver.
            	if (state != CacheItem.CacheState.DOWNLOADING)
            		hideDownloadProgress();
                // The item's duration is multiplied by 1000 for the bar maximum, so 90 gives
                // 90000; a zero or negative duration leaves the previous total time and maximum in
                // place.
                if (duration > 0)
    			{
    	            setTotalTime(TimeFormatter.formatDuration(duration));
                    if (getSeekBar() != null)
                    	seekBar.setMax(duration * 1000);
                }
                // The saved position is applied before syncWithService, whose updateSeekBar call
                // may replace it with the live position when the service is playing this track.
                restoreProgress(audioItem.uri);
                
                updateGotoMenu();
                updateMenuItems();
    			syncWithService();
                getActivityTitleForAnalytics();
                String trackActivity = "Podcast (" + ResourceHelper.getResourceName(this, analyticsId) + ")";
            }
    	}
    }
    
    /**
     * Shows goto_current_track only while the bound service plays this playlist on a track other
     * than the one shown; the menu is invalidated only when the visibility actually changes, so
     * repeated calls cost no rebuild.
     */
    private void updateGotoMenu()
    {
        if (gotoCurrentItem != null)
        {
            boolean goToVisible = gotoCurrentItem.isVisible();
            boolean show = (audioService != null && 
                            currentTrack != -1 && 
                            isPlaylistPlaying() &&
                            !isCurrentTrack());
            if (goToVisible != show)
            {
            	gotoCurrentItem.setVisible(show);
            	supportInvalidateOptionsMenu();
            }            	
        }
    }

    /**
     * Runs on each invalidate and recomputes visibility from scratch. Goto needs the same playlist
     * in the service and a current index that is not -1 and differs from the shown track. Download
     * needs a remote, uncached file that canDownload accepts, cancel also counts queued downloads,
     * and delete needs a remote file already in the cache.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	if (gotoCurrentItem != null)
    	{
    		if (playlist != null && audioService != null)
    		{
    	        boolean playingSameList = playlist.isSameAs(audioService.getPlaylist());
    	        int current_track = playlist.getCurrentIndex();
    	        boolean enableGoto = (playingSameList && (current_track != -1) && (current_track != currentTrack));
    	        gotoCurrentItem.setVisible(enableGoto);
    		}
    		else
    			gotoCurrentItem.setVisible(false);    				
    	}

    	// When downloads are disabled, or the cache service or playlist is missing, all three
    	// download items are hidden.
    	if (downloadEnabled)
    	{
			if (cacheService != null && playlist != null)
			{
				AudioItem audioItem = playlist.getItem(currentTrack);
		    	boolean audioVisible = (audioItem != null && audioItem.isRemote() && !cacheService.isAvailable(getCurrentFile()));
		    	if (downloadItem != null)
		        	downloadItem.setVisible(audioVisible && canDownload(getCurrentFile()));
		    	if (cancelDownloadItem != null)
		        	cancelDownloadItem.setVisible(audioVisible && isQueuedOrDownloading(getCurrentFile()));
		    	if (deleteItem != null)
		    		deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isAvailable(getCurrentFile()));
			}
			else
			{
		    	if (downloadItem != null)
		        	downloadItem.setVisible(false);
		    	if (cancelDownloadItem != null)
		        	cancelDownloadItem.setVisible(false);
		    	if (deleteItem != null)
		    		deleteItem.setVisible(false);
			}
    	}
    	else
    	{
	    	if (downloadItem != null)
	        	downloadItem.setVisible(false);
	    	if (cancelDownloadItem != null)
	        	cancelDownloadItem.setVisible(false);
	    	if (deleteItem != null)
	    		deleteItem.setVisible(false);
    	}

        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Looks the bar up once, then hides it; used when the shown file is not downloading, or its
	 * download completes, is cancelled or fails.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);		
        if (downloadProgress != null)                        
    		downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Positions above 0 are applied. A zero position resets the bar and time to the start.
	 */
	private void restoreProgress(String fromUri)
	{
    	// Nothing changes while the cache service is unbound; a negative saved position takes the
    	// reset branch as well.
    	if (cacheService != null)
    	{
			int seekTo = cacheService.getProgress(fromUri);
            if (seekTo > 0)
            {
                if (getSeekBar() != null)
                {
	                seekBar.setProgress(seekTo);
	                String formatted_time = TimeFormatter.formatTime(seekTo);
	                setCurrentTime(formatted_time);
                }
            }
            else
                resetProgress();
    	}
	}

	/**
	 * Writes free text to the status line, the same view showCacheStatus writes a state label
	 * into.
	 */
	private void showStatus(String status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(status);
	}

	/**
	 * Finding the view here is also what gives startBlink a non-null timeCurrentText, so blinking
	 * can start only after the first time update.
	 */
	private void setCurrentTime(String currentTime)
	{
		if (timeCurrentText == null)
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setText(currentTime);
	}
	
    /**
     * True when the bound service holds a playlist that isSameAs this one, whatever track or state
     * it is in.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Nothing happens unless the service is on this track; the cache entry is marked PAUSED before
     * the PAUSE intent is sent to the service.
     */
    private void pausePlayback()
    {
    	if (isCurrentPlaying())
    	{
    		if (cacheService != null)
    			cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
    		startService(new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
    	}
    }
    
    /**
     * Chooses how to start the shown track: asset and local items play directly, downloaded remote
     * items play from the cache, and undownloaded remote items stream in STREAM mode or are
     * downloaded with autoplay otherwise. Each PLAY request carries the track index, player type 2
     * and the seek bar position, which is also saved as the item's cache progress. An item that is
     * a live stream and neither asset nor local gets no request here.
     */
    private void playTrack(PlayerType playbackMode)
    {
    	if (playlist != null && playlist.isValidIndex(currentTrack))
    	{
    		if (audioService != null)
    		{
	    		// Done only when the service is bound; otherwise the PLAY intent sent through
	    		// startAndBind is all the service receives.
	    		audioService.setPlaylist(playlist);
	    		audioService.playerType = 2;
	    		audioService.setActive(true);
    		}
    		AudioItem audioItem = playlist.getItem(currentTrack);
    		if (audioItem != null)
    		{
	    		if (audioItem.isAsset() || audioItem.isLocal())
			    {
           			Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekTo);
                    if (cacheService != null)
	    				cacheService.setProgress(audioItem.uri, seekTo);
		    		// The status shows PLAYING at once, before the service reports back through
		    		// STATE_CHANGED.
		    		showCacheStatus(CacheItem.CacheState.PLAYING);
		    		startAndBind(intent);
			    }
	    		else if (!audioItem.isLiveStream() && audioItem.isRemote())
			    {
					if (cacheService != null)
					{
	    				// Is this track downloaded?
	    				boolean isDownloaded = cacheService.isAvailable(audioItem.uri);
	    				if (isDownloaded)
	    				{
		           			Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		                    intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", currentTrack);
		                    intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
		                    int seekTo = getSeekPosition();
		                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekTo);
			    			cacheService.setProgress(audioItem.uri, seekTo);
			    			// A downloaded file still shows STREAMING when the service is already
			    			// on this file and reports that it is streaming.
			    			boolean streaming = (audioService != null && 
			    			                     isCurrentFile(audioService.getCurrentItem().uri) &&
			    			                     audioService.isStreaming());
				    		showCacheStatus(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
				    		startAndBind(intent);
				    		return;
	    				}
	    				else
	    				{
	        				// In STREAM mode an undownloaded file is played from its URI; when the
	        				// service is already on this file and not streaming, the status shows
	        				// PLAYING instead.
	        				if (playbackMode == PlayerType.STREAM)
	    				    {
	    						Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	    		                intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", currentTrack);
	    		                intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
	    		                int seekTo = getSeekPosition();
	    		                intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekTo);
	    			    		cacheService.setProgress(audioItem.uri, seekTo);
	    				    	boolean playingLocal = (audioService != null && 
	    			    		                        isCurrentFile(audioService.getCurrentItem().uri) &&
	    			    		                        !audioService.isStreaming());
				    			showCacheStatus(playingLocal ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
				    			startAndBind(intent);
	    				    	return;
	    					}
	    					else if (canDownload(audioItem.uri))
	    					{
	    						// In the other mode the file is downloaded with autoplay, if
	    						// canDownload accepts its state, after the current bar position is
	    						// saved as its progress.
	    						String filename = audioItem.uri;
	    			    		if (filename != null && filename.length() > 0)
	    			    		{
	                            	// Is external storage available?
                                    if (StorageUtils.isExternalStorageAvailable())
	                            	{
                                        boolean autoPlay = true;
    									cacheService.setProgress(audioItem.uri, getSeekPosition());
    		                            // Missing external storage skips the download and shows
    		                            // one toast; a false return from startDownload shows
    		                            // another.
    		                            if (!cacheService.startDownload(filename, autoPlay))
    			                    		Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
	    								return;
	                            	}
	    			                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
	    			    		}
	    					}
	    				}
					}
					else
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			    }
    		}
    	}
    }

	/**
	 * Compares the playlist's own current index with the shown index, without asking the service.
	 */
	private boolean isCurrentTrack()
	{
        return (playlist != null && (playlist.getCurrentIndex() == currentTrack));
	}
	
    /**
     * The service is started first, so it keeps running as a started service; the binding is
     * requested only when not yet bound, and its onServiceConnected calls updateSeekBar, which is
     * why that call is made here only in the already-bound case.
     */
    private void startAndBind(Intent intent)
	{
	    startService(intent);
		if (!serviceBound)
		{
			audioBindPending = true;
			bindService(intent, audioConnection, 0x1);
		}
		else
			updateSeekBar();
	}
    
    /**
     * Null or empty names never match, so a screen with no loaded item matches no file.
     */
    private boolean isCurrentFile(String filename)
    {
    	boolean ret = (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
    	return ret;
    }
    
	/**
	 * URI of the item at currentTrack, or an empty string when there is no playlist or no such
	 * item; it is the key for every cache call and broadcast match.
	 */
	private String getCurrentFile()
	{
		String ret = "";
		if (playlist != null)
		{
	        AudioItem audioItem = playlist.getItem(currentTrack);
	        if (audioItem != null)
	        	ret = audioItem.uri;
		}
		return ret;
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its label from getLabel.
	 */
	private void showCacheStatus(CacheItem.CacheState state)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			if (state == CacheItem.CacheState.STOPPED ||
				state == CacheItem.CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(state.getLabel(this));
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility like onPrepareOptionsMenu but invalidates
	 * the menu only when one of them changes, so it can run on every broadcast. Cancel here
	 * follows isDownloading alone, while onPrepareOptionsMenu also counts QUEUED.
	 */
	private void updateMenuItems()
	{
        boolean refresh = false;
        
		if (cacheService != null && playlist != null)
		{
			String fromUri = getCurrentFile();
	        AudioItem audioItem = playlist.getItem(currentTrack);
	        boolean audioVisible = (audioItem != null && audioItem.isRemote() && !cacheService.isAvailable(fromUri));
	    	if (downloadItem != null)
	    	{
	        	boolean visible = downloadItem.isVisible();
	        	boolean canDownload = canDownload(fromUri);
	        	if (visible != (audioVisible && canDownload))
	        	{
		        	downloadItem.setVisible(audioVisible && canDownload);
		        	refresh = true;
	        	}
	    	}
	    	if (cancelDownloadItem != null)
	    	{
	        	boolean visible = cancelDownloadItem.isVisible();
	        	boolean isDownloading = isDownloading(fromUri);
	        	if (visible != (audioVisible && isDownloading))
	        	{
		        	cancelDownloadItem.setVisible(audioVisible && isDownloading);
		        	refresh = true;
	        	}
	    	}
	    	if (deleteItem != null)
	    	{
	    		boolean visible = deleteItem.isVisible();
	    		// Delete is shown only when the item is remote and is downloaded.
	    		boolean audioPresent = (audioItem != null && audioItem.isRemote() && cacheService.isAvailable(getCurrentFile()));
	        	if (visible != audioPresent)
	        	{
		        	deleteItem.setVisible(audioPresent);
		        	refresh = true;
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
		        	refresh = true;
	        	}
	    	}
	    	if (cancelDownloadItem != null)
	    	{
	        	if (cancelDownloadItem.isVisible())
	        	{
	        		cancelDownloadItem.setVisible(false);
		        	refresh = true;
	        	}
	    	}
	    	if (deleteItem != null)
	    	{
	    		if (deleteItem.isVisible())
	    		{
		        	deleteItem.setVisible(false);
		        	refresh = true;
	    		}
	    	}
		}
    	if (refresh)
    		supportInvalidateOptionsMenu();
	}

    private void setTotalTime(String totalTime)
    {
        if (timeTotalText == null)
            timeTotalText = (TextView)findViewById(R.id.time_total);

        if (timeTotalText != null)
            timeTotalText.setText(totalTime);
    }
    
	/**
	 * Applies the bound service's current state the same way a STATE_CHANGED broadcast is handled:
	 * Playing updates the bar and starts blinking, Paused stops blinking, Stopped resets progress,
	 * and Preparing shows buffering for a remote file not in the cache. Nothing happens while the
	 * service is unbound.
	 */
	private void syncWithService()
	{
		if (this.audioService != null)
		{
			boolean playOperationInProgress = audioService.isPlaying();
            updatePlayButtons(playOperationInProgress);
			// See if we're playing, paused, or stopped.
			AudioService.PlaybackState currentState = audioService.getState();
			if (currentState == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				startBlink(); 
	    		// resolveCacheStatus keeps a cache label such as DOWNLOADED when the cache knows
	    		// the file and uses PLAYING only when it reports NONE.
	    		showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
			}
			else if (currentState == AudioService.PlaybackState.Paused)
			{
				stopBlink();
	    		showCacheStatus(CacheItem.CacheState.PAUSED);
			}
			else if (currentState == AudioService.PlaybackState.Stopped)
			{
				resetProgress(); 
				startBlink();
	    		showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
			}
			else if (currentState == AudioService.PlaybackState.Preparing)
			{
                startBlink();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            boolean isDownloaded = (cacheService != null) && cacheService.isAvailable(audioItem.uri);
                            if (!isDownloaded)
                                showStatus(getString(R.string.buffering));
                        }
                    }
                }
			}
		}
	}

	/**
	 * Used when playback stops or no saved position exists; it does its own lookup instead of
	 * calling getSeekBar but caches into the same field.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
        setCurrentTime("0:00");
	}

	/**
	 * Falls back only when the cache reports NONE or is unbound: with no cache service and
	 * fallback STOPPED the result is STOPPED, while a DOWNLOADED entry wins over any fallback.
	 */
	private CacheItem.CacheState resolveCacheStatus(String fromUri, CacheItem.CacheState fallback)
	{
        CacheItem.CacheState ret = CacheItem.CacheState.NONE;
		if (cacheService != null)
			ret = cacheService.getStatus(fromUri);
		if (ret == CacheItem.CacheState.NONE)
			ret = fallback;
		return ret;
	}

    /**
     * Always looks the bar up again. With a bound service it shows the live position and duration
     * when the service is prepared on this track, and otherwise the position saved in the cache.
     * It then installs the drag listener and sets the play buttons, so until the audio service is
     * bound the bar has no listener and the buttons stay as they were.
     */
    private void updateSeekBar()
    {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null)
            {
        		boolean playlistPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        		boolean trackPlaying = (playlistPlaying && audioService.trackIndex == currentTrack);
	            if (audioService.isPrepared() && trackPlaying)
	            {
	                // Here the maximum comes from the service's getDuration, whereas loadTrack
	                // multiplies the item's duration by 1000.
	                int totalDuration = audioService.getDuration();
	                seekBar.setMax(totalDuration);
	                int seekPosition = audioService.getPosition();
                    if (seekPosition > 0)
                    {
	                    seekBar.setProgress(seekPosition);
	                    String formatted_time = TimeFormatter.formatTime(seekPosition);
	                    setCurrentTime(formatted_time);
                    }
	                else
	                {
	                    seekBar.setProgress(0);
	                    String formatted_time = "0:00";
	                    setCurrentTime(formatted_time);
	                }
	                int total_seconds = audioService.getDuration();
	                String total_time;
	                if (total_seconds > 0)
	                	total_time = TimeFormatter.formatTime(total_seconds);
	                else
	                	total_time = "0:00";
	                setTotalTime(total_time);
	                
	                // Each call made while playing schedules progressUpdater once more, one second
	                // later.
	                if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
        			AudioItem audioItem = null;
        			if (playlist != null)
        				audioItem = playlist.getItem(currentTrack);
	            	if (cacheService != null && audioItem != null)
	            	{
	            		String fromUri = audioItem.uri;
	        			int seekTo = cacheService.getProgress(fromUri);
	                    if (seekTo > 0)
	                    {
	                        seekBar.setProgress(seekTo);
	                        String formatted_time = TimeFormatter.formatTime(seekTo);
	                        setCurrentTime(formatted_time);
	                    }
	                    else
	                    {
	                        seekBar.setProgress(0);
	                        String formatted_time = "0:00";
	                        setCurrentTime(formatted_time);
	                    }
	            	}
	            	else
	                    seekBar.setProgress(0);
                }
                // Seekbar listener.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	            {
	            	@Override
	            	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	            	{
	            		// Only user drags act; the setProgress calls made by updates also reach
	            		// this method with fromUser false and are ignored.
	            		if (fromUser)
	            		{
		                    if (audioService != null)
		                    {
		                		// The service seeks only when it is on this track; otherwise the
		                		// dragged position is only shown and saved to the cache, so a
		                		// later play starts there through getSeekPosition.
		                		boolean seekingToNewPosition = ((playlist != null && playlist.isSameAs(audioService.getPlaylist())) && (audioService.trackIndex == currentTrack));
		                		if (seekingToNewPosition)
		                			audioService.seekTo(progress); 
	                            String formatted_time = TimeFormatter.formatTime(progress);
	                            setCurrentTime(formatted_time);
		                    	if (cacheService != null)
		                    		cacheService.setProgress(getCurrentFile(), progress);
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
	            // Play button.
                boolean playing = false;
                // Pause is shown only when the service is playing this exact track of this
                // playlist.
                playing = (audioService.isPlaying() && (playlist != null && playlist.isSameAs(audioService.getPlaylist())) && (audioService.trackIndex == currentTrack));
                updatePlayButtons(playing);
            }
        }
    }

	/**
	 * Ticks once a second while the service plays: it copies the live position into the bar and
	 * label when the service is on this track, and reschedules itself only while playing, so
	 * pausing or stopping ends the chain. It does nothing once seekBar is nulled in onStop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null)
			{
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused()))
				{
	        		boolean playlistPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	        		boolean trackPlaying = (playlistPlaying && audioService.trackIndex == currentTrack);
	        		if (trackPlaying)
	        		{
		                int seek_position = audioService.getPosition();
		                if (seek_position > 0)
		                {
		                    seekBar.setProgress(seek_position);
		                    String formatted_time = TimeFormatter.formatTime(seek_position);
		                    setCurrentTime(formatted_time);
		                }
		                else
		                {
		                    seekBar.setProgress(0);
		                    String formatted_time = "0:00";
		                    setCurrentTime(formatted_time);
		                }
	        		}
	                if (audioService.isPlaying())
		                seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Stops the blink timer, leaving the time label in whatever visibility the last tick gave it.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null)
			blinkTimer.stop();
	}

	/**
	 * Needs timeCurrentText to have been found by setCurrentTime, otherwise it does nothing; the
	 * label is made visible right after the timer starts.
	 */
	private void startBlink()
	{
		if (blinkTimer != null && timeCurrentText != null)
		{
			blinkTimer.start();
			timeCurrentText.setVisibility(View.VISIBLE);	
		}
	}

	/**
	 * Returns the podcast's activity title string for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
        String title = getString(R.string.Podcast_1620301638_860b884b3f_activity_title);
        return title;
    }

	@Override
	protected String getActivityTypeForAnalytics()
	{
        return "Podcast Episode";
    }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

    /**
     * Handles a new episode request on an existing instance: the intent is stored so later code
     * reads it, the manager's current playlist replaces the shown one when it exists, and a
     * TRACK_INDEX other than -1 is loaded at once.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
    	if (intent != null)
    	{
    		setIntent(intent);
            Playlist newPlaylist = Podcast_1620301638_860b884b3f_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            	playlist = newPlaylist;

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
		   		loadTrack(trackIndex);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Restore the currently active playlist if the UI was recreated.
        if (playlist == null)
        	playlist = Podcast_1620301638_860b884b3f_PlaylistManager.getCurrentPlaylist();
    	if (playlist != null)
    	{
    		// A known currentTrack, for example one restored from saved state, takes precedence
    		// over the intent's TRACK_INDEX.
    		int trackIndex = -1;
    		if (currentTrack != -1)
    		{
    			trackIndex = currentTrack;
    			loadTrack(trackIndex);
    		}
    		else
    		{
    			Intent intent = getIntent();
    			if (intent != null)
    			{
    				trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    				if (trackIndex != -1)
    					loadTrack(trackIndex);
    			}
    		}
    	}
    	// The preferred mode is read on every start, so a change made in PodcastPreferences
    	// applies after returning to this screen.
    	playbackMode = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service.
        if (!serviceBound && !audioBindPending)
		{
			// The audio service is only bound here, not started; startAndBind starts it when
			// something is played.
			audioBindPending = true;
	        Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
	        intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
	        bindService(intent, audioConnection, 0x01);
		}
        // Bind to the cache service if needed, otherwise reload its cache files.
        if (!cacheBound && !cacheBindPending)
		{
			// The cache service is started and then bound, so it stays running after onStop
			// unbinds it.
			cacheBindPending = true;
			Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        startService(intent);
			bindService(intent, cacheConnection, 65);
		}
        else if (cacheBound && cacheService != null)
        {
            // When already bound, the same two cache files are loaded as in cacheConnection.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Podcast_1620301638_860b884b3f_cache.dat");
        }
        
        // Register a receiver to receive player state changes from the audio service.
        if (audioReceiver == null)
        {
        	// Receivers are registered with LocalBroadcastManager, so only broadcasts sent within
        	// this app's process reach them.
        	IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
        	filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
        	filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
        	filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioReceiver = new AudioServiceReceiver();
    		if (audioReceiver != null)
    			broadcastManager.registerReceiver(audioReceiver, filter);
		}
        
        // Register a receiver to receive file download events from the file downloader.
        if (fileDownloaderReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
        	filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
        	filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
        	filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
    		if (fileDownloaderReceiver != null)
    			broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        
        // Register a receiver to receive download events from the cache service.
        if (cacheReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
    		if (cacheReceiver != null)
    			broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        
        // Called again from onServiceConnected once the audio binding completes.
        updateSeekBar();
    }

    /**
     * Tears down what onStart set up. The cache is asked to save before unbinding because
     * cacheService is nulled afterwards.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        AudioCacheService.requestSave(this, cacheService);
        // A pending binding is unbound too, since bindService was already called for it.
        if (serviceBound || audioBindPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound || cacheBindPending)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropping these cached views forces fresh lookups after the next start.
        statusText = null;
        seekBar = null;
    }
	
	/**
	 * A primaryColor of -1 means no swatch colour and leaves the backgrounds unchanged; the title
	 * text colour is always passed on to applyTintColor, where -1 means the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleTextColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyTintColor(titleTextColor);
	}
    
    /**
     * Colours the play and pause icons and five text views. -1 resolves the toolbar theme's text
     * colour; if that theme attribute is missing, the previous tintColor, initially the field
     * default, is applied.
     */
    private void applyTintColor(int argbColor)
	{
        if (argbColor == -1)
        {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                argbColor = ThemeUtils.getTextColor(this, resId);
                tintColor = argbColor;
            }
        }
        else
            tintColor = argbColor;
        
		// SRC_IN keeps each icon's shape and replaces its colour with the tint.
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    	TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);
    	textView = (TextView)findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(tintColor);
    	textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);
    	textView = (TextView)findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(tintColor);
    	textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(tintColor);
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the surrounding button area performs
	 * the action of the visible one.
	 */
	private void updatePlayButtons(boolean audioPlaying)
	{
		// Update the appropriate button.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener((audioPlaying ? pauseClickListener : playClickListener));
		if (playButton != null)
			playButton.setVisibility((audioPlaying ? View.GONE : View.VISIBLE));
		if (pauseButton != null)
			pauseButton.setVisibility((!audioPlaying ? View.GONE : View.VISIBLE));
    }

	/**
	 * Reconciles the playlist with the service on connect. If this screen has a playlist, a
	 * service that is idle (not Preparing, Playing or Paused) or holds no items is given ours,
	 * while a service already on the same list replaces ours with its instance. If this screen has
	 * none, the service's playlist is adopted when it uses player type 2 and names this activity
	 * class or an id contained in the class name.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
	        // The binder is cast to ServiceBinder and the service read through its
	        // serviceReference; serviceBound is set only when that yields a service.
	        audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
	        if (audioService != null)
	        {
	    		serviceBound = true;
	    		// updateSeekBar runs before the playlist is reconciled, so its track check uses
	    		// the playlist this screen already had.
	    		updateSeekBar();
	    		if (playlist != null)
	    		{
	    			// Get the playlist that's playing now.
		    		Playlist tempPlaylist = audioService.getPlaylist();
		    		if (tempPlaylist != null && tempPlaylist.size() != 0)
		    		{
		        		if (!playlist.isSameAs(tempPlaylist))
		    			{
	                        if ((tempPlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
	                            (tempPlaylist.playbackState != AudioService.PlaybackState.Playing) && 
	                            (tempPlaylist.playbackState != AudioService.PlaybackState.Paused))
	                        {
		    				    // The service's playlist is idle, so hand it ours.
		    					audioService.setPlaylist(playlist);
		    					audioService.playerType = 2;
	                        }
		    			}
		    			else
		    			{
			    			// Playing current. Sync up with it.
		    				playlist = tempPlaylist;
		    			}
		    		}
		    		else
		    		{
	                    audioService.setPlaylist(playlist);
	                    audioService.playerType = 2;
                    }
                    // Goto and download items depend on the service, so the options menu is
                    // rebuilt.
                    supportInvalidateOptionsMenu();
	                // When the service is paused on the shown track, blinking stops so the paused
	                // time does not flash.
	                if (audioService != null &&
	                    playlist.getCurrentIndex() == currentTrack &&
	                    audioService.state == AudioService.PlaybackState.Paused)
	                {
            			AudioItem audioItem = playlist.getCurrentItem();
            			if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
                    		stopBlink();
                    }
	    		}
	    		else
	    		{
		    		Playlist tempPlaylist = audioService.getPlaylist();
					if (tempPlaylist != null)
					{
						if (tempPlaylist.size() > 0)
						{
							if (audioService.getPlayerType() == 2)
							{
	    		                String className = getClass().getName();
	    		                // contains also matches an id that is only part of this class
	    		                // name.
	    		                if (className.equals(tempPlaylist.className) || className.contains(tempPlaylist.id))
		    		            {
				    				// The audio service is playing this podcast, so show its playlist.
	    		            		playlist = tempPlaylist;
			    		   			// Loading the service's current index shows the episode it is
			    		   			// playing.
			    		   			loadTrack(playlist.getCurrentIndex());
		    		            }
							}
						}
					}
	    		}
	        }
		}
		
		// Called when the connection to the service is lost; audioService is cleared so later
		// checks fall back to intents.
		@Override
	    public final void onServiceDisconnected(ComponentName componentName)
	    {
			serviceBound = false;
	    	audioService = null;
	    }
	};

    /**
     * On connect, loads the shared and podcast cache files, shows the cache status of the shown
     * file, restores its saved position unless the audio service is on this track, and refreshes
     * the menu items. cacheBound is set even when the reference is empty, so onStop still unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
        	cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
        	cacheBound = true;
        	if (cacheService != null)
        	{
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preload("Podcast_1620301638_860b884b3f_cache.dat");
	            if (playlist != null)
	            {
	                AudioItem audioItem = playlist.getItem(currentTrack);
	                if (audioItem != null)
	                {
		                refreshCacheStatus(audioItem.uri);
	                	boolean playlistPlaying = (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
	                	boolean trackPlaying = (playlistPlaying && audioService.trackIndex == currentTrack);
	                	boolean playing = (audioService != null && trackPlaying);
	                    if (!playing)
	    	                restoreProgress(audioItem.uri);
	                }
	    			updateMenuItems();
                }
        	}
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
        	cacheBound = false;
        	cacheService = null;
        }
    };
	
    /**
     * Handles player broadcasts: state changes for the shown track, position ticks for the shown
     * file, track changes within this playlist and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
        	if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action))
        	{
				String state = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
				int type = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
	            AudioItem audioItem = (AudioItem)intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");
	            // Only handle events from this player type for the track shown here.
	        	if (type == 2 && playlist != null && audioItem != null &&
	        	    playlist.getCurrentIndex() == currentTrack &&
	        	    audioItem.isSameAs(playlist.getCurrentItem()))
	        	{
			    	// The STATE extra has to be the exact name of a PlaybackState constant;
			    	// Enum.valueOf throws for any other string and for null.
			    	AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
	                boolean playOperationInProgress = false;
                    playOperationInProgress = (playbackState == AudioService.PlaybackState.Playing); 
                    updatePlayButtons(playOperationInProgress);
                    // Handle the state change.
			    	if (playbackState == AudioService.PlaybackState.Playing)
			    	{
                        updateSeekBar();
                        startBlink(); 
			    		showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
			    	}
			    	else if (playbackState == AudioService.PlaybackState.Paused)
			    	{
                        stopBlink();
			    		showCacheStatus(CacheItem.CacheState.PAUSED);
			    	}
			    	else if (playbackState == AudioService.PlaybackState.Stopped)
			    	{
                        resetProgress(); 
	                    startBlink(); 
			    		showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
			    	}
			    	else if (playbackState == AudioService.PlaybackState.Preparing)
			    	{
                        startBlink(); 
                        if (playlist != null)
                        {
	                        AudioItem item = playlist.getItem(currentTrack);
	                        if (item != null)
	                        {
	                            if (item.isRemote())
	                            {
	                                boolean isDownloaded = (cacheService != null) && cacheService.isAvailable(item.uri);
	                                // Not started from cache. Connecting message.
	                                if (!isDownloaded)
	                                    showStatus(getString(R.string.buffering));
                                }
			    			}
                        }
                        return;
			    	}
                    else
                        return;

			    	if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        updateGotoMenu();
	        	}
	        	else
	        	{
                    // Should not be playing.
                    resetProgress();
                    // Any state event for another player type, item or track returns this screen
                    // to its idle look: zero progress, the play button and a blinking time.
                    updatePlayButtons(false);
                    startBlink(); 
	        	}
        	}
        	else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action))
        	{
        		// Update the seekbar based on the current position.
        		String file = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
            	// Position ticks apply only to the shown file and are also saved in the cache,
            	// where restoreProgress reads them later.
            	if (isCurrentFile(file))
            	{
		       		int time_index = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(time_index);
                        String formatted_time = TimeFormatter.formatTime(time_index);
                        setCurrentTime(formatted_time);
                    }
                    if (cacheService != null)
                    	cacheService.setProgress(file, time_index);
            	}
        	}
        	else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        	{
        		// Nothing is shown for the now-playing text here.
    		}
        	else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action))
        	{
                int trackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
                // Any index different from the shown one is loaded while the service plays this
                // playlist. An index outside the playlist leaves the screen unchanged because
                // loadTrack needs an item.
                if (trackIndex != currentTrack && isPlaylistPlaying())
 		   			loadTrack(trackIndex);
        	}
        	else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action))
        	{
            	// The error status is shown only while the audio service is bound.
            	if (audioService != null)
            	    showCacheStatus(CacheItem.CacheState.ERROR);
        	}
        }
    }

    /**
     * Follows downloads of the shown file only: progress updates the status text, download bar and
     * menu items, while cancellation and errors show a status, hide the bar and refresh the menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
			if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
            	{
	        		long progressBytes = 0, totalBytes = 0;
					progressBytes = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
					totalBytes = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);
					// A positive total drives the bar through TimeFormatter.toProgressValue; it
					// stays visible while step is below total, for example 50 of 100, and is
					// hidden once they are equal. A total of 0 means the size is unknown, so only
					// the byte count is shown.
					if (totalBytes > 0)
					{
						String status = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
				    	showStatus(status);
				    	int step = TimeFormatter.toProgressValue(progressBytes);
				    	int total = TimeFormatter.toProgressValue(totalBytes);
		                if (downloadProgress == null)
		                	downloadProgress = (ProgressBar)findViewById(R.id.download_progress);		
	                    if (downloadProgress != null)
	                    {                        
	                    	downloadProgress.setMax(total);
	                    	downloadProgress.setProgress(step);
	                        if (step < total)
	                        	downloadProgress.setVisibility(View.VISIBLE);
	                        else
	                    		downloadProgress.setVisibility(View.GONE);
	                    }
			    	}
					else
					{
						String status = TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
				    	showStatus(status);
					}
                    updateMenuItems();
            	}
			}
			else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String file = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
            	if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
            	{
            		showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
            	}
			}
			else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action))
			{
				String file = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
            	if (file != null && file.length() > 0 && file.equals(getCurrentFile()))
            	{
    				String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
    				// A non-empty message is shown inside error_message; otherwise the generic
    				// ERROR label is used.
    				if (errorMessage != null && errorMessage.length() > 0)
    					showStatus(context.getString(R.string.error_message, errorMessage));
    				else
    		    		showCacheStatus(CacheItem.CacheState.ERROR);
    		    	hideDownloadProgress();
                    updateMenuItems();
            	}
			}
		}
    }
    
    /**
     * Reacts to cache events about the shown file, plus load events for the two cache files this
     * screen preloads, keeping the status text, download bar and menu items current.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
			if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
            	if (cacheFile != null && (cacheFile.equals("audio_cache.dat") || cacheFile.equals("Podcast_1620301638_860b884b3f_cache.dat")))
            	{
                    updateMenuItems();
            	}
			}
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                    updateMenuItems();
			}
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
            	{
                    hideDownloadProgress();
                    updateMenuItems();
            		showCacheStatus(CacheItem.CacheState.DOWNLOADED);
            		if (cacheService != null && playlist != null)
            		{
                        // -1 marks that the audio service is not on this track. Then only the
                        // status is stored and any saved position is left alone.
                        int seekTo = -1;
                        if (isCurrentPlaying())
                            seekTo = audioService.getPosition();
                        if (seekTo != -1)
		                    cacheService.setProgressAndStatus(fromUri, seekTo, CacheItem.CacheState.DOWNLOADED);
                        else
		                    cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            		}
            	}
            }
            else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action))
			{
				// The deleted message shows first; 4500 ms later the runnable replaces it with the
				// player state when bound and playing or paused, otherwise with the cache status
				// of whatever file is shown by then, and refreshes the menu.
				final String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
            	{
    		    	showStatus(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        Runnable runnable = new Runnable() 
                        {
                        	@Override
                    	    public void run() 
                    	    {
        						if (audioService != null)
        						{
        					    	if (audioService.isPlaying())
        			            		showCacheStatus(CacheItem.CacheState.PLAYING);
        					    	else if (audioService.isPaused())
        			            		showCacheStatus(CacheItem.CacheState.PAUSED);
        					    	else if (cacheService != null)
                                		showCacheStatus(cacheService.getStatus(getCurrentFile()));
                                }
        						else if (cacheService != null)
                            		showCacheStatus(cacheService.getStatus(getCurrentFile()));
                                updateMenuItems();
                    	    }
        		        };
        		        // The 4500 ms delay is how long the deleted message stays before that
        		        // replacement; getCurrentFile is read when the runnable runs, so a track
        		        // switched meanwhile gets its own status.
        		        handler.postDelayed(runnable, 4500);
                    }
                    
                    String notificationText = context.getString(R.string.downloaded_file_deleted);
  				    Toast.makeText(Podcast_1620301638_860b884b3f_Episode.this, notificationText, Toast.LENGTH_LONG).show();
            	}
    		}
            else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
            	{
            		showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
            	}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
            	{
    				String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
    				if (errorMessage != null && errorMessage.length() > 0)
    					showStatus(context.getString(R.string.error_message, errorMessage));
    				else
    		    		showCacheStatus(CacheItem.CacheState.ERROR);
                    updateMenuItems();
            	}
			}
			else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
				// STATUS_CHANGE names its file in FILE rather than FROM_URI, and its STATUS has to
				// match a CacheState constant exactly because valueOf throws otherwise.
				String file = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
            	if (file != null && file.length() > 0 && (file.equals(getCurrentFile())))
		    	{
                    String statusString = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
                    if (statusString != null)
                    {
	                	CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusString);
	            		showCacheStatus(state);
		                updateMenuItems();
                    }
		    	}
            }
		}
    }

    // Blinks the current time while playback is stopped or buffering.
    private BlinkTimer blinkTimer = new BlinkTimer
    (
    	new Runnable()
    	{
    		// Each tick sets the label from blinkVisible and then flips it, so two ticks make one
    		// visible-invisible cycle; nothing happens before setCurrentTime has found the label.
    		@Override
    		public void run()
    		{
				if (timeCurrentText != null)
				{
                	timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);		
                	blinkVisible = !blinkVisible;
				}
    		}
    	}
    );
}
