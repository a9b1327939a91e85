/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through broadcasts local to the app. Each step records a PlaylistStatus
 * both in the volatile field and in SharedPreferences, so the static getStatus helpers can read
 * progress from any context without a service instance. A loaded or expanded playlist becomes the
 * static currentPlaylist, which later expand and save requests take as their input. Cancel
 * requests are caught in onStartCommand on the main thread, where they set a flag and cancel the
 * live loader or builder before the worker reaches the queued intent.
 */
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

public class Podcast_1620301735_bc1c0bb102_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
 	/**
 	 * Holds the last value setStatus wrote; volatile because onStartCommand and onDestroy read it
 	 * on the main thread while onHandleIntent writes it on the worker thread.
 	 */
 	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Points to whichever load or save ran last, since each operation replaces it, so a cancel
	 * reaches only the current one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared here, so after a cancel every later load or
	 * expand on this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Podcast_1620301735_bc1c0bb102_PlaylistManager() {
		super("Podcast_1620301735_bc1c0bb102_PlaylistManager");
	}
	
	public static String getActionPrefix(){
		return "com.LanmeRo.Best.Podcast_1620301735_bc1c0bb102.PlaylistManager" + ".";
	}
	
 	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * The preference file name is the action prefix without its trailing dot.
	 */
	private static final String PREFS_NAME = getActionPrefix().substring(0,
			getActionPrefix().length() - 1);
	private static final String EXTRA_PREFIX = "com.LanmeRo.Best" + ".PlaylistManager" + ".extra.";
	private static final String KEY_STATUS = "STATUS";
	//extras common to operations and broadcasts
 	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	//extras specific to Load operation
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	//extras specific to Expand operation
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used when a load intent carries no max age.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	public static final String BROADCAST_PREFIX = "com.LanmeRo.Best" + ".Podcast_1620301735_bc1c0bb102" + ".PlaylistManager" + ".broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Static, so it outlives any one service instance and is shared with the static accessors
	 * below.
	 */
	private static Playlist currentPlaylist;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; only a load is cancelled when the service goes away.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isRunning()))
			expander.cancel();
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// loadPlaylist returns null on cancel without changing the status, so cancellation
				// is detected here; an expander left cancelled by an earlier expand also counts.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
					return;
				}
				// A null here means loadPlaylist has already set a status such as STALE, NOT_FOUND
				// or ERROR_LOADING, which the not-loaded broadcast carries.
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);				
				} else {
					broadcastPlaylistNotLoaded(filename);
				} 
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand builds from the playlist that the last load or expand published.
				Playlist source = currentPlaylist;
				Playlist playlist = null;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;				
				}
				String playlistId = source.id;
			    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test because "".equals(null) is false, so the flag
				// is read; savePlaylist then rejects the null name and reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) ?
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				// A cancel that arrived before building starts stops here without touching
				// resources.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (source != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(source.id, source.title);
						if (expander != null) {
					 		// Each of the four ids must name a string-array resource; otherwise
					 		// getStringArray throws Resources.NotFoundException.
					 		String files[] = res.getStringArray(filesResId);
					 		String titles[] = res.getStringArray(titlesResId);
					 		String descriptions[] = res.getStringArray(descriptionsResId);
					 		String trackTypes[] = res.getStringArray(trackTypesResId);
					 		Playlist.PlaylistBuilder builder = expander;
					 		// The builder takes id, title, topic, dates and filename extension
					 		// from the source, so only the track list comes from the resource
					 		// arrays.
					 		builder.topic = source.topic;
					 		builder.startDate = source.startDate;
					 		builder.endDate = source.endDate;
					 		builder.filenameExt = source.filenameExt;
					 		playlist = builder.
					 				addTracks(files, titles, descriptions, trackTypes).
					 				build();
						}
					}
				} 
				// A cancel that arrives during the build is seen through the builder's own flag.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					// AudioService is told about the new playlist before receivers get the
					// broadcast.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
				}				
				if (playlist != null) {
					// The broadcast also makes the expanded playlist the new currentPlaylist.
					broadcastPlaylistExpanded(playlist);				
				}
				// The save uses the expanded playlist directly, not whatever currentPlaylist
				// holds.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before the worker handles it, so a
		// cancel acts while an earlier intent is still being processed.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// The same SAVING exception as in onDestroy keeps a save in progress from being
				// cut off.
				if (loader != null && status != PlaylistStatus.SAVING)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Cancel intents still reach super and are queued; onHandleIntent does nothing with them.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read. Only
	 * a cancelled load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the time the load itself takes does not add
				// to the age.
				long currentMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					return playlist;
				}
		 		if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: a playlist saved 2 hours ago gives 7,200,000 ms, within the default
				// 86,400,000, and is used; one saved 25 hours ago gives 90,000,000 and is STALE. A
				// timestamp in the future gives a negative age, which also counts as stale. A max
				// age of 0 or less skips the check.
				long ageMillis = currentMillis - loader.timestamp;
				if (maxAgeMillis > 0 &&
						(ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				if (playlist != null) {
					setStatus(PlaylistStatus.FRESH);
					// FRESH is set and AudioService is told before the caller sends the loaded
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}       
		return playlist;
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) { 
			setStatus(PlaylistStatus.SAVING);			
			// loader now refers to this save. ACTION_CANCEL and onDestroy leave it alone while
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// Success returns early, so the error tail below runs only on rejected input or an
				// IOException.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistLoaded(final String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();				
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded playlist becomes currentPlaylist at the moment its broadcast is sent.
			currentPlaylist = playlist;
			intent.putExtra(Podcast_1620301735_bc1c0bb102_PlaylistManager.EXTRA_FILENAME,
					filename);
			intent.putExtra(Podcast_1620301735_bc1c0bb102_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();				
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast_1620301735_bc1c0bb102_PlaylistManager.EXTRA_FILENAME,
				filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();				
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(Podcast_1620301735_bc1c0bb102_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();				
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing loaded.
		intent.putExtra(Podcast_1620301735_bc1c0bb102_PlaylistManager.EXTRA_STATUS,
				status.name());
		intent.putExtra(Podcast_1620301735_bc1c0bb102_PlaylistManager.EXTRA_FILENAME,
				filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();				
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast_1620301735_bc1c0bb102_PlaylistManager.EXTRA_STATUS,
				status.name());
		// Filename and playlist id are added only when known, so receivers must handle either
		// being absent.
		if (filename != null)
			intent.putExtra(Podcast_1620301735_bc1c0bb102_PlaylistManager.EXTRA_FILENAME,
					filename);
		if (playlistId != null)
			intent.putExtra(Podcast_1620301735_bc1c0bb102_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);		
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String fieldName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
		Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(fieldName, status.name());
				// commit writes synchronously, so a getStatus call right after this returns sees
				// the new value.
				ed.commit();
			}
		}
	}
	
	/**
	 * Every status change goes through here, which keeps the field and the stored preference in
	 * step.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		saveStatus(KEY_STATUS, aStatus);
	}
	
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,
		Context.MODE_PRIVATE);
		// Only setStatus writes this key, always through name(), so valueOf receives a constant
		// name; an absent key gives UNKNOWN.
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent =
				new Intent(ACTION_LOAD,
				null, 
				context,
				Podcast_1620301735_bc1c0bb102_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check, so this load accepts a saved playlist of any
		// age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
 	
	/**
	 * Replaces the shared playlist directly, with no status change or broadcast.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}
	
}
