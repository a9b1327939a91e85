/*
 * A background IntentService that loads, expands and saves one playlist per queued request, and
 * keeps the resulting playlist in a static field that the whole process shares. onHandleIntent
 * picks its work by action. LOAD reads a file through PlaylistLoader and checks the file's age.
 * EXPAND builds a new playlist from currentPlaylist plus four string-array resources and can save
 * it afterwards. SAVE writes currentPlaylist to a file. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static readers can query it from other
 * components, and results go out as local broadcasts. CANCEL is acted on in onStartCommand on the
 * main thread, so it reaches a worker that is already busy by flagging the loader or expander.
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

public class Podcast_1620301664_e2ebf4cc7f_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names use this longer prefix, while extra keys use the shorter one
     * below, so receivers must match on these constants rather than rebuild the strings.
     */
    private static final String ACTION_PREFIX = "com.LanmeRo.Best.Podcast_1620301664_e2ebf4cc7f.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.LanmeRo.Best.PlaylistManager.";
    private static final String PREFS_NAME = "com.LanmeRo.Best.Podcast_1620301664_e2ebf4cc7f.PlaylistManager";
    /**
     * Key inside the PREFS_NAME file under which the enum name of the latest status is stored.
     */
    private static final String STATUS_PREFS_KEY_STATUS = "STATUS";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns the age check off, because loadPlaylist only tests age when
     * maxAgeMillisecs > 0.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Static, so every instance and every caller of getCurrentPlaylist or setCurrentPlaylist
     * shares it. A successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent writes these on the worker thread, while onStartCommand and
     * onDestroy read or flag them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value updateStatus wrote to preferences and starts as UNKNOWN for each new
     * instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast_1620301664_e2ebf4cc7f_PlaylistManager() { super("Podcast_1620301664_e2ebf4cc7f_PlaylistManager"); }

    /**
     * A max age of 0 makes the load accept the saved file whatever its timestamp.
     */
    static Intent createLoadIntent(Context app, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, app, Podcast_1620301664_e2ebf4cc7f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load finished without being cancelled or failing and the
     * data is fresh enough. Otherwise it returns null and leaves the reason in status. The loader
     * is kept in a field so a cancel can reach it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
                    // 90000000 exceeds the limit and the result is STALE. A timestamp in the
                    // future gives a negative age and is also STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        if (playlist != null) {
                            updateStatus(PlaylistStatus.FRESH);
                            // AudioService hears of the playlist here, before onHandleIntent sends
                            // the LOADED broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            updateStatus(PlaylistStatus.ERROR_LOADING);
                        }
                    }
                } else if (loader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads from preferences, so it works from any component even when the service is not running.
     * It returns UNKNOWN if no status was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper app) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Lets other code supply the playlist that a later SAVE or EXPAND request will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A null playlist, or a null or empty filename, skips writing and goes straight to
     * ERROR_SAVING with an error broadcast. Success gives SAVED plus a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a saving loader, which onStartCommand and onDestroy
            // leave uncancelled while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here, and broadcastError then omits that extra.
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, then preferences. commit() writes synchronously, so readStatus sees
     * the new value once this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREFS_KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Podcast_1620301664_e2ebf4cc7f_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast_1620301664_e2ebf4cc7f_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Stores the enum name as a string, which readStatus turns back into the enum with valueOf.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers run updateStatus first to report the
     * right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Podcast_1620301664_e2ebf4cc7f_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast_1620301664_e2ebf4cc7f_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Podcast_1620301664_e2ebf4cc7f_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Podcast_1620301664_e2ebf4cc7f_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper app) {
        boolean result = false;
        PlaylistStatus status = readStatus(app);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * EXPANDING counts as loading, and isSaving also counts it, because an expand may end in a
     * save. For example, status EXPANDING makes isExpanding, isLoading and isSaving all true.
     */
    static boolean isLoading(ContextWrapper app) {
        boolean result = false;
        PlaylistStatus status = readStatus(app);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSaving(ContextWrapper app) {
        boolean result = false;
        PlaylistStatus status = readStatus(app);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not flagged, so a save in progress runs to
        // completion even as the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Any other action, including a
     * queued CANCEL, has no branch here and does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Playlist playlist = null;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent the limit defaults to one day (86400000 ms). createLoadIntent
            // always passes 0 instead.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            if (filename != null && !"".equals(filename)) {
                playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked only after the load returns. The service flag, a loader
                // marked cancelled or a cancelled expander each turn the result into
                // CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    Intent broadcastIntent = null;
                    if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(Podcast_1620301664_e2ebf4cc7f_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist see the new one.
                            Podcast_1620301664_e2ebf4cc7f_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(Podcast_1620301664_e2ebf4cc7f_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else {
                // Reached when the filename extra is null or empty. The error broadcast then
                // carries no filename.
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the shared playlist, so a LOAD or setCurrentPlaylist must come
            // first.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                String sourcePlaylistId = sourcePlaylist.id;
                boolean saveAfterExpanding = false;
                // Resource ids of four string arrays, passed to addTracks in the order files,
                // titles, descriptions, track types.
                int libraryFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int libraryTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int libraryDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int libraryTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test, so the save flag is still read.
                // savePlaylist then reports ERROR_SAVING for the null name.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // A cancel that arrived before expansion began ends the request here, reporting
                // the source playlist id.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The builder takes the source id and title, and the next lines copy the
                        // other metadata, so the expanded playlist keeps the source's identity
                        // while its tracks come from the resources.
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            String[] libraryFiles = res.getStringArray(libraryFilesResId);
                            String[] libraryTitles = res.getStringArray(libraryTitlesResId);
                            String[] libraryDescriptions = res.getStringArray(libraryDescriptionsResId);
                            String[] libraryTrackTypes = res.getStringArray(libraryTrackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            builder.description = sourcePlaylist.description;
                            builder.author = sourcePlaylist.author;
                            builder.imageUrl = sourcePlaylist.imageUrl;
                            builder.category = sourcePlaylist.category;
                            playlist = builder.addTracks(libraryFiles, libraryTitles, libraryDescriptions, libraryTrackTypes).build();
                        }
                    }
                }
                // A cancelled expander is reported as CANCELLED_EXPANDING even if build returned a
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded result here.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Podcast_1620301664_e2ebf4cc7f_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Podcast_1620301664_e2ebf4cc7f_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else {
                // No current playlist exists, so the error broadcast carries neither a filename
                // nor an id.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            // Saves the shared playlist. If it is null, savePlaylist reports ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null && status != PlaylistStatus.SAVING) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to the IntentService queue here.
        return super.onStartCommand(intent, flags, startId);
    }
}
