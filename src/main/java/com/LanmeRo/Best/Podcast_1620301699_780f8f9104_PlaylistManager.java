/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, one intent at a time
 * on its worker thread, and reports each outcome through a local broadcast. Each step records a
 * PlaylistStatus in the volatile field and in SharedPreferences, so the static helpers can read
 * the last status from any ContextWrapper. A loaded or expanded playlist is kept in the static
 * currentPlaylist; EXPAND uses it as its base and SAVE writes it out, so both need an earlier
 * successful LOAD or a setCurrentPlaylist call. Cancel requests are handled in onStartCommand on
 * the main thread, which sets flags that the worker checks after each load or expand.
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

public class Podcast_1620301699_780f8f9104_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.LanmeRo.Best.Podcast_1620301699_780f8f9104.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.LanmeRo.Best.Podcast_1620301699_780f8f9104.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.LanmeRo.Best.Podcast_1620301699_780f8f9104.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.LanmeRo.Best.Podcast_1620301699_780f8f9104.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.LanmeRo.Best.Podcast_1620301699_780f8f9104.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.LanmeRo.Best.Podcast_1620301699_780f8f9104.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.LanmeRo.Best.Podcast_1620301699_780f8f9104.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.LanmeRo.Best.Podcast_1620301699_780f8f9104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.LanmeRo.Best.Podcast_1620301699_780f8f9104.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.LanmeRo.Best.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.LanmeRo.Best.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static so the playlist outlives this service instance, which the framework destroys once its
     * queue is empty, and stays available to the next EXPAND or SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, so it is
     * volatile; nothing here resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and by each save; onStartCommand and onDestroy mark it CANCELLED
     * unless status is SAVING.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Mirrors the last value setStatus also wrote to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast_1620301699_780f8f9104_PlaylistManager() {
        super("Podcast_1620301699_780f8f9104_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age, while a LOAD intent
     * without this extra falls back to 86400000 ms (24 hours) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1620301699_780f8f9104_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only on success and sets FRESH; every null return except cancellation
     * first sets a status that explains it (ERROR_LOADING, STALE or NOT_FOUND), and a cancelled
     * load leaves the status as LOADING for the caller to detect.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader playlistLoader = this.playlistLoader;
        if (playlistLoader == null) {
            return null;
        }
        try {
            // Taken before the load so the age is measured from when this request started, not
            // from when reading finished.
            long startTime = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            if ((this.playlistLoader.isCancelled() || this.playlistLoader.isFailed())) {
                if (this.playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // A non-positive max age accepts a saved playlist of any age
            long age = startTime - this.playlistLoader.timestamp;
            // Example: with maxAge 86400000 and a saved timestamp 90000000 ms before startTime,
            // age is 90000000, which is over the limit, so the result is STALE; a timestamp later
            // than startTime gives a negative age and is also STALE.
            if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = this.playlistLoader.getPlaylist(this);
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the same preferences file that writeStatusPref writes and returns UNKNOWN when no
     * status has been stored; a stored string that is not an enum constant name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.LanmeRo.Best.Podcast_1620301699_780f8f9104.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every ACTION_ and BROADCAST_ constant begins with this prefix, so callers can match any of
     * them with it; the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return "com.LanmeRo.Best.Podcast_1620301699_780f8f9104.PlaylistManager.";
    }

    /**
     * Sets the base used by EXPAND and SAVE without loading from a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * An empty or null filename, or a null playlist, gives ERROR_SAVING with an error broadcast;
     * otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING must be set before the loader is replaced, because onStartCommand and onDestroy
        // skip cancelling the loader while the status is SAVING.
        setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preference together so the broadcasts from this instance and the
     * static readers see the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        writeStatusPref("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String savedFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(EXTRA_FILENAME, savedFilename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Mode 0 is MODE_PRIVATE; commit() writes synchronously, so the new status can be read as soon
     * as setStatus returns.
     */
    private void writeStatusPref(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences("com.LanmeRo.Best.Podcast_1620301699_780f8f9104.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * occurred; the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the persisted status, not a live instance; onDestroy never rewrites
     * it, so a job cut short leaves LOADING, EXPANDING or SAVING stored until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method needs this manager; the framework runs onCreate before any intent
        // reaches onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels the loader only when the status is not SAVING and the loader is still loading or
        // saving, so a save in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || (!this.playlistLoader.isLoading() && !this.playlistLoader.isSaving()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        Playlist.PlaylistBuilder playlistBuilder = this.playlistExpander;
        // Cancels the expander only while it is pending or running; one that has already finished
        // is left alone.
        if (!(playlistBuilder == null || (!playlistBuilder.isPending() && !this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check so isLoadingOrExpanding is true for
                // the whole request, including the early error return.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L));
                // Cancellation is checked first and reported as CANCELLED_LOADING on the error
                // broadcast; the expander flag can also come from an earlier EXPAND handled by
                // this same instance.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                } else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // Stored before sending so receivers that call getCurrentPlaylist get the new
                    // playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A snapshot of the static playlist, so a concurrent setCurrentPlaylist cannot
                // change the base partway through the expansion.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = basePlaylist.id;
                // A missing id stays 0, which is not a valid resource id, so the getStringArray
                // call below throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns the save off; a null filename still passes here,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Checked before any building so a cancel that arrived earlier skips the work.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder takes the id and title, and the four lines below copy the
                        // rest of the base playlist's metadata onto it.
                        this.playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder playlistBuilder = this.playlistExpander;
                            playlistBuilder.description = basePlaylist.description;
                            playlistBuilder.imageUrl = basePlaylist.imageUrl;
                            playlistBuilder.author = basePlaylist.author;
                            playlistBuilder.link = basePlaylist.link;
                            // The four resource arrays go to addTracks in this order: files,
                            // titles, descriptions, track types.
                            playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel from onStartCommand or onDestroy during the build overrides a playlist
                // the builder may still have returned.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist. currentPlaylist switches to the
                // expanded one only afterwards.
                AudioService.onPlaylistExpanded(playlist);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                // The save runs on the same worker thread after the expansion broadcast, so the
                // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING when currentPlaylist or the
                // filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while another job still holds the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null && this.status != PlaylistStatus.SAVING) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf() without a start id stops the service even if intents are still queued,
            // which leads to onDestroy; the CANCEL intent itself is still passed to super and does
            // nothing in onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
