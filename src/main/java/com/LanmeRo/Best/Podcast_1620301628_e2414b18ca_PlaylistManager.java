/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager. Each status
 * change is kept both in the volatile status field and in private SharedPreferences, so other
 * components can poll it with readStatus, isLoading, isSaving or isExpanding. A load stores its
 * result in the static currentPlaylist before broadcasting LOADED. An expand reads that playlist,
 * builds a larger one from string-array resources, replaces it, and may save it. Cancel intents
 * are caught in onStartCommand on the main thread, which flags the running loader or expander.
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

public class Podcast_1620301628_e2414b18ca_PlaylistManager extends IntentService {
    /**
     * Broadcast actions sent through LocalBroadcastManager; ERROR and NOT_LOADED carry the status
     * name in the STATUS extra, and all but EXPANDED can carry the filename.
     */
    public static final String SAVED = "com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR = "com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.broadcast.ERROR";
    public static final String LOADED = "com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String NOT_LOADED = "com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXPANDED = "com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Set in onCreate, so every broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Request actions; onHandleIntent dispatches LOAD, SAVE and EXPAND, while CANCEL is acted on
     * only in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager.action.CANCEL";

    /**
     * Also the SharedPreferences file name for the persisted status and, via getActionPrefix, the
     * common prefix of every action and broadcast string above; the EXTRA_ keys use a different
     * prefix.
     */
    private static final String PREFS_NAME = "com.LanmeRo.Best.Podcast_1620301628_e2414b18ca.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String EXTRA_FILENAME = "com.LanmeRo.Best.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.LanmeRo.Best.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Zero or negative disables the age check in loadPlaylist; when this extra is absent, a LOAD
     * defaults to 86,400,000 ms, i.e. 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast read it
     * on the worker thread, and onStartCommand and onDestroy read it on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The most recent loader and builder, written on the worker thread and reached from the main
     * thread so that a cancel can flag them while they run.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Shared by all callers in the process through the static accessors; LOAD sets it, EXPAND
     * reads and replaces it, SAVE writes it out.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL in onStartCommand and checked by LOAD and EXPAND; it is not reset within an
     * instance.
     */
    private volatile boolean cancelled;

    public Podcast_1620301628_e2414b18ca_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast_1620301628_e2414b18ca_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit, unlike
     * the 24-hour default used when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast_1620301628_e2414b18ca_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // No age limit.
        return loadIntent;
    }

    /**
     * Returns null when the file is stale, not found, unreadable, or the loader was cancelled or
     * failed. A failed loader sets ERROR_LOADING; a cancelled one sets no status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading so onStartCommand or onDestroy can mark it cancelled
        // mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so the age does not include the time the
                // load itself takes.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // timeNow, age is 90,000,000 and the file is STALE; a timestamp later than
                    // timeNow gives a negative age and is also STALE, while maxAgeMillis 0 skips
                    // the check.
                    long age = timeNow - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Age ok or max age not specified.
                    playlist = loader.getPlaylist(this);
                    if (playlist != null) {
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation and broadcasts LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value rather than an instance field, so any ContextWrapper in the
     * process can call it, even while no service instance exists; with nothing stored it returns
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Every action and broadcast string in this class starts with this prefix, so a receiver can
     * match them by prefix.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Lets other code install the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Podcast_1620301628_e2414b18ca_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and also in isSaving, so during an expand both methods return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Podcast_1620301628_e2414b18ca_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Podcast_1620301628_e2414b18ca_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Save status in the shared preferences.
    private void setStatus(PlaylistStatus status) {
        // The field is updated before persisting because broadcastError reads it; callers must
        // therefore call setStatus before broadcastError.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    // Save status so it can be read in the user-interface context.
    private void saveStatus(String id, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(id, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING;
        // broadcastError leaves out a null filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one wrapping this playlist; since status is now SAVING,
        // onStartCommand and onDestroy will not flag it as cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra comes from the status field, so the caller sets the error status first;
     * null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving, so destroying the service mid-save does not mark it
        // cancelled; a running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, handling one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the extras are read, so isLoading reports true for the whole request,
                // including the empty-filename error path.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && ! "".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over the result: even a playlist that loaded, and that
                    // AudioService was already given, is not broadcast as LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // currentPlaylist is set before sending so a receiver can fetch the
                            // playlist with getCurrentPlaylist; the broadcast itself carries only
                            // the filename and the id.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPlaylist;  // For in-process communication.
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The STATUS extra gives the reason set by loadPlaylist: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without touching the
                    // file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on currentPlaylist, so a LOAD or setCurrentPlaylist must have
                // supplied one first; otherwise it ends in ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String playlistId = playlist.id;
                    // All four resource ids default to 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException if an extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string counts as no filename; a null filename with save set
                    // still goes to savePlaylist, which reports ERROR_SAVING.
                    final boolean noFilename = "".equals(filename);
                    final boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Build from the current playlist.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.description);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.tags = playlist.tags;
                                expander.expiryDate = playlist.expiryDate;
                                expander.basepath = playlist.basepath;
                                expander.bookmark = playlist.bookmark;
                                expandedPlaylist =
                                        expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder may have been cancelled from onStartCommand or onDestroy while
                    // it ran; in that case nothing is published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // Order: status EXPANDED, AudioService notified, currentPlaylist replaced,
                    // EXPANDED broadcast, then the optional save, which moves the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;  // For in-process communication.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (! noFilename && save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if it holds nothing, savePlaylist
                // turns this SAVING into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request, before the intent is queued, so a
        // cancel can reach work already running on the worker thread; the CANCEL intent is still
        // passed on, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // A loader that is saving is not flagged, so a save in progress is not cut short by a
            // cancel.
            if (loader != null && status != PlaylistStatus.SAVING) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
