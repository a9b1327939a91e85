/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads and episode info
 * for it. In onStart the activity binds to AudioService and AudioCacheService and registers local
 * receivers for player, cache, ringtone and playlist-manager broadcasts; onStop undoes all of
 * this. The playlist comes from resource arrays or from the playlist manager service, which loads,
 * expands and saves it to a JSON file and answers by broadcast. A background CacheSyncTask matches
 * cache records to the files on disk and to the player state. Context menu actions travel as group
 * ids, and ringtone actions wait for storage and write-settings permissions.
 */
package com.LanmeRo.Best;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.LanmeRo.Best.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The list activity for one podcast. It handles the transport buttons, row taps and row context
 * menus itself, so the adapter and the buttons all call back into this one instance.
 */
public class Podcast_1620301660_3009ac8e84 extends AndromoActivity
        implements View.OnClickListener,
        EpisodeListAdapter.TrackClickListener,
        EpisodeListAdapter.ContextMenuListener {
    /**
     * Delegates to the shared static parentLookup helper with the key "material"; the result
     * decides whether a parent activity can be reached from here.
     */
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material"); }
    protected boolean isToolbarEnabled() { return true; }
    protected boolean isDetailActivity() { return false; }
    /**
     * Static, so every instance of this activity shares it; populateContextMenu adds the two
     * download entries only while it is true.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * One file name shared by the LOAD, EXPAND and SAVE requests and by the reload intent nested
     * in createPlayIntent, so every path reads and writes the same playlist file.
     */
    private static final String PLAYLIST_FILE_NAME = "Podcast_1620301660_3009ac8e84_playlist.json";
    /**
     * The last text passed to setStatusText. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can put it back.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBindRequested is set in onStart before the connection callback arrives, so a second
     * onStart does not bind twice; onStop unbinds when either flag is set.
     */
    private boolean cacheBound, cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog shows them,
     * and onSaveInstanceState stores them so the dialog can be rebuilt after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched. Context group 6 sets it, onPrepareDialog starts the
     * fetch from it, and showTrackInfo, clearTrackInfoRequest, onDestroy and the progress-dialog
     * cancel clear it.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against an item uri in hasNewBadHtml and stored under the key "LastBad7Html". Being
     * volatile, a write from one thread is seen by reads on other threads.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoPlayTrack is set, the first track starts once both the
     * playlist and the audio service are ready.
     */
    private boolean autoPlayPending;
    private boolean configurationRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshInProgress remembers that refresh progress was asked for before the refresh menu item
     * existed; onCreateOptionsMenu then shows it.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is kept across recreation in the saved-state bundle.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSnapshot cacheStatus;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarSwatch;
    /**
     * -1 means the theme colour has not been read yet; onCreate reads it once from ResourceHelper.
     */
    int themeColor = -1;
    /**
     * Holds a ringtone request while permissions are sought. The codes 1, 2 and 3 stand for
     * ringtone, notification and alarm, and -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    private int unsetMarkerA = -536870913;
    private int unsetMarkerB = -536870913;
    /**
     * serviceBound follows the audioConnection callbacks. serviceBindRequested stops onStart and
     * playTrackAt from binding a second time while a bind is already under way.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Context menu groups 1 to 3 act only when the matching flag here is true.
     */
    private boolean ringtonePending = false;
    private boolean notificationPending = false;
    private boolean alarmPending = false;
    /**
     * contextShareEnabled gates the share entry in the row context menu (group 4).
     * shareActionEnabled decides whether the toolbar share item is kept.
     */
    private boolean contextShareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blinkTask run so the current-time label alternates between shown and
     * hidden.
     */
    private boolean timeVisible = false;
    /**
     * Created when the activity object is constructed, so it posts to the main thread's looper;
     * showTrackInfo and onPrepareDialog use it to reach the UI from task callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and it is
     * reset to -1 once the auto-play check has run.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect, reconciles the playlists. If the service holds a non-empty playlist equal to
     * ours, this activity takes the service's instance, so both share one current index and state.
     * If the service holds nothing, ours is handed over. If it holds a different non-empty
     * playlist, neither side changes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder service) {
            // The binder carries a reference to the service; get() yields the running AudioService
            // that every later call in this class goes through.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference
                    .get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                // Sync our playlist with the one in AudioService
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Taking the service's object rather than keeping our own copy keeps the
                    // list's current-track highlight in step with what the service plays.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The value 2 is the same player type this class puts in every PLAYER_TYPE
                        // extra, so the service is told the same type on each path.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // An AsyncTask instance can be executed only once, so any earlier sync is
                // cancelled and a fresh task is built for each new run.
                if (cacheSyncTask != null)
                    cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();
                // An explicit track starts only if the service is stopped, or paused on another
                // playlist. For example, with autoPlayTrack 3 and the service paused on this same
                // list, nothing restarts, but autoPlayTrack still becomes -1.
                if (autoPlayTrack >= 0) {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * On connect, loads the shared "audio_cache.dat" first and then preloads this podcast's own
     * cache file. It then gives the service to the adapter and starts a cache sync, so rows show
     * download and progress state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
                    .get();
            cacheBound = true;
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.preload("Podcast_1620301660_3009ac8e84_cache.dat");
            // Marks the service active again when it is already playing this same playlist, as
            // onServiceConnected does for the audio service.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView
                    .getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        // Forgets the cache snapshot and takes it away from the adapter, so rows stop drawing
        // cache state that may now be out of date.
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheStatus = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot) null);
        }
    };
    /**
     * Each run shows or hides the current-time label according to timeVisible and then flips the
     * flag; nothing happens while the label is not yet found.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE
                        : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time label. A position of -1 means no
     * position: the bar is set to -1 and the label reads "0:00". The task posts itself again every
     * 1000 ms only while the service reports playing, so the loop ends on its own at pause or
     * stop.
     */
    private Runnable progressTask = new Runnable() {
        public final void run() {
            if (audioService == null || seekBar == null)
                return;
            final int currentTime = audioService.getPosition();
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                if (currentTimeView == null)
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                if (currentTimeView != null)
                    currentTimeView.setText(TimeFormatter.formatTime(currentTime));
            } else {
                seekBar.setProgress(currentTime);
                if (currentTimeView == null)
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                if (currentTimeView != null)
                    currentTimeView.setText("0:00");
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressTask, 1000);
        }
    };

    /**
     * Wraps createPlayIntent in a service PendingIntent, so the cache service can start playback
     * later, for example once a download ends.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
                                                 int requestCode) {
        // Callers must pass a request code that no other live play PendingIntent uses. With flags
        // 0, Android returns an existing match unchanged and ignores the new extras, so a repeated
        // code would start an older track or playlist. onContextItemSelected takes a fresh code
        // from RequestCodes.next().
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService that carries the track index, player type 2, the
     * playlist id (when there is a playlist), the manager's action prefix and a non-empty title,
     * so the service can start the track without this activity.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent playIntent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
        playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1620301660_3009ac8e84_PlaylistManager.getActionPrefix());
        // The title extra is left out when it is null or empty, rather than sent as an empty
        // string.
        if (title != null && !title.isEmpty())
            playIntent.putExtra("com.LanmeRo.Best.extra.TITLE", title);
        // Lets the service reload the playlist if it has been dropped
        Intent loadIntent = Podcast_1620301660_3009ac8e84_PlaylistManager.buildLoadIntent(context,
                PLAYLIST_FILE_NAME);
        // The nested reload PendingIntent takes its own fresh request code, so it never matches
        // and overwrites the outer play PendingIntent or an earlier reload intent.
        playIntent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Remembers the text first, then looks up the track-title view once and caches it. playTrackAt
     * and onStop clear that cache so the next call finds the view again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Moves the playlist's current index even when nothing can be played. Playback starts only
     * when the adapter returns an item for the index and the service is bound; otherwise only the
     * selection changes.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter
                .getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // Hand our playlist to the service before starting it
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX",
                    trackIndex);
            // Resume from the saved position, if any
            if (audioCacheService != null) {
                // getProgress returns the saved position for the uri; a negative value means
                // nothing is saved, and then no SEEK_TO extra is sent, so the track starts from
                // the beginning.
                String fromUri = item.uri;
                int seekTo = audioCacheService.getProgress(fromUri);
                if (seekTo >= 0)
                    serviceIntent.putExtra(
                            "com.LanmeRo.Best.extra.SEEK_TO", seekTo);
            }
            startService(serviceIntent);
            titleView = null; // need to make sure this gets refreshed if it
            // changes
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Runs off the main thread to match cache records for the playlist's items to the files on
     * disk and to the player's state. doInBackground returns a Boolean telling whether any record
     * changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        protected final Object doInBackground(Object[] args) {
            boolean update = false;
            // Copies the service field into a local, so the loop keeps one service even if onStop
            // sets the field to null while the task runs.
            final AudioCacheService audioCacheService = Podcast_1620301660_3009ac8e84.this.audioCacheService;
            if (playlist == null || audioCacheService == null) {
                if (playlist != null && audioCacheService == null)
                    ;
                return update;
            }
            // Storage readability and writability are checked once per run; the first decides
            // whether cached files can be found, the second whether queued downloads may restart.
            boolean externalStorageReady = StorageUtils.isReadable();
            boolean externalStorageWritable = StorageUtils.isWritable();
            // With a bound audio service the loop also restarts queued downloads and mirrors the
            // player state. Without one, only the missing-file repairs below run.
            if (audioService != null) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService
                        .getPlaylist());
                // When the service plays another playlist, nowPlaying is the empty item, so
                // isCurrent is false for every row and no row is treated as current.
                AudioItem nowPlaying = playingThisPlaylist ? audioService
                        .getCurrentItem() : AudioItem.empty();
                int n = playlist.size();
                for (int i = 0; i < n; i++) {
                    // Checked before every item, so cancel(true) from a newer sync or from onStop
                    // stops this loop at the next item.
                    if (isCancelled())
                        break;
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        AudioItem itemLocal = item;
                        String uri = itemLocal.uri;
                        boolean isCurrent = itemLocal.isSameAs(nowPlaying);
                        if (audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = audioCacheService
                                    .getCacheItem(uri);

                            // Repair records that say that an item is cached
                            // or downloaded when its file is missing
                            if (cacheItem.retained) {
                                // A retained record keeps its flag only if storage is readable,
                                // the file name is non-empty and the file exists. Unreadable
                                // storage therefore also clears the flag and counts as a change.
                                boolean fileFound = externalStorageReady
                                        && audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(
                                        audioCacheService
                                                .getFilePath(cacheItem.fileName))
                                        .exists();
                                if (!fileFound) {
                                    audioCacheService.setRetained(uri, false);
                                    update = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                // A downloaded but unretained record becomes retained when its
                                // file exists, and is reset to NONE when it does not; both
                                // outcomes count as a change.
                                boolean fileFound = externalStorageReady
                                        && audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(
                                        audioCacheService
                                                .getFilePath(cacheItem.fileName))
                                        .exists();
                                if (fileFound) {
                                    audioCacheService.setRetained(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri,
                                            CacheState.NONE);
                                }
                                update = true;
                            }

                            // Re-queue queued downloads and stop items that
                            // claim to be playing when they are not
                            CacheState state = cacheItem.state;
                            // A queued record has its download restarted only when storage is
                            // writable and the item is remote and not a live stream; live streams
                            // stay queued.
                            if (externalStorageWritable
                                    && state == CacheState.QUEUED) {
                                if (item.isRemote()
                                        && !item.type.isLiveStream())
                                    audioCacheService.startDownload(item.uri,
                                            false);
                            } else if (state == CacheState.PLAYING
                                    || state == CacheState.STREAMING) {
                                // A record that claims PLAYING or STREAMING while it is not the
                                // current track of the playlist the service is playing is set to
                                // STOPPED.
                                if (!playingThisPlaylist || !isCurrent) {
                                    // Haven't been playing? Stop now.
                                    audioCacheService.setStatus(uri,
                                            CacheState.STOPPED);
                                    update = true;
                                }
                            }
                        }
                        // The current track's record copies the player: STREAMING or PLAYING while
                        // it plays, PAUSED while paused. A stopped player leaves the record as it
                        // is.
                        if (playingThisPlaylist && isCurrent) {
                            // Mirror the player state of the current track
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    audioCacheService.setStatus(uri,
                                            CacheState.STREAMING);
                                else
                                    audioCacheService.setStatus(uri,
                                            CacheState.PLAYING);
                                update = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri,
                                        CacheState.PAUSED);
                                update = true;
                            }
                        }
                    }
                }
            } else {
                // Without an audio service no row can be current, so only the retained and
                // downloaded repairs run, with the same file checks as above.
                int n = playlist.size();
                for (int i = 0; i < n; i++) {
                    if (isCancelled())
                        break;
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        AudioItem itemLocal = item;
                        String uri = itemLocal.uri;
                        if (audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = audioCacheService
                                    .getCacheItem(uri);
                            // Repair records that say that an item is cached
                            // or downloaded when its file is missing
                            if (cacheItem.retained) {
                                boolean fileFound = externalStorageReady
                                        && audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(
                                        audioCacheService
                                                .getFilePath(cacheItem.fileName))
                                        .exists();
                                if (!fileFound) {
                                    audioCacheService.setRetained(uri, false);
                                    update = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean fileFound = externalStorageReady
                                        && audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(
                                        audioCacheService
                                                .getFilePath(cacheItem.fileName))
                                        .exists();
                                if (fileFound) {
                                    audioCacheService.setRetained(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri,
                                            CacheState.NONE);
                                }
                                update = true;
                            }
                        }
                    }
                }
            }
            return update;
        }

        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground. A cancelled task or an unchanged cache
         * leaves the list alone, which avoids redrawing from an outdated run.
         */
        protected final void onPostExecute(Object result) {
            boolean update = (Boolean)result;
            if (!isCancelled() && update) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the cache service's local broadcasts for the life of one onStart–onStop span and
     * turns them into list redraws, re-syncs or toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED"
                    .equals(action)
                    || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {
                // Both completion broadcasts carry the source uri in FROM_URI; a missing or empty
                // value is ignored.
                String fromUri = intent
                        .getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        // The deleted-file toast is shown only when the deleted uri belongs to
                        // this playlist (index is not -1), so deletions made for other lists stay
                        // silent.
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1)
                            Toast.makeText(Podcast_1620301660_3009ac8e84.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();

                    }
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this activity loads trigger a new sync and a
                    // redraw; loads of any other file name are ignored.
                    if (filename
                            .equals("audio_cache.dat")
                            || filename
                            .equals("Podcast_1620301660_3009ac8e84_cache.dat")) {
                        // Re-sync the cache
                        if (cacheSyncTask != null)
                            cacheSyncTask.cancel(true);
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null)
                            cacheSyncTask.execute();
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                // A cache error is shown as a long toast only when it carries a non-empty message.
                String message = intent
                        .getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                    Toast.makeText(Podcast_1620301660_3009ac8e84.this, message,
                            Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Negative positions are ignored. The playlist is published through the manager's static
     * current-playlist slot, so the episode screen reads the same list. CLEAR_TOP reuses an
     * existing episode screen, and the launch goes through the interstitial helper instead of a
     * direct startActivity.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0)
            return;
        Intent detailIntent = new Intent(this, Podcast_1620301660_3009ac8e84_Episode.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent
                .putExtra("TRACK_INDEX", position);
        Podcast_1620301660_3009ac8e84_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this,
                detailIntent));
    }

    /**
     * Builds the row menu. Each entry's item id is the row position and its group id is the
     * action, decoded by onContextItemSelected: 11 download and play, 12 download, 13 cancel, 14
     * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share, 6 track info. Invalid
     * positions get no entries.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Every playback and download entry needs the cache service. While it is unbound only
            // share and track info appear.
            if (audioCacheService != null) {
                // canPlay is true only when the service plays this playlist and the row is its
                // current index; the pause, stop and rewind-now entries depend on it.
                boolean canPlay = (audioService != null && playlist.isSameAs(
                        audioService.getPlaylist())) ? playlist.isCurrentIndex(position)
                        : false;
                // This branch covers remote items the cache cannot yet supply. The else branch
                // covers items that are local or already available, which play from the cache or
                // device.
                if (item != null
                        && item.isRemote()
                        && !item.isLocal()
                        && !audioCacheService.isAvailable(item.uri)) {
                    if (downloadMenuEnabled) {
                        CacheState downloadState = audioCacheService.getStatus(item.uri);
                        // Downloading is offered unless the item is queued, downloading,
                        // downloaded or playing. For example, in the STREAMING state canDownload
                        // is true but "download and play" is hidden, so only "download" appears.
                        boolean canDownload = downloadState != CacheState.QUEUED
                                && downloadState != CacheState.DOWNLOADING
                                && downloadState != CacheState.DOWNLOADED
                                && downloadState != CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService
                                    .getStatus(item.uri) != CacheState.STREAMING) {
                                menu.add(
                                        11,
                                        position,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while the download is in progress.
                    if (audioCacheService
                            .getStatus(item.uri) == CacheState.DOWNLOADING)
                        menu.add(13, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    CacheState streamState = audioCacheService.getStatus(item.uri);
                    if (streamState != CacheState.STREAMING
                            && streamState != CacheState.DOWNLOADING
                            && streamState != CacheState.DOWNLOADED
                            && streamState != CacheState.PLAYING) {
                        menu.add(14, position, 0,
                                R.string.audio_context_menu_stream);
                    }
                    if (canPlay
                            && audioService.isPlaying())
                        menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                    // For the current track in an active player, both stop and, when the position
                    // is above 0, rewind appear. Otherwise rewind appears only if a saved position
                    // above 0 exists in the cache.
                    if (canPlay
                            && (audioService.isPlaying()
                            || audioService.isPaused())) {
                        menu.add(17, position, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0)
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                    }
                } else {
                    // This branch reads the state stored on the playlist instead of asking the
                    // service. Play is offered unless this row is current and already Playing, and
                    // pause is offered while Playing or Preparing.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!canPlay
                            || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (canPlay) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing)
                            menu.add(16, position, 0,
                                    R.string.audio_context_menu_pause);
                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(17, position, 0,
                                    R.string.audio_context_menu_stop);
                        if (audioService != null
                                && audioService
                                .getPosition() > 0)
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0)
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache has a copy of the item to remove.
                    if (item != null && audioCacheService.isAvailable(item.uri)) {
                        menu.add(19, position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share, when enabled, and track info are added for every valid row, whatever the
            // cache state.
            if (contextShareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1620301660_3009ac8e84_activity_title); }
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
    /**
     * Lower-cases the literal before adding the suffix, giving "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }
    /**
     * One helper shared by all instances; isParentReachable asks it whether the "material" parent
     * is reachable.
     */
    private static AndromoActivity.ActivityHelper parentLookup = new AndromoActivity.ActivityHelper();
    public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays and save it to
     * PLAYLIST_FILE_NAME afterwards. A new playlist with the same key, MANUAL expand mode and
     * repeat OFF is published first as the manager's current playlist. Progress then shows until
     * PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, arrives.
     */
    private void requestPlaylistExpand() {
        Intent expandIntent = new Intent(
                "com.LanmeRo.Best.Podcast_1620301660_3009ac8e84.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1620301660_3009ac8e84_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Podcast_1620301660_3009ac8e84/podcast_playlist_9";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301660_3009ac8e84_Episode";
        Podcast_1620301660_3009ac8e84_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra(
                "com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1620301660_3009ac8e84_track_files);
        expandIntent.putExtra(
                "com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1620301660_3009ac8e84_track_titles);
        expandIntent
                .putExtra(
                        "com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast_1620301660_3009ac8e84_track_descriptions);
        expandIntent.putExtra(
                "com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1620301660_3009ac8e84_track_types);
        expandIntent.putExtra(
                "com.LanmeRo.Best.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        expandIntent
                .putExtra(
                        "com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(expandIntent);
        showRefreshProgress();
    }

    protected boolean getHandleCustomWindowColor() {
        return false; }

    /**
     * Creates the adapter on the first call and updates it afterwards, then restores the scroll
     * position and runs the auto-play check. Auto-play needs both a playlist and the audio
     * service; while either is missing, the flags stay set so onServiceConnected can act on them
     * later.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeListAdapter(this, this,
                    this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1620301660_3009ac8e84));
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean autoNow = false;
            // An explicit track plays only if the service is stopped, or paused on another
            // playlist. Either way autoPlayTrack is reset and, further down, autoPlayPending is
            // cleared, so the request is used up even when nothing starts.
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                    autoNow = true;
                if (autoNow)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                    autoNow = true;
                if (autoNow) {
                    playTrackAt(0);
                }
            } else
                return;
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Conserve the current shuffle mode
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads the "listIndex" saved by savePreferences from this activity's private preferences, 0
     * by default, and scrolls the list there.
     */
    private void restoreScrollPosition() {
        int index = 0;
        // Restore saved preferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), together
     * with the playlist's playback state name and current index. commit writes at once, so the
     * values are on disk before the activity goes to the background.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save the current item
                    editor.putInt("listIndex", index);
                    // And other stuff
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist counts as
     * the same one; the transport buttons and the player receiver rely on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * From API 23 changing system settings needs a separate grant, checked with
     * Settings.System.canWrite; earlier versions need none, so the method returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as capable; otherwise the device counts as a phone unless
     * its phone type is PHONE_TYPE_NONE.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null)
            return true;
        int phoneType = telephonyManager.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request first so the permission callbacks can finish it. Without storage
     * permission it shows either a rationale dialog or the system request, passing requestCode
     * through so onRequestPermissionsResult can map 1, 2 and 3. With permission it starts the
     * service at once and clears the pending fields.
     */
    private void setRingtoneAfterPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (!(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Uses the stored pendingRequestCode, so the system result
                                    // comes back with the same code 1, 2 or 3 that was recorded.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the system permission dialog for WRITE_EXTERNAL_STORAGE
                                        ActivityCompat
                                                .requestPermissions(Podcast_1620301660_3009ac8e84.this,
                                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                        pendingRequestCode);
                                        break;
                                    // Cancel, any other button and dismissing the dialog all clear
                                    // the pending request, so a later permission result cannot
                                    // start a ringtone save that was abandoned.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Show the system permission dialog for WRITE_EXTERNAL_STORAGE
                ActivityCompat.requestPermissions(Podcast_1620301660_3009ac8e84.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Maps request codes to RingtoneManager types: 1 is TYPE_RINGTONE, 2
            // TYPE_NOTIFICATION, 3 TYPE_ALARM. Any other code starts nothing but still clears the
            // pending request.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Keeps the request pending and asks before opening the system write-settings screen. Its
     * result arrives in onActivityResult under REQUEST_CODE_SYSTEM_PREFERENCES, which resumes the
     * request from the pending fields.
     */
    private void requestWriteSettingsAndSave(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                // A "package:" uri opens the settings page for this one app
                                // instead of the general list.
                                intent.setData(Uri.parse("package:com.LanmeRo.Best"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_SYSTEM_PREFERENCES);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument, so
     * callers supply one handler covering OK and Cancel.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onOkClick, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkClick).setNegativeButton(android.R.string.cancel, onOkClick)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Can be called from task callbacks, so all view and dialog work is posted to uiHandler to run
     * on the main thread. The request fields are cleared first so a new request can start. The
     * progress dialog is removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StationInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_NETWORK_OPERATION);
                    String text = "";
                    String title = item.title;
                    // A null or empty StationInfo gives only the item title. Otherwise the song
                    // title is added after a blank line, and the status, listener, peak, maximum
                    // and bitrate lines go into trackInfoShoutcast, joined with the platform line
                    // separator.
                    if (metadata == null || metadata == StationInfo.empty()) {
                        title = item.title;
                    } else {
                        String sep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                            title = item.title + sep + sep + metadata.getSongTitle();
                        else
                            title = item.title;
                        // Any non-zero status is shown as online, and 0 as offline.
                        String statusLabel = getString(metadata.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        text = statusLabel + sep + currentListeners + sep + peakListeners + sep + maxListeners
                                + sep + bitRate;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = text;
                    // Artist, album and year are cleared so fields from an earlier item are not
                    // shown, and the scroll is reset so the dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
    }

    /**
     * Drops the running task reference and the pending item without touching any dialog.
     */
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. For example, with lastBadHtml
     * null and uri "a" the result is true; with lastBadHtml "a" and uri "a" it is false, and a
     * null uri always gives false.
     */
    private boolean hasNewBadHtml(String scrapeUri) {
        boolean hasNewBadHtml = false;
        if (scrapeUri != null && !scrapeUri.equals(lastBadHtml)) {
            hasNewBadHtml = true;
        }
        return hasNewBadHtml;
    }

    /**
     * Handles the transport and mode buttons; a null view or an unknown id does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play needs a bound service and does nothing without one. It hands over the
                // playlist and starts its current index, or index 0 when there is no playlist.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else {
                        return;
                    }
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case R.id.pause: {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
                case R.id.stop: {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
                // When the service plays this list, the step goes to the service. Otherwise only
                // this list's cursor moves back and the rows redraw; with no playlist an error
                // toast appears.
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Podcast_1620301660_3009ac8e84.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                // Mirrors the previous-track button: the service skips ahead when it plays this
                // list, otherwise the list's own cursor advances with reason MANUAL.
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Podcast_1620301660_3009ac8e84.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                case R.id.indicator_shuffle: {
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                        String message = getString(R.string.audio_shuffle_is_on);
                    } else {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                        String message = getString(R.string.audio_shuffle_is_off);
                    }
                }
                break;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or
                // repeat mode counts as OFF, so the first tap gives ONE_TRACK.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        }
                        break;
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        }
                        break;
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the playlist, whichever exist, and stores its enum name
     * under REPEAT_MODE in a shared preferences file. A null or empty message shows no toast,
     * which is how the options-menu path stays silent. One toast is reused so fast taps replace
     * its text instead of queueing new toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences sharedPreferences = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message!= null && message.length() > 0) {
            if (message!= null && message.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in populateContextMenu, and the group id
        // carries the action. An id of -1 belongs to no row and goes to super.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 set ringtone, notification and alarm sounds. When write settings are
            // already allowed, the storage-permission step runs next; otherwise the write-settings
            // screen is requested first with the same code and row.
            case 1: {
                if (ringtonePending) {
                    if (canWriteSettings())
                        setRingtoneAfterPermission(1, position);
                    else
                        requestWriteSettingsAndSave(1, position);
                }
            }
            break;
            case 2: {
                if (notificationPending) {
                    if (canWriteSettings())
                        setRingtoneAfterPermission(2, position);
                    else
                        requestWriteSettingsAndSave(2, position);
                }
            }
            break;
            case 3: {
                if (alarmPending) {
                    if (canWriteSettings())
                        setRingtoneAfterPermission(3, position);
                    else
                        requestWriteSettingsAndSave(3, position);
                }
            }
            break;
            // Shares a plain-text description of the row's track. An empty description is replaced
            // with the listening-to line built from the app name, and a missing item or playlist
            // shows an error toast instead of sharing.
            case 4: {
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String msg = describeTrack(selectedItem);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to,
                                        ResourceHelper.getAppName(this, themeColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
            }
            break;
            // Only records the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog for DIALOG_TRACK_INFO_NETWORK_OPERATION.
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_TRACK_INFO_NETWORK_OPERATION);
                    }
                }
            }
            break;
            // Download-and-play is honoured only for remote, non-live items. A fresh request code
            // keeps the play PendingIntent from merging with an earlier one. It is queued on the
            // bound cache service or, while that is unbound, sent in a DOWNLOAD intent with
            // AUTOPLAY set.
            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isRemote()
                            && !selectedItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, position,
                                selectedItem.title, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(selectedItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            // Like group 11 but without auto-play: the bound service starts the download directly,
            // otherwise a DOWNLOAD intent with AUTOPLAY false starts the cache service.
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isRemote()
                            && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else
                            audioCacheService.startDownload(selectedItem.uri, false);
                    }
                }
            }
            break;
            // Needs both the playlist and the bound cache service; otherwise the entry does
            // nothing.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                        audioCacheService.cancelDownload(selectedItem.uri);
                }
            }
            break;
            // Stream and play share one path, so playTrackAt decides the source and resumes from
            // any saved position.
            case 14:
            case 15: {
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            // Pause acts only on the current track of the playlist the service is playing; on any
            // other row the entry does nothing.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;
            // Stop uses the same current-track check as pause before sending the stop action.
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
            // On the playing current track, rewind seeks the player to 0 and clears the saved
            // position. On any other row it only clears the saved position, and only while the
            // cache service is bound. The list redraws only if one of these ran.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            // Removes the cached copy through the bound service, or with a DELETE intent to the
            // cache service while it is unbound.
            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.LanmeRo.Best.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(deleteIntent);
                        } else
                            audioCacheService.deleteCache(selectedItem.uri);
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Runs on return from the write-settings screen. If writing is now allowed and a request is
     * pending, it continues with the storage-permission step; otherwise the pending request is
     * dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SYSTEM_PREFERENCES: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        setRingtoneAfterPermission(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 start the matching sound type for pendingTrackIndex when the first result is a
     * grant; an empty result array counts as refused. The pending fields are cleared after every
     * result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads the auto-play extra, and
     * either asks the playlist manager for the list or builds it straight from resources. Services
     * are not bound here; that waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
        setToolbarTitle(R.string.Podcast_1620301660_3009ac8e84_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ResourceHelper.getThemeColor(this);
        }

        // True when the track-info dialog was showing or an info fetch was still running at save
        // time; either case shortens the playlist refresh age below to 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys read here must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded from its file and an ordinary
        // list is built from the four resource arrays and shown at once. When the manager is
        // already loading or expanding, only the refresh progress is shown and its broadcast
        // supplies the list later.
        if (!Podcast_1620301660_3009ac8e84_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1620301660_3009ac8e84_track_types, R.array.Podcast_1620301660_3009ac8e84_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the product fits in an int before
                // it is widened to long.
                long refreshAge = 1000 * 60 * 60 * 24; // 24 hours in
                // milliseconds
                if (showingTrackInfo || restoringTrackInfo)
                    refreshAge = 0;
                loadPlaylist(refreshAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Podcast_1620301660_3009ac8e84/podcast_playlist_9";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(
                        this,
                        R.array.Podcast_1620301660_3009ac8e84_track_files,
                        R.array.Podcast_1620301660_3009ac8e84_track_titles,
                        R.array.Podcast_1620301660_3009ac8e84_track_descriptions,
                        R.array.Podcast_1620301660_3009ac8e84_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.LanmeRo.Best.Podcast_1620301660_3009ac8e84_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A saved bundle already holds playlistExpandable and needRefreshAction, so they are
            // worked out again only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1620301660_3009ac8e84_track_types,
                        R.array.Podcast_1620301660_3009ac8e84_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast_1620301660_3009ac8e84_PlaylistManager.isLoadingOrExpanding(this))
                showRefreshProgress();
        }
        // Makes the hardware volume keys change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            displayRotation = rotation;
        }
    }

    /**
     * Loads the banner into the same layout as onCreate when a delayed ad load happens.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Cancels any running info fetch and drops the service reference before the activity is
     * destroyed.
     */
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Asks the manager to load PLAYLIST_FILE_NAME no older than refreshAge ms; the answer comes
     * back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long refreshAge) {
        Intent intent = new Intent(
                "com.LanmeRo.Best.Podcast_1620301660_3009ac8e84.PlaylistManager.action.LOAD", null,
                this, Podcast_1620301660_3009ac8e84_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshAge);
        startService(intent);
    }

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePreferences();
        configurationRetained = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set here when the activity is about to be recreated for a configuration change and cleared
     * again in onPause.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable lists only: a list last left EXPANDED is expanded again, and one left SAVED
     * is reloaded from its file with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast_1620301660_3009ac8e84_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                requestPlaylistExpand();
            else if (status == PlaylistStatus.SAVED) {
                long refreshAge = 1000 * 60 * 60 * 24; // 24 hours in milliseconds
                loadPlaylist(refreshAge);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * only while it is showing; otherwise the key is left out and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service, starts and binds the cache service, and
     * registers the four local receivers. The null checks on the receivers and the bind flags keep
     * a repeated onStart from registering or binding twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioIntent = new Intent(
                    "com.LanmeRo.Best.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra(
                    "com.LanmeRo.Best.extra.PLAYER_TYPE",
                    2);
            // The audio service is only bound here, not started, with BIND_AUTO_CREATE creating it
            // if needed; playTrackAt starts it when playback begins.
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent(
                    "com.LanmeRo.Best.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds, so
            // downloads can go on in the background.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.loadCache("audio_cache.dat");
                audioCacheService.preload("Podcast_1620301660_3009ac8e84_cache.dat");
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(
                    "com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            cacheFilter
                    .addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter
                    .addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            // Every filter adds CATEGORY_DEFAULT, so only broadcasts whose categories it covers
            // are delivered to these receivers.
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver,
                        receiverFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        receiverFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistReceiverFilter = new IntentFilter(
                    "com.LanmeRo.Best.Podcast_1620301660_3009ac8e84.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter
                    .addAction("com.LanmeRo.Best.Podcast_1620301660_3009ac8e84.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter
                    .addAction("com.LanmeRo.Best.Podcast_1620301660_3009ac8e84.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter
                    .addAction("com.LanmeRo.Best.Podcast_1620301660_3009ac8e84.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction("com.LanmeRo.Best.Podcast_1620301660_3009ac8e84.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        playlistReceiverFilter);
            }
        }
    }

    /**
     * Listens to the player's local broadcasts. Every broadcast is ignored unless the service is
     * playing this playlist, so another list's player cannot move this seek bar or status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String state = intent
                        .getStringExtra("com.LanmeRo.Best.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.LanmeRo.Best.extra.PLAYER_TYPE", 0);

                // Any player state change redraws all rows, so play and pause markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The seek bar and time label follow the position broadcast, using 0 when the
                // extra is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                return;
            } else if ("com.LanmeRo.Best.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                // Player errors replace the status text only when a message is present.
                String message = intent
                        .getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (message != null)
                    setStatusText(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list replaces the current one,
     * a missing file triggers an expand, and an expand error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.Podcast_1620301660_3009ac8e84.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds one equal to the old list, so the new list is handed over only
                // then.
                boolean playingThis = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSameAs(
                                playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The loaded list comes from the manager's static current-playlist slot. Repeat is
                // reset to OFF and the shuffle mode is set before the service sees the list.
                Playlist loadedPlaylist = Podcast_1620301660_3009ac8e84_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // After a load the list is written back to its file; the expand branch below
                    // skips this because its request set SAVE_AFTER_EXPANDING.
                    savePlaylistToFile();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.LanmeRo.Best.Podcast_1620301660_3009ac8e84.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list was found, so the list is rebuilt from the resource arrays.
                requestPlaylistExpand();
            } else if ("com.LanmeRo.Best.Podcast_1620301660_3009ac8e84.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingThis = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSameAs(
                                playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast_1620301660_3009ac8e84_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Ends the refresh progress once the expanded list arrives, even if the manager
                // returned no playlist.
                hideRefreshProgress();
            } else if ("com.LanmeRo.Best.Podcast_1620301660_3009ac8e84.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.LanmeRo.Best.Podcast_1620301660_3009ac8e84.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent
                        .getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    if (status == PlaylistStatus.ERROR_EXPANDING)
                        hideRefreshProgress();
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping its current
    // track if the service was playing the same playlist
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        // Does nothing without a service or a new list. If the service holds a different playlist,
        // the method returns before handing over, so another list's playback is left alone.
        if (audioService != null && updatedPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // Playlist.prepareCompare() runs before isIdentical; keep the two calls in that
                // order. The carry-over is skipped only when the service already holds this very
                // instance.
                if (oldPlaylist != updatedPlaylist) {
                    if (!oldPlaylist.isSameAs(updatedPlaylist))
                        return;
                    // The old index is kept only while it still points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by uri. For example, if the playing uri is now at index 4,
                    // the new list's current index becomes 4.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (!oldPlaylist.isValidIndex(oldIndex)
                            || !AudioItem.areSame(oldPlaylist.getItem(oldIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            oldIndex = updatedPlaylist.indexOf(audioItem);
                            if (oldIndex == -1) {
                                oldIndex = updatedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else
                            oldIndex = -1;
                    }
                    // An index that cannot be found (-1) leaves the new list's own current index
                    // as it is.
                    if (updatedPlaylist.isValidIndex(oldIndex))
                        updatedPlaylist.setCurrentIndex(oldIndex);
                }
                // The new list takes the service's playback state so rows and menus show play or
                // pause correctly at once.
                updatedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist to write is published first through
     * setCurrentPlaylist, so that call must come before startService.
     */
    private void savePlaylistToFile() {
        Intent savePlaylistIntent = new Intent(
                "com.LanmeRo.Best.Podcast_1620301660_3009ac8e84.PlaylistManager.action.SAVE", null,
                this, Podcast_1620301660_3009ac8e84_PlaylistManager.class);
        savePlaylistIntent
                .putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Podcast_1620301660_3009ac8e84_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Ids for the legacy showDialog API; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO_NETWORK_OPERATION = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Creates the two dialogs once per id. Cancelling the progress dialog cancels the info task
     * and forgets the pending item. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog and for saving the scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_NETWORK_OPERATION: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog)
                        .setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_TRACK_INFO_NETWORK_OPERATION);
                                }
                            }
                        });
            }
                break;
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                final int layoutResource = R.layout.audio_track_info;
                final View view = factory.inflate(layoutResource, null);
                trackInfoView = view;
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
                break;
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * Runs before each display. For the info dialog it fills the title and shows only the sections
     * that have text. For the progress dialog it starts the fetch suited to the pending item's
     * type.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (!(showingTrackInfo && trackInfoView != null)) {
                } else {
                    View header;
                    View line;
                    TextView text;
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    // An empty or missing title is replaced by the "no title" string, so the
                    // header is never blank.
                    if (titleText != null)
                        titleText
                                .setText((trackInfoTitle != null && trackInfoTitle
                                        .length() > 0) ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    header = trackInfoView
                            .findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    // Each section shows its heading, divider and text together, or hides all
                    // three when its text is null or empty, so no empty section is drawn.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    header = trackInfoView
                            .findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    header = trackInfoView
                            .findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    header = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    line = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    header = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView
                            .findViewById(R.id.description_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (!(trackInfoDescription != null && trackInfoDescription
                            .length() > 0)) {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    } else {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has been laid
                                // out; scrolling earlier would have no content height to scroll
                                // within.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            break;
            case DIALOG_TRACK_INFO_NETWORK_OPERATION: {
                if (pendingTrackInfoItem != null) {
                    AudioItem pendingItem = pendingTrackInfoItem;
                    // A live stream fetches station info only when hasNewBadHtml is true for its
                    // uri; otherwise the dialog opens at once with empty station info.
                    if (pendingItem.type.isLiveStream()) {
                        if (hasNewBadHtml(pendingItem.uri)) {
                            pendingTrackInfoItem = pendingItem;
                            TrackInfoStreamCallback callback = new TrackInfoStreamCallback(
                                    this, pendingItem);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, StationInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = pendingItem;
                        // A non-live item reads its own tags: bundled assets through an
                        // AssetInfoTask on a file descriptor, every other uri through a
                        // RemoteInfoTask.
                        TrackInfoDetailCallback callback = new TrackInfoDetailCallback(
                                this, pendingItem);
                        if (pendingItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = pendingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // With folder "audio" and uri "ep1.mp3" the path is
                                // "audio/ep1.mp3"; a null or empty folder leaves just "ep1.mp3".
                                String assetPath = folder != null && !"".equals(folder)
                                        ? folder + "/" + fileName : fileName;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new TrackInfoFailureRunnable(this, pendingItem));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a restore without one, a runnable is
                    // posted that handles the empty request on the main thread.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new TrackInfoNoItemRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Keeps the share item on the toolbar when sharing is enabled and removes it otherwise. The
     * refresh item is kept only for expandable lists, and progress that was asked for before it
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The go-to-current item is visible only while the service plays this list and the list has a
     * current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            // The item should be visible only while this playlist has a current track
            boolean showGotoCurrent = playlist != null
                    && audioService != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1;
            gotoCurrent.setVisible(showGotoCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here and passes the rest to super. The repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the episode screen at the current index only when the service plays this list;
            // otherwise a "no current track" toast appears.
            case R.id.goto_current_track: {
                boolean intentStarted = false;
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingThis = playlist.isSameAs(servicePlaylist);
                    int index = playlist.getCurrentIndex();
                    if (playingThis && index != -1) {
                        Intent gotoIntent = new Intent(this,
                                Podcast_1620301660_3009ac8e84_Episode.class);
                        gotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        gotoIntent.putExtra("TRACK_INDEX", index);
                        Podcast_1620301660_3009ac8e84_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(gotoIntent);
                        intentStarted = true;
                    }
                }
                if (!intentStarted)
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
            case R.id.preferences: {
                Intent preferencesIntent = new Intent(this,
                        PodcastPreferences.class);
                startActivity(preferencesIntent);
                handled = true;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            handled = true;
            break;
            // Saves the scroll position before asking for a fresh expand, so the list can return
            // to the same place once the new list is shown.
            case R.id.refresh: {
                savePreferences();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
            }
            handled = true;
            break;
            // The message is built from the service's now-playing text plus the playing uri.
            // Failing that it describes the list's current track, and as a last resort it names
            // the app. A now-playing text equal to the "no track" string is skipped.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, nowPlayingText);
                    AudioItem nowItem = audioService.getCurrentItem();
                    if (nowItem != null) {
                        String uri = nowItem.uri;
                        if (msg.length() > 0)
                            msg = msg + " ";
                        msg = msg + uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeTrack(playlist.getCurrentItem());
                }
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to,
                            ResourceHelper.getAppName(this, themeColor));
                Intent shareIntent = new Intent(
                        Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
            }
            handled = true;
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            }
            break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, date) uri" and wraps it in the listening-to string. Empty
     * parts and their commas are left out, and the parentheses only appear when at least one of
     * them exists. For example, title "Ep 5", artist "Host", no album and a year give "Ep 5 (Host,
     * <abbreviated date>) <uri>". Without a title only the uri is used.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        boolean haveArtist = false, haveYear = false, haveAlbum = false;
        Date parsedDate;
        // <TRACK TITLE> (<ARTIST>, <ALBUM>, <YEAR>) <TRACK URI>
        if (item != null && item.title != null && item.title.length() > 0) {
            description = item.title;
            String trackArtist = item.artist;
            haveArtist = trackArtist != null && trackArtist.length() > 0;
            String trackAlbum = item.album;
            haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
            String trackYear = item.year;
            haveYear = trackYear != null && trackYear.length() > 0;
            if (haveArtist || haveAlbum || haveYear) {
                description += " (";
                if (haveArtist) {
                    description += trackArtist;
                    if (haveAlbum)
                        description += ", " + trackAlbum;
                    if (haveYear) {
                        // The year string goes through DateParser and is shown as an abbreviated
                        // date, not as the raw year text.
                        parsedDate = DateParser.parse(trackYear);
                        description += ", " + DateUtils.formatDateTime(this,
                                parsedDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else {
                    if (haveAlbum) {
                        description += trackAlbum;
                        if (haveYear) {
                            parsedDate = DateParser.parse(trackYear);
                            description += ", " + DateUtils.formatDateTime(this,
                                    parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (haveYear) {
                            parsedDate = DateParser.parse(trackYear);
                            description += DateUtils.formatDateTime(this,
                                    parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                }
                description += ")";
            }
            if (description.length() > 0)
                description += " ";
            description += item.uri;
        } else if (item != null) {
            String fromUri = item.uri;
            if (fromUri != null && fromUri.length() > 0) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Saves an expandable list if the manager is not already saving or expanding, cancels the sync
     * task, unbinds both services, unregisters every receiver and drops cached views.
     */
    public void onStop() {
        super.onStop();
        // Write out the playlist if it was expanded and not saved yet
        if (playlistExpandable
                && !Podcast_1620301660_3009ac8e84_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView
                .getAdapter();
        if (adapter != null)
            adapter.setCache((CacheSnapshot) null);
        // The save request runs while audioCacheService still holds the bound service, before the
        // unbind block below sets it to null.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 is ignored, so the last good toolbar colour is kept.
     */
    protected void onToolbarSwatchReady(int swatch, int titleSwatch) {
        if (swatch != -1)
            toolbarSwatch = swatch;
    }

    /**
     * Collapses the refresh action view if the item exists and clears the pending-progress flag.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * With the menu item present, progress shows at once. Without it, refreshInProgress is set so
     * onCreateOptionsMenu shows progress once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else
            refreshInProgress = true;
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks in order for mounted storage, a playlist, a valid item, a non-live item, and, for
     * ringtones only, a phone-capable device. Each failed check shows its own toast. When all
     * pass, SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void startSetRingtoneService(final int trackIndex, final int type) {
        if (isExternalStorageMounted()) { // Only attempt to save files if the
            // external storage is mounted
            if (playlist != null) {
                AudioItem selectedAudioItem = null;
                if (playlist.isValidIndex(trackIndex))
                    selectedAudioItem = playlist.getItem(trackIndex);
                if (selectedAudioItem != null) {
                    if (selectedAudioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        ringtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // still set on devices without a phone radio.
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent saveItemIntent = new Intent(this,
                                    SetRingtoneService.class);
                            saveItemIntent
                                    .putExtra(
                                            "com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM",
                                            selectedAudioItem);
                            saveItemIntent
                                    .putExtra(
                                            "com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                            saveItemIntent
                                    .putExtra(
                                            "com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE",
                                            type);
                            startService(saveItemIntent);
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast
                        .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the display name for a sound type. Any type other than the three RingtoneManager
     * constants throws IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int type) {
        int res = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(type));
        }
        return getString(res);
    }
    /**
     * The request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_SYSTEM_PREFERENCES = 50;

}
