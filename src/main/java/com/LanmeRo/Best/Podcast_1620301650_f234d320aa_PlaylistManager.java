/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one start intent
 * at a time, and reports each outcome through local broadcasts. The intent's action picks the
 * branch in onHandleIntent: LOAD reads a file into the static currentPlaylist, EXPAND rebuilds
 * that playlist from four string-array resources and may then save it, and SAVE writes
 * currentPlaylist to a file. A CANCEL intent is acted on in onStartCommand on the main thread,
 * which flags the worker and cancels the loader or expander held in volatile fields. Every status
 * change goes through setStatus, which updates the field and SharedPreferences, so the static
 * readers see progress from outside the service.
 */
package com.LanmeRo.Best;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.LanmeRo.Best.Playlist.PlaylistBuilder;
import com.LanmeRo.Best.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1620301650_f234d320aa_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.LanmeRo.Best.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.LanmeRo.Best.PlaylistManager.extra.STATUS";

    private static final String PREF_NAME = "com.LanmeRo.Best.Podcast_1620301650_f234d320aa.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * Written on the worker thread by setStatus and read on the main thread by onStartCommand and
     * onDestroy, hence volatile; broadcasts copy its name into EXTRA_STATUS, so setStatus must run
     * before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent on the main thread; the worker checks it after a load finishes
     * and before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every loadPlaylist and savePlaylist call, so a cancel reaches only the most
     * recently created loader.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster = null;

    /**
     * Static, so it outlives any one service instance. EXPAND and SAVE work on it, so a successful
     * LOAD or setCurrentPlaylist must come first; otherwise EXPAND ends in ERROR_EXPANDING and
     * SAVE in ERROR_SAVING.
     */
    static private Playlist currentPlaylist = null;

    public Podcast_1620301650_f234d320aa_PlaylistManager() {
        super("Podcast_1620301650_f234d320aa_PlaylistManager");
    }

    /**
     * Only LOAD has a factory in this class; the intent names this service explicitly and carries
     * the filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1620301650_f234d320aa_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // by default the given filename will be loaded regardless of how old it is
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this instance, and onHandleIntent only runs after onCreate,
        // so it is set by then.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop loading if the load process is still in progress
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when the
                // extra is absent; createLoadIntent always sets 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename skips loading and ends in ERROR_LOADING; with a null
                // name, broadcastError leaves out the filename extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load whether it succeeded or not, and it
                    // takes precedence over any result. The flag, the new loader, or an expander
                    // left from an earlier EXPAND can each trigger it.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success, so after a failed load the
                            // previous playlist stays in place for EXPAND and SAVE.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static so that a concurrent setCurrentPlaylist cannot
                // swap the playlist while it is being expanded.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = playlist.id;
                // Missing ids default to 0, which getStringArray rejects with
                // Resources.NotFoundException, so all four resource extras must be supplied.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, when the filename extra is absent, the filename is null,
                // "".equals(null) is false, and save can still be true; savePlaylist then rejects
                // the null name with ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // Checked before any resource work, so a CANCEL that arrived earlier skips the
                // build.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before building so that onStartCommand and onDestroy
                        // can cancel it during addTracks or build.
                        expander = new PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypesStr = res.getStringArray(trackTypesResId);
                            PlaylistBuilder builder = expander;
                            builder.description = playlist.description;
                            builder.imageUrl = playlist.imageUrl;
                            builder.author = playlist.author;
                            builder.link = playlist.link;
                            // The id and title come through the constructor and the other metadata
                            // is copied from the loaded playlist; the tracks come only from the
                            // four arrays.
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypesStr).build();
                        }
                    }
                } else { // playlist == null
                    expandedPlaylist = null;
                }
                // A cancel that lands during the build wins even if build returned a playlist, and
                // the result is discarded.
                boolean expanderCancelled = expander != null && expander.isCancelled();
                if (expanderCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                if (expandedPlaylist != null) {
                    // AudioService is told before the broadcast. currentPlaylist is then replaced,
                    // so a later SAVE writes the expanded version.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread after the EXPANDED broadcast and
                    // sends its own SAVED or error broadcast.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled; savePlaylist
                // validates it and sets SAVING again.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // This action is typically handled in onStartCommand, so that it gets handled
                // immediately rather than scheduled for later.
            }
        }
    }

    /**
     * Runs on the main thread for every start request. CANCEL sets the flag, cancels any running
     * loader (unless SAVING) or expander and stops the service. It is still passed to super, so it
     * is also queued and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Process the cancel intent immediately rather than scheduling it for later by going
        // through onHandleIntent()
        if (intent != null) {
            final String action= intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // A loader that is saving is not marked cancelled, so an in-progress write is left
                // to finish.
                if (loader != null && status != PlaylistStatus.SAVING) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id requests a stop regardless of later start requests,
                // and onDestroy then repeats the cancellation checks.
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Works from any ContextWrapper because the preferences file is app-wide. If the key is absent
     * the result is UNKNOWN; valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
                PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(PREF_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Answers from the persisted status, so callers outside the service can ask; EXPANDING counts
     * as loading too.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist only when it loads, is fresh and converts without error; every other
     * path returns null and leaves a status behind for the NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from the start of loading.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null; a cancel leaves the status as it was, a failure sets ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    // the loader did not get to the playlist
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long ageMillis = now - loader.timestamp;
                // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                // the age exceeds the limit and the result is STALE. A timestamp after now gives a
                // negative age and is also STALE, and maxAge 0 skips the check.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    // the loaded playlist is too old
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                setStatus(PlaylistStatus.FRESH);
                // Only a fresh playlist reaches AudioService; stale and failed loads do not.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status field at send time, so the caller's setStatus decides the reported status;
     * null arguments leave out their extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus in another
                // component sees the new value once setStatus returns.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input fails at once with ERROR_SAVING and no loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one that wraps the playlist; because the status is
        // SAVING, a CANCEL leaves it alone.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            // On success the status becomes SAVED and PLAYLIST_SAVED is sent; an IOException
            // instead gives ERROR_SAVING and an ERROR broadcast.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components seed the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns PREF_NAME with a trailing dot appended, which is not the exact name this class
     * passes to getSharedPreferences.
     */
    public static String getPrefName() {
        return PREF_NAME + ".";
    }
}
