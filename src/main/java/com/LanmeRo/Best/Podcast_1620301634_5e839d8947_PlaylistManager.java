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
 * An {@link IntentService} that loads, expands and saves playlists in the
 * background and reports the results as local broadcasts.
 */
public class Podcast_1620301634_5e839d8947_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Mirrors the last value written by setStatus; other components read the stored copy through
     * readStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never cleared here, so every later LOAD or EXPAND in the same
     * service instance reports as cancelled.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static so the playlist outlives each service instance, which stops itself once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    public Podcast_1620301634_5e839d8947_PlaylistManager() {
        super("Podcast_1620301634_5e839d8947_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this LocalBroadcastManager, so only receivers in this
        // process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Name of the shared preferences holding the manager's status.
     */
    private static final String PREFS_NAME =
            "com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager";

    /**
     * An intent with this action will expand the current playlist from the
     * given string array resources.  The result becomes the current playlist
     * and, if requested, is saved to the specified file.
     */
    private static final String ACTION_EXPAND =
            "com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.action.EXPAND";

    /**
     * An intent with this action will load a playlist from the specified file
     * and make it the current one.
     */
    private static final String ACTION_LOAD =
            "com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.action.LOAD";

    /**
     * An intent with this action will save the current playlist to the 
     * specified file.
     */
    private static final String ACTION_SAVE =
            "com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.action.SAVE";

    /**
     * An intent with this action cancels the running load or expansion.
     */
    private static final String ACTION_CANCEL =
            "com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.action.CANCEL";

    /**
     * A local broadcast with this action is sent when the playlist has been
     * expanded.  The extra {@link #EXTRA_PLAYLIST_ID} gives the id of the
     * newly expanded playlist.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * A local broadcast with this action is sent when the playlist has been
     * loaded.  The extras {@link #EXTRA_FILENAME} and 
     * {@link #EXTRA_PLAYLIST_ID} give the file from which it was loaded 
     * and the id of the loaded playlist, respectively.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * A local broadcast with this action is sent when the playlist has failed
     * to load.  The extras {@link #EXTRA_FILENAME} and {@link #EXTRA_STATUS} 
     * give the file name and whether it was not found, stale or otherwise
     * failed, respectively.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * A local broadcast with this action is sent when the playlist has been
     * saved to a file.  The extra {@link #EXTRA_FILENAME} gives the filename
     * given for the saved playlist.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Local broadcast action for notifying listeners of this service that
     * an error has occurred.  The extra EXTRA_STATUS provides information
     * about what type of error it was.
     */
    private static final String BROADCAST_ERROR =
            "com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.broadcast.ERROR";

    /**
     * Parameters for the EXPAND action:
     * id of a string array resource holding the list of audio file names
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID";

    /**
     * id of a string array resource holding the list of audio file titles
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * id of a string array resource holding a list 
     * of audio file descriptions
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * id of a string array resource holding a list of 
     * audio file type names
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Saving also needs a non-empty EXTRA_FILENAME; a null filename passes the check below, and
     * savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The id of a playlist, returned with various broadcast intents
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * A status, returned with various broadcast intents
     */
    private static final String EXTRA_STATUS =
            "com.LanmeRo.Best.PlaylistManager.extra.STATUS";

    /**
     * The file name of the playlist.
     */
    private static final String EXTRA_FILENAME =
            "com.LanmeRo.Best.PlaylistManager.extra.FILENAME";

    /**
     * The maximum age in milliseconds of the playlist contents.
     */
    private static final String EXTRA_MAX_AGE =
            "com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Creates an intent that will tell the playlist manager to load the
     * playlist from the given file, whatever its age.
     * 
     * @param context a context for creating the intent
     * @param filename the filename of the playlist
     * @return an intent for passing to {@link Context#startService(Intent)}
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast_1620301634_5e839d8947_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever
        // its timestamp.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
    
    /**
     * The field is updated first and then persisted, so the broadcasts that follow carry the same
     * status that readStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }
    
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = 
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit() writes synchronously, so the stored status is in place before the next
                // broadcast goes out.
                edit.commit();
            }
        }
    }
    
    /**
     * Reads the status of the playlist manager from shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // UNKNOWN when nothing was stored yet; a stored name that matches no PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = 
           wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", 
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left running, so a save is never cancelled by
        // destruction.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel(); 
            }
        }
        super.onDestroy();
    }

    /**
     * Returns the prefix of this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
        return "com.LanmeRo.Best.Podcast_1620301634_5e839d8947.PlaylistManager.";
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default is 24*60*60*1000 = 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24*60*60*1000);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result, so a playlist that finished loading just as
                    // a cancel arrived is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        Intent failedIntent = new Intent();
                        failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        failedIntent.putExtra(EXTRA_STATUS, status.name());
                        failedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(failedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Local copy of the static field, so the rest of this branch works on one
                // snapshot.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // All four ids must name string array resources; the default 0 is never a
                    // valid id, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = ! "".equals(filename) && 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name; artist,
                            // year, album and genre are copied just below.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                expander.artist = currentPlaylist.artist;
                                expander.year = currentPlaylist.year;
                                expander.album = currentPlaylist.album;
                                expander.genre = currentPlaylist.genre;
                                newPlaylist = expander.addTracks(filesArray, titlesArray, 
                                        descriptionsArray, trackTypesArray).build();  
                            }
                        }
                    }
                    // A cancel that arrives during expand() overrides any playlist it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before it becomes current
                        // inside broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so receivers learn of the
                            // expansion before the status moves on to SAVING and SAVED.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread, before queuing, so the cancel reaches a job the
            // worker is still running instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null && status != PlaylistStatus.SAVING) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Ends the service; onDestroy then cancels any expander still pending or running.
                stopSelf();
            }
        }
        // Every intent is still queued, including CANCEL, which onHandleIntent ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so age is measured from when the request began and not
                // from when the read finished.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load sets no status here and returns null; a failed one sets
                // ERROR_LOADING.
                if (! loader.isCancelled() && ! loader.isFailed()) {
                    long age = startTime - loader.timestamp;
                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms before start, age
                    // exceeds maxAge and the result is STALE; a timestamp in the future gives a
                    // negative age and is also STALE.
                    if (maxAge > 0 && 
                            (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        if (result != null) {
                            setStatus(PlaylistStatus.FRESH);
                            // Called before broadcastPlaylistLoaded makes the result the current
                            // playlist.
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later cancel or onDestroy acts on this saver.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } 
        // unless return statement is reached
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null or empty here, in which case the broadcast has no filename
        // extra or an empty one.
        broadcastError(filename, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent failedIntent = new Intent();
        failedIntent.setAction(BROADCAST_ERROR);
        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failures apart by this status name; filename and id are added only when
        // non-null.
        failedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            failedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            failedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(failedIntent);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast, so receivers calling
            // getCurrentPlaylist see the new one.
            Podcast_1620301634_5e839d8947_PlaylistManager.setCurrentPlaylist(playlist);
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast, so receivers calling
            // getCurrentPlaylist see the new one.
            Podcast_1620301634_5e839d8947_PlaylistManager.setCurrentPlaylist(playlist);
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    /**
     * Reads the persisted status rather than the field, so it works without a service instance;
     * the value stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper service) {
        return readStatus(service) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper service) {
        PlaylistStatus status = readStatus(service);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper service) {
        PlaylistStatus status = readStatus(service);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
