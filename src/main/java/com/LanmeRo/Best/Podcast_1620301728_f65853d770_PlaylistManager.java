/*
 * Runs playlist work on an IntentService worker thread: load intents read a saved playlist from a
 * file, expand intents build a fuller playlist from the current one plus four string-array
 * resources, and save intents write the current playlist to a file. Every state change goes
 * through setStatus, which keeps the status both in a volatile field and in private shared
 * preferences, so static helpers such as readStatus and isExpanding can report progress to other
 * components. The static currentPlaylist is shared between requests: a successful load or expand
 * replaces it, and expand and save both read it, so a load or setCurrentPlaylist must come first.
 * Results go out as local broadcasts carrying the file name, playlist id or status name, and a
 * cancel intent is acted on in onStartCommand rather than in the queue.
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

/**
 * Manages loading, expanding, and saving of playlists.
 */
public class Podcast_1620301728_f65853d770_PlaylistManager extends IntentService {
    /**
     * Compared with file names so that an empty name is rejected like a missing one by load and
     * save.
     */
    private static final String EMPTY_STRING = "";
    private static final String PACKAGE = "com.LanmeRo.Best.Podcast_1620301728_f65853d770";
    /**
     * Action strings are built on PACKAGE while extra keys use this shorter prefix, so senders and
     * receivers must use these same constants.
     */
    private static final String EXTRA_PACKAGE = "com.LanmeRo.Best";
    /**
     * Name of the private preferences file that holds the status; getPrefsName exposes it with a
     * trailing dot.
     */
    private static final String PREFS_NAME = PACKAGE + ".PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private static final String ACTIVITY = "PlaylistManager";
    private static final String ACTION_LOAD = PACKAGE + "." + ACTIVITY + ".action.LOAD";
    private static final String ACTION_SAVE = PACKAGE + "." + ACTIVITY + ".action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE + "." + ACTIVITY + ".action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE + "." + ACTIVITY + ".action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = PACKAGE + "." + ACTIVITY + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE + "." + ACTIVITY + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = PACKAGE + "." + ACTIVITY + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = PACKAGE + "." + ACTIVITY + ".broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = PACKAGE + "." + ACTIVITY + ".broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME = EXTRA_PACKAGE + "." + ACTIVITY + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + "." + ACTIVITY + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + "." + ACTIVITY + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + "." + ACTIVITY + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + "." + ACTIVITY + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + "." + ACTIVITY + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MS = EXTRA_PACKAGE + "." + ACTIVITY + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PACKAGE + "." + ACTIVITY + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + "." + ACTIVITY + ".extra.PLAYLIST_ID";

    // Default maximum playlist age in milliseconds when the load intent gives none.
    private static final long MAX_PLAYLIST_AGE_MS = 1000 * 60 * 60 * 24;

    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile; it is only ever set to true here, so once set, later load and expand
     * requests in this instance report cancellation.
     */
    private volatile boolean cancelRequested;
    /**
     * The builder and loader of the request in progress are kept in fields so onStartCommand and
     * onDestroy can cancel them from another thread.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Static, so it outlives this service instance and is shared with every caller of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before they send.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Creates the playlist IntentService.
     */
    public Podcast_1620301728_f65853d770_PlaylistManager() {
        super("Podcast_1620301728_f65853d770_PlaylistManager");
    }

    /**
     * Helper for building intents to load playlists.
     *
     * @param context Context to pass intent to.
     * @param fileName File name of the playlist to load.
     * @return New empty Intent to start a playlist load.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        // A max age of 0 turns off the age check in loadPlaylist; the one-day default in
        // onHandleIntent applies only when this extra is missing altogether.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1620301728_f65853d770_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);

        return intent;
    }

    /**
     * Loads a previously-expanded playlist.
     *
     * @param name Name of file to load.
     * @param maxAgeMilliseconds If > 0, maximum age (in milliseconds) for the loaded
     * playlist.  If the playlist is older than [maxAge] milliseconds,
     * this method will fail.
     * @return Loaded playlist.
     */
    private Playlist loadPlaylist(String name, long maxAgeMilliseconds) {
        // Stays null unless the file loads, passes the age check and yields a playlist; the status
        // set below tells the caller which case happened.
        Playlist loaded = null;

        // only honor the maxAge parameter if it's > 0.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The start time is taken before loading, so the age is how old the saved
                // timestamp was when the request began. With the one-day default of 86,400,000 ms,
                // a file stamped 90,000,000 ms before startTime gives age 90,000,000 and is marked
                // STALE; a timestamp later than startTime gives a negative age and is stale too.
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, name);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = startTime - playlistLoader.timestamp;
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        loaded = playlistLoader.getPlaylist(this);
                        if (loaded != null) {
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the playlist before onHandleIntent sends
                            // the loaded broadcast.
                            AudioService.onPlaylistLoaded(loaded);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                    }
                }
                else if (!playlistLoader.isCancelled()) {
                    // Only a failure that is not a cancel counts as a load error; a cancelled load
                    // leaves the status at LOADING for onHandleIntent to turn into
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, apart from other read errors,
                // because this narrower catch comes before IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    /**
     * Reads the last status stored in the preferences.
     *
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when the key was never written; valueOf needs the stored string to
        // be an exact PlaylistStatus name, which is what writeStatus stores.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    // Returns the preferences name followed by a dot.
    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    /**
     * Sets the current playlist.
     *
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist that later expand and save requests read from.
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the named file through a new PlaylistLoader, then records SAVED and
     * broadcasts the name. A null playlist, a null or empty name, or an IOException all fall
     * through to ERROR_SAVING and an error broadcast carrying the name, which may be null.
     */
    private void savePlaylist(Playlist playlist, String name) {
        if (playlist != null && name != null && !EMPTY_STRING.equals(name)) {
            setStatus(PlaylistStatus.SAVING);

            // pass the playlist we read in to the loader to save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, name);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(name);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(name, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field and the preferences are updated together so local broadcasts and readStatus
        // callers in other components see the same status.
        status = newStatus;
        writeStatus(PREFS_STATUS, newStatus);
    }

    // Broadcasts the fact that we finished saving a playlist.
    private void broadcastSaved(String name) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, name);
        broadcaster.sendBroadcast(intent);
    }

    // Writes the current status to the preferences store so clients can keep
    // track of our progress.
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and the worker goes on.
                editor.commit();
            }
        }
    }

    // Broadcasts specific error information. Either one of name or playlistId
    // may be null, or both may be non-null.
    private void broadcastError(String name, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status field, so the caller must set the specific error status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (name != null) {
            intent.putExtra(EXTRA_FILENAME, name);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Gets the current playlist.
     *
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context Context used to read the status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context Context used to read the status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context Context used to read the status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster has to exist before any intent is handled, since every result path sends
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a running load or save, unless a save is in progress.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A builder that is running or still pending is cancelled so expand work does not go on
        // after the service is destroyed.
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    // Handles load, expand and save requests; failures are broadcast as errors.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final String name;

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the name is checked, so a missing name goes LOADING
                // then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                name = intent.getStringExtra(EXTRA_FILENAME);

                // A missing extra defaults to one day; buildLoadIntent sends 0, which turns the
                // age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, MAX_PLAYLIST_AGE_MS);

                Playlist loaded = null;
                if (name != null && !EMPTY_STRING.equals(name)) {
                    loaded = loadPlaylist(name, maxAge);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(name, null);
                    return;
                }

                // If a cancel was requested, or the loader or builder was
                // cancelled, report it.
                if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    // Cancellation is tested before the null result, so a cancelled load sends an
                    // error broadcast with CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(name, null);
                    return;
                }
                else if (loaded == null) {
                    // Not-loaded covers STALE, NOT_FOUND and ERROR_LOADING; receivers tell these
                    // apart by the status extra.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, name);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
                else {
                    if (loaded != null) {
                        Intent success = new Intent();
                        success.setAction(ACTION_PLAYLIST_LOADED);
                        success.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so a receiver that
                        // calls getCurrentPlaylist sees the new one.
                        currentPlaylist = loaded;
                        success.putExtra(EXTRA_FILENAME, name);
                        success.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcaster.sendBroadcast(success);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from whatever a load or setCurrentPlaylist left in the shared
                // field; with none, it fails at once with an error carrying neither name nor id.
                Playlist readIn = Podcast_1620301728_f65853d770_PlaylistManager.currentPlaylist;
                if (readIn == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expanded = null;
                boolean saveAfter = false;
                String playlistId = readIn.id;
                // Each resource id defaults to 0 when absent; the four arrays are read in the same
                // order they are passed to addTracks.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                name = intent.getStringExtra(EXTRA_FILENAME);
                // A null name passes this test, so the save flag is still read; savePlaylist then
                // rejects the null name and reports ERROR_SAVING.
                if (!EMPTY_STRING.equals(name)) {
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, readIn.id);
                    return;
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field before use so a cancel from another
                        // thread can reach it; id and title come from the loaded playlist, and
                        // author, description and image URL are copied below.
                        playlistBuilder = new Playlist.PlaylistBuilder(readIn.id, readIn.title);
                        if (playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistBuilder.author = readIn.author;
                            playlistBuilder.description = readIn.description;
                            playlistBuilder.imageUrl = readIn.imageUrl;

                            expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If the builder was cancelled, report it and stop.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (expanded == null) {
                    // Covers a null result from build as well as the case where no Resources were
                    // available.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before the broadcast below.
                    AudioService.onPlaylistExpanded(expanded);

                    // post a message letting them know we successfully
                    // expanded.
                    if (expanded != null) {
                        Intent success = new Intent();
                        success.setAction(ACTION_PLAYLIST_EXPANDED);
                        success.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        success.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(success);
                    }

                    // Saving runs on the same worker thread after the expanded broadcast, writing
                    // the new playlist under the name from the intent.
                    if (saveAfter) {
                        savePlaylist(expanded, name);
                        return;
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // The playlist saved is the shared one as it stands when this intent runs, which
                // may be the result of an earlier expand.
                setStatus(PlaylistStatus.SAVING);
                name = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Podcast_1620301728_f65853d770_PlaylistManager.currentPlaylist, name);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread as the intent arrives, before IntentService queues
                // it, so it can stop work the worker thread is already doing.
                cancelRequested = true;
                // A loader that is saving is left alone so a save in progress is not cut off.
                if (playlistLoader != null && status != PlaylistStatus.SAVING) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels any loader or builder still
                // running.
                stopSelf();
            }
        }

        // The cancel intent is still passed to super, so it is queued and reaches onHandleIntent,
        // where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

}
