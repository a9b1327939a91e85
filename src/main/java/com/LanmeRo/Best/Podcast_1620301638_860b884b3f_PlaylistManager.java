/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. It also records progress as a PlaylistStatus
 * name in shared preferences, so other components can poll it through readStatus and the is...
 * helpers without reaching this instance. A load reads a file through a PlaylistLoader and rejects
 * it as stale when it is older than the requested max age; on success the playlist becomes the
 * static current playlist. An expand builds a new playlist from the current one plus tracks from
 * four string-array resources, makes it current, and can chain into a save. A cancel arrives
 * through onStartCommand on the main thread, so the flag and the loader and expander fields it
 * touches are volatile.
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

import static com.LanmeRo.Best.PlaylistStatus.*;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1620301638_860b884b3f_PlaylistManager extends IntentService {
    /**
     * Besides prefixing actions and broadcasts, this string names the shared preferences file read
     * by readStatus and written by writeStatus.
     */
    private static final String PLAYLIST_MANAGER_PACKAGE = "com.LanmeRo.Best.Podcast_1620301638_860b884b3f.PlaylistManager";
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = PLAYLIST_MANAGER_PACKAGE + ".";
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.";
    /**
     * Extras use their own prefix, which lacks the Podcast segment found in the action and
     * broadcast names.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.LanmeRo.Best.PlaylistManager.extra.";

    public static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    /**
     * A cancel intent takes effect in onStartCommand before it is queued; when it later reaches
     * onHandleIntent, nothing happens.
     */
    public static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A missing extra means DEFAULT_MAX_AGE_MILLISECS, and a value of zero or less accepts a
     * playlist of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";

    /**
     * Key within the preferences file under which the status enum name is stored.
     */
    private static final String STATUS = "STATUS";

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Replaced on each load and on each save, so during a save it holds the saving loader; the
     * cancel paths check status != SAVING so they leave that loader alone.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static so that it outlives each service instance, which exists only while requests are being
     * handled; other classes reach it through the getter and setter.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set only by a cancel intent and never cleared, so it stays true for every later request
     * handled by this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status, read by onDestroy, onStartCommand and the outgoing
     * status extras.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Podcast_1620301638_860b884b3f_PlaylistManager() {
        super("Podcast_1620301638_860b884b3f_PlaylistManager");
    }

    /**
     * Creates an intent to (asynchronously) load the given playlist file, regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast_1620301638_860b884b3f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the staleness check in loadPlaylist, so the file loads however old its
        // timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /**
     * Gets the statically stored current playlist for access by other classes.
     *
     * @return The statically stored current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the statically stored current playlist, for access by other classes. For more info, see
     * {@link Podcast_1620301638_860b884b3f_PlaylistManager#getCurrentPlaylist()}.
     *
     * @param playlist The playlist to statically store as the current one
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method sends through this, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels only work still in progress: a loader is skipped while saving, and finished or
        // idle workers are left as they are.
        if (status != SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reads the current status of the PlaylistManager from its shared preferences.
     *
     * @param context       The context whose shared preferences hold the status
     * @return the current status of the PlaylistManager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final PlaylistStatus returnStatus;
        // Mode 0 is MODE_PRIVATE; with no stored key the result is UNKNOWN, and valueOf throws
        // IllegalArgumentException if the stored string is not a PlaylistStatus name.
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PACKAGE, 0);
        if (prefs != null && prefs.contains(STATUS)) {
            returnStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, UNKNOWN.name()));
        } else {
            returnStatus = UNKNOWN;
        }
        return returnStatus;
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // The field is updated before the value is persisted, and commit writes synchronously, so
        // pollers see the new status as soon as this returns.
        status = newStatus;
        writeStatus(STATUS, status);
    }

    private void writeStatus(final String name, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PACKAGE, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * This helper and the two below read the persisted status, not the field, so they work from
     * any context holding no reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus prefsStatus = readStatus(context);
        return (prefsStatus == LOADING || prefsStatus == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus prefsStatus = readStatus(context);
        return (prefsStatus == SAVING || prefsStatus == EXPANDING);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so pollers see activity at
                // once even if the request then fails.
                setStatus(LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is judged from three sources: this instance's flag, the
                    // loader's state, and an expander left over from an earlier expand on the same
                    // instance.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // The status extra says why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(Podcast_1620301638_860b884b3f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedIntent.putExtra(Podcast_1620301638_860b884b3f_PlaylistManager.EXTRA_STATUS, status.name());
                            loadedIntent.putExtra(Podcast_1620301638_860b884b3f_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a null or empty filename; no loader is created.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // An expand needs a current playlist; without one it fails with ERROR_EXPANDING
                // and broadcasts an error carrying neither filename nor playlist ID.
                setStatus(EXPANDING);

                Playlist existingPlaylist = getCurrentPlaylist();
                if (existingPlaylist != null) {
                    final String id = existingPlaylist.id;
                    // All four resource IDs default to 0 when the extra is missing.
                    final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the chained save, but a null one passes this
                    // check; savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    final Playlist result;
                    // A cancel that arrived before the build starts ends the request here, with no
                    // builder created.
                    if (cancelled) {
                        result = null;
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the existing ID and title and copies description,
                            // image URL, author and link, so the result differs from the original
                            // only in the added tracks.
                            expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
                            if (expander != null) {
                                final String[] resFiles = resources.getStringArray(filesResourceID);
                                final String[] resTitles = resources.getStringArray(titlesResourceID);
                                final String[] resDescriptors = resources.getStringArray(descriptionsResourceID);
                                final String[] resTrackTypes = resources.getStringArray(trackTypesResourceID);
                                expander.description = existingPlaylist.description;
                                expander.imageUrl = existingPlaylist.imageUrl;
                                expander.author = existingPlaylist.author;
                                expander.link = existingPlaylist.link;
                                result = expander.addTracks(resFiles, resTitles, resDescriptors, resTrackTypes).build();
                            } else {
                                result = null;
                            }
                        } else {
                            result = null;
                        }
                    } else {
                        result = null;
                    }
                    // Checked after the build because onStartCommand can cancel the expander from
                    // the main thread while addTracks or build is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (result != null) {
                        setStatus(EXPANDED);
                        // Receives the expanded playlist. The current playlist
                        // becomes result only inside broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(result);
                        // The filename and flag are passed on so that any save runs on this same
                        // worker thread, after the expanded broadcast.
                        broadcastPlaylistExpanded(result, filename, saveAfter);
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist itself handles a null current playlist or a null or empty filename
                // by reporting ERROR_SAVING.
                setStatus(SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can cancel while the worker is still busy with an earlier
        // intent; the intent is still passed to super and queued afterwards.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null && status != SAVING) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service triggers onDestroy, which repeats the loader and expander
            // cancellation with the same SAVING guard.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. The status is set to
     * match, except on cancel, where it stays as before.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Stored in the field before loading so that a cancel from onStartCommand can reach this
        // loader mid-load.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Captured before loading, so the time spent reading the file does not count
                // towards the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;

                    // A max age of zero or less accepts a playlist of any age
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        if (playlist != null) {
                            setStatus(FRESH);
                            // The audio service is notified here, before the caller sends the
                            // loaded broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(ERROR_LOADING);
                        }
                    }
                } else if (loader.isFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers that call
            // getCurrentPlaylist already get this one.
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastError(final String filename, final String playlistID) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause from the status name, for example CANCELLED_LOADING,
        // ERROR_EXPANDING or ERROR_SAVING.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist, final String filename, final boolean saveAfter) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, the playlist becomes current before receivers are told.
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        if (saveAfter) {
            savePlaylist(playlist, filename);
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        // Any failed condition skips straight to the ERROR_SAVING branch below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            // Overwrites the loader field with one that wraps the playlist; status is already
            // SAVING, so the cancel paths in onStartCommand and onDestroy skip it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Set only after save returns without throwing; an IOException leaves it false and
                // leads to ERROR_SAVING below.
                saved = true;
                setStatus(SAVED);
                broadcastSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loaded and expanded broadcasts, this one carries only the filename, with no
        // playlist ID.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
