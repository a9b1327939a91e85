/*
 * Runs playlist load, expand and save jobs as queued intents on a background worker and reports
 * each outcome as a local broadcast. Every step records a PlaylistStatus both in an instance field
 * and in private shared preferences, so the static status queries can be answered from any
 * ContextWrapper without a handle to the service. A loaded or expanded playlist is kept in a
 * static field that later EXPAND and SAVE intents read, and it is set just before its broadcast
 * goes out. Cancel intents are caught in onStartCommand on the main thread, which flags the loader
 * and builder the worker is using.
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

public class Podcast_1620301674_2569879ef6_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below is built on this prefix, which getActionPrefix
     * returns.
     */
    private static final String ACTION_PREFIX = "com.LanmeRo.Best.Podcast_1620301674_2569879ef6.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.LanmeRo.Best.PlaylistManager.extra.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Name of the private preferences file where setStatus persists the status under the key
     * "STATUS".
     */
    private static final String SPREF_FILE = "com.LanmeRo.Best.Podcast_1620301674_2569879ef6.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * These go out only through LocalBroadcastManager, so they reach receivers inside this app
     * process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Shared by all instances and the static helpers; written by broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded, and read by the EXPAND and SAVE branches.
     */
    static private Playlist currentPlaylist;

    /**
     * The max age of 0 turns off the age check in loadPlaylist, so the one-day default in
     * onHandleIntent applies only to LOAD intents that lack this extra.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Podcast_1620301674_2569879ef6_PlaylistManager.ACTION_LOAD, null, context, Podcast_1620301674_2569879ef6_PlaylistManager.class);
        intent.putExtra(Podcast_1620301674_2569879ef6_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Podcast_1620301674_2569879ef6_PlaylistManager.EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the status persisted by setStatus, or UNKNOWN when none has been written yet. The
     * stored string goes through valueOf, and saveStatus writes only name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sPref = contextWrapper.getSharedPreferences(Podcast_1620301674_2569879ef6_PlaylistManager.SPREF_FILE, 0);
        if (sPref != null && sPref.contains("STATUS")) {
            String statusStr = sPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * These checks read the persisted value, so they give an answer even when no service instance
     * exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    public Podcast_1620301674_2569879ef6_PlaylistManager() {
        super("Podcast_1620301674_2569879ef6_PlaylistManager");
        // Starts as UNKNOWN in memory only; nothing is persisted until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left running so teardown does not interrupt a write. Loads and
        // expansions still in progress are flagged as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (Podcast_1620301674_2569879ef6_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null && status != PlaylistStatus.SAVING) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super below; if it reaches onHandleIntent,
                // that branch does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one intent at a time, so the
        // branches below never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (Podcast_1620301674_2569879ef6_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(Podcast_1620301674_2569879ef6_PlaylistManager.EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(Podcast_1620301674_2569879ef6_PlaylistManager.EXTRA_MAX_AGE_MILLIS, 86400000L); // one day
                // A missing or empty name fails at once with ERROR_LOADING. The error broadcast
                // carries the name only when it is non-null.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, (String) null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Checked after loadPlaylist returns, so a cancel that arrived mid-load discards
                // even a good result. By then loadPlaylist may already have set FRESH and called
                // AudioService.onPlaylistLoaded.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, (String) null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylistLoaded(fileName, playlist);
                } else {
                    // The not-loaded broadcast carries the status loadPlaylist left behind: STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(fileName);
                }
            } else if (Podcast_1620301674_2569879ef6_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist published by an earlier load or expand; with
                // none, it fails with ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                String playlistID = playlist.id;
                int filesResId = intent.getIntExtra(Podcast_1620301674_2569879ef6_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Podcast_1620301674_2569879ef6_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Podcast_1620301674_2569879ef6_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Podcast_1620301674_2569879ef6_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Podcast_1620301674_2569879ef6_PlaylistManager.EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty name. A null name passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                boolean needToSave = !("".equals(filename)) && intent.getBooleanExtra(Podcast_1620301674_2569879ef6_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field before use so a cancel from
                        // onStartCommand or onDestroy can reach it.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            // The four string arrays come from the resource ids in the intent and
                            // go straight to addTracks. The header fields are copied from the
                            // source playlist.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            builder.description = playlist.description;
                            builder.link = playlist.link;
                            builder.author = playlist.author;
                            builder.imageUrl = playlist.imageUrl;
                            newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during addTracks or build overrides any result, reporting
                // CANCELLED_EXPANDING with the id captured before expansion.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistID);
                    return;
                }
                if (newPlaylist != null) {
                    // Status is persisted and AudioService is notified before the broadcast, which
                    // also publishes newPlaylist as current. The save, if asked for, runs last, so
                    // its status replaces EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastPlaylistExpanded(newPlaylist);
                    if (needToSave) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistID);
                }
            } else if (Podcast_1620301674_2569879ef6_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; a null playlist or an empty name ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Podcast_1620301674_2569879ef6_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (Podcast_1620301674_2569879ef6_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads playlist from filename.
     *
     * @param filename     filename under which the playlist is stored
     * @param maxAgeMillis maximum age of the stored data, or 0 for no limit
     * @return the playlist, or null if it could not be loaded or is too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // On success the status becomes FRESH. On failure it becomes STALE, NOT_FOUND or
        // ERROR_LOADING. If the store reports cancel, the status stays LOADING and null is
        // returned. If the store reports an error, the status becomes ERROR_LOADING.
        Playlist playlist = null;
        // The new loader is kept in the field so onStartCommand and onDestroy can flag it as
        // cancelled while load runs.
        store = new Playlist.PlaylistLoader();
        if (store == null) {
            return playlist;
        }
        boolean staleData = false;
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
        try {
            // The clock is read before loading, so age counts from the start of the load. Example:
            // time 10,000 and stored timestamp 4,000 give an age of 6,000. With maxAgeMillis 5,000
            // the data is STALE; with 0 or less, any age is accepted.
            long time = System.currentTimeMillis();
            store.load(this, filename);
            if (!(store.isCancelled() || store.isFailed())) {
                long age = time - store.timestamp;
                // A stored timestamp later than the clock gives a negative age, which counts as
                // STALE whenever a positive limit is set.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = store.getPlaylist(this);
                    if (playlist != null) {
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Data that passes the age check but still yields no playlist is treated
                        // as a load error and keeps ERROR_LOADING.
                        staleData = true;
                    }
                } else {
                    staleData = true;
                    errorStatus = PlaylistStatus.STALE;
                }
            } else if (store.isFailed()) {
                staleData = true;
            }
        } catch (FileNotFoundException e) {
            staleData = true;
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            staleData = true;
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        // Every failure path funnels through here, so the status is written once and null is
        // returned.
        if (staleData) {
            setStatus(errorStatus);
            playlist = null;
        }
        return playlist;
    }

    /**
     * Replaces store with one wrapping the playlist. onDestroy and a cancel leave it alone while
     * the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // These checks run before SAVING is set, so invalid input goes straight to ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        try {
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            store.save(this, filename);
            // SAVED is written only after save returns without an IOException; other exceptions
            // propagate out of onHandleIntent.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
        }
    }

    /**
     * Every status change goes through here. This keeps the in-memory field, read by
     * onStartCommand, onDestroy and the broadcasts, in step with the persisted copy read by the
     * static queries. Call it before any broadcast that reports status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sPref = this.getSharedPreferences(Podcast_1620301674_2569879ef6_PlaylistManager.SPREF_FILE, 0);
        if (sPref != null) {
            SharedPreferences.Editor editor = sPref.edit();
            if (editor != null) {
                String statusStr = status.name();
                editor.putString(key, statusStr);
                // commit writes to disk on the calling thread, here the worker, and returns once
                // the write is done.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Podcast_1620301674_2569879ef6_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is published as current before the broadcast is sent, so a receiver that
        // calls getCurrentPlaylist finds it.
        Podcast_1620301674_2569879ef6_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(Podcast_1620301674_2569879ef6_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Podcast_1620301674_2569879ef6_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(Podcast_1620301674_2569879ef6_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast_1620301674_2569879ef6_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Podcast_1620301674_2569879ef6_PlaylistManager.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Podcast_1620301674_2569879ef6_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Podcast_1620301674_2569879ef6_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(Podcast_1620301674_2569879ef6_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(Podcast_1620301674_2569879ef6_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast_1620301674_2569879ef6_PlaylistManager.EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Podcast_1620301674_2569879ef6_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reported status is the instance field, so callers must call setStatus first. The
        // file name and playlist id are added only when non-null.
        intent.putExtra(Podcast_1620301674_2569879ef6_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Podcast_1620301674_2569879ef6_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Podcast_1620301674_2569879ef6_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

}
