/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every state change goes through setStatus, which
 * updates the status field and also writes it to private SharedPreferences, so the static
 * readStatus helpers can answer without a service instance. A loaded playlist is kept in the
 * static loadedPlaylist field, so it outlives the service, which stops itself once its queue is
 * empty. EXPAND rebuilds that playlist from four string-array resources, replaces it, and can
 * chain a save. CANCEL takes effect in onStartCommand on the main thread, through the volatile
 * fields.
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

public class Podcast_1620301742_6ad5af8c0e_PlaylistManager extends IntentService
{
    /**
     * The prefix builds action and broadcast names, and, without its trailing dot, the
     * SharedPreferences file name, so changing it also loses access to any stored status.
     */
    private static final String action_prefix = "com.LanmeRo.Best.Podcast_1620301742_6ad5af8c0e.PlaylistManager.";
    /**
     * Extras use a different prefix from actions, and senders and receivers must build keys from
     * this same string.
     */
    private static final String extra_prefix = "com.LanmeRo.Best.PlaylistManager.extra.";
    private LocalBroadcastManager broadcaster;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelRequested;
    /**
     * Holds the most recent loader, so CANCEL and onDestroy can mark it cancelled while it works.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast_1620301742_6ad5af8c0e_PlaylistManager()
    {
        super("Podcast_1620301742_6ad5af8c0e_PlaylistManager");
    }

    /**
     * Static because each IntentService instance lives only until its queue drains, and a later
     * EXPAND or SAVE must still find the playlist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Sets the maximum age to 0, which turns off the staleness check in loadPlaylist. An intent
     * without this extra gets the 86400000 ms default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(action_prefix + "action.LOAD", null, context, Podcast_1620301742_6ad5af8c0e_PlaylistManager.class);
        intent.putExtra(extra_prefix + "FILENAME", filename);
        intent.putExtra(extra_prefix + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on a cancelled or failed open, a stale file, or an I/O error. Each case except
     * the cancelled open records its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist;
        PlaylistStatus newStatus;

        playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if(playlistFile == null)
            return playlist; /* ********** BAIL OUT ********** */

        try
        {
            // The clock is read before loading, so time spent in load counts toward the file's
            // age.
            long millisNow = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // A cancelled open leaves the status as the LOADING set by the caller.
            if(playlistFile.isCancelled())
                return playlist; /* ********** BAIL OUT ********** */
            if(playlistFile.isFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist; /* ********** BAIL OUT ********** */
            }

            long fileTimeStamp = playlistFile.timestamp;
            // Example: with maxAge 86400000 and a file stamped 100000 ms before millisNow, age is
            // 100000 and the file passes. A timestamp later than millisNow gives a negative age
            // and is treated as stale.
            long age = millisNow - fileTimeStamp;
            if(maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs))
            {
                setStatus(PlaylistStatus.STALE);
                return playlist; /* ********** BAIL OUT ********** */
            }

            playlist = playlistFile.getPlaylist(this);
            if(playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist; /* ********** BAIL OUT ********** */
            }
            // FRESH is recorded before AudioService is told, so anything reading the status from
            // that callback sees the load as finished.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch(FileNotFoundException exc)
        {
            newStatus = PlaylistStatus.NOT_FOUND;
            setStatus(newStatus);
        }
        catch(IOException exc)
        {
            exc.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored name goes through
     * PlaylistStatus.valueOf, which throws IllegalArgumentException for a name that is not a
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus;
        SharedPreferences sharedPreferences;

        playlistStatus = PlaylistStatus.UNKNOWN;
        // Same file name that saveStatus writes to: the action prefix without its final dot.
        sharedPreferences = context.getSharedPreferences(action_prefix.substring(0, action_prefix.length() - 1), MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }

        return playlistStatus;
    }

    public static String getActionPrefix()
    {
        return action_prefix;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast, as does an IOException from save. Only a completed save reaches SAVED and the
     * saved broadcast, whose return skips the error path.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean validInput;

        validInput = false;
        if(playlist != null && filename != null)
        {
            if(!"".equals(filename))
                validInput = true;
        }

        if(validInput)
        {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);
            if(playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return; /* ********** BAIL OUT ********** */
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field must be set before any broadcastError call, because that method reads status
     * rather than taking it as an argument.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(action_prefix + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_prefix + "FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after setStatus already sees
     * the new value.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus)
    {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;

        sharedPreferences = getSharedPreferences(action_prefix.substring(0, action_prefix.length() - 1), MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(action_prefix + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set just before the call, such as CANCELLED_LOADING or
        // ERROR_EXPANDING.
        intent.putExtra(extra_prefix + "STATUS", status.name());
        if(filename != null)
            intent.putExtra(extra_prefix + "FILENAME", filename);
        if(playlistId != null)
            intent.putExtra(extra_prefix + "PLAYLIST_ID", playlistId);

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * This helper and the two below read the persisted status, not the status field, so any
     * component with a ContextWrapper can query them.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        boolean result;
        PlaylistStatus playlistStatus;

        result = false;
        playlistStatus = readStatus(context);
        if(playlistStatus == PlaylistStatus.EXPANDING)
            result = true;

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        boolean result;
        PlaylistStatus playlistStatus;

        result = false;
        playlistStatus = readStatus(context);
        if(playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING)
            result = true;

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        boolean result;
        PlaylistStatus playlistStatus;

        result = false;
        playlistStatus = readStatus(context);
        if(playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING)
            result = true;

        return result;
    }

    public void onCreate()
    {
        super.onCreate();

        // The broadcaster is created here so it exists before any onHandleIntent call sends
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy()
    {
        // The loader is not cancelled while the status is SAVING. The builder is cancelled
        // whenever it is running or pending.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    /**
     * Unknown actions and a null intent do nothing. Each branch ends with a status set and a
     * broadcast, except a CANCEL intent.
     */
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist;
        String action;

        if(intent != null)
        {
            action = intent.getAction();
            if((action_prefix + "action.LOAD").equals(action))
            {
                // LOADING is stored before the extras are checked, so isLoadingOrExpanding is true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(extra_prefix + "FILENAME");

                long maxAgeMillis = intent.getLongExtra(extra_prefix + "MAX_AGE_MILLISECS", 86400000L);
                if(filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three signals counts as a cancel: the flag set by onStartCommand, a
                    // cancelled loader, or a cancelled builder left by an earlier EXPAND in this
                    // instance. A cancel gives CANCELLED_LOADING even when a playlist was
                    // returned.
                    if(!cancelRequested && (playlistFile == null || !playlistFile.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(action_prefix + "broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist is stored before the broadcast, so receivers that
                                // call getLoadedPlaylist get the new one.
                                loadedPlaylist = playlist;

                                loadedIntent.putExtra(extra_prefix + "FILENAME", filename);
                                loadedIntent.putExtra(extra_prefix + "PLAYLIST_ID", playlist.id);

                                broadcaster.sendBroadcast(loadedIntent);
                            }
                        }
                        else
                        {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(action_prefix + "broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra(extra_prefix + "STATUS", status.name());
                            notLoadedIntent.putExtra(extra_prefix + "FILENAME", filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else
                    {
                        PlaylistStatus newStatus = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(newStatus);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(newStatus);
                    broadcastError(filename, null);
                }
            }
            else if((action_prefix + "action.EXPAND").equals(action))
            {
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String saveFilename;
                boolean savePlaylist;
                Playlist expandedPlaylist;

                setStatus(PlaylistStatus.EXPANDING);

                expandedPlaylist = null;
                // EXPAND works only on a playlist left by an earlier LOAD, EXPAND or
                // setLoadedPlaylist. Without one it ends with ERROR_EXPANDING and an error
                // broadcast with no filename or id.
                playlist = loadedPlaylist;
                if(playlist != null)
                {
                    String playlistId = playlist.id;

                    // The four resource ids default to 0, so the sender has to supply every one of
                    // them for getStringArray to find an array.
                    filesResId = intent.getIntExtra(extra_prefix + "FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(extra_prefix + "TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(extra_prefix + "DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(extra_prefix + "TRACK_TYPES_RES_ID", 0);

                    saveFilename = intent.getStringExtra(extra_prefix + "FILENAME");

                    savePlaylist = false;
                    // A missing FILENAME gives null, which passes this test. If a save is then
                    // requested, savePlaylist rejects the null name with ERROR_SAVING.
                    if(!"".equals(saveFilename))
                    {
                        boolean saveAfterExpanding = intent.getBooleanExtra(extra_prefix + "SAVE_AFTER_EXPANDING", false);
                        if(saveAfterExpanding)
                            savePlaylist = true;
                    }

                    // Checks for a CANCEL that arrived before building begins, so no resources are
                    // read.
                    if(cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;  /* ********** BAIL OUT ********** */
                    }
                    else if(playlist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if(playlistBuilder != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Title, id and the metadata come from the loaded playlist. Only
                                // the tracks come from the four resource arrays, which are passed
                                // together to addTracks.
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.imageUrl = playlist.imageUrl;
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.link = playlist.link;

                                expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build because the builder can be cancelled from the main
                    // thread while addTracks runs. A cancelled build is dropped even if it
                    // returned a playlist.
                    if(playlistBuilder != null && playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;  /* ********** BAIL OUT ********** */
                    }

                    if(expandedPlaylist != null)
                    {
                        // Order: EXPANDED is recorded, AudioService is told, loadedPlaylist is
                        // replaced, the broadcast is sent, and only then is the optional save run,
                        // which moves the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(action_prefix + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            loadedPlaylist = expandedPlaylist;

                            expandedIntent.putExtra(extra_prefix + "PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        if(savePlaylist)
                        {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;  /* ********** BAIL OUT ********** */
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;  /* ********** BAIL OUT ********** */
                }
            }
            else if((action_prefix + "action.SAVE").equals(action))
            {
                // SAVING is set here and again inside savePlaylist. Whatever loadedPlaylist holds
                // is saved, and a null playlist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(extra_prefix + "FILENAME");
                savePlaylist(loadedPlaylist, filename);
            }
            else if((action_prefix + "action.CANCEL").equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued, so a CANCEL can
     * reach a LOAD or EXPAND already running on the worker thread. cancelRequested is never
     * cleared, so later LOAD or EXPAND intents in this instance also end as cancelled.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if((action_prefix + "action.CANCEL").equals(action))
            {
                cancelRequested = true;
                if(playlistFile != null && status != PlaylistStatus.SAVING)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(playlistBuilder != null)
                    playlistBuilder.cancel();
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
