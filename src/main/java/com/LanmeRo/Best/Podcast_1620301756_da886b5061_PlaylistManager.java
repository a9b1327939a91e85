/*
 * Loads, expands and saves a podcast playlist on the IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a file through
 * loadPlaylist, EXPAND rebuilds the static currentPlaylist from four string-array resources, and
 * SAVE writes currentPlaylist through savePlaylist. Each status change goes through setStatus,
 * which keeps it in the status field and in shared preferences, so static helpers such as
 * readStatus and isExpanding can check progress without the service instance. CANCEL is handled in
 * onStartCommand on the calling thread: it sets the cancelled flag and cancels the active loader
 * and builder, which the worker checks after each step.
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

public class Podcast_1620301756_da886b5061_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread builds with it while onStartCommand and onDestroy, on the
     * main thread, may cancel it.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Replaced on each loadPlaylist or savePlaylist call; other threads cancel it by setting its
     * state directly.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Last status passed to setStatus; error and not-loaded broadcasts send its name as the STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives this service instance; LOAD and EXPAND replace it, EXPAND and SAVE
     * read it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and never reset here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours and applies only when the extra is
                // absent; newLoadIntent passes 0, which turns the age check in loadPlaylist off.
                long maxAgeMillis = intent.getLongExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // The result counts only if neither this service's flag nor the loader's or
                    // builder's own state shows a cancel; otherwise CANCELLED_LOADING is reported
                    // whatever loadPlaylist returned.
                    if (!this.cancelled && (this.playlistStore == null || !this.playlistStore.isCancelled()) && (this.playlistBuilder == null || !this.playlistBuilder.isCancelled())) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist changes only on a load that succeeded and was not
                            // cancelled.
                            Podcast_1620301756_da886b5061_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                            return;
                        }
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            if ("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist; with none, the error broadcast below
                // carries neither a filename nor an id.
                Playlist source = Podcast_1620301756_da886b5061_PlaylistManager.currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    int filesResId = intent.getIntExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME");
                    // A null filename passes the first test, since "".equals(null) is false, so a
                    // save can be requested without a name; savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    // Cancellation is checked here only before building; a cancel during the build
                    // is caught by the builder check below.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The new builder goes into the field before building so that a CANCEL
                            // arriving mid-build reaches this builder rather than an older one.
                            this.playlistBuilder = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (this.playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = this.playlistBuilder;
                                builder.imageUrl = source.imageUrl;
                                builder.description = source.description;
                                builder.author = source.author;
                                builder.link = source.link;
                                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled during the build overrides its result, even a non-null
                    // one.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(expanded);
                        // The broadcast goes out before any save, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        Podcast_1620301756_da886b5061_PlaylistManager.currentPlaylist = expanded;
                        expandedIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        // Saving runs setStatus again, so the stored status ends as SAVED or
                        // ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, fileName);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if ("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again on its valid path; with no current playlist or no
                // filename it ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Podcast_1620301756_da886b5061_PlaylistManager.currentPlaylist,
                        intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME"));
            }
            // The CANCEL action is handled in onStartCommand.
        }
    }

    public Podcast_1620301756_da886b5061_PlaylistManager() {
        // IntentService names its worker thread after this string.
        super(Podcast_1620301756_da886b5061_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit LOAD intent for this service; a max age of 0 accepts the file whatever
     * its timestamp.
     */
    static Intent newLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.action.LOAD", null, context, Podcast_1620301756_da886b5061_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when reading is cancelled or failed, or when the file is stale, missing or
     * unreadable. A cancelled read leaves the status unchanged; the other cases set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // A fresh loader per call, held in the field so CANCEL and onDestroy can reach it while
        // load runs.
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                // Taken before load, so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, fileName);
                if (this.playlistStore.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (this.playlistStore.isCancelled() || this.playlistStore.isFailed()) {
                    return playlist;
                }

                // Example: with maxAgeMillis 86400000 and a timestamp 25 hours old, age is
                // 90000000, which exceeds the limit, so STALE; a timestamp in the future gives a
                // negative age and is also STALE, while maxAgeMillis of 0 or less skips the test.
                long age = now - this.playlistStore.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = this.playlistStore.getPlaylist(this);
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before onHandleIntent checks for cancellation, so it
                // can receive a playlist that is then reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException notFound) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager", 0);
        // A missing key gives UNKNOWN; a present value goes through PlaylistStatus.valueOf, which
        // throws IllegalArgumentException for any string that is not a constant name, and
        // writeStatus only ever stores name().
        return sharedPreferences == null || !sharedPreferences.contains("STATUS") ? defaultStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", defaultStatus.name()));
    }

    public static String getActionPrefix() {
        // Common prefix of the action and broadcast strings used by this service.
        return "com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast_1620301756_da886b5061_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A missing playlist or a null or empty filename is reported as ERROR_SAVING without
        // touching the loader.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onStartCommand and onDestroy leave this loader alone, so a
            // CANCEL does not cut a save short.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Every status change passes through here, keeping the field and the stored copy in step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        writeStatus("STATUS", playlistStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus playlistStatus) {
        // Mode 0 is private mode; the same preferences name is read by readStatus.
        SharedPreferences sharedPreferences = getSharedPreferences("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Uses the status field at the time of the call, so setStatus must run first; filename and id
     * are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status, which stays until the next setStatus, so it can still read
     * EXPANDING after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Same stored value as isExpanding; true for LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING or EXPANDING, again from the stored status.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which runs before any onHandleIntent, so every broadcast has a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only mid-load or mid-save and only when status is not SAVING, so
        // a save in progress is left to finish.
        if (!(status == PlaylistStatus.SAVING || playlistStore == null)) {
            if (playlistStore.isLoading() || playlistStore.isSaving()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // A pending or running builder is cancelled so an EXPAND in progress reports
        // CANCELLED_EXPANDING.
        if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy, which lets
        // CANCEL take effect at once instead of waiting in the queue.
        if (intent != null && "com.LanmeRo.Best.Podcast_1620301756_da886b5061.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null && status != PlaylistStatus.SAVING) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
