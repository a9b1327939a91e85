/*
 * Runs playlist loading, expansion and saving as queued background jobs and reports the outcomes
 * through local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL intents. onHandleIntent
 * handles the first three one at a time on the worker thread, while CANCEL is acted on at once in
 * onStartCommand on the main thread. Each status change is stored both in the volatile field and
 * in private SharedPreferences, which is how the static is...Expanding helpers read progress from
 * other components. The static current playlist links the jobs: LOAD sets it, EXPAND reads it and
 * replaces it with the expanded copy, and SAVE writes it to a file.
 */
package com.LanmeRo.Best;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1620301738_0f21a8c1dc_PlaylistManager extends IntentService {
    /**
     * The broadcasts go out through LocalBroadcastManager, so only receivers in this app's process
     * see them; every one carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_SAVED = "com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = "com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_ERROR = "com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.broadcast.ERROR";

    /**
     * Status is stored in this private preferences file under PREF_KEY_STATUS as the enum
     * constant's name, so readStatus can rebuild it with valueOf.
     */
    static final String PREFS_NAME = "com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager";

    static final String PREF_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.action.CANCEL";

    /**
     * The four RES_ID extras each name a string-array resource that EXPAND reads.
     */
    static final String EXTRA_FILENAME = "com.LanmeRo.Best.PlaylistManager.extra.FILENAME";

    static final String EXTRA_FILES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_STATUS = "com.LanmeRo.Best.PlaylistManager.extra.STATUS";

    static final String EXTRA_PLAYLIST_ID = "com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_MAX_AGE_MILLISECS = "com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 86400000 ms is 24 hours (24 × 60 × 60 × 1000); it applies only when a LOAD intent lacks
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /**
     * CANCEL sets this on the main thread and onHandleIntent reads it on the worker thread, hence
     * volatile; nothing here clears it, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the current job's loader, and the builder below holds its builder, so that CANCEL and
     * onDestroy can stop them from the main thread; each new job overwrites them and they are not
     * cleared afterwards.
     */
    private volatile Playlist.PlaylistLoader store;

    private volatile Playlist.PlaylistBuilder builder;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by all instances of this service and by callers of the static accessors.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    public Podcast_1620301738_0f21a8c1dc_PlaylistManager() {
        super("Podcast_1620301738_0f21a8c1dc_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Podcast_1620301738_0f21a8c1dc_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check, so a file of any age is accepted.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * The static checks read the persisted status, not the field, so they work without a running
     * service and see the last status written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored name matching no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREF_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method needs this set before any intent is handled.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a running loader is marked CANCELLED and
        // a running builder is cancelled.
        if (status != PlaylistStatus.SAVING && null != store
                && (store.isRunning() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != builder && (builder.isRunning() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            // CANCEL is handled here because onHandleIntent would only reach it after the job it
            // is meant to stop; the intent is still queued by super.onStartCommand, where
            // onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != store && status != PlaylistStatus.SAVING) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != builder) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which stage failed; filename and id are added only
        // when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before validation, so isLoadingOrExpanding turns true as soon
                // as the job starts.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0, so the 24-hour default covers only LOAD
                // intents without this extra.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (null == filename || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The builder may be left over from an earlier EXPAND in this instance; if it
                    // was cancelled, this load also reports CANCELLED_LOADING.
                    if (cancelled || null != store && store.isCancelled()
                            || null != builder && builder.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The NOT_LOADED intent carries the status loadPlaylist left behind, such
                        // as STALE, NOT_FOUND or ERROR_LOADING.
                        if (null == playlist) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(notLoadedIntent);
                        } else if (null != playlist) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the current playlist; a failed one
                            // leaves the previous one in place.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever the last LOAD or EXPAND left as current; with none it
                // ends in ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                String id = null;
                if (null != playlist) {
                    id = playlist.id;
                    // A missing id extra gives 0, which getStringArray cannot resolve, so it
                    // throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String originalFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this check, since only the empty string is
                    // excluded, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(originalFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (null != playlist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The new builder takes the id and title, then the description, image,
                            // author and category of the current playlist, and adds tracks from
                            // the four arrays.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (null != builder) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder playlistBuilder = builder;
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.imageUrl = playlist.imageUrl;
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.category = playlist.category;
                                expanded = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel that arrives while tracks are being added
                    // overrides a finished result.
                    if (null != builder && builder.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {

                        if (null != expanded) {
                            // AudioService is told before the current playlist is replaced and the
                            // broadcast sent; a requested save comes last and moves the status on
                            // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            updateStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(expanded);
                            if (null != expanded) {
                                Intent expandedIntent = new Intent();
                                expandedIntent
                                        .setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        expanded.id);
                                localBroadcastManager.sendBroadcast(expandedIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, originalFilename);
                            }
                        } else {

                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written before the arguments are checked, and savePlaylist may replace
                // it with ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when it loaded, was not cancelled and is fresh enough; on a null
     * result, status holds the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (null != store) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled load sets no status here; onHandleIntent sees store.isCancelled and
                // records CANCELLED_LOADING.
                if (!store.isCancelled() && !store.isFailed()) {
                    long fileAge = now - store.timestamp;
                    // Example: with maxAge 86400000 and a file stamped 90000000 ms before now,
                    // fileAge exceeds maxAge and the result is STALE; a timestamp later than now
                    // gives a negative age, which is also STALE unless maxAge <= 0.
                    if (maxAge <= 0 || fileAge >= 0 && fileAge <= maxAge) {
                        playlist = store.getPlaylist(this);
                        if (null != playlist) {
                            updateStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            updateStatus(PlaylistStatus.ERROR_LOADING);
                        }
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (!store.isCancelled()) {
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

    private void savePlaylist(Playlist playlist, String filename) {
        // A SAVE that arrives before any playlist was loaded lands here with a null playlist.
        if (null == playlist || null == filename || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // While status is SAVING, CANCEL and onDestroy leave this loader running.
        store = new Playlist.PlaylistLoader(playlist);
        if (null == store) {
            return;
        }
        try {
            store.save(this, filename);
            // SAVED is stored before the broadcast, so receivers calling readStatus already see
            // it.
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * All status changes in this class go through here, which keeps the field and the stored copy
     * in step.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        String key = PREF_KEY_STATUS;
        PlaylistStatus value = newStatus;
        saveStatus(key, value);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the next broadcast
                // goes out.
                editor.commit();
            }
        }
    }

    /**
     * Returns the prefix shared by the action and broadcast names above.
     */
    public static String getActionPrefix() {
        return "com.LanmeRo.Best.Podcast_1620301738_0f21a8c1dc.PlaylistManager.";
    }
}
