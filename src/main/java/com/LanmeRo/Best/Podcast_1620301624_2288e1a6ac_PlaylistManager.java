/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a stored playlist, rejects it if
 * it is older than the requested age, and publishes it in the static currentPlaylist. An expand
 * rebuilds that playlist with tracks taken from four string-array resources and can chain a save,
 * and a save writes currentPlaylist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, which the static helpers read for other components.
 * Cancel requests act in onStartCommand on the main thread, so the worker checks volatile flags
 * and the loader or builder state after each long step.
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

public class Podcast_1620301624_2288e1a6ac_PlaylistManager extends IntentService {
	
	/**
	 * PREFIX names the actions, the broadcasts and the shared preferences file, while extras use
	 * the shorter EXTRA_PREFIX, so the two sets of names differ.
	 */
	private static final String PREFIX = "com."+"LanmeRo."+"Best."+"Podcast_1620301624_2288e1a6ac"+".PlaylistManager";
	private static final String EXTRA_PREFIX = "com."+"LanmeRo."+"Best."+"PlaylistManager";
	
	// Actions we respond to
	private static final String ACTION_LOAD = PREFIX+".action.LOAD";
	private static final String ACTION_SAVE = PREFIX+".action.SAVE";
	private static final String ACTION_EXPAND = PREFIX+".action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX+".action.CANCEL";
	
	// Extras read by us
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+".extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+".extra.SAVE_AFTER_EXPANDING";
	
	// Extras we add to broadcasts
	private static final String EXTRA_STATUS = EXTRA_PREFIX+".extra.STATUS";
	
	// Broadcast actions we send
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX+".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX+".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX+".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX+".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX+".broadcast.ERROR";
	
	// Shared prefs / local vars
	private static final String PREF_STATUS = "STATUS";	
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; inside the service it is written only by a
	 * successful load or a successful expand.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	// Loading and saving
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * loader holds the loader of the latest load or save, and expander holds the builder of the
	 * latest expand; main-thread cancel code reads both.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	
	public Podcast_1620301624_2288e1a6ac_PlaylistManager()
	{
		// The name passed to the IntentService constructor is used for its worker thread.
		super("Podcast_1620301624_2288e1a6ac"+"_PlaylistManager");
	}

	
	/////////////////////////////////////////////////////////////////
	// Intent creation methods
	/////////////////////////////////////////////////////////////////
	
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// Builds an explicit intent for this service; the 0L max age turns off the age check in
		// loadPlaylist, so a stored playlist of any age is accepted.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1620301624_2288e1a6ac_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	/////////////////////////////////////////////////////////////////
	// Service overrides
	/////////////////////////////////////////////////////////////////
	
    @Override
    public void onCreate()
    {
		// The broadcast manager is fetched before any intent reaches onHandleIntent, because every
		// outcome is sent through it.
		super.onCreate();

		// Get broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
		// During a save, loader holds the save loader, so it is not marked cancelled; otherwise a
		// pending or running load is stopped by setting its state directly.
		if (status == PlaylistStatus.SAVING)
		{
			// Let a running save complete
		}
		else if (loader != null)
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// If currently expanding
		if (expander != null)
		{
			// The builder is cancelled whatever the status is, including when a chained save is
			// due to follow the expand.
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		// Call base implementation
		super.onDestroy();
    }
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy with an earlier intent.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				setCancelled(true);
				
				// Cancel loading
				if (loader != null && status != PlaylistStatus.SAVING)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// Cancel expansion
				if (expander != null)
				{
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which runs its own cancel checks on the same loader
				// and builder.
				stopSelf();
			}
		}
		
	    // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
	    // it.
	    return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			final boolean isLoad = ACTION_LOAD.equals(action);
			final boolean isSave = ACTION_SAVE.equals(action);
			final boolean isExpand = ACTION_EXPAND.equals(action);
			final boolean isCancel = ACTION_CANCEL.equals(action);
			
			if (isLoad)
			{
				// While the file is read, the stored status is LOADING, so isLoading in other
				// components returns true.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 24*60*60*1000 = 86,400,000 ms, one day;
				// createLoadIntent sends 0, which disables the check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				
				if (filename == null || "".equals(filename))
				{
					// setStatus must come before broadcastError, because the broadcast carries
					// status.name().
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Load playlist
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked after the load returns, so a cancel that arrives mid-load discards
					// any playlist that was read; the service flag and the loader's own state both
					// count.
					if (isCancelled() || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// Loading cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// Broadcast outcome
						if (playlist == null)
						{
							// Loading failed, notify failure
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// At this point status is whatever loadPlaylist left: NOT_FOUND, STALE
							// or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							// Loading succeeded, notify success
							if (playlist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								// The playlist becomes currentPlaylist only on success, after
								// loadPlaylist has already passed it to AudioService.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else if (isExpand)
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever currentPlaylist holds, so a load or
				// setCurrentPlaylist must come first; if it is null, ERROR_EXPANDING is broadcast
				// with no id.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist == null ? null : playlist.id);
				}
				else
				{
					playlistId = playlist.id;
					
					// Expand playlist by reading tracks in from arrays
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when the flag is true and filename is not the empty
					// string; a null filename still reads the flag, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded = null;
					
					// This check runs once, before building; a cancel that arrives during the
					// build is caught afterwards through expander.isCancelled.
					if (isCancelled())
					{
						// Expanding cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// Returns without building anything or changing currentPlaylist.
						return;
					}
					else if (playlist == null)
					{
						// No playlist to expand
					}
					else
					{
						// Build the expanded playlist from the resource arrays
						final Resources res = getResources();
						
						if (res != null)
						{
							// The builder is stored in the field before the arrays are read, so a
							// cancel from onStartCommand or onDestroy can reach it.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							
							if (expander != null)
							{
								// Read resources
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Copy playlist-wide details to the builder
								final Playlist.PlaylistBuilder builder = expander;
								// Artist, album, image URL and genre come from the loaded
								// playlist; id and title were already passed to the builder
								// constructor.
								builder.artist = playlist.artist;
								builder.album = playlist.album;
								builder.imageUrl = playlist.imageUrl;
								builder.genre = playlist.genre;
								
								// Create playlist
								expanded = builder.addTracks(files, titles, descriptions, trackTypes)
								.build();
							}
						}
					}
					
					// A cancel during the build discards the result here, even if build returned a
					// playlist.
					if (expander != null && expander.isCancelled())
					{
						// Expanding cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						// Continue
						if (expanded == null)
						{
							// Expanding failed, notify failure
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else
						{
							// Expanding succeeded, notify
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService hears about the expanded playlist before
							// currentPlaylist is replaced and before the broadcast is sent.
							AudioService.onPlaylistExpanded(expanded);
							
							if (expanded != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// The save runs inside the same onHandleIntent call, so status moves
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and a
							// saved or error broadcast follows the expanded one.
							if (saveAfterExpanding)
							{
								// Start saving
								savePlaylist(expanded, filename);
							}
						}
					}
				}
			}
			else if (isSave)
			{
				// Set before savePlaylist so that cancel code stops treating loader as a load.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Handle save request serially
				savePlaylist(currentPlaylist, filename);
			}
			else if (isCancel)
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	
	/////////////////////////////////////////////////////////////////
	// Broadcast methods
	/////////////////////////////////////////////////////////////////
	
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The filename and the playlist id are added only when they are non-null, so receivers must
	 * accept either one being absent.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		// For load / save in case playlist is null
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		// For expand in case filename is null
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	/////////////////////////////////////////////////////////////////
	// Playlist load / save methods
	/////////////////////////////////////////////////////////////////
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		// Returns null on failure, on stale data or on cancellation; the status left behind tells
		// the caller which of these happened.
		Playlist playlist = null;
		
		// Create loader
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{		
			try
			{
				final long currentMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
					
				// A cancelled loader sets no status here; onHandleIntent reports
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed())
				{
					// Cancelled is reported by the caller; a failure sets ERROR_LOADING
					if (loader.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Only use if not too old
					final long ageInMS = currentMillisecs - loader.timestamp;
					
					// With a one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms before the
					// start gives STALE and no playlist; a timestamp after the start gives a
					// negative age and is also STALE; a limit of 0 skips the check.
					if (maxAgeMillisecs > 0 && (ageInMS < 0 || ageInMS > maxAgeMillisecs))
					{
						// Set status
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Build playlist (we have all the info)
						playlist = loader.getPlaylist(this);
						
						if (playlist != null)
						{
							// Set status
							setStatus(PlaylistStatus.FRESH);
							
							// Notify audio service
							AudioService.onPlaylistLoaded(playlist);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_LOADING);
						}
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// Set status
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				// Reached for read errors other than FileNotFoundException, which the earlier
				// catch takes first because it is a subclass of IOException.
				ioe.printStackTrace();
				
				// Set status
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING without touching loader;
	 * otherwise loader is replaced by a save loader.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			// Set status
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Create loader
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					// Set status
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// The early return keeps the failure broadcast below from also being sent.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			// Failure
			setStatus(PlaylistStatus.ERROR_SAVING);
			// An IOException from save falls through to here.
			broadcastError(filename, null);
		}
	}
	
	
	/////////////////////////////////////////////////////////////////
	// Static methods
	/////////////////////////////////////////////////////////////////
	
	static PlaylistStatus getStoredStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preferences file, PREFIX, as putStoredStatus, so this reads the status
		// that setStatus last committed, even after the service has stopped.
		final SharedPreferences prefs = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant; with nothing stored, UNKNOWN is returned.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
    /* package */static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /* package */static boolean isExpanding(final ContextWrapper context)
    {
    	final PlaylistStatus status = getStoredStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    /* package */static boolean isLoading(final ContextWrapper context)
    {
    	final PlaylistStatus status = getStoredStatus(context);
    	// Counts EXPANDING as loading as well.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /* package */static boolean isSavingOrExpanding(final ContextWrapper context)
    {
    	final PlaylistStatus status = getStoredStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    public static String getActionPrefix()
    {
    	// Returns the leading part of every action and broadcast name here; for example,
    	// ACTION_LOAD is this value followed by "action.LOAD".
    	return PREFIX + ".";
    }
    
    /* package */static void setCurrentPlaylist(final Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
	
	/////////////////////////////////////////////////////////////////
	// Getters / setters
	/////////////////////////////////////////////////////////////////
	
    private void setStatus(final PlaylistStatus status)
    {
    	// The in-memory field is updated first, then the stored copy.
    	this.status = status;
    	
    	// Store status so other components can read it
	    putStoredStatus(PREF_STATUS, status);
    }
    
    /////////////////////////////////////////////////////////////////
	// Getters / setters
	/////////////////////////////////////////////////////////////////
	
	private boolean isCancelled()
	{
		return cancelled;
	}
	private void setCancelled(final boolean cancelled)
	{
		this.cancelled = cancelled;
	}
	
	
	////////////////////////////////////////////////////////////////
	// Convenience methods
	////////////////////////////////////////////////////////////////
	
	private void putStoredStatus(final String name, final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously on the worker thread, so the stored status is on
				// disk before any broadcast that follows.
				editor.commit();
			}
		}
	}
}
