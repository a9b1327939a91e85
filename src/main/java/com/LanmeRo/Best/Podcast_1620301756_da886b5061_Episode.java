/*
 * Shows one episode of a podcast playlist and controls its playback and offline caching through
 * two bound services, an audio player service and an audio cache service. The playlist comes from
 * the playlist manager, and the track index comes from saved state or the launching intent;
 * showTrack then fills the header, status line and seek bar. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the cache, unbinds both services and
 * unregisters the receivers. Buttons, the options menu and the context menu either call a bound
 * service directly or, while it is unbound, send it an action intent. Broadcasts from the player,
 * the downloader and the cache update the screen only when they concern the shown track;
 * mPlaylist, trackIndex and the two service references (null while unbound) are the state every
 * path reads.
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

import com.LanmeRo.Best.CacheItem.CacheState;

import java.util.Date;

public class Podcast_1620301756_da886b5061_Episode extends AndromoActivity
{
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable is its only
	 * user here.
	 */
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
	
	/**
	 * -1 means the resource id has not been looked up yet, so onCreate resolves it only once per
	 * instance.
	 */
	int analyticsId = -1;
	
	/**
	 * Set before bindService is called, so onStart does not bind a second time while a connection
	 * is still pending; onStop unbinds when either this flag or playerConnected is set.
	 */
	private boolean playerBindRequested;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloadReceiver;
	private boolean playerConnected;
	
	/**
	 * Follows the same pattern as the player flags: requested on bind, bound on connection, and
	 * both cleared in onStop.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	
	private Playlist mPlaylist;
	/**
	 * -1 means no track is shown. showTrack changes it only when the playlist has an item at the
	 * new index, and onSaveInstanceState keeps it across recreation.
	 */
	private int trackIndex = -1;
	
	/**
	 * Static, so the flag applies to every instance; it gates the download entries in both the
	 * options menu and the context menu.
	 */
	private static boolean downloadEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Replaced in each onStart by the player type from the podcast preferences; STREAM only
	 * applies until then.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	
	/**
	 * Holds the visibility the next blink tick applies; the tick flips it after each use.
	 */
	private boolean blinkVisible;
	/**
	 * Created with the activity, so it runs its delayed status restore on the thread that built
	 * the activity.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, which is why every
	 * visibility update checks for null first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	
	private LocalBroadcastManager localBroadcastManager;
	
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Kept as fields so updatePlayPauseButtons can swap the click handler of the buttons area
	 * between these same two instances.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	private int toolbarColor;
	/**
	 * The top byte, 0xdf, is the alpha, so the default tint is white and slightly translucent;
	 * applyToolbarColor replaces it.
	 */
	private int filterColor = 0xdfffffff; // default to white
	
	// Toggles the current time text on and off while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Does nothing until setCurrentTime has looked up the current time view; consecutive
			// runs alternate between VISIBLE and INVISIBLE.
			if(currentTimeText != null)
			{
				if(blinkVisible)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1620301756_da886b5061_activity_title);

		// The control bar starts as a ViewStub and is replaced by the episode controls layout.
		// With NO_ID as the inflated id, the inflated root keeps the id from its own layout, and
		// the stub is hidden when inflation yields no view.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if(stubView == null)
				stub.setVisibility(View.GONE);
		}
		
		// Views are looked up only when not already cached. The buttons are registered for the
		// context menu, so a long press opens the menu built in onCreateContextMenu.
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if(pauseButton == null)	pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if(buttonsView == null)	buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
			registerForContextMenu(buttonsView);		
		
		if(analyticsId == -1)
			this.analyticsId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301756_da886b5061");
		
		// The restored index is shown here only if a playlist is already set; otherwise onStart
		// shows the same index after it loads the playlist.
		if(savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");

			if(mPlaylist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		
		// When a playlist is set but no index was restored, the playlist is re-read from the
		// manager and the intent's TRACK_INDEX extra chooses the track (-1 when the extra is
		// absent).
		if(mPlaylist != null && trackIndex == -1)
		{
			Intent intent = getIntent(); 
			if(intent != null)
			{
				int trackToOpen = intent.getIntExtra("TRACK_INDEX", -1);
				
				mPlaylist = Podcast_1620301756_da886b5061_PlaylistManager.getCurrentPlaylist();
				showTrack(trackToOpen);
			}
		}
		
		// onDelayedAdLoad repeats the same banner call on the same layout.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyToolbarColor to use the text color of the toolbar theme.
		applyToolbarColor(-1);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}
	
	@Override
	protected void onToolbarSwatchReady(int headerColor, int textColor)
	{
		// A header color of -1 leaves both backgrounds as they are, but the text color is still
		// applied below.
		if(headerColor != -1)
		{
			toolbarColor = headerColor;
			
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
			
			LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
			if(episodeHeaderLayout != null)
				episodeHeaderLayout.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarColor(textColor);
	}
	
	private void applyToolbarColor(int color)
	{
		// -1 is the no-color sentinel. Because -1 is also the int for opaque white, an explicit
		// opaque white is handled like no color. When the theme attribute does not resolve (0),
		// filterColor keeps its previous value.
		if(color == -1)
		{
			// Fall back to the foreground color of the toolbar theme
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(themeResId != 0)
			{
				color = ThemeUtils.getTextColor(this, themeResId);
				filterColor = color;
			}
		}
		else
		{
			filterColor = color;
		}
		
		// SRC_IN paints filterColor only where the icon has pixels, so the icon shape stays and
		// only its color changes.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if(playImage != null)
			playImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if(pauseImage != null)
			pauseImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setTextColor(filterColor);
		
		TextView statusView = (TextView)findViewById(R.id.status_text);
		if(statusView != null)
			statusView.setTextColor(filterColor);
		
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setTextColor(filterColor);
		
		TextView trackView = (TextView)findViewById(R.id.track_text);
		if(trackView != null)
			trackView.setTextColor(filterColor);
		
		TextView dateView = (TextView)findViewById(R.id.date_text);
		if(dateView != null)
			dateView.setTextColor(filterColor);
	}
	
	final class PlayClickListener implements View.OnClickListener
	{
        @Override
		public void onClick(View v)
		{
        	// Plays the shown track in the mode read from the preferences; play() decides between
        	// local, cached, streamed or downloaded playback.
        	Podcast_1620301756_da886b5061_Episode.this.play(playMode);
			
			getActivityTitleForAnalytics();
		}
	};
	
	final class PauseClickListener implements View.OnClickListener
	{
        @Override
		public void onClick(View v)
		{
        	// pausePlayback acts only when the player service is on this playlist and this track,
        	// so a tap has no effect while another track plays.
        	pausePlayback();
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Podcast_1620301756_da886b5061_activity_title);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
	    // The parent activity class names come from a string array resource.
	    return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// Only the index is saved; the playlist is fetched again from the playlist manager when
		// the activity restarts.
		savedInstanceState.putInt("Track", this.trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A cache status other than NONE takes priority over the given default. For example, a
	 * downloaded track that is playing shows DOWNLOADED rather than PLAYING. While the cache
	 * service is unbound, the default is returned.
	 */
	private CacheState resolveCacheStatus(String uri, CacheState defaultStatus)
	{
		CacheState localStatus = (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheState.NONE;
		if (localStatus != CacheState.NONE)
			return localStatus;
		return defaultStatus;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
	    // The four items are kept so that onPrepareOptionsMenu and updateDownloadMenuItems can
	    // change their visibility later.
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    
	    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);

		// When sharing is enabled, the share item is always shown in the toolbar with the share
		// icon; otherwise it is removed from the menu.
		if(shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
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
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
	    // The go-to item appears only while the player service holds this playlist and its current
	    // index differs from the shown one. For example, showing track 2 while the playlist is on
	    // track 5 shows it; if the playlist is on track 2 it stays hidden.
	    if(gotoCurrentTrackItem != null)
	    {
	    	if(mPlaylist != null && audioService != null)
	    	{
	    		boolean isPlayingThisPlaylist = mPlaylist.isSameAs(audioService.getPlaylist());
		    	int currentTrackIndex = mPlaylist.getCurrentIndex();
		    	gotoCurrentTrackItem.setVisible(isPlayingThisPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
	    	}
	    	else
	    	{
	    		gotoCurrentTrackItem.setVisible(false);
	    	}
	    }
	    
	    // Download appears for a remote item that is not cached and whose cache status allows a
	    // new download. Cancel appears for a remote, uncached item that is queued or downloading.
	    // Delete appears for a remote item that is cached. All three are hidden while downloads
	    // are disabled, the cache is unbound or there is no playlist.
	    if(downloadEnabled && audioCacheService != null && mPlaylist != null)
	    {
 	    	String uri = getCurrentUri();
 	    	AudioItem item = mPlaylist.getItem(trackIndex);
 	    	boolean downloadable = (item != null && item.isRemote() && !audioCacheService.isAvailable(uri));
 	    	if(downloadItem != null)
 	    		downloadItem.setVisible(downloadable && isDownloadable(uri));
 	    	if(cancelDownloadItem != null)
 	    		cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
 	    	if(deleteItem != null)
 	    		deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentUri()));
	    }
	    else
	    {
	    	if(downloadItem != null) downloadItem.setVisible(false);
	    	if(cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
	    	if(deleteItem != null) deleteItem.setVisible(false);
	    }
	    return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		// Replaces the stored intent so later getIntent calls see the new TRACK_INDEX. The
		// playlist is swapped only when the manager has one, and an index of -1 keeps the track
		// that is shown.
		if(intent == null) return;

		setIntent(intent);

		Playlist playlist = Podcast_1620301756_da886b5061_PlaylistManager.getCurrentPlaylist();
		if(playlist != null)
			mPlaylist = playlist;

		int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

		if(newTrackIndex != -1)
			showTrack(newTrackIndex);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    Intent intent;
	    
	    // Cases that return true handle the item fully. Share and preferences only build an intent
	    // and break to the shared startActivity at the end.
	    switch(item.getItemId())
	    {    		
	    	case R.id.goto_current_track:
	    		// Jumps to the track the playlist marks as current, or shows a toast when it has
	    		// none or there is no playlist.
	    		if(mPlaylist != null)
	    		{
	    			int currentTrackIndex = mPlaylist.getCurrentIndex();
	    			if(currentTrackIndex != -1)
	    			{
	    				showTrack(currentTrackIndex);
	    			}
	    			else
	    			{
	    				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    			}
	    		}
	    		else
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		return true;
	    		
	    	case R.id.rewind:
				// Rewind works only while the player service holds this playlist. The stored
				// progress is cleared for the playlist's current item, and the seek bar is reset
				// only if that item is the one on screen.
				if(isPlayingThisPlaylist())
				{
					audioService.seekTo(0);
					
					if(audioCacheService != null && mPlaylist != null)
					{
						AudioItem audioItem = mPlaylist.getCurrentItem();
						if(audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}

					if(getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
				
	    	case R.id.stop:
				// Stop goes to the player service as a STOP action intent rather than a binder
				// call.
				if(isPlayingThisPlaylist())
				{
					intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
				
	    	case R.id.download:
	    		// Calls the bound cache service directly; otherwise the same download is requested
	    		// by starting the service with the URI and autoplay off.
	    		if(audioCacheService != null)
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
	    		// Cancel is only possible through the bound service; when it is unbound, the item
	    		// does nothing.
	    		if(audioCacheService != null)
	    		{
	    			audioCacheService.cancelDownload(getCurrentUri());
	    		}
				return true;

	    	case R.id.delete:
	    		// Deletes through the bound service, or otherwise through a DELETE action intent
	    		// that carries the same URI.
	    		if(audioCacheService != null)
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
				
	        case R.id.share:
	    		// The share text is the title, any of artist, album and date in parentheses, and
	    		// the URI. For example, title T, artist A, album B and a parseable date D give "T
	    		// (A, B, D) uri". A date that cannot be parsed is dropped, so a track with only
	    		// such a date gets "T ()".
	    		String shareText = "";
	    		// Without a playlist, the activity title is shared. With a playlist but no item at
	    		// trackIndex, titleToShare becomes the empty shareText.
	    		String titleToShare = getTitle().toString();
	        	
	        	if(mPlaylist != null)
	        	{
	        		AudioItem audioItem = mPlaylist.getItem(trackIndex);
		        	if(audioItem != null)
		        	{
		        		String trackTitle = audioItem.title;
		        		
		    			String trackArtist = audioItem.artist;
			    		boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
			    		
			    		String trackAlbum = audioItem.album;
			    		boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
			    		
			    		String trackDate = audioItem.date;
			    		boolean hasDate = trackDate != null && trackDate.length() > 0;
			    		
			    		if(hasArtist || hasAlbum || hasDate)
		    			{
			    			StringBuilder sb = new StringBuilder();
			    			sb.append(trackTitle).append(" (");
			    			
			    			if(hasArtist)
			    			{
			    				sb.append(trackArtist);
			    				
			    				if(hasAlbum)
			    					sb.append(", ").append(trackAlbum);
			    				
			    				if(hasDate)
			    				{
			    					Date parsedDate = DateParser.parse(trackDate);
				    				if(parsedDate != null)
				    				{
				    					String dateString = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
				    					sb.append(", ").append(dateString);
				    				}
			    				}
			    			}
			    			else if(hasAlbum)
			    			{
			    				sb.append(trackAlbum);
			    				if(hasDate)
			    				{
			    					Date parsedDate = DateParser.parse(trackDate);
				    				if(parsedDate != null)
				    				{
				    					String dateString = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
				    					sb.append(", ").append(dateString);
				    				}
			    				}
			    			}
			    			else if(hasDate)
			    			{
			    				Date parsedDate = DateParser.parse(trackDate);
			    				if(parsedDate != null)
			    				{
			    					String dateString = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
			    					sb.append(dateString);
			    				}
			    			}
			    			
			    			sb.append(")");
			    			
			    			trackTitle = sb.toString();
		    			}

			    		shareText = trackTitle + " " + audioItem.uri;
		        	}
		        	
		        	titleToShare = shareText;
	        	}
	        	
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The listening_to resource formats titleToShare into the text sent with
				// ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, titleToShare));
				break;
	        	
	        case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			
			default:
				return super.onOptionsItemSelected(item);
	    }
		
	    startActivity(intent);
		
		return true;
	}
	
	@Override
	public void onBackPressed()
	{		 
		// finish() is called before the default back handling, and both end this activity.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The playlist is loaded only once. A playlist adopted from the player service in
		// onServiceConnected stays in place across later starts.
		if(mPlaylist == null)
		{
			mPlaylist = Podcast_1620301756_da886b5061_PlaylistManager.getCurrentPlaylist();
		}

		if(mPlaylist != null)
		{
			// Show the current track, using either the track index from onCreate or from the Intent
			int setTrack = -1;
			// An index restored from saved state wins over the intent extra. An extra of -1 shows
			// nothing until the player connection picks a track.
			if(trackIndex != -1)
			{
				setTrack = trackIndex;
				showTrack(setTrack);
			}
			else
			{
				Intent intent = getIntent(); 
				if(intent != null)
				{
					setTrack = intent.getIntExtra("TRACK_INDEX", -1);
				
					if(setTrack != -1)
					{
						showTrack(setTrack);
					}
				}
			}
		}

		// Read on every start, so a preference changed on the preferences screen applies when the
		// user returns.
		playMode = PodcastPreferences.getPlayerType(this);
		
		// Binds with a START action and player type 2. BIND_AUTO_CREATE creates the service if it
		// is not running, and the result arrives later in playerConnection.
		if(!playerConnected && !playerBindRequested)
		{
			playerBindRequested = true;

			Intent intent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
			
			this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		if(!cacheBound && !cacheBindRequested)
		{
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT raises its priority while this screen is bound.
			cacheBindRequested = true;
			
			Intent intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			this.bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheBound && audioCacheService != null)
		{
			// When already bound, the general cache file is selected again and this podcast's
			// cache file is preloaded, as onServiceConnected does on a first bind.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Podcast_1620301756_da886b5061_cache.dat");
		}

		// Each receiver is registered with the local broadcast manager at most once per start;
		// onStop unregisters it and sets it to null so the next onStart registers it again.
		if(audioReceiver == null)
		{
			// Set up a broadcast receiver for receiving messages from the audio service
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
	        filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
	        filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
	        filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	        // Always true just after the constructor, so the receiver is always registered.
	        if(audioReceiver != null)
	        {
	        	localBroadcastManager.registerReceiver(audioReceiver, filter);
	        }
		}
        
		if(fileDownloadReceiver == null)
		{
			// Set up a broadcast receiver for receiving messages from the file downloader service
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloadReceiver = new FileDownloaderReceiver();
	        if(fileDownloadReceiver != null)
	        {
	        	localBroadcastManager.registerReceiver(fileDownloadReceiver, filter);
	        }
		}
        
		if(cacheReceiver == null)
		{
			// Set up a broadcast receiver for receiving messages from the audio cache service
			IntentFilter filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
	        if(cacheReceiver != null)
	        {
	        	localBroadcastManager.registerReceiver(cacheReceiver, filter);
	        }
		}

		// Returns early while the player is unbound; the player connection calls it again once the
		// service arrives.
		updateSeekBar();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
        super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The cache is saved before the cache service reference is cleared below.
		AudioCacheService.requestSave(this, audioCacheService);
		
		// Unbind from the audio service
		if(playerConnected || playerBindRequested)
		{
			this.unbindService(playerConnection);
			
			playerConnected = false;
			playerBindRequested = false;
			audioService = null;
		}
		
		// Unbind from the AudioCacheService
		if(cacheBound || cacheBindRequested)
		{
			this.unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if(audioReceiver != null)
		{
	        localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if(fileDownloadReceiver != null)
		{
	        localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
	        fileDownloadReceiver = null;
		}
        
		if(cacheReceiver != null)
		{
	        localBroadcastManager.unregisterReceiver(cacheReceiver);
	        cacheReceiver = null;
		}
		
		// Cached views are dropped so they are found again later. A null seek bar also makes
		// progressUpdater return without rescheduling itself.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	private void syncWithService()
	{
		// Applies the player's current state to the buttons, seek bar, blink and status, just as
		// the state broadcast does. showTrack calls it last, so a live player state overrides the
		// cached progress and status shown before it.
		if(audioService == null) return;
		
		updatePlayPauseButtons(audioService.isPlaying());
		
		AudioService.PlaybackState playbackState = audioService.getState();
		CacheState newStatus;
		if(playbackState == AudioService.PlaybackState.Playing)
		{
			updateSeekBar();
			
    		stopBlink();

			String uri = getCurrentUri();
    		// While playing, a cache status such as DOWNLOADED is shown instead of PLAYING
    		// whenever the cache has one.
    		newStatus = resolveCacheStatus(uri, CacheState.PLAYING);
    		setStatus(newStatus);
		}
		else if(playbackState == AudioService.PlaybackState.Paused)
		{
			// Paused always shows PAUSED and starts the time blink, whatever the cache says.
			startBlink();
    		newStatus = CacheState.PAUSED;
    		setStatus(newStatus);
		}
		else if(playbackState == AudioService.PlaybackState.Stopped)
		{
			resetSeekBar();
			
    		stopBlink();
    		
			String uri = getCurrentUri();
    		newStatus = resolveCacheStatus(uri, CacheState.STOPPED);
    		setStatus(newStatus);
		}
		else if(playbackState == AudioService.PlaybackState.Preparing)
		{
    		// Buffering is shown only for a remote track that is not yet available in the cache.
    		stopBlink();
    		
    		if(mPlaylist != null)
    		{
        		AudioItem currentItem = mPlaylist.getItem(trackIndex);
        		if(currentItem != null && currentItem.isRemote())
    			{
        			if(audioCacheService == null || !audioCacheService.isAvailable(currentItem.uri))
        			{
        				setStatusText(getString(R.string.buffering));
        			}
    			}
    		}
		}
	}
	
	private void stopBlink()
	{
		// The time text is made visible again so a stopped blink never leaves it hidden. Nothing
		// happens before the time view has been looked up.
		if(blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private void startBlink()
	{
		// Unlike stopBlink, this does not depend on the time view; the tick itself skips its work
		// until the view exists.
		if(blinkTimer != null)
		{
			blinkTimer.start();
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			CacheState newStatus;
			if("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action))
			{
				// Update the play/pause buttons
				String playbackStateStr = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
				int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = (AudioItem)intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");

				// Ensure the broadcast is for this player with the same track
				if(playerType != 2 || mPlaylist == null || audioItem == null || mPlaylist.getCurrentIndex() != trackIndex || !audioItem.isSameAs(mPlaylist.getCurrentItem()))
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
					return;
				}
				
				// Enum valueOf throws NullPointerException when the STATE extra is missing and
				// IllegalArgumentException for an unknown name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);
				
				final boolean isPlaying = playbackState == AudioService.PlaybackState.Playing;
				updatePlayPauseButtons(isPlaying); 
				
				if(playbackState == AudioService.PlaybackState.Playing)
				{
					updateSeekBar();
					
					stopBlink();
					String uri = getCurrentUri();
					newStatus = resolveCacheStatus(uri, CacheState.PLAYING);
					setStatus(newStatus);
				}
				else if(playbackState == AudioService.PlaybackState.Paused)
				{
					startBlink();
					newStatus = CacheState.PAUSED;
					setStatus(newStatus);
				}
				else if(playbackState == AudioService.PlaybackState.Stopped)
				{
					resetSeekBar();
					stopBlink();
					
					String uri = getCurrentUri();
					newStatus = resolveCacheStatus(uri, CacheState.STOPPED);
					setStatus(newStatus);
				}
				else if(playbackState == AudioService.PlaybackState.Preparing)
				{
		    		stopBlink();
		    		
		    		if(mPlaylist != null)
		    		{
		        		AudioItem currentItem = mPlaylist.getItem(trackIndex);
		        		if(currentItem != null && currentItem.isRemote())
		    			{
		        			if(audioCacheService == null || !audioCacheService.isAvailable(currentItem.uri))
		            		{
		        				setStatusText(getString(R.string.buffering));
		            		}
		    			}
		    		}
		    		// Preparing returns here, so the go-to item is not updated while the player is
		    		// still getting ready.
		    		return;
				}
				
				// Only Playing refreshes the go-to item; Paused and Stopped reach this point but
				// do nothing more.
				if(playbackState == AudioService.PlaybackState.Playing)
				{
					updateGotoCurrentItem();
				}
			}
			else if("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update the seekbar progress and current time text
				String file = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				// Position updates count only for the shown track's URI. The same position is also
				// saved as the track's progress in the cache service.
				if(isCurrentFile(file))
				{
					int currentPosition = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
					
					if(getSeekBar() != null)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					}
					
					if(audioCacheService != null)
						audioCacheService.setProgress(file, currentPosition);
				}
			}
			else if("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action))
			{
				// The screen follows a track change only while the player service holds this
				// playlist; the same index is ignored.
				int newTrackIndex = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
				if(newTrackIndex != trackIndex && isPlayingThisPlaylist())
					showTrack(newTrackIndex);
			}
			else if("com.LanmeRo.Best.broadcast.ERROR".equals(action))
			{
				// Player errors are shown only while the player service is bound.
				if(audioService != null)
				{
					setStatus(CacheState.ERROR);
				}
			}
		}
	}

	private boolean isCurrentFile(String file)
	{
		// The empty string that getCurrentUri returns when no track is shown never matches, nor
		// does a missing or empty FILE extra.
		return (file != null && file.length() > 0 && file.equals(getCurrentUri()));
	}
	
	private boolean isCurrentTrack()
	{
    	// True when the playlist's own current index is the shown track, whatever the player
    	// service is doing.
    	return mPlaylist != null && mPlaylist.getCurrentIndex() == trackIndex;
	}
	
	private boolean isPlayingCurrentTrack()
	{
    	// Also needs the service to hold an equal playlist (by isSameAs) with its track index on
    	// the shown track.
    	return audioService != null && mPlaylist != null && mPlaylist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}
	
	private boolean isPlayingThisPlaylist()
	{
    	return audioService != null && mPlaylist != null && mPlaylist.isSameAs(audioService.getPlaylist());
	}

	private void showTrack(int trackIndex)
	{
		// Returns with nothing changed when there is no playlist or no item at the index.
		// trackIndex is set before the helpers below run, since they all read it.
		if(mPlaylist == null)
			return;
		
		AudioItem audioItem = mPlaylist.getItem(trackIndex);
		if(audioItem == null)
			return;
		
		this.trackIndex = trackIndex;
		
		String title = audioItem.title;
		String description = audioItem.description;
		
		String date = "";
		// A parseable date is shown relative to now in minutes or coarser, with abbreviations; a
		// date that cannot be parsed is shown as stored. An empty date hides the date view.
		if(audioItem.date != null && audioItem.date.length() > 0)
		{
			Date parsedDate = DateParser.parse(audioItem.date);
			Date now = new Date();
			if(parsedDate != null)
			{
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
						now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				date = audioItem.date;
			}
		}

		TextView trackTitle = (TextView)findViewById(R.id.title_text);
		if(trackTitle != null)
			trackTitle.setText(title);

		TextView trackIndexTextView = (TextView)findViewById(R.id.track_text);
		if(this.trackIndex != -1 && mPlaylist != null)
		{
			// The text is 1-based: track index 0 in a playlist of 10 gives the arguments 1 and 10.
			String trackText = this.getString(R.string.x_of_y, this.trackIndex + 1, mPlaylist.size());
			if(trackIndexTextView != null)
	    	{
	    		trackIndexTextView.setText(trackText);
	    		trackIndexTextView.setVisibility(View.VISIBLE);
	    	}
		}
		else
		{
			if(trackIndexTextView != null)
	    	{
	    		trackIndexTextView.setVisibility(View.GONE);
	    	}
		}

		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if(date != null && date.length() > 0)
		{
			if(dateTextView != null)
			{
				dateTextView.setText(date);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(dateTextView != null)
			{
				dateTextView.setVisibility(View.GONE);
			}
		}
		
		TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
		if(descriptionTextView != null)
		{
			descriptionTextView.setText((description == null) ? getString(R.string.no_description) : description);
		}
		
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
    	View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);

		String artistString = "";
		
		// With artistString empty, the else branch runs, and the artist heading, line and text are
		// hidden.
		if(artistString.length() > 0)
		{
			if(artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if(artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if(artistText != null)
			{
				String text = artistString;
				artistText.setText(text);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if(artistLine != null)
				artistLine.setVisibility(View.GONE);
			if(artistText != null)
				artistText.setVisibility(View.GONE);
		}
		
		// The status line is taken from the cache service. The download bar is hidden unless this
		// track is downloading, so a bar left over from the previous track disappears.
		updateStatusFor(audioItem.uri);
		
		CacheState state = this.getCacheStatus(audioItem.uri);
		if(state != CacheState.DOWNLOADING)
			hideDownloadProgress();
		
		// The item duration is scaled by 1000 for the seek bar maximum, so 90 gives 90000. A
		// duration of 0 or less leaves the previous total and maximum unchanged.
		if(audioItem.duration > 0)
		{
			setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
			
			if(getSeekBar() != null)
			{
				seekBar.setMax(audioItem.duration * 1000);
			}
		}
		
		// Shows the cached progress first; syncWithService below replaces it with the player's
		// position when the player is on this track and playing.
		restoreCachedProgress(audioItem.uri);
		
		updateGotoCurrentItem();
		updateDownloadMenuItems();
		
		syncWithService();
		
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ResourceHelper.getResourceName(this, analyticsId)).append(")");
	}

	private void setTotalTime(String totalTime)
	{
		// Looked up once and then cached in the field. onStop does not clear this view, unlike the
		// status text.
		if(totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		
		if(totalTimeText != null)
			totalTimeText.setText(totalTime);
	}

	private void setCurrentTime(String currentTime)
	{
		if(currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		
		if(currentTimeText != null)
			currentTimeText.setText(currentTime);
	}
	
	private void setStatusText(String statusText)
	{
		// Found again after onStop clears it.
		if(this.statusText == null)
			this.statusText = (TextView)findViewById(R.id.status_text);
		
		if(this.statusText != null)
			this.statusText.setText(statusText);
	}
	
	private SeekBar getSeekBar()
	{
		// Callers check the result and then use the seekBar field directly.
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		return seekBar;
	}

	private void resetSeekBar()
	{
		// Resets the bar when it can be found, and always sets the time text to 0:00.
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if(seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTime("0:00");
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each branch below acts only when the broadcast names the shown track, or for LOADED,
			// one of the two cache files this screen selects.
			String action = intent.getAction();
			if("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
				// Only the general cache file and this podcast's own cache file refresh the menu;
				// loads of other files are ignored.
				if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1620301756_da886b5061_cache.dat")))
				{
					updateDownloadMenuItems();
				}
			}
			else if("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					updateDownloadMenuItems();
				}
			}
			else if("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					// Both a finished download and a file already in the cache end the same way:
					// progress bar hidden, menu updated and DOWNLOADED shown and saved.
					hideDownloadProgress();
					updateDownloadMenuItems();

					setStatus(CacheState.DOWNLOADED);
					
					// The saved position is the player's, when it is playing or paused on this
					// track. Otherwise only the status is saved.
					saveCacheStatus(uri, CacheState.DOWNLOADED);
				}
			}
			else if("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					// The deleted notice stays for 4.5 s before the real status is restored. The
					// runnable reads the services when it runs, so if both are unbound by then,
					// the notice stays and only the menu is updated.
					setStatusText(context.getString(R.string.status_deleted));
					
					if(handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if(audioService != null)
								{
									// A live player wins over the cache: playing or paused shows
									// that state, and otherwise the cache status for the shown
									// track is used.
									if(audioService.isPlaying())
										setStatus(CacheState.PLAYING);
									else if(audioService.isPaused())
										setStatus(CacheState.PAUSED);
									else if(audioCacheService != null)
										setStatus(audioCacheService.getStatus(getCurrentUri()));
								}
								else if(audioCacheService != null)
								{
									setStatus(audioCacheService.getStatus(getCurrentUri()));
								}
								
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					
					Toast.makeText(Podcast_1620301756_da886b5061_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					setStatus(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0)
					{
						// A message from the service is shown inside the error_message text;
						// without one, the generic ERROR label is used.
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatus(CacheState.ERROR);
					}

					updateDownloadMenuItems();
				}
			}
			else if("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// This action carries the file in the FILE extra, not FROM_URI. An unknown status
				// name makes valueOf throw IllegalArgumentException.
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					String statusString = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
					if(statusString != null)
					{
						CacheState status = CacheState.valueOf(statusString);
						setStatus(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * A position of -1 means no player is playing or paused on this track, so only the status is
	 * stored.
	 */
	private void saveCacheStatus(String uri, CacheState status)
	{
		// Nothing is saved while the cache service is unbound, there is no playlist or the URI is
		// null.
		if(uri != null && audioCacheService != null && mPlaylist != null)
		{
			int audioPosition = -1;
			// The position is read only when the player is on this track and is playing or paused;
			// otherwise it stays -1 and only the status is written.
			if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				audioPosition = audioService.getPosition();
			
			if(audioPosition != -1)
			{
				audioCacheService.setProgressAndStatus(uri, audioPosition, status);
			}
			else
			{
				audioCacheService.setStatus(uri, status);
			}
		}
	}

	private void setStatus(CacheState status)
	{
		if(statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		
		if(statusText != null)
		{
			// STOPPED and READY clear the status line; every other state shows its own label.
			if(status == CacheState.STOPPED || status == CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Like the cache receiver, every branch ignores broadcasts for a URI other than the
			// shown track.
			if("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					long progress = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
					long maxProgress = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);
					
					// When the total size is known, the status shows downloaded of total and the
					// bar is updated. When the total is 0, only the downloaded byte count is shown
					// and the bar is left as it is.
					if(maxProgress > 0)
					{
						setStatusText(TimeFormatter.formatProgress(context, progress, maxProgress, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// Both byte counts go through TimeFormatter.toProgressValue before
						// reaching the ProgressBar, which takes ints.
						showDownloadProgress(TimeFormatter.toProgressValue(progress), TimeFormatter.toProgressValue(maxProgress));
					}
					else
					{
						setStatusText(TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}

					updateDownloadMenuItems();
				}
			}
			else if("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					setStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
			else if("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatus(CacheState.ERROR);
					}
					
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}

	private void showDownloadProgress(int progress, int maxProgress)
	{
		if(downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		
		if(downloadProgress != null)
		{
			downloadProgress.setMax(maxProgress);
			downloadProgress.setProgress(progress);
			// The bar hides itself once progress reaches the maximum; for example, 100 of 100 sets
			// it to GONE.
			downloadProgress.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isQueuedOrDownloading(String uri)
	{
		// All three status checks return false while the cache service is unbound.
		if(audioCacheService == null)
			return false;
		
		CacheState status = audioCacheService.getStatus(uri);
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}
	
	private boolean isDownloadable(String uri)
	{
		if(audioCacheService == null)
			return false;
		
		CacheState status = audioCacheService.getStatus(uri);
		// Any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a new download,
		// including NONE, CANCELLED and ERROR.
		return status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
	}
	
	private boolean isDownloading(String uri)
	{
		if(audioCacheService == null)
			return false;
		
		CacheState status = audioCacheService.getStatus(uri);
		return status == CacheState.DOWNLOADING;
	}
	
	private CacheState getCacheStatus(String uri)
	{
		if(audioCacheService != null)
		{
			return audioCacheService.getStatus(uri);
		}
		return CacheState.NONE;
	}
	
	private void updateDownloadMenuItems()
	{
		// Each item is changed only when its visibility differs from what it should be, and the
		// menu is invalidated only after a real change, so repeated progress broadcasts do not
		// rebuild it each time.
		boolean menuChanged = false;
		
		// Enable or disable download menu items, as necessary
		boolean enableDownloadButtons = (audioCacheService == null || mPlaylist == null) ? false : true;
		
		// Both the cache service and a playlist are needed; otherwise all three items are hidden.
		if(enableDownloadButtons)
		{
	    	String uri = getCurrentUri();
	    	AudioItem item = mPlaylist.getItem(trackIndex);
			boolean downloadable = (item != null && item.isRemote() && !audioCacheService.isAvailable(uri));
			
			if(downloadItem != null)
			{
				boolean isVisible = downloadItem.isVisible();
	    		boolean shouldBeVisible = (downloadable && isDownloadable(uri));
	    		if(isVisible != shouldBeVisible)
	    		{
	    			downloadItem.setVisible(shouldBeVisible);
	    			menuChanged = true;
	    		}
	    	}
	    	
			if(cancelDownloadItem != null)
			{
				boolean isVisible = cancelDownloadItem.isVisible();
	    		// Here cancel is shown only while the download is running (DOWNLOADING), for a
	    		// remote track that is not yet cached.
	    		boolean shouldBeVisible = (downloadable && isDownloading(uri));
	    		if(isVisible != shouldBeVisible)
	    		{
	    			cancelDownloadItem.setVisible(shouldBeVisible);
	    			menuChanged = true;
	    		}
	    	}
			
			if(deleteItem != null)
	    	{
	    		boolean isVisible = deleteItem.isVisible();
	    		boolean shouldBeVisible = (item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentUri()));
	    		if(isVisible != shouldBeVisible)
	    		{
	    			deleteItem.setVisible(shouldBeVisible);
	    			menuChanged = true;
	    		}
	    	}
		}
		else
		{
			if(downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if(deleteItem != null && deleteItem.isVisible())
	    	{
				deleteItem.setVisible(false);
				menuChanged = true;
	    	}
		}
		
		if(menuChanged)
			supportInvalidateOptionsMenu();
	}
	
	private void updateSeekBar()
	{
		// Looked up again on every call rather than taken from the cached field. The method stops
		// here while the player is unbound.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar == null || audioService == null) return;
		
		boolean isPlayingThisPlaylist = mPlaylist != null && mPlaylist.isSameAs(audioService.getPlaylist());
		boolean isPlayingCurrentTrack = isPlayingThisPlaylist && audioService.trackIndex == trackIndex;
		
		String timeText;
		// The player's position and duration are used only when it is prepared and on this exact
		// track; otherwise the progress stored in the cache is shown.
		if(audioService.isPrepared() && isPlayingCurrentTrack)
		{
            // The bar maximum comes from the player's duration, which replaces any maximum set
            // from the item in showTrack.
            seekBar.setMax(audioService.getDuration());

            int pos = audioService.getPosition(); 
            if(pos > 0)
            {
				seekBar.setProgress(pos);
				timeText = TimeFormatter.formatTime(pos);
            }
            else
            {
            	seekBar.setProgress(0);
            	timeText = "0:00";
            }
			setCurrentTime(timeText);
            
            // The total time shows 0:00 when the player reports a duration of 0 or less.
            timeText = "0:00";
            int totalDuration = audioService.getDuration();
            if(totalDuration > 0)
            	timeText = TimeFormatter.formatTime(totalDuration);
			setTotalTime(timeText);

        	if(audioService.isPlaying())
        	{
        		// Starts the one-second refresh loop in progressUpdater, which keeps rescheduling
        		// itself while the player plays.
        		seekBar.postDelayed(progressUpdater, 1000);
        	}
		}
		else
		{
			AudioItem item = (mPlaylist != null) ? mPlaylist.getItem(trackIndex) : null;
			if(audioCacheService != null && item != null)
			{
				// Stored progress of 0 or less shows 0:00. Without a cache service or an item, the
				// bar is cleared and the time text is left as it is.
				int currentProgress = audioCacheService.getProgress(item.uri);

				if(currentProgress > 0)
				{
					seekBar.setProgress(currentProgress);
					timeText = TimeFormatter.formatTime(currentProgress);
				}
				else
				{
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTime(timeText);
			}
			else
			{
				seekBar.setProgress(0);
			}
		}

        // The listener is installed again on each call and acts only on drags by the user.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// A drag seeks the player only when it is on this track, but the time text and the
				// stored progress are always updated, so the new point is kept for the next play.
				if(fromUser && audioService != null)
				{
					boolean isPlayingThisPlaylist = mPlaylist != null && mPlaylist.isSameAs(audioService.getPlaylist());
					boolean isPlayingCurrentTrack = isPlayingThisPlaylist && audioService.trackIndex == trackIndex;
					
					if(isPlayingCurrentTrack)
						audioService.seekTo(progress);
					
					String timeText = TimeFormatter.formatTime(progress);
					setCurrentTime(timeText);
					
					if(audioCacheService != null)
						audioCacheService.setProgress(getCurrentUri(), progress);
				}
			}
        });
        
		// The pause button shows only when the player is playing this exact track.
		boolean isPlaying = audioService.isPlaying() && isPlayingCurrentTrack;
		updatePlayPauseButtons(isPlaying); 
	}

	private Runnable progressUpdater = new Runnable()
	{
	    @Override
		public void run()
		{
			// Don't update the display if the player is unavailable
			if(seekBar == null || audioService == null || !(audioService.isPlaying() || audioService.isPaused()))
				return;
			
			boolean isPlayingThisPlaylist = mPlaylist != null && mPlaylist.isSameAs(audioService.getPlaylist());
			boolean isPlayingCurrentTrack = isPlayingThisPlaylist && audioService.trackIndex == trackIndex;
			
			// When the player is on another track, the bar is left alone, but the loop keeps
			// running while the player plays.
			if(isPlayingCurrentTrack)
			{
	            int pos = audioService.getPosition();
	            if(pos > 0)
	            {
					seekBar.setProgress(pos);
					String timeText = TimeFormatter.formatTime(pos);
					setCurrentTime(timeText);
	            }
	            else
	            {
	            	seekBar.setProgress(0);
	            	setCurrentTime("0:00");
	            }
			}
			
			// Set up next update
			if(audioService.isPlaying())
				seekBar.postDelayed(this, 1000);
		}
	};
	
	/**
	 * Exactly one of play and pause is visible. The click handler of the buttons area is set to
	 * the action of the button that is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
    	if(playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
    	
    	if(pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	
		if(buttonsView == null)	buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    	
    	if(playButton != null)
    	{
    		playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    	}
    	
    	if(pauseButton != null)
    		pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns "" rather than null when there is no playlist or no item at trackIndex, so callers
	 * can call equals on the result safely.
	 */
	private String getCurrentUri()
	{
		if(mPlaylist != null)
		{
			AudioItem item = mPlaylist.getItem(trackIndex);
			if(item != null)
				return item.uri;
		}
		
		return "";
	}
	
	private void pausePlayback()
	{
		// The PAUSED status is written to the cache before the PAUSE intent is sent, but only when
		// the player holds this playlist on this track.
		if(audioService != null && mPlaylist != null && mPlaylist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
		{
			if(audioCacheService != null)
				audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);

			Intent intent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		int seekPos = 0;
		if(getSeekBar() != null)
		{
			seekPos = seekBar.getProgress();
		}
		
		return seekPos;
	}

	/**
	 * Playback order: a bundled or local copy plays at once, then a copy in the cache service, then
	 * a stream when the mode is STREAM. Otherwise a download starts.
	 */
	private void play(final PlayerType playerType)
	{
		// See if the track exists
		if(mPlaylist == null || !mPlaylist.isValidIndex(trackIndex))
		{
			return;
		}

		// The service is given this playlist and player type 2 and is marked active before any
		// PLAY intent is built.
		if(audioService != null)
    	{
    		audioService.setPlaylist(mPlaylist);
    		audioService.playerType = 2;
    		audioService.setActive(true);
    	}
    	
		// Try to play the track in various ways, depending on what's available
		AudioItem audioItem = mPlaylist.getItem(trackIndex);
		if(audioItem == null)
		{
			return;
		}
		
		Intent intent;
		// A bundled or local copy plays straight away from the seek bar position, which is also
		// stored as the track's progress.
		if(audioItem.isAsset() || audioItem.isLocal())
		{
			// Play the track from the device
			intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);

			int seekPos = getSeekPosition();
    		intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPos);
    		if(audioCacheService != null)
    			audioCacheService.setProgress(audioItem.uri, seekPos);
			
			setStatus(CacheState.PLAYING);
			
			startPlayerService(intent);
		}
		else if(!audioItem.isAsset() && audioItem.isRemote())
		{
			if(audioCacheService != null)
			{
				String uri = audioItem.uri;
				if(audioCacheService.isAvailable(uri))
				{
					// Play the cached file
					intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
					
					int seekPos = getSeekPosition();
		    		intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPos);
					audioCacheService.setProgress(audioItem.uri, seekPos);
					
					CacheState newStatus;
					// Shows STREAMING when the service is already streaming this same file;
					// otherwise it shows PLAYING.
					if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
	    				newStatus = CacheState.STREAMING;
					else
						newStatus = CacheState.PLAYING;
					
					setStatus(newStatus);
					
					startPlayerService(intent);
					return;
				}
				
				// Streaming is tried only when the cache service is bound and has no copy. The
				// status is PLAYING only when the service already plays this file and is not
				// streaming it.
				if(playerType == PlayerType.STREAM)
				{
					// Stream the file from the remote server
					intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
					
					int seekPos = getSeekPosition();
		    		intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekPos);
					audioCacheService.setProgress(audioItem.uri, seekPos);
					
					CacheState newStatus;
					if(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming())
	    				newStatus = CacheState.PLAYING;
					else
						newStatus = CacheState.STREAMING;
					
					setStatus(newStatus);
					
					startPlayerService(intent);
					return;
				}
				
				// Download the file
				if(isDownloadable(audioItem.uri))
				{
					String downloadUri = audioItem.uri;

					if(downloadUri != null && downloadUri.length() > 0)
					{
						// External storage must be available; otherwise, or when the service
						// refuses to start the download, a toast explains why.
						if(StorageUtils.isExternalStorageAvailable())
						{
							audioCacheService.setProgress(audioItem.uri, getSeekPosition());
							if(!audioCacheService.startDownload(downloadUri, true))
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
					
					return;
				}
			}
			else
			{
				// A remote track cannot be played at all while the cache service is unbound.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * A stored progress of 0 or less puts the seek bar back to 0:00.
	 */
	private void restoreCachedProgress(String uri)
	{
		// Nothing is changed while the cache service is unbound.
		if(audioCacheService != null)
		{
			int cachedProgress = audioCacheService.getProgress(uri);
			if(cachedProgress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(cachedProgress);
				setCurrentTime(TimeFormatter.formatTime(cachedProgress));
			}
			else if(getSeekBar() != null)
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}

	private void hideDownloadProgress()
	{
		// The progress bar view is looked up lazily and cached, as in showDownloadProgress.
		if(downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		
		if(downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	private void updateStatusFor(String uri)
	{
		// The status line is left as it is while the cache service is unbound.
		if(audioCacheService != null)
		{
			CacheState status = audioCacheService.getStatus(uri);
			setStatus(status);
		}
	}
	
	private void updateGotoCurrentItem()
	{
		if(gotoCurrentTrackItem != null)
	    {
	    	boolean isVisible = gotoCurrentTrackItem.isVisible();
			// The go-to item shows when the player holds this playlist and the playlist's current
			// index is not the shown track. The menu is invalidated only when the visibility
			// really changes.
			boolean showButton = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack();

	    	if(isVisible != showButton)
	    	{
	    		gotoCurrentTrackItem.setVisible(showButton);
				supportInvalidateOptionsMenu();
	    	}
	    }
	}

	private void startPlayerService(Intent intent)
	{
		// The service is started before it is bound, so it keeps running after onStop unbinds.
		// While already connected, the seek bar is refreshed now; otherwise onServiceConnected
		// refreshes it.
		startService(intent);
		if(!playerConnected)
		{
			playerBindRequested = true;
			this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    // The header is always set, but without the cache service or a playlist no entries are
	    // added.
	    if(menu == null)
	    	return;

	    menu.setHeaderTitle(R.string.audio_context_menu_title);
    	
    	if(audioCacheService == null || mPlaylist == null)
    	{
    		return;
    	}
    	
    	AudioItem item = mPlaylist.getItem(trackIndex);
    	boolean downloadable = (item != null && item.isRemote() && !audioCacheService.isAvailable(getCurrentUri()));
    	// The ids added here (11 to 19) are the ones onContextItemSelected handles.
    	// addMenuItemIfMissing keeps any id from being added twice.
    	if(downloadable)
    	{
	    	if(downloadEnabled && isDownloadable(getCurrentUri()))
	    	{
	    		addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
	    		addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
	    	}

			if(isQueuedOrDownloading(getCurrentUri())) // Already queued or downloading
			{
	    		addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			
			boolean streamable;
			if(audioCacheService == null)
			{
				streamable = false;
			}
			else
			{
				CacheState cacheStatus = audioCacheService.getStatus(getCurrentUri());
				// Streaming is offered only when the track is not already streaming, downloading,
				// downloaded, playing or paused.
				streamable = (cacheStatus != CacheState.STREAMING && cacheStatus != CacheState.DOWNLOADING && cacheStatus != CacheState.DOWNLOADED && cacheStatus != CacheState.PLAYING && cacheStatus != CacheState.PAUSED);
			}
			
			if(streamable)
				addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
			
			if(isPlayingCurrentTrack() && audioService.isPlaying())
				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
	    	
			if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
    	}
    	else
    	{
    		if(audioService == null)
    		{
    			if(!(isPlayingCurrentTrack() && audioService.isPlaying()))
    				addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
    		}
    		else
    		{
    			// Play is offered unless the player is playing this exact track. Pause needs it
    			// playing, and stop needs it playing or paused.
    			if(!(isPlayingCurrentTrack() && audioService.isPlaying()))
    				addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
		    	
    			if(isPlayingCurrentTrack() && audioService.isPlaying())
    				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
		    	
    			if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
    				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
    		}
    	}
    	
    	// Rewind appears only when the seek bar is already past 0.
    	if(seekBar != null && seekBar.getProgress() > 0)
			addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
    	
    	// Delete appears whenever the cache holds a copy of the shown track.
    	if(audioCacheService.isAvailable(getCurrentUri()))
    		addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
	}
	
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int stringId)
	{
		// menu.add uses group 0, the given id and order 0, so entries appear in the order they are
		// added.
		if(menu.findItem(id) == null)
			menu.add(0, id, 0, stringId);
	}

	@Override
    public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		
        switch (item.getItemId())
        {
            // Download-and-play hands the cache service a PendingIntent built for this playlist
            // and track, with a new request code from RequestCodes, to use once the file is
            // downloaded.
            case 11:
            	if(mPlaylist != null)
            	{
            		AudioItem audioItem = mPlaylist.getItem(trackIndex);
            		if(audioItem != null)
            		{
						int requestCode = RequestCodes.next();
            			PendingIntent downloadAndPlayIntent = Podcast_1620301756_da886b5061.createPlayPendingIntent(this, mPlaylist, trackIndex, audioItem.title, requestCode);
            			if(audioCacheService != null)
						{
							audioCacheService.enqueueDownload(getCurrentUri(), false, true, downloadAndPlayIntent);
						}
						else
						{
							// When the cache is unbound, the same request goes to the service as a
							// DOWNLOAD intent with autoplay on and the pending intent as an extra.
							intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
							intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", downloadAndPlayIntent);
							startService(intent);
						}
            			
            			getActivityTitleForAnalytics();
            		}
            	}
                return true;

            case 12:
            	if(audioCacheService != null)
            		audioCacheService.startDownload(getCurrentUri(), false);
            	else
            	{
            		intent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
					startService(intent);
            	}
                return true;
                
            case 13:
            	if(audioCacheService != null)
            		audioCacheService.cancelDownload(getCurrentUri());
                return true;
            
            case 14:
            	// Streams even when the preferred mode is not STREAM, though a cached copy is
            	// still played first if one exists.
            	play(PlayerType.STREAM);
            	
            	getActivityTitleForAnalytics();
                return true;
                
            case 15:
            	play(playMode);
            	
            	getActivityTitleForAnalytics();
                return true;

            case 16:
            	// Pause is checked here as well, so a menu left open while the track changes does
            	// nothing.
            	if(isPlayingCurrentTrack())
            		pausePlayback();
                return true;
                
            case 17:
				if(isPlayingThisPlaylist())
				{
					intent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
                return true;
                
            case 18:
				// Same rewind steps as the options menu: the player seeks to 0, the current item's
				// stored progress is cleared, and the bar is reset only for the track on screen.
				if(isPlayingThisPlaylist())
				{
					audioService.seekTo(0);
					
					if(audioCacheService != null && mPlaylist != null)
					{
						AudioItem audioItem = mPlaylist.getCurrentItem();
						if(audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}

					if(getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
                return true;

            case 19:
            	if(audioCacheService != null)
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
        }
        
        return super.onContextItemSelected(item);
    }

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the service. If that reference is null, the method
			// returns before the player is marked as connected.
			ServiceBinder serviceBinder = (ServiceBinder)binder;
		    audioService = (AudioService)serviceBinder.serviceReference.get();
		    if(audioService == null) return;
		    playerConnected = true;
		    
		    updateSeekBar();
		    
			if(mPlaylist != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty service gets this playlist. An equal playlist is replaced by the
				// service's own instance, so both share the same current index and state. A
				// different playlist is taken over only when it is not preparing, playing or
				// paused.
				if(currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(mPlaylist);
					audioService.playerType = 2;
				}
				else if(mPlaylist.isSameAs(currentPlaylist))
				{
					mPlaylist = currentPlaylist;
				}
				else if(currentPlaylist.playbackState != AudioService.PlaybackState.Preparing && currentPlaylist.playbackState != AudioService.PlaybackState.Playing && currentPlaylist.playbackState != AudioService.PlaybackState.Paused)
				{
					// Only take over the service when its playlist is not active
					audioService.setPlaylist(mPlaylist);
					audioService.playerType = 2;
				}
				
				supportInvalidateOptionsMenu();
				
				// Starts the time blink when the service is paused on this track's item, since no
				// state broadcast comes in for a pause that happened before binding.
				if(audioService != null && mPlaylist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
				{
					AudioItem audioItem = mPlaylist.getCurrentItem();
					if(audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
						startBlink();
				}
			}
			else
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				// Without a playlist of its own, the screen adopts the service's playlist only for
				// player type 2 and only when that playlist's class name, or its name fragment,
				// matches this activity's class, and then shows its current track.
				if(currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String activityClassName = getClass().getName();
					
					if(activityClassName.equals(currentPlaylist.className) || activityClassName.contains(currentPlaylist.classNameFragment))
    				{
    					mPlaylist = currentPlaylist;
    					showTrack(mPlaylist.getCurrentIndex());
    				}
				}
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// The bind request stays recorded, so onStop still unbinds after the service
			// disconnects.
			playerConnected = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			// Marked bound even when the binder's reference is null; the null check then skips all
			// setup.
			cacheBound = true;
	
			if(audioCacheService != null)
			{
				// Selects the general cache file and preloads this podcast's own cache file before
				// reading any status.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preload("Podcast_1620301756_da886b5061_cache.dat");
				
				// Check the track and make sure we see its real status
				if(mPlaylist != null)
				{
					AudioItem track = mPlaylist.getItem(trackIndex);
					if(track != null)
					{
						updateStatusFor(track.uri);
	
						boolean currentTrackIsPlaying = false;
						if(audioService != null)
						{
							// The cached progress is restored only when the player is not on this
							// track, so a track that is playing keeps its live position on the
							// seek bar.
							if(mPlaylist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
								currentTrackIsPlaying = true;
						}
	
						// we don't want to disturb a playing track
						if(audioService == null || !currentTrackIsPlaying)
							restoreCachedProgress(track.uri);
					}
					
					updateDownloadMenuItems();
				}
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// onStop still unbinds afterwards, because cacheBindRequested stays set until it runs.
			cacheBound = false;
			audioCacheService = null;
		}
	};

}
