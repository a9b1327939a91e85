/*
 * A detail screen for one podcast episode, taken from a playlist, where the user can play, pause,
 * stop, rewind, stream, download, cancel or delete the episode's cached audio. In onStart it binds
 * to AudioService and AudioCacheService and registers three local broadcast receivers. In onStop
 * it saves the cache, unbinds and unregisters them all. The shown episode is fixed by the shared
 * playlist and trackIndex fields. getCurrentFileName reads that item's uri, and every receiver
 * compares incoming URIs against it before touching the UI. loadTrack fills the views for an index
 * and then syncs buttons, seek bar, status text and menu items with whatever state the two
 * services report.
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

/**
 * Screen state is split between the bound services, which hold playback and cache status, and
 * lazily found views, which are looked up with findViewById on first use and re-found after onStop
 * clears some of them.
 */
public class Podcast_1620301751_35cb323d31_Episode extends AndromoActivity {
	
	
	/**
	 * Stays -1 until onCreate resolves it through ResourceHelper; loadTrack only reads it to build
	 * an analytics label.
	 */
	int sourceId = -1;	// id of this podcast source
	/**
	 * Static and never reassigned here, so it gates the download entries in both the context menu
	 * and onPrepareOptionsMenu for every instance.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * One helper is shared by all instances of this screen and is used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
	
    /**
     * Receives AudioService broadcasts through the LocalBroadcastManager registration made in
     * onStart, and mirrors playback state, position, track changes and errors onto this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
            	String stateStr = intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
            	int playerType = intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
            	AudioItem item = intent.getParcelableExtra("com.LanmeRo.Best.extra.CURRENT_ITEM");
            	// State is applied only when the player type is 2 (the type this screen gives the
            	// service), this playlist's current index is the shown track, and the broadcast
            	// item matches that entry; any other state change means a different track is
            	// active, so the controls are reset.
            	if ((playerType == 2) && (playlist != null) && (item != null) &&
            		 (playlist.getCurrentIndex() == trackIndex) && item.isSameAs(playlist.getCurrentItem())) {
            		// PlaybackState.valueOf throws on a null or unknown name, so the sender must
            		// always put a valid enum name in the STATE extra.
            		applyPlaybackState(AudioService.PlaybackState.valueOf(stateStr));
            		if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing)
            			updateGotoItem();
                } else {
                	// Shows the play button, zeroes the seek bar and time text, and stops any
                	// pause blinking, because this screen's track is not the one the service is
                	// reporting.
                	resetProgress();
                	updatePlayPauseButtons(false);
                	stopBlinking();
                }
            } else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
            	String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
                // isCurrentFile rejects null or empty names, so a POSITION_CHANGED broadcast
                // without a FILE extra never updates the seek bar.
                if (isCurrentFile(filename)) {
                	int currentPos = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                	if (getSeekBar() != null) {
	                	// The seekBar field is safe to use here because getSeekBar just assigned
	                	// or confirmed it.
	                	seekBar.setProgress(currentPos);
	                	setCurrentTimeText(TimeFormatter.formatTime(currentPos));
                	}
	                // The position is also stored in the cache service, so restoreCachedProgress
	                // can show it after the screen is reopened.
	                if (audioCacheService != null)
	                	audioCacheService.setProgress(filename, currentPos);
                }
            } else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// now-playing text is not shown on this screen
            } else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action)) {
            	// Defaults to -1 when the extra is missing; a new track is loaded only when the
            	// index differs and the service holds this same playlist, so the screen follows
            	// the service to the next episode.
            	int index = intent.getIntExtra("com.LanmeRo.Best.extra.TRACK_INDEX", -1);
            	if ((index != trackIndex) && isCurrentPlaylistPlaying())
            		loadTrack(index);
            } else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
            	// The generic error label is shown only while bound to the audio service; after
            	// onStop the field is null and the broadcast is ignored.
            	if (audioService != null)
            		showCacheStatus(CacheState.ERROR);
            }
		}
	}
    
    /**
     * Null while not registered: onStart creates and registers it, and onStop unregisters and
     * nulls it so the next onStart registers a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
	
	/**
	 * An empty current name (no playlist or no item) never counts as a match, even against an
	 * empty filename.
	 */
	private boolean isCurrentFile(String filename) {
		return ((filename != null) && (filename.length() > 0) && filename.equals(getCurrentFileName()));
	}


	/**
	 * Marks the screen as a detail page; getHandleCustomWindowColor derives its value from this.
	 */
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	
	/**
	 * Returns false because isDetailActivity is true, so the custom window color is left unhandled
	 * on this screen.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return !isDetailActivity();
	}
	
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	
	/**
	 * The parent screen class names come from a string array resource.
	 */
	@Override
	public String getParentClassNamesArray()[] {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	
	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent is delegated to the shared helper, using the "material" key.
		return activityHelper.isReachable(this, "material");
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * Finishes explicitly, then lets the superclass run its own back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	
	/**
	 * The banner is loaded again into the same content ad layout that onCreate already filled.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
        // set up ad
        AdManager.loadBanner(Podcast_1620301751_35cb323d31_Episode.this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}


	/**
	 * Adds an entry only when no item with that id exists yet, so each id appears at most once
	 * however many branches of onCreateContextMenu ask for it.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
    	if (menu.findItem(id) == null)
    		menu.add(0, id, 0, titleId);
    }
    
	
	/**
	 * Ids for context menu entries, matched in onContextItemSelected; they are separate from the
	 * options menu's resource ids.
	 */
	private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ID_DOWNLOAD = 12;
	private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ID_STREAM = 14;
	private static final int MENU_ID_PLAY = 15;
	private static final int MENU_ID_PAUSE = 16;
	private static final int MENU_ID_STOP = 17;
	private static final int MENU_ID_REWIND = 18;
	private static final int MENU_ID_DELETE = 19;
	
	
    
	
	// Context menu for episode; called for "click and hold" action
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return; 
		
	    menu.setHeaderTitle(R.string.audio_context_menu_title);
	    // Only the header title is set until the cache service is bound and a playlist is loaded;
	    // without both, no actions are offered.
	    if (audioCacheService != null) {
		    if (playlist != null) {
		    	boolean handled = false;
		    	AudioItem item = playlist.getItem(trackIndex);
		    	// This branch handles a remote item whose file is not yet in the cache; local or
		    	// already cached items fall through to the plain Play, Pause and Stop entries
		    	// below.
		    	if ((item != null) && item.isRemote() && !audioCacheService.isAvailable(getCurrentFileName())) {
		    		// Download entries appear only if the global switch allows it and the cache
		    		// state is not already queued, downloading, downloaded or playing.
		    		if (downloadEnabled && canDownload(getCurrentFileName())) {
		    			addMenuItem(menu, MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
		    			addMenuItem(menu, MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
		    		}
		    		if (isQueuedOrDownloading(getCurrentFileName()))
		    			addMenuItem(menu, MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
		    		// Stream is offered only when the cache state is none of streaming,
		    		// downloading, downloaded, playing or paused; for example NONE or CANCELLED
		    		// enables it.
		    		boolean enabled = false;
		    		if (audioCacheService != null) {
			    		CacheState status = audioCacheService.getStatus(getCurrentFileName());
			    		if ((status != CacheState.STREAMING) && (status != CacheState.DOWNLOADING) && (status != CacheState.DOWNLOADED) &&
			    			(status != CacheState.PLAYING) && (status != CacheState.PAUSED))
			    			enabled = true;
		    		}
		    		if (enabled)
		    			addMenuItem(menu, MENU_ID_STREAM, R.string.audio_context_menu_stream);
		    		// audioService is dereferenced only after isCurrentTrackPlaying has proved it
		    		// non-null, so an unbound service adds no Pause or Stop.
		    		if (isCurrentTrackPlaying() && audioService.isPlaying())
		    			addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
		    		if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
		    			addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
		    		// Marking the item handled keeps the plain Play entry out, so an uncached
		    		// remote episode offers Stream or Download instead.
		    		handled = true;
		    	}
		    	if (!handled) {
		    		// Play is offered when no service is bound, when another track is loaded in
		    		// it, or when this track is paused or stopped.
		    		if ((audioService == null) || !isCurrentTrackPlaying() || !audioService.isPlaying())
		    			addMenuItem(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
		    		if (isCurrentTrackPlaying() && audioService.isPlaying())
		    			addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
		    		if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
		    			addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
		    	}
		    	// Rewind appears only once the seek bar has moved past zero.
		    	if ((seekBar != null) && (seekBar.getProgress() > 0))
		    		addMenuItem(menu, MENU_ID_REWIND, R.string.audio_context_menu_rewind);
		    	// Delete depends only on the file being present in the cache, whichever branch ran
		    	// above.
		    	if (audioCacheService.isAvailable(getCurrentFileName()))
		    		addMenuItem(menu, MENU_ID_DELETE, R.string.audio_context_menu_delete);
		    }
	    }
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case MENU_ID_STREAM:
            	playWithMode(PlayerType.STREAM);
            	getActivityTitleForAnalytics();
				return true;
	    	case MENU_ID_PLAY:
	    		// Play uses the player type read from preferences in onStart, while the Stream
	    		// entry forces PlayerType.STREAM.
	    		playWithMode(playbackMode);
            	getActivityTitleForAnalytics();
				return true;
	    	case MENU_ID_PAUSE:
	    		// Pausing is ignored unless the service holds this playlist and this track, so a
	    		// paused episode elsewhere in the app is left alone.
	    		if (!isCurrentTrackPlaying())
	    			return true;
	    		pausePlayback();
				return true;
	    	case MENU_ID_STOP:
	    		// Stop is sent as an intent to the service, and only when the service holds this
	    		// same playlist.
	    		if (isCurrentPlaylistPlaying()) {
			    	Intent stopIntent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
			    	startService(stopIntent);
	    		}
				return true;
	    	case MENU_ID_REWIND:
	    		// Rewinds whatever the service is playing in this playlist: the service seeks to 0
	    		// and the playlist's current item gets stored progress 0.
	    		if (isCurrentPlaylistPlaying()) {
	    			audioService.seekTo(0);
	    			if ((audioCacheService != null) && (playlist != null)) {
	    				AudioItem rewindItem = playlist.getCurrentItem();
	    				if (rewindItem != null)
	    					audioCacheService.setProgress(rewindItem.uri, 0);
	    			}
	    			// The seek bar and time text are reset only when the shown episode is the one
	    			// being rewound.
	    			if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
	    				seekBar.setProgress(0);
	    				setCurrentTimeText("0:00");
	    			}
	    		}
				return true;
	    	case MENU_ID_DOWNLOAD:
	            // A download without autoplay goes straight to the bound cache service; when it is
	            // not bound, the same request is sent as a DOWNLOAD intent carrying the URI.
	            if (audioCacheService != null)
	            	audioCacheService.startDownload(getCurrentFileName(), false);
	            else {
	            	Intent cacheIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	            	cacheIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileName());
	            	cacheIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
					startService(cacheIntent);
	            }
				return true;
	    	case MENU_ID_DOWNLOAD_AND_PLAY:
	    		if (playlist == null)
	    			return true;
	    		AudioItem currentItem = playlist.getItem(trackIndex);
	    		if (currentItem == null)
	    			return true;
	    		// A fresh request code keeps this PendingIntent distinct from earlier ones. The
	    		// PendingIntent, built to play this track, is handed to the cache service together
	    		// with the autoplay flag.
	    		int notificationRequestCode = RequestCodes.next();
	    		PendingIntent playIntent = Podcast_1620301751_35cb323d31.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, notificationRequestCode);
	            if (audioCacheService != null)
	            	audioCacheService.enqueueDownload(getCurrentFileName(), false, true, playIntent);
	            else {
	            	Intent cacheIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	            	cacheIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileName());
	            	cacheIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
	            	cacheIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", playIntent);
					startService(cacheIntent);
	            }
	            getActivityTitleForAnalytics();
				return true;
	    	case MENU_ID_CANCEL_DOWNLOAD:
	            // Cancel needs the bound cache service; there is no intent fallback, so it does
	            // nothing while unbound.
	            if (audioCacheService != null)
	            	audioCacheService.cancelDownload(getCurrentFileName());
				return true;
	    	case MENU_ID_DELETE:
	            // Delete uses the bound service, or a DELETE intent when unbound; the DELETED
	            // broadcast then updates this screen.
	            if (audioCacheService != null)
	            	audioCacheService.deleteCache(getCurrentFileName());
	            else {
	            	Intent cacheIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	            	cacheIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileName());
					startService(cacheIntent);
	            }
				return true;
	    	default:
	    		return super.onContextItemSelected(item);
	    }
	}

	
	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex (including -1),
	 * so receivers comparing broadcast URIs against it find no match.
	 */
	private String getCurrentFileName() {
		String filename = "";
    	if (playlist != null) {
    		AudioItem currentItem = playlist.getItem(trackIndex);
    		if (currentItem != null)
    			filename = currentItem.uri;
    	}
    	return filename;
	}
    
	
	/**
	 * Reads the slider position, which becomes the SEEK_TO start for playback; 0 when the seek bar
	 * view is not found.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		else
			return 0;
	}
	
	
	/**
	 * The order of cases: live streams and bundled items play at once. Items not from the cache, and
	 * alarms, are ignored. A file already in the cache plays locally. With no cache service the
	 * user gets a toast. Otherwise the item streams or downloads, depending on the playback mode.
	 */
	private void playWithMode(PlayerType playbackMode) {
		// The whole method is a no-op unless the playlist exists and trackIndex is valid for it.
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
    		
			// The service gets this playlist and player type 2 before any PLAY intent;
			// AudioServiceReceiver later checks that type to accept state broadcasts.
			if (audioService != null) {
	            audioService.setPlaylist(playlist);
	            audioService.playerType = 2;
	            audioService.setActive(true);
			}

	        AudioItem item = playlist.getItem(trackIndex);
	        if (item != null) {
		        if (item.isLiveStream() || item.isAsset()) {
		        	
		        	// play directly
		    		Intent playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		    		playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
		    		playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
		    		// Starting from the slider position lets playback resume where the user left
		    		// it or dragged to, and the same value is stored as cached progress.
		    		int seekTo = getSeekPosition();
		    		playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekTo);
		    		if (audioCacheService != null)
		    			audioCacheService.setProgress(item.uri, seekTo);
		    		showCacheStatus(CacheState.PLAYING);
		    		startAudioService(playIntent);
		            return;
		        }
		        
		        if (!item.isRemote() || item.isPlaceholder())
		        	return;
		        
		        if (audioCacheService != null) {
		        	if (audioCacheService.isAvailable(item.uri)) {
		        		
		        		// play
		        		Intent playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		        		playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
		        		playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
		        		int seekTo = getSeekPosition();
		        		playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekTo);
		        		audioCacheService.setProgress(item.uri, seekTo);
		        		
						CacheState status = CacheState.PLAYING;
						// Playback of a cached file still shows STREAMING if the service's current
						// item is this file and the service reports that it is streaming.
						if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
							status = CacheState.STREAMING;
						showCacheStatus(status);
		        		
		        		startAudioService(playIntent);
		        		return;
		        	}
		        } else {
		        	// Returning here means the stream and download paths below always run with a
		        	// non-null audioCacheService.
		        	Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		        	return;
		        }

		        // start stream
				if ((playbackMode == PlayerType.STREAM)) {
		        	
		    		// stream
		    		Intent playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		    		playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
		    		playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
		    		int seekTo = getSeekPosition();
		    		playIntent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", seekTo);
		    		audioCacheService.setProgress(item.uri, seekTo);
		    		
					// STREAMING is shown unless the service already has this file and is not
					// streaming, in which case PLAYING is shown.
					CacheState status = CacheState.STREAMING;
					if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming())
						status = CacheState.PLAYING;
					showCacheStatus(status);
		
		    		startAudioService(playIntent);
		    		return;

		        // start download
				} else {
		
			        // make sure item can be downloaded
			        if (!canDownload(item.uri))
			        	return;
					String filename = item.uri;
					if ((filename == null) || (filename.length() <= 0))
						return;
			
					// start download
					if (!StorageUtils.isExternalStorageAvailable()) {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					} else {
						// The current slider position is saved first, so playback after the
						// download can start from it.
						audioCacheService.setProgress(item.uri, getSeekPosition());
						if (!audioCacheService.startDownload(filename, true))
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
	        }
	        
		}
    }
	
	
	/**
	 * Compares only the playlist's own current index with the shown track; it does not check the
	 * service.
	 */
	private boolean isCurrentTrack() {
		return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
	}
	
	
	/**
	 * True whenever the service holds an equal playlist, whether it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	
	/**
	 * Narrows isCurrentPlaylistPlaying to the service's track index matching the shown one; play
	 * state is not checked.
	 */
	private boolean isCurrentTrackPlaying() {
		return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
				(audioService.trackIndex == trackIndex));
	}
	

	/**
	 * False when the cache service is unbound, so no download is offered before it connects.
	 */
	private boolean canDownload(String filename) {
		if (audioCacheService == null)
			return false;
		CacheState status = audioCacheService.getStatus(filename);
		if ((status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING) ||
			(status == CacheState.DOWNLOADED) || (status == CacheState.PLAYING))
			return false;
		return true;
	}
	
	
	/**
	 * Only DOWNLOADING counts here, not QUEUED; updateMenuItems uses this, while the context menu
	 * and onPrepareOptionsMenu use isQueuedOrDownloading.
	 */
	private boolean isDownloading(String filename) {
		if (audioCacheService == null)
			return false;
		CacheState status = audioCacheService.getStatus(filename);
		if (status == CacheState.DOWNLOADING)
			return true;
		return false;
	}
	
	
	private boolean isQueuedOrDownloading(String filename) {
		if (audioCacheService == null)
			return false;
		CacheState status = audioCacheService.getStatus(filename);
		if ((status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING))
			return true;
		return false;
	}

	
    /**
     * The "go to current track" item is shown when the service holds this playlist but its current
     * index is a different track, letting the user jump to what is playing.
     */
    private void updateGotoItem() {
    	if (gotoCurrentTrackItem == null)
    		return;
    	boolean refresh = false;
    	boolean showGotoItem =
    			((audioService != null) &&
            	 (trackIndex != -1) && 
            	 isCurrentPlaylistPlaying() && !isCurrentTrack());
    	// The options menu is invalidated only when visibility actually changes, so repeated
    	// PLAYING broadcasts do not rebuild it.
    	if (gotoCurrentTrackItem.isVisible() != showGotoItem) {
    		gotoCurrentTrackItem.setVisible(showGotoItem);
    		refresh = true;
    	}
    	if (refresh)
    		supportInvalidateOptionsMenu();
    }
	
	
	/**
	 * Translates one service playback state into buttons, seek bar, blinking and status text;
	 * syncWithService applies the same mapping to the state read from the service.
	 */
	private void applyPlaybackState(AudioService.PlaybackState trackState) {
        updatePlayPauseButtons(trackState == AudioService.PlaybackState.Playing);
    	if (trackState == AudioService.PlaybackState.Playing) {
    		setupSeekBar();
    		stopBlinking();
    		// The cache's own status wins when it has one (for example DOWNLOADED), so a
    		// downloaded episode keeps that label while playing.
    		showCacheStatus(resolveCacheStatus(getCurrentFileName(), CacheState.PLAYING));
    	} else if (trackState == AudioService.PlaybackState.Paused) {
    		// Blinking the current time text signals a paused track.
    		startBlinking();
    		showCacheStatus(CacheState.PAUSED);
    	} else if (trackState == AudioService.PlaybackState.Stopped) {
    		resetProgress();
    		stopBlinking();
    		showCacheStatus(resolveCacheStatus(getCurrentFileName(), CacheState.STOPPED));
    	} else if (trackState == AudioService.PlaybackState.Preparing) {
    		stopBlinking();
    		if (playlist != null) {
        		AudioItem item = playlist.getItem(trackIndex);
        		// "Buffering" is shown only for a remote item not yet in the cache, since local or
        		// cached files do not need to buffer.
        		if ((item != null) && item.isRemote() && ((audioCacheService == null) || !audioCacheService.isAvailable(item.uri)))
        			setStatusText(getString(R.string.buffering));
    		}
    	}
	}
	
	
	/**
	 * Falls back when the cache is unbound or has no entry: for example, with no cache entry,
	 * status NONE becomes the given PLAYING or STOPPED.
	 */
	private CacheState resolveCacheStatus(String filename, CacheState fallbackStatus) {
		CacheState status = CacheState.NONE;
		if (audioCacheService != null)
			status = audioCacheService.getStatus(filename);
		if (status == CacheState.NONE)
			status = fallbackStatus;
		return status;
	}
	

	/**
	 * Besides swapping the visible button, the container's click listener is switched, so tapping
	 * anywhere on it pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	
	
    /**
     * The seek bar is looked up again on every call, because onStop nulls the field.
     */
    private void setupSeekBar() {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if ((seekBar == null) || (audioService == null))
    		return;
    	boolean currentTrackPlaying = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
				                       (audioService.trackIndex == trackIndex));
		// When the service has this track prepared, duration and position come from the service;
		// otherwise the position stored in the cache is shown and the max is left as loadTrack set
		// it.
		if (audioService.isPrepared() && currentTrackPlaying) {
	    	seekBar.setMax(audioService.getDuration());
	    	int currentPos = audioService.getPosition();
	    	if (currentPos > 0) {
		    	seekBar.setProgress(currentPos);
		    	setCurrentTimeText(TimeFormatter.formatTime(currentPos));
	    	} else {
		    	seekBar.setProgress(0);
		    	setCurrentTimeText("0:00");
	    	}
	    	int totalTime = audioService.getDuration();
	    	setTotalTimeText((totalTime > 0) ? TimeFormatter.formatTime(totalTime) : "0:00");
	    	// Starts the once-a-second progress poll only while playing; a paused track keeps its
	    	// last position.
	    	if (audioService.isPlaying())
	    		seekBar.postDelayed(progressUpdater, 1000);
		} else {
			AudioItem currentAudioItem = null;
			if (playlist != null)
				currentAudioItem = playlist.getItem(trackIndex);
   	    	if ((audioCacheService != null) && (currentAudioItem != null)) {
   	    		int currentPos = audioCacheService.getProgress(currentAudioItem.uri);
   		    	if (currentPos > 0) {
   			    	seekBar.setProgress(currentPos);
   			    	setCurrentTimeText(TimeFormatter.formatTime(currentPos));
   		    	} else {
   			    	seekBar.setProgress(0);
   			    	setCurrentTimeText("0:00");
   		    	}
   	    	} else {
   		    	seekBar.setProgress(0);
   	    	}
		}
    	// A new listener replaces the previous one on each call, so repeated setup does not stack
    	// listeners.
    	seekBar.setOnSeekBarChangeListener(
    		new SeekBar.OnSeekBarChangeListener() {
    			
    			@Override
    	        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    	            // Only user drags count. The service seeks only when it holds this track, but
    	            // the progress is always stored, so dragging on an idle episode sets the
    	            // position that getSeekPosition sends as SEEK_TO on the next play.
    	            if (fromUser && (audioService != null)) {
    	            	boolean currentTrackPlaying = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
				                                       (audioService.trackIndex == trackIndex));
    	            	if (currentTrackPlaying)
    	            		audioService.seekTo(progress);
    	                setCurrentTimeText(TimeFormatter.formatTime(progress));
    	    			if (audioCacheService != null)
    	    				audioCacheService.setProgress(getCurrentFileName(), progress);
    	    		}
    	        }

    	        @Override
    	        public void onStartTrackingTouch(SeekBar seekBar) {
    	        }

    	        @Override
    	        public void onStopTrackingTouch(SeekBar seekBar) {
    	        }
    			
        	}
    	);
    	
    	// audioService is known to be non-null here because of the early return at the top.
    	updatePlayPauseButtons(audioService.isPlaying() && currentTrackPlaying);
    }
    
    
    /**
     * Polls the service once a second and reposts itself only while playing, so the loop ends on
     * pause or stop, or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((seekBar == null) || (audioService == null) || !(audioService.isPlaying() || audioService.isPaused()))
				return;
        	boolean currentTrackPlaying = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                                           (audioService.trackIndex == trackIndex));
        	// Updates the slider only for the shown track, but keeps polling while the service
        	// plays anything.
        	if (currentTrackPlaying) { 
		    	int currentPos = audioService.getPosition();
		    	if (currentPos > 0) {
			    	seekBar.setProgress(currentPos);
			    	setCurrentTimeText(TimeFormatter.formatTime(currentPos));
		    	} else {
			    	seekBar.setProgress(0);
			    	setCurrentTimeText("0:00");
		    	}
        	}
        	if (audioService.isPlaying())
        		seekBar.postDelayed(progressUpdater, 1000);
		}
	};
    
	
	/**
	 * Finds the seek bar if needed, zeroes it and resets the time text to "0:00" even when the
	 * seek bar view is missing.
	 */
	private void resetProgress() {
    	if (seekBar == null)
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null)
    		seekBar.setProgress(0);
    	setCurrentTimeText("0:00");
	}
	
	
    /**
     * The TextView is looked up on first use and cached; missing views are silently skipped.
     */
    private void setCurrentTimeText(String text) {
    	if (timeCurrentText == null)
    		timeCurrentText = (TextView)findViewById(R.id.time_current);
    	if (timeCurrentText != null)
    		timeCurrentText.setText(text);
    }
    
    
    private void setTotalTimeText(String text) {
    	if (timeTotalText == null)
    		timeTotalText = (TextView)findViewById(R.id.time_total);
    	if (timeTotalText != null)
    		timeTotalText.setText(text);
    }
    
    
	/**
	 * Receives FileDownloader broadcasts and reports download progress, cancellation and errors,
	 * but only for the shown episode's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	String fromUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentFileName())) {
                	long bytesDownloaded = intent.getLongExtra("com.LanmeRo.Best.extra.PROGRESS_BYTES", 0);
                	long totalBytes = intent.getLongExtra("com.LanmeRo.Best.extra.TOTAL_BYTES", 0);
                	// With a known total, the status shows "x of y" and the progress bar is driven
                	// by both values converted through toProgressValue; with a total of 0 or less,
                	// only the downloaded byte count is shown.
                	if (totalBytes > 0) {
                		String message =
                			TimeFormatter.formatProgress(
	                			context,
	                			bytesDownloaded,
	                			totalBytes,
	                			context.getString(R.string.downloading_x_of_y_bytesize));
	                	setStatusText(message);
	                	updateDownloadProgress(TimeFormatter.toProgressValue(bytesDownloaded), TimeFormatter.toProgressValue(totalBytes));
                	} else {
	                	String message =
	                		TimeFormatter.formatByteCount(
		                		context,
		                		bytesDownloaded,
		                		context.getString(R.string.downloading_x_bytesize));
		                setStatusText(message);
                	}
					// Refreshes download, cancel and delete visibility as the download state moves
					// on.
					updateMenuItems();
                }
            } else if ("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String fromUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentFileName())) {
					showCacheStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
                }
            } else if ("com.LanmeRo.Best.FileDownloader.broadcast.ERROR".equals(action)) {
            	String fromUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentFileName())) {
					String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
	                // A non-empty error message from the sender is preferred over the generic
	                // ERROR label.
	                if ((errorMessage != null) && (errorMessage.length() > 0)) {
	                	String message = context.getString(R.string.error_message, errorMessage);
	                	setStatusText(message);
	                } else {
	                	showCacheStatus(CacheState.ERROR);
	                }
		            hideDownloadProgress();
					updateMenuItems();
                }
            }
		}
    }
    
    private FileDownloaderReceiver fileDownloaderReceiver;
	
	
    /**
     * Writes raw text, unlike showCacheStatus, which maps a CacheState to its label.
     */
    private void setStatusText(String text) {
    	if (statusText == null)
    		statusText = (TextView)findViewById(R.id.status_text);
    	if (statusText != null)
    		statusText.setText(text);
    }
    
    
    /**
     * Every state except STOPPED and READY is shown through the state's own label.
     */
    private void showCacheStatus(CacheState status) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			String statusMessage = "";
			if ((status != CacheState.STOPPED) && (status != CacheState.READY))   // STOPPED and READY show no message
				statusMessage = status.getLabel(this);
			statusText.setText(statusMessage);
		}
    }
    
    
    /**
     * Only hides the bar; values are left in place for the next updateDownloadProgress.
     */
    private void hideDownloadProgress() {
    	if (downloadProgress == null)
    		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    	if (downloadProgress != null)
    		downloadProgress.setVisibility(View.GONE);
    }
    
    
    /**
     * The bar stays visible while progress is below max and hides once it is reached: 40 of 100
     * shows it, 100 of 100 hides it, and 0 of 0 hides it too.
     */
    private void updateDownloadProgress(int progressValue, int maxValue) {
    	if (downloadProgress == null)
    		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    	if (downloadProgress != null) {
	    	downloadProgress.setMax(maxValue);
	    	downloadProgress.setProgress(progressValue);
	    	downloadProgress.setVisibility((progressValue < maxValue) ? View.VISIBLE : View.GONE);
    	}
    }
    
    
	/**
	 * Receives AudioCacheService broadcasts and keeps status text, download progress and menu
	 * items in line with the cache state of the shown episode.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
            	String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
            	// Reacts only to the two cache files this screen asks the service to load.
            	if ((filename != null) && (filename.equals(CACHE_FILENAME) || filename.equals(CACHE_FILENAME2)))
            		updateMenuItems();
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            	String fromUri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileName())) {
        			updateMenuItems();
                }
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					   "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                // A finished or already cached download hides progress, refreshes menus, shows
                // DOWNLOADED and stores that state, along with a position when this track is
                // playing or paused.
                if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentFileName())) {
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheState.DOWNLOADED);
					saveCacheStatus(fromUrl, CacheState.DOWNLOADED);
                }
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentFileName())) {
				    setStatusText(context.getString(R.string.status_deleted));
				    // "Deleted" stays on screen for 4500 ms and is then replaced by the live
				    // status; if the runnable runs after onStop, both services are null and only
				    // the menu refresh happens.
				    if (handler != null) {
					    handler.postDelayed(
						    new Runnable() {
							    @Override
							    public void run() {
								    if (audioService != null) {
									    if (audioService.isPlaying())
										    showCacheStatus(CacheState.PLAYING);
									    else if (audioService.isPaused())
										    showCacheStatus(CacheState.PAUSED);
									    else if (audioCacheService != null)
										    showCacheStatus(audioCacheService.getStatus(getCurrentFileName()));
								    } else if (audioCacheService != null) {
								    	showCacheStatus(audioCacheService.getStatus(getCurrentFileName()));
								    }
								    updateMenuItems();
							    }
						    },
						    4500);
				    }
				    Toast.makeText(Podcast_1620301751_35cb323d31_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentFileName())) {
					showCacheStatus(CacheState.CANCELLED);
			        updateMenuItems();
                }
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if ((fromUrl != null) && (fromUrl.length() > 0) && fromUrl.equals(getCurrentFileName())) {
					String errorMessage = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
	                if ((errorMessage != null) && (errorMessage.length() > 0)) {
	                	String message = context.getString(R.string.error_message, errorMessage);
	                	setStatusText(message);
	                } else {
	                	showCacheStatus(CacheState.ERROR);
	                }
			        updateMenuItems();
                }
			} else if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILE");
                if ((filename != null) && (filename.length() > 0) && filename.equals(getCurrentFileName())) {
	                String statusName = intent.getStringExtra("com.LanmeRo.Best.extra.STATUS");
	                if (statusName != null) {
	                	// valueOf throws on an unknown name, so STATUS must be a CacheState
	                	// constant name.
	                	CacheState status = CacheState.valueOf(statusName);
	                	showCacheStatus(status);
				        updateMenuItems();
	                }
                }
			}
		}
    }
	
	
	/**
	 * Does nothing without a URL, cache service or playlist.
	 */
	private void saveCacheStatus(String fromUrl, CacheState status) {
		if ((fromUrl == null) || (audioCacheService == null))
			return;
		if (playlist == null)
			return;

		// -1 marks "no position known": when the audio service is not playing or paused on this
		// track, only the status is stored.
		int seekPos = -1;
		if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
			seekPos = audioService.getPosition();
		// Progress and status are saved together when a live position exists, so the stored
		// position is not lost.
		if (seekPos != -1)
			audioCacheService.setProgressAndStatus(fromUrl, seekPos, status);
		else
			audioCacheService.setStatus(fromUrl, status);
	}
	
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	
	/**
	 * Shows the cache's status for a file; does nothing while the cache service is unbound.
	 */
	private void updateCacheStatus(String filename) {
		if (audioCacheService != null)
			showCacheStatus(audioCacheService.getStatus(filename));
	}
	 
	
    /**
     * Lazily finds the seek bar; callers must null-check the result because the layout may not
     * have one.
     */
    private SeekBar getSeekBar() {
    	if (seekBar == null)
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
    }
    
    

    /**
     * Tapping the play button or the container plays with the preferred player type.
     */
    private class PlayClickListener implements View.OnClickListener {
    	
    	@Override 
        public void onClick(View v) {
        	playWithMode(playbackMode);
        	getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Pauses through pausePlayback, which ignores tracks the service is not playing.
     */
    private class PauseClickListener implements View.OnClickListener {
    	
    	@Override 
        public void onClick(View v) {
    		pausePlayback();
        }
    }
    
    /**
     * Single listener instances are reused, so updatePlayPauseButtons can swap them on the
     * container without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * View references are found lazily; statusText and seekBar are cleared in onStop and found
     * again after the next start.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
	private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
	
	
	/**
	 * Receives the bound AudioService and reconciles its playlist with the one this screen shows.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
    	
		@Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // If the binder's reference yields null, the connection is not marked as connected and
            // nothing else runs.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            if (audioService == null)
            	return;
    		audioServiceConnected = true;

    		// Runs before playlist reconciliation, so the seek bar reflects the service even when
    		// no playlist is loaded yet.
    		setupSeekBar();
        	
        	if (playlist != null) {
        		
				// verify that service has the same playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: a service with no playlist takes this one; an equal playlist is
				// adopted as the shared instance; a different one is replaced only if nothing in
				// it is preparing, playing or paused.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					
					// if no playlist exists, set it
		            audioService.setPlaylist(playlist);
		            audioService.playerType = 2;
					
				} else if (playlist.isSameAs(servicePlaylist)) {
					
					// if existing playlist exists and matches, use it
					playlist = servicePlaylist;
	        		
				} else {
		        	
					// if existing playlist does not match and is not active, replace it
					if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
						(servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
						(servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
						
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
	        		
					}
		        	
				}
            	
        		// Rebuilds the options menu, so the goto item's visibility is recomputed with the
        		// now bound service.
        		supportInvalidateOptionsMenu();
        		
                // Resumes the pause blink when the service is paused on exactly this track.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
                    (audioService.state == AudioService.PlaybackState.Paused)) {
                	AudioItem currentItem = playlist.getCurrentItem();
        			if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem()))
        				startBlinking();
            	}
        		
        	} else {
        		
				// if no loaded playlist, see if this track is part of what is playing
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// if there is a playlist but no loaded playlist, and this track is part of what is playing, use shared playlist
				if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
					// With no local playlist, the service's playlist is adopted only when its
					// player type is 2 and it was recorded for this screen class, either by full
					// class name or by fragment; the screen then shows the service's current
					// track.
					String screenClassName = getClass().getName();
					if (audioService.getPlayerType() == 2) {
						if (screenClassName.equals(servicePlaylist.className) || screenClassName.contains(servicePlaylist.classNameFragment)) {
            				playlist = servicePlaylist;
        		    		loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
        	
        }

		// Clears the reference so every later use sees the service as unbound.
		@Override
        public void onServiceDisconnected(ComponentName className) {
			audioServiceConnected = false;
            audioService = null;
        }
	};
    
	
	/**
	 * Receives the bound AudioCacheService, loads the cache files, and then shows the cache status
	 * and stored progress of the shown episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            // Marked connected even if the reference is null, so onStart will not bind again in
            // that case.
            cacheServiceConnected = true;

			if (audioCacheService != null) {
	            // Both cache files are loaded on every connection; onStart repeats this when
	            // already connected.
	            audioCacheService.loadCache(CACHE_FILENAME);
				audioCacheService.loadCache(CACHE_FILENAME2);
				
	            if (playlist != null) {
	            	AudioItem item = playlist.getItem(trackIndex);
	            	if (item != null) {
	            		updateCacheStatus(item.uri);
						// Stored progress is restored only when the service is not on this track;
						// otherwise setupSeekBar already shows the live position.
						if ((audioService == null) || !(playlist.isSameAs(audioService.getPlaylist()) &&
								                      (audioService.trackIndex == trackIndex)))
							restoreCachedProgress(item.uri);
	            	}
					updateMenuItems();
	            }
			}
			
        }

		@Override
        public void onServiceDisconnected(ComponentName className) {
			cacheServiceConnected = false;
            audioCacheService = null;
        }
	};
    
	
	/**
	 * Shows the cached position, or 0:00 when none is stored; nothing changes while the cache
	 * service is unbound.
	 */
	private void restoreCachedProgress(String filename) {
    	if (audioCacheService != null) {
    		int seekPos = audioCacheService.getProgress(filename);
    		if ((seekPos > 0) && (getSeekBar() != null)) {
    			seekBar.setProgress(seekPos);
    			setCurrentTimeText(TimeFormatter.formatTime(seekPos));
    		} else if (getSeekBar() != null) {
    			seekBar.setProgress(0);
    			setCurrentTimeText("0:00");
    		}
    	}
	}
	 
	
	/**
	 * The intent is both started and bound: starting keeps the service running after onStop
	 * unbinds, and binding happens only if no connection exists yet.
	 */
	private void startAudioService(Intent intent) {
        startService(intent);
    	if (!audioServiceConnected) {
    		audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	} else {
    		setupSeekBar();
    	}
	}
	
	
	/**
	 * Each tick flips the current time text between visible and invisible; the tick rate is set
	 * inside BlinkTimer.
	 */
	private BlinkTimer blinker = new BlinkTimer(
	    new Runnable() {
	    	@Override
	    	public void run() {
	    		if (timeCurrentText != null) {
	    			timeCurrentText.setVisibility(statusBlinkVisible ? View.VISIBLE: View.INVISIBLE);
	    			statusBlinkVisible = !statusBlinkVisible;
	    		}
	    	}
	    }
	);

	
	/**
	 * Started on pause, from applyPlaybackState, syncWithService or a service connection that
	 * finds this track paused.
	 */
	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}
	
	
	/**
	 * Stops only when the time view exists, and forces it visible so a blink never leaves it
	 * hidden.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (timeCurrentText != null)) {
			blinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Recomputes download, cancel and delete item visibility and invalidates the menu only when
	 * something changed.
	 */
	private void updateMenuItems() {
		boolean refresh = false;
    	if ((audioCacheService != null) && (playlist != null)) {
    		boolean canDownload = false, isDownloading = false, isAvailable = false, isFromCache = false;
    		String filename = getCurrentFileName();
	    	int index = trackIndex;
    		AudioItem audioItem = playlist.getItem(index);	    		
            if (audioItem != null) {
    			isFromCache = audioItem.isRemote();
   		        isAvailable = audioCacheService.isAvailable(filename);
            }

            // Example: a remote, uncached item with cache state NONE shows Download and hides
            // Cancel and Delete; once DOWNLOADING, Download hides and Cancel shows.
            canDownload = isFromCache && !isAvailable && canDownload(filename);
            isDownloading = isFromCache && !isAvailable && isDownloading(filename);
            
			if (downloadItem != null) {
				if (downloadItem.isVisible() != canDownload) {
					downloadItem.setVisible(canDownload);
	    			refresh = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible() != isDownloading) {
					cancelDownloadItem.setVisible(isDownloading);
	    			refresh = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible() != (isFromCache && isAvailable)) {
					deleteItem.setVisible(isFromCache && isAvailable);
	    			refresh = true;
				}
			}
    	} else {
			// With no cache service or no playlist, all three cache items are hidden.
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
    	if (refresh)
    		supportInvalidateOptionsMenu();
	}
	
	
	/**
	 * Loads the playlist and track, reads preferences, binds both services and registers
	 * receivers; onStop undoes the binding and registration.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Intent intent;
		
		// Keeps any playlist already adopted from the service; otherwise takes the one loaded by
		// the playlist manager.
		if (playlist == null)
			playlist = Podcast_1620301751_35cb323d31_PlaylistManager.getLoadedPlaylist();
		if (playlist != null) {
	    	int track = -1;
	    	// A track index already known (from saved state or an earlier start) wins over the
	    	// intent's TRACK_INDEX extra.
	    	if (trackIndex != -1) {
	    		track = trackIndex;
	    		loadTrack(track);
	    	} else {
		    	Intent trackIntent = getIntent();
				if (trackIntent != null) {
					track = trackIntent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1)
						loadTrack(track);
				}
	    	}
		}
		
		// Read on every start, so a preference changed in the preferences screen takes effect on
		// return.
		playbackMode = PodcastPreferences.getPlayerType(this);
        
    	// The audio service is only bound here, which creates it if needed; the requested flag
    	// prevents a second bind before onServiceConnected arrives.
    	if (!audioServiceConnected && !audioBindRequested) {
    		audioBindRequested = true;

            intent = new Intent("com.LanmeRo.Best.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
    	// The cache service is started as well as bound, so it outlives this screen; when it is
    	// already connected, its cache files are reloaded instead.
    	if (!cacheServiceConnected && !cacheBindRequested) {
    		cacheBindRequested = true;

            intent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    		startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    	} else if (cacheServiceConnected && (audioCacheService != null)) {
            audioCacheService.loadCache(CACHE_FILENAME);
            audioCacheService.loadCache(CACHE_FILENAME2);
        }
    	
        IntentFilter filter;
        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            filter.addAction("com.LanmeRo.Best.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
        	if (audioServiceReceiver != null)
        		broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        
        if (fileDownloaderReceiver == null) {
	        filter = new IntentFilter("com.LanmeRo.Best.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.LanmeRo.Best.FileDownloader.broadcast.ERROR"); 
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        fileDownloaderReceiver = new FileDownloaderReceiver();
        	if (fileDownloaderReceiver != null)
        		broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        
        if (audioCacheServiceReceiver == null) {
	        filter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
	        filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
	        filter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR"); 
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheServiceReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheServiceReceiver != null)
	        	broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
    	
    	// Returns early if the audio service is not bound yet; onServiceConnected calls it again
    	// when the binding arrives.
    	setupSeekBar();
	}


	/**
	 * Runs in reverse of onStart: save the cache, unbind, unregister and drop view references.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Saving is requested before the cache service reference is cleared below.
		AudioCacheService.requestSave(this, audioCacheService);
		
		// Unbinds when connected or when a bind was requested; resetting the flags lets the next
		// onStart bind again.
		if (audioServiceConnected || audioBindRequested) {
			unbindService(audioConnection);
			audioServiceConnected = false;
    		audioBindRequested = false;
			audioService = null;
		}
		if (cacheServiceConnected || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
        
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        
		// Nulling seekBar also ends the progress poll at its next run, and both views are found
		// again after the next start.
		statusText = null;
    	seekBar = null;
	}
	

    /**
     * Keeps references to the goto, download, cancel and delete items for updateGotoItem,
     * updateMenuItems and onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    	gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);
		// Share is either pinned to the action bar with its icon or removed from the menu
		// entirely.
		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
	    		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
    	return super.onCreateOptionsMenu(inflater, menu, true);
    }

	
	/**
	 * Saved under "Track" and read back in onCreate, so rotation keeps the same episode.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}
	
	
	/**
	 * Reads the state straight from the service, in the same order as applyPlaybackState; the
	 * buttons first follow the service's play state for any track, and setupSeekBar then narrows
	 * them to this track in the Playing case.
	 */
	private void syncWithService() {
		if (audioService == null)
			return;
    	updatePlayPauseButtons(audioService.isPlaying());
    	AudioService.PlaybackState state = audioService.getState();
    	if (state == AudioService.PlaybackState.Playing) {
    		setupSeekBar();
    		stopBlinking();
    		showCacheStatus(resolveCacheStatus(getCurrentFileName(), CacheState.PLAYING));
    	} else if (state == AudioService.PlaybackState.Paused) {
    		startBlinking();
    		showCacheStatus(CacheState.PAUSED);
    	} else if (state == AudioService.PlaybackState.Stopped) {
    		resetProgress();
    		stopBlinking();
    		showCacheStatus(resolveCacheStatus(getCurrentFileName(), CacheState.STOPPED));
    	} else if (state == AudioService.PlaybackState.Preparing) {
    		stopBlinking();
    		if (playlist != null) {
        		AudioItem item = playlist.getItem(trackIndex);
        		if ((item != null) && item.isRemote() && ((audioCacheService == null) || !audioCacheService.isAvailable(item.uri)))
        			setStatusText(getString(R.string.buffering));
    		}
    	}
	}


	/**
	 * Shows the episode at the given index; an index with no item leaves trackIndex and the views
	 * unchanged.
	 */
	private void loadTrack(int trackIndexToLoad) {
		if (playlist == null)
			return;
		
		AudioItem audioItem = playlist.getItem(trackIndexToLoad);
		if (audioItem == null)
			return;
		
		trackIndex = trackIndexToLoad;
		
        String title = audioItem.title;
        String description = audioItem.description;
        String dateString = "";
        if ((audioItem.date != null) && (audioItem.date.length() > 0)) {
            Date date = DateParser.parse(audioItem.date);
            Date currentDate = new Date();
            if (date != null) {
            	// Dates are shown relative to now with minute resolution and abbreviated units; a
            	// date string DateParser cannot read is shown as it is.
            	dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
        		dateString = audioItem.date;  // show string as-is
            }
        }
		
		
		// set title
		TextView t = (TextView)findViewById(R.id.title_text);
		if (t != null)
			t.setText(title);

		
    	// set track text
		t = (TextView)findViewById(R.id.track_text);
    	if ((trackIndex != -1) && (playlist != null)) {
        	// The position is shown 1-based: index 0 in a 12-item playlist passes 1 and 12 to the
        	// x_of_y string.
        	String trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
    		if (t != null) {
    			t.setText(trackStr);
    			t.setVisibility(View.VISIBLE);
    		}
    	} else {
    		if (t != null)
    			t.setVisibility(View.GONE);
    	}
		
		
    	// set date text
		t = (TextView)findViewById(R.id.date_text);
    	if ((dateString != null) && (dateString.length() > 0)) {
    		if (t != null) {
    			t.setText(dateString);
    			t.setVisibility(View.VISIBLE);
    		}
    	} else {
    		if (t != null)
    			t.setVisibility(View.GONE);
    	}
		
		
    	// set description text
		t = (TextView)findViewById(R.id.description_text);
		if (t != null) {
			String descriptionText = description;
			// A missing description is replaced by the no-description string rather than left
			// blank.
			if (descriptionText == null)
				descriptionText = getString(R.string.no_description);
			t.setText(descriptionText);
		}
		
		
		// set artist text
		String artistText = "";
		TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		t = (TextView)findViewById(R.id.artist_text);
		// With artistText empty, the heading, separator line and artist text are all hidden.
		if (artistText.length() > 0) {
			if (artistHeadingText != null)
				artistHeadingText.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (t != null) {
				t.setText(artistText);
				t.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingText != null)
				artistHeadingText.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (t != null)
				t.setVisibility(View.GONE);
		}

    	
        // show cache status for the correct track
        updateCacheStatus(audioItem.uri);
    	
        // hide download progress for the correct track
        boolean hideDownloadProgress = true;
        // The download bar is kept only while this item is actively downloading, so switching
        // tracks does not leave another track's progress on screen.
        if ((audioCacheService != null) && (getCacheStatus(audioItem.uri) == CacheState.DOWNLOADING)) {
            hideDownloadProgress = false;
        }
        if (hideDownloadProgress)
            hideDownloadProgress();
        
        // set seek max
        if (audioItem.duration > 0) {
    		
    		// The seek bar max is the item's duration multiplied by 1000, so a duration of 90
    		// gives a max of 90000.
    		setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));
    	   	if (getSeekBar() != null)
    	   		seekBar.setMax(audioItem.duration * 1000);
    		
        }
        
        // restore seek bar
        restoreCachedProgress(audioItem.uri);
        

		// The goto item, cache menu items and playback controls are all refreshed for the newly
		// shown track.
		updateGotoItem();
	    updateMenuItems();
	    
	    // sync with service, so that the buttons appear appropriately
	    syncWithService();
		
	    
	    // update analytics
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ResourceHelper.getResourceName(this, sourceId)).append(")");
        
	}
	
	
	/**
	 * Reports NONE while the cache service is unbound.
	 */
	private CacheState getCacheStatus(String filename) {
		if (audioCacheService != null)
			return audioCacheService.getStatus(filename);
		else
			return CacheState.NONE;
	}
	
	
	/**
	 * Records PAUSED in the cache before asking the service to pause, and only when the service
	 * holds this playlist and this track.
	 */
	private void pausePlayback() {
		if ((audioService == null) || (playlist == null))
			return;
        boolean currentTrackPlaying = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                                       (audioService.trackIndex == trackIndex));
		if (!currentTrackPlaying)
			return;
		if (audioCacheService != null)
			audioCacheService.setStatus(getCurrentFileName(), CacheState.PAUSED);
    	Intent pauseIntent = new Intent("com.LanmeRo.Best.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
    	startService(pauseIntent);
	}


	/**
	 * Options menu actions mirror the context menu: stop, rewind, download, cancel and delete
	 * follow the same rules, plus goto, preferences and share.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		switch (item.getItemId()) {
			
            case R.id.stop:
				if (isCurrentPlaylistPlaying()) {
			    	Intent stopIntent = new Intent("com.LanmeRo.Best.audio.action.STOP", null, getApplicationContext(), AudioService.class);
			    	startService(stopIntent);
				}
                return true;
				
            case R.id.rewind:
				if (isCurrentPlaylistPlaying()) {
            		audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem rewindItem = playlist.getCurrentItem();
						if (rewindItem != null)
							audioCacheService.setProgress(rewindItem.uri, 0);	
					}
                	// The seek bar is reset only when the shown episode is the one in the service.
                	if (getSeekBar() != null) {
                		boolean currentTrackPlaying = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
								                       (audioService.trackIndex == trackIndex));
                		if (currentTrackPlaying) {
            		    	seekBar.setProgress(0);
            		    	setCurrentTimeText("0:00");
                		}
	    			}
				}
                return true;
				
            case R.id.download:
                if (audioCacheService != null)
                	audioCacheService.startDownload(getCurrentFileName(), false);
                else {
                	Intent cacheIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                	cacheIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileName());
                	cacheIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
					startService(cacheIntent);
                }
                return true;
                
            case R.id.cancel_download:
                if (audioCacheService != null)
                	audioCacheService.cancelDownload(getCurrentFileName());
                return true;
                
            case R.id.delete:
                if (audioCacheService != null)
                	audioCacheService.deleteCache(getCurrentFileName());
                else {
                	Intent cacheIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                	cacheIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", getCurrentFileName());
					startService(cacheIntent);
                }
                return true;
                
            // Jumps to the playlist's current index; -1 means nothing is current, and a toast says
            // so.
            case R.id.goto_current_track:
            	if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1)
						loadTrack(currentTrackIndex);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
                return true;
				
		    case R.id.preferences:
			    intent = new Intent(this, PodcastPreferences.class);
			    startActivity(intent);
			    return true;
			
            case R.id.share:
            	String listeningText;
            	String episodeText = "";
            	AudioItem audioItem = null;
            	// Defaults to the screen title; with a playlist it becomes the episode text, which
            	// stays empty if no item is found.
            	listeningText = getTitle().toString();
                if (playlist != null) {
                	audioItem = playlist.getItem(trackIndex);
                	if (audioItem != null) {
	        			String shareStr = audioItem.title;
			        	String categoryStr = audioItem.category;
			        	String artistStr = audioItem.artist;
			        	String dateStr = audioItem.date;
			        	boolean showCategory = (categoryStr != null) && (categoryStr.length() > 0);
			        	boolean showArtist = (artistStr != null) && (artistStr.length() > 0);
			        	boolean showDate = (dateStr != null) && (dateStr.length() > 0);
			        	// Builds "title (category, artist, date) uri" from whichever parts are
			        	// present: an item with only an artist gives "title (artist) uri", and a
			        	// date DateParser cannot read is left out.
			        	if (showCategory || showArtist || showDate) {
				        	shareStr += " (";
				        	if (showCategory) {
				        		shareStr += categoryStr;
				        		if (showArtist)
				        			shareStr += ", " + artistStr;
				        		if (showDate) {
			                		Date date = DateParser.parse(dateStr);
			                		if (date != null)
			                			shareStr += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				        		}
				        	} else if (showArtist) {
				        		shareStr += artistStr;
				        		if (showDate) {
			                		Date date = DateParser.parse(dateStr);
			                		if (date != null)
			                			shareStr += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				        		}
				        	} else if (showDate) {
		                		Date date = DateParser.parse(dateStr);
		                		if (date != null)
		                			shareStr += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				        	}
				        	shareStr += ")";
			        	}
			        	shareStr += " ";
			        	shareStr += audioItem.uri;
			        	episodeText = shareStr;
                	}
                	listeningText = episodeText;
                }
            	intent = new Intent(android.content.Intent.ACTION_SEND);
            	intent.setType("text/plain");
            	intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, listeningText));
            	startActivity(intent);
				return true;
            
			default:
				return super.onOptionsItemSelected(item);
		}
	}
    
    /**
     * Visibility is recomputed on every menu preparation, so the menu stays correct even without
     * an updateMenuItems call.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if (gotoCurrentTrackItem != null) {
    		if ((playlist != null) && (audioService != null)) {
    			// Goto is enabled when the service holds this playlist and its current track is
    			// set and differs from the shown one.
    			boolean gotoEnabled = playlist.isSameAs(audioService.getPlaylist()) &&
			    				      (playlist.getCurrentIndex() != -1) && (playlist.getCurrentIndex() != trackIndex);
    			gotoCurrentTrackItem.setVisible(gotoEnabled);
    		} else {
    			gotoCurrentTrackItem.setVisible(false);
    		}
    	}
        
    	if (downloadEnabled && (audioCacheService != null) && (playlist != null)) {
    		boolean canDownload = false, isAvailable = false, isFromCache = false;
    		String filename = getCurrentFileName();
	    	int index = trackIndex;
    		AudioItem audioItem = playlist.getItem(index);	    		
            if (audioItem != null) {
    			isFromCache = audioItem.isRemote();
   		        isAvailable = audioCacheService.isAvailable(filename);   
            }
            
            canDownload = isFromCache && !isAvailable && canDownload(filename);
			if (downloadItem != null)
				downloadItem.setVisible(isFromCache && !isAvailable && canDownload);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isFromCache && !isAvailable && isQueuedOrDownloading(filename));
			if (deleteItem != null)
				deleteItem.setVisible(isFromCache && isAvailable);
    	} else {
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
	 * Reuses this instance for a new episode: the playlist is replaced only if one is loaded, and
	 * the track only if TRACK_INDEX is present.
	 */
	@Override
    public void onNewIntent(Intent intent) {
        if (intent == null)
        	return;
        setIntent(intent);
        
        // load playlist if necessary
        Playlist newPlaylist = Podcast_1620301751_35cb323d31_PlaylistManager.getLoadedPlaylist();
        if (newPlaylist != null)
        	playlist = newPlaylist;
        
        // load track if valid
        int trackIndexToLoad = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndexToLoad != -1)
        	loadTrack(trackIndexToLoad);
    }
	
	

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1620301751_35cb323d31_activity_title);
	}
	

	@Override
	protected void setContentView() {
    	// Sets the layout that holds the episode header, controls, status and description views.
    	setContentView(R.layout.audio_episode_main);
	}
	
	
	/**
	 * -1 means no vibrant color: backgrounds are left alone, while the text tint is always
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
	       	LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
	    	if (layout != null)
	    		layout.setBackgroundColor(toolbarColor);
	       	layout = (LinearLayout)findViewById(R.id.episode_header);
	    	if (layout != null)
	    		layout.setBackgroundColor(toolbarColor);
		}
		
		applyTintColor(textColor);
	}
	
	
	/**
	 * Inflates the controls, wires the buttons and context menus, resolves the source id, and
	 * restores the track index before onStart loads the track.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1620301751_35cb323d31_activity_title);
		
       	ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
	    if (viewStub != null) {
	        viewStub.setLayoutResource(R.layout.episode_controls);
		    // -1 (View.NO_ID) keeps the id given in the controls layout on the inflated view.
		    viewStub.setInflatedId(-1);
		    
		    View controlsView = viewStub.inflate();
	        if (controlsView == null)
		    	viewStub.setVisibility(View.GONE);
		}
       	
     	// The play and pause buttons and the container all open the context menu on a long press.
     	if (playButton == null)
     		playButton = (ImageButton)findViewById(R.id.play);
     	if (playButton != null) {
     		playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
     	}
     	if (pauseButton == null)
     		pauseButton = (ImageButton)findViewById(R.id.pause);
     	if (pauseButton != null) {
     		pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
     	}
     	if (buttonsView == null)
     		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		
    	if (sourceId == -1)
    		sourceId = ResourceHelper.getResourceId(this, "com.LanmeRo.Best.Podcast_1620301751_35cb323d31");
		
	    // The restored index is what onStart later uses to reload the same episode.
	    if (savedInstanceState != null) {
	    	trackIndex = savedInstanceState.getInt("Track");
	    	if ((playlist != null) && (trackIndex != -1))
	    		loadTrack(trackIndex);
	    }
	    if (playlist != null) {
	        if (trackIndex == -1) {
	        	final Intent intent = getIntent();
				if (intent != null) {
	        	    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        		playlist = Podcast_1620301751_35cb323d31_PlaylistManager.getLoadedPlaylist();
	        	    loadTrack(newTrackIndex);
				}
	        }
	    }
    	
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyTintColor(-1);
	}
	
	
	/**
	 * With -1 the color comes from the toolbar theme attribute; if that attribute does not
	 * resolve, tintColor keeps its previous value.
	 */
	private void applyTintColor(int textColor) {
		if (textColor == -1) {
			// no color given: take it from the toolbar theme
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeUtils.getTextColor(this, themeResId);
				tintColor = textColor;
			}
		} else {
			tintColor = textColor;
		}
		
		// The same tint is applied to the play and pause icons and to the time, status, track and
		// date texts.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		playImage = (ImageView)findViewById(R.id.pause);
		if (playImage != null)
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView t = (TextView)findViewById(R.id.time_current);
		if (t != null)
			t.setTextColor(tintColor);
		
		t = (TextView)findViewById(R.id.status_text);
		if (t != null)
			t.setTextColor(tintColor);
		
		t = (TextView)findViewById(R.id.time_total);
		if (t != null)
			t.setTextColor(tintColor);
		
		t = (TextView)findViewById(R.id.track_text);
		if (t != null)
			t.setTextColor(tintColor);
		
		t = (TextView)findViewById(R.id.date_text);
		if (t != null)
			t.setTextColor(tintColor);
	}

	/**
	 * May be the very instance the service holds, after onServiceConnected adopts an equal
	 * playlist.
	 */
	private Playlist playlist;
	
    /**
     * Connected tracks a live binding; requested covers the gap between bindService and the
     * callback, so onStart and startAudioService do not bind twice.
     */
    private boolean audioServiceConnected, cacheServiceConnected;
    private boolean audioBindRequested, cacheBindRequested;
    private AudioService audioService;
	private AudioCacheService audioCacheService;
    private boolean statusBlinkVisible;
	private int toolbarColor;
    
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
	
	/**
	 * -1 means no track is shown; loadTrack sets it only for an index that has an item.
	 */
	private int trackIndex = -1;
	private boolean showShareOption = true;
	/**
	 * STREAM until onStart reads the user's preference.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Used by the DELETED handler to restore the status text after a delay.
	 */
	private final Handler handler = new Handler();
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Both files are loaded into the cache service on connect and on each restart, and LOADED
	 * broadcasts are matched against them.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String CACHE_FILENAME2 = "Podcast_1620301751_35cb323d31_cache.dat";
	
	/**
	 * Initial tint used until applyTintColor resolves a theme or toolbar text color.
	 */
	private int tintColor = 0xDFFFFFFF;

}
