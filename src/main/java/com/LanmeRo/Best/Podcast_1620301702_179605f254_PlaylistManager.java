/*
 * Runs playlist loading, expanding and saving as queued requests on an IntentService worker
 * thread, and reports each outcome through in-process local broadcasts. setStatus writes the
 * status to a volatile field and to private shared preferences. Static helpers read that stored
 * status so other components can ask whether work is in progress, and another helper builds the
 * load request. The last loaded or expanded playlist is held in a static field that EXPAND builds
 * on and SAVE writes out, so a load must come before either. Cancellation arrives through
 * onStartCommand on the main thread: it sets a flag and cancels the active loader or builder, and
 * the worker checks these once the load or build returns. A save in progress is never cancelled.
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

/*
 * This service loads, expands and saves playlists.
 * 
 * This is an {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1620301702_179605f254_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and threads through the static accessors. It is replaced only after
     * a successful load or expand, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set for each load and each save. It is kept in a volatile field so that onStartCommand and
     * onDestroy, running on the main thread, see the loader the worker is using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by EXPAND. Once cancelled, it also makes a later LOAD in the same instance end as
     * CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager localBroadcaster;
    /**
     * The broadcasts read this field, so the status must be set before each broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand assigns it, and only to true. After a cancel, every later load or expand
     * handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Podcast_1620301702_179605f254_PlaylistManager() {
        super("Podcast_1620301702_179605f254_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.LanmeRo.Best.Podcast_1620301702_179605f254.PlaylistManager.";
    }

    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix without its trailing dot, giving
        // "com.LanmeRo.Best.Podcast_1620301702_179605f254.PlaylistManager". saveStatus derives the
        // same name, so both must change together.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (null != preferences && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for any string that is not a constant name;
            // saveStatus stores only status.name() values.
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast_1620301702_179605f254_PlaylistManager.class);
        result.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", fileName);
        // A max age of zero makes loadPlaylist accept a saved playlist of any age. Without this
        // extra, onHandleIntent would default to 24 hours.
        result.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * The persisted status stays until the next setStatus, so these checks can report a state left
     * by an instance that has already stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this reach only receivers registered in this process.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader is writing the file, so it is left to finish; only a loader
        // that is loading gets marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (null != playlistLoader && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // IntentService handles one intent at a time on its worker thread, so LOAD, EXPAND and
            // SAVE never overlap within one instance.
            final String action = intent.getAction();
            Resources resources;
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the max age defaults to 86,400,000 ms, which is 24
                // hours.
                final long maxAge = intent.getLongExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist newPlaylist;
                if (null == fileName || "".equals(fileName)) {
                    // Handle the case when Intent lacks filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // fileName may be null here; in that case sendErrorBroadcast leaves out the
                    // file-name extra.
                    sendErrorBroadcast(fileName, null);
                } else {
                    newPlaylist = loadPlaylist(fileName, maxAge);
                    // Any of three signals discards the result: the service flag, the loader
                    // marked cancelled, or a builder cancelled during an earlier expand. A loader
                    // cancelled mid-load leaves the status at LOADING, and this check turns it
                    // into CANCELLED_LOADING.
                    if (!cancelled
                            && (null == playlistLoader || !playlistLoader.isCancelled())
                            && (null == playlistExpander || !playlistExpander.isCancelled())) {
                        if (newPlaylist != null) {
                            // Notify listener that we have finished loading the playlist.
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is stored before broadcasting, so receivers that call
                            // getCurrentPlaylist see the new one.
                            Podcast_1620301702_179605f254_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            broadcast.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            localBroadcaster.sendBroadcast(broadcast);
                        } else {
                            // Notify listener that no playlist could be loaded.
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", fileName);
                            localBroadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist expandedPlaylist = null;
                // EXPAND extends the playlist held from an earlier LOAD or EXPAND. With none, the
                // final else reports ERROR_EXPANDING with neither file name nor id.
                Playlist oldPlaylist = getCurrentPlaylist();
                if (null != oldPlaylist) {
                    playlistId = oldPlaylist.id;
                    // Senders must supply all four array ids. A missing one reads as 0, which is
                    // not a valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME");
                    // Only an empty name turns saving off here. A null name with the flag set
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, oldPlaylist.id);
                        return;
                    } else if (null != oldPlaylist && null != (resources = getResources())) {
                        if (null != (playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title))) {

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the old id and title and takes these
                            // four values from the old playlist; only tracks are added.
                            playlistExpander.metadata = oldPlaylist.metadata;
                            playlistExpander.settings = oldPlaylist.settings;
                            playlistExpander.options = oldPlaylist.options;
                            playlistExpander.extras = oldPlaylist.extras;

                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation is checked before success, so a cancel that lands during the
                    // build discards even a playlist that was built.
                    if (null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before the current playlist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Notify listener that we have finished expanding the playlist.
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            Podcast_1620301702_179605f254_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra("com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            localBroadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // Here the status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING. A PLAYLIST_SAVED or error broadcast follows the
                            // EXPANDED one.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds. A null playlist or a missing
                // or empty file name gives ERROR_SAVING. The cancelled flag is not checked on this
                // path.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. The cancel therefore
        // takes effect at once rather than waiting behind the request the worker is running.
        if (null != intent && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            // A loader used for saving is not marked cancelled, so a save runs to completion.
            if (null != playlistLoader && status != PlaylistStatus.SAVING) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != playlistExpander) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancellation for anything still
            // running.
            stopSelf();
        }
        // The cancel intent is still queued here; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // commit writes synchronously on the worker thread, so the stored status is up to date
        // before any broadcast that follows.
        saveStatus("STATUS", newStatus);
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // The one-element array carries the result out of the try block.
        Playlist[] playlistHolder = new Playlist[1];
        playlistHolder[0] = null;
        // The loader is published in the field before loading starts, so a cancel that arrives
        // during the load can mark it.
        playlistLoader = new Playlist.PlaylistLoader();

        if (null != playlistLoader) {
            try {
                // Taken before load runs, so the time spent loading does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long then = playlistLoader.timestamp;
                    long millisSinceLoad = now - then;
                    // A maximum age of zero or less accepts a playlist of any age.
                    if (maxAgeMillis <= 0 || millisSinceLoad >= 0 && millisSinceLoad <= maxAgeMillis) {
                        playlistHolder[0] = playlistLoader.getPlaylist(this);
                        if (null != playlistHolder[0]) {
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlistHolder[0]);
                        } else {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlistHolder[0] = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlistHolder[0] = null;
            }
        }

        return playlistHolder[0];
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (null == playlist || null == fileName || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        } else {

            setStatus(PlaylistStatus.SAVING);
            // This loader wraps the playlist for writing and replaces any load-time loader in the
            // field. Cancel and onDestroy leave it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (null == playlistLoader) return;

            try {
                playlistLoader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(fileName, null);
            }
        }
    }

    /**
     * Writes to the same preferences file that getStoredStatus reads.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set just before this call tells the receiver which operation failed and how.
        broadcast.putExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS", status.name());
        if (null != fileName) {
            broadcast.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", fileName);
        }
        if (null != playlistId) {
            broadcast.putExtra("com.LanmeRo.Best.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcaster.sendBroadcast(broadcast);
    }

    private void sendSavedBroadcast(String fileName) {
        // Notify listener that we have finished saving the playlist.
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(broadcast);
    }
}
