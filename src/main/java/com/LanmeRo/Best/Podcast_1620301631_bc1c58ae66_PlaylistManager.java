/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks from string-array resources, and SAVE writes the
 * current playlist to a file. Each step records progress through setStatus, which keeps the status
 * in a volatile field and in private SharedPreferences, so the static getStatus helpers can read
 * it from any context. Results go out as local broadcasts. A successful load or expand replaces
 * the static current playlist that EXPAND and SAVE read. CANCEL is acted on in onStartCommand on
 * the main thread, which can interrupt a LOAD or EXPAND running on the worker thread.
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

public class Podcast_1620301631_bc1c58ae66_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread to decide whether a save is in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so once set, every later LOAD or EXPAND
     * handled by this service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Replaced on each load or save so onStartCommand and onDestroy can mark the running one
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    public Podcast_1620301631_bc1c58ae66_PlaylistManager() {
        super(Podcast_1620301631_bc1c58ae66_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when the age limit is above zero; without the extra, onHandleIntent falls back to one day.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301631_bc1c58ae66.PlaylistManager.action.LOAD",
            null, context, Podcast_1620301631_bc1c58ae66_PlaylistManager.class);

        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every action and broadcast action string in this class begins with this prefix; the extra
     * keys do not.
     */
    public static String packagePrefix() {
        return "com.LanmeRo.Best.Podcast_1620301631_bc1c58ae66.PlaylistManager.";
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader reports busy
     * or finished after prepare. A loader that failed sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading so the age is measured from when the request
                // began, not after a slow read.
                long millisecNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For example, with a one-day limit of 86,400,000 ms and a file timestamp
                    // 90,000,000 ms old, the age exceeds the limit and the result is STALE; a
                    // timestamp in the future gives a negative age and is also treated as stale.
                    long fileAgeInMillisecs = millisecNow - loader.timestamp;
                    if (maxAgeInMillisecs > 0 && (fileAgeInMillisecs < 0 || fileAgeInMillisecs > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    if (playlist != null) {
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // as current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every status change goes through here so the field used by broadcastError and the stored
     * value read by getStatus stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences("com.LanmeRo.Best.Podcast_1620301631_bc1c58ae66.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, value.name());
                // commit writes synchronously on the calling worker thread, so the stored status
                // is persisted before the next step of the handler runs.
                sharedPrefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.LanmeRo.Best.Podcast_1620301631_bc1c58ae66.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * SAVING is set before saving because onStartCommand and onDestroy leave the loader alone
     * while the status is SAVING, so a cancel cannot interrupt a write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status extra is read from the field, so callers must call setStatus before this; each
     * caller here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.LanmeRo.Best.Podcast_1620301631_bc1c58ae66.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come from name(), so valueOf
     * maps them back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.LanmeRo.Best.Podcast_1620301631_bc1c58ae66.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            String key = "STATUS";
            if (sharedPrefs.contains(key)) {
                playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Static, so it outlives service instances: LOAD and EXPAND set it on success, and EXPAND and
     * SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here because onCreate runs before any intent is handled, and every broadcast
        // method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, unlike onHandleIntent, which handles queued
     * intents one at a time; this lets CANCEL act while an earlier intent is still being
     * processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.Podcast_1620301631_bc1c58ae66.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // The loader is not marked cancelled during SAVING so that a save in progress can
                // finish writing.
                if (loader != null && status != PlaylistStatus.SAVING) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();

            }
        }
        // The super call queues every intent, CANCEL included; onHandleIntent does nothing with
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The same rule as CANCEL: a pending or running load is stopped, but a save is not.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.Podcast_1620301631_bc1c58ae66.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // 1000*60*60*24 is 86,400,000, well within int range before it is widened to long.
                long MILLISECS_IN_DAY = 1000*60*60*24;
                final String filename = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME");
                long maxAgeInMillisecs = intent.getLongExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", MILLISECS_IN_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Any of three cancel signals, the service flag, the loader or the builder,
                    // turns the outcome into CANCELLED_LOADING and replaces whatever status
                    // loadPlaylist set.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.LanmeRo.Best.Podcast_1620301631_bc1c58ae66.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra carries the reason loadPlaylist recorded, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(broadcastIntent);

                        }
                        else {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.LanmeRo.Best.Podcast_1620301631_bc1c58ae66.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is stored before the broadcast so receivers
                                // that call getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            }
            else if ("com.LanmeRo.Best.Podcast_1620301631_bc1c58ae66.PlaylistManager.action.EXPAND".equals(action)) {
                // The playlist to expand is the static current one, so a LOAD or an earlier EXPAND
                // must have succeeded first; otherwise this ends in ERROR_EXPANDING with no ids.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist parentPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (parentPlaylist != null) {
                    String playlistId = parentPlaylist.id;
                    int filesResId = intent.getIntExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check; if saving was requested,
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before building returns at once and reports the parent
                    // id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylist.id);
                        return;
                    }
                    else if (parentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            builder = new Playlist.PlaylistBuilder(parentPlaylist.id, parentPlaylist.title);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new playlist keeps the parent's id, type, description and
                                // track types, and only its track list comes from the four
                                // resource arrays.
                                builder.key = parentPlaylist.id;
                                builder.type = parentPlaylist.type;
                                builder.description = parentPlaylist.description;
                                builder.trackTypes = parentPlaylist.trackTypes;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during the build wins over any result it returned.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; then the current playlist is replaced and
                        // PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.LanmeRo.Best.Podcast_1620301631_bc1c58ae66.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving changes the stored status from EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if ("com.LanmeRo.Best.Podcast_1620301631_bc1c58ae66.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME");
                // Saves the static current playlist; if none is set, savePlaylist records
                // ERROR_SAVING and sends an error broadcast.
                savePlaylist(getCurrentPlaylist(), filename);

            }
            else if ("com.LanmeRo.Best.Podcast_1620301631_bc1c58ae66.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
