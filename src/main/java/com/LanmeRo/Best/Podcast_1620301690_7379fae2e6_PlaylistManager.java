/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts and through a status string kept in private
 * SharedPreferences, so static helpers can query progress from any Context. LOAD reads a file
 * through PlaylistLoader and, if it is recent enough, makes it the shared current playlist. EXPAND
 * rebuilds that current playlist with tracks from four string-array resources and may then save
 * it, and SAVE writes the current playlist to a file. CANCEL is caught in onStartCommand on the
 * main thread, which sets volatile fields that the worker checks after each step.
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

public class Podcast_1620301690_7379fae2e6_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and by the static accessors. Replaced only after a successful load
     * or expansion, or through setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile. Nothing here resets it, so once set it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus. It is read by broadcastError, by the
     * NOT_LOADED broadcast, and by the cancel and destroy checks that leave a save in progress
     * alone.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcaster;
    /**
     * The most recent loader and builder are kept so that onStartCommand and onDestroy can cancel
     * work still running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Podcast_1620301690_7379fae2e6_PlaylistManager()
    {
        super("Podcast_1620301690_7379fae2e6_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness
     * check in loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.action.LOAD", null,
                                   context, Podcast_1620301690_7379fae2e6_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, header failure, staleness, a missing file or an I/O error. Every
     * path except cancel also records a status, which the PLAYLIST_NOT_LOADED
     * broadcast reports.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        PlaylistStatus errorStatus = null;
        try {
            // The time is read before load runs, so the age is measured from the start of the
            // request.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancel leaves the status at LOADING here. onHandleIntent then decides between
            // cancelled and not-loaded.
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            } else {
                // check if playlist file contents are recent enough
                long age = now - playlistLoader.timestamp;
                // With maxAge 60000 and a file stamped 90000 ms before now, age is 90000 and the
                // result is STALE. A timestamp in the future gives a negative age, which is also
                // STALE. A maxAge of 0 or less skips the check.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    Playlist playlist = playlistLoader.getPlaylist(this);
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        return null;
                    }
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent publishes the playlist
                    // as currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            }
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        // This is only reached from a catch block, so errorStatus is always set by then.
        setStatus(errorStatus);
        return null;
    }

    /**
     * Reads the status stored by putStatus through any ContextWrapper, so code outside the service
     * can check progress. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
                contextWrapper.getSharedPreferences("com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager",
                                                     android.content.Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return "com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new PlaylistLoader and reports PLAYLIST_SAVED or ERROR. A null
     * playlist, or a null or empty filename, fails at once with ERROR_SAVING before any file is
     * touched.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the loader exists, so a CANCEL or onDestroy that arrives during the
        // write leaves the loader state untouched.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the in-memory field and the stored copy, so the static query helpers see the
     * same value as the broadcasts.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * commit writes synchronously on the calling thread, so the stored status is current before
     * the next broadcast goes out.
     */
    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPrefs =
                getSharedPreferences("com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must set the failure status first. filename and
     * playlistId are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These queries read the stored status, so they reflect the last setStatus call in the service
     * even when called from another component.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is recorded first. A cancel that stops loadPlaylist early leaves LOADING in
            // place until the check below replaces it with CANCELLED_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME");
            // A LOAD intent without the max-age extra falls back to a positive default, which
            // turns the staleness check on. createLoadIntent passes 0 instead.
            final long maxAge = intent.getLongExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation takes priority over any result. Even a playlist that loaded is
            // discarded if the cancel flag, the loader or the expander reports cancelled.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only on success, so a failed load keeps the previous
                // playlist available for EXPAND and SAVE.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(loadedIntent);
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // status here is whatever loadPlaylist recorded, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                notLoadedIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(notLoadedIntent);
            }
        } else if ("com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.action.EXPAND".equals(action)) {
            Playlist playlist = null;    // expanded playlist
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the shared current playlist. With none set, the request fails
            // with ERROR_EXPANDING and an error broadcast that has no extras besides the status.
            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlistToExpand.id;
            // The four resource ids must name string arrays. addTracks receives them in this
            // order: files, titles, descriptions, track types.
            int filesResId = intent.getIntExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME");
            // A null filename passes the empty-string test, so a save may be attempted and then
            // fail in savePlaylist with ERROR_SAVING. An empty filename skips saving entirely.
            boolean saveAfterExpand = !"".equals(filename) &&
                    intent.getBooleanExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (cancelled) {
                playlist = null;   // playlist expansion effectively cancelled before expanded
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder keeps the current playlist's id and title and copies its
                    // description, image URL, author and category, so only the track list changes.
                    playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        playlistExpander.description = playlistToExpand.description;
                        playlistExpander.imageUrl = playlistToExpand.imageUrl;
                        playlistExpander.author = playlistToExpand.author;
                        playlistExpander.category = playlistToExpand.category;
                        playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that reaches the builder during addTracks or build is reported as
            // CANCELLED_EXPANDING, even if build returned a playlist.
            if ((playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                expandedIntent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(expandedIntent);
                // The save runs only after the EXPANDED broadcast, so listeners see expansion and
                // save as two separate events.
                if (saveAfterExpand) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE uses whatever playlist is current. With none set, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else if ("com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcaster is created here because every handler path sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // An unfinished load is marked cancelled, as is an unfinished save unless the status is
        // SAVING. A builder that is still pending or running is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread while onHandleIntent may still be busy with an
        // earlier intent, so CANCEL acts here instead of waiting in the queue. super still queues
        // it, and onHandleIntent then does nothing with it.
        if (intent != null && "com.LanmeRo.Best.Podcast_1620301690_7379fae2e6.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null && status != PlaylistStatus.SAVING) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service also runs the cleanup in onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
