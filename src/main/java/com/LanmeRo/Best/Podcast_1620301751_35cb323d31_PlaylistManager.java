/*
 * Runs as an IntentService that loads, expands and saves one shared Playlist, handling one queued
 * intent at a time on a worker thread. Each step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so the static isLoading, isSaving and isExpanding can check
 * progress from any context without the service instance. Results go out as local broadcasts.
 * Expanding and saving work on the static loadedPlaylist, so a load or setLoadedPlaylist must run
 * before them. A CANCEL intent is handled in onStartCommand on the main thread, so it can stop a
 * load or expand that onHandleIntent is already running.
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

public class Podcast_1620301751_35cb323d31_PlaylistManager extends IntentService
{
    /**
     * The action and broadcast names share this prefix, which getPrefix exposes to receivers
     * outside this class.
     */
    private static final String PREFIX = "com.LanmeRo.Best.Podcast_1620301751_35cb323d31.PlaylistManager.";

    /**
     * Name of the preferences file that holds the status under STATUS_KEY.
     */
    private static final String PREFS_NAME = "com.LanmeRo.Best.Podcast_1620301751_35cb323d31.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.LanmeRo.Best.PlaylistManager.extra.";

    private static final String LOAD_ACTION   = PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION   = PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = PREFIX + "action.CANCEL";

    /**
     * Public so that other classes can register for the saved broadcast, which carries the
     * filename extra.
     */
    public static final String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String LOADED_BROADCAST_ACTION     = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String LOAD_ERROR_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED_BROADCAST_ACTION   = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String FILENAME_EXTRA             = EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA    = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA               = EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_ID_EXTRA          = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA         = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA        = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESC_RES_ID_EXTRA          = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TYPES_RES_ID_EXTRA         = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // one day
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    private static final String STATUS_KEY        = "STATUS";

    public static final String ERROR_BROADCAST_ACTION                = PREFIX + "broadcast.ERROR";

    /**
     * Static, so it outlives each service instance and is shared with getLoadedPlaylist callers; a
     * successful load or expand replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader for a save as well as for a load, so the cancel paths test for SAVING
     * before touching it.
     */
    private volatile Playlist.PlaylistLoader  loadTask = null;
    private volatile Playlist.PlaylistBuilder expandTask = null;
    /**
     * Set in onStartCommand on a CANCEL intent; onHandleIntent checks it after a load and before
     * an expand begins.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    public Podcast_1620301751_35cb323d31_PlaylistManager()
    {
        super("Podcast_1620301751_35cb323d31_PlaylistManager");
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough; otherwise it returns null and
     * the status records why. With maxAgeMillisecs 86400000 and a saved timestamp 90000000 ms
     * before now, the age is 90000000, which is greater than the limit, so the result is STALE and
     * null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                // A loader that was cancelled, rather than failed, sets no status here, so the
                // status stays LOADING until onHandleIntent sees the cancellation.
                if(!loadTask.isCancelled() && !loadTask.isFailed()){
                    long savedAgeMillisecs = now - loadTask.timestamp;

                    // a negative age (now earlier than savedAt) also counts as stale
                    if (maxAgeMillisecs > 0 &&
                        (savedAgeMillisecs < 0 || savedAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);

                    } else {

                        // A null from getPlaylist after a fresh read counts as a load error, not
                        // as a missing file.
                        playlist = loadTask.getPlaylist(this);
                        if (playlist != null) {
                            setStatus( PlaylistStatus.FRESH );

                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus( PlaylistStatus.ERROR_LOADING );
                        }
                    }
                } else if (loadTask.isFailed()) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }

            } catch (FileNotFoundException fnfex) {
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }

    /**
     * Builds an explicit intent that onHandleIntent routes to the load branch for the given file.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(context, Podcast_1620301751_35cb323d31_PlaylistManager.class);
        intent.setAction(LOAD_ACTION);
        intent.putExtra(FILENAME_EXTRA, filename);
        // zero disables the age check
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

        return intent;
    }

    /**
     * Reads the persisted status, so callers get the last recorded state even while no service
     * instance exists. It returns UNKNOWN when nothing is stored, and valueOf throws if the stored
     * name matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                                                               Context.MODE_PRIVATE);
        if(prefs != null)
        {
            if (prefs.contains(STATUS_KEY))
            {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, status.name()));
            }
        }

        return status;
    }

    public static String getPrefix() {return PREFIX;}

    static void setLoadedPlaylist(Playlist playlist){ loadedPlaylist = playlist; }

    /**
     * Keeps the field and the preferences in step. commit writes synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename skips the save and reports ERROR_SAVING, and so
     * does an IOException. On success the status is SAVED and a saved broadcast follows.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean savedPlaylist = false;

        if(playlist != null && (filename != null && !"".equals(filename)))
        {
            setStatus( PlaylistStatus.SAVING );

            // Replaces loadTask with a loader that wraps the playlist to be written.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
                    savedPlaylist = true;
                    setStatus( PlaylistStatus.SAVED );
                    broadcastSaved(filename);
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            } else {
                return;
            }
        }

        if(!savedPlaylist)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename extra is left out when filename is null, and the status extra reads
            // ERROR_SAVING.
            broadcastError( filename, null /*playlistId*/);
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent msg = new Intent();
        msg.setAction(PLAYLIST_SAVED_ACTION);
        msg.addCategory(Intent.CATEGORY_DEFAULT);

        msg.putExtra(FILENAME_EXTRA, filename);

        broadcastManager.sendBroadcast(msg);
    }

    /**
     * The status extra is taken from the current field, so callers must set the status first. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent msg = new Intent();
        msg.setAction(ERROR_BROADCAST_ACTION);
        msg.addCategory(Intent.CATEGORY_DEFAULT);

        msg.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            msg.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            msg.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcastManager.sendBroadcast(msg);
    }

    static Playlist getLoadedPlaylist(){return loadedPlaylist;}

    static boolean isExpanding(ContextWrapper context)
    {
        return ( readStatus(context) == PlaylistStatus.EXPANDING );
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both checks report true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every result goes out through this manager, so it must exist before onHandleIntent runs;
        // onCreate runs first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader busy saving is left alone so that the file write can finish, while a pending or
        // running load is marked cancelled by setting its state directly.
        if( status != PlaylistStatus.SAVING &&
            loadTask != null && (loadTask.isPending() || loadTask.isRunning()) )
        {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if( expandTask != null && (expandTask.isPending() || expandTask.isRunning()) )
        {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    /**
     * Dispatches on the action. Each branch sets a starting status, does its work and ends with
     * either a success broadcast or an error broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(FILENAME_EXTRA);
                long   maxAge   = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, MAX_AGE_MILLISECS_DEFAULT);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel from onStartCommand
                    // is reported as CANCELLED_LOADING even when a playlist came back.
                    if( cancelled ||
                        ( (loadTask != null && loadTask.isCancelled()) ||
                          (expandTask != null && expandTask.isCancelled()) ) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null /*playlistId*/);
                    }
                    else if( playlist != null )
                    {
                        if( playlist != null )
                        {
                            Intent msg = new Intent();
                            msg.setAction(LOADED_BROADCAST_ACTION);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast goes out, so receivers that call
                            // getLoadedPlaylist get this playlist.
                            loadedPlaylist = playlist;

                            msg.putExtra(FILENAME_EXTRA, filename);
                            msg.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

                            broadcastManager.sendBroadcast(msg);
                        }
                    }
                    else
                    {
                        // The status extra holds what loadPlaylist recorded: STALE, NOT_FOUND or
                        // ERROR_LOADING. A loader that failed without throwing also records
                        // ERROR_LOADING.
                        Intent msg = new Intent();
                        msg.setAction(LOAD_ERROR_BROADCAST_ACTION);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);

                        msg.putExtra(STATUS_EXTRA, status.name());
                        msg.putExtra(FILENAME_EXTRA, filename);

                        broadcastManager.sendBroadcast(msg);
                    }
                }
                else {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError(filename, null /*playlistId*/);
                }
            }
            else if (EXPAND_ACTION.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding adds tracks to the playlist that is already loaded; without one it
                // reports ERROR_EXPANDING with neither a filename nor an id.
                final Playlist oldPlaylist = loadedPlaylist;
                if(oldPlaylist != null)
                {
                    final String playlistId = oldPlaylist.id;
                    Playlist playlist = null;
                    // The four resource ids name parallel string arrays of files, titles,
                    // descriptions and types; a missing extra reads as 0.
                    int filesResId  = intent.getIntExtra(FILES_RES_ID_EXTRA,  0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descResId   = intent.getIntExtra(DESC_RES_ID_EXTRA,   0);
                    int typesResId  = intent.getIntExtra(TYPES_RES_ID_EXTRA,  0);

                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test because "".equals(null) is false, so save
                    // follows the flag alone; savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    boolean save = !("".equals(filename)) &&
                                   intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // A cancel that arrived before this point ends the intent at once, without
                    // building anything.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null /*filename*/, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null)
                    {
                        Resources res = getResources();
                        if( res != null )
                        {
                            // The builder starts from the old playlist's id and title and copies
                            // its metadata, so only the track list changes.
                            expandTask = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                                                      oldPlaylist.title);
                            if (expandTask != null) {
                                String[] files  = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] types  = res.getStringArray(typesResId);

                                expandTask.title = oldPlaylist.title;
                                expandTask.author = oldPlaylist.author;
                                expandTask.description = oldPlaylist.description;
                                expandTask.imageUrl = oldPlaylist.imageUrl;

                                playlist = expandTask.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // The builder can be cancelled from onStartCommand or onDestroy while build
                    // runs; that outcome is reported as CANCELLED_EXPANDING, whatever build
                    // returned.
                    if(expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null /*filename*/, playlistId);
                    }
                    else if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist, before loadedPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(playlist);

                        if( playlist != null )
                        {
                            Intent msg = new Intent();
                            msg.setAction(EXPANDED_BROADCAST_ACTION);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replacing the shared playlist before the broadcast lets receivers
                            // read the expanded version.
                            loadedPlaylist = playlist;
                            msg.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

                            broadcastManager.sendBroadcast(msg);
                        }

                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if(save)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null /*filename*/, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null /*filename*/, null /*playlistId*/);
                }
            }
            else if (SAVE_ACTION.equals(action)) {
                // Saves whatever playlist is currently shared; if none has been loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            }
            else if (CANCEL_ACTION.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, even while onHandleIntent is busy with an
     * earlier one. A cancel sets the flag, stops a non-saving loader and the builder, and calls
     * stopSelf. The intent is still passed to super, so it is queued and later reaches the empty
     * CANCEL branch.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null && CANCEL_ACTION.equals(intent.getAction())){
            cancelled = true;
            if(loadTask != null && status != PlaylistStatus.SAVING) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expandTask != null) {
                expandTask.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
