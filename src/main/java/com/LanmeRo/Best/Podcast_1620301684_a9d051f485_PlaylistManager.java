/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static helpers can query progress from
 * any ContextWrapper without a running instance. A successfully loaded or expanded playlist
 * becomes the static current playlist, which later expand and save requests read, and AudioService
 * is told of it. Cancel intents are handled in onStartCommand on the main thread, where they set a
 * flag and stop the active loader or builder; the worker checks that state after loading and
 * around expanding.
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

public class Podcast_1620301684_a9d051f485_PlaylistManager extends IntentService
{
    /**
     * The four actions are matched by string equality in onHandleIntent, and ACTION_CANCEL is
     * acted on only in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.LanmeRo.Best.Podcast_1620301684_a9d051f485.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.LanmeRo.Best.Podcast_1620301684_a9d051f485.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.LanmeRo.Best.Podcast_1620301684_a9d051f485.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.LanmeRo.Best.Podcast_1620301684_a9d051f485.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_PREFIX = "com.LanmeRo.Best.Podcast_1620301684_a9d051f485.PlaylistManager.";
    
    /**
     * Each of the five broadcast actions starts with PLAYLIST_PREFIX, which getActionPrefix
     * returns.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PLAYLIST_PREFIX + "broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = "com.LanmeRo.Best.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_FILES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = "com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.LanmeRo.Best.PlaylistManager.extra.STATUS";

    /**
     * This preferences file holds only the last status, stored under LAST_STATUS_KEY as an enum
     * name.
     */
    private static final String PREFERENCES_FILENAME = "com.LanmeRo.Best.Podcast_1620301684_a9d051f485.PlaylistManager";

    private static final String LAST_STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives any one service instance: successful loads and expands and
     * setCurrentPlaylist write it, while expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Once set, it is never reset in this instance, so a later load or expand handled by the same
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * During a load this holds the reader; savePlaylist replaces it with a writer built from the
     * playlist.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    public Podcast_1620301684_a9d051f485_PlaylistManager()
    {
        super(Podcast_1620301684_a9d051f485_PlaylistManager.class.getSimpleName());
        
        // Only the in-memory field is set here; the stored status keeps whatever the last run
        // wrote until the first updateStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent that starts this service to load and notify the UI
     * with the contents of a playlist.
     * If the service is already performing a task this action will be queued.
     * 
     * @see IntentService
     * @param playlistFileName
     * 			name of the playlist file
     */
    static Intent createLoadIntent(Context context, String playlistFileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1620301684_a9d051f485_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 disables the age check in loadPlaylist, so a load started by this intent
        // never ends as STALE.
        intent.putExtra(EXTRA_MAX_AGE, 0l);
        return intent;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	// These helpers read the stored status rather than the field, so they work from any
    	// ContextWrapper with no service instance.
    	PlaylistStatus currentStatus = readStatus(context);
    	return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus currentStatus = readStatus(context);
    	return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus currentStatus = readStatus(context);
    	return currentStatus == PlaylistStatus.EXPANDING;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
    	if ((null != settings) && settings.contains(LAST_STATUS_KEY))
	    {
    		// A missing key keeps UNKNOWN; valueOf throws IllegalArgumentException for any string
    		// that is not an enum name, and writeStatus stores only names.
    		status = PlaylistStatus.valueOf(settings.getString(LAST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    /**
     * Write the status to persistent storage, for initialisation when next
     * started.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	
    	// The field is set first because broadcastError reads the field, not the stored value.
    	writeStatus(LAST_STATUS_KEY, status);
    }
    
    private void writeStatus(String key, PlaylistStatus status)
    {
    	SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (null != settings)
        {
	        SharedPreferences.Editor editor = settings.edit();
	        if (null != editor)
	        {
	        	editor.putString(key, status.name());
	        	// commit writes before returning, so the stored status is already current when the
	        	// following broadcast is sent.
	        	editor.commit();
	        }
        }
    }
    
    public static String getActionPrefix()
    {
        return PLAYLIST_PREFIX;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on its worker thread, one intent at a time in arrival order.
        if (null != intent)
        {
        	String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is 24 hours
            	final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // If the name is null, the error broadcast carries no filename extra.
                if ((null == filename) || ("").equals(filename))
                {
                	updateStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                    return;
                }
                // This returns null for a stale, missing, failed or cancelled file and leaves the
                // matching status behind.
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                
                // don't report the playlist if loading was cancelled
                if (cancelled  || (null != fileStore && fileStore.isCancelled()) || (null != expander && expander.isCancelled()  ))
                {
                	// This overwrites whatever status loadPlaylist left, even FRESH when the
                	// cancel came after the file was read.
                	updateStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                    return;
                }
                if (null != playlist)
                {
			        if (null != playlist)
			        {
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The playlist is made current before the broadcast, so receivers that
	                    // call getCurrentPlaylist get the new one.
	                    currentPlaylist = playlist;
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    
	                    broadcaster.sendBroadcast(broadcastIntent);
			        }
                }
                else
                {
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                
                Playlist current = getCurrentPlaylist();
                final String currentId;
                // With no current playlist there is nothing to expand, and the else branch reports
                // ERROR_EXPANDING with neither filename nor id.
                if (null != current)
                {
                	currentId = current.id;
	                // Missing ids default to 0 and are passed unchanged to getStringArray, so
	                // callers supply all four arrays.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // With a filename of "" the result is false whatever the extra says; a null
	                // filename passes this test and savePlaylist then reports ERROR_SAVING.
	                final boolean saveAfterExpanding = (!("").equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 

	                if (cancelled)
	                {
	                	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, current.id);
	                	return;
	                }
	                else if (null != current)
	                {
	                	Resources resources = getResources();
	                	if (null != resources)
	                	{
			                // The builder starts from the current id and title and copies its
			                // description and auto flags; the four arrays go to addTracks, and
			                // build returns the new playlist.
			                expander = new Playlist.PlaylistBuilder(current.id, current.title);
			                if (null != expander)
			                {
				                String[] filesArray = resources.getStringArray(filesResId);
				                String[] titlesArray = resources.getStringArray(titlesResId);
				                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
				                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
				                
				                expander.description = current.description;
				                expander.autoExpand = current.autoExpand;
				                expander.autoShuffle = current.autoShuffle;
				                expander.autoAllocateTrackTypes = current.autoAllocateTrackTypes;
				                playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
			                }
	                	}
	                }
	                
	                // onStartCommand can cancel the builder while addTracks or build runs here,
	                // and then the built playlist is dropped.
	                if ((null != expander) && expander.isCancelled())
	                {
	                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, currentId);
	                    return;
	                }
	                if (null != playlist)
	                {
	                	// Status is EXPANDED before AudioService or any receiver hears of the new
	                	// playlist.
	                	updateStatus(PlaylistStatus.EXPANDED);
	                    // AudioService gets the expanded playlist.
	                    // currentPlaylist is only replaced below.
	                    AudioService.onPlaylistExpanded(playlist);

	                    if (null != playlist)
	                    {
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = playlist;
		                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    
		                    broadcaster.sendBroadcast(broadcastIntent);
	                    }
	                    
	                    // The save runs on this thread after the expanded broadcast, so receivers
	                    // get EXPANDED first and then SAVED or an error.
	                    if (saveAfterExpanding)
	                    {
		                    // save expanded playlist
		                    savePlaylist(playlist, filename);
	                    }
	                }
	                else
	                {
	                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, currentId);
	                }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
            	updateStatus(PlaylistStatus.SAVING);
            	
            	// This saves whatever playlist is current, and savePlaylist reports ERROR_SAVING
            	// when none is set.
            	Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// no action required
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy with an earlier intent.
		if (null != intent)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
	            cancelled = true;
	            
	            // cancel loading of playlist (if applicable)
	            if ((null != fileStore) && (status != PlaylistStatus.SAVING))
	            {
	            	fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            
	            // cancel the expansion of the playlist (if in progress)
	            if (null != expander)
	            {
	            	expander.cancel();
	            }
	            
	            // stopSelf ends the service, and onDestroy then cancels any loader or builder
	            // still active.
	            stopSelf();
			}
		}
        // The superclass still queues every intent, including a cancel, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // don't cancel a save, let it finish
        if (status != PlaylistStatus.SAVING)
        {
	        // This uses the same SAVING guard as cancel, and only a loader that is still loading
	        // or saving is marked cancelled.
	        if ((null != fileStore) && (fileStore.isLoading() || fileStore.isSaving()))
	        {
	        	fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
        }
        // Only a builder that is pending or running is cancelled.
        if ((null != expander) && (expander.isPending() || expander.isRunning()))
        {
        	expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Load a playlist, unless it is older than the given maximum age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        fileStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (null != fileStore)
        {
	        try
	        {
	            // The time is taken before the read, so the age is measured from when the load
	            // started.
	            final long currentTimeMilliSecs = System.currentTimeMillis();

	            // Here FileNotFoundException leads to NOT_FOUND and any other IOException to
	            // ERROR_LOADING.
	            fileStore.load(this, filename);
	            // check not cancelled, and still has significant content
	            if (!fileStore.isCancelled() && !fileStore.isFailed())
	            {
		            final long ageMilliSecs = currentTimeMilliSecs - fileStore.timestamp;
		            // Example: with a max age of 86400000 and a file stamped 25 hours earlier, the
		            // age is 90000000, which exceeds the limit, so the result is STALE and null is
		            // returned; a negative age, from a timestamp in the future, is also STALE.
		            if ((maxAgeMilliSecs <= 0l) || ((ageMilliSecs >= 0l) && (ageMilliSecs <= maxAgeMilliSecs)))
		            {
		                // FRESH is set only here. An empty file sets ERROR_LOADING and
		                // returns null.
		                playlist = fileStore.getPlaylist(this);
		                if (null != playlist)
		                {
		                    updateStatus(PlaylistStatus.FRESH);
		                    AudioService.onPlaylistLoaded(playlist);
		                }
		                else
		                {
		                    updateStatus(PlaylistStatus.ERROR_LOADING);
		                }
		            }
		            else
		            {
		            	updateStatus(PlaylistStatus.STALE);
		            }
	            }
	            else if (fileStore.isFailed())
	            {
	            	// A loader cancelled without failing takes neither branch, so the status stays
	            	// LOADING for onHandleIntent to replace.
	            	updateStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        }
	        catch (FileNotFoundException e)
	        {
	        	updateStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	            updateStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
		// save the new playlist
		boolean isSaved = false;
	    // A null playlist or a null or empty name skips the write and falls through to
	    // ERROR_SAVING.
	    if ((null != playlist) && (null != fileName) && !("").equals(fileName))
	    {
	        updateStatus(PlaylistStatus.SAVING);
	        // fileStore is replaced with the writer. While the status is SAVING, onDestroy and a
	        // cancel leave it alone.
	        fileStore = new Playlist.PlaylistLoader(playlist);
	        if (null != fileStore)
	        {
		        try
		        {
		        	// If save throws, the status stays SAVING until the ERROR_SAVING update below.
		        	fileStore.save(this, fileName);
		        	updateStatus(PlaylistStatus.SAVED);
		            broadcastSaved(fileName);
		        	isSaved = true;
		        }
		        catch (IOException e)
		        {
		            e.printStackTrace();
		        }
	        }
	    }
	    
        if (!isSaved)
        {
        	updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Let UI know playlist has been saved.
     */
    private void broadcastSaved(String fileName)
    {
        // The broadcast carries the saved file name.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Let UI know an error occurred loading, expanding or saving a playlist.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling this, because the broadcast carries it as an enum
        // name; the filename and id extras are added only when they are non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName)
        {
        	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId)
        {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
