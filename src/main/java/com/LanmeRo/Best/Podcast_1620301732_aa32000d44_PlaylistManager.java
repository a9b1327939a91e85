/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every state change is kept in the volatile
 * status field and also written to shared preferences under "STATUS", so the static helpers can
 * report progress to other components. Load reads a file through a PlaylistLoader, checks its age,
 * hands the result to AudioService and stores it in the static currentPlaylist. Expand builds a
 * larger playlist around currentPlaylist from four string-array resources, and can save it
 * afterwards. Cancel intents are acted on in onStartCommand on the main thread, which flags the
 * loader or builder that the worker may be running; onDestroy does the same for unfinished work.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists in the background.
 * stores the status of the last operation in the shared preferences.
 */
public class Podcast_1620301732_aa32000d44_PlaylistManager extends IntentService {

    /**
     * getPrefix is a static method, so it can run in this initializer. Actions and broadcasts use
     * this prefix, while extras use EXTRA_PREFIX, which does not include the podcast part; senders
     * must use these constants, not hand-built strings.
     */
    private static final String PREFIX = getPrefix();
    private static final String EXTRA_PREFIX = "com.LanmeRo.Best.PlaylistManager.";
    /**
     * One preferences file serves both the instance that writes the status and the static readers
     * such as getStoredStatus.
     */
    private static final String PREFS_NAME = "com.LanmeRo.Best.Podcast_1620301732_aa32000d44.PlaylistManager";
    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * 24 × 60 × 60000 = 86,400,000 ms, one day; used only when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 60L * 60000;
    /**
     * Static, so it outlives each service instance. It is written by load and expand on the worker
     * thread, and read and replaced through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read and flag these objects on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only in onStartCommand and never reset here, so once a cancel arrives, later load and
     * expand requests in the same service instance also count as cancelled.
     */
    private volatile boolean cancelled;

    public Podcast_1620301732_aa32000d44_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Podcast_1620301732_aa32000d44_PlaylistManager.class.getSimpleName());
    }

    /**
     * @param context Context
     * @param filename String
     * @return Intent to load the playlist from the given file
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent that targets this service, with the action choosing the branch in
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast_1620301732_aa32000d44_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file with any timestamp is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status is
     * set for every case except cancelled, which keeps the caller's LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

        // Kept in the field so that a cancel in onStartCommand or onDestroy can mark this loader
        // while it loads.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the measured age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAge 86,400,000 and a timestamp two days old, age is
                    // 172,800,000, which exceeds maxAge, so the status becomes STALE and null is
                    // returned.
                    long age = now - loader.timestamp;
                    // A positive maxAge rejects files that are too old or dated in the future
                    if (maxAge > 0L && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    if (playlist != null) {
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException fnfe) {
                // Both exceptions fall through to the single setStatus call below, and null is
                // returned.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever written. Mode 0 is MODE_PRIVATE.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String statusName;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains("STATUS")) {
            statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name. The default above is never used, because contains was checked first.
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    public static String getPrefix()
    {
        return "com.LanmeRo.Best.Podcast_1620301732_aa32000d44" + ".PlaylistManager.";
    }

    /**
     * Replaces the playlist that a later SAVE writes and a later EXPAND builds on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader field is replaced, so a cancel in onStartCommand or
            // onDestroy, which both skip the loader while status is SAVING, does not mark this
            // save.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

        }
        // Reached on invalid input or after an IOException, and the filename, which may be null,
        // goes into the error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field serves broadcasts from this instance, and the preferences copy serves the
        // static readers.
        this.status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String name, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, playlistStatus.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers must call setStatus before broadcastError
        // for receivers to see the right reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored value, so it reflects the last status written, which may come from an
        // earlier service instance.
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextWrapper
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStoredStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextWrapper
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStoredStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this manager, and onHandleIntent only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // As in onStartCommand, a loader is not marked cancelled while the status is SAVING. The
        // loader is flagged by setting its state field, while the builder is flagged through
        // cancel().
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the filename is checked, so isLoadingOrExpanding is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A builder left cancelled by an earlier expand, or the never-reset cancelled
                    // flag, also makes this load end as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
                        // loadPlaylist, and it tells receivers why no playlist came back.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                    return;
                } else {
                    // A null or empty filename is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                String filename = "";
                Playlist newplaylist = null;
                // Expands whatever playlist the last load, expand or setCurrentPlaylist left; with
                // none, the request ends as ERROR_EXPANDING below.
                Playlist playlist = currentPlaylist;
                String currentPlaylistId = null;
                if (playlist != null) {
                    currentPlaylistId = playlist.id;
                    // Each id must name a string-array resource; a missing extra gives 0, for
                    // which getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // getStringExtra may return null, which is not equal to "", so the save flag
                    // is still read; savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    }
                    // Checked before any resource is read, so a cancel that has already arrived
                    // costs no build work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel arriving during the build can call
                            // builder.cancel(). The new playlist keeps the id and title, and the
                            // lines below copy author, image, description and link.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);
                                builder.author = playlist.author;
                                builder.imageUrl = playlist.imageUrl;
                                builder.description = playlist.description;
                                builder.link = playlist.link;
                                newplaylist = builder.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during addTracks or build is caught here, before the
                    // result is used.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if (newplaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the expanded playlist before the current
                        // playlist is replaced.
                        AudioService.onPlaylistExpanded(newplaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced after AudioService is told and before the broadcast, so
                        // receivers read the expanded playlist.
                        currentPlaylist = newplaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newplaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            // The save comes after the expanded broadcast, so the status moves
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(newplaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // No current playlist exists, so the error carries neither filename nor playlist
                // id.
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when the input is valid, and ERROR_SAVING when it
                // is not.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Any work for a cancel was already done in onStartCommand, so the queued copy is
                // ignored here.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here, before they reach the worker queue
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while the worker may be busy, so these flags reach the
            // job that is running now rather than waiting in the queue.
            cancelled = true;
            if (loader != null && status != PlaylistStatus.SAVING) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // The stop request leads to onDestroy, which flags any loader or builder still pending
            // or running.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, where onHandleIntent returns on it
        // without doing anything.
        return super.onStartCommand(intent, flags, startId);
    }


}
