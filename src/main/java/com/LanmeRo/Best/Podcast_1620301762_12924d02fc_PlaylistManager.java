/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. Each request moves a status value through stages
 * such as LOADING, FRESH or ERROR_SAVING. setStatus keeps that status in a field and also persists
 * it to private shared preferences, so the static isExpanding-style helpers can read it from any
 * context. A loaded or expanded playlist is kept in a static field, and expand and save read it as
 * their input, so a load or setCurrentPlaylist must come first. Cancel intents are acted on in
 * onStartCommand, before queueing, so they can interrupt the request already running.
 */
package com.LanmeRo.Best;

import android.app.AlarmManager;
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

public class Podcast_1620301762_12924d02fc_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share the prefix from getActionPrefix, while the extra keys below
     * use their own fixed prefix; senders and receivers must use these exact strings.
     */
    private static final String ACTION_LOAD   = getActionPrefix()+"action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
    private static final String ACTION_SAVE   = getActionPrefix()+"action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

    /**
     * Outcome broadcasts go only to local receivers. NOT_LOADED and ERROR carry the status name in
     * EXTRA_STATUS, so a receiver can tell why the request failed.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.LanmeRo.Best.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.LanmeRo.Best.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID";

    public static String getActionPrefix() {
        return "com.LanmeRo.Best.Podcast_1620301762_12924d02fc.PlaylistManager.";
    }

    /**
     * Private preferences file that holds the last status, written by setStatus and read back by
     * readStatus.
     */
    private static final String PREFERENCES_NAME = "com.LanmeRo.Best.Podcast_1620301762_12924d02fc.PlaylistManager";

    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread, hence volatile. On any instance, cancelled is only ever set to true.
     */
    private volatile PlaylistStatus status;
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives the service, which IntentService stops when its queue empties. A
     * successful load or expand, or setCurrentPlaylist, sets it, and expand and save read it as
     * input.
     */
    private static Playlist currentPlaylist;

    public Podcast_1620301762_12924d02fc_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super(Podcast_1620301762_12924d02fc_PlaylistManager.class.getSimpleName());
        this.status = PlaylistStatus.UNKNOWN;
    }

    /** Creates (but does not start) an Intent for loading a playlist in a background service. */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast_1620301762_12924d02fc_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFile);
        // A max age of 0 turns off the age check in loadPlaylist, so this intent loads the file
        // however old it is.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }


    /**
     * @param playlistFile the name of the Playlist file
     * @param maxAgeMillisecs maximum age of playlist file (in milliseconds)
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // now is read before the load, so the age is measured from when the read began.
                long now = System.currentTimeMillis();
                    // read playlist only if playlist file is not too old
                loader.load(this, playlistFile);
                // If open() was cancelled, no status is set here: status stays LOADING and null is
                // returned. A failed open() records ERROR_LOADING.
                if (!loader.isCancelled() && ! loader.isFailed()) {
                    // Example: now 10000 and a file timestamp of 4000 give age 6000. With
                    // maxAgeMillisecs 5000 the status becomes STALE and null is returned, while a
                    // limit of 0 skips the check.
                    long age = (now - loader.timestamp);
                    // A negative age, meaning a timestamp later than now, also counts as stale
                    // whenever a limit is set.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = loader.getPlaylist(this);
                        if (playlist != null) {
                            this.setStatus(PlaylistStatus.FRESH);
                            // AudioService receives the playlist before onHandleIntent broadcasts
                            // PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                    }
                } else if (loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfException) {
                // A missing file is reported as NOT_FOUND, distinct from ERROR_LOADING, so
                // receivers can tell the two apart.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Works from any ContextWrapper with no running service, and gives UNKNOWN until setStatus has
     * stored a value. A stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                        PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFERENCE_KEY)) {
            String statusName = prefs.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Lets callers supply the playlist that a later expand or save intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, and an IOException all end in ERROR_SAVING and an
     * error broadcast carrying the filename. Only a completed save reaches SAVED and
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && ! "".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced while status is SAVING, so a cancel in onStartCommand
            // or onDestroy leaves this save running.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }

        if (! success) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Every change is also committed to preferences, so the static status helpers see it from
     * other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writePreference(STATUS_PREFERENCE_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writePreference(String name, PlaylistStatus value) {
        SharedPreferences prefs =
                this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so the value is stored before setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The status name is always attached, so callers must set status first. Filename and playlist
     * ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status, not a live instance, so they report the last stage
     * written even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, and onCreate runs before any intent is
        // handled, so it is ready for them.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On teardown, a pending or running loader is marked cancelled unless a save is in
        // progress, and a pending or running expander is cancelled.
        if (this.status != PlaylistStatus.SAVING) {
                if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                    this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // IntentService calls this on its worker thread, one intent at a time in arrival
            // order.
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day (AlarmManager.INTERVAL_DAY, 86,400,000
                // ms); createLoadIntent passes 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                // A null or empty name fails at once with ERROR_LOADING, before any loader is
                // made.
                if (playlistFile == null || "".equals(playlistFile)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFile, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFile, maxAgeMillisecs);
                    // Cancellation is checked after loading returns, so it wins even over a
                    // playlist that loaded: the result is dropped and CANCELLED_LOADING goes out
                    // as an error broadcast.
                    if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(playlistFile, null);
                    } else if (playlist == null) {
                            // The status extra tells receivers why: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(Podcast_1620301762_12924d02fc_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(Podcast_1620301762_12924d02fc_PlaylistManager.EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(Podcast_1620301762_12924d02fc_PlaylistManager.EXTRA_FILENAME, playlistFile);
                            this.broadcastManager.sendBroadcast(broadcast);
                    } else  {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist the last load, expand or
                // setCurrentPlaylist left; with none, ERROR_EXPANDING is broadcast without an ID.
                Playlist inputPlaylist = currentPlaylist;
                Playlist outputPlaylist = null;
                String playlistId = null;
                if (inputPlaylist != null) {
                    playlistId = inputPlaylist.id;
                    // Each ID names a string-array resource. A missing extra gives 0, which is
                    // never a valid resource ID, so getStringArray would throw
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty. A null filename
                    // passes this test and then ends in ERROR_SAVING inside savePlaylist.
                    boolean saveAfterExpanding = (! "".equals(playlistFile)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that has already arrived stops the work before any resources are
                    // read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Track, position, repeat and shuffle settings carry over from the
                                // old playlist into the expanded one.
                                expander.currentTrack = inputPlaylist.currentTrack;
                                expander.repeatMode = inputPlaylist.repeatMode;
                                expander.trackPosition = inputPlaylist.trackPosition;
                                expander.shuffleMode = inputPlaylist.shuffleMode;
                                outputPlaylist = expander.addTracks(
                                        filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that reached the expander during building takes precedence over a
                    // built result.
                    if ((expander != null && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (outputPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(outputPlaylist);
                        if (outputPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers reading
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = outputPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after EXPANDED is broadcast, so status moves on to SAVED
                        // or ERROR_SAVING and a second broadcast follows.
                        if (saveAfterExpanding) {
                            this.savePlaylist(outputPlaylist, playlistFile);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current playlist; with none, savePlaylist reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, playlistFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it for the
     * worker. A cancel can therefore reach the request in progress through the volatile flag, the
     * loader state and the expander. A loader is left alone while saving, and stopSelf then ends
     * the service.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null && this.status != PlaylistStatus.SAVING) {
                    this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
