package com.LanmeRo.Best;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager loads, expands and saves the main playlist.
 * Instances are started using startService(Intent). Calls are serialized and can be
 * cancelled with the cancel action.
 * 
 * Holds currentPlaylist. Persists status of load and expand activities for service-wide reference
 */

public class Podcast_1620301713_2532af2b10_PlaylistManager extends IntentService {

	// Intent actions
	private static final String ACTION_LOAD = "com.LanmeRo.Best.Podcast_1620301713_2532af2b10.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.LanmeRo.Best.Podcast_1620301713_2532af2b10.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.LanmeRo.Best.Podcast_1620301713_2532af2b10.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.LanmeRo.Best.Podcast_1620301713_2532af2b10.PlaylistManager.action.CANCEL";

	// Broadcast actions, appended to getActionPrefix()
	private static final String BROADCAST_PREFIX = "broadcast.";
	private static final String SUFFIX_PLAYLIST_LOADED = "PLAYLIST_LOADED";
	private static final String SUFFIX_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String SUFFIX_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String SUFFIX_PLAYLIST_SAVED = "PLAYLIST_SAVED";
	private static final String SUFFIX_ERROR = "ERROR";

	// Intent extras
	private static final String EXTRA_FILENAME = "com.LanmeRo.Best.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.LanmeRo.Best.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Shared preferences holding the persisted status
	private static final String PREFS_NAME = "com.LanmeRo.Best.Podcast_1620301713_2532af2b10.PlaylistManager";
	private static final String STATUS = "STATUS";

	// Default maximum playlist age: one day
	private static final long PLAYLIST_MAX_AGE = 86400000L;
		
	/**
	 * Cache of the most recently created playlist
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Used for low-level IO cancellation
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Used for low-level IO cancellation
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * User may have cancelled the operation
	 */
	private volatile boolean cancelled;
	
	/**
	 * Status of Playlist load, expand and save activities.
	 * Persisted when changed. Can be queried using isExpanding(), isLoadingOrExpanding() etc. 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/**
	 * Local broadcaster
	 */
	private LocalBroadcastManager localBroadcastManager;

	public Podcast_1620301713_2532af2b10_PlaylistManager() {
		super("Podcast_1620301713_2532af2b10_PlaylistManager");
	}

	/**
	 * Max age 0 disables the staleness check in loadPlaylist; a LOAD intent without this extra
	 * falls back to PLAYLIST_MAX_AGE, one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1620301713_2532af2b10_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
		return intent;
	}

	/**
	 * Load the playlist from a file
	 *  
	 * @param playlistFilePath the playlist file
	 * @param maxPlaylistAge the maximum age of the playlist in milliseconds
	 * @return the loaded playlist, or null if it is stale or could not be loaded
	 */
	private Playlist loadPlaylist(String playlistFilePath, long maxPlaylistAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so time spent opening the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilePath);
				// A cancelled open leaves the status as set by the caller and a failed one sets
				// ERROR_LOADING; both return null. onHandleIntent checks for cancellation afterwards.
				if (!loader.isCancelled() && !loader.isFailed()) { // neither cancelled nor failed
					long age = now - loader.timestamp;
					// A limit of zero or less accepts any age; otherwise the age must fall within
					// 0..max. A timestamp in the future gives a negative age and counts as stale,
					// as does 90000000 ms against the 86400000 ms default.
					if (maxPlaylistAge <= 0 || age >=0 && age <= maxPlaylistAge) {
						playlist = loader.getPlaylist(this);
						if (playlist != null) {
							updateStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							updateStatus(PlaylistStatus.ERROR_LOADING);
						}
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}
	
	/**
     * Read status preference
     * Must be a ContextWrapper, i.e. Activity or Application
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	String prefName = PREFS_NAME;
    	// Mode 0 is MODE_PRIVATE. This is the same preferences file putStatusPref writes, so
    	// activities see the status the service last stored.
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(prefName, 0);
		if (prefs != null && prefs.contains(STATUS)) {
			String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusName); 
		}
		return status;
    }
   	
    public static String getActionPrefix() {
    	return "com.LanmeRo.Best.Podcast_1620301713_2532af2b10" + ".PlaylistManager.";
    }

    /**
     * Update the currentPlaylist variable
     */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Podcast_1620301713_2532af2b10_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Save the playlist to a file
	 *  
	 * @param playlist to save
	 * @param filename the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename writes nothing and ends in ERROR_SAVING plus
		// an error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING must be set before the write starts, because onDestroy reads it to decide not to
		// cancel the loader mid-save.
		updateStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)	{ return; }

		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	

	/**
	 * Update the current status
	 * 
	 * @param status the new status
	 */
	private void updateStatus(PlaylistStatus status) {
		// The field is set before it is persisted because broadcastError reads this.status, so
		// callers must update the status before broadcasting.
		this.status = status;		
		putStatusPref(STATUS, status);
	}

	/**
	 * Broadcast a message that a playlist save has completed successfully
	 * 
	 * @param filename the saved file
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent;
		intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PREFIX + SUFFIX_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(intent);
	}
	

	/**
	 * Persist a status preference
	 * 
	 * @param prefName name of shared preference to write
	 * @param status to persist
	 */
	private void putStatusPref(String prefName, PlaylistStatus status) {
		String sharedPrefName = PREFS_NAME;
		SharedPreferences prefs = getSharedPreferences(sharedPrefName, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				// commit() writes synchronously, so the new status is on disk before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent;
		intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_PREFIX + SUFFIX_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries whatever status was set last, so it tells receivers which step failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}	

	/**
	 * Returns last loaded Playlist object
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
     * Is the service expanding?
     * Must be a ContextWrapper, i.e. Activity or Application
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the service loading or is it expanding?
     * Must be a ContextWrapper, i.e. Activity or Application
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the service saving or is it expanding?
     * Must be a ContextWrapper, i.e. Activity or Application
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


	@Override
	public void onCreate() {
		super.onCreate();		
    
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		 // Cancel low level I/O as soon as possible unless saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
    	if (expander != null && (expander.isPending() || expander.isRunning()))	{
    		expander.cancel();
    	}
		super.onDestroy();
	} 


	@Override
	protected void onHandleIntent(Intent intent) {
		Resources resources;
		if (intent == null) { return; }

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent, playlists older than one day count as stale.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE);
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked whatever the load returned, so a playlist read after a
			// cancel is still reported as CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
			if (playlist == null) {
				    Intent intentResult;
					intentResult = new Intent();
					intentResult.setAction(getActionPrefix() + BROADCAST_PREFIX + SUFFIX_PLAYLIST_NOT_LOADED);
					intentResult.addCategory(Intent.CATEGORY_DEFAULT);
					intentResult.putExtra(EXTRA_STATUS, status.name());
					intentResult.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intentResult);	
			} else {
				if (playlist != null) {
					// Communicate result to client
					Intent intentResult;
					intentResult = new Intent();
					intentResult.setAction(getActionPrefix() + BROADCAST_PREFIX + SUFFIX_PLAYLIST_LOADED);
					intentResult.addCategory(Intent.CATEGORY_DEFAULT);

					// The cache is replaced only on a successful load.
					currentPlaylist = playlist;
					intentResult.putExtra(EXTRA_FILENAME, filename);
					intentResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(intentResult);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			// Expanding needs a playlist already cached by an earlier load or expand in this
			// process; without one the result is ERROR_EXPANDING.
			Playlist bookmarkableMaster = currentPlaylist;
			if (bookmarkableMaster == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String masterPlaylistId = bookmarkableMaster.id;
			String originId = masterPlaylistId;
			
			// Callers must supply all four string-array ids, because 0 is never a valid resource
			// id for getStringArray.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// The save flag is honoured only when the filename is not empty. A null filename still
			// passes here, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = ("".equals(playlistFilename)) ? false
				: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originId);
				return;
			}
			
			if (bookmarkableMaster == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originId);
				return;
			}

			resources = getResources();
			if (resources == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originId);
				return;
			}

			// The expanded playlist takes the master's id and title, so the EXPANDED broadcast
			// carries the master's id.
			expander = new Playlist.PlaylistBuilder(bookmarkableMaster.id, bookmarkableMaster.title);
			if (expander == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originId);
				return;
			}

			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] trackTypes = resources.getStringArray(trackTypesResId);
			expander.author = bookmarkableMaster.author;
			expander.album = bookmarkableMaster.album;
			expander.genre = bookmarkableMaster.genre;
			expander.year = bookmarkableMaster.year;
			playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			
			// A build that finishes after a cancel is thrown away without being cached.
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originId);
				return;
			}

			if (playlist == null) {  // Error of some kind
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originId);
			} else {
				updateStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the expanded playlist, not the master one.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					// Communicate result to client
					Intent intentResult;
					intentResult = new Intent();
					intentResult.setAction(getActionPrefix() + BROADCAST_PREFIX + SUFFIX_PLAYLIST_EXPANDED);
					intentResult.addCategory(Intent.CATEGORY_DEFAULT);

					// Replacing the cache means a later SAVE writes the expanded playlist, and
					// another expand starts from it.
					currentPlaylist = playlist;
					intentResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(intentResult);
				}											
				
				// The save runs after the EXPANDED broadcast, so the status then moves on to SAVED
				// or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, playlistFilename);
				}
			}
						
		} else if (ACTION_SAVE.equals(action)) {
			// With nothing cached, savePlaylist ends in ERROR_SAVING.
			updateStatus(PlaylistStatus.SAVING);
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, playlistFilename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Do nothing
		}
	}

	/**
	 * Called in the client's UI thread. Intents are enqueued and processed
	 * in the service worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as having no action.
		String action = intent != null ? intent.getAction() : "";
		// Cancel is handled here on the caller's thread because queued intents run one at a time,
		// so onHandleIntent would only see it after the running job ends.
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null && status != PlaylistStatus.SAVING) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service triggers onDestroy, which cancels any pending or running I/O.
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
