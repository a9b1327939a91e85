/*
 * Runs an Android screen that lists podcast episodes. Playback goes through a bound audio service
 * and downloads through a bound cache service, and the list's per-track cache and playback badges
 * are kept in step with both. The playlist is either built at once from resource arrays or, when
 * those resources are expandable, requested from the playlist manager service, whose local
 * broadcasts later replace the shared playlist field and rebind the adapter. onStart binds both
 * services and registers four local broadcast receivers; onStop saves state, cancels the
 * background cache refresh, unbinds and unregisters, so the service fields are meant to be used
 * between those two calls. Context menu groups built in populateContextMenu are turned by
 * onContextItemSelected into service intents, permission steps for ringtones, share intents and a
 * track info dialog fed by background tasks.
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
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast_1620301687_065a830e3c extends AndromoActivity implements View.OnClickListener, EpisodeListAdapter.TrackClickListener, EpisodeListAdapter.ContextMenuListener {
    /**
     * Name of the stored playlist file. It is passed to the playlist manager for every load, save
     * and expand request and inside the load intent attached to play intents, so all of them refer
     * to the same stored playlist.
     */
    private static final String FILENAME = "Podcast_1620301687_065a830e3c_playlist.json";
    /**
     * Keys under which onSaveInstanceState stores the info dialog text, scroll offset, status text
     * and refresh flags, and under which onCreate reads them back; renaming a key loses state
     * saved under the old name.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    /**
     * Request code for the system write settings screen. onActivityResult resumes a pending
     * ringtone change only for this code, and it differs from the storage permission request codes
     * 1 to 3.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * When false, populateContextMenu leaves out the download and download-and-play entries
     * (groups 12 and 11) for remote tracks.
     */
    private static boolean cacheMenuEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last message written to the track title view, kept so onSaveInstanceState can store it and
     * onCreate can show it again after recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBinding is set when bindService is called and cacheBound when the connection arrives.
     * onStart checks both so no second bind is issued while one is pending, and onStop unbinds if
     * either is set.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reference to the latest cache refresh task; startCacheRefresh replaces it on each call and
     * onStop cancels the one it points to.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Root view of the track info dialog, inflated when dialog 2 is created; onPrepareDialog fills
     * its sections and onSaveInstanceState reads its scroll offset.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is saved on recreation and
     * reapplied after the description is set, and reset to 0 whenever freshly fetched info is
     * shown.
     */
    int infoScrollY;
    /**
     * Texts shown by the track info dialog, set by setTrackInfo and the tag callback and saved
     * across recreation; a null or empty field hides its heading, divider and text views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog
     * starts the fetch from it, and a non-null value at save time makes onCreate treat the info
     * view as active.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose status page last failed with code -3 or -1; isNewHtml compares against it
     * so that stream shows empty station info without fetching again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist the manager has to expand; it decides
     * between loading and direct building in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once the service is available; onCreate sets it to false, and the
     * audio connection and refreshAdapter clear it after acting on it.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem is found.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu entry is kept; it follows playlistExpandable, and when false
     * onCreateOptionsMenu removes the entry.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog (id 2) is open; its OK button and cancel clear it, and a true
     * value on recreation makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSnapshot playerState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    /**
     * -1 means not yet read; onCreate fills it from the theme, and it is passed when the app name
     * is looked up for fallback share text.
     */
    int themeColor = -1;
    /**
     * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on
     * a permission answer, -1 meaning none. They survive the trip to the permission prompt or the
     * settings screen and are reset after each outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused by setRepeatMode, so repeated taps change the text of one toast
     * instead of creating a new one each time.
     */
    private Toast toast = null;
    private int unsetTint = -536870913;
    private int unsetScroll = -536870913;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Gate the ringtone, notification and alarm context groups 1 to 3 in onContextItemSelected;
     * all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareInMenu adds the share entry (group 4) to the context menu and lets it act; shareEnabled
     * keeps the share action in the options menu or removes it.
     */
    private boolean shareInMenu = true;
    private boolean shareEnabled = true;
    private boolean timeVisible = false;
    /**
     * Handler on the thread that creates the activity; posting through it defers dialog removal
     * and display until the current callback has returned.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;
    /**
     * Track index from the launch extra AutoPlayTrack, -1 when absent. It is consumed once, when
     * the audio service connects or when the adapter is refreshed, then set back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the bound audio service and reconciles it with this screen's playlist before any
     * autoplay request is acted on.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // If the reference yields null, audioService stays null and the playlist handling
            // below is skipped by its own check.
            Podcast_1620301687_065a830e3c.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Podcast_1620301687_065a830e3c.this.audioServiceBound = true;
            if (Podcast_1620301687_065a830e3c.this.playlist != null && Podcast_1620301687_065a830e3c.this.audioService != null) {
                Playlist activePlaylist = Podcast_1620301687_065a830e3c.this.audioService.getPlaylist();
                // An idle service, with no playlist or an empty one, takes this screen's playlist;
                // player type 2 is the same value every intent here sends as PLAYER_TYPE.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    Podcast_1620301687_065a830e3c.this.audioService.setPlaylist(Podcast_1620301687_065a830e3c.this.playlist);
                    Podcast_1620301687_065a830e3c.this.audioService.playerType = 2;
                    Podcast_1620301687_065a830e3c.this.audioService.setActive(true);
                } else if (Podcast_1620301687_065a830e3c.this.playlist.isSameAs(activePlaylist)) {
                    // When the service already holds an equivalent playlist, the screen adopts the
                    // service's instance so the current index and playback state the rows show
                    // match the service; a different non-empty playlist in the service is left
                    // alone.
                    Podcast_1620301687_065a830e3c.this.playlist = activePlaylist;
                    Podcast_1620301687_065a830e3c.this.audioService.playerType = 2;
                    Podcast_1620301687_065a830e3c.this.audioService.setActive(true);
                    EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter) Podcast_1620301687_065a830e3c.this.recyclerView.getAdapter();
                    if (episodeListAdapter != null) {
                        episodeListAdapter.setPlaylist(activePlaylist);
                    }
                }
                // Cache badges depend on which track the service is playing, so they are
                // recomputed now that the service is known.
                Podcast_1620301687_065a830e3c.this.startCacheRefresh();
                // A launch-requested track plays only if the service is stopped, or paused on
                // another playlist, so a track already playing or paused from this playlist isn't
                // restarted. Example: service paused on this playlist with AutoPlayTrack 3 leaves
                // playback paused and just clears the request.
                if (Podcast_1620301687_065a830e3c.this.autoPlayTrack >= 0) {
                    boolean isPlaylistPlaying = Podcast_1620301687_065a830e3c.this.playlist.isSameAs(Podcast_1620301687_065a830e3c.this.audioService.getPlaylist());
                    if (Podcast_1620301687_065a830e3c.this.audioService.isStopped() || (Podcast_1620301687_065a830e3c.this.audioService.isPaused() && !isPlaylistPlaying)) {
                        Podcast_1620301687_065a830e3c.this.playTrack(Podcast_1620301687_065a830e3c.this.autoPlayTrack);
                    }
                    Podcast_1620301687_065a830e3c.this.autoPlayTrack = -1;
                    Podcast_1620301687_065a830e3c.this.autoPlayFirst = false;
                } else if (Podcast_1620301687_065a830e3c.this.autoPlayFirst) {
                    Podcast_1620301687_065a830e3c.this.playTrack(0);
                    Podcast_1620301687_065a830e3c.this.autoPlayFirst = false;
                }
            }
            // Rebuilds the options menu so go-to-current-track reflects the service state.
            Podcast_1620301687_065a830e3c.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast_1620301687_065a830e3c.this.audioServiceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast_1620301687_065a830e3c.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Podcast_1620301687_065a830e3c.this.cacheBound = true;
            // Selects the shared cache file and preloads this screen's own cache file; a LOADED
            // broadcast for either name makes AudioCacheServiceReceiver run another cache refresh.
            Podcast_1620301687_065a830e3c.this.cacheService.setCurrentFile("audio_cache.dat");
            Podcast_1620301687_065a830e3c.this.cacheService.preload("Podcast_1620301687_065a830e3c_cache.dat");
            // If the service already plays this playlist, it is marked active again.
            if (Podcast_1620301687_065a830e3c.this.audioService != null && Podcast_1620301687_065a830e3c.this.playlist != null && Podcast_1620301687_065a830e3c.this.playlist.isSameAs(Podcast_1620301687_065a830e3c.this.audioService.getPlaylist())) {
                Podcast_1620301687_065a830e3c.this.audioService.setActive(true);
            }
            // The adapter doesn't exist yet while the playlist is still loading; refreshAdapter
            // passes the cache service in when it creates or updates the adapter.
            EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter) Podcast_1620301687_065a830e3c.this.recyclerView.getAdapter();
            if (episodeListAdapter != null) {
                episodeListAdapter.setCache(Podcast_1620301687_065a830e3c.this.cacheService);
            }
            Podcast_1620301687_065a830e3c.this.startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Rows stop querying the cache once the adapter's cache reference is dropped.
            Podcast_1620301687_065a830e3c.this.cacheBound = false;
            Podcast_1620301687_065a830e3c.this.playerState = null;
            EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter) Podcast_1620301687_065a830e3c.this.recyclerView.getAdapter();
            if (episodeListAdapter != null) {
                episodeListAdapter.setCache(null);
            }
        }
    };
    /**
     * Each tick shows or hides the current time view (visibility 0 or 4) according to timeVisible
     * and then flips the flag for the next tick, which makes the text blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1620301687_065a830e3c.this.currentTimeView != null) {
                TextView textView = Podcast_1620301687_065a830e3c.this.currentTimeView;
                boolean visible = Podcast_1620301687_065a830e3c.this.timeVisible;
                textView.setVisibility(visible ? 0 : 4);
                Podcast_1620301687_065a830e3c.this.timeVisible = !Podcast_1620301687_065a830e3c.this.timeVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and elapsed time, rescheduling itself every
     * 1000 ms only while the service is playing and a seek bar is attached. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1620301687_065a830e3c.this.audioService == null) {
                return;
            }
            if (Podcast_1620301687_065a830e3c.this.seekBar != null) {
                int currentPosition = Podcast_1620301687_065a830e3c.this.audioService.getPosition();
                if (currentPosition != -1) {
                    Podcast_1620301687_065a830e3c.this.seekBar.setProgress(currentPosition);
                    Podcast_1620301687_065a830e3c.this.setCurrentTimeText(formatTimeText(currentPosition));
                } else {
                    Podcast_1620301687_065a830e3c.this.seekBar.setProgress(currentPosition);
                    Podcast_1620301687_065a830e3c.this.setCurrentTimeText("0:00");
                }
                if (Podcast_1620301687_065a830e3c.this.audioService.isPlaying()) {
                    Podcast_1620301687_065a830e3c.this.seekBar.postDelayed(Podcast_1620301687_065a830e3c.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Wraps a play intent for the audio service; callers pass a fresh request code
     * (RequestCodes.next() in download-and-play) so each PendingIntent is distinct rather than
     * matched to an earlier one with the same intent.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int code) {
        return PendingIntent.getService(context, code, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent given to the cache service to fire when a download ends. Beyond track
     * index and player type it carries the playlist id, the manager prefix and a PendingIntent
     * that starts the manager's load of FILENAME. The title extra is added only when non-empty.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.LanmeRo.Best.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1620301687_065a830e3c_PlaylistManager.prefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.LanmeRo.Best.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1620301687_065a830e3c_PlaylistManager.createLoadIntent(context, FILENAME);
        intent.putExtra("com.LanmeRo.Best.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Analytics event name, which evaluates to podcast_event.
     */
    private static String getPodcastEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /** Brings the cache states of the playlist's tracks in line with the files and the player. */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        public CacheRefreshTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // cacheService is copied into a local once, so every check in this pass uses the same
            // instance even if onStop clears the field meanwhile.
            boolean changed = false;
            AudioCacheService cacheService = Podcast_1620301687_065a830e3c.this.cacheService;
            if (Podcast_1620301687_065a830e3c.this.playlist != null && cacheService != null) {
                // Storage readability and writability are sampled once for the whole pass.
                boolean storageReadable = StorageUtils.isReadable();
                boolean storageWritable = StorageUtils.isWritable();
                // With a service, the pass also aligns PLAYING, STREAMING and PAUSED badges with
                // what the service is doing; without one only the file checks run.
                if (Podcast_1620301687_065a830e3c.this.audioService != null) {
                    boolean samePlaylist = Podcast_1620301687_065a830e3c.this.playlist.isSameAs(Podcast_1620301687_065a830e3c.this.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used as current,
                    // so no track here matches and leftover PLAYING or STREAMING states are reset
                    // to STOPPED.
                    AudioItem currentItem = samePlaylist ? Podcast_1620301687_065a830e3c.this.audioService.getCurrentItem() : AudioItem.empty();
                    int size = Podcast_1620301687_065a830e3c.this.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = Podcast_1620301687_065a830e3c.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A retained entry whose file is gone or storage unreadable loses
                                // its retained mark. A DOWNLOADED entry not yet retained becomes
                                // retained if its file exists, otherwise falls back to NONE. Each
                                // of these counts as a change.
                                if (cacheItem.retained) {
                                    if (!(storageReadable && Podcast_1620301687_065a830e3c.this.isCacheFileAvailable(cacheService, cacheItem.fileName))) {
                                        cacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && Podcast_1620301687_065a830e3c.this.isCacheFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setRetained(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote, non-live tracks start downloading only when
                                // storage is writable. A playing or streaming badge on any track
                                // that isn't the service's current one is reset to STOPPED.
                                if (storageWritable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's badge comes from the service: playing gives
                            // STREAMING or PLAYING, paused gives PAUSED, and any other service
                            // state skips the track. Example: service paused on track 2 of this
                            // playlist marks track 2 PAUSED and reports a change.
                            if (samePlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (Podcast_1620301687_065a830e3c.this.audioService.isPlaying()) {
                                    if (Podcast_1620301687_065a830e3c.this.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!Podcast_1620301687_065a830e3c.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, playback badges are left as they are; only retained marks
                    // and downloaded entries are checked against the files.
                    int size = Podcast_1620301687_065a830e3c.this.playlist.size();
                    for (int i2 = 0; i2 < size && !isCancelled(); i2++) {
                        AudioItem audioItem = Podcast_1620301687_065a830e3c.this.playlist.getItem(i2);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    if (storageReadable && Podcast_1620301687_065a830e3c.this.isCacheFileAvailable(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setRetained(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && Podcast_1620301687_065a830e3c.this.isCacheFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setRetained(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when a retained mark was dropped or a downloaded
                                // entry was retained or reset to NONE.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True tells onPostExecute that at least one entry changed and the list must be
            // redrawn.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // onPostExecute runs on the main thread, so the adapter can be notified here; a
            // cancelled task or an unchanged pass skips the redraw.
            if (!isCancelled() && changed.booleanValue() && Podcast_1620301687_065a830e3c.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast_1620301687_065a830e3c.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static String formatTimeText(int milliSecs) {
        return TimeFormatter.formatTime(milliSecs);
    }

    /**
     * Builds share text for one track: title, then artist, album and date in parentheses with
     * missing parts left out, then the uri; with no title only the uri is used. Example: title Ep
     * 5, artist X, no album, a date set gives Ep 5 (X, formatted date) followed by the uri.
     */
    private String describeTrack(AudioItem item) {
        StringBuilder builder;
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artistName = item.artist;
                String albumTitle = item.album;
                String trackDate = item.date;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasDate = trackDate != null && trackDate.length() > 0;
                // Parentheses appear only when at least one of artist, album or date is present.
                if (hasArtist || hasAlbum || hasDate) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artistName;
                        if (hasAlbum) {
                            title = title + ", " + albumTitle;
                        }
                        if (hasDate) {
                            // The date string is parsed and formatted for the device locale
                            // through DateUtils before being appended.
                            Date date = DateParser.parse(trackDate);
                            builder = new StringBuilder().append(title).append(", ");
                            title = builder.append(DateUtils.formatDateTime(this, date.getTime(), 524304)).toString();
                        }
                    } else if (hasAlbum) {
                        title = title + albumTitle;
                        if (hasDate) {
                            Date date = DateParser.parse(trackDate);
                            builder = new StringBuilder().append(title).append(", ");
                            title = builder.append(DateUtils.formatDateTime(this, date.getTime(), 524304)).toString();
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(trackDate);
                        // With only a date, the formatted date follows the opening parenthesis
                        // directly.
                        title = new StringBuilder().append(title).append(DateUtils.formatDateTime(this, date.getTime(), 524304)).toString();
                    }
                    title = title + ")";
                }
                // The title is non-empty here, so a space always separates the description from
                // the uri.
                if (title.length() > 0) {
                    title = title + " ";
                }
                shareText = title + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        // The assembled text is placed into the listening_to resource string.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held;
     * request codes 1, 2 and 3 pick the kind. The pending fields keep the request so the
     * permission callback or settings return can finish it. Without the permission it shows a
     * rationale dialog or asks directly and returns before anything is set.
     */
    private void setRingtoneWithPermission(int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        // 0 is the platform value for a granted permission.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive button and -2 for the negative; only OK
                        // goes on to the system prompt, and every other answer drops the pending
                        // request.
                        switch (which) {
                            case -2:
                                Podcast_1620301687_065a830e3c.this.pendingRequestCode = -1;
                                Podcast_1620301687_065a830e3c.this.pendingItemId = -1;
                                return;
                            case -1:
                                // The stored request code becomes the permission request code so
                                // onRequestPermissionsResult can tell which sound kind was asked
                                // for.
                                ActivityCompat.requestPermissions(Podcast_1620301687_065a830e3c.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast_1620301687_065a830e3c.this.pendingRequestCode);
                                return;
                            default:
                                Podcast_1620301687_065a830e3c.this.pendingRequestCode = -1;
                                Podcast_1620301687_065a830e3c.this.pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1620301687_065a830e3c.this.pendingRequestCode = -1;
                        Podcast_1620301687_065a830e3c.this.pendingItemId = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }
        // Codes map to ringtone types 1, 2 and 4; code 3 must become type 4 because
        // getRingtoneTypeName accepts only 1, 2 and 4 and throws for 3.
        switch (requestCode) {
            case 1:
                setRingtoneForTrack(itemId, 1);
                break;
            case 2:
                setRingtoneForTrack(itemId, 2);
                break;
            case 3:
                setRingtoneForTrack(itemId, 4);
                break;
        }
        // Clearing the pending request keeps a later settings result from repeating it.
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Asks the playlist manager service to load FILENAME, passing the age limit as
     * MAX_AGE_MILLISECS; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301687_065a830e3c.PlaylistManager.action.LOAD", null, this, Podcast_1620301687_065a830e3c_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Handles playback broadcasts, ignoring all of them while the service holds a playlist other
     * than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast_1620301687_065a830e3c.this.isPlaylistActive()) {
                return;
            }
            // A state change only redraws the list so each row picks up its new playback badge.
            if ("com.LanmeRo.Best.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.LanmeRo.Best.extra.STATE");
                intent.getIntExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast_1620301687_065a830e3c.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeRo.Best.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar is attached; onStop sets it to
                // null.
                if (Podcast_1620301687_065a830e3c.this.seekBar != null) {
                    int position = intent.getIntExtra("com.LanmeRo.Best.extra.SEEK_POSITION", 0);
                    Podcast_1620301687_065a830e3c.this.seekBar.setProgress(position);
                    Podcast_1620301687_065a830e3c.this.setCurrentTimeText(formatTimeText(position));
                }
            } else if ("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if (!"com.LanmeRo.Best.broadcast.TRACK_CHANGED".equals(action) && "com.LanmeRo.Best.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the status text, which is also kept for saved
                // state.
                String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                if (message != null) {
                    Podcast_1620301687_065a830e3c.this.setStatusText(message);
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts for any track; a status change redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast_1620301687_065a830e3c.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast_1620301687_065a830e3c.this.playlist != null) {
                    Podcast_1620301687_065a830e3c.this.playlist.indexOfUri(uri);
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.LanmeRo.Best.extra.FROM_URI");
                // The deletion notice appears only for tracks in this playlist, where indexOfUri
                // returns something other than -1.
                if (uri != null && uri.length() > 0 && Podcast_1620301687_065a830e3c.this.playlist != null && Podcast_1620301687_065a830e3c.this.playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast_1620301687_065a830e3c.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.LanmeRo.Best.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.LanmeRo.Best.extra.FILENAME");
                // A load of either the shared cache file or this screen's file may change cache
                // entries, so the refresh task runs again and the list is redrawn.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1620301687_065a830e3c_cache.dat"))) {
                    Podcast_1620301687_065a830e3c.this.startCacheRefresh();
                    RecyclerView.Adapter adapter = Podcast_1620301687_065a830e3c.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.LanmeRo.Best.AudioCache.broadcast.CANCELLED".equals(action) && "com.LanmeRo.Best.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.LanmeRo.Best.extra.ERROR_MESSAGE");
                // Cache errors are toasted only when a non-empty message came with them.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1620301687_065a830e3c.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.LanmeRo.Best.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlists produced by the manager service. Loaded and expanded playlists both
     * replace the playlist field with the manager's last playlist, force repeat off and the
     * shuffle mode, pass it to the service and rebind the adapter; a failed load requests an
     * expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.LanmeRo.Best.Podcast_1620301687_065a830e3c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = false;
                // Decided before the field is replaced: the service is updated only if it has no
                // playlist or holds the one this screen had, so a service playing some other
                // playlist keeps it.
                if (Podcast_1620301687_065a830e3c.this.audioService != null && (Podcast_1620301687_065a830e3c.this.audioService.getPlaylist() == null || Podcast_1620301687_065a830e3c.this.audioService.getPlaylist().isSameAs(Podcast_1620301687_065a830e3c.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast_1620301687_065a830e3c.this.getShuffleMode();
                Playlist loadedPlaylist = Podcast_1620301687_065a830e3c_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    Podcast_1620301687_065a830e3c.this.playlist = loadedPlaylist;
                    Podcast_1620301687_065a830e3c.this.playlist.repeatMode = repeatMode;
                    Podcast_1620301687_065a830e3c.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1620301687_065a830e3c.this.syncWithServicePlaylist(Podcast_1620301687_065a830e3c.this.playlist);
                    Podcast_1620301687_065a830e3c.this.refreshAdapter();
                    // A loaded playlist is saved back; the expanded branch doesn't save here
                    // because expandPlaylist already sent SAVE_AFTER_EXPANDING with its request.
                    Podcast_1620301687_065a830e3c.this.savePlaylist();
                    if (updateService) {
                        Podcast_1620301687_065a830e3c.this.audioService.setPlaylist(Podcast_1620301687_065a830e3c.this.playlist);
                        Podcast_1620301687_065a830e3c.this.audioService.playerType = 2;
                    }
                    Podcast_1620301687_065a830e3c.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.LanmeRo.Best.Podcast_1620301687_065a830e3c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so an expansion from the track resources is
                // requested.
                Podcast_1620301687_065a830e3c.this.expandPlaylist();
            } else if ("com.LanmeRo.Best.Podcast_1620301687_065a830e3c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = false;
                if (Podcast_1620301687_065a830e3c.this.audioService != null && (Podcast_1620301687_065a830e3c.this.audioService.getPlaylist() == null || Podcast_1620301687_065a830e3c.this.audioService.getPlaylist().isSameAs(Podcast_1620301687_065a830e3c.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast_1620301687_065a830e3c.this.getShuffleMode();
                Playlist loadedPlaylist = Podcast_1620301687_065a830e3c_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    Podcast_1620301687_065a830e3c.this.playlist = loadedPlaylist;
                    Podcast_1620301687_065a830e3c.this.playlist.repeatMode = repeatMode;
                    Podcast_1620301687_065a830e3c.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1620301687_065a830e3c.this.syncWithServicePlaylist(Podcast_1620301687_065a830e3c.this.playlist);
                    Podcast_1620301687_065a830e3c.this.refreshAdapter();
                    if (updateService) {
                        Podcast_1620301687_065a830e3c.this.audioService.setPlaylist(Podcast_1620301687_065a830e3c.this.playlist);
                        Podcast_1620301687_065a830e3c.this.audioService.playerType = 2;
                    }
                    Podcast_1620301687_065a830e3c.this.supportInvalidateOptionsMenu();
                }
                // The refresh spinner stops whether or not a playlist was produced.
                Podcast_1620301687_065a830e3c.this.stopRefreshAnimation();
            } else if ("com.LanmeRo.Best.Podcast_1620301687_065a830e3c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.LanmeRo.Best.Podcast_1620301687_065a830e3c.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.LanmeRo.Best.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // Only ERROR_EXPANDING stops the spinner; other statuses are ignored. Enum
                        // valueOf throws IllegalArgumentException if the string isn't a
                        // PlaylistStatus name.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_EXPANDING:
                                Podcast_1620301687_065a830e3c.this.stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1620301687_065a830e3c_activity_title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write settings screen: if the permission is now held and a request is
        // pending, it moves on to the storage permission step; otherwise the pending request is
        // dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemId);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play hands this playlist to the service and starts it at the
     * playlist's current index, 0 without a playlist. Prev and next go through the service when it
     * holds this playlist; otherwise they move the playlist's own index and redraw, or toast when
     * there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
                startService(intent);
                getPodcastEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
                return;
            }
            getString(R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating
            // a missing playlist or mode as OFF.
            Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Item ids are playlist positions and group ids the action codes set in populateContextMenu;
     * id -1 and unknown groups go to the superclass. Groups 1 to 3 need their allowed flag and
     * then write settings access before the storage permission step.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                        break;
                    } else {
                        requestWriteSettingsPermission(1, position);
                        break;
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                        break;
                    } else {
                        requestWriteSettingsPermission(2, position);
                        break;
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                        break;
                    } else {
                        requestWriteSettingsPermission(3, position);
                        break;
                    }
                }
                break;
            case 4:
                if (this.shareInMenu) {
                    if (this.playlist != null) {
                        AudioItem audioTrack = this.playlist.getItem(position);
                        if (audioTrack != null) {
                            String trackText = describeTrack(audioTrack);
                            // When the description is empty, a sentence naming the app is shared
                            // instead.
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, ResourceHelper.getAppName(this, this.themeColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        break;
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioTrack = this.playlist.getItem(position);
                    if (audioTrack != null) {
                        this.trackInfoItem = audioTrack;
                        showDialog(3);
                        break;
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioTrack = this.playlist.getItem(position);
                    if (audioTrack != null && audioTrack.isRemote() && !audioTrack.type.isLiveStream()) {
                        // Download and play: the cache service gets a PendingIntent that plays
                        // this position when the download ends, using a fresh request code.
                        // Without a bound cache service the same request goes out as a DOWNLOAD
                        // intent with AUTOPLAY true.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = getPlayPendingIntent(this, this.playlist, position, audioTrack.title, requestCode);
                        if (pendingIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(audioTrack.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioTrack.uri);
                                downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getPodcastEventName();
                            getActivityTitleForAnalytics();
                            break;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioTrack = this.playlist.getItem(position);
                    // Only remote, non-live tracks are downloaded; picks on any other track do
                    // nothing.
                    if (audioTrack != null && audioTrack.isRemote() && !audioTrack.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(audioTrack.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioTrack.uri);
                            downloadIntent.putExtra("com.LanmeRo.Best.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the pick is ignored.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioTrack = this.playlist.getItem(position);
                    if (audioTrack != null) {
                        this.cacheService.cancelDownload(audioTrack.uri);
                        break;
                    }
                }
                break;
            // Stream (14) and play (15) both start playback at this position; playTrack seeks to
            // saved progress when the cache service has one.
            case 14:
            case 15:
                playTrack(position);
                getPodcastEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when this position is the current track of the same
                // playlist the service holds.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            case 18:
                // Rewind on the service's current track seeks to 0 and clears saved progress; on
                // any other track it only clears saved progress, which needs the cache service.
                // The list is redrawn only when something was reset.
                boolean refresh = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioTrack = this.playlist.getItem(position);
                    if (audioTrack != null) {
                        // Deletion goes to the bound cache service or, without one, as a DELETE
                        // intent; the DELETED broadcast later shows the notice.
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.LanmeRo.Best.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.LanmeRo.Best.extra.FROM_URI", audioTrack.uri);
                            startService(deleteIntent);
                            break;
                        } else {
                            this.cacheService.deleteCache(audioTrack.uri);
                            break;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Each handled group reports the item consumed even when its checks stopped it from
        // acting.
        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh state, then either asks the manager for the
     * playlist or builds it straight from resources. Binding waits for onStart, so the adapter may
     * be created before any service exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoActive;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1620301687_065a830e3c_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = ResourceHelper.getThemeColor(this);
        }
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoActive;
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-progress fetch counts as active info, which below forces a load with a
            // maximum age of 0.
            if (this.trackInfoItem != null) {
                trackInfoActive = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            this.refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoActive = false;
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // AutoPlayTrack is read only at creation; -1 means no track was requested.
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // If the manager is already loading, no second request is sent; a fresh start only
        // recomputes the refresh flags, and the spinner resumes if an expansion is running.
        if (!Podcast_1620301687_065a830e3c_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301687_065a830e3c_track_types, R.array.Podcast_1620301687_065a830e3c_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours; 0 is used while track info is showing or being fetched.
                long maxAgeMillisecs = 86400000;
                if (this.showingTrackInfo || trackInfoActive) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Non-expandable playlists are built at once from the four resource arrays, with
                // manual expansion, repeat off and the episode class for rows, and shown right
                // away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Podcast_1620301687_065a830e3c/podcast_playlist_16";
                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Podcast_1620301687_065a830e3c_track_files, R.array.Podcast_1620301687_065a830e3c_track_titles, R.array.Podcast_1620301687_065a830e3c_track_descriptions, R.array.Podcast_1620301687_065a830e3c_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.itemClassName = "com.LanmeRo.Best.Podcast_1620301687_065a830e3c_Episode";
                this.playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1620301687_065a830e3c_track_types, R.array.Podcast_1620301687_065a830e3c_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Podcast_1620301687_065a830e3c_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is the music stream, so the hardware volume keys adjust playback volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.screenRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info and 3 an indeterminate progress while info loads. The info view is
     * inflated once here and kept in infoView for onPrepareDialog to fill on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                this.infoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Podcast_1620301687_065a830e3c.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1620301687_065a830e3c.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, forgets the item and
                        // removes the dialog so a later request creates it anew.
                        if (Podcast_1620301687_065a830e3c.this.trackInfoTask != null) {
                            Podcast_1620301687_065a830e3c.this.trackInfoTask.cancel(true);
                            Podcast_1620301687_065a830e3c.this.trackInfoTask = null;
                            Podcast_1620301687_065a830e3c.this.trackInfoItem = null;
                            Podcast_1620301687_065a830e3c.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share stays shown as an action with its icon when enabled, otherwise it is removed from
        // the menu.
        if (this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only while refreshNeeded is true; a spinner requested before
        // the menu existed starts now.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch keeps its callback from showing a dialog on a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean processed = false;
        switch (item.getItemId()) {
            // Opens the episode screen at the current track when the service holds this playlist
            // and it has a current index, storing the playlist as the manager's last playlist
            // first; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    int currentTrack = this.playlist.getCurrentIndex();
                    if (samePlaylist && currentTrack != -1) {
                        Intent detailIntent = new Intent(this, Podcast_1620301687_065a830e3c_Episode.class);
                        detailIntent.addFlags(67108864);
                        detailIntent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast_1620301687_065a830e3c_PlaylistManager.setLastPlaylist(this.playlist);
                        startActivity(detailIntent);
                        processed = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                processed = true;
                break;
            // Manual refresh saves the scroll position and asks for a full expansion with the
            // spinner running.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getPodcastEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                break;
            case R.id.share:
                processed = true;
                String text = "";
                // Share text prefers the service's now-playing text plus the current uri, ignoring
                // a text equal to no_track; otherwise it describes the playlist's current track;
                // if still empty it names the app.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioTrack = this.audioService.getCurrentItem();
                    if (audioTrack != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioTrack.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioTrack = this.playlist.getCurrentItem();
                    text = describeTrack(audioTrack);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ResourceHelper.getAppName(this, this.themeColor));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                // Shuffle modes are left to the default handling.
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                processed = true;
                break;
        }
        if (!processed) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Each time the screen leaves the foreground, scroll position, playback state and current
     * index go to this activity's preferences.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.configChanging = false;
    }

    /**
     * Runs before each showDialog. For 2 it fills the info view, hiding every section whose text
     * is null or empty. For 3 it starts the fitting fetch: station info for live streams, tag
     * reading from an asset file descriptor for assets, or a remote read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog prepared) {
        super.onPrepareDialog(id, prepared);
        if (id == 2) {
            if (this.showingTrackInfo && this.infoView != null) {
                TextView titleView = (TextView) this.infoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title still shows, using the no-title text.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.infoView.findViewById(R.id.artist_heading);
                View artistLine = this.infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.infoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.infoView.findViewById(R.id.album_heading);
                View albumLine = this.infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.infoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.infoView.findViewById(R.id.year_heading);
                View yearLine = this.infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.infoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.infoView.findViewById(R.id.description_heading);
                View descriptionLine = this.infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.infoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new description is laid
                            // out, restoring the offset saved before recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast_1620301687_065a830e3c.this.infoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose status page failed last time skips the fetch and shows empty
                    // station info directly.
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask.DownloadListener stationCallback = new StreamInfoTask.DownloadListener() {
                            @Override
                            public final void onStationInfo(StationInfo info) {
                                Podcast_1620301687_065a830e3c.this.showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Codes -3 and -1 mark the stream as having no status page; the
                                // task then reports empty station info, which is shown.
                                if (code == -3 || code == -1) {
                                    Podcast_1620301687_065a830e3c.this.lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(stationCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StationInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoCallback infoCallback = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        // The file's tags fill artist, album and year; null blanks them.
                        Podcast_1620301687_065a830e3c.this.trackInfoTask = null;
                        Podcast_1620301687_065a830e3c.this.trackInfoItem = null;
                        Podcast_1620301687_065a830e3c.this.removeDialog(3);
                        Podcast_1620301687_065a830e3c.this.setTrackInfo(item, StationInfo.empty());
                        if (info != null) {
                            Podcast_1620301687_065a830e3c.this.trackInfoArtist = info.artist;
                            Podcast_1620301687_065a830e3c.this.trackInfoAlbum = info.album;
                            Podcast_1620301687_065a830e3c.this.trackInfoYear = info.year;
                        }
                        Podcast_1620301687_065a830e3c.this.infoScrollY = 0;
                        Podcast_1620301687_065a830e3c.this.showingTrackInfo = true;
                        Podcast_1620301687_065a830e3c.this.showDialog(2);
                    }
                };
                // Asset tracks are opened from the app's assets, under the playlist folder when
                // one is set: folder eps and uri a.mp3 give eps/a.mp3.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(infoCallback);
                    this.trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folderName = this.playlist != null ? this.playlist.folder : null;
                        String path = folderName != null && !"".equals(folderName) ? folderName + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast_1620301687_065a830e3c.this.removeDialog(3);
                                    Podcast_1620301687_065a830e3c.this.showTrackInfo(item, StationInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoCallback);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog just closes.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast_1620301687_065a830e3c.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Go-to-current-track is visible only while the service holds this playlist and the playlist
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request by code, again mapping 3 to type 4; a denied or empty
     * result sets nothing. Pending fields are cleared for every code, including those passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForTrack(this.pendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForTrack(this.pendingItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneForTrack(this.pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Returning to an expandable playlist re-reads the manager's saved status: EXPANDED triggers a
     * new expansion and SAVED a load with a 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast_1620301687_065a830e3c_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while info is showing; otherwise the key
     * isn't written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoView != null) {
            View scrollView = this.infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, this.infoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, this.refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATUS_TEXT, this.statusText);
    }

    /**
     * Reads the player type preference, binds the audio service (flag 1 creates it if needed),
     * starts and binds the cache service, and registers the four receivers with the local
     * broadcast manager. The bound and binding flags and the null receiver checks make a repeated
     * onStart skip work already done.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent audioIntent = new Intent("com.LanmeRo.Best.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.LanmeRo.Best.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, this.audioConnection, 1);
        }
        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            Intent cacheIntent = new Intent("com.LanmeRo.Best.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service's lifetime isn't tied to this binding
            // alone.
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheConnection, 65);
        } else if (this.cacheBound && this.cacheService != null) {
            this.cacheService.setCurrentFile("audio_cache.dat");
            this.cacheService.preload("Podcast_1620301687_065a830e3c_cache.dat");
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.LanmeRo.Best.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.LanmeRo.Best.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
            }
        }
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.LanmeRo.Best.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.LanmeRo.Best.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.LanmeRo.Best.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.LanmeRo.Best.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.LanmeRo.Best.Podcast_1620301687_065a830e3c.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.LanmeRo.Best.Podcast_1620301687_065a830e3c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.LanmeRo.Best.Podcast_1620301687_065a830e3c.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.LanmeRo.Best.Podcast_1620301687_065a830e3c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.LanmeRo.Best.Podcast_1620301687_065a830e3c.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the refresh task,
     * unbinds both services, unregisters every receiver and drops cached views. requestSave runs
     * before cacheService is set to null, so it still receives the bound instance.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast_1620301687_065a830e3c_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.audioServiceBound || this.audioServiceBinding) {
            unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        AudioCacheService.requestSave(this, this.cacheService);
        if (this.cacheBound || this.cacheBinding) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.cacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int tintColor) {
        if (color != -1) {
            this.toolbarSwatch = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the pending request and explains why write settings access is needed; OK opens the
     * system screen for this package, and onActivityResult with code 50 continues from there.
     */
    private void requestWriteSettingsPermission(final int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Podcast_1620301687_065a830e3c.this.pendingRequestCode = -1;
                        Podcast_1620301687_065a830e3c.this.pendingItemId = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.LanmeRo.Best"));
                        Podcast_1620301687_065a830e3c.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        return;
                    default:
                        Podcast_1620301687_065a830e3c.this.pendingRequestCode = -1;
                        Podcast_1620301687_065a830e3c.this.pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast_1620301687_065a830e3c.this.pendingRequestCode = -1;
                Podcast_1620301687_065a830e3c.this.pendingItemId = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value.
     */
    private void showPermissionDialog(String explanation, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(explanation).setPositiveButton(android.R.string.ok, okClickListener).setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns SEQUENTIAL; callers use it for the shuffle mode of built and loaded playlists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Applies the mode to the service and this playlist, stores its name under REPEAT_MODE in a
     * shared preference file and shows the message if one is given; commit writes synchronously on
     * the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.LanmeRo.Best.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Clears the fetch state at once, then posts the switch from progress dialog to info dialog so
     * it runs on the handler's thread after the caller returns.
     */
    private void showTrackInfo(final AudioItem item, final StationInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast_1620301687_065a830e3c.this.removeDialog(3);
                    Podcast_1620301687_065a830e3c.this.setTrackInfo(item, info);
                    Podcast_1620301687_065a830e3c.this.infoScrollY = 0;
                    Podcast_1620301687_065a830e3c.this.showingTrackInfo = true;
                    Podcast_1620301687_065a830e3c.this.showDialog(2);
                    Podcast_1620301687_065a830e3c.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /** Fills the fields shown by the track info dialog. */
    private void setTrackInfo(AudioItem item, StationInfo info) {
        String shoutcastText;
        // The check is by identity with StationInfo.empty(). With a song title the dialog title
        // becomes item title, a blank line, then the song title; the status block lists online
        // state, listeners, peak, maximum and bitrate one per line.
        if (info != null && info != StationInfo.empty()) {
            String systemLineEnding = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + systemLineEnding + systemLineEnding + info.getSongTitle() : item.title;
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + systemLineEnding
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + systemLineEnding
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + systemLineEnding
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + systemLineEnding
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Tag fields are blanked here; the tag callback fills them after calling this.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * True only for a non-empty file name whose path from the cache service exists on disk.
     */
    private boolean isCacheFileAvailable(AudioCacheService cache, String fileName) {
        return cache != null && fileName != null && fileName.length() > 0 && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * False for null and for the stream URL whose status page last failed.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Sets the current index, then, if the adapter has an item there and the service is bound,
     * hands over the playlist and starts PLAY at that index. Saved progress of 0 or more is sent
     * as SEEK_TO. If the service isn't bound yet, the same intent is also used to bind.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.LanmeRo.Best.extra.TRACK_INDEX", index);
            if (this.cacheService != null) {
                int progress = this.cacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.LanmeRo.Best.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            this.trackTitleView = null;
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                bindService(intent, this.audioConnection, 1);
            }
        }
    }

    /** Hands the playlist to the audio service, keeping the service's current track and state. */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist has different tracks from the current field but equals
        // newPlaylist, the service's current track carries over: its index if that item still
        // matches, otherwise found by item then by uri. Example: a service item now at index 4
        // makes index 4 current; -1 leaves the index alone.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameTrackList(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !servicePlaylist.getCurrentItem().isSameAs(this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Playback state is copied from the service whenever it has a playlist.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Stores a playlist built from only the key and modes as the manager's last playlist, then
     * asks the manager to expand the four track resource arrays and save to FILENAME. The answer
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301687_065a830e3c.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1620301687_065a830e3c_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Podcast_1620301687_065a830e3c/podcast_playlist_16";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.LanmeRo.Best.Podcast_1620301687_065a830e3c_Episode";
        Podcast_1620301687_065a830e3c_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1620301687_065a830e3c_track_files);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1620301687_065a830e3c_track_titles);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1620301687_065a830e3c_track_descriptions);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1620301687_065a830e3c_track_types);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Opens the episode screen for a non-negative row through AdManager.showInterstitial with an
     * ActivityLauncher, storing the playlist as the manager's last playlist first.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast_1620301687_065a830e3c_Episode.class);
            intent.addFlags(67108864);
            intent.putExtra("TRACK_INDEX", position);
            Podcast_1620301687_065a830e3c_PlaylistManager.setLastPlaylist(this.playlist);
            AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Builds per-track actions whose group ids onContextItemSelected decodes, with the position as
     * item id. Remote tracks not yet available get download, cancel, stream, pause, stop and
     * rewind by cache state; others get play, pause, stop, rewind and delete by playback state.
     * Without the cache service only share and info appear.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioTrack = this.playlist.getItem(position);
            if (audioTrack != null) {
                menu.setHeaderTitle(audioTrack.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.cacheService != null) {
                boolean isCurrent = true;
                if (audioTrack != null && audioTrack.isRemote() && !audioTrack.isLocal() && !this.cacheService.isAvailable(audioTrack.uri)) {
                    if (cacheMenuEnabled) {
                        CacheItem.CacheState queueState;
                        // Download is offered unless the track is queued, downloading, downloaded
                        // or playing; download-and-play is also hidden while streaming.
                        boolean canQueue = this.cacheService != null && (queueState = this.cacheService.getStatus(audioTrack.uri)) != CacheItem.CacheState.QUEUED
                                && queueState != CacheItem.CacheState.DOWNLOADING && queueState != CacheItem.CacheState.DOWNLOADED && queueState != CacheItem.CacheState.PLAYING;
                        if (canQueue) {
                            if (this.cacheService.getStatus(audioTrack.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.cacheService != null && this.cacheService.getStatus(audioTrack.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = this.cacheService != null && (streamState = this.cacheService.getStatus(audioTrack.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent stays true only when the service holds this playlist and this row
                    // is its current index.
                    if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(audioTrack.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    // Play is offered unless this row is current and playing.
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(audioTrack.uri) > 0) {
                        // A non-current track with saved progress can still be rewound.
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (audioTrack != null && this.cacheService.isAvailable(audioTrack.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareInMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Track info (group 6), which onContextItemSelected handles.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= 23) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only phone type 0, none, returns
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm == null || tm.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * The title view is looked up lazily; onStop and playTrack set the field to null so the next
     * call looks it up again.
     */
    private void setStatusText(String message) {
        this.statusText = message;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(message);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * A new task is made on every call because an AsyncTask instance can run only once.
     */
    private void startCacheRefresh() {
        this.cacheTask = new CacheRefreshTask();
        if (this.cacheTask != null) {
            this.cacheTask.execute(new Void[0]);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressPending
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
            return;
        }
        this.progressPending = true;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Requires mounted storage, a playlist, a valid index, a non-live track and, for ringtones,
     * telephony; then hands item, folder and type to the ringtone service. Each failed check shows
     * its own toast.
     */
    private void setRingtoneForTrack(int itemId, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem selectedItem = null;
                if (this.playlist.isValidIndex(itemId)) {
                    selectedItem = this.playlist.getItem(itemId);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    } else if (!hasTelephony() && type == 1) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.LanmeRo.Best.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                }
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Maps types 1, 2 and 4 to their names; 3 and any other value throw.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                resId = R.string.alarm_sound;
                break;
        }
        return getString(resId);
    }

    /**
     * -1 from the layout manager means no fully visible row and is stored as 0.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row stored by saveListState, 0 when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int firstIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstIndex);
            }
        }
    }

    /**
     * The playlist is stored as the manager's last playlist before the SAVE request, whose intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.LanmeRo.Best.Podcast_1620301687_065a830e3c.PlaylistManager.action.SAVE", null, this, Podcast_1620301687_065a830e3c_PlaylistManager.class);
        intent.putExtra("com.LanmeRo.Best.PlaylistManager.extra.FILENAME", FILENAME);
        Podcast_1620301687_065a830e3c_PlaylistManager.setLastPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call, otherwise swaps its playlist and cache, then restores
     * the scroll position and acts on any pending autoplay request.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast_1620301687_065a830e3c));
            } else {
                EpisodeListAdapter adapter = (EpisodeListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (this.cacheService != null) {
                        adapter.setCache(this.cacheService);
                    }
                }
            }
            restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                // A launch-requested track plays when the service is active or paused on another
                // playlist; the request is dropped either way.
                if (this.autoPlayTrack >= 0) {
                    boolean sameAsServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isActive() || (this.audioService.isPaused() && !sameAsServicePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.autoPlayFirst) {
                    return;
                } else {
                    boolean sameAsServicePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isActive() || (this.audioService.isPaused() && !sameAsServicePlaylist)) {
                        playTrack(0);
                    }
                }
                this.autoPlayFirst = false;
            }
        }
    }
}
