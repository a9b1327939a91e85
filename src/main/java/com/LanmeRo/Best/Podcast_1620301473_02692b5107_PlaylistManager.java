/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step first records a PlaylistStatus in a
 * volatile field and in SharedPreferences, so static helpers such as readStatus and isExpanding
 * can report progress to other components without a service instance. A LOAD reads a file through
 * Playlist.PlaylistLoader and, on success, stores the result in the static currentPlaylist. An
 * EXPAND builds a new playlist from that current one plus four string-array resources and may save
 * it; a SAVE writes currentPlaylist to a file. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the running loader or builder so the worker sees it once its step returns.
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

public class Podcast_1620301473_02692b5107_PlaylistManager extends IntentService
{

    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    static final String ACTION_LOAD = "com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.action.LOAD";
    static final String ACTION_CANCEL = "com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.action.CANCEL";
    static final String ACTION_SAVE = "com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.action.EXPAND";

    /**
     * The four resource-id extras feed EXPAND; the others carry the load age limit, the
     * save-after-expand flag and the file name, and in broadcasts the status name and playlist id.
     */
    static final String EXTRA_FILES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILENAME = "com.LanmeRo.Best.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.LanmeRo.Best.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Replies sent through LocalBroadcastManager: LOADED and EXPANDED carry the playlist id,
     * NOT_LOADED and ERROR carry the status name.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager.broadcast.ERROR";

    /**
     * SharedPreferences file that keeps the last status under PREF_STATUS, so it outlives this
     * service instance.
     */
    public static final String PREFS_NAME = "com.LanmeRo.Best.Podcast_1620301473_02692b5107.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so a CANCEL or onDestroy on the main thread can flag the loader or builder
     * the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a CANCEL in onStartCommand; LOAD checks it after loading and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it survives between intents and service instances; successful LOAD and EXPAND
     * replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Podcast_1620301473_02692b5107_PlaylistManager()
    {
        // The name passed to super names the worker thread that runs onHandleIntent.
        super("Podcast_1620301473_02692b5107_PlaylistManager");
    }

    /**
     * Builds an intent that asks this service to load the playlist stored in the given file.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1620301473_02692b5107_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so an old file still
        // loads; without this extra, onHandleIntent would default to 86400000 ms (24 hours).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist from disk. When maxAgeMilliseconds is positive, a playlist
     * older than that is not used.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        // Stored in the field before loading so onStartCommand and onDestroy can flag it cancelled
        // mid-read.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before the read, so age is measured from the moment the
                // request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Only a load that finished without cancellation is judged; otherwise the status
                // stays LOADING, null is returned, and onHandleIntent detects the cancel.
                if (!loader.isCancelled() && !loader.isRunning()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMilliseconds 86400000 and a file timestamp 25 hours
                    // before now, age is 90000000, so the status becomes STALE and null is
                    // returned; a timestamp after now gives a negative age and is also STALE.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        if (playlist != null) {
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears of the playlist here, before onHandleIntent
                            // broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets NOT_FOUND, which is kept apart from read errors; listeners
                // then receive it in the NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than a field, so callers without the service instance see
     * the last value written by setStatus; if nothing was stored, it returns UNKNOWN. The stored
     * text must match a PlaylistStatus constant name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefsName()
    {
        // Returns PREFS_NAME with one trailing period, which differs from the preferences file
        // name that readStatus and storeStatus open.
        return PREFS_NAME + ".";
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Podcast_1620301473_02692b5107_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save the playlist to disk at the given filename
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING report
        // below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is set before the loader is created; onStartCommand and onDestroy do not flag
            // the loader cancelled while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps a successful save from falling through to the error report.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or an IOException; the error broadcast carries ERROR_SAVING
        // because setStatus runs first.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change goes to the field, which this service's broadcasts read, and to
     * SharedPreferences, which the static helpers read.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    /**
     * Send an intent that playlist was saved
     */
    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker moves on
                // and a readStatus call elsewhere sees it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so every caller sets the error status before
        // calling; filename and playlistId are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read SharedPreferences on each call, so they reflect the last setStatus from
     * any instance, including one that has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is still loading or saving is flagged cancelled when the service is
        // destroyed, unless the status is SAVING.
        if (status != PlaylistStatus.SAVING
            && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistBuilder != null) {
            // The builder is cancelled only while it is running or pending; a finished builder is
            // left as is.
            if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on its worker thread, one intent at a time, in the order the
        // intents were started.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding is true for the whole read,
                // including the bad-filename path.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // After loading, cancellation is checked from three places: the CANCEL flag,
                    // the loader state and a builder left by an earlier expand. Any of them
                    // discards the result.
                    if (cancelled || (loader != null && loader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        playlist = null;
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // no playlist could be loaded
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so listeners can tell why nothing loaded.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist that later
                            // EXPAND and SAVE requests use.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist from an earlier LOAD or from setCurrentPlaylist; with
                // none, the else branch reports ERROR_EXPANDING with no id.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String id = source.id;
                    // Callers must supply all four resource ids; the default 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test; savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // An earlier CANCEL stops the expansion before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is kept in the field so a CANCEL or onDestroy can cancel
                            // it mid-build; the new playlist keeps the source id and title.
                            playlistBuilder = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistBuilder builder = playlistBuilder;
                                // Link, type, description and image URL are copied from the
                                // source, so the expanded playlist keeps its metadata.
                                builder.link = source.link;
                                builder.type = source.type;
                                builder.description = source.description;
                                builder.imageUrl = source.imageUrl;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build discards the result even when build returned a
                    // playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, id);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }

                    if (playlist != null) {
                        // Order: status EXPANDED, then AudioService, then the PLAYLIST_EXPANDED
                        // broadcast with the new current playlist, then the optional save.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs last, so PLAYLIST_EXPANDED goes out before PLAYLIST_SAVED,
                        // and the stored status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // failed to expand playlist //
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // During a save, the loader is left unflagged; only the cancelled flag and the
                // builder are set.
                if (loader != null && status != PlaylistStatus.SAVING) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null) playlistBuilder.cancel();
                // After stopSelf, the intent is still passed to super, which queues it for
                // onHandleIntent, where CANCEL does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
