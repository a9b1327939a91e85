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
 * Each queued intent is handled one at a time on a single worker thread, while CANCEL is seen
 * earlier on the main thread in onStartCommand. That is why the loader, expander, cancelled flag
 * and status are volatile.
 */
public class Podcast_1620301709_e646f9a298_PlaylistManager extends IntentService {
    // Most recently loaded or expanded playlist.
    private static Playlist currentPlaylist;

    // If the user cancels the loading or expansion of a playlist, we maintain
    // references to the loader and/or expander objects so that we can also
    // cancel their work.
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Nothing in this class clears the flag. Once set, every later LOAD or EXPAND handled by this
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    // Use the broadcast manager to send local broadcasts rather than ordinary
    // ones, which can potentially be intercepted by any other Android
    // application.
    private LocalBroadcastManager broadcastManager;

    // We support a limited number of actions or operations. All other requests
    // are invalid and ignored.
    private static final String ACTION_LOAD = "com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.action.CANCEL";

    // These are the valid extras recognised by the playlist manager.
    private static final String EXTRA_FILENAME = "com.LanmeRo.Best.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Status of the playlist manager, sent with the ERROR and PLAYLIST_NOT_LOADED
    // broadcasts.
    private static final String EXTRA_STATUS = "com.LanmeRo.Best.PlaylistManager.extra.STATUS";

    // These are non-error status broadcasts we generate.
    private static final String ACTION_PLAYLIST_LOADED = "com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Broadcast sent when an operation fails or is cancelled. It carries the
    // status and, where known, the filename and/or id of the playlist.
    private static final String ACTION_ERROR = "com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.broadcast.ERROR";

    // Current status of the playlist manager.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The current status is also stored in shared preferences so that calling
    // activities can query it.
    private static final String PREFS_NAME = "com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager";
    /**
     * The status is stored as the enum constant's name() and read back with valueOf. Renaming a
     * PlaylistStatus constant makes a value stored under the old name fail to parse.
     */
    private static final String STATUS = "STATUS";

    /**
     * The system creates the service through this public no-argument constructor.
     */
    public Podcast_1620301709_e646f9a298_PlaylistManager() {
        // Name of the worker thread.
        super("Podcast_1620301709_e646f9a298_PlaylistManager");
    }

    /**
     * Builds an explicit intent addressed to this class. A null or empty file makes the load end
     * with ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String file) {
        // A maximum age of 0 accepts a playlist file of any age.
        Intent loadIntent = new Intent(Podcast_1620301709_e646f9a298_PlaylistManager.ACTION_LOAD, null, context,
                Podcast_1620301709_e646f9a298_PlaylistManager.class);
        loadIntent.putExtra(Podcast_1620301709_e646f9a298_PlaylistManager.EXTRA_FILENAME, file);
        // Without this extra the handler falls back to 86400000 ms, which is 24 * 60 * 60 * 1000,
        // or one day.
        loadIntent.putExtra(Podcast_1620301709_e646f9a298_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Saves a playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Nothing to save, or no file to save it to.
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError sends the status field, so setStatus has to come first.
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so a CANCEL can reach it. onDestroy leaves it alone while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                // Status is written before the broadcast so receivers that call readStatus already
                // see SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Set the current status of the PlaylistManager.
     *
     * @param newStatus Status code.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Broadcast an indication that the playlist has been successfully saved.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Persists the new status of the state machine.
     *
     * @param key    Name of the variable to use a key in shared preferences.
     * @param status New status.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit() writes synchronously, so the new status is in preferences before any
                // broadcast that follows.
                edit.commit();
            }
        }
    }

    /**
     * The broadcast carries the status field rather than a parameter, so callers must set the
     * status beforehand.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an indication that an operation on the playlist failed or
        // was cancelled.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Read the status from shared preferences.
     *
     * @param context Caller activity's context.
     * @return Status code.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String status = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    // Prefix of the action and broadcast names used by the playlist manager.
    public static String getActionPrefix() {
        // Every ACTION_ name in this class starts with this string, so keep them in step. The
        // EXTRA_ names use a different prefix.
        return "com.LanmeRo.Best.Podcast_1620301709_e646f9a298.PlaylistManager.";
    }

    /**
     * Provide a way for activities to set the current playlist.
     *
     * @param playlist Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The new playlist becomes the base for the next EXPAND and the playlist written by the
        // next SAVE.
        currentPlaylist = playlist;
    }

    /**
     * Returns null and sets STALE, NOT_FOUND or ERROR_LOADING when the file is too old, missing or
     * unreadable, also when the loader reports failed. If the loader reports cancelled, it returns
     * null and leaves the status unchanged, which is still LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Restore the playlist from file.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        try {
            // The time is taken before the file is opened, so time spent opening does not add to
            // the age.
            long now = System.currentTimeMillis();
            Playlist playlist = null;
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                // Reject the playlist file if it is too old.
                long age = now - playlistLoader.timestamp;
                // A maximum of 0 or less disables the check. A timestamp in the future (age < 0)
                // is stale. Example: with a maximum of 86400000 and a file written 90000000 ms
                // ago, the age exceeds the maximum and gives STALE.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = playlistLoader.getPlaylist(this);
                    if (playlist != null) {
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } else if (playlistLoader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // reports NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Return the latest playlist that has been either loaded or expanded.
     * Caution: the return value may be null.
     *
     * @return Latest playlist loaded or expanded, or null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * See if the playlist builder is currently running.
     *
     * @param context Caller activity's context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * See if the playlist loader or expander is currently running.
     *
     * @param context Caller activity's context.
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING also counts as loading.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcastManager is set before the first
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself once its queue is empty, and a CANCEL stops it too, so this
        // runs in both cases.
        if (status != PlaylistStatus.SAVING) {
            // Cancel any loading activity of the playlist, but don't cancel a
            // playlist save action if in progress.
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                // Signal to the playlist loader that we want to cancel.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel any ongoing expansion activity of the playlist.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle a request queued to the playlist manager, which is processed in
     * the background by the intent service.
     *
     * @param intent Request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. Only one intent is processed at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so isLoading is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                // Load the playlist into memory.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Read the playlist from file.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load has run. A playlist read before the cancel arrived is
                // dropped, currentPlaylist is left unchanged, and no LOADED broadcast is sent.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Loading was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist == null) {
                    // The playlist could not be loaded, for example because the
                    // file is stale or missing. Broadcast the fact playlist was
                    // not loaded so that the calling activity can decide what
                    // to do.
                    Intent outIntent = new Intent();
                    outIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                    outIntent.putExtra(EXTRA_STATUS, status.name());
                    outIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(outIntent);
                    return;
                }
                if (playlist != null) {
                    // Broadcast the fact playlist has been loaded, and make
                    // sure that the UI knows which playlist this is.
                    Intent outIntent = new Intent();
                    outIntent.setAction(ACTION_PLAYLIST_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting so receivers calling getCurrentPlaylist get this
                    // playlist.
                    currentPlaylist = playlist;
                    outIntent.putExtra(EXTRA_FILENAME, filename);
                    outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(outIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy, so a setCurrentPlaylist call during expansion does not change the
                // base.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    // The playlist builder needs a base playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = oldPlaylist.id;
                // Resource IDs of the arrays that describe the tracks.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (!cancelled) {
                    Resources resources = null;
                    if (oldPlaylist != null && (resources = getResources()) != null) {
                        playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                        if (playlistExpander != null) {
                            // Read files, titles, descriptions, and track types
                            // from resources.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copy over the properties of the base playlist and
                            // build the expanded playlist.
                            playlistExpander.author = oldPlaylist.author;
                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.imageUrl = oldPlaylist.imageUrl;
                            playlistExpander.language = oldPlaylist.language;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                } else {
                    // Expansion was cancelled before it started.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                // Catches a cancel that reached the builder while the tracks were being added.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // Expansion was cancelled while in progress.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // Broadcast the fact playlist has been expanded, and
                        // make sure that the UI knows which playlist this is.
                        Intent outIntent = new Intent();
                        outIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so receivers calling getCurrentPlaylist get the
                        // expanded playlist.
                        currentPlaylist = playlist;
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(outIntent);
                        // The save runs after the EXPANDED broadcast. The status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds. A null playlist or empty filename gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. This lets a CANCEL reach work
        // already running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Remember that a cancel was requested, so that queued work is
                // reported as cancelled.
                cancelled = true;
                // Signal the cancellation to the playlist loader.
                if (playlistLoader != null && status != PlaylistStatus.SAVING) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Signal the cancellation to the playlist expander.
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which signals the loader and expander as well.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
